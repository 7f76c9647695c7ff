/*
 * Authenticates a communication module that has connected to the server, on its own thread per
 * socket. run reads a fixed 33-byte frame. handshakeV1 looks the device up by the 8 plain
 * identifier bytes, builds a Rijndael cipher from the stored guard key, decrypts the other 25
 * bytes and checks that they repeat the identifier. sendResponse then sends a 16-byte encrypted
 * reply. The cipher and the identifier string are kept in fields between these calls, so
 * sendResponse works only after handshakeV1 has set enigma. A passed check clears the address's
 * ban and hands the connection to IntegraManager; failures record a bad attempt with BanKeeper or
 * just close the socket.
 */
package pl.bralelix.integrum.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.encrypt.Rijndael;
import pl.bralelix.integra.StopReason;
import pl.bralelix.integra.model.CommunicationModuleModel;
import pl.bralelix.integra.util.Binary;
import pl.bralelix.integrum.ban.BanKeeper;
import pl.bralelix.integrum.datasource.IntegraData;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;
import pl.bralelix.integrum.server.manager.IntegraManager;
import pl.bralelix.integrum.server.manager.IntegraState;
import pl.bralelix.integrum.server.manager.IntegraStateModel;

/**
 * Proces autoryzujacy połączenie ze strony modułu ethm
 */
public class Handshake extends Thread {
    

    final private static Logger logger = Logger.getLogger(Handshake.class.getName());
    final private Socket socket;
    /**
     * Filled by handshakeV1 from the 8 plain bytes and read again by run for its registration log,
     * so it stays null until a frame has been parsed.
     */
    private String macOrImeiPlainString = null;
    final private IntegraManager integraManager;
    final private BanKeeper banKeeper;
    /**
     * Created in handshakeV1 from the device's guard key; sendResponse encrypts with it, so the
     * reply can only be built after that step.
     */
    private Rijndael enigma;
    /**
     * 33 bytes, which handshakeV1 splits into 8 plain identifier bytes and 25 encrypted bytes.
     */
    public static final int FRAME_SIZE = 33;
    private static final byte HANDSHAKE_OK = 0x00;
    private final static byte RETRY_IN_30SEC = 0x00;
    private final static byte RETRY_IN_1HOUR = 0x02;
    /**
     * Its 8 characters fill offsets 2 to 9 of the 16-byte reply built in sendResponse.
     */
    private static final String RESPONSE_HEADER = "INTEGRUM";

    public Handshake(Socket socket, IntegraManager integraManager, BanKeeper banKeeper) throws IOException {
        this.socket = socket;
        this.integraManager = integraManager;
        this.banKeeper = banKeeper;
        // The thread name carries the peer's host address and the server's local port, not the
        // remote port, as getSocketAddress returns them.
        this.setName("Handshake " + Handshake.getSocketAddress(socket, true));
    }

    final public static String getSocketAddress(Socket socket, boolean withPort) {
        return socket.getInetAddress().getHostAddress() + (withPort ? ":" + socket.getLocalPort() : "");
    }

