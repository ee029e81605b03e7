package com.talbero.control.business.dtls;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlBizFacadeImpl;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.dtls.transformers.outbound.AbstractEventTransformer;
import com.talbero.control.esb.dtls.transformers.outbound.AbstractRequestTransformer;
import com.talbero.control.esb.dtls.transformers.outbound.AbstractResponseTransformer;
import com.talbero.control.esb.dtls.transformers.outbound.ContainerMoveRefinementResponseTransformer;
import com.talbero.control.esb.dtls.transformers.outbound.DelegatingEventToRequestTransformer;
import com.talbero.control.esb.dtls.transformers.outbound.EmtBatchUpdateToUpdateEmtEventTransformer;
import com.talbero.control.esb.dtls.transformers.outbound.WqEventToWorkQueueRequestTransformer;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorImpl;
import com.talbero.inventory.InvField;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.external.inventory.AbstractUpdateWIEstimatedMoveTime;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.atoms.GateTaskTimingEnum;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.GateConfigStage;
import com.talbero.services.ServicesField;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;

/**
 * Static helpers that build DTLS control test fixtures and drive transformers, gate setup and ECS
 * dispatch from tests.
 */
public final class DtlsControlTestUtils {
  /**
   * The automated (ASTR) and manual (SC) road names come in pairs; setupRoadChe picks the POW name
   * and setupRoadWorkQueue the shift and queue names by the same flag.
   */
  public static final String ROAD_ASTR_POW_NAME = "ROAD_POW";
  public static final String ROAD_ASTR_SHIFT_NAME = "ROAD_SHIFT";
  public static final String ROAD_ASTR_QUEUE_NAME = "TEST_ROAD_QUEUE";

  public static final String ROAD_SC_QUEUE_NAME = "ROAD_SC_QUEUE";
  public static final String ROAD_SC_POW_NAME = "ROAD_SC_POW";
  public static final String ROAD_SC_SHIFT_NAME = "ROAD_SC_SHIFT";

  /**
   * Helper Method to exercise a BusEvent Transformer. Packages the inputs into a BaseBusEvent that will trigger the
   * transformer.  Executes the generateEciMessages() call and returns the resulting Collection of generated ECI event
   * Maps so tests can examine the transformer's output.
   *
   * @param inUserContext      User context
   * @param inTransformer      BusEvent transformer under test.
   * @param inBusEventType     The type of BusEvent to cast this event.
   * @param inEntityName       Target entity name for BusEvent (stored in BusEvent.BUSEVNT_ENTITY property)
   * @param inGkeyField        MetafieldId for target entity (stored in BusEvent.BUSEVNT_ENTITY_GKEY property)
   * @param inGkey             Target entity GKEY
   * @param inAttrsForNewEvent Attributes to attach to BusEvent
   * @return Actual results from transformer
   * @throws BizViolation
   */
  public static Collection<Map<String, Object>> executeBusEventTransformer(@NotNull UserContext inUserContext,
                                                                           @NotNull IBusEventToEciMessageGenerator inTransformer,
                                                                           @NotNull BusEventTypeEnum inBusEventType,
                                                                           @NotNull String inEntityName,
                                                                           @NotNull MetafieldId inGkeyField,
                                                                           @NotNull Serializable inGkey,
                                                                           @Nullable Map<MetafieldId, Serializable> inAttrsForNewEvent
  ) throws BizViolation {

    // inject controlManager and controlFinder beans into generator/transformer
    if (inTransformer instanceof AbstractEventTransformer) {
      ((AbstractEventTransformer) inTransformer).setControlFinder(
              (IControlFinder) Roastery.getBean("controlFinder"));
      ((AbstractEventTransformer) inTransformer).setControlManager(
              (IControlManager) Roastery.getBean("controlManager"));
    } else if (inTransformer instanceof AbstractRequestTransformer) {
      ((AbstractRequestTransformer) inTransformer).setControlFinder(
              (IControlFinder) Roastery.getBean("controlFinder"));
      ((AbstractRequestTransformer) inTransformer).setControlManager(
              (IControlManager) Roastery.getBean("controlManager"));
    } else { // response transformer
      ((AbstractResponseTransformer) inTransformer).setControlFinder(
              (IControlFinder) Roastery.getBean("controlFinder"));
      ((AbstractResponseTransformer) inTransformer).setControlManager(
              (IControlManager) Roastery.getBean("controlManager"));
    }

    Map<MetafieldId, Serializable> attrsForNewEvent;

    // set up event attributes
    if (inAttrsForNewEvent != null) {
      // The caller's map is used directly, not copied, so the gkey put below is written into the
      // map the caller passed in.
      attrsForNewEvent = inAttrsForNewEvent;
    } else {
      // Capacity 1 leaves room for the gkey attribute added below.
      attrsForNewEvent = new HashMap<MetafieldId, Serializable>(1);
    }
    // A null gkey leaves the gkey attribute out of the event; the refinement and EMT helpers rely
    // on this by passing null.
    if (inGkey != null) {
      attrsForNewEvent.put(inGkeyField, inGkey);
    }

    // construct bus event
    final IBusEvent busEvent = new BaseBusEvent(inUserContext,
                                          inBusEventType.getKey(),
                                          inEntityName, inGkeyField,
                                          attrsForNewEvent);

    // LinkedList keeps the messages in the order the transformer adds them.
    Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();

     // exercise the transformer with this event
    inTransformer.generateEciMessages(busEvent, generatedEciMessages);

    return generatedEciMessages;
  }

