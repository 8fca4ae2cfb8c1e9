/*
 * Loads a per-store XML configuration with a SAX parse and exposes its values through getters that
 * load the file lazily. One instance per store id is kept in a static table. The first getter call
 * on an instance runs checkInitialize, which reads the file's bytes from the configuration agent
 * and parses them with this object as the handler. The handler clears a text buffer at each start
 * tag, collects characters, and at each end tag copies the trimmed text into the field named by
 * that element, building a compression rule as each Compress element closes. When no rule was
 * read, getDatabaseCompressionConfig falls back to two built-in rules.
 */
package com.talrero.lwq.config;

import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Instances are created only through getInstance, since the constructor is private; each object is
 * also the SAX handler for its own file, so parsing writes straight into its fields.
 */
public class StorageConfigManager extends DefaultHandler {
    // singleton instances
    private static volatile Hashtable<String, StorageConfigManager> instances = new Hashtable<String, StorageConfigManager>();

    /**
     * Set true at the end of initialize whether or not the read and parse succeeded, so a failed
     * load is not retried and the getters then return the field defaults (null or false).
     */
    private boolean bInitialized = false;

    /**
     * Holds the text of the element being read; it is cleared at each start tag, so after an end
     * tag it holds only the text seen since the most recent start tag.
     */
    private StringBuffer accumulator = new StringBuffer();
    private String driverClass;
    private String storageClass;
    private String pool;
    private String storeId;
    private String queueTable;
    private boolean disableDeliveryCount;
    private boolean bNumberOfMessagesSinceStartup;
    private boolean bNumberOfRedeliveryMessagesSinceStartup;
    private boolean bAverageDeliveryCount;
    private boolean bMessageAverageLifeSpan;
    private boolean bLastEnqueueTimestamp;
    private boolean bLastDequeueTimestamp;

    /**
     * Values gathered from the current Compress block; -1 stands for not given or not a number.
     */
    private int percentageFree = -1;
    private long minDatabaseSize = -1;
    private long maxDatabaseSize = -1;

    // assume the config file is relative to that folder
    private static final String RELATIVE_PATH = "lwq/";

    // the LWQ Configuration File of this instance
    private String configFile = RELATIVE_PATH + "LwqConfig.xml";

    private WmJournalLogger globalizedLogger = LwqLogger.getGlobalizedLogger(StorageConfigManager.class);

    /**
     * Rules from the file in document order; replaced by the defaults on the first
     * getDatabaseCompressionConfig call that finds it empty.
     */
    private List<DBCompressionConfiguration> databaseCompressionConfig = new ArrayList<DBCompressionConfiguration>();

    /**
     * Constructs a configuration manager
     */
    private StorageConfigManager(String configurationFile) {
        super();
        configFile = configurationFile;
        bInitialized = false;
    }

    /**
     * Returns an instance of this class, associated with the default message store id
     *
     * @return StorageConfigManager
     */
    public static synchronized StorageConfigManager getInstance() {
        String defaultQueueStoreId = "LwqConfig";
        // Resolves to the file lwq/LwqConfig.xml through the keyed lookup below.
        return StorageConfigManager.getInstance(defaultQueueStoreId);
    }

    /**
     * Returns an instance of this class, associated with the given LwqStoreId
     *
     * @return StorageConfigManager
     */
    public static synchronized StorageConfigManager getInstance(String qStoreId) {
        StorageConfigManager cm = null;
        // Is the an instance for this queueStoreId
        if (instances.containsKey(qStoreId)) {
            // Yes - return the instance
            cm = instances.get(qStoreId);
        } else {
            // No - create a config manager for this queue store id
            cm = new StorageConfigManager(RELATIVE_PATH + qStoreId + ".xml");

            // Both static accessors are synchronized on the class, so the containsKey check and
            // this put happen as one step and concurrent callers for the same id get the same
            // instance; for example id Store1 maps to the file lwq/Store1.xml.
            instances.put(qStoreId, cm);
        }
        return cm;
    }

