/*
 * Every server call goes through request, so each one carries whatever token authenticate last
 * stored. loadAccountInfo and signOut therefore act for the last signed-in user. Results are
 * copied onto the ForumSession for the module id, which is created on first use and shared with
 * every caller of getSession.
 */
package com.wellaren.manager;

import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.forum.ForumSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps one session a forum module and fills it from the forum server, which answers in
 * key=value lines. authToken is the token of the last sign-in, sent with each request; authCache
 * is the account the server gave for that token.
 */
public class ForumStore
{
    public String authToken;
    public Properties authCache;

    private final String forumUrl;
    private final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();

    public ForumStore(String forumUrl)
    {
        this.forumUrl = forumUrl;
    }

    /**
     * Synchronized because task threads and the main thread both call it. One id always maps to
     * one object, so loaded data is seen by every holder.
     */
    public synchronized ForumSession getSession(long moduleId)
    {
        ForumSession session = sessions.get(moduleId);
        if (session == null)
        {
            session = new ForumSession(moduleId);
            sessions.put(moduleId, session);
        }
        return session;
    }

    /**
     * The module id only picks which session is filled; the request is the same for every module.
     */
    public void loadForumInfo(long moduleId) throws IOException
    {
        Properties answer = request("GET", "/info", null);
        ForumSession.ForumInfo info = new ForumSession.ForumInfo();
        info.open = answer.getProperty("open");
        info.searchEnabled = answer.getProperty("searchEnabled");
        info.peopleEnabled = answer.getProperty("peopleEnabled");
        info.signUpEnabled = answer.getProperty("signUpEnabled");
        info.conversationsEnabled = answer.getProperty("conversationsEnabled");
        getSession(moduleId).forumInfo = info;
    }

    public boolean isAuthenticated()
    {
        return authToken != null;
    }

    public void authenticate(String username, String password) throws IOException
    {
        if (username == null || password == null) throw new IOException("no credentials to sign in with");
        // Both values are URL-encoded in UTF-8, so a password such as a&b=c arrives as a single
        // value.
        Properties answer = request("POST", "/signin", "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        // Reached only when the server answered 200, so a refused sign-in keeps the old token and
        // cache. A new token drops the cached account, so the next load fetches the account again.
        authCache = null;
        authToken = answer.getProperty("token");
    }

    public void loadAccountInfo(long moduleId) throws IOException
    {
        // The account is fetched once per token, then reused from authCache until something clears
        // it.
        if (authCache == null) authCache = request("GET", "/account", null);
        ForumSession.Account account = new ForumSession.Account();
        account.userName = authCache.getProperty("userName");
        account.userId = authCache.getProperty("userId");
        account.avatarUrl = authCache.getProperty("avatarUrl");
        account.canMessage = authCache.getProperty("canMessage");
        getSession(moduleId).account = account;
    }

    public boolean signOut(long moduleId)
    {
        try
        {
            // True only for signedOut=1. The empty body still makes this a POST with output, and
            // the token and cache are left unchanged.
            return "1".equals(request("POST", "/signout", "").getProperty("signedOut"));
        }
        catch (IOException e)
        {
            ErrorLogger.log(e);
            return false;
        }
    }

    private Properties request(String method, String path, String body) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(forumUrl + path).openConnection();
        try
        {
            connection.setRequestMethod(method);
            if (authToken != null) connection.setRequestProperty("Authorization", authToken);
            if (body != null)
            {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200 fails, e.g. a 401 on sign-in gives the message POST
            // /signin: 401.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(method + " " + path + ": " + connection.getResponseCode());
            Properties answer = new Properties();
            InputStream in = connection.getInputStream();
            answer.load(in);
            in.close();
            return answer;
        }
        finally
        {
            // The connection is released on success and on failure alike.
            connection.disconnect();
        }
    }
}
