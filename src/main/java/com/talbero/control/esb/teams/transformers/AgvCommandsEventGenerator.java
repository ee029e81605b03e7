/*
 * Turns one AGV command message into zero or more work-assignment bus events, appended to the
 * caller's collection. generateEciEvents first drops any message whose AGVCOM_STATUS is not
 * handled, then builds shared date attributes through loadDateData. CANCELED, REJECTED and ABORTED
 * commands each add at most one event and return; the REJECTED and ABORTED events also carry
 * problem codes mapped through the static lookup. WORKING and COMPLETE commands can add several
 * progress events in a fixed order. A COMPLETE on a RECEIVE order headed to a QCTP destination is
 * checked against its QC orders, and a failed check empties the collection instead.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates N4 BusEvents based on ESB_AGV_COMMANDS messages
 */
public class AgvCommandsEventGenerator extends AbstractEciEventGenerator {
  //~ Constructors ============================================================

  /**
   * Workhorse constructor
   * @throws BizFailure passed through
   */
  public AgvCommandsEventGenerator() throws BizFailure {
    // Builds the helper from the name "teams1", the same name later passed to the ECI-to-N4
    // transform of the planned destination.
    super(new EciEventHelper("teams1"));
  }

  /**
   * Convenience constructor
   * @param inTeamsEciAdapter - TEAMS ECI Adapter
   * @throws BizFailure passed through
   */
  public AgvCommandsEventGenerator(@NotNull final IEciAdapter inTeamsEciAdapter)
    throws BizFailure {
    // Builds the helper from an adapter the caller supplies, in place of the fixed "teams1" name.
    super(new EciEventHelper(inTeamsEciAdapter));
  }

  //~ Methods =================================================================

