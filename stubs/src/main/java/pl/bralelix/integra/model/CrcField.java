// Stand-in for the maker's panel library: the panel sections that carry a CRC (ordinal is stored).
package pl.bralelix.integra.model;

public enum CrcField {
    ADMINS, USERS_1, USERS_31, USERS_61, USERS_91, USERS_121, USERS_151, USERS_181, USERS_211,
    PARTITIONS, ZONES, OUTPUTS, EXPANDERS, TROUBLES
}
