/*
 * Checks that the truck status event generator emits a UTR status event with the truck's slot
 * position for each of two yards. Each run creates the yard's CHE data and a UTR with id UTR001 in
 * that yard's session, then builds the expected slot from the transfer zone and bay with
 * YcPosition. It sends a truck status message naming the truck and the yard's CHE, and compares
 * the first generated event's user context with the yard's.
 */
package com.talbero.control.esb.multifacility.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneTruckStatusEventGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class YardCraneTruckStatusEventGeneratorSaTestSuite extends BaseYardCraneMultiFacilityEventGenerator {
    public YardCraneTruckStatusEventGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName, new YardCraneTruckStatusEventGenerator());
    }

    public void testYardCraneUtrStatusUpdated() {
        createTestDataForYard1111();
        createInitUtrForYard1111(UTR_ID);

        // The expected slot is built from the YCTRS_TZ value LSTZ, bay 001 and cell 1, not from
        // the block 04A the message also sends. It must therefore track YCTRS_TZ and LOC_BAY.
        Serializable positionForYard1111 = YcPosition.toNavisLocSlot(null, "LSTZ", LOC_BAY, "1", null, getTestUserContextAtYrd1111());
        IBusEvent expectedBusEventForYard1111 = new MockBusEvent(BusEventTypeEnum.ECI_UTR_STATUS_UPDATED, "Yard", getTestUserContextAtYrd1111(),
                new MetafieldValuePair(ArgoField.POS_SLOT, positionForYard1111));

        // YCTRS_CHE_ID takes its id from _che1, which createTestDataForYard1111 fills, so the data
        // setup above must run first.
        List<? extends IBusEvent> outBusEventsForYard1111 = assertEventGeneration(getStandardYardCraneTruckStatusResponseMutator(_adapterId1)
                .setEciMessageField("YCTRS_TRUCK_ID", UTR_ID)
                .setEciMessageField("YCTRS_CHE_ID", _che1.getCheId())
                .setEciMessageField("YCTRS_BLOCK", "04A")
                .setEciMessageField("YCTRS_BAY", LOC_BAY)
                .setEciMessageField("YCTRS_TZ", "LSTZ")
                .setEciMessageField("YCTRS_UPDATED", new Date())
                .setEciMessageField("YCTRS_CREATED", new Date()), expectedBusEventForYard1111);

        assertUserContextEventGeneration(outBusEventsForYard1111.get(0), expectedBusEventForYard1111);

        createTestDataForYard1121();
        // The same UTR id is created again, now in the yard-1121 session, and _che2 read below
        // comes from the setup call just before.
        createInitUtrForYard1121(UTR_ID);

        // Here the transfer zone is 01LS, matching the YCTRS_TZ sent in the yard-1121 message.
        Serializable positionForYard1121 = YcPosition.toNavisLocSlot(null, "01LS", LOC_BAY, "1", null, getTestUserContextAtYrd1121());
        IBusEvent expectedBusEventForYard1121 = new MockBusEvent(BusEventTypeEnum.ECI_UTR_STATUS_UPDATED, "Yard", getTestUserContextAtYrd1121(),
                new MetafieldValuePair(ArgoField.POS_SLOT, positionForYard1121));

        List<? extends IBusEvent> outBusEventsForYard1121 = assertEventGeneration(getStandardYardCraneTruckStatusResponseMutator(_adapterId2)
                .setEciMessageField("YCTRS_TRUCK_ID", UTR_ID)
                .setEciMessageField("YCTRS_CHE_ID", _che2.getCheId())
                .setEciMessageField("YCTRS_BLOCK", "05A")
                .setEciMessageField("YCTRS_BAY", LOC_BAY)
                .setEciMessageField("YCTRS_TZ", "01LS")
                .setEciMessageField("YCTRS_UPDATED", new Date())
                .setEciMessageField("YCTRS_CREATED", new Date()), expectedBusEventForYard1121);

        assertUserContextEventGeneration(outBusEventsForYard1121.get(0), expectedBusEventForYard1121);
    }

    /**
     * Creates the UTR inside the yard-1111 session through ControlTestUtils.initUTRChe.
     * throwIfError turns an error in the runnable into an exception.
     */
    private void createInitUtrForYard1111(final String inUtrId) {
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.initUTRChe(inUtrId)).throwIfError();
    }

    private void createInitUtrForYard1121(final String inUtrId) {
        sessionForYard1121().invokeRunnable(() -> ControlTestUtils.initUTRChe(inUtrId)).throwIfError();
    }

    private static final String UTR_ID = "UTR001";
    private static final String LOC_BAY = "001";
}
