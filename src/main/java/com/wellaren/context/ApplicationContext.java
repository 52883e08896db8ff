/*
 * Builds the app-wide objects when the process starts. It initialises Fresco and loads the
 * settings properties from the raw resource. From those settings it creates the forum store and
 * the credential store, which activities reach through their application context.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nigeria.music.R;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ApplicationContext extends Application
{
    public AppSettings appSettings;
    public ForumStore forumStore;
    public CredentialStore credentialStore;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Fresco.initialize(this);
        Properties properties = new Properties();
        try
        {
            InputStream in = getResources().openRawResource(R.raw.settings);
            properties.load(in);
            in.close();
        }
        catch (IOException e)
        {
            // Nothing else can be built without the settings, so an unreadable resource stops the
            // app start.
            throw new IllegalStateException("settings not readable", e);
        }
        appSettings = new AppSettings(properties);
        forumStore = new ForumStore(appSettings.forumUrl);
        credentialStore = new CredentialStore(this);
    }
}
