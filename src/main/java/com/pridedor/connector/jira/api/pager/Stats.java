/*
 * Running tally of processed items and how many of them failed, which the pagers log for
 * debugging.
 */
package com.pridedor.connector.jira.api.pager;

public class Stats {
    private int errorCount = 0;
    private int totalCount = 0;

    public int getErrorCount() {
        return errorCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void addResult(final boolean errored) {
        totalCount++;
        if(errored) {
            errorCount++;
        }
    }

    @Override
    public String toString() {
        // The percentage uses integer division and is 0 when nothing has been counted, which
        // avoids dividing by zero; for example, 3 errors out of 8 prints "3 / 8 (37 %)".
        return String.format("%d / %d (%d %%)", errorCount, totalCount,
                (totalCount == 0 ? 0 : 100 * errorCount / totalCount));
    }
}
