/*
 * Drives TwinWiStatusValidation through four failure cases that share one setup: a fresh handler,
 * a BasicDispatchRequest wrapped by a BasicDispatchContext, and EasyMock mocks for the twin
 * ItvMove and, where a lookup is reached, the N4Resolver and the twin WorkInstruction. Each test
 * puts the twin move and its gkey into the context under MannedShuttleDispatchKeys, replays the
 * mocks, calls process once, and then checks that the request's failure message contains the text
 * for the first field found missing. The cases follow a chain of checks: the move's WI gkey, the
 * resolved WI, its pkey and its XPS object version. Each later case supplies valid values for
 * every earlier check, so only one check can fail.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.google.common.collect.ImmutableList;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class MannedShuttleDispatchTwinWiStatusValidationSaTestSuite {
	
	  /**
	   * A null WI gkey on the twin move must fail the request; no N4Resolver is set, so validation
	   * is expected to end before any WorkInstruction lookup.
	   */
	  @Test
	  public void testNullWiGkey() {
	    TwinWiStatusValidation saHandler = new TwinWiStatusValidation();
	    IDispatchRequest request = new BasicDispatchRequest();
	    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
	    
	    Long twinWiGkey = 1L;

	    ItvMove itvMove = EasyMock.createMock(ItvMove.class);
	     
	    saHandler.setDispatchContext(context);
	    context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_ITV_MOVE, itvMove);
	    context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinWiGkey);

	    
	    // With anyTimes these expectations have no minimum count, so the verify below cannot fail
	    // because a getter was never called.
	    EasyMock.expect(itvMove.getItvmoveWiGkey()).andReturn(null).anyTimes();
	    EasyMock.expect(itvMove.getItvmoveGkey()).andReturn(twinWiGkey).anyTimes();
	    
	    EasyMock.replay(itvMove);

	    saHandler.process();
	    
	    // Only a substring is matched, so anything after the text is not checked.
	    Assert.assertTrue(request.getFailureMessage().toString().contains("manned shuttle twin WI gkey is null for ItvMove Gkey"));

	    EasyMock.verify(itvMove);
	  }
	  
	  
	  /**
	   * The move carries WI gkey 2, distinct from its own gkey 1, so the test can tell which value
	   * reaches the resolver; a lookup that returns null must produce the not-found failure.
	   */
	  @Test
	  public void testNullTwinWi() {
	    TwinWiStatusValidation saHandler = new TwinWiStatusValidation();
	    IDispatchRequest request = new BasicDispatchRequest();
	    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
	    
	    Long twinWiGkey = 1L;
	    Long twinWiGkey2 = 2L;
	    
	    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
	    ItvMove itvMove = EasyMock.createMock(ItvMove.class);
	     
	    saHandler.setN4Resolver(n4Resolver);
	    saHandler.setDispatchContext(context);
	    context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_ITV_MOVE, itvMove);
	    context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinWiGkey);

	    
	    EasyMock.expect(itvMove.getItvmoveWiGkey()).andReturn(twinWiGkey2).anyTimes();
	    EasyMock.expect(itvMove.getItvmoveGkey()).andReturn(twinWiGkey).anyTimes();

	    // The expectation is keyed on gkey 2, so a lookup by the move's own gkey 1 would be an
	    // unexpected call and fail the test.
	    EasyMock.expect(n4Resolver.getEntity(WorkInstruction.class, twinWiGkey2)).andReturn(null).anyTimes();
	    
	    EasyMock.replay(n4Resolver, itvMove);

	    saHandler.process();
	    
	    Assert.assertTrue(request.getFailureMessage().toString().contains("WI not found in database, gkey:"));

	    EasyMock.verify(n4Resolver, itvMove);
	  }
	  
	  
	  /**
	   * The WI resolves but has no pkey; getWiGkey returns 1 + 2 = 3 for use in the failure
	   * message.
	   */
	  @Test
	  public void testNullTwinWiPkey() {
	    TwinWiStatusValidation saHandler = new TwinWiStatusValidation();
	    IDispatchRequest request = new BasicDispatchRequest();
	    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
	    
	    Long twinWiGkey = 1L;
	    Long twinWiGkey2 = 2L;
	    
	    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
	    ItvMove itvMove = EasyMock.createMock(ItvMove.class);
	    WorkInstruction twinWi = EasyMock.createMock(WorkInstruction.class);
	     
	    saHandler.setN4Resolver(n4Resolver);
	    saHandler.setDispatchContext(context);
	    context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_ITV_MOVE, itvMove);
	    context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinWiGkey);

	    
	    EasyMock.expect(itvMove.getItvmoveWiGkey()).andReturn(twinWiGkey2).anyTimes();
	    EasyMock.expect(itvMove.getItvmoveGkey()).andReturn(twinWiGkey).anyTimes();
	    EasyMock.expect(n4Resolver.getEntity(WorkInstruction.class, twinWiGkey2)).andReturn(twinWi).anyTimes();
	    EasyMock.expect(twinWi.getWiPkey()).andReturn(null).anyTimes();
	    EasyMock.expect(twinWi.getWiGkey()).andReturn(twinWiGkey + 2).anyTimes();
	    
	    EasyMock.replay(n4Resolver, itvMove, twinWi);

	    saHandler.process();
	    
	    Assert.assertTrue(request.getFailureMessage().toString().contains("WI missing pkey, gkey:"));

	    EasyMock.verify(n4Resolver, itvMove);
	  }
	  
	  
	  /**
	   * The WI has pkey 1 + 2 = 3 and gkey 1 + 3 = 4, so it passes the pkey check and fails only
	   * on the null XPS object version.
	   */
	  @Test
	  public void testNullTwinWiXpsObjectVersion() {
	    TwinWiStatusValidation saHandler = new TwinWiStatusValidation();
	    IDispatchRequest request = new BasicDispatchRequest();
	    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
	    
	    Long twinWiGkey = 1L;
	    Long twinWiGkey2 = 2L;
	    
	    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
	    ItvMove itvMove = EasyMock.createMock(ItvMove.class);
	    WorkInstruction twinWi = EasyMock.createMock(WorkInstruction.class);
	     
	    saHandler.setN4Resolver(n4Resolver);
	    saHandler.setDispatchContext(context);
	    context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_ITV_MOVE, itvMove);
	    context.putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY, twinWiGkey);

	    
	    EasyMock.expect(itvMove.getItvmoveWiGkey()).andReturn(twinWiGkey2).anyTimes();
	    EasyMock.expect(itvMove.getItvmoveGkey()).andReturn(twinWiGkey).anyTimes();
	    EasyMock.expect(n4Resolver.getEntity(WorkInstruction.class, twinWiGkey2)).andReturn(twinWi).anyTimes();
	    EasyMock.expect(twinWi.getWiPkey()).andReturn(twinWiGkey + 2).anyTimes();
	    EasyMock.expect(twinWi.getWiXpsObjectVersion()).andReturn(null).anyTimes();
	    EasyMock.expect(twinWi.getWiGkey()).andReturn(twinWiGkey + 3).anyTimes();
	    
	    EasyMock.replay(n4Resolver, itvMove, twinWi);

	    saHandler.process();
	    
	    // Matching stops at "gkey:", so anything that follows it is not asserted.
	    Assert.assertTrue(request.getFailureMessage().toString().contains("WI missing xps object version, gkey:"));

	    EasyMock.verify(n4Resolver, itvMove);
	  }
}
