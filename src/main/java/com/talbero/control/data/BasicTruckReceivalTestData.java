/*
 * Builds and resets the fixture for a test in which a container arrives on a truck and an ASC puts
 * it into a yard slot. resetImpl purges the CHEs, re-creates the destination block, its transfer
 * zone and the put CHE, and then creates the unit on the truck. It then plans a WI from the truck
 * to the destination slot and keeps the unit and WI gkeys. arriveTruckAtTp then records the unit
 * at the landside transfer-zone slot and marks the WI as an imminent move. Default names and
 * positions come from populateWitDefaultValues, which getTestData calls.
 */
package com.talbero.control.data;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * The BasicTruckReceivalTestData class does what the name implies.
 * This class contains setup and reset methods.
 *
 */
public class BasicTruckReceivalTestData extends BaseSingleCntrMoveTestData {
	
    /**
     * Default destination slot, used together with DESTINATION_AUTODBPOS, its ECS-format form.
     */
    public static final String DESTINATION_SLOTNAME = "010181.1";
    public static final String DESTINATION_AUTODBPOS = "YARD.01ASC.1.018.1";
    /**
     * A second destination slot with its own ECS-format string, not used by the defaults below.
     */
    public static final String DESTINATION_SLOTNAME_ALT = "010182.1";
    public static final String DESTINATION_AUTODBPOS_ALT = "YARD.01ASC.2.018.1";
    public static final String CHASSIS_ID = "CHSZ0000001";

	/**
	 * Set by initUnits to the planned receival WI; getPutWi and arriveTruckAtTp reload the WI
	 * through it.
	 */
	protected Serializable _putWiGkey;
	/**
	 * getTvdtls hydrates through this key; initUnits here does not assign it.
	 */
	protected Serializable _tvGkey;
	
	private String _destinationAscBlock; // The block that the ASC is connected to 
	private String _destinationAscLsTzName; // The transfer zone that is connected to the _destinationAscBlock
	private String _autodbPosDestinationAscLsTz; // This the ECS Position information for the ...Asc LS TZ.
	private String _destinationLsTzPos; // actual int or ext slot text
	/**
	 * Set only through setDestinationLsTzPosParts, which also overwrites _destinationLsTzPos.
	 */
	private PositionParts _destinationLsTzPosParts;
	private String _truckIdOrLicenseNbr;
	private int _positionOnTruck;
	private long _ctrCenterToChassisBackMm;
	private String _chassisId;
		
	public BasicTruckReceivalTestData() {
		super();
    }


    /**
     * The unit must be planned into a block and CHE that already exist, so the yard and CHE setup
     * runs first.
     */
    @Override
	protected void resetImpl() throws BizViolation {
		initYardAndChes();
		initUnits(); //This needs to happen after the initYardAndChes()
	}

    /**
     * Reset yard and Ches, and other misc. infrastructure objects.
     */
    @Override
    public void initYardAndChes() throws BizViolation {
    	// purge previous data, and reinitialize them.
    	Assert.assertNull(_putCheGkey);

    	// The assertion before this call requires _putCheGkey to be null, so repeating the init on
    	// one instance fails the test.
    	ControlTestUtils.purgeChes(getFetchCheName(), getCarryCheName(), getPutCheName());
    	
    	
    	// wipe out any existing yard and ASC objects
     	_putCheGkey = ControlTestUtils.initAscBlockAndChe(getDestinationAscBlock(), null, getDestinationAscLsTzName(), getPutCheName()).getCheGkey();
    }

	/**
	 * Besides the base purge, this clears every work queue and cancels all truck transactions so
	 * the next plan starts from an empty state.
	 */
	@Override
	public void purgeMovesAndHistory() {
		super.purgeMovesAndHistory();
		ControlTestUtils.purgeAllWorkQueues();
		ControlTestUtils.cancelAllTruckTransactions();
	}
	
    @Override
    public void resetCheStates() throws BizViolation {
    	// Only the put CHE is reset, because a receival uses only the put side.
    	ControlTestUtils.initAscChe(getPutCheName());
    }


