/*
 * Resolves single attributes against a context's theme and reads the primary and secondary text
 * colours of a style. Every TypedArray is recycled after one read: the resolve methods do it
 * themselves, while an array from obtainStyle must go to exactly one of getColor or getDimColor,
 * which recycle it, and must not be read afterwards.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and resource ids from the current theme and from styles.
 */
public final class ThemeUtils {

    /**
     * The text colours read from a style by obtainStyle, in ascending attribute order as
     * obtainStyledAttributes requires.
     */
    private static final int[] STYLE_COLORS = {
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary
    };

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // Index 0 is the only attribute asked for; 0 is returned when the theme does not define
        // it.
        int color = a.getColor(0, 0);
        // Recycling returns the array to the framework's pool, so it is done right after the read.
        a.recycle();
        return color;
    }

    /**
     * The resource (for example a style) the theme's attribute refers to, or 0 when it is not set.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // Returns the referenced resource id rather than its value, e.g. the style an attribute
        // points to.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The primary and secondary text colours of a style. The array is read once by getColor or
     * getDimColor, which recycle it.
     */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, STYLE_COLORS);
    }

    /**
     * The style's primary text colour (white when the style has none).
     */
    public static int getColor(TypedArray style) {
        // Index 0 is textColorPrimary, following the order of STYLE_COLORS.
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }

    /**
     * The style's secondary text colour, or fallbackColor when the style has none.
     */
    public static int getDimColor(TypedArray style, int fallbackColor) {
        // Index 1 is textColorSecondary, following the order of STYLE_COLORS.
        int color = style.getColor(1, fallbackColor);
        style.recycle();
        return color;
    }
}
