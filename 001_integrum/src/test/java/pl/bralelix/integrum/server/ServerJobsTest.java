/*
 * Runs the server end to end in a fixed order. Two Panel instances are started from the settings
 * folder, a server JVM is launched through ServerProcess, and each test drives it through
 * ClientTaskManager or raw sockets, then checks what the server printed and what the panels
 * logged. The tests share one server and build on one another: the panels are connected before any
 * command is sent, and the server is stopped near the end, so the @Order values must keep this
 * sequence. Panel log lines are captured by a handler on the Panel logger, and server output is
 * read from ServerProcess.lines.
 */
package pl.bralelix.integrum.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pl.bralelix.encrypt.Rijndael;
import pl.bralelix.integrum.remoting.IntegraTask;
import pl.bralelix.integrum.remoting.client.ClientTaskManager;
import pl.bralelix.integrum.remoting.client.PropertiesUtil;
import pl.bralelix.integrum.remoting.client.TaskReturnInfo;
import pl.bralelix.integrum.remoting.client.TaskReturnInfo.TaskReturnStatus;
import pl.bralelix.integrum.remoting.client.User;
import pl.bralelix.integrum.remoting.client.params.CommandWithUsers;
import pl.bralelix.integrum.remoting.client.params.ExecutingUser;
import standin.panel.Panel;