    // -- DefaultHandler event handlers
    @Override
    public void characters(char buffer[], int start, int length) {
        // SAX may deliver one element's text in several chunks, so chunks are appended rather than
        // assigned.
        accumulator.append(buffer, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        // Clearing here also drops any text a parent element held before this child's start tag.
        accumulator.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // Matches on the qualified name, case-sensitively; elements with any other name are
        // ignored, and a repeated element overwrites the earlier value.
        switch (name) {
            case "driver-class":
                driverClass = accumulator.toString().trim();
                break;

            case "storage-class":
                storageClass = accumulator.toString().trim();
                break;

            case "pool":
                pool = accumulator.toString().trim();
                break;

            case "storeid":
                storeId = accumulator.toString().trim();
                break;

            case "queue-table":
                queueTable = accumulator.toString().trim();
                break;
            case "disableDeliveryCount":
                // Flags go through getBoolean, so only the text on, in any letter case, turns them
                // on; true or yes leave them false.
                disableDeliveryCount = getBoolean(accumulator.toString().trim());
                break;
            case "NumberOfMessagesSinceStartup":
                bNumberOfMessagesSinceStartup = getBoolean(accumulator.toString().trim());
                break;
            case "NumberOfRedeliveryMessagesSinceStartup":
                bNumberOfRedeliveryMessagesSinceStartup = getBoolean(accumulator.toString().trim());
                break;
            case "AverageDeliveryCount":
                bAverageDeliveryCount = getBoolean(accumulator.toString().trim());
                break;
            case "MessageAverageLifeSpan":
                bMessageAverageLifeSpan = getBoolean(accumulator.toString().trim());
                break;
            case "LastEnqueueTimestamp":
                bLastEnqueueTimestamp = getBoolean(accumulator.toString().trim());
                break;
            case "LastDequeueTimestamp":
                bLastDequeueTimestamp = getBoolean(accumulator.toString().trim());
                break;
            case "MinSpaceMB":
                // A non-numeric size becomes -1, which makes the enclosing Compress block fail the
                // positive-value check and be dropped.
                minDatabaseSize = getLong(accumulator.toString().trim());
                break;
            case "MaxSpaceMB":
                maxDatabaseSize = getLong(accumulator.toString().trim());
                break;
            case "FreeSpacePercentage":
                percentageFree = getInteger(accumulator.toString().trim());
                break;
            case "Compress":
                // Runs when a Compress element closes, using the three values read inside it; for
                // example MinSpaceMB 100, MaxSpaceMB 500 and FreeSpacePercentage 20 add the rule
                // (100, 500, 20), while a block without FreeSpacePercentage passes -1 and adds
                // nothing.
                addDatabaseCompressionConfiguration(minDatabaseSize, maxDatabaseSize, percentageFree);
                percentageFree = -1;
                // Reset after each block so a later block that omits a value gets -1 and is
                // skipped instead of reusing the previous block's value.
                maxDatabaseSize = minDatabaseSize = -1;
                break;
        }
    }

    private void addDatabaseCompressionConfiguration(long minDatabaseSize, long maxDatabaseSize, int percentageFree) {
        // All three values must be positive, so a zero size or zero percentage is rejected here;
        // the built-in defaults below contain zeros but are added without this check.
        if (maxDatabaseSize > 0 && minDatabaseSize > 0 && percentageFree > 0) {
            databaseCompressionConfig.add(new DBCompressionConfiguration(minDatabaseSize, maxDatabaseSize, percentageFree));
        }
    }

    /*
     * @param stringValue
     * @return long, or -1 if the value is not a number
     */
    private long getLong(String stringValue) {
        long longValue;
        try {
            longValue = Long.parseLong(stringValue);
        } catch (NumberFormatException e) {
            // Covers non-numeric text and numbers outside the long range, both of which give -1.
            longValue = -1;
        }
        return longValue;
    }

    /*
     * @param stringValue
     * @return int, or -1 if the value is not a number
     */
    private int getInteger(String stringValue) {
        int intValue;
        try {
            intValue = Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            // For example 3000000000 exceeds the int range and gives -1, just as text such as abc
            // does.
            intValue = -1;
        }
        return intValue;
    }

    /*
     * @param value
     * @return boolean, true only for "on" (case-insensitive)
     */
    private boolean getBoolean(String value) {
        // Callers always pass trimmed buffer text, which is never null, so this call cannot fail;
        // on, ON and On all give true.
        return value.equalsIgnoreCase("on");
    }

    // -- DefaultHandler warning handlers
    @Override
    public void warning(SAXParseException exception) {
        // Warnings and recoverable errors are printed and logged but not rethrown, so parsing
        // continues past them.
        System.err.println("WARNING: line " + exception.getLineNumber() + ": "
                + exception.getMessage());
        globalizedLogger.warn("Configuration.File", new Object[0], exception);
    }

    @Override
    public void error(SAXParseException exception) {
        System.err.println("ERROR: line " + exception.getLineNumber() + ": "
                + exception.getMessage());
        globalizedLogger.error("Configuration.File", new Object[0], exception);
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        System.err.println("FATAL: line " + exception.getLineNumber() + ": "
                + exception.getMessage());
        globalizedLogger.fatal("Configuration.File", new Object[0], exception);
        // Rethrowing stops the parse; initialize catches it as a SAXException, logs it and still
        // marks the instance loaded, keeping whatever fields were set before the failure.
        throw exception;
    }

    // VARIOUS GETTERS FROM THE CLASS
    public String getDriverClass() {
        // Each getter first triggers the one-time load, so the first call on an instance can block
        // while the file is read and parsed.
        checkInitialize();
        return driverClass;
    }

    public String getStorageClass() {
        checkInitialize();
        return storageClass;
    }

    public String getPool() {
        checkInitialize();
        return pool;
    }

    public String getStoreId() {
        checkInitialize();
        return storeId;
    }

    public String getQueueTable() {
        checkInitialize();
        return queueTable;
    }

    public boolean getDisableDeliveryCount() {
        checkInitialize();
        return disableDeliveryCount;
    }

    public boolean getNumberOfMessagesSinceStartup() {
        checkInitialize();
        return bNumberOfMessagesSinceStartup;
    }

    public boolean getNumberOfRedeliveryMessagesSinceStartup() {
        checkInitialize();
        return bNumberOfRedeliveryMessagesSinceStartup;
    }

    public boolean getAverageDeliveryCount() {
        checkInitialize();
        return bAverageDeliveryCount;
    }

    public boolean getMessageAverageLifeSpan() {
        checkInitialize();
        return bMessageAverageLifeSpan;
    }

    public boolean getLastEnqueueTimestamp() {
        checkInitialize();
        return bLastEnqueueTimestamp;
    }

    public boolean getLastDequeueTimestamp() {
        checkInitialize();
        return bLastDequeueTimestamp;
    }

    /**
     * Reads the configuration file on first use. Synchronized with initialize, so getters called
     * at once by several threads parse the file once.
     */
    private synchronized void checkInitialize() {
        if (!bInitialized) {
            // Loads the path this instance was created with; calling initialize directly with
            // another path loads that file instead and marks the instance loaded.
            initialize(configFile);
        }
    }

    /**
     * This function reads the LWQ config from the given file through the config layer, and initializes the configurations.
     *
     * @param configFile String
     */
    public synchronized void initialize(String configFile) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);

