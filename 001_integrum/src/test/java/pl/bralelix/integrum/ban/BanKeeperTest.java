package pl.bralelix.integrum.ban;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** S3: past 3 bad attempts an address is banned for 15 minutes. */
class BanKeeperTest {

    private final InetAddress bad = address(1);
    private final InetAddress other = address(2);

    @Test
    void thirdBadAttemptOfAnAddressBansOnlyThatAddress() {
        BanKeeper keeper = new BanKeeper();

        assertFalse(keeper.pushBadConnectionAttempt(bad));
        assertFalse(keeper.pushBadConnectionAttempt(other));
        assertFalse(keeper.pushBadConnectionAttempt(bad));
        assertFalse(keeper.pushBadConnectionAttempt(other));
        assertFalse(keeper.isBanned(bad), "two bad attempts must not ban");

        assertTrue(keeper.pushBadConnectionAttempt(bad), "the third bad attempt bans");
        assertTrue(keeper.isBanned(bad));
        assertFalse(keeper.isBanned(other), "another address keeps its own count");
    }

    @Test
    void unexpiredBanIsKeptUntilLifted() {
        BanKeeper keeper = new BanKeeper();
        keeper.pushBan(bad);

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
