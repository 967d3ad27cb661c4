/*
 * Replaces the typefaces of a view tree with two fonts named in the app config. A static
 * initializer reads the file names under "fonts" once, on first use of the class, and keeps the
 * loaded typefaces under the keys "normal" and "bold". changeFont walks a view hierarchy
 * recursively and hands every view to changeFontOfView, which picks the bold or normal typeface
 * for each TextView.
 */
package com.albedor.liveeventapp.android.base.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.Map;

public final class FontUtils {

    private static final String LOG_TAG = FontUtils.class.getSimpleName();

    /**
     * Keys are exactly "normal" and "bold"; changeFontOfView looks typefaces up by these literals.
     */
    private static Map<String, Typeface> cachedTypefaces;

    static {
        cachedTypefaces = new HashMap<String, Typeface>();
        // Needs LeaApp to be initialized with a config holding a "fonts" section with "normal" and
        // "bold" asset paths before anything touches this class.
        Config fontsConfig = LeaApp.getInstance().getConfig().getConfig("fonts");
        String normalFont = fontsConfig.getString("normal");
        String boldFont = fontsConfig.getString("bold");
        Log.d(LOG_TAG, "Using fonts:" + normalFont + ", " + boldFont);
        cachedTypefaces.put("normal", Typeface.createFromAsset(LeaApp.getInstance().getAssets(), normalFont));
        cachedTypefaces.put("bold", Typeface.createFromAsset(LeaApp.getInstance().getAssets(), boldFont));
    }

    private FontUtils() {
    }

    public static void changeFont(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // Recurses into nested groups, so a text view at any depth below v is reached.
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                changeFontOfView(child);
                if (child instanceof ViewGroup) {
                    changeFont(child);
                }
            }
        } else {
            changeFontOfView(v);
        }
    }

    private static void changeFontOfView(View child) {
        if (child instanceof TextView) {
            TextView tv = (TextView) child;
            if (tv.getTypeface() != null &&
                    (tv.getTypeface().getStyle() == Typeface.BOLD || tv.getTypeface().equals(cachedTypefaces.get("bold")))) {
                tv.setTypeface(cachedTypefaces.get("bold"));
            } else {
                tv.setTypeface(cachedTypefaces.get("normal"));
            }
            // ORs in the subpixel flag so flags already on the paint are kept.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

}
