/*
 * Builds the fixture for a twin job: two units move together from one ASC block to another,
 * carried between them by a shuttle. getTestData fills in names and positions. initYardAndChes
 * turns those names into blocks, cranes and a shuttle and stores their gkeys. Both units start in
 * A09 and end in A10, so each first and second fetch, put and origin gkey comes from one build
 * result. markWorkAssignmentTravelToPick replays the shuttle events up to its arrival at the
 * crane.
 */
package com.talbero.control.data.tls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.Map;

import junit.framework.Assert;

/**
 * Test data for a twin move of two containers from one TLS ASC block to another, carried by a shuttle.
 */
public class TlsInterBlockTwinJobTestData extends BasicInterBlockTwinJobTestData implements ITlsCntrMoveTestData {

	@Override
	public void initYardAndChes() throws BizViolation {
		// The gkeys must still be unset, so this method runs once per instance; a second call
		// fails here instead of building a second yard.
		Assert.assertNull(_fetchChe1Gkey);
		Assert.assertNull(_fetchChe2Gkey);
		Assert.assertNull(_carryCheGkey);
		Assert.assertNull(_putChe1Gkey);
		Assert.assertNull(_putChe2Gkey);

		// Initialize carry che
		ControlTestUtils.purgeChe(getCarryCheName());
		// Any shuttle left under this name is purged first, so initAhtChe starts from a fresh
		// record of the kind set in getTestData.
		final Che carryChe = ControlTestUtils.initAhtChe(getCarryCheName(), getCarryCheKind());
		_carryCheGkey = carryChe.getCheGkey();

		// Only the waterside transfer zone is named, and the null leaves out a land side zone; the
		// builder below gets no land side properties either.
		final AscBlockData fetchBlockSet = new AscBlockData(
				getOrigin1AscBlockName(),
				getOrigin1AscBlockTzName(),
				null,
				getFetchChe1Name()
		);
		final AscBlockData putBlockSet = new AscBlockData(
				getDest1AscBlockName(),
				getDest1AscBlockTzName(),
				null,
				getPutChe1Name());
		AscBlockBuilder builder = new AscBlockBuilder()
				.addBlock(fetchBlockSet)
				.addBlock(putBlockSet)
				.setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
				.setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());

		// The result is keyed by the AscBlockData objects passed to addBlock, so the lookups below
		// must use these same fetchBlockSet and putBlockSet references.
		final Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();

		// Set up fetch cranes
		_fetchChe1Gkey = detail.get(fetchBlockSet).getAscCheGkey();
		// Both origins lie in the one fetch block, so a single crane fetches both units.
		_fetchChe2Gkey = _fetchChe1Gkey;

		// Origin blocks
		_origin1BlockGkey = detail.get(fetchBlockSet).getStowageBlockGkey();
		_origin2BlockGkey = _origin1BlockGkey;

		// Set up put cranes
		_putChe1Gkey = detail.get(putBlockSet).getAscCheGkey();
		// Both destinations lie in A10 and share its crane.
		_putChe2Gkey = _putChe1Gkey;

		// Update the rack status of the transfer zone blocks
		final StackBlock originTz = StackBlock.hydrate(detail.get(fetchBlockSet).getWsTzBlockGkey());
		ControlTestUtils.updateTzBlockRackStatus(originTz, true);
		final StackBlock destTz = StackBlock.hydrate(detail.get(putBlockSet).getWsTzBlockGkey());
		ControlTestUtils.updateTzBlockRackStatus(destTz, true);

