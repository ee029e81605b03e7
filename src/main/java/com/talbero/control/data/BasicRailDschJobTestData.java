/*
 * Builds and drives the fixture for a single-container rail discharge job: a train and railcar
 * holding one container, a rail transfer zone block, a rail fetch CHE, a lift AGV carry CHE and an
 * ASC put CHE. resetImpl sets up the yard and CHEs before the units, because unit planning reads
 * the fetch CHE's point of work and then hands the carry CHE to the work instruction. Later test
 * steps reach the fetch work instruction as the carry instruction's previous one. They accept and
 * dispatch it, then complete the carry work assignment and advance its move stage. Defaults come
 * from populateWitDefaultValues, and changing the railcar id or the position on the railcar
 * recomputes the origin strings.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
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
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;

/**
 * Holds the rail-specific names, ids and positions, and exposes them to the base class through
 * overridden getters such as getOriginTzName and getDestinationTzPosition.
 */
public class BasicRailDschJobTestData extends BaseSingleCntrMoveTestData {

  private String _destinationAscBlockName;
  private String _destinationAscBlockTzName;
  private String _destinationTz;
  private String _autodbPosDestinationTz;
  private String _trainCvId;
  private String _railcarCvId;

  /**
   * Passed to createRailcarVisit as the railcar's sequence within the train visit.
   */
  private long _railcarSequence;

  /**
   * May be null, as it is by default; when empty, the origin strings carry no position suffix.
   */
  private String _posOnRailCar;
  private String _railcarPos;
  private String _autodbPosRailcarPos;
  private String _trackPlanName;
  private String _trackPlanTzName;
  private String _trackPlanTzSlot;
  private String _autodbPosTrackPlanTz;

  // Hard-coded constants
  public static final String UNIT_ID = "TEST0000010";
  public static final String FETCH_CHE_NAME = "RGC102";
  public static final String PUT_CHE_NAME = "ASC07";
  public static final String CARRY_CHE_NAME = "AGV01";
  
  public static final String AGV_LOC_SLOT = "AGV01.F.F";
  public static final String AGV_LOC_SLOT_ECS = "AGV01.F.F";
  
  /**
   * DESTINATION is the slot handed to planUnitRailDischarge; DESTINATION_ECS is the same target
   * given to setDestinationPositionEcsFormat.
   */
  public static final String DESTINATION = "070133.1";
  public static final String DESTINATION_ECS = "YARD.07.3.013.1";
  
  public static final String ASC_STOWAGE_BLOCK_NAME = "07ASC";
  public static final String ASC_LSTZ_BLOCK_NAME = "07LS";
  public static final String ASC_LSTZ_SLOT = "070011.1";
  public static final String ASC_LSTZ_ECS_POSITION = "LSRACK.07LS.1";

  public static final String RAILCAR_POS = "A-1";
  public static final String RAILCAR_POS_ECS = "YARD.TRPL.A.1";

  public static final String TRACKPLAN_NAME = "TRPL";
  public static final String TRACKPLAN_TZ_NAME = "78RM";
  public static final String TRACKPLAN_TZ_SLOT = "7001002";
  public static final String TRACKPLAN_TZ_ECS = "YARD.78RM.1";
  public static final String AUTODB_POS_RGC_TP = "YARD.78RM.1";

  
  @Override
  protected void resetImpl() throws BizViolation {
    // initUnits reads the fetch CHE's point of work and the carry CHE's pool, so the CHEs must
    // exist before it runs.
    initYardAndChes();
    initUnits();
  }
  
