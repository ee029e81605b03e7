/*
 * Tests that the HT scheduler issues a reposition move for an AGV left on a yard coordinate whose
 * stack status has been changed. The test builds a yard with two ASC blocks, parks a pooled AGV on
 * that coordinate and adds an EQPC logical block, then writes every model to the harness. Only
 * after that does it run the scheduler for the AGV's owning pool. It then checks, inside a
 * session, that a pending ITV_REPOSITION work assignment exists and that its drive instruction
 * points at an EQPC position.
 */
package com.talbero.control.portal.optimization.agv.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.LogicalBlockFixture;
import com.talbero.yard.testharness.LogicalBlockModel;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

/**
 * The mixins supply the scheduler helpers (runHtSchedulerForOwningPool) and the harness and
 * session access used by the test.
 */
public class HtSchedulerParkingMoveSaTestSuite extends BaseN4Test implements
		HtSchedulerMixin, HtWorkflowMixin {

	@Override
	protected Collection<TestFixture> getFixtures() {
		// LogicalBlockFixture is listed alongside the CHE, work instruction and job step fixtures
		// because the test writes a LogicalBlockModel.
		return ImmutableList.of(CheFixture.INSTANCE, WorkInstructionFixture.INSTANCE,
				JobStepConfigurationFixture.INSTANCE, LogicalBlockFixture.INSTANCE);
	}

    @Test
	public void testEvictItvParkedInTempBlockedTp() throws BizViolation {
		YardModel yd = YardModelFactory.twoAscBlocks();

        // This coordinate is the AGV's starting position and the cell whose stack status is
        // changed, so both steps must use the same object.
        ICoordinate deadEnd = yd.coordinate("T1", 1, 1, 1);
        // The status is set on tier 0 before the models are written, so the scheduler sees the
        // changed stack when it runs.
        yd.withStackStatus(deadEnd, 0, 'X');

		final CheModel cm = new CheModel(yd);

        // creating one EQPC block
        final LogicalBlockModel eqpcBlockModel = new LogicalBlockModel(yd).addBlock(YardBlockPurposeEnum.EQPC);

		// The AGV is placed on the changed coordinate and given the pool "AGV_POOL", which the
		// scheduler run later finds through the AGV's gkey.
		final CheBuilder itv = cm.createAgv().withLastKnownPosition(deadEnd).withPool("AGV_POOL");

		// All three models are written in one call, before the scheduler runs.
		harness().writeModels(yd, cm, eqpcBlockModel);

		// The scheduler is run for the pool that owns this AGV, not for a point of work, because
		// no crane move is involved.
		runHtSchedulerForOwningPool(itv.getCheGkey());

		// The lookups hydrate entities, so they run inside an open session.
		session().openAndRun(() -> {
            IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
            // Only the first pending work assignment with purpose ITV_REPOSITION is fetched, and a
            // null result fails the next assertion.
            WorkAssignment repositionWa = controlFinder.findFirstPendingWorkAssignmentForChe(Che.hydrate(itv.getCheGkey()),
                    WaMovePurposeEnum.ITV_REPOSITION);
            Assert.assertNotNull(repositionWa);
            DriveInstruction diToPark = DriveInstruction.findBy(repositionWa.getWorkassignmentGkey());

            Assert.assertNotNull(diToPark);
            // The AGV must be sent to an EQPC position, which is the block type added above.
            Assert.assertTrue(diToPark.getDiPosition().isEQPC());
		});
	}

}
