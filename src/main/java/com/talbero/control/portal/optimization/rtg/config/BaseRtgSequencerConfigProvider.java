/*
 * Supplies the RTG sequencer's configuration: a fixed list of data provider components, a few
 * hard-coded flags and thresholds, three system parameters that are read once and cached, and the
 * remaining settings, which come from a strategy chosen for the current lane. The strategy is
 * resolved lazily on the first call that needs it. That resolution reads the active profile JSON
 * resource, maps the lane name from the problem solver's data provider context to a strategy name,
 * and loads that strategy, falling back to the JSON resource manager's defaults at either step.
 * After that the instance keeps the strategy, its name and the cached parameters, so later changes
 * to profiles or parameters are not seen by the same instance.
 */
package com.talbero.control.portal.optimization.rtg.config;

import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.argo.business.json.JsonResourceHbr;
import com.talbero.control.business.rtg.IRtgSequencerDataProvider;
import com.talbero.control.business.rtg.RtgBlockIndexComponent;
import com.talbero.control.business.rtg.RtgUtils;
import com.talbero.control.business.rtg.reader.CheMaxHeightComponent;
import com.talbero.control.business.rtg.reader.IRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.IllegalAssignmentValidationComponent;
import com.talbero.control.business.rtg.reader.LaneEntryAutomationComponent;
import com.talbero.control.business.rtg.reader.RtgBinNameComponent;
import com.talbero.control.business.rtg.reader.RtgBlockDistanceComponent;
import com.talbero.control.business.rtg.reader.RtgBypassedMoveBlockingComponent;
import com.talbero.control.business.rtg.reader.RtgCarryWiRepairComponent;
import com.talbero.control.business.rtg.reader.RtgCheFinderComponent;
import com.talbero.control.business.rtg.reader.RtgCheRangeValidationComponent;
import com.talbero.control.business.rtg.reader.RtgCoordTransformComponent;
import com.talbero.control.business.rtg.reader.RtgCurrentMoveComponent;
import com.talbero.control.business.rtg.reader.RtgDifferentLaneTwinMoveComponent;
import com.talbero.control.business.rtg.reader.RtgHoldComponent;
import com.talbero.control.business.rtg.reader.RtgLaneChangeComponent;
import com.talbero.control.business.rtg.reader.RtgLaneComponent;
import com.talbero.control.business.rtg.reader.RtgModelComponent;
import com.talbero.control.business.rtg.reader.RtgMoveValidationComponent;
import com.talbero.control.business.rtg.reader.RtgMovesWithoutTrucksComponent;
import com.talbero.control.business.rtg.reader.RtgMultiCarryComponent;
import com.talbero.control.business.rtg.reader.RtgObstacleComponent;
import com.talbero.control.business.rtg.reader.RtgOverstowDeadlockComponent;
import com.talbero.control.business.rtg.reader.RtgPhysicalPrecedenceComponent;
import com.talbero.control.business.rtg.reader.RtgPluggedReeferComponent;
import com.talbero.control.business.rtg.reader.RtgPositionOnRoadTruckComponent;
import com.talbero.control.business.rtg.reader.RtgPositionOnTerminalTruckComponent;
import com.talbero.control.business.rtg.reader.RtgPrecedenceConstraintComponent;
import com.talbero.control.business.rtg.reader.RtgPreferredSequenceComponent;
import com.talbero.control.business.rtg.reader.RtgPreviousSequenceComponent;
import com.talbero.control.business.rtg.reader.RtgReadyToExecuteComponent;
import com.talbero.control.business.rtg.reader.RtgRehandleComponent;
import com.talbero.control.business.rtg.reader.RtgRoadMoveInfoComponent;
import com.talbero.control.business.rtg.reader.RtgRoadTruckDelayComponent;
import com.talbero.control.business.rtg.reader.RtgRoadTruckSeqComponent;
import com.talbero.control.business.rtg.reader.RtgSectionNameComponent;
import com.talbero.control.business.rtg.reader.RtgSortedBlockComponent;
import com.talbero.control.business.rtg.reader.RtgStackStatusComponent;
import com.talbero.control.business.rtg.reader.RtgStowageCorrectionComponent;
import com.talbero.control.business.rtg.reader.RtgTerminalTruckSeqComponent;
import com.talbero.control.business.rtg.reader.RtgTransferReadyComponent;
import com.talbero.control.business.rtg.reader.RtgTruckComponent;
import com.talbero.control.business.rtg.reader.RtgTruckValidationComponent;
import com.talbero.control.business.rtg.reader.RtgWiMoveFilterComponent;
import com.talbero.control.business.rtg.reader.RtgWiQueryComponent;
import com.talbero.control.business.rtg.reader.RtgWiSplitComponent;
import com.talbero.control.business.rtg.reader.RtgWorkInstructionFieldsComponent;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.external.optimization.AbstractConfigurationProvider;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base RTG configuration for many of the features used by the sequencer.
 */
