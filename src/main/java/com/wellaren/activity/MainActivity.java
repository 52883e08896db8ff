/*
 * Hosts the forum account page. At creation it colours the action bar from the settings, and on a
 * first start only it adds the account fragment for the configured forum module over the whole
 * content area. When a sign-in or sign-up screen returns, it rebuilds the options menu so the menu
 * matches the new sign-in state.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.ui.forum.ForumAccountFragment;

/**
 * The start: shows the account page of the settings' forum module.
 */
public class MainActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
        // ActionBarBgColor must be a colour such as #FFEB3B.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                Color.parseColor(appContext.appSettings.theme.ActionBarBgColor)));

        // After a recreation the fragment manager restores the existing fragment, so adding one
        // only when nothing was saved keeps a single copy.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            arguments.putLong("ARG_MODULE_ID", appContext.appSettings.forumModuleId);
            ForumAccountFragment fragment = new ForumAccountFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Rebuilds what depends on the sign-in state: the options menu.
     */
    public void refreshNavigation()
    {
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // sign in, sign up
        if (requestCode == 3 || requestCode == 7)
        {
            refreshNavigation();
        }
    }
}
