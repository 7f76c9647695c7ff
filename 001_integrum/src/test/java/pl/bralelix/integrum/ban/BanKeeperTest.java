/*
 * Checks the ban rules through BanKeeper and BanBadSessions: bad attempts are counted per address,
 * the fourth one bans, attempts older than the ban period are forgotten, and a fresh ban stays
 * until popBan lifts it. Each test builds its own keeper, so counts never carry over between
 * tests.
 */
package pl.bralelix.integrum.ban;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** S3: past 3 bad attempts an address is banned for 15 minutes. */
class BanKeeperTest {

    /**
     * Both addresses are in 192.0.2.x, a documentation range, and differ only in the last byte.
     */
    private final InetAddress bad = address(1);
    private final InetAddress other = address(2);

    @Test
    void fourthBadAttemptOfAnAddressBansOnlyThatAddress() {
        BanKeeper keeper = new BanKeeper();

        // The attempts alternate between the two addresses to show that counts are kept per
        // address: bad reaches three while other reaches two, and none of these calls returns
        // true.
        assertFalse(keeper.pushBadConnectionAttempt(bad));
        assertFalse(keeper.pushBadConnectionAttempt(other));
        assertFalse(keeper.pushBadConnectionAttempt(bad));
        assertFalse(keeper.pushBadConnectionAttempt(other));
        assertFalse(keeper.pushBadConnectionAttempt(bad));
        assertFalse(keeper.isBanned(bad), "three bad attempts must not ban");

        assertTrue(keeper.pushBadConnectionAttempt(bad), "the fourth bad attempt bans");
        assertTrue(keeper.isBanned(bad));
        assertFalse(keeper.isBanned(other), "another address keeps its own count");
    }

    @Test
    void badAttemptsOlderThanTheBanPeriodAreForgotten() throws ReflectiveOperationException {
        BanBadSessions sessions = new BanBadSessions(new BanKeeper());
        for (int i = 0; i < 3; i++) {
            assertFalse(sessions.pushBadSession(bad));
        }
        // Move the last attempt back instead of waiting the 15 minutes.
        Field seen = BanState.class.getDeclaredField("sinceTimeEpochSeen");
        seen.setAccessible(true);
        // Sets the last-seen time of bad's state 16 minutes back, one minute past the 15-minute
        // period, so the next attempt finds the earlier three stale. The field is private, so
        // reflection is used, and renaming that field breaks this test.
        seen.set(sessions.getBanStateFromBadConnectionsList(bad), System.currentTimeMillis() - 16 * 60 * 1000L);

        assertFalse(sessions.pushBadSession(bad), "stale attempts do not count toward a ban");
    }

    @Test
    void unexpiredBanIsKeptUntilLifted() {
        BanKeeper keeper = new BanKeeper();
        keeper.pushBan(bad);

        // popBanIfAddressIsAllowed leaves a ban that is only a moment old in place, whereas popBan
        // removes it at once and returns true.
        keeper.popBanIfAddressIsAllowed(bad);
        assertTrue(keeper.isBanned(bad), "a ban younger than 15 minutes stays");

        assertTrue(keeper.popBan(bad));
        assertFalse(keeper.isBanned(bad));
    }

    private static InetAddress address(int last) {
        try {
            return InetAddress.getByAddress(new byte[]{(byte) 192, 0, 2, (byte) last});
        } catch (java.net.UnknownHostException e) {
            throw new AssertionError(e);
        }
    }
}
