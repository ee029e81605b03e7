/*
 * Builds the fixture for moving one unit from one ASC block to another, with an ASH shuttle
 * carrying it between the two blocks' waterside transfer zones. populateWitDefaultValues fills in
 * names and positions. initYardAndChes then creates the shuttle, both blocks with their cranes and
 * zones, and an optional parking block, and stores each gkey. The other methods replay the job as
 * timestamped events through the shared AshTasks and AscTasks handlers: the fetch crane lifting
 * the unit, then the shuttle's travel, arrival and loading at the origin, and its unloading at the
 * destination.
 */
package com.talbero.control.data.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Convenience class for testing a container move from one ASC block to another ASC block
 */
public class TlsInterblockJobTestData extends BasicInterBlockJobTestData {

	@Override
	public void initYardAndChes() throws BizViolation {
		// A fresh instance is expected; a second call fails these assertions.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putCheGkey);

		// Purging first lets initAhtChe build the shuttle from scratch, even if an earlier run
		// left one under this name.
		ControlTestUtils.purgeChe(getCarryCheName());
		final Che carryChe = ControlTestUtils.initAhtChe(getCarryCheName(), getCarryCheKind());
		_carryCheGkey = carryChe.getCheGkey();

		// Fetch and put blocks
		final AscBlockData fetchBlockSet = new AscBlockData(
				getOriginAscBlockName(),
				getOriginTzName(),
				null,
				getFetchCheName()
		);
		// Each block gets a waterside zone name and null for the land side, and the builder below
		// only receives waterside zone properties.
		final AscBlockData putBlockSet = new AscBlockData(
				getDestinationAscBlockName(),
				getDestinationTzName(),
				null,
				getPutCheName()
		);

		AscBlockBuilder builder = new AscBlockBuilder()
				.addBlock(fetchBlockSet)
				.addBlock(putBlockSet)
				.setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
				.setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());

		// The map is keyed by the two AscBlockData objects added above, so every lookup below
		// reuses those references.
		final Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();

		// Parking block, if one is set
		if (_parkingBlockName != null) {
			// The default data sets P001 here; a null name leaves the parking block out.
			ControlTestUtils.createParallelBuffersBlock(_parkingBlockName, 1, 1);
		}


		// Che gkeys for ASC cranes
		_fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();
		// Fetch and put use different cranes, one per block, while the carry gkey stays the
		// shuttle's.
		_putCheGkey = detail.get(putBlockSet).getAscCheGkey();

		// Origin & destination blocks
		_originBlockGkey = detail.get(fetchBlockSet).getStowageBlockGkey();
		_destinationBlockGkey = detail.get(putBlockSet).getStowageBlockGkey();

		// Transfer zone block gkeys
		_originTzBlockGkey = detail.get(fetchBlockSet).getWsTzBlockGkey();
		_destinationTzBlockGkey = detail.get(putBlockSet).getWsTzBlockGkey();

		TlsControlTestUtils.assignTzGroupName(_originBlockGkey);
		TlsControlTestUtils.assignTzGroupName(_destinationBlockGkey);

		// Update the rack status of the transfer zone blocks
		final StackBlock originTz = StackBlock.hydrate(detail.get(fetchBlockSet).getWsTzBlockGkey());
		ControlTestUtils.updateTzBlockRackStatus(originTz, true);
		final StackBlock destTz = StackBlock.hydrate(detail.get(putBlockSet).getWsTzBlockGkey());
		ControlTestUtils.updateTzBlockRackStatus(destTz, true);

