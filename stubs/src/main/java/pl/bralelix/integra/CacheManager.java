// Stand-in for the maker's panel library: where the refresher keeps and finds the panel's sections and events.
package pl.bralelix.integra;

import java.io.IOException;

import pl.bralelix.integra.command.CAEventText;
import pl.bralelix.integra.model.CAEvent;
import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.model.ZoneModel;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;

/**
 * The SystemRefresher compares each section's CRC with readX().getCRC(): the same, it takes the
 * copy read here; different, it reads the panel and hands the section to writeX.
 */
public abstract class CacheManager {

    protected final ControlPanel controlPanel;

    public CacheManager(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    public abstract ControlPanel.Users readUsers() throws IOException;

    public abstract void writeUsers(ControlPanel.Users users) throws IOException;

    public abstract ControlPanel.Objects readObjects() throws IOException;

    public abstract ControlPanel.Partitions readPartitions() throws IOException;

    /** Partitions and the objects they belong to are written together. */
    public abstract void writePartitions(ControlPanel.Partitions partitions, ControlPanel.Objects objects) throws IOException;

    public abstract ControlPanel.Zones readZones() throws IOException;

    public abstract void writeZones(ControlPanel.Zones zones) throws IOException;

    public abstract ControlPanel.Outputs readOutputs() throws IOException;

    public abstract void writeOutputs(ControlPanel.Outputs outputs) throws IOException;

    public abstract ControlPanel.Expanders readExpanders() throws IOException;

    public abstract void writeExpanders(ControlPanel.Expanders expanders) throws IOException;

    public abstract ControlPanel.Troubles readTroubles() throws IOException;

    public abstract void writeTroubles(ControlPanel.Troubles troubles) throws IOException;

    public abstract ControlPanel.Timers readTimers() throws IOException;

    public abstract void writeTimers(ControlPanel.Timers timers) throws IOException;

    public abstract ControlPanel.OutputGroups readUserOutputsGroups();

    public abstract ControlPanel.OutputGroups readUserOutputsGroups(String userPassword);

    public abstract void writeUserOutputsGroups(ControlPanel.OutputGroups groups) throws IOException;

    /** The text of an event code, or null when none is kept. */
    public abstract CAEventText getEventText(int code, boolean longText);

    /** Keeps a text the panel gave for the event's code. */
    public abstract void setEventText(CAEvent event, CAEventText text);

    public abstract void writeEvent(CAEvent event);

    /** Writes the event that came with this one (event.getAssociated()). */
    public abstract void writeEventAssociated(CAEvent event);

    /** The newest event kept, or null. */
    public abstract CAEvent readLastEvent() throws Exception;

    public abstract int getTroubleFirstIndex();

    /** Whether the module's licence bytes are valid. */
    public abstract boolean verifyLicense(byte[] license) throws Exception;

    public abstract void updateIntegraZoneState(ZoneModel zone) throws Exception;

    public abstract void setPreviousEvent(IntegraEventDTO previousEvent);

    /** Nothing to release in the stand-in. */
    public void close() {
    }
}
