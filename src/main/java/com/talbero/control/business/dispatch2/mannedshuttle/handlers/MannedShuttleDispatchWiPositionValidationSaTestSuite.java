/*
 * Tests WiPositionValidation, which reads the WorkInstruction from the dispatch context, checks
 * its from and to LocPositions and their pos slots, and stores the positions in the context. Each
 * test builds a fresh handler with a BasicDispatchRequest, a BasicDispatchContext and EasyMock
 * mocks, replays them, and calls process. It then checks the request's failure message, the
 * positions stored under CONTEXT_WI_FROM_POS and CONTEXT_WI_TO_POS, or the
 * REQUEST_CONTAINER_NOT_READY_AT_TZ flag on the request. Exact counts such as once and times(2)
 * let verify assert how far validation runs. A default mock throws on any call it has no
 * expectation for, so each failure case also shows that the later checks are skipped.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class MannedShuttleDispatchWiPositionValidationSaTestSuite {

  /**
   * A null from-position must fail with the missing-from message; getWiGkey is expected exactly
   * once and getWiToPosition not at all, so validation must stop after the from-position check.
   */
  @Test
  public void testWiFromPositionNullValidation() {
    WiPositionValidation saHandler = new WiPositionValidation();
    IDispatchRequest request = new BasicDispatchRequest();
    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());

    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);

    saHandler.setN4Resolver(n4Resolver);
    saHandler.setDispatchContext(context);
    context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

    EasyMock.expect(wi.getWiFromPosition()).andReturn(null).once();
    EasyMock.expect(wi.getWiGkey()).andReturn(1L).once();
    
    EasyMock.replay(wi);

    saHandler.process();
    // validate the failure message
    Assert.assertTrue(request.getFailureMessage().toString().contains("WI missing from LocPosition, gkey: "));

    EasyMock.verify(wi);
  }
  
  
  /**
   * A from-position whose pos slot is null must fail with the missing-pos-slot message before the
   * to-position is ever read.
   */
  @Test
  public void testWiFromPositionPosSlotNullValidation() {
    WiPositionValidation saHandler = new WiPositionValidation();
    IDispatchRequest request = new BasicDispatchRequest();
    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());

    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
    LocPosition wiFromPosition = EasyMock.createMock(LocPosition.class);

    saHandler.setN4Resolver(n4Resolver);
    saHandler.setDispatchContext(context);
    context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

    EasyMock.expect(wi.getWiFromPosition()).andReturn(wiFromPosition).once();
    EasyMock.expect(wi.getWiGkey()).andReturn(1L).once();
    EasyMock.expect(wiFromPosition.getPosSlot()).andReturn(null).once();
    
    
    EasyMock.replay(wi, wiFromPosition);

    saHandler.process();
    // validate the failure message
    Assert.assertTrue(request.getFailureMessage().toString().contains("WI from LocPosition missing pos slot, gkey: "));

    EasyMock.verify(wi, wiFromPosition);
  }
  
  /**
   * With a valid from slot, the from-position is stored in the context even though the null
   * to-position then fails the request. The context write must therefore happen before the
   * to-position check.
   */
  @Test
  public void testWiToPositionNullValidation() {
    WiPositionValidation saHandler = new WiPositionValidation();
    IDispatchRequest request = new BasicDispatchRequest();
    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());

    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
    LocPosition wiFromPosition = EasyMock.createMock(LocPosition.class);

    saHandler.setN4Resolver(n4Resolver);
    saHandler.setDispatchContext(context);
    context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

    EasyMock.expect(wi.getWiFromPosition()).andReturn(wiFromPosition).once();
    EasyMock.expect(wi.getWiGkey()).andReturn(1L).once();
    EasyMock.expect(wiFromPosition.getPosSlot()).andReturn("fromPos").once();
    EasyMock.expect(wi.getWiToPosition()).andReturn(null).once();
    
    
    
    EasyMock.replay(wi, wiFromPosition);

    saHandler.process();
    // validate context has WI From Position resulted
    Assert.assertEquals(context.findResource(MannedShuttleDispatchKeys.CONTEXT_WI_FROM_POS), wiFromPosition);
    // validate the failure message
    Assert.assertTrue(request.getFailureMessage().toString().contains("WI missing to LocPosition, gkey: "));

    EasyMock.verify(wi, wiFromPosition);
  }
  
  
  /**
   * Both positions exist but the to-position's slot is null; the from-position must still appear
   * in the context while the request fails with the to-slot message.
   */
  @Test
  public void testWiToPositionPosSlotNullValidation() {
    WiPositionValidation saHandler = new WiPositionValidation();
    IDispatchRequest request = new BasicDispatchRequest();
    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());

    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
    LocPosition wiFromPosition = EasyMock.createMock(LocPosition.class);
    LocPosition wiToPosition = EasyMock.createMock(LocPosition.class);

    saHandler.setN4Resolver(n4Resolver);
    saHandler.setDispatchContext(context);
    context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

    EasyMock.expect(wi.getWiFromPosition()).andReturn(wiFromPosition).once();
    EasyMock.expect(wi.getWiGkey()).andReturn(1L).once();
    EasyMock.expect(wiFromPosition.getPosSlot()).andReturn("fromPos").once();
    EasyMock.expect(wi.getWiToPosition()).andReturn(wiToPosition).once();
    // No count is given, so EasyMock expects exactly one call here.
    EasyMock.expect(wiToPosition.getPosSlot()).andReturn(null);
    
    
    
    EasyMock.replay(wi, wiFromPosition, wiToPosition);

    saHandler.process();
    // validate context has WI From Position resulted
    Assert.assertEquals(context.findResource(MannedShuttleDispatchKeys.CONTEXT_WI_FROM_POS), wiFromPosition);
    // validate the failure message
    Assert.assertTrue(request.getFailureMessage().toString().contains("WI to LocPosition missing pos slot, gkey: "));

    EasyMock.verify(wi, wiFromPosition, wiToPosition);
  }
  
  /**
   * On the success path both slots are set and the move kind is VeslDisch, so no failure is
   * recorded and both positions are placed in the context. getWiGkey has no expectation here, so
   * any read of it would make the test fail.
   */
  @Test
  public void testValidWiPosition() {
    WiPositionValidation saHandler = new WiPositionValidation();
    IDispatchRequest request = new BasicDispatchRequest();
    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());

    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
    LocPosition wiFromPosition = EasyMock.createMock(LocPosition.class);
    LocPosition wiToPosition = EasyMock.createMock(LocPosition.class);
    AbstractBin bin = EasyMock.createMock(AbstractBin.class);

    saHandler.setN4Resolver(n4Resolver);
    saHandler.setDispatchContext(context);
    context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

    EasyMock.expect(wi.getWiFromPosition()).andReturn(wiFromPosition).once();
    EasyMock.expect(wiFromPosition.getPosSlot()).andReturn("fromPos").once();
    // The move kind must be read exactly twice on this path; changing how often the handler reads
    // it breaks this test.
    EasyMock.expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).times(2);
    
    EasyMock.expect(wi.getWiToPosition()).andReturn(wiToPosition).once();
    EasyMock.expect(wiToPosition.getPosSlot()).andReturn("toPos");
    // The to-position's bin, and the bin's gkey and name, may be read any number of times,
    // including none.
    EasyMock.expect(wiToPosition.getPosBin()).andReturn(bin).anyTimes();   
    EasyMock.expect(bin.getAbnGkey()).andReturn(1L).anyTimes();
    EasyMock.expect(bin.getAbnName()).andReturn("bin").anyTimes();
    

    EasyMock.replay(wi, wiFromPosition, wiToPosition, bin);

    saHandler.process();
    // validate context has WI From Position resulted
    Assert.assertEquals(context.findResource(MannedShuttleDispatchKeys.CONTEXT_WI_FROM_POS), wiFromPosition);
    // validate context has WI To Position resulted
    Assert.assertEquals(context.findResource(MannedShuttleDispatchKeys.CONTEXT_WI_TO_POS), wiToPosition);
    

    EasyMock.verify(wi, wiFromPosition, wiToPosition, bin);
  }
  
  /**
   * A VeslLoad whose from-position is a yard position but not a transfer zone must set
   * REQUEST_CONTAINER_NOT_READY_AT_TZ on the request. Only the flag's presence is checked, not its
   * value.
   */
  @Test
  public void testLoadContainerNotAtTzYet() {
    WiPositionValidation saHandler = new WiPositionValidation();
    IDispatchRequest request = new BasicDispatchRequest();
    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());

    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
    LocPosition wiFromPosition = EasyMock.createMock(LocPosition.class);
    LocPosition wiToPosition = EasyMock.createMock(LocPosition.class);
    AbstractBin bin = EasyMock.createMock(AbstractBin.class);

    saHandler.setN4Resolver(n4Resolver);
    saHandler.setDispatchContext(context);
    context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

    // The from-position is read twice here against once in testValidWiPosition, so this path must
    // read it one extra time.
    EasyMock.expect(wi.getWiFromPosition()).andReturn(wiFromPosition).times(2);
    EasyMock.expect(wi.getWiToPosition()).andReturn(wiToPosition).once();
    // getWiGkey is expected once even though no failure message is asserted, so this path must
    // read it exactly one time.
    EasyMock.expect(wi.getWiGkey()).andReturn(1L).once();
    // Here the move kind is read once, while the YardMove test below expects two reads. Changing
    // the order or number of move-kind checks can therefore break one of the two tests.
    EasyMock.expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
    EasyMock.expect(wiFromPosition.isYardPosition()).andReturn(true).once();
    EasyMock.expect(wiFromPosition.isTransferZone()).andReturn(false).once();
    EasyMock.expect(wiFromPosition.getPosSlot()).andReturn("fromPos").once();
    EasyMock.expect(wiToPosition.getPosSlot()).andReturn("toPos");
    EasyMock.expect(wiToPosition.getPosBin()).andReturn(bin).anyTimes();   
    EasyMock.expect(bin.getAbnGkey()).andReturn(1L).anyTimes();
    EasyMock.expect(bin.getAbnName()).andReturn("bin").anyTimes();
    

    EasyMock.replay(wi, wiFromPosition, wiToPosition, bin);

    saHandler.process();
    
    // The flag is looked up on the request, not the context, so the handler must store it on the
    // request itself.
    Assert.assertTrue(request.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_CONTAINER_NOT_READY_AT_TZ).isPresent());
   
    EasyMock.verify(wi, wiFromPosition, wiToPosition, bin);
  }
  
  /**
   * A YardMove from a yard position that is not a transfer zone must also set
   * REQUEST_CONTAINER_NOT_READY_AT_TZ. The setup matches testLoadContainerNotAtTzYet except for
   * the move kind and its read count of two.
   */
  @Test
  public void testYardMoveContainerNotAtTzYet() {
    WiPositionValidation saHandler = new WiPositionValidation();
    IDispatchRequest request = new BasicDispatchRequest();
    IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());

    N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
    LocPosition wiFromPosition = EasyMock.createMock(LocPosition.class);
    LocPosition wiToPosition = EasyMock.createMock(LocPosition.class);
    AbstractBin bin = EasyMock.createMock(AbstractBin.class);

    saHandler.setN4Resolver(n4Resolver);
    saHandler.setDispatchContext(context);
    context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

    EasyMock.expect(wi.getWiFromPosition()).andReturn(wiFromPosition).times(2);
    EasyMock.expect(wi.getWiToPosition()).andReturn(wiToPosition).once();
    EasyMock.expect(wi.getWiGkey()).andReturn(1L).once();
    EasyMock.expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).times(2);
    EasyMock.expect(wiFromPosition.isYardPosition()).andReturn(true).once();
    EasyMock.expect(wiFromPosition.isTransferZone()).andReturn(false).once();
    EasyMock.expect(wiFromPosition.getPosSlot()).andReturn("fromPos").once();
    EasyMock.expect(wiToPosition.getPosSlot()).andReturn("toPos");
    EasyMock.expect(wiToPosition.getPosBin()).andReturn(bin).anyTimes();   
    EasyMock.expect(bin.getAbnGkey()).andReturn(1L).anyTimes();
    EasyMock.expect(bin.getAbnName()).andReturn("bin").anyTimes();
    

    EasyMock.replay(wi, wiFromPosition, wiToPosition, bin);

    saHandler.process();
    
    Assert.assertTrue(request.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_CONTAINER_NOT_READY_AT_TZ).isPresent());
   
    // verify fails if any expected read did not happen, such as the second getWiMoveKind or
    // getWiFromPosition call.
    EasyMock.verify(wi, wiFromPosition, wiToPosition, bin);
  }
}
