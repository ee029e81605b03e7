/*
 * Sets up a twin-container yard move: two units are planned as a twinned pair from origin blocks
 * to destination blocks, with a single AGV carry machine. By default both fetch names and both put
 * names are the same. initYardAndChes then reuses the first crane's gkey for the second instead of
 * creating another crane. initUnits creates both units, plans each move, twins the two plans, and
 * marks both work instructions for the carry machine.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import junit.framework.Assert;

@SuppressWarnings("serial")
public class BasicInterBlockTwinJobTestData extends BaseTwinCntrMoveTestData {

	/**
	 * Default ids and positions: both units start in 01ASC and share one 01WS Tz slot, while their
	 * destinations in 02WS use two different Tz slots.
	 */
	public static final String UNIT_1_ID = "TEST0000011";
	public static final String UNIT_2_ID = "TEST0000012";
	public static final String ORIGIN_1 = "010241.1";
	public static final String ORIGIN_2 = "010263.1";
	public static final String DESTINATION_1 = "020141.1"; 
	public static final String DESTINATION_2 = "020283.1";
	public static final String FETCH_CHE_NAME = "ASC01";
	public static final String PUT_CHE_NAME = "ASC02";
	public static final String CARRY_CHE_NAME = "AGV01";
	public static final String ASC1_STOWAGE_BLOCK_NAME = "01ASC";
	public static final String ASC1_WSTZ_BLOCK_NAME = "01WS";
	public static final String ASC1_WSTZ_SLOT = "010421.1";
	public static final String ASC2_STOWAGE_BLOCK_NAME = "02ASC";
	public static final String ASC2_WSTZ_BLOCK_NAME = "02WS";
	public static final String ASC2_WSTZ_SLOT_1 = "020411.1";
	public static final String ASC2_WSTZ_SLOT_2 = "020431.1";
	
	
	@Override
	protected void resetImpl() throws BizViolation {
		initYardAndChes();
		initUnits();
	}

	@Override
	public void initYardAndChes() throws BizViolation {
		// Every machine gkey must still be unset, so calling this twice on one instance fails.
		Assert.assertNull(_fetchChe1Gkey);
		Assert.assertNull(_fetchChe2Gkey);
		
		Assert.assertNull(_carryCheGkey);

		Assert.assertNull(_putChe1Gkey);
		Assert.assertNull(_putChe2Gkey);

		// Purge the CHEs being used
		ControlTestUtils.purgeChes(getFetchChe1Name(), getCarryCheName(), getPutChe1Name());

		// B A S E  D A T A

		// Initialize yard and che.
		_fetchChe1Gkey = ControlTestUtils.initAscBlockAndChe(getOrigin1AscBlockName(),
															getOrigin1AscBlockTzName(),
															null,
															getFetchChe1Name()).getCheGkey();

		// A distinct second fetch name gets its own purge and initialisation. An equal name reuses
		// the first gkey, so the same crane is not built twice.
		if (!getFetchChe2Name().equals(getFetchChe1Name())) {
			ControlTestUtils.purgeChe(getFetchChe2Name());
			_fetchChe2Gkey = ControlTestUtils.initAscBlockAndChe(getOrigin2AscBlockName(),
					getOrigin2AscBlockTzName(), null, getFetchChe2Name()).getCheGkey();
		} else {
			_fetchChe2Gkey = _fetchChe1Gkey;
		}

		// Unlike the single-move data, the carry machine here is always created as an AGV.
		_carryCheGkey = ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV).getCheGkey();

		_putChe1Gkey = ControlTestUtils.initAscBlockAndChe(getDest1AscBlockName(),
                getDest1AscBlockTzName(), null, getPutChe1Name()).getCheGkey();

		if (!getPutChe2Name().equals(getPutChe1Name())) {
			ControlTestUtils.purgeChe(getPutChe2Name());
			_putChe2Gkey = ControlTestUtils.initAscBlockAndChe(getDest2AscBlockName(),
					getDest2AscBlockTzName(), null, getPutChe2Name()).getCheGkey();
		} else {
			_putChe2Gkey = _putChe1Gkey;
		}
		//construct yard layout.
		prepareYardLayout( false );
	}

	/**
	 * Each name is initialised, so a crane shared by both moves is initialised twice.
	 */
	@Override
	public void resetCheStates() throws BizViolation {
		// Reset the Che state
		ControlTestUtils.initAscChe(getFetchChe1Name());
		ControlTestUtils.initAscChe(getFetchChe2Name());
		
		ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV);
		
		ControlTestUtils.initAscChe(getPutChe1Name());
		ControlTestUtils.initAscChe(getPutChe2Name());
	}

	@Override
	public void initUnits() throws BizViolation {
		// Purge both of the test units
		ControlTestUtils.purgeUnit(getUnit1Id());
		ControlTestUtils.purgeUnit(getUnit2Id());

		// Create unit
		UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(getUnit1Id(), "2200", getOrigin1());
		_uyv1Gkey = uyv1.getUyvGkey();
		UnitFacilityVisit ufv1 = uyv1.getUyvUfv();
		setContainer1Length(getUnitNominalLength(ufv1));

		_ufv1Gkey = ufv1.getUfvGkey();

		// Create another unit
		UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard(getUnit2Id(), "2200", getOrigin2());
		_uyv2Gkey = uyv2.getUyvGkey();
		UnitFacilityVisit ufv2 = uyv2.getUyvUfv();		
		setContainer2Length(getUnitNominalLength(ufv2));
		_ufv2Gkey = ufv2.getUfvGkey();

		// Both moves must be planned before twinUpPlans can pair the two work instructions.
		WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, getDestination1());
		_carryWi1Gkey = wi1.getWiGkey();

		WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2, getDestination2());
		_carryWi2Gkey = wi2.getWiGkey();			
		ControlTestUtils.twinUpPlans(wi1, wi2);

		// Cleared on each reset so no earlier work assignment gkey carries over.
		_carryWaGkey = null;

		// Both work instructions get the same intended carry machine and a FWD door direction.
		// Then a single flush writes them before the transfer queue is found or created.
		wi1.setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
		wi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		HibernateApi.getInstance().saveOrUpdate(wi1);

		wi2.setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
		wi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
		HibernateApi.getInstance().saveOrUpdate(wi2);

		HibernateApi.getInstance().flush();
		ControlTestUtils.findOrCreateTransferQueue();		
	}


	/**
	 * Returns an instance already filled with the twin defaults below.
	 */
	public static BasicInterBlockTwinJobTestData getInterBlockTwinLoadJobTestData() {
		BasicInterBlockTwinJobTestData testData = new BasicInterBlockTwinJobTestData();
		testData.populateWitDefaultValues();
		return testData;
	}

	@Override
	public void populateWitDefaultValues() {
		super.populateWitDefaultValues();

		// Base data
		setUnit1Id( UNIT_1_ID );
		setUnit2Id( UNIT_2_ID );

		setFetchChe1Name( FETCH_CHE_NAME );
		// Same name for both fetch cranes and both put cranes, so initYardAndChes takes the
		// shared-gkey branches.
		setFetchChe2Name( FETCH_CHE_NAME );
		setCarryCheName( CARRY_CHE_NAME );
		setPutChe1Name( PUT_CHE_NAME );
		setPutChe2Name( PUT_CHE_NAME );	

		setOrigin1( ORIGIN_1 );
		setOrigin2( ORIGIN_2 );
		setDestination1( DESTINATION_1 );
		setDestination2( DESTINATION_2 );

		setOrigin1AscBlockName( ASC1_STOWAGE_BLOCK_NAME );
		setOrigin1AscBlockTzName( ASC1_WSTZ_BLOCK_NAME );

		setOrigin2AscBlockName( ASC1_STOWAGE_BLOCK_NAME );
		setOrigin2AscBlockTzName( ASC1_WSTZ_BLOCK_NAME );

		// Both origin Tz positions are the same slot, while the two destination Tz positions
		// differ.
		setOrigin1TzPosition(ASC1_WSTZ_SLOT);
		setOrigin2TzPosition(ASC1_WSTZ_SLOT);

		setDest1AscBlockName( ASC2_STOWAGE_BLOCK_NAME );
		setDest1AscBlockTzName( ASC2_WSTZ_BLOCK_NAME );

		setDest2AscBlockName( ASC2_STOWAGE_BLOCK_NAME );
		setDest2AscBlockTzName( ASC2_WSTZ_BLOCK_NAME );

		setDest1TzPosition(ASC2_WSTZ_SLOT_1);
		setDest2TzPosition(ASC2_WSTZ_SLOT_2);
	}
}
