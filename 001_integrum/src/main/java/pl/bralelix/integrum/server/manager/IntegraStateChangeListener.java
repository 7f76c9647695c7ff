package pl.bralelix.integrum.server.manager;

import java.util.EventListener;

/**
 * listener for changing state of Integra
 *
 */
public interface IntegraStateChangeListener extends EventListener {

    /**
     * called then state Integra is changed
     *
     */
    void stateChanged(IntegraStateChangeEvent event);

    /**
     * called when a license is received
     */
    void license(IntegraStateChangeEvent event);

}
