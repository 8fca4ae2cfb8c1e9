package com.talrero.lwq.util;

import com.talrero.sc.ResourceHelper;
import com.talrero.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.sc.logging.log4j2.logger.WmLoggerFactory;

/**
 * Class to get instance of {@link WmJournalLogger} for the given name
 * @see {@link #getLogger(String)} and {@link #getLogger(Class)}
 * 
 */
public class LwqLogger
{
    private volatile static LwqLogger _instance;
    private final static String relativePath = "config/";
    
    private LwqLogger()
    {
    }

   /**
     * Creates a debug logger for the given logger name, backed by the
     * debug message resource bundle.
     * @param loggerName the name of the logger
     * @return a WmJournalLogger
     */
    public static WmJournalLogger getLogger(String loggerName)
    {
        // Debug bundle config/debug_lwq_messages, loaded through the shared resource class loader,
        // not the caller's.
        String resourceProperties = relativePath +"debug_lwq_messages";
        // A new context and logger are built on every call, so callers keep the result in a field.
        LoggerFactoryContext ctx = LoggerFactoryContext.getInstance(null, null, null);
        // The "Debug." prefix keeps these loggers apart from the globalized ones, which use the
        // bare name.
        ctx.setBaseLoggerName("Debug." + loggerName);
        WmJournalLogger logger = WmLoggerFactory.getInstance(ctx).create(resourceProperties, ResourceHelper.getClassLoader(), null, null);
        return logger;
    }
    
    /** 
     * Method for getting a logger with path based on the class name,
     * using the non-localized message bundle of the class's package
     * @param inClass the class for which we want a logger
     * @return a WmJournalLogger
     */
    public static WmJournalLogger getLogger(Class inClass)
    {
        // Uses the class's own loader and the non_localized_messages bundle of its package.
        ClassLoader loader = ResourceHelper.getClassLoader(inClass);
        String bundleName = ResourceHelper.getPackageFileName(inClass,
                "non_localized_messages");
        LoggerFactoryContext ctx = LoggerFactoryContext.getInstance(null, null, null);
        ctx.setBaseLoggerName("Debug." + inClass.getName());
        WmJournalLogger logger = WmLoggerFactory.getInstance(ctx).create(bundleName, loader, null, null);
        return logger;
    }
    
    /**
     * This method used to display globalized messages
     * @param loggerName the name of the logger
     * @return a WmJournalLogger
     */
    public static WmJournalLogger getGlobalizedLogger(String loggerName)
    {
        String resourceProperties = relativePath + "lwq_messages";
        LoggerFactoryContext ctx = LoggerFactoryContext.getInstance(null, null, null);
        ctx.setBaseLoggerName(loggerName);
        WmJournalLogger logger = WmLoggerFactory.getInstance(ctx).create(resourceProperties, 
                ResourceHelper.getClassLoader(), null, null);
        return logger;
    }
    
    /**
     * This method used to display globalized messages
     * @param inClass
     * @return a WmJournalLogger
     */
    public static WmJournalLogger getGlobalizedLogger(Class inClass)
    {
        // Bundle name comes from the class itself, unlike the fixed lwq_messages bundle above.
        String bundleName = ResourceHelper.getBundleName(inClass);
        ClassLoader loader = ResourceHelper.getClassLoader(inClass);
        LoggerFactoryContext ctx = LoggerFactoryContext.getInstance(null, null, null);
        ctx.setBaseLoggerName(inClass.getName());
        WmJournalLogger logger = WmLoggerFactory.getInstance(ctx).create(bundleName, loader, null, null);
        return logger;
    }

    // for use with singleton code
    public synchronized static LwqLogger getInstance()
    {
        if (_instance == null)
        {
            _instance = new LwqLogger();
        }
        return _instance;
    }


}
