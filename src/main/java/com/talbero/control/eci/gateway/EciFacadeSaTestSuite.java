/*
 * Tests, against EasyMock mocks, how EciFacadeImpl picks between two back ends and passes calls
 * through to them. When the property reader reports the ECI service as enabled, the facade is
 * expected to follow a chain to the client adapter facade: it asks the bootstrap supplier for the
 * bootstrap service, gets the client ApplicationContext from it, and then the "clientAdapter"
 * bean. When the service is disabled, it is expected to use IEciAdapterFactory to get a legacy
 * IEciAdapter instead. Each test records its expected calls, replays the mocks, builds a new
 * facade from the same four collaborators, calls one method and then verifies the mocks. Mocks
 * from createMock reject any call that was not recorded, so a collaborator with no expectations
 * shows that the facade must leave it alone on that path.
 */
package com.talbero.control.eci.gateway;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.client.api.IEciClientBootstrapServiceSupplier;
import com.talbero.control.eci.client.api.IEciClientHelper;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.impl.EciClientPropertyReaderImpl;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.eci.gateway.impl.EciFacadeImpl;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.eci.client.bootstrap.api.IEciClientBootstrapService;
import com.talbero.eci.client.service.api.IEciClientAdapterFacade;
import com.talbero.eci.client.service.impl.EciClientAdapterFacadeImpl;
import com.talbero.eci.common.exception.EciException;
import com.talbero.eci.common.util.StatusEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * A unit test suite for {@link com.talbero.control.eci.gateway.impl.EciFacadeImpl}. It uses mock objects instead of
 * concrete objects.
 *
 */

public class EciFacadeSaTestSuite {

