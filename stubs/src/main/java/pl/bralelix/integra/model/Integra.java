// Stand-in for the maker's panel library: the control panel types and their section sizes.
package pl.bralelix.integra.model;

/**
 * Users sit in slots 1..usersCount, administrators in 241..240+adminsCount. Expanders have the
 * bus addresses 129..128+expandersCount, keypads 193..192+keypadsCount.
 */
public enum Integra {
    //                name                code parts zones outs objs users admins exps keypads
    INTEGRA_24("INTEGRA 24", 0, 4, 24, 20, 1, 16, 1, 4, 4),
    INTEGRA_32("INTEGRA 32", 1, 16, 32, 32, 4, 64, 8, 8, 4),
    INTEGRA_64("INTEGRA 64", 2, 16, 64, 64, 8, 192, 8, 16, 8),
    INTEGRA_128("INTEGRA 128", 3, 32, 128, 128, 8, 240, 8, 32, 8),
    INTEGRA_256_PLUS("INTEGRA 256 Plus", 4, 32, 256, 256, 8, 240, 8, 48, 8);

    private final String name;
    private final int code;
    private final int partitionsCount;
    private final int zonesCount;
    private final int outputsCount;
    private final int objectsCount;
    private final int usersCount;
    private final int adminsCount;
    private final int expandersCount;
    private final int keypadsCount;

    Integra(String name, int code, int partitionsCount, int zonesCount, int outputsCount, int objectsCount,
            int usersCount, int adminsCount, int expandersCount, int keypadsCount) {
        this.name = name;
        this.code = code;
        this.partitionsCount = partitionsCount;
        this.zonesCount = zonesCount;
        this.outputsCount = outputsCount;
        this.objectsCount = objectsCount;
        this.usersCount = usersCount;
        this.adminsCount = adminsCount;
        this.expandersCount = expandersCount;
        this.keypadsCount = keypadsCount;
    }

    public String getName() {
        return name;
    }

    public int intValue() {
        return code;
    }

    public int getPartitionsCount() {
        return partitionsCount;
    }

    public int getZonesCount() {
        return zonesCount;
    }

    public int getOutputsCount() {
        return outputsCount;
    }

    public int getObjectsCount() {
        return objectsCount;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public int getAdminsCount() {
        return adminsCount;
    }

    public int getExpandersCount() {
        return expandersCount;
    }

    public int getKeypadsCount() {
        return keypadsCount;
    }
}
