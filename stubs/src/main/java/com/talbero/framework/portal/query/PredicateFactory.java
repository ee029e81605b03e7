package com.talbero.framework.portal.query;

/** Stand-in for the host platform's predicate factory: only what this module calls (the methods are inherited). */
public class PredicateFactory extends PredicateFactoryBase {

    /** Not instantiated: the factory methods are static. */
    protected PredicateFactory() {
    }
}
