/*
 * Runs combined QC, AGV and ASC simulations from spreadsheet scenarios and checks the move counts
 * they report. Each test builds a fresh SimulationControllerImpl and passes it to
 * SimulationTestUtils along with the solver name and the ASC block list and AGV file from the
 * protected getters. It then checks that the returned report mentions the monitor agent, sums
 * metric values by type from getAllMetrics, and compares the sums with fixed expected counts. The
 * restore tests instead rebuild a run into a controller from a saved state. Every getter and
 * getSolverName is protected and non-final, so a subclass can rerun all scenarios with other data
 * or another solver.
 */
package com.talbero.control.simulation.combined;

import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.agv.SimulationQcMetrics;
import com.talbero.control.simulation.asc.SimulationAscMetrics;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.simulation.SimulationControllerImpl;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * Suppresses duplicate-code warnings for the whole class. The per-test tally loops are near
 * copies, each summing only the metric types its own assertions need.
 */
@SuppressWarnings("Duplicates")
public class CombinedSimulationBaseTestCase extends OptimizationBaseTestCase {



	/**
	 * Passes the test name straight to the base class. There is no shared setup here, so each test
	 * creates and owns its own controller.
	 */
	public CombinedSimulationBaseTestCase(final String inS) {
		super(inS);
	}

