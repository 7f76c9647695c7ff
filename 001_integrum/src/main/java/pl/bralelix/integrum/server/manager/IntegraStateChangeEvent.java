/*
 * Carries one notice about an Integra unit: its id, a state, a stop reason, an optional message
 * and, for license notices, the License received.
 */
package pl.bralelix.integrum.server.manager;

import java.util.EventObject;

import pl.bralelix.integra.StopReason;
import pl.bralelix.license.License;

/**
 * Emited events from state model manager. Check if something is changed: {@link IntegraState} or license.
 * <p>
 * For state change use {@link #getState() }
 */
public class IntegraStateChangeEvent extends EventObject {

    private IntegraState state;
    private int integraId;
    private License license;
    private final String message;
    private final StopReason cause;

    public IntegraState getState() {
        return state;
    }

    public void setState(IntegraState state) {
        this.state = state;
    }

    /**
     * A license notice always has state LICENSED, StopReason.OK and a null message; the license is
     * set after the delegating constructor returns.
     */
    public IntegraStateChangeEvent(Object source, int integraId, License lic) {
        this(source, integraId, IntegraState.LICENSED, StopReason.OK, null);
        license = lic;
    }

    /**
     * Used for state changes, and license stays null. Message and cause are fixed after
     * construction, while state and id have setters.
     */
    public IntegraStateChangeEvent(Object source, int integraId, IntegraState state, StopReason cause, String message) {
        super(source);
        this.state = state;
        this.integraId = integraId;
        this.message = message;
        this.cause = cause;
    }

    public int getIntegraId() {
        return integraId;
    }

    public void setIntegraId(int integraId) {
        this.integraId = integraId;
    }

    public String getMessage() {
        return message;
    }

    public StopReason getCause() {
        return cause;
    }

    public License getLicense() {
        return license;
    }
}
