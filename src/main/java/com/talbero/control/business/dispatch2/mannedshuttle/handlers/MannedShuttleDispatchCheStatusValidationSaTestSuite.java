/*
 * Exercises the three outcomes of CheStatusValidation: no CHE found, a CHE without an id, and a
 * valid CHE whose id is stored on the request. Each test wires a real BasicDispatchRequest inside
 * a BasicDispatchContext with no handlers, and replaces the entity lookup with an EasyMock
 * N4Resolver. It runs process once and then verifies the mocks, so any missing or extra call fails
 * the test.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.framework.util.resolver.N4Resolver;

import java.io.Serializable;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the {@code CheStatusValidation} class.
 */
public class MannedShuttleDispatchCheStatusValidationSaTestSuite {

    @Test
    public void testCheNullValidation() {
        CheStatusValidation handler = new CheStatusValidation();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext( request, ImmutableList.of());
        N4Resolver resolver = EasyMock.createMock( N4Resolver.class );

        handler.setN4Resolver( resolver );
        handler.setDispatchContext( context );
        // The matcher accepts any entity class and key, so the gkey left unset on the request
        // doesn't matter. Returning null drives the not-found branch.
        EasyMock.expect( resolver.getEntity( (Class) EasyMock.anyObject(), (Serializable) EasyMock.anyObject()) ).andReturn( null ).once();
        EasyMock.replay( resolver );

        handler.process();

        // The handler records the failure on the context, yet the assertion reads the request,
        // relying on the context passing the failure message to the request it wraps. Only the
        // prefix is checked, because the gkey printed after it is whatever the empty request
        // returns.
        Assert.assertTrue( request.getFailureMessage().toString().contains( "Could not find Che for gkey " ) );

        EasyMock.verify( resolver );
    }

    @Test
    public void testCheIdNullValidation() {
        CheStatusValidation handler = new CheStatusValidation();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext( request, ImmutableList.of());
        N4Resolver resolver = EasyMock.createMock( N4Resolver.class );
        Che che = EasyMock.createMock( Che.class );

        handler.setN4Resolver( resolver );
        handler.setDispatchContext( context );
        EasyMock.expect( resolver.getEntity( (Class) EasyMock.anyObject(), (Serializable) EasyMock.anyObject()) ).andReturn( che ).once();
        // A null id from an existing CHE takes the second failure branch, after the lookup itself
        // succeeded.
        EasyMock.expect( che.getCheId()).andReturn( null ).once();
        EasyMock.replay( resolver, che );

        handler.process();

        Assert.assertTrue( request.getFailureMessage().toString().contains( "Null Che id for gkey " ) );

        EasyMock.verify( resolver, che );
    }


    @Test
    public void testValidChe() {
        CheStatusValidation handler = new CheStatusValidation();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext( request, ImmutableList.of());
        N4Resolver resolver = EasyMock.createMock( N4Resolver.class );
        Che che = EasyMock.createMock( Che.class );
        Long cheId = 1L;

        handler.setN4Resolver( resolver );
        handler.setDispatchContext( context );
        EasyMock.expect( resolver.getEntity( (Class) EasyMock.anyObject(), (Serializable) EasyMock.anyObject()) ).andReturn( che ).once();
        EasyMock.expect( che.getCheId()).andReturn( cheId ).once();
        EasyMock.replay( resolver, che );

        handler.process();

        // On success nothing is failed, and the id 1 returned by the mock must come back from the
        // request under REQUEST_CHE_ID.
        Assert.assertEquals( request.getValue( MannedShuttleDispatchKeys.REQUEST_CHE_ID ), cheId );

        EasyMock.verify( resolver, che );
    }
}
