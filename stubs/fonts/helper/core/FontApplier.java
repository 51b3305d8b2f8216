// Stand-in for the maker's core library (not served by any registry): sets a typeface from the app's assets
// on the TextViews of an activity's content view.
package fonts.helper.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontApplier {
    private final Context context;

    public FontApplier(Context context) {
        this.context = context;
    }

    /**
     * Sets the asset font on every TextView under the activity's content view; with recursive false only
     * the content view's own children are looked at.
     */
    public void applyFont(Activity activity, String assetPath, boolean recursive) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        ViewGroup content = activity.findViewById(android.R.id.content);
        applyFont(content, typeface, recursive);
    }

    private void applyFont(ViewGroup group, Typeface typeface, boolean recursive) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            } else if (recursive && child instanceof ViewGroup) {
                applyFont((ViewGroup) child, typeface, true);
            }
        }
    }
}
