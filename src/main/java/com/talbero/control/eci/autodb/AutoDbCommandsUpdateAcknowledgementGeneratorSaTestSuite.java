/*
 * Tests AutoDbCommandsUpdateAcknowledgementGeneratorFactory by building AutoDb command update
 * messages with EciMessageMutator, pairing them with mock bus events, and checking the
 * acknowledgement map of the generator it returns. Every test follows the same order: build the
 * inbound message, build the event array, ask the shared factory field for a generator with an
 * optional problem text, assert it is not null, then read its acknowledgement map. The assertions
 * fix the expected mapping: the *COM_STATUS value becomes *ORD_STATUS in the acknowledgement while
 * the *ORD_STATUS sent in is not echoed, and the command version and gkey land on *ORD_ keys. The
 * constants at the end give distinct numbers, so a value read from the wrong field fails an
 * assertion.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public class AutoDbCommandsUpdateAcknowledgementGeneratorSaTestSuite extends BaseTestCase {

    /**
     * JUnit-style constructor that only hands the test name to BaseTestCase.
     */
    public AutoDbCommandsUpdateAcknowledgementGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * QC case: QCCOM_STATUS is COMPLETE while QCORD_STATUS says WORKING, with one
     * ECI_QC_ORDER_COMPLETED event, so the acknowledgement must report COMPLETE taken from the
     * command status.
     */
    public void testQcCompleted() throws BizViolation {
        final String problem = "one problem";
        Map<String, Object> autodbAgvCommandsUpdateMap = new EciMessageMutator("qc_commands")
                .setEciMessageField("eciAdapterId", getEciAdapterId())
                .setEciMessageField("QCCOM_COMMANDGKEY", TEST_COMMANDS_COMMAND_GKEY)
                .setEciMessageField("QCCOM_ORDERGKEY", TEST_COMMANDS_ORDER_GKEY)
                .setEciMessageField("QCCOM_QCID", TEST_CHENAME_QC01)
                .setEciMessageField("QCCOM_COMMANDVERSION", TEST_COMMANDS_COMMAND_VERSION)
                .setEciMessageField("QCCOM_ORDERVERSION", TEST_COMMANDS_ORDER_VERSION)
                .setEciMessageField("QCORD_STATUS", "WORKING") // qcord status will be ignored
                .setEciMessageField("QCCOM_STATUS", "COMPLETE")
                .getEciMessage();

        IBusEvent[] eventBusMessage = new IBusEvent[1];
        eventBusMessage[0] = new MockBusEvent(BusEventTypeEnum.ECI_QC_ORDER_COMPLETED, "WorkAssignment");

        // The factory receives the message map, the events and the problem text together, and the
        // test relies on it returning a generator for a qc_commands message.
        IEciUpdateAcknowledgementGenerator acknowledgementGenerator =
                _acknowledgementGeneratorFactory.getEciUpdateAcknowledgementGenerator(autodbAgvCommandsUpdateMap, eventBusMessage, problem);

        assertNotNull(acknowledgementGenerator);

        Map<String, Object> ackMap = acknowledgementGenerator.getUpdateAcknowledgementMessageMap();
        assertEquals("COMPLETE", ackMap.get("QCORD_STATUS"));
        // The problem text passed to the factory must come back unchanged under the
        // *_PROBLEMDESCRIPTION key.
        assertEquals(problem, ackMap.get("QCORD_PROBLEMDESCRIPTION"));
        // assertEquals here boxes the int 1 to Integer and the long 3 to Long, so the map must
        // hold those exact boxed types: a Long 1 for the version would not be equal.
        assertEquals(TEST_COMMANDS_COMMAND_VERSION, ackMap.get("QCORD_COMMANDVERSION"));
        assertEquals(TEST_COMMANDS_COMMAND_GKEY, ackMap.get("QCORD_COMMANDGKEY"));
    }

    /**
     * ASC case where the message carries both ASCORD_ and ASCCOM_ fields with different numbers.
     * Order-side values are 5, 6, 7 and 8, and command-side values are 1, 2 and 3, so the
     * assertions show which side each acknowledgement field is taken from.
     */
    public void testCompletedUnsolicitedAscOrder() throws BizViolation {
        Map<String, Object> completedUnsolicitedAscCommandsMap = new EciMessageMutator("asc_commands")
                .setEciMessageField("eciAdapterId", getEciAdapterId())
                .setEciMessageField("ASCORD_COMMANDGKEY", TEST_ORDERS_COMMAND_GKEY)
                .setEciMessageField("ASCORD_ORDERGKEY", TEST_ORDERS_ORDER_GKEY)
                .setEciMessageField("ASCORD_CHEID", TEST_CHENAME_AGV01)
                .setEciMessageField("ASCORD_COMMANDVERSION", TEST_ORDERS_COMMAND_VERSION)
                .setEciMessageField("ASCORD_ORDERVERSION", TEST_ORDERS_ORDER_VERSION)
                .setEciMessageField("ASCORD_STATUS", "ENTERED") // will be ignored
                .setEciMessageField("ASCCOM_COMMANDGKEY", TEST_COMMANDS_COMMAND_GKEY)
                .setEciMessageField("ASCCOM_CHEID", TEST_CHENAME_AGV01)
                .setEciMessageField("ASCCOM_COMMANDVERSION", TEST_COMMANDS_COMMAND_VERSION)
                .setEciMessageField("ASCCOM_ORDERVERSION", TEST_COMMANDS_ORDER_VERSION)
                .setEciMessageField("ASCCOM_STATUS", "COMPLETE") // this is the real status
                .getEciMessage();

        IBusEvent[] eventBusMessage = new IBusEvent[1];
        eventBusMessage[0] = new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment");

        IEciUpdateAcknowledgementGenerator acknowledgementGenerator =
                _acknowledgementGeneratorFactory.getEciUpdateAcknowledgementGenerator(completedUnsolicitedAscCommandsMap, eventBusMessage, null);

        assertNotNull(acknowledgementGenerator);

        Map<String, Object> ackMap = acknowledgementGenerator.getUpdateAcknowledgementMessageMap();
        // 8 can only come from ASCORD_ORDERGKEY, because the message sets no ASCCOM_ORDERGKEY.
        assertEquals(TEST_ORDERS_ORDER_GKEY, ackMap.get("ASCORD_ORDERGKEY"));
        assertEquals("COMPLETE", ackMap.get("ASCORD_STATUS"));
        // Expects the command-side version 1 and gkey 3, not the order-side 5 and 7 sent under
        // ASCORD_COMMANDVERSION and ASCORD_COMMANDGKEY.
        assertEquals(TEST_COMMANDS_COMMAND_VERSION, ackMap.get("ASCORD_COMMANDVERSION"));
        assertEquals(TEST_COMMANDS_COMMAND_GKEY, ackMap.get("ASCORD_COMMANDGKEY"));
    }

    /**
     * The ASC command is still WORKING although ASCORD_STATUS says CANCELED. With an
     * ECI_ASC_ORDER_ENTERED event, the acknowledgement must follow the command status.
     */
    public void testAscWorkingWhileOrderCanceled() throws BizViolation {
        final String problem = "one problem";
        Map<String, Object> autodbAgvCommandsUpdateMap = new EciMessageMutator("asc_commands")
                .setEciMessageField("eciAdapterId", getEciAdapterId())
                .setEciMessageField("ASCCOM_COMMANDGKEY", TEST_COMMANDS_COMMAND_GKEY)
                .setEciMessageField("ASCCOM_ORDERGKEY", TEST_COMMANDS_ORDER_GKEY)
                .setEciMessageField("ASCCOM_CHEID", TEST_CHENAME_ASC01)
                .setEciMessageField("ASCCOM_COMMANDVERSION", TEST_COMMANDS_COMMAND_VERSION)
                .setEciMessageField("ASCCOM_ORDERVERSION", TEST_COMMANDS_ORDER_VERSION)
                .setEciMessageField("ASCORD_STATUS", "CANCELED") // ASCORD STATUS will be ignored
                .setEciMessageField("ASCCOM_STATUS", "WORKING")
                .getEciMessage();

        IBusEvent[] eventBusMessage = new IBusEvent[1];
        eventBusMessage[0] = new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment");

        IEciUpdateAcknowledgementGenerator acknowledgementGenerator =
                _acknowledgementGeneratorFactory.getEciUpdateAcknowledgementGenerator(autodbAgvCommandsUpdateMap, eventBusMessage, problem);

        assertNotNull(acknowledgementGenerator);

        Map<String, Object> ackMap = acknowledgementGenerator.getUpdateAcknowledgementMessageMap();
        assertEquals("WORKING", ackMap.get("ASCORD_STATUS"));
        assertEquals(problem, ackMap.get("ASCORD_PROBLEMDESCRIPTION"));
        assertEquals(TEST_COMMANDS_COMMAND_VERSION, ackMap.get("ASCORD_COMMANDVERSION"));
        assertEquals(TEST_COMMANDS_COMMAND_GKEY, ackMap.get("ASCORD_COMMANDGKEY"));
    }

    /**
     * This is the same scenario as the ASC cancel test, for AGV fields and an
     * ECI_AGV_ORDER_ENTERED event.
     */
    public void testAgvWorkingWhileOrderCanceled() throws BizViolation {
        final String problem = "one problem";
        Map<String, Object> autodbAgvCommandsUpdateMap = new EciMessageMutator("agv_commands")
                .setEciMessageField("eciAdapterId", getEciAdapterId())
                .setEciMessageField("AGVCOM_COMMANDGKEY", TEST_COMMANDS_COMMAND_GKEY)
                .setEciMessageField("AGVCOM_ORDERGKEY", TEST_COMMANDS_ORDER_GKEY)
                .setEciMessageField("AGVCOM_CHEID", TEST_CHENAME_AGV01)
                .setEciMessageField("AGVCOM_COMMANDVERSION", TEST_COMMANDS_COMMAND_VERSION)
                .setEciMessageField("AGVCOM_ORDERVERSION", TEST_COMMANDS_ORDER_VERSION)
                .setEciMessageField("AGVORD_STATUS", "CANCELED") // AGVORD STATUS will be ignored
                .setEciMessageField("AGVCOM_STATUS", "WORKING")
                .getEciMessage();

        IBusEvent[] eventBusMessage = new IBusEvent[1];
        eventBusMessage[0] = new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, "WorkAssignment");

        IEciUpdateAcknowledgementGenerator acknowledgementGenerator =
                _acknowledgementGeneratorFactory.getEciUpdateAcknowledgementGenerator(autodbAgvCommandsUpdateMap, eventBusMessage, problem);

        assertNotNull(acknowledgementGenerator);

        Map<String, Object> ackMap = acknowledgementGenerator.getUpdateAcknowledgementMessageMap();
        assertEquals("WORKING", ackMap.get("AGVORD_STATUS"));
        assertEquals(problem, ackMap.get("AGVORD_PROBLEMDESCRIPTION"));
        assertEquals(TEST_COMMANDS_COMMAND_VERSION, ackMap.get("AGVORD_COMMANDVERSION"));
        assertEquals(TEST_COMMANDS_COMMAND_GKEY, ackMap.get("AGVORD_COMMANDGKEY"));
    }

    /**
     * AGV case with the command version raised to 1 + 1 = 2 and three events, to check that the
     * acknowledgement carries the version from the message and not the base constant 1.
     */
    public void testAgvOrderEnteredCommandWorking() throws BizViolation {
        final String problem = "one problem";
        Map<String, Object> autodbAgvCommandsUpdateMap = new EciMessageMutator("agv_commands")
                .setEciMessageField("eciAdapterId", getEciAdapterId())
                .setEciMessageField("AGVCOM_COMMANDGKEY", TEST_COMMANDS_COMMAND_GKEY)
                .setEciMessageField("AGVCOM_ORDERGKEY", TEST_COMMANDS_ORDER_GKEY)
                .setEciMessageField("AGVCOM_CHEID", TEST_CHENAME_AGV01)
                .setEciMessageField("AGVCOM_COMMANDVERSION", TEST_COMMANDS_COMMAND_VERSION+1)
                .setEciMessageField("AGVCOM_ORDERVERSION", TEST_COMMANDS_ORDER_VERSION)
                .setEciMessageField("AGVORD_STATUS", "ENTERED") // AGVORD STATUS will be ignored
                .setEciMessageField("AGVCOM_STATUS", "WORKING")
                .getEciMessage();

        // Entered, accepted and progress-updated events arrive together in one array, and the
        // factory must still produce a single generator whose status is WORKING.
        IBusEvent[] eventBusMessage = new IBusEvent[3];
        eventBusMessage[0] = new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, "WorkAssignment");
        eventBusMessage[1] = new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, "WorkAssignment");
        eventBusMessage[2] = new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment");

        IEciUpdateAcknowledgementGenerator acknowledgementGenerator =
                _acknowledgementGeneratorFactory.getEciUpdateAcknowledgementGenerator(autodbAgvCommandsUpdateMap, eventBusMessage, problem);

        assertNotNull(acknowledgementGenerator);

        Map<String, Object> ackMap = acknowledgementGenerator.getUpdateAcknowledgementMessageMap();
        assertEquals("WORKING", ackMap.get("AGVORD_STATUS"));
        assertEquals(problem, ackMap.get("AGVORD_PROBLEMDESCRIPTION"));
        // The expected value is the int 2, boxed to Integer for the comparison.
        assertEquals(TEST_COMMANDS_COMMAND_VERSION+1, ackMap.get("AGVORD_COMMANDVERSION"));
        assertEquals(TEST_COMMANDS_COMMAND_GKEY, ackMap.get("AGVORD_COMMANDGKEY"));
    }

    @NotNull
    public static String getEciAdapterId() {
        return "eciAdapterId1";
    }

    /**
     * Each test asks this one concrete factory for its generator, so the suite tests AutoDb
     * behaviour rather than a mock.
     */
    private final IEciUpdateAcknowledgementGeneratorFactory _acknowledgementGeneratorFactory = new AutoDbCommandsUpdateAcknowledgementGeneratorFactory();

    private static final String TEST_CHENAME_QC01 = "QC01";
    private static final String TEST_CHENAME_AGV01 = "AGV01";
    private static final String TEST_CHENAME_ASC01 = "ASC01";
    private static final String TEST_PROBLEM_ONE = "one problem";
    /**
     * The versions are int and the gkeys are long (the lowercase l suffix), which decides the
     * boxed types the assertions compare against. Command-side values are 1 to 4 and order-side
     * values are 5 to 8.
     */
    private static final int TEST_COMMANDS_COMMAND_VERSION = 1;
    private static final int TEST_COMMANDS_ORDER_VERSION = 2;
    private static final long TEST_COMMANDS_COMMAND_GKEY = 3l;
    private static final long TEST_COMMANDS_ORDER_GKEY = 4l;
    private static final int TEST_ORDERS_COMMAND_VERSION = 5;
    private static final int TEST_ORDERS_ORDER_VERSION = 6;
    private static final long TEST_ORDERS_COMMAND_GKEY = 7l;
    private static final long TEST_ORDERS_ORDER_GKEY = 8l;
}