  public static Collection<Map<String, Object>> executeWqEventTransformer(@NotNull UserContext inUserContext,
                                                                          @NotNull Serializable inWqGkey,
                                                                          @Nullable Boolean inIsActive)
          throws BizViolation {
    final Map<MetafieldId, Serializable> attrsForNewEvent = new HashMap<MetafieldId, Serializable>(2);
    // The key is stored even when inIsActive is null, so the event always carries this attribute.
    attrsForNewEvent.put(MovesField .WQ_IS_BLUE, inIsActive);

    // exercise the WorkQueuetransformer with this event
    return executeBusEventTransformer(inUserContext,
                                      new WqEventToWorkQueueRequestTransformer(),
                                      BusEventTypeEnum.DB_ENTITY_UPDATED,
                                      "WorkQueue",
                                      MovesField.WQ_GKEY,
                                      inWqGkey,
                                      attrsForNewEvent
    );
  }

  /**
   * Exercises a WI transformer with a bus event for the given work instruction.
   *
   * @param inUserContext  User Context
   * @param inTransformer  Dtls WI Transformer
   * @param inWiGkey       Wi Gkey
   * @param inBusEventType Bus event type
   * @param inAttributes   Additional attributes, if any.
   * @return Generated ECI messages
   * @throws BizViolation
   */
  public static Collection<Map<String, Object>> executeWiEventTransformer(@NotNull UserContext inUserContext,
                                                                          @NotNull AbstractRequestTransformer inTransformer,
                                                                          @NotNull Serializable inWiGkey,
                                                                          @NotNull BusEventTypeEnum inBusEventType,
                                                                          @Nullable Map<MetafieldId, Serializable> inAttributes)
          throws BizViolation {

    return executeBusEventTransformer(inUserContext,
                                      inTransformer,
                                      inBusEventType,
                                      "WorkInstruction",
                                      MovesField.WI_GKEY,
                                      inWiGkey,
                                      inAttributes

    );
  }

  public static Collection<Map<String, Object>> executeMoveEventTransformer(@NotNull UserContext inUserContext,
                                                                            @NotNull AbstractRequestTransformer inTransformer,
                                                                            @NotNull Serializable inMoveEventGkey,
                                                                            @NotNull BusEventTypeEnum inBusEventType,
                                                                            @Nullable Map<MetafieldId, Serializable> inAttributes)
          throws BizViolation {

    return executeBusEventTransformer(inUserContext,
                                      inTransformer,
                                      inBusEventType,
                                      "MoveEvent",
                                      ServicesField.EVNT_GKEY,
                                      inMoveEventGkey,
                                      inAttributes

    );
  }


  /**
   * Executes a Container Identification request for tester specified UFV. Also allows test to specify an ECS reference
   *
   * @param inUserContext User context
   * @param inUfvGkey     UFV identifier
   * @param inEcsUnitRef  The reference codes to be sent to Navis.
   * @return Generated ECI messages
   * @throws BizViolation
   */
  public static Collection<Map<String, Object>> executeContainerIdentificationRequestTransformer(@NotNull UserContext inUserContext,
                                                                                                 @Nullable Serializable inUfvGkey,
                                                                                                 @NotNull String inEcsUnitRef)
          throws BizViolation {

    Map<MetafieldId, Serializable> ufvAttrsForNewEvent = new HashMap<MetafieldId, Serializable>(2);
    // The ECS unit reference is the only attribute added; the UFV gkey is added by
    // executeBusEventTransformer when it is not null.
    ufvAttrsForNewEvent.put(InvField.UFV_ECS_UNIT_REFERENCE, inEcsUnitRef);

    return executeUfvEventTransformer(inUserContext,
                                      inUfvGkey,
                                      BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST,
                                      ufvAttrsForNewEvent);
  }