  @Override
  public void initYardAndChes() throws BizViolation {
    // Set up the track plan and transfer zone
    ControlRailTestUtils.initializeTrackPlanAndTransferZone( getTrackPlanName(), getTrackPlanTzName() );
    // This layout call runs before any CHE exists; a second call, with false, follows once all
    // three CHEs are created.
    ControlRailTestUtils.layoutRailYard();
    
    StackBlock railTzBlock = StackBlock.findStackBlock( getTrackPlanTzName() );
    // The transfer zone block must have been created by the call above; otherwise the test fails
    // here before any CHE is touched.
    Assert.assertNotNull( railTzBlock );
    railTzBlock.updateStkblkDirection( CompassDirectionEnum.NORTH );
    HibernateApi.getInstance().saveOrUpdate( railTzBlock );
    
    // These asserts allow only one CHE setup per data object; a second call, or a call after
    // initUnits with given gkeys, fails.
    Assert.assertNull( _fetchCheGkey );
    Assert.assertNull( _carryCheGkey );
    Assert.assertNull( _putCheGkey );
    
    // Clean up the CHEs if already defined.
    ControlTestUtils.purgeChes( getFetchCheName(), getCarryCheName(), getPutCheName() );
    
    // The gkey of each new CHE is kept so later getters can reload it.
    Che rgcChe = ControlRailTestUtils.initRgcChe( getFetchCheName() );
    _fetchCheGkey =  rgcChe.getCheGkey();
    
    Che carryChe = ControlTestUtils.initLiftAgvChe( getCarryCheName() );
    _carryCheGkey =  carryChe.getCheGkey();

    // Creates the ASC stowage block together with its transfer zone block and the put CHE in one
    // call.
    Che ascChe = ControlTestUtils.initAscBlockAndCheForRail( getDestinationAscBlockName(),
        null, getDestinationAscBlockTzName(), getPutCheName() );
    _putCheGkey =  ascChe.getCheGkey();
    ControlRailTestUtils.layoutRailYard(false);
  }

  @Override
  public void resetCheStates() throws BizViolation {
    // Re-initialize the CHEs.
    ControlRailTestUtils.initRgcChe( getFetchCheName() );
    ControlTestUtils.initLiftAgvChe( getCarryCheName() );
    ControlTestUtils.initAscChe( getPutCheName() );
  }
  
  @Override
  public void initUnits() throws BizViolation {
    // Clean up any leftover unit with the test unit id
    ControlTestUtils.purgeUnit( getUnitId() );

    // Setup the train and railcar on the track
    Serializable tvdGKey = ControlRailTestUtils.createTrainVisitDetails( getTrainCvId(), TrainDirectionEnum.THROUGH);

    // The railcar visit is an S2X20 type placed at getRailcarPos on the new train visit.
    Serializable railcarVisitGKey = ControlRailTestUtils.createRailcarVisit( tvdGKey, getRailcarCvId(), getRailcarSequence(),
        ControlRailTestUtils.RailCarTypeEnum.S2X20, getRailcarPos() );

    RailcarVisit railcarVisit = RailcarVisit.hydrate( railcarVisitGKey );
    // Builds the railcar position from the visit and copies the bin of the railcar visit's own
    // position, so the unit can be placed on the same bin.
    LocPosition railcarPos = LocPosition.createRailcarPosition( railcarVisit, getPosOnRailCar(), null );
    railcarPos.setPosBin(railcarVisit.getRcarvPosition().getPosBin());
    // Flushes so the train visit, railcar visit and position are in the session before the
    // container is stowed against their gkeys.
    HibernateApi.getInstance().flush();

    // Create a container that we fetch as the carry one.
    UnitYardVisit uyv = ControlRailTestUtils.stowCtrOnInboundRailcar( getUnitId(), tvdGKey, railcarVisitGKey, "2200", getPosOnRailCar() );

    _uyvGkey = uyv.getUyvGkey();
    _ufvGkey = uyv.getUyvUfv().getUfvGkey();
    // The stowed unit's last known position gets the railcar bin from above, keeping unit and
    // railcar on the same bin.
    LocPosition unitPosition = uyv.getUyvUfv().getUfvLastKnownPosition();
    unitPosition.setPosBin(railcarPos.getPosBin());
    uyv.getUyvUfv().updateLastKnownPositionForCargo(unitPosition);
    uyv.getUyvUfv().updateCurrentDoorDir( DoorDirectionEnum.AFT );
    HibernateApi.getInstance().flush();

    // Plan the unit for discharge
    _carryWiGkey = ControlRailTestUtils.planUnitRailDischarge( uyv, getDestination(),
        getFetchChe().getChePointOfWork() ).getWiGkey();

    // No carry work assignment exists yet; processAgvLoadedAtRgc reads it from the instruction
    // instead.
    _carryWaGkey = null;

    // Assign AGV to WI
    WorkInstruction wi = getCarryWi();
    wi.setFieldValue( MovesField.WI_INTENDED_CHE, getCarryChe() );
    // A4 mode for AGV
    wi.getWiWorkQueue().getWqPowViaWorkShift().setPointofworkOwnerPool( getCarryChe().getChePool() );

    // A4 is set only when the pool name contains "AGV": a pool named "AGV_POOL" gets A4, while a
    // pool named "ITV" keeps its current mode.
    if (getCarryChe().getChePool().getPoolName().contains( "AGV" )) {
      wi.getWiWorkQueue().getWqPowViaWorkShift().setPointofworkDispatchModeEnum( PowDispatchModeEnum.A4 );
    }
    ControlTestUtils.findOrCreateTransferQueue();
    // Saves and flushes so the intended CHE and the dispatch settings are in the session before
    // the test dispatches.
    HibernateApi.getInstance().saveOrUpdate( wi );
    HibernateApi.getInstance().flush();
  }

