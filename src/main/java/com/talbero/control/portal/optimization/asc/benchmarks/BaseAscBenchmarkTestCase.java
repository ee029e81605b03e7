package com.talbero.control.portal.optimization.asc.benchmarks;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitManagerPea;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.stow.IYardStowValidator;
import com.talbero.yard.business.stow.StowValidationRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A base class for benchmarking with DO_NOT_PURGE in block name.
 * Generally speaking, benchmarks DO NOT purge block from database (see the test block name fragment below);
 * the operator should reset at their discretion. If the benchmarked block is found in the database,
 * then sample data will not be reloaded when the test is started.
 *
 */
public abstract class BaseAscBenchmarkTestCase extends BaseAscDataTestCase {

    private static final Logger LOGGER = Logger.getLogger(BaseAscBenchmarkTestCase.class);
    private static final String BIN_MODEL_CODE = "ASCBM";

    /**
     * Set by ensureBlockIsLoaded or reloadBenchmarkBlock. setUp asserts it is non-null before any
     * test method runs.
     */
    private Serializable _blockGkey;

    protected BaseAscBenchmarkTestCase(String inS) {
        super(inS);
        LOGGER.setLevel(Level.INFO);
    }

    protected abstract String getBenchmarkFilepath();

    /**
     *  Initializing the test case
     *
     * @throws Exception upon any error with data loading or processing
     */
    @Override
    public void setUp() throws Exception {
        // Logging from these classes is suppressed before super.setUp runs, so the base set-up is
        // quiet as well.
        suppressLog(UnitManagerPea.class);
        suppressLog(ControlTestUtils.class);
        super.setUp();
        AscTestUtils.setLogsLessVerbose();
        ensureBlockIsLoaded();
        assertNotNull(_blockGkey);
    }

    /**
     * Checks whether the block with the specified name exists in the database; if it does, then does nothing. If it
     * does not exist, then loads the block into the database.
     *
     */
    protected void ensureBlockIsLoaded() throws Exception {
        LOGGER.info("entering ensureBlockIsLoaded()");
        // The spreadsheet is read here only to get the block name. Whether the block is loaded
        // depends on the database alone.
        String blockName = readExcelModel().getBlockName();
        _blockGkey = findStackBlockGkeyMaybeNull(blockName);
        // Null means no block of this name exists in the yard bin model, so the block is purged
        // and loaded from the spreadsheet. An existing block is reused as it is, even if its data
        // no longer matches the spreadsheet.
        if (_blockGkey == null) {
            _blockGkey = reloadBenchmarkBlock();
        } else {
            LOGGER.info("block " + blockName + " was found in the database, and will not be reloaded");
        }
    }

    /**
     * @return the gkey of the benchmark block
     */
    public final Serializable getBenchmarkBlockGkey() {
        return _blockGkey;
    }

    @Nullable
    private Serializable findStackBlockGkeyMaybeNull(String inBlockName) {
        // check if block exists
        startHibernateWithAscUser();
        // The session opened above is ended in the finally block even when the lookup throws.
        try {
            StackBlock myBlock = StackBlock.findStackBlock(AscTestUtils.getYardBinModel(), inBlockName);
            // Null when no block of this name exists.
            return myBlock == null ? null : myBlock.getAbnGkey();
        } finally {
            endHibernate();
        }
    }


    @Override
    public String getTestBlockNameFragement() {
        return "DO_NOT_PURGE"; // means the block will not be purged from the yard by calls to purgeTestBlocks
    }


    @Override
    public String getBinModelCode() {
        return BIN_MODEL_CODE;
    }

    /**
     * Purges, creates and loads the benchmark block into the database.
     *
     * @return the block gkey
     * @throws Exception upon a data loading error
     */
    protected Serializable reloadBenchmarkBlock() throws Exception {
        LOGGER.info("entering reloadBlock()");
        IAscModel excelModel = readExcelModel();
        String blockName = excelModel.getBlockName();

        // Any block of this name is purged before the model is written, so a reload never adds to
        // old data.
        purgeTestBlocks(blockName); // sure to purge test blocks

        _blockGkey = writeModelToDatabase(excelModel);

        clearEventBusOfflineQueue();
        return _blockGkey;
    }

