/*
 * Converts one TEAMS QC_COMMANDS ECI message into event bus events, which are appended to the
 * caller's collection. generateEciEvents first settles the work assignment gkey, either from
 * QCORD_WAREF or by a biz facade lookup on QCCOM_REFERENCEID, and builds shared created and
 * updated time attributes. It may emit order-entered and order-accepted events, then always emits
 * one container-handled event. That event is keyed by work assignment when a gkey exists, or by QC
 * id otherwise. Its attributes come from getContainerHandledAttributes, which maps the current and
 * previous ECI positions to N4 locations and rejects unknown locations or conflicting lift modes.
 * A COMPLETE status either adds an order-completed event or, when no container id is known,
 * empties the collection.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * TEAMS ECI RDT Event generator for TEAMS C - QC_COMMANDS message
 *
 */
public class QcCommandsEventGenerator extends AbstractEciEventGenerator {

  /**
   * default constructor using the TEAMS ECI adapter
   *
   * @throws BizFailure for problems instantiating the default ECI adapter
   */
  public QcCommandsEventGenerator() throws BizFailure {
    // The adapter key "teams1" given here is the same literal that getContainerHandledAttributes
    // passes to EciExtensionUtils.transformEciToN4 when it maps positions.
    super(new EciEventHelper("teams1"));
  }
  
  /**
   * constructor taking an explicit ECI adapter
   *
   * @param inTeamsEciAdapter ECI adapter to use
   *
   * @throws BizFailure for problems creating the event helper
   */
  public QcCommandsEventGenerator(@NotNull final IEciAdapter inTeamsEciAdapter)
      throws BizFailure {
    super(new EciEventHelper(inTeamsEciAdapter));
  }

