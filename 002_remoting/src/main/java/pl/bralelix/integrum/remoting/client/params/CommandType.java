package pl.bralelix.integrum.remoting.client.params;

/**
 * Enum constants serialize by name. Renaming one breaks reading data written under the old name,
 * while adding or reordering constants does not.
 */
public enum CommandType {
    /** Uzbrojenie */
    Arm,
    /** Omijanie */
    Bypass,
    /** Omijanie tymczasowe */    
    BypassTemporary,
    /** Rozbrojenie */
    Disarm,
    /** Zarządzanie INTEGRA */
    ManageIntegra,
    /** Zarządzanie użytkownikami */
    ManageUsers,
    /** Wysłanie komend restartu połączenia */
    RestartConnection,
    /** Cofnięcie omijania */
    Unbypass,
    /** Zakończenie alarmu */
    ClearAlarm,
    /** Dodanie znacznika */
    CardAdd,
    /** Odczyt nowego znacznika */
    CardReadNew,
    /** Przygotowanie odczytu nowego znacznika */
    CardPrepareReadNew,
    /** Kasowanie znacznika */
    CardDelete,
    /** Przełączenie wyjścia */
    SwitchOutput,
    /** Czyszczenie awarii */
    ClearTrouble,
    /** Otwarcie zamka na wyjściu */
    OpenOutputLock,
    /** Otwarcie zamka ekspandera */
    OpenExpanderLock
}
