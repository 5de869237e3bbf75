package com.pelrodex.achaeanslib.common;

import android.content.Context;
import android.util.DisplayMetrics;

public class Converter {

    /**
     * Converts a size in density independent pixels into pixels of this screen
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
}
