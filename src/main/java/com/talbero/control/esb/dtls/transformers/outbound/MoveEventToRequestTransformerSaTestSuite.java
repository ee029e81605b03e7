/*
 * Checks that the outbound move-event transformer turns a unit's move through an exchange point
 * into an ECI container request only for the MSTR-side move event, and only once that event's
 * other position allows it. Each test builds exchange data inside a yard session and makes two
 * manual moves, keeping the gkey of each resulting move event. It then feeds each gkey, with a
 * shared attribute map, to generateEciMessages, which runs the transformer and checks how many
 * messages come back. Between runs the MSTR event's to- or from-position is rewritten in a fresh
 * session, and each run checks whether a request appears and which slot and container it names.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.beans.dtls.ContainerAddRequest;
import com.talbero.control.beans.dtls.ContainerRemoveRequest;
import com.talbero.control.beans.dtls.RemoveSingleContainerInfo;
import com.talbero.control.beans.dtls.SingleContainerInfo;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.dtls.DtlsAutoMannedExchangeTestData;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.services.ServicesField;
import com.talbero.services.business.rules.EventType;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MoveEventToRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {

  static {
    // Runs once when the class loads, before any test, so the transformer's DEBUG logging shows up
    // in every test's output.
    Logger.getLogger(MoveEventToRequestTransformer.class).setLevel(Level.DEBUG);
    Logger.getLogger(AbstractRequestTransformer.class).setLevel(Level.DEBUG);
  }

  public MoveEventToRequestTransformerSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * Auto-to-manned case: the unit goes to the exchange slot and then to the MSTR position, so the
   * MSTR event should yield a ContainerRemoveRequest naming the exchange slot.
   */
  public void testAutoToMannedExchange() throws BizViolation {
    // The gkeys are set inside session lambdas, which cannot assign plain locals, so mutable
    // holders carry them out to the transform steps.
    final AtomicReference<Long> ufvGkey = new AtomicReference<>();
    final AtomicReference<Long> astrMveGkey = new AtomicReference<>();
    final AtomicReference<Long> mstrMveGkey = new AtomicReference<>();

    //Set up test data and put UFV onto ASTR
    DtlsAutoMannedExchangeTestData data = (DtlsAutoMannedExchangeTestData) sessionForYard1111().invokeCallable(() -> {
      // Purging moves, history and work queues first lets the assertNull below hold even when
      // earlier tests have left UNIT_YARD_MOVE events for this unit.
      ControlTestUtils.purgeMovesAndHistory();
      ControlTestUtils.purgeAllWorkQueues();
      DtlsAutoMannedExchangeTestData exchangeData = DtlsAutoMannedExchangeTestData.getAutoToMannedTestData();
      exchangeData.reset();
      exchangeData.splitWiAtExchange();
      ufvGkey.set(exchangeData.getUfv().getUfvGkey());
      //Should be no move events
      MoveEvent latestEvent = MoveEvent.getLastMoveEvent(exchangeData.getUfv(), EventType.findEventType(EventEnum.UNIT_YARD_MOVE.getId()));
      assertNull(latestEvent);
      //Initial ASTR move
      performManualUfvMove(exchangeData, DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS);
      latestEvent =  MoveEvent.getLastMoveEvent(exchangeData.getUfv(), EventType.findEventType(EventEnum.UNIT_YARD_MOVE.getId()));
      assertNotNull(latestEvent);
      // The latest UNIT_YARD_MOVE event after the first move is the exchange-slot move; its gkey
      // is kept for the first transform run.
      astrMveGkey.set(latestEvent.getEvntGkey());
      //Move up to MSTR
      performManualUfvMove(exchangeData, DtlsAutoMannedExchangeTestData.MSTR_POS_PARTS);
      latestEvent =  MoveEvent.getLastMoveEvent(exchangeData.getUfv(), EventType.findEventType(EventEnum.UNIT_YARD_MOVE.getId()));
      // No assertNotNull here; the assertNotSame that follows only compares this gkey with the
      // earlier one.
      mstrMveGkey.set(latestEvent.getEvntGkey());
      assertNotSame(astrMveGkey.get(), mstrMveGkey.get());
      return exchangeData;
    }).throwIfError().getResult();

    //Set up attributes for use in later generateMessage calls
    Map<MetafieldId, Serializable> eventMap = new HashMap(1);
    eventMap.put(ServicesMovesField.MVE_UFV, ufvGkey.get());

    //Transform ASTR event, no message to be created
    eventMap.put(ServicesField.EVNT_GKEY, astrMveGkey.get());
    // An expected count of 0 means generateEciMessages fails the test if the transformer emits
    // anything for the exchange-slot move.
    generateEciMessages(astrMveGkey.get(), eventMap, 0);  //Transformer should state that we don't care about this exchange point move
    astrMveGkey.set(null);

    //Transform MSTR event, exchange start msg to be created
    eventMap.put(ServicesField.EVNT_GKEY, mstrMveGkey.get());
    // Exactly one message is expected, so the single next() call below reads the only element.
    Iterator<Map<String,Object>> reqIter = generateEciMessages(mstrMveGkey.get(), eventMap, 1);
    ContainerRemoveRequest removeReq = assertContainerRemoveRequest(reqIter.next());
    List<RemoveSingleContainerInfo> rsciList = assertRemoveContainerInfo(removeReq.getContainerInfo(), 1);
    // The request must name the exchange slot (EXCH_POS_PARTS), with the door direction converted
    // to a cardinal direction.
    assertFixedStackSlotPosition(rsciList.get(0).getPosition(), data.getUnitId(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null), false);
    // The container-id check passes null as its second argument for a remove request; the add
    // requests in the other test pass the unit's ECS reference instead.
    assertContainerIdentification(rsciList.get(0).getContainerID(), null, data.getUnitId());

    //Now remove the UFV, it shouldn't generate any ECI messages right now because we don't have a position update
    sessionForYard1111().invokeRunnable(() -> {
      MoveEvent mve = MoveEvent.hydrate(mstrMveGkey.get());
      mve.updateToPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(), DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS.format(), DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR.getKey(), data.getUfv().getBasicLength(), true));
    }).throwIfError();
    generateEciMessages(mstrMveGkey.get(), eventMap, 0);

    //Update UFV to have position to be removed from. This change should generate a remove message
    sessionForYard1111().invokeRunnable(() -> {
      MoveEvent mve = MoveEvent.hydrate(mstrMveGkey.get());
      // A to-position in the logical APRN block makes the transformer emit a remove request again.
      // The request still names the exchange slot, not the new position.
      mve.updateToPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN));
    }).throwIfError();
    reqIter = generateEciMessages(mstrMveGkey.get(), eventMap, 1);
    removeReq = assertContainerRemoveRequest(reqIter.next());
    rsciList = assertRemoveContainerInfo(removeReq.getContainerInfo(), 1);
    assertFixedStackSlotPosition(rsciList.get(0).getPosition(), data.getUnitId(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null), false);
    assertContainerIdentification(rsciList.get(0).getContainerID(), null, data.getUnitId());

    //Update COD - still shouldn't do anything - no position update
    sessionForYard1111().invokeRunnable(() -> {
      MoveEvent mve = MoveEvent.hydrate(mstrMveGkey.get());
      mve.updateToPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.format(), DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR.getKey(), data.getUfv().getBasicLength(), true));
    }).throwIfError();
    generateEciMessages(mstrMveGkey.get(), eventMap, 0);

    //Update UFV to have other position - this update should generate a remove message
    sessionForYard1111().invokeRunnable(() -> {
      MoveEvent mve = MoveEvent.hydrate(mstrMveGkey.get());
      // A yard position with null slot and null door value counts as a non-exchange position, so a
      // remove request naming the exchange slot is expected again.
      mve.updateToPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(), null, null, data.getUfv().getBasicLength(), true));
    }).throwIfError();
    reqIter = generateEciMessages(mstrMveGkey.get(), eventMap, 1);
    removeReq = assertContainerRemoveRequest(reqIter.next());
    rsciList = assertRemoveContainerInfo(removeReq.getContainerInfo(), 1);
    assertFixedStackSlotPosition(rsciList.get(0).getPosition(), data.getUnitId(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null), false);
    assertContainerIdentification(rsciList.get(0).getContainerID(), null, data.getUnitId());
  }

  /**
   * Manned-to-auto mirror of the test above: the unit goes to the exchange slot and then down to
   * ASTR. The MSTR event should yield a ContainerAddRequest, and the steps rewrite its
   * from-position instead of its to-position.
   */
  public void testMannedToAutoExchange() throws BizViolation {
    final AtomicReference<Long> ufvGkey = new AtomicReference<>();
    final AtomicReference<Long> astrMveGkey = new AtomicReference<>();
    final AtomicReference<Long> mstrMveGkey = new AtomicReference<>();

    //Set up test data and put UFV onto MSTR
    DtlsAutoMannedExchangeTestData data = (DtlsAutoMannedExchangeTestData) sessionForYard1111().invokeCallable(() -> {
      ControlTestUtils.purgeMovesAndHistory();
      ControlTestUtils.purgeAllWorkQueues();
      DtlsAutoMannedExchangeTestData exchangeData = DtlsAutoMannedExchangeTestData.getMannedToAutoTestData();
      exchangeData.reset();
      exchangeData.splitWiAtExchange();
      ufvGkey.set(exchangeData.getUfv().getUfvGkey());
      //Should be no move events
      MoveEvent latestEvent = MoveEvent.getLastMoveEvent(exchangeData.getUfv(), EventType.findEventType(EventEnum.UNIT_YARD_MOVE.getId()));
      assertNull(latestEvent);
      //Initial MSTR move
      performManualUfvMove(exchangeData, DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS);
      latestEvent = MoveEvent.getLastMoveEvent(exchangeData.getUfv(), EventType.findEventType(EventEnum.UNIT_YARD_MOVE.getId()));
      assertNotNull(latestEvent);
      // Here the first move is the MSTR-side event; the second move, to ASTR_POS_PARTS, gives the
      // event that must be ignored.
      mstrMveGkey.set(latestEvent.getEvntGkey());
      //Drop to ASTR
      performManualUfvMove(exchangeData, DtlsAutoMannedExchangeTestData.ASTR_POS_PARTS);
      latestEvent =  MoveEvent.getLastMoveEvent(exchangeData.getUfv(), EventType.findEventType(EventEnum.UNIT_YARD_MOVE.getId()));
      astrMveGkey.set(latestEvent.getEvntGkey());
      assertNotSame(astrMveGkey.get(), mstrMveGkey.get());
      return exchangeData;
    }).throwIfError().getResult();

    //Set up attributes for use in later generateMessage calls
    Map<MetafieldId, Serializable> eventMap = new HashMap(1);
    eventMap.put(ServicesMovesField.MVE_UFV, ufvGkey.get());

    //Transform ASTR event, no message to be created
    eventMap.put(ServicesField.EVNT_GKEY, astrMveGkey.get());
    generateEciMessages(astrMveGkey.get(), eventMap, 0);  //Transformer should state that we don't care about this exchange point move
    astrMveGkey.set(null);

    //Transform MSTR event, exchange end msg to be created
    eventMap.put(ServicesField.EVNT_GKEY, mstrMveGkey.get());
    Iterator<Map<String,Object>> reqIter = generateEciMessages(mstrMveGkey.get(), eventMap, 1);
    // The expected request type is an add request, not a remove request. Its container info is
    // read with getContainerInformation, not getContainerInfo.
    ContainerAddRequest addReq = assertContainerAddRequest(reqIter.next());
    List<SingleContainerInfo> sciList = assertContainerInfo(addReq.getContainerInformation(), 1);
    assertFixedStackSlotPosition(sciList.get(0).getPosition(), data.getUnitId(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null), false);
    // Add requests must carry the unit's ECS reference next to the unit id, unlike the remove
    // requests, which pass null.
    assertContainerIdentification(sciList.get(0).getContainer(), data.getN4EcsUnitRef(), data.getUnitId());

    //Now remove the UFV, it shouldn't generate any ECI messages right now because we don't have a home position
    sessionForYard1111().invokeRunnable(() -> {
      MoveEvent mve = MoveEvent.hydrate(mstrMveGkey.get());
      // Rewriting the from-position to the alternate exchange slot must produce no message on the
      // next run.
      mve.updateFromPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(), DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS.format(), DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR.getKey(), data.getUfv().getBasicLength(), true));
    }).throwIfError();
    generateEciMessages(mstrMveGkey.get(), eventMap, 0);

    //Update UFV to have position to be added onto yard in - this change should generate an ADD request
    sessionForYard1111().invokeRunnable(() -> {
      MoveEvent mve = MoveEvent.hydrate(mstrMveGkey.get());
      // A from-position in the logical APRN block makes the add request appear again, still naming
      // the exchange slot.
      mve.updateFromPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN));
    }).throwIfError();
    reqIter = generateEciMessages(mstrMveGkey.get(), eventMap, 1);
    addReq = assertContainerAddRequest(reqIter.next());
    sciList = assertContainerInfo(addReq.getContainerInformation(), 1);
    assertFixedStackSlotPosition(sciList.get(0).getPosition(), data.getUnitId(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null), false);
    assertContainerIdentification(sciList.get(0).getContainer(), data.getN4EcsUnitRef(), data.getUnitId());

    //Update COD - still shouldn't do anything since we have no home position
    sessionForYard1111().invokeRunnable(() -> {
      MoveEvent mve = MoveEvent.hydrate(mstrMveGkey.get());
      // A from-position equal to the exchange slot gives no message, matching the to-position case
      // in the auto-to-manned test.
      mve.updateFromPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.format(), DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR.getKey(), data.getUfv().getBasicLength(), true));
    }).throwIfError();
    generateEciMessages(mstrMveGkey.get(), eventMap, 0);

    //Update UFV to have other position - this update should generate an ADD message
    sessionForYard1111().invokeRunnable(() -> {
      MoveEvent mve = MoveEvent.hydrate(mstrMveGkey.get());
      // A yard position with null slot and null door value as from-position gives one add request
      // naming the exchange slot.
      mve.updateFromPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(), null, null, data.getUfv().getBasicLength(), true));
    }).throwIfError();
    reqIter = generateEciMessages(mstrMveGkey.get(), eventMap, 1);
    addReq = assertContainerAddRequest(reqIter.next());
    sciList = assertContainerInfo(addReq.getContainerInformation(), 1);
    assertFixedStackSlotPosition(sciList.get(0).getPosition(), data.getUnitId(), DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null), false);
    assertContainerIdentification(sciList.get(0).getContainer(), data.getN4EcsUnitRef(), data.getUnitId());
  }

  /**
   * Both tests call this inside their setup callable, so each move runs in its own invokeRunnable
   * session nested in the setup session. The event it creates is then read back with
   * getLastMoveEvent.
   */
  private void performManualUfvMove(DtlsAutoMannedExchangeTestData inData, PositionParts inPositionParts) {
    sessionForYard1111().invokeRunnable(() -> {
      try {
        inData.moveUfvManually(inPositionParts, DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR);
      } catch (BizViolation bv) {
        // A BizViolation from the move is turned into a test failure with the violation's
        // localized message, not passed on to the caller.
        fail(bv.getLocalizedMessage()); //This will actually terminate the unit test
      }
    }).throwIfError();
  }

  /**
   * Runs a new MoveEventToRequestTransformer over the given event as a DB_ENTITY_CREATED bus
   * event, even after the event has only been updated, and checks the message count before
   * returning. With a zero count the returned iterator is empty, and callers do not call next() on
   * it.
   */
  @NotNull
  protected Iterator<Map<String,Object>> generateEciMessages(@NotNull final Serializable inMoveEventGkey, @Nullable final Map<MetafieldId, Serializable> inAttributes
      , final int inExpectedMsgCount) throws BizViolation {
    // The attribute map is passed as given. A null map is allowed by the annotation, but both
    // tests always pass their shared map.
    final Collection<Map<String, Object>> generatedEciMessages =
        DtlsControlTestUtils.executeMoveEventTransformer(getTestUserContextAtYrd1111(), new MoveEventToRequestTransformer(),
            inMoveEventGkey, BusEventTypeEnum.DB_ENTITY_CREATED, inAttributes);


    assertEquals("Expected message number", inExpectedMsgCount, generatedEciMessages.size());
    assertNotNull("iterator not null", generatedEciMessages.iterator());

    // A new iterator is returned rather than the one checked above, so the caller's first next()
    // gets the first message.
    return generatedEciMessages.iterator();
  }
}