  /**
   * Initialize the units using the given CHE gkeys.
   */
  @Override
  public void initUnits(Serializable inFetchCheGkey, Serializable inCarryCheGkey,
                        Serializable inPutCheGkey) throws BizViolation {
    // The supplied gkeys stand in for the ones initYardAndChes would set, so this overload must be
    // called on a data object whose CHEs were not set up yet.
    Assert.assertNull( _fetchCheGkey );
    Assert.assertNull( _carryCheGkey );
    Assert.assertNull( _putCheGkey );

    _fetchCheGkey = inFetchCheGkey;
    _carryCheGkey = inCarryCheGkey;
    _putCheGkey   = inPutCheGkey;

    initUnits();
  }

  /**
   * Process the travel of an AGV to the RGC to be loaded.
   */
  public void processAgvTravelToRgcToLoad() throws BizViolation {
    // Create an accepted Work Assignment for the fetch CHE and attach it to the fetch Work Instruction.
    WorkInstruction fetchWi = getCarryWi().getPreviousWorkInstruction();
    // The fetch CHE gets a new work assignment linked to the fetch instruction and marked
    // ACCEPTED; the flush makes it visible to the later dispatch lookup.
    WorkAssignment fetchWa = WorkAssignment.create( getFetchChe() );
    fetchWi.updateWiCheWorkAssignment( fetchWa );
    fetchWa.setWorkassignmentStatusEnum( WaStatusEnum.ACCEPTED );
    HibernateApi.getInstance().flush();
  }

  /**
   * Process an AGV being loaded at the RGC.
   */
  public void processAgvLoadedAtRgc() throws BizViolation {
    // Move: Complete unladen WA, advance move stage and let that advanced update history for ITV.
    WorkAssignment unladenWa = getCarryWaFromWi();
    // The order matters: the assignment is completed, the instruction's move stage goes from
    // PLANNED to CARRY_UNDERWAY, history is updated, and only then is the next laden assignment
    // requested or the vehicle made idle.
    getControlManager().advanceWorkAssignmentStatus( unladenWa, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED );
    getControlManager().advanceWiMoveStageForWa( unladenWa, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY );
    getControlManager().updateHistoryChesForCarry( unladenWa );
    // Request next assignment.
    getControlDispatcher().requestLadenDispOrMakeItvIdle( unladenWa );

    HibernateApi.getInstance().flush();
  }

  /**
   * Dispatch the RGC move
   *
   * @return WorkAssignment - the one to dispatch
   */
  public WorkAssignment dispatchRgcMove() throws BizViolation {
    // Looks up a work assignment for the fetch CHE on the fetch instruction, creating one if none
    // is found.
    return ControlTestUtils.findOrCreateWorkAssignment( getFetchChe(), getCarryWi().getPreviousWorkInstruction() );
  }

