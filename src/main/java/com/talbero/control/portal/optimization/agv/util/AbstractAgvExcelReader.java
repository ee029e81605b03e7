/*
 * Builds an AhtProblemSnapshot from an Excel workbook that is opened lazily from the given file.
 * readAgvModelConfiguration fills the snapshot's name-indexed registries from named ranges, such
 * as move kinds, job step types and models, zone types and periods. readAgvModel then adds zones,
 * moves and workers built from stats records, in that order, because moves are queued into zones
 * and workers look up moves. Every waypoint passes through findOrCreateWaypoint, which chooses
 * between Excel-backed and helper-built waypoints. Further public methods read fixed-size
 * calculator records and input calculators from named ranges, and a static helper wires a drive
 * time manager to an Excel provider.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.providers.ExcelBackedDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.ExcelBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.ExcelBackedAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.model.AhtControlCommandTypeControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralType;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionTypeControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.AhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.BasicAgvJSMPredicateBuilder;
import com.talbero.control.portal.optimization.agv.model.IAhtControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvActionPMContributionRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvActionStagingByPeriodRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvEarlyFetchPenaltyRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvFetchMaxPMRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvFetchMinPMRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvLateFetchPenaltyRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvMoveKindDepthRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvMoveKindProfileRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvMoveStageZoneRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvParkingCongestionProbabilityRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvSpecialActionRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvTrafficRegimePMProfileRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvTransferTypeLatencyRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvUnladenDrivePenaltyRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvZoneTrafficRegimeRecord;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvZoneTransferTypeAssignmentRecord;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.Period;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.util.BasicCellRangeCalculatorFeeder;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for excel-based readers for AGV model data.
 * <p/>
 * The intent is that this class act as a base, allowing a few functional
 * options wrt waypoint creation and processing:
 * <p/>
 * - Ad-hoc waypoints may be processed, such as {@link ExcelBackedAhtWaypoint}s
 * - waypoints instantiated as part of {@link com.talbero.control.business.agv.AgvModelHelper} or its dependencies.
 * <p/>
 * The zone queue Ids are created in passing here, instead of being tracked by the excel model.
 */
public abstract class AbstractAgvExcelReader {

    /**
     * Records that fail during zone, move or worker processing are logged here together with the
     * record, before the exception is rethrown.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractAgvExcelReader.class);


    /**
     * Queue type passed to generateAgvZoneQueueName in two places: when processPowStatsRecords
     * creates each zone's single queue, and when addMoveToAgvZoneQueue looks that queue up. The
     * two names match only while both places use this constant.
     */
    private final static String AGV_ZONE_QUEUE_EXCEL_READ_TYPE_ALL = "all";



    /**
     * Result object returned by both read methods; the constructor hands it the same collection
     * instances that the registry fields below hold.
     */
    protected final AhtProblemSnapshot _snapshot;

    /**
     * Registries filled by the create methods. Each is created with argument 1, and code in this
     * class reaches first entries with getByIndex(1) and move kinds with getByIndex(i + 1), so
     * positions are treated as one-based.
     */
    protected final IndexSet<IMoveKind> _registeredMoveKinds;
    protected final IndexSet<IAhtDriveStage> _registeredDriveStages;
    protected final IndexSet<ITransferType> _registeredTransferTypes;
    protected final IndexSet<IAhtJobStepType> _registeredJobStepTypes;
    protected final IndexSet<IAhtJobStepModelContext> _registeredJobStepModels;
    protected final IndexSet<IAhtControlActionType> _registeredControlActionTypes;
    protected final IndexSet<IZoneType> _registeredZoneTypes;
    protected final IndexSet<IPeriod> _registeredPeriods;
    protected final IndexSet<IAhtInstructionType> _registeredParkingTypes;
    protected final IndexSet<IAhtWorkerType> _registeredDeferralTypes;
    protected final IndexSet<IAhtSchedulerParameterProfile> _registeredProfileNames;
    protected final IndexSet<IAhtTrafficRegime> _registeredTrafficRegimeNames;
    /**
     * Every waypoint built by findOrCreateWaypoint is added here unless its gkey is already
     * present; nextIndex() on this set supplies the primary key of the next Excel-backed waypoint.
     */
    protected final IndexSet<IAhtWaypoint> _registeredWaypoints;
    /**
     * Order matters here: a worker with no known position is placed on the entry at index 1.
     */
    protected final IndexSet<IAhtWaypoint> _registeredParkingCentroidLocations;
    /**
     * Keyed by maneuver name from DriveOperations; SpeedCharacteristics supplies a pair per
     * maneuver, and the first value of each pair goes to this empty map, the second to the laden
     * map.
     */
    protected final Map<String, Double> _registeredEmptyManeuverCharacteristics;
    protected final Map<String, Double> _registeredLadenManeuverCharacteristics;
    protected final IndexSet<IAhtZone> _registeredZones;
    protected final IndexSet<IAhtMove> _registeredMoves;
    protected final IndexSet<IAhtWorker> _registeredWorkers;
    /**
     * Waypoints read from the header row of the Yard path matrix sheet. Unlike the other
     * registries this one is never given to the snapshot; it only seeds the transfer zone
     * waypoints of the EXEC zone.
     */
    protected final IndexSet<IAhtWaypoint> _registeredAscTZWaypoints;
    /**
     * When true, findOrCreateWaypoint builds only ExcelBackedAhtWaypoint instances and never calls
     * AgvModelHelper, even for names containing WS.
     */
    protected final boolean _useExcelBackedWaypointsOnly;
    protected final File _file;
    /**
     * Opened on demand by setExcelHandler and reused by every later read; stays null until a
     * method that calls setExcelHandler has run.
     */
    private ExcelHandler _excelHandler;

    /**
     * Stores the file and builds empty registries but does not open the workbook, so a missing or
     * unreadable file only surfaces on the first read. Each field is assigned inside its setter
     * call, so the field and the snapshot receive the same instance.
     */
    public AbstractAgvExcelReader(final File inFile, boolean inUseExcelBackedWaypointsOnly) {
        _file = inFile;
        _snapshot = new AhtProblemSnapshot();
        _snapshot.setMoveKinds(_registeredMoveKinds = new IndexSet<IMoveKind>(1));
        _snapshot.setAgvDriveStages(_registeredDriveStages = new IndexSet<IAhtDriveStage>(1));
        _snapshot.setTransferTypes(_registeredTransferTypes = new IndexSet<ITransferType>(1));
        _snapshot.setJobStepTypes(_registeredJobStepTypes = new IndexSet<IAhtJobStepType>(1));
        _snapshot.setAgvControlActionTypes(_registeredControlActionTypes = new IndexSet<IAhtControlActionType>(1));
        _snapshot.setZoneTypes(_registeredZoneTypes = new IndexSet<IZoneType>(1));
        _snapshot.setPeriods(_registeredPeriods = new IndexSet<IPeriod>(1));
        _snapshot.setParkingTypes(_registeredParkingTypes = new IndexSet<IAhtInstructionType>(1));
        _snapshot.setDeferralTypes(_registeredDeferralTypes = new IndexSet<IAhtWorkerType>(1));
        _snapshot.setProfileNames(_registeredProfileNames = new IndexSet<IAhtSchedulerParameterProfile>(1));
        _snapshot.setTrafficRegimeNames(_registeredTrafficRegimeNames = new IndexSet<IAhtTrafficRegime>(1));
        _snapshot.setParkingCentroidLocations(_registeredParkingCentroidLocations = new IndexSet<IAhtWaypoint>(1));
        _snapshot.setEmptyManeuverCharacteristics(_registeredEmptyManeuverCharacteristics = new HashMap<String, Double>(5));
        _snapshot.setLadenManeuverCharacteristics(_registeredLadenManeuverCharacteristics = new HashMap<String, Double>(5));
        _snapshot.setJobStepModels(_registeredJobStepModels = new IndexSet<IAhtJobStepModelContext>(1));
        _snapshot.setWaypoints(_registeredWaypoints = new IndexSet<IAhtWaypoint>(1));

        _snapshot.setZones(_registeredZones = new IndexSet<IAhtZone>(1));
        _snapshot.setMoves(_registeredMoves = new IndexSet<IAhtMove>(1));
        _snapshot.setWorkers(_registeredWorkers = new IndexSet<IAhtWorker>(1));
        _registeredAscTZWaypoints = new IndexSet<IAhtWaypoint>(1);
        _useExcelBackedWaypointsOnly = inUseExcelBackedWaypointsOnly;

    }

