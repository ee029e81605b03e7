/*
 * Builds and resets the fixture for a test in which one 40' dry container is fetched from an ASC
 * yard block and delivered onto a truck. resetImpl first purges the CHEs and re-creates the origin
 * block, its transfer zone and the fetch CHE. It then re-creates the unit in the yard, finds or
 * creates the active truck visit, marks it arrived and plans a work instruction (WI) to a truck
 * position. The unit, visit and WI gkeys are kept in fields, and later getters reload the entities
 * from them. arriveTruckAtTp then points that WI and the truck visit at the landside transfer-zone
 * slot.
 */
package com.talbero.control.data;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * The BasicTruckDeliveryTestData class does what the name implies.
 * This class contains setup and reset methods.
 *
 */
public class BasicTruckDeliveryTestData extends BaseSingleCntrMoveTestData {
	
	/**
	 * Returned by getChassisId whenever no chassis id has been set.
	 */
	public static final String CHASSIS_ID = "CHSZ0000001";

	/**
	 * Set by initUnits to the planned delivery WI; getFetchWi and arriveTruckAtTp reload the WI
	 * through this key, so both need initUnits to have run.
	 */
	protected Serializable _fetchWiGkey;
	/**
	 * Set by initUnits from the truck visit; getTvdtls hydrates TruckVisitDetails with this same
	 * key.
	 */
	protected Serializable _tvGkey;
	
	private String _originAscBlock; // The block that the ASC is connected to 
	private String _originAscLsTzName; // The transfer zone that is connected to the _originAscBlock
	private String _autodbPosOriginAscLsTz; // This the ECS Position information for the ...Asc LS TZ.
	private String _originLsTzPos; // actual int or ext slot text
	/**
	 * Set only through setOriginLsTzPosParts, which also overwrites _originLsTzPos with the
	 * formatted parts.
	 */
	private PositionParts _originLsTzPosParts;
	private int _positionOnTruck;
	private DoorDirectionEnum _doorDir; // Which direction the container doors face on the truck
	private long _ctrCenterToChassisBackMm;
	private String _truckIdOrLicenseNbr;
	private String _chassisId;
		
	public BasicTruckDeliveryTestData() {
		super();
    }


    /**
     * Yard and CHE setup must finish first, because initUnits creates the unit in a yard slot and
     * plans a move that both depend on that setup.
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
    	Assert.assertNull(_fetchCheGkey);
    	// The assertion before this call requires _fetchCheGkey to still be null, so running this
    	// twice on one instance without clearing it fails the test.
    	ControlTestUtils.purgeChes(getFetchCheName(), getCarryCheName(), getPutCheName());
    	
     	// Re-creates the origin block, its transfer zone and the fetch CHE, and keeps the CHE gkey
     	// for the rest of the fixture.
     	_fetchCheGkey = ControlTestUtils.initAscBlockAndChe(getOriginAscBlock(), null, getOriginAscLsTzName(), getFetchCheName()).getCheGkey();
    }

	/**
	 * Truck transactions are cancelled after the base purge, so a rerun does not inherit truck
	 * activity left over from an earlier test.
	 */
	@Override
	public void purgeMovesAndHistory() {
		super.purgeMovesAndHistory();
		ControlTestUtils.cancelAllTruckTransactions();
	}
	
    @Override
    public void resetCheStates() throws BizViolation {
    	// Only the fetch CHE is reset, because a delivery uses only the fetch side.
    	ControlTestUtils.initAscChe(getFetchCheName());
    }


