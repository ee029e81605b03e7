/*
 * Tests how ContainerEventGenerator turns TLS ContainerEvent messages into ECI bus events. Each
 * test builds a single or twin ContainerEvent with a fixed-stack slot, chassis or dynamic-stack
 * position, then picks a CHE kind and a move purpose and calls assertContainerEventGeneration.
 * That helper fills a TlsMockBizFacade with work-assignment and work-instruction values, or with
 * CHE values for unordered purposes, and installs it as the ECI biz facade override. It then wraps
 * the event in a "tls_request" message and hands it, with the expected MockBusEvents, to the base
 * class's assertEventGeneration. Some tests then read the first returned event's position to check
 * the slot on carriage or the door orientation. Yard and CHE data are loaded once into a static
 * field that every test in the suite shares.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.Chassis;
import com.talbero.control.beans.tls.ChassisLengthEnum;
import com.talbero.control.beans.tls.ChassisPosition;
import com.talbero.control.beans.tls.ChassisRelativePositionEnum;
import com.talbero.control.beans.tls.ChassisTypeEnum;
import com.talbero.control.beans.tls.Container;
import com.talbero.control.beans.tls.ContainerActionEnum;
import com.talbero.control.beans.tls.ContainerEvent;
import com.talbero.control.beans.tls.ContainerID;
import com.talbero.control.beans.tls.ContainerInformationBase;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.DynamicStack;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.PositionBase;
import com.talbero.control.beans.tls.PositionOnChassisEnum;
import com.talbero.control.beans.tls.SingleContainer;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.TwinComposition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContainerEventGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

    /**
     * Static, so the yard and CHE data built in setUp survive from one test instance to the next;
     * the null check in setUp makes the load happen only on the first test of the run.
     */
    private static TlsVesselLoadJobTestData _data = null;

    private static final Logger LOGGER = Logger.getLogger(ContainerEventGeneratorSaTestSuite.class);

    /**
     * Used as both the container name and the container ID of the first (or only) container; twin
     * tests expect it as the first unit ID.
     */
    private static final String TEST_UNIT_ID = "MORU1234567";
    /**
     * Second container of a twin; expected after TEST_UNIT_ID in unit ID lists and as the second
     * grounded event.
     */
    private static final String TEST_TWIN_UNIT_ID = "TWIN2345678";
    /**
     * Job ID sent in TLS events as "WA-1"; the mock work assignment gets gkey Long.valueOf("1"),
     * so it matches the WORKASSIGNMENT_GKEY of 1 in the expected events.
     */
    private static final String TEST_JOB_ID = "1";

    /**
     * Point-of-work name the mock work instruction returns; it also names the QC lane in the
     * dynamic-stack positions ("QCLANE.QC01...").
     */
    private static final String TEST_POW = "QC01";
    /**
     * CHE short name for ASC unordered moves, both on the event through addCheId and in the mock
     * CHE values.
     */
    private static final String TEST_ASC = "ASC09W";
    /**
     * CHE short name for ASH/AHT unordered moves; the mock uses it for every unordered purpose
     * other than ASC_UNORDERED.
     */
    private static final String TEST_ASH = "SH01";

    /**
     * Door orientation stamped on every position the helpers build; in ASH tests it shows up as
     * the ".N" suffix of the expected positions.
     */
    private static final CardinalDirectionEnum TEST_DOOR_DIR = CardinalDirectionEnum.NORTH;
    /**
     * Default work-instruction door direction for the mock. It is SOUTH, unlike the TLS NORTH, so
     * a test can tell which source ended up in the position.
     */
    private static final DoorDirectionEnum TEST_WI_DOOR_DIR = DoorDirectionEnum.SOUTH;

    /**
     * Fixed-stack fields are read as index 0 area, 1 bay, 2 lane, 3 tier. So {"A09","08","F","A"}
     * is expected back as "YARD.A09.F.08.A", that is area, lane, bay, tier.
     */
    private static final String[] TEST_TLS_ASC_POS_FIELDS = {"A09", "08", "F", "A"};
    /**
     * Waterside fixed-stack slot: area W09, bay 02, lane D, tier A, expected as "YARD.W09.D.02.A".
     */
    private static final String[] TEST_TLS_ASC_WS_POS_FIELDS = {"W09", "02", "D", "A"};
    /**
     * Twin partner slot two bays further along, bay 04, expected as "YARD.W09.D.04.A".
     */
    private static final String[] TEST_TLS_TWIN_ASC_WS_POS_FIELDS = {"W09", "04", "D", "A"};
    /**
     * Dynamic-stack fields are read as index 0 area, 1 lane, 2 offset (parsed as an integer), 3
     * tier; this one is expected as "QCLANE.QC01.1.A.C".
     */
    private static final String[] TEST_TLS_QC_POS_FIELDS = {"QC01", "1", "50000", "A"};
    /**
     * Offset 53048 is 50000 + 3048; with the POW lane offset set to 50000 it is expected with
     * suffix H.
     */
    private static final String[] TEST_TLS_QC_POS_HIGH_BOLLARD_FIELDS = {"QC01", "1", "53048", "A"};
    /**
     * Offset 46952 is 50000 - 3048; with the POW lane offset set to 50000 it is expected with
     * suffix L.
     */
    private static final String[] TEST_TLS_QC_POS_LOW_BOLLARD_FIELDS = {"QC01", "1", "46952", "A"};

    /**
     * ASH slot: area W09, bay 04, lane C, tier A, expected as "YARD.W09.C.04.A" plus a door
     * suffix.
     */
    private static final String[] TEST_TLS_ASH_POS_FIELDS = {"W09", "04", "C", "A"};


    /**
     * Passes the test name to the base class; the logger level set next applies to the whole
     * generator package, not only to the generator class.
     */
    public ContainerEventGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);

        // In this test case, set logging for the generator package to debug.
        Logger.getLogger(ContainerEventGenerator.class.getPackage().getName()).setLevel(Level.DEBUG);

    }

    // ----------------------------------------------------------------------------------------------------------------
    // TEST CASES
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    protected void setUp() throws Exception {
        // The base setup runs first, so the generator registration and data load below happen on
        // an initialised base.
        super.setUp();
        // Registers a new generator for ContainerEvent messages on every test, so no generator
        // state carries over between tests.
        registerEventGenerator(ContainerEvent.class, new ContainerEventGenerator());

        // Test data is created inside a Hibernate session for yard 1111, and that session is
        // closed with endHibernate once the yard and CHEs exist.
        if (_data == null) {
            startHibernateAtYard1111();
            _data = TlsVesselLoadJobTestData.getTestData();
            _data.initYardAndChes();
            endHibernate();
        }
    }

    /**
     * An ASC intrastack pick with a job ID is expected to give exactly one "container lifted"
     * event, keyed to the work assignment, carrying the actual position.
     */
    public void testAscIntraPickedContainerEventGeneration() {
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.A09.F.08.A");
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.PICKED,
                        "1", createFixedStackSlotPosition(TEST_TLS_ASC_POS_FIELDS)), CheKindEnum.ASC, WaMovePurposeEnum.INTRASTACK,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment", mfWaGkey, mfChePos));
        // CHECKSTYLE:ON
    }

    /**
     * An intrastack grounding is expected to give one "landed" event whether the location is a
     * fixed-stack slot or a chassis position; for the chassis case the slot on carriage is checked
     * as well.
     */
    public void testAscIntraGroundedContainerEventGeneration() {
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.A09.F.08.A");
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED,
                        "1", createFixedStackSlotPosition(TEST_TLS_ASC_POS_FIELDS)), CheKindEnum.ASC, WaMovePurposeEnum.INTRASTACK,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment", mfWaGkey, mfChePos));
        // CHECKSTYLE:ON

        List<IBusEvent> eventList = assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED,
                        "1", createChassisPosition(TEST_TLS_ASC_POS_FIELDS)), CheKindEnum.ASC, WaMovePurposeEnum.INTRASTACK,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment", mfWaGkey, mfChePos));
        // The returned list holds the events for the second (chassis) call, so get(0) is its
        // landed event.
        IBusEvent busEvent = eventList.get(0);
        EciPosition actualPos = (EciPosition) busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
        // The chassis helper sets FRONT_FRONT on a single 40 ft bomb cart, and this case expects
        // that to map to carriage slot "1".
        assertEquals("Drop message should set pos on carriage as 1", "1", actualPos.getLocPosition().getPosSlotOnCarriage());
        // CHECKSTYLE:ON
    }

    /**
     * A transfer-in pick at the waterside lane W09 is expected to give two events in this order:
     * first "at transfer zone", then "container lifted".
     */
    public void testAscWsInboundPickedContainerEventGeneration() {
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.W09.D.02.A");
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.PICKED,
                        "1", createFixedStackSlotPosition(TEST_TLS_ASC_WS_POS_FIELDS)), CheKindEnum.ASC, WaMovePurposeEnum.TRANSFER_IN,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment", mfWaGkey, mfChePos),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment", mfWaGkey, mfChePos));
        // CHECKSTYLE:ON
    }

    /**
     * The same slot event is sent three times: with the default WI door direction, with AFT, and
     * as a chassis variant. Each time a transfer-zone event is expected before the landed event.
     */
    public void testAscWsOutboundGroundedContainerEventGeneration() {
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.W09.D.02.A");
        ContainerEvent slotPosContEvent = getContainerEvent(ContainerActionEnum.GROUNDED,
                "1", createFixedStackSlotPosition(TEST_TLS_ASC_WS_POS_FIELDS));
        List<IBusEvent> eventList = assertContainerEventGeneration(slotPosContEvent, CheKindEnum.ASC, WaMovePurposeEnum.TRANSFER_OUT,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment", mfWaGkey, mfChePos),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment", mfWaGkey, mfChePos));
        // CHECKSTYLE:ON
        IBusEvent busEvent = eventList.get(0);
        // For an ASC the orientation is expected to be empty, so neither the TLS NORTH nor the WI
        // SOUTH ends up in the position.
        EciPosition actualPos = (EciPosition) busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
        assertEquals("TLS may not overrule WI door dir", "", actualPos.getLocPosition().getPosOrientation());

        // This call repeats the check with WI door direction AFT instead of the default SOUTH; the
        // orientation is still expected to be empty.
        List<IBusEvent> eventList2 = assertContainerEventGeneration(slotPosContEvent, CheKindEnum.ASC, WaMovePurposeEnum.TRANSFER_OUT, DoorDirectionEnum.AFT,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment", mfWaGkey, mfChePos),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment", mfWaGkey, mfChePos));
        // CHECKSTYLE:ON
        IBusEvent busEvent2 = eventList2.get(0);
        EciPosition actualPos2 = (EciPosition) busEvent2.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
        assertEquals("TLS may not overrule WI door dir for ASC", "", actualPos2.getLocPosition().getPosOrientation());


        // A chassis-position variant of the transfer-out grounding; it is expected to give the
        // same two events plus carriage slot "1".
        ContainerEvent chasPosContEvent = getContainerEvent(ContainerActionEnum.GROUNDED,
                "1", createChassisPosition(TEST_TLS_ASC_WS_POS_FIELDS));
        List<IBusEvent> eventList3 = assertContainerEventGeneration(chasPosContEvent, CheKindEnum.ASC, WaMovePurposeEnum.TRANSFER_OUT,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment", mfWaGkey, mfChePos),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment", mfWaGkey, mfChePos));
        // CHECKSTYLE:ON
        IBusEvent busEvent3 = eventList3.get(0);
        EciPosition actualPos3 = (EciPosition) busEvent3.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
        assertEquals("Drop message should set pos on carriage as 1", "1", actualPos3.getLocPosition().getPosSlotOnCarriage());
    }

    /**
     * A transfer-in grounding at a yard stack (A09, not W09) is expected to give only the landed
     * event, with no transfer-zone event before it.
     */
    public void testAscInboundGroundedContainerEventGeneration() {
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.A09.F.08.A");
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED,
                        "1", createFixedStackSlotPosition(TEST_TLS_ASC_POS_FIELDS)), CheKindEnum.ASC, WaMovePurposeEnum.TRANSFER_IN,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment", mfWaGkey, mfChePos));
        // CHECKSTYLE:ON

        List<IBusEvent> eventList = assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED,
                        "1", createChassisPosition(TEST_TLS_ASC_POS_FIELDS)), CheKindEnum.ASC, WaMovePurposeEnum.TRANSFER_IN,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment", mfWaGkey, mfChePos));
        IBusEvent busEvent = eventList.get(0);
        EciPosition actualPos = (EciPosition) busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
        assertEquals("Drop message should set pos on carriage as 1", "1", actualPos.getLocPosition().getPosSlotOnCarriage());
        // CHECKSTYLE:ON
    }

    /**
     * Unordered moves carry no job ID, so the mock returns CHE values instead of a work assignment
     * and the events are keyed to "Che". A pick carries the origin position; a grounding carries
     * the actual position.
     */
    public void testAscUnorderedContainerEventGeneration() {
        // No job ID

        MetafieldValuePair pickedPos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, "YARD.A09.F.08.A");
        // addCheId puts TEST_ASC on the event; the expected event has no CHE field of its own,
        // only the position.
        assertContainerEventGeneration(addCheId(getContainerEvent(ContainerActionEnum.PICKED,
                        null, createFixedStackSlotPosition(TEST_TLS_ASC_POS_FIELDS)), TEST_ASC), CheKindEnum.ASC, WaMovePurposeEnum.ASC_UNORDERED,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, "Che", pickedPos)
                // CHECKSTYLE:ON
        );

        // No job ID

        MetafieldValuePair groundedPos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.A09.F.08.A");
        // A grounding without a job ID is expected to give an "unordered entered" event carrying
        // the actual, not the origin, position.
        assertContainerEventGeneration(addCheId(getContainerEvent(ContainerActionEnum.GROUNDED,
                        null, createFixedStackSlotPosition(TEST_TLS_ASC_POS_FIELDS)), TEST_ASC), CheKindEnum.ASC, WaMovePurposeEnum.ASC_UNORDERED,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, "Che", groundedPos));
        // CHECKSTYLE:ON

        // No job ID & no CHE ID

        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED,
                        null, createFixedStackSlotPosition(TEST_TLS_ASC_POS_FIELDS)), CheKindEnum.ASC, WaMovePurposeEnum.ASC_UNORDERED,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, "Che", groundedPos));
        // CHECKSTYLE:ON

        // CHECKSTYLE:OFF
        assertContainerEventGeneration(addCheId(getContainerEvent(ContainerActionEnum.GROUNDED,
                        null, createFixedStackSlotPosition(TEST_TLS_ASC_POS_FIELDS)), TEST_ASC), CheKindEnum.ASC, WaMovePurposeEnum.ASC_UNORDERED,
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, "Che", groundedPos));
        // CHECKSTYLE:ON
    }

    /**
     * AHT unordered events carry positions as lists (the *_ECI_POSITIONS fields), each with a door
     * suffix: the pick keeps the default NORTH (".N"), and the grounding is changed to WEST
     * (".W").
     */
    public void testAhtUnorderedContainerEventGeneration() {
        // No job ID

        List<String> pickPosList = Arrays.asList("YARD.W09.C.04.A.N");
        // The position list field is used here, unlike the single-position field in the ASC
        // unordered test.
        MetafieldValuePair pickedPos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITIONS, pickPosList);
        assertContainerEventGeneration(addCheId(getContainerEvent(ContainerActionEnum.PICKED,
                        null, createFixedStackSlotPosition(TEST_TLS_ASH_POS_FIELDS)), TEST_ASH), CheKindEnum.ASH, WaMovePurposeEnum.AHT_UNORDERED,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_AHT_UNORDERED_ENTERED, "Che", pickedPos));

        // No job ID

        List<String> groundPosList = Arrays.asList("YARD.W09.C.04.A.W");
        MetafieldValuePair groundedPos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS, groundPosList);
        // changeDoorDir runs before addCheId; both change the same event and return it, so the
        // order does not matter.
        List<IBusEvent> eventList = assertContainerEventGeneration(addCheId(changeDoorDir(getContainerEvent(ContainerActionEnum.GROUNDED,
                        null, createFixedStackSlotPosition(TEST_TLS_ASH_POS_FIELDS)), CardinalDirectionEnum.WEST), TEST_ASH), CheKindEnum.ASH, WaMovePurposeEnum.AHT_UNORDERED,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_AHT_UNORDERED_ENTERED, "Che", groundedPos));
        // CHECKSTYLE:ON
        IBusEvent busEvent = eventList.get(0);
        // Raw cast: the field value is read as a list of EciPosition objects, not of the strings
        // used in the expected event.
        List<EciPosition> actualPosList = (List) busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS);
        // For ASH the TLS door direction is expected to win, so the orientation key equals
        // DoorDirectionEnum.WEST's key.
        assertEquals("TLS should overrule door dir for ASH", DoorDirectionEnum.WEST.getKey(), actualPosList.get(0).getLocPosition().getPosOrientation());
    }

    /**
     * An unordered twin grounding with UNKNOWN door direction is expected to give one event
     * listing both unit IDs and both positions in container1, container2 order, each with suffix
     * U.
     */
    public void testAhtUnorderedTwinContainerEventGeneration() {
        // No job ID

        MetafieldValuePair mfPosList = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS, Arrays.asList("YARD.W09.D.02.A.U", "YARD.W09.D.04.A.U"));
        // This order follows getTwinContainerEvent, which puts TEST_UNIT_ID in container1 and
        // TEST_TWIN_UNIT_ID in container2.
        MetafieldValuePair mfUnitIdList = new MetafieldValuePair(EciBizMetafield.ECI_UNIT_IDS, Arrays.asList("MORU1234567", "TWIN2345678"));
        List<IBusEvent> eventList = assertContainerEventGeneration(addCheId(changeDoorDir(getTwinContainerEvent(ContainerActionEnum.GROUNDED,
                        null, createFixedStackSlotPosition(TEST_TLS_ASC_WS_POS_FIELDS), createFixedStackSlotPosition(TEST_TLS_TWIN_ASC_WS_POS_FIELDS)), CardinalDirectionEnum.UNKNOWN), TEST_ASH), CheKindEnum.ASH, WaMovePurposeEnum.AHT_UNORDERED,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_AHT_UNORDERED_ENTERED, "Che", mfUnitIdList, mfPosList));
        // CHECKSTYLE:ON
        IBusEvent busEvent = eventList.get(0);
        // Both entries are checked, since changeDoorDir sets the orientation on each twin location
        // separately.
        List<EciPosition> actualPosList = (List) busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS);
        assertEquals("TLS should overrule door dir for ASH", DoorDirectionEnum.UNKNOWN.getKey(), actualPosList.get(0).getLocPosition().getPosOrientation());
        assertEquals("TLS should overrule door dir for ASH", DoorDirectionEnum.UNKNOWN.getKey(), actualPosList.get(1).getLocPosition().getPosOrientation());
    }

    /**
     * An ASH pick at the waterside for ITV_RECEIVE; the expected position keeps the TLS NORTH
     * suffix even though the mock work instruction says SOUTH.
     */
    public void testAshWsPickedContainerEventGeneration() {
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.W09.D.02.A.N");
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.PICKED,
                        "1", createFixedStackSlotPosition(TEST_TLS_ASC_WS_POS_FIELDS)), CheKindEnum.ASH, WaMovePurposeEnum.ITV_RECEIVE,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, "WorkAssignment", mfWaGkey, mfChePos));
        // CHECKSTYLE:ON
    }

    /**
     * An ASH grounding for ITV_DELIVER is expected to give a single "grounded" event.
     */
    public void testAshWsGroundedContainerEventGeneration() {
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.W09.D.02.A.N");
        List<IBusEvent> eventList = assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED,
                        "1", createFixedStackSlotPosition(TEST_TLS_ASC_WS_POS_FIELDS)), CheKindEnum.ASH, WaMovePurposeEnum.ITV_DELIVER,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, "WorkAssignment", mfWaGkey, mfChePos));
        IBusEvent busEvent = eventList.get(0);
        EciPosition actualPos = (EciPosition) busEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
        // The TLS NORTH replaces the WI SOUTH for ASH, so the orientation key is NORTH's key.
        assertEquals("TLS should overrule door dir for ASH", DoorDirectionEnum.NORTH.getKey(), actualPos.getLocPosition().getPosOrientation());
        // CHECKSTYLE:ON
    }

    /**
     * A twin grounding with a job ID is expected to give two grounded events, one per container,
     * each with its own position and unit ID in ECI_AHT_CTR1_ID, container1 first.
     */
    public void testAshWsTwinGroundedContainerEventGeneration() {
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.W09.D.02.A.N");
        MetafieldValuePair mfUnitId = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, "MORU1234567");
        MetafieldValuePair mfTwinChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.W09.D.04.A.N");
        MetafieldValuePair mfTwinUnitId = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, "TWIN2345678");
        assertContainerEventGeneration(getTwinContainerEvent(ContainerActionEnum.GROUNDED,
                        "1", createFixedStackSlotPosition(TEST_TLS_ASC_WS_POS_FIELDS), createFixedStackSlotPosition(TEST_TLS_TWIN_ASC_WS_POS_FIELDS)), CheKindEnum.ASH, WaMovePurposeEnum.ITV_DELIVER,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, "WorkAssignment", mfWaGkey, mfChePos, mfUnitId),
                new MockBusEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, "WorkAssignment", mfWaGkey, mfTwinChePos, mfTwinUnitId));
        // CHECKSTYLE:ON
    }

    /**
     * This test changes the stored POW before sending events, and throwIfError turns a failure
     * inside the session into an exception. Two single containers then land at offsets above and
     * below the lane offset and are expected to get suffixes H and L.
     */
    public void testAshTwinBuiltInBackreach() throws Exception {
        // Runs in its own yard 1111 session, so the POW offset is stored before the generator
        // looks it up.
        sessionForYard1111().invokeRunnable(() -> {
            PointOfWork pow = ControlTestUtils.findOrCreatePow(TEST_POW, null);
            // 50000 is the reference the two test offsets are built around, each 3048 away from
            // it.
            pow.setPointofworkQclaneOffsetMm(50000L);
        }).throwIfError();

        // The container information is built by hand here instead of with getContainerEvent, so
        // that a dynamic-stack location can be attached to a SingleContainer.
        ContainerEvent firstContainerEvent = createContainerEvent(ContainerActionEnum.GROUNDED, TEST_JOB_ID);
        SingleContainer firstContainer = new SingleContainer();
        // Only the name is set on this container; unlike getContainerEvent, no ContainerID is
        // added.
        firstContainer.setContainer(createContainer(TEST_UNIT_ID));
        firstContainer.setLocation(createDynamicStackSlotPosition(TEST_TLS_QC_POS_HIGH_BOLLARD_FIELDS));

        firstContainerEvent.setContainerInformation(firstContainer);
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfFirstChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "QCLANE.QC01.1.A.H");
        // CHECKSTYLE:OFF
        assertContainerEventGeneration(firstContainerEvent, CheKindEnum.ASH, WaMovePurposeEnum.ITV_DELIVER,
                new MockBusEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, "WorkAssignment", mfWaGkey, mfFirstChePos));
        // CHECKSTYLE:ON

        ContainerEvent secondContainerEvent = createContainerEvent(ContainerActionEnum.GROUNDED, TEST_JOB_ID);
        // The second container uses the twin unit ID but is sent as a separate single-container
        // event with the same job ID.
        SingleContainer secondContainer = new SingleContainer();
        secondContainer.setContainer(createContainer(TEST_TWIN_UNIT_ID));
        secondContainer.setLocation(createDynamicStackSlotPosition(TEST_TLS_QC_POS_LOW_BOLLARD_FIELDS));
        secondContainerEvent.setContainerInformation(secondContainer);

        MetafieldValuePair mfSecondChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "QCLANE.QC01.1.A.L");
        // CHECKSTYLE:OFF
        assertContainerEventGeneration(secondContainerEvent, CheKindEnum.ASH, WaMovePurposeEnum.ITV_DELIVER,
                new MockBusEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, "WorkAssignment", mfWaGkey, mfSecondChePos));
        // CHECKSTYLE:ON

    }

    /**
     * A grounding at the QC lane at offset 50000 is expected to give the suffix C, between the H
     * and L cases.
     */
    public void testAshQcGroundedContainerEventGeneration() {
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        MetafieldValuePair mfChePos = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "QCLANE.QC01.1.A.C");
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED,
                        "1", createDynamicStackSlotPosition(TEST_TLS_QC_POS_FIELDS)), CheKindEnum.ASH, WaMovePurposeEnum.ITV_DELIVER,
                // CHECKSTYLE:OFF
                new MockBusEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED, "WorkAssignment", mfWaGkey, mfChePos));
        // CHECKSTYLE:ON
    }

    /**
     * No expected events are passed, so both calls expect the generator to produce nothing. The
     * first uses FLT, a CHE kind that is not handled; the second passes a null CHE kind, which
     * leaves WA_CHE_KIND_ENUM out of the mock, and a null location.
     */
    public void testInvalidWaValues() {
        // Call WA with invalid CHE kind
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED,
                        "1", createFixedStackSlotPosition(TEST_TLS_ASC_POS_FIELDS)), CheKindEnum.FLT, WaMovePurposeEnum.INTRASTACK);

        // Call WA with no CHE kind and no position
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED,
                "1", null), null, WaMovePurposeEnum.INTRASTACK);
    }

    public void testInvalidContainerEventValues() {

        new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf("1"));
        new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "YARD.A09.F.08.A");
        // One position object is shared by all three events below; none of the calls changes it.
        PositionBase ascStackPos = createFixedStackSlotPosition(TEST_TLS_ASC_POS_FIELDS);

        // Call WA with wrong tls action
        // CHECKSTYLE:OFF
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.LOST, "1", ascStackPos), CheKindEnum.ASC, WaMovePurposeEnum.INTRASTACK);
        // CHECKSTYLE:ON

        // Call WA with null tls action
        assertContainerEventGeneration(getContainerEvent(null, "1", ascStackPos), CheKindEnum.ASC, WaMovePurposeEnum.INTRASTACK);

        // Call WA with no position
        assertContainerEventGeneration(getContainerEvent(ContainerActionEnum.GROUNDED, "1", null), CheKindEnum.ASC, WaMovePurposeEnum.INTRASTACK);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // HELPERS
    // ----------------------------------------------------------------------------------------------------------------

    @NotNull
    private static ContainerEvent getContainerEvent(@Nullable ContainerActionEnum inContainerActionEnum, @Nullable String inJobId, @Nullable PositionBase inPosBase) {
        // Container
        Container container = createContainer(TEST_UNIT_ID);

        // The container gets TEST_UNIT_ID both as its name (through createContainer) and as its
        // ID.
        ContainerID containerID = new ContainerID();
        containerID.setID(TEST_UNIT_ID);
        container.setID(containerID);

        // The location may be null; testInvalidWaValues and testInvalidContainerEventValues use
        // that to send an event with no position.
        SingleContainer single = new SingleContainer();
        single.setContainer(container);

        // Location
        single.setLocation(inPosBase);

        // A null action or job ID is passed through unchanged to createContainerEvent.
        ContainerEvent containerEvent = createContainerEvent(inContainerActionEnum, inJobId);
        containerEvent.setContainerInformation(single);

        return containerEvent;
    }

    /**
     * Builds a twin event with container1 as TEST_UNIT_ID at inPosBase and container2 as
     * TEST_TWIN_UNIT_ID at inTwinPosBase; the order of the expected events and unit ID lists
     * follows this order.
     */
    @NotNull
    private static ContainerEvent getTwinContainerEvent(@Nullable ContainerActionEnum inContainerActionEnum, @Nullable String inJobId, @Nullable PositionBase inPosBase, @Nullable PositionBase inTwinPosBase) {
        // Container
        Container container1 = createContainer(TEST_UNIT_ID);
        Container container2 = createContainer(TEST_TWIN_UNIT_ID);

        ContainerID container1ID = new ContainerID();
        ContainerID container2ID = new ContainerID();
        container1ID.setID(TEST_UNIT_ID);
        container2ID.setID(TEST_TWIN_UNIT_ID);

        container1.setID(container1ID);
        container2.setID(container2ID);

        // Each twin member has its own location, so changeDoorDir must set both.
        TwinComposition twin = new TwinComposition();
        twin.setContainer1(container1);
        twin.setContainer1Location(inPosBase);
        twin.setContainer2(container2);
        twin.setContainer2Location(inTwinPosBase);

        ContainerEvent containerEvent = createContainerEvent(inContainerActionEnum, inJobId);
        containerEvent.setContainerInformation(twin);

        return containerEvent;
    }

    /**
     * Builds the event shell: a timestamp from BaseTlsTransformerUtils, an optional job ID and an
     * action that may be null.
     */
    @NotNull
    private static ContainerEvent createContainerEvent(@Nullable ContainerActionEnum inContainerActionEnum, @Nullable String inJobId) {
        ContainerEvent containerEvent = new ContainerEvent();
        containerEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());

        // With a null job ID no JobIdentification is set at all; that is how the unordered tests
        // send events with no work assignment.
        if (inJobId != null) {
            JobIdentification jobIdentification = new JobIdentification();
            // The "WA-" prefix: job "1" is sent as "WA-1", while the mock work-assignment gkey is
            // the bare 1.
            jobIdentification.setValue("WA-" + inJobId);
            containerEvent.setJobID(jobIdentification);
        }

        containerEvent.setAction(inContainerActionEnum);
        return containerEvent;
    }

    /**
     * Sets only the container name; callers that need a ContainerID add it themselves.
     */
    @NotNull
    private static Container createContainer(@Nullable String inContId) {
        ContainerName containerName = new ContainerName();
        containerName.setName(inContId);

        Container container = new Container();
        container.setName(containerName);
        return container;
    }

    /**
     * Changes the given event in place and returns it, so it can wrap other helpers in one
     * expression; a null CHE ID is passed straight to setCHEID.
     */
    @NotNull
    private static ContainerEvent addCheId(@NotNull ContainerEvent inContainerEvent, @Nullable String inCheId) {
        inContainerEvent.setCHEID(inCheId);
        return inContainerEvent;
    }

    /**
     * Changes the event in place. Each location must be a SlotPosition, because a chassis location
     * would fail the cast. Container information that is neither single nor twin is left as it is.
     */
    @NotNull
    private static ContainerEvent changeDoorDir(@NotNull ContainerEvent inContainerEvent, @Nullable CardinalDirectionEnum inDoorDir) {
        ContainerInformationBase contInfo = inContainerEvent.getContainerInformation();
        if (contInfo instanceof SingleContainer) {
            ((SlotPosition) ((SingleContainer) contInfo).getLocation()).setDoorOrientation(inDoorDir);
        } else if (contInfo instanceof TwinComposition) {
            ((SlotPosition) ((TwinComposition) contInfo).getContainer1Location()).setDoorOrientation(inDoorDir);
            ((SlotPosition) ((TwinComposition) contInfo).getContainer2Location()).setDoorOrientation(inDoorDir);
        }
        return inContainerEvent;
    }

    /**
     * Builds a SlotPosition on a FixedStack: area from index 0, bay from 1, lane from 2, tier from
     * 3. With null fields only the door orientation is set, on an empty stack.
     */
    private static PositionBase createFixedStackSlotPosition(@Nullable String[] inPositionFields) {
        SlotPosition slotPosition = new SlotPosition();
        FixedStack fixedStack = new FixedStack();
        slotPosition.setStack(fixedStack);

        if (inPositionFields != null) {
            fixedStack.setAreaID(inPositionFields[0]);
            fixedStack.setLaneID(inPositionFields[2]);
            fixedStack.setBayID(inPositionFields[1]);
            slotPosition.setTier(inPositionFields[3]);
        }

        // Every slot gets NORTH whatever the fields say; tests that need another direction change
        // it afterwards with changeDoorDir.
        slotPosition.setDoorOrientation(TEST_DOOR_DIR);
        return slotPosition;
    }

    /**
     * Builds a ChassisPosition whose lane is a FixedStack made from indexes 0 to 2; index 3 (tier)
     * is ignored. It carries one 40 ft bomb cart with the container front-front at the front of
     * the lane.
     */
    private static PositionBase createChassisPosition(@Nullable String[] inPositionFields) {
        ChassisPosition chassPos = new ChassisPosition();
        FixedStack fixedStack = new FixedStack();
        if (inPositionFields != null) {
            fixedStack.setAreaID(inPositionFields[0]);
            fixedStack.setLaneID(inPositionFields[2]);
            fixedStack.setBayID(inPositionFields[1]);
        }
        chassPos.setLane(fixedStack);

        Chassis chass = new Chassis();
        chass.setLength(ChassisLengthEnum.FEET_40);
        chass.setType(ChassisTypeEnum.BOMBCART);
        // Adds to the list that getChassis returns, so this relies on ChassisPosition starting
        // with a list that can be changed.
        chassPos.getChassis().add(chass);

        chassPos.setPositionOnChassis(PositionOnChassisEnum.FRONT_FRONT);

        chassPos.setPositionOnLane(ChassisRelativePositionEnum.FRONT);

        // Gets the same NORTH door orientation as slot positions; ASC tests still expect an empty
        // orientation in the result.
        chassPos.setDoorOrientation(TEST_DOOR_DIR);
        return chassPos;
    }

    /**
     * Builds a SlotPosition on a DynamicStack: area from index 0, lane from 1, integer offset from
     * 2, tier from 3. For example {"QC01","1","50000","A"} becomes area QC01, lane 1, offset
     * 50000, tier A.
     */
    private static PositionBase createDynamicStackSlotPosition(@Nullable String[] inPositionFields) {
        SlotPosition slotPosition = new SlotPosition();

        DynamicStack dynStack = new DynamicStack();
        slotPosition.setStack(dynStack);

        if (inPositionFields != null) {
            dynStack.setAreaID(inPositionFields[0]);
            dynStack.setLaneID(inPositionFields[1]);
            // Integer.valueOf throws NumberFormatException if the offset text is not a plain
            // integer.
            dynStack.setOffset(Integer.valueOf(inPositionFields[2]));
            slotPosition.setTier(inPositionFields[3]);
        }

        slotPosition.setDoorOrientation(TEST_DOOR_DIR);

        return slotPosition;
    }

    /**
     * Convenience overload that uses the default WI door direction (SOUTH).
     */
    private List<IBusEvent> assertContainerEventGeneration(
            // CHECKSTYLE:OFF
            @NotNull ContainerEvent inContainerEvent,
            // CHECKSTYLE:ON
            @Nullable CheKindEnum inCheKind,
            @NotNull WaMovePurposeEnum inWaMovePurpose,
            // CHECKSTYLE:OFF
            @NotNull MockBusEvent... inExpectedBusEvents) {
        // CHECKSTYLE:ON

        return assertContainerEventGeneration(inContainerEvent, inCheKind, inWaMovePurpose, TEST_WI_DOOR_DIR, inExpectedBusEvents);
    }

    private List<IBusEvent> assertContainerEventGeneration(
            // CHECKSTYLE:OFF
            @NotNull ContainerEvent inContainerEvent,
            // CHECKSTYLE:ON
            @Nullable CheKindEnum inCheKind,
            @NotNull WaMovePurposeEnum inWaMovePurpose,
            // CHECKSTYLE:OFF
            @NotNull DoorDirectionEnum inWiDoorDir,
            // CHECKSTYLE:ON
            // CHECKSTYLE:OFF
            @NotNull MockBusEvent... inExpectedBusEvents) {
        // CHECKSTYLE:ON

        TlsMockBizFacade mockBiz = new TlsMockBizFacade();
        // Unordered purposes use CHE lookups and get no work assignment or work instruction; every
        // other purpose gets a work assignment plus exactly one work instruction.
        if (WorkAssignment.isUnorderedWorkAssignment(inWaMovePurpose)) {
            // The CHE name depends only on the purpose: ASC_UNORDERED maps to TEST_ASC, and every
            // other unordered purpose maps to TEST_ASH. That is why the test without a CHE ID on
            // the event still expects the same event.
            String cheId = (WaMovePurposeEnum.ASC_UNORDERED.equals(inWaMovePurpose)) ? TEST_ASC : TEST_ASH;
            ImmutableMap.Builder<MetafieldId, Object> cheValues = new ImmutableMap.Builder<>();
            cheValues.put(ArgoField.CHE_SHORT_NAME, cheId).put(ArgoField.CHE_GKEY, 1L);
            // A null CHE kind leaves the key out instead of storing null, because ImmutableMap
            // does not accept null values.
            if (inCheKind != null) {
                cheValues.put(ArgoField.CHE_KIND_ENUM, inCheKind);
            }
            mockBiz.setCheValuesToReturn(cheValues.build());
        } else {
            ImmutableMap.Builder<MetafieldId, Object> waValues = new ImmutableMap.Builder<>();
            // The gkey is Long.valueOf("1") from TEST_JOB_ID, matching the WORKASSIGNMENT_GKEY of
            // 1 in the expected events.
            waValues.put(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID)).put(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaMovePurpose);
            if (inCheKind != null) {
                waValues.put(ControlCompoundField.WA_CHE_KIND_ENUM, inCheKind);
            }
            mockBiz.setWaValuesToReturn(waValues.build());

            Map<MetafieldId, Object> wiValues = new ImmutableMap.Builder<MetafieldId, Object>().
                    put(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, TEST_POW).
                    put(MovesField.WI_DOOR_DIRECTION, inWiDoorDir)
                    .build();
            // One work instruction that gives the POW name QC01 and the door direction under test.
            mockBiz.setWiValuesToReturn(Collections.singletonList(wiValues));
        }

        // Installs the mock through a static override; each call replaces the facade from the call
        // before, so consecutive assertions in one test do not share mock values.
        EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

        // The ECI message is named "tls_request" and carries the adapter ID and the ContainerEvent
        // as its payload.
        EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request")
                .setEciMessageField("eciAdapterId", getMockEciAdapterId())
                .setEciMessageField("tls_request_message", inContainerEvent);

        // Returns the base class result, which the tests read as the generated events, using
        // get(0) to reach the first one.
        return assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
    }

}
