package com.talbero.control.data.dtls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Twin vessel discharge test data: QC102 fetches two units, and one AUTOSTRAD carries and puts
 * both into block "A".
 */
public class DtlsTwinVesselDischargeTestData extends BasicVesselTwinDschJobTestData {

	/**
	 * Known unit 1 ID to be discharged.
	 */
	public static final String UNIT_1_ID = "TEST0000011";

	/**
	 * Known unit 2 ID to be discharged.
	 */
	public static final String UNIT_2_ID = "TEST0000012";

	/**
	 * Known QC used for twin discharging
	 */
	public static final String FETCH_CHE_NAME = "QC102";
	public static final String CARRY_CHE_NAME = "ASTR001";
	public static final String PUT_CHE_NAME = "ASTR001";

	/**
	 * Known CVID used for twin discharging
	 */
	public static final String CV_ID = "C11";

	public static final String LOC_SLOT_QC_TZ = "QC102T";

	/**
	 * Orign 1: Known unit 1 origin.
	 */
	private static final String BAY1 = "01";
	private static final String BAY2 = "03";
	private static final String ROW = "01";
	private static final String TIER = "82";
	/**
	 * "01" + "01" + "82" gives "010182"; ORIGIN_2 differs only in bay and gives "030182".
	 */
	public static final String ORIGIN_1 = BAY1 + ROW + TIER;

	/**
	 * Orign 2 : Known unit 2 origin.
	 */
	public static final String ORIGIN_2 = BAY2 + ROW + TIER;

	/**
	 * QC main trolley positions in ECS dotted format.
	 */
	public static final String QC_MAIN_TROLLEY_ECI_POS_1 = "QCSPREADER." + FETCH_CHE_NAME + ".M.C.L";
	/**
	 * Evaluates to "QCSPREADER.QC102.M.C.L"; the second position ends in "H" instead of "L".
	 */
	public static final String QC_MAIN_TROLLEY_ECI_POS_2 = "QCSPREADER." + FETCH_CHE_NAME + ".M.C.H";


	// -----------------------------------------------------
	// Event before databaseState is initially set for a JUnit run
	// -----------------------------------------------------
	@Override
	public void initYardAndChes() throws BizViolation {

		// Create the APRN, EQPC and FDEC logical blocks
		YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
		// Find-or-create keeps repeated runs from adding duplicate logical blocks.
		YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
		YardTestUtils.findOrCreateLogicalBlock("FDEC", YardBlockPurposeEnum.FDEC);

		// Make sure the gkeys are null before populating them.
		Assert.assertNull(_fetchChe1Gkey);
		// Must run once per instance: every CHE gkey must still be null.
		Assert.assertNull(_fetchChe2Gkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putChe1Gkey);
		Assert.assertNull(_putChe1Gkey);

		// Remove the CHEs if they exist
		ControlTestUtils.purgeChes(		getCarryCheName(),
										getCarryCheName(),
										getCarryCheName());

		// ------------------------------------------------------
		// Init AUTOSTRAD
		// ------------------------------------------------------
		// Initialize the AUTOSTRAD CHE
		_carryCheGkey = ControlTestUtils.initAstrChe(getCarryCheName()).getCheGkey();
		// The AUTOSTRAD's gkey serves as both carry and first put CHE.
		_putChe1Gkey = _carryCheGkey;

		// Initialize the semi AUTOSTRAD block dest
		StackBlock astrBlock = ControlTestUtils.initStradBlock(getDestBlockName());
		Assert.assertNotNull(astrBlock);
		// The direction and automated flag are changed in memory; the saveOrUpdate below persists
		// them.
		astrBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
		DtlsControlTestUtils.setBlockAutomated(astrBlock, true);
		// Without this save, the direction and automation changes on the block are not stored.
		HibernateApi.getInstance().saveOrUpdate(astrBlock);

		// ------------------------------------------------------
		// Init QC used for fetch
		// ------------------------------------------------------
		Che qcChe = ControlTestUtils.initQcChe(	getFetchChe1Name(),
												getLocSlotQcTz(),
												TlsControlTestUtils.getQcTzBlockFieldChanges(),
												true);

		// Both fetches use the same QC, so both fetch gkeys are the same.
		_fetchChe1Gkey = qcChe.getCheGkey();
		_fetchChe2Gkey = _fetchChe1Gkey;
		// Reads the QC tz name from the populated defaults, so populateWitDefaultValues must have
		// run first.
		DtlsControlTestUtils.setBlockAutomated(getLocSlotQcTz(), true);

		// Set the dispatch mode of the POW associated with this QC
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
	}

