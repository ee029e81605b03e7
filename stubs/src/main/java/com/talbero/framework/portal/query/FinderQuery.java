package com.talbero.framework.portal.query;

/** Stand-in for the host platform's finder query: only what this module calls (its members are inherited). */
public interface FinderQuery extends DataQuery {
}
