/*
 * Checks the ECI order maps that WaEventToAutoDbOrdersTransformer builds from ASC work
 * assignments, for single and twin moves that start on a spreader, at transfer points, in a stack,
 * on trucks or on AutoTrucks. Each test first builds yard data, either inside sessionForYard1111
 * lambdas or between startHibernateAtYard1111 and endHibernate. It then dispatches one or two work
 * instructions to an ASC CHE through dispatchWa, which marks the assignment SENDING and returns
 * its gkey through an AtomicLong. That gkey is passed to the inherited generateEciOrderMessages,
 * which fills the given collection; tests expect exactly one map, or none for a completed
 * unsolicited assignment. The shared assert helpers then check the map's ASCORD_* keys, where keys
 * ending in 2 describe the second container of a twin.
 */
package com.talbero.control.esb.autodb;

import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckDeliveryWithTvAndTranTestData;
import com.talbero.control.data.TruckReceivalWithTvAndTranTestData;
import com.talbero.control.esb.BaseWaEventToOrderTransformerSaTestCase;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.autodb.transformers.WaEventToAutoDbOrdersTransformer;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * Test cases to test the transformation of UNSOLICITED_EVENT_ESB_RESOURCE messages to AutoDb order generation.
 *
 */
public class AscWaEventToAutoDbOrderTransformerSaTestSuite extends BaseWaEventToOrderTransformerSaTestCase {

	/**
	 * Passes the test name to the base test case, which takes it as its only constructor argument.
	 */
	public AscWaEventToAutoDbOrderTransformerSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Tests the ASC order generated for an intra block carry work instruction; the origin is the ASC spreader.
	 *
	 * @throws BizViolation
	 */
	public void testAscOrderCreationForWiOnSpreader() throws BizViolation {
		// The test data object is fetched before the Hibernate session opens. createCarryWa then
		// runs inside the session, and endHibernate closes it before any message is generated, so
		// generation works only from the carry WA gkey.
		BaseSingleCntrMoveTestData testData = BasicIntraBlockJobTestData.getTestData();
		startHibernateAtYard1111();
		// createCarryWa forces the carry WI to CARRY_UNDERWAY before dispatching it, and the
		// origin expected below names the carry CHE's spreader.
		createCarryWa(testData);
		endHibernate();

		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		// The list is filled in place by the base helper, so its size afterwards is the number of
		// ECI messages produced for this one assignment.
		generateEciOrderMessages(testData.getCarryWaGkey(), generatedEciMessages);

		assertEquals("incorrect number of ECI message(s) generated", 1, generatedEciMessages.size());

		Map<String, Object> eciOrdersMessage = generatedEciMessages.iterator().next();

		assertNotNull(eciOrdersMessage);
		// The expected origin is the literal prefix plus the carry CHE name, so a carry CHE named
		// ASC01 would give ASCSPREADER.ASC01. The planned destination must equal the test data's
		// ECS-format position string.
		assertEquals("unexpected order origin", "ASCSPREADER." + testData.getCarryCheName(), eciOrdersMessage.get("ASCORD_ORIGIN"));
		assertEquals("unexpected order destination", testData.getDestinationPositionEcsFormat(),
				eciOrdersMessage.get("ASCORD_PLANNEDDESTINATION"));
	}

	/**
	 * This is to test the case where work assignment is marked for unsolicited eci however there is no ASC WI.
	 * No ECI orders message should be generated.
	 *
	 * @throws BizViolation
	 */
	public void testAscOrderCreationForCompletedUnsolicitedWa() throws BizViolation {
		// Setup, marking and completion all happen inside one Hibernate session, in that order.
		// The identifier is rewritten before completeWa runs, so the generator later sees an
		// unsolicited assignment that is already complete.
		BaseSingleCntrMoveTestData testData = BasicIntraBlockJobTestData.getTestData();
		startHibernateAtYard1111();
		createCarryWa(testData);

		WorkAssignment wa = getWa(testData.getCarryWaGkey());
		// Produces an identifier of the form unsolicited-eci:asc_commands:<gkey>; for example,
		// gkey 42 gives unsolicited-eci:asc_commands:42.
		markWaForUnsolicitedAscMove(wa);
		completeWa(wa);

		endHibernate();

		// generate ecs message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(testData.getCarryWaGkey(), generatedEciMessages);

		// Any message at all fails the test, and the failure text prints the generated maps so the
		// unexpected fields are visible.
		if (!generatedEciMessages.isEmpty()) {
			fail(String.format("unexpected ECI message(s) generated(%s)", generatedEciMessages));
		}

	}

	/**
	 * For tandem lift discharge from ship which is discharged at AGV.
	 *
	 * @throws BizViolation
	 */
	public void testTwinAscOrderCreation() throws BizViolation {
		// With false, unit 1 starts at 020431.1 (ECS WSTP.02WS.1.043.1) and goes to
		// YARD.02ASC.3.011.1, while unit 2 starts at 020411.1 (WSTP.02WS.1.041.1) and goes to
		// YARD.02ASC.3.009.1.
		BasicInterBlockTwinJobTestData testData = getTwinLiftDischargeTestData(false);

		// Each carry WI gets a COMPLETE vessel discharge WI for the same unit and work queue,
		// numbered before it, and the carry WI itself is relabelled VeslDisch.
		createPriorWorkInstruction(testData.getCarryWi1Gkey(), WiMoveStageEnum.COMPLETE);
		createPriorWorkInstruction(testData.getCarryWi2Gkey(), WiMoveStageEnum.COMPLETE);

		// Sends both carry WIs to put CHE 1 as one twin assignment. The helper also checks that
		// there is exactly one message with two WI_CONTAINER entries and with put CHE 1's name as
		// CHE id.
		Map<String, Object> eciOrdersMessage = dispatchTwinDischargeWIsAndGenerateEciOrderMessage(testData);

		// In this layout unit 1, which starts from WSTP.02WS.1.043.1, is expected as container 1
		// with the container id TEST0000011.
		assertContainer1WiFields(eciOrdersMessage,
				testData.getAutoDbPos1Destination(),
				testData.getCarryWi1Gkey(),
				"TEST0000011",
				testData.getAutoDbPos1Origin()
		);

		assertContainer2WiFields(eciOrdersMessage,
				testData.getAutoDbPos2Destination(),
				testData.getCarryWi2Gkey(),
				"TEST0000012",
				testData.getAutoDbPos2Origin()
		);
	}

	/**
	 * Verifies that the twin discharge units are ordered as per their positions; when unit 1 originates nearer
	 * the block, unit 2 is ordered as container 1.
	 *
	 * @throws BizViolation
	 */
	public void testTwinLiftDischargeContainerOrdering() throws BizViolation {
		// With true the units swap pairs: unit 1 now starts at 020411.1 and ends at
		// YARD.02ASC.3.009.1, and unit 2 starts at 020431.1 and ends at YARD.02ASC.3.011.1.
		BasicInterBlockTwinJobTestData testData = getTwinLiftDischargeTestData(true);

		createPriorWorkInstruction(testData.getCarryWi1Gkey(), WiMoveStageEnum.COMPLETE);
		createPriorWorkInstruction(testData.getCarryWi2Gkey(), WiMoveStageEnum.COMPLETE);

		Map<String, Object> eciOrdersMessage = dispatchTwinDischargeWIsAndGenerateEciOrderMessage(testData);

		// Unit 2 is now container 1. Across both discharge tests, the unit taken from
		// WSTP.02WS.1.043.1 comes first whichever WI it belongs to, so the order follows the
		// origin position and not the order in which the WIs were passed in.
		assertContainer1WiFields(eciOrdersMessage,
				testData.getAutoDbPos2Destination(),
				testData.getCarryWi2Gkey(),
				"TEST0000012",
				testData.getAutoDbPos2Origin()
		);

		assertContainer2WiFields(eciOrdersMessage,
				testData.getAutoDbPos1Destination(),
				testData.getCarryWi1Gkey(),
				"TEST0000011",
				testData.getAutoDbPos1Origin()
		);

	}

	/**
	 * When planner places UFV in non-TP position (say WS), additional WI is registered refereing the TP where
	 * the unit should be carried to. In this flow correct ordering of units should happen as they happen when unit is
	 * planned directly at TP.
	 *
	 * @throws BizViolation
	 */
	public void testTwinContainerOrderingWhenUfvLastKnownPosNotTp() throws BizViolation {
		// Uses the swapped layout, where unit 2 starts at 020431.1, so the expected order below
		// matches testTwinLiftDischargeContainerOrdering.
		BasicInterBlockTwinJobTestData testData = getTwinLiftDischargeTestData(true);

		// Here the prior WIs stay CARRY_UNDERWAY instead of COMPLETE, and their positions are
		// rewritten in the session block that follows.
		createPriorWorkInstruction(testData.getCarryWi1Gkey(), WiMoveStageEnum.CARRY_UNDERWAY);
		createPriorWorkInstruction(testData.getCarryWi2Gkey(), WiMoveStageEnum.CARRY_UNDERWAY);

		// Inside one session, the prior WIs get the two origin positions as 20-foot yard positions
		// and a shared ITV assignment. Both UFVs are then moved to one common position, so the
		// UFVs no longer tell the units apart.
		sessionForYard1111().invokeRunnable(() -> {
			UnitFacilityVisit ufv1 = testData.getUfv1();
			UnitFacilityVisit ufv2 = testData.getUfv2();

			WorkInstruction wi1 = testData.getCarryWi1();
			WorkInstruction wi2 = testData.getCarryWi2();

			WorkInstruction wi1PrevWi = wi1.getPreviousWorkInstruction();
			WorkInstruction wi2PrevWi = wi2.getPreviousWorkInstruction();

			assertNotNull(wi1PrevWi);
			assertNotNull(wi2PrevWi);

			// Each prior WI gets its own unit's origin; these are the only places in this test
			// where the two transfer point origins differ between the units.
			wi1PrevWi.updateWiPosition(LocPosition.createYardPosition(
					ContextHelper.getThreadYard(),
					testData.getOrigin1(),
					null,
					EquipBasicLengthEnum.BASIC20,
					true));

			wi2PrevWi.updateWiPosition(LocPosition.createYardPosition(
					ContextHelper.getThreadYard(),
					testData.getOrigin2(),
					null,
					EquipBasicLengthEnum.BASIC20,
					true));

			// One ACCEPTED ITV_DELIVER assignment on the carry CHE is attached to both prior WIs,
			// so the pair is tied to a single carrying vehicle.
			WorkAssignment itvWa = WorkAssignment.create(
					testData.getCarryChe(),
					WaStatusEnum.ACCEPTED,
					WaMovePurposeEnum.ITV_DELIVER);
			wi1PrevWi.updateWiItvWorkAssignment(itvWa);
			wi2PrevWi.updateWiItvWorkAssignment(itvWa);

			// Set ufv position at some TP and the fact that these UFVs are not at TP should be determined by the
			// WI position not by the UFV position.
			LocPosition pos = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(),
					"010421.1",
					null,
					EquipBasicLengthEnum.BASIC40,
					true);

			// Both UFVs receive the same 40-foot position. If ordering were read from the UFV
			// position, the units would be indistinguishable, so the expected order can only come
			// from the prior WI positions.
			ufv1.correctPosition(pos, false);
			ufv2.correctPosition(pos, false);
		}).throwIfError();


