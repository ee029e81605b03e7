/*
 * Handles an AGV battery-status bus event. Events with no CHE gkey, or whose CHE status is known
 * and not available to dispatch, stop before any database work. Otherwise one persistence
 * transaction reads the battery state and does one of three things: it caches the event's battery
 * station factors when CHE-dispatcher recharging is configured, it ensures a recharge on RED, or
 * on YELLOW it creates an ITV servicing move under strict conditions. Service moves are
 * pre-dispatched through the control dispatcher. The dispatcher receives target zones and decking
 * properties built from the event's station factors. Any error collected in the transaction
 * becomes one severe message on the caller's collector.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.portal.parking.BatteryStationFactor;
import com.talbero.control.portal.parking.BatteryStationFactorCacheAccessor;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvStatusBatteryEventBusProcessor extends BaseEciEventBusProcessor {

	@Override
	public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Event start to process " + inEvent);
		}
		// only deal with fully populated events
		final Long cheGkey = (Long) inEvent.getFieldValue(ArgoField.CHE_GKEY);
		// A missing gkey records an error and returns before any transaction is opened.
		if (cheGkey == null) {
			errorMessage(String.format("che gkey is null for(%s)", inEvent), inOutMessageCollector);
			return;
		}
		final UserContext userContext = inEvent.getUserContext();
		// The assertion only runs when JVM assertions are enabled, so a null context is not
		// otherwise rejected here.
		assert userContext != null : "user context is null";

		//check if AGV is online
		CheStatusEnum cheStatus = (CheStatusEnum) inEvent.getFieldValue(ArgoField.CHE_STATUS_ENUM);
		// A null status does not stop processing; only a known status that is not dispatchable
		// ends it silently.
		if (cheStatus != null && !Che.isCheAvailableToDispatch(cheStatus)) {
			return;
		}

		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
		// All lookups, creations and dispatches below share this one transaction, and its
		// collected messages are checked after it returns.
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				Che theAgv = Che.getChe(cheGkey);
				//getting battery state for the agv from the event
				Object energyStateObject = inEvent.getFieldValue(ArgoField.CHE_ENERGY_STATE_ENUM);
				// A missing energy state becomes UNKNOWN, which reaches the final error log unless
				// the CHE-dispatcher recharging flag is on.
				BatteryStateEnum batteryStateEnum = energyStateObject != null ?
						TransformersHelper.convertAutoDbBatteryStateN4((String) energyStateObject) : BatteryStateEnum.UNKNOWN;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("BatteryStateEnum(%s) for Che(%s)", energyStateObject, theAgv.getCheShortName()));
				}

				//when the CHE dispatcher handles recharging, only cache the station factors from the event
				if (ControlConfig.CONTROL_USE_CHE_DISPATCHER_FOR_AGV_RECHARGING.isOn(ContextHelper.getThreadUserContext())) {
					final List<BatteryStationFactor> batteryStationFactors = getBatteryStationFactors(inEvent);
					updateBatteryStationFactorInCache(cheGkey, batteryStationFactors);
				} else if (BatteryStateEnum.RED.equals(batteryStateEnum)) {
					ensureRechargeForCriticalBatteryState(inEvent, theAgv);
				} else if (BatteryStateEnum.YELLOW.equals(batteryStateEnum)) {
					// This return leaves only the transaction callback, so the error check after
					// the transaction still runs.
					if (!CheJobStepStateEnum.IDLE.equals(theAgv.getCheJobStepStateEnum())) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("Che(%s %s)", theAgv.getCheShortName(), theAgv.getCheJobStepStateEnum()));
						}
						return;
					}

					// Any active or pending WA the finder returns for a null purpose blocks a
					// yellow-battery service move.
					if (!getControlFinder().findActiveWAsInclPendingForChe(theAgv, null).isEmpty()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("there are WA(%s) for Che(%s)", null, theAgv.getCheShortName()));
						}
						return;
					}

					// A yellow AGV yields to red AGVs: it gets no move while any online red
					// autotruck has no outstanding servicing WA.
					if (isThereAnyCompetingAgvsWithRedBattery()) {
						LOGGER.debug("there are competing AGV(s) with red battery state");
						return;
					}

					// The created move is only pre-dispatched; unlike the red path, nothing
					// dispatches it here.
					createServiceMove(inEvent, cheGkey);
				} else {
					LOGGER.error("unexpected battery state: " + batteryStateEnum);
				}
			}
		});

		// A BizFailure thrown inside the callback is expected to surface in this collector and be
		// reported as a single severe message.
		if (messageCollector.hasError()) {
			String complaint = String.format("could not find/create any ITV servicing move for cheGkey(%s)", cheGkey);
			LOGGER.error(String.format("%s: %s", complaint, messageCollector));
			inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR, complaint, null);
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("applying changes for the event: " + inEvent);
		}
	}

	public String getAfterTestComponentBeanId() {
		return AGV_STATUS_BATTERY_EVENT_BUS_TEST_COMPONENT;
	}

	/**
	 * Only a suspended, idle, unladen AGV with no active WA keys gets a WA dispatched here. Any
	 * other red AGV at most gets a new servicing WA created, without dispatch.
	 */
	private static void ensureRechargeForCriticalBatteryState(@NotNull IBusEvent inEvent, @NotNull Che inChe) {
		List<WorkAssignment> listOfWa = getControlFinder().findActiveWAsInclPendingForChe(inChe, WaMovePurposeEnum.ITV_SERVICING);
		String abortCode = (String) inEvent.getFieldValue(ControlBizMetafield.CHE_ABORT_CODE);

		if (Boolean.TRUE.equals(inChe.getCheSuspendAutoDispatch()) // suspended
				&& CheJobStepStateEnum.IDLE.equals(inChe.getCheJobStepStateEnum()) // IDLE
				&& !ControlUtils.isTheCheLaden(inChe) // no container
				&& !getControlFinder().activeWorkAssignmentKeysForCheExist(inChe.getCheGkey(), inChe.getCheShortName(), null)) { // no WA
			if (shouldCreateNewServiceWa(listOfWa, abortCode)) {
				// The new WA is appended, so when one servicing WA already existed, get(0)
				// dispatches that older one rather than the new one.
				listOfWa.add(createServiceMove(inEvent, inChe.getCheGkey()));
			}

			IControlDispatcher controlDispatcher = (IControlDispatcher) Roastery.getBean("controlDispatcher");
			try {
				// The list cannot be empty here, because an empty list always leads to a creation.
				// wa is null only if pre-dispatch returned null.
				WorkAssignment wa = listOfWa.get(0);
				if (wa == null) {
					return;
				}

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("dispatching WA(%s) for Che(%s)", wa, inChe.getCheShortName()));
				}
				controlDispatcher.dispatch(wa.getWorkassignmentGkey());
			} catch (BizViolation inBizViolation) {
				// Wrapping turns the checked BizViolation into an unchecked BizFailure, which
				// aborts the surrounding transaction callback.
				LOGGER.error(String.format("caught(%s); rethrowing as bizFailure", inBizViolation), inBizViolation);
				throw BizFailure.wrap(inBizViolation);
			}
		} else {
			if (!shouldCreateNewServiceWa(listOfWa, abortCode)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("there are WA(%s) for Che(%s)", WaMovePurposeEnum.ITV_SERVICING, inChe.getCheShortName()));
				}
				return;
			}

			createServiceMove(inEvent, inChe.getCheGkey());
		}
	}

	/**
	 * A new WA is needed when none exists, or when an abort code is present and exactly one WA
	 * exists that is not PENDING_DISPATCH. For example, empty gives true, a single SENT WA with an
	 * abort code gives true, a single PENDING_DISPATCH WA gives false, two WAs give false, and no
	 * abort code with one WA gives false.
	 */
	private static boolean shouldCreateNewServiceWa(List<WorkAssignment> inExistingWAs, String inAbortCode) {
		return     (inAbortCode != null
				    && inExistingWAs.size() == 1 // incomplete WA is not PENDING_DISPATCH
				    && !WaStatusEnum.PENDING_DISPATCH.equals(inExistingWAs.get(0).getWorkassignmentStatusEnum()))
				|| inExistingWAs.isEmpty();
	}

	/**
	 * There are competing AGVs if:
	 * <ul>
	 * <li>there is another {@link Che} of the same type and battery state in red</li>
	 * <li>with no existing Recharge {@link com.talbero.argo.business.xps.model.WorkAssignment}</li>
	 * </ul>
	 *
	 * @return <code>true</code> if there are competing AGVs for Recharge {@link com.talbero.argo.business.xps.model.WorkAssignment}
	 */
	private static boolean isThereAnyCompetingAgvsWithRedBattery() {
		// These statuses count as an outstanding servicing WA. A red AGV whose servicing WA is in
		// any other status counts as competing.
		final WaStatusEnum[] waStatusEnums = new WaStatusEnum[]{WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_REJECTION, WaStatusEnum.PENDING_DISPATCH};
		Serializable[] redAgvGkeys = getControlFinder().findOnlineAutoCheGkeysWithBatteryState(BatteryStateEnum.RED, Che.AGV_AUTOTRUCK_CHE_KINDS);
		// The loop stops at the first red AGV without an outstanding servicing WA; an empty gkey
		// array yields false.
		for (Serializable redAgvGkey : redAgvGkeys) {
			if (!getControlFinder().doesWaExistForChe(redAgvGkey, waStatusEnums, WaMovePurposeEnum.ITV_SERVICING)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The zone list starts empty and is filled by createDeckingProperty before it is handed to
	 * pre-dispatch, so the two calls must stay in this order.
	 */
	private static WorkAssignment createServiceMove(@NotNull IBusEvent inEvent, @NotNull Serializable inCheGkey) {
		try {
			IControlDispatcher controlDispatcher = (IControlDispatcher) Roastery.getBean("controlDispatcher");
			List<Serializable> tzGkeys = new LinkedList<>();
			IOptionalProperties deckingProperties = createDeckingProperty(inEvent, inCheGkey, tzGkeys);
			return controlDispatcher.preDispatchItvServiceMove(inCheGkey, tzGkeys, deckingProperties);
		} catch (BizViolation inBizViolation) {
			LOGGER.error(String.format("caught(%s); rethrowing as bizFailure", inBizViolation), inBizViolation);
			throw BizFailure.wrap(inBizViolation);
		}
	}

	private static IOptionalProperties createDeckingProperty(@NotNull IBusEvent inEvent, @NotNull Serializable inCheGkey, @NotNull List<Serializable> inTzGkeys) {
		final List<BatteryStationFactor> stationFactors = getBatteryStationFactors(inEvent);

		Collection<Map<String, Object>> batteryLanePrefValues = new ArrayList<>();
		for (BatteryStationFactor bsf : stationFactors) {
			// A station factor whose stack gkey does not resolve to a bin is skipped entirely,
			// contributing neither a zone nor a preference value.
			AbstractBin stack = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, bsf.getStackGkey());
			if (stack != null) {
				// The stack's ancestor at bin level 2 supplies the zone gkey. The contains check
				// keeps each zone once when several stacks share a block.
				AbstractBin block = stack.findAncestorBinAtLevel(2L);
				if (block != null && !inTzGkeys.contains(block.getPrimaryKey())) {
					inTzGkeys.add(block.getPrimaryKey());
				}
				Map<String, Object> stackFactor = new HashMap<>();
				stackFactor.put(BinField.ABN_GKEY.getFieldId(), bsf.getStackGkey());
				stackFactor.put(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE.getFieldId(), bsf.getFactor());
				batteryLanePrefValues.add(stackFactor);
			}
		}

		IOptionalProperties deckingProperties = new BasicOptionalProperties();
		// Every service move is marked as a charge request. Lane preferences are added only when
		// at least one stack resolved.
		deckingProperties.setOptionalProperty("isChargeRequest", true);
		if (!batteryLanePrefValues.isEmpty()) {
			deckingProperties.setOptionalProperty("batteryLanePrefValues", batteryLanePrefValues);
		}
		return deckingProperties;
	}

	private static void updateBatteryStationFactorInCache(@NotNull Serializable inCheGkey, List<BatteryStationFactor> inBatteryStationFactors) {
		// Clearing first means that an event without factors leaves no stale factors cached for
		// this CHE.
		BatteryStationFactorCacheAccessor.clearCacheForAht(ContextHelper.getThreadYardKey(), inCheGkey.toString());
		if (inBatteryStationFactors.isEmpty()) {
			return;
		}
		BatteryStationFactorCacheAccessor.setBatteryStationFactors(ContextHelper.getThreadYardKey(), inCheGkey.toString(), inBatteryStationFactors);
	}

	private static List<BatteryStationFactor> getBatteryStationFactors(@NotNull IBusEvent inEvent) {
		// The field is cast without checks, so a value of another collection element type fails
		// only when iterated.
		Collection<ValueHolder> batteryStationFactors = (Collection<ValueHolder>) inEvent.getFieldValue(EciBizMetafield.ECI_AGV_STATUS_BATTERY_STATION_FACTORS);
		if (batteryStationFactors != null && !batteryStationFactors.isEmpty()) {
			List<BatteryStationFactor> stationFactors = new ArrayList<>();
			for (ValueHolder vh : batteryStationFactors) {
				Serializable stackGkey = (Serializable)  vh.getEntityPrimaryKey();
				Object factor = vh.getFieldValue(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE);
				// Entries missing a stack key or factor, or with a non-numeric factor, are
				// dropped. intValue truncates fractions, so 2.7 becomes 2.
				if (stackGkey != null && factor != null) {
					if (factor instanceof Number) {
						BatteryStationFactor stationFactor = new BatteryStationFactor(stackGkey, ((Number) factor).intValue());
						stationFactors.add(stationFactor);
					}
				}
			}

			return stationFactors;
		}

		// The shared empty list is immutable. The callers shown only iterate it or test it for
		// emptiness.
		return Collections.emptyList();
	}

	private static YardBinModel getYardBinModel() {
		// The yard bin model of the thread's yard is downcast to the yard-specific model type.
		AbstractBin yardBin = ContextHelper.getThreadYard().getYrdBinModel();
		return YardBinModel.downcast(yardBin);
	}

	private static IControlFinder getControlFinder() {
		// The finder bean is fetched from the bean registry on every call rather than held in a
		// field.
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	private static final Logger LOGGER = Logger.getLogger(AgvStatusBatteryEventBusProcessor.class);
	private static final String AGV_STATUS_BATTERY_EVENT_BUS_TEST_COMPONENT = "agvStatusBatteryEventBusStatus";
}