	/**
	 * This assumes the initYardAndChes() was successful first.
	 */
    @Override
    public void initUnits() throws BizViolation {
        
    	// Purging by unit id first lets initUnitOnTruck reuse the same id on each reset.
    	ControlTestUtils.purgeUnit(getUnitId());
    	
		//Create the unit on the truck
		UnitYardVisit uyv = ControlTestUtils.initUnitOnTruck(getUnitId(), getTruckIdOrLicenseNbr());
		_uyvGkey = uyv.getUyvGkey();
		// After the gkeys are stored, the unit is planned from the truck to getDestination(),
		// which defaults to DESTINATION_SLOTNAME.
		_ufvGkey = uyv.getUyvUfv().getUfvGkey();		
				
		//plan it from the truck to an appropriate destination
		_putWiGkey = ControlTestUtils.planUnitReceival(uyv, getDestination()).getWiGkey();
	}

    
   
    
	   /**
	    * The unit's last known position becomes the transfer-zone slot (default "010021.1") and is
	    * saved. The WI is then reloaded, failing fast if missing, and its fetch state is set to
	    * IMMINENT_MOVE while its planned position stays unchanged.
	    */
	   public void arriveTruckAtTp() throws BizViolation {
			LocPosition pos = LocPosition.createYardPosition(getUyv().getUyvYard(), getDestinationLsTzPos(), null, getUfv().getBasicLength(), true);
			getUfv().updateLastKnownPositionForCargo(pos);
			HibernateApi.getInstance().save(getUfv());
			WorkInstruction wi = (WorkInstruction)Preconditions.checkNotNull(WorkInstruction.hydrate(_putWiGkey));
			wi.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.IMMINENT_MOVE);
			HibernateApi.getInstance().save(wi);
	   }
 
    
	/**
	 * Returns an instance that has defaults but has not yet been reset.
	 */
	public static BasicTruckReceivalTestData getTestData(){
		BasicTruckReceivalTestData testData = new BasicTruckReceivalTestData();
		testData.populateWitDefaultValues();
		return testData;
	}
	
    /**
     * All three CHE roles share "ASC01". The destination and transfer-zone slots are each paired
     * with their ECS-format string.
     */
    @Override
    public void populateWitDefaultValues() {
        super.populateWitDefaultValues();
        
        setUnitId("TEST0000001");
        setFetchCheName("ASC01");
        setCarryCheName("ASC01");
        setPutCheName("ASC01");
        setTruckIdOrLicenseNbr("T100");
        
        setDestinationAscBlock("01ASC");
        setDestinationAscLsTzName("01LS");

        setDestination(DESTINATION_SLOTNAME);
        setDestinationPositionEcsFormat(DESTINATION_AUTODBPOS);    
        setDestinationLsTzPosition("010021.1");
        setAutoDbPosDestinationAscLsTz("LSTP.01LS.1.002.1");
        
    }

    /**
     * Throws NullPointerException with the gkey in its message when the WI cannot be loaded.
     */
    @NotNull
	public WorkInstruction getPutWi() {
    	Serializable putWiGkey = getPutWiGkey();

		return Preconditions.checkNotNull(
    			WorkInstruction.hydrate(putWiGkey), //there should already be a WI defined
    			"can't load put WI(%s)", putWiGkey
    			);
	}

   
	public Serializable getPutWiGkey() {
    	return _putWiGkey;
	}

    
    public String getAutoDbPosDestinationAscLsTz() {
		return _autodbPosDestinationAscLsTz;
	}


	public void setAutoDbPosDestinationAscLsTz(String inAutoDbPosDestinationAscLsTz) {
		this._autodbPosDestinationAscLsTz = inAutoDbPosDestinationAscLsTz;
	}


	public String getDestinationLsTzPos() {
		return _destinationLsTzPos;
	}


	public void setDestinationLsTzPosition(String inDestinationLsTzPosition) {
		this._destinationLsTzPos = inDestinationLsTzPosition;
	}


    /**
     * The assertion only checks when assertions are enabled; otherwise unset parts give a
     * NullPointerException.
     */
    public String getDestinationLsTzPosPart(int inDex) {
    	assert _destinationLsTzPosParts != null : "_destinationLsTzPosParts not set";
    	return _destinationLsTzPosParts.getPart(inDex);
    }
    
	
    /**
     * Keeps the parts and the text in step; setDestinationLsTzPosition alone changes the text but
     * not these parts.
     */
    public void setDestinationLsTzPosParts(@NotNull PositionParts inParts) {
    	_destinationLsTzPosParts = inParts;
    	_destinationLsTzPos = inParts.format();
    }

	public String getDestinationAscBlock() {
		return _destinationAscBlock;
	}


	public void setDestinationAscBlock(String inDestinationAscBlock) {
		this._destinationAscBlock = inDestinationAscBlock;
	}


	public String getDestinationAscLsTzName() {
		return _destinationAscLsTzName;
	}


	public void setDestinationAscLsTzName(String inDestinationAscLsTzName) {
		this._destinationAscLsTzName = inDestinationAscLsTzName;
	}


	public String getTruckIdOrLicenseNbr() {
		return _truckIdOrLicenseNbr;
	}


	public void setTruckIdOrLicenseNbr(String inTruckIdOrLicenseNbr) {
		this._truckIdOrLicenseNbr = inTruckIdOrLicenseNbr;
	}


	public int getPositionOnTruck() {
		return _positionOnTruck;
	}

	public void setPositionOnTruck(int inPositionOnTruck) {
		this._positionOnTruck = inPositionOnTruck;
	}


	public long getCtrCenterToChassisBackMm() {
		return _ctrCenterToChassisBackMm;
	}

	public void setCtrCenterToChassisBackMm(long inCtrCenterToChassisBackMm) {
		this._ctrCenterToChassisBackMm = inCtrCenterToChassisBackMm;
	}
		
	/**
	 * Falls back to CHASSIS_ID when no chassis id has been set, so callers never get null.
	 */
	public String getChassisId() {
		return _chassisId != null ? _chassisId : CHASSIS_ID;
	}

	public void setChassisId(String inChassisId) {
		this._chassisId = inChassisId;
	}
	
	   /**
	    * Throws NullPointerException naming the gkey when nothing loads, including when _tvGkey
	    * was never set.
	    */
	   public TruckVisitDetails getTvdtls() {
		   	TruckVisitDetails tvd = (TruckVisitDetails)TruckVisitDetails.hydrate(this.getTvGkey());
		   	return Preconditions.checkNotNull(tvd,	"can't load TruckVisit(%s)", getTvGkey());
	   }
 
	  public Serializable getTvGkey() {
	    	return _tvGkey;
		}

	// TEAMS positions: the same ECS-format strings as the AutoDb positions.

	/** TEAMS form of {@link #getAutoDbPosDestinationAscLsTz()}. */
	public String getTeamsPosDestinationAscLsTz() {
		return getAutoDbPosDestinationAscLsTz();
	}
}
