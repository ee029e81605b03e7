/*
 * Unit tests for TransferZoneDeckingHandler. Each test builds a fresh BasicDispatchRequest and
 * BasicDispatchContext, puts EasyMock mocks of work instructions and positions into the context
 * under MannedShuttleDispatchKeys, attaches the context with setDispatchContext and then calls one
 * handler method. The tests cover the shouldPerformTzDecking decision, executeDecking through
 * partial mocks, getWis and getBinForTzDecking. Each test records its expectations, calls replay,
 * runs the handler and then calls verify, so an expected call that the handler never makes also
 * fails the test.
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
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.List;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests share no state; every test creates its own handler, request and context.
 */
public class TransferZoneDeckingHandlerSaTestSuite {
    @Test
    public void testShouldNotPerformTzDeckingDueToNotInboundMove() {
        // PREPARE
        TransferZoneDeckingHandler transferZoneDeckingHandler = new TransferZoneDeckingHandler();
        // The request is kept in a local variable because executeDecking reports failures on it,
        // and the tests read the failure message back from the request and not from the context.
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
        WorkInstruction wi = createMock(WorkInstruction.class);
        context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);
        // The handler reads its inputs from this context, so the context must be attached before
        // any handler method is called.
        transferZoneDeckingHandler.setDispatchContext(context);

        // EXPECT
        expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();

