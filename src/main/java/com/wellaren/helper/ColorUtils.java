package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils
{
    /**
     * White for a dark colour, black for a light one, by the colour's perceived brightness.
     */
    public static int contrastColor(int color)
    {
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
