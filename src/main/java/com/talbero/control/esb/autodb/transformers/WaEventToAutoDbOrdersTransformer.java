package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciCommandsToOrdersMap;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;
import com.talbero.control.eci.autodb.AutoDbOrderGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class transforms Work Assignment Event Bus messages into ECI Orders messages to be routed to the AutoDB
 * system via the configured ECI adapter for that system.
 *
 * @see com.talbero.control.esb.api.IBusEventToEciMessageGenerator
 * @see com.talbero.control.eci.autodb.AutoDbOrderGenerator
 */
public class WaEventToAutoDbOrdersTransformer implements IBusEventToEciMessageGenerator {

	public WaEventToAutoDbOrdersTransformer() {
		LOGGER.debug("created");
	}

	@Override
	public void generateEciMessages(@NotNull final IBusEvent inEsbMessage,
										@NotNull final Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
		// The event must carry the WA gkey. checkNotNull throws a NullPointerException when it is
		// missing.
		final Long workAssignmentGkey = (Long)inEsbMessage.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
		Preconditions.checkNotNull(workAssignmentGkey, "WA(%s) is null", workAssignmentGkey);
		// These asserts are checked only when assertions are enabled.
		assert (WorkAssignment.class.getSimpleName().equals(inEsbMessage.getPrimaryEntityName())) :
				String.format("wrong primary key type(%s)", inEsbMessage.getPrimaryEntityName());

		final UserContext userContext = inEsbMessage.getUserContext();
		assert (null != userContext) :
				String.format("null user context associated with event bus message(%s)", inEsbMessage);

		// query the WA to get the data we need to decide whether to generate an order or not.
		final ValueSource waValues = AutoDbOrderGenerator.getWaValues(userContext,
				workAssignmentGkey,
				ArgoField.WORKASSIGNMENT_GKEY,
				ControlCompoundField.WA_CHE_KIND_ENUM,
				ControlCompoundField.WA_CHE_IS_AUTOMATED,
				ArgoField.WORKASSIGNMENT_CHE,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
				ArgoField.WORKASSIGNMENT_STATUS_ENUM);

		final WaStatusEnum waStatus = (WaStatusEnum)waValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		final CheKindEnum cheKindEnum = (CheKindEnum)waValues.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
		assert (null != cheKindEnum);
		// A null automation flag counts as not automated.
		final boolean isCheAutomated = Boolean.TRUE.equals(waValues.getFieldValue(ControlCompoundField.WA_CHE_IS_AUTOMATED));

		// Only AGV or autotruck kinds, ASC, QC and RTG continue. Every other CHE kind produces no
		// message.
		if (!Che.AGV_AUTOTRUCK_CHE_KINDS.contains(cheKindEnum) &&
				!CheKindEnum.ASC.equals(cheKindEnum) &&
				!CheKindEnum.QC.equals(cheKindEnum) &&
				!CheKindEnum.RTG.equals(cheKindEnum)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Che type(%s) is not supported", cheKindEnum));
			}
			return;
		}
		// A manned CHE is dropped unless it is a QC. A QC passes whether it is automated or not.
		if (!isCheAutomated && !(cheKindEnum == CheKindEnum.QC)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Manned Che of type(%s) is not supported", cheKindEnum));
			}
			return;
		}

		// Lazily queries whether an AutoDB order exists for this WA; the result is cached after the first call.
		final Function<Void,Boolean> lazyDoesOrderExistFn = new Function<Void, Boolean>() {
			private Boolean _result;

			@Override
			public Boolean apply(@Nullable final Void inVoid) {
				if (_result == null) {
					_result = doesAutoDbOrderExistForAgvOrAsc(userContext, workAssignmentGkey, cheKindEnum);
				}
				return _result;
			}
		};

		// A WA pending rejection that has no AutoDB order yet gets a cancel message and no further
		// processing. The existence query runs only for this status, because the && stops early
		// otherwise. A QC WA also reaches this branch, since the existence check answers false for
		// QC, and it ends with only an error log.
		if (WaStatusEnum.PENDING_REJECTION.equals(waStatus) && !Preconditions.checkNotNull(lazyDoesOrderExistFn.apply(null))) {
			if (Che.AGV_AUTOTRUCK_CHE_KINDS.contains(cheKindEnum)) {
				inOutEciMessages.add(AutoDbOrderGenerator.createCanceledAgvOrdersMessageMap(workAssignmentGkey));
			}
			else if (CheKindEnum.ASC.equals(cheKindEnum) || CheKindEnum.RTG.equals(cheKindEnum)) {
				inOutEciMessages.add(AutoDbOrderGenerator.createCanceledAscOrdersMessageMap(workAssignmentGkey));
			} else {
				LOGGER.error(String.format("Che type(%s) is not supported to cancel the order", cheKindEnum));
			}
			return;
		}

		// The identifier is read before the processing check because an unsolicited identifier
		// keeps a WA without an active status in processing.
		final String unsolicitedEciCommandIdentifierFromWa = getUnsolicitedEciCommandIdentifierFromWa(workAssignmentGkey, userContext);
		if (!shouldWaBeProcessed(userContext, workAssignmentGkey, waStatus, cheKindEnum, unsolicitedEciCommandIdentifierFromWa, lazyDoesOrderExistFn)) {
			return;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Processing WA(%s) with status(%s)", workAssignmentGkey, waStatus));
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("retrieving work instruction(s) for: " + inEsbMessage);
		}
		Collection<ValueSource> wiOrDiValuesCollection = new LinkedList<ValueSource>();
		AutoDbOrderGenerator.loadWiOrDiValuesForWa(userContext, wiOrDiValuesCollection, waValues);

		final boolean isPendingRejectionOrRejected = WAUPDATESTOIGNORE_STATUSENUMS.contains(waValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));
		// The expedite event only sends the AGV bypass-sequence message. For a WA that is not
		// rejected and whose CHE is ASC, RTG or QC, transformAgvIgnoreSequence throws a
		// BizViolation instead.
		if (BusEventTypeEnum.ECI_EXPEDITE_WORKASSIGNMENT.getName().equals(inEsbMessage.getEventType())) {
			// ignored for a rejected WA
			if (isPendingRejectionOrRejected) {
				LogUtils.forceLogAtInfo(LOGGER, String.format("ignored(%s) for rejected WA(%s)", inEsbMessage.getEventType(), workAssignmentGkey));
				return;
			}

			// for AGV WAs, set the agv order bypass sequence flag.
			transformAgvIgnoreSequence(inOutEciMessages, userContext, waValues, true);
			return;
		}

		// Look up the unsolicited ECI command referenced by the WA, if any, and build a matching order from it.
		Map<String, Object> unsolicitedCommand = isPendingRejectionOrRejected ? null : getUnsolicitedEciCommand(inEsbMessage, unsolicitedEciCommandIdentifierFromWa);
		Map<String, Object> unsolicitedOrderResponse;
		if (null == unsolicitedCommand) {
			unsolicitedOrderResponse = null;
		} else {
			// This looks up the message type carried by the returned command, not the type parsed
			// from the identifier. The two are checked separately against the same map.
			final EciCommandsToOrdersMap eciCommandsToOrdersMap = ECI_UNSOLICITED_COMMANDS_TO_ORDERS_MAP.get(unsolicitedCommand.get("ECIMESSAGETYPE"));
			if (null == eciCommandsToOrdersMap) {
				throw AutoDbWorkInstructionUtil.newBizViolation(String.format(
						"unsolicited ECI command detected for which no order response could be generated for work assignment(GKEY=%d): %s",
						workAssignmentGkey, unsolicitedCommand));
			}
			final IEciOrderFromEciCommandGenerator eciOrderFromEciCommandGenerator = eciCommandsToOrdersMap.getEciOrderFromEciCommandGenerator();
			final String sparcsPrimaryKeyField = eciOrderFromEciCommandGenerator.getOrderSparcsPrimaryKeyField();
			unsolicitedOrderResponse = eciOrderFromEciCommandGenerator.getNewEciOrderMap(unsolicitedCommand);

			/*  the generator must not already have included the Work Assignment GKEY in the primary key field. */
			assert (null == unsolicitedOrderResponse.get(sparcsPrimaryKeyField));
			// insert the Work Assignment GKEY into the primary key field
			unsolicitedOrderResponse.put(sparcsPrimaryKeyField, workAssignmentGkey);
		}

		// if this is a non-rejection WA that has nothing attached to it, then...
		if (!isPendingRejectionOrRejected && wiOrDiValuesCollection.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("work instruction or drive instruction not found - unsolicited order case for event = " + inEsbMessage);
				LOGGER.debug("retrieved unsolicited ECI COMMAND: " + unsolicitedCommand);
				LOGGER.debug("returning standard ORDER for unsolicited ECI COMMAND: " + unsolicitedOrderResponse);
			}
			// With no WI/DI and no unsolicited order, a WA update carrying the error text is sent
			// in place of an order. A QC CHE has no such message, so it is only logged.
			if (null == unsolicitedOrderResponse) {
				final String waErrorDetails = String.format(
						"ECI ORDER could not be generated for WA(%s) event without associated WI: %s",
						workAssignmentGkey, inEsbMessage);
				Map<String, Object> waErrorUpdateMessageMap;
				if (Che.AGV_AUTOTRUCK_CHE_KINDS.contains(cheKindEnum)) {
					waErrorUpdateMessageMap = AutoDbOrderGenerator.createAgvWaUpdateMessageMap(workAssignmentGkey, waErrorDetails);
				} else if (CheKindEnum.ASC.equals(cheKindEnum) || CheKindEnum.RTG.equals(cheKindEnum)) {
					waErrorUpdateMessageMap = AutoDbOrderGenerator.createAscWaUpdateMessageMap(workAssignmentGkey, waErrorDetails);
				} else {
					LOGGER.error(String.format("unsupported CheKind(%s); no WA error details event could be generated; ", cheKindEnum));
					return;
				}
				inOutEciMessages.add(waErrorUpdateMessageMap);
				return;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"returning ECI ORDER for WA(%s) without associated WI: %s", workAssignmentGkey, unsolicitedOrderResponse));
			}
			inOutEciMessages.add(unsolicitedOrderResponse);
			return;
		}

		// normal orders case: the WA is rejected or has associated work or drive instructions
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("for WA(%d) retrieved wiOrDiValuesCollection(%s)", workAssignmentGkey, wiOrDiValuesCollection));
		}

		/* Processing for QC CheKindEnum case */
		if (isQcRelatedWiCollection(workAssignmentGkey, wiOrDiValuesCollection)) {
			// A rejected WA with an empty WI/DI collection never comes here, because
			// isQcRelatedWiCollection is false for an empty collection. A null map means there is
			// nothing to send.
			Map<String, Object> eciQcOrderMessageMap = AutoDbOrderGenerator.newQcIdentifiedOrdersMessageMap(userContext, workAssignmentGkey, wiOrDiValuesCollection, unsolicitedOrderResponse);
			if (eciQcOrderMessageMap == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("no QC_ORDERS message generated for WA(%s)", workAssignmentGkey));
				}
				return;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("generating QC_ORDERS message associated with WA(%s)", workAssignmentGkey));
			}
			inOutEciMessages.add(eciQcOrderMessageMap);
			return;
		}

		/* Processing for AGV case */
		if (Che.AGV_AUTOTRUCK_CHE_KINDS.contains(cheKindEnum)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("generating AGV order for WA(%s) with status(%s)", workAssignmentGkey, waStatus));
			}
			// The rejection flag is passed so the generator can build the order for a rejected or
			// pending-rejection WA.
			inOutEciMessages.add(AutoDbOrderGenerator.createNewAgvOrdersMessageMap(userContext, workAssignmentGkey, wiOrDiValuesCollection, isPendingRejectionOrRejected));
		}
		/* Processing for ASC and RTG CheKindEnum case */
		else if (CheKindEnum.ASC.equals(cheKindEnum) || CheKindEnum.RTG.equals(cheKindEnum)) {
			// An ASC or RTG WA in ACCEPTED status gets no order unless an unsolicited command was
			// found. Every other status, including null, gets one.
			if (!isOrderNeededForAscWa(waValues) && null == unsolicitedCommand) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("not generating ASC order; not needed(%s)", waValues));
				}
				return;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("generating ASC order for WA(%s) with status(%s)", workAssignmentGkey, waStatus));
			}
			inOutEciMessages.add(AutoDbOrderGenerator.createNewAscOrdersMessageMap(userContext, waValues, wiOrDiValuesCollection, isPendingRejectionOrRejected));
		}
		else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("no order was created for WA(%s) cheKind(%s)", workAssignmentGkey, cheKindEnum));
			}
		}
	}

	/**
	 * Only AGV or autotruck WAs may get a bypass-sequence message. Any other CHE kind throws a
	 * BizViolation before anything is added.
	 */
	private static void transformAgvIgnoreSequence(@NotNull final Collection<Map<String, Object>> inOutEciMessages,
												   @NotNull final UserContext inUserContext,
												   @NotNull final ValueSource inWaValues,
												   final boolean inBypassSequenceFlag) throws BizViolation {
		final Long waGkey = (Long)inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
		final CheKindEnum cheKindEnum = (CheKindEnum)inWaValues.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
		if (!Che.AGV_AUTOTRUCK_CHE_KINDS.contains(cheKindEnum)) {
			throw AutoDbWorkInstructionUtil.newBizViolation(String.format("unsupported cheKindEnum(%s) for waGkey(%s) for 'ignore sequence'", cheKindEnum, waGkey));
		}

		inOutEciMessages.add(new EciMessageMutator("agv_orders_bypass_sequence")
				.setEciMessageField("AGVORD_WAREF", waGkey)
				.setEciMessageField("AGVORD_BYPASSSEQUENCE", inBypassSequenceFlag ? "YES" : "NO")
				.setEciMessageField("eciAdapterId", getAutoDbAdapterIdFromUserContext(inUserContext))
				.getEciMessage());
	}

	/**
	 * Every status except ACCEPTED, including a null status, counts as needing an order.
	 */
	private static boolean isOrderNeededForAscWa(@NotNull final ValueSource inWaValues) {
		final WaStatusEnum waStatusEnum = (WaStatusEnum)inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		return !WaStatusEnum.ACCEPTED.equals(waStatusEnum);
	}

	/**
	 * Retrieve the ECI command map from the AutoDB persistence layer corresponding to the ECI command identifier string on the
	 * work assignment associated with the Work Assignment Channel Event Bus message.
	 * <p>
	 * If the command identifier string is null, null is returned.
	 * <p>
	 * If the format of the ECI command identifier string is invalid, or it cannot be matched with an existing ECI command entity
	 * within the AutoDB persistence layer, then an {@link com.talbero.framework.util.BizViolation} is thrown.
	 *
	 * @param inWorkAssignmentBusEvent     Work Assignment Channel Event Bus message corresponding to the Work Assignment
	 *                                     whose command identifier string is being resolved with the AutoDB persistence layer.
	 * @param inEciCommandIdentifierString ECI command identifier string associated with the Work Assignment.
	 * @return possibly {@code null} map of the ECI command output data
	 * @throws com.talbero.framework.util.BizViolation if the format of the ECI command identifier string is invalid, or if it
	 *                                               cannot be resolved with an object in the AutoDB persistence layer.
	 */
	@Nullable
	private static Map<String, Object> getUnsolicitedEciCommand(@NotNull final IBusEvent inWorkAssignmentBusEvent,
																@Nullable final String inEciCommandIdentifierString)
			throws BizViolation {

		// A WA without an unsolicited identifier yields no command and no AutoDB query.
		if (null == inEciCommandIdentifierString) {
			return null;
		}

		final Long workAssignmentGkey = (Long)inWorkAssignmentBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);

		String eciCommandIdentifierType = null;
		Long eciCommandIdentifierKey = null;
		Throwable caughtException = null;
		// the identifier's second component is the command message type, the third one the command gkey
		final String[] eciCommandIdentifierComponents = COMMAND_IDENTIFIER_DELIMITER_PATTERN.split(inEciCommandIdentifierString);
		if (3 <= eciCommandIdentifierComponents.length) {
			eciCommandIdentifierType = eciCommandIdentifierComponents[1];
			try {
				eciCommandIdentifierKey = Long.valueOf(eciCommandIdentifierComponents[2]);
			} catch (final NumberFormatException numberFormatException) {
				caughtException = numberFormatException;
			}
		}
		// With fewer than three components the BizViolation has no cause. With a non-numeric key
		// the NumberFormatException is attached as the cause.
		if (null == eciCommandIdentifierKey) {
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__INVARIANT_VIOLATION, caughtException,
					null, ArgoField.WORKASSIGNMENT_IDENTIFIER,
					new Object[]{String.format("invalid unsolicited ECI command identifier(%s) for WA(%s)",
							inEciCommandIdentifierString, workAssignmentGkey)});
		}

		// The type must be a key of ECI_UNSOLICITED_COMMANDS_TO_ORDERS_MAP, which holds only
		// "qc_commands" and "asc_commands".
		final EciCommandsToOrdersMap eciCommandsToOrdersMap = ECI_UNSOLICITED_COMMANDS_TO_ORDERS_MAP.get(eciCommandIdentifierType);
		if (null == eciCommandsToOrdersMap) {
			throw AutoDbWorkInstructionUtil.newBizViolation(String.format("unrecognized ECI command message type(%s)", eciCommandIdentifierType));
		}
		final String eciCommandQueryMessageType = eciCommandsToOrdersMap.getCommandQueryMessageType();

		final String eciAdapterId = getAutoDbAdapterIdFromUserContext(inWorkAssignmentBusEvent.getUserContext());
		final IEciMapProcessor<?> autodbEciMessageRouter = getAutoDbEciMessageRouter(eciAdapterId);
		final Object eciCommandResponse =
				autodbEciMessageRouter.processMap(new EciMessageMutator(eciCommandQueryMessageType)
						.setEciMessageField(eciCommandsToOrdersMap.getCommandQueryGkeyFieldName(), eciCommandIdentifierKey)
						.setEciMessageField("eciAdapterId", eciAdapterId)
						.getEciMessage());
		// The command query must answer with a collection holding exactly one non-empty map. Any
		// other answer, including an empty or multi-row one, throws.
		final Map result = extractNonEmptyMapFromSingleEntryCollectionObject(eciCommandResponse);
		if (null != result) {
			return result;
		}
		throw AutoDbWorkInstructionUtil.newBizViolation(String.format("incompatible return value from AutoDB ECI message(%s): %s",
				eciCommandQueryMessageType, eciCommandResponse));
	}

	@Nullable
	private static String getUnsolicitedEciCommandIdentifierFromWa(@NotNull final Long inWaGkey,
																   @NotNull final UserContext inUserContext) throws BizViolation {
		final DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment")
				.addDqField(ArgoField.WORKASSIGNMENT_IDENTIFIER)
				.addDqPredicate(PredicateFactory.pkEq(inWaGkey));
		final QueryResult queryResult =
				CrudDelegate.doDomainQuery(inUserContext, domainQuery).getQueryResult();
		// Exactly one WA row is required. A null result or any other row count throws a
		// BizViolation.
		if (null != queryResult && 1 == queryResult.getTotalResultCount()) {
			String eciCommandIdentifierString = (String)queryResult.getValue(0, ArgoField.WORKASSIGNMENT_IDENTIFIER);
			// Only identifiers starting with "unsolicited-eci" mark an unsolicited WA. Any other
			// identifier, or a null or blank one, returns null.
			if (null != eciCommandIdentifierString && !eciCommandIdentifierString.trim().isEmpty()
					&& eciCommandIdentifierString.startsWith("unsolicited-eci")) {
				return eciCommandIdentifierString;
			}
			return null;
		}
		final String complaint = String.format("unacceptable result count(%s) from query(%s) for WA(%s)",
				null == queryResult ? null : queryResult.getTotalResultCount(), domainQuery, inWaGkey);
		throw AutoDbWorkInstructionUtil.newBizViolation(complaint);
	}

	/**
	 * Verifies whether or not the given collection of WiOrDi Value Sources are all of CheKind QC.
	 *
	 * @param inWorkAssignmentGkey possibly null WA gkey the values must belong to
	 * @param inWiValuesCollection WI/DI values to check
	 * @return true if the collection is not empty and all of the given values have a QC CheKind and, if a WA gkey
	 * is given, belong to that WA
	 */
	private static boolean isQcRelatedWiCollection(@Nullable final Serializable inWorkAssignmentGkey,
												   @NotNull final Collection<ValueSource> inWiValuesCollection) {
		// An empty collection is never treated as QC-related.
		if (inWiValuesCollection.isEmpty()) {
			return false;
		}
		for (ValueSource wiValues : inWiValuesCollection) {
			if (!CheKindEnum.QC.equals(wiValues.getFieldValue(ControlCompoundField.WI_CHE_WA_CHE_KIND_ENUM))) {
				return false;
			}
			// the WA check only applies when a WA gkey is given
			if (null != inWorkAssignmentGkey && !inWorkAssignmentGkey.equals(wiValues.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Evaluate if the WA should be processed or not based on the following cases:
	 * <ol>
	 * <li>COMPLETED or ABORTED WAs are never processed</li>
	 * <li>WAs without an active status are ignored unless they carry an unsolicited ECI command identifier
	 * or an order already exists for them</li>
	 * </ol>
	 *
	 * @param inUserContext                           the current UserContext
	 * @param inWaGkey                                the non-null WA identifier
	 * @param inWaStatus                              the <b>possibly null</b> WaStatusEnum
	 * @param inCheKindEnum                           the che kind indicator
	 * @param inUnsolicitedEciCommandIdentifierFromWa possibly null unsolicited ECI command identifier of the WA
	 * @param inDoesOrderForWaExistFn                 lazily evaluated query that determines if an order already exists for the WA
	 * @return true if the WA should be processed
	 */
	private static boolean shouldWaBeProcessed(@NotNull final UserContext inUserContext, @NotNull final Long inWaGkey,
											   @Nullable final WaStatusEnum inWaStatus,
											   @NotNull final CheKindEnum inCheKindEnum,
											   @Nullable final String inUnsolicitedEciCommandIdentifierFromWa,
											   @NotNull final Function<Void,Boolean> inDoesOrderForWaExistFn) {

		// COMPLETED and ABORTED are rejected before any AutoDB query is made.
		if (WaStatusEnum.COMPLETED.equals(inWaStatus) || WaStatusEnum.ABORTED.equals(inWaStatus)) {
			return false;
		}

		final boolean isUnsolicitedOrder = (null != inUnsolicitedEciCommandIdentifierFromWa);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("is unsolicited ? " + isUnsolicitedOrder);
		}
		// The existence query runs last, only when the status is not active and the WA carries no
		// unsolicited identifier. checkNotNull turns a null answer into a NullPointerException.
		if (!WorkAssignment.hasSomeActiveStatus(inWaStatus) &&
				!(isUnsolicitedOrder) &&
				!Preconditions.checkNotNull(inDoesOrderForWaExistFn.apply(null))) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Ignoring WA(%s) which is in a terminal status(%s)," +
						" for which there is no order created yet, " +
						" and which is not an unsolicited order",
						inWaGkey, inWaStatus));
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks whether an AutoDB order exists for the WA of an AGV, ASC or RTG.
	 *
	 * @param inUserContext the current UserContext
	 * @param inWaGkey      WA identifier
	 * @param inCheKindEnum che kind indicator
	 * @return true if an order exists, false if not
	 */
	private static boolean doesAutoDbOrderExistForAgvOrAsc(@NotNull final UserContext inUserContext,
														   @NotNull final Long inWaGkey,
														   @NotNull final CheKindEnum inCheKindEnum) {

		final EciMessageMutator message = new EciMessageMutator();

		// AGV and autotruck kinds query by the AGVORD_WAREF field, while ASC and RTG query by
		// ASCORD_WAREF.
		if (Che.AGV_AUTOTRUCK_CHE_KINDS.contains(inCheKindEnum)) {
			message.setEciMessageType("agv_orders_query_by_wa_ref")
					.setEciMessageField("AGVORD_WAREF", inWaGkey);
		} else if (CheKindEnum.ASC.equals(inCheKindEnum) || CheKindEnum.RTG.equals(inCheKindEnum)) {
			message.setEciMessageType("asc_orders_query_by_wa_ref")
					.setEciMessageField("ASCORD_WAREF", inWaGkey);
		} else {
			// QC and other kinds are reported as having no order, without querying AutoDB.
			LOGGER.error("Unsupported CHE type for this query");
			return false;
		}

		String eciAdapterId = getAutoDbAdapterIdFromUserContext(inUserContext);
		message.setEciMessageField("eciAdapterId", eciAdapterId);
		final Map<String, Object> result =
				extractNonEmptyMapFromSingleEntryCollectionObject(getAutoDbEciMessageRouter(eciAdapterId).processMap(message.getEciMessage()));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Result of querying if order exists for WA(%s) & CHE kind(%s) was(%s)", inWaGkey, inCheKindEnum, result));
		}
		// An order exists only when the answer is a collection of exactly one non-empty map. Zero
		// matches or several matches both read as no order.
		return null != result;
	}

	/**
	 * Verify that the given object is a collection with exactly one member, which must be a non-empty map.
	 * If so, return it. Otherwise return null.
	 *
	 * @param inQueryResultObject extracted query result object.
	 *                            Valid objects are a collection containing exactly one, non-empty map.
	 *                            Invalid objects are all else, all of which result in a {@code null} return value.
	 * @return null if the object is an invalid collection, otherwise the single valued map.
	 */
	@Nullable
	private static Map extractNonEmptyMapFromSingleEntryCollectionObject(@Nullable final Object inQueryResultObject) {
		// Any object other than a Collection, including null, gives null.
		if (!(inQueryResultObject instanceof Collection)) {
			return null;
		}
		final Collection eciCommandResultList = (Collection)inQueryResultObject;
		// A collection with zero entries or with several entries gives null, not its first entry.
		if (1 != eciCommandResultList.size()) {
			return null;
		}
		final Object eciCommandResultListEntry = eciCommandResultList.iterator().next();
		if (!(eciCommandResultListEntry instanceof Map)) {
			return null;
		}
		final Map m = (Map)eciCommandResultListEntry;
		if (m.isEmpty()) {
			return null;
		}
		return m;
	}

	@NotNull
	private static String getAutoDbAdapterIdFromUserContext(@NotNull final UserContext inUserContext) {
		// The adapter is chosen among those of the user's scope that match "autodb" and "teams".
		// If no unique adapter is found, a NullPointerException is thrown with the user context in
		// its message.
		return Preconditions.checkNotNull(EciConfigurationHelper.getUniqueAdapterId(EciConfigurationHelper.getAdapterIds(inUserContext.getScopeCoordinate(),
				"autodb", "teams")), "no AutoDB ECI adapter found for(%s)", inUserContext);
	}

	@NotNull
	private static IEciMapProcessor<?> getAutoDbEciMessageRouter(@NotNull final String inEciAdapterId) {
		return EciAdapterHelper.getEciAdapterFactory().getEciAdapter(IEciAdapter.class, inEciAdapterId).getEciMessageRouter();
	}

	private static final Logger LOGGER = Logger.getLogger(WaEventToAutoDbOrdersTransformer.class);
	/**
	 * These two statuses mark a WA as rejected or pending rejection throughout
	 * generateEciMessages.
	 */
	private static final Collection<WaStatusEnum> WAUPDATESTOIGNORE_STATUSENUMS = ImmutableList.of(WaStatusEnum.PENDING_REJECTION, WaStatusEnum.REJECTED);
	/**
	 * The colon splits the unsolicited identifier into its prefix, command type and command gkey.
	 */
	private static final Pattern COMMAND_IDENTIFIER_DELIMITER_PATTERN = Pattern.compile(":");
	/**
	 * The keys are the command message types found both in WA identifiers and in the returned
	 * commands' ECIMESSAGETYPE. Each entry gives the query message type, the gkey field for that
	 * query, and the order generator.
	 */
	private static final Map<?, EciCommandsToOrdersMap> ECI_UNSOLICITED_COMMANDS_TO_ORDERS_MAP = ImmutableMap.of(
			"qc_commands", new EciCommandsToOrdersMap("qc_commands_query_by_gkey",
					"QCCOM_COMMANDGKEY", new QcOrderFromUnsolicitedQcCommandGenerator()),
			"asc_commands", new EciCommandsToOrdersMap("asc_commands_query_by_gkey",
					"ASCCOM_COMMANDGKEY", new AscOrderFromUnsolicitedAscCommandGenerator())
	);
}
