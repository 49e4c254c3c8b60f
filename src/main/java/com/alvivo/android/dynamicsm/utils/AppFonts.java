package com.alvivo.android.dynamicsm.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Tipografias de la app: la sans-serif del sistema en sus pesos light, regular y bold.
 */
public class AppFonts {

    /**
     * The context is never used. Each call asks the system for the named font family, so nothing
     * is loaded from assets.
     */
    public static Typeface getLight(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static Typeface getRegular(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getBold(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }
}
