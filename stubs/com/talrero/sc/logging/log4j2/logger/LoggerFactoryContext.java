/*
 * Stand-in: a small replacement for the maker's logging platform, which no registry serves.
 */
package com.talrero.sc.logging.log4j2.logger;

/**
 * Settings that a logger factory builds its loggers with.
 */
public class LoggerFactoryContext
{
    private String baseLoggerName;

    private LoggerFactoryContext()
    {
    }

    /**
     * A new context. The three arguments name the product, component and facility of the maker's
     * platform; this stand-in has no use for them.
     */
    public static LoggerFactoryContext getInstance(String product, String component, String facility)
    {
        return new LoggerFactoryContext();
    }

    public void setBaseLoggerName(String name)
    {
        baseLoggerName = name;
    }

    public String getBaseLoggerName()
    {
        return baseLoggerName;
    }
}
