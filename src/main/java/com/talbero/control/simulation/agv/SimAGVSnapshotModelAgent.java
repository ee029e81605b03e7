/*
 * Holds the simulation model data map for the AGV snapshot and derives time-shifted snapshots from
 * it. getMutatedSnapshotCopy reads the SimAGVSchedulerSnapshot stored under
 * SimAGVParams.AGV_SNAPSHOT_GKEY. It moves the snapshot time forward by the event time and makes
 * idle workers start at that time. The other methods expose the map given to the constructor
 * through the IModelHolder contract, so reads and writes go straight to that map.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SimAGVSnapshotModelAgent extends AbstractSimulationAgent
        implements IModelHolder {

    private String _modelId;
    private Map<Serializable, Object> _modelData;

    public SimAGVSnapshotModelAgent(
            String inId,
            String inModelId,
            Map<Serializable, Object> inModelData) {
        super(inId);
        _modelId = inModelId;
        _modelData = inModelData;
    }

    public IAhtProblemSnapshot getMutatedSnapshotCopy(long inEventTime,
                                                      @NotNull ISimulationWorldModel inWorldModel) {
        // Expects the map to hold a SimAGVSchedulerSnapshot under AGV_SNAPSHOT_GKEY; without that
        // entry simSnapshot is null and the next call fails.
        SimAGVSchedulerSnapshot simSnapshot =
                (SimAGVSchedulerSnapshot) _modelData.get(SimAGVParams.AGV_SNAPSHOT_GKEY);


        AhtProblemSnapshot snapshot = (AhtProblemSnapshot) simSnapshot.getAgvSnapshot();
        // The event time counts seconds from the stored snapshot time and is narrowed to int: a
        // snapshot time of 10:00:00 with inEventTime 90 yields 10:01:30.
        Calendar finishCalendar = Calendar.getInstance();
        finishCalendar.setTime(snapshot.getSnapshotTime());
        finishCalendar.add(Calendar.SECOND, (int)inEventTime);

        AhtProblemSnapshot snapshot2 = copySnapshot(simSnapshot.getAgvSnapshot());
        snapshot2.setSnapshotTime(finishCalendar.getTime());

        // Workers that are not busy become available from the new snapshot time; busy workers keep
        // their start time.
        for (IAhtWorker agvWorker : snapshot2.getWorkers()) {
            if (!agvWorker.isBusy()) {
                agvWorker.setStartTime(snapshot2.getSnapshotTime());
            }
        }
        return snapshot2;
    }

    public static AhtProblemSnapshot copySnapshot(IAhtProblemSnapshot inSnapshot) {
        return (AhtProblemSnapshot) AscSnapshotTestUtils.copySerializableObject(inSnapshot);
    }

    @Override
    public String getModelId() {
        return _modelId;
    }

    @Override
    public Map<Serializable, Object> getModelData() {
        // Callers get a read-only view, so all changes go through setModelObject.
        return Collections.unmodifiableMap(_modelData);
    }

    @Override
    public Collection<Object> getData() {
        return _modelData.values();
    }

    @Override
    public Object getModelObject(Serializable inKey) {
        return _modelData.get(inKey);
    }

    @Override
    public void setModelObject(Serializable inKey, Object inValue) {
        _modelData.put(inKey, inValue);
    }
}
