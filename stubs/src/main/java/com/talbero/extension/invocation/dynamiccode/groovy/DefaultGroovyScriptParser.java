package com.talbero.extension.invocation.dynamiccode.groovy;

import groovy.lang.GroovyClassLoader;
import org.jetbrains.annotations.NotNull;

import java.nio.charset.StandardCharsets;

/** Stand-in for the host platform's groovy script parser: only what this module calls. */
public class DefaultGroovyScriptParser {

    /** @return the class the groovy source defines, compiled under the given file name */
    @NotNull
    public Class parseGroovy(@NotNull final String inFileName, @NotNull final byte[] inSource) {
        GroovyClassLoader loader = new GroovyClassLoader(Thread.currentThread().getContextClassLoader());
        return loader.parseClass(new String(inSource, StandardCharsets.UTF_8), inFileName);
    }

    /** @return the class the groovy source defines */
    @NotNull
    public Class parseGroovy(@NotNull final byte[] inSource) {
        GroovyClassLoader loader = new GroovyClassLoader(Thread.currentThread().getContextClassLoader());
        return loader.parseClass(new String(inSource, StandardCharsets.UTF_8));
    }
}
