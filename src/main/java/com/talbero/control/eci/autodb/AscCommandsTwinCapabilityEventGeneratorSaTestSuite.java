/*
 * Tests that ASC command messages for twin moves (two containers carried together) produce the
 * expected bus events, and that an unsolicited command maps to an order field map. setUp first
 * creates the ASC block and machine in the yard, then runs the base setup. Most tests start from
 * getTwinAscCommandsResponseMutator, override a few message fields to build one scenario, and pass
 * the result with the expected MockBusEvent list to the inherited assertEventGeneration. The
 * returned events are then checked further, either by assertEventsForTwinFields or by the
 * inherited slot-on-carriage assertions. testAscOrderMapFromUnsolicitedAscCommand instead calls
 * the order generator directly and inspects the map it returns.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.transformers.AscOrderFromUnsolicitedAscCommandGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AscCommandsTwinCapabilityEventGeneratorSaTestSuite extends AutoDbCommandEventGeneratorTestBase {

  public AscCommandsTwinCapabilityEventGeneratorSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    // The block "01ASC" and machine "ASC01" created here are the ones the messages reference,
    // through ASCCOM_CHEID and the YARD.01ASC.* locations, so they must exist before the base
    // setup runs; throwIfError turns a failure inside the session into a setup failure.
    sessionForYard1111().invokeRunnable(() -> ControlTestUtils.initAscBlockAndChe("01ASC", "01WS",
        "01LS", "ASC01")).throwIfError();
    super.setUp();
  }

  /**
   * No expected events follow the mutator, so an ENTERED command status is checked against an
   * empty expectation list.
   */
  public void testTwinAscCommandEntered() {
    assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCCOM_CREATED", new Date()).
        setEciMessageField("ASCCOM_UPDATED", new Date()).
        setEciMessageField("ASCCOM_STATUS", "ENTERED"));
  }

  /**
   * A WORKING command with no lift or set time is expected to yield only the order ENTERED and
   * ACCEPTED events, both with the WorkAssignment entity.
   */
  public void testTwinAscCommandWorking() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCCOM_STATUS", "WORKING"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"));
    assertEventsForTwinFields(generatedEvents);
  }

  /**
   * Setting the order origin to the transfer point "WSTP.01WS.1" and giving a transfer point entry
   * time adds the AT_TRANSFER_ZONE event after ENTERED and ACCEPTED.
   */
  public void testTwinAscCommandArrivedAtTz() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
            setEciMessageField("ASCORD_ORIGIN", "WSTP.01WS.1").
            setEciMessageField("ASCCOM_TRANSFERPOINTENTRY", getTestRunTime()).
            setEciMessageField("ASCCOM_STATUS", "WORKING"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment"));
    assertEventsForTwinFields(generatedEvents);
  }

  /**
   * A COMPLETE command with a set time and both actual destinations yields LANDED and COMPLETED
   * after ENTERED and ACCEPTED; assertEventsForTwinFields then checks that the LANDED event
   * carries 003.1 and 005.1 as the two actual positions.
   */
  public void testTwinAscCommandContainerDestinationFieldUpdated(){
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCCOM_CREATED", new Date()).
        setEciMessageField("ASCCOM_UPDATED", new Date()).
        setEciMessageField("ASCCOM_SETTIME", new Date()).
        setEciMessageField("ASCCOM_ACTUALDESTINATION", TESTLOC_ASC01_1_003_1).
        setEciMessageField("ASCCOM_ACTUALDESTINATION2", TESTLOC_ASC01_1_005_1).
        setEciMessageField("ASCCOM_STATUS", "COMPLETE"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment"));
    assertEventsForTwinFields(generatedEvents);
  }

  /**
   * The order is WORKING and the command ABORTED with a null lift time, so only ABORTED is
   * expected, carrying ECI_LIFT_TIME as null, with no ENTERED or ACCEPTED event.
   */
  public void testTwinAscCommandAbortedOnLift() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCORD_STATUS", "WORKING").
        setEciMessageField("ASCCOM_STATUS", "ABORTED").
        setEciMessageField("ASCCOM_LIFTTIME", null), new MockBusEvent(
            BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
            new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, null)));
    assertEventsForTwinFields(generatedEvents);
  }

  public void testTwinAscCommandAbortedOnSet() {

    // One Date instance is reused for the message field and both expected pairs, so the expected
    // lift time equals the one sent.
    Date liftTime = new Date();

    // With a lift time present but no set time, the abort is expected to be preceded by a LIFTED
    // event; both events carry the same lift time and ABORTED also reports a null set time.
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCORD_STATUS", "WORKING").
        setEciMessageField("ASCCOM_STATUS", "ABORTED").
        setEciMessageField("ASCCOM_LIFTTIME", liftTime).
        setEciMessageField("ASCCOM_SETTIME", null), new MockBusEvent(
            BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment",
            new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime)), new MockBusEvent(
            BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
            new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
            new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, null)));

    assertEventsForTwinFields(generatedEvents);

  }


  /**
   * Both order and command CANCELED adds CANCEL_ACCEPTED after ENTERED and ACCEPTED.
   */
  public void testTwinAscCommandCancelAccepted() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCCOM_CREATED", new Date()).
        setEciMessageField("ASCCOM_UPDATED", new Date()).
        setEciMessageField("ASCORD_STATUS", "CANCELED").
        setEciMessageField("ASCCOM_STATUS", "CANCELED"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED, "WorkAssignment"));
    assertEventsForTwinFields(generatedEvents);
  }

  /**
   * The order is CANCELED but the command reports COMPLETE with a set time, and the expected
   * events are the same as a normal completion, with no cancel event among them.
   */
  public void testTwinAscOrderCanceledCommandsCompleted() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCCOM_CREATED", new Date()).
        setEciMessageField("ASCCOM_UPDATED", new Date()).
        setEciMessageField("ASCORD_STATUS", "CANCELED").
        setEciMessageField("ASCCOM_SETTIME", new Date()).
        setEciMessageField("ASCCOM_ACTUALDESTINATION", TESTLOC_ASC01_1_003_1).
        setEciMessageField("ASCCOM_ACTUALDESTINATION2", TESTLOC_ASC01_1_005_1).
        setEciMessageField("ASCCOM_STATUS", "COMPLETE"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment"));
    assertEventsForTwinFields(generatedEvents);
  }

  /**
   * A WORKING command with a lift time on a CANCELED order still yields LIFTED after ENTERED and
   * ACCEPTED.
   */
  public void testTwinAscCommandLiftsContainerAfterCancellation() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCCOM_CREATED", new Date()).
        setEciMessageField("ASCCOM_UPDATED", new Date()).
        setEciMessageField("ASCORD_STATUS", "CANCELED").
        setEciMessageField("ASCCOM_STATUS", "WORKING").
        setEciMessageField("ASCCOM_LIFTTIME", new Date()),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, "WorkAssignment"));
    assertEventsForTwinFields(generatedEvents);
  }

  /**
   * A REJECTED command with a problem type yields only the REJECTED event.
   */
  public void testTwinAscCommandRejected() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
            setEciMessageField("ASCCOM_CREATED", new Date()).
            setEciMessageField("ASCCOM_UPDATED", new Date()).
            setEciMessageField("ASCORD_STATUS", "WORKING").
            setEciMessageField("ASCCOM_STATUS", "REJECTED").
            setEciMessageField("ASCCOM_PROBLEMTYPE", "BLOCKMAP_ERROR"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment"));
    assertEventsForTwinFields(generatedEvents);
  }

  /**
   * A completed command message with no order fields is treated as an unordered move
   * and produces a single event.
   */
  public void testTwinCompletedUnCommandedAscCommand() {
    // Both order and command gkeys and both order origins are cleared, and only command-level
    // origins and destinations remain; the single expected event uses the Che entity instead of
    // WorkAssignment.
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCCOM_CREATED", new Date()).
        setEciMessageField("ASCCOM_UPDATED", new Date()).
        setEciMessageField("ASCCOM_CHEID", "ASC01").
        setEciMessageField("ASCORD_ORIGIN", null).
        setEciMessageField("ASCORD_ORIGIN2", null).
        setEciMessageField("ASCCOM_ORIGIN", TESTLOC_ASC01_1_009_1).
        setEciMessageField("ASCCOM_ORIGIN2", TESTLOC_ASC01_1_011_1).
        setEciMessageField("ASCCOM_ACTUALDESTINATION", TESTLOC_ASC01_1_003_1).
        setEciMessageField("ASCCOM_ACTUALDESTINATION2", TESTLOC_ASC01_1_005_1).
        setEciMessageField("ASCCOM_ORDERGKEY", null).
        setEciMessageField("ASCORD_ORDERGKEY", null).
        setEciMessageField("ASCCOM_STATUS", "COMPLETE"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, "Che"));
    assertEventsForTwinFields(generatedEvents);
    assertEquals("Expected only one event for completed unordered move", 1, generatedEvents.size());
    IBusEvent event = generatedEvents.get(0);
    // The machine name comes from ASCCOM_CHEID, and the two actual positions come from the two
    // ASCCOM_ACTUALDESTINATION fields, read back as formatted EciPosition strings.
    assertEquals("ASC01", event.getFieldValue(ArgoField.CHE_SHORT_NAME));
    assertEquals(TESTLOC_ASC01_1_003_1,
        ((EciPosition)event.getFieldValue(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION))
            .getFormattedPosition());
    assertEquals(TESTLOC_ASC01_1_005_1,
        ((EciPosition)event.getFieldValue(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION))
            .getFormattedPosition());
  }

  /**
   * Command container IDs are null while the order IDs are set; assertEventsForTwinFields still
   * requires CONTAINER_ID_1 and CONTAINER_ID_2 on every event, so the events must take the IDs
   * from the order fields.
   */
  public void testTwinCommandsContainerFieldsPopulatedFromOrdersIfNull() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator().
        setEciMessageField("ASCCOM_SETTIME", new Date()).
        setEciMessageField("ASCORD_CONTAINERID", CONTAINER_ID_1).
        setEciMessageField("ASCORD_CONTAINERID2", CONTAINER_ID_2).
        setEciMessageField("ASCCOM_CONTAINERID", null).
        setEciMessageField("ASCCOM_CONTAINERID2", null).
        setEciMessageField("ASCCOM_ACTUALDESTINATION", TESTLOC_ASC01_1_003_1).
        setEciMessageField("ASCCOM_ACTUALDESTINATION2", TESTLOC_ASC01_1_005_1).
        setEciMessageField("ASCCOM_STATUS", "COMPLETE"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment"));
    assertEventsForTwinFields(generatedEvents);
  }


  /**
   * Destination vehicle type 2 with truck positions 1 and 3 is expected to appear as slots "1" and
   * "3" on the LANDED and COMPLETED events only; the other two events are not checked for slots.
   */
  public void testTwinCommandsSlotOnCarriagePopulated() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator()
            .setEciMessageField("ASCCOM_SETTIME", new Date())
            .setEciMessageField("ASCCOM_ACTUALDESTINATION", TESTLOC_ASC01_1_003_1)
            .setEciMessageField("ASCCOM_ACTUALDESTINATION2", TESTLOC_ASC01_1_005_1)
            .setEciMessageField("ASCCOM_STATUS", "COMPLETE")
            .setEciMessageField("ASCORD_DESTVEHICLETYPE", (short) 2)
            .setEciMessageField("ASCORD_DESTPOSTRUCK", 1)
            .setEciMessageField("ASCORD_DESTPOSTRUCK2", 3),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment"));
    assertEventsForTwinFields(generatedEvents);
    for (IBusEvent event : generatedEvents) {
      if (BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED.getName().equals(event.getEventType())
          || BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(event.getEventType())
      ) {
        assertCtr1SlotOnCarriage(event, "1");
        assertCtr2SlotOnCarriage(event, "3");
      }
    }
  }


  /**
   * Only the first actual destination is set here, and the second container's actual position must
   * be absent from the LANDED event.
   */
  public void testTwinDestinationNotSetIsNotPresentInEcEvent() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getTwinAscCommandsResponseMutator()
            .setEciMessageField("ASCCOM_SETTIME", new Date())
            .setEciMessageField("ASCORD_CONTAINERID", "TEST000001")
            .setEciMessageField("ASCORD_CONTAINERID2", "TEST000002")
            .setEciMessageField("ASCCOM_CONTAINERID", null)
            .setEciMessageField("ASCCOM_CONTAINERID2", null)
            .setEciMessageField("ASCCOM_ACTUALDESTINATION", TESTLOC_ASC01_1_003_1)
            .setEciMessageField("ASCCOM_STATUS", "COMPLETE"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment"));

    // Index 2 is taken as the LANDED event, so this test depends on the generated list following
    // the expected order ENTERED, ACCEPTED, LANDED, COMPLETED.
    IBusEvent generatedLandedEvent = generatedEvents.get(2);

    assertNull(generatedLandedEvent.getFieldValue(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION));
  }


  public void testAscOrderMapFromUnsolicitedAscCommand() {
    // The same instance is compared against ASCCOM_LIFTTIME in the map below.
    Date liftTime = ArgoUtils.timeNow();
    // The message has no order origins, container IDs or set time, and carries command gkey 10 and
    // version 2, which makes it an unsolicited WORKING command with a lift time.
    EciMessageMutator messageMutator = getTwinAscCommandsResponseMutator()
        .setEciMessageField("eciAdapterId", "adapterId")
        .setEciMessageField("ASCORD_ORIGIN", null)
        .setEciMessageField("ASCORD_ORIGIN2", null)
        .setEciMessageField("ASCCOM_COMMANDGKEY", 10L)
        .setEciMessageField("ASCCOM_COMMANDVERSION", 2)
        .setEciMessageField("ASCCOM_CONTAINERID", null)
        .setEciMessageField("ASCCOM_CONTAINERID2", null)
        .setEciMessageField("ASCCOM_ORIGIN", "YARD.01ASC.1.008.1")
        .setEciMessageField("ASCCOM_ORIGIN2", TESTLOC_ASC01_1_009_1)
        .setEciMessageField("ASCCOM_ACTUALDESTINATION", TESTLOC_ASC01_1_003_1)
        .setEciMessageField("ASCCOM_ACTUALDESTINATION2", TESTLOC_ASC01_1_005_1)
        .setEciMessageField("ASCCOM_CHEID", "ASC01")
        .setEciMessageField("ASCCOM_LIFTTIME", liftTime)
        .setEciMessageField("ASCCOM_SETTIME", null)
        .setEciMessageField("ASCCOM_CHEID", "ASC01")
        .setEciMessageField("ASCCOM_STATUS", "WORKING");
    // The generator is used directly here, with no event generation, to check how command fields
    // are copied into a new order map.
    IEciOrderFromEciCommandGenerator generator = new AscOrderFromUnsolicitedAscCommandGenerator();
    final Map<String, Object> orderMap = generator.getNewEciOrderMap(messageMutator.getEciMessage());
    // Order fields values
    assertEquals("asc_orders", orderMap.get("ECIMESSAGETYPE"));
    assertEquals("adapterId", orderMap.get("eciAdapterId"));
    // Literals are typed to match the boxed map values, since assertEquals on Objects compares
    // with equals: 10L for a Long and a plain int for an Integer.
    assertEquals(10L, orderMap.get("ASCORD_COMMANDGKEY"));
    assertEquals(2, orderMap.get("ASCORD_COMMANDVERSION"));
    // A new order map starts at order version 1, while the command version 2 is copied to
    // ASCORD_COMMANDVERSION.
    assertEquals(1, orderMap.get("ASCORD_ORDERVERSION"));
    assertEquals("WORKING", orderMap.get("ASCORD_STATUS"));
    assertEquals("ASC01", orderMap.get("ASCORD_CHEID"));
    assertEquals("YARD.01ASC.1.008.1", orderMap.get("ASCORD_ORIGIN"));
    assertEquals(TESTLOC_ASC01_1_009_1, orderMap.get("ASCORD_ORIGIN2"));
    // The command's actual destinations become the order's planned destinations, for example
    // "YARD.01ASC.1.003.1" becomes ASCORD_PLANNEDDESTINATION.
    assertEquals(TESTLOC_ASC01_1_003_1, orderMap.get("ASCORD_PLANNEDDESTINATION"));
    assertEquals(TESTLOC_ASC01_1_005_1, orderMap.get("ASCORD_PLANNEDDESTINATION2"));
    // The (short) cast is needed because a boxed Integer 0 would not equal a boxed Short 0.
    assertEquals((short)0, orderMap.get("ASCORD_ORIGVEHICLETYPE"));
    assertEquals((short)0, orderMap.get("ASCORD_DESTVEHICLETYPE"));
    // Order container IDs stay null because the command's are null, yet WI_CONTAINER is still
    // expected to be filled.
    assertNull(orderMap.get("ASCORD_CONTAINERID"));
    assertNull(orderMap.get("ASCORD_CONTAINERID2"));
    assertNotNull(orderMap.get("WI_CONTAINER"));
    assertEquals("WORKING", orderMap.get("ASCCOM_STATUS"));

    // Command fields values
    assertEquals("YARD.01ASC.1.008.1", orderMap.get("ASCCOM_ORIGIN"));
    assertEquals(TESTLOC_ASC01_1_009_1, orderMap.get("ASCCOM_ORIGIN2"));
    assertEquals(TESTLOC_ASC01_1_003_1, orderMap.get("ASCCOM_ACTUALDESTINATION"));
    assertEquals(TESTLOC_ASC01_1_005_1, orderMap.get("ASCCOM_ACTUALDESTINATION2"));
    assertEquals(liftTime, orderMap.get("ASCCOM_LIFTTIME"));
    assertNull(orderMap.get("ASCCOM_SETTIME"));
  }

  /**
   * Uses the standard mutator, not the twin one, with destination vehicle type 1 and truck
   * position 2, and expects slot "2" on the first container for LANDED and COMPLETED.
   */
  public void testSingleAscCommandsSlotOnCarriagePopulatedForAutoTruck() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getStandardAscCommandsResponseMutator()
            .setEciMessageField("ASCCOM_CREATED", new Date())
            .setEciMessageField("ASCCOM_UPDATED", new Date())
            .setEciMessageField("ASCCOM_SETTIME", new Date())
            .setEciMessageField("ASCCOM_ACTUALDESTINATION", TESTLOC_ASC01_1_003_1)
            .setEciMessageField("ASCCOM_STATUS", "COMPLETE")
            .setEciMessageField("ASCORD_DESTVEHICLETYPE", (short) 1)
            .setEciMessageField("ASCORD_DESTPOSTRUCK", 2),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment"));
    for (IBusEvent event : generatedEvents) {
      if (BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED.getName().equals(event.getEventType())
          || BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(event.getEventType())) {
        assertCtr1SlotOnCarriage(event, "2");
      }
    }
  }

  /**
   * Starts from the standard mutator but adds a second destination and a second truck position, so
   * the slots on the two containers are expected to be "1" and "3" for vehicle type 1; the
   * twin-field helper is not applied here.
   */
  public void testTwinAscCommandsSlotOnCarriagePopulatedForAutoTruck() {
    List<IBusEvent> generatedEvents = assertEventGeneration(getStandardAscCommandsResponseMutator()
            .setEciMessageField("ASCCOM_CREATED", new Date())
            .setEciMessageField("ASCCOM_UPDATED", new Date())
            .setEciMessageField("ASCCOM_SETTIME", new Date())
            .setEciMessageField("ASCCOM_ACTUALDESTINATION", TESTLOC_ASC01_1_003_1)
            .setEciMessageField("ASCCOM_ACTUALDESTINATION2", TESTLOC_ASC01_1_005_1)
            .setEciMessageField("ASCCOM_STATUS", "COMPLETE")
            .setEciMessageField("ASCORD_DESTVEHICLETYPE", (short) 1)
            .setEciMessageField("ASCORD_DESTPOSTRUCK", 1)
            .setEciMessageField("ASCORD_DESTPOSTRUCK2", 3),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, "WorkAssignment"));
    for (IBusEvent event : generatedEvents) {
      if (BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED.getName().equals(event.getEventType())
          || BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(event.getEventType())
      ) {
        assertCtr1SlotOnCarriage(event, "1");
        assertCtr2SlotOnCarriage(event, "3");
      }
    }
  }


  /**
   * Every event in the list must carry both container IDs, both measured weights and both origin
   * positions, and only CONTAINER_LANDED events are further checked for the two actual positions
   * 003.1 and 005.1; an empty list passes without any assertion.
   */
  private void assertEventsForTwinFields(@NotNull List<IBusEvent> inGeneratedEvents) {
    for (IBusEvent event : inGeneratedEvents) {
      assertTrue("Expecting CONTAINER_ID_1 field", event.isFieldPresent(EciBizMetafield.ECI_CTR1_ID));
      // The cast to Object selects the assertEquals(Object, Object) overload for a field value of
      // unknown type.
      assertEquals(CONTAINER_ID_1, (Object) event.getFieldValue(EciBizMetafield.ECI_CTR1_ID));
      assertTrue("Expecting CONTAINER_ID_2 field", event.isFieldPresent(EciBizMetafield.ECI_CTR2_ID));
      assertEquals(CONTAINER_ID_2, (Object) event.getFieldValue(EciBizMetafield.ECI_CTR2_ID));
      assertTrue("Expecting weight for CONTAINER_1 field",
                 event.isFieldPresent(EciBizMetafield.ECI_MEASURED_WEIGHT_KG));
      // The expected values are boxed Doubles, so a value stored with another numeric type would
      // fail equals even when the number is the same.
      assertEquals(CONTAINER_WEIGHT, event.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG));
      assertTrue("Expecting weight for CONTAINER_2 field",
                 event.isFieldPresent(EciBizMetafield.ECI_MEASURED_WEIGHT_KG2));
      assertEquals(CONTAINER_WEIGHT2, event.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG2));

      assertTrue("Expecting origin for CONTAINER_1 field ",
                 event.isFieldPresent(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION));
      assertTrue("Expecting origin for CONTAINER_2 field ",
                 event.isFieldPresent(EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION));

      // Actual positions are checked only on LANDED events, because other event types in these
      // scenarios are not required to carry them.
      if (BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED.getName().equals(event.getEventType())) {
        assertTrue("Expecting position for CONTAINER_1 field",
                   event.isFieldPresent(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION));
        assertNotNull(event.getFieldValue(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION));
        assertEquals(TESTLOC_ASC01_1_003_1,
                     ((EciPosition)event.getFieldValue(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION))
                         .getFormattedPosition());

        assertTrue("Expecting position for CONTAINER_2 field",
                   event.isFieldPresent(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION));
        assertNotNull(event.getFieldValue(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION));
        assertEquals(TESTLOC_ASC01_1_005_1,
                     ((EciPosition)event.getFieldValue(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION))
                         .getFormattedPosition());
      }
    }
  }

  /**
   * Each call builds a fresh mutator from the standard one and layers on two container IDs, two
   * weights and two order origins with new timestamps; tests then apply their own fields after
   * these, for example clearing ASCORD_ORIGIN or the container IDs.
   */
  private EciMessageMutator getTwinAscCommandsResponseMutator() {
    return getStandardAscCommandsResponseMutator().setEciMessageField("ASCCOM_CREATED", new Date()).
        setEciMessageField("ASCCOM_UPDATED", new Date()).
        setEciMessageField("ASCCOM_CONTAINERID", CONTAINER_ID_1).
        setEciMessageField("ASCCOM_CONTAINERID2", CONTAINER_ID_2).
        setEciMessageField("ASCCOM_MEASUREDWEIGHTKG", CONTAINER_WEIGHT).
        setEciMessageField("ASCCOM_MEASUREDWEIGHTKG2", CONTAINER_WEIGHT2).
        setEciMessageField("ASCORD_ORIGIN", TESTLOC_ASC01_1_009_1).
        setEciMessageField("ASCORD_ORIGIN2", TESTLOC_ASC01_1_011_1);

  }

  /**
   * The two weights differ, so a weight reported for the wrong container fails the equality checks
   * in assertEventsForTwinFields.
   */
  private static final Double CONTAINER_WEIGHT = 3000.0;
  private static final Double CONTAINER_WEIGHT2 = 3001.0;

  /**
   * Slots 003.1 and 005.1 serve as actual or planned destinations, and 009.1 and 011.1 serve as
   * origins in the block created by setUp.
   */
  private static final String TESTLOC_ASC01_1_003_1 = "YARD.01ASC.1.003.1";
  private static final String TESTLOC_ASC01_1_005_1 = "YARD.01ASC.1.005.1";
  private static final String TESTLOC_ASC01_1_009_1 = "YARD.01ASC.1.009.1";
  private static final String TESTLOC_ASC01_1_011_1 = "YARD.01ASC.1.011.1";

  /**
   * Every event checked by assertEventsForTwinFields must carry these two IDs, whether they come
   * from the command fields or from the order fields.
   */
  private static final String CONTAINER_ID_1 = "TEST000001";
  private static final String CONTAINER_ID_2 = "TEST000002";
}
