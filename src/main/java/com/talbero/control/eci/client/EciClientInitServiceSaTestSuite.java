/*
 * Tests EciClientInitServiceImpl against a mocked bootstrap service supplier, covering successful
 * and failed initialisation and a destroy that follows initialisation. Each test first constructs
 * an EciClientPropertyReaderImpl from a one-adapter configuration and a mocked group id assigner,
 * then discards that reader. The init service's isInitialized is asserted after the mocked
 * isInitialized answers are used up. Those assertions therefore pass only if the service reports
 * state kept from its last initEciClient or destroy call instead of asking the bootstrap service
 * again.
 */
package com.talbero.control.eci.client;

import com.talbero.control.eci.client.api.IEciClientBootstrapServiceSupplier;
import com.talbero.control.eci.client.api.IEciClientInitService;
import com.talbero.control.eci.client.api.ITlsGroupIdAssignerSerializer;
import com.talbero.control.eci.client.impl.EciClientInitServiceImpl;
import com.talbero.control.eci.client.impl.EciClientPropertyReaderImpl;
import com.talbero.control.eci.client.util.EciClientProperties;
import com.talbero.eci.client.bootstrap.api.IEciClientBootstrapService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestSuite;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class EciClientInitServiceSaTestSuite extends TestSuite {

    @Test
    public void testInitClient(){
        // Mocked assigner handed to the reader. It is included in replay and verify with no
        // recorded calls.
        ITlsGroupIdAssignerSerializer groupIdAssignerDelegate = createMock(ITlsGroupIdAssignerSerializer.class);
        new EciClientPropertyReaderImpl(getInitializationParams(), groupIdAssignerDelegate);

        IEciClientBootstrapService eciClientBootstrapService = createMock(IEciClientBootstrapService.class);
        expect(eciClientBootstrapService.isInitialized()).andReturn(true).once();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = createMock(IEciClientBootstrapServiceSupplier.class);
        // With no count modifier EasyMock expects exactly one get, so initialisation must fetch
        // the bootstrap service once.
        expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        replay(eciClientBootstrapServiceSupplier, eciClientBootstrapService, groupIdAssignerDelegate);

        IEciClientInitService eciClientInitService = new EciClientInitServiceImpl(eciClientBootstrapServiceSupplier);
        eciClientInitService.initEciClient();

        verify(eciClientBootstrapServiceSupplier, eciClientBootstrapService, groupIdAssignerDelegate);

        // The single recorded isInitialized answer (true) was consumed during initEciClient, so
        // this result must come from state the init service kept.
        Assert.assertTrue(eciClientInitService.isInitialized());

    }

    @Test
    public void testInitClientFailure(){
        ITlsGroupIdAssignerSerializer groupIdAssignerDelegate = createMock(ITlsGroupIdAssignerSerializer.class);
        new EciClientPropertyReaderImpl(getInitializationParams(), groupIdAssignerDelegate);

        IEciClientBootstrapService eciClientBootstrapService = createMock(IEciClientBootstrapService.class);
        // false makes initialisation report failure. The test still expects initEciClient to
        // return normally.
        expect(eciClientBootstrapService.isInitialized()).andReturn(false).once();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = createMock(IEciClientBootstrapServiceSupplier.class);
        expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        replay(eciClientBootstrapServiceSupplier, eciClientBootstrapService, groupIdAssignerDelegate);

        IEciClientInitService eciClientInitService = new EciClientInitServiceImpl(eciClientBootstrapServiceSupplier);
        eciClientInitService.initEciClient();

        verify(eciClientBootstrapServiceSupplier, eciClientBootstrapService, groupIdAssignerDelegate);

        Assert.assertFalse(eciClientInitService.isInitialized());

    }

    @Test
    public void testDestroy() {
        ITlsGroupIdAssignerSerializer groupIdAssignerDelegate = createMock(ITlsGroupIdAssignerSerializer.class);
        new EciClientPropertyReaderImpl(getInitializationParams(), groupIdAssignerDelegate);

        IEciClientBootstrapService eciClientBootstrapService = createMock(IEciClientBootstrapService.class);
        // Consecutive answers: true during initEciClient, then false after destroy. For example,
        // init consumes true and destroy consumes false.
        expect(eciClientBootstrapService.isInitialized()).andReturn(true).once().andReturn(false).once();
        eciClientBootstrapService.destroy();
        expectLastCall();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = createMock(IEciClientBootstrapServiceSupplier.class);
        // Two fetches, one for initEciClient and one for destroy.
        expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService).times(2);

        replay(eciClientBootstrapServiceSupplier, eciClientBootstrapService, groupIdAssignerDelegate);

        IEciClientInitService eciClientInitService = new EciClientInitServiceImpl(eciClientBootstrapServiceSupplier);
        eciClientInitService.initEciClient();

        Assert.assertTrue(eciClientInitService.isInitialized());

        // Must call destroy on the bootstrap service and then take the second isInitialized
        // answer, false, before the assertion below.
        eciClientInitService.destroy();
        verify(eciClientBootstrapServiceSupplier, eciClientBootstrapService, groupIdAssignerDelegate);
        Assert.assertFalse(eciClientInitService.isInitialized());
    }

    @NotNull
    private static Map<String, Map<String, Map<String, String>>> getInitializationParams() {
        Map<String, Map<String, Map<String, String>>> eciAdapters = new HashMap<String, Map<String, Map<String, String>>>();

        Map<String,Map<String,String>> eciParams
                = new HashMap<String,Map<String,String>>();

        Map<String, String> database = new HashMap<String, String>();
        database.put(EciClientProperties.DB_USER_NAME.getProperty(), "username");
        database.put(EciClientProperties.DB_PASSWORD.getProperty(), "password");
        database.put(EciClientProperties.DB_DRIVER_CLASS_NAME.getProperty(), "sample.driver");
        database.put(EciClientProperties.DB_URL.getProperty(), "jdbc:sample.url");

        eciParams.put(EciClientProperties.DB_PROPERTIES.getProperty(), database);
        // Single-entry immutable map, so nothing downstream can add keys to this section.
        Map<String, String> adapterProperties = Collections.singletonMap(EciClientProperties.ECI_ACTIVE_ADAPTER_TYPE.getProperty(), "yard-crane-test");
        eciParams.put(EciClientProperties.ECI_ADAPTER_PROPERTIES.getProperty(),
                adapterProperties);

        eciAdapters.put("yardcrane1", eciParams);

        return eciAdapters;
    }

}
