package com.talbero.argo.business.event.groovy;

/** Stand-in for the host platform's cache of compiled groovy classes: only what this module calls. */
public class GroovyClassCache {
}
