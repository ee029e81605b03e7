/*
 * Turns one QC command ECI message into bus events, which it appends to the caller's collection.
 * generateEciEvents first resolves a work assignment gkey, taken from QCORD_WAREF or else looked
 * up by the command reference. It then may emit order entered and accepted events, builds the
 * container handled attributes through getContainerHandledAttributes, and chooses a QC name. It
 * always emits one container handled event, and adds an order completed event for COMPLETE
 * commands that have a work assignment. The two static POW lookups run persistence callbacks under
 * the user context of the autodb/teams adapter. Unknown positions or conflicting crane lift modes
 * stop processing with a BizFailure.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generator of events from a QC commands ECI message.
 */
public class QcCommandsEventGenerator extends AbstractEciEventGenerator {

  /**
   * Events are appended in a fixed order: ORDER_ENTERED and ORDER_ACCEPTED (only in one case),
   * then exactly one handled event, then ORDER_COMPLETED (only for COMPLETE commands with a work
   * assignment). A BizFailure thrown before the first add leaves inOutEvents untouched.
   */
  @Override
  public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents,
                                @NotNull final EciMessageAccessor inQcCommandEciMessageAccessor) throws BizFailure {
    // The guard skips the String.format work when debug is off. The static block at the end sets
    // this logger to DEBUG, so it passes unless the level is changed elsewhere.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("generateEciEvents(%s)", inQcCommandEciMessageAccessor));
    }

    // get the WA GKEY.
    Serializable autodbWorkAssignmentGkey = inQcCommandEciMessageAccessor.getEciMessageFieldValue(
            Long.class, "QCORD_WAREF");

    // The adapter id selects the event helper. That helper supplies both the user context for the
    // lookup and the factories for every event built below.
    final String eciAdapterId = inQcCommandEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class,
            "eciAdapterId");
    final EciEventHelper autodbEciEventHelper = getEciEventHelper(eciAdapterId);

    // if we didn't get the WA from the TEAMS record, then get it now.
    Serializable workAssignmentGkey;
    // A WAREF in the message is used as is, with no lookup. Otherwise the gkey comes from the
    // facade and may still end up null, which later switches the handled event to the unidentified
    // kind and suppresses the completed event.
    if (autodbWorkAssignmentGkey != null) {
      workAssignmentGkey = autodbWorkAssignmentGkey;
    } else {
      // get the work assignment matching the TEAMS command reference. There should only be one - i.e., existing
      // work assignments are expected to have command references with unique values.
      String unitReference = EciEventHelper.getNonNullFieldValue(String.class, inQcCommandEciMessageAccessor,
              "QCCOM_REFERENCEID");
      // The facade reports failures into this collector instead of throwing, so the collector must
      // be checked straight after the call.
      MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
      IControlBizFacade bizFacade = (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
      // With no user context on the helper, this throws NullPointerException carrying the given
      // message before any lookup runs.
      UserContext autodbEciUserContext = Preconditions.checkNotNull(autodbEciEventHelper.getUserContext(), "null ECI user context");
      workAssignmentGkey = bizFacade.findWorkAssignment(autodbEciUserContext, messageCollector, unitReference);
      // Any collected error is turned into a BizViolation, logged and rethrown wrapped in a
      // BizFailure, so no events are produced for this message.
      if (messageCollector.hasError()) {
        Throwable bizViolation = CarinaUtils.convertToBizViolation(messageCollector);
        LOGGER.error("exception thrown by biz facade 'findWorkAssignment'", bizViolation);
        // The assert only runs when the JVM has assertions enabled; it does not protect the wrap
        // call otherwise.
        assert(bizViolation != null);
        throw BizFailure.wrap(bizViolation);
      }
    }

    // The base attributes carry the command's created and updated times. They are merged into the
    // handled attributes and also passed on their own to the entered and accepted events.
    Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>(16);
    
    // put the event creation and update time
    baseAttributes.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME,
                       inQcCommandEciMessageAccessor.getEciMessageFieldValue(Date.class,
                                                                             "QCCOM_CREATED"));
    baseAttributes.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME,
                       inQcCommandEciMessageAccessor.getEciMessageFieldValue(Date.class,
                                                                             "QCCOM_UPDATED"));
    
    // Entered and accepted are emitted only when the message has a WAREF but no QCORD_COMMANDGKEY.
    // In that case workAssignmentGkey is the WAREF itself. Example: WAREF 42 with no command gkey
    // gives entered(42), accepted(42), then handled(42).
    if (inQcCommandEciMessageAccessor.getEciMessageFieldValue("QCORD_COMMANDGKEY") == null
        && inQcCommandEciMessageAccessor.getEciMessageFieldValue("QCORD_WAREF") != null) {
      // get the events we need from AutoDB.
      inOutEvents.add(autodbEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_QC_ORDER_ENTERED,
                                                                        workAssignmentGkey,
                                                                        baseAttributes));

      inOutEvents.add(autodbEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_QC_ORDER_ACCEPTED,
                                                                        workAssignmentGkey,
                                                                        baseAttributes));
    }

    // The QC id from the message is required here even though it is only used as the last fallback
    // name below.
    @NotNull final String eciQcShortName = EciEventHelper.getNonNullFieldValue(String.class,
                                                                               inQcCommandEciMessageAccessor,
                                                                               "QCCOM_QCID");

    // prepare the 'container handled' event and add it to the events 'db'.
    Map<MetafieldId, Serializable> containerHandledAttributes = getContainerHandledAttributes(
            autodbEciEventHelper, inQcCommandEciMessageAccessor);
    // The merge runs after the handled attributes are built, so on a shared key the base timestamp
    // values win.
    containerHandledAttributes.putAll(baseAttributes);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("container handled attributes = %s", containerHandledAttributes));
    }

    // The name is resolved in a fixed order. First, if a presumed container id is present, the POW
    // of that unit's last vessel-load WI is used. Otherwise, for a vessel origin position, the
    // single POW of that carrier visit is used. Last, the message QC id is used. If the presumed
    // id lookup returns null, the vessel path is not tried.
    String qcShortName = null;
    // first, check for an identified container ID ...
    String presumedContainerId = (String)containerHandledAttributes.get(EciBizMetafield.ECI_PRESUMED_UNIT_ID);
    if (presumedContainerId != null) {
      qcShortName = findPowNameForUnitId(presumedContainerId);
    } else {
      // then check for an origin location on a vessel: if a) we can find just one POW for that visit, b) we just use that POW.
      EciPosition containerOriginLocation = (EciPosition)containerHandledAttributes.get(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
      // Only a VESSEL origin position type leads to the carrier-visit lookup; yard or other
      // origins go straight to the fallback.
      if (containerOriginLocation != null && EciPosType.VESSEL.equals(containerOriginLocation.getEciPosType())) {
        qcShortName = findSingleQcNameFromEciVesselPosition(containerOriginLocation);
        // A differing name is logged at info level regardless of the configured level, and the
        // looked-up name is kept.
        if (qcShortName != null && ! qcShortName.equals(eciQcShortName)) {
          LogUtils.forceLogAtInfo(LOGGER, String.format(
              "double banking, using the actual QC name (%s) instead of the ECI QC name (%s)",
              qcShortName, eciQcShortName));
        }
      }
    }
    // last resort: we have to go with the name sent to us.
    if (qcShortName == null) {
      qcShortName = eciQcShortName;
    }

    // The resolved QC name is used only when there is no work assignment: the event is then keyed
    // by the CHE name instead of by a work assignment gkey.
    IBusEvent containerHandledEvent;
    if (workAssignmentGkey != null) {
      containerHandledEvent =
        autodbEciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED,
                                                          workAssignmentGkey,
                                                          containerHandledAttributes);
    } else {
      containerHandledEvent =
        autodbEciEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED,
                                               qcShortName,
                                               containerHandledAttributes);
    }
    inOutEvents.add(containerHandledEvent);

    // prepare the WA complete event and add it, but only if the status is complete.
    if ("COMPLETE".equals(inQcCommandEciMessageAccessor.getEciMessageFieldValue("QCCOM_STATUS"))) {
      // The completed event reuses the handled attributes, which already hold
      // WORKASSIGNMENT_STATUS_ENUM COMPLETED for this same status value.
      if (workAssignmentGkey == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("not generating(%s) for null WA", BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.toString()));
        }
      } else {
        inOutEvents.add(autodbEciEventHelper.createEciWorkAssignmentEvent(
                BusEventTypeEnum.ECI_QC_ORDER_COMPLETED, workAssignmentGkey, containerHandledAttributes));
      }
    }
  }

  // all containers on a vessel must have the same discharge/load POW, or the code below has no effect 
  @Nullable
  private static String findSingleQcNameFromEciVesselPosition(@NotNull final EciPosition inContainerOriginLocation) {
    // Inside the transaction, the callback takes the carrier visit id from the position and asks
    // the work finder for that visit's POW names. It sets a result only for a single name.
    // Example: ["QC3"] gives "QC3", while [] or ["QC3","QC4"] gives null.
    class FindPowForUnitIdHelper extends CarinaPersistenceCallback {
      protected void doInTransaction() {
        final String vesselVisitId = inContainerOriginLocation.getLocPosition().getPosLocId();
        // A position with no loc id cannot name a carrier visit, so the result is null and the
        // caller falls back to another name.
        if (vesselVisitId == null) {
          LOGGER.error("getPosLocId() returned null for " + inContainerOriginLocation.getLocPosition());
          setResult(null);
          return;
        }
        IWorkFinder workFinder = (IWorkFinder)Roastery.getBean("workFinder");
        List<String> powNames = workFinder.findPOWNamesForCarrierVisit(vesselVisitId);
        if (powNames == null || powNames.isEmpty() || powNames.size() > 1) {
          setResult(null);
          return;
        }
        setResult(powNames.get(0));
      }
    }
    FindPowForUnitIdHelper cpc = new FindPowForUnitIdHelper();
    // The template runs under the user context of the adapter configured for type
    // "autodb"/"teams", not the adapter named in the incoming message.
    PersistenceTemplate pt = new PersistenceTemplate(EciAdapterHelper.getUserContext(
        EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb",
                                                                 "teams")));
    MessageCollector mc = pt.invoke(cpc);
    // Persistence errors are logged and turned into null, so the caller falls back to the QC id
    // sent in the message instead of failing.
    if (mc.hasError()) {
      LOGGER.error("could not get QC name for vessel position " + inContainerOriginLocation
                   + ", error(s) " + mc.getMessages());
      return null;
    }
    
    // The result is null when the callback set null or set nothing.
    return (String)cpc.getResult();
  }
  
  @Nullable
    private static String findPowNameForUnitId(@NotNull final String inUnitId) {
    // The callback finds the active facility visit by unit digits and takes its last work
    // instruction. Only for a VeslLoad move does it follow the work queue to the POW of its work
    // shift and return that POW's name. Every other path only logs and leaves the result unset, so
    // the caller receives null.
    class FindPowForUnitIdHelper extends CarinaPersistenceCallback {
      protected void doInTransaction() {
        UnitManager unitManager = (UnitManager)Roastery.getBean("unitManager");
        try {
          UnitFacilityVisit ufv = unitManager.findActiveUfvForUnitDigits(inUnitId);
          if (ufv != null) {
            WorkInstruction wi = ufv.getLastWorkInstruction();
            // Discharges and other move kinds are rejected here, so a presumed unit id only yields
            // a name for a unit that is being loaded.
            if (wi != null && WiMoveKindEnum.VeslLoad == wi.getWiMoveKind()) {
              WorkQueue wq = wi.getWiWorkQueue();
              PointOfWork pow = wq.getWqPowViaWorkShift();
              if (pow != null) {
                setResult(pow.getPointofworkName());
              } else {
                LOGGER.error("no POW for " + wi.describeWi());
              }
            } else {
              LOGGER.error("no last WI for unid ID " + inUnitId + " or WI move kind is not vessel load");
            }
          } else {
            LOGGER.error("did not find UFV for unit ID " + inUnitId);
          }
        } catch (BizViolation bv) {
          // A BizViolation from the unit lookup is logged only at debug and leaves the result
          // unset, so the caller cannot tell it apart from a missing unit.
          LOGGER.debug(bv.getMessage());
        }
      }
    }
    FindPowForUnitIdHelper cpc = new FindPowForUnitIdHelper();
    PersistenceTemplate pt = new PersistenceTemplate(EciAdapterHelper.getUserContext(
        EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb",
                                                                 "teams")));
    // Failures reported by the template are logged with the unit id and give null, so QC name
    // resolution falls back to the message QC id.
    MessageCollector mc = pt.invoke(cpc);
    if (mc.hasError()) {
      LOGGER.error("could not get POW name for presumed unit ID " + inUnitId + ", error(s) " + mc.getMessages());
      return null;
    }
    
    return (String)cpc.getResult();
  }
  
  
  /**
   * Gets the attributes to be associated with an ECI_QC_CONTAINER_HANDLED event.
   * @param inEciEventHelper the ECI event helper to use
   * @param inQcCommandEciMessageAccessor an ECI message accessor giving access to the relevant QC command information
   * @return a map of metafield ID to value
   */
  @NotNull
  private static Map<MetafieldId,Serializable> getContainerHandledAttributes(
      @NotNull final EciEventHelper inEciEventHelper,
      @NotNull final EciMessageAccessor inQcCommandEciMessageAccessor) throws BizFailure {
    // prepare the container handled event attribute map
    Map<MetafieldId, Serializable> containerHandledAttributes = new HashMap<MetafieldId, Serializable>(32);

    // only add the completed status for completed commands
    Serializable qcCommandsStatus = inQcCommandEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "QCCOM_STATUS");
    // WORKASSIGNMENT_STATUS_ENUM is set only for COMPLETE. Other statuses leave the key absent
    // rather than mapping them to another WA status.
    if ("COMPLETE".equals(qcCommandsStatus)) {
      containerHandledAttributes.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED);
    }

    // most of the attributes we just copy from the ECI message
    containerHandledAttributes.put(EciBizMetafield.ECI_UNIT_REFERENCE,
                                   inQcCommandEciMessageAccessor.getEciMessageFieldValue(Serializable.class,
                                                                                         "QCCOM_REFERENCEID"));
    containerHandledAttributes.put(EciBizMetafield.ECI_PRESUMED_UNIT_ID,
                                   inQcCommandEciMessageAccessor.getEciMessageFieldValue(Serializable.class,
                                                                                         "QCCOM_PRESUMEDCONTAINERID"));
    containerHandledAttributes.put(EciBizMetafield.ECI_CONTAINER_LENGTH_FT,
                                   inQcCommandEciMessageAccessor.getEciMessageFieldValue(Serializable.class,
                                                                                         "QCCOM_CONTAINERLENGTH"));
    containerHandledAttributes.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG,
                                   inQcCommandEciMessageAccessor.getEciMessageFieldValue(Serializable.class,
                                                                                         "QCCOM_MEASUREDWEIGHTKG"));
    // The identifier joins fixed prefixes with the command gkey. Example: gkey 123 gives
    // "unsolicited-eci:qc_commands:123". A missing gkey is formatted as "null".
    containerHandledAttributes.put(EciBizMetafield.ECI_COMMAND_IDENTIFIER,
            String.format("%s:%s:%s", "unsolicited-eci", "qc_commands",
                    inQcCommandEciMessageAccessor.getEciMessageFieldValue("QCCOM_COMMANDGKEY")));
    // String.valueOf turns a missing transaction reference into the text "null" rather than a null
    // value.
    containerHandledAttributes.put(EciBizMetafield.ECI_TRANSACTION_ID,
            String.valueOf(inQcCommandEciMessageAccessor.getEciMessageFieldValue("QCCOM_TRANSACTIONREF")));

    // positions require some extra work
    String originPosition = inQcCommandEciMessageAccessor.getRequiredEciMessageFieldValue(String.class,
                                                                                          "QCCOM_CONTAINERORIGLOCATION");
    String currentPosition = inQcCommandEciMessageAccessor.getRequiredEciMessageFieldValue(String.class,
                                                                                           "QCCOM_CONTAINERCURRLOCATION");
    String prevPosition = inQcCommandEciMessageAccessor.getRequiredEciMessageFieldValue(String.class,
                                                                                           "QCCOM_CONTAINERLASTLOCATION");

    // convert the ECI position references to an ECI position representation and fill the appropriate attributes
    String eciAdapterId = inQcCommandEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(
            String.class, "eciAdapterId");

    // The helper's user context must be present; checkNotNull throws NullPointerException with the
    // given message otherwise.
    UserContext eciUserContext = inEciEventHelper.getUserContext();
    Preconditions.checkNotNull(eciUserContext, "eciUserContext is null");

    // The three raw position strings go through the adapter's ECI-to-N4 transform. Each result
    // entry is read as a ValueSource that supplies that position's EciPosition, its pos type and,
    // for current and previous, a crane lift mode.
    Map<MetafieldId, Object> beforeTransformMap = new HashMap<MetafieldId, Object>(4);
    // populate the map to be passed to the user exit:
    beforeTransformMap.put(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION, originPosition);
    beforeTransformMap.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, currentPosition);
    beforeTransformMap.put(EciBizMetafield.ECI_UNIT_PREV_POSITION, prevPosition);

    // transform ECI values to N4 values
    Map<MetafieldId, Object> afterTransformMap = EciExtensionUtils.transformEciToN4(eciAdapterId, beforeTransformMap);

    // we had better always get a ValueSource for these
    ValueSource originPosVao = (ValueSource)afterTransformMap.get(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
    // the position returned from the user exit will be an EciPosition
    EciPosition originEciPos = (EciPosition)originPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
    // An origin that resolves to an UNKNOWN location type aborts the whole message. A null
    // resolved position is allowed through.
    if ((originEciPos != null) && LocTypeEnum.UNKNOWN.equals(originEciPos.getLocPosition().getPosLocType())) {
      String complaint = String.format("origin position '%s' is unknown", originPosition);
      LOGGER.error(complaint);
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }

    // we had better always get a ValueSource for these
    ValueSource currentPosVao = (ValueSource)afterTransformMap.get(EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
    EciPosition currentEciPos = (EciPosition)currentPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
    // The current position follows the same rule as the origin: UNKNOWN location types are
    // rejected, null positions pass.
    if ((currentEciPos != null) && LocTypeEnum.UNKNOWN.equals(currentEciPos.getLocPosition().getPosLocType())) {
      String complaint = String.format("current position '%s' is unknown", currentPosition);
      LOGGER.error(complaint);
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }
    // The lift mode is read from the current position's ValueSource and later compared with the
    // previous one.
    EciCraneLiftMode currentCraneLiftMode =
      (EciCraneLiftMode)currentPosVao.getFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE);

    ValueSource previousPosVao = (ValueSource)afterTransformMap.get(EciBizMetafield.ECI_UNIT_PREV_POSITION);
    EciPosition previousEciPos = (EciPosition)previousPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_POSITION);
    // The previous position follows the same rule as the origin: UNKNOWN location types are
    // rejected, null positions pass.
    if ((previousEciPos != null) && LocTypeEnum.UNKNOWN.equals(previousEciPos.getLocPosition().getPosLocType())) {
      String complaint = String.format("previous position(%s) is unknown", prevPosition);
      LOGGER.error(complaint);
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }

    EciCraneLiftMode prevCraneLiftMode =
        (EciCraneLiftMode) previousPosVao.getFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE);

    // if both current and previous (neither of which is UNKNOWN) crane lift modes exist, they must match
    if (!doCraneLiftModesMatch(currentCraneLiftMode, prevCraneLiftMode)) {
      String complaint = String.format("different current(%s) and previous(%s) crane lift modes",
              currentCraneLiftMode, prevCraneLiftMode);
      LOGGER.error(complaint);
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }

    EciCraneLiftMode containerLiftMode;
    // The current mode is preferred, and the previous one fills in only when the current is null
    // or UNKNOWN. Example: current UNKNOWN with previous X stores X. If both are missing, null or
    // UNKNOWN is stored.
    if (currentCraneLiftMode == null || EciCraneLiftMode.UNKNOWN == currentCraneLiftMode) {
      containerLiftMode = prevCraneLiftMode;
    } else {
      containerLiftMode = currentCraneLiftMode;
    }
    containerHandledAttributes.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, containerLiftMode);

    // The resolved origin position stored here is what generateEciEvents reads back to decide
    // whether the vessel POW lookup applies.
    containerHandledAttributes.put(EciBizMetafield.ECI_UNIT_ORIGIN_POS_TYPE,
                                   (Serializable)originPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POS_TYPE));
    containerHandledAttributes.put(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION,
                                   (Serializable)originPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION));
    containerHandledAttributes.put(EciBizMetafield.ECI_UNIT_CURRENT_POS_TYPE,
                                   (Serializable)currentPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POS_TYPE));
    containerHandledAttributes.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION,
                                   (Serializable)currentPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POSITION));

    containerHandledAttributes.put(EciBizMetafield.ECI_UNIT_PREV_POS_TYPE,
                                   (Serializable)previousPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_POS_TYPE));
    containerHandledAttributes.put(EciBizMetafield.ECI_UNIT_PREV_POSITION,
                                   (Serializable)previousPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_POSITION));

    return containerHandledAttributes;
  }

  /**
   * Decides if two ECI crane lift modes either match or one of them is null or UNKNOWN.
   * @param inCurrentCraneLiftMode current ECI crane lift mode
   * @param inPrevCraneLiftMode previous ECI crane lift mode
   * @return true if the two are the same or at least one is null or UNKNOWN, false otherwise
   */
  private static boolean doCraneLiftModesMatch(@Nullable final EciCraneLiftMode inCurrentCraneLiftMode,
                                               @Nullable final EciCraneLiftMode inPrevCraneLiftMode) {
    if (inCurrentCraneLiftMode == null || EciCraneLiftMode.UNKNOWN == inCurrentCraneLiftMode) {
      return true;
    }
    if (inPrevCraneLiftMode== null || EciCraneLiftMode.UNKNOWN == inPrevCraneLiftMode) {
      return true;
    }

    // This is reached only when both modes are known, so equality alone decides the match.
    return inCurrentCraneLiftMode == inPrevCraneLiftMode;
  }

  // the logger
  private static final Logger LOGGER = Logger.getLogger(QcCommandsEventGenerator.class);

  static {
    // Forcing DEBUG here overrides external log configuration for this class, so every debug
    // message in this file is written.
    LOGGER.setLevel(Level.DEBUG);
  }
}
