/*
 * Each test loads a spreadsheet named after itself, writes it to the database to get a block key,
 * and then either runs the carmg scheduler or reads the carmg model. Three-crane cases require the
 * workers in A, B, C order, both as the scheduler returns them and after a shuffle and re-sort.
 * Failure cases expect set messages for bad che ranges, extra che zones and nested che zones. The
 * multiple-zone case saves an extra CheZone in its own Hibernate session before the read.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.carmg.CarmgCheFinderComponent;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.xpscache.util.XpsPkeyGenerator;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class CarmgCheFinderSaTestSuite extends BaseAscDataTestCase {

	public CarmgCheFinderSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * The three-crane tests differ only in the spreadsheet that getPath picks from the test name.
	 */
	public void testThreeCranesConfiguredRowLow() throws Exception {
		String path = getPath();
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(path);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		runSchedulerThreeCranes(blockGkey);
	}

	public void testThreeCranesConfiguredRowHigh() throws Exception {
		String path = getPath();
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(path);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		runSchedulerThreeCranes(blockGkey);
	}

	public void testThreeCranesConfiguredHighLowMix() throws Exception {
		String path = getPath();
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(path);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		runSchedulerThreeCranes(blockGkey);
	}


	// with odd-numbered bays, low is the higher ordinal numbers (where the closer rail is)
	// low/high for odd/even bay numbers are configured b the terminal
	// XPS/XVM expects odd-numbered bays to have high/low cranes 6 rows south/north of the ctr out-rig
	public void testThreeCranesConfiguredHighLowMix2() throws Exception {
		String path = getPath();
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(path);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		runSchedulerThreeCranes(blockGkey);
	}

	public void testThreeCranesImproperCheRanges() throws Exception {
		String path = getPath();
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(path);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// Reading the model alone must reject these che ranges, so the scheduler is never run.
		try {
			readCarmgModelFromDatabase(blockGkey);
			fail("exception should be thrown");
		} catch (AssertionError e) {
			// The message must start with the orientation text.
			assertTrue(e.getMessage().startsWith("cannot determine orientation"));
		}
	}

	public void testMultipleCheZonesMainStowageBlock() throws Exception {
		String path = getPath();
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(path);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The session opens as the ASC user before the zone is built, and endHibernate runs in
		// finally so it closes even if the save throws.
		startHibernateWithAscUser();
		try {
			Yard yard = ContextHelper.getThreadYard();
			Che che = Che.findCheByShortName("C03XYA", ContextHelper.getThreadYard());
			CheZone zone = new CheZone();
			zone.setChezoneCheId(che.getCheId());
			// The zone covers block M3XY, rows 4 to 10 and columns 1 to 3, for crane C03XYA.
			zone.setChezoneSelBlock("M3XY");
			zone.setChezoneOrdFirstRow(4L);
			zone.setChezoneOrdLastRow(10L);
			zone.setChezoneOrdFirstColumn(1L);
			zone.setChezoneOrdLastColumn(3L);
			zone.setChezoneYard(yard);
			zone.setChezonePkey(XpsPkeyGenerator.generate(39, "CheZone", ArgoField.CHEZONE_PKEY, ArgoField.CHEZONE_YARD, yard.getYrdGkey()));
			HibernateApi.getInstance().save(zone);
		} finally {
			endHibernate();
		}

		// The read runs only after the session above has ended, so the saved zone is in place when
		// the model is loaded.
		try {
			readCarmgModelFromDatabase(blockGkey);

			fail("exception should be thrown");
		} catch (Throwable t) {
			assertTrue("throwable was expected, but should contain messgae \"requires exactly one che zone in main stowage block\", found: " + t,
			        t.getMessage().startsWith("requires exactly one che zone in main stowage block"));
		}
	}

	// in this test case, three cranes are configured to be as far apart as possible
	// given a PTL estimates with three moves, each of which requires traversing Y2, it is expected
	// that each crane will only do one move
	public void testThreeCranesNoCheZoneOverlap() throws Exception {
		String path = getPath();
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(path);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscSchedulerTestResults results = runSchedulerThreeCranes(blockGkey);
		// Three transfer-out moves across three workers, with exactly one each, shows that no
		// crane took a second move.
		assertAscMoveCountInDatabase(3, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
		for (IAscWorker w: results.getResultsModel().getWorkers()) {
			assertEquals("worker should have one move " + w, 1, w.getAssignedMoves().size());
		}
	}

	public void testNestedCheZones() throws Exception {
		String path = getPath();
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(path);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The scheduler returns results even when the solve fails, so the failure and its messages
		// are read from the solve status event.
		AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
		ISolveStatusEvent event = results.getSolveStatusEvent();
		assertTrue("event should indiciate failure", event.isFailure());
		String expectedMessage = "che ranges for two different workers cannot be contained inside one another";
		// The message list is turned into one string, and the text is found anywhere in it.
		assertTrue("error should contain " + expectedMessage, event.getMessages().toString().contains(expectedMessage));
	}

	/**
	 * Requires a successful solve with workers in A, B, C order. It then shuffles a copy and sorts
	 * it with CarmgCheFinderComponent as the comparator, and the A, B, C order must come back, so
	 * the comparator alone sets the order. It returns the results so callers can check further.
	 */
	private AscSchedulerTestResults runSchedulerThreeCranes(Serializable inBlockGkey) throws Exception {
		AscSchedulerTestResults results = runCarmgScheduler(inBlockGkey);
		results.assertSuccess();
		assertThreeCranesInOrder(results.getOriginalModel().getWorkers());
		// Shuffling a copy leaves the model's own worker collection untouched.
		List<IAscWorker> workers = Lists.newArrayList(results.getOriginalModel().getWorkers());
		Collections.shuffle(workers);
		Collections.sort(workers, new CarmgCheFinderComponent());
		assertThreeCranesInOrder(workers);
		return results;
	}

	private void assertThreeCranesInOrder(Iterable<IAscWorker> inWorkers) {
		// There must be exactly three workers, with name keys ending in A, B and C at positions 0,
		// 1 and 2, for example C03XYA first.
		assertEquals("unexpected number of workers", 3, Iterables.size(inWorkers));
		assertTrue("crane A should be first", Iterables.get(inWorkers, 0).getNameKey().endsWith("A"));
		assertTrue("crane B should be second", Iterables.get(inWorkers, 1).getNameKey().endsWith("B"));
		assertTrue("crane C should be third", Iterables.get(inWorkers, 2).getNameKey().endsWith("C"));
	}

	protected String getPath() {
		// The path is built from the running test's name. For example, testNestedCheZones maps to
		// testdata/ascdata/carmg/singleTestCases/CarmgCheFinderSaTestSuite.testNestedCheZones.xlsx.
		return getPath(getName());
	}

	protected String getPath(String inFile) {
		return "testdata/ascdata/carmg/singleTestCases/CarmgCheFinderSaTestSuite." + inFile + ".xlsx";
	}
}