    /**
     *
     * @return the ASC model read from the benchmark spreadsheet
     */
    protected IAscModel readExcelModel() {
        String filepath = getBenchmarkFilepath();
        // The spreadsheet is parsed again on every call. Nothing is cached between calls.
        return AscTestUtils.readImminentDispatchModel(filepath);
    }

    /**
     * Measures the average execution time of the rehandle decker.
     *
     * @throws Exception on error
     */
    public void testRehandleDecker() throws Exception {
        IAscModel excelModel = readExcelModel();
        IAscUnit unitToRedeck = findUnitForRedecking(excelModel);

        Serializable ufvGkey = getUfvGkey(unitToRedeck.getUnitId()); // find unit in database

        // One untimed warm-up run comes before the 20 timed runs, so its cost stays out of the
        // average.
        runRehandle(ufvGkey, excelModel);
        int repeats = 20;
        long elapsed = 0;
        for (int i = 0; i < repeats; i++) {
            elapsed += runRehandle(ufvGkey, excelModel);
        }
        // Integer division truncates: 20 runs totalling 1039 ms log an average of 51 ms.
        long avg = elapsed / repeats;
        LOGGER.info("average rehandle decker time (ms): " + avg);

    }

    /**
     * @param inModel the ASC model
     * @return the first unit in the main stowage block whose first move (if any) is not imminent, or any unit at all
     */
    protected IAscUnit findUnitForRedecking(IAscModel inModel) {
        // prefer a unit in the main stack block...
        for (IAscUnit u : inModel.getUnits()) {
            // Units outside the main stowage block are never chosen by this loop.
            if (u.getLastKnownWaypoint().isInMainStowageBlock()) {

                // ...that has no imminent move
                List<IAscMove> moves = u.getMoves();
                if (moves.isEmpty()) {
                    return u;
                } else {

                    // a unit whose first move is imminent is skipped
                    IAscMove m = moves.get(0);
                    // Only the first move is checked. A unit qualifies if that move is not
                    // imminent, whatever its later moves are.
                    if (!m.getTimeHorizon().equals(ControlAscTimeHorizonEnum.IMMINENT)) {
                        return u;
                    }
                }

            }
        }
        // Fallback when no unit qualifies. If the model has no units, the iterator throws
        // NoSuchElementException here.
        return inModel.getUnits().iterator().next();
    }

    /**
     * @param inUnitId The unitId of a unit
     * @return the hibernate key of the UFV with this id
     * @throws Exception on hibernate error
     */
    protected Serializable getUfvGkey(String inUnitId) throws Exception {
        startHibernateWithAscUser();
        try {

            DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit");
            dq.addDqPredicate(PredicateFactory.eq(UnitField.UFV_UNIT_ID, inUnitId));
            // Expects exactly one UFV per unit id.
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
            return ufv.getUfvGkey();
        } finally {
            endHibernate();
        }
    }


    /**
     * Runs a rehandle decker for the indicated unit.
     *
     * @param inUfvGkey the ufv gkey
     * @param inModel   the ASC model
     * @return the time in milliseconds
     */
    private long runRehandle(Serializable inUfvGkey, IAscModel inModel) throws Exception {
        IAscBlock stowageBlock = inModel.getASCLayout().getStowageBlock();

        // The search range covers the whole stowage block: all bays as rows and all cells as
        // columns.
        long minRow = stowageBlock.getFirstBayIndex();
        long maxRow = stowageBlock.getLastBayIndex();
        long minColumn = stowageBlock.getFirstCellIndex();
        long maxColumn = stowageBlock.getLastCellIndex();
        // An empty list means no stacks are excluded from the search.
        ArrayList<Serializable> avoidStacks = new ArrayList<Serializable>();
        startHibernateWithAscUser();
        try {


            IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");

            // Timing starts after the session start and bean lookup, so only the decking call is
            // measured.
            long mark = System.currentTimeMillis();
            List<Serializable> ufvKeyList = new ArrayList<Serializable>();
            ufvKeyList.add(inUfvGkey);
            Map<Serializable, ChosenSlot> slotMap = controlManager.findRehandleDeckingSolution(ufvKeyList, minRow,
                    maxRow, minColumn, maxColumn, avoidStacks, null, TimeFrame.IMMINENT, -1.0, false);
            // Only a non-null result is checked. The chosen slots themselves are not verified.
            assertNotNull(slotMap);
            return System.currentTimeMillis() - mark;
        } finally {
            endHibernate();
        }
    }


