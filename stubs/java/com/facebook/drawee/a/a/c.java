package com.facebook.drawee.a.a;

import com.facebook.drawee.c.b_2;

/**
 * Stand-in for Fresco's pipeline controller builder, under the shortened name the fragment casts
 * to; b_2 does the work.
 */
public class c extends b_2
{
}
