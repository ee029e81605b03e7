/*
 * Turns one TEAMS ASC command message row, read through an EciMessageAccessor, into ECI bus events
 * appended to a collection the caller supplies. generateEciEvents first builds a base attribute
 * map from the row's timestamps, origin position and measured weight. It then decides whether the
 * row is a new unordered command, meaning it has no order keys but does have a CHE id and a
 * command gkey. Unordered rows go to handleUnorderedAscCommandEntry, which looks up the CHE and
 * its active work assignments through the control facade and emits at most one CHE event. Ordered
 * rows map the command and order statuses to zero or more work-assignment events keyed by
 * ASCORD_WAREF, all built from the same base map, which some branches extend as they go.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Event construction, CHE lookups and the ECI user context all come from the EciEventHelper handed
 * to the superclass constructor.
 */
public class AscCommandsEventGenerator extends AbstractEciEventGenerator
{
	/**
	 * Command statuses for which ordered rows produce events. Any other status, including a
	 * missing one, is logged and dropped. Unordered entries are routed away before this filter is
	 * applied.
	 */
	private static final Collection<String> HANDLED_ASCCOMMAND_STATUSES = new HashSet<String>(Arrays.asList("WORKING",
																											 "COMPLETE",
																											 "CANCELED",
																											 "ABORTED",
																											 "REJECTED"));

	public AscCommandsEventGenerator() throws BizFailure
	{
		// Builds the helper from a fixed string identifier; the other constructor takes the
		// adapter directly instead.
		super(new EciEventHelper("teams1"));
	}

	public AscCommandsEventGenerator(@NotNull IEciAdapter inTeamsEciAdapter) throws BizFailure
	{
		super(new EciEventHelper(inTeamsEciAdapter));
	}

	@Override
	public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents,
								  @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
		EciEventHelper eciEventHelper = getEciEventHelper();
		UserContext eciUserContext = eciEventHelper.getUserContext();
		// The user context is only needed for completed attributes, but it is checked up front so
		// both paths see the same precondition (when assertions are enabled).
		assert eciUserContext != null : "null ECI user context";

		// One map is shared by every event created in this call. Entries added later, such as
		// completed or problem attributes, go into the same map object.
		Map<MetafieldId, Serializable> baseAttributes = new HashMap<MetafieldId, Serializable>();
		loadDateData(inEciMessageAccessor, baseAttributes);

		// Routing is decided only by which key fields are present, not by status. See
		// isNewUnorderedAscCommandEntry.
		boolean isNewUnorderedAscMove = isNewUnorderedAscCommandEntry(inEciMessageAccessor);
		// Unordered rows carry their origin on the command, while ordered rows carry it on the
		// order, so the field that is read depends on the route.
		String originField = isNewUnorderedAscMove ? "ASCCOM_ORIGIN" : "ASCORD_ORIGIN";

