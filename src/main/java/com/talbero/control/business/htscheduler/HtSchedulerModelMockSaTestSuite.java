/*
 * Unit tests for HtSchedulerModel that each build a fresh model for CHE pool 100, feed it through
 * the model's add methods, then check one query. Paired tests show that a query on an empty model
 * answers false without throwing, and that the matching add call makes it answer true. The last
 * test uses an EasyMock move to check that accepting a move takes it out of the
 * ready-for-scheduling map.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableMultimap;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class HtSchedulerModelMockSaTestSuite {

    private static final Long CHE_POOL_GKEY = 100L;

    @Test
    public void isAscDispatched() {
        IHtSchedulerModel schedulerModel = createSchedulerModel();
        // The work instruction carries a work assignment gkey and a UFV gkey of 1, and the UFV map
        // below links instruction 1 to UFV 1, so isAscDispatched is asked about UFV 1.
        ValueObject wiVo = new ValueObject("WorkInstruction");
        wiVo.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT, 1L);
        wiVo.setFieldValue(MovesCompoundField.WI_UYV_UFV, 1L);
        schedulerModel.addActiveAscInboundWiCollection(Collections.singletonList(wiVo));

        Map<Long, Long> wiUfvMap = new HashMap<Long, Long>(1);
        wiUfvMap.put(1L, 1L);
        schedulerModel.addUfvMap(wiUfvMap);

        Assert.assertTrue(schedulerModel.isAscDispatched(1L));
    }

    @Test
    public void isItvEnrouteOrDestinationNoException() {
        IHtSchedulerModel schedulerModel = createSchedulerModel();
        Assert.assertFalse(schedulerModel.isItvEnrouteOrAtDestination(1L));
    }

    @Test
    public void isItvEnrouteOrDestinationWithNoEcEvent() {
        IHtSchedulerModel schedulerModel = createSchedulerModel();
        Map<Long, Long> itvDeliveryWaMap = new HashMap<Long, Long>();
        itvDeliveryWaMap.put(1L, 1L);
        // An ongoing work assignment alone is not enough: without an EC event for it the model
        // must still answer false.
        schedulerModel.addOngoingMoveWaMap(itvDeliveryWaMap);
        Assert.assertFalse(schedulerModel.isItvEnrouteOrAtDestination(1L));
    }

    @Test
    public void isItvEnrouteOrDestination() {
        IHtSchedulerModel schedulerModel = createSchedulerModel();
        Map<Long, Long> itvDeliveryWaMap = new HashMap<Long, Long>();
        itvDeliveryWaMap.put(1L, 1L);
        schedulerModel.addOngoingMoveWaMap(itvDeliveryWaMap);

        Map<Long, String> ecEventMap = new HashMap<Long, String>();
        // Every gkey here is 1, so the test can't tell whether the event map is looked up by CHE
        // gkey or by work assignment gkey.
        ecEventMap.put(1L, "AYDR");
        schedulerModel.addOngoingWaEcEventMap(ecEventMap);

        Assert.assertTrue(schedulerModel.isItvEnrouteOrAtDestination(1L));
    }

    @Test
    public void shouldItvCollectTwinSeparatelyThrowsNoException() {
        IHtSchedulerModel schedulerModel = createSchedulerModel();
        Assert.assertFalse(schedulerModel.shouldItvCollectTwinSeparately(1L));
    }

    @Test
    public void shouldItvCollectTwinSeparately() {
        IHtSchedulerModel schedulerModel = createSchedulerModel();
        schedulerModel.addTwinWisToBeCollectedSeparately(Collections.singleton(1L));
        Assert.assertTrue(schedulerModel.shouldItvCollectTwinSeparately(1L));
    }

    @Test
    public void isBusyThrowsNoException() {
        IHtSchedulerModel schedulerModel = createSchedulerModel();
        Assert.assertFalse(schedulerModel.isBusy(1L));
    }

    @Test
    public void isItvBusy() {
        HtSchedulerModel schedulerModel = createSchedulerModel();
        // An entry for CHE 1 in the ongoing move map is enough to make CHE 1 count as busy.
        schedulerModel.addOngoingMoveWaMap(Collections.singletonMap(1L, 1L));
        Assert.assertTrue(schedulerModel.isBusy(1L));
    }

    @Test
    public void removeAcceptedMove() {
        HtSchedulerModel schedulerModel = createSchedulerModel();
        IHtCandidateMove mockMove = EasyMock.createMock(IHtCandidateMove.class);
        // anyTimes lets the model call these two methods as often as it likes, or not at all;
        // createMock makes a call to any other interface method fail the test.
        EasyMock.expect(mockMove.getWiGkey()).andReturn(10L).anyTimes();
        EasyMock.expect(mockMove.describeWi()).andReturn("TestMove").anyTimes();
        // replay must come before the move is handed to the model, or its calls would be recorded
        // as expectations instead of answered.
        EasyMock.replay(mockMove);
        schedulerModel.addWis(ImmutableMultimap.of(1L, mockMove));
        schedulerModel.addWisReadyForScheduling(ImmutableMultimap.of(1L, mockMove));
        schedulerModel.removeAcceptedMove(mockMove, "testRemoveAcceptedMove");
        Assert.assertFalse(schedulerModel.getWiReadyForScheduling().values().contains(mockMove));
        EasyMock.verify(mockMove);
    }

    private static HtSchedulerModel createSchedulerModel() {
        return new HtSchedulerModel(CHE_POOL_GKEY, new Date());
    }
}