	@Override
	public void resetCheStates() throws BizViolation {
		ControlTestUtils.initAstrChe(getCarryCheName());
	}

	// -----------------------------------------------------
	// Dispatch work
	// -----------------------------------------------------

	/**
	 * Short-hand method to dispatch the placed gkey
	 */
	@Override
	@NotNull

	public WorkAssignment dispatchTwinnedCarryWi() throws BizViolation {

		Assert.assertNull(getCarryWaGkey());
		// Fails if a carry work assignment already exists or if either carry work instruction is
		// missing.
		Assert.assertNotNull(getCarryWi1());
		Assert.assertNotNull(getCarryWi2());

		// The carry CHE is reset before the work assignment is created, and the dispatch is
		// stamped with the current time.
		resetCarryChe();
		return dispatchTwinnedCarryWi(new Date());
	}


	/**
	 * Short-hand method to dispatch the placed gkey
	 */
	public WorkAssignment dispatchTwinnedCarryWi(@NotNull Date inDispatchTime) {

		// One work assignment covers both work instructions and both units, so the AUTOSTRAD
		// carries the twin as a single job.
		WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(
				getCarryCheName(),
				inDispatchTime,
				(Long) getCarryWi1Gkey(),
				getUnit1Id(),
				(Long) getCarryWi2Gkey(),
				getUnit2Id());

		setCarryWaGkey(wa.getWorkassignmentGkey());
		return wa;
	}

	// -----------------------------------------------------
	// Accessors
	// -----------------------------------------------------


	public String getDestBlockName() {
		return _destBlock;
	}

	public void setDestBlockName(String inOriginBlockName) {
		_destBlock = inOriginBlockName;
	}
	public String getLiftEciPos1() {
		return _liftEciPos1;
	}

	public void setLiftEciPos1(String inLiftEciPos) {
		_liftEciPos1 = inLiftEciPos;
	}

	public String getLiftEciPos2() {
		return _liftEciPos2;
	}

	public void setLiftEciPos2(String inLiftEciPos) {
		_liftEciPos2 = inLiftEciPos;
	}

	public String getGroundingEciPos1() {
		return _groundingEciPos1;
	}

	public void setGroundingEciPos1(String inGroundingEciPos) {
		_groundingEciPos1 = inGroundingEciPos;
	}

	public String getGroundingEciPos2() {
		return _groundingEciPos2;
	}

	public void setGroundingEciPos2(String inGroundingEciPos) {
		_groundingEciPos2 = inGroundingEciPos;
	}

	public void setLocSlotQcTz(String inLocSlotQcTz) {
		_locSlotQcTz = inLocSlotQcTz;
	}

	public String getLocSlotQcTz() {
		return _locSlotQcTz;
	}


	/**
	 * QC TP 1 default fixed position
	 */
	public static final String[] QC_TP_1_PARTS = { FETCH_CHE_NAME, "1", "12500", "A" };
	/**
	 * Same QC and lane as QC_TP_1_PARTS; only the third part differs ("12700" versus "12500").
	 */
	public static final String[] QC_TP_2_PARTS = { FETCH_CHE_NAME, "1", "12700", "A" };

	/**
	 * QC TP 1 position in ECS dotted format
	 */
	public static final String QC_TP_ECI_POS_1 = "QCLANE." + QC_TP_1_PARTS[0] +
												"." + QC_TP_1_PARTS[1] +
												"." + QC_TP_1_PARTS[3];
	public static final String QC_TP_ECI_POS_2 = "QCLANE." + QC_TP_1_PARTS[0] +
												"." + QC_TP_1_PARTS[1] +
												"." + QC_TP_1_PARTS[3];

	/**
	 * DestStrings to use in dynamic carry WIs
	 */
	public static final String DESTINATION_1 = "A003005.1";
	/**
	 * Must match DEST_FIXED_STACK_POS_2_PARTS (block "A", "003", "007", tier "1"), just as
	 * DESTINATION_1 matches the first stack position.
	 */
	public static final String DESTINATION_2 = "A003007.1";

	// --------------------------------------------------------------
	// Fixed positions for Astrd commands
	// -------------------------------------------------------------
	/**
	 * ASTRD default block.
	 */
	public static final String DEST_BLOCK_NAME = "A";
	/**
	 * ASTRD fixed destination 1 pos, 2X
	 */
	public static final String[] DEST_FIXED_STACK_POS_1_PARTS = { DEST_BLOCK_NAME, "003", "005", "1" };
	public static final String[] DEST_FIXED_STACK_POS_2_PARTS = { DEST_BLOCK_NAME, "003", "007", "1" };