  /**
   * Initiate the RGC move: process the AGV travel to the RGC and dispatch the RGC.
   */
  public WorkAssignment initiateRgcMove() throws BizViolation {
    LOGGER.info( "initiateRgcMove(" + getFetchChe().getCheShortName() + ", <unknown unit> )" );

    // AGV: Travel to the RGC to be loaded.
    processAgvTravelToRgcToLoad();

    return dispatchRgcMove();
  }

  /**
   * Complete an RGC move
   */
  @Override
  public void completeRgcMoveCtrFromRailToAgv( WorkAssignment inCarryWa ) throws BizViolation {
    // Only the move stage of the given assignment changes, from PLANNED to CARRY_UNDERWAY; no
    // status is advanced here.
    getControlManager().advanceWiMoveStageForWa( inCarryWa, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY );
  }

  // --------------------------------------------------------------------------
  // Default values
  // --------------------------------------------------------------------------
  public static final String POS_ON_RAILCAR = null;
  public static final String TRAIN_CV_ID = "AGVTRIN01";
  public static final String RAILCAR_CV_ID = "RAILIN01";
  public static final long RAILCAR_SEQUENCE = 1;
  public static final String RAILCAR_VISIT_ID = RAILCAR_CV_ID; 

  /**
   * Return a new instance of a test data object with the default data.
   */
  public static BasicRailDschJobTestData getDefaultData() {
    BasicRailDschJobTestData testData = new BasicRailDschJobTestData();
    // Default setters run on the fresh object, so its stored gkeys stay null until initYardAndChes
    // or initUnits fills them.
    testData.populateWitDefaultValues();
    return testData;
  }


  @Override
  public void populateWitDefaultValues() {
    // The base defaults are applied first so the rail values below override any shared field.
    super.populateWitDefaultValues();
    setUnitId( UNIT_ID );
    setFetchCheName(FETCH_CHE_NAME);
    setCarryCheName(CARRY_CHE_NAME);
    setPutCheName(PUT_CHE_NAME);
    setLocSlotItv(AGV_LOC_SLOT);
    setPosOnItvEcsFormat(AGV_LOC_SLOT_ECS);
    setDestination(DESTINATION);
    setDestinationAscBlockName(ASC_STOWAGE_BLOCK_NAME);
    setDestinationAscBlockTzName(ASC_LSTZ_BLOCK_NAME);
    setDestinationTz(ASC_LSTZ_SLOT);
    setDestinationPositionEcsFormat(DESTINATION_ECS);
    setAutoDbPosDestinationTz( ASC_LSTZ_ECS_POSITION );
    // Setting the position calls updateOrigin while the railcar id may still be unset, giving
    // "R-"; the railcar id set next recomputes the origin.
    setPosOnRailCar( POS_ON_RAILCAR );
    setTrainCvId( TRAIN_CV_ID );
    setRailcarCvId( RAILCAR_CV_ID );
    setRailcarSequence( RAILCAR_SEQUENCE );
    setRailcarPos( RAILCAR_POS );
    setTrackPlanName( TRACKPLAN_NAME );
    setTrackPlanTzName( TRACKPLAN_TZ_NAME );
    setTrackPlanTzSlot( TRACKPLAN_TZ_SLOT );
    setAutoDbPosRailcarPos( RAILCAR_POS_ECS );
    setAutoDbPosTrackPlanTz( AUTODB_POS_RGC_TP );
  }

  /**
   * Builds the origin from the railcar id, plus the position when both are non-empty: id
   * "RAILIN01" with position "2" gives "R-RAILIN01.2" and "RAIL.RAILIN01.2". A position without an
   * id is ignored.
   */
  private void updateOrigin() {
    String origin = "";
    if (!StringUtils.isEmpty( getRailcarCvId() )) {
      origin = getRailcarCvId();
      if (!StringUtils.isEmpty( getPosOnRailCar() )) {
        origin += "." + getPosOnRailCar();
      }
    }
    setOrigin( "R-" + origin );
    setOriginPositionEcsFormat( "RAIL." + origin );
  }

