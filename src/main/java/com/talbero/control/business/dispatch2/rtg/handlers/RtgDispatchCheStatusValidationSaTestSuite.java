/*
 * Tests the che status validation in two ways. The first two tests drive process() directly, with
 * EasyMock mocks of the dispatch context and the resolver, and capture the UserMessage passed to
 * setDispatchFailed. The third writes a crane with auto dispatch suspended into a model and runs
 * the whole rtg dispatcher. Each mock test replays its mocks before process() and verifies them
 * afterwards, so a missing or extra expected call fails the test.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.N4Resolver;

import org.easymock.Capture;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class RtgDispatchCheStatusValidationSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testCheNotInDatabase() {
        BasicDispatchRequest request = new BasicDispatchRequest();
        // The gkey value matters only as the argument the resolver mock is told to expect.
        request.setCheGkey(0L);

        Capture<UserMessage> userMessageCapture = new Capture<>();
        IDispatchContext context = createMock(IDispatchContext.class);
        expect(context.getDispatchRequest()).andReturn(request).anyTimes();
        context.setDispatchFailed(capture(userMessageCapture));
        // once() makes verify fail if the validation reports the failure zero times or more than
        // once.
        expectLastCall().once();

        N4Resolver resolver = createMock(N4Resolver.class);
        // Returning null drives the not-found branch; its message text is checked below by
        // substring, because the gkey is appended to it.
        expect(resolver.getEntity(Che.class, 0L)).andReturn(null).once();

        replay(context, resolver);

        RtgDispatchCheStatusValidation validation = new RtgDispatchCheStatusValidation();
        validation.setDispatchContext(context);
        validation.setN4Resolver(resolver);
        validation.process();

        Assert.assertTrue(userMessageCapture.getValue().toString().contains("could not find che for gkey"));

        verify(context, resolver);
    }

    @Test
    public void testCheStatusOffline() {
        BasicDispatchRequest request = new BasicDispatchRequest();
        request.setCheGkey(0L);

        Che che = new Che();
        // The suspend flag is never set, so the test expects the status check, not the suspended
        // check, to produce the failure.
        che.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

        Capture<UserMessage> userMessageCapture = new Capture<>();
        IDispatchContext context = createMock(IDispatchContext.class);
        expect(context.getDispatchRequest()).andReturn(request).anyTimes();
        context.setDispatchFailed(capture(userMessageCapture));
        expectLastCall().once();

        N4Resolver resolver = createMock(N4Resolver.class);
        expect(resolver.getEntity(Che.class, 0L)).andReturn(che).once();

        replay(context, resolver);

        RtgDispatchCheStatusValidation validation = new RtgDispatchCheStatusValidation();
        validation.setDispatchContext(context);
        validation.setN4Resolver(resolver);
        validation.process();

        // The captured message must carry the not-available key, which shows that the status
        // branch fired.
        assertPropertyKey(ControlPropertyKeys.RTG_DISPATCHER_CHE_NOT_AVAILABLE_FOR_DISPATCH, userMessageCapture.getValue());

        verify(context, resolver);
    }

    @Test
    public void testDispatchSuspendedRtg() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane()
                .coveringEntireLane()
                .putValue(RtgModelBuilder.RTG_CHE_SUSPEND_AUTO_DISPATCH, Boolean.TRUE);
        builder.createInboundMove()
                .from(builder.coordinate("T1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .assignTo(builder.lastCrane())
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
                .writeRtgMoveEntity();
        harness().writeModel(builder);

        RtgDispatcherResults results = runRtgDispatcher();

        results.assertDispatchFailure(0);
        // The message key shows that the suspended check, which runs before the status check, is
        // what stopped dispatch.
        Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_CHE_AUTO_DISPATCH_SUSPENDED, results.getOnlyDispatchRequest().getFailureMessage().getMessageKey());
    }

}
