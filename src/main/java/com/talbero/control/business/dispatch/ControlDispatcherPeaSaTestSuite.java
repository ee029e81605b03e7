/*
 * Drives the control dispatcher against yard 1111 test data. Each test builds units, work
 * instructions, CHEs and positions, dispatches them as CheAssignments, drive instructions or
 * pending work assignments, then checks work-assignment status, decking restriction, move history
 * or the WI links. Most database tests split their steps across several
 * startHibernateAtYard1111/endHibernate pairs: an entity is kept only by its gkey and reloaded in
 * the next session, so each check reads what was actually persisted. Other tests subclass
 * ControlDispatcherPea with an overridden getControlFinder that returns an EasyMock finder, so
 * dispatcher decision methods run on mocked WIs with no database. The private dispatch helpers
 * hold the shared expected-success and expected-failure checks, and prepareAscUtrTestData fills
 * the static _wi1.._wi4 mocks that the UTR swap tests pass back into the dispatcher.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dtm.EciDriveTimeManager;
import com.talbero.control.business.dtm.providers.AbstractDriveDataProvider;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.LoadDischargeUnitInfo;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeTest;

/**
 * Session helpers, _persister, _hibernateApi, getControlDispatcher, getControlManager and the
 * service-event and WA-error assertions are inherited from BaseControlTestCase, since none of them
 * is declared here.
 */
public class ControlDispatcherPeaSaTestSuite extends BaseControlTestCase {

	/**
	 * XML move file read by ContainerMoveTestDataProvider in testUnidentifiedQcDispatchSingle;
	 * that test requires it to yield exactly two discharge moves, because it dispatches
	 * data.get(0) and data.get(1).
	 */
	private final static String TEST_DATA_TWO_SINGLE_DISCHARGES = "testdata/agvdata/vessel/AgvBasicSchedulerDschTestData_twoMoves.xml";
	/**
	 * Twin-discharge XML file for testUnidentifiedQcDispatchTwin, which requires exactly one twin
	 * move that dispatches into two QC work assignments.
	 */
	private final static String TEST_DATA_ONE_TWIN_DISCHARGE = "testdata/agvdata/vessel/VesselTwinDischargeDifferentDestinationTestData.xml";
	private static final String ASC_WSTZ_BLOCK_NAME = "W1--";

	/**
	 * JUnit 3 style constructor: the test method name goes to the base class, which uses it to run
	 * the matching method.
	 */
	public ControlDispatcherPeaSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Builds the suite from the class, so JUnit 3 collects every public void method whose name
	 * starts with test; a new test only needs that naming.
	 */
	public static Test suite() {
		return new TestSuite(ControlDispatcherPeaSaTestSuite.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@BeforeTest
    protected void setUp() throws Exception {
		// The base setUp runs first so the environment exists before the logger levels below are
		// changed.
		super.setUp();

		// Enable debug logging to track the code flow for the diagnosis of failing tests
		Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
		// The dispatcher, control manager, utils, transfer-zone provider and extension callback
		// loggers go to DEBUG, and the drive-data providers and drive time manager go to TRACE.
		// These levels stay set after the test, because tearDown restores only the code-extension
		// level.
		Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
		Logger.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
		Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractDriveDataProvider.class).setLevel(Level.TRACE);
		Logger.getLogger(BinBackedDriveDataProvider.class).setLevel(Level.TRACE);
		Logger.getLogger(PbEnabledEciDriveDataProvider.class).setLevel(Level.TRACE);
		Logger.getLogger(EciDriveTimeManager.class).setLevel(Level.TRACE);

		// Set the debug for external logs
		ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();

		ControlTestUtils.loadSystemProvidedProblemSolutions();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void tearDown() throws Exception {
		// The base tearDown runs before the extension log level is lowered again, which pairs with
		// setCodeExtensionLogLevelMoreVerbose in setUp.
		super.tearDown();

		// Reset the log level to less verbose value
		ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
	}

	/**
	 * Test Cancel Dispatch of a Single Work Instruction
	 * @throws Exception if exception occurs
	 */
	public void testDispatch() throws Exception {
		// Dispatches one planned yard move to an ASC and checks the WA, then cancels it in a new
		// session. Cancelling runs on entities reloaded by gkey because the first session's
		// objects are detached once endHibernate runs.
		startHibernateAtYard1111();
		UnitFacilityVisit ufv = null;
		// The unit with the test equipment id is purged first, so a rerun does not collide with a
		// unit left by an earlier run. Any BizViolation while creating it leaves ufv null, and
		// failOnException then reports it.
		try {

			//The test Data
			InventoryTestUtils.purgeUnitsByEqId("CDPT0000001");
			final String fileIdAsc = "02ASC";
			final String fileIdTz = "02WS";
			final String fileIdLs = "02LS";
			final String cheName = "CDPT01";
			// Sets up the ASC block and the CDPT01 che from the three file ids and the che name
			// before any unit is placed in the block.
			ControlTestUtils.initAscBlockAndChe(fileIdAsc, fileIdTz, fileIdLs, cheName);
			String eqId = "CDPT0000001";
			String cvId = "4200";
			String poo = "020281.1";
			// Creates the unit in the yard at slot poo on carrier visit 4200; the UFV is taken
			// from its yard visit.
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(eqId, cvId, poo);
			ufv = uyv.getUyvUfv();
		} catch (BizViolation inBizViolation) {
			failOnException("Ufv creation failed!", inBizViolation);
		}
		assertNotNull(ufv);

		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv);

		String destSlot = "020141.1";
		// The destination position uses the unit's own basic length, so its size matches the
		// container being moved.
		LocPosition destPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), destSlot, null, ufv.getBasicLength(), false);
		assertNotNull(destPos);

		// Plans a yard move from the unit's current slot to destSlot. Only the gkey is kept, and
		// the WI is loaded back through _persister so the test holds the persisted instance.
		Serializable wiGkey = ControlTestUtils.planUnitYardMove(uyv, destSlot).getWiGkey();
		assertNotNull(wiGkey);

		WorkInstruction wi = (WorkInstruction) _persister
				.loadEntity("WorkInstruction", wiGkey);
		assertNotNull(wi);

		//Force a refresh to get the current location of the unit
		_hibernateApi.refresh(uyv);

		//Get the ASC
		Che che = Che.findCheByShortNameProxy("CDPT01");
		// Falls back to findOrCreateChe when no che with this short name exists yet, so the test
		// does not depend on earlier data.
		if(che == null) {
			che = Che.findOrCreateChe("CDPT01", ContextHelper.getThreadYard(), true);
		}
		assertNotNull(che);
		// The kind and status are set on the same instance that the later assertion compares
		// against the WA's che.
		che.updateCheKindEnum(CheKindEnum.ASC);
		che.setCheStatusEnum(CheStatusEnum.WORKING);

		// One unit assignment (yard visit key plus destination) is wrapped in a single-element
		// CheAssignment for the che's key, which is the input shape dispatch(CheAssignment) takes.
		CheUnitAssignment unitAssignment = new CheUnitAssignment(uyv.getPrimaryKey(), destPos);

		CheAssignment assignment = new CheAssignment(che.getPrimaryKey(), Arrays
				.asList(unitAssignment));

		WorkAssignment wa = getControlDispatcher().dispatch(assignment);

		// A successful dispatch yields a WA on this che with status UNKNOWN, which this suite
		// treats as dispatched, and it links the planned WI back through getWiCheWorkAssignment.
		assertNotNull(wa);
		assertEquals(wa.getWorkassignmentChe(), che);
		assertEquals(wa.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);
		assertEquals(wi.getWiCheWorkAssignment(), wa);

		// The WA key is kept so the cancel step can reload the WA after the session ends.
		Serializable waGkey = wa.getPrimaryKey();
		endHibernate();