public class BaseRtgSequencerConfigProvider extends AbstractConfigurationProvider implements IRtgSequencerConfigProvider {
    private static final Logger LOGGER = Logger.getLogger(BaseRtgSequencerConfigProvider.class);

    // Cached parameter values
    protected Integer _ascdrtParameter;
    /**
     * Null in these wrapper fields means the value has not been read yet; each one is filled on
     * the first call to its getter and kept from then on.
     */
    protected Boolean _pttdtrParameter;
    protected Boolean _dispatchAllowedForTruckInTz;

    /**
     * Null until getActiveStrategy first runs; once set, this class never resolves it again.
     */
    protected IRtgConfigStrategy _activeStrategy;
    /**
     * Both names start as default labels and are overwritten only inside getActiveStrategy, so
     * getActiveProfileName and getActiveStrategyName report these initial values until some
     * strategy-backed getter has been called.
     */
    protected String _activeProfileName = "DefaultRtgProfile";
    protected String _activeStrategyName = "DefaultRtgStrategy";

    /**
     * Declared final so subclasses cannot make this provider require a transaction.
     */
    @Override
    public final boolean isTransactionRequired() {
        return false;
    }

    /**
     * Resolves the lane's strategy once and caches it; every later call returns the cached object.
     * Example: if the active profile maps lane "L1" to "Fast" and a "Fast" resource yields a POJO,
     * that strategy and its resource name are used. If the profile has no entry for the lane, or
     * "Fast" is missing or yields nothing, a warning is logged and the manager's default strategy
     * is used.
     */
    protected IRtgConfigStrategy getActiveStrategy() {
        if (_activeStrategy == null) {
            // The cast requires the problem solver's data provider to be an
            // IRtgSequencerDataProvider; any other type throws ClassCastException here.
            final IRtgSequencerDataProvider dataProvider = (IRtgSequencerDataProvider) getProblemSolver().getDataProvider();
            String laneName = (String) dataProvider.getContext().findResource(IRtgDataProviderContext.RTG_LANE_NAME);

            final IJsonResourceManager jsonManager = (IJsonResourceManager) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
            final Optional<JsonResource<BasicRtgProfile>> jsonOptional = jsonManager.findActive(BasicRtgProfile.class);
            // getPojoSafe is applied through flatMap, so a resource for which it yields an empty
            // Optional leaves profileOptional empty and sends control to the default branch.
            final Optional<BasicRtgProfile> profileOptional = jsonOptional.flatMap(JsonResource::getPojoSafe);

            BasicRtgProfile activeProfile;
            if (profileOptional.isPresent()) {
                // get() cannot fail here, because profileOptional was derived from jsonOptional by
                // flatMap and is only present when jsonOptional is.
                _activeProfileName = jsonOptional.map(JsonResourceHbr::getJsonresName).get();
                activeProfile = profileOptional.get();
            } else {
                _activeProfileName = "DefaultRtgProfile";
                // Taken when there is no active profile resource or its POJO is empty; the profile
                // name records that fallback.
                activeProfile = (BasicRtgProfile) jsonManager.getDefaultFor(BasicRtgProfile.class);
            }

            // A lane with no entry in the profile map gives null, which skips the lookup below and
            // ends in the default strategy.
            String activeStrategyNameForLane = activeProfile.getLaneStrategyMap().get(laneName);
            // Look up the strategy configured for this lane
            if (activeStrategyNameForLane != null && !activeStrategyNameForLane.isEmpty()) {
                final Optional<JsonResource<BasicRtgConfigStrategy>> strategyJsonOptional = jsonManager.findByName(BasicRtgConfigStrategy.class, activeStrategyNameForLane);
                final Optional<BasicRtgConfigStrategy> strategyOptional = strategyJsonOptional.flatMap(JsonResource::getPojoSafe);

                if (strategyOptional.isPresent()) {
                    _activeStrategyName = strategyJsonOptional.map(JsonResourceHbr::getJsonresName).get();
                    _activeStrategy = strategyOptional.get();
                }
            }

            // Reached when the lane had no strategy name, had an empty name, or named a resource
            // that was missing or yielded no POJO; the warning then shows the looked-up name,
            // which may print as null.
            if (_activeStrategy == null) {
                LOGGER.warn("Could not find the active strategy specified for lane (" + activeStrategyNameForLane + "). Using system default!");
                _activeStrategyName = "DefaultRtgStrategy";
                _activeStrategy = (IRtgConfigStrategy) jsonManager.getDefaultFor(BasicRtgConfigStrategy.class);
            }
        }

        return _activeStrategy;
    }

