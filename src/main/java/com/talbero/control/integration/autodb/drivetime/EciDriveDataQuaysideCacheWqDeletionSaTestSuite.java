/*
 * Checks that drive data served through the ECI drive data provider changes once the quayside work
 * queue of the test's carry work instruction is set inactive. One drive data read with the queue
 * active must not equal 1e8. The queue is then deactivated in a separate session, and the same
 * read is polled until it returns exactly 1e8. The provider instance, waypoints and job step state
 * stay the same for every read, so only the queue's active flag differs between the first read and
 * the polled ones.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * ECI Interface Drive data test to verify ECI invalidates the cache properly when the quayside workqueue is deactivated
 * <p/>
 */
public class EciDriveDataQuaysideCacheWqDeletionSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

    public EciDriveDataQuaysideCacheWqDeletionSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    /**
     * The ECI adapter guard runs before the emulation starts.
     */
    public void test() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        runDriveTimeEmulationTest();
    }

    @Override
    protected void runMainTestMethod() {
        LOGGER.setLevel(Level.DEBUG);
        // Applies the same model change as the other drive time emulation suites in this package.
        changeModelForYard1111("39184");

        // The provider is fetched once and reused for every read below, so both phases query the
        // same provider instance.
        IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");


        // First get the data with the queue active.
        startHibernateWithEciUser();

        try {
            // The two trailing arguments are passed as null here and in the polled read, so the
            // calls differ only by when they run.
            double driveDataForActiveQueue = driveDataProvider.getDriveData(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, null, null);
            LOGGER.info("----------------------------------------------------");
            LOGGER.info("drive data for active queue is " + driveDataForActiveQueue);
            LOGGER.info("----------------------------------------------------");

            // The first read must not already be 1e8, or the polled check later could pass without
            // any invalidation having happened.
            Assert.assertFalse((1e8 == driveDataForActiveQueue));
        } catch (BizViolation inBizViolation) {
            Assert.fail("could not get drive data");
        }

        endHibernate();

        // set quayside WorkQueue to inactive
        startHibernateWithEciUser();

        // The queue is changed in its own session, closed before polling starts, so the change is
        // made outside the sessions that do the reads.
        WorkInstruction theWi = _testData.getCarryWi();
        Assert.assertNotNull(theWi);
        WorkQueue theWq = theWi.getWiWorkQueue();
        Assert.assertNotNull(theWq);
        // Precondition: the queue starts active, so setActive(false) is a real state change.
        Assert.assertTrue(theWq.getActive());
        theWq.setActive(false);

        endHibernate();

        // Now verify that the data is invalidated within several tries.
        startHibernateWithEciUser();

        // The loop runs 14 times (i = 1..14) and sleeps 5000 ms before each read, so it waits up
        // to about 70 s in total.
        for (int i = 1; i < 15; i++) {
            try {
                Thread.sleep(5000);
                double driveDataForInactiveQueue = driveDataProvider.getDriveData(getAgvWaypoint(), getQcWaypoint(), CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, null, null);
                LOGGER.info("----------------------------------------------------");
                LOGGER.info("drive data for inactive queue is " + driveDataForInactiveQueue);
                // Success is an exact match on 1e8, and the method returns as soon as it is seen.
                if (1e8 == driveDataForInactiveQueue) {
                    LOGGER.info("success");
                    LOGGER.info("----------------------------------------------------");
                    return;
                }
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of retrying.
                Assert.fail("exception doing Thread.sleep() " + e);
            } catch (BizViolation inBizViolation) {
                Assert.fail("could not get drive data");
            }
        }
        endHibernate();
        LOGGER.info("failure");
        LOGGER.info("----------------------------------------------------");
        // Reached only when none of the 14 polled reads returned 1e8.
        Assert.fail("drive data was not invalidated after the quayside work queue was deactivated");
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        return BasicVesselDschOnAgvJobTestData.getDefaultData();
    }

    // -----------------------------------------------------------------------------
    // Private
    // -----------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(EciDriveDataQuaysideCacheWqDeletionSaTestSuite.class);
}
