/*
 * Checks that the ECS application status generator emits an application status event on the Yard
 * entity for each of two yards. Each run creates the yard's test data and sends an ECS status
 * message reporting system ECS in state STARTING through that yard's adapter. It then compares the
 * first generated event's user context with the yard's context. The two messages are identical
 * apart from the adapter id, so only that id and the expected context separate the runs.
 */
package com.talbero.control.esb.multifacility.yardcrane;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneECSAppStatusGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class YardCraneEcsApplicationEventGeneratorSaTestSuite extends BaseYardCraneMultiFacilityEventGenerator {
    public YardCraneEcsApplicationEventGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName, new YardCraneECSAppStatusGenerator());
    }

    public void testEcsApplicationStatusUpdated() {
        createTestDataForYard1111();

        // The expected event names no field values, only the type, the entity and the yard-1111
        // user context.
        IBusEvent expectedBusEventForYard1111 = new MockBusEvent(BusEventTypeEnum.ECI_ECS_APPLICATION_STATUS, "Yard", getTestUserContextAtYrd1111());

        List<? extends IBusEvent> outBusEventsForYard1111 = assertEventGeneration(getStandardEcsApplicationStatusResponseMutator(_adapterId1)
                .setEciMessageField("YCEAS_SYSTEM_ID", "ECS")
                .setEciMessageField("YCEAS_START_TIME", new Date())
                .setEciMessageField("YCEAS_REFERENCE_TIME", new Date())
                .setEciMessageField("YCEAS_STATUS", "STARTING")
                .setEciMessageField("YCEAS_UPDATED", new Date()), expectedBusEventForYard1111);

        assertUserContextEventGeneration(outBusEventsForYard1111.get(0), expectedBusEventForYard1111);

        // Recreates test data in the yard-1121 session before that yard's message is sent.
        createTestDataForYard1121();

        IBusEvent expectedBusEventForYard1121 = new MockBusEvent(BusEventTypeEnum.ECI_ECS_APPLICATION_STATUS, "Yard", getTestUserContextAtYrd1121());

        List<? extends IBusEvent> outBusEventsForYard1121 = assertEventGeneration(getStandardEcsApplicationStatusResponseMutator(_adapterId2)
                .setEciMessageField("YCEAS_SYSTEM_ID", "ECS")
                .setEciMessageField("YCEAS_START_TIME", new Date())
                .setEciMessageField("YCEAS_REFERENCE_TIME", new Date())
                .setEciMessageField("YCEAS_STATUS", "STARTING")
                .setEciMessageField("YCEAS_UPDATED", new Date()), expectedBusEventForYard1121);

        assertUserContextEventGeneration(outBusEventsForYard1121.get(0), expectedBusEventForYard1121);
    }
}