	/**
	 * AUTOSTRAD populated destination pos in ECS format
	 */
	public static final String DESTINATION_ECI_POS_1 = "YARD." + DEST_FIXED_STACK_POS_1_PARTS[0] +
														"." + DEST_FIXED_STACK_POS_1_PARTS[1] +
														"." + DEST_FIXED_STACK_POS_1_PARTS[2] +
														"." + DEST_FIXED_STACK_POS_1_PARTS[3];

	public static final String DESTINATION_ECI_POS_2 = "YARD." + DEST_FIXED_STACK_POS_2_PARTS[0] +
														"." + DEST_FIXED_STACK_POS_2_PARTS[1] +
														"." + DEST_FIXED_STACK_POS_2_PARTS[2] +
														"." + DEST_FIXED_STACK_POS_2_PARTS[3];

	private String _destBlock;

	private String _cvId;

	private String _locSlotQcTz;
	private String _liftEciPos1;

	private String _liftEciPos2;
	private String _groundingEciPos1;
	private String _groundingEciPos2;



	// -----------------------------------------------------
	// Construction
	// -----------------------------------------------------
	public static DtlsTwinVesselDischargeTestData getTestData() {
		DtlsTwinVesselDischargeTestData testData = new DtlsTwinVesselDischargeTestData();
		// Defaults are filled before the instance is returned, so initYardAndChes finds the QC tz
		// and block names already set.
		testData.populateWitDefaultValues();
		return testData;
	}

	// --------------------------------------------------------------------------
	/**
	 * Sets the default test data for the anticipated work instructions that will
	 * be generated for this test.
	 */
	@Override
	public void populateWitDefaultValues() {
		setUnit1Id(UNIT_1_ID);
		setUnit2Id(UNIT_2_ID);

		// Fetch/Carry/Put che (i.e. QC -> AUTOSTRAD info)
		setFetchChe1Name(FETCH_CHE_NAME);
		// Both fetches name the same QC, matching the single fetch CHE that initYardAndChes
		// creates.
		setFetchChe2Name(FETCH_CHE_NAME);
		setCarryCheName(CARRY_CHE_NAME);
		setPutChe1Name(PUT_CHE_NAME);
		setPutChe2Name(PUT_CHE_NAME);
		setCarryCheKind(CheKindEnum.SC);

		setLocSlotQcTz(LOC_SLOT_QC_TZ);


		// CVID and origins
		setOrigin1CvId(CV_ID);
		setOrigin2CvId(CV_ID);

		setOrigin1(ORIGIN_1);
		setOrigin2(ORIGIN_2);

		setOrigin1PosParts(new PositionParts(QC_TP_1_PARTS));
		setOrigin2PosParts(new PositionParts(QC_TP_2_PARTS));

		setOrigin1QcRefId("QC102_TEST0000021_REF");
		setOrigin2QcRefId("QC102_TEST0000022_REF");

		setOrigin1QcTransId(QC_TRANS_ID);
		// Both origins share the same QC transaction id.
		setOrigin2QcTransId(QC_TRANS_ID);

		setLiftEciPos1(QC_TP_ECI_POS_1);
		setLiftEciPos2(QC_TP_ECI_POS_2);

		// Destination data for carry/put WIs
		setDestBlockName(DEST_BLOCK_NAME);

		setDestination1(DESTINATION_1);
		setDestination2(DESTINATION_2);

		setDest1PosParts(new PositionParts(DEST_FIXED_STACK_POS_1_PARTS));
		setDest2PosParts(new PositionParts(DEST_FIXED_STACK_POS_2_PARTS));

		setGroundingEciPos1(DESTINATION_ECI_POS_1);
		setGroundingEciPos2(DESTINATION_ECI_POS_2);


		// Set some hard-coded values for the QC to use during auto fetch
		setAutoDbPosOrigin1QcMainTrolley(QC_MAIN_TROLLEY_ECI_POS_1);
		// Both hard-coded main trolley positions name QC102, so they must stay in step with
		// FETCH_CHE_NAME.
		setAutoDbPosOrigin2QcMainTrolley(QC_MAIN_TROLLEY_ECI_POS_2);

		setAutoDbPosOrigin1QcTp(QC_TP_ECI_POS_1);
		setAutoDbPosOrigin2QcTp(QC_TP_ECI_POS_2);


	}

}
