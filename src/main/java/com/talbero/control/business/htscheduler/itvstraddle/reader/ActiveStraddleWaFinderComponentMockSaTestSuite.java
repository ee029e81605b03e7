package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.HtSchedulerDbDataAccessor;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.optimization.htscheduler.model.HtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * ITV Straddle Scheduler - Test suite for the active Ht Work Assignment per CHE component of Straddle scheduler
 */
public class ActiveStraddleWaFinderComponentMockSaTestSuite {

    private static final Long CHE_GKEY_1 = 5L;
    private static final Long WA_GKEY_1 = 10L;

    @Test
    public void testShouldRun() {
        // Run when Ht Ches list is not empty

        // Setup
        ActiveStraddleWaFinderComponent component = (ActiveStraddleWaFinderComponent) EasyMock.createMockBuilder(ActiveStraddleWaFinderComponent.class)
                .addMockedMethod("getCheList")
                .createMock();

        // Run Test
        EasyMock.expect(component.getCheList()).andReturn(ImmutableList.of()).once();
        // The once() expectation means verify fails if shouldRun reads the CHE list more than once
        // or not at all.
        EasyMock.replay(component);

        // Verify
        Assert.assertFalse("Since the list of Ches is empty, the component shouldn't need to run",
                component.shouldRun());
        EasyMock.verify(component);

        // Clear
        EasyMock.reset(component);

        // Setup
        IHtChe che = EasyMock.createMock(HtChe.class);

        // Run Test
        EasyMock.expect(component.getCheList()).andReturn(ImmutableList.of(che)).once();
        // The same partial mock is reused after reset, so expectations are set again and the CHE
        // mock is replayed with it.
        EasyMock.replay(component,
                che);

        // Verify
        Assert.assertTrue("Since the list of Ches is not empty, the component should run",
                component.shouldRun());
        EasyMock.verify(component,
                che);
    }

    @Test
    public void testFetchActiveStraddleWorkAssignments() {
        // Check that fetching of ongoing move work assignments from db and adding them to the model works (by mocking)

        // Setup
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());  // Empty
        // The model is a real HtSchedulerModel so the assertions below read the map actually
        // stored by addOngoingMoveWaMap.
        IHtSchedulerDataAccessor dataAccessor = EasyMock.createMock(HtSchedulerDbDataAccessor.class);

        ActiveStraddleWaFinderComponent component = (ActiveStraddleWaFinderComponent) EasyMock.createMockBuilder(ActiveStraddleWaFinderComponent.class)
                .addMockedMethod("getModel")
                .addMockedMethod("getDataAccessor")
                .createMock();

        // Setup mocks on DB for active Work Assignments, called once and returned a map
        EasyMock.expect(dataAccessor.fetchAllActiveStraddleWorkAssignments())
                .andReturn(ImmutableMap.of(CHE_GKEY_1, WA_GKEY_1))
                .once();

        // Run test
        EasyMock.expect(component.getDataAccessor()).andReturn(dataAccessor).anyTimes();
        // anyTimes is used because the fetch may call the getters any number of times; only the
        // accessor fetch is pinned to exactly once.
        EasyMock.expect(component.getModel()).andReturn(model).anyTimes();
        EasyMock.replay(dataAccessor, component);
        component.fetchActiveStraddleWorkAssignments();

        // These checks pass only if the map returned by the accessor reached the model, keyed by
        // CHE with the WA as value.
        Assert.assertFalse("Active straddle WA map on the Ht model should not be empty after fetchActiveStraddleWorkAssignments is run",
                model.getOngoingMoveWaMap().isEmpty());
        Assert.assertTrue("Map should have the expected Che Gkey",
                model.getOngoingMoveWaMap().containsKey(CHE_GKEY_1));
        Assert.assertTrue("Map should have the expected WA Gkey",
                model.getOngoingMoveWaMap().containsValue(WA_GKEY_1));

        EasyMock.verify(dataAccessor, component);
    }
}
