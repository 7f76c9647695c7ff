// Stand-in for the app server's client API: the caller's session (0: the server itself).
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class SessionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int idUser;

    public SessionDTO() {
    }

    public SessionDTO(int idUser) {
        this.idUser = idUser;
    }

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    @Override
    public String toString() {
        return "SessionDTO{idUser=" + idUser + "}";
    }
}
