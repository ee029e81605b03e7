/*
 * Tests RtgDispatchFinalHandler. One test changes an intrastack move's destination stack and
 * checks where the dispatched wi ends up. One calls updateWiPosition on an empty context. Two
 * replace the control dispatcher with a mock to check the failure paths. configureHandler gives
 * only the final handler the mock resolver, so its getRoasteryBean("controlDispatcher") lookup
 * returns the mock dispatcher.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgDispatchTestConfigProvider;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class RtgDispatchFinalHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testUpdateWiPosition() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
        harness().writeModel(builder);

        ICoordinate revisedPosition = builder.coordinate("A1", 5, 1, 1);
        // This is a precondition. The revised coordinate must not overlap the move's planned end,
        // or the position check below could pass without any update happening.
        Assert.assertFalse(revisedPosition.isOverlap2D(builder.move(0).getEndCoordinate()));

        session().openAndRun(() -> {
            RtgMove moveEntity = getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey());
            YardStack yardStack = RtgTestUtils.getYardStackForCoordinate(revisedPosition);
            // The destination stack is changed in its own session before dispatch, and the test
            // expects the new stack's bin to become the wi's to-position.
            moveEntity.setRtgmoveDestYardStackGkey(yardStack.getAbnGkey());
        });

        IDispatchRequest inRequest = runRtgDispatcher().assertOneDispatchSuccess();
        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, inRequest.getWiGkey());
            // The intrastack move is expected to yield a single wi, with nothing chained before or
            // after it.
            Assert.assertEquals("unexpected number of work instructions", 1L, wi.getWiMoveChain().size());
            // The to-position bin is compared by gkey with the revised coordinate's bin.
            Assert.assertEquals("unexpected work instruction position", revisedPosition.getBinGkey(), wi.getWiToPosition().getPosBin().getAbnGkey());
        });

    }

    @Test
    public void testUpdateWiPositionIfAbsent() {
        RtgDispatchFinalHandler handler = new RtgDispatchFinalHandler();
        // A fresh context over an empty request holds no RTG_WORK_INSTRUCTION.
        // findResourceOptional is therefore empty, and updateWiPosition must return without
        // reading the destination or the yard utils.
        IDispatchContext context = new BasicDispatchContext(new BasicDispatchRequest(), Collections.emptyList());
        handler.setDispatchContext(context);
        handler.updateWiPosition();
        // nothing to do
    }

    @Test
    public void testControlDispatcherThrowsException() throws Exception {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
        harness().writeModel(builder);

        // The handler catches this BizViolation and sets it as the request's failure reason. So
        // the request's failure key is expected to be this violation's message key.
        BizViolation bizViolation = BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE, null);

        IControlDispatcher dispatcher = createMock(IControlDispatcher.class);
        // The matchers accept any unit list, che gkey and purpose, because only the thrown
        // violation matters here.
        expect(dispatcher.dispatch(anyObject(List.class), anyObject(Serializable.class), anyObject(WaMovePurposeEnum.class)))
                .andThrow(bizViolation)
                .once();

        N4Resolver resolver = createMock(N4Resolver.class);
        // once() checks that the final handler looks up the dispatcher a single time during the
        // run.
        expect(resolver.getRoasteryBean("controlDispatcher")).andReturn(dispatcher).once();
        replay(dispatcher, resolver);


        RtgDispatchTestConfigProvider configProvider = RtgTestUtils.getRtgDispatchConfigForTests();
        configProvider.configureHandler(RtgDispatchFinalHandler.class, e -> e.setN4Resolver(resolver));

        IDispatchRequest request = runRtgDispatcher(configProvider).getOnlyDispatchRequest();
        Assert.assertTrue("expecting failure", request.isDispatchFailed());
        // assertSame requires the identical key object from the violation, not just an equal one.
        Assert.assertSame("unrecognized exception", bizViolation.getMessageKey(), request.getFailureKey());

        verify(dispatcher, resolver);
    }

    @Test
    public void testControlDispatcherReturnsNull() throws Exception {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
        harness().writeModel(builder);

        IControlDispatcher dispatcher = createMock(IControlDispatcher.class);
        // A null work assignment takes the handler's explicit null branch, which fails the context
        // instead of setting a wa gkey or marking success.
        expect(dispatcher.dispatch(anyObject(List.class), anyObject(Serializable.class), anyObject(WaMovePurposeEnum.class)))
                .andReturn(null)
                .once();

        N4Resolver resolver = createMock(N4Resolver.class);
        expect(resolver.getRoasteryBean("controlDispatcher")).andReturn(dispatcher).once();
        replay(dispatcher, resolver);

        RtgDispatchTestConfigProvider configProvider = RtgTestUtils.getRtgDispatchConfigForTests();
        configProvider.configureHandler(RtgDispatchFinalHandler.class, e -> e.setN4Resolver(resolver));

        IDispatchRequest request = runRtgDispatcher(configProvider).getOnlyDispatchRequest();
        Assert.assertTrue("expecting failure", request.isDispatchFailed());
        // That branch reports its failure with the generic INFO key, which carries the text about
        // the null return.
        Assert.assertEquals("incorrect failure key", ControlPropertyKeys.INFO, request.getFailureKey());

        // verify confirms that both the bean lookup and the dispatch call actually happened.
        verify(dispatcher, resolver);
    }
}
