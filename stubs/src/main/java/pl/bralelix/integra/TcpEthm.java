// Stand-in for the maker's panel library: the TCP link to the panel's module, one EthmExchange request and reply at a time.
package pl.bralelix.integra;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import pl.bralelix.integra.events.ChangeEvent;
import pl.bralelix.integra.events.ChangeListener;
import pl.bralelix.integra.model.CommunicationModuleModel;

/**
 * After a timeout the connection stays: the late reply is read and dropped before the next one.
 */
public class TcpEthm {

    /** Time to open a connection, in ms. */
    static final int CONNECT_TIMEOUT = 10_000;
    /** Time the panel has to answer a request, in ms. */
    static final int REPLY_TIMEOUT = 15_000;

    private final String name;
    private volatile ChangeListener changeListener;
    private volatile Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private int unread;

    public TcpEthm(String name) {
        this.name = name;
    }

    /** Told after every exchange with the panel. */
    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /** Connects to the module (or takes the socket it opened) and sets up the object streams. */
    synchronized void open(CommunicationModuleModel module) throws IOException {
        Socket s = module.getSocket();
        if (s == null) {
            s = new Socket();
            socket = s; // so that close() can end the attempt
            s.connect(new InetSocketAddress(module.getAddress(), module.getPort()), CONNECT_TIMEOUT);
        }
        socket = s;
        s.setSoTimeout(REPLY_TIMEOUT);
        out = new ObjectOutputStream(s.getOutputStream());
        out.flush();
        in = new ObjectInputStream(s.getInputStream());
    }

    /**
     * Sends the request and reads its reply.
     *
     * @throws SocketTimeoutException when no reply came in time (the connection stays usable)
     */
    public synchronized EthmExchange.Reply exchange(EthmExchange.Request request) throws IOException {
        if (out == null) {
            throw new IOException("[" + name + "] not connected");
        }
        out.writeObject(request);
        out.flush();
        out.reset();
        unread++;
        try {
            while (unread > 1) {
                in.readObject();
                unread--;
            }
            EthmExchange.Reply reply = (EthmExchange.Reply) in.readObject();
            unread--;
            ChangeListener l = changeListener;
            if (l != null) {
                l.stateChanged(new ChangeEvent(this));
            }
            return reply;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("[" + name + "] unexpected reply to " + request.op, e);
        }
    }

    /** Closes the connection; a waiting exchange ends with an IOException. */
    void close() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }
}
