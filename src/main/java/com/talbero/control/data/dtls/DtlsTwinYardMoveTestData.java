/*
 * Builds a test scenario in which two units are each given a planned yard move from an origin slot
 * to a destination slot in block A, and the two moves are twinned. A single automated straddle
 * carrier fills the fetch, carry and put roles. populateWitDefaultValues must run first, because
 * the setup reads every name and position back through getters; getTestData does this for you.
 * resetImpl then runs initYardAndChes before initUnits. Each dispatch method creates a work
 * assignment for the carry che and records its gkey, which replaces any gkey stored earlier.
 */
package com.talbero.control.data.dtls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * An object to store related objects and fields for a twin yard move test in which two units are moved in the
 * yard from a pair of origin locations to a pair of destination locations.
 * Also stores references to Che dispatch related objects.
 */
public class DtlsTwinYardMoveTestData extends BaseTwinCntrMoveTestData {

	/**
	 * Fixed ids, so initUnits can purge and recreate the same two units on every run.
	 */
	public static final String	UNIT_1_ID = "TEST0000011";
	public static final String	UNIT_2_ID = "TEST0000012";
	
	/**
	 * Each origin and destination is stored in three forms that carry the same four parts: the
	 * slot string here, a parts array and a YARD-prefixed dotted ECI string further down. For
	 * example, "A002003.1" matches {"A","002","003","1"} and "YARD.A.002.003.1".
	 */
	public static final String	ORIGIN_1 = "A002003.1";
	public static final String	ORIGIN_2 = "A002005.1";

	public static final String	DESTINATION_1 = "A003005.1";
	public static final String	DESTINATION_2 = "A003007.1";
	
	/**
	 * All three che names are equal, so the purge and initAstrChe calls act on one che.
	 */
	public static final String FETCH_CHE_NAME = "ASTR001";
	public static final String CARRY_CHE_NAME = "ASTR001";
	public static final String PUT_CHE_NAME = "ASTR001";
	public static final String ORIGIN_BLOCK_NAME = "A";
	
	/**
	 * Block name and ECI strings, filled by populateWitDefaultValues and read by the setup and by
	 * callers.
	 */
	private String	_originBlock;
	private String	_liftEciPos1;
	private String	_liftEciPos2;
	private String	_groundingEciPos1;
	private String	_groundingEciPos2;
	
	@Override
	protected void resetImpl() throws BizViolation {
		// Units are placed in the yard and block set up here, so that step must run first.
		initYardAndChes();
		initUnits();
	}

	/**
	 * Creates the yard related entities i.e. the ASTR che and the stacking block
	 */
	@Override
	public void initYardAndChes() throws BizViolation {
		super.initYardAndChes();
		
		// The che gkeys must still be unset when this runs, so a second call on the same instance
		// fails these asserts unless the gkeys are cleared first.
		Assert.assertNull(_fetchChe1Gkey);
		Assert.assertNull(_fetchChe2Gkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putChe1Gkey);
		Assert.assertNull(_putChe1Gkey);	
		
		// Purge existing ASTR che and initialize 
		ControlTestUtils.purgeChes(getFetchChe1Name(), getCarryCheName(), getPutChe1Name());
		// The che is purged above and then recreated, so each run starts from a newly initialized
		// carrier.
		Che astr = ControlTestUtils.initAstrChe(getCarryCheName());
		_carryCheGkey = astr.getCheGkey();
		// Fetch and put share the carry che's gkey because one carrier does all three steps.
		_fetchChe1Gkey = _carryCheGkey;
		_putChe1Gkey = _carryCheGkey;
		
		// Location settings
		// The origin block is an automated strad block facing south
		StackBlock astrBlock = ControlTestUtils.initStradBlock(getOriginBlockName());
		Assert.assertNotNull(astrBlock);
		// The direction and automation flag are changed in memory first and then persisted
		// together by saveOrUpdate.
		astrBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
		DtlsControlTestUtils.setBlockAutomated(astrBlock, true);
		HibernateApi.getInstance().saveOrUpdate(astrBlock);
	}

	@Override
	public void resetCheStates() throws BizViolation {
		// Re-initializes the carrier by name only; the stored gkey fields are left as they are.
		ControlTestUtils.initAstrChe(getCarryCheName());
	}

