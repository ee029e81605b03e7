/*
 * Exercises the control REST services for equipment reset, work instruction bypass and resume,
 * manual dispatch, work instruction correction, laden dispatch, AGV diversion and work queue
 * interleaving. Each request posts form data to an in-process RestTester and unmarshals the XML
 * reply into a ServiceMessage, where success is key "MESSAGE" with value "NONE". setUp reads the
 * yard, facility, complex and operator ids, builds the shared job test data only on the first run,
 * and then purges moves and resets equipment and units. Tests arrange data inside
 * startHibernateAtYard1111/endHibernate blocks, send each request with no session open, and open a
 * fresh session to check what the service persisted.
 */
package com.talbero.control.rest.resources;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.rest.beans.ServiceMessage;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.RestTester;
import com.talbero.framework.util.BaseConfigurationProperties;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.rest.RESTUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.graph.GraphPathMatrix;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class ControlRestServicesSaTestSuite extends BaseControlTestCase {

	/**
	 * Path under the tester's resource root for the correction endpoint. performCheWiCorrection
	 * and each correction variant post to it with the map from getCheWiCorrectionRequestParams,
	 * sometimes with one parameter removed or replaced.
	 */
	private static final String CHE_WI_CORRECTION_PATH = "controlRestServices/che/correctWiOnCheRequest";
	/**
	 * Posted by testCheLadenDispatch with only the base ids and the gkey of the AGV that the
	 * correction moved the work to.
	 */
	private static final String CHE_LADEN_DISPATCH_PATH = "controlRestServices/che/dispatchLadenCheRequest";
	/**
	 * Shared by the single and twin dispatch tests; the twin request differs only by the extra
	 * "wi2GKey" parameter.
	 */
	private static final String DISPATCH_WI_PATH = "controlRestServices/che/dispatchRequest";
    /**
     * Takes a che gkey and a "dest" name; testPredispatchWoWiMove sends "REFUEL" and checks only
     * the reply.
     */
    private static final String PREDISPATCH_WOWI_MOVE = "controlRestServices/che/wowiMove";
	/**
	 * Posted after the laden move's landing is canceled, with the work instruction and work queue
	 * keys plus the target "yardSlot".
	 */
	private static final String CHE_DIVERT_AGV_TO_YARD = "controlRestServices/che/divertAgvToYard";

	/**
	 * Full qualified name of Control REST Beans package.
	 */
	private static final String REST_BEAN_PACKAGE = "com.talbero.control.rest.beans";

	/**
	 * Tested REST resources.
	 */
	private static final String CONTROL_REST_PACKAGE = "com.talbero.control.rest.resources";

	/**
	 * Logger name whose level setUp raises to DEBUG on the first run; log4j applies that level to
	 * every logger under this name that has no level of its own.
	 */
	private static final String TASKHANDLERS = "com.talbero.control.business.taskhandlers";

	/**
	 * Constructor
	 * @param inS Name of test case
	 */
	public ControlRestServicesSaTestSuite(String inS) {
		// The name is the test method JUnit runs, and setUp and tearDown log it through getName.
		super(inS);
	}

    /**
     * A TestSuite built from the class picks up each public void method whose name starts with
     * "test" and wraps it in its own instance of this class.
     */
    public static Test suite() {
        return new TestSuite(ControlRestServicesSaTestSuite.class);
    }

    /**
     * Runs the whole suite with the JUnit text runner, so the class can be launched on its own.
     */
    public static void main(String[] inArgs) {
        TestRunner.run(suite());
    }

	/**
	 * The yard ids are read and that session is closed before the shared data is touched. The
	 * shared data is then reset in a second session, so no test sees moves or equipment states
	 * left by an earlier one.
	 */
	@Override
	@BeforeTest()
	public void setUp() throws Exception {
        // Base setup runs first, because the later calls here use the session helpers it provides.
        super.setUp();
        LOGGER.info("Starting " + getName());
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        // The tester serves the resource classes of CONTROL_REST_PACKAGE. Every helper below
        // builds its WebResource from _tester.resource(), so the tester must exist before any
        // request.
        _tester = new RestTester(new String[]{CONTROL_REST_PACKAGE});
        _tester.setUp();
        // Applied before the first session is opened at the yard, so that session and every later
        // one work against the changed model; the argument is passed as given.
        changeModelForYard1111("227361");
        ct.reportInterval("Starting data setup");
        startHibernateAtYard1111();
        Yard yard = getYrd1111();
        Facility fcy = yard.getYrdFacility();
        Complex cpx = fcy.getFcyComplex();
        // The ids are copied into fields while the session is open. This keeps them usable in
        // every request after endHibernate, when the yard, facility and complex objects are no
        // longer used.
        _yardId = yard.getYrdId();
        _facilityId = fcy.getFcyId();
        _complexId = cpx.getCpxId();
        //Need the operatorId, get it too.
        _operatorId = cpx.getCpxOperator().getOprId();
        endHibernate();
        // Event distribution stays off for the whole test and is switched back on in tearDown.
        EventBusTestUtils.setEventDistribution(false);

        startHibernateAtYard1111();
        {
            // The flag and the data objects are static, so the yard, equipment and twin job data
            // are built once per class load and reused by every later test instance. Only the
            // reset steps below run each time.
            if (!_testEnvInitialized) {
                _testEnvInitialized = true;
                _initializedGlobalData = BasicInterBlockJobTestData.getTestData();
                _initializedGlobalData.initYardAndChes();
                _initializedGlobalTwinData = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
                _initializedGlobalTwinData.initYardAndChes();

                // DEBUG logging for the task handlers, the control manager, control utilities and
                // the dispatcher is raised once, together with the data build, and stays for all
                // later tests.
                Logger.getLogger(TASKHANDLERS).setLevel(Level.DEBUG);
                Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
                Logger.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
                Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
            }

            // Each instance points its own fields at the shared static data, and the tests read
            // _data and _twinData rather than the static fields.
            _data = _initializedGlobalData;
            _twinData = _initializedGlobalTwinData;
            // Moves and history are purged before equipment states and units are reset. Every test
            // therefore starts from the same equipment and unit state, whatever test ran before
            // it.
            _data.purgeMovesAndHistory();
            _data.resetCheStates();
            _twinData.resetCheStates();
            _data.initUnits();
            _twinData.initUnits();
        }
        endHibernate();
        ct.reportInterval("Finished data setup");
	}


	/**
	 * Reverses setUp in order: base teardown, then the tester, then event distribution is turned
	 * back on. The shared static data is left as is and is reset by the next setUp.
	 */
	@Override
	@AfterTest()
	public void tearDown() throws Exception {
        super.tearDown();
        _tester.tearDown();
        EventBusTestUtils.setEventDistribution(true);
        LOGGER.info("Finished " + getName());

    }


    /**
     * Tests the resetCHE web service - Che is not assigned an active WA.
     * @throws BizViolation
     */
    public void testResetCheWithNoActiveWas() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        startHibernateAtYard1111();
        // A pending reposition assignment is created while the carry che has no active one, which
        // gives the reset something to clear besides the job step state.
        getWorkAssignmentManager().createPendingDispatchWorkAssignment(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION);
        assertNull(getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe()));
        // Auto-dispatch suspension is set to true here so the end of the test can show that the
        // reset keeps the flag rather than clearing it.
        _data.getCarryChe().setCheSuspendAutoDispatch(true);
        assertNotNull(getControlFinder().findFirstPendingWorkAssignmentForChe(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION));
        // Moving the che from IDLE to EMPTYATROW gives the reset a non-idle state to undo; the
        // assert below confirms that the move took effect.
        getControlManager().advanceCheJobStepState(_data.getCarryChe(), CheJobStepStateEnum.IDLE, CheJobStepStateEnum.EMPTYATROW);
        Assert.assertNotEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        // The session is ended before the request, and the results are read in a new session after
        // it.
        endHibernate();
        // Reset style 1, looked up by che gkey. The helper itself fails the test unless the reply
        // is "MESSAGE"/"NONE".
        invokeResetCheService(1, true);
        startHibernateAtYard1111();
        // After the reset the che is back at IDLE, the pending reposition assignment is gone and
        // the suspension flag is unchanged.
        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        assertNull(getControlFinder().findFirstPendingWorkAssignmentForChe(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION));
        assertTrue("Che should remain suspended for auto-dispatch", _data.getCarryChe().getCheSuspendAutoDispatch());
        endHibernate();
        ct.reportInterval("Ended test");
    }


    /**
     * Tests the resetCHE web service - Che is assigned an active WA.
     * @throws BizViolation
     */
    public void testResetCheWithActiveWas() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        startHibernateAtYard1111();
        // The carry work instruction is dispatched in its own session first, so the active
        // assignment already exists when the pending one is added in the next session.
        _data.dispatchCarryWi();
        endHibernate();
        startHibernateAtYard1111();
        // With an active assignment already present, the che has both an active and a pending
        // assignment when the reset runs.
        getWorkAssignmentManager().createPendingDispatchWorkAssignment(_data.getCarryChe(),  WaMovePurposeEnum.ITV_REPOSITION);
        assertNotNull(getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe()));
        assertNotNull(getControlFinder().findFirstPendingWorkAssignmentForChe(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION));
        getControlManager().advanceCheJobStepState(_data.getCarryChe(), CheJobStepStateEnum.IDLE, CheJobStepStateEnum.EMPTYATROW);
        assertEquals(CheJobStepStateEnum.EMPTYATROW, _data.getCarryChe().getCheJobStepStateEnum());
        // Suspension is set to false here, the opposite of the test without an active assignment,
        // so the final assert checks that the reset leaves a false flag false.
        _data.getCarryChe().setCheSuspendAutoDispatch(false);
        endHibernate();
        // Reset style 8, looked up by che gkey.
        invokeResetCheService(8, true);
        startHibernateAtYard1111();
        // The end state matches the case with no active assignment: IDLE, no pending reposition
        // assignment, and suspension unchanged.
        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        assertNull(getControlFinder().findFirstPendingWorkAssignmentForChe(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION));
        assertFalse("Che should not be suspended for auto-dispatch", _data.getCarryChe().getCheSuspendAutoDispatch());
        endHibernate();
        ct.reportInterval("Ended test");
    }

     /**
	 * Tests invoking the Che reset request service via Che PKey.
	 * @throws BizViolation
	 */
    public void testResetCheViaPKey() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        startHibernateAtYard1111();
        // Dispatching gives the carry che an active assignment before the reset.
        _data.dispatchCarryWi();
        endHibernate();
        // Looks the che up by pkey with style 8. The only check is the reply that the helper
        // asserts; no state is read back afterwards.
        invokeResetCheService(8, false);
        ct.reportInterval("Ended test");
    }


    /**
     * Tests invoking the bypass and resume Wi services via Wi GKey.
     */
    public void testBypassAndResumeWi() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        startHibernateAtYard1111();
        // Dispatch puts the carry work instruction into an active assignment, and the che is then
        // moved to EMPTYATROW before the bypass request.
        _data.dispatchCarryWi();
        endHibernate();
        startHibernateAtYard1111();
        assertNotNull(getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe()));
        getControlManager().advanceCheJobStepState(_data.getCarryChe(), CheJobStepStateEnum.IDLE, CheJobStepStateEnum.EMPTYATROW);
        assertEquals(CheJobStepStateEnum.EMPTYATROW, _data.getCarryChe().getCheJobStepStateEnum());
        endHibernate();
        // Bypass by work instruction gkey; the helper also sends "doResetChe" as "Y".
        invokeBypassWiService(true);
        startHibernateAtYard1111();
        // After the bypass the work instruction's suspend state is BYPASS, read in a fresh
        // session.
        assertEquals(WiSuspendStateEnum.BYPASS, _data.getCarryWi().getWiSuspendState());
        endHibernate();
        // Resume by gkey; this request carries no "doResetChe" parameter and must bring the
        // suspend state back to NONE.
        invokeResumeWiService(true);
        startHibernateAtYard1111();
        assertEquals(WiSuspendStateEnum.NONE, _data.getCarryWi().getWiSuspendState());
        endHibernate();
        ct.reportInterval("Ended test");
    }

		/**
	 * Tests invoking the bypass and resume Wi services via Wi Pkey.
	 */

    public void testBypassAndResumeWiViaPkey() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        startHibernateAtYard1111();
        _data.dispatchCarryWi();
        endHibernate();
        startHibernateAtYard1111();
        assertNotNull(getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe()));
        getControlManager().advanceCheJobStepState(_data.getCarryChe(), CheJobStepStateEnum.IDLE, CheJobStepStateEnum.EMPTYATROW);
        assertEquals(CheJobStepStateEnum.EMPTYATROW, _data.getCarryChe().getCheJobStepStateEnum());
        endHibernate();
        // Same flow as the gkey test, but both helpers send "wiGKey" as "0" together with the work
        // instruction's pkey. The state asserts therefore depend on the service finding the work
        // instruction by pkey.
        invokeBypassWiService(false);
        startHibernateAtYard1111();
        assertEquals(WiSuspendStateEnum.BYPASS, _data.getCarryWi().getWiSuspendState());
        endHibernate();
        invokeResumeWiService(false);
        startHibernateAtYard1111();
        assertEquals(WiSuspendStateEnum.NONE, _data.getCarryWi().getWiSuspendState());
        endHibernate();
        ct.reportInterval("Ended test");
    }

    /**
     * Tests Double Banking operations: interleave WQ and revert interleaved WQ.
     */
    public void testDoubleBankingOperations() throws BizViolation {
        // Builds two load queues on one point of work and shift and fills them with six and four
        // planned vessel-load work instructions. It then interleaves them 1:1 in both directions
        // and reverts each time. The queue gkeys are all that the sessions share; each later
        // session hydrates the queues again from them.
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test double banking operations: interleave WQ and revert interleaved WQ");

        startHibernateAtYard1111();

        // Only the primitive keys cross session boundaries; the queue objects are re-hydrated in
        // each later session.
        long primaryBargeWQGKey;
        long secondaryBargeWQGKey;
        try {
            // The maps must be filled before the purge, because the purge walks their keys; on
            // empty maps it would do nothing. Purging by equipment id removes units with the same
            // container ids left by an earlier run.
            initializeBargeContainers();
            purgeAllBargeContainers();
            // Pool, point of work and queues use find-or-create, so repeated runs reuse them by
            // name.
            ChePool chePool = ControlTestUtils.findOrCreateChePool(TEST_AGV_POOL);
            assertNotNull(chePool);

            PointOfWork pointOfWork = ControlTestUtils.findOrCreatePow(TEST_POW, chePool);
            // The primary queue is a LOAD queue pointed at vessel location TEST_VV_ID and attached
            // to the point of work before being saved.
            WorkQueue primaryBargeWQ = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE, WqTypeEnum.LOAD);
            primaryBargeWQGKey = primaryBargeWQ.getWqGkey();
            primaryBargeWQ.updateWqPosLocType(LocTypeEnum.VESSEL);
            primaryBargeWQ.updateWqPosLocId(TEST_VV_ID);
            primaryBargeWQ.updateWqPow(pointOfWork);
            HibernateApi.getInstance().save(primaryBargeWQ);

            // The shift starts now and lasts TimeUnit.HOURS.toMillis(8), that is 8 × 3,600,000 =
            // 28,800,000 ms. Both queues take it as their first related shift.
            WorkShift shift = InventoryTestUtils.findOrCreateWorkShift("DEFAULT", pointOfWork, ArgoUtils.timeNow(), TimeUnit.HOURS
                    .toMillis(8l));
            primaryBargeWQ.updateWqFirstRelatedShift(shift);

            // The secondary queue differs from the primary only by its name and its vessel
            // location TEST_VV_ID_1; it shares the point of work and the shift.
            WorkQueue secondaryBargeWQ = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE_1, WqTypeEnum.LOAD);
            secondaryBargeWQGKey = secondaryBargeWQ.getWqGkey();
            secondaryBargeWQ.updateWqPosLocType(LocTypeEnum.VESSEL);
            secondaryBargeWQ.updateWqPosLocId(TEST_VV_ID_1);
            secondaryBargeWQ.updateWqFirstRelatedShift(shift);
            secondaryBargeWQ.updateWqPow(pointOfWork);
            HibernateApi.getInstance().save(secondaryBargeWQ);
            // Flushing before endHibernate writes both queues out, so the next session can hydrate
            // them by gkey.
            HibernateApi.getInstance().flush();
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // Hydrated again from the gkey, because the object from the previous session is not
            // reused across sessions.
            WorkQueue primaryBargeWQ = WorkQueue.hydrate(primaryBargeWQGKey);

            for (Map.Entry<String, String> entry : _firstBargeContainers.entrySet()) {
                // The container is created with data source TESTING, and the thread data source is
                // then switched to AUTOMATION before the unit is created. The switch repeats on
                // every pass.
                Container ctr = Container.findOrCreateContainer(entry.getKey(), CONTAINER_EQ_TYPE, DataSourceEnum.TESTING);
                ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
                // The map value is the yard slot. The unit is born there, and the same slot
                // becomes the work instruction's position as a 20-foot basic length yard position.
                UnitFacilityVisit ufv = getUnitManager().createYardBornUnit(
                                                                   ContextHelper.getThreadFacility(),
                                                                   ctr,
                                                                   entry.getValue(),
                                                                   null);
                LocPosition locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                                                 entry.getValue(),
                                                 null,
                                                 EquipBasicLengthEnum.BASIC20,
                                                 false);
                // Each container gets a planned VeslLoad work instruction in the primary queue.
                // After this loop the primary queue holds one work instruction per entry in
                // _firstBargeContainers, six in all.
                WorkInstruction workInstruction = InventoryTestUtils.createWorkInstruction(
                                                                         ufv.getUyvForYard(ContextHelper.getThreadYard()),
                                                                         primaryBargeWQ,
                                                                         WiMoveKindEnum.VeslLoad,
                                                                         WiMoveStageEnum.PLANNED,
                                                                         locPosition);
                workInstruction.setEstimatedMoveTime(new Date());
                workInstruction.updateWiWorkQueue(primaryBargeWQ); // update the workQueue with the latest WQ retrieved
                HibernateApi.getInstance().save(workInstruction);
            }

            HibernateApi.getInstance().flush();
        }
        finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            WorkQueue secondaryBargeWQ = WorkQueue.hydrate(secondaryBargeWQGKey);

            // Same steps for the four containers of _secondBargeContainers, placed in the
            // secondary queue.
            for (Map.Entry<String, String> entry : _secondBargeContainers.entrySet()) {
                Container container = Container.findOrCreateContainer(entry.getKey(), CONTAINER_EQ_TYPE, DataSourceEnum.TESTING);
                ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
                UnitFacilityVisit unitFacilityVisit = getUnitManager().createYardBornUnit(
                                                                                     ContextHelper.getThreadFacility(),
                                                                                     container,
                                                                                     entry.getValue(),
                                                                                     null);
                LocPosition locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                                                 entry.getValue(),
                                                 null,
                                                 EquipBasicLengthEnum.BASIC20,
                                                 false);

                WorkInstruction wi = InventoryTestUtils.createWorkInstruction(
                                                                   unitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard()),
                                                                   secondaryBargeWQ,
                                                                   WiMoveKindEnum.VeslLoad,
                                                                   WiMoveStageEnum.PLANNED,
                                                                   locPosition);
                wi.updateWiWorkQueue(secondaryBargeWQ); // update the workQueue with the latest WQ retrieved
                wi.setEstimatedMoveTime(new Date());
                HibernateApi.getInstance().save(wi);
            }
            HibernateApi.getInstance().flush();
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        Long firstWQGkey;
        Long firstWQPkey;
        Long secondWQGkey;
        Long secondWQPkey;
        Long firstBargeWIsStartingGkey;
        Long firstBargeWIsStartingPkey;
        Long secondBargeWIsStartingGkey;
        Long secondBargeWIsStartingPkey;
        try {
            WorkQueue primaryBargeWQ = WorkQueue.hydrate(primaryBargeWQGKey);
            firstWQGkey = primaryBargeWQ.getWqGkey();
            firstWQPkey = primaryBargeWQ.getWqPkey();

            WorkQueue secondaryBargeWQ = WorkQueue.hydrate(secondaryBargeWQGKey);
            secondWQGkey = secondaryBargeWQ.getWqGkey();
            secondWQPkey = secondaryBargeWQ.getWqPkey();

            // Lists the primary queue's work instructions by WI_WQ_PKEY in ascending sequence, so
            // index 0 is the first in queue order. Its keys become the starting work instruction
            // for the forward interleave.
            DomainQuery dqWQFirstBargeWIs = QueryUtils.createDomainQuery("WorkInstruction").addDqField(UnitField.WI_UNIT)
                                                      .addDqPredicate(PredicateFactory.eq(MovesField.WI_WQ_PKEY,
                                                                                          primaryBargeWQ.getWqPkey()))
                                                      .addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
            List<WorkInstruction> firstBargeWIs = Roastery.getHibernateApi().findEntitiesByDomainQuery(dqWQFirstBargeWIs);
            // The expected 6 and 4 match the number of entries in the two container maps.
            assertEquals("Returning WI count", 6, firstBargeWIs.size());
            firstBargeWIsStartingGkey = firstBargeWIs.get(0).getWiGkey();
            firstBargeWIsStartingPkey = firstBargeWIs.get(0).getWiPkey();

            DomainQuery dqWQSecondBargeWIs = QueryUtils.createDomainQuery("WorkInstruction").addDqField(UnitField.WI_UNIT)
                                                       .addDqPredicate(PredicateFactory.eq(MovesField.WI_WQ_PKEY,
                                                                                           secondaryBargeWQ.getWqPkey()))
                                                       .addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
            List<WorkInstruction> secondBargeWIs = Roastery.getHibernateApi()
                                                           .findEntitiesByDomainQuery(dqWQSecondBargeWIs);
            // The secondary queue's first work instruction by sequence is the starting point for
            // the reverse interleave.
            assertEquals("Returning WI count", 4, secondBargeWIs.size());
            secondBargeWIsStartingGkey = secondBargeWIs.get(0).getWiGkey();
            secondBargeWIsStartingPkey = secondBargeWIs.get(0).getWiPkey();
        } finally {
            endHibernate();
        }

        // Forward pass: the primary queue is queue 1 and the secondary is queue 2, starting from
        // the primary's first work instruction with a 1:1 ratio. The helper then expects all ten
        // work instructions in the primary queue, alternating TEST and MESU.
        invokeInterleaveWorkQueuesWithRatioForDoubleBanking(
                    firstWQGkey,
                    firstWQPkey,
                    secondWQGkey,
                    secondWQPkey,
                    firstBargeWIsStartingGkey,
                    firstBargeWIsStartingPkey,
                    1,
                    1,
                    true);
        // Revert on the primary queue from the same starting work instruction. The check after it
        // expects six TEST work instructions back in the primary and four MESU in the secondary.
        invokeRevertInterleavedWorkQueuesForDoubleBanking(
                                firstWQGkey,
                                firstWQPkey,
                                secondWQGkey,
                                secondWQPkey,
                                firstBargeWIsStartingGkey,
                                firstBargeWIsStartingPkey);
        assertWorkQueuesAfterRevert(firstWQGkey, firstWQPkey, secondWQGkey, secondWQPkey, true);

        // Reverse pass: the roles are swapped, so the secondary queue receives all ten, starting
        // from its own first work instruction. The flag false flips the expected prefixes to MESU
        // first.
        invokeInterleaveWorkQueuesWithRatioForDoubleBanking(
                        secondWQGkey,
                        secondWQPkey,
                        firstWQGkey,
                        firstWQPkey,
                        secondBargeWIsStartingGkey,
                        secondBargeWIsStartingPkey,
                        1,
                        1,
                        false);
        invokeRevertInterleavedWorkQueuesForDoubleBanking(
                                secondWQGkey,
                                secondWQPkey,
                                firstWQGkey,
                                firstWQPkey,
                                secondBargeWIsStartingGkey,
                                secondBargeWIsStartingPkey);
        // With the same swapped arguments and flag false, the first queue checked is the
        // secondary. It must again hold four MESU, and the primary must hold six TEST.
        assertWorkQueuesAfterRevert(secondWQGkey, secondWQPkey, firstWQGkey, firstWQPkey, false);
    }

    /**
     * Removes the units for every container id in both maps. It relies on
     * initializeBargeContainers having filled them, since on empty maps neither loop runs.
     */
    private void purgeAllBargeContainers() {
        for (Map.Entry<String, String> entry : _firstBargeContainers.entrySet()) {
            InventoryTestUtils.purgeUnitsByEqId(entry.getKey());
        }
        for (Map.Entry<String, String> entry : _secondBargeContainers.entrySet()) {
            InventoryTestUtils.purgeUnitsByEqId(entry.getKey());
        }
    }

    /**
     * Fills the container id to yard slot maps for both barges.
     */
    private void initializeBargeContainers() {
        // Keys are container ids and values are yard slots. The TEST and MESU prefixes are how the
        // interleave and revert checks tell which barge a work instruction came from, so a new
        // entry must keep its map's prefix. Calling this twice in one instance only overwrites the
        // same keys, so the maps stay at six and four entries.
        _firstBargeContainers.put("TEST1000001", "210202");
        _firstBargeContainers.put("TEST1000002", "210204");
        _firstBargeContainers.put("TEST1000003", "210206");
        _firstBargeContainers.put("TEST1000004", "210208");
        _firstBargeContainers.put("TEST1000005", "210210");
        _firstBargeContainers.put("TEST1000006", "210212");
        _secondBargeContainers.put("MESU1000001", "230402");
        _secondBargeContainers.put("MESU2000002", "230404");
        _secondBargeContainers.put("MESU3000003", "230406");
        _secondBargeContainers.put("MESU4000004", "230408");
    }

             /**
     * Test the Che Dispatching web service when the Che is WO WI.
     */
    public void testDispatchWorkInstruction() {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");

        startHibernateAtYard1111();
        {
            // Precondition: the carry che has no active assignment keys before the request, so any
            // assignment found afterwards comes from the dispatch.
            assertFalse(getControlFinder().activeWorkAssignmentKeysForCheExist(_data.getCarryChe().getCheGkey(), _data.getCarryChe().getCheShortName(),null));
        }
        endHibernate();
        // The dispatch request carries only the base ids plus the che and work instruction gkeys.
        Map<String, Object> queryParams = getBaseRequestParams();
        queryParams.put("cheGKey", _data.getCarryCheGkey().toString());
        queryParams.put("wiGKey", _data.getCarryWiGkey().toString());
        ServiceMessage respMsg = performWebServiceRequest(queryParams, DISPATCH_WI_PATH);
        assertEquals("MESSAGE", respMsg.getKey());
        assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());
        startHibernateAtYard1111();
        {
            // The dispatch must leave an active ITV_RECEIVE assignment with MANUAL dispatch type
            // that contains the carry work instruction.
            assertActiveWaPresentWithWis(_data.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE, _data.getCarryWi());
        }
        endHibernate();
        ct.reportInterval("Ended test");
    }


    /**
     * Dispatches both work instructions of the twin data to its carry che in one request and
     * expects one active MANUAL ITV_RECEIVE assignment holding both.
     */
    public void testDispatchTwinWorkInstruction() {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");

        startHibernateAtYard1111();
        {
            assertFalse(getControlFinder().activeWorkAssignmentKeysForCheExist(_data.getCarryChe().getCheGkey(), _data.getCarryChe().getCheShortName(),null));
        }
        endHibernate();
        Map<String, Object> queryParams = getBaseRequestParams();
        queryParams.put("cheGKey", _twinData.getCarryCheGkey().toString());
        queryParams.put("wiGKey", _twinData.getCarryWi1Gkey().toString());
        // "wi2GKey" is what makes this a twin request; without it the service would get the same
        // parameters as in the single dispatch.
        queryParams.put("wi2GKey", _twinData.getCarryWi2Gkey().toString());
        ServiceMessage respMsg = performWebServiceRequest(queryParams, DISPATCH_WI_PATH);
        assertEquals("MESSAGE", respMsg.getKey());
        assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());
        startHibernateAtYard1111();
        {
            // Both work instructions are passed, so the assignment must contain each of them.
            assertActiveWaPresentWithWis(_twinData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE, _twinData.getCarryWi1(), _twinData.getCarryWi2());
        }
        endHibernate();
        ct.reportInterval("Ended test");
    }

    /**
     * Sends only the base ids, the carry che gkey and destination "REFUEL". Success is judged
     * solely by a "NONE" reply; no persisted state is checked.
     */
    public void testPredispatchWoWiMove() {

        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");

        String  configProperties = "ConfigurationProperties";
        BaseConfigurationProperties baseConfigProps =
               (BaseConfigurationProperties) Roastery.getBean(configProperties);

        Map<String, Object> queryParams = getBaseRequestParams();
        queryParams.put("cheGKey", _data.getCarryCheGkey().toString());
        queryParams.put("dest", "REFUEL");

        ServiceMessage respMsg = performWebServiceRequest(queryParams, PREDISPATCH_WOWI_MOVE);

        assertEquals("MESSAGE", respMsg.getKey());
        assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());

        ct.reportInterval("Ended test");

    }

    public void testCheLadenDispatch() throws BizViolation {

        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        // GraphPathMatrix logging is raised to DEBUG for this test and set back to INFO at its
        // end.
        Logger.getLogger(GraphPathMatrix.class).setLevel(Level.DEBUG);


        // The correction creates the AGV kept in _theOtherAgv, and the laden dispatch request then
        // names that AGV. In a new test instance the field is null until this runs.
        performCheWiCorrection();

       Map<String, Object> queryParams = getBaseRequestParams();
       // Only the base ids and this AGV's gkey are sent.
       queryParams.put("cheGKey", _theOtherAgv.getCheGkey());

       ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_LADEN_DISPATCH_PATH);

       assertEquals("MESSAGE", respMsg.getKey());
       assertEquals("Response message contained an unexpected error message " + respMsg.getValue(),
               "NONE", respMsg.getValue());
        Logger.getLogger(GraphPathMatrix.class).setLevel(Level.INFO);
        ct.reportInterval("Ended test");
    }

    /**
     * Tests the web service for correcting a Work Instruction for a Che WITHOUT an active Work Assignment.
     * @throws BizViolation
     */
    public void testCheWiCorrection() throws BizViolation {
        // Runs the shared correction flow on its own; its asserts on the "NONE" reply are the
        // whole check.
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        performCheWiCorrection();
        ct.reportInterval("Ended test");
    }

    /**
     * Tests the web service for correcting a Work Instruction for a Che WITHOUT specifying a valid Carry Position value.
     * @throws BizViolation
     */
    public void testCheWiCorrectionWithInvalidCarryPosition() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        // The scenario data is set up first, because getCheWiCorrectionRequestParams reads
        // _theOtherAgv and the carry work instruction that this step prepares.
        setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

        Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
        // "XXX" replaces the valid CENTER name, so the service must reject the carry position. The
        // reply value is searched for the key of ERROR_CARRY_POSITION_INVALID rather than compared
        // in full.
        queryParams.put("carryPos", "XXX");
       final ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
        assertEquals("MESSAGE", respMsg.getKey());
        assertTrue("Returned error message (" + respMsg.getValue() + ") didn't contain expected String (" +ControlPropertyKeys.ERROR_CARRY_POSITION_INVALID.toString() + ")",
                (respMsg.getValue().indexOf(ControlPropertyKeys.ERROR_CARRY_POSITION_INVALID.getKey()) > 0));
        ct.reportInterval("Ended test");
    }

     /**
     * Tests the web service for correcting a Work Instruction for a Che WITHOUT specifying a valid Door Direction value.
     * @throws BizViolation
     */
    public void testCheWiCorrectionWithInvalidDoorDirection() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

        Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
        // Same pattern, with "XXX" in place of AFT for the door direction; the reply must contain
        // the key of ERROR_DOOR_DIRECTION_INVALID.
        queryParams.put("doorDirection", "XXX");
       ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
        assertEquals("MESSAGE", respMsg.getKey());
        assertTrue("Returned error message (" + respMsg.getValue() + ") didn't contain expected String (" +ControlPropertyKeys.ERROR_DOOR_DIRECTION_INVALID.toString() + ")",
                (respMsg.getValue().indexOf(ControlPropertyKeys.ERROR_DOOR_DIRECTION_INVALID.getKey()) > 0));
        ct.reportInterval("Ended test");
    }

    /**
     * Tests the web service for correcting a Work Instruction for a Che WITHOUT specifying the "wiGKey" parameter.
     * @throws BizViolation
     */
    public void testCheWiCorrectionUsingNoGkeyForLookup() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

        Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
        // With "wiGKey" removed, the request still carries "wiPKey", and the correction is
        // expected to succeed.
        queryParams.remove("wiGKey");
       ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
        assertEquals("MESSAGE", respMsg.getKey());
        assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());
        ct.reportInterval("Ended test");
    }

    /**
     * Tests the web service for correcting a Work Instruction for a Che WITHOUT specifying a valid "wiGKey" parameter.
     * @throws BizViolation
     */
    public void testCheWiCorrectionUsingInvalidWiGkeyForLookup() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

        Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
        // A gkey of -1 is sent, and the valid "wiPKey" still in the map is expected to let the
        // correction succeed.
        queryParams.put("wiGKey", -1);
       ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
        assertEquals("MESSAGE", respMsg.getKey());
        assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());
        ct.reportInterval("Ended test");
    }

    /**
     * Tests the web service for correcting a Work Instruction for a Che WITHOUT specifying the "wiPKey" parameter.
     * @throws BizViolation
     */
    public void testCheWiCorrectionUsingNoPkeyForLookup() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

        Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
        // The reverse case: "wiPKey" is removed while the valid "wiGKey" stays.
        queryParams.remove("wiPKey");
       ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
        assertEquals("MESSAGE", respMsg.getKey());
        assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());
        ct.reportInterval("Ended test");
    }

    /**
     * Tests the web service for correcting a Work Instruction for a Che WITHOUT specifying a valid "wiPKey" parameter.
     * @throws BizViolation
     */
    public void testCheWiCorrectionUsingInvalidWiPkeyForLookup() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

        Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
        // A pkey of -1 alongside a valid gkey must still give "NONE".
        queryParams.put("wiPKey", -1);
       ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
        assertEquals("MESSAGE", respMsg.getKey());
        assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());
        ct.reportInterval("Ended test");
    }

    /**
     * Tests the web service being used to send an Agv (carrying laden work) to a new yard location
     * having canceled the container landing.
     * @throws BizViolation
     */
    public void testReceiveSingleFromAscCanceledLadenThenManuallyDispatchedBack() throws BizViolation {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.reportInterval("Starting test");
        // Keeps the laden assignment, which has exited origin, so the cancel below can act on it.
        WorkAssignment ladenOriginalItvWa = setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();
        startHibernateAtYard1111();
        WorkInstruction wi = _data.getCarryWi();
        // The queue keys sent in the divert request come from this YARD type queue named
        // TEST_WORK_QUEUE.
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE, WqTypeEnum.YARD);
        // The transfer zone work instruction is created from the carry work instruction before the
        // cancel. Its next work instruction, read after the cancel, is the destination ASC work.
        WorkInstruction splitWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(wi, QueueServerClass.getUndefinedTransferTypeRequest(), null);
        assertNotNull(splitWi);
        // The AGV cancel is processed on the laden assignment with a reason text and the current
        // time.
        _agvTasks.processAhtCancelAccepted(ladenOriginalItvWa, "user cancelled", new Date());
        assertNotNull(splitWi);
        WorkInstruction destAscWi = splitWi.getNextWorkInstruction();
        endHibernate();

        startHibernateAtYard1111();
        // The destination ASC work instruction, loaded in the previous session, is deleted through
        // ArgoUtils.carefulDelete in its own session before the divert request is sent.
        LOGGER.debug("WI move stage: " + destAscWi.getWiMoveStage());
        ArgoUtils.carefulDelete(destAscWi);
        endHibernate();

        // The correction parameters are reused: the work instruction keys are set again from wi,
        // and the queue keys and yard slot are added. wi and wq were loaded in earlier sessions,
        // and only their keys are read here.
        Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
        queryParams.put("wiGKey", wi.getWiGkey().toString());
        queryParams.put("wiPKey", wi.getWiPkey().toString());
        queryParams.put("wqGKey", wq.getWqGkey().toString());
        queryParams.put("wqPKey", wq.getWqPkey());
        // Same slot as NEW_YARD_LOC. After the divert, the work instruction's position must print
        // as NEW_YARD_LOC_POS, the yard-qualified form of this slot.
        queryParams.put("yardSlot", "020421.4");
        ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_DIVERT_AGV_TO_YARD);
        assertEquals("MESSAGE", respMsg.getKey());
        assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());

        startHibernateAtYard1111();
        {
            WorkInstruction newWi = _data.getCarryWi();
            assertEquals(newWi.getWiPosition().toString(), NEW_YARD_LOC_POS);

            // The suspend state is cleared before the manual laden dispatch. The new assignment
            // must have dispatch type MANUAL and status UNKNOWN.
            newWi.updateWiSuspendState(WiSuspendStateEnum.NONE);
            WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(_data.getCarryChe());
            assertNotNull(ladenNewItvWa);
            assertEquals("Dispatch type for WorkAssignment should be MANUAL", WaDispatchTypeEnum.MANUAL, ladenNewItvWa.getWorkassignmentDispatchTypeEnum());
            assertEquals(WaStatusEnum.UNKNOWN, ladenNewItvWa.getWorkassignmentStatusEnum());
        }
        endHibernate();
        ct.reportInterval("Ended test");
    }

    public void testSendAutoSuspendedAgvToRecharge() throws Exception {
        startHibernateAtYard1111();
        try {
            // Every transfer zone association of the yard bin model is deleted in its own session.
            // The finally block ends that session even if a delete throws.
            List<TransferZoneAssociation> tzAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(ControlTestUtils.getYardBinModel());
            for (TransferZoneAssociation association : tzAssociations) {
                _hibernateApi.delete(association);
            }
        }
        finally {

            endHibernate();
        }
        startHibernateAtYard1111();
        // The shared job data is reset, and a service transfer zone named "RECHARGE" is set up
        // with the second argument as given, before the AGV is prepared.
        BasicInterBlockJobTestData ibData = BasicInterBlockJobTestData.getTestData();
        ibData.reset();

        ControlTestUtils.initServiceOrXrayTz("RECHARGE", "03WS");

        endHibernate();
        String agvGkey = null;
        Che agv = null;

        startHibernateAtYard1111();
        // Drive instructions are purged and the yard is laid out. The carry AGV is then put at the
        // unknown position, suspended from auto-dispatch and given battery state YELLOW.
        ControlTestUtils.purgeAllDriveInstructions();
        ControlTestUtils.layoutYard();
        agv = ibData.getCarryChe();
        agv.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
        // The gkey is kept as a string and the user context is captured inside the session. The
        // facade call below runs after endHibernate and takes both as arguments.
        agvGkey = agv.getCheGkey().toString();
        agv.setCheSuspendAutoDispatch(true);
        agv.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
        UserContext userContext = ContextHelper.getThreadUserContext();
        endHibernate();

        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        // Calls the business facade directly rather than through REST, asking for a move without a
        // work instruction to "RECHARGE". A non-null key is the sign that an assignment was
        // returned.
        Serializable waGkey = getControlBizFacade().dispatchWoWiMove(userContext, messageCollector, agvGkey, "RECHARGE");

        assertNotNull("Wowi move didnt pre-dispatched ", waGkey);

        startHibernateAtYard1111();
        {
            // The AGV is re-hydrated by gkey in a fresh session. It must have an active
            // ITV_SERVICING assignment with status UNKNOWN and must still be suspended, so this
            // dispatch does not lift the suspension.
            List<WorkAssignment> itvWa = getControlFinder().findActiveWAsForChe(Che.hydrate(agvGkey),
                                                                                WaMovePurposeEnum.ITV_SERVICING);
            assertTrue("Wowi move wasn't dispatched ", !itvWa.isEmpty());
            assertEquals(WaStatusEnum.UNKNOWN, itvWa.get(0).getWorkassignmentStatusEnum());
            agv = Che.hydrate(agvGkey);
            assertTrue(agv.getCheSuspendAutoDispatch());
        }
        endHibernate();
    }

    /**
     * Performs verifications on a given Che to assert it has an Active Work Assignment
     * which contains All the passed Work Instructions. The method also asserts the dispatch type
     * of the Che's active Work Assignment is MANUAL.
     * @param inChe - the Che, cannot be null
     * @param inWaMovePurpose - WaMovePurposeEnum that should be associated with the Che's Active Work Assignment, cannot be null
     * @param inWorkInstructions - the Work Instruction instances, cannot be null and must contain at least one item
     */
    private void assertActiveWaPresentWithWis(@NotNull Che inChe,
                                              @NotNull WaMovePurposeEnum inWaMovePurpose,
                                              @NotNull WorkInstruction... inWorkInstructions) {
        // Checks the first active assignment found for the che; assertWaHasWis then compares its
        // work instructions with all of those passed in.
        WorkAssignment wa = getControlFinder().findFirstActiveWorkAssignmentForChe(inChe);
        assertNotNull(wa);
        assertEquals("Dispatch type of WorkAssignment should be MANUAL", WaDispatchTypeEnum.MANUAL, wa.getWorkassignmentDispatchTypeEnum());
        assertEquals(inWaMovePurpose, wa.getWorkassignmentMovePurposeEnum());
        assertWaHasWis(wa, inWorkInstructions);
    }

    /**
     * Performs a REST POST request, using the given service request's query parameters, invoking the given method.
     * Returns the parsed response as a ServiceMessage object.
     *
     * @param inQueryParams - parameters to add in the method's query, cannot be null
     * @param inPath - the REST URL path to invoke, cannot be null
     * @return ServiceMessage - the deserialized response message, could be null if an exception was thrown in this method's processing
     */
    @Nullable
    private ServiceMessage performWebServiceRequest(Map<String, Object> inQueryParams, String inPath){
        // The request goes to the tester's resource root plus inPath as a POST with the parameters
        // as form data. It accepts XML and sends header "x-user-id" as "admin".
        WebResource webr = _tester.resource().path(inPath);
        Form form = RESTUtils.preparePostData(inQueryParams);
        assertNotNull(webr);
        try {
            String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE).header("x-user-id", "admin").post(String.class, form);
            // Parse/deserialize the response
            JAXBContext jaxbContext = JAXBContext.newInstance(REST_BEAN_PACKAGE);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));
            assertNotNull(respMsg);
            return respMsg;
        } catch (Exception e) {
            failOnException("exception in performWebServiceRequest()" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Gets default query params for a service request which represents a Che WI Correct
     *
     * @return - Map - a map representing a query parameter collection including WI and Che parameters
     */
    private Map<String,Object> getCheWiCorrectionRequestParams() {
        // Starts from the base ids, puts them again with the same values, then adds the che and
        // work instruction keys. _theOtherAgv must already be set by
        // setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa.
        Map<String, Object> queryParams = getBaseRequestParams();
        queryParams.put("operatorId", _operatorId);
        queryParams.put("complexId", _complexId);
        queryParams.put("facilityId", _facilityId);
        queryParams.put("yardId", _yardId);
        queryParams.put("cheGKey", _theOtherAgv.getCheGkey().toString());
        queryParams.put("wiGKey", _data.getCarryWiGkey().toString());
        startHibernateAtYard1111();
        {
            // The pkey is read inside a short session, while the gkey is taken from the data
            // object without one.
            queryParams.put("wiPKey", _data.getCarryWi().getWiPkey().toString());
        }
        endHibernate();
        // Valid defaults CENTER and AFT; the invalid-value tests overwrite one of these with
        // "XXX".
        queryParams.put("carryPos", CarryPositionEnum.CENTER.getName());
        queryParams.put("doorDirection", DoorDirectionEnum.AFT.getName());
        return queryParams;
    }

    /**
     * Creates and returns a map of base query params for a service request.
     *
     * @return - Map - a map representing a query parameter collection of Yard params
     */
    private Map<String,Object> getBaseRequestParams() {
        // A new map on each call, so callers can add, replace or remove entries without affecting
        // other requests.
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("operatorId", _operatorId);
        queryParams.put("complexId", _complexId);
        queryParams.put("facilityId", _facilityId);
        queryParams.put("yardId", _yardId);
        return queryParams;
    }

    /**
     * Creates test data involved in correcting a Work Instruction for a Che.
     *
     * Also creates an active work assignment which is left in a carry state.
     *
     * @return WorkAssignment that is in an active state, represents the existing active work assignment that will
     * be canceled and replaced
     */
    private WorkAssignment setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa() throws BizViolation {
        //Start with a completed laden import for the carry che.
        startHibernateAtYard1111();
        // AGV09 is purged before the carry dispatch and set up again in the next session, so each
        // run starts with a freshly initialized AGV of that name.
        String theOtherAgv = "AGV09";
        ControlTestUtils.purgeChe(theOtherAgv);
        // The carry work instruction is dispatched, the AGV arrives at the ASC, and the container
        // is loaded onto it, giving a completed laden pickup for the next step.
        _data.dispatchCarryWi();
        _data.arriveAgvAtAscToLoad();
        _data.completeAscLoadContainerOnAgv();
        endHibernate();

        //Initialize the AGV that the correction will be invoked with.
        //Create a new laden ITV Wa for the carry
        startHibernateAtYard1111();
        // _theOtherAgv is set here and is the che that every correction request names.
        _theOtherAgv = ControlTestUtils.initAhtChe(theOtherAgv, CheKindEnum.AGV);
        // dispatchItvIfLaden creates the laden assignment from the carry assignment. Travel to ASC
        // unload and exit origin then move it on, with carry position and door direction still
        // null.
        WorkAssignment ladenOriginalItvWa = getControlDispatcher().dispatchItvIfLaden(_data.getCarryWaFromWi(), true);
        assertNotNull(ladenOriginalItvWa);
        //For the laden Wa, leave carry Position and Door Direction null
        _agvTasks.processAhtTravelToAscToUnload(ladenOriginalItvWa, new Date());
        _agvTasks.processAhtExitedOrigin(ladenOriginalItvWa, new Date());
        endHibernate();

        // The returned assignment was loaded in the session just ended; the caller that uses it
        // opens a new session first.
        return ladenOriginalItvWa;
    }

    /**
     * Fires the web service request to correct an active Work Assignment for a Che.
     *
     * @throws BizViolation
     */
    private void performCheWiCorrection() throws BizViolation {
        // Builds the scenario, sends the default correction parameters and requires a "NONE"
        // reply. testCheWiCorrection and testCheLadenDispatch both go through it.
        setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();
        Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
       ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
        assertEquals("MESSAGE", respMsg.getKey());
        assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());
    }

    /**
     * Invokes the Che reset request service via a query parameter for Che instance's GKey or
     * Che PKey.
     *
     * @param inResetStyle the style of reset
     * @param inViaGkey true for using Che's gkey for lookup, false for using Che's pkey for lookup
     */
    private void invokeResetCheService(int inResetStyle, boolean inViaGkey) {
        String theMethodPath = "controlRestServices/che/resetRequest";

        String  configProperties = "ConfigurationProperties";
        BaseConfigurationProperties baseConfigProps =
               (BaseConfigurationProperties) Roastery.getBean(configProperties);

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("operatorId", _operatorId);
        queryParams.put("complexId", _complexId);
        queryParams.put("facilityId", _facilityId);
        queryParams.put("yardId", _yardId);
        // The reset style is sent in its string form; the tests use 1 and 8.
        queryParams.put("resetStyle", String.valueOf(inResetStyle));

        // Only one of the lookup keys carries a value; the other is put explicitly as null.
        if (inViaGkey) {
            queryParams.put("cheGKey", _data.getCarryCheGkey().toString());
            queryParams.put("chePKey", null);
        }
        else {
            queryParams.put("cheGKey", null);
            // The pkey is read inside its own session, where the carry che is loaded.
            startHibernateAtYard1111();
            {
                Che carryChe = _data.getCarryChe();
                queryParams.put("chePKey", carryChe.getChePkey().toString());
            }
            endHibernate();
        }

        WebResource webr = _tester.resource().path(theMethodPath);

        Form form = RESTUtils.preparePostData(queryParams);
        assertNotNull(webr);

        try {
            // Same POST and XML parsing as performWebServiceRequest, but the reply checks are made
            // here, and any exception ends the test through fail with its message.
            String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE).header("x-user-id", "admin")
                                     .post(String.class, form);

            //Parse/deserialize the response, for this test a success is service message set to "NONE"
            JAXBContext jaxbContext = JAXBContext.newInstance(REST_BEAN_PACKAGE);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));   
            assertNotNull(respMsg);
            assertEquals("MESSAGE", respMsg.getKey());
            assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    /**
     * Invokes the Queue post to interleave a pair of WQ.
     *
     */
    private void invokeInterleaveWorkQueuesWithRatioForDoubleBanking(Long inFirstWQGkey, Long inFirstWQPkey,
                                                                     Long inSecondWQGkey, Long inSecondWQPkey,
                                                                     Long inStartingWIGkey, Long inStartingWIPkey,
                                                                     long inFirstRatio, long inSecondRatio, boolean inIsForwardInterleave) {
        String theMethodPath = "controlRestServices/queue/interleaveQueue";
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("operatorId", _operatorId);
        queryParams.put("complexId", _complexId);
        queryParams.put("facilityId", _facilityId);
        queryParams.put("yardId", _yardId);
        // Queue 1 is the queue that must end up holding the interleaved work, judged by the check
        // after the request; queue 2 is the one whose work is merged in.
        queryParams.put("queue1GKey", inFirstWQGkey);
        queryParams.put("queue1PKey", inFirstWQPkey);
        queryParams.put("queue2GKey", inSecondWQGkey);
        queryParams.put("queue2PKey", inSecondWQPkey);
        queryParams.put("startWIGKey", inStartingWIGkey);
        queryParams.put("startWIPKey", inStartingWIPkey);
        // Both ratios are put as long values; the test passes 1 and 1.
        queryParams.put("queue1Ratio", inFirstRatio);
        queryParams.put("queue2Ratio", inSecondRatio);

        WebResource webr = _tester.resource().path(theMethodPath);

        Form form = RESTUtils.preparePostData(queryParams);
        assertNotNull(webr);

        try {
            String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE).header("x-user-id", "admin")
                                     .post(String.class, form);
            // Parse/deserialize the response, for this test a success is service message set to "NONE"
            JAXBContext jaxbContext = JAXBContext.newInstance(REST_BEAN_PACKAGE);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));
            assertNotNull(respMsg);
            assertEquals("MESSAGE", respMsg.getKey());
            assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());
        } catch (Exception e) {
            fail(e.getMessage());
        }
        // A session is opened only to flush and is closed again; the check then runs in a new
        // session.
        startHibernateAtYard1111();
        HibernateApi.getInstance().flush();
        endHibernate();
        startHibernateAtYard1111();
        // Queries by queue 1's pkey. After the interleave, that queue must hold all ten work
        // instructions, six from one barge and four from the other.
        DomainQuery dqWorkQueueWIs = QueryUtils.createDomainQuery("WorkInstruction").addDqField(UnitField.WI_UNIT)
                                               .addDqPredicate(PredicateFactory.eq(MovesField.WI_WQ_PKEY,
                                                                                   inFirstWQPkey));
        List<WorkInstruction> wis = Roastery.getHibernateApi().findEntitiesByDomainQuery(dqWorkQueueWIs);
        assertEquals("Returning WI count", 10, wis.size());
        // Sorted by sequence with compareTo, since this query sets no ordering.
        Collections.sort(wis, new Comparator<WorkInstruction>() {
            @Override
            public int compare(WorkInstruction inWorkInstruction1,WorkInstruction inWorkInstruction2) {
                return inWorkInstruction1.getWiSequence().compareTo(inWorkInstruction2.getWiSequence());
            }
        });
        // Only the first eight positions alternate. Forward with a 1:1 ratio, indices 0, 2, 4 and
        // 6 hold TEST and indices 1, 3, 5 and 7 hold MESU, which uses all four MESU. Indices 8 and
        // 9 hold the remaining two TEST and are not checked. The reverse pass swaps the expected
        // prefixes, with MESU at the even indices.
        for (int i=0;i<8;i++) {
            Container container = wis.get(i).getContainer();
            assertNotNull(container);
            assertNotNull(container.getNaturalKey());
            if (i % 2 == 0) {
                assertTrue(container.getNaturalKey().startsWith(inIsForwardInterleave ? "TEST" : "MESU"));
            } else {
                assertTrue(container.getNaturalKey().startsWith(inIsForwardInterleave ? "MESU" : "TEST"));
            }
        }
        endHibernate();
    }

    /**
     * Invokes the Queue post to revert an interleaved WQ.
     */
    private void invokeRevertInterleavedWorkQueuesForDoubleBanking(Long inFirstWQGkey, Long inFirstWQPkey,
                                                                   Long inSecondWQGkey, Long inSecondWQPkey,
                                                                   Long inStartingWIGkey, Long inStartingWIPkey) {
        String theMethodPath = "controlRestServices/queue/revertInterleavedWorkQueue";

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("operatorId", _operatorId);
        queryParams.put("complexId", _complexId);
        queryParams.put("facilityId", _facilityId);
        queryParams.put("yardId", _yardId);
        // Only queue 1 and the starting work instruction are sent with the base ids, so the revert
        // request names only the interleaved queue.
        queryParams.put("queue1GKey", inFirstWQGkey);
        queryParams.put("queue1PKey", inFirstWQPkey);
        queryParams.put("startWIGKey", inStartingWIGkey);
        queryParams.put("startWIPKey", inStartingWIPkey);

        WebResource webr = _tester.resource().path(theMethodPath);

        Form form = RESTUtils.preparePostData(queryParams);
        assertNotNull(webr);

        try {
            String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE).header("x-user-id", "admin")
                                     .post(String.class, form);
            // Parse/deserialize the response, for this test a success is service message set to "NONE"
            JAXBContext jaxbContext = JAXBContext.newInstance(REST_BEAN_PACKAGE);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));
            assertNotNull(respMsg);
            assertEquals("MESSAGE", respMsg.getKey());
            assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    /**
     * Checks both queues after a revert; inIsForwardInterleave picks both the counts and the
     * prefixes. True expects six TEST in the first queue and four MESU in the second. False
     * expects four MESU in the first and six TEST in the second, matching the swapped arguments of
     * the reverse call.
     */
    private void assertWorkQueuesAfterRevert(Long inFirstWQGkey, Long inFirstWQPkey, Long inSecondWQGkey,
                                             Long inSecondWQPkey, boolean inIsForwardInterleave) {
        startHibernateAtYard1111();
        {
            DomainQuery dqWorkQueueWIs = QueryUtils.createDomainQuery("WorkInstruction").addDqField(UnitField.WI_UNIT)
                                                   .addDqPredicate(PredicateFactory.eq(MovesField.WI_WQ_PKEY,
                                                                                       inFirstWQPkey));
            List<WorkInstruction> firstBargeWIs = Roastery.getHibernateApi().findEntitiesByDomainQuery(dqWorkQueueWIs);
            assertEquals("Returning WI count with forward Interleave " + inIsForwardInterleave,
                         inIsForwardInterleave? 6 : 4,
                         firstBargeWIs.size());
            Collections.sort(firstBargeWIs, new Comparator<WorkInstruction>() {
                @Override
                public int compare(WorkInstruction inWorkInstruction1,WorkInstruction inWorkInstruction2) {
                    return inWorkInstruction1.getWiSequence().compareTo(inWorkInstruction2.getWiSequence());
                }
            });

            // Every work instruction in the first queue must carry that barge's prefix, so a
            // single one left in the wrong queue fails the check.
            for (WorkInstruction wi : firstBargeWIs) {
                Container container = wi.getContainer();
                assertNotNull(container);
                assertNotNull(container.getNaturalKey());
                assertTrue(container.getNaturalKey().startsWith(inIsForwardInterleave ? "TEST" : "MESU"));
            }

            DomainQuery dqSecondWorkQueueWIs = QueryUtils.createDomainQuery("WorkInstruction").addDqField(UnitField.WI_UNIT)
                                                         .addDqPredicate(PredicateFactory.eq(MovesField.WI_WQ_PKEY,
                                                                                             inSecondWQPkey));
            List<WorkInstruction> secondBargeWIs = Roastery.getHibernateApi()
                                                           .findEntitiesByDomainQuery(dqSecondWorkQueueWIs);
            assertEquals("Returning WI count with forward Interleave " + inIsForwardInterleave, inIsForwardInterleave? 4 : 6,
                         secondBargeWIs.size());
            Collections.sort(secondBargeWIs, new Comparator<WorkInstruction>() {
                @Override
                public int compare(WorkInstruction inWorkInstruction1,WorkInstruction inWorkInstruction2) {
                    return inWorkInstruction1.getWiSequence().compareTo(inWorkInstruction2.getWiSequence());
                }
            });

            // The same rule holds for the second queue, with the opposite prefix.
            for (WorkInstruction wi : secondBargeWIs) {
                Container container = wi.getContainer();
                assertNotNull(container);
                assertNotNull(container.getNaturalKey());
                assertTrue(container.getNaturalKey().startsWith(inIsForwardInterleave ? "MESU" : "TEST"));
            }
        }
        endHibernate();
    }

    /**
     * Invokes the WI service to bypass the given WI for Che
     *
     * @param inViaGkey true for using WI's gkey for lookup, false for using WI's pkey for lookup
     */
    private void invokeBypassWiService(boolean inViaGkey) {
        String theMethodPath = "controlRestServices/wi/bypassWi";

        String  configProperties = "ConfigurationProperties";
        BaseConfigurationProperties baseConfigProps =
               (BaseConfigurationProperties) Roastery.getBean(configProperties);

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("operatorId", _operatorId);
        queryParams.put("complexId", _complexId);
        queryParams.put("facilityId", _facilityId);
        queryParams.put("yardId", _yardId);

        // By gkey, only the gkey is sent. By pkey, "wiGKey" is sent as "0" together with the pkey
        // read in its own session.
        if (inViaGkey) {
            queryParams.put("wiGKey", _data.getCarryWiGkey().toString());
        }
        else {
            queryParams.put("wiGKey", "0"); // replaces skipped parameter
            startHibernateAtYard1111();
            {
                queryParams.put("wiPKey", _data.getCarryWi().getWiPkey().toString());
            }
            endHibernate();
        }
        // Bypass requests always send "doResetChe" as "Y".
        queryParams.put("doResetChe", "Y");

        WebResource webr = _tester.resource().path(theMethodPath);

        Form form = RESTUtils.preparePostData(queryParams);
        assertNotNull(webr);

        try {
            String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE).header("x-user-id", "admin")
                                     .post(String.class, form);
                        // Parse/deserialize the response, for this test a success is service message set to "NONE"
            JAXBContext jaxbContext = JAXBContext.newInstance(REST_BEAN_PACKAGE);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));  
            assertNotNull(respMsg);
            assertEquals("MESSAGE", respMsg.getKey());
            assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());

        } catch (Exception e) {
            fail(e.getMessage());
        }

    }

    /**
     * Invokes the WI service to resume the given WI for Che
     *
     * @param inViaGkey true for using WI's gkey for lookup, false for using WI's pkey for lookup
     */
    private void invokeResumeWiService(boolean inViaGkey) {
        String theMethodPath = "controlRestServices/wi/resumeWi";
        String  configProperties = "ConfigurationProperties";
        BaseConfigurationProperties baseConfigProps =
               (BaseConfigurationProperties) Roastery.getBean(configProperties);

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("operatorId", _operatorId);
        queryParams.put("complexId", _complexId);
        queryParams.put("facilityId", _facilityId);
        queryParams.put("yardId", _yardId);

        // Same lookup choice as the bypass helper, without the "doResetChe" parameter.
        if (inViaGkey) {
            queryParams.put("wiGKey", _data.getCarryWiGkey().toString());
        }
        else {
            queryParams.put("wiGKey", "0"); // replaces skipped parameter
            startHibernateAtYard1111();
            {
                queryParams.put("wiPKey", _data.getCarryWi().getWiPkey().toString());
            }
            endHibernate();
        }
        WebResource webr = _tester.resource().path(theMethodPath);

        Form form = RESTUtils.preparePostData(queryParams);
        assertNotNull(webr);

        try {
            String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE).header("x-user-id", "admin")
                                     .post(String.class, form);
                        // Parse/deserialize the response, for this test a success is service message set to "NONE"
            JAXBContext jaxbContext = JAXBContext.newInstance(REST_BEAN_PACKAGE);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));   
            assertNotNull(respMsg);
            assertEquals("MESSAGE", respMsg.getKey());
            assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());
        } catch (Exception e) {
            fail(e.getMessage());
        }

    }

    /**
     * Class logger; the static block at the end sets it to DEBUG when the class loads.
     */
    private static final Logger                 LOGGER = Logger.getLogger(ControlRestServicesSaTestSuite.class);

    /**
     * Built on the first setUp and kept for every later test instance of this class.
     */
    private static BasicInterBlockJobTestData _initializedGlobalData;
    private static BasicInterBlockTwinJobTestData _initializedGlobalTwinData;
    /**
     * False until the first setUp; once it is true, setUp skips building the data and only resets
     * it.
     */
    private static boolean _testEnvInitialized;
    /**
     * Per-instance references to the shared data, set in every setUp.
     */
    protected BasicInterBlockJobTestData _data;
    protected BasicInterBlockTwinJobTestData _twinData;
    //The following parameters are initialized in setup, and used by the multiple tests in this class.
    private String _operatorId;
    private String _complexId;
    private String _facilityId;
    private String _yardId;
    /**
     * Set only by setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa; it is null in any test
     * that has not run it.
     */
    private Che _theOtherAgv;
    /**
     * Created in setUp and torn down in tearDown; every request helper builds its resource from
     * it.
     */
    private RestTester _tester;

    private static final String NEW_YARD_LOC = "020421.4";
    /**
     * Expected text of the carry work instruction's position after the divert to NEW_YARD_LOC.
     */
    private static final String NEW_YARD_LOC_POS = "Y-YRD1111-020421.4";

    /**
     * Name of the primary load queue in the double banking test, and of the YARD queue whose keys
     * the divert test sends.
     */
    private static final String TEST_WORK_QUEUE = "YARD_WQ";
    /**
     * Name of the secondary load queue in the double banking test.
     */
    private static final String TEST_WORK_QUEUE_1 = "AGV_WQ";
    private static final String TEST_AGV_POOL = "AGVPOOL";
    /**
     * Vessel location ids of the primary and secondary queues.
     */
    private static final String TEST_VV_ID = "TVIS001";
    private static final String TEST_VV_ID_1 = "TVIS002";
    private static final String TEST_POW = "TPOW01";
    /**
     * Equipment type passed as given to Container.findOrCreateContainer for every barge container.
     */
    private static final String CONTAINER_EQ_TYPE = "2200";

    /**
     * Container id to yard slot maps, filled by initializeBargeContainers. As instance fields,
     * they start empty in each test.
     */
    private final Map<String, String> _firstBargeContainers = new HashMap<String,String>();
    private final Map<String, String> _secondBargeContainers = new HashMap<String,String>();
    /**
     * Drives AGV events such as travel, exit and cancel directly on work assignments, outside the
     * REST services.
     */
    private final AgvTasks _agvTasks = new AgvTasks();

    static {
        // Runs when the class loads, before any test.
        LOGGER.setLevel(Level.DEBUG);
    }

}