    @Override
    public void run() {
        byte[] data = new byte[FRAME_SIZE];
        IntegraStateModel is = null;

        try {

            DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
            //Read FRAME_SIZE bytes
            for (int i = 0, r = 0; i < FRAME_SIZE; i += r) {
                // Each read fills from offset i, and its count r is added to i until all 33 bytes
                // are in. For example, reads of 20 and then 13 bytes end the loop at i = 33. End
                // of stream (-1) becomes an IOException, which is handled below by closing the
                // socket. A read timeout surfaces as SocketTimeoutException and counts as a bad
                // attempt.
                r = dataInputStream.read(data, i, data.length - i);
                switch (r) {
                    case -1:
                        throw new IOException();
                    // A zero-byte read waits half a second and tries again; r is 0, so i does not
                    // move.
                    case 0:
                        Thread.sleep(500); //wait 0.5 second
                        break; //not read
                    default:
                        break;
                }
            }

            HandshakeData handshakeData = null;
            // data is allocated at FRAME_SIZE, so the 33-byte ETHM-1 parser is the branch taken.
            if (data.length == FRAME_SIZE) { // ETHM-1
                handshakeData = handshakeV1(data);
            } else {
                throw new IOException("Handshake len is unsupported :" + data.length);
            }

            // A null result means the identifier was not found or was malformed; a null device
            // also covers a found device with no guard key. Both count as a bad attempt for the
            // address. Only when pushBadConnectionAttempt returns true and the device is known is
            // it marked BANNED and state -12 written to its stored state. The socket is closed
            // either way.
            if (handshakeData == null || handshakeData.device == null) {
                if (banKeeper.pushBadConnectionAttempt(socket.getInetAddress())) {
                    if (handshakeData != null && handshakeData.integraData != null) {
                        int integraId = handshakeData.integraData.getId();
                        integraManager.setState(integraId, IntegraState.BANNED, StopReason.OK, null);
                        emitIntegraState(handshakeData, (short)-12 );
                    }
                }
                try {
                    socket.close();
                } catch (Throwable e) {
                }
            } else {
                // Success clears any ban for the address before the connection, with its
                // still-open socket, is registered with the manager.
                banKeeper.popBan(socket.getInetAddress());
                integraManager.add(handshakeData.device);
                logger.log(Level.FINE, "{1} device registered - {0}", new Object[]{macOrImeiPlainString, handshakeData.device.getIntegraDb().getDbName()});
            }
        } catch (IllegalStateException e) {
            // a module that is not activated is not answered; its socket is closed
            try {
                socket.close();
            } catch (Throwable ex) {
            }
        } catch (InvalidKeyException | SocketTimeoutException ex) {

            // A wrong key or a read timeout counts as a bad attempt, but unlike the not-found path
            // no BANNED state is set, whatever the call returns.
            banKeeper.pushBadConnectionAttempt(socket.getInetAddress());
            try {
                socket.close();
            } catch (Throwable e) {
            }
        } catch (InterruptedException | IOException ex) {
            // End of stream, an interrupted wait or another I/O failure is logged at SEVERE; with
            // is still null the socket is then closed, without counting a bad attempt.
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            if (is != null) {
                is.setAbortViaUserInterface();
            } else {
                try {
                    socket.close();
                } catch (IOException ex1) {
                    logger.log(Level.SEVERE, ex1.getMessage(), ex1);
                }
            }
        } catch (Exception ex) {
            // Any other exception, for example a runtime failure in the data source, is logged and
            // the socket closed.
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            try {
                socket.close();
            } catch (IOException ex1) {
                logger.log(Level.SEVERE, ex1.getMessage(), ex1);
            }
        }
    }

    /**
     * Carries the lookup result out of handshakeV1: integraData is set when the identifier is
     * found, device only after the key check passes and the reply is sent.
     */
    private class HandshakeData {

        IntegraConnectionParams device;
        IntegraData integraData;

    }

    /**
     * Wykonaj autoryzację urządzenia pod M1, stworzy rzecz jasna szyfrowanie
     * wybierze medium do połączenia
     *
     * @param data Całe dane 33Bytów dopuki nie ma całe ramki, zwraca kilka info, medium, int i hasło do połączenia oraz
     * szyfrowanie
     * @return null gdy urządzenia nie ma w bazie
     * @throws IOException
     */
    private HandshakeData handshakeV1(byte[] data) throws IOException, InvalidKeyException {
        if (data.length != FRAME_SIZE) {
            throw new IOException("data len != " + FRAME_SIZE);
        }
        HandshakeData hd = new HandshakeData();

        // The frame is split at offset 8: bytes 0-7 are the plain identifier, bytes 8-32 the 25
        // encrypted bytes.
        ByteBuffer framePlain = ByteBuffer.allocate(8);
        ByteBuffer frameEncode = ByteBuffer.allocate(25);

        framePlain.put(data, 0, framePlain.limit());
        frameEncode.put(data, framePlain.limit(), frameEncode.limit());

        // put left both positions at their limits; rewinding to 0 lets the get calls below read
        // from the start instead of underflowing.
        framePlain.rewind();
        frameEncode.rewind();

        byte[] macOrImeiPlain = new byte[8];
        framePlain.get(macOrImeiPlain, 0, 8);

        // searchInDB converts the bytes to BCD itself and returns null for a malformed identifier.
        hd.integraData = searchInDB(macOrImeiPlain);
        macOrImeiPlainString = Binary.getBCD(macOrImeiPlain);
        if (hd.integraData != null) {
            // A device with no stored licence MAC gets it set on its data object from the plain
            // identifier.
            if (null == hd.integraData.getEthmLicenseMac()) {
                hd.integraData.setEthmLicenseMac(macOrImeiPlainString);
            }
            logger.log(Level.FINE, "{1} device created {0} ", new Object[]{macOrImeiPlainString, hd.integraData.getDbName()});

            // With no guard key stored, hd is returned with device null, which run treats as a bad
            // attempt.
            if (hd.integraData != null && hd.integraData.getEthmGuardKey() != null) {
                // A device that is not auto-activated throws IllegalStateException, which run
                // answers by closing the socket with no reply and no bad attempt.
                if (!hd.integraData.isAutoActivated()) {
                    throw new IllegalStateException(); //niezarejestrowane
                }
                enigma = Rijndael.createETHM_1(hd.integraData.getEthmGuardKey().getBytes(hd.integraData.getCodePage()));

                // Decrypts the 25 bytes in place in the buffer's backing array, so the get calls
                // that follow read plain text.
                enigma.decode(frameEncode.array(), 0, frameEncode.limit());
                byte macOrImeiEnc[] = new byte[8];
                // Decrypted layout: 2 skipped bytes, the 8-byte identifier copy at offsets 2-9, 14
                // skipped bytes at 10-23 and the medium byte at 24, 25 in total.
                frameEncode.get();//index
                frameEncode.get();
                frameEncode.get(macOrImeiEnc, 0, 8);
                // A copy that does not match the plain identifier means the stored key does not
                // fit; state -6 is written and InvalidKeyException makes run count a bad attempt.
                if (!macOrImeiPlainString.equals(Binary.getBCD(macOrImeiEnc))) {
                    logger.log(Level.WARNING, "{1} invalid key - {0} ", new Object[]{macOrImeiPlainString, hd.integraData.getDbName()});
                    emitIntegraState(hd, (short)-6 );
                    throw new InvalidKeyException();
                }
                // skip the remaining 14 bytes before the medium byte
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                frameEncode.get();
                // A medium byte of 0 selects Lan; any other value selects Gprs.
                byte medium = frameEncode.get();//medium
                byte response = HANDSHAKE_OK;
                // Builds device-initiated parameters that keep this socket, so the connection goes
                // on over it after registration.
                hd.device = new IntegraConnectionParams(integraManager.getIntegrumDatasource(), new IntegraConnectionParams.IntegraParams(hd.integraData.getId(), hd.integraData.getEthmAddress(),
                        hd.integraData.getEthmPort(), hd.integraData.getEthmGuardKey(), hd.integraData.getEthmLicense(), hd.integraData.getEthmLicenseMac()),
                        hd.integraData, socket, medium == 0 ? CommunicationModuleModel.MediumType.Lan : CommunicationModuleModel.MediumType.Gprs);
                // The reply goes out before run registers the device; its code is HANDSHAKE_OK
                // here.
                sendResponse(hd.device, response);
                logger.log(Level.INFO, "{1} response send {0}", new Object[]{macOrImeiPlainString, hd.integraData.getDbName()});
            }
        } else {
            // Unknown identifiers return null, so run counts a bad attempt but has no device to
            // mark BANNED.
            logger.log(Level.INFO, "[{0}] not found in DB", macOrImeiPlainString);
            return null;
        }
        return hd;
    }

