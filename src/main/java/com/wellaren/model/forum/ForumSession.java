/*
 * Holds one module's server results and answers the UI's questions from them. A flag is on only
 * when it is exactly "1", and anything not yet loaded counts as off. The exception is forum info:
 * when it is missing, the forum counts as unavailable.
 */
package com.wellaren.model.forum;

/**
 * What the forum server of one module answered: its forum info, and the signed-in account.
 */
public class ForumSession
{
    public final long moduleId;
    public ForumInfo forumInfo;
    public Account account;

    public ForumSession(long moduleId)
    {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn()
    {
        return account != null;
    }

    public boolean isSearchEnabled()
    {
        return forumInfo != null && "1".equals(forumInfo.searchEnabled);
    }

    public boolean isForumUnavailable()
    {
        return forumInfo == null || !"1".equals(forumInfo.open);
    }

    public boolean canMessage()
    {
        return account != null && "1".equals(account.canMessage);
    }

    public boolean canConverse()
    {
        // Conversations need both a signed-in account and the forum's flag, while messaging needs
        // only the account's own flag.
        return account != null && forumInfo != null && "1".equals(forumInfo.conversationsEnabled);
    }

    public static class ForumInfo
    {
        public String open;
        public String searchEnabled;
        public String peopleEnabled;
        public String signUpEnabled;
        public String conversationsEnabled;
    }

    public static class Account
    {
        public String userName;
        public String userId;
        public String avatarUrl;
        public String canMessage;
    }
}
