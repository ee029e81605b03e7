package com.talbero.framework.util;

/** Stand-in for the host platform's atom, a named constant: only what this module calls. */
public interface Atom {
    /** @return the key of the atom */
    String getKey();
}