    /**
     * Loads the device's stored state by id, writes the same code to both online status and status
     * code, and applies it with false as the second argument. Data source exceptions are
     * swallowed, so a failed write leaves the handshake outcome unchanged. Callers pass hd only
     * with integraData set.
     */
    private void emitIntegraState(HandshakeData hd, short stateId )  {
        try {
            IntegraStateDTO integraState = integraManager.getIntegrumDatasource().getIntegraStateByIdIntegra(hd.integraData.getId());
            integraState.setOnlineStatus(stateId);
            integraState.setStatusCode(stateId);
            integraManager.getIntegrumDatasource().applyIntegraState(integraState, false);
        
        }  catch (DataSourceException | CriticalDataSourceException ex) {
            
        }
    }

    private IntegraData searchInDB(byte macOrImeiPlain[]) throws IOException {

        String macorimei = Binary.getBCD(macOrImeiPlain);
        // Only a BCD string of exactly 16 characters from 0-9 and A-F reaches the data source;
        // null, empty or any other form returns null without a query.
        if (macorimei == null || macorimei.isEmpty() || !macorimei.matches("([A-F0-9]){16}")) {
            return null;
        }
        return integraManager.getIntegrumDatasource().findIntegraByDeviceId(macorimei);

    }

    private void sendResponse(IntegraConnectionParams device, byte response) {
        // Sends nothing when the socket is no longer connected or no device was built.
        if (!socket.isConnected() || device == null) {
            return;
        }
        try {
            // Reply layout, 16 bytes: 2 random bytes, the 8 header bytes, 0x02, 0x00, 0x00, the
            // response code and 2 more random bytes (2 + 8 + 3 + 1 + 2 = 16).
            byte bytes[] = new byte[16];
            int i = 0;
            bytes[i++] = (byte) Math.round(Math.random() * 256);
            bytes[i++] = (byte) Math.round(Math.random() * 256);
            for (byte b : Handshake.RESPONSE_HEADER.getBytes()) {
                bytes[i++] = b;
            }

            bytes[i++] = 0x02;
            bytes[i++] = 0x00;
            bytes[i++] = 0x00;
            bytes[i++] = response;
            bytes[i++] = (byte) Math.round(Math.random() * 256);
            bytes[i++] = (byte) Math.round(Math.random() * 256);
            // Encrypted in place with the cipher from handshakeV1 and written as one block; an
            // IOException is only logged, so run still registers the device.
            enigma.encode(bytes, 0, 16);
            socket.getOutputStream().write(bytes);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

    }

}