        // ASSERT
        replay(wi);
        assertFalse(transferZoneDeckingHandler.shouldPerformTzDecking());
        verify(wi);
    }

    @Test
    public void testShouldNotPerformTzDeckingDueToAlreadyPlannedToTp() {
        // PREPARE
        TransferZoneDeckingHandler transferZoneDeckingHandler = new TransferZoneDeckingHandler();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
        WorkInstruction wi = createMock(WorkInstruction.class);
        LocPosition wiToPos = createMock(LocPosition.class);
        context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);
        context.putValue(MannedShuttleDispatchKeys.CONTEXT_WI_TO_POS, wiToPos);
        transferZoneDeckingHandler.setDispatchContext(context);

        // EXPECT
        expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
        // With once, verify fails if the handler skips this check or repeats it. A true result
        // means the destination is already a waterside transfer point, and the handler is expected
        // to decline decking.
        expect(wiToPos.isWatersideTransferPoint()).andReturn(true).once();

        // ASSERT
        replay(wi, wiToPos);
        assertFalse(transferZoneDeckingHandler.shouldPerformTzDecking());
        verify(wi, wiToPos);
    }

    @Test
    public void testShouldPerformTzDecking() {
        // PREPARE
        TransferZoneDeckingHandler transferZoneDeckingHandler = new TransferZoneDeckingHandler();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
        WorkInstruction wi = createMock(WorkInstruction.class);
        LocPosition wiToPos = createMock(LocPosition.class);
        context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);
        context.putValue(MannedShuttleDispatchKeys.CONTEXT_WI_TO_POS, wiToPos);
        transferZoneDeckingHandler.setDispatchContext(context);

        // EXPECT
        expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
        // The same setup as the previous test but with false from the waterside check, which is
        // the one case here where decking is expected.
        expect(wiToPos.isWatersideTransferPoint()).andReturn(false).once();

        // ASSERT
        replay(wi, wiToPos);
        assertTrue(transferZoneDeckingHandler.shouldPerformTzDecking());
        verify(wi, wiToPos);
    }

    @Test
    public void testTransferWisNullValidation() throws BizViolation {
        // PREPARE
        TransferZoneDeckingHandler transferZoneDeckingHandler =
                createMockBuilder(TransferZoneDeckingHandler.class).addMockedMethod("findOrCreateTransferWorkInstruction").addMockedMethod("handleFailToDeck").createMock();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
        transferZoneDeckingHandler.setDispatchContext(context);

        // EXPECT
        expect(transferZoneDeckingHandler.findOrCreateTransferWorkInstruction()).andReturn(null).once();
        // A call on the mock before replay records an expectation; expectLastCall().once() then
        // requires exactly one call during the run.
        transferZoneDeckingHandler.handleFailToDeck();
        expectLastCall().once();

        // ASSERT
        replay(transferZoneDeckingHandler);
        transferZoneDeckingHandler.executeDecking();
        // A null result from the finder is expected to produce this specific text in the request's
        // failure message and one call to handleFailToDeck.
        assertTrue(request.getFailureMessage().toString().contains("findOrCreateTransferWorkInstruction returned null"));
        verify(transferZoneDeckingHandler);
    }

    @Test
    public void testTransferWisEmptyValidation() throws BizViolation {
        // PREPARE
        TransferZoneDeckingHandler transferZoneDeckingHandler =
                createMockBuilder(TransferZoneDeckingHandler.class).addMockedMethod("findOrCreateTransferWorkInstruction").addMockedMethod("handleFailToDeck").createMock();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
        transferZoneDeckingHandler.setDispatchContext(context);

        // EXPECT
        expect(transferZoneDeckingHandler.findOrCreateTransferWorkInstruction()).andReturn(ImmutableList.of()).once();
        transferZoneDeckingHandler.handleFailToDeck();
        expectLastCall().once();

        // ASSERT
        replay(transferZoneDeckingHandler);
        transferZoneDeckingHandler.executeDecking();
        assertTrue(request.getFailureMessage().toString().contains("findOrCreateTransferWorkInstruction returned no WIs"));
        verify(transferZoneDeckingHandler);
    }

    @Test
    public void testValidExecuteDecking() throws BizViolation {
        // PREPARE
        TransferZoneDeckingHandler transferZoneDeckingHandler =
                createMockBuilder(TransferZoneDeckingHandler.class).addMockedMethod("findOrCreateTransferWorkInstruction").createMock();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
        // This mock is never replayed; it only fills the one-element list that the mocked finder
        // returns.
        WorkInstruction wi = createMock(WorkInstruction.class);
        transferZoneDeckingHandler.setDispatchContext(context);

        // EXPECT
        expect(transferZoneDeckingHandler.findOrCreateTransferWorkInstruction()).andReturn(ImmutableList.of(wi)).once();

        // ASSERT
        replay(transferZoneDeckingHandler);
        transferZoneDeckingHandler.executeDecking();
        assertNull(request.getFailureMessage());
        verify(transferZoneDeckingHandler);
    }

    @Test
    public void testGetWisSingle() {
        // PREPARE
        TransferZoneDeckingHandler transferZoneDeckingHandler = new TransferZoneDeckingHandler();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
        transferZoneDeckingHandler.setDispatchContext(context);

        // The work instruction is put in the context after setDispatchContext, which shows that
        // getWis reads the context when it is called and not when the context is attached.
        WorkInstruction wi = createMock(WorkInstruction.class);
        context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

        // ASSERT
        assertTrue(transferZoneDeckingHandler.getWis().contains(wi));
    }

    @Test
    public void testGetWisTwin() {
        // PREPARE
        TransferZoneDeckingHandler transferZoneDeckingHandler = new TransferZoneDeckingHandler();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
        transferZoneDeckingHandler.setDispatchContext(context);

        WorkInstruction wi = createMock(WorkInstruction.class);
        WorkInstruction twinWi = createMock(WorkInstruction.class);
        context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);
        // With both keys set, getWis is expected to include both instructions. The test checks
        // membership only, not order or list size.
        context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION, twinWi);

        // ASSERT
        List<WorkInstruction> wis = transferZoneDeckingHandler.getWis();
        assertTrue(wis.contains(wi));
        assertTrue(wis.contains(twinWi));
    }

    @Test
    public void testGetBinForTzDecking() {
        // PREPARE
        TransferZoneDeckingHandler transferZoneDeckingHandler = new TransferZoneDeckingHandler();
        IDispatchRequest request = new BasicDispatchRequest();
        IDispatchContext context = new BasicDispatchContext(request, ImmutableList.of());
        transferZoneDeckingHandler.setDispatchContext(context);

        WorkInstruction wi = createMock(WorkInstruction.class);
        LocPosition anchorPos = createMock(LocPosition.class);
        AbstractBin anchorBin = createMock(AbstractBin.class);
        // This value only needs to pass unchanged through the chain from the work instruction to
        // its to-position, then to the bin, then to the bin gkey.
        Long abnGkey = 1L;

        context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

        // EXPECT
        expect(wi.getWiToPosition()).andReturn(anchorPos).once();
        expect(anchorPos.getPosBin()).andReturn(anchorBin).once();
        expect(anchorBin.getAbnGkey()).andReturn(abnGkey).once();

        // ASSERT
        replay(wi, anchorPos, anchorBin);
        // assertEquals on Long compares by equals, so the value must match, not the instance.
        assertEquals(abnGkey, transferZoneDeckingHandler.getBinForTzDecking());
        verify(wi, anchorPos, anchorBin);
    }

}