		startHibernateAtYard1111();
		wa = (WorkAssignment) _persister.loadEntity("WorkAssignment", waGkey);
		wi = (WorkInstruction) _persister.loadEntity("WorkInstruction", wiGkey);
		// cancelDispatch on the reloaded WA with a null second argument and the current time must
		// move its status to REJECTED.
		getControlDispatcher().cancelDispatch(wa, null, new Date());
		assertEquals(wa.getWorkassignmentStatusEnum(), WaStatusEnum.REJECTED);
		endHibernate();
	}

	public void testDispatchCollection() throws Exception {
		// Three units, three ASC ches and three CheAssignments are gathered into one
		// CheAssignmentCollection and dispatched in a single call. The result is then checked
		// position by position against the lists built in the loop.
		startHibernateAtYard1111();

		//The ASC
		final String cheNane = "02ASC";
		// Initialises the ASC block named by cheNane; the same name later selects the block that
		// each che's zone spans.
		ControlTestUtils.initAscBlock(cheNane);

		// The loop indexes origin and destination by i, so collectionSize must not exceed their
		// length of 3 or the arrays throw ArrayIndexOutOfBoundsException.
		final int collectionSize = 3;

		String[] origin = new String[] {"020221.1", "020241.1", "020261.1"};
		String[] destination = new String[] {"020121.1", "020141.1", "020161.1"};
		List<Che> cheList = new ArrayList<>();
		List<WorkInstruction> wiList = new ArrayList<>();
		List<Serializable> wiGkeys = new ArrayList<>();

		CheAssignmentCollection collection = new CheAssignmentCollection();

		for (int i = 0; i < collectionSize; i++) {
			UnitFacilityVisit ufv = null;

			try {
				// With i = 0, 1, 2 the equipment ids are CDPT0000000, CDPT0000001 and CDPT0000002,
				// and the che names further down are CDPT00, CDPT01 and CDPT02. CDPT0000001 is
				// also the id testDispatch uses, so the purge here keeps the two tests
				// independent.
				InventoryTestUtils.purgeUnitsByEqId("CDPT000000" + i);
				String eqId = "CDPT000000" + i;
				String cvId = "4200";
				String poo = origin[i];
				UnitYardVisit uyv = ControlTestUtils.createUnitInYard(eqId, cvId, poo);
				ufv = uyv.getUyvUfv();
			} catch (BizViolation inBizViolation) {
				failOnException("Ufv creation failed!", inBizViolation);
			}
			assertNotNull(ufv);

			UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
			assertNotNull(uyv);

			// Unlike testDispatch, every destination here is sized BASIC40 instead of taking the
			// unit's basic length.
			LocPosition destPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), destination[i], null,
					EquipBasicLengthEnum.BASIC40, false);
			assertNotNull(destPos);

			Serializable wiGkey = ControlTestUtils.planUnitYardMove(uyv, destination[i]).getWiGkey();
			assertNotNull(wiGkey);

			WorkInstruction wi = (WorkInstruction) _persister
					.loadEntity("WorkInstruction", wiGkey);
			assertNotNull(wi);
			wiList.add(wi);
			wiGkeys.add(wi.getPrimaryKey());

			//Force a refresh to get the current location of the unit
			_hibernateApi.refresh(uyv);

			//Get the ASC
			Che che = Che.findCheByShortNameProxy("CDPT0" + i);
			if(che == null) {
				che = Che.findOrCreateChe("CDPT0" + i, ContextHelper.getThreadYard(), true);
			}
			assertNotNull(che);
			che.updateCheKindEnum(CheKindEnum.ASC);
			che.setCheStatusEnum(CheStatusEnum.WORKING);
			cheList.add(che);

			//zone spanning block
			createCheZoneSpanningBlock(che, cheNane);

			CheUnitAssignment unitAssignment = new CheUnitAssignment(uyv.getPrimaryKey(), destPos);

			CheAssignment assignment = new CheAssignment(che.getPrimaryKey(), Arrays
					.asList(unitAssignment));
			collection.addCheAssignment(assignment);
		}

		// The three assignments go to the dispatcher in one call, and one WA is expected per
		// CheAssignment.
		List<WorkAssignment> waList = getControlDispatcher().dispatch(collection);

		assertNotNull(waList);
		assertEquals(3, waList.size());
		List<Serializable> waGkeys = new ArrayList<>();
		// Index j pairs each WA with cheList and wiList, so the check requires the returned list
		// to keep the order in which assignments were added.
		for (int j = 0; j < waList.size(); j++) {
			WorkAssignment assignment = waList.get(j);
			assertEquals(assignment.getWorkassignmentChe(), cheList.get(j));
			assertEquals(assignment.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);
			assertEquals(wiList.get(j).getWiCheWorkAssignment(), assignment);
			waGkeys.add(assignment.getPrimaryKey());
		}
		endHibernate();

		startHibernateAtYard1111();
		// Each WA and WI is reloaded by the keys saved earlier, and every WA must end REJECTED
		// after cancelDispatch.
		for (int f = 0; f < collectionSize; f++) {
			WorkAssignment assignment = (WorkAssignment) _persister.loadEntity("WorkAssignment", waGkeys.get(f));
			WorkInstruction wi = (WorkInstruction) _persister.loadEntity("WorkInstruction", wiGkeys.get(f));
			getControlDispatcher().cancelDispatch(assignment, null, new Date());
			assertEquals(assignment.getWorkassignmentStatusEnum(), WaStatusEnum.REJECTED);
		}
		endHibernate();
	}

	public void testUnidentifiedQcDispatchSingle() throws Exception {
		//Prepare data for test
		ContainerMoveTestDataProvider dataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider(TEST_DATA_TWO_SINGLE_DISCHARGES);
		// The file must give exactly two moves: the first one must reuse the pending QC WA from
		// createQcMove, and the second must get a WA of its own.
		List<BasicVesselDschOnAgvJobTestData> data = dataProvider.getVesselDischargeMoveList();
		assertTrue(data.size() == 2);

		BasicVesselDschOnAgvJobTestData firstMove = data.get(0);
		startHibernateAtYard1111();

		// A QcMove with a pending QC_MOVE WA is created for the first move's fetch che and carry
		// WI, with scheduled sequence 1, before anything is dispatched.
		QcMove move = createQcMove(firstMove.getFetchChe(), firstMove.getCarryWi(), 1L);

		WorkAssignment wa = firstMove.dispatchQcMove();

		// Dispatching the first move must return that pre-created WA, now with purpose QC_MOVE and
		// status UNKNOWN.
		assertEquals("Work assignment is not reused", wa, move.getQcMoveWorkAssignment());
		assertEquals("Work assignment purpose is not QC_MOVE", WaMovePurposeEnum.QC_MOVE, wa.getWorkassignmentMovePurposeEnum());
		assertEquals("Work assignment is not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());

		wa = data.get(1).dispatchQcMove();

		// The second move has no QcMove of its own, so its WA must differ from the first while
		// still being a dispatched QC_MOVE assignment.
		assertFalse("Work assignment is reused", move.getQcMoveWorkAssignment().equals(wa));
		assertEquals("Work assignment purpose is not QC_MOVE", WaMovePurposeEnum.QC_MOVE, wa.getWorkassignmentMovePurposeEnum());
		assertEquals("Work assignment is not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	public void testUnidentifiedQcDispatchTwin() throws Exception {
		//Prepare data for test
		ContainerMoveTestDataProvider dataProvider = ContainerMoveTestDataProvider.getVesselDischargeTwinDataProvider(TEST_DATA_ONE_TWIN_DISCHARGE);
		// One twin move is expected; its QcMove is built from the first fetch che and first carry
		// WI.
		List<BasicVesselTwinDschJobTestData> data = dataProvider.getVesselDischargeTwinMoveList();
		assertTrue(data.size() == 1);

		BasicVesselTwinDschJobTestData firstMove = data.get(0);
		startHibernateAtYard1111();

		QcMove move = createQcMove(firstMove.getFetchChe1(), firstMove.getCarryWi1(), 1L);

		// A twin dispatch returns an array of two WAs. Index 0 must be the reused pre-created WA
		// and index 1 a new one, and both must be dispatched QC_MOVE assignments.
		WorkAssignment[] was = firstMove.dispatchQcMove();
		assertTrue("The number of dispatched QC WA for twin is not 2", was.length == 2);
		WorkAssignment wa = was[0];

		assertEquals("Work assignment is not reused", wa, move.getQcMoveWorkAssignment());
		assertEquals("Work assignment purpose is not QC_MOVE", WaMovePurposeEnum.QC_MOVE, wa.getWorkassignmentMovePurposeEnum());
		assertEquals("Work assignment is not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		wa = was[1];
		assertFalse("Work assignment is reused", move.getQcMoveWorkAssignment().equals(wa));
		assertEquals("Work assignment purpose is not QC_MOVE", WaMovePurposeEnum.QC_MOVE, wa.getWorkassignmentMovePurposeEnum());
		assertEquals("Work assignment is not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	protected QcMove createQcMove(Che inQc, WorkInstruction inWorkInstruction, Long inScheduledSeq) {
		// Builds and saves a QcMove from a QC che and a WI: the QC gkey, WI gkey, WI work-queue
		// gkey, planned sequence from the WI sequence, move kind and the given scheduled sequence.
		// The WI must have a work queue, because its gkey is read without a null check.
		QcMove result = new QcMove();
		result.setQcmoveYard(ContextHelper.getThreadYard());
		result.setQcmoveQcGkey(inQc.getCheGkey());
		result.setQcmoveWorkInstructionGkey(inWorkInstruction.getWiGkey());
		result.setQcmoveWorkQueueGkey(inWorkInstruction.getWiWorkQueue().getWqGkey());
		result.setQcmovePlannedSequence(inWorkInstruction.getWiSequence());
		result.setQcmoveMoveKindEnum(inWorkInstruction.getWiMoveKind());
		result.setQcmoveScheduledSequence(inScheduledSeq);
		// The work assignment manager creates a pending-dispatch WA with purpose QC_MOVE for the
		// QC. Its gkey is stored on the QcMove so a later QC dispatch can find and reuse it.
		WorkAssignment wa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inQc, WaMovePurposeEnum.QC_MOVE);

		// A Java assert is checked only when the JVM runs with assertions enabled; without them a
		// null WA fails on the next line with a NullPointerException instead.
		assert wa != null;

		result.setQcmoveQcWorkAssignmentGkey(wa.getWorkassignmentGkey());

		_hibernateApi.save(result);

		return result;
	}

	public void testDispatchOfDriveInstruction() throws Exception {
		// Traces how drive instructions are reused. The same che and position yield a new WA but
		// the same DriveInstruction, while a different che or position yields a new
		// DriveInstruction.
		startHibernateAtYard1111();

		final Che che1 = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
		assertNotNull(che1);

		final Che che2 = ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);
		assertNotNull(che2);

		final String blockName = "W1--";
		// The W1-- stack block is created with the default wheeled transfer-zone field changes, so
		// its two slots can be turned into positions.
		YardTestUtils.findOrCreateStackBlock(blockName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
		String slot1 = "W10411.1";
		String slot2 = "W10412.1";

		final LocPosition destPos1 = LocPosition.createYardPosition(ContextHelper
				.getThreadYard(), slot1, null, EquipBasicLengthEnum.BASIC20, false);

		final LocPosition destPos2 = LocPosition.createYardPosition(ContextHelper
				.getThreadYard(), slot2, null, EquipBasicLengthEnum.BASIC20, false);

		//Make sure they are different
		assertNotSame(destPos1, destPos2);

		// dispatchDriveInstruction with a null third argument creates a WA for the che, and
		// DriveInstruction.findBy finds the DriveInstruction attached to that WA.
		WorkAssignment waDestPos1 = getControlDispatcher().dispatchDriveInstruction(che1, destPos1, null);
		DriveInstruction waDestPos1Di = DriveInstruction.findBy(waDestPos1);

		assertNotNull(waDestPos1);
		assertNotNull(waDestPos1Di);

		WorkAssignment waDestPos2 = getControlDispatcher().dispatchDriveInstruction(che1, destPos2, null);

		DriveInstruction waDestPos2Di = DriveInstruction.findBy(waDestPos2);

		// Check to see if waDestPos1 and waDestPos2 are different
		assertNotNull(waDestPos2);
		assertNotNull(waDestPos2Di);
		assertNotSame(waDestPos1Di, waDestPos2Di);
		assertNotSame(waDestPos1, waDestPos2);

		// Now we'll dispatch destPos2 to Che-1 again
		WorkAssignment waDestPos2Again = getControlDispatcher().dispatchDriveInstruction(che1, destPos2, null);
		DriveInstruction waDestPos2AgainDi = DriveInstruction.findBy(waDestPos2Again);
		assertNotNull(waDestPos2Again);
		assertNotNull(waDestPos2AgainDi);
		// We should get a new WA, but the same Di as before.
		assertNotSame(waDestPos2Again, waDestPos2);
		assertSame(waDestPos2AgainDi, waDestPos2Di);

		// OK lets dispatch waDestPos2 to Che-2
		WorkAssignment waDestPos2Che2 = getControlDispatcher().dispatchDriveInstruction(che2, destPos2, null);
		DriveInstruction waDestPos2Che2Di = DriveInstruction.findBy(waDestPos2Che2);
		assertNotNull(waDestPos2Che2);
		assertNotNull(waDestPos2Che2Di);
		// We should get a new WA. Also it should not be the same as di for Che-1
		assertNotSame(waDestPos2Che2, waDestPos2Again);
		assertNotSame(waDestPos2Che2Di, waDestPos2AgainDi);

		endHibernate();
	}

	public void testPreDispatchUnitMoveSetsDeckingRestriction() throws BizViolation {
		// Runs the same pre-dispatch twice on freshly reset inter-block data. A synchronous
		// transfer-type request must set the carry WI's decking restriction to TRANSFER_DIRECT,
		// and an asynchronous request must set it to TRANSFER_RACK.
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();

		// The ControlDispatcherPeaSaTestSuite.this qualifier calls the same inherited session
		// methods as an unqualified call.
		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();
		// The reset runs in its own session and is committed by endHibernate before the
		// pre-dispatch session starts.
		testData.reset(true);
		ControlDispatcherPeaSaTestSuite.this.endHibernate();

		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();

		WorkInstruction wi = testData.getCarryWi();

		Serializable cheGkey = testData.getCarryCheGkey();
		// Pre-dispatches the carry WI to the carry che with purpose ITV_RECEIVE, passing the
		// synchronous request in both request slots, nulls in the other two slots, and the current
		// time.
		WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(wi,
				cheGkey,
				WaMovePurposeEnum.ITV_RECEIVE, null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				new Date()
		);

		ControlDispatcherPeaSaTestSuite.this.endHibernate();
		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();
		wi = testData.getCarryWi();
		// The WA and WI are read again in a new session, so the asserted status PENDING_DISPATCH
		// and the decking restriction are the persisted values.
		wa = WorkAssignment.hydrate(wa.getWorkassignmentGkey());

		assertEquals("Work Assignment Status should be set to ", WaStatusEnum.PENDING_DISPATCH,
				wa.getWorkassignmentStatusEnum());

		assertEquals("Decking Restriction Should be set to ", DeckingRestrictionEnum.TRANSFER_DIRECT,
				wi.getWiDeckingRestrict());
		ControlDispatcherPeaSaTestSuite.this.endHibernate();
		// A new test-data instance is taken and reset before the second round, so the asynchronous
		// request starts from the same planned state as the first.
		testData = BasicInterBlockJobTestData.getTestData();

		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();
		testData.reset(true);
		ControlDispatcherPeaSaTestSuite.this.endHibernate();
		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();

		wi = testData.getCarryWi();

		cheGkey = testData.getCarryCheGkey();
		// The same call as the first round, except that both request slots carry the asynchronous
		// transfer-type request.
		wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(wi,
				cheGkey,
				WaMovePurposeEnum.ITV_RECEIVE, null,
				QueueServerClass.getAsynchronousTransferTypeRequest(false),
				null,
				QueueServerClass.getAsynchronousTransferTypeRequest(false),
				new Date()
		);

		ControlDispatcherPeaSaTestSuite.this.endHibernate();
		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();

		wi = testData.getCarryWi();
		wa = WorkAssignment.hydrate(wa.getWorkassignmentGkey());

		assertEquals("Work Assignment Status should be set to ", WaStatusEnum.PENDING_DISPATCH,
				wa.getWorkassignmentStatusEnum());

		assertEquals("Decking Restriction Should be set to ", DeckingRestrictionEnum.TRANSFER_RACK,
				wi.getWiDeckingRestrict());
		ControlDispatcherPeaSaTestSuite.this.endHibernate();
	}

	/**
	 * Dispatching an AGV to a position inside the ASC block must fail and leave the carry WI without a work assignment.
	 * @throws BizViolation
	 */
	public void testAgvDispatchToAscBlockPosition() throws BizViolation {
		// Dispatching the carry AGV to a slot inside the origin ASC block must fail. Through the
		// two-argument helper it must also leave an error in the thread message collector, and a
		// later session must find no ITV WA on the carry WI.
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		String slotInsideOriginAscBlock = "010361.1"; //Inside the origin ASC block
		startHibernateAtYard1111();
		testData.reset(true);
		UnitYardVisit uyv = testData.getUyv();
		// The position is built while the reset session is still open; the object is then used in
		// the next session for the CheAssignment.
		LocPosition insideOriginAscBlockPos = LocPosition.createYardPosition(uyv.getUyvYard(),
				slotInsideOriginAscBlock,
				null,
				uyv.getUyvUfv().getBasicLength(),
				true
		);
		endHibernate();

		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyvGkey(), insideOriginAscBlockPos);
		CheAssignment cheAssignment         = new CheAssignment(testData.getCarryCheGkey(),
				Collections.singletonList(cheUnitAssignment));
		// With inExpectSuccess false, the helper fails the test if a WA is returned or if no
		// message collector error was recorded.
		dispatch(cheAssignment, false);
		endHibernate();

		startHibernateAtYard1111();
		assertNull("WorkAssignment should not exist ", testData.getCarryWi().getWiItvWorkAssignment());
		endHibernate();
	}

	/**
	 * This test case verifies whether dispatcher is waiting for xps to deck or not.
	 * @throws BizViolation
	 */
	public void testLadenDispatchWaitingForXpsToDeckLadenWis() throws BizViolation {
		// Runs isLadenDispatchWaitingForXpsToDeckLadenWis on mocks. The finder returns one carry
		// WI for the che, and that WI reports a requested laden dispatch and a to-position in the
		// EQPC logical block ABCD. The method must then answer true.
		Che mockChe                    = EasyMock.createMock(Che.class);
		boolean result;
		startHibernateAtYard1111();
		// The logical block and its position need a database session, so they are created before
		// the session ends and the mocks are built.
		final NonStackBlock block = YardTestUtils.findOrCreateLogicalBlock("ABCD", YardBlockPurposeEnum.EQPC);
		LocPosition pos = LocPosition.createYardPosition(getYrd1111(), block, "", EquipBasicLengthEnum.BASIC20, null);
		endHibernate();
		WorkInstruction mockCarryWi    = EasyMock.createMock(WorkInstruction.class);
		// EasyMock expectations without a times() call allow exactly one call each. These mocks
		// come from createMock, so a call with no expectation throws during replay.
		EasyMock.expect(mockCarryWi.isLadenDispatchRequested()).andReturn(true);
		EasyMock.expect(mockCarryWi.getWiToPosition()).andReturn(pos);
		List<WorkInstruction> mockWiList = new ArrayList<>();
		mockWiList.add(mockCarryWi);
		IControlFinder mockControlFinder = EasyMock.createMock(IControlFinder.class);
		EasyMock.expect(mockControlFinder.findWorkInstructionsCarriedByItvOrChe(mockChe)).andReturn(mockWiList).once();
		// An anonymous subclass overrides getControlFinder, so the dispatcher reads WIs from the
		// mock finder instead of the real one.
		ControlDispatcherPea controlDispatcherPea = new ControlDispatcherPea(){
			@Override
			@NotNull
			protected IControlFinder getControlFinder() {
				return mockControlFinder;
			}
		};
		// The mocks are switched to replay mode only after all expectations are recorded; a call
		// made before replay would be recorded as an expectation.
		EasyMock.replay(mockChe, mockCarryWi, mockControlFinder);
		result = controlDispatcherPea.isLadenDispatchWaitingForXpsToDeckLadenWis(mockChe);

		assertTrue("Laden dispatcher should be waiting for XPS to deck the work instruction", result);
	}

	/**
	 * @throws BizViolation
	 */
	public void testAgvDispatchToDestTzInsteadOfOriginTz() throws BizViolation {
		// Dispatches the carry AGV to a slot in the destination transfer zone and expects success.
		// The first WI of the resulting WA must then run from a TP position in the origin TZ to
		// one in the destination TZ, under purpose ITV_RECEIVE.
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		String destTzPosSlot = "020421.1"; //Inside the destination tz block
		String originTzPosSlot = "010421.1"; //Inside the origin tz block
		startHibernateAtYard1111();
		testData.reset(true);
		UnitYardVisit uyv = testData.getUyv();
		LocPosition destTzPos = LocPosition.createYardPosition(uyv.getUyvYard(),
				destTzPosSlot,
				null,
				uyv.getUyvUfv().getBasicLength(),
				true
		);
		endHibernate();

		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyvGkey(), destTzPos);
		CheAssignment cheAssignment         = new CheAssignment(testData.getCarryCheGkey(),
				Collections.singletonList(cheUnitAssignment));
		// The expected-success helper returns the WA, whose key is then used to hydrate it again
		// in the next session.
		WorkAssignment wa = dispatch(cheAssignment, true);

		endHibernate();

		startHibernateAtYard1111();
		wa = WorkAssignment.hydrate(wa.getPrimaryKey());
		// The WA's WIs come from the control finder and must not be empty before the first one is
		// inspected.
		List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
		assertTrue("Atleast one work instruction should have been dispatched", !workInstructions.isEmpty());
		WorkInstruction wi = workInstructions.get(0);
		ControlTestUtils.assertPosIsTp(wi.getWiFromPosition(), testData.getOriginTzName());
		ControlTestUtils.assertPosIsTp(wi.getWiToPosition(), testData.getDestinationTzName());
		assertEquals("WaMovePurpose should be ", WaMovePurposeEnum.ITV_RECEIVE, wa.getWorkassignmentMovePurposeEnum());
		endHibernate();
	}

	/**
	 * Dispatching an AGV to a transfer zone position links the work assignment to the carry WI.
	 * @throws BizViolation
	 */
	public void testAgvDispatchToTzPosition() throws BizViolation {
		// Each session block is wrapped in try/finally, so endHibernate runs even when a step
		// throws and the next session does not start on top of an open one.
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		String tzPosSlot = "010421.1"; //Inside the origin tz block
		startHibernateAtYard1111();
		try {
			testData.reset(true);
		} finally {
			endHibernate();
		}

		Serializable waGkey = null;
		startHibernateAtYard1111();
		try {
			UnitYardVisit uyv = testData.getUyv();
			// Builds the transfer-zone position at slot 010421.1, the same value held in
			// tzPosSlot, using the unit's basic length.
			LocPosition tzPos = LocPosition.createYardPosition(uyv.getUyvYard(), "010421.1", null,
					uyv.getUyvUfv().getBasicLength(), true);
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyvGkey(), tzPos);
			// The redecking preference is set to NONE on the unit assignment before dispatch.
			cheUnitAssignment.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);
			CheAssignment cheAssignment = new CheAssignment(testData.getCarryCheGkey(),
					Collections.singletonList(cheUnitAssignment));
			WorkAssignment wa = dispatch(cheAssignment, true);
			assertNotNull(wa);
			// Only the WA key leaves this session; the last block loads the WA with
			// HibernateApi.get and compares it with the carry WI's ITV work assignment.
			waGkey = wa.getPrimaryKey();
		} finally {
			endHibernate();
		}
		assertNotNull("The work assignment gkey should not be null", waGkey);
		startHibernateAtYard1111();
		try {
			WorkAssignment wa = (WorkAssignment)HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
			assertEquals(testData.getCarryWi().getWiItvWorkAssignment(), wa);
		} finally {
			endHibernate();
		}
	}

	/**
	 *
	 * @throws BizViolation
	 */
	public void testAgvDispatchToTzPositionWithClaimInEffect() throws BizViolation {
		// Another unit, EXTRA_UNIT, is first dispatched on AGV02 to the origin TZ position that
		// the inter-block carry AGV then asks for. That second dispatch must return null, and no
		// message-collector error is required.
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		String additionalUnitid = "EXTRA_UNIT";
		String additonalAgvd = "AGV02";
		String tzPosSlot = "010421.1"; //Inside the origin tz block
		startHibernateAtYard1111();
		try {
			testData.reset(true);
			// The flush writes the reset before the extra unit is purged in the same session.
			_hibernateApi.flush();
			ControlTestUtils.purgeUnit(additionalUnitid);
		} finally {
			endHibernate();
		}

		endHibernate();
		startHibernateAtYard1111();
		try {
			UnitYardVisit uyv = testData.getUyv();
			LocPosition tzPos = LocPosition.createYardPosition(uyv.getUyvYard(), "010421.1", null,
					uyv.getUyvUfv().getBasicLength(), true);
			// EXTRA_UNIT is created at the test data's origin with carrier visit 4200, in the
			// session that performs the rest of the setup and both dispatches.
			UnitYardVisit uyvForAdditionalUnit = ControlTestUtils.createUnitInYard(additionalUnitid, "4200",
					testData.getOrigin());

			_hibernateApi.flush();
			startHibernateAtYard1111();
			Serializable agv02Gkey = ControlTestUtils.initAhtChe(additonalAgvd, CheKindEnum.AGV).getCheGkey();
			// The extra unit is planned to the same destination as the test data, and the intended
			// che of that WI is set to AGV02, loaded by its gkey.
			WorkInstruction planForContainerToDestOnAgv02WI = ControlTestUtils.planUnitYardMove(uyvForAdditionalUnit,
					testData.getDestination());
			planForContainerToDestOnAgv02WI.setFieldValue(MovesField.WI_INTENDED_CHE, (Che) (
					HibernateApi.getInstance().load(Che.class, agv02Gkey)));
			_hibernateApi.flush();

			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

			CheUnitAssignment cheUnitAssignmentE = new CheUnitAssignment(uyvForAdditionalUnit.getUyvGkey(), tzPos);
			cheUnitAssignmentE.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);
			CheAssignment cheAssignmentE = new CheAssignment(agv02Gkey,
					Collections.singletonList(cheUnitAssignmentE));
			// A transfer-zone WI is created for the AGV02 plan at tzPos in the transfer work
			// queue, and must exist before AGV02 is dispatched there with expected success.
			WorkInstruction tzWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(planForContainerToDestOnAgv02WI, transferQueue, tzPos, true);
			_hibernateApi.flush();

			assertNotNull(tzWi);
			dispatch(cheAssignmentE, true);

			_hibernateApi.flush();

			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyvGkey(), tzPos);
			cheUnitAssignment.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);
			CheAssignment cheAssignment = new CheAssignment(testData.getCarryCheGkey(),
					Collections.singletonList(cheUnitAssignment));
			// The three-argument helper is called with message-collector checking off: failure
			// here is shown only by the null WA.
			WorkAssignment wa = dispatch(cheAssignment, false, false);
			assertNull(wa);
		} finally {
			endHibernate();
		}
	}


	/**
	 * Dispatching an AGV of a vessel load job to a transfer zone position links the work assignment to the carry WI.
	 * @throws BizViolation
	 */
	public void testLoadJobAgvDispatchToTzPosition() throws BizViolation {
		// The vessel-load version of the transfer-zone test: dispatching the carry AGV to origin
		// TZ slot 010421.1 with redecking preference NONE must link the WA to the carry WI.
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		String tzPosSlot = "010421.1"; //Inside the origin tz block
		startHibernateAtYard1111();
		testData.reset(true);
		UnitYardVisit uyv = testData.getUyv();
		LocPosition tzPos = LocPosition.createYardPosition(uyv.getUyvYard(),
				"010421.1",
				null,
				uyv.getUyvUfv().getBasicLength(),
				true);
		endHibernate();
		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyvGkey(), tzPos);
		cheUnitAssignment.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);
		CheAssignment cheAssignment = new CheAssignment(testData.getCarryCheGkey(),
				Collections.singletonList(cheUnitAssignment));
		WorkAssignment wa = dispatch(cheAssignment, true);
		assertNotNull(wa);
		endHibernate();
		startHibernateAtYard1111();
		// The WA returned in the previous session is compared with the ITV WA read from the carry
		// WI in the new session.
		assertEquals(testData.getCarryWi().getWiItvWorkAssignment(), wa);
		endHibernate();
	}
	/**
	 * Dispatching an AGV for a unit discharged to the apron, bound for an ASC stack.
	 * @throws com.talbero.framework.util.BizViolation
	 */
	public void testAgvDispatchToApronPosition() throws BizViolation {
		// Discharges the unit to the apron and dispatches the carry AGV to the WI's ASC stack
		// destination, with expected success.
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		startHibernateAtYard1111();
		testData.reset(true);
		endHibernate();

		startHibernateAtYard1111();
		// The first element of the EC_FLAVOR setting is saved before it is set to NONE, and it is
		// written back at the end of the session that dispatches.
		String[] setting = (String[]) getSetting(ArgoConfig.EC_FLAVOR);
		_originalEcFlavorSetting = setting[0];
		setSetting(ArgoConfig.EC_FLAVOR, "NONE");

		// The carry WI is advanced from PLANNED to FETCH_UNDERWAY before the discharge transaction
		// is posted.
		getControlManager().advanceWiMoveStage(testData.getCarryWi(), WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY);

		VisitDetails cvd = testData.getUfv().getInboundCarrierVisit().getCvCvd();
		// The discharge transaction is built from the inbound carrier visit details and the fetch
		// che name; the unit is listed with destination APRN.
		LoadDischargeTransactionInfo dischargeData = new LoadDischargeTransactionInfo(cvd, testData.getFetchCheName());
		dischargeData.addUnit(new LoadDischargeUnitInfo(testData.getUnitId(), "APRN"));
		getUnitLoadDischarge().dischargeUnit(dischargeData);
		endHibernate();

		startHibernateAtYard1111();
		// In the new session the discharge must have left the carry WI at CARRY_READY, going from
		// an apron position to a protected yard (ASC stack) position.
		assertEquals("Move stage should be ", WiMoveStageEnum.CARRY_READY,
				testData.getCarryWi().getWiMoveStage());
		LocPosition fromPos = testData.getCarryWi().getWiFromPosition();
		LocPosition toPos = testData.getCarryWi().getWiToPosition();
		assertTrue("Work instruction from position should be APRON", fromPos.isApron());
		assertTrue("Work instruction to position should be a ASC stack", toPos.isProtectedYardPosition());

		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyvGkey(), toPos);
		CheAssignment cheAssignment         = new CheAssignment(testData.getCarryCheGkey(),
				Collections.singletonList(cheUnitAssignment));
		dispatch(cheAssignment, true);

		setSetting(ArgoConfig.EC_FLAVOR, _originalEcFlavorSetting);
		endHibernate();
	}

	public void testDispatchWorkAssignment() {
		// Runs the shared pre-dispatch and dispatch path expecting success.
		dispatchWorkAssignment(true);
	}

	public void testFailDispatchWorkAssignment() {
		// Runs the same path, but the WI is unlinked from its WA first, so
		// dispatchPendingWorkAssignment must throw.
		dispatchWorkAssignment(false);
	}

	/**
	 * Test that verifies the dispatch of the work instructions of
	 * CheUnitAssignments belonging to a unit.
	 * @throws BizViolation
	 */
	public void testDispatchCheUnitAssignments() throws BizViolation {
		// Dispatches through the overload that takes a list of CheUnitAssignments, a che gkey and
		// a move purpose, with purpose ITV_RECEIVE. It then checks the WA's che and its UNKNOWN
		// status, and cancels it to REJECTED in a fresh session.
		final BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();

		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();
		testData.reset(true);
		ControlDispatcherPeaSaTestSuite.this.endHibernate();
		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();

		WorkInstruction wi = testData.getCarryWi();
		Serializable cheGkey = testData.getCarryCheGkey();

		ControlDispatcherPeaSaTestSuite.this.endHibernate();
		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();

		wi = testData.getCarryWi();
		Che che = testData.getCarryChe();
		UnitYardVisit uyv = testData.getUyv();
		assertNotNull(uyv);
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		// The destination is the test data's destination slot, sized to the unit's basic length.
		LocPosition destPos = LocPosition.createYardPosition(ContextHelper
				.getThreadYard(), testData.getDestination(),
				null, ufv.getBasicLength(), false);
		assertNotNull(destPos);

		CheUnitAssignment unitAssignment = new CheUnitAssignment(uyv.getPrimaryKey(),
				destPos);
		List<CheUnitAssignment> unitAssignmentList = new ArrayList<>();
		unitAssignmentList.add(unitAssignment);

		WorkAssignment dispatchedWa = ControlTestUtils.getControlDispatcher().dispatch(unitAssignmentList,
				che.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE);

		assertNotNull(dispatchedWa);
		assertEquals("The dispatched WA does not have the correct Che ", dispatchedWa.getWorkassignmentChe(), che);
		assertEquals("The status of the dispatched work assignment is not " + WaStatusEnum.UNKNOWN, dispatchedWa.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);

		ControlDispatcherPeaSaTestSuite.this.endHibernate();
		ControlDispatcherPeaSaTestSuite.this.startHibernateAtYard1111();

		// The WA is loaded by its entity name and gkey in the new session before cancelDispatch is
		// applied.
		WorkAssignment wa = (WorkAssignment) _persister.loadEntity(WorkAssignment.class.getSimpleName(),
				dispatchedWa.getWorkassignmentGkey());
		ControlTestUtils.getControlDispatcher().cancelDispatch(wa, null, new Date());

		assertEquals(wa.getWorkassignmentStatusEnum(), WaStatusEnum.REJECTED);
		ControlDispatcherPeaSaTestSuite.this.endHibernate();
	}

	/**
	 *
	 * @throws BizViolation
	 */
	public void testTzDeckingDoNotSplitUtrWorkInstruction() throws BizViolation {
		// Checks, over five independent session phases, that a carry WI already on a UTR is
		// returned as it is rather than split. Each phase has its own try block that ends the
		// transaction and session before failOnException, so a failure does not leave a session
		// open.
		final BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		Long utrCheGkey = null;

		try {
			startHibernateAtYard1111();
			testData.reset();
			// UTR01 is initialised and only its gkey leaves the phase; each later phase hydrates
			// the che again.
			Che utrChe = ControlTestUtils.initUTRChe("UTR01");
			utrCheGkey = utrChe.getCheGkey();
			endHibernate();
		} catch (Exception inException) {
			endTransactionAndSession(false);
			failOnException("Not expecting any exception, but caught ", inException);
		}

		try {
			startHibernateAtYard1111();
			Che utrChe = (Che) Che.hydrate(utrCheGkey);
			final VisitDetails cvd = testData.getUfv().getInboundCarrierVisit().getCvCvd();
			LoadDischargeTransactionInfo dischargeData = new LoadDischargeTransactionInfo(cvd, testData
					.getFetchCheName());
			// The unit is discharged onto the UTR itself, with the UTR short name as its
			// destination.
			dischargeData.addUnit(new LoadDischargeUnitInfo(testData.getUnitId(), utrChe.getCheShortName()));
			getUnitLoadDischarge().dischargeUnit(dischargeData);

			// A new WA for the UTR becomes the carry WI's ITV work assignment. The WI is moved to
			// CARRY_UNDERWAY and its carry history che is set to the UTR, which is what the next
			// phase expects the UTR to be carrying.
			WorkAssignment wa = WorkAssignment.create(utrChe);
			WorkInstruction wi = testData.getCarryWi();
			wi.updateWiItvWorkAssignment(wa);
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			getControlManager().updateHistoryChesForCarryOnly(wi, utrChe);

			endHibernate();
		} catch (Exception inException) {
			endTransactionAndSession(false);
			failOnException("Not expecting any exception, but caught ", inException);
		}

		try {
			startHibernateAtYard1111();
			Che utrChe = (Che) Che.hydrate(utrCheGkey);
			assertCheIsCarryingWis(utrChe, testData.getCarryWi());
			endHibernate();
		} catch (Exception inException) {
			endTransactionAndSession(false);
			failOnException("Not expecting any exception, but caught ", inException);
		}

		try {
			startHibernateAtYard1111();

			UnitFacilityVisit ufv = testData.getUfv();
			WorkInstruction carryWi = testData.getCarryWi();
			LocPosition wiPosition = carryWi.getWiToPosition();
			assertTrue("Work instruction to position is to ASC stack", wiPosition.isProtectedYardPosition());
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(testData.getUyvGkey(), wiPosition);
			// Asking for a WI for a unit assignment to the carry WI's own ASC-stack position, with
			// the put che, must return the same carry WI. Its from-position must equal the UFV's
			// last known position.
			final WorkInstruction wi = getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, testData
					.getPutChe());
			assertEquals("Expecting the same work instruction to be returned ", carryWi, wi);
			assertEquals("Work instruction's from position should be same as UFV's last known position", ufv
					.getUfvLastKnownPosition(), wi.getWiFromPosition());
			endHibernate();
		} catch (Exception inException) {
			endTransactionAndSession(false);
			failOnException("Not expecting any exception, but caught ", inException);
		}

		try {
			startHibernateAtYard1111();
			WorkInstruction wi = testData.getCarryWi();
			// The carry WI must have no next WI, so no extra transfer WI was chained after it.
			assertNull("No next work instruction should exist for this move", wi.getNextWorkInstruction());
			endHibernate();
		} catch (Exception inException) {
			endTransactionAndSession(false);
			failOnException("Not expecting any exception, but caught ", inException);
		}

	}

	/**
	 * Checks that ControlDispatcherPea.updateWorkInstructionDispatchFields() correctly populates the dispatch time
	 * and dispatch Che.
	 */
	public void testUpdateWorkInstructionDispatchFields() {
		// Create test objects.
		Date timeNow = new Date();
		// Calls updateWorkInstructionDispatchFields on one in-memory WI across a series of
		// scenarios. The WI keeps its state between scenarios, so each one starts from what the
		// previous one left plus its own explicit updates. The four ches are built with new and
		// are never saved: an ITV with id 1, a QC with id 2, an ASC with id 3 and an AGV in
		// AUTOTRUCK mode with id 4.
		Che itvChe = new Che();
		itvChe.updateCheKindEnum(CheKindEnum.ITV);
		itvChe.setCheShortName("TRK1");
		itvChe.setCheId(1L);
		itvChe.setCheTimeDispatch(timeNow);

		Che qcChe = new Che();
		qcChe.updateCheKindEnum(CheKindEnum.QC);
		qcChe.setCheShortName("QC1");
		qcChe.setCheId(2L);
		qcChe.setCheTimeDispatch(timeNow);

		Che ascChe = new Che();
		ascChe.updateCheKindEnum(CheKindEnum.ASC);
		ascChe.setCheShortName("ASC2");
		ascChe.setCheId(3L);
		ascChe.setCheTimeDispatch(timeNow);

		Che autoTruck = new Che();
		autoTruck.updateCheKindEnum(CheKindEnum.AGV);
		autoTruck.setCheShortName("ATRK1");
		autoTruck.setCheId(4L);
		autoTruck.setCheTimeDispatch(timeNow);
		autoTruck.setCheOperatingModeEnum(CheOperatingModeEnum.AUTOTRUCK);

		// Starting move history: fetch is the QC, carry is the ITV, put is the ASC.
		WorkInstruction wi = new WorkInstruction();
		wi.updateMvhsFetchCheIndex(qcChe.getCheId());
		wi.updateMvhsFetchCheId(qcChe.getCheShortName());
		wi.updateMvhsCarryCheIndex(itvChe.getCheId());
		wi.updateMvhsCarryCheId(itvChe.getCheShortName());
		wi.updateMvhsPutCheIndex(ascChe.getCheId());
		wi.updateMvhsPutCheId(ascChe.getCheShortName());

		startHibernateAtYard1111();

		// Datasender or other truck operating mode.
		itvChe.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
		// In TRUCK mode the call must leave the carry che as the ITV; the null third argument
		// stands in the move-purpose position.
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, itvChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());

		// Full ITV self-complete vessel discharge.
		itvChe.setCheOperatingModeEnum(CheOperatingModeEnum.SELFCOMPLETE);
		wi.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
		wi.updateMvhsPutCheIndex(null);
		wi.updateMvhsPutCheId(null);
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, itvChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory put che name should be this ITV.", wi.getMvhsPutCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory put che id should be this ITV.", wi.getMvhsPutCheIndex(), itvChe.getCheId());

		// ITV self-complete vessel discharge, intermediate ASC transfer move.
		itvChe.setCheOperatingModeEnum(CheOperatingModeEnum.SELFCOMPLETE);
		wi.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
		// The same discharge with put already set to the ASC: the ASC must stay, so for vessel
		// discharge the put fields are filled only when empty.
		wi.updateMvhsPutCheIndex(ascChe.getCheId());
		wi.updateMvhsPutCheId(ascChe.getCheShortName());
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, itvChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory put che name should be this ASC.", wi.getMvhsPutCheId(), ascChe.getCheShortName());
		assertEquals("MoveHistory put che id should be this ASC.", wi.getMvhsPutCheIndex(), ascChe.getCheId());

		// Full ITV self-complete vessel load.
		itvChe.setCheOperatingModeEnum(CheOperatingModeEnum.SELFCOMPLETE);
		wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
		// SELFCOMPLETE vessel load with fetch cleared: the ITV fills the empty fetch fields. In
		// the next case, with fetch set to the QC, the QC stays.
		wi.updateMvhsFetchCheIndex(null);
		wi.updateMvhsFetchCheId(null);
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, itvChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory fetch che name should be this ITV.", wi.getMvhsFetchCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory fetch che id should be this ITV.", wi.getMvhsFetchCheIndex(), itvChe.getCheId());

		// ITV self-complete vessel load, intermediate ASC transfer move.
		itvChe.setCheOperatingModeEnum(CheOperatingModeEnum.SELFCOMPLETE);
		wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
		wi.updateMvhsFetchCheIndex(qcChe.getCheId());
		wi.updateMvhsFetchCheId(qcChe.getCheShortName());
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, itvChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory fetch che name should be this QC.", wi.getMvhsFetchCheId(), qcChe.getCheShortName());
		assertEquals("MoveHistory fetch che id should be this QC.", wi.getMvhsFetchCheIndex(), qcChe.getCheId());

		// ITV self-complete delivery.
		itvChe.setCheOperatingModeEnum(CheOperatingModeEnum.SELFCOMPLETE);
		// For Delivery the put che is set to the ASC beforehand, yet the ITV must end up as put.
		// Unlike vessel discharge, a set put che is overwritten.
		wi.updateWiMoveKind(WiMoveKindEnum.Delivery);
		wi.updateMvhsPutCheIndex(ascChe.getCheId());
		wi.updateMvhsPutCheId(ascChe.getCheShortName());
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, itvChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory put che name should be this ITV.", wi.getMvhsPutCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory put che id should be this ITV.", wi.getMvhsPutCheIndex(), itvChe.getCheId());

		// ITV self-complete delivery, intermediate ASC transfer move.
		itvChe.setCheOperatingModeEnum(CheOperatingModeEnum.SELFCOMPLETE);
		wi.updateWiMoveKind(WiMoveKindEnum.Delivery);
		wi.updateMvhsPutCheIndex(ascChe.getCheId());
		wi.updateMvhsPutCheId(ascChe.getCheShortName());
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, itvChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory put che name should be this ITV.", wi.getMvhsPutCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory put che id should be this ITV.", wi.getMvhsPutCheIndex(), itvChe.getCheId());

		// ITV self-complete yard move.
		itvChe.setCheOperatingModeEnum(CheOperatingModeEnum.SELFCOMPLETE);
		// SELFCOMPLETE yard move: put set to the ASC and fetch cleared must both end as the ITV.
		wi.updateWiMoveKind(WiMoveKindEnum.YardMove);
		wi.updateMvhsPutCheIndex(ascChe.getCheId());
		wi.updateMvhsPutCheId(ascChe.getCheShortName());
		wi.updateMvhsFetchCheIndex(null);
		wi.updateMvhsFetchCheId(null);
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, itvChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory put che name should be this ITV.", wi.getMvhsPutCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory put che id should be this ITV.", wi.getMvhsPutCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory fetch che name should be this ITV.", wi.getMvhsFetchCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory fetch che id should be this ITV.", wi.getMvhsFetchCheIndex(), itvChe.getCheId());

		// ASC part of vessel discharge, still waiting for ITV to arrive.
		ascChe.setCheOperatingModeEnum(CheOperatingModeEnum.REQUIREHANDLER);
		// ASC dispatched in REQUIREHANDLER mode on a PLANNED vessel discharge, with put set to the
		// QC and fetch empty. The ASC becomes both put and fetch, and carry stays the ITV left by
		// earlier cases.
		wi.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
		wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		wi.updateMvhsPutCheIndex(qcChe.getCheId());
		wi.updateMvhsPutCheId(qcChe.getCheShortName());
		wi.updateMvhsFetchCheIndex(null);
		wi.updateMvhsFetchCheId(null);
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, ascChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory put che name should be this ASC.", wi.getMvhsPutCheId(), ascChe.getCheShortName());
		assertEquals("MoveHistory put che id should be this ASC.", wi.getMvhsPutCheIndex(), ascChe.getCheId());
		assertEquals("MoveHistory fetch che name should be this ASC.", wi.getMvhsFetchCheId(), ascChe.getCheShortName());
		assertEquals("MoveHistory fetch che id should be this ASC.", wi.getMvhsFetchCheIndex(), ascChe.getCheId());

		// ASC part of vessel discharge, ITV has arrived.
		ascChe.setCheOperatingModeEnum(CheOperatingModeEnum.REQUIREHANDLER);
		wi.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
		// The same ASC dispatch at CARRY_UNDERWAY with fetch and put both set to the QC: put
		// becomes the ASC but fetch stays the QC.
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		wi.updateMvhsPutCheIndex(qcChe.getCheId());
		wi.updateMvhsPutCheId(qcChe.getCheShortName());
		wi.updateMvhsFetchCheIndex(qcChe.getCheId());
		wi.updateMvhsFetchCheId(qcChe.getCheShortName());
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, ascChe, null);
		assertEquals("MoveHistory carry che name should be this ITV.", wi.getMvhsCarryCheId(), itvChe.getCheShortName());
		assertEquals("MoveHistory carry che id should be this ITV.", wi.getMvhsCarryCheIndex(), itvChe.getCheId());
		assertEquals("MoveHistory put che name should be this ASC.", wi.getMvhsPutCheId(), ascChe.getCheShortName());
		assertEquals("MoveHistory put che id should be this ASC.", wi.getMvhsPutCheIndex(), ascChe.getCheId());
		assertEquals("MoveHistory fetch che name should be this QC.", wi.getMvhsFetchCheId(), qcChe.getCheShortName());
		assertEquals("MoveHistory fetch che id should be this QC.", wi.getMvhsFetchCheIndex(), qcChe.getCheId());

		// No carry dispatch time test case. Verify populated full dispatch time and carry dispatch time.
		wi.updateMvhsTimeCarryCheDispatch(null);
		wi.updateMvhsTimeDispatch(null);
		wi.updateMvhsCarryCheId(autoTruck.getCheShortName());
		wi.updateMvhsCarryCheIndex(autoTruck.getCheId());
		ControlTestUtils.getControlDispatcher().updateWorkInstructionDispatchFields(wi, autoTruck, null);
		assertEquals("MoveHistory carry che name should be this AutoTruck", autoTruck.getCheShortName(), wi.getMvhsCarryCheId());
		assertEquals("MoveHistory carry che id should be this AutoTruck", autoTruck.getCheId(), wi.getMvhsCarryCheIndex());
		assertNotNull(wi.getMvhsTimeCarryCheDispatch());
		assertNotNull(wi.getMvhsTimeDispatch());

		endHibernate();
	}


	/**
	 * Tests that the non system bypassed ASC WI will not be flagged as system bypassed if the AGV WI that has a reference to the ASC move is cancelled.
	 *
	 */
	public void testAscWiIsNotSystemBypassedWhenAGVMoveIsCancelled() throws BizViolation {
		// Sets up a vessel-load job where the AGV is dispatched and travelling to the ASC, and the
		// ASC is moving to lift. It then cancels both WAs and checks that neither WI is suspended
		// and that the ASC WA carries the re-dispatch error message.
		final BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		try {
			startHibernateAtYard1111();
			testData.reset(true);
		} finally {
			endHibernate();
		}
		Long agvWiGkey;
		Long agvWaGkey;
		Long transferOutWaGkey;

		startHibernateAtYard1111();
		try {
			final WorkInstruction agvWi = testData.getCarryWi();
			// The keys are assigned inside the try so that the cancel session can hydrate the AGV
			// WI, the AGV WA and the ASC transfer-out WA.
			agvWiGkey = agvWi.getWiGkey();

			//Dispatch the WI to an AGV
			final WorkAssignment agvWa = testData.dispatchCarryWi();
			assertNotNull(agvWa);
			agvWaGkey = agvWa.getWorkassignmentGkey();
			agvWi.updateWiItvWorkAssignment(agvWa);

			//Make sure the AGV has moved toward the ASC
			_agvTasks.processAhtTravelToAscToLoad(agvWa, new Date());

			//Make sure the ASC has moved toward the AGV and lifted the container
			final WorkAssignment transferOutWa = testData.getMoveTo1stTz().getWiCheWorkAssignment();
			transferOutWaGkey = transferOutWa.getWorkassignmentGkey();
			_ascTasks.processAscMovingToLiftContainer(transferOutWa, new Date());

			// Make the carry che available for dispatch.
			testData.getCarryChe().setCheSuspendAutoDispatch(false);
			agvWi.updateIntendedChe(null);
			this.getControlManager().resetPrefTransferFields(agvWi);
			_hibernateApi.save(agvWi);
		} finally {
			_hibernateApi.flush();
			endHibernate();
		}

		//Cancel the original AGV WI
		startHibernateAtYard1111();
		try {
			final WorkAssignment agvWa = WorkAssignment.hydrate(agvWaGkey);
			// Accepting the AGV cancel must reject its WA and leave the AGV WI with suspend state
			// NONE.
			_agvTasks.processAhtCancelAccepted(agvWa, "Opportunistic AGV cancel", new Date());
			assertEquals(WaStatusEnum.REJECTED, agvWa.getWorkassignmentStatusEnum());

			final WorkInstruction agvWi = WorkInstruction.hydrate(agvWiGkey);
			assertEquals(WiSuspendStateEnum.NONE, agvWi.getWiSuspendState());

			final WorkAssignment ascWa = WorkAssignment.hydrate(transferOutWaGkey);
			// Accepting the ASC cancel must reject its WA and record error details.
			_ascTasks.processAscCancelAccepted(ascWa, null, new Date());
			assertEquals(WaStatusEnum.REJECTED, ascWa.getWorkassignmentStatusEnum());
			final String waErrorMsg = ascWa.getWorkassignmentErrorDetails();
			assertNotNull(waErrorMsg);

			// The ASC WI is the AGV WI's previous WI. It must not be suspended, and the ASC WA's
			// error text must equal the CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION
			// message.
			final WorkInstruction ascWi = agvWi.getPreviousWorkInstruction();
			assertEquals(WiSuspendStateEnum.NONE, ascWi.getWiSuspendState());
			assertWaErrorDetails(transferOutWaGkey, ControlUtils.getMessage(ControlPropertyKeys.CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION, null));

		} finally {
			endHibernate();
		}
	}


	public void testSelectDispLadenWiCandidatesToReceiveWithNullWa() throws BizViolation {
		// The instanceof assertion runs before the cast, so the cast cannot throw
		// ClassCastException once it passes.
		final IControlDispatcher dispatcher = getControlDispatcher();
		assertTrue(dispatcher instanceof ControlDispatcherPea);

		// A null WA must produce a non-null empty list. A NullPointerException is caught only to
		// turn it into a failure with a readable message.
		try {
			final List<WorkInstruction> wis = ((ControlDispatcherPea)dispatcher).selectDispLadenWiCandidatesToReceive(null);
			assertNotNull(wis);
			assertTrue(wis.isEmpty());
		} catch (NullPointerException inNpe) {
			fail("call to selectDispLadenWiCandidatesToReceive with null WA resulted in a NPE");
		}
	}


	/**
	 * Try to manually assign a transfer zone WI to an AGV that is
	 * already carrying a laden container from an ASC.
	 */
	public void testManualDispatchAgvToWiCarriedByAsc() throws BizViolation {
		// Adds a transfer-queue WI for the unit at the origin TZ position, with a move number from
		// calculateNewWiMoveNumberPrev and the queue's next sequence number. The later sessions
		// read the carry WI's previous WI, which must exist.
		final BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		startHibernateAtYard1111();
		try {
			testData.reset(true);
			final UnitYardVisit uyv = testData.getUyv();
			WorkQueue wq = WorkQueue.findWorkQueue(WorkQueue.getTransferWqName());
			final WorkInstruction carryWi = testData.getCarryWi();
			final LocPosition tzPos = LocPosition.createYardPosition(
					uyv.getUyvYard(), testData.getOriginTzPosition(), null, uyv.getUyvUfv().getBasicLength(), true);
			WorkInstruction.createWorkInstruction(uyv, carryWi.calculateNewWiMoveNumberPrev(), wq, wq.getNextSequenceNbrForNewWi(), tzPos);
		} finally {
			endHibernate();
		}

		Serializable waGkey = null;
		startHibernateAtYard1111();
		try {
			final WorkInstruction ascWi = testData.getCarryWi().getPreviousWorkInstruction();
			assertNotNull(ascWi);
			//Fake dispatch of the ASC WI.
			ascWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			//Now we should be able to dispatch.
			final WorkAssignment wa = getControlDispatcher().dispatch(String.valueOf(testData.getCarryCheGkey()), ascWi);
			assertNotNull(wa);
			waGkey = wa.getPrimaryKey();
			// The manual dispatch must produce an ITV_RECEIVE WA, and the next session must find
			// it as the carry WI's ITV work assignment.
			assertEquals("Work assignment move purpose should be ", WaMovePurposeEnum.ITV_RECEIVE,
					wa.getWorkassignmentMovePurposeEnum());
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			final WorkAssignment wa = (WorkAssignment)HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
			assertEquals(testData.getCarryWi().getWiItvWorkAssignment(), wa);
		} finally {
			endHibernate();
		}
	}


	/**
	 * Verifies that the QC work assignment is created for the load WorkInstruction
	 * and not for a Yard Shift WorkInstruction of the same unit.
	 */
	public void testQcWaCreatedForCorrectLoadWi() throws BizViolation {
		// A yard-shift WI for the same unit is saved next to the vessel-load WI. The QC dispatch
		// must attach its QC_MOVE WA to the load WI only, and leave the yard-shift WI without a
		// che WA.
		startHibernateAtYard1111();
		// Create Vessel Load Job Test Data
		BasicVesselLoadJobTestData basicVesselLoadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		// Reset test data
		basicVesselLoadData.reset();
		endHibernate();
		startHibernateAtYard1111();
		// Dispatch Carry Wi and assign itv WA to Wi
		basicVesselLoadData.dispatchCarryWi();
		// Load the Put Che
		Long qcGkey = (Long) basicVesselLoadData.getPutCheGkey();
		// qcGkey and qcId are read here but take no part in the assertions that follow.
		String qcId = basicVesselLoadData.getUfv().getPrimaryEqId();
		// Creating Yard Shift Job
		String slot1 = "F08A";
		LocPosition locPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "F08A", null,
				EquipBasicLengthEnum.BASIC20, false);
		assertNotNull(locPos);
		// The yard-shift WI is built field by field: unit yard visit key, YardShift kind, PLANNED
		// stage, move number 5.0, position F08A sized BASIC20, and the thread facility key. It is
		// then saved, and its primary key must be set.
		WorkInstruction workInstruction = new WorkInstruction();
		workInstruction.setFieldValue(MovesField.WI_UYV, basicVesselLoadData.getUyvGkey());
		workInstruction.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.YardShift);
		workInstruction.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
		workInstruction.setFieldValue(MovesField.WI_MOVE_NUMBER, 5.0);
		workInstruction.setFieldValue(MovesField.WI_POSITION, locPos);
		workInstruction.setFieldValue(MovesField.WI_FACILITY, ContextHelper.getThreadFacility().getPrimaryKey());
		HibernateApi.getInstance().save(workInstruction);
		assertNotNull("WorkInstruction is not created", workInstruction.getPrimaryKey());

		endHibernate();
		startHibernateAtYard1111();

		// Dispatch QC Wi and assign QC Wa to Wi
		WorkAssignment qcWorkAssignment = basicVesselLoadData.dispatchQcMove();
		assertNotNull("Qc work assignment was not created", qcWorkAssignment);
		endHibernate();
		startHibernateAtYard1111();

		// QC and Yard Shift WI should have different WA
		WorkInstruction yardShitWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, workInstruction.getPrimaryKey());
		assertNull("Qc WA should not be associated with the YardShift Wi", yardShitWi.getWiCheWorkAssignment());
		assertTrue(WiMoveKindEnum.VeslLoad.equals(basicVesselLoadData.getCarryWi().getWiMoveKind()));
		assertNotNull("Load WI is not associated with the WA", basicVesselLoadData.getCarryWi().getWiCheWorkAssignment());

		// WA should be create for the correct Wi
		WaMovePurposeEnum waMovePurposeEnum = basicVesselLoadData.getCarryWi().getWiCheWorkAssignment().
				getWorkassignmentMovePurposeEnum();
		assertTrue("Is not a QC work assignment", WaMovePurposeEnum.QC_MOVE.equals(waMovePurposeEnum));
		endHibernate();
	}

	/**
	 * After ITV dispatch, ensure that MoveHistory distance are calculated and populated
	 * correctly.
	 *
	 * @throws BizViolation BizViolation
	 */
	public void testMoveHistoryDistances() throws BizViolation {
		// Switches yard 1111 to the given model before building an inter-block job and a
		// vessel-load WI. It updates dispatch fields for both WIs on the inter-block carry che,
		// then checks in a new session that both WIs have positive carry and start distances.
		changeModelForYard1111("1131551");
		startHibernateAtYard1111();
		//purge any unit currently present in yard with the Unit Id used for testing
		ControlTestUtils.purgeUnit("TEST4000024");
		TlsInterblockJobTestData interBlockData = TlsInterblockJobTestData.getTestData();
		interBlockData.reset();
		TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
		final UnitYardVisit uyv = ControlTestUtils.createUnitInYard("TEST4000024", "4200", loadData.getOrigin());
		// The QC che is set up at the load data's QC transfer-zone slot. Its point of work is then
		// used to plan the unit load onto the load carrier visit.
		final Che qcChe = ControlTestUtils.initQcChe(loadData.getPutCheName(), loadData.getLocSlotQcTz(),
				TlsControlTestUtils.getQcTzBlockFieldChanges(), true);
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
		Serializable loadWiGkey = ControlTestUtils.planUnitLoad(uyv, loadData.getCvId(), loadData.getDestination(), pow).getWiGkey();
		// The carry AHT is placed at the destination TZ and the yard is laid out with bollards in
		// the same setup session, before the dispatch fields are updated in the next one.
		AgvTestUtils.positionAhtAtTz(interBlockData.getCarryChe(), interBlockData.getDestinationTzName());
		ControlTestUtils.layoutYardWithBollards();
		endHibernate();
		startHibernateAtYard1111();
		getControlDispatcher().updateWorkInstructionDispatchFields(interBlockData.getCarryWi(),
				interBlockData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		// The load WI is hydrated by its gkey, because the WI object from the setup session
		// belongs to a closed session.
		final WorkInstruction loadWi = WorkInstruction.hydrate(loadWiGkey);
		getControlDispatcher().updateWorkInstructionDispatchFields(loadWi, interBlockData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		endHibernate();
		startHibernateAtYard1111();
		assertMoveHistoryDistanceValues(interBlockData.getCarryWi());
		final WorkInstruction loadWiHydrated = WorkInstruction.hydrate(loadWiGkey);
		assertMoveHistoryDistanceValues(loadWiHydrated);
		endHibernate();
	}

	/**
	 * Make sure the ControlDispatcherPea does not cause NPE's when
	 * a de-stow is requested and no TZ exists.
	 */
	public void testNpeNotThrownWhenNoTZExistsForMaintenanceMoves() {
		startHibernateAtYard1111();
		// An ASH che is initialised and reloaded by gkey in a second session, where the
		// maintenance-request handling runs with a null argument and an empty list.
		Che ash = ControlTestUtils.initAhtChe("SH01", CheKindEnum.ASH);
		Serializable ashGkey = ash.getCheGkey();
		endHibernate();
		try {
			startHibernateAtYard1111();
			ash = Che.hydrate(ashGkey);
			// Make a call to the ControlDispatcherPea to
			// perform the de-stow request.
			((ControlDispatcherPea) this.getControlDispatcher())
					.handleServiceEventsForMaintenanceRequests(ash, null, Collections.emptyList());

			// The service-event check for TZ_DECKER_FAIL_TO_DECK is made against the ASH's short
			// name.
			assertServiceEventExists(EventEnum.TZ_DECKER_FAIL_TO_DECK, ash.getCheShortName(), 0);
			endHibernate();
		} catch (BizViolation inBizViolation) {
			endTransactionAndSession(false);
			failOnException("Not expecting any exception, but caught ", inBizViolation);
		}

	}

	/**
	 * <p>
	 *     {@link IControlDispatcher} is invoked from multiple different sources, which may use different instantiations of
	 *     the bean. Make sure that there is no corruption when multiple invocations are made simultaneously against the
	 *     same underlying Java class definition of that bean.
	 * </p>
	 */
	public void testControlDispatcherConcurrencyIssue() {
		// The check runs once for each of the two dispatcher bean ids looked up from Roastery.
		runTestControlDispatcherConcurrencyIssue("controlDispatcher");
		runTestControlDispatcherConcurrencyIssue("autoControlDispatcher");
	}

	/**
	 * Unit test to verify areUtrSwappableForMove API.
	 * @throws BizViolation
	 */
	public void testAreUtrSwappableForMove() throws BizViolation {
		// Both UTR mocks answer isItv as true any number of times, and are put into replay here
		// before prepareAscUtrTestData wires them into the mocked work assignments.
		final Che utr1 = EasyMock.createMock(Che.class);
		final Che utr2 = EasyMock.createMock(Che.class);
		EasyMock.expect(utr1.isItv()).andReturn(true).anyTimes();
		EasyMock.expect(utr2.isItv()).andReturn(true).anyTimes();
		EasyMock.replay(utr1, utr2);
		// The mocked finder and ASC WIs answer differently as calls accumulate,
		// so the same checks see changing states from case to case.
		final ControlDispatcherPea mockDispatcher = prepareAscUtrTestData(utr1, utr2, 6, 4);

		assertTrue("case 1:A Failed ", mockDispatcher.areUtrSwappableForMove(_wi1, utr2, utr1));
		assertTrue("case 1:B Failed ", mockDispatcher.areUtrSwappableForMove(_wi2, utr2, utr1));
		assertTrue("case 1:C Failed ", mockDispatcher.areUtrSwappableForMove(_wi3, utr1, utr2));
		assertTrue("case 1:D Failed ", mockDispatcher.areUtrSwappableForMove(_wi4, utr2, utr2));

		assertTrue("case 2:A Failed ", mockDispatcher.areUtrSwappableForMove(_wi1, utr2, utr1));
		assertTrue("case 2:B Failed ", mockDispatcher.areUtrSwappableForMove(_wi2, utr2, utr1));
		assertTrue("case 2:C Failed ", mockDispatcher.areUtrSwappableForMove(_wi3, utr1, utr2));
		assertTrue("case 2:D Failed ", mockDispatcher.areUtrSwappableForMove(_wi4, utr2, utr2));

		assertFalse("case 3:A Failed ", mockDispatcher.areUtrSwappableForMove(_wi1, utr2, utr1));
		assertFalse("case 3:B Failed ", mockDispatcher.areUtrSwappableForMove(_wi2, utr2, utr1));
		assertFalse("case 3:C Failed ", mockDispatcher.areUtrSwappableForMove(_wi3, utr1, utr2));
		assertFalse("case 3:D Failed ", mockDispatcher.areUtrSwappableForMove(_wi4, utr2, utr2));
	}

	/**
	 * Unit test to verify canUtrParticipateInSwap API.
	 */
	public void testCanUtrParticipateInSwap() {
		final Che utr1 = EasyMock.createMock(Che.class);
		final Che utr2 = EasyMock.createMock(Che.class);
		EasyMock.expect(utr1.isItv()).andReturn(true).anyTimes();
		EasyMock.expect(utr2.isItv()).andReturn(true).anyTimes();
		EasyMock.replay(utr1, utr2);
		// The mocked finder and ASC WIs answer differently as calls accumulate,
		// so the same checks see changing states from case to case.
		final ControlDispatcherPea mockDispatcher = prepareAscUtrTestData(utr1, utr2, 1, 1);

		assertTrue("case 1:A Failed ", mockDispatcher.canUtrParticipateInSwap(utr1));
		assertTrue("case 1:B Failed ", mockDispatcher.canUtrParticipateInSwap(utr2));

		assertTrue("case 1:A Failed ", mockDispatcher.canUtrParticipateInSwap(utr1));
		assertTrue("case 2:B Failed ", mockDispatcher.canUtrParticipateInSwap(utr2));

		assertFalse("case 3:A Failed ", mockDispatcher.canUtrParticipateInSwap(utr1));
		assertFalse("case 3:B Failed ", mockDispatcher.canUtrParticipateInSwap(utr2));
	}

	/**
	 * @param inCtrlDispatcherId {@link String} - bean id of the instantiation of {@link IControlDispatcher}
	 */
	protected void runTestControlDispatcherConcurrencyIssue(final String inCtrlDispatcherId) {
		// Ten threads each look up the dispatcher bean and insert their own thread id as the fact
		// on every DispatchValidatorImpl of its composite validator. After all threads finish,
		// each recorded rule's first fact must equal the id of the thread that recorded it.
		final int numThreads = 10;
		// A concurrent map, because all ten threads write their entries at the same time.
		final ConcurrentMap<Long, List<DispatchValidatorImpl>> threadRuleMap = new ConcurrentHashMap<>();
		final List testThreads = new ArrayList<>();
		for(int i=0;i<numThreads;++i) {
			testThreads.add(new Thread(new Runnable() {
				@Override
				public void run() {
					final Long threadId = Thread.currentThread().getId();
					final IControlDispatcher ctrlDispatcher = (IControlDispatcher)Roastery.getBean(inCtrlDispatcherId);

					TestCase.assertTrue(ctrlDispatcher != null);
					// Threads whose bean is not a ControlDispatcherPea, or whose validator is not
					// a CompositeDispatchValidator, add no entry to the map.
					if (ctrlDispatcher instanceof ControlDispatcherPea) {
						final IDispatchValidator compValidator = ((ControlDispatcherPea)ctrlDispatcher).getCompositeDispatchValidator();
						if (compValidator instanceof CompositeDispatchValidator) {
							final List<IDispatchValidator> validators = ((CompositeDispatchValidator)compValidator).getCompositeDispatchValidatorList();
							final List<DispatchValidatorImpl> ruleList = new ArrayList<DispatchValidatorImpl>();
							for(final IDispatchValidator validator : validators) {
								if (!(validator instanceof DispatchValidatorImpl)) {
									continue;
								}
								final DispatchValidatorImpl ruleValidator = (DispatchValidatorImpl)validator;
								// If two threads got the same validator object with a shared fact
								// list, get(0) would hold only one thread's id, and the final
								// check would fail for the other thread.
								ruleValidator.insertFacts(Arrays.asList(threadId));
								ruleList.add(ruleValidator);
							}
							TestCase.assertTrue(!ruleList.isEmpty());
							threadRuleMap.put(threadId, ruleList);
						}
					}
				}
			}));
		}
		// All threads are started before any is joined, so their inserts overlap in time.
		testThreads.forEach(a -> ((Thread)a).start());
		testThreads.forEach(a -> {
			try {
				((Thread)a).join();
			} catch (final InterruptedException e) {
				// An interrupt while waiting for a thread fails the test with the interrupt's
				// message.
				fail(e.getMessage());
			}
		});

		// Each rule is checked against the key it was stored under, which is the thread id that
		// thread inserted.
		threadRuleMap.forEach((k,v) -> {
			for(final DispatchValidatorImpl rule : v) {
				assertTrue(rule.getFacts().get(0).equals(k));
			}
		});
	}

	/**
	 *
	 * @param inWi
	 */
	private static void assertMoveHistoryDistanceValues(final WorkInstruction inWi) {
		// Both the carry distance and the distance to the start must be strictly positive; zero
		// fails.
		assertTrue("Distance to destination is wrong", inWi.getMvhsDistOfCarry() > 0);
		assertTrue("Distance to origin is wrong", inWi.getMvhsDistToStart() > 0);
	}

	private void dispatchWorkAssignment(boolean inExpectSuccess) {
		// Resets inter-block data, pre-dispatches the carry WI as ITV_RECEIVE to PENDING_DISPATCH,
		// then dispatches that pending WA and cancels it. In the failure variant the WI is
		// unlinked first, and the expected outcome is a BizViolation keyed
		// DISPATCH_WORK_ASSIGNMENT_HAS_NEITHER_WORK_INSTRUCTIONS_NOR_DRIVE_INSTRUCTION.
		try {
			BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();

			startHibernateAtYard1111();
			testData.reset(true);
			endHibernate();

			startHibernateAtYard1111();

			WorkInstruction wi = testData.getCarryWi();

			Serializable cheGkey = testData.getCarryCheGkey();
			WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(wi,
					cheGkey,
					WaMovePurposeEnum.ITV_RECEIVE, null,
					QueueServerClass.getSynchronousTransferTypeRequest(false),
					null,
					QueueServerClass.getSynchronousTransferTypeRequest(false),
					new Date()
			);
			endHibernate();
			startHibernateAtYard1111();
			wi = testData.getCarryWi();
			wa = WorkAssignment.hydrate(wa.getWorkassignmentGkey());
			// Clearing the WI's ITV work assignment leaves the pending WA with no WIs, which is
			// the state the failure variant needs when it reaches dispatchPendingWorkAssignment.
			if(!inExpectSuccess) {
				wi.updateWiItvWorkAssignment(null);
			}
			assertEquals("Work Assignment Status should be set to ", WaStatusEnum.PENDING_DISPATCH,
					wa.getWorkassignmentStatusEnum());

			assertEquals("Decking Restriction Should be set to ", DeckingRestrictionEnum.TRANSFER_DIRECT,
					wi.getWiDeckingRestrict());

			// On success the pending WA is dispatched to status UNKNOWN on the carry che. The
			// assertions then run in this session and the cancel runs in the next one.
			WorkAssignment dispatchedWa = ControlTestUtils.getControlDispatcher().dispatchPendingWorkAssignment(wa);
			// fail throws AssertionFailedError, not BizViolation, so the catch below does not
			// swallow it.
			if(!inExpectSuccess) {
				fail("Expected dispatch to fail, but succeeded");
			}

			Che che = testData.getCarryChe();

			assertNotNull(dispatchedWa);
			assertEquals("The dispatched WA does not have the correct Che ", dispatchedWa.getWorkassignmentChe(), che);
			assertEquals("The status of the dispatched work assignment is not " + WaStatusEnum.UNKNOWN, dispatchedWa.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);

			endHibernate();
			startHibernateAtYard1111();

			wa = (WorkAssignment) _persister.loadEntity(WorkAssignment.class.getSimpleName(),
					dispatchedWa.getWorkassignmentGkey());
			ControlTestUtils.getControlDispatcher().cancelDispatch(wa, null, new Date());

			assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
			endHibernate();

		} catch (BizViolation inBizViolation) {
			// A BizViolation in the success variant fails the test. In the failure variant only
			// the message key is compared.
			if(inExpectSuccess) {
				fail("Expected dispatch to succeed, but failed" + inBizViolation.getLocalizedMessage());
			}
			assertNotNull(inBizViolation);
			assertEquals(ControlPropertyKeys.DISPATCH_WORK_ASSIGNMENT_HAS_NEITHER_WORK_INSTRUCTIONS_NOR_DRIVE_INSTRUCTION, inBizViolation.getMessageKey());
		}
	}

	/**
	 *
	 * @param inCheAssignment
	 * @return
	 */
	private WorkAssignment dispatch(final CheAssignment inCheAssignment, final Boolean inExpectSuccess) {
		// Message-collector errors are required exactly when failure is expected, so true gives
		// (true, false) and false gives (false, true).
		return dispatch(inCheAssignment, inExpectSuccess, !inExpectSuccess);
	}

	/**
	 *
	 * @param inCheAssignment
	 * @return
	 */
	private WorkAssignment dispatch(final CheAssignment inCheAssignment, final Boolean inExpectSuccess, boolean inExpectMessageCollectorErrors) {
		// Calls dispatch(CheAssignment). With expected failure, a non-null WA fails the test, and
		// the third flag also requires an error in the thread message collector. A BizViolation is
		// logged and fails the test only when success was expected. inExpectSuccess is a Boolean,
		// so passing null throws a NullPointerException when it is unboxed.
		WorkAssignment wa = null;
		try {
			wa = getControlDispatcher().dispatch(inCheAssignment);
			if(!inExpectSuccess) {
				if (wa != null) {
					fail("Expected dispatch to fail, but succeeded (WA was not null)");
				}
				if (inExpectMessageCollectorErrors) {
					if (!ContextHelper.getThreadMessageCollector().hasError()) {
						fail("Expected dispatch to fail, but no message collector errors were present");
					}
				}
			}
			return wa;
		} catch (final BizViolation inBizViolation) {
			LOGGER.warn("Dispatch Failed -" + inBizViolation.getLocalizedMessage());
			assertNotNull(inBizViolation);
			if(inExpectSuccess) {
				fail("Expected dispatch to succeed, but failed");
			}
			// wa is still null here because the exception came out of dispatch before anything was
			// assigned.
			return wa;
		}
	}

	/**
	 * Create a dummy zone
	 *
	 *
	 */
	private static void createCheZoneSpanningBlock(@NotNull final Che inChe, @NotNull final String inAscBlockName) {
		// Builds a zone covering the block's full row, column and tier range and creates it for
		// the che. The block must exist, since its bounds are read without a null check. Each Long
		// bound goes through intValue, which truncates values outside int range.
		final StackBlock block = StackBlock.findStackBlock(inAscBlockName);

		final BlockRange stowageBlockRange = new BlockRange(block,
				Long.valueOf(block.getMinRow()).intValue(),
				Long.valueOf(block.getMaxRow()).intValue(),
				Long.valueOf(block.getMinColumn()).intValue(),
				Long.valueOf(block.getMaxColumn()).intValue(),
				Long.valueOf(block.getMinTier()).intValue(),
				Long.valueOf(block.getMaxTier()).intValue());

		ControlTestUtils.findOrCreateCheZone(inChe, stowageBlockRange);
		// The flush writes the new zone to the database before the collection dispatch queries run
		// in the same session.
		HibernateApi.getInstance().flush();
	}

	private ControlDispatcherPea prepareAscUtrTestData(@NotNull final Che inUtr1, @NotNull final Che inUtr2, final int inReplayWiCount, final int inDispCount) {
		/* WorkInstruction mock objects to be passed to swappable method */
		_wi1 = EasyMock.createMock(WorkInstruction.class);
		_wi2 = EasyMock.createMock(WorkInstruction.class);
		_wi3 = EasyMock.createMock(WorkInstruction.class);
		_wi4 = EasyMock.createMock(WorkInstruction.class);
		// The description and chassis-id methods are stubbed for any number of calls, so strict
		// mocks do not fail when the dispatcher calls them.
		EasyMock.expect(_wi1.describeWi()).andReturn("mock WorkInstruction").anyTimes();
		EasyMock.expect(_wi2.describeWi()).andReturn("mock WorkInstruction").anyTimes();
		EasyMock.expect(_wi3.describeWi()).andReturn("mock WorkInstruction").anyTimes();
		EasyMock.expect(_wi4.describeWi()).andReturn("mock WorkInstruction").anyTimes();
		EasyMock.expect(_wi1.describeWiInclDispatchStateInfo()).andReturn("mock WiInclDispatchStateInfo").anyTimes();
		EasyMock.expect(_wi2.describeWiInclDispatchStateInfo()).andReturn("mock WiInclDispatchStateInfo").anyTimes();
		EasyMock.expect(_wi3.describeWiInclDispatchStateInfo()).andReturn("mock WiInclDispatchStateInfo").anyTimes();
		EasyMock.expect(_wi4.describeWiInclDispatchStateInfo()).andReturn("mock WiInclDispatchStateInfo").anyTimes();
		EasyMock.expect(_wi1.getWiAssignedChassId()).andReturn("mock getWiAssignedChassId").anyTimes();
		EasyMock.expect(_wi2.getWiAssignedChassId()).andReturn("mock getWiAssignedChassId").anyTimes();
		EasyMock.expect(_wi3.getWiAssignedChassId()).andReturn("mock getWiAssignedChassId").anyTimes();
		EasyMock.expect(_wi4.getWiAssignedChassId()).andReturn("mock getWiAssignedChassId").anyTimes();

                /* Mock Asc WorkInstruction objects to be returned by control finder's findRelatedAscWi
                 * method
                 */
		final WorkInstruction ascWi1 = EasyMock.createMock(WorkInstruction.class);
		final WorkInstruction ascWi2 = EasyMock.createMock(WorkInstruction.class);
		final WorkInstruction ascWi3 = EasyMock.createMock(WorkInstruction.class);
		final WorkInstruction ascWi4 = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(ascWi1.describeWiInclDispatchStateInfo()).andReturn("mock WiInclDispatchStateInfo").anyTimes();
		EasyMock.expect(ascWi2.describeWiInclDispatchStateInfo()).andReturn("mock WiInclDispatchStateInfo").anyTimes();
		EasyMock.expect(ascWi3.describeWiInclDispatchStateInfo()).andReturn("mock WiInclDispatchStateInfo").anyTimes();
		EasyMock.expect(ascWi4.describeWiInclDispatchStateInfo()).andReturn("mock WiInclDispatchStateInfo").anyTimes();

		/* Mock WorkInstruction objects to be returned by control finder's findWisForWaOrWaChe
		 * method
		 */
		final List<WorkInstruction> twinPair1 = new ArrayList<WorkInstruction>();
		final List<WorkInstruction> twinPair2 = new ArrayList<WorkInstruction>();
		twinPair1.add(_wi1);
		twinPair1.add(_wi2);
		twinPair2.add(_wi3);
		twinPair2.add(_wi4);


		IControlFinder mockControlFinder = EasyMock.createMock(IControlFinder.class);
		final WorkAssignment itvWa1 = EasyMock.createMock(WorkAssignment.class);
		final WorkAssignment itvWa2 = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(itvWa1.getWorkassignmentChe()).andReturn(inUtr1).anyTimes();
		EasyMock.expect(itvWa1.getWorkassignmentMovePurposeEnum()).andReturn(WaMovePurposeEnum.UNKNOWN).anyTimes();
		EasyMock.expect(itvWa1.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.UNKNOWN).anyTimes();
		EasyMock.expect(itvWa1.getPrimaryKey()).andReturn(1L).anyTimes();
		EasyMock.expect(itvWa2.getWorkassignmentChe()).andReturn(inUtr2).anyTimes();
		EasyMock.expect(itvWa2.getWorkassignmentMovePurposeEnum()).andReturn(WaMovePurposeEnum.UNKNOWN).anyTimes();
		EasyMock.expect(itvWa2.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.UNKNOWN).anyTimes();
		EasyMock.expect(itvWa2.getPrimaryKey()).andReturn(2L).anyTimes();
		// Each UTR has exactly one active WA when queried with purpose UNKNOWN: itvWa1 for the
		// first UTR and itvWa2 for the second, with keys 1 and 2.
		EasyMock.expect(mockControlFinder.findActiveWAsForChe(inUtr1, WaMovePurposeEnum.UNKNOWN)).
				andReturn(Arrays.asList(itvWa1)).anyTimes();
		EasyMock.expect(mockControlFinder.findActiveWAsForChe(inUtr2, WaMovePurposeEnum.UNKNOWN)).
				andReturn(Arrays.asList(itvWa2)).anyTimes();
		EasyMock.expect(mockControlFinder.findWisForWaOrWaChe(itvWa1)).andReturn(twinPair1).anyTimes();
		EasyMock.expect(mockControlFinder.findWisForWaOrWaChe(itvWa2)).andReturn(twinPair2).anyTimes();
		// Each ASC WI reports EC dispatch state FALSE for its first inDispCount calls and TRUE on
		// every later call.
		EasyMock.expect(ascWi1.getWiEcStateDispatch()).andReturn(Boolean.FALSE).times(inDispCount).andReturn(Boolean.TRUE).anyTimes();
		EasyMock.expect(ascWi2.getWiEcStateDispatch()).andReturn(Boolean.FALSE).times(inDispCount).andReturn(Boolean.TRUE).anyTimes();
		EasyMock.expect(ascWi3.getWiEcStateDispatch()).andReturn(Boolean.FALSE).times(inDispCount).andReturn(Boolean.TRUE).anyTimes();
		EasyMock.expect(ascWi4.getWiEcStateDispatch()).andReturn(Boolean.FALSE).times(inDispCount).andReturn(Boolean.TRUE).anyTimes();
		// No ASC WI has a che work assignment, on any number of calls.
		EasyMock.expect(ascWi1.getWiCheWorkAssignment()).andReturn(null).anyTimes();
		EasyMock.expect(ascWi2.getWiCheWorkAssignment()).andReturn(null).anyTimes();
		EasyMock.expect(ascWi3.getWiCheWorkAssignment()).andReturn(null).anyTimes();
		EasyMock.expect(ascWi4.getWiCheWorkAssignment()).andReturn(null).anyTimes();

		/* mock responses for findRelatedItvWi and findRelatedAscWi APIs to consider all the
		 * four WI under one twin
		 */
		EasyMock.expect(mockControlFinder.findRelatedItvWi(_wi1)).andReturn(_wi1).anyTimes();
		EasyMock.expect(mockControlFinder.findRelatedItvWi(_wi2)).andReturn(_wi1).anyTimes();
		EasyMock.expect(mockControlFinder.findRelatedItvWi(_wi3)).andReturn(_wi1).anyTimes();
		EasyMock.expect(mockControlFinder.findRelatedItvWi(_wi4)).andReturn(_wi1).anyTimes();

		// findRelatedAscWi returns null for each WI on its first inReplayWiCount calls, then that
		// WI's own ASC WI on every later call.
		EasyMock.expect(mockControlFinder.findRelatedAscWi(_wi1)).andReturn(null).times(inReplayWiCount).andReturn(ascWi1).anyTimes();
		EasyMock.expect(mockControlFinder.findRelatedAscWi(_wi2)).andReturn(null).times(inReplayWiCount).andReturn(ascWi2).anyTimes();
		EasyMock.expect(mockControlFinder.findRelatedAscWi(_wi3)).andReturn(null).times(inReplayWiCount).andReturn(ascWi3).anyTimes();
		EasyMock.expect(mockControlFinder.findRelatedAscWi(_wi4)).andReturn(null).times(inReplayWiCount).andReturn(ascWi4).anyTimes();


		// The dispatcher under test is a real ControlDispatcherPea, except that getControlFinder
		// returns the mock finder.
		final ControlDispatcherPea mockDispatcher  = new ControlDispatcherPea() {
			@Override
			@NotNull
			protected IControlFinder getControlFinder() {
				return mockControlFinder;
			}
		};
		// Every mock built here enters replay together; the UTR mocks are not listed because the
		// calling tests put them in replay themselves.
		EasyMock.replay(mockControlFinder, _wi1, _wi2, _wi3, _wi4, itvWa1, itvWa2, ascWi1, ascWi2, ascWi3, ascWi4);
		return mockDispatcher;
	}


	/**
	 * Used by the dispatch helper to log the message of a BizViolation before checking whether
	 * failure was expected.
	 */
	private static final Logger LOGGER
			= Logger.getLogger(ControlDispatcherPeaSaTestSuite.class);

	/**
	 * Static, so the mocks are shared by every instance of the suite; each prepareAscUtrTestData
	 * call overwrites them.
	 */
	private static WorkInstruction _wi1;
	private static WorkInstruction _wi2;
	private static WorkInstruction _wi3;
	private static WorkInstruction _wi4;


	// ===========================
	// Fields
	// ===========================

	/**
	 * Temporary attribute for storing and restoring ec flavor
	 */
    private String _originalEcFlavorSetting;

    /**
	 * Destination slot used for testing
	 */
	private static final String DESTINATION = "020141.1";

    // ===========================
	// Constants
	// ===========================
	private static final String PREFIX = "CDPT";

	/**
	 * AGV and ASC task handlers, created once per test instance, which the cancel test calls
	 * directly to simulate machine travel, lift and cancel events.
	 */
	protected final AgvTasks _agvTasks = new AgvTasks();
	protected final AscTasks _ascTasks = new AscTasks();
}
