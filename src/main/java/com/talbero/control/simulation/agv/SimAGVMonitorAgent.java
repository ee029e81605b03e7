package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.simulation.combined.SimEventRecord;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JLabel;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This monitor agent keeps track of relevant statistics of AGV runs
 * to provide a summary at the end of simulation run.
 *
 */

public class SimAGVMonitorAgent
    extends AbstractSimulationAgent
    implements IReportable {

    /**
     * The snapshot agent must hold a SimAGVSchedulerSnapshot under SimAGVParams.AGV_SNAPSHOT_GKEY;
     * _attributes is created first because createStatistics writes into it.
     */
    public SimAGVMonitorAgent(
        final String inId,
        final boolean inShowStatPanel,
        final SimAGVSnapshotModelAgent inSimAGVSnapShotModelAgent) {

        super(inId);
        _showStatPanel = inShowStatPanel;
        _attributes = new ConcurrentHashMap<>();
        createStatistics(inSimAGVSnapShotModelAgent);
        _lastEventTime = 0;
    }

    @Override
    public String report() {

        StringBuilder sb = new StringBuilder("\nNUMBER OF MOVES COMPLETED :  \n");

        List<String> moveKinds = (List<String>) _attributes.get("MoveKindList");
        List<String> agvKinds = (List<String>) _attributes.get("AGVList");
        int moveKindCount = (Integer) _attributes.get("MoveKindCount");
        int agvCount = (Integer) _attributes.get("AGVCount");
        List<List<Integer>> moveKindCountMatrix = (List<List<Integer>>) _attributes.get("MoveCountMatrix");

        int i;

        // agvCount includes the trailing total row, so the last pass prints the all-AGV counts.
        for (i = 0; i < agvCount; i++) {
            List<Integer> moveKindCountForAnAGVList = moveKindCountMatrix.get(i);
            sb.append("\n AGV :");
            sb.append("\t");
            sb.append(agvKinds.get(i));
            sb.append("\t");

            for (int j = 0; j < moveKindCount; j++) {
                sb.append("Completed ");
                sb.append(moveKinds.get(j));
                sb.append(" Move Count : ");
                sb.append(moveKindCountForAnAGVList.get(j));
                sb.append("\t\t");
            }
        }
        sb.append("\n\n");
        sb.append("AGV Drive Metrics");
        for (i = 0; i < agvCount; i++) {
            sb.append("\n AGV :");
            sb.append("\t");
            sb.append(agvKinds.get(i));

            sb.append("\t" + "Unladen drive time: " + (_unladenDriveTime.get(i)));
            sb.append("\t" + "Laden drive time: " + (_ladenDriveTime.get(i)));
            // Idle time is skipped for the total row. Per AGV it is the last event time minus both
            // drive times, e.g. 1000 - 300 unladen - 400 laden = 300.
            if (!(i == (agvCount - 1))) {
                sb.append("\t" + "Idle drive time: " + (_lastEventTime - _unladenDriveTime.get(i) - _ladenDriveTime.get(i)));
            }
        }

        sb.append("\n\n");

        return sb.toString();
    }

    @Override
    public Collection<ISimulationMetrics> getMetrics() {
        return Collections.unmodifiableCollection(new ArrayList<ISimulationMetrics>());
    }

    @Override
    public Collection<ISimulationMetrics> getDetailMetrics() {
        // Returns null, not an empty collection.
        return null;
    }

    public Object getAttribute(String inKey) {
        return _attributes.get(inKey);
    }

    public void setAttribute(String inKey, Object inValue) {
        _attributes.put(inKey, inValue);
    }

    /**
     * Orders keys by their mapped value, ascending. It never returns 0: equal values compare as
     * -1.
     */
    class ValueComparator implements Comparator<Integer> {
        Map<Integer, Long> _base;
        public ValueComparator(Map<Integer, Long> base) {
            this._base = base;
        }

        @Override
        public int compare(Integer a, Integer b) {
            if (_base.get(a) <= _base.get(b)) {
                return -1;
            } else {
                return 1;
            }
        }

    }

    /**
     * Builds a matrix of AGV rows by move-kind columns, each with a trailing total. With 2 AGVs
     * and 3 move kinds, MoveKindCount is 4, AGVCount is 3 and the matrix is 3 x 4 zeros. The drive
     * time maps use the same row indices, with the total at index 2.
     */
    public void createStatistics(SimAGVSnapshotModelAgent inAGVSnapshotModelAgent) {

        // to register statistics, retrieve details from the AGV snapshot
        Object objSnapShot = inAGVSnapshotModelAgent.getModelObject(SimAGVParams.AGV_SNAPSHOT_GKEY);
        SimAGVSchedulerSnapshot snapshot = (SimAGVSchedulerSnapshot) objSnapShot;

        Integer moveKindCount = snapshot.getAgvSnapshot().getModel().getMoveKinds().size();
        List<String> moveKindList = new ArrayList<>();
        int count = 0;

        _ladenDriveTime = new HashMap();
        _unladenDriveTime = new HashMap();
        _moveTypeIndices = new HashMap();
        _agvIndices = new HashMap();

        for (IMoveKind moveKind : snapshot.getAgvSnapshot().getModel().getMoveKinds()) {

            moveKindList.add(moveKind.getNameKey() + ":");
            // A move kind's column is its position in the model's list, 0 to n-1; the total label
            // takes position n in the list.
            _moveTypeIndices.put(moveKind.getNameKey(), count);
            count++;
        }

        // add the total for all move kinds
        moveKindList.add("TOTAL:");
        _moveTypeIndices.put("TOTAL", count + 1);
        _attributes.put("MoveKindCount", moveKindList.size());
        _attributes.put("MoveKindList", moveKindList);


        // create AGV data
        count = 0;
        List<String> agvList = new ArrayList<>();

        for (IAhtWorker agvWorker : snapshot.getAgvSnapshot().getModel().getWorkers()) {

            agvList.add(agvWorker.getNameKey() + ":");
            // Worker name keys must be distinct: a repeated key keeps only the last index and
            // shrinks _agvIndices, whose size updateMoveCount uses to find the total row.
            _agvIndices.put(agvWorker.getNameKey(), count);
            _unladenDriveTime.put(count, new Long(0));
            _ladenDriveTime.put(count, new Long(0));
            count++;
        }

        // add the total
        agvList.add("Total:");
        _agvIndices.put("Total", count + 1);
        // count now equals the number of workers, which is the total row's index in both drive
        // time maps.
        _unladenDriveTime.put(count, new Long(0));
        _ladenDriveTime.put(count, new Long(0));
        _attributes.put("AGVCount", agvList.size());
        _attributes.put("AGVList", agvList);


        List valuesList = new ArrayList();

        for (int i = 1; i <= agvList.size(); i++) {

            List moveCountValuesForAnAGVList = new ArrayList();
            for (int j = 1; j <= moveKindList.size(); j++) {

                moveCountValuesForAnAGVList.add(0);
            }

            valuesList.add(moveCountValuesForAnAGVList);
        }

        _attributes.put("MoveCountMatrix", valuesList);
        if (_showStatPanel) {
            // Built only when requested; updateMoveCount touches it under the same flag.
            _statPanel = new SimAGVStatPanel(moveKindList, agvList);
        }

    }


    /**
     * @param inAttributes metrics event attributes.
     * @param inEventTime  event completion simulation time
     */
    public void updateLadenTravel(Map<String, Object> inAttributes, long inEventTime, ISimulationWorldModel inWorldModel) {

        // Events with no worker, no agent worker or no move in the world model are ignored. Only
        // the worker's first assigned move is used, so the worker must have at least one.
        SimAGVWorker simAGVWorker = (SimAGVWorker) ((Map) inWorldModel.get("AGVsModelAgent")).get

            ((Serializable) inAttributes.get("AgvGkey"));

        if (simAGVWorker == null) {
            return;
        }

        // get the move for this worker
        IAhtWorker worker = simAGVWorker.getAgvWorker();
        if (worker == null) {
            return;
        }

        SimAGVMove simAGVMove = (SimAGVMove) ((Map)inWorldModel.get("AGVMovesModelAgent"))
            .get(worker.getAssignedMoves().get(0).getGkey());

        if (simAGVMove == null) {
            return;
        }

        int agvIndex = _agvIndices.get(simAGVWorker.getNameKey());

        Object eventDataRaw = inWorldModel.get("EventRecordModelAgent");

        Serializable wiId = simAGVMove.getGkey();

        long lastTime = 0;
        long ladenTime = 0;

        // Events for this move, ascending by event time.
        Map<Serializable, SimEventRecord> timeSortedMap = filterByWi (eventDataRaw, wiId);

        // Laden time runs from the last AGV event before the laden-travel-complete record to this
        // event, e.g. last AGV event at 100 and event time 250 gives 150. With no earlier AGV
        // event, lastTime stays 0 and the whole event time counts.
        for (SimEventRecord simEvent: timeSortedMap.values()){
            if (simEvent.getEventType().equals(SimEventType.AGV_LADEN_TRAVEL_COMPLETE)){
                // This should be the case if we are here
                ladenTime =  inEventTime- lastTime;
                break;
            }
            else if (simEvent.getEventType().name().startsWith("AGV") || simEvent.getEventType().name().equals("AGV_FIND_NEXT_DISPATCH")
                || simEvent.getEventType().name().equals("AGV_RUN_SCHEDULER")
                )  {
                    lastTime = simEvent.getEventTime();

            }
        }
        long agvLadenTime =  _ladenDriveTime.get(agvIndex);
        ladenTime = agvLadenTime+ladenTime;
        _ladenDriveTime.put(agvIndex,ladenTime);

        int agvCount =  (Integer)_attributes.get("AGVCount");
        long totalLadenTime = _ladenDriveTime.get(agvCount-1);
        // add only this travel's time to the overall total
        totalLadenTime += ladenTime - agvLadenTime;
        _ladenDriveTime.put(agvCount-1, totalLadenTime);

        LOGGER.debug("  LadenTravel: for AGV " + (agvIndex) + " is " + (inEventTime-lastTime) + " (TOTAL for this AGV: " + ladenTime + ")");



    }

    /**
     * @param inAttributes metrics event attributes.
     * @param inEventTime  event completion simulation time
     */
    public void updateUnladenTravel(Map<String, Object> inAttributes, long inEventTime, ISimulationWorldModel inWorldModel) {

        SimAGVWorker simAGVWorker = (SimAGVWorker) ((Map)inWorldModel.get("AGVsModelAgent"))
            .get((Serializable) inAttributes.get("AgvGkey"));

        if (simAGVWorker == null) {
            return;
        }

        // get the move for this worker
        IAhtWorker worker = simAGVWorker.getAgvWorker();
        if (worker == null) {
            return;
        }

        SimAGVMove simAGVMove = (SimAGVMove) ((Map)inWorldModel.get("AGVMovesModelAgent")).get(worker.getAssignedMoves().get(0).getGkey());

        if (simAGVMove == null) {
            return;
        }
        AhtMove agvMove = (AhtMove) simAGVMove.getAgvMove();
        int agvIndex = _agvIndices.get(simAGVWorker.getNameKey());

        long lastTime = 0;
        long unladenTime = 0;

        try {
            // A missing or unreadable dispatch time counts as 0, so the whole event time is booked
            // as unladen. E.g. dispatched at 200, event at 320 adds 120.
            lastTime = (Long) agvMove.getOptionalProperty("AGVDispatchTime");

        } catch (Exception e) {
            LOGGER.debug("Error getting AGV dispatched time");
            lastTime = 0;
        }

        LOGGER.debug("   Unladen Travel: last AGV dispatch time was " + lastTime);
        unladenTime = (inEventTime - lastTime);
        long agvUnladenTime = _unladenDriveTime.get(agvIndex);
        unladenTime = agvUnladenTime + unladenTime;
        _unladenDriveTime.put(agvIndex, unladenTime);

        int agvCount =  (Integer)_attributes.get("AGVCount");
        long totalUnladenTime = _unladenDriveTime.get(agvCount-1);
        // add only this travel's time to the overall total
        totalUnladenTime += unladenTime - agvUnladenTime;
        _unladenDriveTime.put(agvCount-1, totalUnladenTime);

        LOGGER.debug("  UnladenTravel: for AGV " + (agvIndex) + " is " + (inEventTime-lastTime) + " (TOTAL for this AGV: " + unladenTime + ")");

    }

    private Map<Serializable, SimEventRecord> filterByWi(Object inEventDataRaw, @NotNull Serializable inKey) {

        // Keyed by event time, so records come out ascending by time and a later record with the
        // same time replaces the earlier one. The event data must be a map of SimEventRecord
        // values.
        Map<Serializable, SimEventRecord> outMap = new TreeMap<>();

        Map<Serializable, SimEventRecord> eventMap = (Map<Serializable, SimEventRecord>) inEventDataRaw;

        for (SimEventRecord event: eventMap.values()) {
            if (inKey.equals(event.getWiGkey())) {
                outMap.put(event.getEventTime(), event);
            }
        }
        return outMap;
    }

        /**
         * The input event contains the number of a completed move for an AGV.  Identify the move kind and update
         * the count of that kind.  Also update the current time shown in the stat panel.
         *
         * @param inAttributes metrics event attributes.
         * @param inEventTime  event completion simulation time
         */
        public void updateMoveCount (Map<String, Object> inAttributes,long inEventTime, ISimulationWorldModel inWorldModel){

            SimAGVWorker simAGVWorker = (SimAGVWorker) ((Map)inWorldModel.get("AGVsModelAgent"))
                .get((Serializable) inAttributes.get("AgvGkey"));

            // -1 marks a worker with no finished move; the check compares against a Long.
            if (simAGVWorker.getFinishedMoveGkey().equals(-1L)) {
                //no completed move, return
                return;
            }

            SimAGVMove simAGVMove = (SimAGVMove) ((Map)inWorldModel.get("AGVMovesModelAgent"))
                .get(simAGVWorker.getFinishedMoveGkey());
            if (simAGVMove == null) {
                // there is a chance that since form of load, some LADEN_TRAVEL events are being fired
                // after move complete event for move is removed, return
                return;
            }

            AhtMove agvMove = (AhtMove) simAGVMove.getAgvMove();
            int agvIndex = _agvIndices.get(simAGVWorker.getNameKey());
            // get the move type index
            int moveIndex = _moveTypeIndices.get(agvMove.getMoveKind().getNameKey());

            //get the list of move count values for an AGV
            List moveCountMatrix = (List) _attributes.get("MoveCountMatrix");
            List moveCountListForAGV = (List) moveCountMatrix.get(agvIndex);

            // get the total move kind index for the same row.  This is the last column.
            int totalMoveIndex = moveCountListForAGV.size() - 1;

            //get the move count values
            int moveCountForAGV = (Integer) moveCountListForAGV.get(moveIndex);
            int totalMoveCountForAGV = (Integer) moveCountListForAGV.get(totalMoveIndex);

            //increment the move count values
            moveCountForAGV++;
            totalMoveCountForAGV++;

            //put the values at proper places for the AGV and totals.
            moveCountListForAGV.set(moveIndex, moveCountForAGV);
            moveCountListForAGV.set(totalMoveIndex, totalMoveCountForAGV);

            //get the list of move count values for All AGVs
            int agvAllIndex = _agvIndices.size() - 1;  // total is last position for getting the index.
            moveCountListForAGV = (List) moveCountMatrix.get(agvAllIndex);

            //get the move count values for all AGVs
            int moveCountForAllAGV = (Integer) moveCountListForAGV.get(moveIndex);
            int totalMoveCountForAllAGV = (Integer) moveCountListForAGV.get(totalMoveIndex);

            //increment the move count values
            moveCountForAllAGV++;
            totalMoveCountForAllAGV++;

            //put the new move count values for all AGVs
            moveCountListForAGV.set(moveIndex, moveCountForAllAGV);
            moveCountListForAGV.set(totalMoveIndex, totalMoveCountForAllAGV);

            // update the JLabel
            if (_showStatPanel) {
                List<JLabel> moveValuesForAnAGV = (List<JLabel>) _statPanel._moveKindValuesLabelList.get(agvIndex);
                JLabel label = moveValuesForAnAGV.get(moveIndex);

                // update the number of moves of a kind for the AGV
                label.setText(String.valueOf(moveCountForAGV));

                // update the number of moves of ALL kind for the AGV
                label = moveValuesForAnAGV.get(totalMoveIndex);
                label.setText(String.valueOf(totalMoveCountForAGV));

                // get the value for AGVs
                moveValuesForAnAGV = (List<JLabel>) _statPanel._moveKindValuesLabelList.get(agvAllIndex);
                label = moveValuesForAnAGV.get(moveIndex);
                label.setText(String.valueOf(moveCountForAllAGV));

                // update the total number of moves for all AGVs
                label = moveValuesForAnAGV.get(totalMoveIndex);
                label.setText(String.valueOf(totalMoveCountForAllAGV));

                // update the current value
                label = _statPanel._currentTimeValue;
                // Integer division, e.g. 150 becomes 2.
                long timeInMin = inEventTime / 60;
                label.setText(String.valueOf(timeInMin));
            }

        }

        /**
         * Set the last event time, used to calculate idle time.
         *
         * @param inEventTime last time for event
         */

        public void updateLastEventTime ( long inEventTime){
            // report subtracts both drive times from this value to get idle time.
            _lastEventTime = inEventTime;
        }


    private Map<String, Object> _attributes;
    private boolean _showStatPanel;
    private SimAGVStatPanel _statPanel;
    private long _lastEventTime;
    private Map<String, Integer> _agvIndices;
    private Map<String, Integer> _moveTypeIndices;
    /**
     * Keyed by AGV row index; the last index holds the all-AGV total.
     */
    private Map<Integer, Long> _ladenDriveTime;
    private Map<Integer, Long> _unladenDriveTime;


    private static final Logger LOGGER = Logger.getLogger(SimAGVMonitorAgent.class);
}
