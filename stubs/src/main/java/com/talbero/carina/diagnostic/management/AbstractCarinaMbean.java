package com.talbero.carina.diagnostic.management;

/** Stand-in for the host platform's base of its management beans. */
public abstract class AbstractCarinaMbean {
    /** Creates the bean. */
    protected AbstractCarinaMbean() {
    }
}
