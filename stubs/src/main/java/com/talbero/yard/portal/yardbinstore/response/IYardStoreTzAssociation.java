package com.talbero.yard.portal.yardbinstore.response;

/** Stand-in for the host platform's IYardStoreTzAssociation: only what this module calls. */
public interface IYardStoreTzAssociation {
}