    /**
     * Reads in configuration, without zones, moves, agvs.
     */
    public AhtProblemSnapshot readAgvModelConfiguration() throws BizViolation
    {
        // Opening the handler must come first, because setSnapShotTime and the create methods use
        // _excelHandler without opening it themselves. Move kinds and job step types are read
        // before createJobStepModels, which resolves both by index. createParkingCentroidLocations
        // also registers waypoints through findOrCreateWaypoint.
        setExcelHandler();
        setSnapShotTime();
        createMoveKinds();
        createAgvDriveStages();
        createTransferTypes();
        createJobStepTypes();
        createJobStepModels();
        createControlActionTypes();
        createZoneTypes();
        createPeriods();
        createParkingTypes();
        createDeferralTypes();
        createProfileNames();
        createTrafficRegimeNames();
        createManeuverCharacteristics();
        createParkingCentroidLocations();
        return _snapshot;
    }

    
    
    /**
     * Adds zones, moves and workers on top of the configuration. Zones come before moves because
     * each move is queued into the zone named by its record, and moves come before workers because
     * a worker's last job is looked up among the registered moves. Any exception is logged; with
     * assertions enabled the assert then throws AssertionError, otherwise the snapshot is returned
     * holding whatever was registered before the failure.
     */
    public AhtProblemSnapshot readAgvModel(
    )
        throws BizViolation
    {
        try {
            readAgvModelConfiguration();
            createZones();
            registerMoves();
            registerWorkers();
            
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            assert(false);
        }
        return _snapshot;
    }

    /**
     * Reads the whole named range as a raw two-dimensional array and passes it, wrapped in a
     * BasicCellRangeCalculatorFeeder, to a calculator that the data type enum creates under the
     * given name. How the cells are interpreted is left to that calculator. The workbook is opened
     * first if no earlier call opened it.
     */
    @NotNull
    public IIlogInputCalculator createCalculator(
        @NotNull String inCalculatorName,
        @NotNull SnapshotCalculatorDataTypeEnum inDataType,
        @NotNull String inRangeName
    ) throws BizViolation {
        setExcelHandler();

        CellRangeIterator calculatorIterator = _excelHandler.readRange(inRangeName);
        Object[][] calculatorData = calculatorIterator.getOriginalArray();
        BasicCellRangeCalculatorFeeder cellRangeCalculatorFeeder = new BasicCellRangeCalculatorFeeder(calculatorData);
        IIlogInputCalculator inputCalculator = inDataType.createInputCalculator(inCalculatorName);
        inputCalculator.acceptCellRangeFeeder(cellRangeCalculatorFeeder);
        return inputCalculator;
    }



