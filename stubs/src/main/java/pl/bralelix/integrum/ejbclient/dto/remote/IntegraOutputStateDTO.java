// Stand-in for the app server's client API: the live state of one output.
package pl.bralelix.integrum.ejbclient.dto.remote;

public class IntegraOutputStateDTO extends StateObject {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "OUTPUT";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "IntegraOutputStateDTO{" + fields() + "}";
    }
}
