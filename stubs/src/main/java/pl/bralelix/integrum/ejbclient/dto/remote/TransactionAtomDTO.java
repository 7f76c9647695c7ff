// Stand-in for the app server's client API: one change in a transaction: 'p' insert, 'm' update,
// or a delete of the row with the given id.
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class TransactionAtomDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The operation of the delete atom. */
    public static final char DELETE = 'd';

    private final char operation;
    private final Serializable dto;
    private final Integer id;

    /** 'p' inserts the DTO, 'm' updates the row with the DTO's id. */
    public TransactionAtomDTO(char operation, Serializable dto) {
        this.operation = operation;
        this.dto = dto;
        this.id = null;
    }

    /** Deletes the row with this id, of the DTO's type. */
    public TransactionAtomDTO(Serializable dto, Integer id) {
        this.operation = DELETE;
        this.dto = dto;
        this.id = id;
    }

    public char getOperation() {
        return operation;
    }

    public Serializable getDto() {
        return dto;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return "TransactionAtomDTO{operation=" + operation + ", id=" + id + ", dto=" + dto + "}";
    }
}