    /**
     * Builds a new list of new component instances on every call, so nothing is shared between
     * calls and a caller may modify the list it gets. Components appear in insertion order, so
     * moving a line changes where that component sits for whatever consumes the list.
     */
    @Override
    public List<IRtgDataProviderComponent> getDataProviderComponents() {
        final List<IRtgDataProviderComponent> list = Lists.newArrayList();

        list.add(new RtgLaneComponent());
        list.add(new RtgSortedBlockComponent());
        list.add(new RtgCheFinderComponent());
        list.add(new RtgWiQueryComponent());
        list.add(new LaneEntryAutomationComponent());
        list.add(new RtgStackStatusComponent());
        list.add(new RtgObstacleComponent());
        list.add(new RtgRoadMoveInfoComponent());
        list.add(new RtgCurrentMoveComponent());
        list.add(new RtgBypassedMoveBlockingComponent());
        list.add(new RtgWorkInstructionFieldsComponent());
        list.add(new RtgCarryWiRepairComponent());
        list.add(new RtgTruckComponent());
        list.add(new RtgLaneChangeComponent());
        list.add(new RtgWiSplitComponent());
        list.add(new RtgMovesWithoutTrucksComponent());

        list.add(new RtgMultiCarryComponent());
        list.add(new RtgPositionOnRoadTruckComponent());
        list.add(new RtgPositionOnTerminalTruckComponent());

        list.add(new RtgDifferentLaneTwinMoveComponent());
        list.add(new RtgTransferReadyComponent());
        list.add(new RtgWiMoveFilterComponent());
        list.add(new RtgTerminalTruckSeqComponent());
        list.add(new RtgRoadTruckSeqComponent());

        list.add(new RtgTruckValidationComponent());
        list.add(new RtgRoadTruckDelayComponent());
        list.add(new RtgOverstowDeadlockComponent());
        list.add(new RtgHoldComponent());

        list.add(new RtgPrecedenceConstraintComponent());
        list.add(new RtgRehandleComponent());
        list.add(new RtgStowageCorrectionComponent());
        list.add(new RtgPluggedReeferComponent());
        list.add(new RtgPhysicalPrecedenceComponent());
        list.add(new RtgMoveValidationComponent());
        list.add(new RtgCheRangeValidationComponent());
        list.add(new CheMaxHeightComponent());
        list.add(new IllegalAssignmentValidationComponent());

        list.add(new RtgReadyToExecuteComponent());
        list.add(new RtgModelComponent());

        list.add(new RtgCoordTransformComponent());
        list.add(new RtgBlockDistanceComponent());
        list.add(new RtgBlockIndexComponent());

        list.add(new RtgPreferredSequenceComponent());

        // The section and previous sequence components
        list.add(new RtgSectionNameComponent());
        list.add(new RtgPreviousSequenceComponent());

        // The bin component
        list.add(new RtgBinNameComponent());

        return list;
    }

    /**
     * Reads the parameter through RtgUtils on the first call only; a parameter change after that
     * is not seen by this instance, which the tests of this class rely on.
     */
    @Override
    public int getAscdrtParameter() {
        if (_ascdrtParameter == null) {
            _ascdrtParameter = RtgUtils.getAscdrtParameter();
        }
        return _ascdrtParameter;
    }

