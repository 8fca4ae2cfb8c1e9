/*
 * Decides whether a message store's database should be compressed and, if so, runs a
 * compress-by-copy on it. A configured rule matches when the used size, in whole millions of
 * bytes, falls strictly between the rule's bounds and the estimated reclaimable space is a larger
 * percentage of used space than the rule asks for. Errors from the copy itself are logged rather
 * than thrown, but errors while reading config or statistics propagate to the caller.
 */
package com.talrero.lwq.management;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.config.DBCompressionConfiguration;
import com.talrero.lwq.config.StorageConfigManager;
import com.talrero.lwq.impl.DBMessageStoreMgr;
import com.talrero.lwq.util.LwqLogger;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.List;

public class DBCompressor {

    /**
     * Get instance of Journal logger
     */
    private final WmJournalLogger logger = LwqLogger.getLogger(DBCompressor.class);

    public void compress(DBMessageStoreMgr messageStoreMgr) throws LwqException {
        if(checkConditions(messageStoreMgr)){
            compressDatabaseByCopy(messageStoreMgr);
        }
    }

    private void compressDatabaseByCopy(DBMessageStoreMgr messageStoreMgr){
        try {
            logger.debug("Debug.Compression.Initialization", messageStoreMgr.getQueueStoreId());
            messageStoreMgr.compressDBByCopy();
            logger.debug("Debug.Compression.Completion", messageStoreMgr.getQueueStoreId());
        } catch (LwqException e) {
            logger.error("Debug.Compression.Error", e.getMessage());
        }
    }

    /**
     * A percentage of -1 turns the check off and returns false. For example, a 30,000,000 saving
     * on 100,000,000 used gives 30, which passes for percentage 25 but not for 30 because the
     * comparison is strict.
     */
    private boolean checkFreeSpace(long databaseSize, long databaseFreeSpace, int percentage){
        if(percentage != -1) {
            float div = databaseFreeSpace / (float) databaseSize;
            long percentageFree = (long) (div * 100);
            return percentageFree > percentage;
        }
        return false;
    }

    private boolean checkDatabaseSize(long databaseSize, long minDatabaseSize, long maxDatabaseSize){
        // Converts bytes to whole millions by truncation, so 2,500,000 becomes 2 before the
        // exclusive range check; either bound at -1 disables the rule.
        float totalSize = (databaseSize / (float) 1000000);
        databaseSize = (long) totalSize;
        if(minDatabaseSize != -1 && maxDatabaseSize != -1) {
            return databaseSize > minDatabaseSize && databaseSize < maxDatabaseSize;
        }
        return false;
    }


    private boolean checkConditions(DBMessageStoreMgr messageStoreMgr) throws LwqException {
        List<DBCompressionConfiguration> configurations = StorageConfigManager.getInstance(messageStoreMgr.getQueueStoreId()).getDatabaseCompressionConfig();
        DerbyStatistics derbyStatistics = messageStoreMgr.getDatabaseStatistics();
        // Rules are tried in list order and the first one whose size range and free-space
        // threshold both pass ends the loop with true; null entries never match.
        for(DBCompressionConfiguration config : configurations) {
            if (config != null && checkDatabaseSize(derbyStatistics.getUsedSpace(), config.getMinSpaceMB(), config.getMaxSpaceMB())) {
                if (checkFreeSpace(derbyStatistics.getUsedSpace(), derbyStatistics.getEstimatesSpaceSaving(), config.getFreeSpacePercentage())) {
                    return true;
                }else{
                    if (logger.isDebugEnabled()) {
                        logger.debug("Debug.Compression.Skipped.Size", messageStoreMgr.getQueueStoreId(), config,derbyStatistics);
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Debug.Compression.Skipped.Freespace", messageStoreMgr.getQueueStoreId(), config,derbyStatistics);
                }
            }
        }
        return false;
    }
}
