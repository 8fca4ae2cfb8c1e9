/*
 * Stand-in: a small replacement for the maker's configuration layer, which no registry serves.
 * It reads configuration files from the folder named by the system property
 * com.talrero.sc.config.configRoot.
 */
package com.talrero.sc.config.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ConfigurationAgent
{
    public static final String CONFIG_ROOT_PROPERTY = "com.talrero.sc.config.configRoot";

    private static final ConfigurationAgent instance = new ConfigurationAgent();

    private ConfigurationAgent()
    {
    }

    public static ConfigurationAgent getInstance()
    {
        return instance;
    }

    /**
     * Reads a configuration file.
     * @param path path of the file relative to the configuration root.
     * @return the bytes of the file.
     * @throws IOException when the root is not set or the file cannot be read.
     */
    public byte[] read(String path) throws IOException
    {
        String root = System.getProperty(CONFIG_ROOT_PROPERTY);
        if (root == null)
        {
            throw new IOException("System property " + CONFIG_ROOT_PROPERTY + " is not set.");
        }
        return Files.readAllBytes(new File(root, path).toPath());
    }
}
