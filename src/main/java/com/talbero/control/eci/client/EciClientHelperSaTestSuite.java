/*
 * Tests EciClientHelper.getEciUserContext against mocks for the property reader, system user
 * context provider, business facade supplier and message collector supplier. In the success path,
 * the facade's scope lookup reports no errors, the helper sets business coordinates, and it
 * returns the scoped system context from the provider. In the error path, the collector reports an
 * error and the helper must throw BizFailure carrying the collector's loggable text. Each test
 * builds its own EasyMockSupport, so replayAll and verifyAll cover only the mocks created through
 * that instance.
 */
package com.talbero.control.eci.client;

import com.talbero.argo.portal.ArgoBizFacadeSupplier;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.control.eci.client.api.IEciClientHelper;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.impl.EciClientHelper;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.IUserContextProvider;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorSupplier;
import com.talbero.framework.util.scope.ScopeCoordinates;

import org.easymock.EasyMockSupport;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;

public class EciClientHelperSaTestSuite extends EasyMockSupport{

    /**
     * Reset to none for every test. The failure test arms it only just before the call under test,
     * so an exception during setup is not mistaken for the expected one.
     */
    @Rule
    public ExpectedException _expectedException = ExpectedException.none();

    @Test
    public void testGetEciUserContext(){
        EasyMockSupport easyMockSupport = new EasyMockSupport();
        IEciClientPropertyReader eciClientPropertyReader = easyMockSupport.createMock(IEciClientPropertyReader.class);
        // Matches only the empty string, which is the value passed to getEciUserContext below.
        expect(eciClientPropertyReader.getEciCoordinates("")).andReturn("opr/cpx/fty/yrd").anyTimes();

        MessageCollector messageCollector = easyMockSupport.createMock(MessageCollector.class);
        // false sends the helper down the path that goes on to set coordinates and fetch the
        // scoped context.
        expect(messageCollector.hasError()).andReturn(false).once();

        ScopeCoordinates scopeCoordinates = easyMockSupport.createMock(ScopeCoordinates.class);
        // Records the void setter. expectLastCall().once() then demands exactly one call with any
        // String array.
        scopeCoordinates.setBusinessCoords(anyObject(String[].class));
        expectLastCall().once();

        IArgoBizFacade argoBizFacade = easyMockSupport.createMock(IArgoBizFacade.class);
        // Four string matchers; the coordinate string above has four slash-separated segments.
        expect(argoBizFacade.getScopeCoordinates(anyObject(UserContext.class), anyObject(MessageCollector.class), anyString(),
                anyString(), anyString(), anyString())).andReturn(scopeCoordinates).once();

        UserContext userContext = easyMockSupport.createMock(UserContext.class);
        IUserContextProvider userContextProvider = easyMockSupport.createMock(IUserContextProvider.class);
        // The no-argument overload returns the unscoped system context, and it must be requested
        // exactly once.
        expect(userContextProvider.getSystemUserContext()).andReturn(userContext).once();

        UserContext expectedContext = easyMockSupport.createMock(UserContext.class);
        // The scoped overload returns the object the assertion below compares against.
        expect(userContextProvider.getSystemUserContext(anyObject(ScopeCoordinates.class))).andReturn(expectedContext).once();

        MessageCollectorSupplier messageCollectorSupplier = easyMockSupport.createMock(MessageCollectorSupplier.class);
        expect(messageCollectorSupplier.get()).andReturn(messageCollector).anyTimes();

        ArgoBizFacadeSupplier argoBizFacadeSupplier = easyMockSupport.createMock(ArgoBizFacadeSupplier.class);
        expect(argoBizFacadeSupplier.get()).andReturn(argoBizFacade).anyTimes();

        easyMockSupport.replayAll();

        IEciClientHelper eciClientHelper = new EciClientHelper(eciClientPropertyReader,
                userContextProvider, argoBizFacadeSupplier, messageCollectorSupplier);

        UserContext resultingContext = eciClientHelper.getEciUserContext("");
        Assert.assertEquals(expectedContext, resultingContext);

        easyMockSupport.verifyAll();

    }

    @Test
    public void testGetEciUserContextWithException() {
        EasyMockSupport easyMockSupport = new EasyMockSupport();
        IEciClientPropertyReader eciClientPropertyReader = easyMockSupport.createMock(IEciClientPropertyReader.class);
        // Unlike the success test, this requires exactly one coordinate lookup with any key.
        expect(eciClientPropertyReader.getEciCoordinates(anyString())).andReturn("opr/cpx/fty/yrd").once();

        MessageCollector messageCollector = easyMockSupport.createMock(MessageCollector.class);
        // true drives the error branch. The loggable string recorded next is also the message the
        // exception rule expects.
        expect(messageCollector.hasError()).andReturn(true).once();
        String expectedErrorMessage = "Exception getting user scope coordinate";
        expect(messageCollector.toLoggableString(anyObject(UserContext.class))).andReturn(expectedErrorMessage).once();

        MessageCollectorSupplier messageCollectorSupplier = easyMockSupport.createMock(MessageCollectorSupplier.class);
        expect(messageCollectorSupplier.get()).andReturn(messageCollector).anyTimes();

        // No calls are recorded on this mock, so after replayAll any method invoked on it fails
        // the test.
        ScopeCoordinates scopeCoordinates = easyMockSupport.createMock(ScopeCoordinates.class);

        IArgoBizFacade argoBizFacade = easyMockSupport.createMock(IArgoBizFacade.class);
        expect(argoBizFacade.getScopeCoordinates(anyObject(UserContext.class), anyObject(MessageCollector.class), anyString(),
                anyString(), anyString(), anyString())).andReturn(scopeCoordinates).once();

        ArgoBizFacadeSupplier argoBizFacadeSupplier = easyMockSupport.createMock(ArgoBizFacadeSupplier.class);
        expect(argoBizFacadeSupplier.get()).andReturn(argoBizFacade).anyTimes();

        UserContext userContext = easyMockSupport.createMock(UserContext.class);
        IUserContextProvider userContextProvider = easyMockSupport.createMock(IUserContextProvider.class);
        // The scoped getSystemUserContext overload is not recorded, so reaching it after the error
        // would fail as an unexpected call.
        expect(userContextProvider.getSystemUserContext()).andReturn(userContext).once();

        easyMockSupport.replayAll();

        IEciClientHelper eciClientHelper = new EciClientHelper(eciClientPropertyReader,
                userContextProvider, argoBizFacadeSupplier, messageCollectorSupplier);

        _expectedException.expect(BizFailure.class);
        _expectedException.expectMessage(expectedErrorMessage);

        // Expected to throw BizFailure, so the test ends here once the rule matches type and
        // message.
        eciClientHelper.getEciUserContext("");

        easyMockSupport.verifyAll();
    }
}
