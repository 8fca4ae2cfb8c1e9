/*
 * Checks how StorageConfigManager reads a store XML: the default instance read through the
 * configuration root, a named instance initialized from a test file, and the settings printed by
 * main. underConfigRoot turns a file under src/test/resources/lwq into a path relative to the
 * folder named by the system property com.talrero.sc.config.configRoot. That relative form is what
 * initialize takes, and the other test classes call underConfigRoot for their own files too.
 */
package com.talrero.lwq.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

public class StorageConfigManagerTest
{
    /** Path of a test configuration file relative to the configuration root, as the store XML is given. */
    public static String underConfigRoot(String testFile)
    {
        // Both paths are made absolute before relativize, which needs two paths of the same kind;
        // for example a root of /w/config and the file Compress.xml in /w/src/test/resources/lwq
        // give ../src/test/resources/lwq/Compress.xml. An unset property makes Paths.get throw
        // NullPointerException.
        return Paths.get(System.getProperty("com.talrero.sc.config.configRoot")).toAbsolutePath()
                .relativize(Paths.get("src/test/resources/lwq", testFile).toAbsolutePath()).toString();
    }

    @Test
    void readsTheStoreXmlThroughTheConfigurationRoot()
    {
        StorageConfigManager config = StorageConfigManager.getInstance();
        assertEquals("com.talrero.lwq.db.DerbyMessageStoreMgr", config.getStorageClass());
        assertEquals("LWQ", config.getQueueTable());
        assertTrue(config.getAverageDeliveryCount());
    }

    @Test
    void compressRulesWithAMissingValueAreDropped()
    {
        // A test that loads its own file asks for an instance under its own name, here
        // CompressRules, and then calls initialize on it.
        StorageConfigManager config = StorageConfigManager.getInstance("CompressRules");
        config.initialize(underConfigRoot("Compress.xml"));
        List<DBCompressionConfiguration> rules = config.getDatabaseCompressionConfig();
        // Compress.xml yields just one rule, because a rule lacking one of its values is dropped
        // rather than kept.
        assertEquals(1, rules.size());
        assertEquals(100, rules.get(0).getMinSpaceMB());
        assertEquals(500, rules.get(0).getMaxSpaceMB());
        assertEquals(20, rules.get(0).getFreeSpacePercentage());
    }

    @Test
    void mainPrintsTheSettingsOfAFile() throws Exception
    {
        // The standard streams are swapped so that main's output can be captured, and they are
        // restored in finally so that a failure does not leave later tests writing into these
        // buffers.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        try
        {
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(errors, true));
            StorageConfigManager.main(new String[] {"config/lwq/LwqConfig.xml"});
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals(List.of("Driver Class=org.apache.derby.jdbc.EmbeddedDriver",
                             "Storage Class=com.talrero.lwq.db.DerbyMessageStoreMgr",
                             "Pool=jdbc:derby:lwqdb;create=true",
                             "Store Id=LwqConfig",
                             "Queue Table=LWQ"),
                     printed.toString().lines().toList());
        // An empty error stream shows that main read the file without reporting any problem.
        assertEquals("", errors.toString());
    }
}
