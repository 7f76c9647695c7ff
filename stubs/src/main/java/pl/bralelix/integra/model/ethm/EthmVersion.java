// Stand-in for the maker's panel library: communication module firmware versions.
package pl.bralelix.integra.model.ethm;

public enum EthmVersion {
    ETHM_100(100), ETHM_104(104), ETHM_105(105), ETHM_106(106), ETHM_107(107), ETHM_110(110);

    private final int number;

    EthmVersion(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /** The newest version not above the number; the oldest one for a number below all. */
    public static EthmVersion fromNumber(int number) {
        EthmVersion found = ETHM_100;
        for (EthmVersion v : values()) {
            if (v.number <= number) {
                found = v;
            }
        }
        return found;
    }
}
