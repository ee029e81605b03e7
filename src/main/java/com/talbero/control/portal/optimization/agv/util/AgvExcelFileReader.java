/*
 * Reads an AGV scheduler spreadsheet into snapshot collections by driving the create and register
 * steps of AbstractAgvExcelReader. The constructor sets up the drive time manager for the file and
 * a waypoint name pattern, then the Excel handler, parking centroids and maneuver characteristics.
 * Each read method runs one or more base-class steps that fill the shared _snapshot or a registry,
 * then returns the matching collection. Some reads clear a registry such as _registeredZoneTypes
 * or _registeredMoves before rerunning its step. readSpecialMoves and readSpecialWorkers instead
 * build fresh result sets from special-action records and return an empty set when those records
 * cannot be read.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvSpecialActionRecord;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtParkingMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.framework.util.BizViolation;
import com.talbero.util.excel.CellRangeIterator;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Reads and populates the snapshot objects from an AGV scheduler spreadsheet.
 */
public class AgvExcelFileReader extends AbstractAgvExcelReader {

    private static final Logger LOGGER = Logger.getLogger(AgvExcelFileReader.class);


    public AgvExcelFileReader(File inFile, boolean inUseExcelBackedWaypointsOnly, String inWaypointNamePattern) {
        super(inFile, inUseExcelBackedWaypointsOnly);
        // Any failure while building the drive time manager, the Excel handler, parking centroids
        // or maneuver characteristics fails the construction, so no reader is left partly set up.
        try {
            // The waypoint name pattern is passed only to the drive time manager setup, which runs
            // before the Excel handler is set.
            getNewDriveTimeManagerInstanceWithExcelProvider(inFile, inWaypointNamePattern);

            super.setExcelHandler();

            //create Parking Centroid Locations
            super.createParkingCentroidLocations();

            super.createManeuverCharacteristics();
        }
        catch (Exception e) {
            // Only the file name goes into the message, and the original exception is kept as the
            // cause.
            throw new IllegalArgumentException("Couldn't open the AGV spreadsheet:" + inFile.getName(), e);
        }
    }


    public AgvExcelFileReader(File inFile, boolean inUseExcelBackedWaypointsOnly) {
        // The default pattern matches names such as "A012-WS" and, with the optional suffix,
        // "A012-WS-3": "A0", two digits, "-WS", then optionally a dash and one digit.
        this(inFile, inUseExcelBackedWaypointsOnly, "A0[0-9][0-9]-WS(-[0-9])?");
    }


    public AgvExcelFileReader(File inFile) {
        // Defaults to Excel-backed waypoints only, with the default waypoint name pattern.
        this(inFile, true);
    }


    public IAhtWaypoint generateWaypoint(String inName) {
        return super.findOrCreateWaypoint(inName);
    }


    public Date readSnapshotTime() {
        // The time is parsed into the snapshot first, and the getter then reads it from there, so
        // the two calls must stay in this order.
        super.setSnapShotTime();
        return _snapshot.getSnapshotTime();
    }


    /**
     * This and each read method down to readJobStepModels follow the same shape: run the
     * base-class create step, then return the collection it filled on _snapshot.
     */
    public IndexSet<IMoveKind> readMoveKinds() {
        super.createMoveKinds();
        return _snapshot.getMoveKinds();
    }

    public IndexSet<IAhtDriveStage> readDriveStages() {
        super.createAgvDriveStages();
        return _snapshot.getAgvDriveStages();
    }

    public IndexSet<ITransferType> readTransferTypes() {
        super.createTransferTypes();
        return _snapshot.getTransferTypes();
    }

    public IndexSet<IAhtJobStepType> readJobStepTypes() {
        super.createJobStepTypes();
        return _snapshot.getJobStepTypes();
    }

    public IndexSet<IAhtControlActionType> readControlActionTypes() {
        super.createControlActionTypes();
        return _snapshot.getAgvControlActionTypes();
    }

    public IndexSet<IZoneType> readZoneTypes() {
        super.createZoneTypes();
        return _snapshot.getZoneTypes();
    }

    public IndexSet<IPeriod> readPeriods() {
       super.createPeriods();
       return _snapshot.getPeriods();
    }

    public IndexSet<IAhtTrafficRegime> readTrafficRegimes() {
        super.createTrafficRegimeNames();
        return _snapshot.getTrafficRegimeNames();
    }