  /**
   * Helper method to exercise the {@link DelegatingEventToRequestTransformer}'s behavior. Packages
   * the inputs into a BaseBusEvent that will trigger the transformer.
   * Executes the generateEciMessages() call and returns the resulting Collection of generated request Maps
   * so tests can examine the transformer's response.
   */
  public static Collection<Map<String, Object>> executeUfvEventTransformer(@NotNull UserContext inUserContext,
                                                                           @Nullable Serializable inUfvGkey,
                                                                           @NotNull BusEventTypeEnum inBusEventType,
                                                                           @Nullable Map<MetafieldId, Serializable> inAttributes)
          throws BizViolation {
    // A new delegating transformer is built on each call, so no state carries over between calls.
    return executeBusEventTransformer(inUserContext,
                                      new DelegatingEventToRequestTransformer(),
                                      inBusEventType,
                                      "UnitFacilityVisit",
                                      InvField.UFV_GKEY,
                                      inUfvGkey,
                                      inAttributes);
  }

  /**
   * Helper method to exercise the {@link DelegatingEventToRequestTransformer}'s behavior for a Unit event.
   */
  public static Collection<Map<String, Object>> executeUnitEventTransformer(@NotNull UserContext inUserContext,
                                                                            @Nullable Serializable inUnitGkey,
                                                                            @NotNull BusEventTypeEnum inBusEventType,
                                                                            @Nullable Map<MetafieldId, Serializable> inAttributes)
          throws BizViolation {
    return executeBusEventTransformer(inUserContext,
                                      new DelegatingEventToRequestTransformer(),
                                      inBusEventType,
                                      "Unit",
                                      InvField.UNIT_GKEY,
                                      inUnitGkey,
                                      inAttributes);
  }

  /**
   * Executes a refinement request response handler with the input event attributes.
   *
   * @param inUserContext         User context
   * @param inEcsRequestId        ECS-specified request ID
   * @param inWi1Gkey             Primary move
   * @param inWi2Gkey             Secondary move
   * @param inRefinementSucceeded true if refinement succeeds, else fails.
   * @return the responses to the response transformer; usually UpdateEvent .
   * @throws BizViolation if the generated event does not satisfy the required metafields.
   */
  public static Collection<Map<String, Object>> executeRefinementResponseTransformer(@NotNull UserContext inUserContext,
                                                                                     @NotNull String inEcsRequestId,
                                                                                     @Nullable Long inWi1Gkey,
                                                                                     @Nullable Long inWi2Gkey,
                                                                                     @NotNull Boolean inRefinementSucceeded)
          throws BizViolation {
    // Sized for the four ECI attributes put below.
    final Map<MetafieldId, Serializable> attrsForNewEvent = new HashMap<MetafieldId, Serializable>(4);

    attrsForNewEvent.put(EciBizMetafield.ECI_COMMAND_IDENTIFIER, inEcsRequestId);
    attrsForNewEvent.put(EciBizMetafield.ECI_WI1_GKEY, inWi1Gkey);
    attrsForNewEvent.put(EciBizMetafield.ECI_WI2_GKEY, inWi2Gkey);
    attrsForNewEvent.put(EciBizMetafield.ECI_REQUEST_RESULT, inRefinementSucceeded);

    // The gkey is null, so the event carries no WI_GKEY attribute; the two WI gkeys travel only as
    // the ECI attributes set above, and either may be null.
    return executeBusEventTransformer(inUserContext, new ContainerMoveRefinementResponseTransformer(),
                                      BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE, "WorkInstruction",
                                      MovesField.WI_GKEY, null, attrsForNewEvent);
  }