	@Override
	public void initUnits() throws BizViolation {
		// Purging by the fixed ids first means that creating the units below does not meet
		// leftovers from an earlier run.
		ControlTestUtils.purgeUnit(getUnit1Id());
		ControlTestUtils.purgeUnit(getUnit2Id());
		// Create unit 1 and store the instances and refIds
		UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(getUnit1Id(), "2200", getOrigin1());
		_uyv1Gkey = uyv1.getUyvGkey();
		UnitFacilityVisit ufv1 = uyv1.getUyvUfv();
		// Each container length is taken from the nominal length of its facility visit.
		setContainer1Length(getUnitNominalLength(ufv1));
		// set a known ECS unit reference
		ufv1.updateEcsUnitReference(ECS_REF_ID_1);
		_ufv1Gkey = ufv1.getUfvGkey();
		
		// Create unit 2 and store the instances and refIds
		UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard(getUnit2Id(), "2200", getOrigin2());
		_uyv2Gkey = uyv2.getUyvGkey();
		UnitFacilityVisit ufv2 = uyv2.getUyvUfv();
		setContainer2Length(getUnitNominalLength(ufv2));
		// set a known ECS unit reference
		ufv2.updateEcsUnitReference(ECS_REF_ID_2);
		_ufv2Gkey = ufv2.getUfvGkey();
		
		// Create a yard move for each unit to the assigned destination
		WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, getDestination1());
		_carryWi1Gkey = wi1.getWiGkey();
		WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2, getDestination2());
		_carryWi2Gkey = wi2.getWiGkey();
		// Twin the yard moves
		ControlTestUtils.twinUpPlans(wi1, wi2);
		
		// no Carry WA is currently set for this scenario
		_carryWaGkey = null;
		
		// Set the POW to Auto
		PointOfWork pow = wi1.getWiWorkQueue().getWqPowViaWorkShift();
		Assert.assertNotNull(pow);
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
	}
	
	@Override
	@NotNull
	public WorkAssignment dispatchTwinnedCarryWi() throws BizViolation {
		// Requires both carry instructions and no existing assignment; the carry che is reset
		// before dispatching at the current time.
		Assert.assertNull(getCarryWaGkey());
		Assert.assertNotNull(getCarryWi1());
		Assert.assertNotNull(getCarryWi2());
		resetCarryChe();
		return dispatchTwinnedCarryWi(new Date());
	}

	/**
	 * Skips the precondition asserts and the che reset, so callers that supply their own dispatch
	 * time must arrange that state themselves. The instruction gkeys are cast to Long.
	 */
	public WorkAssignment dispatchTwinnedCarryWi(@NotNull Date inDispatchTime) {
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
	
	@Override
	@NotNull
	public WorkAssignment dispatchFirstTwinnedCarryWi() throws BizViolation {
		// Dispatches only instruction 1, passing null for the second instruction and unit. The
		// stored carry assignment gkey is overwritten, so calling this and then
		// dispatchSecondTwinnedCarryWi leaves only the second gkey.
		WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(
				getCarryCheName(), new Date(), (Long) getCarryWi1Gkey(), getUnit1Id(), null, null);
		setCarryWaGkey(wa.getWorkassignmentGkey());
		return wa;
	}
	
	@Override
	@NotNull
	public WorkAssignment dispatchSecondTwinnedCarryWi() throws BizViolation {
		WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(
				getCarryCheName(), new Date(), (Long) getCarryWi2Gkey(), getUnit2Id(), null, null);
		setCarryWaGkey(wa.getWorkassignmentGkey());
		return wa;
	}
	
	public String getOriginBlockName() {
    	return _originBlock;
	}

	public void setOriginBlockName(String inOriginBlockName) {
		_originBlock = inOriginBlockName;
	}

    /**
     * By default the lift positions hold the origin ECI strings and the grounding positions hold
     * the destination ECI strings.
     */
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
	
	/**
	 * Returns an instance with defaults filled in but nothing created yet; reset must run before
	 * the dispatch methods have data to work on.
	 */
	public static DtlsTwinYardMoveTestData getTestData() {
		DtlsTwinYardMoveTestData testData = new DtlsTwinYardMoveTestData();
		testData.populateWitDefaultValues();
		return testData;
	}
	
	@Override
	public void populateWitDefaultValues() {	
		setUnit1Id(UNIT_1_ID);
		setUnit2Id(UNIT_2_ID);
		setFetchChe1Name(FETCH_CHE_NAME);
		// Second fetch and put names also point at the one carrier.
		setFetchChe2Name(FETCH_CHE_NAME);
		setCarryCheName(CARRY_CHE_NAME);
		setPutChe1Name(PUT_CHE_NAME);
		setPutChe2Name(PUT_CHE_NAME);
		setOrigin1(ORIGIN_1);
		setOrigin2(ORIGIN_2);
		setDestination1(DESTINATION_1);
		setDestination2(DESTINATION_2);
		// The carry che kind is set to SC.
		setCarryCheKind(CheKindEnum.SC);
		setOriginBlockName(ORIGIN_BLOCK_NAME);
		setOrigin1PosParts(new PositionParts(ORIGIN_FIXED_STACK_POS_1_PARTS));
		setOrigin2PosParts(new PositionParts(ORIGIN_FIXED_STACK_POS_2_PARTS));
		setLiftEciPos1(ORIGIN_ECI_POS_1);
		setLiftEciPos2(ORIGIN_ECI_POS_2);
		setDest1PosParts(new PositionParts(DEST_FIXED_STACK_POS_1_PARTS));
		setDest2PosParts(new PositionParts(DEST_FIXED_STACK_POS_2_PARTS));
		setGroundingEciPos1(DESTINATION_ECI_POS_1);
		setGroundingEciPos2(DESTINATION_ECI_POS_2);
	}
	
	/*
	 * The following values are used in the above test data and related DTLS entity management
	 */

	//Source stack slots
	public static final	String[] ORIGIN_FIXED_STACK_POS_1_PARTS = { "A" , "002", "003", "1" };
	public static final	String[] ORIGIN_FIXED_STACK_POS_2_PARTS = { "A" , "002", "005", "1" };
	/**
	 * Each ECI string is "YARD" followed by the slot's four parts, joined with dots.
	 */
	public static final String ORIGIN_ECI_POS_1 = "YARD.A.002.003.1";
	public static final String ORIGIN_ECI_POS_2 = "YARD.A.002.005.1";

	//Destination stack slots
	public static final String[] DEST_FIXED_STACK_POS_1_PARTS = { "A" , "003", "005", "1" };
	public static final String[] DEST_FIXED_STACK_POS_2_PARTS = { "A" , "003", "007", "1" };
	public static final String DESTINATION_ECI_POS_1 = "YARD.A.003.005.1";
	public static final String DESTINATION_ECI_POS_2 = "YARD.A.003.007.1";
	
	/**
	 * Each reference is built from its unit id, for example "EXISTING_TEST0000012_REF" for unit 2.
	 */
	public static final String ECS_REF_ID_1 = "EXISTING_" +UNIT_1_ID + "_REF";
	public static final String ECS_REF_ID_2 = "EXISTING_" +UNIT_2_ID + "_REF";
	
}
