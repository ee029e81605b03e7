/*
 * Tests that an ASC yard layout loaded from a spreadsheet survives being written to the database
 * and read back as a model. Each test checks which transfer zones exist, their stored block type,
 * the worker count and ranges, and the bay, cell and zone of each worker's home waypoint. Most
 * tests go through writeModelAndReadBack, which can first clear the last known position of the
 * block's CHEs. Some tests change the stored layout between writing and reading, by deleting
 * stacks or rewriting a zone association. They do this inside a
 * startHibernateWithAscUser/endHibernate pair and read the model back only after that session
 * ends.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Defines a set of tests to validate the StackBlock layout read from the database.
 */
public class AscTransferZoneLayoutSaTestSuite extends BaseAscDataTestCase {

	/**
	 * Compass names for the association values: west is the low row end, east the high row end,
	 * north the high column end and south the low column end. MAIN maps to NONE, the association
	 * the tests use to look up the main stowage block through getBlockByTzAssociation.
	 */
	private static final TZBlockAssociationEnum WEST  = TZBlockAssociationEnum.ROWLOW;
	private static final TZBlockAssociationEnum EAST  = TZBlockAssociationEnum.ROWHIGH;
	private static final TZBlockAssociationEnum NORTH = TZBlockAssociationEnum.COLHIGH;
	private static final TZBlockAssociationEnum SOUTH = TZBlockAssociationEnum.COLLOW;
	private static final TZBlockAssociationEnum MAIN  = TZBlockAssociationEnum.NONE;

	public AscTransferZoneLayoutSaTestSuite(String inS){
		super(inS);
	}

	/**
	 * Besides the zone sides, checks that both north and south zone blocks are stored with the
	 * TRANSFER_ZONE_TRANSTAINER block type.
	 */
	public void testTranstainerTzOneColumnEachSide() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.testTranstainerTzOneColumnEachSide.xlsx";
		// Passing true clears the CHEs' last known positions before the snapshot is read.
		IAscModel model = writeModelAndReadBack(filepath, true);