  /**
   * Executes the {@link EmtBatchUpdateToUpdateEmtEventTransformer}.
   *
   * @param inUserContext   User Context
   * @param inWqGkey        WQ GKEY for which EMT is being calculated.
   * @param inEmtUpdateForWi Map of WI VBID to their EMTs
   * @return Collection of EMT Update Elements.
   * @throws BizViolation
   */
  public static Collection<Map<String, Object>> executeUpdateEstimatedMoveTimeEventTransformer(@NotNull UserContext inUserContext,
                                                                                               @NotNull Long inWqGkey,
                                                                                               @Nullable Map<Long, Date> inEmtUpdateForWi)
          throws BizViolation {
    final Map<MetafieldId, Serializable> attrsForNewEvent = new HashMap<MetafieldId, Serializable>();

    attrsForNewEvent.put(MovesField.WQ_GKEY, inWqGkey);
    // The map must be Serializable to fit the attribute map; a HashMap is, but another Map type
    // that is not would throw ClassCastException here. A null map passes the cast and is stored as
    // null.
    attrsForNewEvent.put(InventoryBizMetafield .ESTIMATED_MOVE_TIME_UPDATE, (Serializable)inEmtUpdateForWi);

    // Passing a null gkey keeps executeBusEventTransformer from writing WQ_GKEY, so the value put
    // explicitly above is the one the event carries.
    return executeBusEventTransformer(inUserContext, new EmtBatchUpdateToUpdateEmtEventTransformer(),
                                      BusEventTypeEnum.EMT_BATCH_UPDATED, "WorkQueue",
                                      MovesField.WQ_GKEY, null, attrsForNewEvent);
  }

  /**
   * Test Util method which accepts a static ECI message (XML, Data Map, etc...) and forwards it to the
   * ESB Emulation (loopback) send flow.
   * @param inPayload message to forward
   * @return true if the message was sent, false if the Mule send failed
   */
  public static boolean publishPayloadToTlsEmulationSendFlow(@NotNull Object inPayload) {
    try {
      // The adapter id "dtls1" must match the eciAdapterId that wrapPayload puts into the message,
      // or the emulation flow and the payload refer to different adapters.
      EsbConfigurationTypeEnum esbConfigType = EciEmulationTestHelper.getEciEmulationEsbConfigurationTypeEnum("dtls1");
      IESBManager esbMuleServerManager = (IESBManager) Roastery.getBean("esbManager");
      MuleContext muleContext = esbMuleServerManager.getMuleContext(esbConfigType);
      // checkNotNull throws NullPointerException, which the MuleException catch below does not
      // handle, so a missing context or client fails the caller instead of returning false.
      Preconditions.checkNotNull(muleContext, "Didn't expect MuleContext to be null");
      MuleClient muleClient = muleContext.getClient();
      Preconditions.checkNotNull(muleClient, "Didn't expect MuleClient to be null");
      // The message is sent to the in-memory VM endpoint with no extra message properties.
      muleClient.send(ESB_ENDPOINT_DTLS_MESSAGE_EMULATION_SEND_FLOW, wrapPayload(inPayload), null);
      return true;
    } catch (MuleException e) {
      LOGGER.error("Mule publish of payload failed, reason: " + e.getMessage());
    }
    return false;
  }

  /**
   * Wraps Object in a task request map with an assigned id.
   *
   * @param inPayload Object
   * @return Task Map containing the payload.
   */
  @NotNull
  protected static Map<String, Object> wrapPayload(@NotNull Object inPayload) {
    // LinkedHashMap keeps the keys in the order they are put.
    Map<String, Object> payload = new LinkedHashMap<String, Object>();

    payload.put("eciAdapterId", "dtls1");
    payload.put("ECIMESSAGETYPE", "dtls_request");
    payload.put("dtls_request_message", inPayload);
    // A new random id on each call gives every wrapped message a distinct message id.
    payload.put("eciMessageId", UUID.randomUUID().toString());

    return payload;
  }

  /**
    * Creates a new WorkAssignment on dispatch request from ECS through the ControlBizFacadeImpl.
    *
    * @param inCheShortName  Case insensitive short name of the CHE.
    * @param inDispatchTime  Time when the const moves are dispatched by ECS.
    * @param inWi1Gkey       Work Instruction Gkey for ECS IO request.
    * @param inUnit1Id       Unit Id of ECS IO request.
    * @param inWi2Gkey       Work Instruction Gkey for ECS IO request.
    * @param inUnit2Id       Unit Id of ECS IO request.
    *
    * @return WorkAssignment
    */
  @Nullable
  public static WorkAssignment createWaOnDispatchByEcs(@NotNull String inCheShortName,
                                                       @NotNull Date inDispatchTime,
                                                       @Nullable Long inWi1Gkey,
                                                       @Nullable String inUnit1Id,
                                                       @Nullable Long inWi2Gkey,
                                                       @Nullable String inUnit2Id) {
    // Defaults to expecting success, with no message key to check.
    return createWaOnDispatchByEcs(inCheShortName, inDispatchTime, inWi1Gkey, inUnit1Id, inWi2Gkey, inUnit2Id, true, null);
   }

