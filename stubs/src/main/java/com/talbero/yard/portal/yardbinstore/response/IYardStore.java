package com.talbero.yard.portal.yardbinstore.response;

/** Stand-in for the host platform's yard store: skeleton only, its members belong to the yard stand-ins. */
public interface IYardStore {
}
