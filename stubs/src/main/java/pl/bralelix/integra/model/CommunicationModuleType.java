// Stand-in for the maker's panel library: the kinds of communication module.
package pl.bralelix.integra.model;

public enum CommunicationModuleType {
    ETHM_MODULE, INT_GSM_MODULE
}
