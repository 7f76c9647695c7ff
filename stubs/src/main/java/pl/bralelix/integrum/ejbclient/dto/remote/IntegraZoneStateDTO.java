// Stand-in for the app server's client API: the live state of one zone.
package pl.bralelix.integrum.ejbclient.dto.remote;

public class IntegraZoneStateDTO extends StateObject {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "ZONE";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "IntegraZoneStateDTO{" + fields() + "}";
    }
}
