/*
 * Unit tests for the straddle EC event finder. Three cases check that shouldRun returns false when
 * schedule to busy is disabled, when no CHE is ready, or when the model has no ongoing move WAs. A
 * fourth checks that doRun copies the accessor's WA-to-event-type map onto the model. Each test
 * builds a fresh data provider context, puts mocks or a real model into it by key, and then
 * verifies the mocks so that every expected call must have happened.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.business.htscheduler.reader.HtSchedulerDataProviderContext;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderContext;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class StraddleEcEventFinderComponentMockSaTestSuite {


    @Test
    public void testScheduleToBusyDisabled() {
        // Setup
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        // No model is placed in the context, so with schedule to busy disabled the expected answer
        // comes from the config alone.
        IHtSchedulerConfigProvider configProviderMock = EasyMock.createMock(IHtSchedulerConfigProvider.class);

        // once() together with the later verify makes the test fail unless scheduleToBusyEnabled
        // is called exactly one time.
        EasyMock.expect(configProviderMock.scheduleToBusyEnabled()).andReturn(false).once();
        EasyMock.replay(configProviderMock);

        context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProviderMock);
        StraddleEcEventFinderComponent straddleEcEventFinderComponent = new StraddleEcEventFinderComponent();
        straddleEcEventFinderComponent.setContext(context);

        // Run
        boolean shouldRun = straddleEcEventFinderComponent.shouldRun();

        // Verify
        Assert.assertFalse("component should not run if schedule to busy is not enabled", shouldRun);
        EasyMock.verify(configProviderMock);
    }

    @Test
    public void testNoCheReadyForScheduling() {
        // Setup
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerConfigProvider configProviderMock = EasyMock.createMock(IHtSchedulerConfigProvider.class);
        IHtSchedulerModel modelMock = EasyMock.createMock(IHtSchedulerModel.class);

        EasyMock.expect(configProviderMock.scheduleToBusyEnabled()).andReturn(true).once();
        // The model mock has no expectation for getOngoingMoveWaMap, so an empty ready CHE list
        // must end the check before the WA map is read; an unexpected call on a default EasyMock
        // mock throws.
        EasyMock.expect(modelMock.getChesReadyForScheduling()).andReturn(ImmutableList.of()).once();
        EasyMock.replay(configProviderMock, modelMock);

        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, modelMock);
        context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProviderMock);
        StraddleEcEventFinderComponent straddleEcEventFinderComponent = new StraddleEcEventFinderComponent();
        straddleEcEventFinderComponent.setContext(context);

        // Run
        boolean shouldRun = straddleEcEventFinderComponent.shouldRun();

        // Verify
        Assert.assertFalse("component should not run if no ready che exists on model", shouldRun);
        EasyMock.verify(configProviderMock, modelMock);
    }

    @Test
    public void testNoActiveWa() {
        // Setup
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerConfigProvider configProviderMock = EasyMock.createMock(IHtSchedulerConfigProvider.class);
        IHtSchedulerModel modelMock = EasyMock.createMock(IHtSchedulerModel.class);

        EasyMock.expect(configProviderMock.scheduleToBusyEnabled()).andReturn(true).once();
        // A single CHE mock makes the ready list non-empty, so the empty ongoing WA map below is
        // the only reason left for shouldRun to return false.
        EasyMock.expect(modelMock.getChesReadyForScheduling()).andReturn(ImmutableList.of(EasyMock.createMock(IHtChe.class))).once();
        EasyMock.expect(modelMock.getOngoingMoveWaMap()).andReturn(ImmutableMap.of()).once();
        EasyMock.replay(configProviderMock, modelMock);

        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, modelMock);
        context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProviderMock);
        StraddleEcEventFinderComponent straddleEcEventFinderComponent = new StraddleEcEventFinderComponent();
        straddleEcEventFinderComponent.setContext(context);

        // Run
        boolean shouldRun = straddleEcEventFinderComponent.shouldRun();

        // Verify
        Assert.assertFalse("component should not run if no active straddle wa exists on model", shouldRun);
        EasyMock.verify(configProviderMock, modelMock);
    }

    @Test
    public void testAddWaEcEventMapToModel() {
        // Setup
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        // doRun is called directly without shouldRun, so neither a config provider nor shouldRun's
        // conditions are set up here.
        IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);

        Long waGkey = 2L;
        String ecEventType = "LTRW";

        // The anyObject matchers accept whatever collection and list doRun passes, so the test
        // checks only how the returned map lands on the model and not the query arguments.
        EasyMock.expect(accessor.findEcEventByWa(EasyMock.anyObject(Collection.class), EasyMock.anyObject(List.class)))
                .andReturn(ImmutableMap.of(waGkey, ecEventType)).once();
        EasyMock.replay(accessor);

        // A real HtSchedulerModel lets the assertions read back the stored map instead of
        // expecting a specific setter call.
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
        StraddleEcEventFinderComponent straddleEcEventFinderComponent = new StraddleEcEventFinderComponent();
        straddleEcEventFinderComponent.setContext(context);

        // Run
        straddleEcEventFinderComponent.doRun();

        // Verify
        Assert.assertEquals("One active WA should exist on the model", 1L,  model.getOngoingWaEcEventMap().size());
        Assert.assertTrue("Expected WA gkey should exist on the model", model.getOngoingWaEcEventMap().containsKey(waGkey));
        Assert.assertEquals("EC Event type should match expected type", ecEventType, model.getOngoingWaEcEventMap().get(waGkey));
        EasyMock.verify(accessor);
    }
}
