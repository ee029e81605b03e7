/*
 * Reports, for each battery-exchange stack, whether it is free and why not. Transfer-zone bins in
 * the thread yard's bin model whose group is "RECHARGE" are looked up first. For each one, its
 * stack records are fetched, and each record is turned into a ValueObject by getBatteryTpStatus.
 * getOccupancyData runs this chain inside a persistence transaction and copies the result into a
 * map held by the instance.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.optimization.parking.ParkingDeckerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Reports the occupancy / availability of battery exchange lanes.
 */
public class BatteryTpOccupancyManager {

	@NotNull
	public Map<String, ValueObject> getAvailableBatteryExchangeLanes() {
		// No matching transfer zones means no lookups at all and an immutable empty map.
		List<Serializable> batteryTzGkeys = getBatteryTzGkeys();
		if (batteryTzGkeys.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, ValueObject> availableBatteryLanes = Collections.emptyMap();
		// If any zone raises BizViolation, the assignment never completes, so every lane gathered
		// so far is lost and the empty map is returned; the violation is logged only at DEBUG.
		try {
			availableBatteryLanes = getBatteryExchangeLaneAvailability(batteryTzGkeys);

		} catch (BizViolation inBizViolation) {
			LOGGER.log(Level.DEBUG, inBizViolation.getMessage());
		}
		return availableBatteryLanes;
	}

	@NotNull
	protected List<Serializable> getBatteryTzGkeys() {
		// Without a thread yard or its bin model, nothing can be searched; the error is logged and
		// an empty list is returned.
		Yard yard = ContextHelper.getThreadYard();
		if (yard != null && yard.getYrdBinModel() != null) {
			YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
			return TransferZoneAssociation.findTransferZoneBinsMatchingGroup(yardBinModel, "RECHARGE");
		} else {
			LOGGER.error("Could not get yard/yardBinModel, returning emptyList without finding tzBins");
			return Collections.emptyList();
		}
	}

	/**
	 * For each battery-exchange transfer zone, determines the availability of each of its stacks.
	 * @param inBatteryTzGkeys battery tz gkeys
	 * @return a map of stack name to a value object holding availability and the reason for unavailability
	 */
	public Map<String, ValueObject> getBatteryExchangeLaneAvailability(List<Serializable> inBatteryTzGkeys) throws BizViolation {
		Map<String,ValueObject> result = new HashMap<>();
		for (Serializable tzKey : inBatteryTzGkeys) {
			List<Map<String, Object>> stackRecords = getStackRecords(tzKey);
			// A zone whose data holds no stacks entry is skipped instead of failing the whole
			// report.
			if (stackRecords==null) {
				continue;
			}
			for (Map stackRecord : stackRecords) {
				ValueObject vo = new ValueObject(ENTITY);
				String occupancyStatus = getBatteryTpStatus(stackRecord);
				// An empty reason string is the only signal of availability, so every unavailable
				// path in getBatteryTpStatus must return a non-empty message.
				boolean isAvailable = occupancyStatus.isEmpty();
				vo.setFieldValue(ControlBizMetafield.BATTERY_LANE_AVAILABLE, isAvailable);
				vo.setFieldValue(ControlBizMetafield.BATTERY_LANE_REASON,occupancyStatus);
				// Keyed by stack name, so a stack name repeated in a later zone overwrites the
				// earlier entry.
				result.put(ParkingDeckerUtils.getStackRecordName(stackRecord), vo);
			}
		}
		return result;
	}

	@Nullable
	protected List<Map<String, Object>> getStackRecords(Serializable inTzGkey) throws BizViolation {
		// Only stack data is requested; Map.get yields null when the stacksData key is absent,
		// which the caller skips.
		Map<String, Object> tzData = ParkingDeckerUtils.getTzData(inTzGkey, Arrays.asList(TransferZoneDeckerSolveContext.TzDataOption.STACKS));
		return (List<Map<String, Object>>) tzData.get(STACKS_DATA);
	}

	/**
	 * Battery Exchange Lane should be in available state. It should not have any status reasons that make it unavailable for exchange.
	 *
	 * @param inStackRecord stackRecord
	 * @return an empty string if battery exchange lane has no status reasons, otherwise the reason message
	 */
	@NotNull
	public String getBatteryTpStatus(@NotNull Map inStackRecord) {
		// Reasons are checked in a fixed order and the first match wins: occupying AGV, incoming
		// drive assignment, temporary block, men working. Example: a stack holding a known AGV
		// that is also blocked reports only the occupied message.
		String batteryTpStatus = "";
		String ahtName = ParkingDeckerUtils.getStackRecordAhtName(inStackRecord);
		if (ahtName != null) {
			Che agv = getAgvViaShortName(ahtName);
			// The AGV may be unknown for a parked record; only report occupancy for a known AGV not leaving the stack.
			if (agv != null && !existActiveWaLeavingStackForChe(agv, inStackRecord)) {
				batteryTpStatus = ControlUtils.getMessage(ControlPropertyKeys.BATTERY_LANE_OCCUPIED, new Object[]{ahtName});
				return batteryTpStatus;
			}
		}
		// The incoming assignment key is read as a Long work-assignment gkey.
		if (inStackRecord.get(INCOMING_WA_GKEY)!=null) {
			String cheName = getIncomingCheName((Long) inStackRecord.get(INCOMING_WA_GKEY));
			batteryTpStatus = ControlUtils.getMessage(ControlPropertyKeys.BATTERY_LANE_HAS_INCOMING_DRIVE_ASSIGNMENT, new Object[]{cheName});
			return batteryTpStatus;
		} else if ((Boolean) inStackRecord.get(BLOCKED)) {
			batteryTpStatus = ControlUtils.getMessage(ControlPropertyKeys.BATTERY_LANE_IS_TEMP_BLOCKED,null);
			return batteryTpStatus;
		} else if ((Boolean) inStackRecord.get(MEN_WORKING)) {
			batteryTpStatus = ControlUtils.getMessage(ControlPropertyKeys.BATTERY_LANE_HAS_MEN_WORKING, null);
			return batteryTpStatus;
		}
		return batteryTpStatus;
	}

	protected Che getAgvViaShortName(String inAhtName) {
		return Che.findCheByShortNameProxy(inAhtName);
	}

	@NotNull
	protected String getIncomingCheName(@NotNull Long inWaGkey) {
		// Falls back to an empty name when the assignment cannot be loaded or has no che, so the
		// message still builds.
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		if (wa!=null && wa.getWorkassignmentChe()!=null) {
			return wa.getWorkassignmentChe().getCheShortName();
		}
		return "";
	}

	public boolean existActiveWaLeavingStackForChe(@NotNull Che inAgv, @NotNull Map inStackRecord) {
		// Looks up the AGV's drive instructions with the parking statuses and types whose
		// assignment is active, excluding pending rejection.
		List<DriveInstruction> activeDriveInstructions = getControlFinder().findDriveInstructions(new Serializable[]{inAgv.getCheGkey()}, ParkingDeckerUtils.DRIVE_INSTRUCTION_STATUSES, ParkingDeckerUtils.DRIVE_INSTRUCTION_TYPES, WorkAssignment.ACTIVE_WA_STATUSES_EXCLUDE_PENDING_REJECTION);
		for (DriveInstruction di : activeDriveInstructions) {
			// Any drive instruction targeting a different bin means the AGV is leaving. Example:
			// an AGV in stack A with an instruction to bin B gives true, so stack A is not
			// reported as occupied by it.
			if (!di.getDiPosition().getPosBin().getAbnGkey().equals(ParkingDeckerUtils.getStackRecordKey(inStackRecord))) {
				return true;
			}
		}
		return false;
	}

	protected static IControlFinder getControlFinder() {
		// The finder bean is fetched from the context on each call rather than cached.
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	/**
	 * Obtains the batteryTpOccupancy using a PersistenceTemplate
	 * @param inUserContext the user context
	 * @return Map<String, ValueObject>
	 */
	@NotNull
	public Map<String, ValueObject> getOccupancyData(@NotNull UserContext inUserContext) {
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		// The lane lookup runs inside the template's transaction, and the result is read from the
		// callback only after invoke returns.
		CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				setResult(getAvailableBatteryExchangeLanes());
			}
		};
		persistenceTemplate.invoke(callback);
		Map<String, ValueObject> tpOccupancy = (Map<String, ValueObject>) callback.getResult();
		// The instance map is refilled from this call's results: keys absent from this call are
		// dropped. The same map instance is returned on every call.
		_occupancyData.clear();
		for (Map.Entry<String, ValueObject> entry : tpOccupancy.entrySet()) {
			_occupancyData.put(entry.getKey(), entry.getValue());
		}
		return _occupancyData;
	}

	/**
	 * Used as the entity name of each per-stack ValueObject.
	 */
	public static final String ENTITY = "BatteryTpOccupancy";
	public static final String BEAN_ID = "batteryTpOccupancyManager";

	private final Map<String, ValueObject> _occupancyData = new HashMap<>();
	private static final Logger LOGGER = Logger.getLogger(BatteryTpOccupancyManager.class);
	/**
	 * Keys into the stack record maps returned by ParkingDeckerUtils.getTzData.
	 */
	private static final String STACKS_DATA = "stacksData";
	private static final String INCOMING_WA_GKEY = "incomingDriveWAKey";
	private static final String BLOCKED = "blocked";
	private static final String MEN_WORKING = "menWorking";
}
