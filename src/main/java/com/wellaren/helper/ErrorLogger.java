/*
 * Logs exceptions at error level under the ErrorLogger tag.
 */
package com.wellaren.helper;

import android.util.Log;

public final class ErrorLogger
{
    public static void log(Exception e)
    {
        // String.valueOf turns a null message into the text null.
        Log.e("ErrorLogger", String.valueOf(e.getMessage()), e);
    }
}
