/*
 * Checks how the CHE trip history manager turns a work assignment's job step projections into
 * projected times per trip segment. The job step manager is a mock that hands back four
 * back-to-back projections in which ATPLATFORM appears twice. The private getProjectedTimes is
 * then called by reflection. The assertions fix which segment keys are filled from the final step
 * and which are left out.
 */
package com.talbero.control.business;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.CheTripSegmentTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The projected times of a CHE trip's segments, taken from the job step projections of its work assignment.
 */
public class CheTripHistoryManagerPeaTest {

    /** With a repeated state in the projections, the last step still takes its neighbour from its own place in the list. */
    @Test
    public void repeatedStateKeepsNeighboursInListOrder() throws Exception {
        WorkAssignment wa = new WorkAssignment();
        wa.setWorkassignmentJobType(CheInstructionTypeEnum.QC_INBOUND);
        IJobStepManager jobStepManager = EasyMock.createMock(IJobStepManager.class);
        // The projections are contiguous, each starting where the previous one ends, and
        // ATPLATFORM sits at positions 0 and 2. The expected segment times of 4000 and 5000 are
        // exactly the start and end of the last projection.
        EasyMock.expect(jobStepManager.findProjectionsForPrimaryJobStepModel(wa)).andReturn(Arrays.asList(
                projection(CheJobStepStateEnum.ATPLATFORM, 1000L, 2000L),
                projection(CheJobStepStateEnum.IDLE, 2000L, 3000L),
                projection(CheJobStepStateEnum.ATPLATFORM, 3000L, 4000L),
                projection(CheJobStepStateEnum.MAINTROLLEYPUT, 4000L, 5000L)));
        // EasyMock expects each recorded call once by default, so the replayed mock fails if
        // getProjectedTimes asks for the projections a second time or with another work
        // assignment.
        EasyMock.replay(jobStepManager);
        CheTripHistoryManagerPea manager = new CheTripHistoryManagerPea();
        manager.setJobStepManager(jobStepManager);

        // getProjectedTimes is looked up with WorkAssignment as its exact parameter type, so
        // changing its signature breaks this lookup rather than the compile.
        Method getProjectedTimes = CheTripHistoryManagerPea.class.getDeclaredMethod("getProjectedTimes", WorkAssignment.class);
        // setAccessible lets the test call the method despite its access modifier. Any exception
        // the method throws reaches the test wrapped in an InvocationTargetException.
        getProjectedTimes.setAccessible(true);
        // The cast is unchecked. The result is an IndexSet keyed by segment type, and getByKey
        // gives null for a segment that has no entry, which the EXIT_FROM assertion relies on.
        IndexSet<CheTripHistoryManagerPea.CheTripSegmentProjectionBean> times =
                (IndexSet<CheTripHistoryManagerPea.CheTripSegmentProjectionBean>) getProjectedTimes.invoke(manager, wa);

        // MAINTROLLEYPUT last after ATPLATFORM spans EXIT_THROUGH to ENTRY_TO.
        assertEquals(new Date(4000L), times.getByKey(CheTripSegmentTypeEnum.EXIT_THROUGH).getProjectedTime());
        assertEquals(new Date(5000L), times.getByKey(CheTripSegmentTypeEnum.ENTRY_TO).getProjectedTime());
        assertNull(times.getByKey(CheTripSegmentTypeEnum.EXIT_FROM));
    }

    /**
     * Builds a projection whose state comes from an overridden getter, while the times go through
     * the ordinary update methods.
     */
    private static JobStepProjection projection(final CheJobStepStateEnum inState, final long inStart, final long inEnd) {
        JobStepProjection jsp = new JobStepProjection() {
            @Override
            public CheJobStepStateEnum getJspJobStepState() {
                // The state is captured from the final parameter, so each projection reports the
                // state it was built with.
                return inState;
            }
        };
        jsp.updateStartTime(new Date(inStart));
        jsp.updateEndTime(new Date(inEnd));
        return jsp;
    }
}
