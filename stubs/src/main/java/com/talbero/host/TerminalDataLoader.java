package com.talbero.host;

import com.talbero.framework.persistence.HibernateApi;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stands in for the host's terminal database at the start: runs a Groovy data file that builds the terminal's
 * entities (the host entity stand-ins, their packages imported) and saves them with {@code hibernateApi} into the
 * in-memory persistence stand-in.
 */
public final class TerminalDataLoader {

    private static final String[] IMPORTED_PACKAGES = {"com.talbero.argo.business.model", "com.talbero.argo.business.xps.model",
            "com.talbero.argo.business.atoms", "com.talbero.inventory.business.moves", "com.talbero.inventory.business.units",
            "com.talbero.inventory.business.atoms"};

    private TerminalDataLoader() {
    }

    /**
     * Runs the data file, when one is named.
     *
     * @param inPath the path of the Groovy data file, or null for none
     * @throws UncheckedIOException when the file can't be read
     */
    public static void load(@Nullable final String inPath) {
        if (inPath == null || inPath.isEmpty()) {
            return;
        }
        final ImportCustomizer imports = new ImportCustomizer();
        imports.addStarImports(IMPORTED_PACKAGES);
        final CompilerConfiguration config = new CompilerConfiguration();
        config.addCompilationCustomizers(imports);
        final Binding binding = new Binding();
        binding.setVariable("hibernateApi", HibernateApi.getInstance());
        try {
            new GroovyShell(TerminalDataLoader.class.getClassLoader(), binding, config).evaluate(new File(inPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOGGER.info("terminal data loaded from " + inPath);
    }

    private static final Logger LOGGER = Logger.getLogger(TerminalDataLoader.class);
}