		// Expects the same result as the swapped layout without this rewiring: the unit from
		// WSTP.02WS.1.043.1 is container 1 even though the UFV positions were moved.
		Map<String, Object> eciOrdersMessage = dispatchTwinDischargeWIsAndGenerateEciOrderMessage(testData);

		assertContainer1WiFields(eciOrdersMessage,
				testData.getAutoDbPos2Destination(),
				testData.getCarryWi2Gkey(),
				"TEST0000012",
				testData.getAutoDbPos2Origin()
		);

		assertContainer2WiFields(eciOrdersMessage,
				testData.getAutoDbPos1Destination(),
				testData.getCarryWi1Gkey(),
				"TEST0000011",
				testData.getAutoDbPos1Origin()
		);

	}

	/**
	 * Uses the swapped discharge layout but creates no prior discharge WIs. It still expects unit
	 * 2, from WSTP.02WS.1.043.1, as container 1, the same order as the tests that do create them.
	 */
	public void testNonAgvTwinLiftDischargeContainerOrdering() throws BizViolation {
		BasicInterBlockTwinJobTestData testData = getTwinLiftDischargeTestData(true);

		Map<String, Object> eciOrdersMessage = dispatchTwinDischargeWIsAndGenerateEciOrderMessage(testData);

		assertContainer1WiFields(eciOrdersMessage,
				testData.getAutoDbPos2Destination(),
				testData.getCarryWi2Gkey(),
				"TEST0000012",
				testData.getAutoDbPos2Origin()
		);

		assertContainer2WiFields(eciOrdersMessage,
				testData.getAutoDbPos1Destination(),
				testData.getCarryWi1Gkey(),
				"TEST0000011",
				testData.getAutoDbPos1Origin()
		);

	}

	/**
	 * This is to test twin lift AGV move which will not be travelling via transfer zone (i.e. unit pickup and put
	 * within the block) but it should plan as per origin bin.
	 */
	public void testTwinLiftIntraStackOrder() throws BizViolation {
		// Each yard position is paired with the ECS slot string the message should carry for it.
		// The next three tests reuse the same four pairs and only change which unit gets which
		// pair, or the transfer zone association.
		String origin1 = "020038.1";
		String origin1Slot = "YARD.02ASC.8.003.1";

		String origin2 = "020058.1";
		String origin2Slot = "YARD.02ASC.8.005.1";

		String dest1 = "020137.1";
		String dest1Slot = "YARD.02ASC.7.013.1";

		String dest2 = "020157.1";
		String dest2Slot = "YARD.02ASC.7.015.1";
		// Lambdas can capture only effectively final locals, so the AtomicReference carries the
		// data built inside the session back out for the dispatch step.
		AtomicReference<BasicInterBlockTwinJobTestData> testData = new AtomicReference<>();

		// Create unit within one stack block so that planner will keep the move in the same stack block.
		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
			data.setOrigin1(origin1);
			data.setAutoDbPos1Origin(origin1Slot);
			data.setOrigin2(origin2);
			data.setAutoDbPos2Origin(origin2Slot);
			data.setDestination1(dest1);
			data.setAutoDbPos1Destination(dest1Slot);
			data.setDestination2(dest2);
			data.setAutoDbPos2Destination(dest2Slot);
			// reset is called after every position setter, so it runs with the overridden origins
			// and destinations.
			data.reset();
			testData.set(data);
		}).throwIfError();

		BasicInterBlockTwinJobTestData data = testData.get();
		// Dispatches to put CHE 1. The intra-stack helper and the discharge helper pass identical
		// arguments to the shared twin path.
		Map<String, Object> message = dispatchTwinIntraStackWIsAndGenerateEciOrderMessage(data);

		// Unit 2, from 020058.1 (slot YARD.02ASC.8.005.1), is expected as container 1 even though
		// it is the second WI passed in.
		assertContainer1WiFields(message,
				data.getAutoDbPos2Destination(),
				data.getCarryWi2Gkey(),
				"TEST0000012",
				data.getAutoDbPos2Origin()
		);

		assertContainer2WiFields(message,
				data.getAutoDbPos1Destination(),
				data.getCarryWi1Gkey(),
				"TEST0000011",
				data.getAutoDbPos1Origin()
		);
	}

	/**
	 * This is to test the container ordering of an intra stack twin move when the positions of unit1 and unit2
	 * are reversed.
	 *
	 * @throws BizViolation
	 */
	public void testTwinLiftIntraStackContainerOrdering() throws BizViolation {
		String origin1 = "020038.1";
		String origin1Slot = "YARD.02ASC.8.003.1";

		String origin2 = "020058.1";
		String origin2Slot = "YARD.02ASC.8.005.1";

		String dest1 = "020137.1";
		String dest1Slot = "YARD.02ASC.7.013.1";

		String dest2 = "020157.1";
		String dest2Slot = "YARD.02ASC.7.015.1";
		AtomicReference<BasicInterBlockTwinJobTestData> testData = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
			// Reverse position of unit1 and unit2.
			data.setOrigin1(origin2);
			// From here on, unit 1 holds the pairs that unit 2 had in testTwinLiftIntraStackOrder,
			// and unit 2 holds unit 1's pairs.
			data.setAutoDbPos1Origin(origin2Slot);
			data.setOrigin2(origin1);
			data.setAutoDbPos2Origin(origin1Slot);
			data.setDestination1(dest2);
			data.setAutoDbPos1Destination(dest2Slot);
			data.setDestination2(dest1);
			data.setAutoDbPos2Destination(dest1Slot);
			data.reset();
			testData.set(data);
		}).throwIfError();


		// After the swap unit 1 starts at 020058.1, so unit 1 is now expected as container 1.
		BasicInterBlockTwinJobTestData data = testData.get();
		Map<String, Object> message = dispatchTwinIntraStackWIsAndGenerateEciOrderMessage(data);

		// In both intra-stack tests the unit from slot YARD.02ASC.8.005.1 leads, whichever WI it
		// belongs to.
		assertContainer1WiFields(message,
				data.getAutoDbPos1Destination(),
				data.getCarryWi1Gkey(),
				"TEST0000011",
				data.getAutoDbPos1Origin()
		);

		assertContainer2WiFields(message,
				data.getAutoDbPos2Destination(),
				data.getCarryWi2Gkey(),
				"TEST0000012",
				data.getAutoDbPos2Origin()
		);
	}

	/**
	 * This is to test the case where the transfer zone association of the WS block is set to rowlow.
	 *
	 * @throws BizViolation
	 */
	public void testTwinLiftIntraStackOrderWithRowlowWS() throws BizViolation {
		// These are the same positions as testTwinLiftIntraStackOrder; only the transfer zone
		// association of 02WS differs.
		String origin1 = "020038.1";
		String origin1Slot = "YARD.02ASC.8.003.1";

		String origin2 = "020058.1";
		String origin2Slot = "YARD.02ASC.8.005.1";

		String dest1 = "020137.1";
		String dest1Slot = "YARD.02ASC.7.013.1";

		String dest2 = "020157.1";
		String dest2Slot = "YARD.02ASC.7.015.1";
		AtomicReference<BasicInterBlockTwinJobTestData> testData = new AtomicReference<>();

		// Create unit within one stack block so that planner will keep the move in the same stack block.
		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
			data.setOrigin1(origin1);
			data.setAutoDbPos1Origin(origin1Slot);
			data.setOrigin2(origin2);
			data.setAutoDbPos2Origin(origin2Slot);
			data.setDestination1(dest1);
			data.setAutoDbPos1Destination(dest1Slot);
			data.setDestination2(dest2);
			data.setAutoDbPos2Destination(dest2Slot);
			// Instead of reset, this purges moves, rebuilds yard and CHEs, switches the 02WS
			// association to ROWLOW and only then creates the units. The units are therefore built
			// after the association has changed.
			setTzAssociationAsRowlow(data);
			testData.set(data);
		}).throwIfError();

		BasicInterBlockTwinJobTestData data = testData.get();
		Map<String, Object> message = dispatchTwinIntraStackWIsAndGenerateEciOrderMessage(data);

		// With ROWLOW, unit 1 from 020038.1 (slot YARD.02ASC.8.003.1) is container 1. The same
		// layout without ROWLOW put unit 2 first, so the association reverses the order.
		assertContainer1WiFields(message,
				data.getAutoDbPos1Destination(),
				data.getCarryWi1Gkey(),
				"TEST0000011",
				data.getAutoDbPos1Origin()
		);

		assertContainer2WiFields(message,
				data.getAutoDbPos2Destination(),
				data.getCarryWi2Gkey(),
				"TEST0000012",
				data.getAutoDbPos2Origin()
		);
	}

	/**
	 * This is to test the case where the transfer zone association of the WS block is set to rowlow and the
	 * positions of unit1 and unit2 are reversed.
	 *
	 * @throws BizViolation
	 */
	public void testTwinLiftIntraStackOrderWithRowlowWSContainerOrdering() throws BizViolation {
		String origin1 = "020038.1";
		String origin1Slot = "YARD.02ASC.8.003.1";

		String origin2 = "020058.1";
		String origin2Slot = "YARD.02ASC.8.005.1";

		String dest1 = "020137.1";
		String dest1Slot = "YARD.02ASC.7.013.1";

		String dest2 = "020157.1";
		String dest2Slot = "YARD.02ASC.7.015.1";
		AtomicReference<BasicInterBlockTwinJobTestData> testData = new AtomicReference<>();

		// Create unit within one stack block so that planner will keep the move in the same stack block.
		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
			// reverse position of unit1 and unit2
			data.setOrigin1(origin2);
			data.setAutoDbPos1Origin(origin2Slot);
			data.setOrigin2(origin1);
			data.setAutoDbPos2Origin(origin1Slot);
			data.setDestination1(dest2);
			data.setAutoDbPos1Destination(dest2Slot);
			data.setDestination2(dest1);
			data.setAutoDbPos2Destination(dest1Slot);
			// setTzAssociationAsRowlow runs after the swapped setters, so the units are created at
			// the reversed positions.
			setTzAssociationAsRowlow(data);
			testData.set(data);
		}).throwIfError();

		BasicInterBlockTwinJobTestData data = testData.get();
		Map<String, Object> message = dispatchTwinIntraStackWIsAndGenerateEciOrderMessage(data);

		// Unit 2 now starts at 020038.1 and is container 1. Under ROWLOW the unit from slot
		// YARD.02ASC.8.003.1 leads in both tests, which is the opposite of the default
		// association.
		assertContainer1WiFields(message,
				data.getAutoDbPos2Destination(),
				data.getCarryWi2Gkey(),
				"TEST0000012",
				data.getAutoDbPos2Origin()
		);

		assertContainer2WiFields(message,
				data.getAutoDbPos1Destination(),
				data.getCarryWi1Gkey(),
				"TEST0000011",
				data.getAutoDbPos1Origin()
		);
	}

	/**
	 * Test cases to test the transformation of UNSOLICITED_EVENT_ESB_RESOURCE messages to AutoDb order generation
	 *
	 * @throws BizViolation
	 */
	public void testSingleAscOrderCreation() throws BizViolation {
		// A single move from transfer point 020421.1 to yard position 020103.1, whose ECS slot
		// string is expected as the planned destination.
		String originTp = "020421.1";

		String dest1 = "020103.1";
		String dest1EciPosSlot = "YARD.02ASC.3.010.1";

		AtomicReference<BasicInterBlockJobTestData> testData = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
			data.setOrigin(originTp);
			data.setDestination(dest1);
			data.setDestinationPositionEcsFormat(dest1EciPosSlot);
			// reset comes after the three setters so the rebuilt data uses them; the data then
			// leaves the session through the AtomicReference.
			data.reset();

			testData.set(data);
		}).throwIfError();

		BasicInterBlockJobTestData data = testData.get();

		// The test-data overload builds the assignment from the carry WI's unit and position and
		// sends it to the put CHE.
		Long waGkey = dispatchSingleWiToAsc(data);
		// generate ECS message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		// A single-WI assignment must yield exactly one message. Its origin is expected to be the
		// ASC position at the destination transfer zone from the test data, not the transfer point
		// string above.
		generateEciOrderMessages(waGkey, generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		// A single order has one WI_CONTAINER entry, and its CHE id is the put CHE's name.
		assertAscOrdersCommonFields(map, waGkey, 1, data.getPutCheName());

		//Assert fields for container1
		assertContainer1WiFields(map,
				"YARD.02ASC.3.010.1", //Here the destination slot is 010 so the .1 is picker/crane slot.
				data.getCarryWiGkey(),
				data.getUnitId(),
				data.getAscPosAtDestinationTzEcsFormat()
		);

		// No key ending in 2 may exist in a single order. Presence alone fails the check, even
		// when the value is null.
		assertSingleAscOrderTwinFieldsNotGenerated(map);
	}

	public void testTwinLiftDeliveryMoveOrderCreation() throws BizViolation {

		// Init ASC and che.
		Long cheGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			// Sets up block 01ASC and lane 01LS with CHE ASC01. ASC01 is the name
			// dispatchTwinDeliveryWIsAndGenerateEciOrderMessage later expects in ASCORD_CHEID, and
			// only the CHE gkey leaves the callable, cast from its Object result.
			Che che = ControlTestUtils.initAscBlockAndChe("01ASC", null, "01LS", "ASC01");
			return che.getCheGkey();
		}).throwIfError().getResult();
		assertNotNull(cheGkey);

		// Two delivery moves onto truck TRK001: TEST0000003 from 010071.1 to carriage slot 1 with
		// 12344 mm center to chassis back, and TEST0000004 from 010091.1 to slot 3 with 12345 mm.
		Long wiGkey1 = createTwinDeliveryMoveForTruckVisit("TEST0000003", "010071.1", "010012.1", 1, 12344L);
		Long wiGkey2 = createTwinDeliveryMoveForTruckVisit("TEST0000004", "010091.1", "010012.1", 3, 12345L);

		// Only the first WI's truck is advanced to the exchange lane before the twin dispatch;
		// both moves were set up with the same truck id.
		Map<String, Object> eciOrdersMessage = dispatchTwinDeliveryWIsAndGenerateEciOrderMessage(wiGkey1, wiGkey2, cheGkey);

		// TEST0000004, the second WI, is container 1 on slot 3. Its 12345 mm value moves with it,
		// so the per-container DEST fields are reordered together with the ids.
		assertTwinDeliveryEciOrderMessageContainer1Fields(eciOrdersMessage, "TEST0000004", 3, 12345);
		assertTwinDeliveryEciOrderMessageContainer2Fields(eciOrdersMessage, "TEST0000003", 1, 12344);
	}

	/**
	 * Verifies the container ordering of a twin delivery move when the work instruction of the unit with
	 * position 3 on the truck is generated first.
	 *
	 * @throws BizViolation
	 */
	public void testTwinLiftDeliveryContainerOrdering() throws BizViolation {
		// Init ASC and che.
		Long cheGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			Che che = ControlTestUtils.initAscBlockAndChe("01ASC", null, "01LS", "ASC01");
			return che.getCheGkey();
		}).throwIfError().getResult();
		assertNotNull(cheGkey);

		// Here work instruction for container having clock direction position 3 is generated first,
		// and the container with clock position 3 is expected as unit one.
		Long wiGkey1 = createTwinDeliveryMoveForTruckVisit("TEST0000003", "010091.1", "010012.1", 3, 12344L);
		// This is the same truck and lane as the first delivery test, but the ids, origins, slots
		// and distances are paired the other way round.
		Long wiGkey2 = createTwinDeliveryMoveForTruckVisit("TEST0000004", "010071.1", "010012.1", 1, 12345L);

		Map<String, Object> eciOrdersMessage = dispatchTwinDeliveryWIsAndGenerateEciOrderMessage(wiGkey1, wiGkey2, cheGkey);

		// TEST0000003 is now on slot 3 and from 010091.1, and it is container 1 with its own 12344
		// mm. In both delivery tests the slot 3 container comes first.
		assertTwinDeliveryEciOrderMessageContainer1Fields(eciOrdersMessage, "TEST0000003", 3, 12344);
		assertTwinDeliveryEciOrderMessageContainer2Fields(eciOrdersMessage, "TEST0000004", 1, 12345);
	}

	/**
	 * Verifies the container ordering of a twin delivery move when the chassis length overall of the truck visits
	 * is set.
	 *
	 * @throws BizViolation
	 */
	public void testNonOtrTwinLiftDeliveryContainerOrdering() throws BizViolation {
		// Init ASC and che.
		Long cheGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			Che che = ControlTestUtils.initAscBlockAndChe("01ASC", null, "01LS", "ASC01");
			return che.getCheGkey();
		}).throwIfError().getResult();
		assertNotNull(cheGkey);

		Long wiGkey1 = createTwinDeliveryMoveForTruckVisit("TEST0000003", "010071.1", "010012.1", 1, 12344L);
		Long wiGkey2 = createTwinDeliveryMoveForTruckVisit("TEST0000004", "010091.1", "010012.1", 3, 12345L);

		// Set the chassis length overall of both truck visits.
		setTvdtlsChassisLengthOverall(wiGkey1, 8.5);
		// The 8.5 value is set on the truck visit of each WI, so both visits carry it before
		// dispatch.
		setTvdtlsChassisLengthOverall(wiGkey2, 8.5);

		Map<String, Object> eciOrdersMessage = dispatchTwinDeliveryWIsAndGenerateEciOrderMessage(wiGkey1, wiGkey2, cheGkey);

		// Same layout as testTwinLiftDeliveryMoveOrderCreation, but with the chassis length
		// overall set, the slot 1 container TEST0000003 comes first. That is the reverse of the
		// order seen without it.
		assertTwinDeliveryEciOrderMessageContainer1Fields(eciOrdersMessage, "TEST0000003", 1, 12344);
		assertTwinDeliveryEciOrderMessageContainer2Fields(eciOrdersMessage, "TEST0000004", 3, 12345);
	}

	/**
	 * Builds one delivery move in its own session and returns the WI gkey. It purges any unit with
	 * the id, creates the unit with the string 2200 at the origin, sets up road delivery on truck
	 * TRK001 in lane 01LS to the given carriage slot, then writes the center-to-chassis-back
	 * distance on the truck transaction.
	 */
	private Long createTwinDeliveryMoveForTruckVisit(@NotNull final String inUnitId, @NotNull final String inOriginPos
			, @NotNull final String inDestPos, final int inSlotOnCarriage, final long inCenterToChassisBackMm) throws BizViolation {
		return (Long) sessionForYard1111().invokeCallable(() -> {
			ControlTestUtils.purgeUnit(inUnitId);
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, "2200", inOriginPos);
			ControlTestUtils.setUpRoadMoveForDelivery(uyv.getUyvGkey(), "TRK001", "01LS", inDestPos, inSlotOnCarriage);
			// The delivery setup leaves the unit with a next WI; the transaction gkey of that WI
			// leads to the truck transaction updated below.
			WorkInstruction workInstruction = uyv.getNextWorkInstruction();
			Serializable wiTranGkey = workInstruction.getWiTranGkey();
			TruckTransaction truckTransaction = TruckTransaction.hydrate(wiTranGkey);
			truckTransaction.setTranCtrCenterToChassisBackMm(inCenterToChassisBackMm);
			return workInstruction.getWiGkey();
		}).throwIfError().getResult();
	}

	/**
	 * Advances the WI's truck from ingate into the yard, then reads the lane id, the truck id and
	 * the transaction's exchange area id in one session. The move to the exchange lane runs
	 * afterwards, outside that session, so the three ids are carried out in AtomicReferences.
	 */
	private void advanceTruckToExchangeLane(@NotNull Long inWiGkey) {
		AtomicReference<String> tranExchangeAreaId = new AtomicReference<>();
		AtomicReference<String> laneId = new AtomicReference<>();
		AtomicReference<String> truckId = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction workInstruction = WorkInstruction.hydrate(inWiGkey);
			assertNotNull(workInstruction);
			AscTestUtils.advanceTruckToYardFromIngate(inWiGkey);
			Long wiTvGkey = workInstruction.getWiTvGkey();
			TruckVisitDetails truckVisitDetails = AscTestUtils.getTvDetails(wiTvGkey);
			laneId.set(truckVisitDetails.getTvdtlsExchangeLane().getLaneId());
			truckId.set(truckVisitDetails.getTvdtlsTruckId());
			Serializable wiTranGkey = workInstruction.getWiTranGkey();
			TruckTransaction truckTransaction = TruckTransaction.hydrate(wiTranGkey);
			tranExchangeAreaId.set(truckTransaction.getTranExchangeAreaId());
		}).throwIfError();

		// A fixed scope string that goes together with getAdminUserContextAtYrd1111 in the
		// lane-advance call.
		String scope = "OPR1/CPX11/FCY111/YRD1111";
		AscTestUtils.advanceTruckToExchangeLaneFromYard(getAdminUserContextAtYrd1111()
				, scope
				, tranExchangeAreaId.get()
				, laneId.get()
				, truckId.get());
	}

	/**
	 * Receival from a truck: position 2 and 1254 mm come in through the anonymous
	 * ITruckContainerPosition and must appear unchanged in the ORIG truck fields.
	 */
	public void testTruckReceivalAscOrderCreation() throws BizViolation {
		TruckReceivalWithTvAndTranTestData data = TruckReceivalWithTvAndTranTestData
				.getTestDataForTruckPosition(new ITruckContainerPosition() {
					@Override
					public int getPositionOnTruck() {
						return 2;
					}

					@Override
					public long getCtrCenterToChassisBackMm() {
						return 1254;
					}
				});

		sessionForYard1111().invokeRunnable(() -> {
			// reset and the AFT door direction on the put WI run in one session; AFT is expected
			// back as LOWROW in ASCORD_DOORDIRECTIONINYARD.
			data.reset();
			ControlTestUtils.setTestWiDoorDirection(data.getPutWi(), DoorDirectionEnum.AFT);
		}).throwIfError();

		// The truck must be at the transfer point before the put WI is dispatched below.
		data.arriveTruckAtTp();

		Long waGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			// This path uses the regular control dispatcher with the CHE gkey as a String and the
			// WI, not dispatchWa, so the assignment status is not set to SENDING here.
			WorkAssignment wa = getControlDispatcher().dispatch(String.valueOf(data.getPutCheGkey()), data.getPutWi());
			assertNotNull(wa);
			return wa.getWorkassignmentGkey();
		}).throwIfError().getResult();
		assertNotNull(waGkey);

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey, generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertAscOrdersCommonFields(map, waGkey, 1, data.getPutCheName());
		assertEquals("Expecting DOOR_DIRECTION_IN_YARD field", "LOWROW", map.get("ASCORD_DOORDIRECTIONINYARD"));
		// Values are read through Number so the check holds for a short, int or long in the map.
		// DEST truck fields must be null because the truck is the origin of this move.
		assertEquals("Expecting ORIG_POS_TRUCK field", 2, ((Number) (map.get("ASCORD_ORIGPOSTRUCK"))).intValue());
		assertEquals("Expecting ORIG_CENTER_TO_CHS_BACK_MM field", 1254L, ((Number) (map.get("ASCORD_ORIGCENTERTOCHSBACKMM"))).longValue());
		assertNull("Expecting DEST_POS_TRUCK field", map.get("ASCORD_DESTPOSTRUCK"));
		assertNull("Expecting DEST_CENTER_TO_CHS_BACK_MM field", map.get("ASCORD_DESTCENTERTOCHSBACKMM"));
	}

	/**
	 * The delivery mirror of the receival test: position 2 and 1275 mm must land in the DEST truck
	 * fields, with the ORIG ones null.
	 */
	public void testTruckDeliveryAscOrderCreation() throws BizViolation {
		TruckDeliveryWithTvAndTranTestData data = TruckDeliveryWithTvAndTranTestData
				.getTestDataForTruckPosition(new ITruckContainerPosition() {
					@Override
					public int getPositionOnTruck() {
						return 2;
					}

					@Override
					public long getCtrCenterToChassisBackMm() {
						return 1275;
					}
				});

		sessionForYard1111().invokeRunnable(() -> {
			data.reset();
			// For delivery the door direction is set on the fetch WI, which is the WI dispatched
			// below.
			ControlTestUtils.setTestWiDoorDirection(data.getFetchWi(), DoorDirectionEnum.AFT);
		}).throwIfError();

		data.arriveTruckAtTp();

		Long waGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			// The fetch WI goes to the fetch CHE, again through the regular dispatcher with a
			// String CHE gkey.
			WorkAssignment wa = getControlDispatcher().dispatch(String.valueOf(data.getFetchCheGkey()),
					data.getFetchWi());
			assertNotNull(wa);
			return wa.getWorkassignmentGkey();
		}).throwIfError().getResult();
		assertNotNull(waGkey);

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey, generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertAscOrdersCommonFields(map, waGkey, 1, data.getPutCheName());
		assertEquals("Expecting DOOR_DIRECTION_IN_YARD field", "LOWROW", map.get("ASCORD_DOORDIRECTIONINYARD"));
		assertEquals("Expecting DEST_POS_TRUCK field", 2, ((Number) (map.get("ASCORD_DESTPOSTRUCK"))).intValue());
		assertEquals("Expecting DEST_CENTER_TO_CHS_BACK_MM field", 1275L, ((Number) (map.get("ASCORD_DESTCENTERTOCHSBACKMM"))).longValue());
		assertNull("Expecting ORIG_POS_TRUCK field", map.get("ASCORD_ORIGPOSTRUCK"));
		assertNull("Expecting ORIG_CENTER_TO_CHS_BACK_MM field", map.get("ASCORD_ORIGCENTERTOCHSBACKMM"));
	}

	/**
	 * Same setup as testTruckReceivalAscOrderCreation, but it checks vehicle ids: the truck id or
	 * license number is the origin vehicle, and the destination vehicle is null.
	 */
	public void testTruckReceivalAscOrderCreationVehicleId() throws BizViolation {
		TruckReceivalWithTvAndTranTestData data = TruckReceivalWithTvAndTranTestData
				.getTestDataForTruckPosition(new ITruckContainerPosition() {
					@Override
					public int getPositionOnTruck() {
						return 2;
					}

					@Override
					public long getCtrCenterToChassisBackMm() {
						return 1254;
					}
				});

		sessionForYard1111().invokeRunnable(() -> {
			data.reset();
			ControlTestUtils.setTestWiDoorDirection(data.getPutWi(), DoorDirectionEnum.AFT);
		}).throwIfError();

		data.arriveTruckAtTp();

		Long waGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			WorkAssignment wa = getControlDispatcher().dispatch(String.valueOf(data.getPutCheGkey()),
					data.getPutWi());
			assertNotNull(wa);
			return wa.getWorkassignmentGkey();
		}).throwIfError().getResult();
		assertNotNull(waGkey);

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey, generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertAscOrdersCommonFields(map, waGkey, 1, data.getPutCheName());
		assertEquals("Expecting ASC_ORDERS_FIELD_ORIG_VEHICLE_ID field", data.getTruckIdOrLicenseNbr(), map.get("ASCORD_ORIGVEHICLEID"));
		assertNull("Expecting ASC_ORDERS_FIELD_DEST_VEHICLE_ID field to be null", map.get("ASCORD_DESTVEHICLEID"));
	}

	/**
	 * Delivery mirror of the vehicle-id test: the truck id or license number must be the
	 * destination vehicle, and the origin vehicle must be null.
	 */
	public void testTruckDeliveryAscOrderCreationVehicleId() throws BizViolation {
		TruckDeliveryWithTvAndTranTestData data = TruckDeliveryWithTvAndTranTestData
				.getTestDataForTruckPosition(new ITruckContainerPosition() {
					@Override
					public int getPositionOnTruck() {
						return 2;
					}

					@Override
					public long getCtrCenterToChassisBackMm() {
						return 1275;
					}
				});

		sessionForYard1111().invokeRunnable(() -> {
			data.reset();
			ControlTestUtils.setTestWiDoorDirection(data.getFetchWi(), DoorDirectionEnum.AFT);
		}).throwIfError();

		data.arriveTruckAtTp();

		Long waGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			WorkAssignment wa = getControlDispatcher().dispatch(String.valueOf(data.getFetchCheGkey()),
					data.getFetchWi());
			assertNotNull(wa);
			return wa.getWorkassignmentGkey();
		}).throwIfError().getResult();
		assertNotNull(waGkey);

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey, generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertAscOrdersCommonFields(map, waGkey, 1, data.getPutCheName());
		assertNull("Expecting ASC_ORDERS_FIELD_ORIG_VEHICLE_ID field to be null", map.get("ASCORD_ORIGVEHICLEID"));
		assertEquals("Expecting ASC_ORDERS_FIELD_DEST_VEHICLE_ID field", data.getTruckIdOrLicenseNbr(), map.get("ASCORD_DESTVEHICLEID"));
	}

	/**
	 * Inbound move through a transfer point: ASCORD_ORIGVEHICLEID must equal the carry CHE name,
	 * and the destination vehicle id must be null.
	 */
	public void testInboundDirectTpVehicleId() throws BizViolation {
		AtomicReference<BasicInterBlockJobTestData> testData = new AtomicReference<>();
		AtomicLong waGkey = new AtomicLong();
		AtomicLong ascWiGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
			// reset(true) runs in a session of its own, so the second session starts from data
			// that has already been built.
			data.reset(true);
			testData.set(data);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = testData.get();
			// The UFV is placed at the origin transfer zone position as 40-foot before the carry
			// WI is dispatched.
			LocPosition pos = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(),
					data.getOriginTzPosition(),
					null,
					EquipBasicLengthEnum.BASIC40,
					true);
			data.getUfv().correctPosition(pos, false);
			data.dispatchCarryWi();
			// The ASC step is the WI after the carry WI. It is sent to the put CHE from inside
			// this session through the WI/CHE overload.
			WorkInstruction wi = data.getCarryWi().getNextWorkInstruction();
			assertNotNull(wi);
			Long ascWaGkey = dispatchSingleWiToAsc(wi, data.getPutChe());
			waGkey.set(ascWaGkey);
			ascWiGkey.set(wi.getWiGkey());
		}).throwIfError();

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey.get(), generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertEquals("Expecting ASC_ORDERS_FIELD_ORIG_VEHICLE_ID field", testData.get().getCarryCheName(), map.get("ASCORD_ORIGVEHICLEID"));
		assertNull("Expecting ASC_ORDERS_FIELD_DEST_VEHICLE_ID field to be null", map.get("ASCORD_DESTVEHICLEID"));
	}

	/**
	 * Outbound counterpart: after the AGV arrives to load, the ASC WI is the WI before the carry
	 * WI. It goes to the fetch CHE, and the carry CHE name is expected as the destination vehicle
	 * id.
	 */
	public void testOutboundDirectTpVehicleId() throws BizViolation {
		AtomicReference<BasicInterBlockJobTestData> testData = new AtomicReference<>();
		AtomicLong waGkey = new AtomicLong();
		AtomicLong ascWiGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
			data.reset(true);
			testData.set(data);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = testData.get();
			data.dispatchCarryWi();
			data.arriveAgvAtAscToLoad();
			WorkInstruction ascWorkInstruction = data.getCarryWi().getPreviousWorkInstruction();
			assertNotNull(ascWorkInstruction);
			Long ascWaGkey = dispatchSingleWiToAsc(ascWorkInstruction, data.getFetchChe());
			waGkey.set(ascWaGkey);
		}).throwIfError();

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey.get(), generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertNull("Expecting ASC_ORDERS_FIELD_ORIG_VEHICLE_ID field to be null", map.get("ASCORD_ORIGVEHICLEID"));
		assertEquals("Expecting ASC_ORDERS_FIELD_DEST_VEHICLE_ID field", testData.get().getCarryCheName(), map.get("ASCORD_DESTVEHICLEID"));
	}

	/**
	 * Like testInboundDirectTpVehicleId, but the origin bin gets the stackStatusRack status chars
	 * and the carry WI's destination bin is set up as a rack. With both in place, neither vehicle
	 * id is expected.
	 */
	public void testInboundFromTpRackVehicleId() throws BizViolation {
		AtomicReference<BasicInterBlockJobTestData> testData = new AtomicReference<>();
		AtomicLong waGkey = new AtomicLong();
		AtomicLong ascWiGkey = new AtomicLong();
		final String stackStatusRack = "      R";
		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
			data.reset(true);
			testData.set(data);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = testData.get();
			LocPosition pos = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(),
					data.getOriginTzPosition(),
					null,
					EquipBasicLengthEnum.BASIC40,
					true);
			// The bin status is written before the UFV is moved there and before the carry WI is
			// dispatched.
			StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(pos.getPosBin());
			stackStatus.setStackstatusStatusChars(stackStatusRack);
			data.getUfv().correctPosition(pos, false);
			data.dispatchCarryWi();
			LocPosition toPosition = data.getCarryWi().getWiToPosition();
			assertNotNull("expecting carry wi to have a to position", toPosition);
			// Rack setup needs the carry WI's to-position, so it can only run after
			// dispatchCarryWi. The null check above fails the test if dispatch left no
			// to-position.
			ControlTestUtils.setupRackForBin(toPosition.getPosBin());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = testData.get();
			// Dispatch to the ASC runs in a separate session, after the rack and status changes.
			WorkInstruction wi = data.getCarryWi().getNextWorkInstruction();
			assertNotNull(wi);
			Long ascWaGkey = dispatchSingleWiToAsc(wi, data.getPutChe());
			waGkey.set(ascWaGkey);
			ascWiGkey.set(wi.getWiGkey());
		}).throwIfError();

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey.get(), generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertNull("Expecting ASC_ORDERS_FIELD_ORIG_VEHICLE_ID field to be null", map.get("ASCORD_ORIGVEHICLEID"));
		assertNull("Expecting ASC_ORDERS_FIELD_DEST_VEHICLE_ID field to be null", map.get("ASCORD_DESTVEHICLEID"));
	}

	/**
	 * Outbound counterpart with the rack status on the carry WI's from-position bin; both vehicle
	 * ids must be null.
	 */
	public void testOutboundToTpRackVehicleId() throws BizViolation {
		AtomicReference<BasicInterBlockJobTestData> testData = new AtomicReference<>();
		AtomicLong waGkey = new AtomicLong();
		AtomicLong ascWiGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
			data.reset(true);
			testData.set(data);
		}).throwIfError();

		// Set the stack status of the carry wi from position to rack
		sessionForYard1111().invokeRunnable(() -> {
			final String stackStatusRack = "      R";
			BasicInterBlockJobTestData data = testData.get();
			data.dispatchCarryWi();
			// The from-position is known only after dispatchCarryWi, so the status is written
			// after dispatch and before the AGV arrives in the next session.
			LocPosition fromPosition = data.getCarryWi().getWiFromPosition();
			assertNotNull("expecting carry wi to have a from position", fromPosition);
			StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(fromPosition.getPosBin());
			stackStatus.setStackstatusStatusChars(stackStatusRack);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockJobTestData data = testData.get();
			data.arriveAgvAtAscToLoad();
			WorkInstruction ascWorkInstruction = data.getCarryWi().getPreviousWorkInstruction();
			assertNotNull(ascWorkInstruction);
			Long ascWaGkey = dispatchSingleWiToAsc(ascWorkInstruction, data.getFetchChe());
			waGkey.set(ascWaGkey);
		}).throwIfError();

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey.get(), generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertNull("Expecting ASC_ORDERS_FIELD_ORIG_VEHICLE_ID field to be null", map.get("ASCORD_ORIGVEHICLEID"));
		assertNull("Expecting ASC_ORDERS_FIELD_DEST_VEHICLE_ID field to be null", map.get("ASCORD_DESTVEHICLEID"));
	}

	/**
	 * This test original position on truck field in single ASC order when unit is carried from AutoTruck inbound.
	 *
	 * @throws BizViolation
	 */
	public void testOriginPosOnTruckForSingleInboundAscOrderCreationFromAutoTruck() throws BizViolation {
		// Vessel discharge on AGV, with the carry CHE converted to an AutoTruck before any
		// dispatch.
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		sessionForYard1111().invokeRunnable(() -> {
			testData.reset();
			ControlTestUtils.convertToAutoTruck(testData.getCarryChe());
		}).throwIfError();

		WorkInstruction ascWi = (WorkInstruction) sessionForYard1111().invokeCallable(() -> {
			// The ITV assignment's purpose is forced to ITV_DELIVER. A synchronous transfer zone
			// WI is then found or created for the carry WI, and that WI is handed to the ASC.
			WorkAssignment itvWa = testData.dispatchCarryWi();
			itvWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
			WorkInstruction transferWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(
					testData.getCarryWi(), QueueServerClass.getSynchronousTransferType(), null);

			// The UFV is moved to the transfer WI's to-position, and the last known position gets
			// carriage slot 2, the value ORIGPOSTRUCK must report.
			transferWi.getWiUfv().correctPosition(transferWi.getWiToPosition(), false);
			transferWi.getWiUfv().getUfvLastKnownPosition().updatePosSlotOnCarriage("2");

			return transferWi;
		}).throwIfError().getResult();

		assertNotNull(ascWi);

		// dispatch Wi to ASC and create a work assignment for that ASC
		Long waGkey = (Long) sessionForYard1111().invokeCallable(() -> dispatchSingleWiToAsc(ascWi, testData.getPutChe())).throwIfError().getResult();
		assertNotNull(waGkey);

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey, generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertAscOrdersCommonFields(map, waGkey, 1, testData.getPutCheName());
		// true selects the inbound checks: ORIGPOSTRUCK 2 and ORIGVEHICLETYPE 1, both as Short,
		// with DESTPOSTRUCK null.
		assertPositionOnTruckForSingleAscOrders(map, true);
	}

	/**
	 * This tests the original position on truck fields in twin inbound ASC order when the units are carried
	 * by an AutoTruck on slots 1 and 3.
	 *
	 * @throws BizViolation
	 */
	public void testOriginPosOnAutoTruckTwinInboundAscOrderCreation() throws BizViolation {
		// Default discharge layout, so unit 1 is container 1; the gkeys of the prior WIs are kept
		// for the ITV setup below.
		BasicInterBlockTwinJobTestData testData = getTwinLiftDischargeTestData(false);
		Long itvWi1GKey = createPriorWorkInstruction(testData.getCarryWi1Gkey(), WiMoveStageEnum.COMPLETE);
		Long itvWi2GKey = createPriorWorkInstruction(testData.getCarryWi2Gkey(), WiMoveStageEnum.COMPLETE);
		sessionForYard1111().invokeRunnable(() -> {
			Che itvChe = testData.getCarryChe();
			ControlTestUtils.convertToAutoTruck(itvChe);
			// One ITV_DELIVER assignment on the AutoTruck is shared by both prior WIs.
			WorkAssignment itvWa = WorkAssignment.create(itvChe);
			itvWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);

			WorkInstruction itvWi1 = WorkInstruction.hydrate(itvWi1GKey);
			assertNotNull(itvWi1);
			WorkInstruction itvWi2 = WorkInstruction.hydrate(itvWi2GKey);
			assertNotNull(itvWi2);
			itvWi1.updateWiItvWorkAssignment(itvWa);
			itvWi2.updateWiItvWorkAssignment(itvWa);

			// Set the slot on carriage properly
			itvWi1.getWiUfv().getUfvLastKnownPosition().updatePosSlotOnCarriage("1");
			// Slots 1 and 3 on the units' last known positions are the values expected in
			// ORIGPOSTRUCK and ORIGPOSTRUCK2.
			itvWi2.getWiUfv().getUfvLastKnownPosition().updatePosSlotOnCarriage("3");
		}).throwIfError();

		Map<String, Object> map = dispatchTwinDischargeWIsAndGenerateEciOrderMessage(testData);
		// Inbound twin checks: ORIG slots 1 and 3 in container order, with both DEST slots null.
		assertPositionOnTruckForTwinAscOrders(map, true);
	}

	/**
	 * This is to test destination position on truck field in single ASC order when unit is carried to AutoTruck outbound.
	 *
	 * @throws BizViolation
	 */
	public void testDestPosOnAutoTruckForSingleOutboundAscOrder() throws BizViolation {
		// The data is fetched before any session and captured directly by both lambdas as a plain
		// local.
		BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
		AtomicLong waGkey = new AtomicLong();
		AtomicLong ascWiGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			data.reset(true);
			ControlTestUtils.convertToAutoTruck(data.getCarryChe());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			data.dispatchCarryWi();
			// After the AGV arrives to load, the ASC WI is the WI before the carry WI; it is sent
			// to the fetch CHE.
			data.arriveAgvAtAscToLoad();
			WorkInstruction ascWorkInstruction = data.getCarryWi().getPreviousWorkInstruction();
			assertNotNull(ascWorkInstruction);
			Long ascWaGkey = dispatchSingleWiToAsc(ascWorkInstruction, data.getFetchChe());
			waGkey.set(ascWaGkey);
		}).throwIfError();


		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(waGkey.get(), generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertAscOrdersCommonFields(map, waGkey.get(), 1, data.getFetchCheName());
		// false selects the outbound checks: DESTPOSTRUCK 2 and DESTVEHICLETYPE 1, with
		// ORIGPOSTRUCK null. This test sets no slot itself.
		assertPositionOnTruckForSingleAscOrders(map, false);

	}

	/**
	 * This test the destination position on truck feilds in twin outbound ASC order.
	 *
	 * @throws BizViolation
	 */
	public void testDestPosOnAutoTruckForTwinOutboundAscOrder() throws BizViolation {
		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		sessionForYard1111().invokeRunnable(() -> {
			testData.reset();
			ControlTestUtils.convertToAutoTruck(testData.getCarryChe());
			// The twinned carry WI is dispatched in the setup session, after the AutoTruck
			// conversion.
			testData.dispatchTwinnedCarryWi();
		}).throwIfError();

		Long ascWaGKey = (Long) sessionForYard1111().invokeCallable(() -> {
			WorkInstruction ascWi1 = testData.getCarryWi1().getPreviousWorkInstruction();
			WorkInstruction ascWi2 = testData.getCarryWi2().getPreviousWorkInstruction();
			assertNotNull(ascWi1);
			assertNotNull(ascWi2);

			// Slots 1 and 3 go onto the ASC WIs' to-positions after the twin dispatch, but before
			// message generation, which runs only after this callable returns.
			Long waGKey = dispatchTwinWiToAsc(ascWi1.getWiGkey(), ascWi2.getWiGkey(), testData.getFetchChe1Gkey());
			ascWi1.getWiToPosition().updatePosSlotOnCarriage("1");
			ascWi2.getWiToPosition().updatePosSlotOnCarriage("3");
			return waGKey;
		}).getResult();
		assertNotNull(ascWaGKey);

		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		generateEciOrderMessages(ascWaGKey, generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		// Two WI_CONTAINER entries with fetch CHE 1 as CHE id; the outbound twin checks then
		// expect DEST slots 1 and 3.
		assertAscOrdersCommonFields(map, ascWaGKey, 2, testData.getFetchChe1Name());
		assertPositionOnTruckForTwinAscOrders(map, false);
	}

	/**
	 * Dispatches the given work instruction to the given ASC and generates the work assignment
	 *
	 * @param inWi
	 * @param inChe
	 * @return work assignment persistent key
	 */
	private Long dispatchSingleWiToAsc(@NotNull WorkInstruction inWi, @NotNull Che inChe) {
		// Wraps the WI's UYV gkey and position in a one-unit CheAssignment for the CHE and passes
		// it to dispatchWa. The AtomicLong returns the gkey out of the lambda, and callers here
		// invoke this helper both inside and outside their own session blocks.
		AtomicLong waGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(inWi.getWiUyv().getUyvGkey(), inWi.getWiPosition());
			CheAssignment cheAssignment = new CheAssignment(inChe.getCheGkey(),
					Lists.newArrayList(cheUnitAssignment1));
			// create work assignment
			dispatchWa(cheAssignment, waGkey);
		}).throwIfError();

		return waGkey.get();
	}

	/**
	 * @see com.talbero.control.esb.BaseWaEventToOrderTransformerSaTestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		// Only delegates to the base setUp.
		super.setUp();
	}

	/**
	 * @see com.talbero.control.esb.BaseWaEventToOrderTransformerSaTestCase#getOrderTransformer()
	 */
	@Override
	protected IBusEventToEciMessageGenerator getOrderTransformer() {
		// Supplies the transformer under test to the base case, as a new instance on each call.
		return new WaEventToAutoDbOrdersTransformer();
	}

	/**
	 * Creates and dispatches the carry work assignment
	 *
	 * @param inTestData
	 * @throws BizViolation
	 */
	private static void createCarryWa(@NotNull final BaseSingleCntrMoveTestData inTestData) throws BizViolation {
		// Must run inside an open session. The move stage is forced to CARRY_UNDERWAY after reset
		// and before dispatch, so the dispatched assignment sees a carry already under way.
		inTestData.reset();

		// override the move stage and dispatch
		inTestData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		inTestData.dispatchCarryWi();
	}

	/**
	 * marks the given work assignment for unsolicited ECS auto db move
	 *
	 * @param inWorkAssignment
	 */
	private static void markWaForUnsolicitedAscMove(@NotNull final WorkAssignment inWorkAssignment) {
		// The identifier joins three parts with colons; for gkey 7 it becomes
		// unsolicited-eci:asc_commands:7.
		inWorkAssignment.setWorkassignmentIdentifier(String.format("%s:%s:%s", "unsolicited-eci",
				"asc_commands", inWorkAssignment.getWorkassignmentGkey()));
	}

	private BasicInterBlockTwinJobTestData getTwinLiftDischargeTestData(boolean inIsUnit1OriginNearBlock) throws BizViolation {
		// The flag only swaps which unit gets which pair, and the pairs are fixed. 020431.1 with
		// WSTP.02WS.1.043.1 always goes to 020113.1 (YARD.02ASC.3.011.1), and 020411.1 with
		// WSTP.02WS.1.041.1 always goes to 020093.1 (YARD.02ASC.3.009.1).
		String originTp = "020431.1";
		String originTp2 = "020411.1";

		String dest1 = "020113.1";
		String dest1EciPosSlot = "YARD.02ASC.3.011.1";

		String dest2 = "020093.1";
		String dest2EciPosSlot = "YARD.02ASC.3.009.1";

		AtomicReference<BasicInterBlockTwinJobTestData> testData = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
			if (inIsUnit1OriginNearBlock) {
				data.setOrigin1(originTp2);
				data.setAutoDbPos1Origin("WSTP.02WS.1.041.1");
				data.setDestination1(dest2);
				data.setAutoDbPos1Destination(dest2EciPosSlot);
				data.setOrigin2(originTp);
				data.setAutoDbPos2Origin("WSTP.02WS.1.043.1");
				data.setDestination2(dest1);
				data.setAutoDbPos2Destination(dest1EciPosSlot);
			} else {
				data.setOrigin1(originTp);
				data.setAutoDbPos1Origin("WSTP.02WS.1.043.1");
				data.setDestination1(dest1);
				data.setAutoDbPos1Destination(dest1EciPosSlot);
				data.setOrigin2(originTp2);
				data.setAutoDbPos2Origin("WSTP.02WS.1.041.1");
				data.setDestination2(dest2);
				data.setAutoDbPos2Destination(dest2EciPosSlot);
			}
			// reset runs after the branch, so both layouts are rebuilt with their overrides; the
			// data leaves the session through the AtomicReference.
			data.reset();
			testData.set(data);
		}).throwIfError();
		return testData.get();
	}

	/**
	 * Must run inside a session. It purges moves and history, rebuilds yard and CHEs, sets the
	 * 02WS association to ROWLOW, and only then creates the units. The size check fails the test
	 * unless 02WS has exactly one association, so get(0) is that association.
	 */
	private static void setTzAssociationAsRowlow(BasicInterBlockTwinJobTestData inTestData) throws BizViolation {
		ControlTestUtils.purgeMovesAndHistory();
		inTestData.initYardAndChes();

		StackBlock wsTz = StackBlock.findStackBlock("02WS");
		assertNotNull(wsTz);

		List<TransferZoneAssociation> wsTzAssociations = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(wsTz.getAbnGkey());
		assertEquals(1, wsTzAssociations.size());

		wsTzAssociations.get(0).setFieldValue(YardField.TZA_LOCATION, TZBlockAssociationEnum.ROWLOW);
		inTestData.initUnits();
	}

	/**
	 * Sends to put CHE 1 and expects its name as CHE id.
	 */
	private Map<String, Object> dispatchTwinIntraStackWIsAndGenerateEciOrderMessage(@NotNull BasicInterBlockTwinJobTestData inTestData) throws BizViolation {
		return dispatchTwinWIsAndGenerateEciOrderMessage(inTestData.getCarryWi1Gkey(), inTestData.getCarryWi2Gkey(),
				inTestData.getPutChe1Gkey(), inTestData.getPutChe1Name()
		);
	}

	/**
	 * Same arguments as the intra-stack helper; the twin discharge WIs also go to put CHE 1.
	 */
	private Map<String, Object> dispatchTwinDischargeWIsAndGenerateEciOrderMessage(@NotNull BasicInterBlockTwinJobTestData inTestData) throws BizViolation {
		return dispatchTwinWIsAndGenerateEciOrderMessage(inTestData.getCarryWi1Gkey(), inTestData.getCarryWi2Gkey(),
				inTestData.getPutChe1Gkey(), inTestData.getPutChe1Name()
		);
	}

	/**
	 * Advances only the first WI's truck; both delivery moves in this class use truck TRK001. The
	 * CHE name is fixed as ASC01, matching the CHE the delivery tests create.
	 */
	private Map<String, Object> dispatchTwinDeliveryWIsAndGenerateEciOrderMessage(
			@NotNull Long inWiGkey1,
			@NotNull Long inWiGkey2,
			@NotNull Long inCheGkey)
			throws BizViolation {
		advanceTruckToExchangeLane(inWiGkey1);
		return dispatchTwinWIsAndGenerateEciOrderMessage(inWiGkey1, inWiGkey2, inCheGkey, "ASC01");
	}

	/**
	 * The shared twin path dispatches both WIs and generates messages. It requires exactly one
	 * map, with two WI_CONTAINER entries, the WA gkey and the given CHE name, then returns the map
	 * for the per-container checks.
	 */
	private Map<String, Object> dispatchTwinWIsAndGenerateEciOrderMessage(
			@NotNull Serializable inWiGkey1, @NotNull Serializable inWiGkey2, @NotNull Serializable inCheGkey, @NotNull String inCheName)
			throws BizViolation {
		Long waGkey = dispatchTwinWiToAsc(inWiGkey1, inWiGkey2, inCheGkey);
		// generate eci message orders
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<>();
		generateEciOrderMessages(waGkey, generatedEciMessages);
		assertEquals(1, generatedEciMessages.size());
		Iterator<Map<String, Object>> iterator = generatedEciMessages.iterator();
		Map<String, Object> map = iterator.next();
		assertAscOrdersCommonFields(map, waGkey, 2, inCheName);
		return map;
	}

	/**
	 * Creates, in its own session, a WI for the same unit and work queue with kind VeslDisch and
	 * the given stage, and returns its gkey.
	 */
	private Long createPriorWorkInstruction(@NotNull Serializable inWiGkey, @NotNull WiMoveStageEnum inWiMoveStageEnum) {
		return (Long) sessionForYard1111().invokeCallable(() -> {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			assertNotNull(wi);
			WorkInstruction priorDischWi1 = InventoryTestUtils.createWorkInstruction(
					wi.getWiUyv(),
					wi.getWiWorkQueue(),
					WiMoveKindEnum.VeslDisch,
					inWiMoveStageEnum);
			// Half the carry WI's move number puts the new WI before it: move number 6.0 gives
			// 3.0. A move number of 0 gives 0 for both WIs.
			priorDischWi1.updateWiMoveNumber(wi.getWiMoveNumber() / 2.0);
			// The carry WI is relabelled VeslDisch as well, so both WIs of the unit have the
			// vessel discharge kind.
			wi.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
			return priorDischWi1.getWiGkey();
		}).throwIfError().getResult();
	}

	/**
	 * Reaches the truck visit through the WI's transaction and sets its chassis length overall.
	 * The null checks fail the test if the WI has no transaction or the transaction has no visit.
	 */
	private void setTvdtlsChassisLengthOverall(@NotNull Serializable inWiGkey, @NotNull Double inChassisLengthOverall) {
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			assertNotNull(wi);
			TruckTransaction truckTransaction = TruckTransaction.hydrate(wi.getWiTranGkeyOrNull());
			assertNotNull(truckTransaction);
			TruckVisitDetails tvDtls = truckTransaction.getTranTruckVisit();
			assertNotNull(tvDtls);
			tvDtls.setTvdtlsChassisLengthOverall(inChassisLengthOverall);
		}).throwIfError();
	}

	/**
	 * Hydrates both WIs and lists one CheUnitAssignment per WI, WI 1 first. Any reordering seen in
	 * the message therefore happens after this call, not here.
	 */
	private Long dispatchTwinWiToAsc(@NotNull Serializable inWiGkey1, @NotNull Serializable inWiGkey2, @NotNull Serializable inCheGkey) {
		AtomicLong waGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkey1);
			assertNotNull(wi1);
			WorkInstruction wi2 = WorkInstruction.hydrate(inWiGkey2);
			assertNotNull(wi2);
			CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(wi1.getWiUyv().getUyvGkey(), wi1.getWiPosition());
			CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(wi2.getWiUyv().getUyvGkey(), wi2.getWiPosition());

			CheAssignment cheAssignment = new CheAssignment(inCheGkey,
					Lists.newArrayList(cheUnitAssignment1, cheUnitAssignment2));
			dispatchWa(cheAssignment, waGkey);
		}).throwIfError();

		return waGkey.get();
	}

	/**
	 * Dispatches the carry work instruction to the put ASC and generates the work assignment
	 *
	 * @param inTestData
	 * @return work assignment persistent key
	 */
	private Long dispatchSingleWiToAsc(BasicInterBlockJobTestData inTestData) {
		// Same as the WI/CHE overload, but the carry WI and the put CHE gkey come from the test
		// data.
		AtomicLong waGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(inTestData.getCarryWi().getWiUyv().getUyvGkey(),
					inTestData.getCarryWi().getWiPosition());
			CheAssignment cheAssignment = new CheAssignment(inTestData.getPutCheGkey(),
					Lists.newArrayList(cheUnitAssignment1));
			// create work assignment
			dispatchWa(cheAssignment, waGkey);
		}).throwIfError();

		return waGkey.get();
	}

	/**
	 * Must run inside a session. It dispatches through the auto control dispatcher, fails on a
	 * null assignment, sets status SENDING and stores the gkey in the caller's AtomicLong, which
	 * is how the gkey leaves the lambda.
	 */
	private static void dispatchWa(CheAssignment inCheAssignment, AtomicLong inWaGkey) throws BizViolation {
		WorkAssignment wa = getAutoControlDispatcher().dispatch(inCheAssignment);
		assertNotNull(wa);
		wa.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
		inWaGkey.set(wa.getWorkassignmentGkey());
	}

	/**
	 * WI_CONTAINER is cast to LinkedList, so any other list type throws ClassCastException instead
	 * of failing an assertion. The count is 1 for single orders and 2 for twin orders.
	 * ASCORD_WAREF must equal the Long gkey, so an Integer or String value would not match.
	 */
	private static void assertAscOrdersCommonFields(Map<String, Object> inMap,
													Long inWaGkey,
													int inWorkInstructionCount,
													String inCarryCheName) {

		assertTrue("Expecting the count of WI", inMap.containsKey("WI_CONTAINER"));
		assertEquals(inWorkInstructionCount, ((LinkedList<Map<String, Object>>) inMap.get("WI_CONTAINER")).size());
		assertTrue("Expecting value for WORK_ASSIGNMENT", inMap.containsKey("ASCORD_WAREF"));
		assertEquals(inWaGkey, inMap.get("ASCORD_WAREF"));
		assertTrue("Expecting value for CHE_ID", inMap.containsKey("ASCORD_CHEID"));
		assertEquals(inCarryCheName, inMap.get("ASCORD_CHEID"));
		// Version, vehicle type and planned completion time keys only need to be present; their
		// values are not checked here.
		assertTrue("Expecting ORDER_VERSION field", inMap.containsKey("ASCORD_ORDERVERSION"));
		assertTrue("Expecting COMMAND_VERSION field", inMap.containsKey("ASCORD_COMMANDVERSION"));
		assertTrue("Expecting ORIG_VEHICLE_TYPE field", inMap.containsKey("ASCORD_ORIGVEHICLETYPE"));
		assertTrue("Expecting DEST_VEHICLE_TYPE field", inMap.containsKey("ASCORD_DESTVEHICLETYPE"));
		assertTrue("Expecting PLANNED_COMPLETION_TIME field", inMap.containsKey("ASCORD_PLANNEDCOMPLETIONTIME"));
	}

	/**
	 * Container 1 uses the keys without a suffix. Origin, planned destination, container id and WI
	 * ref are compared, while door and truck keys only need to exist, so a null value still
	 * passes.
	 */
	private static void assertContainer1WiFields(Map<String, Object> inMap,
												 String inDestinationPosition,
												 Serializable inWiGkey,
												 String inContainerId,
												 String inOriginPositionEcsFormat) {
		assertTrue("Expecting ORIGIN field", inMap.containsKey("ASCORD_ORIGIN"));
		assertEquals(inOriginPositionEcsFormat, inMap.get("ASCORD_ORIGIN"));
		assertTrue("Expecting value for PLANNED_DESTINATION", inMap.containsKey("ASCORD_PLANNEDDESTINATION"));
		assertEquals(inDestinationPosition, inMap.get("ASCORD_PLANNEDDESTINATION"));
		assertTrue("Expecting CONTAINER_ID field ", inMap.containsKey("ASCORD_CONTAINERID"));
		assertEquals(inContainerId, inMap.get("ASCORD_CONTAINERID"));
		assertTrue("Expecting CONTAINER_WI_REF field ", inMap.containsKey("ASCORD_CONTAINERWIREF"));
		assertEquals(inWiGkey, inMap.get("ASCORD_CONTAINERWIREF"));
		assertTrue("Expecting DOOR_DIRECTION_IN_YARD field", inMap.containsKey("ASCORD_DOORDIRECTIONINYARD"));
		assertTrue("Expecting ORIG_POS_TRUCK field", inMap.containsKey("ASCORD_ORIGPOSTRUCK"));
		assertTrue("Expecting DEST_POS_TRUCK field", inMap.containsKey("ASCORD_DESTPOSTRUCK"));
		assertTrue("Expecting ORIG_CENTER_TO_CHS_BACK_MM field", inMap.containsKey("ASCORD_ORIGCENTERTOCHSBACKMM"));
		assertTrue("Expecting DEST_CENTER_TO_CHS_BACK_MM field", inMap.containsKey("ASCORD_DESTCENTERTOCHSBACKMM"));
	}

	/**
	 * Same checks for the keys ending in 2. When a test expects unit 2 first, unit 1's values are
	 * passed here.
	 */
	private static void assertContainer2WiFields(Map<String, Object> inMap,
												 String inDestinationPosition,
												 Serializable inWiGkey,
												 String inContainerId,
												 String inOriginPositionEcsFormat) {
		assertTrue("CONTAINER_ID2 should be present", inMap.containsKey("ASCORD_CONTAINERID2"));
		assertEquals(inContainerId, inMap.get("ASCORD_CONTAINERID2"));
		assertTrue("CONTAINER_WI_REF2 should be present", inMap.containsKey("ASCORD_CONTAINERWIREF2"));
		assertEquals(inWiGkey, inMap.get("ASCORD_CONTAINERWIREF2"));
		assertTrue("ORIGIN2 should be present", inMap.containsKey("ASCORD_ORIGIN2"));
		assertEquals(inOriginPositionEcsFormat, inMap.get("ASCORD_ORIGIN2"));
		assertTrue("DOOR_DIRECTION_IN_YARD2 should be present", inMap.containsKey("ASCORD_DOORDIRECTIONINYARD2"));
		assertTrue("PLANNED_DESTINATION2 should be present", inMap.containsKey("ASCORD_PLANNEDDESTINATION2"));
		assertEquals(inDestinationPosition, inMap.get("ASCORD_PLANNEDDESTINATION2"));
		assertTrue("ORIG_POS_TRUCK2 should be present", inMap.containsKey("ASCORD_ORIGPOSTRUCK2"));
		assertTrue("DEST_POS_TRUCK2 should be present", inMap.containsKey("ASCORD_DESTPOSTRUCK2"));
		assertTrue("ORIG_CENTER_TO_CHS_BACK_MM2 should be present", inMap.containsKey("ASCORD_ORIGCENTERTOCHSBACKMM2"));
		assertTrue("DEST_CENTER_TO_CHS_BACK_MM2 should be present", inMap.containsKey("ASCORD_DESTCENTERTOCHSBACKMM2"));
	}

	/**
	 * Lists the same nine suffix-2 keys that assertContainer2WiFields requires, and fails if any
	 * of them exists.
	 */
	private static void assertSingleAscOrderTwinFieldsNotGenerated(Map<String, Object> inMap) {
		assertFalse("DOOR_DIRECTION_IN_YARD2 should not be present", inMap.containsKey("ASCORD_DOORDIRECTIONINYARD2"));
		assertFalse("PLANNED_DESTINATION2 should not be present", inMap.containsKey("ASCORD_PLANNEDDESTINATION2"));
		assertFalse("CONTAINER_WI_REF2 should not be present", inMap.containsKey("ASCORD_CONTAINERWIREF2"));
		assertFalse("FIELD_ORIGIN2 should not be present", inMap.containsKey("ASCORD_ORIGIN2"));
		assertFalse("CONTAINER_ID2 should not be present", inMap.containsKey("ASCORD_CONTAINERID2"));
		assertFalse("ORIG_POS_TRUCK2 should not be present", inMap.containsKey("ASCORD_ORIGPOSTRUCK2"));
		assertFalse("DEST_POS_TRUCK2 should not be present", inMap.containsKey("ASCORD_DESTPOSTRUCK2"));
		assertFalse("ORIG_CENTER_TO_CHS_BACK_MM2 should not be present", inMap.containsKey("ASCORD_ORIGCENTERTOCHSBACKMM2"));
		assertFalse("DEST_CENTER_TO_CHS_BACK_MM2 should not be present", inMap.containsKey("ASCORD_DESTCENTERTOCHSBACKMM2"));
	}

	/**
	 * Reads the truck fields through Number, so a missing key throws NullPointerException on
	 * intValue or longValue instead of failing an assertion. The container id is compared as
	 * stored.
	 */
	private static void assertTwinDeliveryEciOrderMessageContainer1Fields(@NotNull Map<String, Object> inEciOrdersMessageMap,
																		  @NotNull String inExpectedContainerId,
																		  int inExpectedPosOnTruck,
																		  long inExpectedDestCenterToChsBackMm) {
		assertEquals(inExpectedContainerId, inEciOrdersMessageMap.get("ASCORD_CONTAINERID"));
		assertEquals("Expecting DEST_POS_TRUCK field", inExpectedPosOnTruck, ((Number) (inEciOrdersMessageMap.get("ASCORD_DESTPOSTRUCK"))).intValue());
		assertEquals("Expecting DEST_CENTER_TO_CHASIS_BACK_MM", inExpectedDestCenterToChsBackMm,
				((Number) inEciOrdersMessageMap.get("ASCORD_DESTCENTERTOCHSBACKMM")).longValue()
		);
	}

	/**
	 * Same as the container 1 check but on the suffix-2 keys.
	 */
	private static void assertTwinDeliveryEciOrderMessageContainer2Fields(@NotNull Map<String, Object> inEciOrdersMessageMap,
																		  @NotNull String inExpectedContainerId,
																		  int inExpectedPosOnTruck,
																		  long inExpectedDestCenterToChsBackMm) {
		assertEquals(inExpectedContainerId, inEciOrdersMessageMap.get("ASCORD_CONTAINERID2"));
		assertEquals("Expecting DEST_POS_TRUCK2 field", inExpectedPosOnTruck, ((Number) (inEciOrdersMessageMap.get("ASCORD_DESTPOSTRUCK2"))).intValue());
		assertEquals("Expecting DEST_CENTER_TO_CHASIS_BACK_MM", inExpectedDestCenterToChsBackMm,
				((Number) inEciOrdersMessageMap.get("ASCORD_DESTCENTERTOCHSBACKMM2")).longValue());
	}

	/**
	 * Compares against boxed Short: assertEquals on objects uses Short.equals, so an Integer 2 in
	 * the map fails even though the number matches. Inbound checks the ORIG position and vehicle
	 * type, outbound the DEST ones, and the opposite position must be null.
	 */
	private static void assertPositionOnTruckForSingleAscOrders(@NotNull Map<String, Object> inEciMap, boolean inIsInbound) {
		if (inIsInbound) {
			assertNull("Not expecting DEST_POS_TRUCK value for INBOUND move", inEciMap.get("ASCORD_DESTPOSTRUCK"));
			assertEquals("Expecting ORIG_POS_TRUCK value for INBOUND move as 2", (short) 2, inEciMap.get("ASCORD_ORIGPOSTRUCK"));
			assertEquals("Expecting ORIG_VEHICLE_TYPE value for INBOUND move as 1", (short) 1, inEciMap.get("ASCORD_ORIGVEHICLETYPE"));
		} else {
			assertNull("Not expecting ORIG_POS_TRUCK value for OUTBOUND move", inEciMap.get("ASCORD_ORIGPOSTRUCK"));
			assertEquals("Expecting DEST_POS_TRUCK value as 2", (short) 2, inEciMap.get("ASCORD_DESTPOSTRUCK"));
			assertEquals("Expecting DEST_VEHICLE_TYPE value for OUTBOUND move as 1", (short) 1, inEciMap.get("ASCORD_DESTVEHICLETYPE"));
		}
	}

	/**
	 * The twin form expects slots 1 and 3 for containers 1 and 2 on the ORIG side when inbound and
	 * on the DEST side when outbound. Only the unsuffixed vehicle type is checked.
	 */
	private static void assertPositionOnTruckForTwinAscOrders(@NotNull Map<String, Object> inEciMap, boolean inIsInbound) {
		if (inIsInbound) {
			assertNull("Not expecting DEST_POS_TRUCK value for INBOUND move", inEciMap.get("ASCORD_DESTPOSTRUCK"));
			assertNull("Not expecting DEST_POS_TRUCK2 value for INBOUND move", inEciMap.get("ASCORD_DESTPOSTRUCK2"));

			assertEquals("Expecting ORIG_POS_TRUCK value for INBOUND move as 1", (short) 1, inEciMap.get("ASCORD_ORIGPOSTRUCK"));
			assertEquals("Expecting ORIG_POS_TRUCK2 value for INBOUND move as 3", (short) 3, inEciMap.get("ASCORD_ORIGPOSTRUCK2"));
			assertEquals("Expecting ORIG_VEHICLE_TYPE value for INBOUND move as 1", (short) 1, inEciMap.get("ASCORD_ORIGVEHICLETYPE"));
		} else {
			assertNull("Not expecting ORIG_POS_TRUCK value for OUTBOUND move", inEciMap.get("ASCORD_ORIGPOSTRUCK"));
			assertNull("Not expecting ORIG_POS_TRUCK2 value for OUTBOUND move", inEciMap.get("ASCORD_ORIGPOSTRUCK2"));
			assertEquals("Expecting DEST_POS_TRUCK value for OUTBOUND move as 1", (short) 1, inEciMap.get("ASCORD_DESTPOSTRUCK"));
			assertEquals("Expecting DEST_POS_TRUCK2 value for OUTBOUND move as 3", (short) 3, inEciMap.get("ASCORD_DESTPOSTRUCK2"));
			assertEquals("Expecting DEST_VEHICLE_TYPE value for OUTBOUND move as 1", (short) 1, inEciMap.get("ASCORD_DESTVEHICLETYPE"));
		}
	}


}