  public String getDestinationAscBlockName() {
    return _destinationAscBlockName;
  }

  public void setDestinationAscBlockName( String inDestinationAscBlockName ) {
    _destinationAscBlockName = inDestinationAscBlockName;
  }

  public String getDestinationAscBlockTzName() {
    return _destinationAscBlockTzName;
  }

  public void setDestinationAscBlockTzName( String inDestinationAscBlockTzName ) {
    _destinationAscBlockTzName = inDestinationAscBlockTzName;
  }

  /**
   * Returns the value stored by setDestinationTz, the slot of the destination transfer zone.
   */
  @Override
  public String getDestinationTzPosition() {
    return _destinationTz;
  }

  public void setDestinationTz( String inDestinationTz ) {
    _destinationTz = inDestinationTz;
  }

  /**
   * Get the autoDb position of the destination transfer zone.
   */
  @Override
  public String getItvPositionAtDestTzEcsFormat() {
    return _autodbPosDestinationTz;
  }

  /**
   * Set the autoDb position of the destination transfer zone
   */
  public void setAutoDbPosDestinationTz( String inAutoDbPosDestinationTz ) {
    _autodbPosDestinationTz = inAutoDbPosDestinationTz;
  }

  public String getTrainCvId() {
    return _trainCvId;
  }

  public void setTrainCvId( String inTrainCvId ) {
    _trainCvId = inTrainCvId;
  }

  public String getRailcarCvId() {
    return _railcarCvId;
  }

  public void setRailcarCvId( String inRailcarCvId ) {
    // The origin strings depend on this id, so they are rebuilt on every change.
    _railcarCvId = inRailcarCvId;
    updateOrigin();
  }

  public long getRailcarSequence() {
    return _railcarSequence;
  }

  public void setRailcarSequence( long inRailcarSequence ) {
    _railcarSequence = inRailcarSequence;
  }

  public String getPosOnRailCar() {
    return _posOnRailCar;
  }

  public void setPosOnRailCar( String inPosOnRailCar ) {
    // The origin strings depend on this position, so they are rebuilt on every change.
    _posOnRailCar = inPosOnRailCar;
    updateOrigin();
  }

  public String getRailcarPos() {
    return _railcarPos;
  }

  public void setRailcarPos( String inRailcarPos ) {
    _railcarPos = inRailcarPos;
  }

  public String getTrackPlanName() {
    return _trackPlanName;
  }

  public void setTrackPlanName( String inTrackPlanName ) {
    _trackPlanName = inTrackPlanName;
  }

  /**
   * For a rail discharge, the origin transfer zone is the track plan's transfer zone block.
   */
  @Override
  public String getOriginTzName() {
    return getTrackPlanTzName();
  }
  
  public String getTrackPlanTzName() {
    return _trackPlanTzName;
  }

  public void setTrackPlanTzName( String inTrackPlanTzName ) {
    _trackPlanTzName = inTrackPlanTzName;
  }

  public String getTrackPlanTzSlot() {
    return _trackPlanTzSlot;
  }

  public void setTrackPlanTzSlot( String inTrackPlanTzSlot ) {
    _trackPlanTzSlot = inTrackPlanTzSlot;
  }

  /**
   * Return the autodbPosRailcarPos position.
   */
  public String getAutoDbPosRailcarPos() {
    return _autodbPosRailcarPos;
  }

  public void setAutoDbPosRailcarPos( String inAutoDbPosRailcarPos ){
    _autodbPosRailcarPos = inAutoDbPosRailcarPos;
  }

  public String getAutoDbPosTrackPlanTz() {
    return _autodbPosTrackPlanTz;
  }

  public void setAutoDbPosTrackPlanTz( String inAutoDbPosTrackPlanTz ) {
    _autodbPosTrackPlanTz = inAutoDbPosTrackPlanTz;
  }
}
