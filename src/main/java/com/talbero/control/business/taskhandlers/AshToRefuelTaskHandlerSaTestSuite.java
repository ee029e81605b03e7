/*
 * Drives an ASH (a piece of container handling equipment, or CHE) through a complete refuel job by
 * running its task handlers one after another against a dispatched work assignment.
 * createTestEntities must run first: it purges and rebuilds the test data, dispatches a SERVICING
 * drive instruction to the refuel location, and records the work assignment gkey that every later
 * handler input is built from. After each handler, the test checks the work assignment status, the
 * CHE job step state and, at some steps, the emitted EC event.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshServiceComplete;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToRepos;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicRefuelJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class AshToRefuelTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

    public AshToRefuelTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
        // Refuel job data whose yard and CHEs are initialized before the data is handed to the
        // base class.
        BaseSingleCntrMoveTestData data = BasicRefuelJobTestData.getTestData();
        data.initYardAndChes();
        return data;
    }

    @BeforeTest
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Raises this class's logger to DEBUG on top of the base setup, so handler steps in these
        // tests log in detail.
        LOGGER.setLevel(Level.DEBUG);
    }

    @AfterTest
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testAllTasksInOrder() {
        createTestEntities();
        // Before any handler runs, the freshly dispatched assignment has status UNKNOWN and the
        // CHE is IDLE.
        assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        //Send order to ASH
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        // The input map is keyed on the gkey stored by createTestEntities, so it is only valid
        // after that call. The same map feeds the first three handlers.
        assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
        assertWaCheStates(WaStatusEnum.SENDING, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);

        //Confirm order is sent
        assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
        assertWaCheStates(WaStatusEnum.SENT, CheJobStepStateEnum.IDLE);

        //ASH is traveling to destination(refuel location)
        assertHandlerRunsOk(new HandleAshTravelToRepos(), inMap);
        // Travel is the only step in which the CHE leaves IDLE (it goes to REPOSITIONING), and the
        // only step whose EC event check passes true.
        assertWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.REPOSITIONING);
        assertEcEvent("DSPT", true);

        //Complete the Job
        assertHandlerRunsOk(new HandleAshServiceComplete(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtDestTzEcsFormat()));
        // Completion uses a different input, an event field map carrying the CHE position at the
        // destination in ECS format, and it returns the CHE to IDLE.
        assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
    }

    void createTestEntities() {
        try {
            // Purge moves and history and set up the test units
            startHibernateAtYard1111();
            // The first session purges old moves and history and creates units, and it is
            // committed before dispatching so the dispatcher sees clean data.
            activateInitializedGlobalData();
            _data.purgeMovesAndHistory();
            _data.initUnits();
            endHibernate();

            //Dispatch a job
            startHibernateAtYard1111();
            Yard theYard = ContextHelper.getThreadYard();
            assertNotNull(theYard);
            LocPosition refuelLoc = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, theYard.getYrdId(), _data.getDestination(), null, EquipBasicLengthEnum.BASIC20);
            assertTrue(refuelLoc + " isYardPosition", refuelLoc.isYardPosition());
            // SERVICING is the drive instruction type that turns the dispatch into a refuel job
            // rather than a container move.
            WorkAssignment wa = getControlDispatcher().dispatchDriveInstruction(_data.getCarryChe(), refuelLoc, DriveInstructionTypeEnum.SERVICING);
            _data.setCarryWaGkey(wa.getWorkassignmentGkey());
        } catch (BizViolation bv) {
            failOnException("createTestEntities", bv);
        } finally {
            endHibernate();
        }
    }

    private final static Logger LOGGER = Logger.getLogger(AshToRefuelTaskHandlerSaTestSuite.class);
}