	/**
	 * This assumes the initYardAndChes() was successful first.
	 */
    @Override
    public void initUnits() throws BizViolation {
        
    	// Purging by unit id first lets createUnitInYard reuse the same id on every reset.
    	ControlTestUtils.purgeUnit(getUnitId());
    	
		//Create a simple 40' dry unit in the yard
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), "4200", getOrigin());
		// Both gkeys go into inherited fields, so later lookups can reload the yard visit and the
		// facility visit.
		_uyvGkey = uyv.getUyvGkey();
		_ufvGkey = uyv.getUyvUfv().getUfvGkey();		
				
		// get or create truck visit
		CarrierVisit tv = CarrierVisit.findOrCreateActiveTruckVisit(ContextHelper.getThreadFacility(), getTruckIdOrLicenseNbr());
		// Fails the test at once if no truck visit exists for the truck id (default "T100").
		Assert.assertNotNull(tv);
		_tvGkey = tv.getCvGkey();
		
		// The visit is marked arrived at the current time before any move is planned against it.
		tv.arriveToFacility(ArgoUtils.timeNow());
		//plan to move it to the appropriate truck slot
		LocPosition truckPosition = LocPosition.createTruckPosition(tv, "", getDoorDir().getKey());
		// The truck position has empty slot text and takes only the door direction; with no
		// direction set, this is AFT.
		_fetchWiGkey = ControlTestUtils.planUnitDelivery(uyv, truckPosition).getWiGkey();
	}

    
   
    
	   /**
	    * Resolves the transfer-zone slot text (default "010021.1") in the unit's own yard, sized
	    * by the unit's basic length. It writes that position and an IMMINENT_MOVE fetch state onto
	    * the WI and saves it, then moves the truck visit details to the same position.
	    */
	   public void arriveTruckAtTp() throws BizViolation {
			LocPosition pos = LocPosition.createYardPosition(getUyv().getUyvYard(), getOriginLsTzPos(), null, getUfv().getBasicLength(), true);
			WorkInstruction wi = WorkInstruction.hydrate(_fetchWiGkey);
			wi.setFieldValue(MovesField.WI_POSITION, pos);
			wi.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.IMMINENT_MOVE);
			
			HibernateApi.getInstance().save(wi);
			
			TruckVisitDetails tv = this.getTvdtls();
			if(tv!=null) {
				tv.setTvdtlsPosition(pos);
			}
	   }
 
    
	/**
	 * Returns an instance that has defaults but has not yet been reset.
	 */
	public static BasicTruckDeliveryTestData getTestData(){
		BasicTruckDeliveryTestData testData = new BasicTruckDeliveryTestData();
		testData.populateWitDefaultValues();
		return testData;
	}
	
    /**
     * All three CHE roles share "ASC01". The origin slot "010161.1" and the transfer-zone slot
     * "010021.1" are each paired with their ECS-format string.
     */
    @Override
    public void populateWitDefaultValues() {
        super.populateWitDefaultValues();       
        setUnitId("TEST0000001");
        setFetchCheName("ASC01");
        setCarryCheName("ASC01");
        setPutCheName("ASC01");
        setTruckIdOrLicenseNbr("T100");
        
        setOriginAscBlock("01ASC");
        setOriginAscLsTzName("01LS");

        setOrigin("010161.1");
        setOriginPositionEcsFormat("YARD.01ASC.1.016.1");
        setOriginLsTzPosition("010021.1");
        setAutoDbPosOriginAscLsTz("LSTP.01LS.1.002.1");
        
    }

    /**
     * Throws NullPointerException with the gkey in its message when no WI loads for it.
     */
    @NotNull
	public WorkInstruction getFetchWi() {
		return Preconditions.checkNotNull(
    			WorkInstruction.hydrate(getFetchWiGkey()), //there should already be a WI defined
    			"can't load put WI(%s)", getFetchWiGkey()
    			);
	}

   
	public Serializable getFetchWiGkey() {
    	return _fetchWiGkey;
	}

    
    public String getAutoDbPosOriginAscLsTz() {
		return _autodbPosOriginAscLsTz;
	}


	public void setAutoDbPosOriginAscLsTz(String inAutoDbPosOriginAscLsTz) {
		this._autodbPosOriginAscLsTz = inAutoDbPosOriginAscLsTz;
	}


	public String getOriginLsTzPos() {
		return _originLsTzPos;
	}


	public void setOriginLsTzPosition(String inDestinationLsTzPosition) {
		this._originLsTzPos = inDestinationLsTzPosition;
	}


	public String getOriginAscBlock() {
		return _originAscBlock;
	}


	public void setOriginAscBlock(String inOriginAscBlock) {
		this._originAscBlock = inOriginAscBlock;
	}


	public String getOriginAscLsTzName() {
		return _originAscLsTzName;
	}


	public void setOriginAscLsTzName(String inOriginAscLsTzName) {
		this._originAscLsTzName = inOriginAscLsTzName;
	}
	
    /**
     * The assertion only fires when assertions are enabled; otherwise a null parts object gives a
     * NullPointerException instead.
     */
    public String getOriginLsTzPosPart(int inDex) {
    	assert _originLsTzPosParts != null : "_originLsTzPosParts not set";
    	return _originLsTzPosParts.getPart(inDex);
    }
    
	
    /**
     * Keeps the parts and the slot text in step; a later setOriginLsTzPosition call replaces only
     * the text and leaves these parts as they were.
     */
    public void setOriginLsTzPosParts(@NotNull PositionParts inParts) {
    	_originLsTzPosParts = inParts;
    	_originLsTzPos = inParts.format();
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

	/**
	 * A null direction reads as AFT, so initUnits always has a door direction to plan with.
	 */
	public DoorDirectionEnum getDoorDir() {
		// default to aft
		return _doorDir == null? DoorDirectionEnum.AFT : _doorDir;
	}


	public void setDoorDir(DoorDirectionEnum inDoorDir) {
		this._doorDir = inDoorDir;
	}


	public long getCtrCenterToChassisBackMm() {
		return _ctrCenterToChassisBackMm;
	}


	public void setCtrCenterToChassisBackMm(long inCtrCenterToChassisBackMm) {
		this._ctrCenterToChassisBackMm = inCtrCenterToChassisBackMm;
	}


	/**
	 * Avoid null; falls back to CHASSIS_ID when not set.
	 */
	public String getChassisId() {
		return _chassisId != null? _chassisId : CHASSIS_ID;
	}


	public void setChassisId(String inChassisId) {
		this._chassisId = inChassisId;
	}
	
	   /**
	    * Throws NullPointerException naming the gkey when nothing loads for it.
	    */
	   public TruckVisitDetails getTvdtls() {
		   	TruckVisitDetails tvd = (TruckVisitDetails)TruckVisitDetails.hydrate(this.getTvGkey());
		   	return Preconditions.checkNotNull(tvd,	"can't load TruckVisit(%s)", getTvGkey());
	   }
 
	  public Serializable getTvGkey() {
	    	return _tvGkey;
		}

	// TEAMS positions: the same ECS-format strings as the AutoDb positions.

	/** TEAMS form of {@link #getAutoDbPosOriginAscLsTz()}. */
	public String getTeamsPosOriginAscLsTz() {
		return getAutoDbPosOriginAscLsTz();
	}
}
