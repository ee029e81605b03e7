package com.talbero.security.apiobj;

import java.io.Serializable;
import java.util.UUID;

/** Stand-in for the host platform's security session id: a new random id each time. */
public class SecuritySessionID implements Serializable {

    private final String _id = UUID.randomUUID().toString();

    @Override
    public boolean equals(final Object inOther) {
        return inOther instanceof SecuritySessionID && _id.equals(((SecuritySessionID) inOther)._id);
    }

    @Override
    public int hashCode() {
        return _id.hashCode();
    }

    @Override
    public String toString() {
        return _id;
    }
}
