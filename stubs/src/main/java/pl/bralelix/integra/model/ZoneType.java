// Stand-in for the maker's panel library: zone types (the wire carries none, every zone is ENTRY_EXIT).
package pl.bralelix.integra.model;

public enum ZoneType {
    ENTRY_EXIT
}
