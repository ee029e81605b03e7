package com.talbero.control.data.dtls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.TruckReceivalWithTvAndTranTestData;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import junit.framework.Assert;

/**
 * Truck receival test data in which one AUTOSTRAD performs fetch, carry and put for a single unit
 * delivered by truck.
 */
public class DtlsTruckReceivalTestData extends TruckReceivalWithTvAndTranTestData {


	/**
	 * Known truck license NBR
	 */
	public static final String TRUCK_LICENSE_NBR = "DTLS100";


	/**
	 * Known chassisId.
	 */

	public static final String TRUCK_CHASSIS_ID = "CHSZ0000001";
	/**
	 * Known unitId to be delivered by a truck.
	 */
	public static final String UNIT_ID = "TEST0000001";

	/**
	 * Known AUTOSTRAD used for truck service
	 */
	public static final String  FETCH_CHE_NAME = "ASTR001";
	/**
	 * All three CHE names are the same. initYardAndChes purges and initializes only the carry CHE
	 * and copies its gkey to fetch and put, so different names here would still leave fetch and
	 * put on the carry CHE.
	 */
	public static final String  CARRY_CHE_NAME = "ASTR001";
	public static final String PUT_CHE_NAME = "ASTR001";

	/**
	 * Known block that represents the Truck Exchange area for AstRd
	 */
	public static final String DEST_BLOCK_NAME = "A";

	/**
	 * Set per instance by populateWitDefaultValues. The lift position is never set there, so it
	 * stays null unless a test sets it.
	 */
	private String m_destBlock;
	private String m_liftEciPos;
	private String m_groundingEciPos;


	/**
	 * AUTOSTRAD default fixed destination pos
	 */
	public static final String[] DEST_FIXED_STACK_POS_PARTS = { DEST_BLOCK_NAME, "003", "008", "1" };

	/**
	 * AUTOSTRAD populated destination pos in ECS format
	 */
	public static final String DESTINATION_ECI_POS = "YARD." + DEST_FIXED_STACK_POS_PARTS[0] +
													"." + DEST_FIXED_STACK_POS_PARTS[1] +
													"." + DEST_FIXED_STACK_POS_PARTS[2] +
													"." + DEST_FIXED_STACK_POS_PARTS[3] ;

	/**
	 * AUTOSTRAD default fixed origin pos
	 */
	public static final String[] ORIGIN_FIXED_STACK_POS_PARTS = { "A", "002", "006", "1" };

	/**
	 * Known origin ECI position in ECS format (i.e. <equip>.<yardblock>.<x>.<y>.<tier>)
	 */
	public static final String ORIGIN_ECI_POS = "YARD." + ORIGIN_FIXED_STACK_POS_PARTS[0] +
													"." + ORIGIN_FIXED_STACK_POS_PARTS[1] +
													"." + ORIGIN_FIXED_STACK_POS_PARTS[2] +
													"." + ORIGIN_FIXED_STACK_POS_PARTS[3] ;

	/*
	 * LandSide Tz name
	 */
	public static final String LS_TZ_NAME = "LS";
	/*
	 * The lane of the lane side TZ
	 */
	public static final String LS_TZ_LANE = "003";

	/*
	 * The pot which the container is positioned upon the truck
	 */
	public static final int	  TRUCK_POT = 2;
	/*
	 * The Container Center to Back of Chassis Dimension
	 */
	public static final long  TRUCK_CTR_CENTER_TO_BACK_MM = 1234;


	/**
	 * Must run once per instance, after populateWitDefaultValues. The CHE gkeys must still be
	 * null, and the block and LS tz names come from the populated defaults.
	 */
	@Override
	public void initYardAndChes() throws BizViolation {

		// Make sure the gkeys are null before populating them.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);

		// Remove the CHEs if they exist
		ControlTestUtils.purgeChes(		getCarryCheName(),
										getCarryCheName(),
										getCarryCheName());


		// Initialize the AUTOSTRAD CHE
		Che astr = ControlTestUtils.initAstrChe(getCarryCheName(),
												"ROAD_POW");

		// The one CHE's gkey stands for all three roles.
		_carryCheGkey = astr.getCheGkey();
		_fetchCheGkey = _carryCheGkey;
		_putCheGkey = _carryCheGkey;

		// Configure the AstrPow to run AUTOSTRAD RoadWorkQueue
		DtlsControlTestUtils.setupAutoStradRoadWorkQueue(astr);

		// Configure the Astr Block as a truck exchange area between LS and ASTR
		DtlsControlTestUtils.setupTruckExchangeArea(	getDestBlockName(),
														getDestinationAscLsTzName(),
														getDestinationAscLsTzName(),
														true);

		// Set the Block to Automated
		DtlsControlTestUtils.setBlockAutomated(getDestBlockName(), true);
	}


