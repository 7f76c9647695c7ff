/*
 * Runs a background sweep that marks registered Integra units as disconnected when their cached
 * state says online but nothing has been downloaded for over a minute. add puts unit ids into a
 * concurrent set. run walks that set every 30 seconds and reads each id's state from
 * IntegraStateCache. For a stale unit it zeroes the online status and status code, then writes the
 * state through updateIntegraStateDisconnected. Data-source errors are logged per id, so the sweep
 * goes on, and an interrupt during the pause ends the thread.
 */
package pl.bralelix.integrum.server.manager;

import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integrum.datasource.IIntegrumDataSource;
import pl.bralelix.integrum.datasource.IntegraStateCache;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;
import pl.bralelix.integrum.server.IntegraConnectionParams;

class IntegraInvalidator extends Thread {
    IIntegrumDataSource integrumDatasource;
    /**
     * Ids of the units to watch; because this is a set, registering the same connection twice
     * keeps one entry.
     */
    final Set<Integer> integraList;

    IntegraInvalidator(IIntegrumDataSource ids) {
        this.integrumDatasource = ids;
        // A concurrent set, so an add during the sweep does not break its iteration.
        integraList = ConcurrentHashMap.newKeySet();
    }

    public void add(IntegraConnectionParams cp) {
        synchronized (integraList) {
            integraList.add(cp.connectionParams.getId());
        }
    }

    public int size() {
        return integraList.size();
    }

    @Override
    public void run() {
        setName(IntegraInvalidator.class.getSimpleName());
        while (true) {
            try {
                for (int integraId : integraList) {
                    try {
                        final IntegraStateDTO is = IntegraStateCache.get(integrumDatasource).getIntegraState(integraId);
                        Calendar cal = Calendar.getInstance();
                        // Only units with a positive online status are checked. With the 30-second
                        // pause, a unit last heard from at time T is marked between about T+60 s
                        // and T+90 s, plus sweep time.
                        if (is.isOnlineStatus() > 0) {
                            // mark as disconnected when no data arrived for over a minute
                            if (cal.getTimeInMillis() - is.getDloadTime().getTime() > 60 * 1000) {
                                final IntegraStateDTO iss = IntegraStateCache.get().getIntegraState(integraId);
                                iss.setOnlineStatus((short) 0);
                                iss.setStatusCode((short) 0);
                                integrumDatasource.updateIntegraStateDisconnected(iss);
                            }
                        }
                    } catch (DataSourceException | CriticalDataSourceException ex) {
                        Logger.getLogger(IntegraInvalidator.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                Thread.sleep(30000);

            } catch (InterruptedException ex) {
                Logger.getLogger(IntegraInvalidator.class.getName()).log(Level.SEVERE, null, ex);
                // Catching InterruptedException clears the interrupt flag, so it is set again
                // before break ends the loop and run returns.
                this.interrupt();
                break;
            }
        }
    }
}