    /**
     * Inverts the cached parameter: when it reads true, laden gantry is not allowed, and when it
     * reads false, it is. Unboxing in the return requires RtgUtils to give a non-null value.
     */
    @Override
    public boolean isLadenGantryAllowed() {
        if (_pttdtrParameter == null) {
            _pttdtrParameter = RtgUtils.getPttdtrParameter();
        }
        return !_pttdtrParameter;
    }

    @Override
    public boolean isAsyncSplittingUsedInbound() {
        return true;
    }

    /**
     * Needs a user context on the current thread. Objects.requireNonNull throws
     * NullPointerException when there is none, and nothing is cached in that case, so the next
     * call tries again.
     */
    @Override
    public boolean isDispatchAllowedForTruckInTz() {
        if (_dispatchAllowedForTruckInTz == null) {
            _dispatchAllowedForTruckInTz = RtgUtils.isTruckInTzDispatchReady(Objects.requireNonNull(ContextHelper.getThreadUserContext()));
        }
        return _dispatchAllowedForTruckInTz;
    }

    @Override
    public boolean isPersistentOrderingEnabled() {
        return false;
    }

    @Override
    public String getActiveStrategyName() {
        return _activeStrategyName;
    }

    @Override
    public String getActiveProfileName() {
        return _activeProfileName;
    }

    /**
     * This getter and each one after it up to isCheLivePositionCacheEnabled delegate to
     * getActiveStrategy, so whichever of them runs first triggers the one-time lane strategy
     * resolution.
     */
    @Override
    public boolean isOfflineCraneAnObstacle() {
        return getActiveStrategy().isOfflineCraneAnObstacle();
    }

    @Override
    public int getMaxEcn4Jobs() {
        return getActiveStrategy().getMaxEcn4Jobs();
    }

    @NotNull
    @Override
    public Set<String> getChePoolNames() {
        return getActiveStrategy().getChePoolNames();
    }

    @Override
    public boolean isMixedSequencingEnabled() {
        return getActiveStrategy().isMixedSequencingEnabled();
    }

    @Override
    public long getCraneMinimumSeparationDistanceCm() {
        return getActiveStrategy().getCraneMinimumSeparationDistanceCm();
    }

    @Override
    public long getTimeHorizonSeconds() {
        return getActiveStrategy().getTimeHorizonSeconds();
    }

    /**
     * With BasicRtgConfigStrategy this returns null unless the strategy resource sets the value;
     * the subsequent-move getter below behaves the same way.
     */
    @Override
    public Long getMinutesForFirstRoadMoveBecomesUrgent() {
        return getActiveStrategy().getMinutesForFirstRoadMoveBecomesUrgent();
    }

    @Override
    public Long getMinutesForSubsequentRoadMoveBecomesUrgent() {
        return getActiveStrategy().getMinutesForSubsequentRoadMoveBecomesUrgent();
    }

    @NotNull
    @Override
    public Map<String, Double> getObjectiveOverrides() {
        return getActiveStrategy().getObjectiveOverrides();
    }

    @Override
    public boolean isWiQueryRestrictedByCheZone() {
        return getActiveStrategy().isWiQueryRestrictedByCheZone();
    }

    @Override
    public long getSearchRuntimeMillis() {
        return getActiveStrategy().getSearchRuntimeMillis();
    }

    @Override
    public int getSearchThreadCount() {
        return getActiveStrategy().getSearchThreadCount();
    }

    @Override
    public boolean isSendLaneChangePlanDispatchMessage() {
        return getActiveStrategy().isSendLaneChangePlanDispatchMessage();
    }

    @Override
    public boolean isCheLivePositionCacheEnabled() {
        return getActiveStrategy().isCheLivePositionCacheEnabled();
    }

    /**
     * Fixed thresholds that do not consult the strategy. This one is 30000, and the discharge
     * threshold below is 180000, six times larger.
     */
    @Override
    public long getVesselLoadEmtDifferenceThreshold() {
        return 30000;
    }

    @Override
    public long getVesselDischEmtDifferenceThreshold() {
        return 180000;
    }

    /**
     * Evaluates to 300000; the road truck threshold below evaluates to 60000.
     */
    @Override
    public long getItvArrivalDifferenceThreshold() {
        return 5 * 60 * 1000;
    }

    @Override
    public long getRoadTruckArrivalDifferenceThreshold() {
        return 60 * 1000;
    }
}
