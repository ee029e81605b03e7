/*
 * Checks that EciClientBootstrapServiceSupplierImpl.get can build a bootstrap service from a
 * mocked property reader and SQL override facade while PowerMock stands in for static helpers and
 * for the EciClientBootstrapServiceImpl constructor. The property reader answers for a single
 * adapter, "yardcrane1", and the facade returns one query override for it. Each test must record
 * all expectations first. It then replays the PowerMock-managed static and constructor mocks
 * through replayAll and the two plain EasyMock mocks through replay, calls get, and verifies both
 * groups so that every once() count is enforced.
 */
package com.talbero.control.eci.client;

import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.client.api.IEciClientBootstrapServiceSupplier;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.api.IEciSqlQueryFacade;
import com.talbero.control.eci.client.impl.EciClientBootstrapServiceSupplierImpl;
import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.control.eci.client.util.EciClientProperties;
import com.talbero.eci.client.bootstrap.api.IEciClientBootstrapService;
import com.talbero.eci.client.bootstrap.impl.EciClientBootstrapServiceImpl;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.IAnswer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.powermock.api.easymock.PowerMock.mockStatic;

/**
 * PrepareForTest names the classes whose bytecode PowerMock rewrites: the two holders of mocked
 * static methods, the constructed bootstrap class, and the supplier class whose new call is
 * intercepted.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({
    MessageCollectorFactory.class,
    EciAdapterHelper.class,
        EciClientBootstrapServiceImpl.class,
        EciClientBootstrapServiceSupplierImpl.class
})

public class EciClientBootstrapServiceSupplierSaTestSuite extends TestCase{

    // JUnit 3 style constructor that passes the test method name to TestCase.
    public EciClientBootstrapServiceSupplierSaTestSuite(String inName) {
        super(inName);
    }

    // Wraps this class in a PowerMockSuite so a JUnit 3 runner still loads it through PowerMock's
    // classloader.
    public static TestSuite suite() throws Exception {
        return new PowerMockSuite(EciClientBootstrapServiceSupplierSaTestSuite.class.getSimpleName(), new Class[] { EciClientBootstrapServiceSupplierSaTestSuite.class });
    }

    @Test
    public void testGetYardCrane() throws Exception {
        IEciClientPropertyReader eciClientPropertyReader = createMock(IEciClientPropertyReader.class);
        // Any adapter key resolves to type "yardcrane". anyTimes lets the supplier ask any number
        // of times, including never.
        expect(eciClientPropertyReader.getEnabledEciAdapterType(anyString())).andReturn("yardcrane").anyTimes();
        String enabledAdapterName = "yardcrane1";
        // One-entry configuration keyed by the adapter id, whose value holds the "jms.properties"
        // and "adapter.properties" sections built below.
        Map<String, Map<String, Map<String, String>>> eciProperties = Collections.singletonMap(enabledAdapterName,
                getEciMockAdapterProperties("yardcrane", enabledAdapterName));
        expect(eciClientPropertyReader.getEciClientProperties()).andReturn(eciProperties).anyTimes();
        expect(eciClientPropertyReader.getEnabledEciAdapterId(anyString())).andReturn(enabledAdapterName).anyTimes();

        UserContext systemUserContext = createMock(UserContext.class);
        mockStatic(EciAdapterHelper.class);
        // once() makes verifyAll fail unless the supplier requests the user context exactly one
        // time.
        expect(EciAdapterHelper.getUserContext(anyString())).andReturn(systemUserContext).once();

        MessageCollector messageCollector = createMock(MessageCollector.class);
        mockStatic(MessageCollectorFactory.class);
        // Likewise, exactly one message collector must be created through the factory.
        expect(MessageCollectorFactory.createMessageCollector()).andReturn(messageCollector).once();

        IEciSqlQueryFacade eciSqlQueryFacade = createMock(IEciSqlQueryFacade.class);
        EciSqlQueryOverride eciSqlQueryOverride = new EciSqlQueryOverride();
        eciSqlQueryOverride.setAdapterName(enabledAdapterName);
        eciSqlQueryOverride.setQueryName("getApplicationStatus");
        eciSqlQueryOverride.setQueryContent("select * from status_table");
        // Returns a single override of "getApplicationStatus" for adapter "yardcrane1", and
        // requires exactly one lookup.
        expect(eciSqlQueryFacade.getAllOverriddenSqlQueriesForAdapter(anyObject(UserContext.class),
                anyObject(MessageCollector.class), anyString())).andReturn(Collections.singletonList(eciSqlQueryOverride)).once();

        final EciClientBootstrapServiceImpl eciClientBootstrapService = createMock(EciClientBootstrapServiceImpl.class);
        // Any construction of EciClientBootstrapServiceImpl with a Map argument yields the same
        // prepared mock, so no real bootstrap service starts.
        PowerMock.expectNew(EciClientBootstrapServiceImpl.class, new Object[]{anyObject(Map.class)})
                .andAnswer(new IAnswer<EciClientBootstrapServiceImpl>() {
                    @Override
                    public EciClientBootstrapServiceImpl answer() throws Throwable {
                        return eciClientBootstrapService;
                    }
                }).anyTimes();

        // replayAll switches only PowerMock-managed expectations to replay. The EasyMock mocks on
        // the next line need their own replay call.
        PowerMock.replayAll();
        replay(eciClientPropertyReader, eciSqlQueryFacade);

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = new EciClientBootstrapServiceSupplierImpl(eciClientPropertyReader, eciSqlQueryFacade);
        IEciClientBootstrapService eciClientBootstrapServiceResult = eciClientBootstrapServiceSupplier.get();

        assertNotNull(eciClientBootstrapService);

        // Both verifications are needed, one per mocking API, to check the once() counts recorded
        // above.
        PowerMock.verifyAll();
        verify(eciClientPropertyReader, eciSqlQueryFacade);
    }

    // Builds one adapter's sections. The adapter section carries a four-segment slash-separated
    // coordinate plus the given type and id, for example "yardcrane" and "yardcrane1". The JMS
    // section carries one fixed key/value pair.
    protected Map<String, Map<String, String>> getEciMockAdapterProperties(String inAdapterType, String inAdapterId){
        Map<String, String> adapterProperties = new HashMap<>();
        adapterProperties.put(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty(), "OPR1/CPX11/FCY111/YRD1111");
        adapterProperties.put(EciClientProperties.ECI_ACTIVE_ADAPTER_TYPE.getProperty(), inAdapterType);
        adapterProperties.put(EciClientProperties.ECI_ACTIVE_ADAPTER_NAME.getProperty(), inAdapterId);

        Map<String, Map<String, String>> properties = new HashMap<>();
        properties.put("jms.properties", Collections.singletonMap("first-key", "first-value"));
        properties.put("adapter.properties", adapterProperties);

        return properties;
    }

}
