/*
 * Carries page counts, page size, used space and an estimated reclaimable space for a database,
 * filled through setters and read by the compression check. toString prints used space and
 * estimated saving divided by 1,000,000 with integer division, so values under a million show as
 * 0.
 */
package com.talrero.lwq.management;

public class DerbyStatistics {
    /**
     * Every field starts at zero, so an object that has not been populated reports no used space
     * and no saving.
     */
    private long numOfFreePages =0;
    private long numOfUnfilledPages =0;
    private long numOfAllocatedPages =0;
    /**
     * The compression check divides this by used space to get a percentage, so both must be in the
     * same unit.
     */
    private long estimatesSpaceSaving =0;
    private int pageSize = 0;

    private long usedSpace = 0l;

    public void setEstimatesSpaceSaving(long estimatesSpaceSaving) {
        this.estimatesSpaceSaving = estimatesSpaceSaving;
    }

    public long getEstimatesSpaceSaving() {
        return estimatesSpaceSaving;
    }

    public void setNumOfAllocatedPages(long numOfAllocatedPages) {
        this.numOfAllocatedPages = numOfAllocatedPages;
    }

    public long getNumOfAllocatedPages() {
        return numOfAllocatedPages;
    }

    public void setNumOfUnfilledPages(long numOfUnfilledPages) {
        this.numOfUnfilledPages = numOfUnfilledPages;
    }

    public long getNumOfUnfilledPages() {
        return numOfUnfilledPages;
    }

    public void setNumOfFreePages(long numOfFreePages) {
        this.numOfFreePages = numOfFreePages;
    }

    public long getNumOfFreePages() {
        return numOfFreePages;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    @Override
    public String toString() {
        return "DerbyStatistics{" +
                "numOfFreePages=" + numOfFreePages +
                ", numOfUnfilledPages=" + numOfUnfilledPages +
                ", numOfAllocatedPages=" + numOfAllocatedPages +
                ", estimatesSpaceSaving=" + estimatesSpaceSaving/1000000 +
                ", pageSize=" + pageSize +
                ", usedSpace=" + usedSpace/1000000 +
                '}';
    }
}
