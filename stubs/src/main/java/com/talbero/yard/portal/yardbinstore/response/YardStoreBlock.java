package com.talbero.yard.portal.yardbinstore.response;

/** Stand-in for the host platform's YardStoreBlock: only what this module calls. */
public class YardStoreBlock {
}
