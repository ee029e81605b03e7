/*
 * Tests the component that loads ongoing-move completion times into the scheduler model. The first
 * two tests use EasyMock mocks for the model and config, stub every query the component makes, and
 * check the boolean returned by shouldRun. The last two tests use a real HtSchedulerModel with a
 * mocked data accessor. They call doRun and then read the per-che completion value back from the
 * model. Each test fills a fresh HtSchedulerDataProviderContext with putValue and passes it to
 * setContext before calling the component.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class OngoingMoveCompletionTimeComponentMockSaTestSuite {

    @Test
    public void testShouldNotRun() {
        IHtSchedulerModel model = EasyMock.createMock(IHtSchedulerModel.class);
        IHtSchedulerConfigProvider config = EasyMock.createMock(IHtSchedulerConfigProvider.class);

        List<IHtChe> chesReadyForScheduling = EasyMock.createMock(List.class);
        Map<Serializable, Long> activeDeliverWaMap = EasyMock.createMock(Map.class);

        // Schedule-to-busy is enabled, and the ready ches and ongoing-move work areas are both
        // stubbed as non-empty, so only the ready work instructions differ from testShouldRun.
        EasyMock.expect(config.scheduleToBusyEnabled()).andReturn(true).once();

        EasyMock.expect(model.getChesReadyForScheduling()).andReturn(chesReadyForScheduling).once();
        EasyMock.expect(chesReadyForScheduling.isEmpty()).andReturn(false).once();

        EasyMock.expect(model.getOngoingMoveWaMap()).andReturn(activeDeliverWaMap).once();
        EasyMock.expect(activeDeliverWaMap.isEmpty()).andReturn(false).once();

        // An empty multimap of ready work instructions is the only missing input here, and the
        // test expects the component to skip its run because of it.
        EasyMock.expect(model.getWiReadyForScheduling()).andReturn(ImmutableMultimap.of()).once();

        // Mocks must be switched to replay before the component calls them, because until then
        // EasyMock is still recording expectations.
        EasyMock.replay(model, config, chesReadyForScheduling, activeDeliverWaMap);

        OngoingMoveCompletionTimeComponent component = new OngoingMoveCompletionTimeComponent();
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, config);
        component.setContext(context);

        Assert.assertFalse("Component should not run", component.shouldRun());
    }

    @Test
    public void testShouldRun() {
        IHtSchedulerModel model = EasyMock.createMock(IHtSchedulerModel.class);
        IHtSchedulerConfigProvider config = EasyMock.createMock(IHtSchedulerConfigProvider.class);

        List<IHtChe> chesReadyForScheduling = EasyMock.createMock(List.class);
        Map<Serializable, Long> activeDeliverWaMap = EasyMock.createMock(Map.class);
        ImmutableMultimap<Long, IHtCandidateMove> wisReadyForScheduling = EasyMock.createMock(ImmutableMultimap.class);

        EasyMock.expect(config.scheduleToBusyEnabled()).andReturn(true).once();

        EasyMock.expect(model.getChesReadyForScheduling()).andReturn(chesReadyForScheduling).once();
        EasyMock.expect(chesReadyForScheduling.isEmpty()).andReturn(false).once();

        EasyMock.expect(model.getOngoingMoveWaMap()).andReturn(activeDeliverWaMap).once();
        EasyMock.expect(activeDeliverWaMap.isEmpty()).andReturn(false).once();

        EasyMock.expect(model.getWiReadyForScheduling()).andReturn(wisReadyForScheduling).once();
        // This time the work instruction mock reports non-empty, which the test expects to let the
        // component run.
        EasyMock.expect(wisReadyForScheduling.isEmpty()).andReturn(false).once();


        EasyMock.replay(model, config, chesReadyForScheduling, activeDeliverWaMap);

        OngoingMoveCompletionTimeComponent component = new OngoingMoveCompletionTimeComponent();
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        context.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, config);
        component.setContext(context);

        Assert.assertTrue("Component should run", component.shouldRun());
    }

    @Test
    public void testNoOngoingMove() {

        IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);

        // The matchers accept any two collections and any date, so the test does not depend on
        // which arguments the component passes. The empty map means the accessor knows no ongoing
        // move end times.
        EasyMock.expect(accessor.getWaGkeyToOngoingMoveEndTimeMap(EasyMock.anyObject(Collection.class), EasyMock.anyObject(Collection.class), EasyMock.anyObject(Date.class)))
                .andReturn(ImmutableMap.of())
                .once();

        EasyMock.replay(accessor);

        OngoingMoveCompletionTimeComponent component = new OngoingMoveCompletionTimeComponent();
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();

        // A real model is used so that doRun writes into actual state, which the assertion then
        // reads back. It is built with 1L and the current date.
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        component.setContext(context);

        component.doRun();

        // Che 12345 was never added to the model, and the expected answer is 0 rather than null. A
        // null would make longValue throw instead of returning a number.
        Assert.assertEquals("End time for che that doesn't exist should default to 0", 0L, model.getSecondsUntilCheCompletesOngoingMove(12345L).longValue());

        // verify fails the test unless the accessor query was made exactly once during doRun.
        EasyMock.verify(accessor);
    }

    @Test
    public void testAddOngoingMoveToModel() {

        IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);

        Long cheGkey = 1L;
        Long endTime = 2L;
        Long waGkey = 3L;
        // The accessor result links work area 3 to end time 2.
        ImmutableMap<Long, Long> waGkeyToOngoingMoveEndTimeMap = ImmutableMap.of(waGkey, endTime);

        EasyMock.expect(accessor.getWaGkeyToOngoingMoveEndTimeMap(EasyMock.anyObject(Collection.class), EasyMock.anyObject(Collection.class), EasyMock.anyObject(Date.class)))
                .andReturn(waGkeyToOngoingMoveEndTimeMap)
                .once();

        EasyMock.replay(accessor);

        OngoingMoveCompletionTimeComponent component = new OngoingMoveCompletionTimeComponent();
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();

        IHtSchedulerModel model = new HtSchedulerModel(4L, new Date());
        ImmutableMap<Long, Long> cheToWaMap =  ImmutableMap.of(cheGkey, waGkey);
        // The model links che 1 to work area 3, so doRun has to join the two maps: che 1 leads to
        // work area 3, which leads to end time 2.
        model.addOngoingMoveWaMap(cheToWaMap);

        context.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        component.setContext(context);

        component.doRun();

        // Comparing against the same Long returned by the accessor shows that the end time is
        // stored under the che without being changed.
        Assert.assertEquals("Expected end time should exist on model", endTime, model.getSecondsUntilCheCompletesOngoingMove(cheGkey));

        EasyMock.verify(accessor);
    }
}
