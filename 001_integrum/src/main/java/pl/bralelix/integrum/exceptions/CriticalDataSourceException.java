package pl.bralelix.integrum.exceptions;

import java.io.Serializable;

/**
 *
 * Wyjatek w bazie danych uniemozliwiajacy np. zrobic rollback w transakcji
 */
public class CriticalDataSourceException extends Exception implements Serializable {

    public CriticalDataSourceException(Throwable e) {
        super(e);
    }

}
