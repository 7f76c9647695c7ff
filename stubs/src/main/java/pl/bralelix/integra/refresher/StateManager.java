// Stand-in for the maker's panel library: how far a SystemRefresher is with reading the panel.
package pl.bralelix.integra.refresher;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.bralelix.integra.events.ChangeEvent;
import pl.bralelix.integra.events.ChangeListener;

/** Listeners are told of every change (state, a section done), with this as the source. */
public class StateManager {

    public enum State {
        NOT_STARTED(0), READING(3), READY(4);

        private final int value;

        State(int value) {
            this.value = value;
        }

        /** The status code kept for the panel. */
        public Integer getValue() {
            return value;
        }

        public String getEnumName() {
            return name();
        }
    }

    enum Part {
        USERS, PARTITIONS, ZONES, OUTPUTS, TROUBLES, EXPANDERS, TIMERS, OUTPUTS_GROUPS
    }

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Part> done = EnumSet.noneOf(Part.class);
    private volatile State currentState = State.NOT_STARTED;

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public State getCurrentState() {
        return currentState;
    }

    /** 0..100, by the sections done. */
    public synchronized int getCurrentProgress() {
        return done.size() * 100 / Part.values().length;
    }

    public synchronized boolean isDoneUsers() {
        return done.contains(Part.USERS);
    }

    public synchronized boolean isDonePartitions() {
        return done.contains(Part.PARTITIONS);
    }

    public synchronized boolean isDoneZones() {
        return done.contains(Part.ZONES);
    }

    public synchronized boolean isDoneOutputs() {
        return done.contains(Part.OUTPUTS);
    }

    public synchronized boolean isDoneTroubles() {
        return done.contains(Part.TROUBLES);
    }

    public synchronized boolean isDoneExpanders() {
        return done.contains(Part.EXPANDERS);
    }

    public synchronized boolean isDoneTimers() {
        return done.contains(Part.TIMERS);
    }

    public synchronized boolean isDoneOutputsGroups() {
        return done.contains(Part.OUTPUTS_GROUPS);
    }

    void setState(State state) {
        if (currentState != state) {
            currentState = state;
            fire();
        }
    }

    void setDone(Part part) {
        boolean added;
        synchronized (this) {
            added = done.add(part);
        }
        if (added) {
            fire();
        }
    }

    private void fire() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners) {
            l.stateChanged(e);
        }
    }
}
