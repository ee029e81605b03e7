/*
 * Collects ZUP allocation results as CSV lines and reports them as one table. setController binds
 * the line list to the list stored under this agent's name in the world model's METRICS map,
 * reusing an existing list or registering a new one. updateResult appends one line, stamped with
 * the simulation time, for each zone, period and resource group that has supply or allocation.
 * report prints those lines under a header.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.IZupAllocations;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ZupMonitorAgent extends AbstractSimulationAgent implements IReportable {
    public ZupMonitorAgent() {
        super(AGENT_NAME);
    }

    @Override
    public void setController(ISimulationController inController) {
        super.setController(inController);
        // The world model must hold a map under "METRICS"; this agent's lines live in it under
        // AGENT_NAME.
        final Map<String, Collection> agentMap = (Map<String, Collection>)inController.getWorldModel().get("METRICS");
        _metrics = (List<String>)agentMap.get(AGENT_NAME);
        // When no list is registered yet, a new list is created and stored in the shared map, so
        // later lookups under this name find the same list.
        if (_metrics == null) {
            _metrics = new ArrayList<String>();
            agentMap.put(AGENT_NAME, _metrics);
        }
    }

    @Override
    public String report() {
        // The header's column order matches the fields appended in updateResult.
        final StringBuilder sb = new StringBuilder("Time,Zone,Period,ResourceGroup,Supply,Allocated,Excess\n");
        for (final String line : _metrics) {
            sb.append(line).append("\n");
        }
        sb.append("\n");

        return sb.toString();
    }

    @Override
    public Collection<ISimulationMetrics> getMetrics() {
        return new ArrayList<ISimulationMetrics>();
    }

    @Override
    public Collection<ISimulationMetrics> getDetailMetrics() {
        // Callers get null here, whereas getMetrics returns an empty list.
        return null;
    }

    public void updateResult(final IZupModel inModel) {
        final IZupAllocations allocations = inModel.getAllocations();
        final IndexSet<IZupZone> zones = inModel.getZones();
        final IndexSet<IZupPeriod> periods = inModel.getPeriods();
        final IndexSet<IZupResourceGroup> groups = inModel.getResourceGroups();

        for (final IZupZone zone : zones) {
            for (final IZupPeriod period : periods) {
                for (final IZupResourceGroup group : groups) {
                    // Combinations with neither supply nor allocation are skipped. Supply 0 with 2
                    // allocated is still written, and the excess count is printed as the
                    // allocations report it.
                    if ((allocations.getSupplyCount(group, zone, period) > 0) || (allocations.getAllocatedCount(group, zone, period) > 0)) {
                        _metrics.add(Long.toString(getController().getSimulationTime()) + "," +
                                zone.getNameKey() + "," +
                                period.getNameKey() + "," +
                                group.getNameKey() + "," +
                                allocations.getSupplyCount(group, zone, period) + "," +
                                allocations.getAllocatedCount(group, zone, period) + "," +
                                allocations.getExcessSupplyCount(group, zone, period));
                    }
                }
            }
        }
    }

    /**
     * setController replaces this initial list with the shared one, so lines added before
     * setController stay in the detached list.
     */
    private transient List<String> _metrics = new ArrayList<String>();

    public static final String AGENT_NAME = "ZUP_MONITOR";
}
