/*
 * Checked, serializable exception that carries a data-source failure as its cause.
 */
package pl.bralelix.integrum.exceptions;

import java.io.Serializable;

/**
 *
 * Wyjatek w bazie danych
 */
public class DataSourceException extends Exception  implements Serializable{

    public DataSourceException(Throwable e) {
        super(e);
    }

}
