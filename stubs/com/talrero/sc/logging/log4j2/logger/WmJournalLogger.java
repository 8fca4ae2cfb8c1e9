/*
 * Stand-in: a small replacement for the maker's logging platform, which no registry serves. It
 * writes through java.util.logging.
 */
package com.talrero.sc.logging.log4j2.logger;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs messages given by a key of its resource bundle and the arguments of that message. A key
 * that the bundle lacks, or a bundle that cannot be found, is logged as the key and its arguments.
 */
public class WmJournalLogger
{
    private final Logger logger;
    private ResourceBundle bundle;

    WmJournalLogger(String name, String bundleName, ClassLoader loader, Locale locale)
    {
        logger = Logger.getLogger(name);
        try
        {
            bundle = ResourceBundle.getBundle(bundleName, locale, loader);
        }
        catch (MissingResourceException | NullPointerException exc)
        {
            bundle = null;
        }
    }

    public boolean isDebugEnabled()
    {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String key, Object... args)
    {
        log(Level.FINE, key, args, null);
    }

    public void warn(String key, Object[] args, Throwable thrown)
    {
        log(Level.WARNING, key, args, thrown);
    }

    public void error(String key, Object[] args, Throwable thrown)
    {
        log(Level.SEVERE, key, args, thrown);
    }

    public void error(String key, Throwable thrown)
    {
        log(Level.SEVERE, key, null, thrown);
    }

    public void error(String key, Object... args)
    {
        log(Level.SEVERE, key, args, null);
    }

    public void fatal(String key, Object[] args, Throwable thrown)
    {
        log(Level.SEVERE, key, args, thrown);
    }

    /**
     * Logs a text as it is, not a key.
     */
    public void errorString(String text)
    {
        logger.log(Level.SEVERE, text);
    }

    private void log(Level level, String key, Object[] args, Throwable thrown)
    {
        if (!logger.isLoggable(level))
        {
            return;
        }
        String text;
        if (bundle != null && bundle.containsKey(key))
        {
            text = MessageFormat.format(bundle.getString(key), args);
        }
        else
        {
            text = (args == null || args.length == 0) ? key : key + " " + Arrays.deepToString(args);
        }
        logger.log(level, text, thrown);
    }
}
