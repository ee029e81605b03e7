/*
 * Test helper that assembles the Mule configuration files for TLS emulation and starts the ESB
 * context with them. The file list is two fixed endpoint and common files plus every scenario XML
 * found under the scenarios folder on the classpath. startEmulationScenario configures the shared
 * emulation context before it calls the parent, and only then loads the ESB context.
 */
package com.talbero.control.eci.tls.emulation;

import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.util.BizViolation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * Test helper that starts the TLS emulation ESB context and scenarios.
 */
public class TlsEmulationTestHelper extends EciEmulationTestHelper {
    /**
     * Uses the standard "tls1" configuration type and returns it so the test can refer to the same
     * configuration.
     */
    public EsbConfigurationTypeEnum startStandardTlsEmulationEsbContext()
        throws BizViolation
    {
        final EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getStandardTlsEmulationEsbConfigurationTypeEnum();

        startTlsEmulationEsbContext(testEsbConfigurationTypeEnum);

        return testEsbConfigurationTypeEnum;
    }

    public void startTlsEmulationEsbContext(@NotNull final EsbConfigurationTypeEnum inTestEsbConfigurationTypeEnum)
        throws BizViolation {
        // The parent method receives the full file list, including every discovered scenario file.
        loadAndStartEciEmulationEsbContextIfNeeded(inTestEsbConfigurationTypeEnum, getTlsEmulationMuleFiles());
    }

    @NotNull
    public String[] getTlsEmulationMuleFiles() {
        // The "classpath*:" prefix makes the resolver search every classpath root, so scenario
        // files from several jars or folders are all picked up.
        final ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Resource[] resources;
        try {
            resources = resolver.getResources(TESTDATA_ESB_TLS_SCENARIO_LOCATION);
        } catch (IOException ex) {
            LOGGER.error("could not find resources in " + TESTDATA_ESB_TLS_SCENARIO_LOCATION, ex);
            // If scanning fails, only the fixed files are returned. The clone keeps callers from
            // changing the static array.
            return TLS_EMULATION_MULE_FILES.clone();
        }
        // The list is copied into an ArrayList because Arrays.asList returns a fixed-size list
        // that cannot be added to.
        List<String> files = new ArrayList<String>(Arrays.asList(TLS_EMULATION_MULE_FILES));
        for (Resource rsrc : resources) {
            // Only the file name of each match is kept and prefixed with the fixed path. For
            // example, a found "move.xml" becomes "/testdata/esb/tls/scenarios/move.xml".
            files.add(TESTDATA_ESB_TLS_SCENARIO_PATH + rsrc.getFilename());
        }
        return files.toArray(new String[files.size()]);
    }

    public EsbConfigurationTypeEnum getStandardTlsEmulationEsbConfigurationTypeEnum() {
        return getEciEmulationEsbConfigurationTypeEnum("tls1");
    }

    @Override
    @NotNull
    public EsbConfigurationTypeEnum startEmulationScenario() throws BizViolation {
        final EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getStandardTlsEmulationEsbConfigurationTypeEnum();

        final EciEmulationContext eciEmulationContext = getEciEmulationContext();

        // The configuration type and default scenario are set on the context before
        // super.startEmulationScenario, so the parent runs against a configured context. The ESB
        // context is started only afterwards.
        eciEmulationContext.setEsbConfigurationTypeEnum(testEsbConfigurationTypeEnum);
        eciEmulationContext.setDefaultEciEmulationScenarioIfNotDefinedYet(createStandardEmulationScenario());

        super.startEmulationScenario();

        startTlsEmulationEsbContext(testEsbConfigurationTypeEnum);

        return testEsbConfigurationTypeEnum;
    }

    // ----------------------------------------------------------------
    // STATIC
    // ----------------------------------------------------------------

 	private static final String[] TLS_EMULATION_MULE_FILES = {
        "/testdata/esb/tls/eci-tls-emulation-endpoints.xml",
        "/testdata/esb/tls/eci-tls-emulation-common.xml"
    };

    private static final String TESTDATA_ESB_TLS_SCENARIO_PATH = "/testdata/esb/tls/scenarios/";
    /**
     * The single "*" matches XML files directly in the scenarios folder only, not in subfolders.
     */
    private static final String TESTDATA_ESB_TLS_SCENARIO_LOCATION = "classpath*:/testdata/esb/tls/scenarios/*.xml";

    private static final Category LOGGER = Logger.getLogger(TlsEmulationTestHelper.class);
}
