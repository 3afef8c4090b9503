/*
 * Runs one backfill at a time on a daemon thread: start spawns a worker that asks the DataAccessor
 * for each collection's pager in order and passes every entity to Feeder.upsert. The volatile
 * status and worker fields are shared by the caller and the worker. Each loop step and the final
 * status write check that the thread is still the current worker, so terminate stops a run and a
 * later start can take over without the old thread interfering.
 */
package com.pridedor.connector.core.backfiller;

import com.pridedor.connector.core.api.DataAccessor;
import com.pridedor.connector.core.api.DataPager;
import com.pridedor.connector.core.feeder.Feeder;
import com.pridedor.connector.core.model.dto.EntityDTOBase;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends every entity of every data collection to the feeder, on a background thread. */
@Named
@Singleton
public class Backfiller {

    private static final Logger LOGGER = LoggerFactory.getLogger(Backfiller.class);

    private final DataAccessor dataAccessor;
    private final Feeder feeder;
    /**
     * Read without a lock by getProcessStatus and by the worker; written only inside synchronized
     * methods.
     */
    private volatile BackfillerProcessStatus status = BackfillerProcessStatus.NOT_STARTED;
    private volatile Thread worker;

    @Inject
    public Backfiller(final DataAccessor dataAccessor, final Feeder feeder) {
        this.dataAccessor = dataAccessor;
        this.feeder = feeder;
    }

    /** Starts a run, unless one is going. */
    public synchronized void start() {
        if (status == BackfillerProcessStatus.RUNNING) {
            LOGGER.info("Backfill is running already");
            return;
        }
        // Status and worker are both set before the thread starts, so its first isCurrentRun check
        // already passes.
        status = BackfillerProcessStatus.RUNNING;
        final Thread thread = new Thread(this::run, "backfiller");
        // Daemon, so a run still going does not keep the JVM alive.
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    /** Stops the run that is going. */
    public synchronized void terminate() {
        if (status == BackfillerProcessStatus.RUNNING) {
            status = BackfillerProcessStatus.TERMINATED;
            LOGGER.info("Backfill terminated");
        }
    }

    public BackfillerProcessStatus getProcessStatus() {
        return status;
    }

    private void run() {
        try {
            for (final String collection : dataAccessor.getDataCollectionsOrder()) {
                LOGGER.info("Backfilling {}", collection);
                final DataPager<? extends EntityDTOBase> pager = dataAccessor.getDataCollection(collection, feeder);
                while (isCurrentRun() && pager.hasNextPage()) {
                    for (final EntityDTOBase entity : pager.nextPage()) {
                        if (!isCurrentRun()) {
                            // A terminated or replaced run leaves without calling finish, so it
                            // never overwrites the status of the run that follows.
                            return;
                        }
                        feeder.upsert(entity);
                    }
                }
            }
            finish(BackfillerProcessStatus.FINISHED);
        } catch (final Exception e) {
            LOGGER.error("Backfill failed", e);
            finish(BackfillerProcessStatus.FAILED);
        }
    }

    /** Whether the calling thread is the worker of the run that is going: a terminated run's thread is not. */
    private boolean isCurrentRun() {
        return status == BackfillerProcessStatus.RUNNING && worker == Thread.currentThread();
    }

    /**
     * The check keeps a stale thread's FINISHED or FAILED from replacing TERMINATED or a newer
     * run's RUNNING.
     */
    private synchronized void finish(final BackfillerProcessStatus result) {
        if (isCurrentRun()) {
            status = result;
            LOGGER.info("Backfill {}", result);
        }
    }
}
