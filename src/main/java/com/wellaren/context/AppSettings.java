/*
 * Copies the properties into fields once. The theme colours stay as the strings that were read,
 * and they remain writable after construction.
 */
package com.wellaren.context;

import java.util.Properties;

/**
 * The app's settings, read from res/raw/settings.properties.
 */
public class AppSettings
{
    public final Theme theme = new Theme();
    public final long forumModuleId;
    public final String forumUrl;

    public AppSettings(Properties properties)
    {
        theme.PrimaryBgColor = properties.getProperty("theme.PrimaryBgColor");
        theme.ActionBarBgColor = properties.getProperty("theme.ActionBarBgColor");
        // Long.parseLong throws NumberFormatException when forum.moduleId is missing or is not a
        // whole number, and that stops construction.
        forumModuleId = Long.parseLong(properties.getProperty("forum.moduleId"));
        forumUrl = properties.getProperty("forum.url");
    }

    public static class Theme
    {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
    }
}
