/*
 * Checks that EciConfigurationAccessor resolves the ESB context files of adapterType1 for each
 * node type from one in-memory property text. The expected files are the two common files plus the
 * files for the chosen node type. Each test builds its expected map from adapter type to file set,
 * loads a fresh EciConfiguration through the InputStream constructor, and compares it with the
 * obtained map by equals. The text configures two adapters, base and adapter1, but only
 * adapterType1 is requested.
 */
package com.talbero.control.eci;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.configuration.EciConfigurationAccessor;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Exercises {@link EciConfiguration}
 */
public class EciConfigurationSaTestSuite extends BaseTestCase {

    // -------------------------------- constructions ------------------------------------------

    public EciConfigurationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    // ---------------------------------- testing ----------------------------------------------


    public void testTlsMasterConfig() throws IOException {
        // MASTER should yield the two common files plus m1, m2.f and m3.j. The leading spaces and
        // trailing comma of the raw values must not appear in the result.
        assertLoadConfigurationFiles(ImmutableMap.of(ECI_ADAPTER_TYPE_ADAPTERTYPE1, new LinkedHashSet<>(Arrays.asList("/ed/c1.f,/ed/c2.f,/ed/m1,/ed/m2.f,/ed/m3.j".split(",")))), IEciConfiguration.EciNodeType.MASTER, ECI_ADAPTER_TYPE_ADAPTERTYPE1);
    }

    public void testTlsWorkerConfig() throws IOException {
        // WORKER expects the common files plus w1.f and w2.f.
        assertLoadConfigurationFiles(ImmutableMap.of(ECI_ADAPTER_TYPE_ADAPTERTYPE1, new LinkedHashSet<>(Arrays.asList("/ed/c1.f,/ed/c2.f,/ed/w1.f,/ed/w2.f".split(",")))), IEciConfiguration.EciNodeType.WORKER, ECI_ADAPTER_TYPE_ADAPTERTYPE1);
    }

    public void testTlsDevConfig() throws IOException {
        // DEV expects the common files plus d1.f and d2. The raw DEV value ends in a comma, which
        // must not leave an empty entry.
        assertLoadConfigurationFiles(ImmutableMap.of(ECI_ADAPTER_TYPE_ADAPTERTYPE1, new LinkedHashSet<>(Arrays.asList("/ed/c1.f,/ed/c2.f,/ed/d1.f,/ed/d2".split(",")))), IEciConfiguration.EciNodeType.DEV, ECI_ADAPTER_TYPE_ADAPTERTYPE1);
    }

    private static void assertLoadConfigurationFiles(@NotNull Map<String, Set<String>> inExpectedResult, @NotNull IEciConfiguration.EciNodeType inEciNodeType, @NotNull String... inAdapterTypes) throws IOException {
        // The stream goes through loadEciProperties, so only keys under com.talbero.eci reach the
        // accessor. The text is plain ASCII, so the platform charset used by getBytes does not
        // matter.
        EciConfiguration eciConfiguration = new EciConfiguration(inEciNodeType, new ByteArrayInputStream(ECI_ADAPTER_PROPERTIES.getBytes()));
        EciConfigurationAccessor eciConfigurationAccessor = new EciConfigurationAccessor(eciConfiguration);

        final Collection<String> adapterTypesCollection = Arrays.asList(inAdapterTypes);
        Map<String, Collection<String>> fileMap = eciConfigurationAccessor.getEsbConfigContextFilesForAdapterTypes(adapterTypesCollection);
        LogUtils.forceLogAtInfo(LOGGER, String.format("inEciNodeType(%s), eciAdapterTypes(%s) => filesMap(%s)", inEciNodeType, adapterTypesCollection, fileMap));

        // The expected values are LinkedHashSets, whose equals compares elements without order. A
        // match therefore needs the obtained value to be a Set with the same files.
        if (!inExpectedResult.equals(fileMap)) {
            fail(String.format("non-match: expected(%s), obtained(%s)", inExpectedResult, fileMap));
        }
    }

    // ------------------------------ typed constants --------------------------------

    private static final Logger LOGGER = Logger.getLogger(EciConfigurationSaTestSuite.class);

    /**
     * The raw values start with spaces, and the node-type values end in a comma. This lets the
     * expected sets show that the accessor trims entries and drops empty ones.
     */
    private static final String ADAPTER1_ESB_FILES_COMMON =
            " /ed/c1.f," +
                    " /ed/c2.f";
    private static final String ADAPTER1_ESB_FILES_NODETYPE_DEV =
            " /ed/d1.f," +
                    " /ed/d2,";
    private static final String ADAPTER1_ESB_FILES_NODETYPE_MASTER =
            " /ed/m1," +
                    " /ed/m2.f," +
                    " /ed/m3.j,";
    private static final String ADAPTER1_ESB_FILES_NODETYPE_WORKER =
            " /ed/w1.f," +
                    " /ed/w2.f,";

    private static final String ECI_ADAPTER_ID_ADAPTER1 = "adapter1";
    private static final String ECI_ADAPTER_TYPE_ADAPTERTYPE1 = "adapterType1";

    /**
     * The type keys are built from the section constants. For MASTER the key reads
     * com.talbero.eci.types.adapterType1.esb.files.node-type.master. The base adapter has no ESB
     * file keys.
     */
    private static final String ECI_ADAPTER_PROPERTIES =
            "com.talbero.eci.adapters=base," + ECI_ADAPTER_ID_ADAPTER1 + '\n' +

                    "com.talbero.eci.instances.base.type=base\n" +
                    "com.talbero.eci.instances.base.enabled=true\n" +

                    "com.talbero.eci.instances." + ECI_ADAPTER_ID_ADAPTER1 + ".type=" + ECI_ADAPTER_TYPE_ADAPTERTYPE1 + '\n' +
                    "com.talbero.eci.instances." + ECI_ADAPTER_ID_ADAPTER1 + ".enabled=true\n" +

                    "com.talbero.eci.types." + ECI_ADAPTER_TYPE_ADAPTERTYPE1 + '.' + EciConfiguration.PROPERTY_ESB_SECTIONID + '.' + EciConfiguration.PROPERTY_FILES_SECTIONID + '.' + EciConfiguration.PROPERTY_FILES_COMMON + '=' + ADAPTER1_ESB_FILES_COMMON + '\n' +

                    "com.talbero.eci.types." + ECI_ADAPTER_TYPE_ADAPTERTYPE1 + '.' + EciConfiguration.PROPERTY_ESB_SECTIONID + '.' + EciConfiguration.PROPERTY_FILES_SECTIONID + ".node-type." + EciConfiguration.PROPERTY_NODETYPE_DEV + '=' + ADAPTER1_ESB_FILES_NODETYPE_DEV + '\n' +

                    "com.talbero.eci.types." + ECI_ADAPTER_TYPE_ADAPTERTYPE1 + '.' + EciConfiguration.PROPERTY_ESB_SECTIONID + '.' + EciConfiguration.PROPERTY_FILES_SECTIONID + ".node-type." + EciConfiguration.PROPERTY_NODETYPE_MASTER + '=' + ADAPTER1_ESB_FILES_NODETYPE_MASTER + '\n' +

                    "com.talbero.eci.types." + ECI_ADAPTER_TYPE_ADAPTERTYPE1 + '.' + EciConfiguration.PROPERTY_ESB_SECTIONID + '.' + EciConfiguration.PROPERTY_FILES_SECTIONID + ".node-type." + EciConfiguration.PROPERTY_NODETYPE_WORKER + '=' + ADAPTER1_ESB_FILES_NODETYPE_WORKER + '\n' +
                    "";
}
