package com.facebook.common.util;

import android.net.Uri;

/**
 * Stand-in for Fresco's Uri helper, under the shortened name the fragment calls: a Uri for a
 * drawable of the app, in Fresco's res:/// form.
 */
public final class e
{
    public static Uri a(int resourceId)
    {
        return Uri.parse("res:///" + resourceId);
    }
}
