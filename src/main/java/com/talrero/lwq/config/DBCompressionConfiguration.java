/*
 * Holds one database compression rule as three values, a minimum and maximum size in MB and a
 * free-space percentage, set only through the constructor and read back through getters; toString
 * prints all three.
 */
package com.talrero.lwq.config;

public class DBCompressionConfiguration{
    private int freeSpacePercentage;
    private long minSpaceMB;
    private long maxSpaceMB;

    /**
     * Parameters come in the order minimum, maximum, percentage, which differs from the order the
     * fields are declared in.
     */
    public DBCompressionConfiguration(long minDBSize, long maxDBSize, int freeSpacePercentage) {
        this.minSpaceMB = minDBSize;
        this.maxSpaceMB = maxDBSize;
        this.freeSpacePercentage = freeSpacePercentage;
    }

    public int getFreeSpacePercentage() {
        return freeSpacePercentage;
    }

    public long getMaxSpaceMB() {
        return maxSpaceMB;
    }

    public long getMinSpaceMB() {
        return minSpaceMB;
    }

    @Override
    public String toString() {
        return "DBCompressionConfiguration{" +
                "freeSpacePercentage=" + freeSpacePercentage +
                ", minSpaceMB=" + minSpaceMB +
                ", maxSpaceMB=" + maxSpaceMB +
                '}';
    }
}
