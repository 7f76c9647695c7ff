/*
 * Holds what is needed to open one device connection, in one of two modes. The server-initiated
 * constructors keep an address and port, no socket and an Unknown medium; the device-initiated one
 * keeps an already accepted socket and the medium it came over. getEthm turns either form into a
 * CommunicationModuleModel with password, licence and code page. getIntegraDb supplies the
 * device's data record, creating a placeholder when none was given.
 */
package pl.bralelix.integrum.server;

import java.net.Socket;

import pl.bralelix.integra.model.CommunicationModuleModel;
import pl.bralelix.integrum.datasource.IIntegrumDataSource;
import pl.bralelix.integrum.datasource.IntegraData;

public class IntegraConnectionParams {

    /**
     * Chosen by the constructor used and fixed afterwards; getEthm switches on it.
     */
    public static enum Type {

        ServerInitiated, DeviceInitiated
    }

    private final Type connectionType;
    private final Socket socket;
    private final CommunicationModuleModel.MediumType medium;

    /**
     * Not final: left null by the shorter constructors and filled lazily by getIntegraDb.
     */
    private IntegraData integraDb;
    private final IIntegrumDataSource integrumDataSource;
    public IntegraParams connectionParams;

    //Used for ServerInitiated
    public IntegraConnectionParams(IIntegrumDataSource integrumDataSource, int id, String address, int port, String pwd, byte[] license, String licensemac) {
        // Chains through the three-argument constructor, so integraDb stays null until first
        // needed.
        this(integrumDataSource, new IntegraParams(id, address, port, pwd, license, licensemac), null);
    }

    //ServerInitiated
    public IntegraConnectionParams(IIntegrumDataSource integrumDataSource, IntegraParams connectionParams) {
        this(integrumDataSource, connectionParams, null);
    }

    //Used for ServerInitiated
    public IntegraConnectionParams(IIntegrumDataSource integrumDataSource, IntegraParams connectionParams, IntegraData integraDb) {
        this.integrumDataSource = integrumDataSource;
        this.integraDb = integraDb;
        this.connectionParams = connectionParams;
        this.connectionType = Type.ServerInitiated;
        this.socket = null;
        this.medium = CommunicationModuleModel.MediumType.Unknown;
    }

    // Used for DeviceInitiated
    public IntegraConnectionParams(IIntegrumDataSource integrumDataSource, IntegraParams connectionParams, IntegraData integraDb, Socket socket, CommunicationModuleModel.MediumType medium) {
        this.integrumDataSource = integrumDataSource;
        this.integraDb = integraDb;
        this.connectionParams = connectionParams;
        this.connectionType = Type.DeviceInitiated;
        this.socket = socket;
        this.medium = medium;
    }

    /**
     * Each call builds a new model: by address and port for ServerInitiated, around the kept
     * socket and medium otherwise. Both paths read the code page through getIntegraDb, so a null
     * record is created first.
     */
    public CommunicationModuleModel getEthm() {
        if (this.connectionType == Type.ServerInitiated) {
            CommunicationModuleModel ethmModel = CommunicationModuleModel.createWithAddress(connectionParams.getAddress(),
                    connectionParams.getPort(), connectionParams.getPwd(), getIntegraDb().getCodePage());
            ethmModel.setEncodedLicense(connectionParams.getLicense());
            return ethmModel;
        } else {
            CommunicationModuleModel ethmModel = CommunicationModuleModel.createWithSocket(socket,
                    connectionParams.getPwd(), getIntegraDb().getCodePage(), medium);
            ethmModel.setEncodedLicense(connectionParams.getLicense());
            return ethmModel;
        }
    }

    public IntegraData getIntegraDb() {
        // With no record, the data source creates one and names it address, colon, port from the
        // parameters; later calls return that same object.
        if (this.integraDb == null) {
            integraDb = integrumDataSource.createIntegraData();
            integraDb.setName(connectionParams.getAddress() + ":" + connectionParams.getPort());
        }
        return integraDb;
    }

    public static class IntegraParams {

        final private String address;
        /**
         * Boxed, so it may be null; the int-taking outer constructor always supplies a value.
         */
        final private Integer port;
        final private String pwd;
        final private byte[] license;
        final private String licensemac;

        private final int id;

        public IntegraParams(int id, String address, Integer port, String pwd, byte[] license, String licensemac) {
            this.id = id;
            this.address = address;
            this.port = port;
            this.pwd = pwd;
            this.license = license;
            this.licensemac = licensemac;
        }

        public String getAddress() {
            return address;
        }

        public Integer getPort() {
            return port;
        }

        public String getPwd() {
            return pwd;
        }

        public int getId() {
            return id;
        }

        public byte[] getLicense() {
            return license;
        }
    }

    public Type getConnectionType() {
        return connectionType;
    }

    public Socket getSocket() {
        return socket;
    }
}
