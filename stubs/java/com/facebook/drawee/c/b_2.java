package com.facebook.drawee.c;

import android.net.Uri;

/**
 * Stand-in for Fresco's controller builder, under the shortened name the fragment calls: it builds
 * a controller that shows one image in a SimpleDraweeView.
 */
public class b_2
{
    /**
     * Tap to retry in Fresco, which the fragment turns off; this stand-in never retries.
     */
    public boolean d;
    private Uri uri;

    public b_2 a(Uri request)
    {
        uri = request;
        return this;
    }

    /**
     * Fresco reuses the old controller's resources; this stand-in holds none to reuse.
     */
    public b_2 a(Controller oldController)
    {
        return this;
    }

    public Controller c()
    {
        return new Controller(uri);
    }

    public static final class Controller
    {
        public final Uri uri;

        Controller(Uri uri)
        {
            this.uri = uri;
        }
    }
}
