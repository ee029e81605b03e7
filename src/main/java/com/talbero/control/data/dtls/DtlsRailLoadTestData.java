/*
 * Builds the yard, equipment and unit fixtures for a rail-load test in which an automated straddle
 * carrier is dispatched through ECS messages. resetImpl runs initYardAndChes and then initUnits.
 * initYardAndChes prepares the rail transfer zone block RTZ1 and an RGC as put CHE. It also sets
 * up one ASTR that serves as both fetch and carry CHE, a RAIL_TRANSFER work queue tied to an
 * 8-hour shift, and the automated origin block. populateWitDefaultValues must run first, because
 * the origin block and CHE names come from it. splitWiAtRailTz points the carry key at a new
 * transfer-zone instruction, and dispatchCarryWi then creates a work assignment for whatever the
 * carry key holds.
 */
package com.talbero.control.data.dtls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

/**
 * A BasicRailLoadJobTestData extension class for test-data specific to processing of DTLS (stradCarrier) ECS messages.
 *
 */
public class DtlsRailLoadTestData extends BasicRailLoadJobTestData {

	/**
	 * Yard, CHEs and the RAIL_TRANSFER queue are built before units are initialised.
	 */
	@Override
	protected void resetImpl() throws BizViolation {
		initYardAndChes();
		initUnits();
	}

	@Override
	public void initYardAndChes() throws BizViolation {
		// All three CHE gkeys must still be null, so a second call without clearing them fails
		// here instead of overwriting keys from an earlier setup.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);

		// Remove test CHEs, if they exist
		ControlTestUtils.purgeChes(getCarryCheName(),
				getCarryCheName(),
				getCarryCheName());
		// The RTZ1 block is found next through RAIL_TZ_BLOCK_NAME, so that constant must keep the
		// same name as the transfer zone created here.
		ControlRailTestUtils.initializeTrackPlanAndTransferZone("TPL1", "RTZ1");
		StackBlock railTzBlock = StackBlock.findStackBlock(YardBinModel.getContextYardBinModel(), RAIL_TZ_BLOCK_NAME);
		DtlsControlTestUtils.setBlockAutomated(railTzBlock, true);

		// Initialize RGC
		Che rgcChe = ControlRailTestUtils.initRgcChe(PUT_CHE_NAME);
		// The RGC's gkey becomes the put CHE key; its zone below is a BlockRange on the rail
		// transfer block with bounds 1–4, 1–4 and 1–1.
		_putCheGkey = rgcChe.getCheGkey();
		ControlTestUtils.findOrCreateCheZone(rgcChe, new BlockRange(railTzBlock, 1, 4, 1, 4, 1, 1));

		// initialize ASTR
		Che astr = ControlTestUtils.initAstrChe(getCarryCheName());
		_carryCheGkey = astr.getCheGkey();
		// Fetch and carry share one ASTR gkey, matching FETCH_CHE_NAME and CARRY_CHE_NAME, which
		// are both "ASTR001".
		_fetchCheGkey = _carryCheGkey;
		PointOfWork astrPow = astr.getChePointOfWork();
		// The ASTR's point of work gets dispatch mode A4 and also owns the RailTransfer shift,
		// which starts now and lasts TimeUnit.HOURS.toMillis(8) = 28,800,000 ms.
		astrPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

		// Setting up the RAIL_TRANSFER shift.
		WorkShift railTransferShift = InventoryTestUtils.findOrCreateWorkShift("RailTransfer",
				astrPow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));

