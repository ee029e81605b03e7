/*
 * Checks that the area-status event generator turns a yard-crane area status message into a
 * StackStatus event, once for yard 1111 and once for yard 1121. Each run creates the yard's test
 * data and builds the expected bin position with YcPosition in that yard's user context. It then
 * sends a message with the same block, bay and cell through assertEventGeneration and compares the
 * user context of the first generated event. The runs differ only in block, adapter id and user
 * context, so the second run checks the generator against a different facility's context.
 */
package com.talbero.control.esb.multifacility.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneAreaStatusEventGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class YardCraneAreaStatusEventGeneratorSaTestSuite extends BaseYardCraneMultiFacilityEventGenerator {
    public YardCraneAreaStatusEventGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName, new YardCraneAreaStatusEventGenerator());
    }

    public void testYardCraneAreaStatusUpdated() {
        createTestDataForYard1111();

        // The expected bin name uses block 04A, bay 019 and cell 1. These are the same values the
        // message sets in YCARS_BLOCK, YCARS_BAY and YCARS_CELL, so the two must change together.
        Serializable positionForYard1111 = YcPosition.toNavisLocSlot(null, "04A", LOC_BAY, LOC_CELL, null, getTestUserContextAtYrd1111());
        IBusEvent expectedBusEventForYard1111 = new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", getTestUserContextAtYrd1111(),
                new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, positionForYard1111));

        List<? extends IBusEvent> outBusEventsForYard1111 = assertEventGeneration(getStandardYardCraneAreaStatusResponseMutator(_adapterId1)
                .setEciMessageField("YCARS_BLOCK", "04A")
                .setEciMessageField("YCARS_BAY", LOC_BAY)
                .setEciMessageField("YCARS_BAY_TYPE", LOC_BAY_TYPE)
                .setEciMessageField("YCARS_CELL", LOC_CELL)
                .setEciMessageField("YCARS_STATUS", STATUS_AVAILABLE)
                .setEciMessageField("YCARS_CREATED", new Date())
                .setEciMessageField("YCARS_UPDATED", new Date())
                .setEciMessageField("YCARS_ACTIVE", ACTIVE), expectedBusEventForYard1111);
        // Only the first generated event is compared for user context, and an empty result list
        // would throw here.
        assertUserContextEventGeneration(outBusEventsForYard1111.get(0), expectedBusEventForYard1111);

        createTestDataForYard1121();

        // Same construction as yard 1111, but with block 05A and the yard-1121 user context.
        Serializable positionForYard1121 = YcPosition.toNavisLocSlot(null, "05A", LOC_BAY, LOC_CELL, null, getTestUserContextAtYrd1121());
        IBusEvent expectedBusEventForYard1121 = new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", getTestUserContextAtYrd1121(),
                new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, positionForYard1121));

        List<? extends IBusEvent> outBusEventsForYard1121 = assertEventGeneration(getStandardYardCraneAreaStatusResponseMutator(_adapterId2)
                .setEciMessageField("YCARS_BLOCK", "05A")
                .setEciMessageField("YCARS_BAY", LOC_BAY)
                .setEciMessageField("YCARS_BAY_TYPE", LOC_BAY_TYPE)
                .setEciMessageField("YCARS_CELL", LOC_CELL)
                .setEciMessageField("YCARS_STATUS", STATUS_AVAILABLE)
                .setEciMessageField("YCARS_CREATED", new Date())
                .setEciMessageField("YCARS_UPDATED", new Date())
                .setEciMessageField("YCARS_ACTIVE", ACTIVE), expectedBusEventForYard1121);
        assertUserContextEventGeneration(outBusEventsForYard1121.get(0), expectedBusEventForYard1121);
    }

    /**
     * Sent as an Integer, while ACTIVE below is sent as the string "1".
     */
    private static final Integer STATUS_AVAILABLE = 1;

    private static final String LOC_BAY_TYPE = "RMG";
    private static final String LOC_BAY = "019";
    private static final String LOC_CELL = "1";
    private static final String ACTIVE = "1";
}
