/*
 * States a backfill run can be in, from not started to its three possible ends.
 */
package com.pridedor.connector.core.backfiller;

public enum BackfillerProcessStatus {
    NOT_STARTED,
    RUNNING,
    FINISHED,
    TERMINATED,
    FAILED,
}
