package com.talbero.argo.business.event.groovy;

import groovy.lang.GroovyClassLoader;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's cache of compiled groovy classes: only what this module calls. */
public class GroovyClassCache {

    private final GroovyClassLoader _classLoader = new GroovyClassLoader(GroovyClassCache.class.getClassLoader());
    private final Map<String, Class<?>> _classesBySource = new HashMap<>();

    /**
     * Compiles the groovy source once per cache and returns its class.
     *
     * @param inSource the groovy source
     * @return the compiled class
     */
    public synchronized Class<?> getGroovyClass(final String inSource) {
        return _classesBySource.computeIfAbsent(inSource, inText -> _classLoader.parseClass(inText));
    }
}
