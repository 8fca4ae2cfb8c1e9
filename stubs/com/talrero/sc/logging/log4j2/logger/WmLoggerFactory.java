/*
 * Stand-in: a small replacement for the maker's logging platform, which no registry serves.
 */
package com.talrero.sc.logging.log4j2.logger;

import java.util.Locale;

/**
 * Creates journal loggers named after its context.
 */
public class WmLoggerFactory
{
    private final LoggerFactoryContext context;

    private WmLoggerFactory(LoggerFactoryContext context)
    {
        this.context = context;
    }

    public static WmLoggerFactory getInstance(LoggerFactoryContext context)
    {
        return new WmLoggerFactory(context);
    }

    /**
     * @param bundleName resource bundle holding the message texts, looked up through loader.
     * @param locale locale of the texts; null for the default locale.
     * @param options further options of the maker's platform; this stand-in has no use for them.
     */
    public WmJournalLogger create(String bundleName, ClassLoader loader, Locale locale, Object options)
    {
        return new WmJournalLogger(context.getBaseLoggerName(), bundleName, loader,
                locale == null ? Locale.getDefault() : locale);
    }
}