    public IndexSet<IAhtSchedulerParameterProfile> readProfiles() {
        super.createProfileNames();
        return _snapshot.getProfileNames();
    }

    public IndexSet<IAhtJobStepModelContext> readJobStepModels() {
        super.createJobStepModels();
        return _snapshot.getJobStepModels();
    }

    public IndexSet<IAhtMove> readContainerMoves() {
        // Move kinds are cleared and recreated immediately before registerMoves, so moves are
        // registered against the kinds just read.
        _registeredMoveKinds.clear();
        super.createMoveKinds();
        super.registerMoves();
        return _snapshot.getMoves();
    }

    // Read and Create Parking Moves
    public IndexSet<IAhtMove> readSpecialMoves() {
        Collection<AgvSpecialActionRecord> parkingJobRecords = null;
        IndexSet<IAhtMove> results = new IndexSet<>(0);

        // Parking centroids are rebuilt before the parking records are read.
        super.createParkingCentroidLocations();

        try {
            //Avoid Duplicate Issue
            _registeredZoneTypes.clear();
            super.createZoneTypes();
            // If a BizViolation is thrown here, parkingJobRecords stays null and the method
            // returns the empty set.
            parkingJobRecords = super.createAgvParkingJobRecord();

        }
        catch (BizViolation inBizViolation) {
            // Logs and carries on instead of failing, so a bad parking sheet yields no special
            // moves.
            LOGGER.error("Couldn't read AGV parking record:" + inBizViolation);
        }

        if (parkingJobRecords == null) {
            return results;
        }

        for (AgvSpecialActionRecord parkingJobRecord : parkingJobRecords) {
            IAhtMove agvParkingMove = new AhtParkingMove(parkingJobRecord);

            // Only records whose zone name is exactly "EXEC" are checked. If an EXEC zone is
            // already in _registeredZones, it replaces the zone on the move, and otherwise the
            // move keeps what AhtParkingMove set.
            if (parkingJobRecord.getZoneName().equals("EXEC")) {
                if (_registeredZones.findByNameKey("EXEC") != null) {
                    //EXEC Zone was previously created Use it
                    ((AhtParkingMove)agvParkingMove).setParkingZone(_registeredZones.findByNameKey("EXEC"));
                }
            }

            results.add(agvParkingMove);
        }

        return results;
    }


    public IndexSet<IAhtWorker> readAgvWorkers() {
        // Job step models and moves are each cleared and rebuilt, and centroids and maneuver
        // characteristics are recreated, all before registerWorkers runs last.
        _registeredJobStepModels.clear();
        super.createJobStepModels();
        _registeredMoves.clear();
        super.registerMoves();
        super.createParkingCentroidLocations();
        super.createManeuverCharacteristics();
        super.registerWorkers();
        return _snapshot.getWorkers();
    }

    // Read and Create Deferral Workers
    public IndexSet<IAhtWorker> readSpecialWorkers() {
        Collection<AgvSpecialActionRecord> deferralRecords = null;
        IndexSet<IAhtWorker> results = new IndexSet<>(0);
        try {
            //Avoid Duplicate Issue
            _registeredZoneTypes.clear();
            super.createZoneTypes();
            deferralRecords = super.createAgvDeferralWorkerRecord();
        }
        catch (BizViolation inBizViolation) {
            // Only the file name is logged, not the exception, and deferralRecords stays null so
            // an empty set is returned.
            LOGGER.error("Couldn't read AGV parking record:" + _file.getName());
        }

        if (deferralRecords == null) {
            return results;
        }

        for (AgvSpecialActionRecord record : deferralRecords) {
            // Each record becomes one AhtDeferralWorker, and these workers are returned directly
            // without being added to _snapshot here.
            IAhtWorker agvDeferralWorker = new AhtDeferralWorker(record);
            results.add(agvDeferralWorker);
        }

        return results;
    }

    public IndexSet<IAhtZone> readPOWs() {
        // Runs createZones and returns the zones held on _snapshot.
        super.createZones();
        return _snapshot.getZones();
    }


    @Override
    protected CellRangeIterator getPRJobIdRange() {
        // Supplies the base class with an iterator over the cells named "PR_JOBS_IDS", looked up
        // through the Excel handler under "SOLVER INPUT SNAPSHOT".
        return AgvExcelFileReaderUtil.createCellRangeIterator(getExcelHandler(), "PR_JOBS_IDS", "SOLVER INPUT SNAPSHOT");
    }

}