		// Initialize active queue RAIL_TRANSFER
		WorkQueue railTransferWq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), RAIL_TRANSFER_WQ);
		// The queue is made active, given order 1.0 and tied to the shift, so the work
		// instructions created on it later belong to that shift.
		railTransferWq.setActive(true);
		railTransferWq.updateWqOrder(1.0d);
		railTransferWq.updateWqFirstRelatedShift(railTransferShift);

		// getOriginBlockName is null until populateWitDefaultValues has run; with the defaults it
		// is "A".
		StackBlock astrBlock = ControlTestUtils.initStradBlock(getOriginBlockName());
		Assert.assertNotNull(astrBlock);
		astrBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
		DtlsControlTestUtils.setBlockAutomated(astrBlock, true);
		// Persists the direction and automation changes made to the origin block.
		HibernateApi.getInstance().saveOrUpdate(astrBlock);
	}

	@Override
	public void resetCheStates() throws BizViolation {
		// Only the ASTR is re-initialised here; the RGC keeps its state.
		ControlTestUtils.initAstrChe(getCarryCheName());
	}

	@Override
	public void initUnits() throws BizViolation {
		// getUfv and getCarryWi are read only after super.initUnits has run.
		super.initUnits();
		// With the defaults the ECS reference is "EXISTING_TEST0000001_REF".
		getUfv().updateEcsUnitReference(ECS_REF_ID);
		PointOfWork railPow = ControlTestUtils.findOrCreatePow("RAIL", null, null);
		railPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.RAILPREDECK);
		// Walks carry WI, then its work queue, then the first related shift, and hands ownership
		// to the RAIL pow; a null link anywhere in the chain throws NullPointerException.
		getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().updateWorkshiftOwnerPow(railPow);
		railPow.setPointofworkIsRailPow(true);
	}

	/**
	 * Splits the rails transfer AGV Work instructions
	 *
	 * @return the newly generated work instruction
	 * @throws com.talbero.framework.util.BizViolation if something bad is going on
	 */
	public WorkInstruction splitWiAtRailTz() throws BizViolation {
		// The RGC instruction is read before the carry key is replaced below.
		WorkInstruction rgcWi = getCarryWi();
		WorkQueue railTransferWq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), RAIL_TRANSFER_WQ);
		// Creates the transfer plan for the RGC instruction on RAIL_TRANSFER at the rail transfer
		// position from getTzPosition.
		WorkInstruction transferWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(rgcWi, railTransferWq, getTzPosition(), true);
		transferWi.updateWiMoveKind(rgcWi.getWiMoveKind());
		// From here on getCarryWiGkey returns the transfer instruction's key, which
		// dispatchCarryWi then uses.
		setCarryWiGkey(transferWi.getWiGkey());
		// The original RGC instruction stays and is flagged for N4 to complete the move.
		rgcWi.updateWiIsN4ToCompleteMove(true);
		return transferWi;
	}

	/**
	 * Yard position in the thread's yard at DESTINATION ("R001003.1"), sized by the unit's basic
	 * length.
	 */
	private LocPosition getTzPosition() throws BizViolation {
		return LocPosition.createYardPosition(
				ContextHelper.getThreadYard(), DESTINATION, "", getUfv().getBasicLength(), true);
	}

	/**
	 * Runs once per carry: the first assertion fails if a carry work assignment is already
	 * recorded, and the second needs a carry instruction.
	 */
	@Override
	public WorkAssignment dispatchCarryWi() throws BizViolation {
		Assert.assertNull(getCarryWaGkey());
		Assert.assertNotNull(getCarryWi());
		resetCarryChe();
		// The carry key is cast to Long, so any other Serializable type stored there throws
		// ClassCastException.
		WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(
				getCarryCheName(), new Date(), (Long)getCarryWiGkey(), getUnitId(), null, null);
		setCarryWaGkey(wa.getWorkassignmentGkey());
		return wa;
	}

	/**
	 * Origin held as stack parts and in ECI form: the parts "A","002","005","1" joined by dots
	 * after "YARD" give ORIGIN_ECI_POS, and concatenated as "A"+"002"+"005"+".1" they give ORIGIN.
	 */
	public static final String[] ORIGIN_FIXED_STACK_POS_PARTS = {"A", "002", "005", "1"};
	public static final String ORIGIN_ECI_POS = "YARD.A.002.005.1";
	/**
	 * The destination parts and ECI form name block RTZ1, while DESTINATION ("R001003.1") uses a
	 * different prefix; getTzPosition builds its position from DESTINATION.
	 */
	public static final String[] DEST_FIXED_STACK_POS_PARTS = {"RTZ1", "001", "003", "1"};
	public static final String DESTINATION_ECI_POS = "YARD.RTZ1.001.003.1";

	// Default test-data values
	public static final String UNIT_ID = "TEST0000001";
	public static final String FETCH_CHE_NAME = "ASTR001";
	public static final String CARRY_CHE_NAME = "ASTR001";
	public static final String PUT_CHE_NAME = "RGC1";
	public static final String ORIGIN = "A002005.1";
	public static final String ORIGIN_BLOCK_NAME = "A";
	public static final String RAIL_TZ_BLOCK_NAME = "RTZ1";
	public static final String DESTINATION = "R001003.1";

	public static final String RAIL_TRANSFER_WQ = "RAIL_TRANSFER";

	/**
	 * Evaluates to "EXISTING_TEST0000001_REF".
	 */
	public static final String ECS_REF_ID = "EXISTING_" + UNIT_ID + "_REF";

	/**
	 * These three fields stay null until populateWitDefaultValues or their setters fill them.
	 */
	private String _originBlock;
	private String _liftEciPos;
	private String _groundingEciPos;

	public String getOriginBlockName() {
		return _originBlock;
	}

	public void setOriginBlockName(String inOriginBlockName) {
		_originBlock = inOriginBlockName;
	}

	public String getLiftEciPos() {
		return _liftEciPos;
	}

	public void setLiftEciPos(String inLiftEciPos) {
		_liftEciPos = inLiftEciPos;
	}

	public String getGroundingEciPos() {
		return _groundingEciPos;
	}

	public void setGroundingEciPos(String inGroundingEciPos) {
		_groundingEciPos = inGroundingEciPos;
	}


	/**
	 * @return a DtlsRailLoadTestData, populated with default values
	 */
	public static DtlsRailLoadTestData getTestData() {
		// The defaults are filled in before the object is returned, so the init methods can read
		// the names they need.
		DtlsRailLoadTestData testData = new DtlsRailLoadTestData();
		testData.populateWitDefaultValues();
		return testData;
	}

	/**
	 * Fills in the default test-data values.
	 */
	@Override
	public void populateWitDefaultValues() {
		// The origin is set three ways (name, ECI string, parts), and the destination is set
		// through its name, ECS format, grounding ECI and parts, all from the constants above.
		setUnitId(UNIT_ID);
		setFetchCheName(FETCH_CHE_NAME);
		setCarryCheName(CARRY_CHE_NAME);
		setPutCheName(PUT_CHE_NAME);
		setCarryCheKind(CheKindEnum.SC);
		setOriginBlockName(ORIGIN_BLOCK_NAME);
		setOrigin(ORIGIN);
		setLiftEciPos(ORIGIN_ECI_POS);
		setOriginParts(new PositionParts(ORIGIN_FIXED_STACK_POS_PARTS));
		setDestination(DESTINATION);
		setDestinationPositionEcsFormat(DESTINATION_ECI_POS);
		setGroundingEciPos(DESTINATION_ECI_POS);
		setDestinationParts(new PositionParts(DEST_FIXED_STACK_POS_PARTS));
		// Train and railcar identifiers for the rail visit, with the railcar at sequence 1 and
		// position "A-1".
		setTrainCvId("AGVTROUT01");
		setRailcarCvId("RAILOUT01");
		setRailcarSequence(1L);
		setRailcarPos("A-1");
	}
}
