package com.talbero.control.portal.optimization.agv;

import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.calculators.advanced.IAgvInputCalculatorBuilder;
import com.talbero.control.portal.optimization.agv.calculators.advanced.IAgvSolutionProcessor;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;

import java.util.List;

/**
 * The configuration of the advanced AGV scheduler: what the horizontal transport scheduler
 * configuration holds, plus the parts that build and solve the advanced problem and its penalties.
 */
public interface IAgvConfigurationProvider extends IAhtSchedulerConfigurationProvider {

    /**
     * @return the drive time manager the problem's drive times come from
     */
    IDriveTimeManager getDriveTimeManager();

    /**
     * @return the builders of the problem's input calculators, in the order they run
     */
    List<IAgvInputCalculatorBuilder> getInputCalculatorBuilders();

    /**
     * @return the builder of the control actions of the problem
     */
    IAgvControlActionBuilder getControlActionBuilder(IAhtProblemSnapshot inSnapshot);

    /**
     * @return what turns the solution into control actions
     */
    IAgvSolutionProcessor getSolutionProcessor();

    /**
     * @return the factor the deferral latency of a twin is multiplied by
     */
    double getTwinDeferralLatencyMultiplier();

    /**
     * @return the penalty of dispatching more workers to a zone than it takes
     */
    double getZoneDispatchOverPenalty();

    /**
     * @return the penalty of dispatching fewer workers to a zone than it needs
     */
    double getZoneDispatchUnderPenalty();

    /**
     * @return the penalty of dispatching no worker to an active zone
     */
    double getActiveZoneNoDispatchPenalty();
}
