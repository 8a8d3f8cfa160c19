/*
 * DAOException subclass whose constructors pass their arguments straight to the matching
 * DAOException constructors; the no-argument form relies on the implicit super().
 */
package com.taltavia.appmod;

public class PersistenceException extends DAOException {

    public PersistenceException() {
    }

    // Constructors
    public PersistenceException(String msg) {
        super(msg);
    }

    public PersistenceException(Exception ex) {
        super(ex);
    }

    public PersistenceException(String msg, Exception ex) {
        super(msg, ex);
    }

    public PersistenceException(int errorCode, String msg, Exception ex) {
        super(errorCode, msg, ex);
    }

}
