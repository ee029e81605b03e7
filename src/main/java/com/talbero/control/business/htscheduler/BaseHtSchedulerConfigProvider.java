/*
 * Supplies fixed configuration for the scheduler: the ordered list of data provider components
 * that build the model, the list of solution handler components, feature flags, and timing and
 * size limits. Both list methods create fresh component instances on every call.
 * BaseHtSchedulerDataProvider runs the data provider components one after another, in list order,
 * against one shared context, so the position of an entry decides what that component finds in the
 * context.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.htscheduler.reader.ActiveItvDeliverWaFinderComponent;
import com.talbero.control.business.htscheduler.reader.AscWaWiFinderComponent;
import com.talbero.control.business.htscheduler.reader.CheProviderComponent;
import com.talbero.control.business.htscheduler.reader.CreateAhtMovesComponent;
import com.talbero.control.business.htscheduler.reader.CreateWorkerComponent;
import com.talbero.control.business.htscheduler.reader.EcEventFinderComponent;
import com.talbero.control.business.htscheduler.reader.FilterBusyItvComponent;
import com.talbero.control.business.htscheduler.reader.FilterItvByBatteryStatusComponent;
import com.talbero.control.business.htscheduler.reader.FilterItvWithCheSwapComponent;
import com.talbero.control.business.htscheduler.reader.FilterMovesComponent;
import com.talbero.control.business.htscheduler.reader.FilterMovesWithCheSwapComponent;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderComponent;
import com.talbero.control.business.htscheduler.reader.OngoingMoveCompletionTimeComponent;
import com.talbero.control.business.htscheduler.reader.PointOfWorkComponent;
import com.talbero.control.business.htscheduler.reader.PopulateQcWqWaypointCacheComponent;
import com.talbero.control.business.htscheduler.reader.RailCandidateMovesComponent;
import com.talbero.control.business.htscheduler.reader.ScheduleToBusyEligibilityComponent;
import com.talbero.control.business.htscheduler.reader.TwinCompanionProviderComponent;
import com.talbero.control.business.htscheduler.reader.TwinFeasibilityComponent;
import com.talbero.control.business.htscheduler.reader.VesselCandidateMovesComponent;
import com.talbero.control.business.htscheduler.reader.WorkInstructionProviderComponent;
import com.talbero.control.business.htscheduler.reader.WorkerEligibilityComponent;
import com.talbero.control.business.htscheduler.reader.YardCandidateMovesComponent;
import com.talbero.external.optimization.AbstractConfigurationProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BaseHtSchedulerConfigProvider extends AbstractConfigurationProvider  implements IHtSchedulerConfigProvider {

    /**
     * There is no state to set up; every value comes from the methods below, which subclasses can
     * override.
     */
    public BaseHtSchedulerConfigProvider() {
    }

    @Override
    public List<IHtSchedulerDataProviderComponent> getDataProviderComponents() {
        // Entries run in this order, and each one sees whatever earlier entries have put into the
        // shared context. A new component must be inserted at a point where its inputs are already
        // present.
        List<IHtSchedulerDataProviderComponent> components = Lists.newArrayList();
        components.add(new CheProviderComponent());
        components.add(new FilterItvByBatteryStatusComponent());
        components.add(new FilterItvWithCheSwapComponent());
        components.add(new ActiveItvDeliverWaFinderComponent());
        components.add(new FilterBusyItvComponent());
        components.add(new PointOfWorkComponent());
        components.add(new WorkInstructionProviderComponent());
        components.add(new PopulateQcWqWaypointCacheComponent());
        components.add(new EcEventFinderComponent());
        components.add(new AscWaWiFinderComponent());
        components.add(new VesselCandidateMovesComponent());
        components.add(new YardCandidateMovesComponent());
        components.add(new RailCandidateMovesComponent());
        components.add(new TwinCompanionProviderComponent());
        components.add(new TwinFeasibilityComponent());
        components.add(new FilterMovesComponent());
        components.add(new FilterMovesWithCheSwapComponent());
        components.add(new OngoingMoveCompletionTimeComponent());
        components.add(new CreateWorkerComponent());
        components.add(new ScheduleToBusyEligibilityComponent());
        components.add(new CreateAhtMovesComponent());
        components.add(new WorkerEligibilityComponent());
        return components;
    }

    @Override
    public List<IHtSchedulerSolutionHandlerComponent> getSolutionHandlerComponents() {
        // Built anew on each call, so handler state such as the stored solve completion event is
        // never shared between two lists fetched by separate calls.
        List<IHtSchedulerSolutionHandlerComponent> components = Lists.newArrayList();
        components.add(new DelayedStartTimeValidationComponent());
        components.add(new FilterAssignmentWithCheSwapComponent());
        components.add(new PreDispatchWorkAssignmentComponent());
        components.add(new PreDispatchDriveAssignmentComponent());
        components.add(new RecordS2BServiceEventComponent());
        return components;
    }

    @Override
    public boolean scheduleToBusyEnabled() {
        // Fixed to true in this base configuration; a subclass can override it to return false.
        return true;
    }

    @Override
    public boolean haveRacks() {
        return false;
    }

    @Override
    public int getScheduleAheadTimeInSeconds() {
        // The values in the methods that follow are fixed constants. Methods named InSeconds
        // return seconds; for example, 240 for the activity timeout is four minutes.
        return 5;
    }

    @Override
    public int getQcActivityTimeoutInSeconds() {
        return 240;
    }

    @Override
    public int getTimeHorizonInSeconds() {
        // Ten minutes converted to seconds gives 600. The Long wrapper is narrowed with intValue,
        // which is lossless because 600 lies well inside the int range.
        return new Long(TimeUnit.MINUTES.toSeconds(10)).intValue();
    }

    @Override
    public int getMaxWiCountPerPow() {
        // A count rather than a time, as is the default of 6 in the next method.
        return 50;
    }

    @Override
    public int getDefaultMaxPmPerPow() {
        return 6;
    }

    @Override
    public int getOngoingMoveCompletionTimeOffset() {
        return 30;
    }

    @Override
    public int getDefaultSecondsUntilLateHtFinishesMove() {
        // This default of 300 seconds is longer than the 120 seconds after which
        // getSecondsUntilOngoingMoveConsideredLate treats a move as late.
        return 300;
    }

    @Override
    public int getSecondsUntilOngoingMoveConsideredLate() {
        return 120;
    }

    @Override
    public int getCantileverCollectTimeInSeconds() {
        return 180;
    }

    @Override
    public int getAscSetTimeInSeconds() {
        return 20;
    }

    @Override
    public int getMinDriveTimeInSeconds() {
        return 20;
    }

    @Override
    public int getItvEvictFromPbCutoffTimeInSeconds() {
        return 30;
    }

    @Override
    public int getStraddleLeadTimeAtQuayInSeconds() {
        return 30;
    }

    @Override
    public int getStraddleLeadTimeAtWatersideInSeconds() {
        return 30;
    }

    @Override
    public List<CheKindEnum> getSupportedCheKinds() {
        // Only AGV is listed, so any check for another kind, such as isConfiguredForStraddle
        // testing for SC, returns false unless a subclass overrides this.
        List<CheKindEnum> cheKinds = Lists.newArrayList();
        cheKinds.add(CheKindEnum.AGV);
        return cheKinds;
    }

    @Override
    public boolean shouldAdjustBackreachAvailability() {
        // Fixed to false in this base configuration.
        return false;
    }
}
