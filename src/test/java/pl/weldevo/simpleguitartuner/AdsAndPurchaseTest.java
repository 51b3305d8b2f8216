/*
 * Drives TunerActivity under Robolectric to check that a cached no-ads purchase switches off the
 * banner, the ad image, the interstitial and the menu's buy entries, and that a pending purchase
 * or resetting ads does not. Purchases are written straight into the purchase store, and the
 * activity picks up the new no-ads state later, so the tests poll with await, which also drains
 * the main looper. Separate tests build AdManager objects to check ad request extras, ad unit ids
 * and the registered test device ids. Because LocalBillingDb holds one database per process, it is
 * closed and cleared by reflection before and after every test.
 */
package pl.weldevo.simpleguitartuner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import app.main.Store;
import com.android.billingclient.api.Purchase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import core.lib.base.config.AppConfig;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.weldevo.gms.ads.AdManager;
import pl.weldevo.gms.payments.CachedPurchase;
import pl.weldevo.gms.payments.LocalBillingDb;
import pl.weldevo.gms.payments.PurchaseStore;
import pl.weldevo.simpleukuleletuner.R;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchaseTest {

    /** LocalBillingDb keeps one database per process, while each test gets a fresh application. */
    @Before
    @After
    public void forgetBillingDb() throws Exception {
        // The INSTANCE field is read as a static of LocalBillingDb; closing the held database and
        // setting the field to null keeps one test's database out of the next test.
        Field instance = LocalBillingDb.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        LocalBillingDb db = (LocalBillingDb) instance.get(null);
        if (db != null) {
            db.close();
        }
        instance.set(null, null);
    }

    @Test
    public void adsShowUntilTheNoAdsPurchaseIsCachedThenHide() throws Exception {
        // start returns only once isNoAdsOwned has a value, so the checks below see the state
        // after the first purchase read.
        TunerActivity activity = start();
        // The splash has ended through the interstitial, which has no ad to show here.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragments_placeholder));
        View noAds = activity.findViewById(R.id.noAdsImageView);
        View adImage = activity.findViewById(R.id.loopsAdImageView);
        ViewGroup adsLayout = activity.findViewById(R.id.adsLayout);
        // The cast truncates, so with a 1000 px wide screen the expected width is 135 px.
        int size = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.13518518f);
        // With no purchase, all three ad views show and both images have that width.
        assertEquals(asList(View.VISIBLE, View.VISIBLE, View.VISIBLE, size, size),
                asList(noAds.getVisibility(), adImage.getVisibility(), adsLayout.getVisibility(),
                        noAds.getLayoutParams().width, adImage.getLayoutParams().width));
        assertTrue(adsLayout.getChildAt(0) instanceof AdView);
        // The banner is the ads layout's first child and the interstitial is enabled while ads
        // show.
        assertTrue(activity.getCoreViewModel().getAdsManager().getInterstitial().isEnabled());

        adImage.performClick();
        // The ad image opens the market page of the package named by the ads_image_package string.
        assertEquals("market://details?id=" + activity.getString(R.string.ads_image_package),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Billing is unavailable here: buying from the image or the menu buys nothing.
        noAds.performClick();
        // openMenu idles the looper so the menu fragment is attached before its views are read.
        Fragment menu = openMenu(activity);
        View buy = menu.requireView().findViewById(R.id.buyNoAdsVersion);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        // As billing is unavailable, both buy taps leave the reset-ads entry visible.
        assertTrue(resetAdsEntry(menu).isVisible());
        // Closing the menu first makes the purchase below arrive while the tuner screen is
        // showing.
        activity.getSupportFragmentManager().popBackStack();

        // A purchase with state 0 of the no-ads product, written to the same store the activity
        // reads through getInstance.
        insert(LocalBillingDb.Companion.getInstance(activity).getPurchaseStore(), purchase(0, "bought"));
        // Polls for up to about 5 s, since the new state comes from the database on another
        // thread.
        await(() -> !activity.adsVisible);
        // After the purchase the images are GONE, while the ads layout only turns INVISIBLE and
        // has no children left.
        assertEquals(asList(View.GONE, View.GONE, View.INVISIBLE, 0),
                asList(noAds.getVisibility(), adImage.getVisibility(), adsLayout.getVisibility(),
                        adsLayout.getChildCount()));
        // The play-each-note row takes the height kept for the no-ads layout.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.tunerLayoutsHeightsNoAdsActive),
                activity.findViewById(R.id.playEachNoteRelativeLayout).getLayoutParams().height);
        assertFalse(activity.getCoreViewModel().getAdsManager().getInterstitial().isEnabled());
        // Reopened, the menu hides the buy button and the reset-ads entry.
        menu = openMenu(activity);
        assertEquals(View.INVISIBLE, menu.requireView().findViewById(R.id.buyNoAdsVersion).getVisibility());
        assertFalse(resetAdsEntry(menu).isVisible());

        // The settings button starts SettingsActivity and finishes this activity.
        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPendingPurchaseKeepsTheAdsAndResettingAdsKeepsTheCache() throws Exception {
        // The purchase is stored before the activity exists, so the activity's first read already
        // sees it.
        PurchaseStore store = LocalBillingDb.Companion.getInstance(RuntimeEnvironment.getApplication())
                .getPurchaseStore();
        // A purchase with state 4 must not count as owning the no-ads product, so isNoAdsOwned
        // stays false.
        insert(store, purchase(4, "pending"));
        TunerActivity activity = start();
        assertFalse(activity.getCoreViewModel().isNoAdsOwned().getValue());

        // Resetting ads from the menu must leave the cached purchase in place: one row stays and
        // ads remain visible.
        resetAdsEntry(openMenu(activity)).performClick();
        List<CachedPurchase> cached = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FlowKt.first(store.getPurchases(), continuation));
        assertEquals(1, cached.size());
        assertTrue(activity.adsVisible);
    }

    @Test
    public void adRequestsAreNonPersonalisedExactlyWhenTheFlagIsSet() {
        // Outside test mode the request carries no AdMob extras bundle at all; setTestMode(true)
        // adds one with npa set to "1".
        AdManager ads = adManager(false, "");
        assertNull(ads.buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        ads.setTestMode(true);
        assertEquals("1", ads.buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void debugModeSwapsInGooglesSampleAdUnitIds() {
        // Outside debug mode the configured ids pass through unchanged; in debug mode all three
        // are swapped for the fixed ids below.
        assertEquals(asList("banner", "inter", "rewarded"), adUnitIds(adManager(false, "rewarded")));
        assertEquals(asList("ca-app-pub-3940256099942544/6300978111", "ca-app-pub-3940256099942544/1033173712",
                "ca-app-pub-3940256099942544/5224354917"), adUnitIds(adManager(true, "rewarded")));
        // An empty rewarded id stays empty even in debug mode.
        assertEquals("", adUnitIds(adManager(true, "")).get(2));
        // Building a manager also registers the config's test device hash in MobileAds' global
        // request configuration.
        assertEquals(asList(config(true, "").testDeviceHash()), MobileAds.getRequestConfiguration().getTestDeviceIds());
    }

    private static TunerActivity start() throws InterruptedException {
        // setup takes the activity through create, start and resume before waiting on the purchase
        // state.
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        await(() -> activity.getCoreViewModel().isNoAdsOwned().getValue() != null);
        return activity;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and a looper idle, about 5 s in all; the sleep gives
        // the database thread time and the idle runs what it posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking once more makes a timeout fail here rather than in a later assertion.
        assertTrue(condition.getAsBoolean());
    }

    private static Fragment openMenu(TunerActivity activity) {
        activity.findViewById(R.id.menuButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments_placeholder);
    }

    private static androidx.preference.Preference resetAdsEntry(Fragment menu) {
        // The menu fragment hosts the PreferenceFragmentCompat in preferencesFragmentContainer;
        // the entry is looked up by its key.
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat)
                menu.getChildFragmentManager().findFragmentById(R.id.preferencesFragmentContainer);
        return preferences.findPreference("reset_ads_preferences");
    }

    /**
     * The product id is fixed to the app's no-ads product; only state and token vary between
     * tests.
     */
    private static Purchase purchase(int state, String token) throws Exception {
        return new Purchase("{\"productId\":\"pl.weldevo.simpleukuleletuner.noads\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"" + token + "\"}", "signature");
    }

    private static void insert(PurchaseStore store, Purchase purchase) throws InterruptedException {
        // Inserts synchronously so the purchase is in the store before the next step.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> store.insertPurchase(new CachedPurchase(purchase), continuation));
    }

    private static AppConfig config(boolean debug, String rewardedId) {
        // The banner and interstitial ids "banner" and "inter" are what adUnitIds expects back
        // outside debug mode.
        return new AppConfig("banner", "inter", "device", Store.GOOGLE_PLAY, debug, rewardedId);
    }

    private static AdManager adManager(boolean debug, String rewardedId) {
        // Only create runs, as the manager needs an activity but not one that has reached resume.
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).create().get();
        return AppServices.INSTANCE.createAdsManager(activity, config(debug, rewardedId));
    }

    private static List<String> adUnitIds(AdManager ads) {
        // The ad objects expose no id, so each is read from their private adUnitId field.
        return asList(Fields.read(ads.getBanner(), "adUnitId"), Fields.read(ads.getInterstitial(), "adUnitId"),
                Fields.read(ads.getRewarded(), "adUnitId"));
    }
}
