package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test data for the move of a single container.
 */
public abstract class BaseSingleCntrMoveTestData extends BaseCntrMoveTestData {

	protected LocPosition getQcPortalTrolleyPosition() {
		// Resolved as a 20-foot basic length in the yard named by getYardLocId.
		return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, getYardLocId(), getLocSlotQcPortalTrolley(), null, EquipBasicLengthEnum.BASIC20);
	}

	protected LocPosition getAgvPosition() {
		return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, getYardLocId(), getLocSlotItv(), null, EquipBasicLengthEnum.BASIC20);
	}

	public void updateDoorDirections(DoorDirectionEnum inCurDir, DoorDirectionEnum inPlannedDir) {
		getUfv().updateCurrentDoorDir(inCurDir);
		// The planned door direction goes to the carry WI only when one is found. The unit's
		// current direction is always updated.
		if (getCarryWi() != null) {
			getCarryWi().updateWiDoorDirection(inPlannedDir);

		}
	}


	/**
	 * Intentionally empty here.
	 */
	@Override
	public void initUnits(Serializable inFetchCheGkey, Serializable inCarryCheGkey, Serializable inPutCheGkey) throws BizViolation {

	}

	/**
	 * QC portal trolley position in ECS format; null unless a subclass supplies one.
	 *
	 * @see #getPosOnItvEcsFormat(boolean)
	 */
	protected String getQcPortalTrolleyPositionEcsFormat() {
		return null;
	}

	/**
	 * Yard slot of the QC portal trolley; null unless a subclass supplies one.
	 */
	protected String getLocSlotQcPortalTrolley() {
		return null;
	}

	@NotNull
	public WorkInstruction getCarryWi() {
		return WorkInstruction.hydrate(getCarryWiGkey());
	}

	@Override
	public WorkAssignment getCarryWaFromWi() {
		// An ITV WA linked to the WI always wins. The WI's CHE WA is used only when fetch, carry
		// and put CHE gkeys all match; otherwise there is no carry WA from the WI.
		WorkInstruction wi = getCarryWi();
		// Return the itv-based wa if one has been linked to the wi
		if (wi.getWiItvWorkAssignment() != null)
			return wi.getWiItvWorkAssignment();
		// Only a single CHE doing fetch, carry and put works the WI through its CHE WA
		// where carry == put == fetch
		if (!ObjectUtils.equals(_fetchCheGkey, _carryCheGkey) || !ObjectUtils.equals(_carryCheGkey, _putCheGkey))
			return null;
		else
			return wi.getWiCheWorkAssignment();
	}

	public Serializable getCarryWiGkey() {
		return _carryWiGkey;
	}

	public void setCarryWiGkey(@NotNull Long inCarryWiGkey) {
		_carryWiGkey = inCarryWiGkey;
	}


	/**
	 * Switches this test data to a different WI and to the unit of that WI.
	 */
	public void switchToADiffWiAndUnit(@NotNull WorkInstruction inWi) {
		Long newWiGkey = inWi.getWiGkey();
		// The new WI must differ from the current carry WI, and its unit visit must differ from
		// the current one.
		Assert.assertFalse(newWiGkey.equals(getCarryWiGkey()));
		setCarryWiGkey(newWiGkey);

		UnitFacilityVisit ufv = inWi.getWiUfv();
		Assert.assertFalse(ufv.getUfvGkey().equals(getUfvGkey()));
		setUfvGkey(ufv.getUfvGkey());

		// The UYV is the one for the thread's yard, so the unit must have a visit in that yard.
		setUyvGkey(ufv.getUyvForYard(ContextHelper.getThreadYard()).getUyvGkey());

		setUnitId(ufv.getPrimaryEqId());

		// Goods plus container weight in kg is rounded to the nearest whole kg, so 12345.6 becomes
		// 12346.
		setContainerMeasuredWeight((int) Math.round(ufv.getUfvUnit().getUnitGoodsAndCtrWtKg().doubleValue()));
	}

	public Serializable getUfvGkey() {
		return _ufvGkey;
	}

	public void setUfvGkey(Serializable inUfvGkey) {
		_ufvGkey = inUfvGkey;
	}

	public Serializable getUyvGkey() {
		return _uyvGkey;
	}

	public void setUyvGkey(Serializable inUyvGkey) {
		_uyvGkey = inUyvGkey;
	}

	@NotNull
	public UnitFacilityVisit getUfv() {
		return UnitFacilityVisit.hydrate(_ufvGkey);
	}

	@NotNull
	public UnitYardVisit getUyv() {
		return UnitYardVisit.hydrate(_uyvGkey);
	}

	public int getUnitNominalLength(@NotNull UnitFacilityVisit inUfvGkey) {
		return ControlTestUtils.getUnitNominalLength(inUfvGkey);
	}

	protected static final Logger LOGGER = Logger.getLogger(BaseSingleCntrMoveTestData.class);
	/**
	 * Four dot-separated parts follow the "YARD" prefix.
	 */
	public static final String ECI_YARD_POS_FORMAT = "YARD.%s.%s.%s.%s";
	public static String _defaultUnitId;

	static {
		// INFO level keeps the state logging of the assert helpers visible.
		LOGGER.setLevel(Level.INFO);
	}

	protected Serializable _fetchCheGkey;
	protected Serializable _putCheGkey;
	protected Serializable _ufvGkey;
	protected Serializable _uyvGkey;
	protected Serializable _originBlockGkey;
	protected Serializable _destinationBlockGkey;
	protected Serializable _originTzBlockGkey;
	protected Serializable _destinationTzBlockGkey;
	private String _fetchCheName;
	private String _putCheName;
	private String _unitId;
	private String _unitEquipTypeId = null;
	private String _origin;
	private PositionParts _originParts;
	private String _destination;
	private PositionParts _destinationParts;
	private String _ecsPosOrigin;
	private String _ecsPosDestination;
	private String _locSlotItv;
	private String _posOnItvEcsFormat;
	private int _containerLength;
	/**
	 * Default measured weight in kg until a unit switch or a setter replaces it.
	 */
	private int _containerWeight = 5000;
	protected Serializable _carryWiGkey;
	private final AscTasks _ascTasks = new AscTasks();
	private final AgvTasks _agvTasks = new AgvTasks();
	private final QcTasks _qcTasks = new QcTasks();

	public String getLocSlotItv() {
		return _locSlotItv;
	}

	public String getPosOnItvEcsFormat() {
		return getPosOnItvEcsFormat(false);
	}

	/**
	 * @param inWantEciPositionFormat - sometimes we want ECI-Format position; test class just keeps "AGV".
	 */
	public String getPosOnItvEcsFormat(boolean inWantEciPositionFormat) {
		// Only the ECI form rewrites the position, and every "AGV." becomes "AHT.", so "AGV.x"
		// comes back as "AHT.x". A null position stays null either way.
		if (inWantEciPositionFormat && _posOnItvEcsFormat != null)
			return _posOnItvEcsFormat.replace("AGV.", "AHT.");
		return _posOnItvEcsFormat;
	}

	public void setLocSlotItv(String inLocSlotItv) {
		_locSlotItv = inLocSlotItv;
	}

	public void setPosOnItvEcsFormat(String inPosOnItvEcsFormat) {
		_posOnItvEcsFormat = inPosOnItvEcsFormat;
	}

	@NotNull
	public Che getFetchChe() {
		return (Che) HibernateApi.getInstance().load(Che.class, _fetchCheGkey);
	}

	@NotNull
	public Che getPutChe() {
		return (Che) HibernateApi.getInstance().load(Che.class, _putCheGkey);
	}

	public Serializable getFetchCheGkey() {
		return _fetchCheGkey;
	}

	public Serializable getPutCheGkey() {
		return _putCheGkey;
	}

	@Override
	public String getUnitId() {
		return _unitId;
	}

	public void setUnitId(String inUnitId) {
		_unitId = inUnitId;
	}

	public String getUnitEquipTypeId() {
		return _unitEquipTypeId;
	}

	public void setUnitEquipTypeId(String inUnitEquipTypeId) {
		_unitEquipTypeId = inUnitEquipTypeId;
	}

	public String getFetchCheName() {
		return _fetchCheName;
	}

	public void setFetchCheName(String inFetchCheName) {
		_fetchCheName = inFetchCheName;
	}

	public String getPutCheName() {
		return _putCheName;
	}

	public void setPutCheName(String inPutCheName) {
		_putCheName = inPutCheName;
	}

	public String getOrigin() {
		return _origin;
	}

	public void setOrigin(String inOrigin) {
		_origin = inOrigin;
	}

	public String getOriginPart(int inIndex) {
		// This check only runs with Java assertions enabled. Otherwise a missing parts object
		// shows up as a NullPointerException.
		assert _originParts != null : "origin parts not set";
		return _originParts.getPart(inIndex);
	}

	public PositionParts getOriginParts() {
		return _originParts;
	}

	public void setOriginParts(@NotNull PositionParts inParts) {
		// Keeps the origin string in step with its parts.
		_originParts = inParts;
		setOrigin(inParts.format());
	}

	public String getDestination() {
		return _destination;
	}

	public void setDestination(String inDestination) {
		_destination = inDestination;
	}

	public String getDestinationPart(int inIdx) {
		assert _destinationParts != null : "destination parts not set";
		return _destinationParts.getPart(inIdx);
	}

	public void setDestinationParts(@NotNull PositionParts inParts) {
		// Keeps the destination string in step with its parts.
		_destinationParts = inParts;
		setDestination(inParts.format());
	}

	@Nullable
	public PositionParts getDestinationParts() {
		return _destinationParts;
	}

	/**
	 * Handles the ASC moving to and lifting the container at the origin, then checks the WI reached the expected move stage.
	 */
	public void completeAscLiftContainer(WiMoveStageEnum inExpectedMoveStage) throws BizViolation {
		EciPosition origin = getEciPositionFor(String.format("%s.%s", EciPosType.ASCSPREADER, getFetchCheName()));

		WorkAssignment wa = WorkAssignment.hydrate(getCarryWaGkey());
		try {
			// A BizViolation in either step fails the test with its message instead of
			// propagating.
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
		}
		catch (BizViolation inBizViolation) {
			Assert.fail("ASC starting the move to lift container failed" + inBizViolation.getMessage());
		}

		try {
			_ascTasks.processAscContainerLifted(wa, origin, new Date());
		}
		catch (BizViolation inBizViolation) {
			Assert.fail("ASC container lift failed" + inBizViolation.getMessage());
		}

		// The expected stage is whatever the caller passes in; the message text is fixed.
		Assert.assertEquals("WI move stage must be Carry Underway", inExpectedMoveStage, getCarryWi().getWiMoveStage());
	}

	public String getOriginPositionEcsFormat() {
		return _ecsPosOrigin;
	}

	public void setOriginPositionEcsFormat(String inEcsPosOrigin) {
		_ecsPosOrigin = inEcsPosOrigin;
	}

	public String getDestinationPositionEcsFormat() {
		return _ecsPosDestination;
	}

	public void setDestinationPositionEcsFormat(String inEcsPosDestination) {
		_ecsPosDestination = inEcsPosDestination;
	}

	public String getOriginTzName() {
		return null;
	}

	public String getDestinationTzName() {
		return null;
	}

	public String getItvPositionAtOriginTzEcsFormat() {
		return null;
	}

	public String getAscPositionAtOriginTzEcsFormat() {
		return null;
	}

	public String getItvPositionAtDestTzEcsFormat() {
		return null;
	}

	public String getAscPosAtDestinationTzEcsFormat() {
		return null;
	}

	public void setFetchCheGkey(Serializable inFetchCheGkey) {
		_fetchCheGkey = inFetchCheGkey;
	}

	public void setPutCheGkey(Serializable inPutCheGkey) {
		_putCheGkey = inPutCheGkey;
	}

	public int getContainerLength() {
		return _containerLength;
	}

	public void setContainerLength(int inContainerLength) {
		_containerLength = inContainerLength;
	}

	public void setContainerMeasuredWeight(int inContainerMeasuredWeight) {
		_containerWeight = inContainerMeasuredWeight;
	}

	public int getContainerMeasuredWeightKg() {
		return _containerWeight;
	}

	public String getOriginTzPosition() {
		return "";
	}

	public String getDestinationTzPosition() {
		return "";
	}

	public Serializable getOriginBlockGkey() {
		return _originBlockGkey;
	}

	public Serializable getOriginTzBlockGkey() {
		return _originTzBlockGkey;
	}

	public StackBlock getOriginWsTzBlock() {
		// The gkey must be set before the block is loaded.
		org.junit.Assert.assertNotNull("Tz block gkey is not set", _originTzBlockGkey);
		return StackBlock.hydrate(_originTzBlockGkey);
	}

	public Serializable getDestinationTzBlockGkey() {
		return _destinationTzBlockGkey;
	}

	public StackBlock getDestinationWsTzBlock() {
		org.junit.Assert.assertNotNull("Tz block gkey is not set", _destinationTzBlockGkey);
		return StackBlock.hydrate(_destinationTzBlockGkey);
	}

	public Serializable getDestinationBlockGkey() {
		return _destinationBlockGkey;
	}

	public static String getDefaultUnitId() {
		// A null or blank default falls back to "TEST0000001". This value is static, so it is
		// shared by all instances until reset.
		return StringUtils.isNotBlank(_defaultUnitId) ? _defaultUnitId : "TEST0000001";
	}

	public static void setDefaultUnitId(String inUnitId) {
		_defaultUnitId = inUnitId;
	}

	public static void resetDefaultUnitId() {
		// Resetting to an empty string makes the getter fall back to "TEST0000001".
		_defaultUnitId = "";
	}

	public WorkAssignment dispatchCarryWi() throws BizViolation {
		// Dispatching requires that no carry WA has been recorded yet. The carry CHE is reset
		// before the WA is found or created.
		Assert.assertNull(getCarryWaGkey());
		Assert.assertNotNull(getCarryWi());
		resetCarryChe();
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(getCarryChe(), getCarryWi());
		Assert.assertNotNull(wa);
		// Record the WA so that later lookups and state checks start from it.
		_carryWaGkey = wa.getWorkassignmentGkey();
		return wa;
	}

	/**
	 * Like {@link #dispatchCarryWi()} but dispatches the given replacement WI, which becomes the carry WI.
	 *
	 * @return A WA that is linked to the given WI.
	 */
	@NotNull
	public WorkAssignment dispatchReplacementCarryWi(@NotNull WorkInstruction inReplacementWi) throws BizViolation {
		// Unlike dispatchCarryWi there is no check for an existing carry WA. Both the carry WI and
		// the carry WA are overwritten.
		_carryWiGkey = inReplacementWi.getWiGkey();
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(getCarryChe(), inReplacementWi);
		Assert.assertNotNull(wa);
		_carryWaGkey = wa.getWorkassignmentGkey();
		return wa;
	}

	public WorkAssignment dispatchQcMove() throws BizViolation {
		// This base data always fails here, so only subclasses that support QC moves can dispatch
		// one.
		Assert.fail("operation is not supported by this type of test data");
		return null;
	}

	/**
	 * Dispatches a carry WA for an unordered move.
	 * This is equivalent to {@link #dispatchCarryWi()} but for an unordered move.
	 */
	@NotNull
	public WorkAssignment dispatchForUnorderedMove() throws BizViolation {
		Assert.assertNull(getCarryWaGkey());
		// The carry CHE is made idle and its last known position reset before the unordered-move
		// WA is created.
		getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		ControlTestUtils.resetCheLastKnownLocPos(getCarryChe());
		WorkAssignment wa = ControlTestUtils.createWorkAssignmentForUnorderedMove(getCarryChe());
		Assert.assertNotNull(wa);
		_carryWaGkey = wa.getWorkassignmentGkey();
		return wa;
	}

	/**
	 * Similar to {@link #dispatchForUnorderedMove()} except that this neither checks for an existing carry WA nor resets
	 * the carry CHE.
	 */
	@NotNull
	public WorkAssignment dispatchForUnorderedLadenMove() throws BizViolation {
		WorkAssignment wa = ControlTestUtils.createWorkAssignmentForUnorderedMove(getCarryChe());
		Assert.assertNotNull(wa);
		_carryWaGkey = wa.getWorkassignmentGkey();
		return wa;
	}

	@NotNull
	public WorkAssignment dispatchCarryWiTo(Che inTargetChe) throws BizViolation {
		// The target must not be the same CHE object as the carry CHE. The new WA is not recorded
		// as the carry WA.
		Assert.assertFalse(inTargetChe == getCarryChe());
		Assert.assertNotNull(getCarryWi());

		inTargetChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(inTargetChe, getCarryWi());
		Assert.assertNotNull(wa);
		// Flush so that the new WA is written before the caller continues.
		HibernateApi.getInstance().flush();
		return wa;
	}

	/**
	 * Finds the next WI of the UYV, dispatches a transfer-out WA for it to the fetch CHE and processes the ASC
	 * moving to lift the container.
	 */
	@NotNull
	public WorkInstruction getMoveTo1stTz() throws BizViolation {
		WorkInstruction wiTo1stTz = getUyv().getNextWorkInstruction();
		Assert.assertNotNull(wiTo1stTz);
		Assert.assertNotNull(wiTo1stTz.getWiToPosition());
		// The next WI of the unit must end at a TP.
		ControlTestUtils.assertPosIsTp(wiTo1stTz.getWiToPosition());

		// The fetch CHE is made idle before its transfer-out WA is found or created.
		getFetchChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		WorkAssignment waTo1stTz = ControlTestUtils.findOrCreateWorkAssignment(getFetchChe(), wiTo1stTz, WaMovePurposeEnum.TRANSFER_OUT);
		Assert.assertNotNull(waTo1stTz);
		_ascTasks.processAscMovingToLiftContainer(waTo1stTz, new java.util.Date());

		return wiTo1stTz;
	}

	public WorkInstruction performMoveTo1stTz() throws BizViolation {
		WorkInstruction wiTo1stTz = getMoveTo1stTz();
		Date date = Calendar.getInstance().getTime();

		// This relies on getMoveTo1stTz having linked a CHE WA to the WI.
		WorkAssignment workAssignment = wiTo1stTz.getWiCheWorkAssignment();
		// Lift, arrival at the TZ and landing all share one timestamp, and the lift and landing
		// pass no positions.
		_ascTasks.processAscContainerLifted(workAssignment, null, null, date);
		_ascTasks.processAscAtTzLaden(workAssignment, date);
		processAscContainerLanded(workAssignment, date);

		return wiTo1stTz;
	}

	/**
	 * Simulate a lift from the TZ. Assumes that a WA has been dispatched by some mechanism and that an AGV is en route.
	 * The process should cycle through a full move through the TZ to the destination Yard Block. The Yard Block is derived
	 * from the final WI.
	 */
	public void performMoveFromTz() throws BizViolation {
		// lift the container from the AGV at the TZ
		WorkAssignment waFromTzToYardBlock = ascLiftContainerFromAgv();

		// Now process the putting ASC to the destination block from the spec
		EciPosition destBlockPos = getEciPositionFor(getDestinationPositionEcsFormat());
		// Landing uses the destination position from the test data, and completion follows with
		// its own current time.
		_ascTasks.processAscContainerLanded(waFromTzToYardBlock, destBlockPos, ArgoUtils.timeNow());

		// And the order is complete.
		_ascTasks.processAscOrderCompleted(waFromTzToYardBlock, ArgoUtils.timeNow());
	}

	/**
	 * First process an ASC that moves to the lift position and when it arrives moves to pick up the container from
	 * the AGV.
	 *
	 * @return the ASC WA from the TZ to the yard block
	 */
	public WorkAssignment ascLiftContainerFromAgv() throws BizViolation {
		// The steps run in order: moving to lift, at the TZ unladen, then lifted. The lift uses no
		// positions.
		WorkAssignment waFromTzToYardBlock = processAscMovingToLiftContainer();

		Date date = Calendar.getInstance().getTime();
		_ascTasks.processAscAtTzUnladen(waFromTzToYardBlock, date);

		_ascTasks.processAscContainerLifted(waFromTzToYardBlock, null, null, date);
		return waFromTzToYardBlock;
	}

	public WorkAssignment processAscMovingToLiftContainer() throws BizViolation {
		// The put WI is the first next WI of the carry WI that is not carry or put complete.
		WorkInstruction putWi = findNextActiveWi(getCarryWi());
		Assert.assertNotNull(putWi);
		// The put CHE gets a transfer-in WA for that WI.
		WorkAssignment waFromTzToYardBlock = ControlTestUtils.findOrCreateWorkAssignment(getPutChe(), putWi, WaMovePurposeEnum.TRANSFER_IN);
		Assert.assertNotNull(waFromTzToYardBlock);
		processAscMovingToLiftContainer(waFromTzToYardBlock);
		return waFromTzToYardBlock;
	}

	public void processAscMovingToLiftContainer(@NotNull WorkAssignment inAscWa) throws BizViolation {
		_ascTasks.processAscMovingToLiftContainer(inAscWa, new Date());
	}

	public WorkInstruction findNextActiveWi(WorkInstruction inWi) {
		WorkInstruction nextWi = null;
		// Next WIs are scanned in list order. The result is null when the list is empty or every
		// WI is complete.
		List<WorkInstruction> wis = inWi.getNextWorkInstructions();
		for (WorkInstruction wi : wis) {
			if (! wi.isCarryOrPutComplete()) {
				nextWi = wi;
				break;
			}
		}
		return nextWi;
	}


	/**
	 * Lands the container and completes the ASC order.
	 *
	 * @param inWorkAssignment the ASC WA
	 * @param inDate the as-of date
	 * @return the completed WA
	 */
	public WorkAssignment processAscContainerLanded(WorkAssignment inWorkAssignment, Date inDate) throws BizViolation {
		// Landing passes no position, and the order is completed with the same date right after.
		_ascTasks.processAscContainerLanded(inWorkAssignment, null, inDate);
		_ascTasks.processAscOrderCompleted(inWorkAssignment, inDate);
		return inWorkAssignment;
	}

	public WorkInstruction replanCarryWiTo(String inNewPos) throws BizViolation {
		return replanCarryWi(getCarryWi(), inNewPos);
	}

	@Override
	public void qcLiftContainerOffAgv(WorkAssignment inQcWa) throws BizViolation {
		 // This is a single lift from the position on the ITV to the QC portal trolley position,
		 // and the trolley position is null unless a subclass supplies it.
		 _qcTasks.processQcKnownCntrHandled(inQcWa, getUnitId(), null, getEciPositionFor(getPosOnItvEcsFormat()), getEciPositionFor(getQcPortalTrolleyPositionEcsFormat()), EciCraneLiftMode.SINGLE, null, new Date());
	}

	@Override
	public void assertCarryWaCheStates(WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inExpectedCheJobStepState) {
		WorkAssignment carryWa = WorkAssignment.hydrate(_carryWaGkey);
		Che carryChe = getCarryChe();
		Assert.assertNotNull(carryWa);
		Assert.assertEquals("Failed for " + carryWa, inExpectedWaStatus, carryWa.getWorkassignmentStatusEnum());
		Assert.assertEquals("Failed for " + carryChe, inExpectedCheJobStepState, carryChe.getCheJobStepStateEnum());
	}

	/**
	 * Assert the states of the Carry WA, WI and CHE - but not the WI SuspendState.
	 */
	@Override
	public void assertCarryWaWiCheStates(WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage, CheJobStepStateEnum inExpectedCheJobStepState) {
		assertCarryWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, null, inExpectedCheJobStepState);
	}

	@Override
	public void assertCarryWaWiCheStates(WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage, @Nullable WiSuspendStateEnum inExpectedWiSuspendStateEnum, CheJobStepStateEnum inExpectedCheJobStepState) {
		// Resolve the current carry WA first, because this may move the stored gkey to a newer WA
		// before anything is checked.
		Serializable curCarryWaGkey = getCurrentCarryWaGkey();
		WorkAssignment curCarryWa = WorkAssignment.hydrate(curCarryWaGkey);
		LOGGER.info("Carry WI " + getCarryWi().getPrimaryEqId() + ", move stage " + getCarryWi().getWiMoveStage().getName()
				+ ", suspend state " + getCarryWi().getWiSuspendState().getName());
		LOGGER.info("Carry CHE " + getCarryChe().getCheShortName() + ", job step state " + getCarryChe().getCheJobStepStateEnum().getName());
		Assert.assertNotNull(curCarryWa);
		Assert.assertEquals("Failed for " + curCarryWa, inExpectedWaStatus, curCarryWa.getWorkassignmentStatusEnum());

		// A null expected move stage skips that check.
		if (inExpectedWiMoveStage != null)
			Assert.assertEquals("Failed for " + getCarryWi(), inExpectedWiMoveStage, getCarryWi().getWiMoveStage());

		Assert.assertEquals("Failed for " + getCarryChe(), inExpectedCheJobStepState, getCarryChe().getCheJobStepStateEnum());

		// A null expected suspend state skips that check, which is how the three-state overload
		// works.
		if (inExpectedWiSuspendStateEnum != null)
			Assert.assertEquals("Failed for " + getCarryWi(), inExpectedWiSuspendStateEnum, getCarryWi().getWiSuspendState());
	}

	/**
	 * @param inExpectedDiStatus - pass as null to skip the drive instruction check
	 */
	public void assertCarryWaWiDiCheStates(WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage, DriveInstructionStatusEnum inExpectedDiStatus, CheJobStepStateEnum inExpectedCheJobStepState) {
		Serializable curCarryWaGkey = getCurrentCarryWaGkey();
		WorkAssignment curCarryWa = WorkAssignment.hydrate(curCarryWaGkey);
		// This runs the state checks on the current carry WA, which may replace the stored gkey.
		// The drive instruction is then looked up for that same WA.
		assertCarryWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, inExpectedCheJobStepState);

		Assert.assertNotNull(curCarryWa);
		DriveInstruction di = DriveInstruction.findBy(curCarryWa);
		if (inExpectedDiStatus != null) {
			Assert.assertNotNull("Expecting to find a drive instruction linked to the WA", di);
			Assert.assertEquals("Expecting the drive instruction status to be ", inExpectedDiStatus, di.getDiStatus());
		}
	}

	/**
	 * Returns the gkey of the carry WA, switching to the WA linked to the carry WI when that one is newer.
	 */
	@NotNull
	private Serializable getCurrentCarryWaGkey() {
		// Get the WA linked to the Carry WI *if* it's a greater GKEY than the one we already have; otherwise stay on the existing one
		Serializable prevWaGkey = _carryWaGkey;
		WorkAssignment prevWa = WorkAssignment.hydrate(prevWaGkey);

		WorkAssignment curCarryWa = getCarryWaFromWi();
		// With no WA reachable from the WI, keep whatever gkey is stored, even if it is null.
		if (curCarryWa == null)
			return _carryWaGkey;

		Long curCarryWaGkey = curCarryWa.getWorkassignmentGkey();
		if (!curCarryWaGkey.equals(_carryWaGkey)) { // there's a different WA linked to the WI we're looking at
			// Switch to the WA linked to the carry WI only when its gkey is greater than the
			// stored one. With a stored 100, a WI pointing at 105 moves us to 105 and remembers
			// it, while one pointing at 98 keeps us on 100. The cast requires the stored gkey to
			// be a Long.
			if (_carryWaGkey != null && curCarryWaGkey <= (Long) _carryWaGkey) { // the wa gkey linked to the WI is older than the one we have
				LOGGER.info("staying on " + prevWa.describeWa() + " even though the WI points at " + curCarryWa.describeWa() + " because the latter has an earlier gkey");
				curCarryWa = prevWa;
			} else // carry WA gkey linked to WI is newer than what we have, so use it & remember it
				_carryWaGkey = curCarryWaGkey;
		}
		LOGGER.info("Carry WA " + curCarryWa.getPrimaryKey() + ", status " + curCarryWa.getWorkassignmentStatusEnum().getName()
				+ (!_carryWaGkey.equals(prevWaGkey) && prevWaGkey != null
					? " (this replaced prev. " + prevWa.getWorkassignmentStatusEnum() + " WA " + prevWaGkey + ")"
					: ""));
		return curCarryWa.getWorkassignmentGkey();
	}

	public void assertTransferWiEcStateFetch(WiEcStateEnum inExpectedEcStateEnum) {
		WorkInstruction transferWi = getCarryWi().getNextWorkInstruction();
		Assert.assertNotNull(transferWi);
		LOGGER.info("Transfer WI " + transferWi.getPrimaryEqId() + " EcStateFetch " + transferWi.getWiEcStateFetch().getName());
		Assert.assertEquals("Failed for " + transferWi, inExpectedEcStateEnum, transferWi.getWiEcStateFetch());
	}

	/**
	 * Notify ECS that the AGV/AHT Work Assignment arrives at the ASC lift location.
	 *
	 * @param inAgvWorkAssignment AGV tracking the container
	 */
	public void arriveAgvAtAscToLoad(WorkAssignment inAgvWorkAssignment) throws BizViolation {
		arriveAgvAtAscToLoad(inAgvWorkAssignment, null);
	}

	/**
	 * Notify ECS that the AGV/AHT Work Assignment arrives at the ASC lift location.
	 *
	 * @param inAgvWorkAssignment AGV tracking the container
	 * @param inEciPosition position in ECI format; may be null
	 */
	public void arriveAgvAtAscToLoad(WorkAssignment inAgvWorkAssignment, EciPosition inEciPosition) throws BizViolation  {
		Assert.assertNotNull(inAgvWorkAssignment);
		// The order is travel to the ASC, exit the origin, then arrive at the ASC. The arrival
		// position may be null.
		processAhtTravelToAscToLoad(inAgvWorkAssignment);
		_agvTasks.processAhtExitedOrigin(inAgvWorkAssignment, new Date());
		_agvTasks.processAhtAtAscToLoad(inAgvWorkAssignment, inEciPosition, new Date());
	}

	public void processAhtTravelToAscToLoad(@NotNull WorkAssignment inWa) throws BizViolation  {
		_agvTasks.processAhtTravelToAscToLoad(inWa, new Date());
	}

	public WorkInstruction completeAscLoadContainerOnAgv(WorkAssignment inAgvWorkAssignment) throws BizViolation {
		// this step moves the ASC from the TP to the first TZ
		WorkInstruction ascWi = performMoveTo1stTz();

		// chain the notifications to complete the ASC leg
		HibernateApi.getInstance().flush();
		completeAgvLoadedAtAsc(inAgvWorkAssignment);

		return ascWi;
	}

	//----------------------------------------
	// TEAMS positions: the same ECS-format strings as the positions above.

	/** TEAMS form of {@link #getOriginPositionEcsFormat()}. */
	public String getTeamsPosOrigin() {
		return getOriginPositionEcsFormat();
	}

	/** Sets the TEAMS form, held as {@link #setOriginPositionEcsFormat(String)}. */
	public void setTeamsPosOrigin(String inTeamsPosOrigin) {
		setOriginPositionEcsFormat(inTeamsPosOrigin);
	}

	/** TEAMS form of {@link #getDestinationPositionEcsFormat()}. */
	public String getTeamsPosDestination() {
		return getDestinationPositionEcsFormat();
	}

	/** Sets the TEAMS form, held as {@link #setDestinationPositionEcsFormat(String)}. */
	public void setTeamsPosDestination(String inTeamsPosDestination) {
		setDestinationPositionEcsFormat(inTeamsPosDestination);
	}

	/** TEAMS form of {@link #getPosOnItvEcsFormat()}. */
	public String getTeamsPosAgv() {
		return getPosOnItvEcsFormat();
	}

	/** Sets the TEAMS form, held as {@link #setPosOnItvEcsFormat(String)}. */
	public void setTeamsPosAgv(String inTeamsPosAgv) {
		setPosOnItvEcsFormat(inTeamsPosAgv);
	}

	/** TEAMS form of {@link #getItvPositionAtOriginTzEcsFormat()}. */
	public String getTeamsPosOriginTz() {
		return getItvPositionAtOriginTzEcsFormat();
	}

	/** TEAMS form of {@link #getAscPositionAtOriginTzEcsFormat()}. */
	public String getTeamsAscPosOriginTz() {
		return getAscPositionAtOriginTzEcsFormat();
	}

	/** TEAMS form of {@link #getItvPositionAtDestTzEcsFormat()}. */
	public String getTeamsPosDestinationTz() {
		return getItvPositionAtDestTzEcsFormat();
	}

	/** TEAMS form of {@link #getAscPosAtDestinationTzEcsFormat()}. */
	public String getTeamsAscPosDestinationTz() {
		return getAscPosAtDestinationTzEcsFormat();
	}
}