	/**
	 * Runs the four-block ASC set from getASCData with the small AGV model and checks six totals.
	 * Load and discharge are summed only from SimulationQcMetrics; yard, transfer and housekeeping
	 * only from SimulationAscMetrics.
	 */
	@SuppressWarnings("Duplicates")
	public void testAGVandASC() {
		LOGGER.debug("testAGVandASC starts");
		// Wall-clock start, used only by the duration log after the finally block.
		Date startTime = new Date();
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			// combinedSimulation performs the whole run on simController, and the metrics read
			// below come from that same instance afterwards, so the two must stay the same object.
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASCData(), getAGVData());
			// A null report would throw NullPointerException here, which the catch below turns
			// into a test failure.
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalLoad = 0;
			int totalDischarge = 0;
			int totalYard = 0;
			int totalTransferIn = 0;
			int totalTransferOut = 0;
			int totalHousekeeping = 0;
			// For example, two QC metrics of type VESSEL_LOAD with values 4 and 2 add up to
			// totalLoad 6, the value the first assertion expects. Metrics of any other type or
			// class are skipped.
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationQcMetrics) {
					if (SimulationMetricType.VESSEL_LOAD.equals(metrics.getType()))
						totalLoad +=metrics.getValue();
					if (SimulationMetricType.VESSEL_DISCHARGE.equals(metrics.getType()))
						totalDischarge +=metrics.getValue();
				}
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.YARD_MOVE.equals(metrics.getType()))
						totalYard +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
					if (SimulationMetricType.HOUSEKEEPING.equals(metrics.getType()))
						totalHousekeeping +=metrics.getValue();
				}
			}
			// These counts are tied to the default data getters. A subclass that overrides
			// getASCData or getAGVData is still held to the same numbers.
			Assert.assertEquals("Total QC vessel load move should be 6 ", 6, totalLoad);
			Assert.assertEquals("Total QC vessel discharge move should be 13 ", 13, totalDischarge);
			Assert.assertEquals("Total ASC transfer in move should be 18 ", 18, totalTransferIn);
			Assert.assertEquals("Total ASC transfer out move should be 11 ", 11, totalTransferOut);
			Assert.assertEquals("Total ASC yard move should be 10 ", 10, totalYard);
			Assert.assertEquals("Total ASC housekeeping move should be 48 ", 48, totalHousekeeping);
		} catch (Exception e) {
			// Only Exception subclasses land here. An AssertionError from the assertEquals calls
			// is an Error, so it leaves the method directly, and finally still logs the report.
			LOGGER.error(e.getMessage(), e);
			// Assert.fail throws AssertionError, so after a caught exception the duration log
			// below the finally block is skipped.
			Assert.fail(e.getMessage());
		} finally {
			// Logs the full controller report whether the run passed, failed or threw, which is
			// the main aid when a count is off.
			LOGGER.debug(simController.reportAll());
		}
		Date endTime = new Date();
		// Integer division truncates, so a 2999 ms run is logged as 2 seconds.
		LOGGER.debug("testAGVandASC ends. Duration " + (endTime.getTime() - startTime.getTime()) / 1000 + " seconds");
	}

	/**
	 * Single-load scenario: one ASC block file and a one-move AGV file, expecting exactly one load
	 * and one transfer-out.
	 */
	public void testSingleLoad() {
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			// Same controller flow as testAGVandASC, but using the single-load getters, so
			// overriding them changes only this test.
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASCSingleLoadData(), getAGVSingleLoadData());
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalLoad = 0;
			int totalTransferOut = 0;
			// Metrics of other types are ignored, so extra metrics produced by the run do not
			// disturb these two totals.
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.VESSEL_LOAD.equals(metrics.getType()))
						totalLoad +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
				}
			}
			// Exact equality with 1 fails both when the move is missing and when it is counted
			// twice.
			Assert.assertEquals("Total ASC transfer out move should be 1 ", 1, totalTransferOut);
			Assert.assertEquals("Total QC load move should be 1 ", 1, totalLoad);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
		}
	}

	/**
	 * Discharge mirror of testSingleLoad, expecting exactly one discharge and one transfer-in from
	 * the single-discharge data.
	 */
	public void testSingleDischarge() {
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASCSingleDischargeData(), getAGVSingleDischargeData());
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalDischarge = 0;
			int totalTransferIn = 0;
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.VESSEL_DISCHARGE.equals(metrics.getType()))
						totalDischarge +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
				}
			}
			// A run that ends without completing the move leaves this total at 0 and fails here.
			Assert.assertEquals("Total QC discharge move should be 1 ", 1, totalDischarge);
			Assert.assertEquals("Total ASC transfer in move should be 1 ", 1, totalTransferIn);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
		}
	}

	/**
	 * Yard scenario spread over two ASC block files, M008 and M009, expecting two yard moves, one
	 * transfer in and one transfer out.
	 */
	public void testSingleYard() {
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASCSingleYardData(), getAGVSingleYardData());
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalYard = 0;
			int totalTransferIn = 0;
			int totalTransferOut = 0;
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.YARD_MOVE.equals(metrics.getType()))
						totalYard +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
				}
			}
			// These three expected counts are the same ones testRestoreSingleYard checks after its
			// restore, so the two tests have to change together.
			Assert.assertEquals("Total ASC yard move should be 2 ", 2, totalYard);
			Assert.assertEquals("Total ASC transfer in move should be 1 ", 1, totalTransferIn);
			Assert.assertEquals("Total ASC transfer out move should be 1 ", 1, totalTransferOut);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
		}
	}

	/**
	 * Runs the single-yard scenario on one controller with an end event and a backup interval set.
	 * It then restores a saved run into a second, fresh controller and checks that the restored
	 * run reports the testSingleYard counts.
	 */
	public void testRestoreSingleYard() {
		ISimulationController simController = new SimulationControllerImpl();
		// A separate controller keeps the checked metrics apart from whatever state the first run
		// leaves in simController.
		ISimulationController simController2 = new SimulationControllerImpl();
		String report = null;
		try {
			// Both the end event and the backup interval are set before the call below, because
			// combinedSimulation performs the run they are meant to affect.
			simController.scheduleEvent(new SimulationEvent(100, SimEventType.SIM_END.name()));
			simController.setBackupInterval(33);
			// The return value of this first run is not kept or checked; only the restored run is
			// asserted.
			SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASCSingleYardData(), getAGVSingleYardData());
			// Restores into simController2 from getFilePath() under the name
			// COMBINED_MULTIPLE_SIMULATION, the same name testRestoreForDebug restores.
			report = SimulationTestUtils.restoreSimulation(simController2, getFilePath(), "COMBINED_MULTIPLE_SIMULATION");
			assertTrue(report.contains("Agent: MonitorAgent"));
			// Metrics are read from simController2; reading simController here would check the
			// first run instead of the restore.
			Collection<ISimulationMetrics> simulationMetrics = simController2.getAllMetrics();
			int totalYard = 0;
			int totalTransferIn = 0;
			int totalTransferOut = 0;
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.YARD_MOVE.equals(metrics.getType()))
						totalYard +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
				}
			}
			Assert.assertEquals("Total ASC yard move should be 2 ", 2, totalYard);
			Assert.assertEquals("Total ASC transfer in move should be 1 ", 1, totalTransferIn);
			Assert.assertEquals("Total ASC transfer out move should be 1 ", 1, totalTransferOut);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			// Only the restored controller's report is logged; the first controller's report is
			// never printed.
			LOGGER.debug(simController2.reportAll());
		}
	}

	/**
	 * Restores a saved combined simulation for debugging.
	 */
	public void testRestoreForDebug() {
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			// Checks only the report text and no move counts, so it passes whenever the restore
			// returns a report naming the monitor agent.
			report = SimulationTestUtils.restoreSimulation(simController, getFilePath(), "COMBINED_MULTIPLE_SIMULATION");
			assertTrue(report.contains("Agent: MonitorAgent"));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
		}
	}

	/**
	 * Larger run on four ASC blocks with the alpha AGV model, expecting 100 each of discharge,
	 * load, transfer in and transfer out.
	 */
	public void testAlphaSimulation() {
		Date startTime = new Date();
		// Start time goes into the log line itself, next to the end time logged in finally.
		LOGGER.debug("testAlphaSimulation starts" + startTime);
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASC4Blocks(), getAGVAlphaData());
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalLoad = 0;
			int totalDischarge = 0;
			int totalTransferIn = 0;
			int totalTransferOut = 0;
			// Transfers come from ASC metrics and load and discharge from QC metrics. Each branch
			// only adds to its own sums, so the order of the two class checks does not matter.
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
				}
				if (metrics instanceof SimulationQcMetrics) {
					if (SimulationMetricType.VESSEL_LOAD.equals(metrics.getType()))
						totalLoad +=metrics.getValue();
					if (SimulationMetricType.VESSEL_DISCHARGE.equals(metrics.getType()))
						totalDischarge +=metrics.getValue();
				}
			}
			// All four totals must hit 100; the first mismatch fails with the message naming that
			// total, and later assertions are not reached.
			Assert.assertEquals("Total QC vessel discharge moves ", 100, totalDischarge);
			Assert.assertEquals("Total QC vessel load moves ", 100, totalLoad);
			Assert.assertEquals("Total ASC transfer in moves ", 100, totalTransferIn);
			Assert.assertEquals("Total ASC transfer out moves ", 100, totalTransferOut);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
			// Unlike testAGVandASC, the end time and duration are logged inside finally, so they
			// appear even when an assertion fails.
			Date endTime = new Date();
			LOGGER.debug("testAlphaSimulation ends. " + endTime + " Duration " + (endTime.getTime() - startTime.getTime()) / 1000 + " seconds");
		}
	}

	/**
	 * Same four checks and the same expected 100s as testAlphaSimulation, but on the eight blocks
	 * from getASC8Blocks with the four-QC alpha AGV model.
	 */
	public void testAlphaSimulation4QC() {
		Date startTime = new Date();
		LOGGER.debug("testAlphaSimulation4QC starts" + startTime);
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASC8Blocks(), getAGVAlpha4QCData());
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalLoad = 0;
			int totalDischarge = 0;
			int totalTransferIn = 0;
			int totalTransferOut = 0;
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
				}
				if (metrics instanceof SimulationQcMetrics) {
					if (SimulationMetricType.VESSEL_LOAD.equals(metrics.getType()))
						totalLoad +=metrics.getValue();
					if (SimulationMetricType.VESSEL_DISCHARGE.equals(metrics.getType()))
						totalDischarge +=metrics.getValue();
				}
			}
			Assert.assertEquals("Total QC vessel discharge moves ", 100, totalDischarge);
			Assert.assertEquals("Total QC vessel load moves ", 100, totalLoad);
			Assert.assertEquals("Total ASC transfer in moves ", 100, totalTransferIn);
			Assert.assertEquals("Total ASC transfer out moves ", 100, totalTransferOut);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
			Date endTime = new Date();
			LOGGER.debug("testAlphaSimulation4QC ends. " + endTime + " Duration " + (endTime.getTime() - startTime.getTime()) / 1000 + " seconds");
		}
	}

	/**
	 * Four ASC blocks with the 30-discharge AGV bottleneck model; only the discharge and
	 * transfer-in sums are asserted, each at 30.
	 */
	public void testAlphaSimulationAGVBottlenetDischarge() {
		Date startTime = new Date();
		LOGGER.debug("testAlphaSimulationAGVBottlenetDischarge starts" + startTime);
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASC4Blocks(), getAGVBottlenetDischargeData());
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalLoad = 0;
			int totalDischarge = 0;
			int totalTransferIn = 0;
			int totalTransferOut = 0;
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
				}
				if (metrics instanceof SimulationQcMetrics) {
					if (SimulationMetricType.VESSEL_LOAD.equals(metrics.getType()))
						totalLoad +=metrics.getValue();
					if (SimulationMetricType.VESSEL_DISCHARGE.equals(metrics.getType()))
						totalDischarge +=metrics.getValue();
				}
			}
			// These two checks pair the QC side with the ASC side, both expecting 30.
			Assert.assertEquals("Total QC vessel discharge moves ", 30, totalDischarge);
			Assert.assertEquals("Total ASC transfer in moves ", 30, totalTransferIn);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
			Date endTime = new Date();
			LOGGER.debug("testAlphaSimulationAGVBottlenetDischarge ends. " + endTime + " Duration " + (endTime.getTime() - startTime.getTime()) / 1000 + " seconds");
		}
	}

	/**
	 * Load counterpart of the AGV bottleneck discharge test: 30-load model on four blocks,
	 * asserting 30 QC loads and 30 ASC transfers out.
	 */
	public void testAlphaSimulationAGVBottlenetLoad() {
		Date startTime = new Date();
		LOGGER.debug("testAlphaSimulationAGVBottlenetLoad starts" + startTime);
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASC4Blocks(), getAGVBottlenetLoadData());
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalLoad = 0;
			int totalDischarge = 0;
			int totalTransferIn = 0;
			int totalTransferOut = 0;
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
				}
				if (metrics instanceof SimulationQcMetrics) {
					if (SimulationMetricType.VESSEL_LOAD.equals(metrics.getType()))
						totalLoad +=metrics.getValue();
					if (SimulationMetricType.VESSEL_DISCHARGE.equals(metrics.getType()))
						totalDischarge +=metrics.getValue();
				}
			}
			// Only load and transfer-out are asserted here; the discharge and transfer-in sums
			// play no part in the result.
			Assert.assertEquals("Total QC vessel load moves ", 30, totalLoad);
			Assert.assertEquals("Total ASC transfer out moves ", 30, totalTransferOut);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
			Date endTime = new Date();
			LOGGER.debug("testAlphaSimulationAGVBottlenetLoad ends. " + endTime + " Duration " + (endTime.getTime() - startTime.getTime()) / 1000 + " seconds");
		}
	}

	/**
	 * Single ASC block from getASCBlock with the 30-discharge single-ASC bottleneck model,
	 * asserting the same 30 discharges and 30 transfers in as the AGV bottleneck case.
	 */
	public void testAlphaSimulationASCBottlenetDischarge() {
		Date startTime = new Date();
		LOGGER.debug("testAlphaSimulationASCBottlenetDischarge starts" + startTime);
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASCBlock(), getASCBottlenetDischargeData());
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalLoad = 0;
			int totalDischarge = 0;
			int totalTransferIn = 0;
			int totalTransferOut = 0;
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
				}
				if (metrics instanceof SimulationQcMetrics) {
					if (SimulationMetricType.VESSEL_LOAD.equals(metrics.getType()))
						totalLoad +=metrics.getValue();
					if (SimulationMetricType.VESSEL_DISCHARGE.equals(metrics.getType()))
						totalDischarge +=metrics.getValue();
				}
			}
			Assert.assertEquals("Total QC vessel discharge moves ", 30, totalDischarge);
			Assert.assertEquals("Total ASC transfer in moves ", 30, totalTransferIn);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
			Date endTime = new Date();
			LOGGER.debug("testAlphaSimulationASCBottlenetDischarge ends. " + endTime + " Duration " + (endTime.getTime() - startTime.getTime()) / 1000 + " seconds");
		}
	}

	/**
	 * Load counterpart on the single ASC block: 30-load single-ASC bottleneck model, asserting 30
	 * QC loads and 30 transfers out.
	 */
	public void testAlphaSimulationASCBottlenetLoad() {
		Date startTime = new Date();
		LOGGER.debug("testAlphaSimulationASCBottlenetLoad starts" + startTime);
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			report = SimulationTestUtils.combinedSimulation(simController, getSolverName(), getASCBlock(), getASCBottlenetLoadData());
			assertTrue(report.contains("Agent: MonitorAgent"));
			Collection<ISimulationMetrics> simulationMetrics = simController.getAllMetrics();
			int totalLoad = 0;
			int totalDischarge = 0;
			int totalTransferIn = 0;
			int totalTransferOut = 0;
			for (ISimulationMetrics metrics : simulationMetrics) {
				if (metrics instanceof SimulationAscMetrics) {
					if (SimulationMetricType.TRANSFER_IN.equals(metrics.getType()))
						totalTransferIn +=metrics.getValue();
					if (SimulationMetricType.TRANSFER_OUT.equals(metrics.getType()))
						totalTransferOut +=metrics.getValue();
				}
				if (metrics instanceof SimulationQcMetrics) {
					if (SimulationMetricType.VESSEL_LOAD.equals(metrics.getType()))
						totalLoad +=metrics.getValue();
					if (SimulationMetricType.VESSEL_DISCHARGE.equals(metrics.getType()))
						totalDischarge +=metrics.getValue();
				}
			}
			Assert.assertEquals("Total QC vessel load moves ", 30, totalLoad);
			Assert.assertEquals("Total ASC transfer out moves ", 30, totalTransferOut);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Assert.fail(e.getMessage());
		} finally {
			LOGGER.debug(simController.reportAll());
			Date endTime = new Date();
			LOGGER.debug("testAlphaSimulationASCBottlenetLoad ends. " + endTime + " Duration " + (endTime.getTime() - startTime.getTime()) / 1000 + " seconds");
		}
	}

	//not picked up as a test; runs the AGV simulation inside a hibernate session
	public void tstAGVDbSimulation(){
		ISimulationController simController = new SimulationControllerImpl();
		String report = null;
		try {
			// endHibernateSession in the finally block runs even when this start call or the
			// simulation throws.
			getExtensionManager().startHibernateSession();
			// Runs only the AGV simulation, with no ASC block files, passing 3 as the last
			// argument.
			report = SimulationTestUtils.agvSimulation(simController, getSolverName(), 3);
		} catch (BizViolation | InterruptedException e) {
			// Only BizViolation and InterruptedException are caught; any other exception leaves
			// the method after the finally block runs.
			LOGGER.error(e.getMessage(), e);
			fail(e.getMessage());
		} finally {
			// report is still null if agvSimulation did not return, so null may be what gets
			// logged.
			LOGGER.debug(report);
			getExtensionManager().endHibernateSession();
		}
	}

	/**
	 * Each block getter builds a new ArrayList on every call, so a caller may add or remove
	 * entries without affecting later calls.
	 */
	protected List<String> getASCBlock(){
		List<String> files = new ArrayList<>();
		files.add("testdata/ascdata/id/simulation/M014 simulation model.xlsx");
		return files;
	}

	/**
	 * Blocks M014 to M017; getASCBlock returns the first of these alone.
	 */
	protected List<String> getASC4Blocks(){
		List<String> files = new ArrayList<>();
		files.add("testdata/ascdata/id/simulation/M014 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M015 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M016 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M017 simulation model.xlsx");
		return files;
	}

	/**
	 * Concatenates the paths of getASCData (M008 to M011) and getASC4Blocks (M014 to M017), in
	 * that order.
	 */
	protected List<String> getASC8Blocks(){
		List<String> files = new ArrayList<>();
		files.add("testdata/ascdata/id/simulation/M008 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M009 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M010 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M011 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M014 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M015 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M016 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M017 simulation model.xlsx");
		return files;
	}


	/**
	 * AGV models are single paths, while the ASC side takes a list of block files.
	 */
	protected String getAGVAlphaData(){
		return  "testdata/simulation/3C AGV simulation model - alpha - master 100D + 100L case.xlsx";
	}

	protected String getAGVAlpha4QCData(){
		return  "testdata/simulation/3C AGV simulation model - alpha - 100D + 100L 4 QC 8 ASC.xlsx";
	}

	protected String getAGVBottlenetDischargeData(){
		return  "testdata/simulation/3C AGV simulation model - 30 discharges - AGV bottleneck.xlsx";
	}

	protected String getAGVBottlenetLoadData(){
		return  "testdata/simulation/3C AGV simulation model - 30 loads - AGV bottleneck.xlsx";
	}

	protected String getASCBottlenetDischargeData(){
		return  "testdata/simulation/3C AGV simulation model - 30 discharges - single bottleneck ASC.xlsx";
	}

	protected String getASCBottlenetLoadData(){
		return  "testdata/simulation/3C AGV simulation model - 30 loads - single bottleneck ASC.xlsx";
	}

	/**
	 * Solver used by every test in this class; overriding it reruns the whole suite against
	 * another solver.
	 */
	protected String getSolverName() {
		return SimulationTestUtils.SCHEDULER_LIGHT_SOLVER;
	}

	/**
	 * Default four-block ASC set used by testAGVandASC; getASC8Blocks repeats these four paths
	 * first.
	 */
	protected List<String> getASCData() {
		List<String> files = new ArrayList<>();
		files.add("testdata/ascdata/id/simulation/M008 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M009 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M010 simulation model.xlsx");
		files.add("testdata/ascdata/id/simulation/M011 simulation model.xlsx");
		return files;
	}


	protected String getAGVData() {
		return "testdata/ascdata/id/simulation/3C AGV simulation model - small.xlsx";
	}

	/**
	 * Single-move getters pair one ASC list with one AGV file per scenario; only the yard scenario
	 * lists two blocks.
	 */
	protected List<String> getASCSingleLoadData() {
		List<String> files = new ArrayList<>();
		files.add("testdata/ascdata/id/simulation/single move scenarios/M008 simulation model single load.xlsx");
		return files;
	}

	protected String getAGVSingleLoadData() {
		return "testdata/ascdata/id/simulation/single move scenarios/agv sim data single load.xlsx";
	}


	protected List<String> getASCSingleDischargeData() {
		List<String> files = new ArrayList<>();
		files.add("testdata/ascdata/id/simulation/single move scenarios/M008 simulation model single discharge.xlsx");
	    return files;
	}

	protected String getAGVSingleDischargeData() {
		return "testdata/ascdata/id/simulation/single move scenarios/agv sim data single discharge.xlsx";
	}

	protected List<String> getASCSingleYardData() {
		List<String> files = new ArrayList<>();
		files.add("testdata/ascdata/id/simulation/single move scenarios/M008 simulation model single yard.xlsx");
		files.add("testdata/ascdata/id/simulation/single move scenarios/M009 simulation model single yard.xlsx");
		return files;
	}

	protected String getAGVSingleYardData() {
		return "testdata/ascdata/id/simulation/single move scenarios/agv sim data single yard.xlsx";
	}

	/**
	 * Passed by both restore tests as the location argument of restoreSimulation; being protected,
	 * a subclass can point it elsewhere.
	 */
	protected String getFilePath(){
		return "";
	}



	/**
	 * Static, so it is initialised when the class loads and is ready before any test method logs,
	 * even though it is declared last.
	 */
	private static final Logger LOGGER = Logger.getLogger(CombinedSimulationBaseTestCase.class);

}
