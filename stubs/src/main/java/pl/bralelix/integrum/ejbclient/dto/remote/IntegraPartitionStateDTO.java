// Stand-in for the app server's client API: the live state of one partition.
package pl.bralelix.integrum.ejbclient.dto.remote;

public class IntegraPartitionStateDTO extends StateObject {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "PARTITION";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "IntegraPartitionStateDTO{" + fields() + "}";
    }
}
