package com.talbero.yard.portal.yardbinstore.response;

/** Stand-in for the host platform's YardStoreBin: only what this module calls. */
public class YardStoreBin {
}
