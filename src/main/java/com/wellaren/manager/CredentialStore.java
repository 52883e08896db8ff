/*
 * Persists one user name and one password per forum module in a private SharedPreferences file,
 * keyed by the session's module id.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumSession;

/**
 * The user name and password stored for each forum module; null removes them.
 */
public class CredentialStore
{
    private final SharedPreferences preferences;

    public CredentialStore(Context context)
    {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUsername(ForumSession session)
    {
        // Each key joins a prefix and the id, e.g. module 1 gives username_1. A key that was never
        // set returns null.
        return preferences.getString("username_" + session.moduleId, null);
    }

    public String getPassword(ForumSession session)
    {
        return preferences.getString("password_" + session.moduleId, null);
    }

    public void setUsername(ForumSession session, String username)
    {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // get right afterwards sees the new value.
        preferences.edit().putString("username_" + session.moduleId, username).apply();
    }

    public void setPassword(ForumSession session, String password)
    {
        preferences.edit().putString("password_" + session.moduleId, password).apply();
    }
}
