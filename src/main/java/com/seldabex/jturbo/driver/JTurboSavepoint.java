package com.seldabex.jturbo.driver;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint set by Connection.setSavepoint. An unnamed one has an id (its server name is "JT" +
 * id), a named one its name. After release() it can no longer be used.
 */
public class JTurboSavepoint implements Savepoint {

    private static int lastId = 0;
    private int id;
    private String name;
    private boolean released = false;

    public JTurboSavepoint() {
        synchronized (JTurboSavepoint.class) {
            id = ++lastId;
        }
    }

    public JTurboSavepoint(String name) {
        this.name = name;
    }

    public int getSavepointId() throws SQLException {
        if (released || name != null) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
                + (released ? "Savepoint has been released" : "Savepoint is named, it has no id"));
        }
        return id;
    }

    public String getSavepointName() throws SQLException {
        if (released || name == null) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
                + (released ? "Savepoint has been released" : "Savepoint is unnamed, it has no name"));
        }
        return name;
    }

    void release() {
        released = true;
    }
}