  /**
   * Create one or more ECI Event Bus Messages for a TEAMS C - QC_COMMANDS message
   *
   * @param inOutEvents the collection that will be mutated to include any generated event bus messages
   * @param inQcCommandEciMessageAccessor Accessor for a TEAMS C - QC_COMMANDS message
   * @throws BizFailure if data unavailable or inconsistent
   */
  @Override
  public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents,
                                @NotNull final EciMessageAccessor inQcCommandEciMessageAccessor)
      throws BizFailure {
    final EciEventHelper eciEventHelper = getEciEventHelper();
    LOGGER.debug("trying to generate an event bus message from a TEAMS QC COMMAND message...");
    // QCORD_WAREF can be absent, for example when no order row accompanies the command; the else
    // branch then resolves the gkey from the unit reference.
    final Long teamsWorkAssignmentGkey = inQcCommandEciMessageAccessor.<Long>getEciMessageFieldValue(Long.class,
        "QCORD_WAREF");
    final Long workAssignmentGkey;
    if (teamsWorkAssignmentGkey != null) {
      workAssignmentGkey = teamsWorkAssignmentGkey;
    } else {
      final String unitReference = eciEventHelper.getNonNullFieldValue(
          String.class, inQcCommandEciMessageAccessor, "QCCOM_REFERENCEID");
      final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
      IControlBizFacade bizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
      final UserContext userContext = eciEventHelper.getUserContext();
      assert (userContext != null) : "null ECI user context";
      // The lookup can leave workAssignmentGkey null; the branch that builds the container-handled
      // event then falls back to a CHE-keyed unidentified event instead of failing.
      workAssignmentGkey = (Long) bizFacade.findWorkAssignment(userContext, messageCollector, unitReference);
      // The facade reports problems through the collector rather than by throwing, so any
      // collected error is converted and rethrown here, and no events are added.
      if (messageCollector.hasError()) {
        final BizViolation bizViolation = CarinaUtils.convertToBizViolation(messageCollector);
        LOGGER.error("exception thrown by biz facade 'findWorkAssignment'", bizViolation);
        throw BizFailure.wrap(bizViolation);
      }
    }
    // entered, accepted, finished etc might happen in one get or later get
    final Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>();
    // Both times go through the base class TEAMS-to-N4 date conversion, which is given the field
    // name; the asserts only run when the JVM enables assertions.
    final Date createdTime = convertsTeamsDateToN4Date(inQcCommandEciMessageAccessor.<Date>getEciMessageFieldValue(Date.class, "QCCOM_CREATED"), "QCCOM_CREATED");
    assert(createdTime != null);
    baseAttributes.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, createdTime);
    final Date updatedTime = convertsTeamsDateToN4Date(inQcCommandEciMessageAccessor.<Date>getEciMessageFieldValue(Date.class, "QCCOM_UPDATED"), "QCCOM_UPDATED");
    assert(updatedTime != null);
    baseAttributes.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, updatedTime);
    // Entered and accepted are emitted only when the message carries no QCORD_COMMANDGKEY but does
    // carry a QCORD_WAREF; both events share the same baseAttributes map instance.
    if ( null == inQcCommandEciMessageAccessor.getEciMessageFieldValue("QCORD_COMMANDGKEY")) {
      if ( null != inQcCommandEciMessageAccessor.getEciMessageFieldValue("QCORD_WAREF")) {
        inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_QC_ORDER_ENTERED,
          workAssignmentGkey, baseAttributes));

        inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_QC_ORDER_ACCEPTED,
          workAssignmentGkey, baseAttributes));
      }
    }
    // The QC id is used only as the CHE key for the unidentified-handled event below.
    final String qcShortName = eciEventHelper.getNonNullFieldValue(
        String.class, inQcCommandEciMessageAccessor, "QCCOM_QCID");
    // This call throws BizFailure for unknown positions or conflicting lift modes; any entered and
    // accepted events added above are already in inOutEvents by then.
    final Map<MetafieldId, Serializable> containerHandledAttributes =
        getContainerHandledAttributes(inQcCommandEciMessageAccessor);
    // The time attributes are copied in last, so they override any same-keyed values from the
    // position mapping.
    containerHandledAttributes.putAll(baseAttributes);
    LOGGER.debug(String.format("container handled attributes = %s", containerHandledAttributes));
    final IBusEvent containerHandledEvent;
    // A non-null gkey, taken from WAREF or found by the lookup, yields ECI_QC_CONTAINER_HANDLED;
    // otherwise ECI_QC_UNIDENTIFIED_HANDLED is keyed by the QC short name.
    if (workAssignmentGkey != null) {
      containerHandledEvent = eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED,
          workAssignmentGkey, containerHandledAttributes);
    } else {
      containerHandledEvent = eciEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED,
          qcShortName, containerHandledAttributes);
    }
    inOutEvents.add(containerHandledEvent);
    // The constant is the receiver, so a missing QCCOM_STATUS simply fails this test instead of
    // throwing.
    if ("COMPLETE".equals(inQcCommandEciMessageAccessor.
        getEciMessageFieldValue("QCCOM_STATUS"))) {
      // clear() empties the whole caller-owned collection, including any events it held before
      // this call, so nothing from this message goes out.
      if (shouldIgnoreDueToIdentifiedStatus(inQcCommandEciMessageAccessor)) {
        for (final IBusEvent event : inOutEvents) {
          LOGGER.debug("suppressing event " + event.getEventType() + " to ensure re-processing");
        }
        inOutEvents.clear();
        return;
      }
      // The completed event reuses the container-handled attributes, so it carries the same
      // positions, lift mode and times.
      if (workAssignmentGkey != null) {
        inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_QC_ORDER_COMPLETED, workAssignmentGkey, containerHandledAttributes));
      }
    }
  }

  /**
   * Builds the container-handled attributes in three steps: raw message values, then N4-mapped
   * current and previous locations, then one lift mode chosen from the two positions. Both
   * position fields are required. For example, if the current position maps to a crane lift mode
   * and the previous one has none, the current mode is used.
   */
  @NotNull
  private Map<MetafieldId, Serializable> getContainerHandledAttributes(@NotNull final EciMessageAccessor inQcCommandEciMessageAccessor) throws BizFailure {
    final Map<MetafieldId, Serializable> containerHandledAttributes = new HashMap<MetafieldId, Serializable>();
    containerHandledAttributes.put(EciBizMetafield.ECI_UNIT_REFERENCE, inQcCommandEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "QCCOM_REFERENCEID"));
    containerHandledAttributes.put(EciBizMetafield.ECI_PRESUMED_UNIT_ID, inQcCommandEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "QCCOM_PRESUMEDCONTAINERID"));
    containerHandledAttributes.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, inQcCommandEciMessageAccessor.getEciMessageFieldValue(Serializable.class, "QCCOM_MEASUREDWEIGHTKG"));
    // With a command gkey of 42 the identifier becomes "unsolicited-eci:qc_commands:42"; a missing
    // gkey is formatted as the text "null".
    containerHandledAttributes.put(EciBizMetafield.ECI_COMMAND_IDENTIFIER, String.format("%s:%s:%s", "unsolicited-eci", "qc_commands", inQcCommandEciMessageAccessor.getEciMessageFieldValue("QCCOM_COMMANDGKEY")));
    // String.valueOf turns an absent transaction id into the four-character string "null" rather
    // than a null value.
    containerHandledAttributes.put(EciBizMetafield.ECI_TRANSACTION_ID, String.valueOf(inQcCommandEciMessageAccessor.<Object>getEciMessageFieldValue("QCCOM_TRANSACTIONID")));
    final String currentPosition = inQcCommandEciMessageAccessor.getRequiredEciMessageFieldValue(String.class, "QCCOM_CONTAINERCURRLOCATION");
    final String prevPosition = inQcCommandEciMessageAccessor.getRequiredEciMessageFieldValue(String.class, "QCCOM_CONTAINERLASTLOCATION");
    final UserContext eciUserContext = getEciEventHelper().getUserContext();
    assert(eciUserContext != null):"_eciAdapter.userContext is null";
    final Map<MetafieldId, Object> beforeTransformMap = new HashMap<MetafieldId, Object>();
    beforeTransformMap.put(EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION, currentPosition);
    beforeTransformMap.put(EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION, prevPosition);
    // Both raw positions are mapped in one call; each key in the result is read back as a
    // ValueSource that carries the location type, id, slot and lift mode.
    final Map<MetafieldId, Object> afterTransformMap =
            EciExtensionUtils.transformEciToN4("teams1", beforeTransformMap);
    // handle current position and lift mode and exceptions
    final ValueSource currentPosVao = (ValueSource) afterTransformMap.get((EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION));
    // An unresolvable position stops processing with an ECI processing error, and the caller
    // receives no container-handled event.
    if (LocTypeEnum.UNKNOWN.equals(currentPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_LOC_TYPE))) {
      final String complaint = String.format("current position '%s' is unknown", currentPosition);
      LOGGER.error(complaint);
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }
    final EciCraneLiftMode currentCraneLiftMode = (EciCraneLiftMode) currentPosVao.getFieldValue((EciBizMetafield.ECI_CONTAINER_LIFT_MODE));
     // handle previous position and lift mode and exceptions
    final ValueSource previousPosVao = (ValueSource) afterTransformMap.get((EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION));
    if (LocTypeEnum.UNKNOWN.equals(previousPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_LOC_TYPE))) {
      final String complaint = String.format("previous position(%s) is unknown", prevPosition);
      LOGGER.error(complaint);
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }
    final EciCraneLiftMode prevCraneLiftMode = (EciCraneLiftMode) previousPosVao.getFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
    // Two lift modes are compared only when both are present; a single present mode is accepted as
    // is.
    if (currentCraneLiftMode != null && prevCraneLiftMode != null && !(currentCraneLiftMode.equals(prevCraneLiftMode))) {
      final String complaint = String.format("different current(%s) and previous(%s) crane lift modes", currentCraneLiftMode, prevCraneLiftMode);
      LOGGER.error(complaint);
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }
    // The current position's mode takes precedence, then the previous one; the key is stored with
    // a null value when neither position has a mode.
    if (currentCraneLiftMode != null) {
      containerHandledAttributes.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, currentCraneLiftMode);
    } else if (prevCraneLiftMode != null) {
      containerHandledAttributes.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, prevCraneLiftMode);
    } else {
      containerHandledAttributes.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, null);
    }
    // The mapped type, id and slot are stored alongside the raw ECI position strings, for both the
    // current and the previous position.
    containerHandledAttributes.put((EciBizMetafield.ECI_UNIT_CURRENT_LOC_TYPE), (Serializable) currentPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_LOC_TYPE));
    containerHandledAttributes.put((EciBizMetafield.ECI_UNIT_CURRENT_LOC_ID), (Serializable) currentPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_LOC_ID));
    containerHandledAttributes.put((EciBizMetafield.ECI_UNIT_CURRENT_LOC_SLOT), (Serializable) currentPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_LOC_SLOT));
    containerHandledAttributes.put((EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION), currentPosition);
    containerHandledAttributes.put((EciBizMetafield.ECI_UNIT_PREV_LOC_TYPE), (Serializable) previousPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_LOC_TYPE));
    containerHandledAttributes.put((EciBizMetafield.ECI_UNIT_PREV_LOC_ID), (Serializable) previousPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_LOC_ID));
    containerHandledAttributes.put((EciBizMetafield.ECI_UNIT_PREV_LOC_SLOT), (Serializable) previousPosVao.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_LOC_SLOT));
    containerHandledAttributes.put(EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION, prevPosition);
    return containerHandledAttributes;
  }

  /**
   * Returns true only when QCORD_CONTAINERID is absent, and logs the full message at info level so
   * the ignored command can be traced.
   */
  private boolean shouldIgnoreDueToIdentifiedStatus(@NotNull final EciMessageAccessor inEciMessageAccessor) {
    final String qcOrdCtr = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCORD_CONTAINERID");
    if (qcOrdCtr != null) {
      // container already identified
      return false;
    }
    final String qcCmdRef = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCCOM_REFERENCEID");
    LOGGER.info(String.format("ignored(%s); not yet identified: %s", qcCmdRef,
        inEciMessageAccessor.getEciMessage()));
    return true;
  }

  private static final Logger LOGGER = Logger.getLogger(QcCommandsEventGenerator.class);
  static {
    // The static block forces this class's logger to DEBUG, which overrides any level set in
    // logging configuration.
    LOGGER.setLevel(Level.DEBUG);
  }
}
