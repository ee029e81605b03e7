/*
 * Integration test for discharge swapping where two twin pairs are discharged to the same work
 * queue with N4 move completion switched on. Both twin discharges are completed, then the first
 * pair's containers are identified through concurrent tasks that each run in their own
 * transaction. The shuttle target of test data 3 is then locked to the first pair and the pick is
 * processed. Finally the test checks the swap and each WI's N4-completion flag, with every
 * persistence step between a startHibernateAtYard1111 and endHibernate pair.
 */
package com.talbero.control.business.model.dischargeswapping;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;

import java.util.Date;
import java.util.concurrent.Callable;

public class TlsConcurrentDischSwappingSaTestSuite extends BaseTlsDischargeSwappingTestCase {

    public TlsConcurrentDischSwappingSaTestSuite(String inS) {
        super(inS);
    }

    public void testTwinSwapN4MoveCompletion() throws Exception {

        // Both twins of same WQ
        initDataForTwin(SAME_WORK_QUEUE);
        // Switched on before any discharge, so the final checks on getWiIsN4ToCompleteMove apply
        // to moves made with the option active.
        turnOnN4MoveCompletion();

        //Complete the first twin discharge without moving the shuttle
        completeTwinDischarge(_testData1, _testData2,DO_NOT_MOVE_SHUTTLE_TO_BR);

        //Complete the second twin discharge and move the shuttle
        completeTwinDischarge(_testData3, _testData4,MOVE_SHUTTLE_TO_BR);

        // Identify first twins
        Callable<Object> identifyFirstTwinCtr1 = getIdentifyContainerTask(_testData1, EciCraneLiftMode.TWIN);
        Callable<Object> identifyFirstTwinCtr2 = getIdentifyContainerTask(_testData2, EciCraneLiftMode.TWIN);


        // Both identification tasks go to executeTasks in one call, with the second container's
        // task first.
        executeTasks(identifyFirstTwinCtr2, identifyFirstTwinCtr1);

        // The same two tasks run again, so identification is processed a second time after both
        // containers were already identified once.
        executeTasks(identifyFirstTwinCtr2, identifyFirstTwinCtr1);

        //Lock the AHT target for the twins
        startHibernateAtYard1111();
        // The twin unit reference built from both QC unit refs of test data 1 and 2 ties test data
        // 3's shuttle target to the first pair before the pick.
        _testData3.targetLockedByAht(_testData1.getQcWa(),
                getTwinUnitRefId(_testData1.getQcUnitRefId(), _testData2.getQcUnitRefId()));
        endHibernate();

        //Pick the twins
        startHibernateAtYard1111();
        _ashTasks.processAhtAtQcToLoad(_testData3.getCarryWa(), null, new Date());
        endHibernate();

        startHibernateAtYard1111();
        _testData3.handleContainerPicked();
        endHibernate();

        //Validate the Swap Result
        validateTwinSwap(_testData1, _testData2, _testData3, _testData4);

        // WIs 1 and 2, the twins actually picked, must have a non-null true flag. WIs 3 and 4 may
        // have no flag, so they are checked for false only when a value is set.
        startHibernateAtYard1111();
        Boolean isWi1N4MoveComplete = _testData1.getCarryWi().getWiIsN4ToCompleteMove();
        assertNotNull("Expect the WI 1 (Picked) to be Not Null for N4 Completion after Pick", isWi1N4MoveComplete);
        assertTrue("Expect the WI 1 (Picked) to be true for N4 Completion after Pick", isWi1N4MoveComplete);
        Boolean isWi2N4MoveComplete = _testData2.getCarryWi().getWiIsN4ToCompleteMove();
        assertNotNull("Expect the WI 2 (Picked) to be Not Null for N4 Completion after Pick", isWi2N4MoveComplete);
        assertTrue("Expect the WI 2 (Picked) to be true for N4 Completion after Pick", isWi2N4MoveComplete);
        Boolean isWi3N4MoveComplete = _testData3.getCarryWi().getWiIsN4ToCompleteMove();
        if(isWi3N4MoveComplete != null) {
            assertFalse("Expect the WI 3 (original ASH2 target) to be False for N4 Completion after Pick", isWi3N4MoveComplete);
        }

        Boolean isWi4N4MoveComplete = _testData4.getCarryWi().getWiIsN4ToCompleteMove();
        if(isWi4N4MoveComplete != null) {
            assertFalse("Expect the WI 4 (original ASH2 target) to be False for N4 Completion after Pick", isWi4N4MoveComplete);
        }
        endHibernate();
    }

    /**
     * Each call of the returned task opens a yard 1111 session and reports the given container as
     * identified at its QC work assignment, with the given lift mode, in one transaction. A
     * BizViolation becomes a test failure through failOnException instead of escaping the task.
     */
    private Callable<Object> getIdentifyContainerTask(final TlsDischargeSwappingTestData inData, final EciCraneLiftMode inLiftMode) {
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                sessionForYard1111().invoke(new CarinaPersistenceCallback() {

                    @Override
                    protected void doInTransaction() {
                        try {
                            _qcTasks.processQcUnknownCntrIdentified(inData.getQcWa(), inData.getQcUnitRefId(), String
                                    .valueOf(inData.getQcTranId()), inData.getUnitId(), 20, null, inLiftMode);
                        } catch (BizViolation inBv) {
                            failOnException(inBv.getMessage(), inBv);
                        }
                    }
                });

                // Callable needs a return value. This object carries no data.
                return new Object();
            }
        };
    }


    @SafeVarargs
    private static void executeTasks(Callable<Object> ... inTasks) throws Exception{
        ControlTestUtils.executeTasks(TlsConcurrentDischSwappingSaTestSuite.class.getSimpleName(), 120,inTasks);
    }
}