  /**
   * Creates a new WorkAssignment on dispatch request from ECS through the ControlBizFacadeImpl. If set to expect
   * failure, verifies failure.
   *
   * @param inCheShortName      Case insensitive short name of the CHE.
   * @param inDispatchTime      Time when the const moves are dispatched by ECS.
   * @param inWi1Gkey           Work Instruction Gkey for ECS IO request.
   * @param inUnit1Id           Unit Id of ECS IO request.
   * @param inWi2Gkey           Work Instruction Gkey for ECS IO request.
   * @param inUnit2Id           Unit Id of ECS IO request.
   * @param inExpectingSuccess  The expectation as to the result of the operation.
   * @param inMessagePropKey    MessagePropertyKey looked up on the MessageCollector, if failure is expected
   *
   * @return WorkAssignment
   */
  @Nullable
  public static WorkAssignment createWaOnDispatchByEcs(@NotNull String inCheShortName,
                                                       @NotNull Date inDispatchTime,
                                                       @Nullable Long inWi1Gkey,
                                                       @Nullable String inUnit1Id,
                                                       @Nullable Long inWi2Gkey,
                                                       @Nullable String inUnit2Id,
                                                       boolean inExpectingSuccess,
                                                       @Nullable PropertyKey inMessagePropKey) {
    MessageCollector mc = new MessageCollectorImpl();
    IControlBizFacade bizFacade = new ControlBizFacadeImpl();
    // Runs under the thread's user context, so a test must have one set up before calling.
    Serializable waGkey = bizFacade.createWaOnDispatchByEcs(ContextHelper.getThreadUserContext(),
                                                            mc,
                                                            inCheShortName,
                                                            WaMovePurposeEnum.ECS_MOVE,
                                                            inDispatchTime,
                                                            inWi1Gkey,
                                                            inUnit1Id,
                                                            inWi2Gkey,
                                                            inUnit2Id);
    // Verify behavior
    if (inExpectingSuccess) {
      // Success means no error and no message of any kind, so even a non-error message fails the
      // test.
      Assert.assertFalse(mc.hasError());
      Assert.assertFalse(mc.containsMessage());
      Assert.assertNotNull(waGkey);
      return WorkAssignment.hydrate(waGkey);
    } else {
      // Failure must report an error and produce no work assignment gkey.
      Assert.assertTrue(mc.hasError());
      Assert.assertTrue(mc.containsMessage());
      Assert.assertTrue(inMessagePropKey == null || mc.containsMessage(inMessagePropKey));
      Assert.assertNull(waGkey);
      return null;
    }
  }

