/*
 * Checks how the CHE dispatcher treats ASC moves whose work instruction was changed around a
 * scheduler run. Each test loads a yard model from a spreadsheet and writes it to the database,
 * then runs the ASC scheduler on the returned block gkey. Where a test edits the work instruction,
 * it does so in its own Hibernate session, either before or after the scheduler run. After
 * dispatch, each test opens a fresh session to check the work assignment and the work
 * instruction's destination. setUp turns a fixed set of log4j loggers up to DEBUG and tearDown
 * turns them down to WARN.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscInspectionsDispatchSaTestSuite extends BaseAscDataTestCase {

	public AscInspectionsDispatchSaTestSuite(final String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Log4j loggers are shared across the whole JVM, so the level set here persists until
		// tearDown resets it.
		setLogLevel(Level.DEBUG);

        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
	}

    /**
     * The same four loggers are set by setUp and tearDown, so one list keeps both in step.
     */
    private static void setLogLevel(Level inLevel) {
        Logger.getLogger(AbstractExtensionCallback.class).setLevel(inLevel);
        Logger.getLogger(ControlDispatcherPea.class).setLevel(inLevel);
        Logger.getLogger(ControlManagerPea.class).setLevel(inLevel);
        Logger.getLogger(ControlUtils.class).setLevel(inLevel);
    }

	@Override
	protected void tearDown() throws Exception {
		// Levels go back to WARN before the base teardown runs, so later tests do not inherit
		// DEBUG output.
		setLogLevel(Level.WARN);

        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();

		super.tearDown();
	}

	/**
	 * The unit's work instruction is sent to a stack in block N8XY and made a yard move before
	 * scheduling; after dispatch its destination must still match the ASC move.
	 */
	public void testUtrInspectionInLandsideDifferentBlock() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscInspectionsDispatchSaTestSuite.testUtrInspectionInLandsideDifferentBlock.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		// Only this block's gkey is passed to the scheduler; the second model is written to the
		// database but not scheduled.
		Serializable blockGkey = writeModelToDatabase(excelModel);
        String filepath2 = "testdata/ascdata/dispatcher/AscInspectionsDispatchSaTestSuite.emptyCantileverBlock.xlsx";
        IAscModel excelModel2 = AscTestUtils.readImminentDispatchModel(filepath2);
        writeModelToDatabase(excelModel2);
        IAscMove move = excelModel.findFirstMoveForUnit("06XY000001");
        // The move carries the gkey of the work instruction created when the model was written,
        // under this optional property.
        Long wiGkey = (Long) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        startHibernateWithAscUser();
        // The session is closed in finally, so the edit is finished and the session released
        // before the scheduler and dispatcher run.
        try {
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            StackBlock cantileverTz = AscTestUtils.findBlockByName("N8XY");
            // Stack in block N8XY found by the coordinates 5 and 1.
            YardStack tzYardStack = AscSchedulerUtils.findYardStack(cantileverTz, 5L, 1L);
            LocPosition toPosition = AscSchedulerUtils.createLocPosition(getYrd1111(), wi.getWiUyv(), tzYardStack, "1");
            wi.updateWiPosition(toPosition);
            wi.updateWiMoveKind(WiMoveKindEnum.YardMove);
        } finally {
            endHibernate();
        }
		// assertSuccess fails the test here if the scheduler run did not succeed.
		IAscModel results = runAscidScheduler(blockGkey).assertSuccess().getResultsModel();
		runCheDispatcher();
		startHibernateWithAscUser();
		try {
			// Rehydrating in a new session reads the state the dispatcher wrote rather than
			// objects cached before dispatch.
			AscMove ascMove = AscMove.hydrate(results.findFirstMoveForUnit("06XY000001").getMoveGkey());
			WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
			assertEquals("unexpected wa status", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			WorkInstruction wi = findWorkInstruction(wa);
			// The assertion passes when the ASC move's destination and the work instruction's
			// to-position are the same; the message describes the failing case.
			assertTrue("transfer zone move was redecked", ascMove.createAscmoveDestinationLocPosition().isSamePosition(wi.getWiToPosition()));
		} finally {
			endHibernate();
		}
	}

    public void testOutboundTransferZoneMoveNotRedecked() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscTransferZoneMovesSaTestSuite.emptyBlock.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        String unitId = "03XY0TEST1";
        String origSlot = "M30041.1";
        String destSlot = "W30024.1";
        // Creates the unit and a yard move from origSlot to destSlot, with no manual edit
        // afterwards.
        createUnitAndYardMove(unitId, origSlot, destSlot);
        IAscModel model = runAscidScheduler(blockGkey).assertSuccess().getResultsModel();

        IAscMove move  = model.findFirstMoveForUnit(unitId);
        // The test only makes sense if the scheduler planned this move through a transfer zone.
        assertTrue(move.isTransferZoneMove());
        runCheDispatcher();
        startHibernateWithAscUser();
        try {
        AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
        WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
        assertEquals("unexpected wa status", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
        WorkInstruction wi = findWorkInstruction(wa);
        // The work instruction reached through the work assignment must be the same one the ASC
        // move holds.
        assertEquals("unexpected wi gkey", ascMove.getAscmoveWorkInstruction(), wi);
        assertTrue("transfer zone move was redecked", ascMove.createAscmoveDestinationLocPosition().isSamePosition(wi.getWiToPosition()));

        } finally {
            endHibernate();
        }
    }

    public void testInspectionChangesTransferZones() throws Exception {
        String filePath = "testdata/ascdata/dispatcher/AscInspectionsDispatchSaTestSuite.emptyCantileverBlock.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        String unitId = "08XY0TEST1";
        String origSlot = "M80041.1";
        String destSlot = "N80081.1";
        // The gkey returned here is used to rehydrate the work instruction in each later session.
        Long wiGkey = createUnitAndYardMove(unitId, origSlot, destSlot);
        startHibernateWithAscUser();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            // Both links are checked before scheduling, so the test starts from an unlinked work
            // instruction.
            assertNull("should not have previous wi", wi.getPreviousWorkInstruction());
            assertNull("should not have previous wi", wi.getNextWorkInstruction());
        } finally {
            endHibernate();
        }
        IAscModel model = runAscidScheduler(blockGkey).assertSuccess().getResultsModel();

        IAscMove move  = model.findFirstMoveForUnit(unitId);
        assertTrue(move.isTransferZoneMove());
        // Declared outside the session so the expected bin gkey can be compared after dispatch.
        Long posBinGkey;
        startHibernateWithAscUser();
        try {
            // Unlike the first test, the edit here comes after the scheduler run, and the move
            // kind is left as it was.
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            StackBlock cantileverTz = AscTestUtils.findBlockByName("S8XY");
            YardStack tzYardStack = AscSchedulerUtils.findYardStack(cantileverTz, 1L, 1L);
            // Stores the bin gkey of the chosen S8XY stack while the session is open, for the
            // check after dispatch.
            posBinGkey = tzYardStack.getAbnGkey();
            LocPosition toPosition = AscSchedulerUtils.createLocPosition(getYrd1111(), wi.getWiUyv(), tzYardStack, "1");
            wi.updateWiPosition(toPosition);
        } finally {
            endHibernate();
        }
        runCheDispatcher();
        startHibernateWithAscUser();
        try {
            AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
            WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
            assertEquals("unexpected wa status", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
            WorkInstruction wi = findWorkInstruction(wa);
            assertEquals("unexpected wi gkey", ascMove.getAscmoveWorkInstruction(), wi);
            // Passes only if the dispatcher kept the to-position edited after scheduling instead
            // of the transfer zone the scheduler chose.
            assertEquals("wi dispatched to incorrect position", posBinGkey, wi.getWiToPosition().getPosBin().getAbnGkey());

        } finally {
            endHibernate();
        }
    }
}
