/*
 * Checks that the CHE status event generator produces an ASC status event on the Che entity for
 * each of two yards. For each yard the test creates its CHE data and builds an expected event
 * carrying the CHE gkey. It fills a che-status message for crane ASC01 in block 04A or ASC02 in
 * block 05A, then compares the first generated event's user context with that yard's context. The
 * che-status mutator carries no adapter id, so each message sets eciAdapterId explicitly as its
 * last field.
 */
package com.talbero.control.esb.multifacility.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneCheStatusEventGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class YardCraneCheStatusEventGeneratorSaTestSuite extends BaseYardCraneMultiFacilityEventGenerator {
    /**
     * Status values the message sends for both yards. Only the crane id, block and adapter id vary
     * between the two runs.
     */
    private static final String ONLINESTATUS_AUTO = "AUTO";
    private static final String WORKSTATUS_WORKING = "WORKING";
    private static final String SEQUENCE_STATUS_WAITING_FOR_INSTRUCTION = "WAITING_FOR_INSTRUCTION";

    private static final String LOC_BAY_TYPE = "RMG";
    private static final String LOC_BAY = "1";
    private static final String ACTIVE = "1";

    public YardCraneCheStatusEventGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName, new YardCraneCheStatusEventGenerator());
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    public void testYardCraneCheStatusUpdatedForMultipleYards() {
        //Test Yard 1111
        createTestDataForYard1111();

        // The expected gkey is read from _fetchCheGkey at this point, after the yard's test data
        // has been created. The second yard reads it again at its own step.
        IBusEvent expectedBusEventForYard1111 = new MockBusEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, "Che", getTestUserContextAtYrd1111(), new MetafieldValuePair(ArgoField.CHE_GKEY, _fetchCheGkey));

        // The field values differ from the yard-1121 run only in YCCHS_CHE_ID, YCCHS_LOC_BLOCK and
        // eciAdapterId.
        List<? extends IBusEvent> outBusEventsForYard1111 = assertEventGeneration(getStandardYardCraneCheStatusResponseMutator()
                .setEciMessageField("YCCHS_CHE_ID", "ASC01")
                .setEciMessageField("YCCHS_ONLINE_STATUS", ONLINESTATUS_AUTO)
                .setEciMessageField("YCCHS_WORK_STATUS", WORKSTATUS_WORKING)
                .setEciMessageField("YCCHS_SEQUENCE_STATUS", SEQUENCE_STATUS_WAITING_FOR_INSTRUCTION)
                .setEciMessageField("YCCHS_UPDATED", new Date())
                .setEciMessageField("YCCHS_LOC_BLOCK", "04A")
                .setEciMessageField("YCCHS_LOC_BAY_TYPE", LOC_BAY_TYPE)
                .setEciMessageField("YCCHS_LOC_BAY", LOC_BAY)
                .setEciMessageField("YCCHS_CONTAINER_1", null)
                .setEciMessageField("YCCHS_ACTIVE", ACTIVE)
                .setEciMessageField("eciAdapterId", _adapterId1), expectedBusEventForYard1111);

        // Compares the first generated event's user context with yard 1111's, and an empty result
        // would throw here.
        assertUserContextEventGeneration(outBusEventsForYard1111.get(0), expectedBusEventForYard1111);

        //Test Yard 1121
        createTestDataForYard1121();

        IBusEvent expectedBusEventForYard1121 = new MockBusEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, "Che", getTestUserContextAtYrd1121(), new MetafieldValuePair(ArgoField.CHE_GKEY, _fetchCheGkey));

        List<? extends IBusEvent> outBusEventsForYard1121 = assertEventGeneration(getStandardYardCraneCheStatusResponseMutator()
                .setEciMessageField("YCCHS_CHE_ID", "ASC02")
                .setEciMessageField("YCCHS_ONLINE_STATUS", ONLINESTATUS_AUTO)
                .setEciMessageField("YCCHS_WORK_STATUS", WORKSTATUS_WORKING)
                .setEciMessageField("YCCHS_SEQUENCE_STATUS", SEQUENCE_STATUS_WAITING_FOR_INSTRUCTION)
                .setEciMessageField("YCCHS_UPDATED", new Date())
                .setEciMessageField("YCCHS_LOC_BLOCK", "05A")
                .setEciMessageField("YCCHS_LOC_BAY_TYPE", LOC_BAY_TYPE)
                .setEciMessageField("YCCHS_LOC_BAY", LOC_BAY)
                .setEciMessageField("YCCHS_CONTAINER_1", null)
                .setEciMessageField("YCCHS_ACTIVE", ACTIVE)
                .setEciMessageField("eciAdapterId", _adapterId2), expectedBusEventForYard1121);

        assertUserContextEventGeneration(outBusEventsForYard1121.get(0), expectedBusEventForYard1121);
    }
}
