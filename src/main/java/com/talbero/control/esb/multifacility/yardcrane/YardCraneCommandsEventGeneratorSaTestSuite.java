/*
 * Checks that the commands event generator reports an unordered ASC entry for a completed command
 * in each of two yards. For each yard it creates the yard's test data and builds a standard ASC
 * commands message for that yard's adapter through YcTestUtils. It fills the command queue, time,
 * origin, actual-destination and container groups, then compares the first generated event's user
 * context with the yard's own. The expected events carry no field values, so only event type,
 * entity and user context are specified.
 */
package com.talbero.control.esb.multifacility.yardcrane;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eci.yardcrane.util.YcTestUtils;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneCommandsEventGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class YardCraneCommandsEventGeneratorSaTestSuite extends BaseYardCraneMultiFacilityEventGenerator {
    public YardCraneCommandsEventGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName, new YardCraneCommandsEventGenerator());
    }

    public void testAscCommandWorking() {
        createTestDataForYard1111();

        IBusEvent expectedBusEventForYard1111 = new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, "Che", getTestUserContextAtYrd1111());

        EciMessageMutator standardAscCommandsResponseMutator = YcTestUtils.getStandardAscCommandsResponseMutator(_adapterId1);

        // Crane ASC01 with status COMPLETE. The yard-1121 run repeats these calls with ASC02 and
        // keeps every other value the same, including container TEST0000001.
        YcTestUtils.setCommandQueueAttributes(standardAscCommandsResponseMutator, "ASC01", "COMPLETE", 1L, 1L, null);
        // Four dates are set to the current time and the remaining three are left null.
        YcTestUtils.setCQDateTimeAttributes(standardAscCommandsResponseMutator, new Date(), new Date(), new Date(), new Date(), null, null, null);
        YcTestUtils.setCQOriginLocationAttributes(standardAscCommandsResponseMutator, "RMG", "M27", "33", "F", "A");
        YcTestUtils.setCQActualDestinationLocationAttributes(standardAscCommandsResponseMutator, "HIGH_ROW", "L27", "01", "A", "A");
        YcTestUtils.setCQContainerAttributes(standardAscCommandsResponseMutator, "TEST0000001", "1219", "244", "40G1", "HIGH_ROW", null);

        List<? extends IBusEvent> outBusEventsForYard1111 = assertEventGeneration(standardAscCommandsResponseMutator, expectedBusEventForYard1111);

        assertUserContextEventGeneration(outBusEventsForYard1111.get(0), expectedBusEventForYard1111);

        createTestDataForYard1121();

        IBusEvent expectedBusEventForYard1121 = new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, "Che", getTestUserContextAtYrd1121());

        // A fresh mutator is built for the second yard instead of reusing the first, so it starts
        // from the standard fields with _adapterId2.
        EciMessageMutator standardAscCommandsResponseMutator2 = YcTestUtils.getStandardAscCommandsResponseMutator(_adapterId2);
        YcTestUtils.setCommandQueueAttributes(standardAscCommandsResponseMutator2, "ASC02", "COMPLETE", 1L, 1L, null);
        YcTestUtils.setCQDateTimeAttributes(standardAscCommandsResponseMutator2, new Date(), new Date(), new Date(), new Date(), null, null, null);
        YcTestUtils.setCQOriginLocationAttributes(standardAscCommandsResponseMutator2, "RMG", "M27", "33", "F", "A");
        YcTestUtils.setCQActualDestinationLocationAttributes(standardAscCommandsResponseMutator2, "HIGH_ROW", "L27", "01", "A", "A");
        YcTestUtils.setCQContainerAttributes(standardAscCommandsResponseMutator2, "TEST0000001", "1219", "244", "40G1", "HIGH_ROW", null);

        List<? extends IBusEvent> outBusEventsForYard1121 = assertEventGeneration(standardAscCommandsResponseMutator2, expectedBusEventForYard1121);

        assertUserContextEventGeneration(outBusEventsForYard1121.get(0), expectedBusEventForYard1121);
    }
}
