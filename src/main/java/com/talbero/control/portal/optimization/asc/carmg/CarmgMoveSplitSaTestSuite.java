/*
 * Checks how moves are detected on split-stack carmg blocks whose crane ranges cover a move's
 * origin and destination in different ways. Most tests load a spreadsheet through
 * readModelFromDatabase, which writes it to the database and reads it back as a carmg model, and
 * then count moves by purpose. Where ranges intersect they expect one regular move plus one split
 * intrastack move, and where they don't they expect no moves and no scheduling need. The outbound
 * test also places a UTR at its transfer point in a Hibernate session, then runs the scheduler and
 * the CHE dispatcher before counting. setUp turns on debug logging for the decker and for this
 * suite.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.deckingengine.AbstractRiseDecker;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused", "NewMethodNamingConvention", "JUnitTestCaseWithNoTests"})
public class CarmgMoveSplitSaTestSuite extends BaseAscDataTestCase {

    public CarmgMoveSplitSaTestSuite(String inS) {
        super(inS);
    }

    // Raises logging to DEBUG for AbstractRiseDecker and for this suite's LOGGER after the parent
    // setup, so each test logs decking detail; nothing in this class sets the levels back.
    @Override
    public void setUp() throws Exception {
        super.setUp();
        LogUtils.setLogLevel(AbstractRiseDecker.class, Level.DEBUG);
        LOGGER.setLevel(Level.DEBUG);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Tests for Split-Stack'ed blocks.
    //
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Data given:
     * <li>   start and dest intersect
     * <li>   intersected by 1 crane
     * Expectations:
     * <li>   1 move and 1 split move
     */
    public void testTwoCranesOneCheRangeCoveringOriginOneCoveringDestOneBayIndexOverlap()
            throws Exception {
        // The counts are taken on the model as read back from the database, with no scheduler run
        // in this test.
        IAscModel model = readModelFromDatabase("testdata/ascdata/carmg/singleTestCases/CarmgMoveSplitSaTestSuite-twoCranesOneCheRangeCoveringOriginOneCoveringDestOneBayIndexOverlap.xlsx");
        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.INTRASTACK));
        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.SPLIT_INTRASTACK));

    }


    /**
     * Data given:
     * <li>    Container move
     * <li>    Three cranes, one covering origin, one covering dest
     * <li>    One intersection
     * Expectations:
     * <li>  One move, one split move
     */
    public void testThreeCranesOneCoveringOriginOneCoveringDestOneIntersection()
            throws Exception {
        IAscModel model = readModelFromDatabase("testdata/ascdata/carmg/singleTestCases/CarmgMoveSplitSaTestSuite-threeCranesOneCoveringOriginOneCOveringDestOneIntersection.xlsx");
        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.INTRASTACK));
        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.SPLIT_INTRASTACK));

    }

    /**
     * Data given:
     * <li>   One intrastack move
     * <li>   three UTRs, one covering origin, two covering dest, two overlaps
     * Expectations:
     * <li>   denote split move
     */
    public void testThreeCranesOneCheRangeCoveringOriginTwoCoveringDestTwoIntersections()
            throws Exception {
        IAscModel model = readModelFromDatabase("testdata/ascdata/carmg/singleTestCases/CarmgMoveSplitSaTestSuite-threeCranesOneCheRangeCoveringOriginTwoCoveringDestTwoIntersections.xlsx");
        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.INTRASTACK));
        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.SPLIT_INTRASTACK));
    }


    /**
     * Data given:
     * <li>    3 cranes
     * <li>    container-move
     * <li>    2 UTRs cover origin, 1 covers dest
     * <li>    no intersection
     * Expectations:
     * <li>  will not generate any moves
     */
    public void testThreeCranesOneCheRangeCoveringOriginOneCoveringDestNoIntersections()
            throws Exception {
        // With no intersection both checks must hold: the model reports that no scheduling is
        // required, and its move list is empty.
        IAscModel model = readModelFromDatabase("testdata/ascdata/carmg/singleTestCases/CarmgMoveSplitSaTestSuite-threeCranesOneCheRangeCoveringOriginOneCoveringDestNoIntersections.xlsx");
        assertFalse("scheduling should not be required",
                model.isSchedulingRequired());
        assertTrue("no moves should be detected",
                model.getMoves().isEmpty());
    }

    /**
     * Data given:
     * <li>   Inbound move
     * <li>   UTRs, 1 covering origin, 1 covering dest
     * <li>   -have intersection
     * Expectations:
     * <li>   one move and one split move
     */
    public void testTwoCranesOneCheRangeCoveringOriginOneCoveringDestInbound()
            throws Exception {
        // Revision is switched off on this provider, and the same provider is passed to the read,
        // so the model is built with revision disabled.
        AscTestConfigurationProvider configurationProvider = getCarmgConfigProvider();
        configurationProvider.setRevisionEnabled(false);
        IAscModel model = readModelFromDatabase("testdata/ascdata/carmg/singleTestCases/CarmgMoveSplitSaTestSuite-twoCranesOneCheRangeCoveringOriginOneCoveringDestInbound.xlsx",
                configurationProvider);
        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.TRANSFER_IN));
        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.SPLIT_INTRASTACK));
    }

    /**
     * Data given:
     * <li>   Out bound move
     * <li>   UTRs, 1 covering origin, 1 covering dest
     * <li>   -have intersection
     * Expectations:
     * <li>   one transfer out move and one split move
     */
    public void testTwoCranesOneCheRangeCoveringOriginOneCoveringDestOutbound()
            throws Exception {
        // Revision is disabled on this provider, which is used only for the model read after the
        // Hibernate session; the scheduler call further down takes only the block key.
        AscTestConfigurationProvider configurationProvider = getCarmgConfigProvider();
        configurationProvider.setRevisionEnabled(false);
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel("testdata/ascdata/carmg/singleTestCases/CarmgMoveSplitSaTestSuite-twoCranesOneCheRangeCoveringOriginOneCoveringDestOutbound.xlsx");
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // Everything up to endHibernate runs in one Hibernate session as the ASC user. It resolves
        // position E40711.1 in the thread's yard as a 20-foot position and finds CHE UTR001 and
        // its active work assignment. It then arrives that CHE at its transfer point for the
        // outbound move and sets the decking row tolerance to 5.
        startHibernateWithAscUser();
        String utrId = "UTR001";
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "E40711.1",
                null, EquipBasicLengthEnum.BASIC20, true);
        assertNotNull(pos.getPosBin());
        // Preconditions.checkNotNull throws NullPointerException if the thread has no yard, and
        // the next line does the same if UTR001 is not found, so the test stops before the
        // work-assignment lookup.
        Che che = Che.findCheByShortName(utrId, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        Preconditions.checkNotNull(che);
        WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
        AscTestUtils.arriveUtrAtTpForOutboundMove(che, pos, wa);
        ControlTestUtils.createOrUpdateDeckingRowTolerance(5);
        endHibernate();

        // The model is read after endHibernate, once the arrival and tolerance changes are made.
        // The assertions below count moves on this model, which is read before the scheduler and
        // dispatcher run.
        IAscModel model = readCarmgModelFromDatabase(blockGkey, configurationProvider);
        runAscidScheduler(blockGkey).getResultsModel();
        runCheDispatcher();

        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.TRANSFER_OUT));
        assertEquals("unexpected number of moves", 1, countMoves(model,
                WaMovePurposeEnum.SPLIT_INTRASTACK));
    }


    /**
     * Data given:
     * <li>  Three cranes
     * <li>  One container move
     * <li>  Two cranes covering origin, one covering dest
     * <li>  No intersections
     * Expectations:
     * <li>  will not generate any moves
     */
    public void testThreeCranesOneCheRangeCoveringOriginOneCoveringDestNoIntersectionsAtAll()
            throws Exception {
        // Same expectations as the earlier no-intersection test, for a layout described as having
        // no intersections at all.
        IAscModel model = readModelFromDatabase("testdata/ascdata/carmg/singleTestCases/CarmgMoveSplitSaTestSuite-threeCranesOneCheRangeCoveringOriginOneCoveringDestNoIntersectionsAtAll.xlsx");
        assertFalse("scheduling should not be required",
                model.isSchedulingRequired());
        assertTrue("no moves should be detected",
                model.getMoves().isEmpty());
    }

    // Loads the spreadsheet as an imminent dispatch model, writes it to the database to get the
    // block key, and reads the carmg model back for that key with the given provider. The
    // one-argument form below calls the carmg read without a provider.
    private IAscModel readModelFromDatabase(@NotNull String inFileName,
                                            IAscConfigurationProvider inConfigProvider)
            throws Exception {
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFileName);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        return readCarmgModelFromDatabase(blockGkey, inConfigProvider);
    }

    private IAscModel readModelFromDatabase(@NotNull String inFileName)
            throws Exception {
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFileName);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        return readCarmgModelFromDatabase(blockGkey);
    }

    // Gathers the start and end bay index of every move into a set, so shared bays count once, and
    // requires that set to equal the expected one exactly. Moves 3 to 7 and 7 to 10 give {3, 7,
    // 10}, and any extra or missing bay fails.
    private static void assertExpectedBayIndices(IAscModel inModel, Set<Integer> inExpectedBays) {
        Set<Integer> bayIndices = new HashSet<>();
        for (IAscMove move : inModel.getMoves()) {
            bayIndices.add(move.getStartWaypoint().getCoordinates().getBayIndex());
            bayIndices.add(move.getEndWaypoint().getCoordinates().getBayIndex());
        }
        assertEquals("unexpected bay indices", inExpectedBays, bayIndices);
    }


    // Logger for this suite; setUp raises it to DEBUG for each test.
    private static final Logger LOGGER = Logger.getLogger(CarmgMoveSplitSaTestSuite.class);

}
