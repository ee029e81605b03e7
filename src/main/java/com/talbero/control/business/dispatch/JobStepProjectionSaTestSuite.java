/*
 * Checks that JobStepProjection.findAllProjections returns a work assignment's projections in the
 * expected order. A first transaction creates an AGV CHE, a work assignment and four projections
 * with chosen start and end times, and returns their gkeys. A second transaction then queries by
 * the work assignment gkey and compares the returned gkeys with the expected order. The gkeys are
 * the only state shared between the two transactions: index 0 holds the work assignment, indexes 1
 * to 4 hold the projections in creation order.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.xpscache.XpsDbManagerId;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

/**
 * Integration test suite for verifying JobStepProjection
 */
public class JobStepProjectionSaTestSuite extends BaseArgoTestCase {

    public JobStepProjectionSaTestSuite(String inS) {
        super(inS);
    }

    public void testFindAllProjections() {
        ZoneId gmt = ZoneId.of("GMT");
        // Starts S1 08:30 and S2 08:35 GMT; ends E1 08:31, E3 08:36, E2 08:37, E4 08:39, so E2 is
        // later than E3.
        Timestamp S1 = new Timestamp(ZonedDateTime.of(2016, 11, 6, 8, 30, 0, 0, gmt).toInstant().toEpochMilli());
        Timestamp S2 = new Timestamp(ZonedDateTime.of(2016, 11, 6, 8, 35, 0, 0, gmt).toInstant().toEpochMilli());
        Timestamp E1 = new Timestamp(ZonedDateTime.of(2016, 11, 6, 8, 31, 0, 0, gmt).toInstant().toEpochMilli());
        Timestamp E2 = new Timestamp(ZonedDateTime.of(2016, 11, 6, 8, 37, 0, 0, gmt).toInstant().toEpochMilli());
        Timestamp E3 = new Timestamp(ZonedDateTime.of(2016, 11, 6, 8, 36, 0, 0, gmt).toInstant().toEpochMilli());
        Timestamp E4 = new Timestamp(ZonedDateTime.of(2016, 11, 6, 8, 39, 0, 0, gmt).toInstant().toEpochMilli());

        // Filled inside the first callback; it must be effectively final for the anonymous class
        // to add to it.
        final List<JobStepProjection> jobStepProjections = new LinkedList<>();
        PersistenceTemplate<List<Long>> pt = new PersistenceTemplate<>(getTestUser());
        CarinaPersistenceCallback<List<Long>> cb = new CarinaPersistenceCallback<List<Long>>() {
            @Override
            protected void doInTransaction() {
                String testCheName = "AGV0";
                Yard yard = getYrd1111();
                // Registers Che with the XPS db manager id before the CHE is found or created.
                XpsDbManagerId.registerEntity(Che.class, 11);
                Che che = Che.findOrCreateChe("AGV0", yard, true);
                WorkAssignment workAssignment = WorkAssignment.create(che);
                // Added in the order (S2,E4), (S2,E3), (S1,E2), (S1,E1), which fixes gkey indexes
                // 1 to 4.
                jobStepProjections.add(CreateJobStepProjection(workAssignment, S2, E4, CheJobStepStateEnum.ATSHIPTODROPCNTR));
                jobStepProjections.add(CreateJobStepProjection(workAssignment, S2, E3, CheJobStepStateEnum.TOSHIPTODROPCNTR));
                jobStepProjections.add(CreateJobStepProjection(workAssignment, S1, E2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR));
                jobStepProjections.add(CreateJobStepProjection(workAssignment, S1, E1, CheJobStepStateEnum.TOROWTOCOLLECTCNTR));
                List<Long> retVal = new LinkedList<>();
                // The work assignment gkey goes first so the second transaction can find the
                // projections with retGKeys.get(0).
                retVal.add(workAssignment.getWorkassignmentGkey());
                retVal.addAll(jobStepProjections.stream().map(n -> n.getJspGkey()).collect(Collectors.toList()));
                setResult(retVal);
            }
        };
        // throwIfError makes a failure inside the transaction fail the test instead of yielding a
        // null result.
        pt.throwIfError().invoke(cb);
        List<Long> retGKeys = cb.getResult();
        PersistenceTemplate<Void> pt2 = new PersistenceTemplate<>(getTestUser());
        // Runs in a new transaction after the first has completed, so the finder reads the saved
        // projections by key.
        CarinaPersistenceCallback<Void> cb2 = new CarinaPersistenceCallback<Void>() {
            @Override
            protected void doInTransaction() {
                List<JobStepProjection> returnedjsps = JobStepProjection.findAllProjections((Serializable) retGKeys.get(0));
                List<Long> retJspGKeys = returnedjsps.stream().map(n -> n.getJspGkey()).collect(Collectors.toList());
                // Expected is #4 (S1,E1), #3 (S1,E2), #2 (S2,E3), #1 (S2,E4): ascending start,
                // ties broken by ascending end. Sorting by end alone would put #2 (08:36) before
                // #3 (08:37).
                List<Long> expectedJspGKeysList = Arrays.asList(retGKeys.get(4), retGKeys.get(3), retGKeys.get(2), retGKeys.get(1));
                TestCase.assertEquals(expectedJspGKeysList, retJspGKeys);
            }
        };
        pt2.throwIfError().invoke(cb2);
    }

    /**
     * Creates a projection with SINGLE execution order for the given state, sets its start and end
     * times, and saves it explicitly, so it gets a gkey right away.
     */
    private JobStepProjection CreateJobStepProjection(WorkAssignment inWorkAssignment, Timestamp inStartTime, Timestamp inEndTime,
                                                      CheJobStepStateEnum inTorowtocollectcntr) {
        JobStepProjection jsp = JobStepProjection.createJobStepProjection(inWorkAssignment, inTorowtocollectcntr, JobExecutionOrderEnum.SINGLE);
        jsp.updateStartTime(inStartTime);
        jsp.updateEndTime(inEndTime);
        HibernateApi.getInstance().save(jsp);
        return jsp;
    }

    private static final Logger LOGGER = Logger.getLogger(JobStepProjectionSaTestSuite.class);

}
