/*
 * Checks, against the stored Ches, that RtgWorkLoadUpdater turns each crane's assignments into its
 * work load and that resetCheWorkloadForOfflineCranes zeroes only cranes whose status is outside
 * Che.SEQUENCEABLE_CHE_STATUSES. Both tests build the same six-crane model and run the updater in
 * one session. They then read the Ches back in later sessions. updateCheWorkload writes the Che
 * fields only for automated Ches, so the expected counts rely on the Ches this harness writes
 * being automated.
 */
package com.talbero.control.business.rtg;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class RtgWorkLoadUpdaterAutoWiSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testUpdateCheWorkload() {
		final IRtgModel model = setupModel();

		final List<IRtgCrane> cranes = model.getCranes();
		final RtgWorkLoadUpdater workLoadUpdater = new RtgWorkLoadUpdater(model);

		// The update and the checks run in separate sessions, so the assertions read the Ches as
		// the update's session left them.
		session().openAndRun(() -> workLoadUpdater.updateCheWorkload());

		session().openAndRun(() -> {
			// Crane k holds k copies of one intrastack assignment. Intrastack moves go to the
			// standard count, never to predeck, so crane k expects k.
			assertCheWorkLoadCount(cranes.get(0), 1L);
			assertCheWorkLoadCount(cranes.get(1), 2L);
			assertCheWorkLoadCount(cranes.get(2), 3L);
			assertCheWorkLoadCount(cranes.get(3), 4L);
			assertCheWorkLoadCount(cranes.get(4), 5L);
			// The sixth crane gets no assignments in setupModel, so its expected work load is 0.
			assertCheWorkLoadCount(cranes.get(5), 0L);
		});
	}

	/**
	 * Ensure that only the cranes that are offline get reset.
	 */
	@Test
	public void testResetCheWorkloadForOfflineCranesL2() {
		final IRtgModel model = setupModel();
		final List<IRtgCrane> cranes = model.getCranes();
		final RtgWorkLoadUpdater workLoadUpdater = new RtgWorkLoadUpdater(model);

		session().openAndRun(() -> workLoadUpdater.updateCheWorkload());

		session().openAndRun(() -> {
			Che che1 = Che.hydrate(cranes.get(0).getCheGkey());
			// Cranes 1, 3 and 5 get a sequenceable status and should keep their counts. Cranes 2
			// and 4 get a non-sequenceable status and become the reset candidates.
			che1.setCheStatusEnum(getRandomOnlineCheStatusEnum());

			Che che2 = Che.hydrate(cranes.get(1).getCheGkey());
			che2.setCheStatusEnum(getRandomOfflineCheStatusEnum());

			Che che3 = Che.hydrate(cranes.get(2).getCheGkey());
			che3.setCheStatusEnum(getRandomOnlineCheStatusEnum());

			Che che4 = Che.hydrate(cranes.get(3).getCheGkey());
			che4.setCheStatusEnum(getRandomOfflineCheStatusEnum());

			Che che5 = Che.hydrate(cranes.get(4).getCheGkey());
			che5.setCheStatusEnum(getRandomOnlineCheStatusEnum());
		});
		session().openAndRun(() -> {
            Che che2 = Che.hydrate(cranes.get(1).getCheGkey());
            // The offline cranes are given values unlike their computed counts of 2 and 4, so the
            // 0 asserted later can be traced to the reset call.
            che2.setCheWorkLoad(20L);

            Che che4 = Che.hydrate(cranes.get(3).getCheGkey());
            che4.setCheWorkLoad(40L);
		});

		session().openAndRun(() -> {
			workLoadUpdater.resetCheWorkloadForOfflineCranes();
		});

		session().openAndRun(() -> {
			assertCheWorkLoadCount(cranes.get(0), 1L);
			assertCheWorkLoadCount(cranes.get(1), 0L);
			assertCheWorkLoadCount(cranes.get(2), 3L);
			assertCheWorkLoadCount(cranes.get(3), 0L);
			assertCheWorkLoadCount(cranes.get(4), 5L);
			// Crane 6 keeps its original status and a work load of 0, so the query's
			// greater-than-zero filter leaves it out either way.
			assertCheWorkLoadCount(cranes.get(5), 0L);
		});
	}

	@Test
	public void testProtectedMethodsAndFields() {
		// Hands the updater class to RtgTestUtils for reflective checks of its declared methods
		// and instance fields.
		RtgTestUtils.checkDeclaredMethods(RtgWorkLoadUpdater.class);
		RtgTestUtils.checkInstanceFields(RtgWorkLoadUpdater.class);
	}

	private IRtgModel setupModel() {
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane();
		IRtgCrane crane2 = builder.createCrane().coveringEntireLane();
		IRtgCrane crane3 = builder.createCrane().coveringEntireLane();
		IRtgCrane crane4 = builder.createCrane().coveringEntireLane();
		IRtgCrane crane5 = builder.createCrane().coveringEntireLane();
		builder.createCrane().coveringEntireLane();

		IRtgMove assigned = builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(
				builder.coordinate("A1", 5, 1, 1));

		// One assignment, bound to crane1 and to the move, is added k times to crane k. The
		// expected counts rely on each addAssignment call adding an entry even for the same
		// object.
		IRtgAssignment dummyAssignment = new BasicRtgAssignment(crane1, assigned, 1, 1);
		assigned.setAssignment(dummyAssignment);

		crane1.addAssignment(dummyAssignment);
		crane2.addAssignment(dummyAssignment);
		crane2.addAssignment(dummyAssignment);
		crane3.addAssignment(dummyAssignment);
		crane3.addAssignment(dummyAssignment);
		crane3.addAssignment(dummyAssignment);
		crane4.addAssignment(dummyAssignment);
		crane4.addAssignment(dummyAssignment);
		crane4.addAssignment(dummyAssignment);
		crane4.addAssignment(dummyAssignment);
		crane5.addAssignment(dummyAssignment);
		crane5.addAssignment(dummyAssignment);
		crane5.addAssignment(dummyAssignment);
		crane5.addAssignment(dummyAssignment);
		crane5.addAssignment(dummyAssignment);
		// Writes the built model through the harness before returning the builder, which also
		// serves as the IRtgModel.
		harness().writeModel(builder);
		return builder;
	}

	private static CheStatusEnum getRandomOnlineCheStatusEnum() {
		Random random = new Random();
		// Picks an index uniformly with a fresh unseeded Random, so each run may use a different
		// online status.
		int i = random.nextInt(Che.SEQUENCEABLE_CHE_STATUSES.size());
		return (CheStatusEnum) Iterables.get(Che.SEQUENCEABLE_CHE_STATUSES, i);
	}

	private static CheStatusEnum getRandomOfflineCheStatusEnum() {
		List<CheStatusEnum> list = new ArrayList<>(CheStatusEnum.getEnumList());
		// Offline statuses are all CheStatusEnum values minus the sequenceable ones. If none
		// remain, nextInt(0) throws IllegalArgumentException.
		list.removeAll(Che.SEQUENCEABLE_CHE_STATUSES);
		Random random = new Random();
		return list.get(random.nextInt(list.size()));
	}

	private static void assertCheWorkLoadCount(IRtgCrane inCrane, Long inWorkLoad) {
		// Must run inside a session because it hydrates the Che. Both sides are Long, so
		// assertEquals compares the boxed values.
		Che che = Che.hydrate(inCrane.getCheGkey());
		Assert.assertEquals("Unexpected Che WorkLoad", inWorkLoad, che.getCheWorkLoad());
	}
}
