/*
 * Before each test, deletes any ESB configuration row carrying the worker config name and saves a
 * new, enabled CONTROL configuration whose XML is read from the matching classpath resource. The
 * single test then fetches the endpoint address list bean from the CONTROL ESB and requires it to
 * hold exactly one entry. tearDown removes the saved row through the entity kept in `_esbConfig`,
 * so setUp and tearDown share that field. All database work runs in yard-1111 sessions, and
 * throwIfError turns a failure inside them into an exception.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.SystemField;
import com.talbero.framework.business.atoms.BooleanEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.business.EsbConfiguration;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.io.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;

/**
 * Verify that the event bus message sink endpoint address is recorded only once
 * after the AutoDb ECI worker ESB configuration is created.
 */
public class EciEsbBeanFactorySaTestSuite  extends AutoDbTestCase {
    public EciEsbBeanFactorySaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        // Deleting first removes rows with this name left by an earlier run, so after the save
        // below only the new row carries it.
        deleteEsbConfigEntryIfPresent(ESB_CONFIG_NAME);
        createEsbConfigEntry(ESB_CONFIG_NAME);
    }

    public void testEndpointAddressRecordedOnce() {
        failIfNoAutoDbOrTeamsEci();

        // The bean is looked up by name and cast without a check; a size of exactly one is the
        // single-recording condition this test asserts.
        @SuppressWarnings("unchecked") final List<String> endpointAddress = (List<String>)ESBServerHelper.getBean(EsbConfigurationTypeEnum.CONTROL, "eventBusMessageSinkEndpointAddresses");
        assertNotNull(endpointAddress);
        assertEquals(1, endpointAddress.size());
    }

    @Override
    @After
    public void tearDown() throws Exception {
        super.tearDown();
        // `_esbConfig` is assigned only inside createEsbConfigEntry, so the check skips deletion
        // when setUp failed before saving; clearing it keeps a repeated tearDown from deleting
        // twice.
        if (_esbConfig != null) {
            sessionForYard1111().invokeRunnable(() -> HibernateApi.getInstance().delete(_esbConfig)).throwIfError();
            _esbConfig = null;
        }
    }

    /**
     * Every row matching the name is deleted, and the flush inside the same session sends the
     * delete to the database before createEsbConfigEntry saves the replacement row.
     */
    private void deleteEsbConfigEntryIfPresent(@NotNull final String inEsbConfigName) {
        final DomainQuery dq = QueryUtils
                .createDomainQuery("EsbConfiguration")
                .addDqPredicate(PredicateFactory.eq(SystemField.ESB_CONFIG_NAME, inEsbConfigName));

        sessionForYard1111().invokeRunnable(() -> {
            HibernateApi.getInstance().deleteByDomainQuery(dq);
            HibernateApi.getInstance().flush();
        }).throwIfError();
    }

    private void createEsbConfigEntry(@NotNull final String inEsbConfigName) throws IOException {
        // The resource path is built from the constant rather than the parameter, so it matches
        // inEsbConfigName only while setUp passes that constant; an unreadable resource leaves
        // configXml null.
        final String configXml = readFromFile("esb/autodb/" + ESB_CONFIG_NAME);

        sessionForYard1111().invokeRunnable(() -> {
            _esbConfig = new EsbConfiguration();
            _esbConfig.setEsbConfigXml(configXml);
            _esbConfig.setEsbConfigName(inEsbConfigName);
            _esbConfig.setEsbEnabled(BooleanEnum.TRUE);
            _esbConfig.setEsbConfigType(EsbConfigurationTypeEnum.CONTROL);
            HibernateApi.getInstance().save(_esbConfig);
        }).throwIfError();
    }

    /**
     * Reads the whole classpath resource with IOUtils.toString, which uses the platform default
     * charset, and closes the stream through try-with-resources; an IOException is logged and null
     * is returned instead of being thrown.
     */
    private static String readFromFile(final String inFile) throws IOException {
        try (InputStream inputStream = ResourceUtils.loadResource(inFile).getInputStream()) {
            return IOUtils.toString(inputStream);
        }
        catch (final IOException e) {
            LOGGER.error("could not find resources " + e.getMessage());
        }
        return null;
    }

    /**
     * Holds the entity saved in setUp so that tearDown can delete that exact row.
     */
    private EsbConfiguration _esbConfig;
    private static final String ESB_CONFIG_NAME = "eci-autodb-worker.xml";
    private static final Logger LOGGER =  Logger.getLogger(EciEsbBeanFactorySaTestSuite.class);
}
