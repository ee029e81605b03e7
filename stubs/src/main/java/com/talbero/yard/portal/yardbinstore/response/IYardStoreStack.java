package com.talbero.yard.portal.yardbinstore.response;

/** Stand-in for the host platform's IYardStoreStack: only what this module calls. */
public interface IYardStoreStack {
}
