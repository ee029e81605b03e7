/*
 * Fills the ECI drive-time tables (drive_time_status and work_queue_buffer_status) of the teams1
 * emulation database with drive times from the drive time manager, and reports problems as JUnit
 * assertion failures. Waypoints are built from yard bins (transfer zones, parallel-buffer
 * sections, stacks) and quay cranes, and each ordered pair is priced by getN4DriveTime.
 * addDriveTimeStatusEntries then expands transfer zones into their points before a
 * select-then-insert writes one row per pair. The constructor sets static bean references that the
 * static writers use, so an instance must be built first. Work-instruction runs truncate both
 * tables, then choose parallel-buffer entry and exit windows per instruction and keep them in
 * instance state that the getPb getters read.
 */
package com.talbero.control.esb.teams.emulation;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.dtm.providers.EciDriveDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AgvWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAgvWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcAgvWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Mixes static helpers (table writes, lookups) with per-instance state (cached parallel buffers
 * and the current buffer windows), so one instance should drive a whole run.
 */
public class TeamsDriveTimeEmulationHelperEnhanced {

    /**
     * Drive time manager bean, assigned by every constructor call; static, so all instances share
     * whichever value was set last.
     */
    private static IDriveTimeManager _n4Dtm;
    /**
     * Connection to the teams1 emulation database, created lazily by getTeamsDbHelper and then
     * reused for the life of the class.
     */
    private static DatabaseHelper _teamsDbHelper;
    /**
     * Gives the ECI name of a waypoint, which is the key written into from_tp_id, to_tp_id and the
     * buffer columns; null until an instance is constructed.
     */
    private static EciDriveDataProvider _eciDdp;

    /**
     * Both beans are fetched from the Roastery container here rather than at declaration, so
     * static methods that read _eciDdp or _n4Dtm only work after this has run once.
     */
    public TeamsDriveTimeEmulationHelperEnhanced() {
        _n4Dtm = (IDriveTimeManager) Roastery.getBean("driveTimeManager");
        _eciDdp = (EciDriveDataProvider)Roastery.getBean("eciDriveDataProvider");
    }

    /**
     * Collects the pool's AGVs, its points of work and their work instructions, then rebuilds both
     * ECI tables from them. The truncate inside insertN4DriveTimeValuesIntoEciTables means earlier
     * rows are lost.
     */
    public void createDriveTimesForAllAgvsAndWis(Serializable inAgvPoolGkey) {

        List<Che> agvs =
            getAgvSchedulerDbHelper().listChes(inAgvPoolGkey, CheKindEnum.AGV);
        // Work instructions are found through the pool's point-of-work keys, not directly from the
        // pool key.
        Serializable[] powKeys =
            getAgvSchedulerDbHelper().listPointOfWorkKeys(inAgvPoolGkey);
        List<WorkInstruction> wis =
            getAgvSchedulerDbHelper().listWorkInstructions(powKeys);

        insertN4DriveTimeValuesIntoEciTables(agvs, wis);
    }