  @Override
  public void generateEciEvents(@NotNull final Collection<IBusEvent> inOutEvents,
                                @NotNull final EciMessageAccessor inEciMessageAccessor)
    throws BizFailure {

    final EciEventHelper eciEventHelper = getEciEventHelper();
    final String agvCommandStatus =
      inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_STATUS");


    // HashSet.contains(null) is false, so a message with no AGVCOM_STATUS is dropped here along
    // with any status not in the handled set; WORKING and COMPLETE pass on to the progress checks
    // further down.
    if (!HANDLED_AGVCOMMAND_STATUSES.contains(agvCommandStatus)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("ignored because of STATUS(%s): %s", agvCommandStatus,
                                   inEciMessageAccessor));
      }
      return;
    }

    String agvOrderStatus =
      inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_STATUS");

    // Every event below starts from these date attributes; REJECTED and ABORTED copy them into a
    // separate map before adding problem codes.
    final Map<MetafieldId, Serializable> baseAttributes = new HashMap<>();
    loadDateData(inEciMessageAccessor,baseAttributes);

    // This gkey keys every event this call creates.
    final Long workAssignmentGkey = eciEventHelper.getNonNullFieldValue(Long.class, inEciMessageAccessor, "AGVORD_WAREF");

    if ("CANCELED".equals(agvCommandStatus)) {
      // A cancel command is honoured only when the order itself is also CANCELED; otherwise it is
      // logged as an error and no event is added.
      if (! "CANCELED".equals(agvOrderStatus)) {
        LOGGER.error(String.format("TEAMS cancellation ignored since AGV_ORDER.STATUS(%s): %s", agvOrderStatus, inEciMessageAccessor));
        return;
      }

      inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED,
                                                                  workAssignmentGkey, baseAttributes));
      return;
    }

    if ("REJECTED".equals(agvCommandStatus)) {

      final Map<MetafieldId, Serializable> rejectedAttributes = new HashMap<>();
      rejectedAttributes.putAll(baseAttributes);
      // Adds ECI_ORDER_PROBLEM_CODE and ECI_ORDER_PROBLEM_DETAIL from the command's problem
      // fields.
      loadAgvOrderProblemCodes(rejectedAttributes, inEciMessageAccessor);

      BusEventTypeEnum replyType;
      // A rejection of an order that is already CANCELED is reported as a cancel acceptance, still
      // carrying the problem codes; every other rejection becomes ECI_AGV_ORDER_REJECTED.
      if ("CANCELED".equals(agvOrderStatus)) {
        replyType = BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED;
      } else {
        replyType = BusEventTypeEnum.ECI_AGV_ORDER_REJECTED;
      }
      inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(replyType, workAssignmentGkey, rejectedAttributes));

      return;
    }

    if ("ABORTED".equals(agvCommandStatus)) {

      final Map<MetafieldId, Serializable> abortedAttributes = new HashMap<>();
      abortedAttributes.putAll(baseAttributes);
      loadAgvOrderProblemCodes(abortedAttributes, inEciMessageAccessor);

      inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, workAssignmentGkey, abortedAttributes));
      return;
    }



    // Only WORKING or COMPLETE commands reach this point, so a CANCELED order here belongs to a
    // command that did not itself cancel. Both ENTERED and ACCEPTED are added, in that order, with
    // the same attribute map.
    if ("ENTERED".equals(agvOrderStatus) || "CANCELED".equals(agvOrderStatus)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Generating ECI_AGV_ORDER_ACCEPTED because AGV_ORDER.STATUS(%s), AGV_COMMAND.STATUS(%s)", agvOrderStatus, agvCommandStatus));
      }
      inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, workAssignmentGkey, baseAttributes));
      inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, workAssignmentGkey, baseAttributes));
    }

    // Each of the next three checks runs on its own, so one message can add AT_DESTINATION,
    // PBUFFER_ENTERED and PBUFFER_EXITED together. They are added in that order, after any
    // ENTERED/ACCEPTED pair and before COMPLETED.
    if (inEciMessageAccessor.getEciMessageFieldValue("AGVCOM_TIMEATDESTINATION") != null) {
      final UserContext eciUserContext = eciEventHelper.getUserContext();
      // Java assertions run only when enabled with -ea; without it a null user context is not
      // caught here.
      assert eciUserContext != null : "null ECI User Context";

      final Map<MetafieldId, Serializable> agvCommandAttributes = new HashMap<>();
      agvCommandAttributes.putAll(baseAttributes);
      // Once a time at destination is present, the actual destination field is required and is
      // turned into CHE position attributes by the helper.
      eciEventHelper.addCheActualPosCmdAttributes(agvCommandAttributes, inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "AGVCOM_ACTUALDESTINATION"));

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("generated ECI_AGV_AT_DESTINATION attributes(%s)", agvCommandAttributes));
      }

      final IBusEvent agvCommandEvent =
        eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION,
                                                    workAssignmentGkey,
                                                    agvCommandAttributes);
      inOutEvents.add(agvCommandEvent);
    }

    // Fires whenever the parallel-buffer entry field is non-null. loadDateData puts the same
    // field's converted time into the base attributes when the conversion yields a date.
    if (inEciMessageAccessor.getEciMessageFieldValue("AGVCOM_PARALLELBUFENTRY") != null) {
      final UserContext eciUserContext = eciEventHelper.getUserContext();
      assert eciUserContext != null : "null ECI User Context";
      final IBusEvent agvCommandEvent =
        eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED,
                                                    workAssignmentGkey, baseAttributes);
      inOutEvents.add(agvCommandEvent);
    }

    if (inEciMessageAccessor.getEciMessageFieldValue("AGVCOM_PARALLELBUFEXIT") != null) {
      final UserContext eciUserContext = eciEventHelper.getUserContext();
      assert eciUserContext != null : "null ECI User Context";
      final IBusEvent agvCommandEvent =
        eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED,
                                                    workAssignmentGkey, baseAttributes);
      inOutEvents.add(agvCommandEvent);
    }

    if ("COMPLETE".equals(agvCommandStatus)) {
      // Only RECEIVE orders are checked against their QC orders; a COMPLETE on any other order
      // type goes straight to ECI_AGV_ORDER_COMPLETED.
      if ("RECEIVE".equals(inEciMessageAccessor.getEciMessageFieldValue("AGVORD_AGVORDERTYPE"))) {
        final String reasonToIgnore = getReasonToIgnoreCompletedReceivalDueToQcOrderOrIdentifiedStatus(inEciMessageAccessor);
        if (reasonToIgnore != null) {
          LOGGER.info(String.format("ignored: %s; %s", reasonToIgnore, inEciMessageAccessor.getEciMessage()));

          if (LOGGER.isDebugEnabled()) {
            for (IBusEvent event : inOutEvents) {
              LOGGER.debug(String.format("suppressing event(%s) to ensure re-processing", event.getEventType()));
            }
          }
          // Clears the whole collection: the events added earlier in this call and any event the
          // caller had already put there. The method then returns without adding COMPLETED.
          inOutEvents.clear();
          return;
        }
      }
      inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, workAssignmentGkey, baseAttributes));
    }
  }

    /**
     * Each AGVCOM time is passed through the inherited convertsTeamsDateToN4Date together with its
     * field name. Created and updated times are asserted present and always put into the map. The
     * other five are optional and are stored only when the conversion returns non-null.
     */
    private void loadDateData(EciMessageAccessor inEciMessageAccessor, Map<MetafieldId, Serializable> inBaseAttributes) {
        Date createdTime = convertsTeamsDateToN4Date( inEciMessageAccessor.getEciMessageFieldValue(Date.class,"AGVCOM_CREATED"),"AGVCOM_CREATED")	;
        // Only checked with -ea. Without it, a null created or updated time is stored as a null
        // value in the HashMap.
        assert createdTime != null;
        inBaseAttributes.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, createdTime);
        Date updatedTime = convertsTeamsDateToN4Date( inEciMessageAccessor.getEciMessageFieldValue(Date.class,"AGVCOM_UPDATED"),"AGVCOM_UPDATED")	;
        assert updatedTime != null;
        inBaseAttributes.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, updatedTime);

        Date eta = convertsTeamsDateToN4Date( inEciMessageAccessor.getEciMessageFieldValue(Date.class,"AGVCOM_ETA"),"AGVCOM_ETA")	;
        if (eta != null) {
            inBaseAttributes.put(EciBizMetafield.ECI_ETA, eta);
        }
        Date timeAtDestination = convertsTeamsDateToN4Date( inEciMessageAccessor.getEciMessageFieldValue(Date.class,"AGVCOM_TIMEATDESTINATION"),"AGVCOM_TIMEATDESTINATION")	;
        if (timeAtDestination != null) {
            inBaseAttributes.put(EciBizMetafield.ECI_TIME_AT_DESTINATION, timeAtDestination);
        }
        Date timeOfOriginExit = convertsTeamsDateToN4Date( inEciMessageAccessor.getEciMessageFieldValue(Date.class,"AGVCOM_TIMEOFORIGINEXIT"),"AGVCOM_TIMEOFORIGINEXIT")	;
        if (timeOfOriginExit != null) {
            inBaseAttributes.put(EciBizMetafield.ECI_TIME_OF_ORIGIN_EXIT, timeOfOriginExit);
        }
        Date parallelBufferEntryTime = convertsTeamsDateToN4Date( inEciMessageAccessor.getEciMessageFieldValue(Date.class,"AGVCOM_PARALLELBUFENTRY"),"AGVCOM_PARALLELBUFENTRY")	;
        if (parallelBufferEntryTime != null) {
            inBaseAttributes.put(EciBizMetafield.ECI_PARALLEL_BUFFER_ENTRY_TIME, parallelBufferEntryTime);
        }

        Date parallelBufferExitTime = convertsTeamsDateToN4Date( inEciMessageAccessor.getEciMessageFieldValue(Date.class,"AGVCOM_PARALLELBUFEXIT"),"AGVCOM_PARALLELBUFEXIT")	;
        if (parallelBufferExitTime != null) {
            inBaseAttributes.put(EciBizMetafield.ECI_PARALLEL_BUFFER_EXIT_TIME, parallelBufferExitTime);
        }
    }

    /**
   * Loads ECI Order Problem Code and Detail to the agvCommand attributes to be added to the event
   * @param inTeamsAgvCommandMessageAccessor - the AgvCommand message accessor in question
   * @param inOutAgvCommandAttributes        - the AgvCommand attributes where the detail and code are to be deposited
   */
  private void loadAgvOrderProblemCodes(@NotNull final Map<MetafieldId, Serializable> inOutAgvCommandAttributes,
                                        @NotNull final EciMessageAccessor inTeamsAgvCommandMessageAccessor)
  {
    String teamsOrderProblemCode = inTeamsAgvCommandMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_PROBLEMCODE");
    // An unknown code and a missing (null) code both fail the lookup, because HashMap.get(null)
    // returns null here. Example: "ROUTE_REJECTED" maps to "ROUTE_REJECTED", while "FOO" or null
    // logs a warning and becomes "ECI_UNRECOGNIZED".
    String eciOrderProblemCode = TEAMSAGV2ECIPCMAP.get(teamsOrderProblemCode);
    if (eciOrderProblemCode == null) {
      LOGGER.warn(String.format("unrecognized value(%s) for field(%s)", teamsOrderProblemCode, "AGVCOM_PROBLEMCODE"));
      eciOrderProblemCode = "ECI_UNRECOGNIZED";
    }
    inOutAgvCommandAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, eciOrderProblemCode);

    String teamsOrderProblemDetail = inTeamsAgvCommandMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_PROBLEMDESCRIPTION");
    // The detail is stored even when null, since HashMap accepts null values.
    inOutAgvCommandAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, teamsOrderProblemDetail);
  }

  /**
   * Determine if this event-generator should ignore an "COMPLETE" AgvCommand message about a RECEIVE, by examining the data and seeing
   * whether the referenced QC orders are not yet <code>COMPLETE</code> with identified containers. If not, the containers that were loaded
   * by those QCs might not yet be in place.
   *
   * @param inEciMessageAccessor - the AgvCommand message to consider
   * @return the reason to suppress the processing of the event, or <code>null</code> if it simply cannot be determined from the data (and
   * we need to err on the side of being optimistic)
   */
  @Nullable
  private String getReasonToIgnoreCompletedReceivalDueToQcOrderOrIdentifiedStatus(@NotNull final EciMessageAccessor inEciMessageAccessor) {
    // The CHE id is used only in the final debug message.
    final String agvId = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_CHEID");

    // up to 2 QC orders Id's ("QcReferenceId1" and "QcReferenceId2")...
    final String agvCmdQcRef1 = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_QCREFERENCEID1");
    // Each QC reference comes with that QC order's container id and status; all three per order
    // may be null.
    final String qcOrd1Ctr = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCORDERS1_CONTAINERID");
    final String qcOrd1Status = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCORDERS1_STATUS");

    final String agvCmdQcRef2 = inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVCOM_QCREFERENCEID2");
    final String qcOrd2Ctr = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCORDERS2_CONTAINERID");
    final String qcOrd2Status = inEciMessageAccessor.getEciMessageFieldValue(String.class, "QCORDERS2_STATUS");

    final String plannedDestinationString =
      inEciMessageAccessor.getEciMessageFieldValue(String.class, "AGVORD_PLANNEDDESTINATION");
    // Only checked with -ea; without it a null destination is handed to the transform as is.
    assert plannedDestinationString != null;

    final UserContext eciUserContext = getEciEventHelper().getUserContext();
    assert eciUserContext != null : "null ECI User Context";
    // The planned destination is mapped to a position type using the same "teams1" name and
    // metafield used for work-instruction destinations, then cast to EciPosType.
    EciPosType plannedDestinationAsEciPosTypeEnum = (EciPosType) EciExtensionUtils.transformEciToN4("teams1", EciBizMetafield.ECI_WI_DESTINATION_POS_TYPE, plannedDestinationString);
    // If the destination cannot be mapped, the method leans toward processing: it warns and
    // returns null, so COMPLETED is still added.
    if (plannedDestinationAsEciPosTypeEnum == null) {
      LOGGER.warn(String.format("can't get EciPosType for(%s) planned destination %s", inEciMessageAccessor.getEciMessage(), plannedDestinationString));
      return null;
    }

    // Only receivals at a QCTP are checked further; any other position type allows completion.
    if (!EciPosType.QCTP.equals(plannedDestinationAsEciPosTypeEnum)) {
      return null;
    }

    // With no QC reference at all, a QCTP receival can't be matched to a QC order, so it is
    // ignored.
    if (agvCmdQcRef1 == null && agvCmdQcRef2 == null) {
      return String.format("null qc_reference_id_1 and qc_reference_id_2 for completed order to receive at QCTP");
    }

    // At least one QC order should be not null at this point:

    String reason1ToIgnore = getReasonToIgnoreDueToQcOrderOrIdentifiedStatus("cntr1",agvCmdQcRef1, qcOrd1Ctr, qcOrd1Status);
    // The first container is checked first, and its reason wins over the second's.
    if (reason1ToIgnore != null) {
      return reason1ToIgnore;
    }

    String reason2ToIgnore = getReasonToIgnoreDueToQcOrderOrIdentifiedStatus("cntr2",agvCmdQcRef2, qcOrd2Ctr, qcOrd2Status);
    if (reason2ToIgnore != null) {
      return reason2ToIgnore;
    }

    // OK, just some debug and return null, meaning don't ignore:
    LOGGER.debug(String.format("command for %s order to RECEIVE at %s (%s) completed with agvCmdQcRef1=%s (qcOrd1Ctr=%s), agvCmdQcRef2=%s (qcOrd2Ctr=%s)",
                               agvId,
                               plannedDestinationString, plannedDestinationAsEciPosTypeEnum.name(),
                               agvCmdQcRef1, qcOrd1Ctr,
                               agvCmdQcRef2, qcOrd2Ctr));
    // Null means don't ignore, and the caller then adds ECI_AGV_ORDER_COMPLETED.
    return null;
  }

    /**
     * A missing reference passes whatever the other values are. Example: ref "Q1" with status
     * "WORKING" gives "incomplete QC order status(WORKING) for cntr1(Q1)"; ref "Q1", status
     * "COMPLETE" and container null gives "cntr1(Q1) not yet identified"; status COMPLETE with a
     * container gives null.
     */
    @Nullable
    private String getReasonToIgnoreDueToQcOrderOrIdentifiedStatus(@NotNull String inWhichCntr,@Nullable String inAgvCmdQcRef,
                                                                 @Nullable String inQcOrdCtr, @Nullable String inQcOrdStatus) {
		if  ( inAgvCmdQcRef != null ) {
		    // A null status also fails this check, because the comparison is made against the
		    // literal "COMPLETE".
		    if (! "COMPLETE".equals(inQcOrdStatus)) {
		      return String.format("incomplete QC order status(%s) for %s(%s)", inQcOrdStatus, inWhichCntr,inAgvCmdQcRef);
		    }
		    if ( inQcOrdCtr == null ) {
		      return String.format("%s(%s) not yet identified", inWhichCntr,inAgvCmdQcRef );
		    }
        }
		return null;
	}

    //~ Static Fields ===========================================================

  /**
   * The AgvCommand statuses handled by this generator
   */
  private final static Set<String> HANDLED_AGVCOMMAND_STATUSES =
    new HashSet<>(Arrays.asList("CANCELED", "REJECTED", "ABORTED", "WORKING", "COMPLETE"));

  /**
   * One logger is shared by all instances; the static block below sets its level.
   */
  private static final Logger LOGGER = Logger.getLogger(AgvCommandsEventGenerator.class);

  /**
   * Workhorse transformation lookup
   */
  private static final Map<String, String> TEAMSAGV2ECIPCMAP = new HashMap<>();

  static {
    // Forces this class's logger to DEBUG when the class loads, so the isDebugEnabled guards pass
    // and the debug lines are written unless the level is changed later.
    LOGGER.setLevel(Level.DEBUG);
    // Each known TEAMS problem code maps to an ECI code of the same text; any code outside these
    // five keys becomes "ECI_UNRECOGNIZED" in loadAgvOrderProblemCodes.
    TEAMSAGV2ECIPCMAP.put("DESTINATION_INVALID", "DESTINATION_INVALID");
    TEAMSAGV2ECIPCMAP.put("ROUTE_REJECTED", "ROUTE_REJECTED");
    TEAMSAGV2ECIPCMAP.put("WAITING_FOR_ROUTE", "WAITING_FOR_ROUTE");
    TEAMSAGV2ECIPCMAP.put("WAITING_FOR_SEQUENCE", "WAITING_FOR_SEQUENCE");
    TEAMSAGV2ECIPCMAP.put("DESTINATION_UNREACHABLE", "DESTINATION_UNREACHABLE");
  }
}
