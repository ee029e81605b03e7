package com.talbero.yard.portal.yardbinstore.response;

/** Stand-in for the host platform's yard store: this module only names the class (for its logger). */
public class YardStore {
}