    /**
     * Looked up from the container on every call; no reference is cached.
     */
    private static IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
        return((IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper"));
    }

    /**
     * Prices every ordered pair of parallel-buffer sections, self pairs included, with one AGV's
     * worker. When inCreateAllDriveTimes is false the run stops after inNumberOfDriveTimesToCreate
     * pairs; for example with 3 sections and a limit of 5 it writes (0,0), (0,1), (0,2), (1,0),
     * (1,1) and stops. A limit of 0 or below is never matched after the first increment, so every
     * pair is written.
     */
    public void createDriveTimesForAllPbs(boolean inCreateAllDriveTimes, long inNumberOfDriveTimesToCreate) {
        // agvs
        IAgvWorker agvWorker = null;
        final List<Che> agvs = ControlTestUtils.findAllAgvsInYard();
        // Only the first AGV's worker is used: a success breaks out at once, and Assert.fail
        // throws, so a BizViolation ends the whole run rather than trying the next AGV.
        for (Che agv : agvs) {
            try {
                agvWorker = AgvModelHelper.createAgvWorker(agv);
                Assert.assertNotNull(agvWorker);
            }
            catch (BizViolation bv) {
                Assert.fail("could not create agv worker " + bv.getMessage());
                continue;
            }
            break;
        }
        // pbs
        final StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
        Assert.assertNotNull(parallelBuffersBlock);
        final List<BinBackedAgvWaypoint> pbWaypoints = new ArrayList<BinBackedAgvWaypoint>();
        final List<YardSection> parallelBuffers =
            YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
        for (YardSection parallelBuffer : parallelBuffers) {
            BinBackedAgvWaypoint pbWaypoint = new BinBackedAgvWaypoint(parallelBuffer);
            pbWaypoints.add(pbWaypoint);
        }
        Assert.assertFalse(pbWaypoints.isEmpty());

        // Counts priced pairs, not rows, since one pair can expand into several rows in
        // addDriveTimeStatusEntries.
        long i = 0;
        // The label lets the limit check leave both loops at once; a plain break would only end
        // the inner loop.
        pbLoop:
        for(BinBackedAgvWaypoint pbWaypoint1 : pbWaypoints){
            for(BinBackedAgvWaypoint pbWaypoint2 : pbWaypoints) {
                addDriveTimeStatusEntries(pbWaypoint1, pbWaypoint2,
                    getN4DriveTime(agvWorker, pbWaypoint1, pbWaypoint2));
                i++;
                if (!inCreateAllDriveTimes && i == inNumberOfDriveTimesToCreate)
                    break pbLoop;
            }
        }
    }

    /**
     * Prices transfer zones against each other and against the parallel buffers, using the first
     * AGV's worker. With t transfer zones and p buffer sections it makes t*t + 2*t*p pricing
     * calls, for example 4 zones and 10 sections give 16 + 80 = 96.
     */
    public void createDriveTimesForAllWsTzsAndPbs() {
        // agvs
        IAgvWorker agvWorker = null;
        final List<Che> agvs = ControlTestUtils.findAllAgvsInYard();
        // As in createDriveTimesForAllPbs, the loop stops at the first worker, and a BizViolation
        // fails the run at that AGV.
        for (Che agv : agvs) {
            try {
                agvWorker = AgvModelHelper.createAgvWorker(agv);
                Assert.assertNotNull(agvWorker);
            }
            catch (BizViolation bv) {
                Assert.fail("could not create agv worker " + bv.getMessage());
                continue;
            }
            break;
        }
        // WS TZs
        final List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(getYardBinModel());
        Assert.assertFalse(tzas.isEmpty());
        final List<BinBackedAgvWaypoint> wsTzWaypoints = new ArrayList<BinBackedAgvWaypoint>();
        for (TransferZoneAssociation tza : tzas) {
            AbstractBin tzBin = tza.getTzaTransferZoneBin();
            AbstractBin stowageBin = tza.getTzaStowageBin();
            // Only associations whose stowage bin is a stack block count; associations pointing at
            // other bin kinds are skipped, so the list can be smaller than tzas.
            if (AbstractBin.isBinInstanceOf(stowageBin, StackBlock.class)) {
                BinBackedAgvWaypoint wsTzWaypoint = new BinBackedAgvWaypoint(tzBin);
                wsTzWaypoints.add(wsTzWaypoint);
            }
        }
        Assert.assertFalse(wsTzWaypoints.isEmpty());
        // WS TZ to WS TZ
        for(BinBackedAgvWaypoint wsTzWaypoint1 : wsTzWaypoints) {
            for(BinBackedAgvWaypoint wsTzWaypoint2 : wsTzWaypoints) {
                addDriveTimeStatusEntries(wsTzWaypoint1, wsTzWaypoint2,
                    getN4DriveTime(agvWorker, wsTzWaypoint1, wsTzWaypoint2));
            }
        }
        // pbs
        final List<BinBackedAgvWaypoint> pbWaypoints = new ArrayList<BinBackedAgvWaypoint>();
        final StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
        // Unlike createDriveTimesForAllPbs, a yard without a parallel-buffer block is allowed
        // here; only the zone-to-zone times are then written.
        if (parallelBuffersBlock != null) {
            final List<YardSection> parallelBuffers =
                    YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
            for (YardSection parallelBuffer : parallelBuffers) {
                BinBackedAgvWaypoint pbWaypoint = new BinBackedAgvWaypoint(parallelBuffer);
                pbWaypoints.add(pbWaypoint);
            }
            Assert.assertFalse(pbWaypoints.isEmpty());
            // WS TZ to PB
            for(BinBackedAgvWaypoint wsTzWaypoint : wsTzWaypoints) {
                for(BinBackedAgvWaypoint pbWaypoint : pbWaypoints) {
                    addDriveTimeStatusEntries(wsTzWaypoint, pbWaypoint,
                        getN4DriveTime(agvWorker, wsTzWaypoint, pbWaypoint));
                }
            }
            // PB to WS TZ
            for(BinBackedAgvWaypoint pbWaypoint : pbWaypoints) {
                for(BinBackedAgvWaypoint wsTzWaypoint : wsTzWaypoints) {
                    addDriveTimeStatusEntries(pbWaypoint, wsTzWaypoint,
                        getN4DriveTime(agvWorker, pbWaypoint, wsTzWaypoint));
                }
            }
        }
    }
    /**
     * create and add drive time data to emulator
     * @param inAgv
     * @param inTz
     */
    public void createDriveTimesForAgvAndTz(Che inAgv, AbstractBin inTz) {
        Assert.assertNotNull(inAgv);
        Assert.assertNotNull(inTz);

        IAgvWorker agvWorker = null;

        // find waypoints

        IAgvWaypoint wsTzWaypoint = new BinBackedAgvWaypoint(inTz);
        Assert.assertNotNull(wsTzWaypoint);
        LOGGER.debug("WS TZ waypoint is " + wsTzWaypoint.getNameKey());
        Assert.assertTrue(AgvWaypointTypeEnum.YARD_TZ == wsTzWaypoint.getAgvWaypointType());

        // create worker for the AGV

        try {
            // A BizViolation is turned into an assertion failure, which throws, so agvWorker is
            // set before it is used below.
            agvWorker = AgvModelHelper.createAgvWorker(inAgv);
        } catch (BizViolation bv) {
            Assert.fail("could not create agv worker " + bv.getMessage());
        }

        // find the location for the AGV

        IAgvWaypoint agvWaypoint = agvWorker.getLastKnownWaypoint();
        Assert.assertNotNull(agvWaypoint);
        LOGGER.debug("AGV waypoint is " + agvWaypoint.getNameKey());

        // For an AGV at a quay crane, no zone time is written; fixed buffer sections are used
        // instead of the window chosen by setParallelBufferWaypoints. With 10 sections the entry
        // window is sections 0 and 2 and the exit window sections 7 and 8, so at least 3 sections
        // are needed.
        if (AgvWaypointTypeEnum.QUAY_CRANE == agvWaypoint.getAgvWaypointType()) {
            findParallelBuffers();
            BinBackedAgvWaypoint entryPbStartWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(0));
            Assert.assertNotNull(entryPbStartWaypoint);
            BinBackedAgvWaypoint entryPbEndWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(2));
            Assert.assertNotNull(entryPbEndWaypoint);
            BinBackedAgvWaypoint exitPbStartWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(_parallelBuffers.size() - 3));
            Assert.assertNotNull(exitPbStartWaypoint);
            BinBackedAgvWaypoint exitPbEndWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(_parallelBuffers.size() - 2));
            Assert.assertNotNull(exitPbEndWaypoint);

            // The cast holds because the waypoint type was just checked as QUAY_CRANE.
            emulateWorkQueueBufferStatusInsert(agvWorker, (QcAgvWaypoint)agvWaypoint, entryPbStartWaypoint, entryPbEndWaypoint, exitPbStartWaypoint, exitPbEndWaypoint);
        }
        else {
            // inTz's waypoint is YARD_TZ, so this call expands the zone into its points and writes
            // one row per point.
            addDriveTimeStatusEntries(agvWaypoint, wsTzWaypoint,
                getN4DriveTime(agvWorker, agvWaypoint, wsTzWaypoint));
        }
    }

    /**
     * getDriveTime from one waypoint to another for the given agv
     * @param  inAgvWorker the agv.
     * @param  inWayPoint1 this is waypoint from which we measure drive time.
     * @param  inWayPoint2 this is waypoint to which we measure drive time.
     * @return the N4 drive time
     */
    public double getN4DriveTime(IAgvWorker inAgvWorker, IAgvWaypoint inWayPoint1, IAgvWaypoint inWayPoint2) {
        // Always asks for the TOROWTOCOLLECTCNTR job step, whatever move the pair belongs to. A
        // BizViolation fails through Assert.fail, which throws, so the initial INVALID_DRIVE_TIME
        // is only returned when the manager itself returns it.
        double retVal = IDriveModel.INVALID_DRIVE_TIME;
        try {
            retVal = _n4Dtm.getDriveTime(inAgvWorker, inWayPoint1, inWayPoint2, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        }
        catch (BizViolation e) {
            Assert.fail(e.getMessage());
        }
        String logStr = "n4 drive time from " + inWayPoint1.getNameKey() + " to " + inWayPoint2.getNameKey() + " is " + retVal;
        // An invalid time is logged at warn but still returned, so callers write it to the table
        // like any other value.
        if (retVal == IDriveModel.INVALID_DRIVE_TIME.doubleValue())
            LOGGER.warn(logStr);
        else
            LOGGER.info(logStr);

        return retVal;
    }

    /**
     * Fetches the provider bean itself, so unlike the instance methods it needs no constructor
     * call first. inRebuildCache is passed on for the thread's current yard.
     */
    public static void invalidateDataProviderCache(boolean inRebuildCache) {
        IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("eciDriveDataProvider");

        LOGGER.info("invalidating ECI drive data cache...");

        driveDataProvider.invalidate(ContextHelper.getThreadYardKey(), inRebuildCache);
    }

    /**
     * Empties both ECI tables. insertN4DriveTimeValuesIntoEciTables calls this first so that its
     * select-then-insert writes start from empty tables.
     */
    public static void truncateEciDriveTimeTables() {
        getTeamsDbHelper().execute("truncate table drive_time_status");
        getTeamsDbHelper().execute("truncate table work_queue_buffer_status");
    }

    /**
     * Replaces any transfer-zone end by each of the zone's points and recurses, so only
     * point-level pairs reach the table. Every point gets the zone's drive time unchanged. The
     * from side is checked first, so when both ends are zones the from zone is expanded and each
     * recursive call then handles the to zone. For example a zone with 2 points to a zone with 3
     * points gives 6 rows.
     */
    private static void addDriveTimeStatusEntries(@NotNull
                                                  IAgvWaypoint inFromWaypoint,
                                                  @NotNull
                                                  IAgvWaypoint inToWaypoint,
                                                  @NotNull
                                                  Double inDriveTime) {

        Assert.assertNotNull(inFromWaypoint);
        Assert.assertNotNull(inToWaypoint);

        AgvWaypointTypeEnum fromWaypointType = inFromWaypoint.getAgvWaypointType();
        AgvWaypointTypeEnum toWaypointType = inToWaypoint.getAgvWaypointType();

        // The else-if matters: the to side is only expanded in a later call, after the from side
        // is no longer a zone.
        if (AgvWaypointTypeEnum.YARD_TZ == fromWaypointType) {
            List<AbstractBin> tps = getTpsForTz(inFromWaypoint.getNameKey());
            for (AbstractBin tp : tps) {
                BinBackedAgvWaypoint fromTpWaypoint = new BinBackedAgvWaypoint(tp);
                addDriveTimeStatusEntries(fromTpWaypoint, inToWaypoint, inDriveTime);
            }
        }
        else if (AgvWaypointTypeEnum.YARD_TZ == toWaypointType) {
            List<AbstractBin> tps = getTpsForTz(inToWaypoint.getNameKey());
            for (AbstractBin tp : tps) {
                BinBackedAgvWaypoint toTpWaypoint = new BinBackedAgvWaypoint(tp);
                addDriveTimeStatusEntries(inFromWaypoint, toTpWaypoint, inDriveTime);
            }
        }
        else {
            emulateDriveTimeStatusInsert(inFromWaypoint, inToWaypoint, inDriveTime);
        }
    }

    /**
     * Inserts one drive_time_status row for the pair of ECI names only if none exists, so the
     * first time written for a pair wins and later times for the same pair are ignored. The time
     * is rounded up to whole units, for example 12.1 is stored as 13 and 12.0 as 12.
     */
    private static void emulateDriveTimeStatusInsert(@NotNull
                                                         IAgvWaypoint inFromWaypoint,
                                                         @NotNull
                                                         IAgvWaypoint inToWaypoint,
                                                         @NotNull
                                                         Double inDriveTime) {

        // Reads the static _eciDdp set in the constructor.
        String inFromTpId = _eciDdp.getWaypointEciName(inFromWaypoint);
        String inToTpId  = _eciDdp.getWaypointEciName(inToWaypoint);

        String sqlSelect =
                String.format(
                    "select * from drive_time_status where from_tp_id = '%s' and to_tp_id = '%s'",
                        inFromTpId, inToTpId);
        LOGGER.debug(sqlSelect);
        List qr = getTeamsDbHelper().queryForList(sqlSelect);

        // Select-then-insert keeps at most one row per (from, to) pair even though the callers
        // price the same pair many times, for example once per AGV or per work instruction.
        if(qr.isEmpty()){
            String sqlInsert = "insert into drive_time_status (from_tp_id, to_tp_id, drive_time) values('%s', '%s', '%d')";
            String sqlInsertWithValues =
                    String.format(
                         "insert into drive_time_status (from_tp_id, to_tp_id, drive_time) values('%s', '%s', '%d')",
                            inFromTpId, inToTpId, (int)Math.ceil(inDriveTime));
            LOGGER.debug(sqlInsertWithValues);
            getTeamsDbHelper().execute(sqlInsertWithValues);
        }
        // The row is read back to confirm that the insert took effect before the method returns.
        qr = getTeamsDbHelper().queryForList(sqlSelect);
        Map entry = (Map)qr.get(0);
        Assert.assertNotNull("Could not find the expected entry in DRIVE_TIME_STATUS", entry);
    }

    /**
     * Writes one work_queue_buffer_status row per crane and work queue, holding the ECI names of
     * the entry and exit window ends and the crane's drive time to each. As with
     * drive_time_status, an existing row for the same crane and queue is kept and the new values
     * are dropped.
     */
    public void emulateWorkQueueBufferStatusInsert(
                                                  IAgvWorker   inAgvWorker,
                                                  QcAgvWaypoint inQcWaypoint,
                                                  IAgvWaypoint inEntryPbStartWaypoint,
                                                  IAgvWaypoint inEntryPbEndWaypoint,
                                                  IAgvWaypoint inExitPbStartWaypoint,
                                                  IAgvWaypoint inExitPbEndWaypoint    ){
        // The work queue name is half of the row key, so it must be present.
        Assert.assertNotNull(inQcWaypoint.getWorkQueueName());

        String qcId = inQcWaypoint.getNameKey();
        String wqName = inQcWaypoint.getWorkQueueName();

        String entryBufferStartEciName = _eciDdp.getWaypointEciName(inEntryPbStartWaypoint);
        // All four times are priced from the crane waypoint, not from the previous buffer, and
        // each is rounded up when written.
        Double entryBufferStartTime = getN4DriveTime(inAgvWorker, inQcWaypoint, inEntryPbStartWaypoint);

        String entryBufferEndEciName = _eciDdp.getWaypointEciName(inEntryPbEndWaypoint);
        Double entryBufferEndTime = getN4DriveTime(inAgvWorker, inQcWaypoint, inEntryPbEndWaypoint);

        String exitBufferStartEciName = _eciDdp.getWaypointEciName(inExitPbStartWaypoint);
        Double exitBufferStartTime = getN4DriveTime(inAgvWorker, inQcWaypoint, inExitPbStartWaypoint);

        String exitBufferEndEciName = _eciDdp.getWaypointEciName(inExitPbEndWaypoint);
        Double exitBufferEndTime = getN4DriveTime(inAgvWorker, inQcWaypoint, inExitPbEndWaypoint);

        String sqlSelect =
                String.format(
                    "select * from work_queue_buffer_status where qc_id = '%s' and work_queue = '%s'",
                        qcId, wqName);
        LOGGER.debug(sqlSelect);
        List qr = getTeamsDbHelper().queryForList(sqlSelect);

        if(qr.isEmpty()){
            String sqlInsert = "insert into work_queue_buffer_status (qc_id, work_queue, entry_buffer_start, entry_buffer_start_time, entry_buffer_end, entry_buffer_end_time, exit_buffer_start, exit_buffer_start_time, exit_buffer_end, exit_buffer_end_time) " +
                    "values('%s', '%s', '%s', '%d', '%s', '%d', '%s', '%d', '%s', '%d')";
            String sqlInsertWithValues =
                    String.format(
                         "insert into work_queue_buffer_status (qc_id, work_queue, entry_buffer_start, entry_buffer_start_time, entry_buffer_end, entry_buffer_end_time, exit_buffer_start, exit_buffer_start_time, exit_buffer_end, exit_buffer_end_time) " +
                    "values('%s', '%s', '%s', '%d', '%s', '%d', '%s', '%d', '%s', '%d')",
                            qcId, wqName, entryBufferStartEciName, (int)Math.ceil(entryBufferStartTime), entryBufferEndEciName, (int)Math.ceil(entryBufferEndTime),
                            exitBufferStartEciName, (int)Math.ceil(exitBufferStartTime), exitBufferEndEciName, (int)Math.ceil(exitBufferEndTime));
            LOGGER.debug(sqlInsertWithValues);
            getTeamsDbHelper().execute(sqlInsertWithValues);
        }
        qr = getTeamsDbHelper().queryForList(sqlSelect);
        Map entry = (Map)qr.get(0);
        Assert.assertNotNull("Could not find the expected entry in WORK_QUEUE_BUFFER_STATUS", entry);
    }


    /**
     * Finds the transfer zone that serves a yard stack, by way of the stack's owning block. Only
     * the first association that references that block is used. It returns null when the stack has
     * no owning block or the block has no associations.
     */
    private static AbstractBin findTzForStowageYardStack(AbstractBin inBin) {
        AbstractBin retVal = null;
        // The downcast expects a yard stack; callers assert this before calling.
        YardStack stack = YardStack.downcast(inBin);
        StackBlock stowageBlock = stack.getOwningBlock();
        if (stowageBlock != null) {
            List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(stowageBlock);
            if (!tzas.isEmpty()) {
                retVal = tzas.get(0).getTzaTransferZoneBin();
                Assert.assertNotNull(retVal);
            }
        }
        return retVal;
    }

    /**
     * The destination zone comes from the instruction's to-position. LOAD queues are rejected with
     * null; for other queues the to-position bin must be a yard stack or the assertion fails.
     */
    private static AbstractBin findWiDestinationTz(
        WorkInstruction inWi) {

        AbstractBin retVal = null;

        if (WqTypeEnum.LOAD == inWi.getWiWorkQueue().getWqType()) {
            LOGGER.error("this method should not be used for this queue type");
            return null;
        }

        AbstractBin stowageBin = inWi.getWiToPosition().getPosBin();
        Assert.assertNotNull(stowageBin);
        Assert.assertTrue(AbstractBin.isBinInstanceOf(stowageBin, YardStack.class));
        retVal = findTzForStowageYardStack(stowageBin);
        return retVal;
    }

    /**
     * The mirror of findWiDestinationTz: it reads the from-position and rejects DISCH queues with
     * null.
     */
    private static AbstractBin findWiOriginTz(
        WorkInstruction inWi) {

        AbstractBin retVal = null;

        if (WqTypeEnum.DISCH == inWi.getWiWorkQueue().getWqType()) {
            LOGGER.error("this method should not be used for this queue type");
            return null;
        }

        AbstractBin stowageBin = inWi.getWiFromPosition().getPosBin();
        Assert.assertNotNull(stowageBin);
        Assert.assertTrue(AbstractBin.isBinInstanceOf(stowageBin, YardStack.class));
        retVal = findTzForStowageYardStack(stowageBin);
        return retVal;
    }

    /**
     * Loads the parallel-buffer block and its sections once per instance and caches them. Later
     * calls return at once, even if the yard has changed, because only the block field is checked.
     */
    private void findParallelBuffers() {
        if (_parallelBuffersBlock == null) {
            _parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
            Assert.assertNotNull(_parallelBuffersBlock);
            _parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(_parallelBuffersBlock.getPrimaryKey());
            Assert.assertNotNull(_parallelBuffers);
        }
    }

    /**
     * Chooses two windows of PB_START_TO_END_AREA_WIDTH sections each, one on each side of the
     * section nearest the crane's bollard, with PB_OFFSET sections left out next to it on each
     * side. DISCH queues enter through the lower window and leave through the higher one; other
     * queues use the reverse. For example, with the nearest section at index 10 of 30, the low
     * window is 4 to 6 and the high window 13 to 15. The result replaces _parallelBufferWaypoints,
     * which the getPb getters read.
     */
    private void setParallelBufferWaypoints(WorkInstruction inWi) {
        ParallelBufferWaypoints pbWaypoints = null;
        IAgvWaypoint entryPbStartWaypoint = null;
        IAgvWaypoint entryPbEndWaypoint = null;
        IAgvWaypoint exitPbStartWaypoint = null;
        IAgvWaypoint exitPbEndWaypoint = null;
        IAgvWaypoint pbBehingQcWaypoint = null;

        WqTypeEnum wqType = inWi.getWiWorkQueue().getWqType();
        // Must run before _parallelBuffers and _parallelBuffersBlock are read below.
        findParallelBuffers();
        BerthMarker bollard = null;
        try {
            bollard = AgvModelHelper.findBollard(inWi.getWiWorkQueue());
            Assert.assertNotNull(bollard);
        }
        catch (BizViolation bv) {
            Assert.fail("could not find bollard for queue " + bv.getMessage());
        }

        // The nearest section comes from a fresh section list, and its position is then looked up
        // in the cached _parallelBuffers list with indexOf.
        YardSection thePbBehindTheQc = findPbClosestToBollard(bollard, _parallelBuffersBlock);
        LOGGER.debug("parallel buffer behing the QC is " + thePbBehindTheQc.getAbnName());
        int thePbBehindTheQcNumber = _parallelBuffers.indexOf(thePbBehindTheQc);
        LOGGER.debug("parallel buffer behing the QC number is " + thePbBehindTheQcNumber);

        // Built from the nearest section before any shift below, so the behind-the-crane waypoint
        // stays the real nearest section even when the windows move.
        pbBehingQcWaypoint = new BinBackedAgvWaypoint(thePbBehindTheQc);

        // check that we can go left and right

        int pbsSize = _parallelBuffers.size();

        // Too close to the start of the list: the centre moves to index 6 (PB_OFFSET * 2), giving
        // a low window of 0 to 2 and a high window of 9 to 11. An index of -1 from indexOf also
        // takes this branch.
        if (thePbBehindTheQcNumber - PB_OFFSET - PB_START_TO_END_AREA_WIDTH < 0) {
            // move a little to the right
            thePbBehindTheQcNumber = PB_OFFSET * 2;
            thePbBehindTheQc = _parallelBuffers.get(thePbBehindTheQcNumber);
            LOGGER.debug("parallel buffer behing the QC reassigned to " + thePbBehindTheQc.getAbnName());
            LOGGER.debug("parallel buffer behing the QC number reassigned to " + thePbBehindTheQcNumber);
        }
        else if (thePbBehindTheQcNumber + PB_OFFSET + PB_START_TO_END_AREA_WIDTH > _parallelBuffers.size()) {
            // move a little to the left
            thePbBehindTheQcNumber = pbsSize - PB_OFFSET - PB_START_TO_END_AREA_WIDTH;
            thePbBehindTheQc = _parallelBuffers.get(thePbBehindTheQcNumber);
            LOGGER.debug("parallel buffer behing the QC reassigned to " + thePbBehindTheQc.getAbnName());
            LOGGER.debug("parallel buffer behing the QC number reassigned to " + thePbBehindTheQcNumber);
        }

        // Low window start: three sections below the gap of PB_OFFSET on the lower side.
        int pbStartLow = thePbBehindTheQcNumber - PB_OFFSET - PB_START_TO_END_AREA_WIDTH;
        int pbEndLow = thePbBehindTheQcNumber - PB_OFFSET - 1;
        int pbStartHigh = thePbBehindTheQcNumber + PB_OFFSET;
        // The high window ends at its start plus the width minus one, so each window holds exactly
        // PB_START_TO_END_AREA_WIDTH sections.
        int pbEndHigh = thePbBehindTheQcNumber + PB_OFFSET + PB_START_TO_END_AREA_WIDTH - 1;

        int entryPbStartNumber;
        int entryPbEndNumber;
        int exitPbStartNumber;
        int exitPbEndNumber;

        // Only DISCH takes the low-to-high order; LOAD and every other queue type fall into the
        // else branch.
        if (WqTypeEnum.DISCH == wqType) {
            entryPbStartNumber = pbStartLow;
            entryPbEndNumber = pbEndLow;
            exitPbStartNumber = pbStartHigh;
            exitPbEndNumber = pbEndHigh;

        }
        else
        {
            entryPbStartNumber = pbStartHigh;
            entryPbEndNumber = pbEndHigh;
            exitPbStartNumber = pbStartLow;
            exitPbEndNumber = pbEndLow;
        }
        LOGGER.debug("parallel buffer entry and exit numbers are -");
        LOGGER.debug("entry start is " + entryPbStartNumber + ", entry end is " + entryPbEndNumber + ", exit start is " + exitPbStartNumber + ", exit end is " + exitPbEndNumber);

        YardSection entryPbStart = _parallelBuffers.get(entryPbStartNumber);
        YardSection entryPbEnd = _parallelBuffers.get(entryPbEndNumber);
        YardSection exitPbStart = _parallelBuffers.get(exitPbStartNumber);
        YardSection exitPbEnd = _parallelBuffers.get(exitPbEndNumber);
        Assert.assertNotNull(entryPbStart);
        Assert.assertNotNull(entryPbEnd);
        Assert.assertNotNull(exitPbStart);
        Assert.assertNotNull(exitPbEnd);

        LOGGER.debug("parallel buffers are -");
        LOGGER.debug("entry start is " + entryPbStart.getAbnName() + ", entry end is " + entryPbEnd.getAbnName() + ", exit start is " + exitPbStart.getAbnName() + ", exit end is " + exitPbEnd.getAbnName());

        entryPbStartWaypoint = new BinBackedAgvWaypoint(entryPbStart);
        entryPbEndWaypoint = new BinBackedAgvWaypoint(entryPbEnd);
        exitPbStartWaypoint = new BinBackedAgvWaypoint(exitPbStart);
        exitPbEndWaypoint = new BinBackedAgvWaypoint(exitPbEnd);
        Assert.assertNotNull(entryPbStartWaypoint);
        Assert.assertNotNull(entryPbEndWaypoint);
        Assert.assertNotNull(exitPbStartWaypoint);
        Assert.assertNotNull(exitPbEndWaypoint);

        pbWaypoints = new ParallelBufferWaypoints(entryPbStartWaypoint, entryPbEndWaypoint, exitPbStartWaypoint, exitPbEndWaypoint, pbBehingQcWaypoint);
        _parallelBufferWaypoints = pbWaypoints;
    }

    /**
     * Builds the crane waypoint from the work queue's point of work: the crane is found by the
     * point of work's name as its short name. The waypoint carries the crane key, short name and
     * work queue name, and the queue name is later used as part of the buffer row key.
     */
    private static QcAgvWaypoint getQcWaypoint(WorkInstruction inWi) {
        QcAgvWaypoint qcWaypoint = null;
        PointOfWork pow = inWi.getWiWorkQueue().getWqPowViaWorkShift();
        Assert.assertNotNull(pow);
        Che qc = Che.findCheByShortNameProxy(pow.getPointofworkName());
        Assert.assertNotNull(qc);
        qcWaypoint = new QcAgvWaypoint(qc.getPrimaryKey(), qc.getCheShortName(), inWi.getWiWorkQueue().getWqName());
        Assert.assertNotNull(qcWaypoint);
        LOGGER.debug("QC waypoint is " + qcWaypoint.getNameKey());
        return qcWaypoint;
    }

    /**
     * Looks up the zone by name as a stack block and returns its descendants of bin type
     * ABM_STACK, which serve as the zone's points. A zone with no such descendants fails the
     * assertion.
     */
    private static List<AbstractBin> getTpsForTz(String inTzName) {
        StackBlock tz = StackBlock.findStackBlock(inTzName);
        Assert.assertNotNull(tz);
        List<AbstractBin> tps = tz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        Assert.assertNotNull(tps);
        Assert.assertFalse(tps.isEmpty());
        return tps;
    }

    /**
     * Rebuilds both ECI tables for a set of work instructions. For each instruction it finds the
     * crane and buffer windows (non-YARD queues) and the origin and destination zones (absent for
     * DISCH and LOAD respectively). It then writes each AGV's time to the instruction's first
     * stop, the instruction's own legs, the crane buffer row, and each zone's time to itself.
     */
    private void insertN4DriveTimeValuesIntoEciTables(List<Che> inAgvs, List<WorkInstruction> inWis) {
        truncateEciDriveTimeTables();

        // wis
        for (WorkInstruction wi : inWis) {
            IAgvWorker agvWorker = null;
            QcAgvWaypoint qcWaypoint = null;
            IAgvWaypoint destinationWsTzWaypoint = null;
            IAgvWaypoint originWsTzWaypoint = null;

            // find waypoints

            WqTypeEnum wqType = wi.getWiWorkQueue().getWqType();

            // Must run before any getPb getter below, since it replaces the buffer windows used
            // for this instruction.
            if (WqTypeEnum.YARD != wqType) {
                setParallelBufferWaypoints(wi);
                qcWaypoint = getQcWaypoint(wi);
            }

            if (WqTypeEnum.DISCH != wqType) {
                originWsTzWaypoint = new BinBackedAgvWaypoint(findWiOriginTz(wi));
                Assert.assertNotNull(originWsTzWaypoint);
                LOGGER.debug("origin WS TZ waypoint is " + originWsTzWaypoint.getNameKey());
            }
            else {
                LOGGER.debug("origin WS TP waypoint not assigned for this move type");
            }
            if (WqTypeEnum.LOAD != wqType) {
                destinationWsTzWaypoint = new BinBackedAgvWaypoint(findWiDestinationTz(wi));
                Assert.assertNotNull(destinationWsTzWaypoint);
                LOGGER.debug("destination WS TP waypoint is " + destinationWsTzWaypoint.getNameKey());
            }
            else {
                LOGGER.debug("destination WS TP waypoint not assigned for this move type");
            }

            // agvs
            for (Che agv : inAgvs) {
                try {
                    agvWorker = AgvModelHelper.createAgvWorker(agv);
                }
                catch (BizViolation bv) {
                    Assert.fail("could not create agv worker " + bv.getMessage());
                }
                IAgvWaypoint agvWaypoint = agvWorker.getLastKnownWaypoint();
                Assert.assertNotNull(agvWaypoint);
                LOGGER.debug("AGV waypoint is " + agvWaypoint.getNameKey());

                // YARD and LOAD moves start at the origin zone; DISCH moves start at the entry
                // window, so both of its ends are written.
                if (WqTypeEnum.YARD == wqType) {
                    addDriveTimeStatusEntries(agvWaypoint, originWsTzWaypoint,
                            getN4DriveTime(agvWorker, agvWaypoint, originWsTzWaypoint));
                }
                if (WqTypeEnum.DISCH == wqType) {
                    addDriveTimeStatusEntries(agvWaypoint, getPbEntryStartWaypoint(),
                        getN4DriveTime(agvWorker, agvWaypoint, getPbEntryStartWaypoint()));
                    addDriveTimeStatusEntries(agvWaypoint, getPbEntryEndWaypoint(),
                        getN4DriveTime(agvWorker, agvWaypoint, getPbEntryEndWaypoint()));
                }
                if (WqTypeEnum.LOAD == wqType) {
                    addDriveTimeStatusEntries(agvWaypoint, originWsTzWaypoint,
                        getN4DriveTime(agvWorker, agvWaypoint, originWsTzWaypoint));
                }
            }

            // The instruction's own leg: zone to zone for YARD, exit window to destination for
            // DISCH, and origin to entry window for LOAD.
            if (WqTypeEnum.YARD == wqType) {
                addDriveTimeStatusEntries(originWsTzWaypoint, destinationWsTzWaypoint,
                    getN4DriveTime(agvWorker, originWsTzWaypoint, destinationWsTzWaypoint));
            }
            if (WqTypeEnum.DISCH == wqType) {
                addDriveTimeStatusEntries(getPbExitStartWaypoint(), destinationWsTzWaypoint,
                    getN4DriveTime(agvWorker, getPbExitStartWaypoint(), destinationWsTzWaypoint));
                addDriveTimeStatusEntries(getPbExitEndWaypoint(), destinationWsTzWaypoint,
                    getN4DriveTime(agvWorker, getPbExitEndWaypoint(), destinationWsTzWaypoint));
            }
            if (WqTypeEnum.LOAD == wqType) {
                addDriveTimeStatusEntries(originWsTzWaypoint, getPbEntryStartWaypoint(),
                    getN4DriveTime(agvWorker, originWsTzWaypoint, getPbEntryStartWaypoint()));
                addDriveTimeStatusEntries(originWsTzWaypoint, getPbEntryEndWaypoint(),
                    getN4DriveTime(agvWorker, originWsTzWaypoint, getPbEntryEndWaypoint()));
            }

            // One buffer row per crane and work queue; later instructions on the same queue find
            // the row present and leave it as is.
            if (WqTypeEnum.YARD != wqType) {
                emulateWorkQueueBufferStatusInsert(agvWorker, qcWaypoint, getPbEntryStartWaypoint(), getPbEntryEndWaypoint(),
                        getPbExitStartWaypoint(), getPbExitEndWaypoint());
            }
            // Zone-to-itself times are written for whichever zones this move type has, so self
            // pairs of the points exist in drive_time_status.
            if (originWsTzWaypoint != null)
                addDriveTimeStatusEntries(originWsTzWaypoint, originWsTzWaypoint,
                        getN4DriveTime(agvWorker, originWsTzWaypoint, originWsTzWaypoint));

            if (destinationWsTzWaypoint != null)
                addDriveTimeStatusEntries(destinationWsTzWaypoint, destinationWsTzWaypoint,
                        getN4DriveTime(agvWorker, destinationWsTzWaypoint, destinationWsTzWaypoint));
        }
    }

    /**
     * Measures the planar distance from each section's polygon to the bollard location with JTS
     * DistanceOp and keeps the smallest. The strict comparison keeps the earliest section on ties,
     * and an empty section list gives null.
     */
    private static YardSection findPbClosestToBollard(BerthMarker inBollard, StackBlock inParallelBuffersBlock) {
        YardSection retVal = null;
        YardSection closestPb = null;
        double bestDistance = Double.MAX_VALUE;
        final List<YardSection> parallelBuffers =
            YardSection.findAllYardSectionsFromBlockGkey(inParallelBuffersBlock.getPrimaryKey());
        for (YardSection parallelBuffer : parallelBuffers) {
            double currDistance = new DistanceOp(parallelBuffer.getAbnPolygon(), inBollard.getBhmLocation()).distance();
            if (currDistance < bestDistance) {
                bestDistance = currDistance;
                closestPb = parallelBuffer;
            }
        }
        retVal = closestPb;

        return retVal;
    }

    /**
     * Created on first use for the teams1 database and then shared by every static and instance
     * method.
     */
    private static DatabaseHelper getTeamsDbHelper() {
        if (_teamsDbHelper == null) {
            _teamsDbHelper = (new TeamsEmulationTestHelper()).getEciDatabaseHelper("teams1");
        }
        return _teamsDbHelper;
    }

    /**
     * Uses the thread's default yard; a missing yard or bin model fails the assertion.
     */
    private static YardBinModel getYardBinModel() {
        Yard yard = ContextHelper.getThreadDefaultYard();
        Assert.assertNotNull(yard);
        YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
        Assert.assertNotNull(yardBinModel);
        return yardBinModel;
    }

    /**
     * Holds the four window ends and the behind-the-crane waypoint chosen by
     * setParallelBufferWaypoints; its values are set only in the constructor.
     */
    private class ParallelBufferWaypoints {

        private ParallelBufferWaypoints (IAgvWaypoint inEntryStartWaypoint,
                                        IAgvWaypoint inEntryEndWaypoint,
                                        IAgvWaypoint inExitStartWaypoint,
                                        IAgvWaypoint inExitEndWaypoint,
                                        IAgvWaypoint inBehingQcWaypoint) {
            _entryStartWaypoint = inEntryStartWaypoint;
            _entryEndWaypoint = inEntryEndWaypoint;
            _exitStartWaypoint = inExitStartWaypoint;
            _exitEndWaypoint = inExitEndWaypoint;
            _behingQcWaypoint = inBehingQcWaypoint;
        }

        public IAgvWaypoint getEntryStartWaypoint() {
            return (_entryStartWaypoint);
        }
        public IAgvWaypoint getEntryEndWaypoint() {
            return (_entryEndWaypoint);
        }
        public IAgvWaypoint getExitStartWaypoint() {
            return (_exitStartWaypoint);
        }
        public IAgvWaypoint getExitEndWaypoint() {
            return (_exitEndWaypoint);
        }
        public IAgvWaypoint getBehingQcWaypoint() {
            return (_behingQcWaypoint);
        }

        private IAgvWaypoint _entryStartWaypoint;
        private IAgvWaypoint _entryEndWaypoint;
        private IAgvWaypoint _exitStartWaypoint;
        private IAgvWaypoint _exitEndWaypoint;
        private IAgvWaypoint _behingQcWaypoint;
    }

    /**
     * Fails the assertion if setParallelBufferWaypoints has not run on this instance yet.
     */
    public IAgvWaypoint getPbEntryStartWaypoint() {
        Assert.assertNotNull(_parallelBufferWaypoints);
        Assert.assertNotNull(_parallelBufferWaypoints.getEntryStartWaypoint());
        return(_parallelBufferWaypoints.getEntryStartWaypoint());
    }
    public IAgvWaypoint getPbEntryEndWaypoint() {
        Assert.assertNotNull(_parallelBufferWaypoints);
        Assert.assertNotNull(_parallelBufferWaypoints.getEntryEndWaypoint());
        return(_parallelBufferWaypoints.getEntryEndWaypoint());
    }
    public IAgvWaypoint getPbExitStartWaypoint() {
        Assert.assertNotNull(_parallelBufferWaypoints);
        Assert.assertNotNull(_parallelBufferWaypoints.getExitStartWaypoint());
        return(_parallelBufferWaypoints.getExitStartWaypoint());
    }
    public IAgvWaypoint getPbExitEndWaypoint() {
        Assert.assertNotNull(_parallelBufferWaypoints);
        Assert.assertNotNull(_parallelBufferWaypoints.getExitEndWaypoint());
        return(_parallelBufferWaypoints.getExitEndWaypoint());
    }

    /**
     * Returns the nearest section to the bollard, not the shifted centre used for the windows.
     */
    public IAgvWaypoint getPbBehingQcWaypoint() {
        Assert.assertNotNull(_parallelBufferWaypoints);
        Assert.assertNotNull(_parallelBufferWaypoints.getBehingQcWaypoint());
        return (_parallelBufferWaypoints.getBehingQcWaypoint());
    }

    /**
     * Cached by findParallelBuffers; null means not loaded yet.
     */
    private StackBlock _parallelBuffersBlock = null;
    private List<YardSection> _parallelBuffers = null;
    /**
     * Buffer windows for the work instruction currently being processed; each
     * setParallelBufferWaypoints call overwrites it.
     */
    private ParallelBufferWaypoints _parallelBufferWaypoints = null;

    /**
     * Number of sections left out on each side of the nearest section before a window starts.
     */
    private static final int PB_OFFSET = 3;
    /**
     * Number of sections in each entry or exit window.
     */
    private static final int PB_START_TO_END_AREA_WIDTH = 3;
    private static final Logger LOGGER = Logger.getLogger(TeamsDriveTimeEmulationHelperEnhanced.class);

}
