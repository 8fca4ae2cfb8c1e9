/*
 * Stand-in: a small replacement for the maker's platform class of the same name, which no
 * registry serves. It holds only the calls that lwq makes.
 */
package com.talrero.sc;

/**
 * Finds the class loaders and resource bundle names that the loggers read their messages from.
 */
public class ResourceHelper
{
    /**
     * The loader of the platform's shared resources.
     */
    public static ClassLoader getClassLoader()
    {
        return ResourceHelper.class.getClassLoader();
    }

    public static ClassLoader getClassLoader(Class inClass)
    {
        return inClass.getClassLoader();
    }

    /**
     * A file name in the package of the class, for example com/talrero/lwq/impl/non_localized_messages.
     */
    public static String getPackageFileName(Class inClass, String fileName)
    {
        return inClass.getPackage().getName().replace('.', '/') + "/" + fileName;
    }

    /**
     * The bundle of the class's own messages: the class name as a path.
     */
    public static String getBundleName(Class inClass)
    {
        return inClass.getName().replace('.', '/');
    }
}
