// Stand-in for the maker's panel library: what the panel reports about its communication module.
package pl.bralelix.integra.model;

import pl.bralelix.integra.model.ethm.EthmVersion;

public interface ICommunicationModuleInfo {

    CommunicationModuleType getType();

    EthmVersion getVersion();
}
