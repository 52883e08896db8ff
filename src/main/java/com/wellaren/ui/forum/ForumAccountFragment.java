/*
 * Shows a forum account screen as two cardslib cards: an account card whose rows depend on the
 * session's sign-in state, and a forum card with people and statistics rows. onCreate must run
 * first, because it sets the application context that the theme checks, stores and session lookups
 * all read. onActivityCreated then reads the module id, looks up the shared ForumSession, hides
 * both cards and starts LoadCardsTask. That task loads forum and account info, authenticating with
 * stored credentials when needed, then builds new card objects from the session and shows them.
 * Clicking a row dispatches on the row's key string to an activity or to the sign-out flow, and
 * the options menu adds refresh and a search box.
 */
package com.wellaren.ui.forum;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.forum.ForumSession;
import com.wellaren.ui.BaseFragment;
import com.wellaren.util.BackgroundTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nigeria.music.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SearchView listeners itself so that onCreateOptionsMenu can register this
 * fragment for query submit and close events on the menu's search view.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener
{
    /**
     * Set in onCreate by casting the activity's application context. Every theme check, the
     * forumStore and the credentialStore are reached through it, so onCreateView and every later
     * callback depend on onCreate having run first.
     */
    protected ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated. It is the key for the session
     * lookup, for loadForumInfo, loadAccountInfo and signOut, and it is passed as the
     * ARG_MODULE_ID extra to every activity this fragment starts.
     */
    protected long     moduleId;

    /**
     * Holds the most recent load. Only the refresh menu item checks that the previous task is null
     * or FINISHED before starting another. onActivityCreated and onActivityResult replace it
     * unconditionally.
     */
    private LoadCardsTask      loadTask;
    /**
     * Hidden in onActivityCreated and shown again only by onPostExecute, so an empty card is never
     * visible before the first load completes.
     */
    private CardViewNative     accountCard;
    private CardViewNative     forumCard;
    private SearchView         searchView;
    /**
     * Looked up once in onActivityCreated and shared by the menu, loadAccount, the card builders
     * and the click handlers. The sign-out handler sets its account to null in place.
     */
    private ForumSession       forumSession;
    /**
     * Stays null until onCreateOptionsMenu runs, and onQueryTextSubmit collapses it after
     * launching a search.
     */
    protected MenuItem searchItem = null;

    /**
     * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Chooses the layout by an exact, case-sensitive match of PrimaryBgColor to "DARK". Any other
     * value, such as "dark" or "LIGHT", gives the light layout. Passing a null parent means the
     * root's layout params are not generated from the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK"))
        {
            return inflater.inflate(R.layout.forum_account_dark, null);
        }
        else
        {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    /**
     * The order matters: moduleId and forumSession must be set before the task starts, because
     * loadAccount and the card builders read both. The card views are found through the activity,
     * so the fragment's view must already be attached to the activity's hierarchy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a missing argument silently selects
        // module 0 rather than failing.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumSession = appContext.forumStore.getSession(moduleId);

        accountCard = (CardViewNative) getActivity()
                .findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadCardsTask();
        loadTask.execute();
    }

    /**
     * Inflates the browse menu, then decides whether search is shown and which icon colour fits
     * the action bar. Any exception in that setup is logged by the outer catch, leaving the menu
     * as inflated so far.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try
        {
            // menus
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search is offered only when the session allows search or is signed in, and only when
            // the host is MainActivity. For example, a signed-out session with search disabled
            // hides the search item even inside MainActivity.
            if ((forumSession.isSearchEnabled() || forumSession.isSignedIn())
                    && getActivity() instanceof MainActivity)
            {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                // This inner try means a failure while configuring the search view is only logged,
                // and the icon tinting below still runs.
                try
                {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));

                    // The searchable configuration is taken for the hosting activity's component.
                    // A null SearchManager simply leaves the search view without searchable info.
                    SearchManager searchManager = (SearchManager) appContext
                            .getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null)
                    {
                        SearchableInfo info = searchManager
                                .getSearchableInfo(getActivity()
                                        .getComponentName());
                        searchView.setSearchableInfo(info);
                    }

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                }
                catch (Exception ex)
                {
                    ErrorLogger.log(ex);
                }

                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // and the outer catch logs that. When contrastColor of the action bar colour
                // equals Color.WHITE, white icons are used; any other result picks black icons.
                if (ColorUtils.contrastColor(Color.parseColor(appContext.appSettings.theme.ActionBarBgColor)) == Color.WHITE)
                {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                }
                else
                {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
            else
            {
                searchItem.setVisible(false);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Only menu_refresh is handled here. Every item, including refresh, still falls through to the
     * superclass, whose value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh)
        {
            // This guard keeps repeated refresh taps from stacking loads: a new task starts only
            // when none exists or the last one reports FINISHED.
            if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED)
            {
                loadTask = new LoadCardsTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only request code 111 triggers a reload, whatever the result code. Other request codes reach
     * only the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Refresh
        if (requestCode == 111)
        {
            loadTask = new LoadCardsTask();
            loadTask.execute();
        }
    }

    /**
     * Returns false, so typing changes nothing here and the SearchView keeps its default handling.
     */
    @Override
    public boolean onQueryTextChange(String query)
    {
        return false;
    }

    /**
     * Opens ForumSearchActivity with the module id and the submitted text, then collapses the
     * action view. Returning true tells the SearchView the submit was handled, so it does not run
     * its own search action.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        searchItem.collapseActionView();
        return true;
    }

    /**
     * Returns false so that the SearchView carries out its default close behaviour.
     */
    @Override
    public boolean onClose()
    {
        return false;
    }

    /**
     * Reloads session data and rebuilds both cards. onPreExecute shows the progress bar,
     * doInBackground runs loadAccount, and onPostExecute swaps in fresh cards and fades the bar
     * out.
     */
    private final class LoadCardsTask extends BackgroundTask
    {
        @Override
        protected void onPreExecute()
        {
            // If the fragment has no view yet, or the progress view is missing, the exception is
            // logged and the load still runs without a visible spinner.
            try
            {
                ((ProgressBar) getView().findViewById(
                        R.id.progress)).setVisibility(View.VISIBLE);
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected Object doInBackground()
        {
            // The Boolean from loadAccount becomes the task result. onPostExecute ignores it, so
            // cards are rebuilt even after a failed load, from whatever the session then holds.
            return loadAccount();
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Fetches only what the session lacks: forum info when forumInfo is null, and account info
         * when account is null. Authentication runs first, and only if the store is not already
         * authenticated. Any exception stops the remaining steps, is logged and yields false;
         * otherwise the result is true. For example, a throw from loadForumInfo skips
         * authentication and the account load entirely.
         */
        private Boolean loadAccount()
        {
            try
            {
                // forum info
                if (forumSession.forumInfo == null) appContext.forumStore.loadForumInfo(
                        moduleId);

                // account info
                if (forumSession.account == null)
                {
                    // The credentials come from credentialStore for this session. After a sign-out
                    // the handler has set both to null, so what authenticate receives then depends
                    // on that store.
                    if (!appContext.forumStore.isAuthenticated())
                    {
                        String username = appContext.credentialStore
                                .getUsername(forumSession);
                        String password = appContext.credentialStore
                                .getPassword(forumSession);
                        appContext.forumStore.authenticate(username, password);
                    }
                    appContext.forumStore.loadAccountInfo(moduleId);
                }
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Skips all UI work when the fragment is no longer attached, since building the cards
            // calls getString and getActivity.
            if (isAdded())
            {
                // A new card object is built on every load. Its header and rows are read from the
                // session at init time, so each reload reflects the current sign-in state.
                AccountSectionCards accountCards = new AccountSectionCards(
                        appContext);
                accountCards.init();

                // The first load finds no card on the view and sets one; later loads replace the
                // existing card with the new instance.
                if (accountCard.getCard() == null)
                    accountCard.setCard(accountCards);
                else
                    accountCard.replaceCard(accountCards);
                accountCard.setVisibility(View.VISIBLE);

                ForumSectionCards forumCards = new ForumSectionCards(appContext);
                forumCards.init();

                if (forumCard.getCard() == null)
                    forumCard.setCard(forumCards);
                else
                    forumCard.replaceCard(forumCards);
                forumCard.setVisibility(View.VISIBLE);

                try
                {
                    // A view animation does not change the view's visibility, so
                    // ProgressFadeListener sets the bar to GONE when the fade ends; otherwise it
                    // would reappear. Failures here are only logged, and the cards stay visible.
                    if (getView() != null)
                    {
                        ProgressBar progressBar = (ProgressBar) getView()
                                .findViewById(R.id.progress);

                        Animation fadeOut = AnimationUtils.loadAnimation(
                                getActivity(), R.anim.fade_out_fast);
                        fadeOut.setAnimationListener(new ProgressFadeListener(
                                progressBar));
                        progressBar.startAnimation(fadeOut);
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * Bridges the fade-out animation to the final hidden state of the progress bar it was built
     * with. The start and repeat callbacks do nothing.
     */
    final class ProgressFadeListener implements Animation.AnimationListener
    {
        private ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation)
        {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationStart(Animation animation)
        {
        }
    }

    /**
     * Account card. Its header and rows are derived from forumSession when init() is called. Every
     * row is an AccountItemCard whose key decides its click action.
     */
    public final class AccountSectionCards extends CardWithList
    {
        /**
         * Rebuilt from scratch on each initChildren call and returned as the card's row list.
         */
        private List<ListObject> cards;

        public AccountSectionCards(Context context)
        {
            super(context);
        }

        /**
         * Uses the username and avatar only when signed in with a non-empty userName. For example,
         * a signed-in account with an empty userName gets the generic "account" title and no
         * avatarUrl, so the header later falls back to the default avatar.
         */
        @Override
        protected CardHeader initCardHeader()
        {
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            if (forumSession.isSignedIn()
                    && !TextUtils.isEmpty(forumSession.account.userName))
            {
                header.setTitle(forumSession.account.userName);
                header.avatarUrl = forumSession.account.avatarUrl;
            }
            else
            {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        protected void initCard()
        {
            // The empty view is disabled. This list can never be empty, because a signed-out
            // session always gets the sign-in row and a signed-in one always gets profile and
            // sign-out.
            setUseEmptyView(false);
        }

        /**
         * Row order is sign in, sign up, messages, conversations, profile, sign out. Signed out
         * gives sign in plus, optionally, sign up. Signed in gives the permitted messaging rows,
         * then profile and sign out. For example, signed in with canMessage true and canConverse
         * false gives Messages, Profile, Sign out.
         */
        @Override
        protected List<ListObject> initChildren()
        {
            cards = new ArrayList<ListObject>();

            // sign in
            if (!forumSession.isSignedIn())
            {
                AccountItemCard signinCard = new AccountItemCard(
                        this);
                signinCard.title = getString(R.string.sign_in);
                signinCard.key = "SIGNIN";
                signinCard.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(signinCard);
            }

            // sign up
            if (!forumSession.isSignedIn()
                    && (forumSession.forumInfo != null
                            && forumSession.forumInfo.signUpEnabled != null
                            && forumSession.forumInfo.signUpEnabled.equals("1")))
            {
                AccountItemCard signupCard = new AccountItemCard(
                        this);
                signupCard.title = getString(R.string.sign_up);
                signupCard.key = "SIGNUP";
                signupCard.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(signupCard);
            }

            // messages
            if (forumSession.isSignedIn() && forumSession.canMessage())
            {
                AccountItemCard messageCard = new AccountItemCard(
                        this);
                messageCard.title = getString(R.string.messages);
                messageCard.key = "MESSAGE";
                messageCard.iconRes = R.drawable.ic_message_grey600_18dp;
                cards.add(messageCard);
            }

            // conversations
            if (forumSession.isSignedIn() && forumSession.canConverse())
            {
                AccountItemCard conversationCard = new AccountItemCard(
                        this);
                conversationCard.title = getString(R.string.conversations);
                conversationCard.key = "CONVERSATION";
                conversationCard.iconRes = R.drawable.ic_message_grey600_18dp;
                cards.add(conversationCard);
            }

            if (forumSession.isSignedIn())
            {
                AccountItemCard profileCard = new AccountItemCard(this);
                profileCard.title = getString(R.string.profile);
                profileCard.key = "PROFILE";
                profileCard.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                cards.add(profileCard);
            }

            // signout button
            if (forumSession.isSignedIn())
            {
                AccountItemCard signoutCard = new AccountItemCard(
                        this);
                signoutCard.title = getString(R.string.sign_out);
                signoutCard.key = "SIGNOUT";
                signoutCard.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(signoutCard);
            }

            return cards;
        }

        /**
         * The row layout from getChildLayoutId() must contain row_label, row_value and icon. value is not set for
         * any row built here, so the value text is empty.
         */
        @Override
        public View setupChildView(ListObject card, View convertView)
        {
            // Setup item views
            TextView labelTextView = (TextView) convertView
                    .findViewById(R.id.row_label);
            TextView valueTextView = (TextView) convertView
                    .findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            // Get the card object
            AccountItemCard mainCard = (AccountItemCard) card;

            // Update card view
            labelTextView.setText(mainCard.title);
            valueTextView.setText(mainCard.value);
            icon.setImageResource(mainCard.iconRes);
            // Every row icon gets the same partly transparent tint (alpha 200 of 255), drawn over
            // the grey drawables.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        /**
         * Uses the same exact "DARK" match as onCreateView, so row layouts follow the screen's
         * theme.
         */
        @Override
        public int getChildLayoutId()
        {
            if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK"))
            {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            else
            {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Header with an avatar image. initCardHeader sets avatarUrl before the library asks the
         * header to bind its views.
         */
        public final class AccountHeaderCard extends CardHeader
        {
            public String avatarUrl;
            public AccountHeaderCard(Context context)
            {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * The icon and title views are optional, and each is skipped if absent. The icon loads
             * avatarUrl when it is non-empty, or else a theme-matched default avatar resource.
             * setOldController lets Fresco reuse the view's existing controller, and tap-to-retry
             * is off, so a failed load is not retried by tapping. A failure while building the
             * request is only logged.
             */
            @Override
            public void setupInnerViewElements(View view)
            {
                if (view == null) return;

                // Set the card icon
                SimpleDraweeView ico = (SimpleDraweeView) view
                        .findViewById(R.id.card_header_ico);
                if (ico != null)
                {
                    try
                    {
                        // A null or empty avatarUrl both take this branch, so the default avatar
                        // is picked by the same exact "DARK" check.
                        if (TextUtils.isEmpty(avatarUrl))
                        {
                            if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK"))
                            {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)).build());
                                builder.setTapToRetryEnabled(false);
                                ico.setController(builder.setOldController(ico.getController()).build());
                            }
                            else
                            {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light)).build());
                                builder.setTapToRetryEnabled(false);
                                ico.setController(builder.setOldController(ico.getController()).build());
                            }
                        }
                        else
                        {
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
                            builder.setTapToRetryEnabled(false);
                            ico.setController(builder.setOldController(ico.getController()).build());
                        }
                    }
                    catch (Exception ex)
                    {
                        ErrorLogger.log(ex);
                    }
                }

                // Set the card title
                TextView title = (TextView) view
                        .findViewById(R.id.card_header_title);
                if (title != null)
                {
                    // mTitle holds whatever initCardHeader passed to setTitle, so it is either the
                    // username or the generic account string.
                    title.setText(mTitle);
                    if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK"))
                    {
                        title.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_title));
                    }
                    else
                    {
                        title.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Row model for the account card. Each instance installs its own click listener in the
         * constructor, and that listener acts on the clicked row's key.
         */
        public final class AccountItemCard extends DefaultListObject
        {
            public String title;
            public String value;
            public int iconRes;
            public String key;

            public AccountItemCard(Card parent)
            {
                super(parent);
                setOnItemClickListener(new OnItemClickListener()
                {
                    @Override
                    public void onItemClick(ListObject card)
                    {
                        // The key is compared with equals, so every row needs a non-null key. Each
                        // row built in initChildren sets one, and a key that matches no branch
                        // does nothing.
                        AccountItemCard itemCard = (AccountItemCard) card;
                        if (itemCard.key.equals("MESSAGE"))
                        {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID",
                                    moduleId);
                            getActivity().startActivity(intent);
                        }
                        else if (itemCard.key.equals("CONVERSATION"))
                        {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID",
                                    moduleId);
                            getActivity().startActivity(intent);
                        }
                        else if (itemCard.key.equals("SETTINGS"))
                        {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID",
                                    moduleId);
                            getActivity().startActivity(intent);
                        }
                        else if (itemCard.key.equals("PEOPLE"))
                        {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID",
                                    moduleId);
                            getActivity().startActivity(intent);
                        }
                        else if (itemCard.key.equals("PROFILE"))
                        {
                            // The session is checked again at click time, because it may have
                            // changed since the row was built. The profile screen receives the
                            // module id, user name and user id.
                            if (forumSession.isSignedIn())
                            {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID",
                                        moduleId);
                                intent.putExtra("ARG_USER_NAME",
                                        forumSession.account.userName);
                                intent.putExtra("ARG_USER_ID",
                                        forumSession.account.userId);
                                getActivity().startActivity(intent);
                            }
                        }
                        else if (itemCard.key.equals("SIGNIN"))
                        {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID",
                                    moduleId);
                            // Started through the host activity with request code 3, so the result
                            // is delivered to the activity's onActivityResult.
                            getActivity().startActivityForResult(intent,
                                    3);
                        }
                        else if (itemCard.key.equals("SIGNUP"))
                        {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID",
                                    moduleId);
                            // Started through the host activity with request code 7.
                            getActivity().startActivityForResult(intent,
                                    7);
                        }
                        else if (itemCard.key.equals("SIGNOUT"))
                        {
                            // Asks for confirmation before signing out. The negative button has no
                            // listener, so "no" only dismisses the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(
                                            android.R.drawable.ic_dialog_alert)
                                    .setMessage(
                                            getString(R.string.sign_out_prompt))
                                    .setPositiveButton(
                                            getString(R.string.yes),
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton)
                                                {
                                                    // Local state is cleared before the server sign-out
                                                    // starts: the account first, then both stored
                                                    // credentials. The navigation is then refreshed, but
                                                    // this handler does not rebuild the cards.
                                                    forumSession.account = null;
                                                    appContext.credentialStore
                                                            .setUsername(
                                                                    forumSession,
                                                                    null);
                                                    appContext.credentialStore
                                                            .setPassword(
                                                                    forumSession,
                                                                    null);
                                                    new SignOutTask().execute();
                                                    ((MainActivity) getActivity())
                                                            .refreshNavigation();
                                                }
                                            })
                                    .setNegativeButton(getString(R.string.no),
                                            null).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Forum card. It always has a statistics row and optionally a people row, and its header has a
     * fixed title.
     */
    public final class ForumSectionCards extends CardWithList
    {
        private List<ListObject> cards;

        public ForumSectionCards(Context context)
        {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader()
        {
            // The title is always the forum string. imageUrl is left unset here, so the header
            // takes the empty-url branch.
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        protected void initCard()
        {
            // The empty view is disabled. The statistics row is always added, so the list is never
            // empty.
            setUseEmptyView(false);
        }

        /**
         * The people row needs loaded forum info, a forum that is not marked unavailable, and
         * either peopleEnabled exactly "1" or a signed-in session. For example, with forumInfo
         * loaded, peopleEnabled "0" and signed out, only Statistics is shown; with forumInfo null,
         * only Statistics too.
         */
        @Override
        protected List<ListObject> initChildren()
        {
            cards = new ArrayList<ListObject>();

            // people
            boolean peopleAvailable = (forumSession.forumInfo != null && !forumSession
                    .isForumUnavailable())
                    && ((forumSession.forumInfo.peopleEnabled != null && forumSession.forumInfo.peopleEnabled
                            .equals("1")) || forumSession.isSignedIn());
            if (peopleAvailable)
            {
                ForumItemCard peopleCard = new ForumItemCard(
                        this);
                peopleCard.title = getString(R.string.people);
                peopleCard.key = "PEOPLE";
                peopleCard.iconRes = R.drawable.ic_group_grey600_48dp;
                cards.add(peopleCard);
            }

            // statistics
            ForumItemCard statsCard = new ForumItemCard(
                    this);
            statsCard.title = getString(R.string.statistics);
            statsCard.key = "STATISTICS";
            statsCard.iconRes = R.drawable.ic_view_list_grey600_18dp;
            cards.add(statsCard);

            return cards;
        }

        @Override
        public View setupChildView(ListObject card, View convertView)
        {
            // Setup item views
            TextView labelTextView = (TextView) convertView
                    .findViewById(R.id.row_label);
            TextView valueTextView = (TextView) convertView
                    .findViewById(R.id.row_value);
            // The same row binding as the account card: label from title, value from value, and
            // the same icon tint.
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            // Get the card object
            ForumItemCard mainCard = (ForumItemCard) card;

            // Update card view
            labelTextView.setText(mainCard.title);
            valueTextView.setText(mainCard.value);
            icon.setImageResource(mainCard.iconRes);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        /**
         * Uses the same theme-based row layouts as the account card.
         */
        @Override
        public int getChildLayoutId()
        {
            if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK"))
            {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            else
            {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Header that uses the same layout as the account header, but with an optional image
         * instead of a fallback avatar.
         */
        public final class ForumHeaderCard extends CardHeader
        {
            public String imageUrl;
            public ForumHeaderCard(Context context)
            {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(View view)
            {
                if (view == null) return;

                // Set the card icon
                SimpleDraweeView ico = (SimpleDraweeView) view
                        .findViewById(R.id.card_header_ico);
                if (ico != null)
                {
                    // Unlike the account header, a null or empty imageUrl hides the icon view
                    // completely instead of showing a default image.
                    if (TextUtils.isEmpty(imageUrl))
                    {
                        ico.setVisibility(View.GONE);
                    }
                    else
                    {
                        try
                        {
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
                            builder.setTapToRetryEnabled(false);
                            ico.setController(builder.setOldController(ico.getController()).build());
                        }
                        catch (Exception ex)
                        {
                            ErrorLogger.log(ex);
                        }                            
                    }
                }

                // Set the card title
                TextView title = (TextView) view
                        .findViewById(R.id.card_header_title);
                if (title != null)
                {
                    title.setText(mTitle);
                    if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK"))
                    {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                    else
                    {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Row model for the forum card. Its click listener handles only the STATISTICS and PEOPLE
         * keys; any other key does nothing.
         */
        public final class ForumItemCard extends DefaultListObject
        {
            public String title;
            public String value;
            public int iconRes;
            public String key;

            public ForumItemCard(Card parent)
            {
                super(parent);
                setOnItemClickListener(new OnItemClickListener()
                {
                    @Override
                    public void onItemClick(ListObject card)
                    {
                        ForumItemCard itemCard = (ForumItemCard) card;
                        // Both keys open their activity with only the module id as an extra.
                        if (itemCard.key.equals("STATISTICS"))
                        {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID",
                                    moduleId);
                            getActivity().startActivity(intent);
                        }
                        else if (itemCard.key.equals("PEOPLE"))
                        {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID",
                                    moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Signs the module out on the server side after the confirm handler has already cleared the
     * session account and stored credentials.
     */
    private final class SignOutTask extends BackgroundTask
    {
        private boolean success;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Object doInBackground()
        {
            // The store's signOut result is stored in success, and the store's authCache and
            // authToken are cleared only after signOut returns.
            success = appContext.forumStore.signOut(moduleId);
            // drop the cached authentication state
            // Clears authCache and authToken on the shared ForumStore, so no cached authentication
            // from this session is left in the store.
            appContext.forumStore.authCache = null;
            appContext.forumStore.authToken = null;
            // Returns null, and onPostExecute never reads its argument.
            return null;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            try
            {
                // Returns when the fragment is detached. Any exception from the check is logged
                // and also ends the method, which makes no UI change in either case.
                if (!isAdded()) return;
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
                return;
            }
        }
    }
}
