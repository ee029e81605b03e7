/*
 * Runs control workflows under concurrency in two scenarios. In the first, ten QC moves are
 * dispatched from a thread pool, each in its own yard-1111 transaction with fake QC
 * work-assignment creation switched on. After a fixed wait, a new session checks that each
 * resulting work assignment is ACCEPTED. In the second, five units are planned on one QC's point
 * of work and five UNKNOWN QC moves are created one after another. The container-identified events
 * for all five are then published in parallel, and a UCID event is expected for each.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ControlParallelWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

	private static final Logger LOGGER = Logger.getLogger(ControlParallelWorkflowSaTestSuite.class);

	static {
		// Set here so the INFO progress lines below are printed whatever the logging configuration
		// says.
		LOGGER.setLevel(Level.INFO);
	}

	public ControlParallelWorkflowSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Each task returns the gkey of the work assignment it created, and every gkey must later
	 * resolve to an ACCEPTED assignment.
	 */
	public void testMultipleParallelQcUnknownMoves() throws Exception {

		EsbTestUtils.startEventBusContextForWorkflowsOnly();
		int numberOfMovesToTest = 10;
		Long[] qcWaGkeys = new Long[numberOfMovesToTest];
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		final BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		data.initYardAndChes();
		// Setup is committed and the session closed before any task runs, so each worker thread's
		// transaction can see the yard and CHE data.
		endHibernate();
		// This stays on for the whole dispatch and is switched off again at the end of the method.
		data.setUseFakeQcWaCreation(true);
		List<Callable<Long>> tasks = new ArrayList<>();
		for (int i = 0; i < numberOfMovesToTest; i++) {

			tasks.add(new Callable<Long>() {

				@Override
				public Long call() throws Exception {

					// A one-element array lets the transaction callback pass the gkey back out,
					// because the anonymous class can only capture effectively final locals.
					final Long[] qcWaGkey = new Long[1];
					sessionForYard1111().invoke(new CarinaPersistenceCallback() {

						@Override
						protected void doInTransaction() {
							try {
								WorkAssignment wa = data.dispatchOneQcMove();
								LOGGER.info("Created " + wa.describeWa());
								qcWaGkey[0] = wa.getWorkassignmentGkey();
							} catch (Exception inBv) {
								// If dispatch fails, the key stays null, and the assertNotNull on
								// the matching future also reports it.
								failOnException(inBv.getMessage(), inBv);
							}
						}
					});
					return qcWaGkey[0];
				}
			});
		}
		// The pool has one thread per task, so all ten dispatches can run at the same moment.
		ExecutorService executorService = Executors.newFixedThreadPool(numberOfMovesToTest);

		// invokeAll blocks until every task has finished. The sleep that follows then gives the
		// workflows time to move the assignments to ACCEPTED.
		List<Future<Long>> results = executorService.invokeAll(tasks);
		LOGGER.info("starting sleep");
		Thread.sleep(10000);
		LOGGER.info("finished sleeping");

		startHibernateAtYard1111();
		for (Future<Long> obj : results) {

			// The futures are already complete, so get returns at once, or throws an
			// ExecutionException if that task threw.
			Long waGkey = obj.get(5, TimeUnit.SECONDS);
			assertNotNull(waGkey);
			WorkAssignment wa = WorkAssignment.hydrate(waGkey);
			assertNotNull(wa);
			LOGGER.info("Found " + wa.describeWa() + ", Status = " + wa.getWorkassignmentStatusEnum().getName());
			assertEquals(WaStatusEnum.ACCEPTED, wa.getWorkassignmentStatusEnum());
		}
		endHibernate();
		data.setUseFakeQcWaCreation(false);
	}

	/**
	 * The test testMultipleContainerIdentification is intended for verifying that a place can hold multiple container,
	 * and identification of several different containers works.
	 */
	public void testMultipleContainerIdentification() throws BizViolation {
		EventBusTestUtils.setEventDistribution(false);
		Long qcGkey = null, waGkey1, waGkey2, waGkey3, waGkey4, waGkey5;

		String cheName = null;
		startHibernateAtYard1111();
		try {
			BasicVesselDschJobTestData data = BasicVesselDschJobTestData.getVesselDischargeToApronTestData();
			InventoryTestUtils.purgeAllDeckingHistoryRecords();
			purgeMovesAndHistory();
			data.initYardAndChes();
			qcGkey = data.getFetchChe().getCheGkey();
			cheName = data.getFetchCheName();
			PointOfWork pow = PointOfWork.findPowByChe(data.getFetchChe());
			assertNotNull(pow);
			// All five units go onto the same point of work with distinct unit IDs, so one QC
			// holds several containers at once.
			ControlLoadDischargeTestUtils.planUnitDsch(data.getCvId(), pow, new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000001", "010182", "APRN"));
			ControlLoadDischargeTestUtils.planUnitDsch(data.getCvId(), pow, new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000002", "010184", "APRN"));
			ControlLoadDischargeTestUtils.planUnitDsch(data.getCvId(), pow, new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000003", "010186", "APRN"));
			ControlLoadDischargeTestUtils.planUnitDsch(data.getCvId(), pow, new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000004", "010188", "APRN"));
			ControlLoadDischargeTestUtils.planUnitDsch(data.getCvId(), pow, new ControlLoadDischargeTestUtils.UnitPlanDetails("TEST0000005", "010190", "APRN"));
		} finally {
			endHibernate();
		}

		// Moves are created one at a time, so each workflow-launch assertion is checked before any
		// identification event is published.
		waGkey1 = initiateQcMove(qcGkey);
		waGkey2 = initiateQcMove(qcGkey);
		waGkey3 = initiateQcMove(qcGkey);
		waGkey4 = initiateQcMove(qcGkey);
		waGkey5 = initiateQcMove(qcGkey);
		//Container Identification
		Callable<Object> identifyTask1 = identifyUfv(waGkey1, qcGkey, cheName, "TEST0000001", "1");
		Callable<Object> identifyTask2 = identifyUfv(waGkey2, qcGkey, cheName, "TEST0000002", "2");
		Callable<Object> identifyTask3 = identifyUfv(waGkey3, qcGkey, cheName, "TEST0000003", "3");
		Callable<Object> identifyTask4 = identifyUfv(waGkey4, qcGkey, cheName, "TEST0000004", "4");
		Callable<Object> identifyTask5 = identifyUfv(waGkey5, qcGkey, cheName, "TEST0000005", "5");

		executeTasks(identifyTask1, identifyTask2, identifyTask3, identifyTask4, identifyTask5);

		assertEcEvent(cheName, "UCID", waGkey1, "TEST0000001", "1", null, true);
		assertEcEvent(cheName, "UCID", waGkey2, "TEST0000002", "2", null, true);
		assertEcEvent(cheName, "UCID", waGkey3, "TEST0000003", "3", null, true);
		assertEcEvent(cheName, "UCID", waGkey4, "TEST0000004", "4", null, true);
		assertEcEvent(cheName, "UCID", waGkey5, "TEST0000005", "5", null, true);
	}

	/**
	 * Creates an UNKNOWN QC_MOVE work assignment for the given CHE in its own session. After the
	 * session closes, it asserts that the QcUnknownCntrMove workflow was launched for that
	 * assignment's key, and returns the key.
	 */
	private Long initiateQcMove(Serializable inQcGkey) {
		Long waGkey = null;
		startHibernateAtYard1111();
		try {
			WorkAssignment wa = WorkAssignment.create(Che.hydrate(inQcGkey), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.QC_MOVE);
			assertNotNull(wa);
			waGkey = wa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}
		assertWorkflowLaunched(handlerInputMap(waGkey), "com.talbero.control.business.bpmn.QcUnknownCntrMove");
		return waGkey;
	}

	/**
	 * Nothing is published when this is called; the returned task publishes the
	 * container-identified event only when an executor runs it.
	 */
	private Callable<Object> identifyUfv(final Long inWaGkey, final Long inCheGkey, final String inCheName, final String inUnitId, final String inUnitRef) {
		return new Callable<Object>() {

			@Override
			public Object call() {
				publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED, qcEventFieldMapForCntrIdentified(inWaGkey, inCheGkey, inUnitRef, inUnitId));

				// A fresh non-null object is returned because executeTasks asserts that every
				// future's result is non-null.
				return new Object();
			}
		};
	}

	/**
	 * This code Executes set of Callable Tasks in parallel
	 */
	private void executeTasks(Callable<Object>... inTasksForConcurrentExecution) {

		List<Callable<Object>> tasks = Arrays.asList(inTasksForConcurrentExecution);
		List<Future<Object>> results = new ArrayList<>();
		ExecutorTestHelper executorTestHelper = null;
		try {
			// One thread per task, so every submitted task can run concurrently.
			executorTestHelper = new ExecutorTestHelper(tasks.size(), "ControlParallelWorkflowSaTestSuite");
			for (Callable<Object> task : tasks) {
				results.add(executorTestHelper.submit(task));
			}

			for (Future<Object> obj : results) {
				// Each future gets up to 30 seconds, so the worst-case wait grows with the number
				// of tasks.
				assertNotNull(obj.get(30, TimeUnit.SECONDS));
			}

		} catch (Exception inException) {
			// Timeouts, interruptions and exceptions thrown by tasks all end up here and are
			// reported as a test failure.
			failOnException("Failed executing the tasks ", inException);
		} finally {
			if (executorTestHelper != null) {
				// Shutdown happens in finally, so the pool's threads are released even when a task
				// fails or times out.
				executorTestHelper.shutdownAndAwaitTermination(30, TimeUnit.SECONDS);
			}
		}
	}
}
