package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SwapWiWorkQueueSaTestSuite extends BaseVesselLoadPositionTestCase {

	/**
	 * Shared across every test instance in the JVM, so the yard, vessel visit, QCs and bin model
	 * are created only once, while the per-test purges below still run every time.
	 */
	private static boolean _testEnvInitialized;
	private static final String QC101 						= "QC101";
	private static final String QCTP101 					= "QC101T";
	private static final String QC201 						= "QC201";
	private static final String QCTP201 					= "QC201T";
	private static final String UNIT1 						= "RMCU1000001";
	private static final String UNIT2 						= "RMCU2000002";
	private static final String UNIT3 						= "RMCU3000003";
	private static final String UNIT4 						= "RMCU4000004";
	private static final String YARD_MODEL_CODE 			= "96725";
	
    public SwapWiWorkQueueSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}
	
	/**
	 * Initialize the test environment once and purge the test units before each test.
	 */
    @Override
	public void setUp() throws Exception {
    	super.setUp();
    	// Raised to DEBUG for each test; tearDown puts it back to WARN.
    	LogUtils.setLogLevel(QcTasks.class, Level.DEBUG);
		// Runs before every test, even after the one-time setup.
		changeModelForYard1111(YARD_MODEL_CODE);
		if(!_testEnvInitialized) {
			startHibernateAtYard1111();
			ControlLoadDischargeTestUtils.createTestVesselVisit("DLTR01", "HNKO", "HANJIN");
			//Create QCs
			Che qcChe1 = ControlTestUtils.initQcChe(QC101, QCTP101);
			assertNotNull(qcChe1);
			PointOfWork pow101 = PointOfWork.findPowByChe(qcChe1);
			assertNotNull(pow101);
			Che qcChe2 = ControlTestUtils.initQcChe(QC201, QCTP201);
			assertNotNull(qcChe2);
			PointOfWork pow102 = PointOfWork.findPowByChe(qcChe2);			
			assertNotNull(pow102);			
			endHibernate();
			generateBinModelAndAssociateToVisit("HNKO", "testdata/HAN.HNKO.HANJIN KOBE.nsd", ShipLcgsModeEnum.KNOWN);
			_testEnvInitialized = true;
		}
		// Purging both the vessel and the four test units lets each test plan them again without
		// clashing with the previous test's data.
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(UNIT1, UNIT2, UNIT3, UNIT4);
		EventBusTestUtils.setEventDistribution(false);
    }

    /**
     * Restore the QC task log level.
     */
    @Override
    protected void tearDown() throws Exception {
    	super.tearDown();
    	LogUtils.setLogLevel(QcTasks.class, Level.WARN);
    }

    
    /**
     * A unit planned for one QC's work queue that is identified at another QC should have its work instruction
     * moved to the last sequence of that QC's work queue, with an estimated move time.
     * @throws Exception
     */
    public void doNottestWiSwappedToDischargedWq() throws Exception {
    	startHibernateAtYard1111();
		//Plan discharge instructions for unit1, unit2, unit3 and unit4
		WorkInstruction wi11 = planUnitDischarge(QC101, UNIT1, "050782");
		WorkInstruction wi12 = planUnitDischarge(QC101, UNIT2, "050782");
		WorkInstruction wi21 = planUnitDischarge(QC201, UNIT3, "210482");	
		planUnitDischarge(QC201, UNIT4, "210482");
		WorkQueue wq1 = wi11.getWiWorkQueue();
		WorkQueue wq2 = wi21.getWiWorkQueue();
		// UNIT1 and UNIT2 are planned on QC101, and UNIT3 and UNIT4 on QC201, so each QC gets its
		// own queue.
		assertNotSame("Work queue should not be same for work instructions", wq1, wq2);
		endHibernate();
		//Now place the unknown unit for that queue
		startHibernateAtYard1111();
		// UNIT3 belongs to QC201's queue but is identified at QC101, so its instruction is
		// expected to move to wq1.
		invokeUnknownCntrIdentifiedTaskHandler(QC101, UNIT3);
		endHibernate();
		//Check swap
		assertWiSwappedToWq(wi21.getWiGkey(), wq1.getWqGkey());
		
		//Now place the other unknown unit for that queue
		startHibernateAtYard1111();
		// UNIT2 crosses the other way: it was planned on QC101 and is identified at QC201.
		invokeUnknownCntrIdentifiedTaskHandler(QC201, UNIT2);
		endHibernate();
		//Check swap
		assertWiSwappedToWq(wi12.getWiGkey(), wq2.getWqGkey());
    }

    /**
     * Identifies a unit of another QC's work queue at QC101 after the first instruction of QC101 has been
     * moved to carry ready.
     * @throws Exception
     */
    public void testWiSwappedToNextActiveWq() throws Exception {
    	startHibernateAtYard1111();
		//Plan discharge instructions for unit1, unit2, unit3
		WorkInstruction wi1 = planUnitDischarge(QC101, UNIT1, "050782");
		WorkInstruction wi2 = planUnitDischarge(QC101, UNIT2, "090782");
		WorkInstruction wi3 = planUnitDischarge(QC201, UNIT3, "210482");	
		WorkQueue wq1 = wi1.getWiWorkQueue();
		WorkQueue wq2 = wi2.getWiWorkQueue();
		WorkQueue wq3 = wi3.getWiWorkQueue();
		// Only the queues of wi1 and wi2 are checked against wi3's queue; wq1 and wq2 are not
		// required to be equal.
		assertNotSame("Work queue should not be same for work instructions", wq1, wq3);
		assertNotSame("Work queue should not be same for work instructions", wq2, wq3);
		endHibernate();
		//Identify UNIT1 at QC101 and move its instruction to carry ready
		startHibernateAtYard1111();
		invokeUnknownCntrIdentifiedTaskHandler(QC101, UNIT1);
		WorkInstruction wi = WorkInstruction.hydrate(wi1.getPrimaryKey());
		assertNotNull(wi);
		// This puts QC101's first instruction in an active stage before the foreign unit arrives
		// at that QC.
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();
		//Identify UNIT3 at QC101
		startHibernateAtYard1111();
		// Nothing is asserted after this call; the test fails only if the handler throws.
		invokeUnknownCntrIdentifiedTaskHandler(QC101, UNIT3);
		endHibernate();
    }
    
    
    /**
     * This opens and ends its own session, so callers must end theirs first. The instruction must
     * sit in the expected queue at that queue's last sequence and carry an estimated move time.
     */
    private void assertWiSwappedToWq(Long inWiGkey, Long inExpectedWqGkey) {
    	startHibernateAtYard1111();
    	//assert that this wi is in the expected WQ and last sequence nbr
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		WorkQueue workQueue = WorkQueue.hydrate(inExpectedWqGkey);
		assertNotNull("Work instruction should not be null", wi);
		assertNotNull("Work instruction work queue should not be null", wi.getWiWorkQueue());
		assertEquals("Work queue for work instruction should be ", workQueue, wi.getWiWorkQueue());
		assertEquals("Work instruction sequence should be the last in the work queue", workQueue.getLastSequenceNbr(), wi.getWiSequence());
		assertNotNull("Work instruction has a valid EMT", wi.getWiEstimatedMoveTime());
		endHibernate();
    }
    
    /**
	 * Identify the unit as an unknown container at the given QC
	 * @param inQcName
	 * @param inUnitId
	 */
	private void invokeUnknownCntrIdentifiedTaskHandler(String inQcName, String inUnitId) {
		try {
	        Che qcChe = Che.findCheByShortName(inQcName, ContextHelper.getThreadYard());
	        assertNotNull("QC Che should not be null", qcChe);	        
	        // Ids depend only on the unit, e.g. "RMCU1000001" gives "RMCU1000001REF". The
	        // transaction id is that string's hash times 19, which can wrap the int and come out
	        // negative.
	        String unitRef = inUnitId+"REF";
	        String tranId = String.valueOf(unitRef.hashCode() * 19);
	        //Get a Work Assignment
	        WorkAssignment qcWa = getControlDispatcher().dispatchQcAssignment(qcChe, unitRef, tranId, null, null, null, ArgoUtils.timeNow());
	        //Get the task delegate
	        IQcTaskDelegate qcTasks = (IQcTaskDelegate) Roastery.getBean("qcTasks");
	        //Invoke the unknown container identified task
	        qcTasks.processQcUnknownCntrIdentified(qcWa, unitRef, tranId, inUnitId, null, null, EciCraneLiftMode.SINGLE);
		} catch (Exception inException) {
			// Any exception fails the test instead of propagating.
			failOnException("Error identifying the unit", inException);
		}
    }
	

	private static WorkInstruction planUnitDischarge(String inPowName, String inUnitId, String inOrigin) {
		WorkInstruction wi = null;
		try {
			wi = ControlLoadDischargeTestUtils.planUnitDsch("DLTR01", inPowName,
					new ControlLoadDischargeTestUtils.UnitPlanDetails(inUnitId, inOrigin,null));
		}
		catch(Exception inException) {
			// The exception is only logged here; the null instruction then fails the assertion
			// below.
			LOGGER.warn(String.format("Exception (%s) while planning a unit discharge", inException));
		}
		assertNotNull("Work instruction is null", wi);
		return wi;
	}
	
	private static final Logger LOGGER = Logger.getLogger(SwapWiWorkQueueSaTestSuite.class);
}