        // A parser that does not recognise one of these feature names throws a
        // SAXNotRecognizedException, which is a SAXException, so the catch below logs it and the
        // file is then not parsed at all.
        try {
            // do not resolve external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Set up the parser
            SAXParser sp = spf.newSAXParser();
            // read from sc config layer
            byte[] bytes = ConfigurationAgent.getInstance().read(configFile);
            // Parses from the in-memory bytes, so the parse itself opens no file.
            InputSource input = new InputSource(
                    new ByteArrayInputStream(bytes));
            // Only setting the filename for error reporting. No access done
            // for it.
            String path = System.getProperty("com.talrero.sc.config.configRoot") + "/" + configFile;
            input.setSystemId("file://" + new File(path).getAbsolutePath());
            // Parse the input
            sp.parse(input, this);

        } catch (java.io.IOException ex) {
            // I/O failures are printed to standard error as well as logged; neither catch
            // rethrows, so callers see only fields left unset.
            ex.printStackTrace();
            globalizedLogger.error("Configuration.File", new Object[0], ex);
        } catch (SAXException | ParserConfigurationException ex) {
            globalizedLogger.error("Configuration.File", new Object[0], ex);
        }

        bInitialized = true;
    }

    // TEST CODE FOR THIS CLASS
    public static void main(String argv[]) throws IOException, SAXException, ParserConfigurationException {
        // Runs a standalone parse of the file named in the first argument, read directly from
        // disk, with the same parser settings as initialize.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser sp = spf.newSAXParser();

        InputSource input = new InputSource(new FileReader(argv[0]));
        input.setSystemId("file://" + new File(argv[0]).getAbsolutePath());
        // The constructor argument is only stored as the file path; the parse below reads the file
        // named by argv[0] instead.
        StorageConfigManager handler = new StorageConfigManager("LwqConfig");
        sp.parse(input, handler);
        // The file is read; the getters must not load a store's configuration over it.
        handler.bInitialized = true;

        System.out.println("Driver Class=" + handler.getDriverClass());
        System.out.println("Storage Class=" + handler.getStorageClass());
        System.out.println("Pool=" + handler.getPool());
        System.out.println("Store Id=" + handler.getStoreId());
        System.out.println("Queue Table=" + handler.getQueueTable());
    }

    /**
     * Fetch to get list of defined compression configurations.
     * If no configuration was defined, the default startup configurations are used.
     * @return list of compression configurations
     */
    public List<DBCompressionConfiguration> getDatabaseCompressionConfig() {
        // Loads the file first so that rules from the file, when present, take precedence over the
        // defaults.
        checkInitialize();
        if (databaseCompressionConfig.isEmpty()) {
            // The defaults replace the field itself, so later calls return the same list without
            // rebuilding it.
            databaseCompressionConfig = getDefaultStartupDBCompressionConfigurations();
        }
        return databaseCompressionConfig;
    }

    /**
     * Builds the default startup compression rules.
     *
     * @return Default DB compression rules
     */
    private List<DBCompressionConfiguration> getDefaultStartupDBCompressionConfigurations() {
        List<DBCompressionConfiguration> defaultConfigurations = new ArrayList<>();
        // The first default covers 0 to 10000 MB with a free-space value of 0 percent; the second
        // starts at 10000 MB, has Long.MAX_VALUE as its upper bound and uses 50 percent.
        DBCompressionConfiguration quickCompressConfig = new DBCompressionConfiguration(0, 10000, 0);
        DBCompressionConfiguration compressIfHalfFreeConfiguration = new DBCompressionConfiguration(10000, Long.MAX_VALUE, 50);
        defaultConfigurations.add(quickCompressConfig);
        defaultConfigurations.add(compressIfHalfFreeConfiguration);
        return defaultConfigurations;
    }
}
