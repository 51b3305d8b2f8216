/*
 * Clicks through the top bar and the menu of TunerActivity under Robolectric, checking which
 * fragment fills fragments_placeholder, which intents start and which dialogs open. After every
 * click the main looper is idled, so fragment transactions and posted work finish before any
 * assertion. Menu entries are preferences in a RecyclerView: a key is turned into an adapter
 * position and that row's view is clicked, and the same position lookup tells whether an entry is
 * listed at all.
 */
package pl.weldevo.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import pl.weldevo.simpleukuleletuner.R;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Test
    public void topBarAndMenuEntriesShowTheirScreensDialogsAndPages() throws InterruptedException {
        // start waits until ads are visible, so the buy button and reset-ads entry are in the
        // menu.
        TunerActivity activity = start();

        click(activity, R.id.rateUsButton);
        assertView(activity, "market://details?id=" + activity.getPackageName());
        click(activity, R.id.moreAppsButton);
        assertTrue(shown(activity) instanceof MoreAppsFragment);
        // The eight icons in order; icon i + 1 opens the market page of the app with the same
        // number.
        int[] icons = {R.id.appIcon1, R.id.appIcon2, R.id.appIcon3, R.id.appIcon4,
                R.id.appIcon5, R.id.appIcon6, R.id.appIcon7, R.id.appIcon8};
        for (int i = 0; i < icons.length; i++) {
            click(activity, icons[i]);
            assertView(activity, "market://details?id=com.example.placeholder.moreapp" + (i + 1));
        }
        // Back removes the more-apps screen, leaving the placeholder empty.
        activity.onBackPressed();
        idle();
        assertEquals(null, shown(activity));

        click(activity, R.id.menuButton);
        assertTrue(shown(activity) instanceof MenuFragment);
        // Opening the menu adds one back stack entry, which is what back undoes.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buyNoAdsVersion).getVisibility());

        // About us comes from a menu entry, and back from it returns to the menu, so it sits on
        // top of the menu rather than replacing it.
        clickPreference(activity, "about_us");
        assertTrue(shown(activity) instanceof AboutUsFragment);
        assertEquals("Ukulele Tuner is made by Developer-name-placeholder",
                ((TextView) activity.findViewById(R.id.aboutUsAppTV)).getText().toString());
        assertEquals("Send feedback to feedback-address@example.com",
                ((TextView) activity.findViewById(R.id.aboutUsFeedbackTV)).getText().toString());
        // Each social icon opens the page stored in its string resource.
        click(activity, R.id.aboutUsFacebookIV);
        assertView(activity, activity.getString(R.string.facebook_fun_page));
        click(activity, R.id.aboutUsTwitterIV);
        assertView(activity, activity.getString(R.string.twitter_fun_page));
        click(activity, R.id.aboutUsYoutubeIV);
        assertView(activity, activity.getString(R.string.youtube_fun_page));
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof MenuFragment);

        clickPreference(activity, "more_apps");
        assertTrue(shown(activity) instanceof MoreAppsFragment);
        activity.onBackPressed();
        idle();

        // Rate us closes the menu, leaving the placeholder empty, and opens an AlertDialog whose
        // positive button opens the app's market page.
        clickPreference(activity, "rate_us");
        assertEquals(null, shown(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertView(activity, "market://details?id=" + activity.getPackageName());

        // The menu is reopened because rate us closed it.
        click(activity, R.id.menuButton);
        clickPreference(activity, "settings");
        assertEquals(null, shown(activity));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings entry starts SettingsActivity and finishes this activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetAdsEntryAndBuyButtonShowOnlyWhileAdsAreVisible() throws InterruptedException {
        TunerActivity activity = start();
        click(activity, R.id.menuButton);
        // Failures are counted before the click, so setups already logged during start don't
        // count.
        int refreshes = failedBillingSetups();
        clickPreference(activity, "reset_ads_preferences");
        // Under Robolectric billing is unavailable, so each refresh ends in one failed setup.
        assertEquals(refreshes + 1, failedBillingSetups());
        activity.onBackPressed();
        idle();
        assertEquals(null, shown(activity));

        // Ads are hidden directly, without a purchase, to check the menu alone.
        activity.hideAds();
        click(activity, R.id.menuButton);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buyNoAdsVersion).getVisibility());
        // NO_POSITION means the key is not in the adapter: the entry is removed from the list, not
        // just hidden.
        assertEquals(RecyclerView.NO_POSITION, position(activity, "reset_ads_preferences"));
    }

    private static int failedBillingSetups() {
        int count = 0;
        // Counts messages under the "Logcat" tag that start with the billing failure text, as
        // ShadowLog keeps them for the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logcat")) {
            if (item.msg.startsWith("billing setup failed")) {
                count++;
            }
        }
        return count;
    }

    private static TunerActivity start() throws InterruptedException {
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        // The purchase state arrives from the billing database on another thread.
        for (int i = 0; i < 500 && !activity.adsVisible; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(activity.adsVisible);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(TunerActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static Fragment shown(TunerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments_placeholder);
    }

    private static void assertView(TunerActivity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static RecyclerView preferenceList(TunerActivity activity) {
        // Works only while the menu is shown: its child fragment in preferencesFragmentContainer
        // is cast to PreferencesFragment.
        Fragment preferences = shown(activity).getChildFragmentManager()
                .findFragmentById(R.id.preferencesFragmentContainer);
        return ((PreferencesFragment) preferences).getListView();
    }

    private static int position(TunerActivity activity, String key) {
        RecyclerView list = preferenceList(activity);
        // The preference adapter implements PreferencePositionCallback and gives NO_POSITION for a
        // key it doesn't list.
        return ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
    }

    private static void clickPreference(TunerActivity activity, String key) {
        // The row must be laid out for a view holder to exist at that position.
        preferenceList(activity).findViewHolderForAdapterPosition(position(activity, key)).itemView.performClick();
        idle();
    }
}