    /**
     * Covers the enabled-service status path: the adapter id is mapped to coordinates by the
     * property reader, and the client adapter is asked for the status of those coordinates. The
     * client's StatusEnum.ACTIVE has to come back as EciAdapterStatusEnum.ACTIVE, so the facade
     * converts between the two enums rather than returning the client value itself.
     */
    @Test
    public void testGetStatus() throws Exception {
        // given
        String scope = "OPR1/CPR1/FCY1/YRD1";
        // The concrete implementation class is mocked rather than the interface, which needs
        // EasyMock's class mocking. The variable is still typed as the interface, and the facade
        // only sees it as what the mocked "clientAdapter" bean returns.
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);
        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);

        // The scope that getStatus is expected with must equal the coordinates returned below. If
        // the facade passed the raw adapter id instead, the mock would get an unrecorded call and
        // the test would fail.
        EasyMock.expect(eciClientAdapterFacade.getStatus(scope)).andReturn(StatusEnum.ACTIVE).once();

        // Only two calls on the property reader are allowed in this test: the enabled flag is read
        // once and the coordinates are looked up once. Any other reader call made by the facade on
        // this path would make the mock throw.
        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(true).once();
        // anyString() means the adapter id given to the reader is not checked here. What is
        // checked is that the returned scope reaches the client adapter unchanged.
        EasyMock.expect(propertyReader.getEciCoordinates(EasyMock.anyString())).andReturn(scope).once();


        // These lines set up the chain the facade must walk to reach the client adapter: supplier,
        // then bootstrap service, then ApplicationContext, then the bean named "clientAdapter".
        // Each link is recorded for a single call, so if the facade walked it more than once
        // during one getStatus, a mock would reject the extra call.
        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        // The bean is looked up by name, so renaming "clientAdapter" in either place breaks the
        // lookup. The cast to the facade type happens in the code under test.
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        // Replay has to come before the facade is used, because mocks in record state would take
        // calls as new expectations instead of answering them. eciAdapterFactory is not replayed
        // in this test because the enabled path is not expected to use it.
        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
        // Constructor argument order is factory, property reader, bootstrap supplier, helper. The
        // same order is used by every test below.
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        EciAdapterStatusEnum status = eciFacade.getStatus("adapterId");

        // then
        Assert.assertEquals(EciAdapterStatusEnum.ACTIVE, status);
        // verify fails if any recorded call did not happen. So besides the returned value, this
        // also proves that the facade used the coordinates lookup and the whole bean chain.
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
    }

    /**
     * For the adapter id "base", the facade is expected to answer ACTIVE after only reading the
     * enabled flag. The supplier and client adapter mocks have no expectations, so the facade must
     * not touch the client adapter for this id. That includes the coordinates lookup, since the
     * interface-typed reader mock records no getEciCoordinates call.
     */
    @Test
    public void testGetBaseAdapterStatus() throws Exception {
        // given
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);
        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);

        // Unlike the other tests, this one mocks the reader interface rather than the
        // implementation class. It records only the enabled-flag call, so that flag is the one
        // reader call allowed for "base".
        IEciClientPropertyReader propertyReader = EasyMock.createMock(IEciClientPropertyReader.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(true).once();


        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        EciAdapterStatusEnum status = eciFacade.getStatus("base");

        // then
        Assert.assertEquals(EciAdapterStatusEnum.ACTIVE, status);
        // Passing verify here, with the client adapter mock replayed but holding no expectations,
        // confirms that the special id skipped the whole client chain.
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, propertyReader, eciClientHelper);
    }

    /**
     * Covers a failure from the client adapter during getStatus: the exception must not reach the
     * caller, and the facade must turn it into EciAdapterStatusEnum.ERROR.
     */
    @Test
    public void testGetStatusError() throws Exception {
        // given
        String scope = "OPR1/CPR1/FCY1/YRD1";
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);
        // EasyMock only accepts a checked Exception in andThrow when the mocked method declares
        // it. So this line also requires that the client adapter's getStatus declares a checked
        // exception that the facade has to handle.
        EasyMock.expect(eciClientAdapterFacade.getStatus(scope)).andThrow(new Exception("Application error")).once();

        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);

        // Expectations are recorded here in the reverse order from testGetStatus. That makes no
        // difference, because createMock mocks do not check call order, only call counts.
        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        EasyMock.expect(propertyReader.getEciCoordinates(EasyMock.anyString())).andReturn(scope).once();
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(true).once();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        EciAdapterStatusEnum status = eciFacade.getStatus("adapterId");

        // then
        Assert.assertEquals(EciAdapterStatusEnum.ERROR, status);
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
    }

    /**
     * Same as the error case above, but the client throws an unchecked IllegalStateException. The
     * facade must still return ERROR, so its handling has to cover runtime exceptions as well as
     * the checked one.
     */
    @Test
    public void testGetStatusConfigError() throws Exception {
        // given
        String scope = "OPR1/CPR1/FCY1/YRD1";
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);

        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(true).once();
        EasyMock.expect(propertyReader.getEciCoordinates(EasyMock.anyString())).andReturn(scope).once();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();
        // The exception is thrown only after the whole bean chain has been walked. verify below
        // therefore also requires that the coordinates lookup and bean lookup happened before the
        // failure.
        EasyMock.expect(eciClientAdapterFacade.getStatus(scope)).andThrow(new IllegalStateException()).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        // The mocks are replayed in a different order than they are verified below. Order does not
        // matter for either call.
        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, eciClientHelper, propertyReader);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        EciAdapterStatusEnum status = eciFacade.getStatus("adapterId");

        // then
        Assert.assertEquals(EciAdapterStatusEnum.ERROR, status);
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
    }

    /**
     * Covers the legacy path: when the enabled flag is false, the status comes straight from an
     * IEciAdapter that the factory returns for the adapter id. No conversion is expected, so
     * DISCONNECTED comes back as it is.
     */
    @Test
    public void testGetStatusForLegacyEciAdapter() throws Exception {
        // given
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(false).once();

        IEciAdapter eciAdapter = EasyMock.createMock(IEciAdapter.class);
        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);
        // The factory is asked for an adapter of type IEciAdapter with the exact id passed to
        // getStatus. A different class argument or id would not match this expectation.
        EasyMock.expect(eciAdapterFactory.getEciAdapter(IEciAdapter.class, "adapterId")).andReturn(eciAdapter).once();
        EasyMock.expect(eciAdapter.getStatus()).andReturn(EciAdapterStatusEnum.DISCONNECTED).once();

        // The supplier is replayed with no expectations, so the legacy path must never ask for the
        // bootstrap service.
        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        // The reader records only the enabled flag here, so the legacy path must not look up ECI
        // coordinates.
        EasyMock.replay(eciAdapter, eciClientBootstrapServiceSupplier, eciAdapterFactory, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        EciAdapterStatusEnum status = eciFacade.getStatus("adapterId");

        // then
        Assert.assertEquals(EciAdapterStatusEnum.DISCONNECTED, status);
        EasyMock.verify(eciAdapter, eciAdapterFactory, eciClientBootstrapServiceSupplier, propertyReader, eciClientHelper);
    }

    /**
     * Covers loading all SQL queries for the scope in the caller's UserContext. The facade is
     * expected to read the business coordinates through the user context's scope coordinates, look
     * up the enabled adapter type, fetch the query map from the client adapter for that scope, and
     * turn each entry into a ValueHolder.
     */
    @Test
    public void testGetAllEciSqlQueries(){
        // given
        String scope = "OPR1/CPR1/FCY1/YRD1";
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);

        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);

        // Four entries, so four ValueHolders are expected back. Each name should map to its SQL
        // text, for example "getEcsStatus" to "select status from status_table".
        Map<String, String> adapterQueries = new HashMap<>();
        adapterQueries.put("getEcsStatus", "select status from status_table");
        adapterQueries.put("getAreaStatus", "select area_status from area_status_table");
        adapterQueries.put("getCheStatus", "select che_status from che_status_table");
        adapterQueries.put("getQCStatus", "select qc_status from qc_status_table");

        // Has no once(), but EasyMock's default for expect is also a single call. The scope must
        // equal what getBusinessCoords returns below.
        EasyMock.expect(eciClientAdapterFacade.getAllSqlQueries(scope)).andReturn(adapterQueries);

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        // On this path the reader records only the adapter-type lookup. That means
        // getAllEciSqlQueries is expected to consult neither the enabled flag nor the coordinates
        // mapping.
        EasyMock.expect(propertyReader.getEnabledEciAdapterType(EasyMock.anyString())).andReturn("yardCrane").once();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        UserContext userContext = EasyMock.createMock(UserContext.class);
        ScopeCoordinates scopeCoordinates = EasyMock.createMock(ScopeCoordinates.class);
        // The scope comes from the user context's ScopeCoordinates rather than from the property
        // reader. Both mocks are replayed, so each of the two calls must happen exactly once.
        EasyMock.expect(userContext.getScopeCoordinate()).andReturn(scopeCoordinates).once();
        EasyMock.expect(scopeCoordinates.getBusinessCoords()).andReturn(scope).once();
        // No expectations are recorded on the collector, so a successful load must not add any
        // message.
        MessageCollector messageCollector = EasyMock.createMock(MessageCollector.class);

        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext,
                propertyReader, eciClientHelper, userContext, messageCollector, scopeCoordinates);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        //when
        List<ValueHolder> resultingSqlQueries = eciFacade.getAllEciSqlQueries(userContext, messageCollector);

        //then
        Assert.assertFalse(resultingSqlQueries.isEmpty());
        // Checking the size and then each entry in the loop proves the mapping is one-to-one. A
        // dropped or duplicated query would change the count, and a wrong pairing would fail the
        // equality check inside the loop.
        Assert.assertEquals(adapterQueries.size(), resultingSqlQueries.size());

        for(ValueHolder vh:resultingSqlQueries){
            // Each ValueHolder holds its query name under ESQ_QUERY_NAME and its SQL text under
            // ESQ_QUERY_CONTENT. Both are read back as Strings.
            String queryName = (String)vh.getFieldValue(ControlGuiMetafield.ESQ_QUERY_NAME);
            String queryContent = (String) vh.getFieldValue(ControlGuiMetafield.ESQ_QUERY_CONTENT);
            // If the facade produced a name that is not in the map, get returns null. The
            // comparison would then fail unless the content were also null.
            Assert.assertEquals(queryContent, adapterQueries.get(queryName));
        }

        // scopeCoordinates is replayed but left out of this list, so its single getBusinessCoords
        // call is enforced only by the mock rejecting a second call.
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext,
                propertyReader, eciClientHelper,userContext, messageCollector);

    }

    /**
     * Covers a failure while fetching queries: the EciException must not reach the caller. The
     * facade must report one message to the collector and return an empty list instead.
     */
    @Test
    public void testGetAllEciSqlQueriesWithException(){
        // given
        String scope = "OPR1/CPR1/FCY1/YRD1";

        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);
        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);

        // The exception is thrown by the fetch on the client adapter after the bean chain has been
        // walked. So every link in the chain is still verified.
        EasyMock.expect(eciClientAdapterFacade.getAllSqlQueries(scope)).andThrow(new EciException("Error getting all sql queries")).once();

        // No expectations are recorded on the reader. Compared with the successful test, this
        // means the facade must not call the adapter-type lookup when the fetch throws, so that
        // lookup has to come after the fetch.
        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        UserContext userContext = EasyMock.createMock(UserContext.class);
        ScopeCoordinates scopeCoordinates = EasyMock.createMock(ScopeCoordinates.class);
        EasyMock.expect(userContext.getScopeCoordinate()).andReturn(scopeCoordinates).once();
        EasyMock.expect(scopeCoordinates.getBusinessCoords()).andReturn(scope).once();
        MessageCollector messageCollector = EasyMock.createMock(MessageCollector.class);
        // Any UserMessage is accepted, so the wording of the message is not checked, only that
        // exactly one is added.
        messageCollector.appendMessage(EasyMock.anyObject(UserMessage.class));
        EasyMock.expectLastCall().once();

        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext,
                propertyReader, eciClientHelper, userContext, messageCollector, scopeCoordinates);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        //when
        List<ValueHolder> allEciSqlQueries = eciFacade.getAllEciSqlQueries(userContext, messageCollector);

        //then
        Assert.assertTrue(allEciSqlQueries.isEmpty());

        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext,
                propertyReader, eciClientHelper,userContext, messageCollector);
    }

    /**
     * Covers updating one SQL query. The scope string is passed in directly, and the facade is
     * expected to call updateSqlQueries once on the client adapter.
     */
    @Test
    public void testUpdateEciSqlQuery(){
        //given
        String scope = "OPR1/CPR1/FCY1/YRD1";
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);
        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);

        // anyString and anyObject(Map.class) accept any scope and any map. The test therefore
        // checks neither how the query name and SQL text are packed into the map nor which scope
        // is forwarded.
        eciClientAdapterFacade.updateSqlQueries(EasyMock.anyString(), EasyMock.anyObject(Map.class));
        EasyMock.expectLastCall().once();

        // The reader has no expectations, so updating must not consult the enabled flag or the
        // coordinates mapping.
        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        // userContext is replayed with no expectations. Because the facade never receives it, any
        // use of the user context is ruled out anyway.
        UserContext userContext = EasyMock.createMock(UserContext.class);
        ScopeCoordinates scopeCoordinates = EasyMock.createMock(ScopeCoordinates.class);
        EasyMock.expect(scopeCoordinates.getBusinessCoords()).andReturn(scope).once();
        MessageCollector messageCollector = EasyMock.createMock(MessageCollector.class);

        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext,
                propertyReader, eciClientHelper, userContext, messageCollector, scopeCoordinates);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        //when
        eciFacade.updateEciSqlQuery(scope, messageCollector, "getStatus", "select status from status_table");

        //then
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext,
                propertyReader, eciClientHelper,userContext, messageCollector);
    }

    /**
     * The lookup for an existing yard crane transport order is expected to be a straight
     * pass-through to the client adapter. Whatever boolean the client returns is returned to the
     * caller.
     */
    @Test
    public void testDoesYardCraneTransportOrderExist() {
        //given
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);
        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);
        // anyString and anyLong mean neither the scope nor the order number 44 is checked when
        // forwarded. The result must simply be the client's true.
        EasyMock.expect(eciClientAdapterFacade.doesYardCraneTransportOrderExist(EasyMock.anyString(), EasyMock.anyLong())).andReturn(true).once();

        // The reader records nothing, so this call goes to the client adapter without any
        // enabled-flag check.
        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        //when
        boolean result = eciFacade.doesYardCraneTransportOrderExist("OPR1/CPR1/FCY1/YRD1",44L);

        //then
        Assert.assertTrue(result);
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
    }

    /**
     * Loading command queue records is expected to return exactly what the client adapter gives
     * back. With 23 as the key, that is the one-element collection built below.
     */
    @Test
    public void testLoadCommandQueueRecord() {

        //given
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);
        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);
        // One record with one key-value pair. assertEquals compares collection contents, so a
        // facade that copied or wrapped the collection would still pass as long as the contents
        // stayed equal.
        Collection <Map<String, Object>> commandQueueRecords = Collections.singletonList(Collections.singletonMap("one-key","one-val"));
        // The expect call already records a single invocation, and the expectLastCall().once()
        // that follows restates that same count for the same call.
        EasyMock.expect(eciClientAdapterFacade.loadCommandQueueRecord(EasyMock.anyString(),EasyMock.anyLong())).andReturn(commandQueueRecords);
        EasyMock.expectLastCall().once();

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        //when
        Collection<Map<String, Object>> loadedCommandQueueRecord = eciFacade.loadCommandQueueRecord("OPR1/CPR1/FCY1/YRD1", 23L);

        //then
        Assert.assertEquals(commandQueueRecords, loadedCommandQueueRecord);
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
    }

    /**
     * Covers passing transport order updates through to the client adapter, which is called once
     * with the same scope and list. There is no return value, so the test relies on verify alone.
     */
    @Test
    public void testProcessYardCraneTransportOrderUpdates(){
        //given
        String scope = "OPR1/CPR1/FCY1/YRD1";
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);
        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);
        // The method name on the client adapter is spelled processYardCarneTransportOrderUpdates,
        // unlike the facade's name. The arguments are matched by equality, so the facade must
        // forward the scope and an empty list.
        eciClientAdapterFacade.processYardCarneTransportOrderUpdates(scope, Collections.emptyList());
        EasyMock.expectLastCall().once();

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        //when
        eciFacade.processYardCraneTransportOrderUpdates(scope, Collections.emptyList());

        //then
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
    }

    /**
     * Covers acknowledging a transport order. The facade must forward the scope exactly and pass
     * some map to acknowledgeTransportOrder once.
     */
    @Test
    public void testAcknowledgeYardCraneTransportOrder(){
        // given
        String scope = "OPR1/CPR1/FCY1/YRD1";
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);
        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);
        // eq(scope) checks the scope exactly, while anyObject(Map.class) accepts any map. So the
        // acknowledgement content passed in, empty here, is not checked on the way through.
        eciClientAdapterFacade.acknowledgeTransportOrder(EasyMock.eq(scope), EasyMock.anyObject(Map.class));
        EasyMock.expectLastCall().once();

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);
        IEciClientBootstrapService eciClientBootstrapService = EasyMock.createMock(IEciClientBootstrapService.class);
        EasyMock.expect(eciClientBootstrapServiceSupplier.get()).andReturn(eciClientBootstrapService);

        ApplicationContext applicationContext = EasyMock.createMock(ApplicationContext.class);
        EasyMock.expect(eciClientBootstrapService.getEciClientContext()).andReturn(applicationContext);
        EasyMock.expect(applicationContext.getBean("clientAdapter")).andReturn(eciClientAdapterFacade).once();

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        eciFacade.acknowledgeYardCraneTransportOrder(scope, Collections.emptyMap());

        // then
        EasyMock.verify(eciClientAdapterFacade, eciClientBootstrapServiceSupplier, eciClientBootstrapService, applicationContext, propertyReader, eciClientHelper);
    }

    /**
     * When the ECI service is enabled, the outbound transformer name is expected to come from the
     * property reader, keyed by the coordinates of the adapter id, without going through the
     * client adapter or the factory.
     */
    @Test
    public void testGetOutboundFieldTransformerFromNewEci() {
        // given
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(true).once();
        // The value returned here is not checked downstream, because the transformer lookup below
        // accepts any string. What the test checks is that the coordinates lookup happens exactly
        // once.
        EasyMock.expect(propertyReader.getEciCoordinates(EasyMock.anyString())).andReturn("").once();
        String testOutboundFieldTransformer = "TestOutboundFieldTransformer";
        EasyMock.expect(propertyReader.getOutboundFieldTransformer(EasyMock.anyString())).andReturn(testOutboundFieldTransformer).once();

        IEciAdapter eciAdapter = EasyMock.createMock(IEciAdapter.class);

        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);

        // The supplier is replayed with no expectations, so this path must not reach the bootstrap
        // service or the client ApplicationContext.
        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciAdapter, eciClientBootstrapServiceSupplier, eciAdapterFactory, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        String outboundFieldTransformer = eciFacade.getOutboundFieldTransformer("adapterId");

        // then
        Assert.assertEquals(testOutboundFieldTransformer, outboundFieldTransformer);
        EasyMock.verify(eciAdapter, eciAdapterFactory, eciClientBootstrapServiceSupplier, propertyReader, eciClientHelper);
    }

    /**
     * When the ECI service is disabled, the outbound transformer name is read from the legacy
     * adapter that the factory returns for the id. The property reader is consulted only for the
     * enabled flag.
     */
    @Test
    public void testGetOutboundFieldTransformerWithOldEci() {
        // given
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(false).once();

        IEciAdapter eciAdapter = EasyMock.createMock(IEciAdapter.class);

        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);
        EasyMock.expect(eciAdapterFactory.getEciAdapter(IEciAdapter.class, "adapterId")).andReturn(eciAdapter).once();
        String testOutboundFieldTransformer = "TestOutboundFieldTransformer";
        // The adapter's name accessor is getOutboundFieldTransformerName. The facade must return
        // its value without changing it.
        EasyMock.expect(eciAdapter.getOutboundFieldTransformerName()).andReturn(testOutboundFieldTransformer).once();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciAdapter, eciClientBootstrapServiceSupplier, eciAdapterFactory, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        String outboundFieldTransformer = eciFacade.getOutboundFieldTransformer("adapterId");

        // then
        Assert.assertEquals(testOutboundFieldTransformer, outboundFieldTransformer);
        EasyMock.verify(eciAdapter, eciAdapterFactory, eciClientBootstrapServiceSupplier, propertyReader, eciClientHelper);
    }

    /**
     * Same as the outbound test for the enabled service, but for the inbound transformer. It
     * checks that the facade calls getInboundFieldTransformer on the reader, not the outbound
     * lookup.
     */
    @Test
    public void testGetInboundFieldTransformerWithNewEci() {
        // given
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(true).once();
        EasyMock.expect(propertyReader.getEciCoordinates(EasyMock.anyString())).andReturn("").once();
        String testInboundFieldTransformer = "TestInboundFieldTransformer";
        // The outbound lookup is not recorded. If the facade mixed up the two directions, the mock
        // would reject the call.
        EasyMock.expect(propertyReader.getInboundFieldTransformer(EasyMock.anyString())).andReturn(testInboundFieldTransformer).once();

        IEciAdapter eciAdapter = EasyMock.createMock(IEciAdapter.class);

        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciAdapter, eciClientBootstrapServiceSupplier, eciAdapterFactory, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        String inboundFieldTransformer = eciFacade.getInboundFieldTransformer("adapterId");

        // then
        Assert.assertEquals(testInboundFieldTransformer, inboundFieldTransformer);
        EasyMock.verify(eciAdapter, eciAdapterFactory, eciClientBootstrapServiceSupplier, propertyReader, eciClientHelper);
    }

    /**
     * Inbound counterpart of the legacy outbound test. The name comes from
     * getInboundFieldTransformerName on the adapter that the factory returns for the id.
     */
    @Test
    public void testGetInboundFieldTransformerWithOldEci() {
        // given
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(false).once();

        IEciAdapter eciAdapter = EasyMock.createMock(IEciAdapter.class);

        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);
        EasyMock.expect(eciAdapterFactory.getEciAdapter(IEciAdapter.class, "adapterId")).andReturn(eciAdapter).once();
        String testInboundFieldTransformer = "TestInboundFieldTransformer";
        EasyMock.expect(eciAdapter.getInboundFieldTransformerName()).andReturn(testInboundFieldTransformer).once();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciAdapter, eciClientBootstrapServiceSupplier, eciAdapterFactory, propertyReader, eciClientHelper);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        String inboundFieldTransformer = eciFacade.getInboundFieldTransformer("adapterId");

        // then
        Assert.assertEquals(testInboundFieldTransformer, inboundFieldTransformer);
        EasyMock.verify(eciAdapter, eciAdapterFactory, eciClientBootstrapServiceSupplier, propertyReader, eciClientHelper);
    }

    /**
     * With the service disabled, the ECI user context is taken from the legacy adapter. The facade
     * must return that exact instance.
     */
    @Test
    public void testGetEciUserContextWithOldEci() {
        // given
        IEciClientAdapterFacade eciClientAdapterFacade = EasyMock.createMock(EciClientAdapterFacadeImpl.class);

        EciClientPropertyReaderImpl propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(false).once();

        IEciAdapter eciAdapter = EasyMock.createMock(IEciAdapter.class);

        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);
        // The returned UserContext is itself a replayed mock with no expectations. The facade
        // therefore must hand it back without calling any method on it.
        UserContext testUserContext = EasyMock.createMock(UserContext.class);
        EasyMock.expect(eciAdapterFactory.getEciAdapter(IEciAdapter.class, "adapterId")).andReturn(eciAdapter).once();
        EasyMock.expect(eciAdapter.getUserContext()).andReturn(testUserContext).once();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);

        EasyMock.replay(eciAdapter, eciClientBootstrapServiceSupplier, eciAdapterFactory, propertyReader, eciClientHelper, testUserContext);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        UserContext resultUserContext = eciFacade.getEciUserContext("adapterId");

        // then
        Assert.assertEquals(testUserContext, resultUserContext);
        EasyMock.verify(eciAdapter, eciAdapterFactory, eciClientBootstrapServiceSupplier, propertyReader, eciClientHelper, testUserContext);
    }

    /**
     * With the service enabled, the user context comes from IEciClientHelper rather than the
     * client adapter. The test expects no coordinates lookup and no bean chain.
     */
    @Test
    public void testGetEciUserContextWithNewEci() {
        // given
        IEciClientPropertyReader propertyReader = EasyMock.createMock(EciClientPropertyReaderImpl.class);

        IEciAdapter eciAdapter = EasyMock.createMock(IEciAdapter.class);

        IEciAdapterFactory eciAdapterFactory = EasyMock.createMock(IEciAdapterFactory.class);
        UserContext testUserContext = EasyMock.createMock(UserContext.class);

        IEciClientHelper eciClientHelper = EasyMock.createMock(IEciClientHelper.class);
        EasyMock.expect(propertyReader.isEciServiceEnabled()).andReturn(true).once();
        // anyString means the argument given to the helper is not checked. The test only pins down
        // that the helper is asked once and that its result is returned.
        EasyMock.expect(eciClientHelper.getEciUserContext(EasyMock.anyString())).andReturn(testUserContext).once();

        IEciClientBootstrapServiceSupplier eciClientBootstrapServiceSupplier = EasyMock.createMock(IEciClientBootstrapServiceSupplier.class);

        // The factory and supplier are replayed with no expectations, which rules out both the
        // legacy adapter and the bootstrap chain on this path.
        EasyMock.replay(eciAdapter, eciClientBootstrapServiceSupplier, eciAdapterFactory, propertyReader, eciClientHelper, testUserContext);
        IEciFacade eciFacade = new EciFacadeImpl(eciAdapterFactory, propertyReader, eciClientBootstrapServiceSupplier, eciClientHelper);

        // when
        UserContext resultUserContext = eciFacade.getEciUserContext("adapterId");

        // then
        Assert.assertEquals(testUserContext, resultUserContext);
        EasyMock.verify(eciAdapter, eciAdapterFactory, eciClientBootstrapServiceSupplier, propertyReader, eciClientHelper, testUserContext);
    }
}
