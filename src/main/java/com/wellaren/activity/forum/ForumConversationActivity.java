package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * Opens with its title from the manifest; what it shows is not part of this program yet.
 */
public class ForumConversationActivity extends AppCompatActivity
{
}