		assertTransferZones(model, NORTH, SOUTH);
		assertTransferZoneTypes(model, YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER, NORTH, SOUTH);
	}

	public void testTranstainerTzTwoColumnaEachSide() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.testTranstainerTzTwoColumnaEachSide.xlsx";
		IAscModel model = writeModelAndReadBack(filepath, true);

		assertTransferZones(model, NORTH, SOUTH);
		assertTransferZoneTypes(model, YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER, NORTH, SOUTH);
	}

	public void testTwoCranesWestAndNorth() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesWestAndNorth.xlsx";
		IAscModel model = writeModelAndReadBack(filepath, true);

		assertTransferZones(model, WEST, NORTH);
		assertTwoWorkers(model);
		// The four-argument overload takes the expected cell from the first cell index of the
		// named zone's block, so only the bay is given here: bay 1 on the west side and bay 15 on
		// the north side.
		assertHomeWaypoint(model, "C05XYW", WEST, 1);
		assertHomeWaypoint(model, "C05XYN", NORTH, 15);
	}

	public void testTwoCranesNorthAndSouth() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesNorthAndSouth.xlsx";
		// Passing false skips clearing the last known positions, so the CHEs keep whatever
		// positions were written.
		IAscModel model = writeModelAndReadBack(filepath, false);

		assertTransferZones(model, SOUTH, NORTH);
		assertTwoWorkers(model);
		assertHomeWaypoint(model, "C05XYS", SOUTH, 1);
		assertHomeWaypoint(model, "C05XYN", NORTH, 15);
	}

	public void testTwoCranesNorthAndSouth2() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesNorthAndSouth2.xlsx";
		IAscModel model = writeModelAndReadBack(filepath, false);

		assertTransferZones(model, SOUTH, NORTH);
		assertTwoWorkers(model);
		// A south zone exists, but both workers are expected to home on the north side, at bays 1
		// and 15.
		assertHomeWaypoint(model, "C05XY1", NORTH, 1);
		assertHomeWaypoint(model, "C05XY2", NORTH, 15);
	}

	public void testTwoCranesNorth() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesNorth.xlsx";
		IAscModel model = writeModelAndReadBack(filepath, false);

		assertTransferZones(model, NORTH);
		assertTwoWorkers(model);
		assertHomeWaypoint(model, "C05XY1", NORTH, 1);
		assertHomeWaypoint(model, "C05XY2", NORTH, 15);
	}

	public void testTwoCranesEastAndSouth() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesEastAndSouth.xlsx";
		IAscModel model = writeModelAndReadBack(filepath, true);

		assertTransferZones(model, EAST, SOUTH);
		assertTwoWorkers(model);
		assertHomeWaypoint(model, "C05XY1", SOUTH, 1);
		assertHomeWaypoint(model, "C05XY2", EAST, 1);
	}

	public void testTwoCranesEastAndSouth2() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesEastAndSouth2.xlsx";
		IAscModel model = writeModelAndReadBack(filepath, true);

		assertTransferZones(model, EAST, SOUTH);
		assertTwoWorkers(model);
		assertHomeWaypoint(model, "C05XY1", SOUTH, 1);
		assertHomeWaypoint(model, "C05XY2", EAST, 1);

		// Beyond the home waypoints, the second crane must end up with exactly three ranges.
		assertEquals("unexpected number of che ranges", 3, model.getWorkers().findByNameKey("C05XY2").getRanges().size());
	}

	public void testTwoCranesEastAndWest() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesEastAndWest.xlsx";
		IAscModel model = writeModelAndReadBack(filepath, true);

		assertTransferZones(model, EAST, WEST);
		assertTwoWorkers(model);
		assertHomeWaypoint(model, "C05XY1", WEST, 1);
		assertHomeWaypoint(model, "C05XY2", EAST, 1);
	}

	public void testTwoCranesEastAndWestMisconfigured() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesEastAndWestMisconfigured.xlsx";
		// The misconfigured sheet must still yield both side zones, the same homes as the
		// well-formed east/west case and three ranges per worker.
		IAscModel model = writeModelAndReadBack(filepath, false);

		assertTransferZones(model, EAST, WEST);
		assertTwoWorkers(model);
		assertHomeWaypoint(model, "C05XY1", WEST, 1);
		assertHomeWaypoint(model, "C05XY2", EAST, 1);

		assertEquals("unexpected number of che ranges", 3, model.getWorkers().findByNameKey("C05XY1").getRanges().size());
		assertEquals("unexpected number of che ranges", 3, model.getWorkers().findByNameKey("C05XY2").getRanges().size());
	}

	public void testTwoCranesEastOnlyMisconfigured() throws Exception{
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesEastOnlyMisconfigured.xlsx";
		IAscModel model = writeModelAndReadBack(filepath, false);

		assertTransferZones(model, EAST);
		assertTwoWorkers(model);
		// Only an east zone is present, so C05XY1 is expected to home in the main block (MAIN) at
		// bay 1, and each worker is expected to have two ranges instead of three.
		assertHomeWaypoint(model, "C05XY1", MAIN, 1);
		assertHomeWaypoint(model, "C05XY2", EAST, 1);

		assertEquals("unexpected number of che ranges", 2, model.getWorkers().findByNameKey("C05XY1").getRanges().size());
		assertEquals("unexpected number of che ranges", 2, model.getWorkers().findByNameKey("C05XY2").getRanges().size());
	}

	/**
	 * Deletes one stack from each side zone, the east one at its last bay and the west one at its
	 * first bay, both at the first cell. It then re-reads the layout and expects the home
	 * waypoints at cell 2: west bay 1 and east bay 2.
	 */
	public void testTransferZoneMissingStacks() throws Exception {
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.transferZoneMissingStacks.xlsx";

		IAscModel model = writeModelAndReadBack(filepath, true);
		assertTransferZones(model, EAST, WEST);

		startHibernateWithAscUser();
		Serializable mainStowageBlockGkey;
		try {
			// The main block's gkey is captured inside the session so it can be used for the read
			// after endHibernate.
			mainStowageBlockGkey = AscTestUtils.findBlockByName(model.getBlockName()).getAbnGkey();

			IAscBlockRange range = model.getASCLayout().getBlockByTzAssociation(EAST);
			String blockName = range.getBlockName();
			StackBlock stackBlock = AscTestUtils.findBlockByName(blockName);
			// The east stack is taken at the range's last bay index, while the west stack is taken
			// at its first bay index.
			YardStack eastYardStack = AscSchedulerUtils.findYardStack(stackBlock, range.getLastBayIndex(), range.getFirstCellIndex());

			// Move-kind and stack-status rows are purged and flushed before
			// deleteBinAndOwnedObjects, so they are gone from the database by the time the bin is
			// deleted.
			YardTestUtils.purgeMoveKindAllowed(eastYardStack);
			YardTestUtils.purgeStackStatusEntities(eastYardStack.getAbnGkey());
			HibernateApi.getInstance().flush();
			AbstractBin.deleteBinAndOwnedObjects(eastYardStack.getAbnGkey(), true);

			range = model.getASCLayout().getBlockByTzAssociation(WEST);
			blockName = range.getBlockName();
			stackBlock = AscTestUtils.findBlockByName(blockName);
			YardStack westYardStack = AscSchedulerUtils.findYardStack(stackBlock, range.getFirstBayIndex(), range.getFirstCellIndex());

			YardTestUtils.purgeMoveKindAllowed(westYardStack);
			YardTestUtils.purgeStackStatusEntities(westYardStack.getAbnGkey());
			HibernateApi.getInstance().flush();
			AbstractBin.deleteBinAndOwnedObjects(westYardStack.getAbnGkey(), true);

			// Errors gathered by the message collector during the deletes are turned into a
			// business violation and thrown. The finally block still ends the session, and the
			// test stops before reading back a partly changed layout.
			MessageCollector mc = MessageCollectorUtils.getMessageCollector();
			if (mc.hasError()) {
				throw CarinaUtils.convertToBizViolation(mc);
			}

		} finally {
			endHibernate();
		}

		// Reading back happens in a separate step after the modifying session has ended.
		IAscProblemSnapshot snapshot = readAscidSnapshotFromDatabase(mainStowageBlockGkey);
		IAscModel modifiedModel = snapshot.getModel();
		assertHomeWaypoint(modifiedModel, "C05XY1", WEST, 1, 2);
		assertHomeWaypoint(modifiedModel, "C05XY2", EAST, 2, 2);
	}

	/**
	 * Writes the east/west layout without reading it back, sets the location of one of its two
	 * stored zone associations to NONE, and expects the next read to fail with a message about a
	 * valid TZBlockAssociation.
	 */
	public void testInvalidTzAssociation() throws Exception{

		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesEastAndWest.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		startHibernateWithAscUser();
		try {
			// Filters associations to those owned by the test yard model whose stowage bin is the
			// block just written.
			DomainQuery dq = QueryUtils.createDomainQuery("TransferZoneAssociation")
									   .addDqPredicate(PredicateFactory.eq(YardField.TZA_OWNING_YARD_MODEL, AscTestUtils.getYardBinModel().getAbnGkey()))
									   .addDqPredicate(PredicateFactory.eq(YardField.TZA_STOWAGE_BIN, blockGkey));

			List<TransferZoneAssociation> tzAssociations = _hibernateApi.findEntitiesByDomainQuery(dq);
			// The east/west sheet has exactly two side zones, so two associations are expected.
			// Anything else means the query or the written data differs from this test's
			// assumptions.
			assertEquals("unexpected number of tz associations", 2, tzAssociations.size());

			FieldChanges fc = new FieldChanges();
			fc.setFieldChange(YardField.TZA_LOCATION, TZBlockAssociationEnum.NONE);

			// Only the first association returned is changed, which is enough to make one zone
			// invalid.
			tzAssociations.get(0).applyFieldChanges(fc);
		} finally {
			endHibernate();
		}

		try{
			readAscidModelFromDatabase(blockGkey);
		}catch (Throwable e){
			// Any Throwable is accepted as long as its message contains the expected text. The
			// return skips the fail call, which is reached only when the read completes without
			// throwing.
			assertTrue(e.getMessage().contains("transfer zone requires a valid TZBlockAssociation"));
			return;
		}

		fail("should have thrown exception");
	}

	/**
	 * Deletes the stack at the first bay and first cell of the main block in the east-only layout.
	 * It then expects C05XY1 to home in the main block at bay 1, cell 2.
	 */
	public void testStowageBlockMissingStacks() throws Exception {
		final String filepath = "testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesEastOnlyMisconfigured.xlsx";

		IAscModel model = writeModelAndReadBack(filepath, false);

		startHibernateWithAscUser();
		Serializable mainStowageBlockGkey;
		try {
			mainStowageBlockGkey = AscTestUtils.findBlockByName(model.getBlockName()).getAbnGkey();

			IAscBlockRange range = model.getASCLayout().getBlockByTzAssociation(MAIN);
			String blockName = range.getBlockName();
			StackBlock stackBlock = AscTestUtils.findBlockByName(blockName);
			// The variable name is reused from the transfer zone test, but here the stack comes
			// from the MAIN block range.
			YardStack eastYardStack = AscSchedulerUtils.findYardStack(stackBlock, range.getFirstBayIndex(), range.getFirstCellIndex());

			YardTestUtils.purgeMoveKindAllowed(eastYardStack);
			YardTestUtils.purgeStackStatusEntities(eastYardStack.getAbnGkey());
			HibernateApi.getInstance().flush();
			AbstractBin.deleteBinAndOwnedObjects(eastYardStack.getAbnGkey(), true);

			MessageCollector mc = MessageCollectorUtils.getMessageCollector();
			if (mc.hasError()) {
				throw CarinaUtils.convertToBizViolation(mc);
			}

		} finally {
			endHibernate();
		}

		IAscProblemSnapshot snapshot = readAscidSnapshotFromDatabase(mainStowageBlockGkey);
		IAscModel modifiedModel = snapshot.getModel();
		assertHomeWaypoint(modifiedModel, "C05XY1", MAIN, 1, 2);
	}

	/**
	 * For each of three two-crane sheets, drops one worker, writes and reads back, and expects
	 * exactly one worker. This is done twice: once in the sheet's worker order and once with the
	 * workers reversed.
	 */
	public void testOneCrane() throws Exception {
		List<String> files = Arrays.asList(
				"testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesWestAndNorth.xlsx",
				"testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesEastAndSouth.xlsx",
				"testdata/ascdata/id/singleTestCases/AscTransferZoneLayoutSaTestSuite.twoCranesEastAndWest.xlsx");

		for(String filepath: files){
			// Test blocks are purged before every write, so each pass reads back only the block it
			// just wrote.
			purgeTestBlocks();
			IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
			IAscWorker firstWorker = excelModel.getWorkers().iterator().next();
			AscSnapshotTestUtils.removeWorker(firstWorker, excelModel);
			Serializable blockGkey = writeModelToDatabase(excelModel);
			IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
			assertTrue("unexpected number of workers", dbModel.getWorkers().size() == 1);

			purgeTestBlocks();
			IAscModel reversedExcelModel = AscTestUtils.readImminentDispatchModel(filepath);
			// The worker to remove is captured before reverseWorkers runs, so it is the one that
			// was first in the sheet's original order.
			IAscWorker reversedFirstWorker = reversedExcelModel.getWorkers().iterator().next();
			AscSnapshotTestUtils.reverseWorkers(reversedExcelModel);
			AscSnapshotTestUtils.removeWorker(reversedFirstWorker, reversedExcelModel);
			Serializable reversedBlockGkey = writeModelToDatabase(reversedExcelModel);
			IAscModel reversedDbModel = readAscidModelFromDatabase(reversedBlockGkey);
			assertTrue("unexpected number of workers", reversedDbModel.getWorkers().size() == 1);
		}
	}

	/**
	 * The cell defaults to the first cell index of the block that has the given zone association.
	 * For example, WEST with bay 1 checks bay 1 at that block's first cell.
	 */
	protected void assertHomeWaypoint(IAscModel inModel, String inWorkerName, TZBlockAssociationEnum inTzType, int inBayIndex) {
		IAscBlock block = inModel.getASCLayout().getBlockByTzAssociation(inTzType);
		assertHomeWaypoint(inModel, inWorkerName, inTzType, inBayIndex, block.getFirstCellIndex());
	}

	/**
	 * Looks up the worker by name key, fails if it is missing, and then compares the zone
	 * association, bay index and cell index of its home waypoint coordinates, in that order.
	 */
	protected void assertHomeWaypoint(IAscModel inModel, String inWorkerName, TZBlockAssociationEnum inTzType, int inBayIndex, int inCellIndex) {
		IAscWorker worker = inModel.getWorkers().findByNameKey(inWorkerName);
		assertNotNull("could not find worker: " + inWorkerName, worker);
		IAscCoordinates c = worker.getHomeWaypoint().getCoordinates();
		assertEquals("incorrect transfer zone selected for home waypoint (worker=" + inWorkerName + ")", inTzType, c.getTzAssociation());
		assertEquals("incorrect bay selected for home waypoint (worker=" + inWorkerName + ")", inBayIndex, c.getBayIndex());
		assertEquals("incorrect cell selected for home waypoint (worker=" + inWorkerName + ")", inCellIndex, c.getCellIndex());
	}

	protected void assertTwoWorkers(IAscModel inModel) {
		assertEquals("unexpected number of workers", 2, inModel.getWorkers().size());
	}

	protected void assertOneWorker(IAscModel inModel) {
		assertEquals("unexpected number of workers", 1, inModel.getWorkers().size());
	}

	/**
	 * Opens a session at the test yard and resolves the yard bin model from the thread's yard,
	 * failing if it has none. It maps each zone side to its block name and asks for stack blocks
	 * of the expected type with those names. The match count must equal the number of sides: for
	 * NORTH and SOUTH, two names give two expected gkeys.
	 */
	protected void assertTransferZoneTypes(IAscModel inModel, @NotNull YardBlockTypeEnum inExpectedYardBlockTypeEnum, TZBlockAssociationEnum... inTzTypes) {
		startHibernateAtYard1111();
		YardBinModel yardBinModel = null;
		Yard yard = ContextHelper.getThreadYard();
		if (yard != null && yard.getYrdBinModel() != null) {
			yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		}
		assertNotNull(yardBinModel);

		List<String> binNames = new ArrayList<>();
		for (TZBlockAssociationEnum tzEnum : inTzTypes) {
			binNames.add(inModel.getASCLayout().getBlockByTzAssociation(tzEnum).getBlockName());
		}
		Serializable[] gkeys = StackBlock.findStackBlocksInYardModelWithNames(yardBinModel, binNames, inExpectedYardBlockTypeEnum);
		assertEquals(inTzTypes.length, gkeys.length);
		endHibernate();
	}

	/**
	 * Compares the model's transfer zone associations with the expected ones as sets, so argument
	 * order does not matter. Each expected side is removed from the set, and a missing or repeated
	 * side fails because remove returns false. Anything left over means an unexpected zone. For
	 * example, a model with WEST and NORTH passes for (WEST, NORTH) but fails for (WEST) alone.
	 */
	protected void assertTransferZones(IAscModel inModel, TZBlockAssociationEnum... inTzTypes) {
		Set<TZBlockAssociationEnum> tzSet = new HashSet<>();
		for (IAscBlock b : inModel.getASCLayout().getBlocks()) {
			if (b.isTransferZone()) {
				tzSet.add(b.getTzAssociation());
			}
		}

		for (TZBlockAssociationEnum tzEnum : inTzTypes) {
			assertTrue("we expected to find this tz in the model: " + tzEnum, tzSet.remove(tzEnum));
		}

		assertTrue("this model contained extra transfer zones that we didn't want to include in the test: " + tzSet, tzSet.isEmpty());
	}

	/**
	 * Reads the spreadsheet model, writes it, optionally clears last known positions, then reads a
	 * fresh snapshot by block gkey and returns its model, so assertions see the database state
	 * rather than the spreadsheet.
	 */
	protected IAscModel writeModelAndReadBack(String inFilepath, boolean inDeleteLastKnownPosition) throws Exception {
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		if (inDeleteLastKnownPosition) {
			startHibernateWithAscUser();
			try {
				StackBlock mainStowageBlock = StackBlock.hydrate(blockGkey);
				// Only CHEs that have zones in the main stowage block have their position cleared.
				Collection<Che> ches = getControlFinder().findChesWithZonesInBlock(mainStowageBlock);
				for (Che c : ches) {
					c.setCheLastKnownLocPos(null);
				}
			} finally {
				endHibernate();
			}
		}

		IAscProblemSnapshot snapshot = readAscidSnapshotFromDatabase(blockGkey);
		return snapshot.getModel();
	}
}