    /**
     * Wraps createCalculator so that the range is read only when call() runs, for example on an
     * executor. BizViolation or any other failure then surfaces from call() rather than from this
     * method, and the call reuses this reader's handler.
     */
    @NotNull
    public Callable createCalculatorReaderCallable(
        @NotNull final String inCalculatorName,
        @NotNull final SnapshotCalculatorDataTypeEnum inDataType,
        @NotNull final String inRangeName
    ) throws BizViolation  {
        Callable<Object> createCalculatorCallable = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return createCalculator(inCalculatorName, inDataType, inRangeName);
            }
        };
        return createCalculatorCallable;
    }

    /**
     * Builds one record per row of ParkingTypes. The other parking ranges are advanced in step
     * with it, so all of them must list their rows in the same order. The MinPM and MaxPM
     * allowance ranges supply two cells per row, so each must hold twice as many cells as there
     * are parking types. Each record carries the type name, zone and move kind of its row.
     */
    @NotNull
    public Collection<AgvSpecialActionRecord> createAgvParkingJobRecord() throws BizViolation {
        setExcelHandler();
        CellRangeIterator parkingTypesCRI = _excelHandler.readRange("ParkingTypes");
        CellRangeIterator parkingZoneCRI = _excelHandler.readRange("ParkingZones");
        CellRangeIterator parkingMoveKindCRI = _excelHandler.readRange("ParkingKinds");
        CellRangeIterator parkingMinPMAllowanceCRI = _excelHandler.readRange("ParkingMinPMallowance");
        CellRangeIterator parkingMaxPMAllowanceCRI = _excelHandler.readRange("ParkingMaxPMallowance");
        CellRangeIterator parkingDueTimesCRI = _excelHandler.readRange("ParkingDueTimes");
        CellRangeIterator parkingCentroidLocationsCRI = _excelHandler.readRange("ParkingCentroidLocations");
        Collection<AgvSpecialActionRecord> results = new ArrayList<AgvSpecialActionRecord>();

        for (int i = 0; i < parkingTypesCRI.getNbrRows(); i++) {
            String parkingTypesName = parkingTypesCRI.nextString();
            String parkingZone = parkingZoneCRI.nextString();
            String parkingMoveKind = parkingMoveKindCRI.nextString();
            double parkingMinPMAllowance = parkingMinPMAllowanceCRI.nextDouble();
            double parkingMinPMAllowanceDue = parkingMinPMAllowanceCRI.nextDouble();
            double parkingMaxPMAllowance = parkingMaxPMAllowanceCRI.nextDouble();
            double parkingMaxPMAllowanceDue = parkingMaxPMAllowanceCRI.nextDouble();
            double parkingNextDueTime = parkingDueTimesCRI.nextDouble();
            String parkingCentroidLocations = parkingCentroidLocationsCRI.nextString();
            AgvSpecialActionRecord agvParkingJobRecord = new AgvSpecialActionRecord(parkingTypesName, parkingZone, parkingMoveKind);


            results.add(agvParkingJobRecord);

        }
        return results;

    }

    /**
     * One record per row of DeferalDurations, which sets the loop count; range names must use the
     * spelling Deferal as written. The type, kind and zone ranges are read in step with it, and
     * DeferalETAFProfile supplies three cells per row. Each record pairs a deferral type with its
     * zone and move kind.
     */
    @NotNull
    public Collection<AgvSpecialActionRecord> createAgvDeferralWorkerRecord() throws BizViolation {
        setExcelHandler();
        CellRangeIterator deferralTypesTypesCRI = _excelHandler.readRange("DeferalTypes");
        CellRangeIterator deferralZoneTypesCRI = _excelHandler.readRange("DeferalZones");
        CellRangeIterator deferralMoveKindTypesCRI = _excelHandler.readRange("DeferalKinds");
        CellRangeIterator deferralDurationsCRI = _excelHandler.readRange("DeferalDurations");
        CellRangeIterator deferralETAFProfileCRI = _excelHandler.readRange("DeferalETAFProfile");
        CellRangeIterator parkingCentroidLocationsCRI = _excelHandler.readRange("ParkingCentroidLocations");
        Collection<AgvSpecialActionRecord> results = new ArrayList<AgvSpecialActionRecord>();


        for (int i = 0; i < deferralDurationsCRI.getNbrRows(); i++) {
            String deferralType = deferralTypesTypesCRI.nextString();
            String deferralMoveKind = deferralMoveKindTypesCRI.nextString();
            double deferralDuration = deferralDurationsCRI.nextDouble();
            double deferralETAFProfile1 = deferralETAFProfileCRI.nextDouble();
            double deferralETAFProfile2 = deferralETAFProfileCRI.nextDouble();
            double deferralETAFProfile3 = deferralETAFProfileCRI.nextDouble();
            String deferralZone = deferralZoneTypesCRI.nextString();
            AgvSpecialActionRecord agvDeferralWorkerRecord = new AgvSpecialActionRecord(deferralType, deferralZone, deferralMoveKind);


            results.add(agvDeferralWorkerRecord);

        }
        return results;

    }

    /**
     * Fills a fixed 3 by 2 matrix row by row from the first six values of MoveStageZones, taken in
     * iterator order: values 1 and 2 go to row 0, values 3 and 4 to row 1, values 5 and 6 to row
     * 2. The range must hold at least six values, and any extra values are ignored.
     */
    @NotNull
    public AgvMoveStageZoneRecord createAgvMoveStageZoneRecord() throws BizViolation {
        setExcelHandler();
        int[][] moveStageZonesMatrix = new int[3][2];
        CellRangeIterator moveStageZonesCRI = _excelHandler.readRange("MoveStageZones");

        moveStageZonesMatrix[0][0] = moveStageZonesCRI.nextInt();
        moveStageZonesMatrix[0][1] = moveStageZonesCRI.nextInt();
        moveStageZonesMatrix[1][0] = moveStageZonesCRI.nextInt();
        moveStageZonesMatrix[1][1] = moveStageZonesCRI.nextInt();
        moveStageZonesMatrix[2][0] = moveStageZonesCRI.nextInt();
        moveStageZonesMatrix[2][1] = moveStageZonesCRI.nextInt();


        return new AgvMoveStageZoneRecord(moveStageZonesMatrix);

    }


    /**
     * Same row-by-row filling into a 3 by 2 matrix, but MoveKindListDepth is read as doubles, so
     * six numeric values are needed.
     */
    @NotNull
    public AgvMoveKindDepthRecord createAgvMoveKindDepthRecord() throws BizViolation {

        setExcelHandler();
        double[][] moveKindDepthRecordMatrix = new double[3][2];
        CellRangeIterator moveKindDepthCRI = _excelHandler.readRange("MoveKindListDepth");

        moveKindDepthRecordMatrix[0][0] = moveKindDepthCRI.nextDouble();
        moveKindDepthRecordMatrix[0][1] = moveKindDepthCRI.nextDouble();
        moveKindDepthRecordMatrix[1][0] = moveKindDepthCRI.nextDouble();

        moveKindDepthRecordMatrix[1][1] = moveKindDepthCRI.nextDouble();
        moveKindDepthRecordMatrix[2][0] = moveKindDepthCRI.nextDouble();

        moveKindDepthRecordMatrix[2][1] = moveKindDepthCRI.nextDouble();


        return new AgvMoveKindDepthRecord(moveKindDepthRecordMatrix);

    }


    /**
     * Reads only three integers from MoveKindProfiles into a flat array in iterator order, so the
     * range needs at least three values.
     */
    @NotNull
    public AgvMoveKindProfileRecord createAgvMoveKindProfileRecord() throws BizViolation {

        setExcelHandler();
        int[] moveKindProfileArray = new int[3];
        CellRangeIterator moveKindProfileCRI = _excelHandler.readRange("MoveKindProfiles");

        moveKindProfileArray[0] = moveKindProfileCRI.nextInt();
        moveKindProfileArray[1] = moveKindProfileCRI.nextInt();
        moveKindProfileArray[2] = moveKindProfileCRI.nextInt();


        return new AgvMoveKindProfileRecord(moveKindProfileArray);

    }

    /**
     * Six integers from ZoneTransferTypeAssignment, filled row by row into a 3 by 2 matrix.
     */
    @NotNull
    public AgvZoneTransferTypeAssignmentRecord createAgvZoneTransferTypeAssignmentRecord() throws BizViolation {

        setExcelHandler();
        int[][] zoneTransferTypeAssignmentMatrix = new int[3][2];
        CellRangeIterator zoneTransferTypeAssignmentCRI = _excelHandler.readRange("ZoneTransferTypeAssignment");

        zoneTransferTypeAssignmentMatrix[0][0] = zoneTransferTypeAssignmentCRI.nextInt();

        zoneTransferTypeAssignmentMatrix[0][1] = zoneTransferTypeAssignmentCRI.nextInt();
        zoneTransferTypeAssignmentMatrix[1][0] = zoneTransferTypeAssignmentCRI.nextInt();
        zoneTransferTypeAssignmentMatrix[1][1] = zoneTransferTypeAssignmentCRI.nextInt();
        zoneTransferTypeAssignmentMatrix[2][0] = zoneTransferTypeAssignmentCRI.nextInt();
        zoneTransferTypeAssignmentMatrix[2][1] = zoneTransferTypeAssignmentCRI.nextInt();

        return new AgvZoneTransferTypeAssignmentRecord(zoneTransferTypeAssignmentMatrix);

    }


    /**
     * Ten integers from ActionStagingByPeriod fill a 5 by 2 matrix row by row: value k, counted
     * from 0, lands at row k / 2 and column k % 2, so the seventh value (k = 6) goes to [3][0].
     */
    @NotNull
    public AgvActionStagingByPeriodRecord createAgvActionStagingByPeriodRecord() throws BizViolation {

        setExcelHandler();
        int[][] actionStagingByPeriodMatrix = new int[5][2];
        CellRangeIterator actionStagingByPeriodCRI = _excelHandler.readRange("ActionStagingByPeriod");

        actionStagingByPeriodMatrix[0][0] = actionStagingByPeriodCRI.nextInt();

        actionStagingByPeriodMatrix[0][1] = actionStagingByPeriodCRI.nextInt();
        actionStagingByPeriodMatrix[1][0] = actionStagingByPeriodCRI.nextInt();
        actionStagingByPeriodMatrix[1][1] = actionStagingByPeriodCRI.nextInt();
        actionStagingByPeriodMatrix[2][0] = actionStagingByPeriodCRI.nextInt();
        actionStagingByPeriodMatrix[2][1] = actionStagingByPeriodCRI.nextInt();
        actionStagingByPeriodMatrix[3][0] = actionStagingByPeriodCRI.nextInt();
        actionStagingByPeriodMatrix[3][1] = actionStagingByPeriodCRI.nextInt();
        actionStagingByPeriodMatrix[4][0] = actionStagingByPeriodCRI.nextInt();
        actionStagingByPeriodMatrix[4][1] = actionStagingByPeriodCRI.nextInt();


        return new AgvActionStagingByPeriodRecord(actionStagingByPeriodMatrix);

    }


    /**
     * Same 5 by 2 row-by-row layout as the staging matrix, read from ActionPMContribution, which
     * needs ten integers.
     */
    @NotNull
    public AgvActionPMContributionRecord createAgvActionPMContributionRecord() throws BizViolation {

        setExcelHandler();
        int[][] actionPMContributionMatrix = new int[5][2];
        CellRangeIterator actionPMContributionCRI = _excelHandler.readRange("ActionPMContribution");

        actionPMContributionMatrix[0][0] = actionPMContributionCRI.nextInt();

        actionPMContributionMatrix[0][1] = actionPMContributionCRI.nextInt();
        actionPMContributionMatrix[1][0] = actionPMContributionCRI.nextInt();
        actionPMContributionMatrix[1][1] = actionPMContributionCRI.nextInt();
        actionPMContributionMatrix[2][0] = actionPMContributionCRI.nextInt();
        actionPMContributionMatrix[2][1] = actionPMContributionCRI.nextInt();
        actionPMContributionMatrix[3][0] = actionPMContributionCRI.nextInt();
        actionPMContributionMatrix[3][1] = actionPMContributionCRI.nextInt();
        actionPMContributionMatrix[4][0] = actionPMContributionCRI.nextInt();
        actionPMContributionMatrix[4][1] = actionPMContributionCRI.nextInt();


        return new AgvActionPMContributionRecord(actionPMContributionMatrix);

    }


    /**
     * Only four integers are read from ZoneTrafficRegimes, into a 2 by 2 matrix row by row.
     */
    @NotNull
    public AgvZoneTrafficRegimeRecord createAgvZoneTrafficRegimeRecord() throws BizViolation {

        setExcelHandler();
        int[][] zoneTrafficRegimeMatrix = new int[2][2];
        CellRangeIterator zoneTrafficRegimeCRI = _excelHandler.readRange("ZoneTrafficRegimes");

        zoneTrafficRegimeMatrix[0][0] = zoneTrafficRegimeCRI.nextInt();

        zoneTrafficRegimeMatrix[0][1] = zoneTrafficRegimeCRI.nextInt();
        zoneTrafficRegimeMatrix[1][0] = zoneTrafficRegimeCRI.nextInt();
        zoneTrafficRegimeMatrix[1][1] = zoneTrafficRegimeCRI.nextInt();

        return new AgvZoneTrafficRegimeRecord(zoneTrafficRegimeMatrix);

    }


    /**
     * Six integers from TrafficRegimePMProfiling, filled row by row into a 3 by 2 matrix.
     */
    @NotNull
    public AgvTrafficRegimePMProfileRecord createAgvTrafficRegimePMProfileRecord() throws BizViolation {

        setExcelHandler();
        int[][] trafficRegimePMProfileMatrix = new int[3][2];
        CellRangeIterator trafficRegimePMProfileCRI = _excelHandler.readRange("TrafficRegimePMProfiling");

        trafficRegimePMProfileMatrix[0][0] = trafficRegimePMProfileCRI.nextInt();

        trafficRegimePMProfileMatrix[0][1] = trafficRegimePMProfileCRI.nextInt();
        trafficRegimePMProfileMatrix[1][0] = trafficRegimePMProfileCRI.nextInt();
        trafficRegimePMProfileMatrix[1][1] = trafficRegimePMProfileCRI.nextInt();
        trafficRegimePMProfileMatrix[2][0] = trafficRegimePMProfileCRI.nextInt();
        trafficRegimePMProfileMatrix[2][1] = trafficRegimePMProfileCRI.nextInt();

        return new AgvTrafficRegimePMProfileRecord(trafficRegimePMProfileMatrix);

    }


    /**
     * Six doubles from ParkingCongestionProbabilities fill a 3 by 2 matrix row by row, so
     * fractional values are kept as read.
     */
    @NotNull
    public AgvParkingCongestionProbabilityRecord createAgvParkingCongestionProbabilityRecord() throws BizViolation {

        setExcelHandler();
        double[][] parkingCongestionProbabilityMatrix = new double[3][2];
        CellRangeIterator parkingCongestionProbabilityCRI = _excelHandler.readRange("ParkingCongestionProbabilities");

        parkingCongestionProbabilityMatrix[0][0] = parkingCongestionProbabilityCRI.nextDouble();

        parkingCongestionProbabilityMatrix[0][1] = parkingCongestionProbabilityCRI.nextDouble();
        parkingCongestionProbabilityMatrix[1][0] = parkingCongestionProbabilityCRI.nextDouble();
        parkingCongestionProbabilityMatrix[1][1] = parkingCongestionProbabilityCRI.nextDouble();
        parkingCongestionProbabilityMatrix[2][0] = parkingCongestionProbabilityCRI.nextDouble();
        parkingCongestionProbabilityMatrix[2][1] = parkingCongestionProbabilityCRI.nextDouble();

        return new AgvParkingCongestionProbabilityRecord(parkingCongestionProbabilityMatrix);

    }


    /**
     * Fifteen integers from EarlyFetchPenalties fill a 5 by 3 matrix with three values per row:
     * value k goes to [k / 3][k % 3], so the eighth value (k = 7) lands at [2][1].
     */
    @NotNull
    public AgvEarlyFetchPenaltyRecord createAgvEarlyFetchPenaltyRecord() throws BizViolation {

        setExcelHandler();
        int[][] earlyFetchPenaltyMatrix = new int[5][3];
        CellRangeIterator earlyFetchPenaltyCRI = _excelHandler.readRange("EarlyFetchPenalties");

        earlyFetchPenaltyMatrix[0][0] = earlyFetchPenaltyCRI.nextInt();

        earlyFetchPenaltyMatrix[0][1] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[0][2] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[1][0] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[1][1] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[1][2] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[2][0] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[2][1] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[2][2] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[3][0] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[3][1] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[3][2] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[4][0] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[4][1] = earlyFetchPenaltyCRI.nextInt();
        earlyFetchPenaltyMatrix[4][2] = earlyFetchPenaltyCRI.nextInt();

        return new AgvEarlyFetchPenaltyRecord(earlyFetchPenaltyMatrix);

    }

    /**
     * Same 5 by 3 layout as the early fetch penalties, read from LateFetchPenalties, which needs
     * fifteen integers.
     */
    @NotNull
    public AgvLateFetchPenaltyRecord createAgvLateFetchPenaltyRecord() throws BizViolation {

        setExcelHandler();
        int[][] lateFetchPenaltyMatrix = new int[5][3];
        CellRangeIterator lateFetchPenaltyCRI = _excelHandler.readRange("LateFetchPenalties");

        lateFetchPenaltyMatrix[0][0] = lateFetchPenaltyCRI.nextInt();

        lateFetchPenaltyMatrix[0][1] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[0][2] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[1][0] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[1][1] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[1][2] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[2][0] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[2][1] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[2][2] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[3][0] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[3][1] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[3][2] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[4][0] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[4][1] = lateFetchPenaltyCRI.nextInt();
        lateFetchPenaltyMatrix[4][2] = lateFetchPenaltyCRI.nextInt();

        return new AgvLateFetchPenaltyRecord(lateFetchPenaltyMatrix);

    }

    /**
     * Same 5 by 3 layout again, read from UnladenDrivePenalties.
     */
    @NotNull
    public AgvUnladenDrivePenaltyRecord createAgvUnladenDrivePenaltyRecord() throws BizViolation {

        setExcelHandler();
        int[][] unladenDrivePenaltyMatrix = new int[5][3];
        CellRangeIterator unladenDriveCRI = _excelHandler.readRange("UnladenDrivePenalties");

        unladenDrivePenaltyMatrix[0][0] = unladenDriveCRI.nextInt();

        unladenDrivePenaltyMatrix[0][1] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[0][2] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[1][0] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[1][1] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[1][2] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[2][0] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[2][1] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[2][2] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[3][0] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[3][1] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[3][2] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[4][0] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[4][1] = unladenDriveCRI.nextInt();
        unladenDrivePenaltyMatrix[4][2] = unladenDriveCRI.nextInt();

        return new AgvUnladenDrivePenaltyRecord(unladenDrivePenaltyMatrix);

    }

    /**
     * Twelve integers from TransferTypeLatency fill a 6 by 2 matrix row by row; the range must
     * supply all twelve.
     */
    @NotNull
    public AgvTransferTypeLatencyRecord createAgvTransferTypeLatencyRecord() throws BizViolation {

        setExcelHandler();
        int[][] transferTypeLatencyMatrix = new int[6][2];
        CellRangeIterator transferTypeLatencyCRI = _excelHandler.readRange("TransferTypeLatency");

        transferTypeLatencyMatrix[0][0] = transferTypeLatencyCRI.nextInt();

        transferTypeLatencyMatrix[0][1] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[1][0] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[1][1] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[2][0] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[2][1] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[3][0] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[3][1] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[4][0] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[4][1] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[5][0] = transferTypeLatencyCRI.nextInt();
        transferTypeLatencyMatrix[5][1] = transferTypeLatencyCRI.nextInt();

        return new AgvTransferTypeLatencyRecord(transferTypeLatencyMatrix);

    }

    /**
     * Six integers from MinPMProfiling, filled row by row into a 3 by 2 matrix.
     */
    @NotNull
    public AgvFetchMinPMRecord createAgvFetchMinPMRecord() throws BizViolation {

        setExcelHandler();
        int[][] fetchMinPMMatrix = new int[3][2];
        CellRangeIterator fetchMinPMCRI = _excelHandler.readRange("MinPMProfiling");

        fetchMinPMMatrix[0][0] = fetchMinPMCRI.nextInt();

        fetchMinPMMatrix[0][1] = fetchMinPMCRI.nextInt();
        fetchMinPMMatrix[1][0] = fetchMinPMCRI.nextInt();
        fetchMinPMMatrix[1][1] = fetchMinPMCRI.nextInt();
        fetchMinPMMatrix[2][0] = fetchMinPMCRI.nextInt();
        fetchMinPMMatrix[2][1] = fetchMinPMCRI.nextInt();

        return new AgvFetchMinPMRecord(fetchMinPMMatrix);

    }

    /**
     * Six integers from MaxPMProfiling, in the same 3 by 2 layout as the MinPM record.
     */
    @NotNull
    public AgvFetchMaxPMRecord createAgvFetchMaxPMRecord() throws BizViolation {

        setExcelHandler();
        int[][] fetchMaxPMMatrix = new int[3][2];
        CellRangeIterator fetchMaxPMCRI = _excelHandler.readRange("MaxPMProfiling");

        fetchMaxPMMatrix[0][0] = fetchMaxPMCRI.nextInt();

        fetchMaxPMMatrix[0][1] = fetchMaxPMCRI.nextInt();
        fetchMaxPMMatrix[1][0] = fetchMaxPMCRI.nextInt();
        fetchMaxPMMatrix[1][1] = fetchMaxPMCRI.nextInt();
        fetchMaxPMMatrix[2][0] = fetchMaxPMCRI.nextInt();
        fetchMaxPMMatrix[2][1] = fetchMaxPMCRI.nextInt();

        return new AgvFetchMaxPMRecord(fetchMaxPMMatrix);

    }


    /**
     * Returns only the first value of the PR_OUTPUT_OBJ range, read as a double.
     */
    public double readObjectiveValue() throws BizViolation {
        setExcelHandler();
        CellRangeIterator objectiveValueIterator = _excelHandler.readRange("PR_OUTPUT_OBJ");

        return objectiveValueIterator.nextDouble();


    }

    /**
     * Opens the workbook at most once per reader. Later calls see a non-null handler and return,
     * so every read shares one handler and its active sheet. The handler is never closed here.
     */
    protected void setExcelHandler() throws BizViolation {
        if (_excelHandler == null) {
            _excelHandler = ExcelHandler.open(_file.getPath());
        }
    }

    /**
     * May return null if no method that calls setExcelHandler has run yet.
     */
    public ExcelHandler getExcelHandler() {
        return _excelHandler;
    }

    public void overrideSnapshotTime(Date inSnapshotTime) {
        //TODO zeroing all timestamps based on the CellRange would be best.
    }

    /**
     * Relies on _excelHandler already being open. Every value in the START_TIME range of the Cover
     * sheet is cast to Date and set in turn, so with several cells the last one wins, and a cell
     * that is not a Date throws ClassCastException.
     */
    protected void setSnapShotTime() {
        CellRangeIterator moveKindIterator = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "START_TIME", "Cover");

        while(moveKindIterator.hasNext()) {
            _snapshot.setSnapshotTime((Date) moveKindIterator.next());
        }
    }

    /**
     * The order of MoveKinds defines each kind's index, which createJobStepModels pairs with the
     * rows of MoveKindWorkflow (row i with index i + 1). Other methods look kinds up by name keys
     * such as LOAD, DSCH and YARD.
     */
    protected void createMoveKinds() {
        CellRangeIterator moveKindIterator = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "MoveKinds", "Parms");

        while (moveKindIterator.hasNext()) {
            _registeredMoveKinds.add(new MoveKind(moveKindIterator.nextString()));
        }
    }

    /**
     * One stage per name in MoveStageNames. processMoveRecords does not use these instances; it
     * builds its own Fetch and Put stages.
     */
    protected void createAgvDriveStages() {
        CellRangeIterator driveStageIterator = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "MoveStageNames", "Parms");

        while (driveStageIterator.hasNext()) {
            _registeredDriveStages.add(new AhtDriveStage(driveStageIterator.nextString()));
        }
    }
    /**
     * One BasicTransferType per name in the TransferTypes range of the Parms sheet, registered in
     * sheet order.
     */
    protected void createTransferTypes() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "TransferTypes", "Parms");
        while (it.hasNext()) {
            String name = it.nextString();
            _registeredTransferTypes.add(new BasicTransferType(name));
        }
    }
    /**
     * The sheet order of JobSteps fixes the index each type gets. The numbers in
     * JobStepModelConfiguration refer to these indexes, so reordering the JobSteps range changes
     * every workflow's step sequence.
     */
    protected void createJobStepTypes() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "JobSteps", "Parms");
        while (it.hasNext()) {
            String name = it.nextString();
            _registeredJobStepTypes.add(new AhtJobStepType(name));
        }
    }
    protected void createJobStepModels() {
        // The four one-element lists act as out-parameters for gatherJobStepModelVariables, which
        // adds exactly one array or map to each; the element at index 0 of each is then taken out.
        ArrayList<String[]> wfNamesArray = new ArrayList<String[]>();
        String[] workflowNames = null;
        ArrayList<Map<IMoveKind,IAhtControlActionPredicate>> predicatesArray = new ArrayList<Map<IMoveKind,IAhtControlActionPredicate>>();
        Map<IMoveKind,IAhtControlActionPredicate> predicates = null;
        ArrayList<Integer[]> wfAssignmentsArray = new ArrayList<Integer[]>();
        Integer[] workflowAssignments = null;
        ArrayList<Integer[][]> valuesArray = new ArrayList<Integer[][]>();
        Integer[][] values = null;

        gatherJobStepModelVariables(wfNamesArray, predicatesArray, wfAssignmentsArray, valuesArray);

        workflowNames = wfNamesArray.get(0);
        predicates = predicatesArray.get(0);
        workflowAssignments = wfAssignmentsArray.get(0);
        values = valuesArray.get(0);

        // Loops once per row of MoveKindWorkflow. The cell holds a one-based workflow number w, so
        // the workflow's name is workflowNames[w - 1] and its steps are row values[w - 1]. For
        // example, if row 0 holds 2, the model gets the second JobStepModelNames entry, the job
        // step types whose indexes appear in the second configuration row, and the predicate of
        // move kind index 1.
        for ( int i=0; i<workflowAssignments.length; i++ ) {
            List<IAhtJobStepType> jobStepNames = new ArrayList<IAhtJobStepType>();
            // Each configuration cell is looked up as a job step type index. An index for which
            // getByIndex throws is left out, so a row can yield a shorter sequence than the range
            // width.
            for ( Integer item : values[workflowAssignments[i]-1] ) {
                try {
                    jobStepNames.add(_registeredJobStepTypes.getByIndex(item));
                } catch ( Exception e ) {
                }
            }
            // The workflow name picks the predicate. Names ending in REPOSITION match the
            // PARKING_AT_WATERSIDE_ASC instruction type, names ending in CANCEL match the CANCEL
            // control command, and any other name takes the predicate built for move kind index i
            // + 1. The name is passed for both of the first two constructor arguments, and if
            // building the model throws, no model is added for that row.
            try {
                if (workflowNames[workflowAssignments[i] -1].endsWith("REPOSITION"))
                {
                    _registeredJobStepModels.add(new AhtJobStepModelContext(workflowNames[workflowAssignments[i]-1], workflowNames[workflowAssignments[i]-1],
                        new AhtInstructionTypeControlActionPredicate(new AhtInstructionType(IAhtInstructionType.PARKING_AT_WATERSIDE_ASC)), jobStepNames));
                }
                else if (workflowNames[workflowAssignments[i] -1].endsWith("CANCEL"))
                {
                    _registeredJobStepModels.add(new AhtJobStepModelContext(workflowNames[workflowAssignments[i]-1], workflowNames[workflowAssignments[i]-1],
                            new AhtControlCommandTypeControlActionPredicate(Arrays.asList(ControlCommandType.CANCEL)), jobStepNames));
                }
                else
                {
                _registeredJobStepModels.add(new AhtJobStepModelContext(workflowNames[workflowAssignments[i]-1], workflowNames[workflowAssignments[i]-1],
                        predicates.get(_registeredMoveKinds.getByIndex(i + 1)), jobStepNames));
                }
            } catch ( Exception e ) {
            }
        }
    }
    /**
     * JobStepModelNames cells are cast straight to String, and MoveKindWorkflow and
     * JobStepModelConfiguration cells are cast to Double and truncated with intValue, so a text
     * cell in either numeric range throws ClassCastException.
     */
    protected void gatherJobStepModelVariables (
        ArrayList<String[]> inOutWorkflowNamesArray,
        ArrayList<Map<IMoveKind,IAhtControlActionPredicate>> inOutPredicatesArray,
        ArrayList<Integer[]> inOutWorkflowAssignmentsArray,
        ArrayList<Integer[][]> inOutValuesArray
    ) {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "JobStepModelNames", "Parms");
        inOutWorkflowNamesArray.add(new String[it.getNbrRows()]);
        for ( int i=0; i<it.getNbrRows(); i++ ) {
            inOutWorkflowNamesArray.get(0)[i] = (String) it.getRelative(i, 0);
        }
        // Predicates are built from the move kinds already registered, so createMoveKinds must
        // have run first.
        inOutPredicatesArray.add(BasicAgvJSMPredicateBuilder.buildPredicates(_registeredMoveKinds));

        // Create WorkflowAssignment array from MoveKindWorkflow
        CellRangeIterator it1 = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "MoveKindWorkflow", "Parms");
        inOutWorkflowAssignmentsArray.add(new Integer[it1.getNbrRows()]);
        for ( int i=0; i<it1.getNbrRows(); i++ ) {
            inOutWorkflowAssignmentsArray.get(0)[i] = ((Double)it1.getRelative(i, 0)).intValue();
        }

        // Create Values array from JobStepModelConfiguration
        CellRangeIterator workflowIterator = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "JobStepModelConfiguration", "Parms");
        // The values matrix takes the full width of JobStepModelConfiguration, with one row per
        // workflow; for example, a cell holding 3.0 becomes job step type index 3.
        inOutValuesArray.add(new Integer[workflowIterator.getNbrRows()][workflowIterator.getNbrCols()]);
        for ( int i=0; i<workflowIterator.getNbrRows(); i++ ) {
            for ( int j=0; j<workflowIterator.getNbrCols(); j++ ) {
                inOutValuesArray.get(0)[i][j] = ((Double)workflowIterator.getRelative(i, j)).intValue();
            }
        }
    }
    /**
     * One control action type per name in ControlActionNames, in sheet order.
     */
    protected void createControlActionTypes() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "ControlActionNames", "Parms");

        while (it.hasNext()) {
            String name = it.nextString();
            _registeredControlActionTypes.add(new AhtControlActionType(name));
        }
    }
    /**
     * The zone type names must include ASC and Quay, because processPowStatsRecords looks both up
     * by key when it builds zones.
     */
    protected void createZoneTypes() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "ZoneNames", "Parms");

        while (it.hasNext()) {
            String name = it.nextString();
            _registeredZoneTypes.add(new ZoneType(name));
        }
    }
    /**
     * One Period per name in PeriodNames, registered in sheet order.
     */
    protected void createPeriods() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "PeriodNames", "Parms");

        while (it.hasNext()) {
            String name = it.nextString();
            _registeredPeriods.add(new Period(name));
        }
    }
    /**
     * Parking type names come from the ParkingTypes range of the Parms sheet;
     * createAgvParkingJobRecord reads a range with the same name through readRange.
     */
    protected void createParkingTypes() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "ParkingTypes", "Parms");

        while (it.hasNext()) {
            String name = it.nextString();
            _registeredParkingTypes.add(new AhtInstructionType(name));
        }
    }

    /**
     * Reads the DeferalTypes range, spelled as written; each name becomes an AhtDeferralType held
     * in a registry of worker types.
     */
    protected void createDeferralTypes() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "DeferalTypes", "Parms");

        while (it.hasNext()) {
            String name = it.nextString();
            _registeredDeferralTypes.add(new AhtDeferralType(name));
        }

    }

    /**
     * One scheduler parameter profile per name in ProfileNames.
     */
    protected void createProfileNames() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "ProfileNames", "Parms");
        while (it.hasNext()) {
            String name = it.nextString();
            _registeredProfileNames.add(new AhtSchedulerParameterProfile(name));
        }
    }

    /**
     * One traffic regime per name in TrafficRegimeNames.
     */
    protected void createTrafficRegimeNames() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "TrafficRegimeNames", "Parms");
        while (it.hasNext()) {
            String name = it.nextString();
            _registeredTrafficRegimeNames.add(new AhtTrafficRegime(name));
        }
    }

    /**
     * Each centroid name goes through findOrCreateWaypoint, so it is also registered among all
     * waypoints. It joins the centroid list only if its gkey is not already there, and the first
     * one added becomes the fallback start position for workers.
     */
    protected void createParkingCentroidLocations() {
        CellRangeIterator it = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "ParkingCentroidLocations", "Parms");
        while (it.hasNext()) {
            String name = it.nextString();
            AhtWaypoint waypoint = findOrCreateWaypoint(name);
            if ((waypoint != null) && (!_registeredParkingCentroidLocations.containsKey(waypoint.getGkey()))) {
                _registeredParkingCentroidLocations.add(waypoint);
            }
        }
    }

    /**
     * Walks DriveOperations and, for each maneuver, consumes two cells of SpeedCharacteristics,
     * empty first and laden second. For example, three maneuvers need six characteristic cells. A
     * repeated maneuver name overwrites the earlier pair in both maps.
     */
    protected void createManeuverCharacteristics() {
        CellRangeIterator maneuvers = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "DriveOperations", "Parms");
        CellRangeIterator characteristics = AgvExcelFileReaderUtil.createCellRangeIterator(_excelHandler, "SpeedCharacteristics", "Parms");

        while (maneuvers.hasNext()) {
            String maneuver = maneuvers.nextString();
            Double characteristicEmpty = (Double) characteristics.next();
            Double characteristicLaden = (Double) characteristics.next();

            _registeredEmptyManeuverCharacteristics.put(maneuver, characteristicEmpty);
            _registeredLadenManeuverCharacteristics.put(maneuver, characteristicLaden);
        }
    }

    /**
     * Register zones after reading 2 sets of data from excel.
     * <p/>
     * zones are registered after being instantiated with a zoneQueue instance actually associated to it.
     */
    protected void createZones() {
        // Transfer zone waypoints from the Yard path matrix must be loaded before zones are built,
        // because the EXEC zone copies them. Any exception here, including a rethrown record
        // failure, is logged and not passed on, so readAgvModel goes on to moves with whichever
        // zones were added before the failure.
        try {
            // even though transfer zone gkey is stored with the AgvZone, set all transfer zone waypoints here before actually loading AgvZones.
            loadAscTransferZoneWayPoints();
            loadPowWaypoints();

            Collection<ExcelAgvPOWStatsRecord> powStatsRecords = gatherPOWRecords();
            processPowStatsRecords(powStatsRecords);
        } catch (Exception exc){
            LOGGER.error("Failed to create zones from the AGV spreadsheet.", exc);
        }
    }

    /**
     * Reads the POW STATS sheet into records; the method is protected, so a subclass may override
     * the source of the records.
     */
    protected Collection<ExcelAgvPOWStatsRecord> gatherPOWRecords() {
        return AgvExcelFileReaderUtil.readPOWStats(_excelHandler, "POW STATS");
    }

    /**
     * Builds one zone per stats record; the stats name is passed for both zone constructor
     * arguments.
     */
    protected void processPowStatsRecords(Collection<ExcelAgvPOWStatsRecord> inPowStatsRecords) {
        for (ExcelAgvPOWStatsRecord r : inPowStatsRecords) {
            try{
                String zoneName = r._powName;
                AhtZone zone = new AhtZone(zoneName, zoneName);
                // EXEC gets zone type ASC and a new list holding every waypoint collected by
                // loadAscTransferZoneWayPoints. Every other name gets type Quay and a single
                // transfer zone waypoint built from the zone's own name.
                if ("EXEC".equals(zoneName)) {
                    // EXEC is the asc transfer zone.
                    ZoneType zoneType = (ZoneType) _registeredZoneTypes.getByKey("ASC");
                    zone.setZoneType(zoneType);
                    //wpts created on asc transfer zone read earlier
                    Collection<IAhtWaypoint> ascTZWaypoints = new ArrayList<IAhtWaypoint>();
                    ascTZWaypoints.addAll(_registeredAscTZWaypoints.getCollection());
                    zone.addTransferZoneWaypoints(ascTZWaypoints);
                } else {
                    //all other zones handled the same..
                    ZoneType zoneType = (ZoneType) _registeredZoneTypes.getByKey("Quay");
                    zone.setZoneType(zoneType);

                    IAhtWaypoint vesselTZ = findOrCreateWaypoint(zoneName);

                    zone.addTransferZoneWaypoint(vesselTZ);
                }

                // Each zone gets exactly one queue, named from the zone with the all type and
                // stored in a new map under the queue's name key. addMoveToAgvZoneQueue later
                // regenerates the same name to find this queue.
                String agvZoneQueuePrimaryKey = zone.generateAgvZoneQueueName(AGV_ZONE_QUEUE_EXCEL_READ_TYPE_ALL);
                AhtZoneQueue zoneQueue = new AhtZoneQueue(agvZoneQueuePrimaryKey, agvZoneQueuePrimaryKey, zone);

                // The record's last access time becomes the zone's last activity time and the
                // queue's start time; the highest hourly activity becomes the queue's push rate.
                zone.setLastActivityTime(r._lastPowAccessBeforeStartDate);
                zoneQueue.setPushRate(r._highestHourlyActivity);
                zoneQueue.setStartTime(zone.getLastActivityTime());

                Map<Serializable, IAhtZoneQueue> defaultQueue = new HashMap<Serializable, IAhtZoneQueue>();
                defaultQueue.put(zoneQueue.getNameKey(), zoneQueue);
                zone.setAgvZoneQueueMap(defaultQueue);

                _registeredZones.add(zone);
            } catch ( RuntimeException e ) {
                // The record is logged for context and the exception is rethrown, which stops the
                // loop; the remaining records are not processed, and createZones catches the
                // exception.
                LOGGER.error("while processing pow stats / agv zone record: " + r);
                throw e;
            }
        }
    }

    /**
     * Reads the AGV stats through the shared handler and turns each record into a worker;
     * readAgvModel runs this after registerMoves so that last jobs can be resolved.
     */
    protected void registerWorkers() {
        Collection<ExcelAgvAGVStatsRecord> agvRecords = AgvExcelFileReaderUtil.readAGVStats(_excelHandler);
        processAgvRecords(agvRecords);
    }

    protected void processAgvRecords(Collection<ExcelAgvAGVStatsRecord> inAgvStatsRecords) {

        // Fixed map from move kind to workflow, used to derive a busy worker's current job step:
        // LOAD to AGV_VSL_LOAD, DSCH to AGV_VSL_DSCH, YARD to AGV_IB_MOVE. Kinds not listed here
        // have no workflow.
        Map<IMoveKind, IAhtJobStepModelContext> moveKindWorkflows = new HashMap<IMoveKind, IAhtJobStepModelContext>();

        IMoveKind kind = _registeredMoveKinds.getByKey("LOAD");
        IAhtJobStepModelContext model = _registeredJobStepModels.getByKey("AGV_VSL_LOAD");
        moveKindWorkflows.put(kind, model);
        kind = _registeredMoveKinds.getByKey("DSCH");
        model = _registeredJobStepModels.getByKey("AGV_VSL_DSCH");
        moveKindWorkflows.put(kind, model);
        kind = _registeredMoveKinds.getByKey("YARD");
        model = _registeredJobStepModels.getByKey("AGV_IB_MOVE");
        moveKindWorkflows.put(kind, model);


        for (ExcelAgvAGVStatsRecord r : inAgvStatsRecords) {
            try{
                String agvId = r._agvId;
                
                AhtWorker worker = new AhtWorker(agvId, agvId);
                // Without a time at last known position, both the start time and the last known
                // time fall back to the snapshot time read from START_TIME.
                if (r._timeAtLastKnownPos != null) {
                    worker.setStartTime(r._timeAtLastKnownPos);
                    worker.setLastKnownTime(r._timeAtLastKnownPos);
                } else {
                    worker.setStartTime(_snapshot.getSnapshotTime());
                    worker.setLastKnownTime(_snapshot.getSnapshotTime());                
                }

                // A worker with no known position is placed on the first parking centroid (index
                // 1) for both its last known and its start waypoint. Otherwise each of the two
                // findOrCreateWaypoint calls builds its own waypoint instance from the same name.
                if (r._lastKnownPos == null) {
                    // Pull the resource to the first parking centroid location.
                    worker.setLastKnownWaypoint((AhtWaypoint) _registeredParkingCentroidLocations.getByIndex(1));                
                } else {
                    worker.setLastKnownWaypoint(findOrCreateWaypoint(r._lastKnownPos));
                }

                if (r._lastKnownPos == null) {
                    // Pull the resource to the first parking centroid location.
                    worker.setStartWaypoint((AhtWaypoint) _registeredParkingCentroidLocations.getByIndex(1));
                } else {
                    worker.setStartWaypoint(findOrCreateWaypoint(r._lastKnownPos));
                }

                // A move is assigned only when the worker's last job id names a registered move
                // and the status is not IDLE; the move's job gkey is then set to the worker's
                // gkey. The job step comes from the workflow of the move's kind: element 1 of the
                // step sequence when the last job type contains receive, element 3 otherwise. The
                // kind must be in moveKindWorkflows and the sequence must hold at least four
                // steps, or the lookups throw and the record fails.
                if (r._lastJobBeforeStartDate != null) {
                    if (_registeredMoves.getByKey(r._lastJobBeforeStartDate) != null) {
                        if (!"IDLE".equals(r._statusAtStartDate)) {
                            worker.addNextAssignedMove(_registeredMoves.getByKey(r._lastJobBeforeStartDate));
                            (_registeredMoves.getByKey(r._lastJobBeforeStartDate)).setJobGKey(worker.getGkey());
                            if (r._lastJobTypeBeforeStartDate.contains("receive")) {
                                worker.setJobStepType(moveKindWorkflows.get((_registeredMoves.getByKey(r._lastJobBeforeStartDate)).getMoveKind()).getJobStepSequence().get(1));

                            } else {
                                worker.setJobStepType(moveKindWorkflows.get((_registeredMoves.getByKey(r._lastJobBeforeStartDate)).getMoveKind()).getJobStepSequence().get(3));
                            }
                        }
                    }
                }

                // IDLE status sets an IDLE job step type even if one was set above, and any worker
                // still without a job step type also gets IDLE, so every registered worker ends up
                // with one.
                if ("IDLE".equals(r._statusAtStartDate)) {

                    worker.setJobStepType(new AhtJobStepType("IDLE"));


                }

                if (worker.getJobStepType() == null) {

                    worker.setJobStepType(new AhtJobStepType("IDLE"));


                }
                _registeredWorkers.add(worker);
            } catch ( RuntimeException e ) {
                LOGGER.error("while processing agv stats / agv worker record: " + r);
                throw e;
            }
        }
    }

    /**
     * The subclass decides which job ids are read, through getPRJobIdRange; readWIStats turns the
     * matching rows into move records.
     */
    protected void registerMoves() {
        CellRangeIterator moveJobIdIterator = getPRJobIdRange();
        Collection<ExcelAgvMoveRecord> moveRecords = AgvExcelFileReaderUtil.readWIStats(_excelHandler, moveJobIdIterator);
        processMoveRecords(moveRecords);
    }

    /**
     * Supplies the cell range of job ids whose moves are loaded; each concrete reader chooses this
     * range.
     */
    protected abstract CellRangeIterator getPRJobIdRange();

    protected void processMoveRecords(Collection<ExcelAgvMoveRecord> inMoveRecords) {


        // Fetch and Put stages are built here rather than taken from the registered drive stages.
        // They serve as the stage keys for each move's associated zone and crane move time.
        IAhtDriveStage receive = new AhtDriveStage("Fetch");
        IAhtDriveStage deliver = new AhtDriveStage("Put");


        for (ExcelAgvMoveRecord r : inMoveRecords) {
            try{
                IAhtWaypoint startWaypoint = findOrCreateWaypoint(r._startWaypoint);
                IAhtWaypoint endWaypoint = findOrCreateWaypoint(r._endWaypoint);
                String agvMovePrimaryKey = r._jobID;
                AhtMove move = null;
                // When present, the ufv key becomes the move's first constructor argument;
                // otherwise the job id is used for both.
                if (r._ufvKey != null) {
                    move = new AhtMove(r._ufvKey, agvMovePrimaryKey);
                } else {
                    move = new AhtMove(agvMovePrimaryKey, agvMovePrimaryKey);
                }

                // The record's kind is upper-cased before the lookup, so the registered kind names
                // must be upper case to match. An unmatched kind leaves moveKind null, and the
                // later getNameKey call throws.
                MoveKind moveKind = (MoveKind) _registeredMoveKinds.getByKey(r._moveKind.toUpperCase());
                move.setMoveKind(moveKind);
                move.setStartWaypoint(startWaypoint);
                // The origin and destination maps each hold a single entry, keyed by the
                // waypoint's own transfer position type.
                Map<ZoneLocationGroupType, IAhtWaypoint> orig = new HashMap<ZoneLocationGroupType, IAhtWaypoint>();
                orig.put(startWaypoint.getTransferPositionType(), startWaypoint);
                move.setOrigTZWaypoints(orig);
                move.setEndWaypoint(endWaypoint);
                Map<ZoneLocationGroupType, IAhtWaypoint> dest = new HashMap<ZoneLocationGroupType, IAhtWaypoint>();
                dest.put(endWaypoint.getTransferPositionType(), endWaypoint);
                move.setDestTZWaypoints(dest);


                // NotDispatched is stored as Planned; any other status text is kept as is. The
                // status must be non-null, because equals is called on it.
                move.setStatus(new AhtMoveStatus(r._status.equals("NotDispatched") ? "Planned" : r._status));
                move.setVesselPosition(r._vesselPosition);
                // The CONTAINER_ID property holds the job id, whichever key the move was built
                // with.
                move.setOptionalProperty("CONTAINER_ID", (r._jobID));


                // The move is registered before its zone is resolved, and processAgvRecords later
                // finds it by job id.
                _registeredMoves.add(move);
                IAhtZone zone = _registeredZones.getByKey(r._jobPOW);
                if (zone != null) {
                    AhtMove agvMove = move;

                    // DSCH and RDSC moves tie the zone to the Fetch stage, and every other kind
                    // ties it to the Put stage. Both branches record the latest fetch time as the
                    // crane move time for that stage.
                    if (("DSCH".equals(moveKind.getNameKey())) || ("RDSC".equals(moveKind.getNameKey())))
                        {
                            agvMove.setAssociatedZone(receive, zone);

                                    move.setEstimatedCraneMoveTime(receive, r._latestFetchTime);
                                            } else {
                                                            agvMove.setAssociatedZone(deliver, zone);
                                                                            move.setEstimatedCraneMoveTime(deliver, r._latestFetchTime);
                                                                                        }
                }
                // Queueing needs a zone for _jobPOW that has its all queue. If no zone was created
                // under that name, addMoveToAgvZoneQueue throws, and the record is logged and the
                // exception rethrown.
                String agvZoneName = r._jobPOW;
                addMoveToAgvZoneQueue(agvZoneName, AGV_ZONE_QUEUE_EXCEL_READ_TYPE_ALL, move);
            } catch ( RuntimeException e ) {
                LOGGER.error("while processing move record: " + r);
                throw e;
            }
        }
    }

    /**
     * Finds the zone by name, then its queue by regenerating the queue name with the given type.
     * That name must equal the key under which processPowStatsRecords stored the queue.
     */
    private void addMoveToAgvZoneQueue(String inAgvZoneName, String inZoneQueueType, AhtMove inMove) {
        IAhtZone zone = _registeredZones.getByKey(inAgvZoneName);
        Map<Serializable, IAhtZoneQueue> queueMap = zone.getAgvZoneQueueMap();
        IAhtZoneQueue zoneQueue = queueMap.get(zone.generateAgvZoneQueueName((inZoneQueueType)));
        zoneQueue.enqueueMove(inMove, null, false);
    }

    /**
     * Always builds a new waypoint; nothing here looks an existing one up by name. An Excel-backed
     * waypoint takes the waypoint set's next index, read before the add, as its primary key. The
     * new waypoint is registered only when its gkey is not yet present, and it is returned either
     * way.
     */
    protected AhtWaypoint findOrCreateWaypoint(String inName) {
        int index = _registeredWaypoints.nextIndex();
        Integer primaryKey = index;
        AhtWaypoint myWaypoint = null;
        if (_useExcelBackedWaypointsOnly) {
            myWaypoint = new ExcelBackedAhtWaypoint(primaryKey, inName);
        } else if (inName.contains("WS")) {
            LOGGER.debug("Creating BinBacked waypoint for: " + inName);
            if (inName.contains("-WS")) {
                inName = inName.substring(0,inName.indexOf("-WS"));
                inName = inName + "WS";
            }
            myWaypoint = (AhtWaypoint) AgvModelHelper.createAgvWaypoint(inName);
        } else {
            myWaypoint = new ExcelBackedAhtWaypoint(primaryKey, inName);
        }
        if ((myWaypoint != null) && (!_registeredWaypoints.containsKey(myWaypoint.getGkey()))) {
            _registeredWaypoints.add(myWaypoint);
        }
        return myWaypoint;
    }

    protected void loadAscTransferZoneWayPoints()
        throws BizViolation {

        setExcelHandler();
        // Switches the shared handler's active sheet, then scans row 0 from column 1 rightwards
        // and stops at the first null cell. A cell with empty text is skipped but does not stop
        // the scan. A trailing .0 is cut, so a numeric header read as 12.0 gives the name 12.
        _excelHandler.activateSheet("Yard path matrix");
        int col = 1;
        Object value;
        do {
            value = _excelHandler.readCell(0, col);
            if (value != null) {
                String wpName = value.toString();
                if (!wpName.isEmpty()) {
                    if (wpName.endsWith(".0")) {
                        wpName = wpName.substring(0, wpName.length() - 2);
                    }
                    IAhtWaypoint ascTZwaypoint = findOrCreateWaypoint(wpName);
                    // A waypoint joins the transfer zone set only once per gkey, even if the
                    // header row repeats a name.
                    if ((ascTZwaypoint != null) && (!_registeredAscTZWaypoints.containsKey(ascTZwaypoint.getGkey()))) {
                        _registeredAscTZWaypoints.add(ascTZwaypoint);
                    }
                }
            }
            col++;
        } while (value != null);
    }

    protected void loadPowWaypoints()
        throws BizViolation {

        setExcelHandler();
        // Each QuayPOWList name is passed to findOrCreateWaypoint, which registers it among all
        // waypoints before zones are created.
        CellRangeIterator powIter = _excelHandler.readRange("QuayPOWList");
        while (powIter.hasNext()) {
            String dynWPName = powIter.nextString();
            findOrCreateWaypoint(dynWPName);
        }
    }

    /**
     * Instantiates an excel-backed drivetime manager, with a static, Excel-based drive time OD matrix.
     */
    public static IDriveTimeManager getNewDriveTimeManagerInstanceWithExcelProvider(File inFile, String inWaypointNamePattern) throws BizViolation {

        // Takes both objects by bean name from the portal application context and points the Excel
        // drive data provider at the given file and waypoint name pattern. It then sets the
        // returned manager on the instance returned by
        // ExcelBackedAhtJobStepProjectionsProvider.getInstance(). The method is static, so no
        // reader instance is needed.
        IDriveTimeManager dtmFacade = (IDriveTimeManager) PortalApplicationContext.getBean("excelDriveTimeManager");

        ExcelBackedDriveDataProvider excelBackedDriveDataProvider = (ExcelBackedDriveDataProvider) PortalApplicationContext.getBean("excelBackedDriveDataProvider");
        excelBackedDriveDataProvider.resetFileAndWaypointNamePattern(inFile, inWaypointNamePattern);

        ExcelBackedAhtJobStepProjectionsProvider jsmProvider = ExcelBackedAhtJobStepProjectionsProvider.getInstance();
        jsmProvider.setDriveTimeManager(dtmFacade);
        return dtmFacade;
    }


}