		// The shuttle is marked fully operational before the yard is laid out, which comes last.
		carryChe.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
		ControlTestUtils.layoutYardWithBollards();
	}

	@Override
	public void initUnits() throws BizViolation {
		// Units come from the parent first; both door direction arguments are then NORTH.
		super.initUnits();
		// set door directions
		updateDoorDirections(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH);
	}

	public static TlsInterblockJobTestData getTestData() {
		final TlsInterblockJobTestData testData = new TlsInterblockJobTestData();
		testData.populateWitDefaultValues();
		return testData;
	}

	// For the 1 TZ move, this is the move to the 1st tz
	@Override
	@NotNull
	public WorkInstruction getMoveTo1stTz() throws BizViolation {
		// The ASC should be idle
		getFetchChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		// The crane is forced idle first. Its active assignment is then looked up, and a
		// transfer-out assignment for the carry instruction is created only when none exists.
		WorkAssignment waTo1stTz = getControlFinder().findActiveWorkAssignmentForChe(getFetchChe());

		// Create if not exists
		if (waTo1stTz == null) {
			waTo1stTz = ControlTestUtils.findOrCreateWorkAssignment(
					getFetchChe(), getCarryWi(), WaMovePurposeEnum.TRANSFER_OUT);
		}
		Assert.assertNotNull(waTo1stTz);
		// The assignment gkey is kept so later steps can find the fetch assignment.
		setFetchWaGkey(waTo1stTz.getWorkassignmentGkey());
		WorkInstruction moveTo1stTz = getUyv().getNextWorkInstruction();
		Assert.assertNotNull(moveTo1stTz);

		// Grab the container
		_ascTasks.processAscMovingToLiftContainer(waTo1stTz, new Date());
		// The crane has been sent the moving-to-lift event, so on return it has started on the
		// unit.
		return moveTo1stTz;
	}

	/**
	 * Get the AHT loaded at an ASC and mark the container as on board
	 *
	 * @param inUnladenCarryWa the AHT work assignment to carry
	 * @param inEciPosition   position at the ASC, or null to use the origin transfer zone position
	 */
	public void completeAshLoadAtAsc(WorkAssignment inUnladenCarryWa, EciPosition inEciPosition) throws BizViolation {
		// Arrive to the ASC
		arriveAshToLoadAtAsc(inUnladenCarryWa, inEciPosition);

		// Load the AHT, mark the container as on board
		_ashTasks.processAhtLoadedAtAsc(inUnladenCarryWa, new Date());
	}

	public void arriveAshToLoadAtAsc(WorkAssignment inUnladenCarryWa, EciPosition inEciPosition) throws BizViolation {
		// The PNR steps already send an arrival with a null position, and the call below repeats
		// it with a real position, so a load sees two arrival events.
		markPnrPassed(inUnladenCarryWa);

		// With a null argument, the position is built from the origin transfer zone string,
		// W09A01.A by default.
		EciPosition actualPos = inEciPosition == null ? getEciPositionFor(getOriginTzPosition()) : inEciPosition;

		// Arrive at origin tz
		_ashTasks.processAhtAtAscToLoad(inUnladenCarryWa, actualPos, new Date());
	}


	/**
	 * The three events go in travel order: travel to the crane, leave the origin, then arrive with
	 * no position.
	 */
	public void markPnrPassed(WorkAssignment inUnladenCarryWa) throws BizViolation {
		Assert.assertNotNull(inUnladenCarryWa);
		_ashTasks.processAhtTravelToAscToLoad(inUnladenCarryWa, new Date());
		_ashTasks.processAhtExitedOrigin(inUnladenCarryWa, new Date());
		_ashTasks.processAhtAtAscToLoad(inUnladenCarryWa, null, new Date());
	}

	/**
	 * Unload the ASH at an ASC at the given position
	 *
	 * @param inLadenCarryWa the laden delivery work assignment
	 * @param inPosition where to drop, or null to use the carry work instruction's to-position
	 */
	public void completeAshUnloadAtAsc(WorkAssignment inLadenCarryWa, LocPosition inPosition) throws BizViolation {
		Assert.assertNotNull(inLadenCarryWa);
		// Only delivery assignments are accepted; any other purpose fails here before an event is
		// sent.
		Assert.assertEquals("Not a delivery WA", WaMovePurposeEnum.ITV_DELIVER, inLadenCarryWa.getWorkassignmentMovePurposeEnum());

		// Arrive to the ASC
		_ashTasks.processAhtTravelToAscToUnload(inLadenCarryWa, new Date());

		// Unload the container
		final LocPosition ctrPos = inPosition != null ? inPosition : getCarryWi().getWiToPosition();
		// The drop position is the given one or the carry instruction's to-position, and it must
		// not be null.
		Assert.assertNotNull(ctrPos);
		// EciPosition is built with the current thread's user context, which must be present.
		UserContext uc = ContextHelper.getThreadUserContext();
		Assert.assertNotNull(uc);
		EciPosition actualPos = new EciPosition(uc, ctrPos);

		// Arrival, grounding and unloading go in that order, all with the same position and unit.
		_ashTasks.processAhtAtAscToUnload(inLadenCarryWa, actualPos, new Date());
		_ashTasks.processAshContainerGrounded(inLadenCarryWa, getUnitId(), new Date(), actualPos, null);
		_ashTasks.processAhtUnloadedAtAsc(inLadenCarryWa, new Date(), actualPos, getUnitId(), actualPos);
	}

	@Override
	public void populateWitDefaultValues() {
		// The parent defaults are filled first, then overridden for the A09 to A10 move.
		super.populateWitDefaultValues();
		setUnitId("TEST4000011");
		setFetchCheName("ASC09W");
		setCarryCheName("SH01");
		setPutCheName("ASC10W");
		setCarryCheKind(CheKindEnum.ASH);

		setOrigin("A09A01.A");
		setOriginAscBlockName("A09");
		// The parts split A09A01.A into block A09, row A, bay 01 and tier A; the zone parts do the
		// same for W09A01.A.
		setOriginParts(new PositionParts(new String[]{getOriginAscBlockName(), "A", "01", "A"}));
		setOriginAscBlockTzName("W09");
		setOriginTzPosParts(new PositionParts(new String[]{getOriginAscBlockTzName(), "A", "01", "A"}));
		setOriginTzPosition("W09A01.A");

		setDestination("A10A01.A");
		setDestinationAscBlockName("A10");
		setDestinationParts(new PositionParts(new String[]{getDestinationAscBlockName(), "A", "01", "A"}));
		setDestinationAscBlockTzName("W10");
		setDestinationTzPosParts(new PositionParts(new String[]{getDestinationAscBlockTzName(), "A", "01", "A"}));
		setDestinationTzPosition("W10A01.A");

		// The same positions in the dotted ECS format, e.g. block A09, row A, bay 01, tier A
		// becomes YARD.A09.A.01.A.
		setOriginPositionEcsFormat("YARD.A09.A.01.A");
		setItvPositionAtOriginTzEcsFormat("WSRACK.W09.01");
		setAscPositionAtOriginTzEcsFormat("WSRACK.W09.A.01.A");
		setDestinationPositionEcsFormat("YARD.A10.A.01.A");
		setItvPositionAtDestTzEcsFormat("WSRACK.W10.A.01.A");
		setAscPositionAtDestinationTzEcsFormat("WSRACK.W10.A.01.A");

		setParkingBlockName(PARKING_BLOCK_NAME);
	}

	public String getParkingBlockName() {
		return _parkingBlockName;
	}

	public void setParkingBlockName(String inParkingBlockName) {
		_parkingBlockName = inParkingBlockName;
	}

	public Serializable getFetchWaGkey() {
		return _fetchWaGkey;
	}

	public void setFetchWaGkey(Serializable inFetchWaGkey) {
		_fetchWaGkey = inFetchWaGkey;
	}

	public Serializable getPutWaGkey() {
		return _putWaGkey;
	}

	public void setPutWaGkey(Serializable inPutWaGkey) {
		_putWaGkey = inPutWaGkey;
	}

	private final AshTasks _ashTasks = new AshTasks();
	private final AscTasks _ascTasks = new AscTasks();
	private String _parkingBlockName;
	/**
	 * Set by getMoveTo1stTz from the fetch crane's work assignment; null until then.
	 */
	private Serializable _fetchWaGkey = null;
	private Serializable _putWaGkey = null;

	private static final String PARKING_BLOCK_NAME = "P001";
}
