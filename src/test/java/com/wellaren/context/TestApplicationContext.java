package com.wellaren.context;

/**
 * The app as Robolectric starts it: a device sets the native library folder that Fresco's
 * SoLoader reads, Robolectric leaves it unset.
 */
public class TestApplicationContext extends ApplicationContext
{
    @Override
    public void onCreate()
    {
        getApplicationInfo().nativeLibraryDir = getFilesDir().getPath();
        super.onCreate();
    }
}