		// Carry che fully operational, then lay out the yard
		carryChe.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
		// The yard layout comes last, after the transfer zone racks are set and the shuttle is
		// marked fully operational.
		ControlTestUtils.layoutYardWithBollards();
	}

	@Override
	public void initUnits() throws BizViolation {
		// The inherited units are created first, then all four door direction arguments are set to
		// FWD.
		super.initUnits();
		// set door directions
		updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
	}

	/**
	 * Mark work assignment movement to pick up container at ASC.
	 *
	 * @param inAshWorkAssignment - The ASH work assignment
	 * @throws BizViolation if error
	 */
	@Override
	public void markWorkAssignmentTravelToPick(WorkAssignment inAshWorkAssignment) throws BizViolation {
		// Events are sent in travel order, each stamped with the current time: travel to the
		// crane, leave the origin, then arrive at the crane with a null position.
		Assert.assertNotNull(inAshWorkAssignment);
		_ashTasks.processAhtTravelToAscToLoad(inAshWorkAssignment, new Date());
		_ashTasks.processAhtExitedOrigin(inAshWorkAssignment, new Date());
		_ashTasks.processAhtAtAscToLoad(inAshWorkAssignment, null, new Date());
	}

	/**
	 * The travel to the pick ends with the arrival at the ASC, which passes the PNR.
	 */
	@Override
	public void markWorkAssignmentPnrPassed(WorkAssignment inAshWorkAssignment) throws BizViolation {
		markWorkAssignmentTravelToPick(inAshWorkAssignment);
	}

	/**
	 * Default data for the twin inter-block test
	 *
	 * @return data
	 */
	public static TlsInterBlockTwinJobTestData getTestData() {
		TlsInterBlockTwinJobTestData testData = new TlsInterBlockTwinJobTestData();
		testData.setUnit1Id("TEST0000011");
		testData.setUnit2Id("TEST0000012");

		testData.setFetchChe1Name("ASC09W");
		testData.setFetchChe2Name("ASC09W");
		testData.setCarryCheName("SH01");
		testData.setPutChe1Name("ASC10W");
		testData.setPutChe2Name("ASC10W");
		// initAhtChe receives this kind when it creates the shuttle.
		testData.setCarryCheKind(CheKindEnum.ASH);

		testData.setOrigin1AscBlockName("A09");
		testData.setOrigin1PosParts(new PositionParts(new String[]{testData.getOrigin1AscBlockName(), "A", "01", "A"}));
		testData.setOrigin1AscBlockTzName("W09");
		testData.setOrigin1TzPosParts(new PositionParts(new String[]{testData.getOrigin1AscBlockTzName(), "A", "01", "A"}));
		// The position string joins the parts above: block A09, row A, bay 01 and tier A give
		// A09A01.A, and the zone string is built the same way from W09.
		testData.setOrigin1("A09A01.A");
		testData.setOrigin1TzPosition("W09A01.A");

		// The second unit lies next to the first in the same block and zone, in bay 02 instead of
		// 01.
		testData.setOrigin2AscBlockName("A09");
		testData.setOrigin2PosParts(new PositionParts(new String[]{testData.getOrigin2AscBlockName(), "A", "02", "A"}));
		testData.setOrigin2AscBlockTzName("W09");
		testData.setOrigin2TzPosParts(new PositionParts(new String[]{testData.getOrigin2AscBlockTzName(), "A", "02", "A"}));
		testData.setOrigin2("A09A02.A");
		testData.setOrigin2TzPosition("W09A02.A");

		// Put positions
		testData.setDest1AscBlockName("A10");
		testData.setDest1PosParts(new PositionParts(new String[]{testData.getDest1AscBlockName(), "A", "01", "A"}));
		testData.setDest1AscBlockTzName("W10");
		testData.setDest1TzPosParts(new PositionParts(new String[]{testData.getDest1AscBlockTzName(), "A", "01", "A"}));
		testData.setDestination1("A10A01.A");
		testData.setDest1TzPosition("W10A01.A");

		testData.setDest2AscBlockName("A10");
		testData.setDest2PosParts(new PositionParts(new String[]{testData.getDest2AscBlockName(), "A", "02", "A"}));
		testData.setDest2AscBlockTzName("W10");
		testData.setDest2TzPosParts(new PositionParts(new String[]{testData.getDest2AscBlockTzName(), "A", "02", "A"}));
		testData.setDestination2("A10A02.A");
		testData.setDest2TzPosition("W10A02.A");

		return testData;
	}

	private final AshTasks _ashTasks = new AshTasks();

}