		// Origin attributes are added only when the chosen field is present, so the required-value
		// read below sees a field already checked as non-null.
		if (inEciMessageAccessor.isEciMessageFieldNonNull(originField))
		{
			eciEventHelper.addCheOriginPosCmdAttributes(baseAttributes,
														inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class,
																												originField));
		}

		// Put unconditionally, so the weight key is present with a null value when the row has no
		// measured weight.
		baseAttributes.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG,
						   inEciMessageAccessor.getEciMessageFieldValue(Serializable.class,
																		"ASCCOM_MEASUREDWEIGHTKG"));

		String ascCommandStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_STATUS");

		if (isNewUnorderedAscMove)
		{
			//check to see if the AscCommand status is complete and if all the values are available to populate the completed attributes.
			if (isCompleteAscUnorderedCommand(inEciMessageAccessor))
			{
				LOGGER.debug("ASC unordered command entry with completed status - populating additional attributes for the events");
				Map<MetafieldId, Serializable> ascCommandComlpeteAttributes = getCompletedAttributes(eciEventHelper,
																									 eciUserContext,
																									 inEciMessageAccessor);
				baseAttributes.putAll(ascCommandComlpeteAttributes);
			}

			// The early return means unordered rows never reach the status filter or the
			// order-status logic. A COMPLETE unordered row therefore yields at most
			// ECI_ASC_UNORDERED_ENTERED, carrying completed attributes when all of them are
			// available.
			handleUnorderedAscCommandEntry(inOutEvents, inEciMessageAccessor, baseAttributes);
			return;
		}

		// A null status is not in the set, so rows without ASCCOM_STATUS are ignored here.
		if (!HANDLED_ASCCOMMAND_STATUSES.contains(ascCommandStatus))
		{
			if(LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("ignored because of STATUS(%s): %s",
						ascCommandStatus,
						inEciMessageAccessor));
			}
			return;
		}

		String ascOrderStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ASCORD_STATUS");
		// May be null; it is passed to the helper unchanged for every work-assignment event below.
		Long workAssignmentGkey = inEciMessageAccessor.getEciMessageFieldValue(Long.class, "ASCORD_WAREF");

		// CANCELED, REJECTED and ABORTED each emit a single event and return, so the transfer,
		// lift and completion checks below run only for WORKING and COMPLETE.
		if ("CANCELED".equals(ascCommandStatus))
		{
			// A command cancellation counts only when the order is also CANCELED. Otherwise it is
			// logged as an error and no event is produced.
			if (!"CANCELED".equals(ascOrderStatus))
			{
				LOGGER.error(String.format("TEAMS cancellation ignored since ASC_ORDER.STATUS(%s): %s",
										   ascOrderStatus,
										   inEciMessageAccessor));
				return;
			}

			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED,
																		workAssignmentGkey,
																		baseAttributes));
			return;
		}
		else if ("REJECTED".equals(ascCommandStatus))
		{
			Map<MetafieldId, Serializable> rejectedAttributes = new HashMap<MetafieldId, Serializable>();
			loadAscOrderProblemCodes(rejectedAttributes, inEciMessageAccessor);

			BusEventTypeEnum replyType;

			// A rejection on an order that is already canceled is reported as an accepted cancel.
			// For example, command REJECTED with order CANCELED gives
			// ECI_ASC_ORDER_CANCEL_ACCEPTED, while command REJECTED with order ENTERED gives
			// ECI_ASC_ORDER_REJECTED.
			if ("CANCELED".equals(ascOrderStatus))
			{
				replyType = BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED;
			}
			else
			{
				replyType = BusEventTypeEnum.ECI_ASC_ORDER_REJECTED;
			}

			baseAttributes.putAll(rejectedAttributes);

			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(replyType,
																		workAssignmentGkey,
																		baseAttributes));
			return;
		}
		else if ("ABORTED".equals(ascCommandStatus))
		{
			Map<MetafieldId, Serializable> abortedAttributes = new HashMap<MetafieldId, Serializable>();
			loadAscOrderProblemCodes(abortedAttributes, inEciMessageAccessor);
			baseAttributes.putAll(abortedAttributes);

			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
																		workAssignmentGkey,
																		baseAttributes));
			return;
		}

		// Reached only for WORKING or COMPLETE. Each such row whose order is ENTERED or CANCELED
		// emits the ENTERED and ACCEPTED pair, in that order.
		if ("ENTERED".equals(ascOrderStatus) || "CANCELED".equals(ascOrderStatus))
		{
			if(LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("Generating ECI_ASC_ORDER_ACCEPTED because ASC_ORDER.STATUS(%s), ASC_COMMAND.STATUS(%s)",
						ascOrderStatus,
						ascCommandStatus));
			}
			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED,
																		workAssignmentGkey,
																		baseAttributes));

			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED,
																		workAssignmentGkey,
																		baseAttributes));
		}

		// The transfer, lift and completion checks are independent and add to any events already
		// emitted. A COMPLETE row with order ENTERED, a transfer entry and a lift time yields five
		// events: ENTERED, ACCEPTED, AT_TRANSFER_ZONE, CONTAINER_LIFTED, COMPLETED.
		if (inEciMessageAccessor.isEciMessageFieldNonNull("ASCCOM_TRANSFERPOINTENTRY"))
		{
			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE,
																		workAssignmentGkey,
																		baseAttributes));
		}

		if (inEciMessageAccessor.getEciMessageFieldValue("ASCCOM_LIFTTIME") != null)
		{
			inOutEvents.add(eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED,
																		workAssignmentGkey,
																		baseAttributes));
		}

		// Completed attributes are merged into the shared map only after the earlier events of
		// this call were created with that same map.
		if ("COMPLETE".equals(ascCommandStatus))
		{
			Map<MetafieldId, Serializable> ascCommandComlpeteAttributes = getCompletedAttributes(eciEventHelper,
																								 eciUserContext,
																								 inEciMessageAccessor);
			baseAttributes.putAll(ascCommandComlpeteAttributes);

			if(LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("actual destination attributes = '%s'",
						ascCommandComlpeteAttributes));
			}

			IBusEvent ascCommandEvent = eciEventHelper.createEciWorkAssignmentEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED,
																					workAssignmentGkey,
																					baseAttributes);

			inOutEvents.add(ascCommandEvent);
		}
		LOGGER.debug("These events will be generated: " + inOutEvents);
	}

	/**
	 * Converts each TEAMS timestamp with convertsTeamsDateToN4Date, passing the field name
	 * alongside the value. Created and updated times are asserted non-null and always stored. The
	 * other four are stored only when present, so absent optional times leave their keys unset
	 * rather than null.
	 */
	private void loadDateData(@NotNull EciMessageAccessor inEciMessageAccessor,
							  @NotNull Map<MetafieldId, Serializable> inOutBaseAttributes)
	{
		Date createdTime = convertsTeamsDateToN4Date(inEciMessageAccessor.getEciMessageFieldValue(Date.class,
																								  "ASCCOM_CREATED"),
													 "ASCCOM_CREATED");
		assert createdTime != null;
		inOutBaseAttributes.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, createdTime);

		Date updatedTime = convertsTeamsDateToN4Date(inEciMessageAccessor.getEciMessageFieldValue(Date.class,
																								  "ASCCOM_UPDATED"),
													 "ASCCOM_UPDATED");
		assert updatedTime != null;
		inOutBaseAttributes.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, updatedTime);

		Date estimatedCompletionTime =
				convertsTeamsDateToN4Date(inEciMessageAccessor.getEciMessageFieldValue(Date.class,
																					   "ASCCOM_ESTCOMPLETIONTIME"),
										  "ASCCOM_ESTCOMPLETIONTIME");

		if (estimatedCompletionTime != null)
		{
			inOutBaseAttributes.put(EciBizMetafield.ECI_ESTIMATED_COMPLETION_TIME, estimatedCompletionTime);
		}

		Date setTime = convertsTeamsDateToN4Date(inEciMessageAccessor.getEciMessageFieldValue(Date.class,
																							  "ASCCOM_SETTIME"),
												 "ASCCOM_SETTIME");

		if (setTime != null)
		{
			inOutBaseAttributes.put(EciBizMetafield.ECI_SET_TIME, setTime);
		}

		Date liftTime = convertsTeamsDateToN4Date(inEciMessageAccessor.getEciMessageFieldValue(Date.class,
																							   "ASCCOM_LIFTTIME"),
												  "ASCCOM_LIFTTIME");

		if (liftTime != null)
		{
			inOutBaseAttributes.put(EciBizMetafield.ECI_LIFT_TIME, liftTime);
		}

		Date transferPointEntryTime =
				convertsTeamsDateToN4Date(inEciMessageAccessor.getEciMessageFieldValue(Date.class,
																					   "ASCCOM_TRANSFERPOINTENTRY"),
										  "ASCCOM_TRANSFERPOINTENTRY");

		if (transferPointEntryTime != null)
		{
			inOutBaseAttributes.put(EciBizMetafield.ECI_TRANSFER_POINT_ENTRY_TIME, transferPointEntryTime);
		}

		Date transferPointExitTime =
				convertsTeamsDateToN4Date(inEciMessageAccessor.getEciMessageFieldValue(Date.class,
																					   "ASCCOM_TRANSFERPOINTEXIT"),
										  "ASCCOM_TRANSFERPOINTEXIT");

		if (transferPointExitTime != null)
		{
			inOutBaseAttributes.put(EciBizMetafield.ECI_TRANSFER_POINT_EXIT_TIME, transferPointExitTime);
		}
	}

	/**
	 * Returns a fresh map holding only the actual-position attributes that the helper derives from
	 * ASCCOM_ACTUALDESTINATION. That field is read with the required-non-null accessor.
	 */
	@NotNull
	private Map<MetafieldId, Serializable> getCompletedAttributes(@NotNull EciEventHelper inEciEventHelper,
																  @NotNull UserContext inEciUserContext,
																  @NotNull EciMessageAccessor inEciMessageAccessor)
	{
		Map<MetafieldId, Serializable> ascCommandAttributes = new HashMap<MetafieldId, Serializable>();
		inEciEventHelper.addCheActualPosCmdAttributes(ascCommandAttributes,
													  inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class,
																												  "ASCCOM_ACTUALDESTINATION"));

		return ascCommandAttributes;
	}

	/**
	 * Maps TEAMS problem types to ECI problem codes. The six entries map each value to itself, so
	 * the table acts as a whitelist.
	 */
	private static final Map<String, String> TEAMSASC2ECIPCMAP = new HashMap<String, String>();
	static
	{
		TEAMSASC2ECIPCMAP.put("ASC_NOT_AVAILABLE", "ASC_NOT_AVAILABLE");
		TEAMSASC2ECIPCMAP.put("VALIDATION_ERROR", "VALIDATION_ERROR");
		TEAMSASC2ECIPCMAP.put("REEFER_ON_POWER", "REEFER_ON_POWER");
		TEAMSASC2ECIPCMAP.put("ABORTED_BY_OPERATOR", "ABORTED_BY_OPERATOR");
		TEAMSASC2ECIPCMAP.put("BLOCKMAP_ERROR", "BLOCKMAP_ERROR");
		TEAMSASC2ECIPCMAP.put("EXECUTION_FAILED", "EXECUTION_FAILED");
	}

	/**
	 * Fills the problem code, the problem detail and the crane abort code and detail. Only the
	 * code is normalised; the other three are copied as-is, so they may be stored as null.
	 */
	private static void loadAscOrderProblemCodes(@NotNull Map<MetafieldId, Serializable> inOutAscCommandAttributes,
												 @NotNull EciMessageAccessor inTeamsAscCommandMessageAccessor)
	{
		String teamsOrderProblemCode = inTeamsAscCommandMessageAccessor.getEciMessageFieldValue(String.class,
																								"ASCCOM_PROBLEMTYPE");
		String eciOrderProblemCode = TEAMSASC2ECIPCMAP.get(teamsOrderProblemCode);

		// Unknown and missing problem types are both logged and reported as ECI_UNRECOGNIZED. For
		// example, a null ASCCOM_PROBLEMTYPE gives code ECI_UNRECOGNIZED with a warning.
		if (eciOrderProblemCode == null)
		{
			LOGGER.warn(String.format("unrecognized value(%s) for field(%s)",
									  teamsOrderProblemCode,
									  "ASCCOM_PROBLEMTYPE"));
			eciOrderProblemCode = "ECI_UNRECOGNIZED";
		}

		inOutAscCommandAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, eciOrderProblemCode);

		String teamsOrderProblemDetail =
				inTeamsAscCommandMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_PROBLEMDESCRIPTION");

		inOutAscCommandAttributes.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, teamsOrderProblemDetail);

		Integer craneAbortCode =
				inTeamsAscCommandMessageAccessor.getEciMessageFieldValue(Integer.class, "ASCCOM_CRANEABORTCODE");
		inOutAscCommandAttributes.put(EciBizMetafield.ECI_CRANE_ABORT_CODE, craneAbortCode);

		String craneAbortDetail =
				inTeamsAscCommandMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_CRANEABORTDESC");
		inOutAscCommandAttributes.put(EciBizMetafield.ECI_CRANE_ABORT_DETAIL, craneAbortDetail);
	}

	private void handleUnorderedAscCommandEntry(@NotNull Collection<IBusEvent> inOutEvents,
												@NotNull EciMessageAccessor inEciMessageAccessor,
												@NotNull Map<MetafieldId, Serializable> inBaseAttributes)
	{
		EciEventHelper eciEventHelper = getEciEventHelper();
		// The CHE short name is read through the helper's non-null accessor;
		// isNewUnorderedAscCommandEntry has already required ASCCOM_CHEID to be non-null.
		String cheShortName = eciEventHelper.getNonNullFieldValue(String.class,
																  inEciMessageAccessor,
																  "ASCCOM_CHEID");
		Long cheGkey;

		// An unknown CHE is logged with the BizViolation and the row produces no event, without
		// throwing to the caller.
		try
		{
			cheGkey = eciEventHelper.getChePrimaryKey(cheShortName);
		}
		catch (BizViolation bizViolation)
		{
			LOGGER.error(String.format("Unable to process unordered ASC Command entry for Che(%s): CHE was not found: %s",
									   cheShortName,
									   bizViolation.getLocalizedMessage()), bizViolation);
			return;
		}

		assert cheGkey != null : "null CHE primary key from eciEventHelper";

		UserContext userContext = eciEventHelper.getUserContext();
		assert userContext != null : "user context from eciEventHelper is null";

		// The facade is fetched from the portal application context by bean name on every call.
		// One message collector is shared by both lookups below.
		IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		//if an unordered ASC work assignment is already in progress for the CHE, ignore the new Unordered ASC Command.
		Map<Serializable, Serializable> activeWas = controlBizFacade.findActiveWorkAssignmentsByMovePurposeForChe(userContext,
																												  messageCollector,
																												  cheGkey);
		// Only an active WA whose move purpose is ASC_UNORDERED blocks the entry. Active WAs with
		// other purposes fall through to the warning further down.
		if (hasCheUnorderedWaInProgesss(activeWas))
		{
			LOGGER.debug(String.format(
					"Ignoring unordered ASC Command for Che(%s) with active WA and move purpose enum of 'ASC_UNORDERED'; active WAs(%s)",
					cheShortName,
					activeWas.toString()));
			return;
		}

		//check if there is already a work assignment created with the same identifier
		String commandIdentifier = String.format("%s:%s:%s", "unsolicited-eci", "asc_commands",
								inEciMessageAccessor.getEciMessageFieldValue("ASCCOM_COMMANDGKEY"));
		// The identifier is built from fixed prefixes plus the command gkey; for example, gkey 42
		// gives "unsolicited-eci:asc_commands:42". A redelivered row with the same gkey therefore
		// finds its existing WA and is skipped.
		Serializable waForIdentifier = controlBizFacade.findWorkAssignmentsByMovePurposeAndIdentifierForChe(userContext,
																											messageCollector, WaMovePurposeEnum.ASC_UNORDERED, commandIdentifier, cheGkey);
		if (waForIdentifier != null)
		{
			LOGGER.debug(String.format("Ignoring unordered ASC Command for WA (%s) with move purpose enum of 'ASC_UNORDERED' and identifier of (%s) for CHE (%s)",
															  waForIdentifier, commandIdentifier, cheShortName));
			return;
		}

		LOGGER.debug(String.format("processing unordered ASC Command for Che(%s)", cheShortName));
		// Added to the shared base map, so the identifier travels with the event and matches what
		// the lookup above searches for.
		inBaseAttributes.put(EciBizMetafield.ECI_COMMAND_IDENTIFIER, commandIdentifier);
		IBusEvent event = eciEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED, cheShortName,
				cheGkey, inBaseAttributes);
		// The event is created before this check, so the warning never changes what is emitted.
		if (!activeWas.isEmpty())
		{
			// active WAs with other move purposes only produce a warning; the entry still goes ahead
			LOGGER.warn("Processing an Unordrered ASC Command entry for a Che [" + cheShortName + "] with active WAs [" +
						activeWas.toString() + "]");
		}

		LOGGER.debug(String.format("Generating ECI_ASC_UNORDERED_ENTERED for CHE (%s)", cheShortName));
		inOutEvents.add(event);
	}

	// checks whether any of the active work assignments has the ASC_UNORDERED move purpose
	private static boolean hasCheUnorderedWaInProgesss(@NotNull Map<Serializable, Serializable> inActiveWas)
	{
		// Compares the map values against the enum's key rather than the enum itself, so the
		// facade's result must hold move purposes in key form.
		return inActiveWas.values().contains(WaMovePurposeEnum.ASC_UNORDERED.getKey());
	}

	/**
	 * All four conditions must hold: no order gkey on either the order or the command, plus a CHE
	 * id and a command gkey. For example, a row with ASCCOM_CHEID and ASCCOM_COMMANDGKEY set but
	 * ASCCOM_ORDERGKEY present is treated as ordered.
	 */
	private static boolean isNewUnorderedAscCommandEntry(@NotNull EciMessageAccessor inEciMessageAccessor)
	{
		LOGGER.debug(String.format(
				"Evaluating if this is a new command entry that will result in an unordered ASC workflow being launched: map(%s)",
				inEciMessageAccessor));
		return !inEciMessageAccessor.isEciMessageFieldNonNull("ASCORD_ORDERGKEY") &&
			   !inEciMessageAccessor.isEciMessageFieldNonNull("ASCCOM_ORDERGKEY") &&
			   inEciMessageAccessor.isEciMessageFieldNonNull("ASCCOM_CHEID") &&
			   inEciMessageAccessor.isEciMessageFieldNonNull("ASCCOM_COMMANDGKEY");
	}

	/**
	 * Requires COMPLETE plus lift time, set time, origin and actual destination. If any of them is
	 * missing, the unordered entry is still processed, only without completed attributes.
	 */
	private boolean isCompleteAscUnorderedCommand(@NotNull EciMessageAccessor inEciMessageAccessor)
	{
		String ascCommandStatus = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ASCCOM_STATUS");
		if ("COMPLETE".equals(ascCommandStatus) &&
			inEciMessageAccessor.getEciMessageFieldValue("ASCCOM_LIFTTIME") != null &&
			inEciMessageAccessor.getEciMessageFieldValue("ASCCOM_SETTIME") != null &&
			inEciMessageAccessor.getEciMessageFieldValue("ASCCOM_ORIGIN") != null &&
			inEciMessageAccessor.getEciMessageFieldValue("ASCCOM_ACTUALDESTINATION") != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Initialised after the static map block. That block does not log, and every use of the logger
	 * is inside a method, so none of them sees it unset.
	 */
	private static final Logger LOGGER = Logger.getLogger(AscCommandsEventGenerator.class);
}