    /**
     * Runs several tests of data provider on benchmark data.
     *
     * @throws Exception upon error with data loading
     */
    public void testDataProvider() throws Exception {
        // Untimed warm-up read, so its cost stays out of the average.
        readAscidSnapshotFromDatabase(getBenchmarkBlockGkey());
        int repeats = 20;

        long elapsed = 0;
        for (int i = 0; i < repeats; i++) {
            long mark = System.currentTimeMillis();
            IAscProblemSnapshot snapshot = readAscidSnapshotFromDatabase(getBenchmarkBlockGkey());
            // The benchmark data must yield exactly two moves. Any other count fails the run.
            assertEquals("unexpected number of moves", 2, snapshot.getModel().getMoves().size());
            elapsed += (System.currentTimeMillis() - mark);
        }
        long avg = elapsed / repeats;
        LOGGER.info("average data provider time (ms): " + avg);
    }

    /**
     * Runs several tests of ASCST data provider on benchmark data.
     *
     * @throws Exception upon error with data loading
     */
    public void testAscstDataProvider() throws Exception {
        // Untimed warm-up read, so its cost stays out of the average.
        readAscstSnapshotFromDatabase(getBenchmarkBlockGkey(), getAscstConfigProvider());
        int repeats = 20;

        long elapsed = 0;
        for (int i = 0; i < repeats; i++) {
            long mark = System.currentTimeMillis();
            IAscProblemSnapshot snapshot = readAscstSnapshotFromDatabase(getBenchmarkBlockGkey(),
                    getAscstConfigProvider());
            assertEquals("unexpected number of moves", 2, snapshot.getModel().getMoves().size());
            elapsed += (System.currentTimeMillis() - mark);
        }
        long avg = elapsed / repeats;
        LOGGER.info("average data provider time (ms): " + avg);
    }


    /**
     * Runs repeated yard stow validations of one unit and logs the average time.
     *
     * @throws Exception upon error with data loading
     */
    public void testYardStowValidator() throws Exception {
        IAscModel model = readAscidModelFromDatabase(getBenchmarkBlockGkey());
        // Takes whichever unit the collection yields first. If the model has no units, this line
        // throws.
        IAscUnit unit = model.getUnits().getCollection().iterator().next();
        // Untimed warm-up validation.
        runStowValidation(unit);

        int repeats = 20;

        // One mark spans all 20 runs here, whereas the data provider tests time each run
        // separately.
        long mark = System.currentTimeMillis();
        for (int i = 0; i < repeats; i++) {
            runStowValidation(unit);
        }
        long elapsed = System.currentTimeMillis() - mark;
        long avg = elapsed / repeats;
        LOGGER.info("average yard stow validation time (ms): " + avg);
    }

    private void runStowValidation(IAscUnit unit) {
        startHibernateWithAscUser();
        try {

            Serializable ufvGkey = unit.getUfvGkey();
            Serializable binGkey = unit.getLastKnownWaypoint().getBinGkey();
            // The request tier is the tier index plus one, so a unit at tier index 0 is validated
            // at tier 1.
            Long tier = (long) (unit.getLastKnownWaypoint().getCoordinates().getTierIndex() + 1);


            // validate the unit against its current position
            StowValidationRequest request = new StowValidationRequest(ufvGkey, binGkey, tier);
            // Errors are collected instead of stopping at the first one, so every run performs the
            // full set of checks.
            request.setSvrFailOnFirstError(false);
            IYardStowValidator yardStowValidator = (IYardStowValidator) PortalApplicationContext.getBean("yardStowValidator");
            yardStowValidator.validateContainerAndPositionSuitability(Collections.singletonList(request), TimeFrame.CURRENT);
        } finally {
            endHibernate();
        }
    }
}
