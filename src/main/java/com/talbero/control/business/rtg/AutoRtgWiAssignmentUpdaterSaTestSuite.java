/*
 * Tests the updater that copies crane move plans onto work instructions as an assigned yard crane
 * plus a yard crane sequence, and that clears that pair where it no longer applies. Most tests
 * build a lane model with RtgModelBuilder, persist it with harness().writeModel, then open a
 * session to load the stored Che and WorkInstruction entities by gkey. In that session they plant
 * or change assignment data, call one updater step, and assert on the two fields. The steps tested
 * are the full update, clearing by crane list, clearing for offline cranes, per-WI updates and the
 * finder queries behind them. The shared helper assertWiAssignmentFields reloads a WI by gkey and
 * checks crane and sequence together.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Runs on the BaseN4Test harness; RtgMixin supplies harness(), session(), getEntity and
 * runRtgSequencer, which every database-backed test relies on.
 */
public class AutoRtgWiAssignmentUpdaterSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * End-to-end check through runRtgSequencer on lane A only. Lane B's single crane is put out of
	 * service, and its WI is given a stale assignment with sequence 42. The test expects lane A's
	 * two moves on craneA with sequences 1 and 2, and expects lane B's offline-crane WI cleared
	 * even though only lane A was sequenced.
	 */
	@Test
	public void testUpdateWiForAssignmentsL2() {
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();

		IRtgCrane craneA = builderA.createCrane().coveringEntireLane();

		IRtgCrane craneB = builderB.createCrane().coveringEntireLane();
		IRtgMove moveForSeq1 = builderA.createIntrastackMove()
				.from(builderA.coordinate("A1", 1, 1, 3))
				.to(builderA.coordinate("A1", 5, 1, 1));

		IRtgMove moveForSeq2 = builderA.createIntrastackMove()
				.from(builderA.coordinate("A1", 1, 1, 2))
				.to(builderA.coordinate("A1", 5, 1, 2));

		IRtgMove moveOfflineCrane = builderB.createIntrastackMove()
				.from(builderB.coordinate("BB", 1, 1, 1))
				.to(builderB.coordinate("BB", 5, 1, 3));

		// Both lane models must be stored before the session below loads their Che and
		// WorkInstruction rows by gkey.
		harness().writeModel(builderA);
		harness().writeModel(builderB);

		// Status and WI changes happen inside a session so they are persisted before the sequencer
		// runs outside it.
		session().openAndRun(() -> {
			Che craneCheB = getEntity(Che.class, craneB.getCheGkey());
			craneCheB.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

			WorkInstruction wiOfflineCrane = getEntity(WorkInstruction.class, moveOfflineCrane.getLiftWiGkey());
			wiOfflineCrane.updateAssignedYardCrane(craneCheB);
			wiOfflineCrane.updateYardCraneSequence(42L);
		});

		// Assertions run in a later session, so they read what the sequencer stored rather than
		// objects left over from the setup session.
		runRtgSequencer(builderA.getLaneName());

		session().openAndRun(() -> {
			assertWiAssignmentFields(moveForSeq1.getLiftWiGkey(), craneA.getCheGkey(), 1L);
			assertWiAssignmentFields(moveForSeq2.getLiftWiGkey(), craneA.getCheGkey(), 2L);
			// Passing null for both crane and sequence requires both fields to be empty, not
			// merely changed from 42.
			assertWiAssignmentFields(moveOfflineCrane.getLiftWiGkey(), null, null);
		});
	}

	/**
	 * Assignments are built by hand and linked from both sides, move.setAssignment and
	 * crane.addAssignment. Every assignment gets the same trailing arguments 1, 1, yet the
	 * expected sequences are 1 and 2 on crane1 and 1 on crane2. The expectations therefore count
	 * sequences per crane in addAssignment order, not from those arguments.
	 */
	@Test
	public void testDoWiAssignmentUpdatesTwoChe() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();
		IRtgCrane crane2 = builder.createCrane().coveringEntireLane();

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 3))
				.to(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.to(builder.coordinate("A1", 5, 1, 2));

		IRtgMove move3 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 3));


		IRtgAssignment assignment1 = new BasicRtgAssignment(crane1, move1, 1, 1);
		IRtgAssignment assignment2 = new BasicRtgAssignment(crane1, move2, 1, 1);
		IRtgAssignment assignment3 = new BasicRtgAssignment(crane2, move3, 1, 1);

		move1.setAssignment(assignment1);
		move2.setAssignment(assignment2);
		move3.setAssignment(assignment3);

		// The order of addAssignment calls is the order the expected sequences follow: move1 first
		// gets 1, move2 second gets 2.
		crane1.addAssignment(assignment1);
		crane1.addAssignment(assignment2);
		crane2.addAssignment(assignment3);

		harness().writeModel(builder);

		session().openAndRun(() -> {
			// The limit 5 exceeds the two assignments on crane1 and the one on crane2, so no move
			// is dropped.
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Arrays.asList(crane1, crane2), 5L);
			updater.update();

			assertWiAssignmentFields(move1.getLiftWiGkey(), crane1.getCheGkey(), 1L);
			assertWiAssignmentFields(move2.getLiftWiGkey(), crane1.getCheGkey(), 2L);
			assertWiAssignmentFields(move3.getLiftWiGkey(), crane2.getCheGkey(), 1L);
		});
	}

	/**
	 * Same setup with all three moves on one crane, but the updater gets a limit of 2. Worked
	 * example: assignments move1, move2 and move3 become sequences 1 and 2, and move3 past the
	 * limit ends with neither crane nor sequence.
	 */
	@Test
	public void testDoWiAssignmentUpdatesMaxScope() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 3))
				.to(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.to(builder.coordinate("A1", 5, 1, 2));

		IRtgMove move3 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 3));


		IRtgAssignment assignment1 = new BasicRtgAssignment(crane1, move1, 1, 1);
		IRtgAssignment assignment2 = new BasicRtgAssignment(crane1, move2, 1, 1);
		IRtgAssignment assignment3 = new BasicRtgAssignment(crane1, move3, 1, 1);

		move1.setAssignment(assignment1);
		move2.setAssignment(assignment2);
		move3.setAssignment(assignment3);

		crane1.addAssignment(assignment1);
		crane1.addAssignment(assignment2);
		crane1.addAssignment(assignment3);

		harness().writeModel(builder);

		session().openAndRun(() -> {
			// Limit 2 against three assignments is what pushes move3 out of scope.
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.singletonList(crane1), 2L);
			updater.update();

			assertWiAssignmentFields(move1.getLiftWiGkey(), crane1.getCheGkey(), 1L);
			assertWiAssignmentFields(move2.getLiftWiGkey(), crane1.getCheGkey(), 2L);
			assertWiAssignmentFields(move3.getLiftWiGkey(), null, null);
		});
	}

	/**
	 * move2 has no assignment in the model, but its WI is given crane1 and sequence 42 directly.
	 * The test expects update() to clear WIs of a sequenced crane that the plan does not mention.
	 */
	@Test
	public void testDoWiAssignmentUpdatesClearingUnmentionedWi() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 3))
				.to(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.to(builder.coordinate("A1", 5, 1, 2));



		IRtgAssignment assignment1 = new BasicRtgAssignment(crane1, move1, 1, 1);

		move1.setAssignment(assignment1);

		crane1.addAssignment(assignment1);

		harness().writeModel(builder);

		session().openAndRun(() -> {
			// Manually create the stale assigned yard crane for "move2"
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			// Guards the premise: crane1 is in a sequenceable status. The stale data must
			// therefore be cleared because the plan omits move2, not because the crane is offline.
			Assert.assertTrue(Che.SEQUENCEABLE_CHE_STATUSES.contains(crane1Che.getCheStatusEnum()));
			WorkInstruction wi2 = getEntity(WorkInstruction.class, move2.getLiftWiGkey());
			wi2.updateAssignedYardCrane(crane1Che);
			wi2.updateYardCraneSequence(42L);
			// Flushing writes the planted assignment to the database, so the updater's queries in
			// this same session can find it.
			HibernateApi.getInstance().flush();

			// Now run the updater, which should clear the stale assignment
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.singletonList(crane1), 2L);
			updater.update();

			assertWiAssignmentFields(move1.getLiftWiGkey(), crane1.getCheGkey(), 1L);
			// wi2 is the instance loaded in this session, so the check sees the changes update()
			// made to it.
			org.testng.Assert.assertNull(wi2.getWiAssignedYardCrane());
			org.testng.Assert.assertNull(wi2.getWiYardCraneSequence());
		});
	}

	/**
	 * Runs without the database. The WIs are plain in-memory objects and the updater's finder is
	 * overridden, which isolates the clearing step from its query.
	 */
	@Test
	public void testClearAssignmentDataForCranes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		Che craneChe1 = EasyMock.createMock(Che.class);
		Che craneChe2 = EasyMock.createMock(Che.class);
		// The mocks are replayed with no recorded calls, so any method call on either Che, during
		// setup or clearing, fails the test. The verify at the end confirms this.
		EasyMock.replay(craneChe1, craneChe2);

		WorkInstruction wi1 = new WorkInstruction();
		wi1.updateYardCraneSequence(42L);
		wi1.updateAssignedYardCrane(craneChe1);
		WorkInstruction wi2 = new WorkInstruction();
		wi2.updateYardCraneSequence(42L);
		wi2.updateAssignedYardCrane(craneChe2);


		Assert.assertNotNull(wi1.getWiAssignedYardCrane());
		Assert.assertNotNull(wi1.getWiYardCraneSequence());
		Assert.assertNotNull(wi2.getWiAssignedYardCrane());
		Assert.assertNotNull(wi2.getWiYardCraneSequence());


		// The overridden finder returns only wi1 regardless of the crane gkeys passed in. Clearing
		// should therefore touch exactly the WIs the finder returns, and wi2, which carries the
		// same kind of data, must stay set.
		AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.singletonList(crane1), 5L) {
			@Override
			@NotNull
			protected List<WorkInstruction> findWiWithAssignmentDataForAssignedCranes(List<Long> inCraneGkeys) {
				return Collections.singletonList(wi1);
			}
		};

		// Clears both crane and sequence on each WI returned by the finder.
		updater.clearAssignmentDataForCraneChes();

		org.testng.Assert.assertNull(wi1.getWiAssignedYardCrane());
		org.testng.Assert.assertNull(wi1.getWiYardCraneSequence());

		Assert.assertNotNull(wi2.getWiAssignedYardCrane());
		Assert.assertNotNull(wi2.getWiYardCraneSequence());

		EasyMock.verify(craneChe1, craneChe2);
	}

	/**
	 * wi1 is assigned to an in-service crane and wi2 to a crane set OUTOFSERVICE, both with
	 * sequence 42. Only wi2 is expected to be cleared.
	 */
	@Test
	public void testClearAssignmentDataForOfflineCranes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();
		IRtgCrane crane2 = builder.createCrane().coveringEntireLane();

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.to(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 2));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			// Assign "move1" to an online crane and "move2" to an offline crane
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			WorkInstruction wi1 = getEntity(WorkInstruction.class, move1.getLiftWiGkey());
			wi1.updateAssignedYardCrane(crane1Che);
			wi1.updateYardCraneSequence(42L);
			Che crane2Che = getEntity(Che.class, crane2.getCheGkey());
			crane2Che.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
			WorkInstruction wi2 = getEntity(WorkInstruction.class, move2.getLiftWiGkey());
			wi2.updateAssignedYardCrane(crane2Che);
			wi2.updateYardCraneSequence(42L);
			// Flush so the offline-crane lookup sees both the status change and the planted
			// assignments.
			HibernateApi.getInstance().flush();

			// An empty crane list shows this clearing step works from crane status in the
			// database, not from the cranes passed to the constructor.
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.emptyList(), 5L);
			updater.clearAssignmentDataForOfflineCranes();

			Assert.assertNotNull(wi1.getWiAssignedYardCrane());
			Assert.assertNotNull(wi1.getWiYardCraneSequence());

			org.testng.Assert.assertNull(wi2.getWiAssignedYardCrane());
			org.testng.Assert.assertNull(wi2.getWiYardCraneSequence());
		});
	}

	/**
	 * The move is an inbound vessel discharge with a truck in transit and no split. Updating by
	 * its lift WI gkey is expected to leave the carry WI with no crane and no sequence.
	 */
	@Test
	public void testUpdateAssignmentDataForCraneCheUnsplit() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		IRtgMove moveDischUnsplit = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruckInTransit();

		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.emptyList(), 2L);
			updater.updateAssignmentDataForCraneChe(moveDischUnsplit.getLiftWiGkey(), crane1.getCheGkey(), 1L);

			Assert.assertEquals(null, getEntity(WorkInstruction.class, moveDischUnsplit.getCarryWiGkey()).getWiAssignedYardCrane());
			Assert.assertEquals(null, getEntity(WorkInstruction.class, moveDischUnsplit.getCarryWiGkey()).getWiYardCraneSequence());
		});
	}

	/**
	 * With the move split at a T1 coordinate, the lift WI is expected to take crane1 with sequence
	 * 1, while the carry WI stays without crane and sequence.
	 */
	@Test
	public void testUpdateAssignmentDataForCraneCheSplitMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		IRtgMove moveDischSplit = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 5, 1, 1))
				.splitAt(builder.coordinate("T1", 1, 1, 1))
				.withTruckInTransit();

		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.emptyList(), 2L);
			updater.updateAssignmentDataForCraneChe(moveDischSplit.getLiftWiGkey(), crane1.getCheGkey(), 1L);

			Assert.assertEquals(crane1Che, getEntity(WorkInstruction.class, moveDischSplit.getLiftWiGkey()).getWiAssignedYardCrane());
			Assert.assertEquals(Long.valueOf(1L), getEntity(WorkInstruction.class, moveDischSplit.getLiftWiGkey()).getWiYardCraneSequence());

			Assert.assertEquals(null, getEntity(WorkInstruction.class, moveDischSplit.getCarryWiGkey()).getWiAssignedYardCrane());
			Assert.assertEquals(null, getEntity(WorkInstruction.class, moveDischSplit.getCarryWiGkey()).getWiYardCraneSequence());
		});
	}

	/**
	 * Plain intrastack move: setting by lift WI gkey stores the crane entity found for the gkey
	 * and the given sequence.
	 */
	@Test
	public void testUpdateAssignmentDataForCraneCheIntra() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		IRtgMove moveIntraUpdate = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.emptyList(), 2L);
			updater.updateAssignmentDataForCraneChe(moveIntraUpdate.getLiftWiGkey(), crane1.getCheGkey(), 1L);

			Assert.assertEquals(crane1Che, getEntity(WorkInstruction.class, moveIntraUpdate.getLiftWiGkey()).getWiAssignedYardCrane());
			Assert.assertEquals(Long.valueOf(1L), getEntity(WorkInstruction.class, moveIntraUpdate.getLiftWiGkey()).getWiYardCraneSequence());
		});
	}

	/**
	 * Passing a null crane gkey clears both fields. The sequence argument 0 is not stored, since
	 * the test expects a null sequence, not 0.
	 */
	@Test
	public void testUpdateAssignmentDataForCraneCheClearFields() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		IRtgMove moveIntraClear = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.emptyList(), 2L);
			WorkInstruction wiIntraClear = getEntity(WorkInstruction.class, moveIntraClear.getLiftWiGkey());
			wiIntraClear.updateAssignedYardCrane(crane1Che);
			wiIntraClear.updateYardCraneSequence(1L);
			// The planted crane and sequence 1 are flushed first, so the clear acts on stored data
			// rather than pending changes.
			HibernateApi.getInstance().flush();

			updater.updateAssignmentDataForCraneChe(moveIntraClear.getLiftWiGkey(), null, 0L);

			org.testng.Assert.assertNull(wiIntraClear.getWiAssignedYardCrane());
			org.testng.Assert.assertNull(wiIntraClear.getWiYardCraneSequence());
		});
	}

	/**
	 * This variant takes the loaded WorkInstruction itself rather than a gkey, and the test reads
	 * the result from that same instance.
	 */
	@Test
	public void testUpdateAssignmentDataForOneWiUpdate() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		IRtgMove moveUpdate = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.emptyList(), 2L);
			WorkInstruction wiUpdate = getEntity(WorkInstruction.class, moveUpdate.getLiftWiGkey());

			updater.updateAssignmentDataForOneWi(wiUpdate, crane1Che.getCheGkey(), 1L);

			Assert.assertEquals(crane1Che, wiUpdate.getWiAssignedYardCrane());
			Assert.assertEquals(Long.valueOf(1L), wiUpdate.getWiYardCraneSequence());
		});
	}

	/**
	 * As with the gkey form, a null crane gkey with sequence 0 is expected to leave both fields
	 * null.
	 */
	@Test
	public void testUpdateAssignmentDataForOneWiClear() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		IRtgMove moveClear = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater(Collections.emptyList(), 2L);
			WorkInstruction wiClear = getEntity(WorkInstruction.class, moveClear.getLiftWiGkey());
			wiClear.updateAssignedYardCrane(crane1Che);
			wiClear.updateYardCraneSequence(1L);
			HibernateApi.getInstance().flush();

			updater.updateAssignmentDataForOneWi(wiClear, null, 0L);

			org.testng.Assert.assertNull(wiClear.getWiAssignedYardCrane());
			org.testng.Assert.assertNull(wiClear.getWiYardCraneSequence());
		});
	}

	/**
	 * Three WIs: one on crane1, one on crane2, one unassigned. Querying with only crane1's gkey
	 * must return exactly the crane1 WI, so WIs on other cranes and WIs with no crane are both
	 * excluded.
	 */
	@Test
	public void testFindWiWithAssignmentDataForAssignedCranes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();
		IRtgCrane crane2 = builder.createCrane().coveringEntireLane();

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.to(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 2));

		IRtgMove move3 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			Che crane2Che = getEntity(Che.class, crane2.getCheGkey());

			WorkInstruction wiAssignedCrane1 = getEntity(WorkInstruction.class, move1.getLiftWiGkey());
			wiAssignedCrane1.updateAssignedYardCrane(crane1Che);
			wiAssignedCrane1.updateYardCraneSequence(42L);
			WorkInstruction wiAssignedCrane2 = getEntity(WorkInstruction.class, move2.getLiftWiGkey());
			wiAssignedCrane2.updateAssignedYardCrane(crane2Che);
			wiAssignedCrane2.updateYardCraneSequence(42L);
			WorkInstruction wiNoAssignment = getEntity(WorkInstruction.class, move3.getLiftWiGkey());
			HibernateApi.getInstance().flush();

			// The no-argument constructor is enough for the finder methods, which take their
			// inputs as parameters or from the database.
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater();
			List<WorkInstruction> wi = updater.findWiWithAssignmentDataForAssignedCranes(Collections.singletonList(crane1.getCheGkey()));

			Assert.assertEquals(1L, wi.size());
			Assert.assertEquals(wiAssignedCrane1, wi.get(0));
		});
	}

	/**
	 * Only crane2 is set OUTOFSERVICE, so of the online-assigned, offline-assigned and unassigned
	 * WIs only the offline-assigned one should be found.
	 */
	@Test
	public void testFindWiWithAssignmentDataForOfflineCranes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();
		IRtgCrane crane2 = builder.createCrane().coveringEntireLane();

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.to(builder.coordinate("A1", 5, 1, 1));

		IRtgMove move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 2));

		IRtgMove move3 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());
			Che crane2Che = getEntity(Che.class, crane2.getCheGkey());
			crane2Che.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

			WorkInstruction wiCraneOnlineAssigned = getEntity(WorkInstruction.class, move1.getLiftWiGkey());
			wiCraneOnlineAssigned.updateAssignedYardCrane(crane1Che);
			wiCraneOnlineAssigned.updateYardCraneSequence(42L);
			WorkInstruction wiCraneOfflineAssigned = getEntity(WorkInstruction.class, move2.getLiftWiGkey());
			wiCraneOfflineAssigned.updateAssignedYardCrane(crane2Che);
			wiCraneOfflineAssigned.updateYardCraneSequence(42L);
			WorkInstruction wiNoAssignment = getEntity(WorkInstruction.class, move3.getLiftWiGkey());
			HibernateApi.getInstance().flush();

			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater();
			List<WorkInstruction> wi = updater.findWiWithAssignmentDataForOfflineCranes();

			Assert.assertEquals(1L, wi.size());
			Assert.assertEquals(wiCraneOfflineAssigned, wi.get(0));
		});
	}

	/**
	 * With only an in-service crane holding an assignment, the finder is expected to return an
	 * empty list rather than null, since size() is called on the result.
	 */
	@Test
	public void testFindWiWithAssignmentDataForOfflineCranesNoneExist() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.to(builder.coordinate("A1", 5, 1, 1));

		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che crane1Che = getEntity(Che.class, crane1.getCheGkey());

			WorkInstruction wiCraneOnlineAssigned = getEntity(WorkInstruction.class, move1.getLiftWiGkey());
			wiCraneOnlineAssigned.updateAssignedYardCrane(crane1Che);
			wiCraneOnlineAssigned.updateYardCraneSequence(42L);
			HibernateApi.getInstance().flush();

			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater();
			List<WorkInstruction> wi = updater.findWiWithAssignmentDataForOfflineCranes();

			Assert.assertEquals(0L, wi.size());
		});
	}

	/**
	 * Three cranes: online and automated, out of service and automated, and out of service with
	 * automation switched off. Only the second qualifies, so the lookup requires both conditions.
	 * Cranes from the builder count as automated unless changed, since only the manned one is
	 * altered and the automated offline one is found.
	 */
	@Test
	public void testFindOfflineAutomatedCraneGkeys() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane onlineCrane = builder.createCrane().coveringEntireLane();
		IRtgCrane offlineCraneAuto = builder.createCrane().coveringEntireLane();
		IRtgCrane offlineCraneManned = builder.createCrane().coveringEntireLane();


		harness().writeModel(builder);

		session().openAndRun(() -> {
			Che onlineChe = getEntity(Che.class, onlineCrane.getCheGkey());

			Che offlineCheAuto = getEntity(Che.class, offlineCraneAuto.getCheGkey());
			offlineCheAuto.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

			Che offlineCheManned = getEntity(Che.class, offlineCraneManned.getCheGkey());
			offlineCheManned.setCheIsAutomated(false);
			offlineCheManned.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

			// Flush so the status and automation changes are visible to the lookup query.
			HibernateApi.getInstance().flush();
			AutoRtgWiAssignmentUpdater updater = new AutoRtgWiAssignmentUpdater();
			Serializable[] cheGkeys = updater.findOfflineAutomatedCraneGkeys();

			Assert.assertEquals(1L, cheGkeys.length);
			// The array holds gkeys as Serializable, so the comparison is by object equality
			// against the boxed gkey from getCheGkey.
			Assert.assertEquals(offlineCheAuto.getCheGkey(), cheGkeys[0]);
		});
	}

	/**
	 * Must run inside an open session because it loads the WI through HibernateApi by gkey. A null
	 * expected crane gkey asserts no crane is assigned; otherwise the assigned crane's gkey must
	 * match.
	 */
	public static void assertWiAssignmentFields(long inWiGkey, Long inExpectedCheGkey, Long inExpectedSeq) {
		WorkInstruction wi = HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
		Che wiChe = wi.getWiAssignedYardCrane();
		if (inExpectedCheGkey == null) {
			org.testng.Assert.assertNull(wiChe);
		} else {
			Assert.assertEquals(inExpectedCheGkey, wiChe.getCheGkey());
		}
		// The sequence is checked in both branches, so an expected null sequence requires the
		// stored sequence to be null, not 0 or a stale value.
		Assert.assertEquals(inExpectedSeq, wi.getWiYardCraneSequence());
	}
}
