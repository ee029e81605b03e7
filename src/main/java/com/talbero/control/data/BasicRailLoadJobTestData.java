/*
 * Builds and resets the fixture for a single-container rail load job: a fetch CHE, a lift AGV
 * carry CHE and a put CHE, an outbound train with one railcar, a container in the yard, and a
 * planned work instruction to load that container onto the railcar. resetImpl runs
 * initYardAndChes, which stores the three CHE gkeys, and then initUnits, which reads those CHEs to
 * plan the load. initUnits also stores the unit, visit and work-instruction gkeys in the inherited
 * fields. The CHE gkeys must be null on entry, so each setup path assigns them only once. Defaults
 * come from populateWitDefaultValues, and the railcar setters keep the destination strings in
 * step.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;

@SuppressWarnings("serial")
public class BasicRailLoadJobTestData extends BaseSingleCntrMoveTestData {


	/**
	 * Yard and CHEs are set up before the units because initUnits plans the load at the put CHE's
	 * point of work and ties it to the carry CHE.
	 */
	@Override
	protected void resetImpl() throws BizViolation {

		this.initYardAndChes();
		this.initUnits();

	}

	@Override
	public void initYardAndChes() throws BizViolation {

		// Creates the track plan and transfer zone named by the track-plan settings; the carry
		// CHE's last known position further down uses that plan's transfer-zone slot.
		ControlRailTestUtils.initializeTrackPlanAndTransferZone(this.getTrackPlanName()
																												  , this.getTrackPlanTzName());

		// The CHE gkeys must not be set yet.
		Assert.assertNull(this._fetchCheGkey);
		Assert.assertNull(this._carryCheGkey);
		Assert.assertNull(this._putCheGkey);

    // Removes any CHEs left under these names, so the creations below do not meet existing ones.
    ControlTestUtils.purgeChes(this.getFetchCheName()
												, this.getCarryCheName()
												, this.getPutCheName());

		// The RGC CHE is created under the fetch name and its gkey becomes the put CHE key; the
		// fetch key comes from the ASC block setup instead.
		Che rgcChe = ControlRailTestUtils.initRgcChe(this.getFetchCheName());
		this._fetchCheGkey = ControlTestUtils.initAscBlockAndCheForRail(
				this.getOriginAscBlockName(), null, this.getOriginAscBlockTzName(),
				this.getPutCheName()
		).getCheGkey();
		this._carryCheGkey = ControlTestUtils.initLiftAgvChe(this.getCarryCheName()).getCheGkey();
		this._putCheGkey = rgcChe.getCheGkey();

		ControlRailTestUtils.layoutRailYard(false);

	  // Placing the carry CHE at the track-plan transfer-zone slot is best effort: a BizViolation
	  // is only logged, and setup keeps the CHEs already created.
	  try {
        LocPosition cheLastKnownPosition = LocPosition.createYardPosition(
                ContextHelper.getThreadYard(), this.getTrackPlanTzSlot(), "",
                EquipBasicLengthEnum.BASIC20, true);

        Che carryChe = Che.hydrate(this._carryCheGkey);
        carryChe.setCheLastKnownLocPos(cheLastKnownPosition);
    } catch (BizViolation inBizViolation) {
      LOGGER.error("Could not set Last Known Position for CarryChe", inBizViolation);
    }
	}

  /**
   * Re-initialises the RGC and lift AGV CHEs by name without touching the stored gkeys, so it can
   * run again after initYardAndChes.
   */
  @Override
  public void resetCheStates() throws BizViolation {
    ControlRailTestUtils.initRgcChe(this.getFetchCheName());
    ControlTestUtils.initLiftAgvChe(this.getCarryCheName());
	}


  /**
   * Initializes the set of units that are going to be used by this test-data instance. In
   * particular, this method creates the train visit, the rail-car and the container.
   *
   * @throws BizViolation
   */
  @Override
  public void initUnits() throws BizViolation {
		//create train visit
    Serializable tvdGKey = ControlRailTestUtils.createTrainVisitDetails(this.getTrainCvId(),
                                                                        TrainDirectionEnum.OUTBOUND);
		//create a railcar visit
    Serializable railcarVisitGKey = ControlRailTestUtils.createRailcarVisit(tvdGKey
                                                                            , this.getRailcarCvId()
                                                                            , this.getRailcarSequence()
                                                                            , ControlRailTestUtils.RailCarTypeEnum.S2X20
                                                                            , this.getRailcarPos());
    // The railcar position is built from the hydrated railcar visit, and its bin is copied from
    // that visit's own position.
    RailcarVisit railcarVisit = RailcarVisit.hydrate(railcarVisitGKey);
    LocPosition railcarPos = LocPosition.createRailcarPosition(railcarVisit, this.getPosOnRailCar(),
                                                               null);
    railcarPos.setPosBin(railcarVisit.getRcarvPosition().getPosBin());
		// add the unit
    ControlTestUtils.purgeUnit(this.getUnitId());
    // A newly created train visit is moved to WORKING before the unit is attached to it; a visit
    // in any other phase is left as it is.
    TrainVisitDetails trainVisitDetails = TrainVisitDetails.hydrate(tvdGKey);
    CarrierVisit trainVisit = trainVisitDetails.getCvdCv();
    if (CarrierVisitPhaseEnum.CREATED.equals(trainVisit.getCvVisitPhase())) {
      trainVisit.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
    }
    // Creates the container at the origin yard slot and links it to the train visit; the purge
    // above keeps the unit id free.
    UnitYardVisit uyv = ControlRailTestUtils.createUnitInYard(this.getUnitId(),
                                                              "2200",
                                                              this.getOrigin(),
                                                              null,
                                                              trainVisit
                                                              );


		// Only gkeys are kept in the inherited fields, not live objects, and the container length
		// is taken from the unit's nominal length.
		this._uyvGkey = uyv.getUyvGkey();
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		this.setContainerLength(this.getUnitNominalLength(ufv));
		this._ufvGkey = ufv.getUfvGkey();

		// Plans the load from the yard to the railcar position at the put CHE's point of work; no
		// work assignment exists yet, so the carry WA key is cleared.
		this._carryWiGkey = ControlRailTestUtils.planUnitRailLoad(uyv, railcarPos
		                                     , this.getPutChe().getChePointOfWork()).getWiGkey();
		this._carryWaGkey = null;

	  // The WI is tied to the carry CHE with an aft door direction, and the unit's current door
	  // direction is set to north.
	  WorkInstruction wi = this.getCarryWi();
	  wi.setFieldValue(MovesField.WI_INTENDED_CHE, this.getCarryChe());
		wi.updateWiDoorDirection(DoorDirectionEnum.AFT);
		ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);

		// Make the point of work's owner pool the same as the carry CHE's pool, and use the A4
		// dispatch mode when that pool is an AGV pool.
		wi.getWiWorkQueue().getWqPowViaWorkShift().setPointofworkOwnerPool(this.getCarryChe().getChePool());
		// The pool name check is case-sensitive, so a pool named "agv1" keeps its existing
		// dispatch mode.
		if (this.getCarryChe().getChePool().getPoolName().contains("AGV")) {
		  wi.getWiWorkQueue().getWqPowViaWorkShift().setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}
		// make sure there is a Transfer queue
		ControlTestUtils.findOrCreateTransferQueue();
		// The WI and the facility visit are saved and flushed, so later queries in the same
		// session see the planned move.
		HibernateApi.getInstance().saveOrUpdate(wi);
		HibernateApi.getInstance().update(ufv);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Lets a caller reuse CHEs created elsewhere: the keys are assigned before initUnits runs,
	 * because its getPutChe and getCarryChe calls depend on them, and the null checks reject a
	 * second assignment.
	 */
	@Override
	public void initUnits(	Serializable inFetchCheGkey,
													Serializable inCarryCheGkey,
													Serializable inPutCheGkey) throws BizViolation
	{
		// The CHE gkeys must not be set yet.
		Assert.assertNull(this._fetchCheGkey);
		Assert.assertNull(this._carryCheGkey);
		Assert.assertNull(this._putCheGkey);

		// Set the GKEYs directly instead of creating the CHEs.
		this._fetchCheGkey = inFetchCheGkey;
		this._carryCheGkey = inCarryCheGkey;
		this._putCheGkey = inPutCheGkey;

		this.initUnits();

	}



	/**
	 * Only flushes pending changes; no AGV or work-instruction state is altered here.
	 */
	public void processAgvTravelToAscToLoad() throws BizViolation {
		HibernateApi.getInstance().flush();
	}


	/**
	 * Each call creates a new work assignment for the fetch CHE; no WI is attached to it here.
	 */
	public WorkAssignment dispatchRgcMove() throws BizViolation {

		// Create a WA for the fetch CHE.
    return WorkAssignment.create(this.getFetchChe());

	}

	/**
	 * Logs with a placeholder unit name and then dispatches exactly as dispatchRgcMove does.
	 */
	public WorkAssignment initiateRgcMove() throws BizViolation {
		LOGGER.info("initiateRgcMove(" + this.getFetchChe().getCheShortName()  + ", <unknown unit> )");
		return this.dispatchRgcMove();
	}

	////////////// Generic Fields ///////////////

	public static final String UNIT_ID                 = "TEST0000020";
	public static final String FETCH_CHE_NAME          = "RMG102";
	public static final String PUT_CHE_NAME            = "ASC08";
	public static final String CARRY_CHE_NAME          = "AGV01";
	/**
	 * The AGV location and its ECS form use the same string.
	 */
	public static final String AGV_LOC_SLOT            = "AGV01.F.F";
	public static final String AGV_LOC_SLOT_ECS        = "AGV01.F.F";
	public static final String ORIGIN                  = "080133.1";
	public static final String ORIGIN_ECS              = "YARD.08.3.013.1";
	public static final String ASC_STOWAGE_BLOCK_NAME = "08ASC";
	public static final String ASC_LSTZ_BLOCK_NAME     = "08LS";
	public static final String ASC_LSTZ_SLOT           = "080011.1";
	public static final String ASC_LSTZ_ECS_POSITION   = "LSRACK.08LS.1";
	public static final String RAILCAR_POS        = "A-1";
  public static final String RAILCAR_POS_ECS        = "YARD.TRPL.A.1";
	public static final String TRACKPLAN_NAME        = "TRPL";
	public static final String TRACKPLAN_TZ_NAME     = "78RM";
	public static final String TRACKPLAN_TZ_SLOT     = "7002002";

  public static final String TRACKPLAN_TZ_ECS     = "YARD.78RM.2";

	/**
	 * The RGC track-spot ECS position is the same string as TRACKPLAN_TZ_ECS.
	 */
	public static final String AUTODB_POS_RGC_TP = "YARD.78RM.2";

	///////////// Destination-Dependent Fields /////////////

	private String _originAscBlockName;
	private String _originAscBlockTzName;
  /**
   * Not filled in by populateWitDefaultValues, so it stays null unless its setter is called.
   */
  private String _originAscBlockTzType;
	private String _originTz;
	private String _autodbPosOriginTz;

	private String _trainCvId;
	private String _railcarCvId;
	private long   _railcarSequence;

	private String _posOnRailCar;
	private String _railcarPos;

	private String _autodbPosRailcarPos;

  private String _trackPlanName;
  private String _trackPlanTzName;
  private String _trackPlanTzSlot;

  private String _autodbPosTrackSpotTz;

  private String _vesselSlot;

	////////////////////////////////////////////

	public static final String POS_ON_RAILCAR = null;
	public static final String TRAIN_CV_ID = "AGVTROUT01";
	public static final String RAILCAR_CV_ID = "RAILOUT01";
	public static final long RAILCAR_SEQUENCE = 1;
	public static final String VESSEL_SLOT = "010282";

	/**
	 * Returns a fresh instance holding only default values; nothing is persisted here.
	 */
	public static BasicRailLoadJobTestData getDefaultData() {

		BasicRailLoadJobTestData testData = new BasicRailLoadJobTestData();
		testData.populateWitDefaultValues();
		return testData;

	}

	@Override
	public void populateWitDefaultValues() {

		// The parent's defaults are applied first, so the values below override them.
		super.populateWitDefaultValues();

		this.setUnitId(UNIT_ID);
		this.setFetchCheName(FETCH_CHE_NAME);
		this.setCarryCheName(CARRY_CHE_NAME);
		this.setPutCheName(PUT_CHE_NAME);
		this.setLocSlotItv(AGV_LOC_SLOT);
		this.setPosOnItvEcsFormat(AGV_LOC_SLOT_ECS);
		this.setOrigin(ORIGIN);
		this.setOriginAscBlockName(ASC_STOWAGE_BLOCK_NAME);
		this.setOriginAscBlockTzName(ASC_LSTZ_BLOCK_NAME);
		this.setOriginTzPosition(ASC_LSTZ_SLOT);
		this.setOriginPositionEcsFormat(ORIGIN_ECS);
		this.setAutoDbPosOriginTz(ASC_LSTZ_ECS_POSITION);

	  // Both setPosOnRailCar and setRailcarCvId recompute the destination; with the null default
	  // position, the final result is "R-RAILOUT01" and "RAIL.RAILOUT01".
	  this.setPosOnRailCar(POS_ON_RAILCAR);
    this.setTrainCvId(TRAIN_CV_ID);
    this.setRailcarCvId(RAILCAR_CV_ID);
    this.setRailcarSequence(RAILCAR_SEQUENCE);
    this.setRailcarPos(RAILCAR_POS);
    this.setTrackPlanName(TRACKPLAN_NAME);
    this.setTrackPlanTzName(TRACKPLAN_TZ_NAME);
    this.setTrackPlanTzSlot(TRACKPLAN_TZ_SLOT);
    this.setVesselSlot(VESSEL_SLOT);

    this.setAutoDbPosRailcarPos(RAILCAR_POS_ECS);
    this.setAutoDbPosTrackSpotTz(AUTODB_POS_RGC_TP);

	}

  /**
   * Derives both destination strings from the railcar visit id and the optional position: id
   * RAILOUT01 with position 2 gives "R-RAILOUT01.2" and "RAIL.RAILOUT01.2". An empty id gives "R-"
   * and "RAIL." and ignores the position.
   */
  private void updateDestination() {
    String destination = "";
    if (!StringUtils.isEmpty(this.getRailcarCvId())) {
      destination = this.getRailcarCvId();
      if (!StringUtils.isEmpty(this.getPosOnRailCar())) {
        destination += "." + this.getPosOnRailCar();
      }
    }

    this.setDestination("R-" + destination);
    this.setDestinationPositionEcsFormat("RAIL." + destination);

  }
	/**
	 * The destination transfer zone is the track-plan one, 78RM by default.
	 */
	@Override
	public String getDestinationTzName() {
    return getTrackPlanTzName();
	}

	public String getOriginAscBlockName() {
		return this._originAscBlockName;
	}

	public void setOriginAscBlockName(String inOriginAscBlockName) {
		this._originAscBlockName = inOriginAscBlockName;
	}

	public String getOriginAscBlockTzName() {
		return this._originAscBlockTzName;
	}


	public void setOriginAscBlockTzName(String inOriginAscBlockTzName) {
		this._originAscBlockTzName = inOriginAscBlockTzName;
	}

	/**
	 * The origin transfer zone is the ASC block's transfer-zone name, 08LS by default.
	 */
	@Override
	public String getOriginTzName() {
		return this.getOriginAscBlockTzName();
	}

	@Override
	public String getOriginTzPosition() {
		return this._originTz;
	}

	public void setOriginTzPosition(String inOriginTz) {
		this._originTz = inOriginTz;
	}

	/**
	 * Returns the value set through setAutoDbPosOriginTz, which is LSRACK.08LS.1 by default.
	 */
	@Override
	public String getItvPositionAtOriginTzEcsFormat() {
		return this._autodbPosOriginTz;
	}

	 public void setAutoDbPosOriginTz(String inAutoDbPosOriginTz) {
		this._autodbPosOriginTz = inAutoDbPosOriginTz;
	}

  public String getTrainCvId() {
    return _trainCvId;
  }

  public void setTrainCvId(String inTrainCvId) {
    _trainCvId = inTrainCvId;
  }

  public String getRailcarCvId() {
    return _railcarCvId;
  }

  /**
   * Setting the id also rebuilds the destination and its ECS form.
   */
  public void setRailcarCvId(String inRailcarCvId) {
    _railcarCvId = inRailcarCvId;
    updateDestination();
  }

  public long getRailcarSequence() {
    return _railcarSequence;
  }

  public void setRailcarSequence(long inRailcarSequence) {
    _railcarSequence = inRailcarSequence;
  }

  public String getPosOnRailCar() {
    return _posOnRailCar;
  }

  /**
   * Setting the position also rebuilds the destination, but the position only shows in it while a
   * railcar visit id is set.
   */
  public void setPosOnRailCar(String inPosOnRailCar) {
    _posOnRailCar = inPosOnRailCar;
    updateDestination();
  }

  public String getRailcarPos() {
    return _railcarPos;
  }

  public void setRailcarPos(String inRailcarPos) {
    _railcarPos = inRailcarPos;
  }

  public String getTrackPlanName() {
    return _trackPlanName;
  }

  public void setTrackPlanName(String inTrackPlanName) {
    _trackPlanName = inTrackPlanName;
  }

  public String getTrackPlanTzName() {
    return _trackPlanTzName;
  }

  public void setTrackPlanTzName(String inTrackPlanTzName) {
    _trackPlanTzName = inTrackPlanTzName;
  }

  public String getTrackPlanTzSlot() {
    return _trackPlanTzSlot;
  }

  public void setTrackPlanTzSlot(String inTrackPlanTzSlot) {
    _trackPlanTzSlot = inTrackPlanTzSlot;
  }

  public String getAutoDbPosRailcarPos() {
    return _autodbPosRailcarPos;
  }

  public void setAutoDbPosRailcarPos(String inAutoDbPosRailcarPos) {
    _autodbPosRailcarPos = inAutoDbPosRailcarPos;
  }

  public String getAutoDbPosTrackSpotTz() {
    return _autodbPosTrackSpotTz;
  }

  public void setAutoDbPosTrackSpotTz(String inAutoDbPosTrackSpotTz) {
    _autodbPosTrackSpotTz = inAutoDbPosTrackSpotTz;
  }

  public String getOriginAscBlockTzType() {
    return _originAscBlockTzType;
  }

  public void setOriginAscBlockTzType(String inOriginAscBlockTzType) {
    _originAscBlockTzType = inOriginAscBlockTzType;
  }

  public String getVesselSlot() {
    return _vesselSlot;
  }

  public void setVesselSlot(String inVesselSlot) {
    _vesselSlot = inVesselSlot;
  }
}