/**
 * The jobs of the server, run as its users run it: the panel stand-ins play panel 1 (the server
 * connects) and panel 2 (it dials in), the server runs in its own JVM with the stand-ins'
 * settings, and the client library calls it. What reaches the app server is read from the
 * server's log, where the app server stand-in writes every change.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {

    /**
     * Executing users are given as id, name and code. JAN's code is the one the panel accepts for
     * him, and ADMIN runs the trouble, user and card tasks.
     */
    private static final ExecutingUser JAN = new ExecutingUser(1, "Jan Kowalski", "1111");
    private static final ExecutingUser ADMIN = new ExecutingUser(241, "Administrator", "9999");
    private static final Set<Integer> PANEL_1 = Set.of(1);

    /**
     * Kept in a static field so that the logger, and with it the added handler, stays strongly
     * referenced for the whole run. java.util.logging holds loggers only weakly.
     */
    private static final Logger PANEL_LOGGER = Logger.getLogger(Panel.class.getName());
    private static final List<Panel> panels = new ArrayList<>();
    /**
     * Panel threads add to this list while test threads read it, so every access synchronizes on
     * the list itself.
     */
    private static final List<String> panelLog = new ArrayList<>();
    private static ServerProcess server;

    @BeforeAll
    static void startPanelsAndServer() throws Exception {
        PANEL_LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (panelLog) {
                    // formatMessage fills in the record's parameters without the level or time, so
                    // lookups match on the message text alone.
                    panelLog.add(new SimpleFormatter().formatMessage(record));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        for (String file : new String[]{"panel-1.properties", "panel-2.properties"}) {
            Properties settings = new Properties();
            try (InputStreamReader in = new InputStreamReader(Files.newInputStream(settingsFile(file)), StandardCharsets.UTF_8)) {
                settings.load(in);
            }
            // Both panels are started and stored before the server is launched, so they are ready
            // when it comes up and can all be closed afterwards.
            Panel panel = new Panel(settings);
            panel.start();
            panels.add(panel);
        }
        // Waiting for both READY:100 lines means every test starts with both panels up.
        server = new ServerProcess("-e", "-i", "1,4");
        server.await("[1 [Panel 1]] READY:100");
        server.await("[2 [Panel 2]] READY:100");
    }

    @AfterAll
    static void stopPanels() {
        // Only the panels are closed here. The shared server is stopped by the order-30 test, and
        // each later ServerProcess is destroyed in its own test or by its shutdown hook.
        panels.forEach(Panel::close);
    }

    private static Path settingsFile(String name) {
        // The settings files come from the directory the client library resolves, so the panels
        // and the client read the same configuration.
        return Paths.get(PropertiesUtil.getIntegrumSettingsDir(), name);
    }

    private static List<String> panelLog(String part) {
        synchronized (panelLog) {
            // Returns a filtered copy taken under the lock, so a panel thread adding lines cannot
            // disturb the stream.
            return panelLog.stream().filter(line -> line.contains(part)).toList();
        }
    }

    private static void assertDone(TaskReturnInfo ret, String result) {
        // The task's info is used as the failure message, so a failed status shows the reason the
        // server gave.
        assertEquals(TaskReturnStatus.SUCCESSFUL, ret.getStatus(), ret.getInfo());
        assertEquals(result, ret.getResult());
    }

    @Test
    @Order(1)
    void startsWithItsSettingsAndArguments() throws Exception {
        // indexOf finds the first occurrence of each returned line, so this checks that ALL
        // OFFLINE was printed before the RMI commander was bound.
        int allOffline = server.lines.indexOf(server.await("INFO: ALL OFFLINE"));
        assertTrue(allOffline < server.lines.indexOf(server.await("IntegraCommander bound at " + IntegrumProperties.getInstance().getRMIPort() + "/tcp")));
        server.await("Listening on port " + IntegrumProperties.getInstance().getServerPort());
        // Panel 4 is in the -i list, but only two Panel instances run here, and the test expects
        // the server to log "Error receiving: 4".
        server.await("Error receiving: 4");
    }

    @Test
    @Order(2)
    void connectsToThePanelAndReportsTheConnection() throws Exception {
        server.await("Panel 1 RUNNING");
        server.await("STATE IntegraStateDTO{idIntegra=1, onlineStatus=1");
        // With several parts, a single line must hold all of them. The comma after idIntegra=1
        // keeps it from matching idIntegra=10 and the like.
        server.await("INSERT IntegraEventDTO", "idIntegra=1,", "class1=130, eventcode=65001");
        server.await("INSERT IntegraEventDTO", "idIntegra=1,", "class1=130, eventcode=65000");
        // Exactly one connection appears in panel 1's log, so the server connected once and did
        // not reconnect.
        assertEquals(1, panelLog("0010AB0000000001] server connected from").size());
    }

    @Test
    @Order(3)
    void takesTheCallOfAKnownDevice() throws Exception {
        // Panel 2 dials in. The server sends its handshake response to this known device and then
        // runs it like panel 1.
        server.await("2 [Panel 2] response send 0010AB0000000002");
        server.await("Panel 2 RUNNING");
        server.await("STATE IntegraStateDTO{idIntegra=2, onlineStatus=1");
    }

    @Test
    @Order(4)
    void mirrorsTheConfiguration() throws Exception {
        // Exactly six zone rows for panel 1. The idIntegra filter leaves out panel 2's zones.
        assertEquals(6, server.lines(l -> l.contains("INSERT IntegraZoneDTO{") && l.contains("idIntegra=1,")).size());
        server.await("INSERT IntegraUserDTO", "integraIdx=241, name='Administrator'");
        server.await("INSERT IntegraUserDTO", "integraIdx=1, name='Jan Kowalski'");
        server.await("INSERT IntegraPartitionDTO", "integraIdx=3, name='Magazyn'");
        server.await("INSERT IntegraObjectDTO", "name='Biuro'");
        server.await("INSERT IntegraOutputDTO", "integraIdx=3, type=101");
        server.await("INSERT IntegraExpanderDTO", "integraIdx=129");
        server.await("INSERT IntegraTroubleDTO", "txt='Awaria akumulatora'");
    }

    @Test
    @Order(5)
    void mirrorsTheLiveState() throws Exception {
        server.await("STATE IntegraZoneStateDTO{idIntegra=1, idx=6");
        server.await("STATE IntegraOutputStateDTO{idIntegra=1, idx=3");
        server.await("STATE IntegraPartitionStateDTO{idIntegra=2, idx=1, active=1, state=1}");
        // All parts must sit on one state line, so the version and the supported flag are checked
        // together with the trouble state and progress of the same report.
        server.await("STATE IntegraStateDTO{idIntegra=1,", "stateTrouble=1", "progress=100", "type=2, version=120", "versionNotsupported=false");
        server.await("STATE IntegraStateDTO{idIntegra=2,", "stateArm=1", "version=111", "versionNotsupported=true");
    }

    @Test
    @Order(6)
    void mirrorsEventsWithTheirTexts() throws Exception {
        // panel event 3 (code 300) is stored at address 0x030000
        server.await("INSERT IntegraEventDTO", "idIntegra=1,", "eventcode=300,", "address=" + 0x030000 + ",");
        // a restore is stored with 1024 added
        server.await("INSERT IntegraEventDTO", "idIntegra=1,", "eventcode=" + (401 + 1024) + ",");
        // code 2 has its text in the app server, code 300 only on the panel
        server.await("INSERT IntegraEventDTO", "idIntegra=1,", "eventcode=2,");
        // Code 300 has no text in the app server, so its text is fetched from the panel and stored
        // as a description. Code 2 has a text, so the panel must never be asked for EVENT_TEXT 2.
        server.await("INSERT IntegraEvntDescrDTO", "code=300, longDesc=false", "text='Alarm strefy'");
        assertTrue(panelLog("request EVENT_TEXT[2,").isEmpty());
    }

    @Test
    @Order(7)
    void checksTheLicenceWithTheAppServer() throws Exception {
        // The app server refuses the licence, so the server logs the owner mismatch for panel 1
        // and never logs it as LICENSED.
        server.await("LICENSE refused");
        server.await("Licencja niezgodna z zarejestrowanym właścicielem: 1 [Panel 1]");
        assertTrue(server.lines("Thread 1: LICENSED").isEmpty());
    }

    @Test
    @Order(10)
    void commandsPartitionsWithThePanelsResult() throws Exception {
        // Each command returns only after the panel's answer, OK here, and its effect then shows
        // up in the server log as a STATE line or an event.
        assertDone(ClientTaskManager.armPartition(JAN, 1, Set.of(1)), "OK");
        server.await("STATE IntegraPartitionStateDTO{idIntegra=1, idx=1, active=1, state=1}");
        server.await("INSERT IntegraEventDTO", "idIntegra=1,", "eventcode=400,");
        assertDone(ClientTaskManager.disarmPartition(JAN, 1, Set.of(1)), "OK");
        server.await("STATE IntegraPartitionStateDTO{idIntegra=1, idx=1, active=1, state=0}");
        assertDone(ClientTaskManager.clearAlarmPartition(JAN, 1, Set.of(1)), "OK");
        assertDone(ClientTaskManager.arm(JAN, PANEL_1), "OK");
        // Count 2 waits for a second armed line for partition 1, because the first one came from
        // armPartition above.
        server.await(2, "STATE IntegraPartitionStateDTO{idIntegra=1, idx=1, active=1, state=1}");
        assertDone(ClientTaskManager.disarm(JAN, PANEL_1), "OK");
        assertDone(ClientTaskManager.clearAlarm(JAN, PANEL_1), "OK");

        // A wrong code gives NO_PASSWORD, and partition 3, which JAN cannot command, gives
        // NO_ACCESS. Both come back as results, not exceptions.
        TaskReturnInfo wrongCode = ClientTaskManager.armPartition(new ExecutingUser(1, "Jan Kowalski", "0000"), 1, Set.of(1));
        assertEquals(TaskReturnStatus.UNSUCCESSFUL, wrongCode.getStatus());
        assertEquals("NO_PASSWORD", wrongCode.getResult());
        TaskReturnInfo notHis = ClientTaskManager.armPartition(JAN, 1, Set.of(3));
        assertEquals("NO_ACCESS", notHis.getResult());
    }

    @Test
    @Order(11)
    void commandsZonesOutputsLocksAndTroubles() throws Exception {
        assertDone(ClientTaskManager.bypassZone(JAN, 1, Set.of(1)), "OK");
        server.await("STATE IntegraZoneStateDTO{idIntegra=1, idx=1, active=1, state=3}");
        assertDone(ClientTaskManager.unbypassZone(JAN, 1, Set.of(1)), "OK");
        // A temporary bypass shows as zone state 2, while the plain bypass above showed state 3.
        assertDone(ClientTaskManager.bypassZoneTemporary(JAN, 1, Set.of(2)), "OK");
        server.await("STATE IntegraZoneStateDTO{idIntegra=1, idx=2, active=1, state=2}");
        assertDone(ClientTaskManager.switchOutput(JAN, 1, Set.of(2)), "OK");
        server.await("STATE IntegraOutputStateDTO{idIntegra=1, idx=2, active=1, state=1}");
        assertDone(ClientTaskManager.openOutputLocks(JAN, 1, Set.of(3)), "OK");
        assertDone(ClientTaskManager.openExpanderLocks(JAN, 1, Set.of(130)), "OK");
        // The panel logs the lock request as a map whose key order may differ, so both orders are
        // counted. Their sum must be one.
        assertEquals(1, panelLog("CMD openLock {outputs=[3], expanders=[]}").size() + panelLog("CMD openLock {expanders=[], outputs=[3]}").size());
        assertDone(ClientTaskManager.clearTrouble(ADMIN, PANEL_1), "OK");
        assertEquals(1, panelLog("CMD troubleReset {} -> 0").size());
        // one call for several panels runs the task of each
        ClientTaskManager.clearTrouble(ADMIN, Set.of(1, 2));
        assertEquals(2, panelLog("[panel 0010AB0000000001] CMD troubleReset").size());
        assertEquals(1, panelLog("[panel 0010AB0000000002] CMD troubleReset").size());
    }

    @Test
    @Order(12)
    void managesUsersAndCards() throws Exception {
        // Ewa is added with application id 77 and partitions 1 and 32. The slot the panel actually
        // uses is read back from the INSERT line, and idUser=77 on that row shows the new slot was
        // linked to the application user.
        User ewa = new User((short) 0, "Ewa Nowa", "4321", Arrays.asList((byte) 7, (byte) 0, (byte) 0, (byte) 0),
                List.of(1, 32), 1, 0, 0, 0, 77, User.UserOpertion.ADD);
        assertDone(ClientTaskManager.manageUsers(usersTask(ewa)), "OK");
        // partitions 1 and 32: bits 0 and 31
        String inserted = server.await("INSERT IntegraUserDTO", "name='Ewa Nowa'", "idUser=77", "partitionIdx=" + 0x80000001L + "}");
        Matcher slot = Pattern.compile("integraIdx=(\\d+)").matcher(inserted);
        assertTrue(slot.find());
        // The card and delete calls below need this slot, so they only work after the INSERT was
        // seen.
        short idx = Short.parseShort(slot.group(1));

        assertDone(ClientTaskManager.cardAdd(ADMIN, 1, (int) idx, "9876543210"), "OK");
        server.await("IntegraUserDTO", "name='Ewa Nowa'", "card='9876543210'", "partitionIdx=" + 0x80000001L + "}");
        assertDone(ClientTaskManager.cardDelete(ADMIN, 1, (int) idx), "OK");
        // Only the delete sends card=null. The add carried the number.
        assertEquals(1, panelLog("CMD cardSet {").stream().filter(l -> l.contains("card=null")).count());

        User gone = new User(idx, "Ewa Nowa", "4321", ewa.getPermissions(), List.of(1), 1, 0, 0, 0, 0, User.UserOpertion.DELETE);
        assertDone(ClientTaskManager.manageUsers(usersTask(gone)), "OK");
        server.await("DELETE IntegraUserDTO", "name='Ewa Nowa'");

        // Reading a card takes two steps on expander 129: prepare, then read. The number comes
        // back in info, with HAS_RESULT as the result.
        assertDone(ClientTaskManager.cardPrepareRead(ADMIN, 1, 129), "OK");
        TaskReturnInfo card = ClientTaskManager.cardRead(ADMIN, 1, 129);
        assertDone(card, "HAS_RESULT");
        assertEquals("0123456789", card.getInfo());
    }

    private static Set<IntegraTask<CommandWithUsers>> usersTask(User user) {
        return Set.of(new IntegraTask<>(1, new CommandWithUsers(ADMIN, new HashSet<>(List.of(user)))));
    }

    @Test
    @Order(13)
    void refusesPanelsItDoesNotManage() throws Exception {
        // Panel 3 is not in this server's -i list, so the server itself answers APPERROR with its
        // message, and the panel is never asked.
        TaskReturnInfo ret = ClientTaskManager.armPartition(JAN, 3, Set.of(1));
        assertEquals(TaskReturnStatus.UNSUCCESSFUL, ret.getStatus());
        assertEquals("APPERROR", ret.getResult());
        assertEquals("Centrala nie jest zarządzana przez ten serwer", ret.getInfo());
    }

    @Test
    @Order(14)
    void answersServerCommands() throws Exception {
        // With panel 0 the commands go to the server. Command -2 returns a text of three parts
        // separated by double tabs.
        TaskReturnInfo info = ClientTaskManager.manage(JAN, 0, -2);
        assertDone(info, "HAS_RESULT");
        assertEquals(3, info.getInfo().split("\t\t").length);
        // Command 0 reloads the logging configuration, 1 logs the panel threads' states, 2 logs
        // the event queue, and an unknown number gives APPUNKNOWN.
        assertDone(ClientTaskManager.manage(JAN, 0, 0), "APPOK");
        server.await("Logging configuration reloaded");
        assertDone(ClientTaskManager.manage(JAN, 0, 1), "APPOK");
        // Waits for a second exact match of the whole line, so an earlier identical line alone
        // does not satisfy the wait.
        server.await(2, "Thread 2: RUNNING"::equals, "the state of panel 2");
        assertDone(ClientTaskManager.manage(JAN, 0, 2), "APPOK");
        server.await("IntegraEventQueue: ");
        assertEquals("APPUNKNOWN", ClientTaskManager.manage(JAN, 0, 99).getResult());
    }

    @Test
    @Order(20)
    void stopsAndStartsAPanelOnRequest() throws Exception {
        // Command 0 on panel 1 stops it. After that, commands to it fail with APPERROR until
        // command 1 starts it again.
        assertDone(ClientTaskManager.manage(JAN, 1, 0), "APPOK");
        server.await("Panel 1 ABORTED");
        TaskReturnInfo stopped = ClientTaskManager.armPartition(JAN, 1, Set.of(1));
        assertEquals("APPERROR", stopped.getResult());
        assertEquals("Centrala nie jest połączona", stopped.getInfo());
        // Sleeps for the event cache write delay plus one second, so pending writes land before
        // the counts are taken. Otherwise a late write would look like a duplicate after the
        // restart.
        Thread.sleep(IntegrumConst.EV_CACHE_WRITE_DELAY_SECONDS * 1000 + 1000);
        int zonesWritten = server.lines("INSERT IntegraZoneDTO").size();
        // Class 130 events are left out because the server writes them when the panel connects,
        // and the restart repeats them.
        int panelEvents = server.lines(l -> l.contains("INSERT IntegraEventDTO") && l.contains("idIntegra=1,") && !l.contains("class1=130")).size();

        assertDone(ClientTaskManager.manage(JAN, 1, 1), "APPOK");
        server.await(2, "[1 [Panel 1]] READY:100");
        // same CRCs: the app server's copy is used, and no event is stored twice
        assertEquals(zonesWritten, server.lines("INSERT IntegraZoneDTO").size());
        assertEquals(panelEvents, server.lines(l -> l.contains("INSERT IntegraEventDTO") && l.contains("idIntegra=1,") && !l.contains("class1=130")).size());
    }

    @Test
    @Order(21)
    void bansADeviceThatKeepsFailing() throws Exception {
        // a module that is not activated is not answered, and its call is closed
        assertEquals(0, answerTo(InetAddress.getByName("127.0.0.3"), handshakeFrame("0010AB0000000003", "stary-klucz")).length);
        InetAddress intruder = InetAddress.getByName("127.0.0.2");
        byte[] wrongKey = handshakeFrame("0010AB0000000002", "zly-klucz");
        // A wrong key for a known device is the first bad attempt from this address, and panel 2
        // is reported with status -6.
        assertEquals(0, answerTo(intruder, wrongKey).length);
        server.await("2 [Panel 2] invalid key - 0010AB0000000002");
        server.await("STATE IntegraStateDTO{idIntegra=2, onlineStatus=-6, statusCode=-6");
        byte[] unknown = handshakeFrame("0010AB00000000FF", "klucz");
        assertEquals(0, answerTo(intruder, unknown).length);
        server.await("[0010AB00000000FF] not found in DB");
        assertEquals(0, answerTo(intruder, unknown).length);
        assertEquals(0, answerTo(intruder, unknown).length);
        // the third bad attempt is still heard, the fourth bans
        server.await(3, "[0010AB00000000FF] not found in DB");
        server.await("InetAddress /127.0.0.2 was banned");
        // Even the right key is refused once the address is banned, so panel 2's handshake
        // response still appears only once, from the earlier test.
        answerTo(intruder, handshakeFrame("0010AB0000000002", "klucz-panel-2"));
        server.await("Banned InetAddress /127.0.0.2 connection attempt");
        assertTrue(server.lines("2 [Panel 2] response send").size() == 1);
    }

    private static byte[] handshakeFrame(String mac, String key) throws Exception {
        // The MAC is parsed as two hex digits per byte into the first eight bytes and copied to
        // offset 10 before encode is called on the buffer.
        byte[] frame = new byte[Handshake.FRAME_SIZE];
        for (int i = 0; i < 8; i++) {
            frame[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
        }
        System.arraycopy(frame, 0, frame, 10, 8);
        // The key becomes bytes through windows-1250. Another charset would give different bytes
        // for keys with non-ASCII letters.
        Rijndael.createETHM_1(key.getBytes("windows-1250")).encode(frame, 8, 25);
        return frame;
    }

    /** Dials the device port from the given address, sends the frame and reads what comes back. */
    private static byte[] answerTo(InetAddress from, byte[] frame) throws IOException {
        try (Socket socket = new Socket()) {
            // Binding the local side to the given loopback address is what lets the ban test
            // connect from distinct sources.
            socket.bind(new InetSocketAddress(from, 0));
            socket.connect(new InetSocketAddress("localhost", IntegrumProperties.getInstance().getServerPort()));
            socket.setSoTimeout(20_000);
            OutputStream out = socket.getOutputStream();
            try {
                out.write(frame);
                out.flush();
            } catch (IOException closedAtOnce) {
                return new byte[0];
            }
            InputStream in = socket.getInputStream();
            // readAllBytes returns only once the server closes the connection. A server that stays
            // silent with the connection open ends the read through the 20 s timeout instead.
            return in.readAllBytes();
        } catch (java.net.SocketException reset) {
            return new byte[0];
        }
    }

    @Test
    @Order(30)
    void stopsOnServerCommand() throws Exception {
        // Command -1 on panel 0 stops the server. Exit code 0 and at least two ALL OFFLINE lines
        // (the first was printed at start) show an orderly stop.
        assertDone(ClientTaskManager.manage(JAN, 0, -1), "APPOK");
        assertEquals(0, server.exitCode());
        server.await("IntegraCommander unbound");
        assertTrue(server.lines("INFO: ALL OFFLINE").size() >= 2);
    }

    @Test
    @Order(31)
    void stopsOnSigtermAfterStartingWhatTheAppServerLists() throws Exception {
        // Started with no options, the server starts the panels the app server lists, and panel 1
        // becomes READY among them.
        ServerProcess listed = new ServerProcess();
        listed.await("[1 [Panel 1]] READY:100");
        int disconnected = panelLog("0010AB0000000001] server disconnected").size();
        // destroy sends SIGTERM on Unix-like systems, and 143 is 128 + 15. Panel 1 must see
        // exactly one more disconnect, so the server closed its connection on the way out.
        listed.process.destroy();
        assertEquals(143, listed.exitCode());
        assertEquals(disconnected + 1, panelLog("0010AB0000000001] server disconnected").size());
    }

    @Test
    @Order(32)
    void stopsForGoodOnAWrongGuardKey() throws Exception {
        // Panel 3 fails on a wrong guard key. Five seconds later there must still be only one
        // STARTING line, so the server does not retry it.
        ServerProcess wrongKey = new ServerProcess("-i", "3");
        wrongKey.await("Panel 3 FAILED");
        wrongKey.await("STATE IntegraStateDTO{idIntegra=3, onlineStatus=0, statusCode=-6");
        Thread.sleep(5000);
        assertEquals(1, wrongKey.lines(l -> l.startsWith("Panel 3 STARTING")).size());
        wrongKey.process.destroy();
        wrongKey.exitCode();
    }

    @Test
    @Order(33)
    void refusesAnUnknownOption() throws Exception {
        // An unknown option must end the server with exit code 8.
        assertEquals(8, new ServerProcess("-x").exitCode());
    }
}
