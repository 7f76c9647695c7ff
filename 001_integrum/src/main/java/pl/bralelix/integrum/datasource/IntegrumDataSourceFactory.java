/*
 * Builds one shared factory that owns the data source, a static event queue thread and a static
 * state processor. create(Properties) must run first: it makes the data source, starts the queue
 * and creates the processor, while create() and getDataSource() only hand back what already
 * exists. The queue thread restarts itself after an uncaught exception, using the data source held
 * by the factory.
 */
package pl.bralelix.integrum.datasource;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.server.integra.IntegrumEventQueue;
import pl.bralelix.integrum.server.integra.IntegrumStateProcessor;

/**
 * Data source factory.
 */
public class IntegrumDataSourceFactory {
    private static IntegrumEventQueue eventQueue;
    private static IntegrumStateProcessor stateProcessor;

    static IntegrumDataSourceFactory ds;
    IIntegrumDataSource dataSource;

    /**
     * Get the instance of data source factory.
     *
     * @return data source factory
     * @throws CriticalDataSourceException
     */
    public static IntegrumDataSourceFactory create() throws CriticalDataSourceException {
        if (null == ds) {
            // Thrown when create(Properties) has not yet built the factory.
            throw new IllegalArgumentException();
        }

        return ds;
    }

    public static synchronized IntegrumDataSourceFactory create(Properties ejbClientProps) throws CriticalDataSourceException {
        if (null == ds) {
            ds = new IntegrumDataSourceFactory(ejbClientProps);
        }

        return ds;
    }

    /**
     * Gets IIntegrumDataSource instance.
     *
     * @return The data source instance
     * @throws CriticalDataSourceException
     */
    public IIntegrumDataSource getDataSource() throws CriticalDataSourceException {
        if (null == this.dataSource) {
            // The return value is discarded: the call only throws when no factory exists, and the
            // field is then returned as it is.
            IntegrumDataSourceFactory.create();
        }

        return this.dataSource;
    }

    /**
     * Starts the event queue thread; it is restarted on an uncaught exception.
     */
    public void startEventQueue(IIntegrumDataSource dataSource) {
        if (eventQueue != null) {
            // Any running queue is interrupted and dropped before a new one is created, so the
            // static field tracks one queue at a time.
            eventQueue.interrupt();
            eventQueue = null;
        }

        eventQueue = new IntegrumEventQueue(dataSource);
        eventQueue.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.getLogger(IntegrumDataSourceFactory.class.getName()).log(Level.SEVERE, null, e);
                // Restarts with this.dataSource, not with the argument first passed to
                // startEventQueue.
                restartEventQueue();
            }
        });
        
        eventQueue.start();
    }

    private void restartEventQueue() {
        startEventQueue(this.dataSource);
    }

    /**
     * Stops the event queue thread.
     */
    public void stopEventQueue() {
        if (eventQueue != null) {
            eventQueue.interrupt();
            eventQueue = null;
        }
    }

    public Integer getEventQueueSize() {
        // Returns null, not zero, when no queue is running, for example after stopEventQueue.
        return eventQueue == null ? null : eventQueue.getQueueSize();
    }

    public Integer getEventQueueTriggerSize() {
        return eventQueue == null ? null : eventQueue.getTriggerSize();
    }

    public void addEvent(IntegraEventDTO evnt) {
        // Requires a started queue, since eventQueue is used here without a null check.
        eventQueue.add(evnt);
    }

    public IntegrumStateProcessor getStateQueue() {
        synchronized (this.dataSource) {
            // The constructor already creates the processor, so this branch builds one only when
            // it is absent. The lock is the data source object.
            if (null == stateProcessor) {
                stateProcessor = new IntegrumStateProcessor(this.dataSource);
            }

            return stateProcessor;
        }
    }

    private IntegrumDataSourceFactory(Properties ejbClientProps) throws CriticalDataSourceException {
        super();
        // The data source is set before the queue starts because the queue receives it and a
        // restart reads it from this field.
        this.dataSource = EJBDataSource.create(ejbClientProps);
        startEventQueue(this.dataSource);

        //initialize state processor
        IntegrumDataSourceFactory.stateProcessor = new IntegrumStateProcessor(this.dataSource);
    }
}
