/*
 * Integration test that saves an AGV Che, a PENDING_DISPATCH ITV_RECEIVE WorkAssignment and an
 * IDLE job step projection. It then runs the component with the real finder and dispatcher beans
 * and checks that the WA ends up REJECTED. Creation, cancellation and checking each run in their
 * own session, and the WA is hydrated again in the last one to read its stored status.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Objects;

import org.junit.Assert;
import org.junit.Test;

/**
 * SaTests for StaleItvReceiveWaCancellationComponent.
 */
public class StaleItvReceiveWaCancellationComponentSaTestSuite extends BaseN4Test {

    @Test
    public void testCancelLatePendingDispatchItvReceiveWorkAssignments() {
        // The AGV expiration time from the default configuration sets how old a projection must be
        // to count as late.
        final long expirationTimeInMillis = (Long) new DefaultCheDispatchConfigurationProvider().getExpirationTimeInMillis().get(CheKindEnum.AGV);
        final Instant timeNow = Instant.now();
        // The projection end is now minus the expiration minus 1 ms, while the threshold passed
        // below is now minus the expiration, so the end falls 1 ms before the threshold and the
        // strict before test selects it.
        long waGkey = createWaAndJsp(timeNow.minus(expirationTimeInMillis + 1, ChronoUnit.MILLIS));
        StaleItvReceiveWaCancellationComponent component = new StaleItvReceiveWaCancellationComponent();
        // A thread count of 1 and a null pool gkey give one worker and no pool filter.
        session().openAndRun(() -> component.cancelLatePendingDispatchItvReceiveWorkAssignments(
                Date.from(timeNow.minus(expirationTimeInMillis, ChronoUnit.MILLIS)),
                "testCancelLatePendingDispatchItvReceiveWorkAssignments",
                1,
                (IControlFinder) Roastery.getBean("controlFinder"),
                (IControlDispatcher) Roastery.getBean("controlDispatcher"),
                Objects.requireNonNull(ContextHelper.getThreadUserContext()),
                null));
        session().openAndRun(() -> {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            Assert.assertNotNull("wa should not be null", wa);
            Assert.assertEquals("wa status should be rejected", WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
        });
    }

    protected Long createWaAndJsp(Instant inEndTime) {
        return (Long) session().openAndGet(() -> {
            // An AGV Che is saved first so that the WA can be attached to it.
            Che agv = new Che();
            agv.setCheYard(ContextHelper.getThreadYard());
            agv.setChePkey(UniquePkeys.next());
            agv.setCheKindEnum(CheKindEnum.AGV);
            HibernateApi.getInstance().save(agv);

            WorkAssignment wa = new WorkAssignment();
            wa.setWorkassignmentYard(ContextHelper.getThreadYard());
            wa.setWorkassignmentPkey(UniquePkeys.next());
            wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
            wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
            wa.setWorkassignmentChe(agv);
            HibernateApi.getInstance().save(wa);

            // The projection starts five minutes before its end; the component compares only the
            // end time, and IDLE matches the state the query filters on.
            JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE,
                    Date.from(inEndTime.minus(5, ChronoUnit.MINUTES)), Date.from(inEndTime));

            // The gkey is returned out of the session so the test can reload the same WA later.
            return wa.getWorkassignmentGkey();
        });
    }
}
