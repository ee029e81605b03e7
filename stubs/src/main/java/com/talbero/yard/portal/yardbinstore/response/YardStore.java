package com.talbero.yard.portal.yardbinstore.response;

/** Stand-in for the host platform's YardStore: only what this module calls. */
public class YardStore implements IYardStore {
}
