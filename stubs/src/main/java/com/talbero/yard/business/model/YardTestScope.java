package com.talbero.yard.business.model;

/** Stand-in for the host platform's YardTestScope: only what this module calls. */
public class YardTestScope {
}
