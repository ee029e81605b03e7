/*
 * Drives the transformer with yard test data. It sets up a gate and a truck exchange area, creates
 * a visit with one delivery transaction and moves the visit onto the exchange lane. It then fires
 * position-update events through generateEciMessages and checks the results. No request is sent
 * while the block is not automated, and a BizViolation is thrown while the unit lacks an ECS
 * reference. A delivery gives a ReadyForOperation plus an UpdateContainerMove, a receival gives a
 * single ReadyForOperation with chassis placement, and a CANCEL status gives a
 * TruckVisitCancelled.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ChassisLengthEnum;
import com.talbero.control.beans.dtls.ChassisRelativePositionEnum;
import com.talbero.control.beans.dtls.StackLengthEnum;
import com.talbero.control.beans.dtls.TruckVisitCancelled;
import com.talbero.control.beans.dtls.TruckVisitReadyForOperation;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsTruckDeliveryWithTvAndTranTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.RoadField;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see TruckVisitEventToRequestTransformer
 */
public class TruckVisitEventToRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {

    public TruckVisitEventToRequestTransformerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * - TruckVisitReadyForOperation is sent when the TV arrives at an exchange lane of an automated block.
     * - TruckVisitCancelled is sent when the TV status changes to CANCEL.
     */
    public void testTruckVisitEvents() throws BizViolation {
        // AtomicReferences carry values out of the lambdas, which can only capture effectively
        // final locals.
        AtomicReference<Long> tvGkey = new AtomicReference<>();
        AtomicReference<LocPosition> tvPos = new AtomicReference<>();
        Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);
        // Each setup step runs in its own sessionForYard1111 callable, and throwIfError fails the
        // test on any collected error.
        final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData)
                sessionForYard1111().invokeCallable(() -> {
                    DtlsTruckDeliveryWithTvAndTranTestData testData =
                            DtlsTruckDeliveryWithTvAndTranTestData.getTestData();
                    // Resets the shared test data before the gate and exchange area are set up.
                    testData.reset();
                    DtlsControlTestUtils.setupTestGate();
                    DtlsControlTestUtils.setupTruckExchangeArea(testData.getOriginBlockName(),
                            testData.getOriginAscLsTzName(), testData.getOriginLsTzPos(), false);
                    return testData;
                }).throwIfError().getResult();

        sessionForYard1111().invokeRunnable(() -> {
            TruckVisitDetails tvdtls = data.createTruckVisit();
            tvGkey.set(tvdtls.getCvdGkey());
        }).throwIfError();

        // Create TV transaction for the ufv.
        sessionForYard1111().invokeRunnable(() -> {
            TruckVisitDetails tvdtls = data.getTvdtls();
            TruckTransaction tran = data.createTransaction(tvdtls, 1);
            data.submitTransactionDoneForGate(tvdtls, tran);
            // Clears the unit's ECS reference so that the automated-block run below fails until it
            // is set again.
            data.getUfv().updateEcsUnitReference(null);
        }).throwIfError();

        // Put the TV on the exchange lane position.
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(data.getFetchWiGkey());
            // Marks the fetch work instruction as an imminent move.
            wi.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.IMMINENT_MOVE);
            HibernateApi.getInstance().save(wi);
            // Builds a yard position at the origin transfer zone lane; the transformer derives the
            // exchange area from its slot.
            LocPosition yardPos = LocPosition.createYardPosition(
                    data.getUyv().getUyvYard(), data.getOriginLsTzPos(),
                    null, data.getUfv().getBasicLength(), true);
            TruckVisitDetails tv = data.getTvdtls();
            tv.setTvdtlsPosition(yardPos);
            tvPos.set(yardPos);

            ExchangeLane lane = ExchangeLane.findById(data.getOriginLsTzPos());
            assertNotNull("Expect lane to be defined", lane);
            assertNotNull("Expect lane.yardStack to be defined", lane.getYardStack());
            // The lane and next exchange area are set so that createContainersToTruckForPickups,
            // which uses the next exchange area id, finds the pending delivery.
            tv.setTvdtlsExchangeLane(lane);
            tv.setTvdtlsNextExchangeArea(lane.getXchlnXcharea());
        }).throwIfError();
        // The event map carries the gkey and the position; the position field is what makes the
        // transformer treat the event as an arrival.
        eventMap.put(ArgoField.CVD_GKEY, tvGkey.get());
        ((Map) eventMap).put(RoadField.TVDTLS_POSITION, tvPos.get());

        // Block is not automated yet, so no messages are expected.
        generateEciMessages(tvGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 0);

        // make block automated
        sessionForYard1111().invokeRunnable(() ->
                DtlsControlTestUtils.setBlockAutomated(data.getOriginAscLsTzName(), true)
        ).throwIfError();

        // should fail because the ufv has no ecsUnitReference
        try {
            // The empty catch means the expected BizViolation passes the test, while fail()
            // catches its absence.
            generateEciMessages(tvGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap,0);
            fail("Expected a BizViolation about the missing ecsUnitReference, but none happened");
        } catch (BizViolation violation) {
        }

        // Sets an ECS reference, which then appears in the container identification checks below.
        sessionForYard1111().invokeRunnable(() -> data.getUfv().updateEcsUnitReference("set-by-other-event")).throwIfError();

        // Expect one TruckVisitReadyForOperation and one UpdateContainerMove request.
        ((Map) eventMap).put(RoadField.TVDTLS_POSITION, tvPos.get());
        // Two requests are expected: the ReadyForOperation first, then the UpdateContainerMove for
        // the delivery.
        Iterator<Map<String, Object>> reqIter = generateEciMessages(tvGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED,
                eventMap, 2);
        assertContainerIdentification(
                assertTruckVisitReadyForOperation(
                        assertTruckVisitBase(assertProgressTruckVisitRequest(reqIter.next(), TruckVisitReadyForOperation.class),
                                data.getTruckIdOrLicenseNbr(), tvGkey.get()), data.getOriginAscLsTzName(), data.getOriginLsTzPosPart(1),
                        1, 0)
                        .getContainerToTruck().get(0), "set-by-other-event", data.getUnitId());

        // Checks that the move targets the unit on the front 40-foot chassis at the origin lane,
        // with the door facing west.
        assertChassisPosition(assertSingleTarget(
                assertUpdateContainerMoveRequest(reqIter.next(), true, null).getTarget(),
                data.getUnitId()).getHandlingPosition().get(0),
                data.getUnitId(), data.getTruckIdOrLicenseNbr(),
                String.valueOf(data.getPositionOnTruck()), "4200" + "." + ChassisRelativePositionEnum.FRONT.value(),
                ChassisLengthEnum.FEET_40, ChassisRelativePositionEnum.FRONT, null, null, null,
                data.getOriginAscLsTzName(), data.getOriginLsTzPosPart(1), CardinalDirectionEnum.WEST);

        // Turn the WI and the transactions into a receival.
        sessionForYard1111().invokeRunnable(() -> {
            // A receival work instruction and RE transactions make the container count as on the
            // truck. No delivery remains, so only one request is expected and the chassis carries
            // the container.
            WorkInstruction wi = WorkInstruction.hydrate(data.getFetchWiGkey());
            wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.Receival);
            HibernateApi.getInstance().save(wi);
            for (TruckTransaction tran : data.getTvdtls().getActiveTransactions()) {
                tran.setTranSubType(TranSubTypeEnum.RE);
            }
        }).throwIfError();

        reqIter = generateEciMessages(tvGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
        assertPositionOnChassis(
                assertChassis(
                assertTruckVisitReadyForOperation(
                        assertTruckVisitBase(assertProgressTruckVisitRequest(reqIter.next(), TruckVisitReadyForOperation.class),
                                data.getTruckIdOrLicenseNbr(), tvGkey.get()),
                        data.getOriginAscLsTzName(), data.getOriginLsTzPosPart(1),
                        0, 1)
                        .getTruckInformation().getChassis().get(0),
                ChassisLengthEnum.FEET_40, 1)
                .getPositionOnChassisDefinition().get(0), 
                CardinalDirectionEnum.WEST, StackLengthEnum.FEET_40,
                "set-by-other-event",
                data.getUnitId(), "4200");

        // canceled
        eventMap.put(RoadField.TVDTLS_STATUS, TruckVisitStatusEnum.CANCEL);
        reqIter = generateEciMessages(tvGkey.get(), BusEventTypeEnum.DB_ENTITY_UPDATED, eventMap, 1);
        assertTruckVisitBase(assertProgressTruckVisitRequest(reqIter.next(), TruckVisitCancelled.class), 
                data.getTruckIdOrLicenseNbr(), tvGkey.get());
        }

    /**
     * Runs the transformer for a TruckVisitDetails bus event and asserts the number of generated messages.
     *
     * @throws BizViolation on error.
     */
    @NotNull
    protected Iterator<Map<String, Object>> generateEciMessages(@NotNull Serializable inTvGkey,
                                                                @NotNull BusEventTypeEnum inBusEventType,
                                                                @Nullable Map<MetafieldId, Serializable> inAttributes,
                                                                int inExpectedMsgCount)
            throws BizViolation {
        // Runs the transformer through the test utility as an event on TruckVisitDetails keyed by
        // CVD_GKEY.
        Collection<Map<String, Object>> generatedEciMessages = DtlsControlTestUtils.executeBusEventTransformer(
                getTestUserContextAtYrd1111(), new TruckVisitEventToRequestTransformer(),
                inBusEventType, "TruckVisitDetails", ArgoField.CVD_GKEY, inTvGkey, inAttributes);
        // The count check comes first, so a wrong number of messages fails before any caller reads
        // the iterator.
        assertEquals(inExpectedMsgCount, generatedEciMessages.size());
        assertNotNull("Collection.iterator not null", generatedEciMessages.iterator());
        return generatedEciMessages.iterator();
    }

}