	@Override
	public void resetCheStates() throws BizViolation {
		// Re-initializes the one AUTOSTRAD by its carry name; since fetch and put share it, this
		// resets all three roles.
		ControlTestUtils.initAstrChe(getCarryCheName());
	}

	@Override
	public WorkAssignment dispatchCarryWi() throws BizViolation {
		// Fails if a carry work assignment already exists or if no put work instruction has been
		// created yet.
		Assert.assertNull(getCarryWaGkey());
		Assert.assertNotNull(getPutWiGkey());

		// Treat the put instruction as the carry instruction
		// without accidentally linking them up.
        setCarryWiGkey((Long)getPutWiGkey());
		// The carry CHE is reset before the work assignment is created for it.
		resetCarryChe();
		// Single-unit dispatch: the second work instruction and unit are passed as null.
		WorkAssignment wa =  DtlsControlTestUtils.createWaOnDispatchByEcs(getCarryCheName(), new Date(), (Long)getCarryWiGkey(), getUnitId(), null, null);
		setCarryWaGkey(wa.getWorkassignmentGkey());
		return wa;
	}

	public String getDestBlockName() {
		return m_destBlock;
	}

	public void setDestBlockName(String inOriginBlockName) {
		m_destBlock = inOriginBlockName;
	}
	public String getLiftEciPos() {
		return m_liftEciPos;
	}

	public void setLiftEciPos(String inLiftEciPos) {
		m_liftEciPos = inLiftEciPos;
	}

	public String getGroundingEciPos() {
		return m_groundingEciPos;
	}

	public void setGroundingEciPos(String inGroundingEciPos) {
		m_groundingEciPos = inGroundingEciPos;
	}



	// -----------------------------------------------------
	// Construction
	// -----------------------------------------------------
	public static DtlsTruckReceivalTestData getTestData() {
		DtlsTruckReceivalTestData testData = new DtlsTruckReceivalTestData();
		// Defaults are filled before the instance is returned, so initYardAndChes finds the block
		// and LS tz names already set.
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
		setUnitId(UNIT_ID);

		// Fetch/Carry/Put che (i.e. AUTOSTRAD info)
		setFetchCheName(FETCH_CHE_NAME);
		setCarryCheName(CARRY_CHE_NAME);
		setPutCheName(PUT_CHE_NAME);
		setCarryCheKind(CheKindEnum.SC);

		// Origin/Destination data for Carry/Put WIs
		setDestBlockName(DEST_BLOCK_NAME);
		setOriginParts(new PositionParts(ORIGIN_FIXED_STACK_POS_PARTS));
		// Evaluates to "YARD.A.003.008.1". Grounding uses the same position, so the unit is
		// grounded at the fixed destination stack.
		setDestinationPositionEcsFormat(DESTINATION_ECI_POS);
		setGroundingEciPos(DESTINATION_ECI_POS);
		setDestinationParts(new PositionParts(DEST_FIXED_STACK_POS_PARTS));

		// LS tz and Ecs lane
		setDestinationAscLsTzName(LS_TZ_NAME);
		// The block in these parts is the same block that initYardAndChes sets up as the truck
		// exchange area.
		setDestinationLsTzPosParts( new PositionParts("%s%s", new String[] { LS_TZ_NAME, LS_TZ_LANE, "01", DEST_BLOCK_NAME }));

		// Assign some known truck attributes
		setTruckIdOrLicenseNbr(TRUCK_LICENSE_NBR);
		setChassisId(TRUCK_CHASSIS_ID);
		setPositionOnTruck(TRUCK_POT);
		setCtrCenterToChassisBackMm(TRUCK_CTR_CENTER_TO_BACK_MM);
	}
}
