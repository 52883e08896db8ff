package com.facebook.drawee.a.a;

/**
 * Stand-in for Fresco's entry point, under the shortened name the fragment calls: a new
 * controller builder.
 */
public final class a_2
{
    public static c a()
    {
        return new c();
    }
}
