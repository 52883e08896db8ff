/*
 * Lets the user sign in to the forum server. A click reads both fields and starts a SignInTask,
 * whose background step calls ForumStore.authenticate, which sets the app-wide token. Only after a
 * successful sign-in does the main-thread step store the name and password under the module from
 * the launching intent, set RESULT_OK and finish. A refusal leaves the screen open with an error
 * on the password field.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.nigeria.music.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.forum.ForumSession;
import com.wellaren.util.BackgroundTask;

import java.io.IOException;

/**
 * Signs in on the module's forum server and stores the credentials for the module.
 */
public class ForumSignInActivity extends AppCompatActivity
{
    private ApplicationContext appContext;
    private EditText usernameText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        usernameText = (EditText) findViewById(R.id.username);
        passwordText = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The fields are read at click time and each click starts a new task, so two quick
                // clicks send two sign-ins.
                new SignInTask(usernameText.getText().toString(),
                        passwordText.getText().toString()).execute();
            }
        });
    }

    private final class SignInTask extends BackgroundTask
    {
        private final String username;
        private final String password;

        SignInTask(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Object doInBackground()
        {
            // Any IOException ends as false, whether the server refused the sign-in or could not
            // be reached, so both cases show the same error.
            try
            {
                appContext.forumStore.authenticate(username, password);
                return true;
            }
            catch (IOException e)
            {
                ErrorLogger.log(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Object signedIn)
        {
            if ((Boolean) signedIn)
            {
                // getLongExtra falls back to 0 when the intent has no ARG_MODULE_ID, and
                // getSession creates a session for whatever id it is given.
                ForumSession session = appContext.forumStore.getSession(
                        getIntent().getLongExtra("ARG_MODULE_ID", 0));
                appContext.credentialStore.setUsername(session, username);
                appContext.credentialStore.setPassword(session, password);
                setResult(RESULT_OK);
                finish();
            }
            else
            {
                passwordText.setError(getString(R.string.sign_in_refused));
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