  /**
   * Inserts a Work Instruction on the background queue. Background queue movenumber uses next or
   * previous depending on starting position.
   *
   * Creates required shift, pow, etc as side effect.
   *
   * @param contextWi Original Work instruction for Which the yard move will be inserted.
   * @param inTargetCheName Short name used to find or create chePool & POW.
   * @return Yard Work Instruction on the background queue, one tier above the context position
   */
  public static WorkInstruction insertYardWi(WorkInstruction contextWi, String inTargetCheName) {

    ChePool chePool = ControlTestUtils.findOrCreateChePool(inTargetCheName);
    PointOfWork pow = ControlTestUtils.findOrCreatePow(inTargetCheName, chePool);
    // The POW gets the same dispatch mode that setupRoadWorkQueue gives an automated road POW.
    pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    // The shift starts now and lasts 30 hours (108,000,000 ms), long enough that it does not
    // expire during a test run.
    WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(inTargetCheName, pow, new Date(System.currentTimeMillis()),
                                                               TimeUnit.HOURS.toMillis(30));
    // The background queue is per yard and shared; its POW and shift are reassigned on every call,
    // so the most recent caller's CHE owns it.
    WorkQueue bkgWq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), WorkQueue.getBackgroundWqName());
    bkgWq.updateWqPow(pow);
    bkgWq.updateWqFirstRelatedShift(shift);

    LocPosition curPos = null;
    Double bkgMoveNumber = null;
    // A yard to-position means the new move follows the context move, so its move number comes
    // after it; otherwise the from-position is used and the move number comes before it.
    if (contextWi.getWiToPosition().isYardPosition()) {
      curPos = contextWi.getWiToPosition();
      bkgMoveNumber = contextWi.calculateNewWiMoveNumberNext();
    } else {
      curPos = contextWi.getWiFromPosition();
      bkgMoveNumber = contextWi.calculateNewWiMoveNumberPrev();
    }


    Assert.assertNotNull(curPos);
    Assert.assertTrue(curPos.getPosTier() != null);
    // The new background move targets the tier directly above the chosen position; the asserts
    // above make sure a tier exists, e.g. tier 2 gives tier 3.
    long bkgTier = curPos.getPosTier() + 1;

    LocPosition newPos = LocPosition.createLocPosition(curPos.getPosLocType(), curPos.getPosLocId(), curPos.getPosLocGkey(), curPos.getPosSlot(), curPos.getPosOrientation());
    newPos.setPosTier(bkgTier);

    // Runs after the tier change so the position name reflects the new tier, sized by the unit's
    // basic length.
    newPos.synchronizePosNameWithBin(contextWi.getWiUfv().getBasicLength());

    // The new instruction takes the next free sequence number on the background queue.
    return WorkInstruction.createWorkInstruction(contextWi.getWiUyv(), bkgMoveNumber, bkgWq, bkgWq.getNextSequenceNbrForNewWi(), newPos);

  }

  /**
   * Builds inContainerCount ids numbered from 1, e.g. count 3 gives indexes 01, 02 and 03; a count
   * of 0 gives an empty array and a negative count throws NegativeArraySizeException.
   */
  @NotNull
  public static String[] getCtrIds(int inTestId, int inContainerCount) {
    String[] ctrIds = new String[inContainerCount];
    for (int i = 0 ; i < inContainerCount; i++) {
      ctrIds[i] = getCtrId(inTestId, i+1);
    }
    return ctrIds;
  }

  @NotNull
  public static String getCtrId(int inTestId, int inDex) {
    // Test id is zero-padded to four digits and the index to two, e.g. test 12, index 3 gives
    // "TLSU001203"; values above 9999 or 99 widen the id instead of being cut.
    return "TLSU" + String.format("%04d%02d", inTestId, inDex);
  }

  public static void runUpdateRailEmtGroovyOverride() throws BizViolation {
    try {
      // The Groovy class is loaded from the path in UPDATE_WI_ESTIMATED_MOVE_TIME_DTLS_TEST; an
      // IOException while loading fails the test, while a BizViolation from the update is passed
      // to the caller.
      AbstractUpdateWIEstimatedMoveTime railEmtUpdate = (AbstractUpdateWIEstimatedMoveTime)
              ArgoTestUtil.createGroovyClassInstanceInMemClassCache(UPDATE_WI_ESTIMATED_MOVE_TIME_DTLS_TEST);
      // Set debug level for JUNIT RUNS
      Logger.getLogger(railEmtUpdate.getClass()).setLevel(Level.DEBUG);

      railEmtUpdate.updateWIEstimatedMoveTime();
    } catch (IOException exc) {
      Assert.fail(exc.getLocalizedMessage());
    }
  }

  /**
    * Purges CHEs with the given name, then creates the CHE on the road POW and sets up its road work queue.
    *
    * @param inCheName short name of the CHE
    * @param inAutomated true for an automated straddle, false for a manual one
    * @return the new CHE
    * @throws BizViolation
    */
   @NotNull
   public static Che setupRoadChe(@NotNull String inCheName, boolean inAutomated) throws BizViolation {

     // Existing CHEs with this name are purged first so initAstrChe starts from a fresh CHE rather
     // than one left by an earlier test.
     ControlTestUtils.purgeChes(inCheName);
     // The POW name and the queue setup below both follow inAutomated, so an automated CHE gets
     // the ROAD_ASTR names and a manual one the ROAD_SC names.
     Che che = ControlTestUtils.initAstrChe(inCheName, inAutomated ? ROAD_ASTR_POW_NAME : ROAD_SC_POW_NAME);

     if (inAutomated) {
       setupAutoStradRoadWorkQueue(che);
     } else {
       setupManualStradRoadWorkQueue(che);
     }
     return che;
   }

  @NotNull
  public static Gate setupTestGate() {
    Gate gate = RoadTestUtils.findOrCreateTestGate();

    // Every gate stage gets a TC transaction type with AutoSubmit; only the "yard" stage is also
    // set to check whether all work is done.
    for (Object obj : gate.getGateConfig().getGateConfigStages()) {
      GateConfigStage stage = (GateConfigStage)obj;
      if ("yard".equals(stage.getStageId())) {
        stage.setStageCheckIfAllDone(Boolean.TRUE);
      }
      Map attributeMap = new HashMap();
      attributeMap.put("AutoSubmit", Boolean.TRUE);
      RoadTestUtils.addTranType(stage.getStageId(), TranSubTypeEnum.TC, new HashSet(), new HashSet(), new HashSet(), attributeMap);
    }
    RoadTestUtils.includeTask(gate, false, "ingate", TranSubTypeEnum.DI, "SelectImportContainer", (String[][])null);
    RoadTestUtils.includeTask(gate, false, "ingate", TranSubTypeEnum.DI, "ConfirmDelivery", (String[][])null);
    RoadTestUtils.includeTask(gate, false, "ingate", TranSubTypeEnum.RE, "PlanUnitIntoYard", (String[][])null);
    RoadTestUtils.includeTask(gate, false, "ingate", TranSubTypeEnum.RE, "CreateContainerVisit", (String[][])null);
    RoadTestUtils.includeTask(gate, false, "ingate", TranSubTypeEnum.RE, "PlaceContainerOnTruck", (String[][])null);
    // The yard tasks run on truck arrival, not on submit.
    RoadTestUtils.includeTask(gate, false, "yard", "NotifyXpsOfExchangeLane", (String[][])null, GateTaskTimingEnum.ON_ARRIVAL);
    RoadTestUtils.includeTask(gate, false, "yard", "ActivateWorkInstructionsForArea", (String[][])null, GateTaskTimingEnum.ON_ARRIVAL);
    RoadTestUtils.excludeTask(gate, false, "ingate", "CreateTruckVisitDocument", GateTaskTimingEnum.ON_SUBMIT);

    return gate;
  }


  /**
   * The exchange area direction is also used for the straddle TZ block properties below; stack
   * blocks face south.
   */
  public static final CompassDirectionEnum EXCH_AREA_DIRECTION = CompassDirectionEnum.EAST;
  public static final CompassDirectionEnum STACK_BLOCK_DIRECTION = CompassDirectionEnum.SOUTH;

  /**
   * Setup a TruckExchangeArea and Lane and update stack block directions.
   * @param inCheBlockName
   * @param inExchangeArea
   * @param inExchangeAreaLane
   * @param inAutomated whether the exchange area block is marked automated or manual
   * @throws BizViolation
   */
  public static void setupTruckExchangeArea(String inCheBlockName, String inExchangeArea, String inExchangeAreaLane,
                                            boolean inAutomated) throws BizViolation {

    StackBlock astrBlock = ControlTestUtils.initStradBlock(inCheBlockName);
    Assert.assertNotNull(astrBlock);
    astrBlock.updateStkblkDirection(STACK_BLOCK_DIRECTION);
    HibernateApi.getInstance().saveOrUpdate(astrBlock);

    StackBlock exchAreaBlock = ControlTestUtils.initStradGridBlock(inExchangeArea);
    Assert.assertNotNull(exchAreaBlock);
    exchAreaBlock.updateStkblkDirection(EXCH_AREA_DIRECTION);
    // The automated flag is set before the save below, so it is persisted together with the
    // direction change.
    setBlockAutomated(exchAreaBlock, inAutomated);
    HibernateApi.getInstance().saveOrUpdate(exchAreaBlock);


    ExchangeArea area = ExchangeArea.findOrCreate(inExchangeArea);
    ExchangeLane lane = ExchangeLane.findOrCreate(inExchangeAreaLane, area);

    // A lane set that is still null is replaced with a new set; the set is then assigned back to
    // the area so the new lane is recorded on it.
    Set exchangeAreaLanes = area.getXchareaLanes();
    if (exchangeAreaLanes == null) {
      exchangeAreaLanes = new HashSet();
    }
    exchangeAreaLanes.add(lane);
    area.setXchareaLanes(exchangeAreaLanes);
  }

  public static void setBlockAutomated(@NotNull String inBlockName, boolean inAutomated) {
    StackBlock stackBlock = YardTestUtils.findStackBlock(inBlockName);
    Assert.assertNotNull("StackBlock expected", stackBlock);
    setBlockAutomated(stackBlock, inAutomated);
  }

  public static void setBlockAutomated(@NotNull StackBlock inBlock, boolean isAutomated) {
    // third block code character: 'A' automated, 'M' manual
    inBlock.updateBlockCodeChar(2, isAutomated ? 'A' : CODE_CHAR_3_MANUAL);
  }

  public static void setBlockAutoMannedExchange(@NotNull String inBlockName) {
    StackBlock stackBlock = YardTestUtils.findStackBlock(inBlockName);
    Assert.assertNotNull("StackBlock expected", stackBlock);
    setBlockAutoMannedExchange(stackBlock);
  }

  public static void setBlockAutoMannedExchange(@NotNull StackBlock inBlock) {
    // Overwrites the third block code character that setBlockAutomated sets, so calling either
    // method afterwards replaces this value.
    inBlock.updateBlockCodeChar(2, 'X');
  }


  /**
   * Sets up a Road work queue to match a Stradle ACHE (automated)
   * @param inAstr
   * @throws BizViolation
   */
  public static void setupAutoStradRoadWorkQueue(Che inAstr) throws BizViolation {
    setupRoadWorkQueue(inAstr,ROAD_ASTR_SHIFT_NAME,ROAD_ASTR_QUEUE_NAME,true);
  }

  /**
   * Sets up a Road work queue to match a Stradle SC (manual)
   * @param inSc
   * @throws BizViolation
   */
  public static void setupManualStradRoadWorkQueue(Che inSc) throws BizViolation {
    setupRoadWorkQueue(inSc, ROAD_SC_SHIFT_NAME, ROAD_SC_QUEUE_NAME, false);
  }

  public static void setupRoadWorkQueue(Che inChe, String inRoadShiftName, String inRoadQueueName,
                                                 boolean inAutomated) throws BizViolation {
    // Dispatch mode follows inAutomated, so the POW must match the kind of CHE it belongs to.
    PointOfWork roadPow = inChe.getChePointOfWork();
    if (inAutomated) {
      roadPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    } else {
      roadPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.MANUAL);
    }
    WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(inRoadShiftName, roadPow, new Date(System.currentTimeMillis()),
                                                               TimeUnit.HOURS.toMillis(30));
    // The queue name is recorded in ControlTestUtils before the queue is found or created, so
    // later lookups there use the same name as the queue built here.
    ControlTestUtils.setRoadWorkQueueName(inRoadQueueName);
    WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), inRoadQueueName);
    wq.updateWqFirstRelatedShift(shift);
    // The owner POW is set through the shift just attached, so the queue reaches the CHE's POW by
    // way of that shift.
    wq.getWqFirstRelatedShift().updateWorkshiftOwnerPow(roadPow);
  }


  /**
   * Labels and direction here follow the exchange area settings, and the move kinds come from
   * LS_MOVE_KIND.
   */
  private static TzBlockProperties getDefaultLsStraddleTzBlockProperties() {
    FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
    straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B2R3.T1");
    straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B2R3");
    straddleBlockFc.setFieldChange(YardField.STKBLK_DIRECTION, EXCH_AREA_DIRECTION);
    return new TzBlockProperties(straddleBlockFc, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
                                 1, 5, 1, 1, TZBlockAssociationEnum.ROWLOW, LS_MOVE_KIND, false);
  }

  /**
   * Move kinds for the straddle TZ block: receival, delivery and yard moves.
   */
  private static final WiMoveKindEnum[] LS_MOVE_KIND =
          new WiMoveKindEnum[] {WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};

  private static final char CODE_CHAR_3_MANUAL = 'M';
  /**
   * Mule VM endpoint for the emulation send flow; publishPayloadToTlsEmulationSendFlow sends to
   * it.
   */
  private static final String ESB_ENDPOINT_DTLS_MESSAGE_EMULATION_SEND_FLOW = "vm://dtls-emulation-send-message-flow-endpoint";
  /**
   * Groovy script path loaded by runUpdateRailEmtGroovyOverride.
   */
  private static final String UPDATE_WI_ESTIMATED_MOVE_TIME_DTLS_TEST = "extension/system/rail/UpdateRailWIEstimatedMoveTimeDtlsTest.groovy";

  private static final Logger LOGGER = LogManager.getLogger(DtlsControlTestUtils.class);

}
