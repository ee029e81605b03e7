/*
 * Unit tests drive WiStatusValidation.process through each way it can fail and through one
 * success, using EasyMock. Each test builds a fresh validation and wires a dispatch context and an
 * N4Resolver mock into it. It then records the calls the validation is expected to make, switches
 * the mocks to replay and runs process. Finally it checks either the failure message left on the
 * request or the resources stored in the context. Verification at the end fails a test if any
 * recorded call did not happen.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class MannedShuttleDispatchWiStatusValidationSaTestSuite {


/**
     * Test class WiStatusValidation where wi gkey is null
     */
    @Test

    public void testWiGkeyNullValidation(){
        WiStatusValidation statusValidation = new WiStatusValidation();

        // Only getWiGkey is mocked on this BasicDispatchRequest, so getFailureMessage and the
        // other methods keep their real behaviour and the assertion can read what process wrote.
        IDispatchRequest request = createMockBuilder(BasicDispatchRequest.class).addMockedMethod("getWiGkey"). createMock();
        // The context wraps this same request, so whatever failure process records is read back
        // from the request below.
        IDispatchContext dispatchContext = new BasicDispatchContext(request, ImmutableList.of());

        N4Resolver resolver = createMock(N4Resolver.class);

        statusValidation.setN4Resolver(resolver);
        statusValidation.setDispatchContext(dispatchContext);

        // once() makes verify fail unless process reads the gkey exactly one time.
        expect(request.getWiGkey()).andReturn(null).once();

        // Expectations must be recorded before replay; after it, calls on the request are checked
        // against them.
        replay(request);
        statusValidation.process();
        // Only a substring of the failure message is matched, so other text in the message does
        // not break the test.
        Assert.assertTrue(request.getFailureMessage().toString().contains("manned shuttle WI gkey is null"));
        verify(request);
    }

/**
     * Test class WiStatusValidation where wi is null
     */
    @Test

    public void testWiNullValidation(){
        WiStatusValidation statusValidation = new WiStatusValidation();

        IDispatchRequest request = createMockBuilder(BasicDispatchRequest.class).addMockedMethod("getWiGkey"). createMock();
        IDispatchContext dispatchContext = new BasicDispatchContext(request, ImmutableList.of());

        N4Resolver resolver = createMock(N4Resolver.class);

        statusValidation.setN4Resolver(resolver);
        statusValidation.setDispatchContext(dispatchContext);

        expect(request.getWiGkey()).andReturn(1L).once();
        // Any entity class and key are accepted; returning null simulates a WI absent from the
        // database for gkey 1.
        expect(resolver.getEntity(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(null).once();


        replay(resolver, request);
        statusValidation.process();
        // The match stops at "gkey: ", so whatever follows it in the message is not checked.
        Assert.assertTrue(request.getFailureMessage().toString().contains("WI not found in database, gkey: "));
        verify(resolver, request);
    }

/**
     * Test class WiStatusValidation where wi pkey is null
     */
    @Test

    public void testWiPkeyNullValidation(){
        WiStatusValidation statusValidation = new WiStatusValidation();

        IDispatchRequest request = createMockBuilder(BasicDispatchRequest.class).addMockedMethod("getWiGkey"). createMock();
        IDispatchContext dispatchContext = new BasicDispatchContext(request, ImmutableList.of());

        N4Resolver resolver = createMock(N4Resolver.class);
        WorkInstruction wi = createMock(WorkInstruction.class);

        statusValidation.setN4Resolver(resolver);
        statusValidation.setDispatchContext(dispatchContext);

        expect(request.getWiGkey()).andReturn(1L).once();
        expect(resolver.getEntity(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(wi).once();
        // The resolver now returns a WI mock, and its null pkey is the next condition expected to
        // fail.
        expect(wi.getWiPkey()).andReturn(null).once();

        replay(resolver, request, wi);
        statusValidation.process();
        Assert.assertTrue(request.getFailureMessage().toString().contains("WI missing pkey, gkey: "));
        verify(resolver, request, wi);
    }

/**
     * Test class WiStatusValidation where wi xps object version is null
     */
    @Test

    public void testWiXpsObjectVersionNullValidation(){
        WiStatusValidation statusValidation = new WiStatusValidation();

        IDispatchRequest request = createMockBuilder(BasicDispatchRequest.class).addMockedMethod("getWiGkey"). createMock();
        IDispatchContext dispatchContext = new BasicDispatchContext(request, ImmutableList.of());

        N4Resolver resolver = createMock(N4Resolver.class);
        WorkInstruction wi = createMock(WorkInstruction.class);

        statusValidation.setN4Resolver(resolver);
        statusValidation.setDispatchContext(dispatchContext);

        expect(request.getWiGkey()).andReturn(1L).once();
        expect(resolver.getEntity(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(wi).once();
        expect(wi.getWiPkey()).andReturn(2L).once();
        // A pkey of 2 passes the previous check, leaving the null xps object version as the
        // failure under test.
        expect(wi.getWiXpsObjectVersion()).andReturn(null).once();

        replay(resolver, request, wi);
        statusValidation.process();
        Assert.assertTrue(request.getFailureMessage().toString().contains("WI missing xps object version, gkey: "));
        verify(resolver, request, wi);
    }

/**
     * Test class WiStatusValidation is success
     */
    @Test

    public void testValidWiStatus(){
        WiStatusValidation statusValidation = new WiStatusValidation();

        // A real request is used here instead of a partial mock, so the gkey is set directly and
        // the request needs no replay or verify.
        BasicDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext dispatchContext = new BasicDispatchContext(request, ImmutableList.of());

        N4Resolver resolver = createMock(N4Resolver.class);
        WorkInstruction wi = createMock(WorkInstruction.class);
        UnitFacilityVisit ufv = createMock(UnitFacilityVisit.class);

        request.setWiGkey(1L);
        statusValidation.setN4Resolver(resolver);
        statusValidation.setDispatchContext(dispatchContext);

        expect(resolver.getEntity(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(wi).once();
        expect(wi.getWiPkey()).andReturn(2L).once();
        expect(wi.getWiXpsObjectVersion()).andReturn(3L).once();
        // These expectations describe a WI with a pkey, a version, a yard visit and a vessel-load
        // move kind; verify requires process to read each one, including getWiUfv, exactly once.
        expect(wi.getWiUyv()).andReturn(createMock(UnitYardVisit.class)).once();
        expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
        expect(wi.getWiUfv()).andReturn(ufv).once();

        replay(resolver, wi);
        statusValidation.process();

        // On success the loaded WI and its facility visit must be in the context under these keys,
        // where handlers such as TransferZoneDeckingHandler read the WI back.
        Assert.assertEquals(dispatchContext.findResource(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION), wi);
        Assert.assertEquals(dispatchContext.findResource(MannedShuttleDispatchKeys.CONTEXT_WI_UFV), ufv);
        verify(resolver, wi);
    }

}
