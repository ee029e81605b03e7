/*
 * Sets up and drives a test scenario in which one container is moved from a stacking block to
 * another block by a fetch crane, a carry machine and a put crane. resetImpl first builds the
 * blocks and machines and records their gkeys, then creates the unit and plans its yard move. The
 * inherited getters read those gkeys later. The AGV-side methods then report travel, arrival and
 * unload events for the carry work assignment through an AgvTasks instance. Those events use the
 * position strings that populateWitDefaultValues stores.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.tls.TlsUnorderedJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("serial")
public class BasicInterBlockJobTestData extends BaseSingleCntrMoveTestData {

	private String _originAscBlockName;
	private String _originAscBlockTzName;
	private String _originTzPosition;
	/**
	 * Kept next to _originTzPosition. setOriginTzPosParts fills both, but setOriginTzPosition
	 * alone leaves this null, so getOriginTzPosPart only works after the parts setter has run.
	 */
	private PositionParts _originTzPosParts;
	private String _destinationAscBlockName;
	private String _destinationAscBlockTzName;
	private String _destinationTzPosition;
	private PositionParts _destinationTzPosParts;
	/**
	 * Dotted ECS-format position strings, such as the default "WSTP.01WS.1". The ITV ones are
	 * turned into EciPosition values when AGV arrival and unload events are reported.
	 */
	private String _itvPositionAtOriginTzEcsFormat;
	private String _ascPositionAtOriginTzEcsFormat;
	private String _itvPositionAtDestTzEcsFormat;
	private String _ascPositionAtDestTzEcsFormat;
	
	
	/**
	 * Machines must exist before units, because initUnits reads getCarryChe() to set the intended
	 * CHE on the planned work instruction.
	 */
	@Override
	protected void resetImpl() throws BizViolation {
		initYardAndChes();
		initUnits();
	}

	@Override
	public void initYardAndChes() throws BizViolation {
		// For now, assert that no chekind has already been reset

		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);


		// Purge the ChEs being used
		ControlTestUtils.purgeChes(getFetchCheName(), getCarryCheName(), getPutCheName());

		// B A S E  D A T A

		// Initialize yard and Ch.
		_fetchCheGkey = ControlTestUtils.initAscBlockAndChe(getOriginAscBlockName(),
															getOriginAscBlockTzName(),
															null,
															getFetchCheName()).getCheGkey();
		// Looked up only after initAscBlockAndChe has created the Tz block, so the lookup can find
		// it.
		_originTzBlockGkey = getBlockGkey(getOriginAscBlockTzName());
		
		// The carry machine's kind comes from getCarryCheKind(), while resetCheStates later
		// re-initialises it as CheKindEnum.AGV.
		_carryCheGkey = ControlTestUtils.initAhtChe(getCarryCheName(), getCarryCheKind()).getCheGkey();

		_putCheGkey = ControlTestUtils.initAscBlockAndChe(getDestinationAscBlockName(),
														  getDestinationAscBlockTzName(),
														  null,
														  null,
														  getPutCheName(), false).getCheGkey();
		_destinationTzBlockGkey = getBlockGkey(getDestinationAscBlockTzName());
		
		//construct yard layout.
		prepareYardLayout( false );
		
		// Runs after prepareYardLayout, so the directions are applied to the blocks the layout has
		// just built.
		setDoorDirectionForAscBlockAndTz();
	}

	/**
	 * Sets each stowage block to NORTH and each Tz block to SOUTH, saving each block as it is
	 * changed. A null Tz name skips that block, but a stowage block name that does not resolve
	 * fails the assertion.
	 */
	public void setDoorDirectionForAscBlockAndTz() {
		StackBlock origAscBlock = YardTestUtils.findStackBlock( getOriginAscBlockName() );
        Assert.assertNotNull( origAscBlock );
		origAscBlock.updateStkblkDirection(CompassDirectionEnum.NORTH );
		HibernateApi.getInstance().saveOrUpdate( origAscBlock );
		if (getOriginAscBlockTzName() != null)
		{
			StackBlock origTzBlock = YardTestUtils.findStackBlock( getOriginAscBlockTzName() );
            Assert.assertNotNull( origTzBlock );
			origTzBlock.updateStkblkDirection( CompassDirectionEnum.SOUTH );
			HibernateApi.getInstance().saveOrUpdate( origTzBlock );
		}

		StackBlock destAscBlock = YardTestUtils.findStackBlock( getDestinationAscBlockName() );
        Assert.assertNotNull( destAscBlock );
		destAscBlock.updateStkblkDirection( CompassDirectionEnum.NORTH );
		HibernateApi.getInstance().saveOrUpdate( destAscBlock );
		if (getDestinationAscBlockTzName() != null)
		{
			StackBlock destTzBlock = YardTestUtils.findStackBlock( getDestinationAscBlockTzName() );
            Assert.assertNotNull( destTzBlock );
			destTzBlock.updateStkblkDirection( CompassDirectionEnum.SOUTH );
			HibernateApi.getInstance().saveOrUpdate( destTzBlock );
		}

	}

	/**
	 * Re-initialises only the three machines' states; yard layout and units are left as they are.
	 */
	@Override
	public void resetCheStates() throws BizViolation {
		// Reset the Che state
		ControlTestUtils.initAscChe(getFetchCheName());
		ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV);
		ControlTestUtils.initAscChe(getPutCheName());
	}

	@Override
	public void initUnits() throws BizViolation {
		// Purge the Units
		ControlTestUtils.purgeUnit(getUnitId());

		// Writes the purge to the database before a unit with the same id is created again.
		HibernateApi.getInstance().flush();

		// Create unit
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), "4200", getOrigin());
		_uyvGkey = uyv.getUyvGkey();
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		// The container length is taken from the new unit's nominal length, so later steps see the
		// real unit size.
		setContainerLength(getUnitNominalLength(ufv));

		_ufvGkey = ufv.getUfvGkey();
		LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
		// Rebuilds the last known position with the same location type, id, gkey and slot, but
		// with a NORTH orientation key. The unit's current door direction is then also set to
		// NORTH.
		LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(), ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(),
				ufvPosition.getPosSlot(), DoorDirectionEnum.NORTH.getKey());
		ufv.correctPosition(ufvPositionWithPosOrientation, true);
		ufv.updateCurrentDoorDir( DoorDirectionEnum.NORTH );
		HibernateApi.getInstance().saveOrUpdate( ufv );


		// Cleared on every unit reset, so a work assignment gkey from an earlier run is not
		// reused.
		_carryWaGkey = null;

		// Defaults to planning a move. Only a TlsUnorderedJobTestData instance can turn it off,
		// and then no work instruction, intended CHE, dispatch-mode change or transfer queue is
		// set up here.
		boolean planWi = true;
		// TLS test data decides whether a planned WI is added.
		if ( this instanceof TlsUnorderedJobTestData ) {
			TlsUnorderedJobTestData tlsData = (TlsUnorderedJobTestData)this;
			planWi = tlsData.addPlannedWi( );
		}

		if ( planWi ) {
			_carryWiGkey = ControlTestUtils.planUnitYardMove(uyv, getDestination()).getWiGkey();

			// Pending changes are flushed before the work instruction is loaded back by its gkey
			// through getCarryWi.
			HibernateApi.getInstance().flush();
			WorkInstruction carryWi = getCarryWi();

			carryWi.setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());
			carryWi.updateWiDoorDirection( DoorDirectionEnum.NORTH );
			HibernateApi.getInstance().saveOrUpdate( carryWi );

			HibernateApi.getInstance().flush();
			//force the drop point of work to require the A4 dispatch mode.
			PointOfWork carryChePow = carryWi.getWiWorkQueue().getWqPowViaWorkShift();
			ChePool carryChePool = getCarryChe().getChePool();
			// Skipped when the work queue has no point of work, or the carry pool's name lacks
			// "AGV". Otherwise the point of work takes the carry pool as owner and the A4 dispatch
			// mode.
			if ( carryChePow != null && carryChePool.getPoolName().contains("AGV") ) {    //if this is an AGV test then do this step
				carryChePow.setPointofworkOwnerPool(carryChePool); // manually set the PV pool to the same as the carry che pool
				carryChePow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);  //set that PV to require an A4
			}
			ControlTestUtils.findOrCreateTransferQueue();
		}
	}

	/**
	 * Lets a caller supply existing machine gkeys instead of running initYardAndChes. The gkeys
	 * must still be unset, so this replaces that call rather than following it.
	 */
	@Override
	public void initUnits(Serializable inFetchCheGkey, Serializable inCarryCheGkey, Serializable inPutCheGkey)
		throws BizViolation {
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);

		_fetchCheGkey = inFetchCheGkey;
		_carryCheGkey = inCarryCheGkey;
		_putCheGkey = inPutCheGkey;

		initUnits();
	}

	
	/**
	 * These no-argument wrappers act on the work assignment obtained from the carry work
	 * instruction.
	 */
	public void arriveAgvAtAscToLoad() throws BizViolation {
		// Synchronize the Agv to ASC to load action.
		WorkAssignment carryWa = getCarryWaFromWi();

		arriveAgvAtAscToLoad(carryWa);
	}

	public WorkInstruction completeAscLoadContainerOnAgv( ) throws BizViolation {
		return completeAscLoadContainerOnAgv( getCarryWaFromWi( )) ;
	}

	public void arriveAgvAtAscToUnload() throws BizViolation {
		// Synchronize the Agv to ASC to unload action.
		WorkAssignment carryWa = getCarryWaFromWi();
		arriveAgvAtAscToUnload(carryWa);
	}

	public void completeAscUnloadContainerFromAgv( ) throws BizViolation {
		completeAscUnloadContainerFromAgv( getCarryWaFromWi( ) );
	}
	
	
	/**
	 * Reports three events in order: travel to the crane, exit from the origin, and arrival at the
	 * destination ITV position (default "WSTP.02WS.1"). The exit event always uses
	 * getCarryWaFromWi(), whatever work assignment is passed in.
	 */
	public void arriveAgvAtAscToUnload(WorkAssignment inWorkAssignment) throws BizViolation {
		Assert.assertNotNull(inWorkAssignment);

		// Travel to the ASC
		_agvTasks.processAhtTravelToAscToUnload(inWorkAssignment, new Date());
		_agvTasks.processAhtExitedOrigin(getCarryWaFromWi(), new Date());

		// Arrive at ASC
		_agvTasks.processAhtAtAscToUnload(inWorkAssignment, getEciPositionFor(getItvPositionAtDestTzEcsFormat()), new Date());
	}

	/**
	 * The same destination ITV position is passed both as the arrival position and as the last
	 * argument, with the current time as the commands-updated time.
	 */
	public void completeAscUnloadContainerFromAgv(WorkAssignment inWorkAssignment) throws BizViolation {
		// Complete the drop off of the container.
		Date commandsUpdatedTime = Calendar.getInstance().getTime();

		EciPosition arrivalPosition = getEciPositionFor(getItvPositionAtDestTzEcsFormat());
		_agvTasks.processAhtUnloadedAtAsc(inWorkAssignment, commandsUpdatedTime, arrivalPosition, getUnitId(), arrivalPosition);
	}
	
	public String getOriginAscBlockName() {
		return _originAscBlockName;
	}

	public void setOriginAscBlockName(String inOriginAscBlockName) {
		_originAscBlockName = inOriginAscBlockName;
	}

	public String getOriginAscBlockTzName() {
		return _originAscBlockTzName;
	}

	public void setOriginAscBlockTzName(String inOriginAscBlockTzName) {
		_originAscBlockTzName = inOriginAscBlockTzName;
	}

	@Override
	public String getOriginTzPosition() {
		return _originTzPosition;
	}

	public void setOriginTzPosition(String inOriginTzPosition) {
		_originTzPosition = inOriginTzPosition;
	}

	/**
	 * The assert only runs when Java assertions are enabled; without them, unset parts fail on the
	 * getPart call instead.
	 */
	public String getOriginTzPosPart( int inDex ) {
		assert _originTzPosParts != null : "originTzPos parts not set"; 
		return _originTzPosParts.getPart( inDex );
	}
	
	public void setOriginTzPosParts( @NotNull PositionParts inParts  ) {
		_originTzPosParts = inParts;
		setOriginTzPosition( inParts.format() );
	}
	
	public String getDestinationAscBlockName() {
		return _destinationAscBlockName;
	}

	public void setDestinationAscBlockName(String inDestinationAscBlockName) {
		_destinationAscBlockName = inDestinationAscBlockName;
	}

	public String getDestinationAscBlockTzName() {
		return _destinationAscBlockTzName;
	}

	/**
	 * The origin Tz name and the origin Tz block name are the same value, since one getter
	 * delegates to the other.
	 */
	@Override
	public String getOriginTzName() {
		return getOriginAscBlockTzName();
	}

	@Override
	public String getDestinationTzName() {
		return getDestinationAscBlockTzName();
	}

	public void setDestinationAscBlockTzName(String inDestinationAscBlockTzName) {
		_destinationAscBlockTzName = inDestinationAscBlockTzName;
	}

	@Override
	public String getDestinationTzPosition() {
		return _destinationTzPosition;
	}
	
	public void setDestinationTzPosition(String inDestinationTzPosition) {
		_destinationTzPosition = inDestinationTzPosition;
	}
	
	public String getDestinationTzPosPart( int inDex ) {
		assert _destinationTzPosParts != null : "destinationTzPos parts not set"; 
		return _destinationTzPosParts.getPart( inDex );
	}
	/**
	 * Also overwrites the destination Tz position string with the formatted parts, keeping the two
	 * in step.
	 */
	public void setDestinationTzPosParts( @NotNull PositionParts inParts  ) {
		_destinationTzPosParts = inParts;
		setDestinationTzPosition( inParts.format() );
	}

	public PositionParts getOriginTzPosParts() {
		return _originTzPosParts;
	}
	
	public PositionParts getDestinationTzPosParts() {
		return _destinationTzPosParts;
	}
	@Override
	public String getItvPositionAtOriginTzEcsFormat() {
		return _itvPositionAtOriginTzEcsFormat;
	}

	@Override
	public String getAscPositionAtOriginTzEcsFormat() {
		return _ascPositionAtOriginTzEcsFormat;
	}

	@Override
	public String getItvPositionAtDestTzEcsFormat() {
		return _itvPositionAtDestTzEcsFormat;
	}

	@Override
	public String getAscPosAtDestinationTzEcsFormat() {
		return _ascPositionAtDestTzEcsFormat;
	}
	
	public void setItvPositionAtOriginTzEcsFormat(String inItvPositionAtOriginTzEcsFormat) {
		_itvPositionAtOriginTzEcsFormat = inItvPositionAtOriginTzEcsFormat;
	}

	public void setAscPositionAtOriginTzEcsFormat(String inAscPositionAtOriginTzEcsFormat) {
		_ascPositionAtOriginTzEcsFormat = inAscPositionAtOriginTzEcsFormat;
	}

	public void setItvPositionAtDestTzEcsFormat(String inItvPosAtDestinationTzEcsFormat) {
		_itvPositionAtDestTzEcsFormat = inItvPosAtDestinationTzEcsFormat;
	}

	public void setAscPositionAtDestinationTzEcsFormat(String inAscPositionAtDestTzEcsFormat) {
		_ascPositionAtDestTzEcsFormat = inAscPositionAtDestTzEcsFormat;
	}

	/**
	 * Returns an instance already filled with the default scenario values, ready for reset.
	 */
	public static BasicInterBlockJobTestData getTestData() {
		BasicInterBlockJobTestData testData = new BasicInterBlockJobTestData();
		testData.populateWitDefaultValues();
		return testData;
	}

	/**
	 * Base defaults are applied first, then overridden. The unit moves from block 01ASC through
	 * 01WS to 02WS and 02ASC. Each slot is given both in the yard form used to create and plan the
	 * unit and in the dotted ECS form.
	 */
	@Override
	public void populateWitDefaultValues() {
		super.populateWitDefaultValues();
		setUnitId(getDefaultUnitId());
		//Base data
		setFetchCheName("ASC01");
		setCarryCheName("AGV01");
		setPutCheName("ASC02");
		setOriginAscBlockName("01ASC");
		setOriginAscBlockTzName("01WS");
		setOrigin("010261.1");
		setOriginPositionEcsFormat("YARD.01ASC.1.026.1");
		setOriginTzPosition("010421.1");
		setItvPositionAtOriginTzEcsFormat("WSTP.01WS.1");
		setAscPositionAtOriginTzEcsFormat("WSTP.01WS.1.042.1");
		setDestinationAscBlockName("02ASC");
		setDestinationAscBlockTzName("02WS");
		setDestination("020181.1");
		setDestinationPositionEcsFormat("YARD.02ASC.1.018.1");
		setDestinationTzPosition("020421.1");
		setItvPositionAtDestTzEcsFormat("WSTP.02WS.1");
		setAscPositionAtDestinationTzEcsFormat("WSTP.02WS.1.042.1");
	}

    /**
     * One AgvTasks per test-data instance, shared by all AGV event methods above.
     */
    private final AgvTasks _agvTasks = new AgvTasks();
	
}
