/*
 * Drives the forum account page end to end under Robolectric. Each test starts MainActivity, whose
 * fragment loads from a local forum server on port 8089, and then checks the cards, menu, dialogs
 * and started intents. Shared helpers wait for BackgroundTask threads and run the main looper,
 * read and tap card rows by label, and walk through the sign-in screen. Tests that stop the server
 * start a new one before they end, so later tests still reach it.
 */
package com.wellaren.ui.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nigeria.music.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ColorUtils;
import com.wellaren.manager.ForumStore;
import com.wellaren.model.forum.ForumSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import forumserver.ForumServer;

/**
 * The jobs of the forum account page, run from MainActivity against the forum server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest
{
    /**
     * Shared by all tests. A test that stops the server must replace it, because stopServer stops
     * whatever this field holds at the end.
     */
    private static ForumServer server;

    @BeforeClass
    public static void startServer() throws IOException
    {
        // Listens on 8089, the address the sign-out test's probe also uses. The file supplies the
        // server's answers.
        server = new ForumServer(8089, "stubs/server/forum.properties");
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    /** Waits for the background tasks and runs what they post to the main thread. */
    static void settle() throws InterruptedException
    {
        // Repeats because the callbacks run by an idle may start new tasks. It stops only when an
        // idle leaves no task thread alive.
        do
        {
            while (running()) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (running());
    }

    private static boolean running()
    {
        // Matches by name only, so any live thread called BackgroundTask counts, whoever started
        // it.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals("BackgroundTask") && thread.isAlive()) return true;
        }
        return false;
    }

    static ApplicationContext app()
    {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    static ForumSession session()
    {
        // Module 1 is the id the app passes as ARG_MODULE_ID, as assertOpens checks.
        return app().forumStore.getSession(1);
    }

    static void storeCredentials(String username, String password)
    {
        // Robolectric gives each test a fresh application and fresh preferences, so credentials
        // stored before start are what that test's load finds.
        app().credentialStore.setUsername(session(), username);
        app().credentialStore.setPassword(session(), password);
    }

    static MainActivity start() throws InterruptedException
    {
        // Android before 7.0, and apps targeting it, refuse an activity start outside a task
        app().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.M;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // the menu as the load leaves it, as after a sign-in's refresh
        activity.refreshNavigation();
        // Invalidating the menu schedules its rebuild on the main looper, and idling one second of
        // virtual time runs that rebuild.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static String header(Activity activity, int cardId)
    {
        return ((TextView) activity.findViewById(cardId).findViewById(R.id.card_header_title)).getText().toString();
    }

    static List<String> rows(Activity activity, int cardId)
    {
        ViewGroup card = (ViewGroup) activity.findViewById(cardId);
        List<String> labels = new ArrayList<String>();
        // Child 0 is the header, so rows start at index 1, e.g. a card holding header, Sign in and
        // Sign up yields [Sign in, Sign up].
        for (int i = 1; i < card.getChildCount(); i++)
        {
            labels.add(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }

    /**
     * Returns the next activity started after the click and takes it off Robolectric's queue, so a
     * later call does not see it again. A label that is not on the card makes indexOf return -1,
     * so child 0, the header, is tapped.
     */
    static Intent tap(Activity activity, int cardId, String label)
    {
        ((ViewGroup) activity.findViewById(cardId)).getChildAt(1 + rows(activity, cardId).indexOf(label)).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent tapForResult(MainActivity activity, String label, Class<?> screen, int requestCode)
    {
        tap(activity, R.id.card_account, label);
        // The for-result record keeps the request code, which must be one of the codes
        // MainActivity refreshes for.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertOpens(started.intent, screen);
        return started.intent;
    }

    static void assertOpens(Intent intent, Class<?> screen)
    {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // getLongExtra's default of 0 makes a missing extra, or one that is not a long, fail this
        // check.
        assertEquals(1, intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    static ForumSignInActivity signIn(Intent intent, String username, String password) throws InterruptedException
    {
        // The tapped intent carries module 1, so the sign-in stores its credentials where
        // session() looks.
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((TextView) signIn.findViewById(R.id.username)).setText(username);
        ((TextView) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        settle();
        return signIn;
    }

    static ForumAccountFragment fragment(MainActivity activity)
    {
        return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static int background(MainActivity activity)
    {
        // The fragment's root background must be a ColorDrawable; its colour shows which theme
        // layout was used.
        return ((ColorDrawable) fragment(activity).getView().getBackground()).getColor();
    }

    static int icon(Menu menu, int itemId)
    {
        // Compares resource ids, because the shadow records which drawable each icon was created
        // from.
        return shadowOf(menu.findItem(itemId).getIcon()).getCreatedFromResId();
    }

    @Test
    public void startShowsSignedOutCardsInTheLightLayout() throws Exception
    {
        // No credentials are stored, so the signed-out rows show. After the load the progress view
        // is gone and the light background applies.
        MainActivity activity = start();
        assertEquals("Account", header(activity, R.id.card_account));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(activity, R.id.card_account));
        assertEquals("Forum", header(activity, R.id.card_forum));
        assertEquals(Arrays.asList("Statistics"), rows(activity, R.id.card_forum));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_forum).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(0xFFFAFAFA, background(activity));
    }

    @Test
    public void darkThemeGivesTheDarkLayouts() throws Exception
    {
        // Set before start so the fragment reads DARK when it builds its views. The change stays
        // within this test's application.
        app().appSettings.theme.PrimaryBgColor = "DARK";
        MainActivity activity = start();
        assertEquals(0xFF212121, background(activity));
        TextView title = (TextView) activity.findViewById(R.id.card_header_title);
        assertEquals(activity.getResources().getColor(R.color.theme_dark_title), title.getCurrentTextColor());
        TextView row = (TextView) activity.findViewById(R.id.row_label);
        assertEquals(0xFFEEEEEE, row.getCurrentTextColor());
    }

    @Test
    public void signInScreenSignsInAndRefreshShowsTheAccount() throws Exception
    {
        MainActivity activity = start();
        // 3 is the sign-in code that MainActivity refreshes its menu for.
        Intent started = tapForResult(activity, "Sign in", ForumSignInActivity.class, 3);
        ForumSignInActivity signIn = signIn(started, "alice", "wonderland");
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(signIn.isFinishing());
        assertEquals("alice", app().credentialStore.getUsername(session()));
        assertEquals("wonderland", app().credentialStore.getPassword(session()));

        // The item is kept from before the result so that assertNotSame can show a new menu was
        // built.
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        // Delivering the result runs onActivityResult with code 3, which invalidates the menu; the
        // idle that follows rebuilds it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(search, shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search));
        // The card changes only after a refresh reloads the page with the new sign-in.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals("alice", header(activity, R.id.card_account));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingStored() throws Exception
    {
        // The extra is put as 1L because getLongExtra does not read an int extra and would fall
        // back to 0.
        Intent intent = new Intent(app(), ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
        ForumSignInActivity signIn = signIn(intent, "alice", "looking-glass");
        assertFalse(signIn.isFinishing());
        assertEquals("Wrong user name or password", ((TextView) signIn.findViewById(R.id.password)).getError().toString());
        assertNull(app().credentialStore.getUsername(session()));
        // No earlier sign-in set a token, and a refused sign-in sets none.
        assertFalse(app().forumStore.isAuthenticated());
    }

    @Test
    public void signedInCardsShowTheAccountAndPeople() throws Exception
    {
        storeCredentials("alice", "wonderland");
        MainActivity activity = start();
        assertEquals("alice", header(activity, R.id.card_account));
        // Fresco's native decoder can't run here, so the avatar's request is checked
        SimpleDraweeView avatar = (SimpleDraweeView) activity.findViewById(R.id.card_header_ico);
        // The controller's text includes its image request, which here names the light default
        // avatar resource.
        assertTrue(avatar.getController().toString().contains("uri=res:/" + R.drawable.default_avatar_light + ","));
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(activity, R.id.card_account));
        // peopleEnabled is "0", but a signed-in user sees People
        assertEquals(Arrays.asList("People", "Statistics"), rows(activity, R.id.card_forum));
    }

    @Test
    public void accountRowsFollowWhatTheUserMayDo() throws Exception
    {
        storeCredentials("bob", "builder");
        MainActivity activity = start();
        // The server's account for bob gives no Messages row, while alice's does, so the rows
        // follow the account that is returned.
        assertEquals(Arrays.asList("Conversations", "Profile", "Sign out"), rows(activity, R.id.card_account));
    }

    @Test
    public void signedOutRowsOpenTheirScreens() throws Exception
    {
        MainActivity activity = start();
        // Sign up is started for result with code 7, the other code MainActivity refreshes for.
        tapForResult(activity, "Sign up", ForumSignUpActivity.class, 7);
        assertOpens(tap(activity, R.id.card_forum, "Statistics"), ForumStatisticsActivity.class);
    }

    @Test
    public void signedInRowsOpenTheirScreens() throws Exception
    {
        storeCredentials("alice", "wonderland");
        MainActivity activity = start();
        assertOpens(tap(activity, R.id.card_account, "Messages"), ForumMessageActivity.class);
        assertOpens(tap(activity, R.id.card_account, "Conversations"), ForumConversationActivity.class);
        assertOpens(tap(activity, R.id.card_forum, "People"), ForumPeopleActivity.class);
        Intent profile = tap(activity, R.id.card_account, "Profile");
        assertOpens(profile, ForumProfileActivity.class);
        // The profile intent carries the account's user name and id as the server gives them.
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("7", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void signOutYesSignsOutEverywhere() throws Exception
    {
        storeCredentials("alice", "wonderland");
        MainActivity activity = start();
        // Kept so the server can be asked afterwards whether it still accepts the token.
        String token = app().forumStore.authToken;
        tap(activity, R.id.card_account, "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(app().credentialStore.getUsername(session()));
        assertNull(app().credentialStore.getPassword(session()));
        assertFalse(app().forumStore.isAuthenticated());
        // The cached account must be gone too, so a later load cannot reuse the old account.
        assertNull(app().forumStore.authCache);
        // A separate store holding the old token has no cached account, so loadAccountInfo really
        // asks the server for /account and must get a non-200 answer.
        ForumStore probe = new ForumStore("http://localhost:8089");
        probe.authToken = token;
        try
        {
            probe.loadAccountInfo(1);
            fail("the server still takes the token");
        }
        catch (IOException expected)
        {
        }

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(activity, R.id.card_account));
    }

    @Test
    public void signOutNoChangesNothing() throws Exception
    {
        storeCredentials("alice", "wonderland");
        MainActivity activity = start();
        tap(activity, R.id.card_account, "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(session().isSignedIn());
        assertEquals("alice", app().credentialStore.getUsername(session()));
        assertTrue(app().forumStore.isAuthenticated());
    }

    @Test
    public void submittedSearchOpensTheSearchScreen() throws Exception
    {
        MainActivity activity = start();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        // Visible because the forum info loaded; with the server down the item is hidden, as the
        // failures test checks.
        assertTrue(item.isVisible());
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("guitar", true);
        // Submitting the query starts the search screen with the query as ARG_SEARCH_QUERY and
        // collapses the search view.
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertOpens(search, ForumSearchActivity.class);
        assertEquals("guitar", search.getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(item.isActionViewExpanded());
    }

    @Test
    public void refreshAndResult111ReloadTheCards() throws Exception
    {
        MainActivity activity = start();
        // Stored after start, so the first load ran signed out and only the refresh signs in with
        // these credentials.
        storeCredentials("alice", "wonderland");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals("alice", header(activity, R.id.card_account));

        Intent settings = new Intent(app(), ForumSettingsActivity.class);
        // Started from the fragment with code 111, so the result goes to the fragment's own
        // handling.
        fragment(activity).startActivityForResult(settings, 111);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Checked before settle: the result has already started a reload and shown the progress
        // view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        settle();
    }

    @Test
    public void refreshIsIgnoredWhileALoadRuns() throws Exception
    {
        server.stop();
        // This socket accepts connections on the server's port but never answers, so the first
        // load blocks while reading.
        final ServerSocket silent = new ServerSocket(8089, 50, InetAddress.getByName("localhost"));
        final List<Socket> accepted = new ArrayList<Socket>();
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    while (true) accepted.add(silent.accept());
                }
                catch (IOException closed)
                {
                }
            }
        }).start();
        try
        {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            Thread.sleep(300);
            // A single accepted connection means the refresh sent no request while the load was
            // still running; the 300 ms wait gives a second request time to connect.
            assertEquals(1, accepted.size());
        }
        finally
        {
            // Closing the sockets makes the blocked request fail so its task can end. settle waits
            // for that before the server is started again.
            silent.close();
            for (Socket socket : accepted) socket.close();
            settle();
            server = new ForumServer(8089, "stubs/server/forum.properties");
        }
    }

    @Test
    public void iconsContrastWithTheActionBar() throws Exception
    {
        // A yellow bar: brightness is (299×255 + 587×235 + 114×59) / 1000 = 220, which is at least
        // 128, so contrastColor gives black and the black icons are used.
        app().appSettings.theme.ActionBarBgColor = "#FFEB3B";
        MainActivity activity = start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(R.drawable.ic_refresh_black_24dp, icon(menu, R.id.menu_refresh));
        assertEquals(R.drawable.ic_search_black_24dp, icon(menu, R.id.menu_search));
        View bar = activity.getWindow().getDecorView().findViewById(R.id.action_bar_container);
        // mBackground is read by reflection to get the colour the bar was given.
        assertEquals(0xFFFFEB3B, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
        // For #3F51B5 the brightness is (299×63 + 587×81 + 114×181) / 1000 = 87, below 128, hence
        // white.
        assertEquals(Color.WHITE, ColorUtils.contrastColor(Color.parseColor("#3F51B5")));
        assertEquals(Color.BLACK, ColorUtils.contrastColor(Color.parseColor("#FFEB3B")));
    }

    @Test
    public void failuresAreLoggedAndSignedOutCardsShow() throws Exception
    {
        server.stop();
        try
        {
            // With no server the load fails, so only Sign in is offered, Sign up and search stay
            // hidden, and the failure is logged.
            MainActivity down = start();
            assertEquals(Arrays.asList("Sign in"), rows(down, R.id.card_account));
            assertEquals(Arrays.asList("Statistics"), rows(down, R.id.card_forum));
            assertFalse(shadowOf(down).getOptionsMenu().findItem(R.id.menu_search).isVisible());
            assertFalse(ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
        }
        finally
        {
            // Started again in finally so that the second half of this test and later tests have a
            // server even if an assertion fails.
            server = new ForumServer(8089, "stubs/server/forum.properties");
        }

        // A stored wrong password gets the sign-in refused. The page falls back to signed-out
        // rows, this time with Sign up because the server answered, and the refusal is logged.
        storeCredentials("alice", "looking-glass");
        // Clearing the log first makes the final check see only this start's errors.
        ShadowLog.clear();
        MainActivity refused = start();
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(refused, R.id.card_account));
        assertFalse(ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
    }
}
