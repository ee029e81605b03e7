package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.ControlUtils;
import com.talbero.external.control.load.swap.EFlexibleLoadSwapHandler;
import com.talbero.external.framework.AbstractGeneralN4CodeExtension;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A generic load swap handler, run as a general code extension.
 */
public class BaseFlexibleLoadSwapHandler extends AbstractGeneralN4CodeExtension implements EFlexibleLoadSwapHandler {

    /**
     * Main method to be executed as part of External code extension. It reads the load swap request from the
     * parameters and calls the method that will drive the load swap logic.
     *
     * @param inParams - The Map of parameters passed by the framework
     * @return a placeholder Object that satisfies the requirement
     */
    @Override
    public Object executeInternal(final Map<String, Object> inParams) {
        // A missing request is only logged, and the framework still gets a non-null placeholder
        // back.
        final ILoadSwapRequest swapRequest = (ILoadSwapRequest) inParams.get("LoadSwapRequest");
        if (swapRequest == null) {
            LOGGER.warn("LoadSwapRequest is null, load swap will not be triggered");
            return new Object();
        }

        executeLoadSwap(swapRequest);

        return new Object();
    }


    @Override
    public void executeLoadSwap(@NotNull ILoadSwapRequest inSwapRequest) {
        // make sure we are supposed to be executing load swap
        if (!shouldTriggerLoadSwap(inSwapRequest)) {
            LOGGER.info(String.format("shouldTriggerLoadSwap is false, load swap will not be triggered for %s",
                    inSwapRequest.describeSwap()));
            return;
        }

        // The configuration is fetched once here and shared by validation and event recording, so
        // both see the same settings.
        IFlexibleLoadSwapConfiguration swapConfig = getLoadSwapConfig();
        IFlexibleLoadSwapStrategy loadSwapStrategy = determineLoadSwapStrategy(inSwapRequest);
        // pick the best swaps to perform
        List<FlexiblePlanSwap> swaps = loadSwapStrategy.chooseSwaps(inSwapRequest, swapConfig);

        if (swaps.isEmpty()) {
            LOGGER.info("Swap strategy did not select a swap candidate for " + inSwapRequest.describeSwap());
            return;
        }

        // The recorder is obtained before the try so the failure branch can record through the
        // same object.
        ILoadSwapEventRecorder eventRecorder =
                loadSwapStrategy.getLoadSwapEventRecorder(inSwapRequest, swaps);
        try {
            // validate, then persist the swaps
            validateSwaps(swaps, swapConfig);
            persistSwap(swaps);
            if (swapConfig.shouldRecordEventOnSuccessfulSwap()) {
                eventRecorder.recordEventOnSuccessfulSwap();
            }
            LOGGER.info("Successfully executed the load swap for " + inSwapRequest.describeSwap());
        } catch (BizViolation inBizViolation) {
            // if validation was unsuccessful, swap could not be performed
            LogUtils.forceLogAtInfo(LOGGER, String.format("Load swap failed - %s", inBizViolation.getLocalizedMessage()));
            if (swapConfig.shouldRecordEventOnSwapFailure()) {
                eventRecorder.recordEventOnSwapFailure(inBizViolation);
            }
        }
    }

    /**
     * Determines if the load swap should be triggered.
     * <p>
     * ECS requests are accepted once the initiator is allowed; for N4 we must perform checks based on
     * the configuration and WI characteristics before we can call the strategy to do the swap.
     *
     * @param inSwapRequest the load swap request
     * @return true if the load swap should be performed, false otherwise
     */
    protected boolean shouldTriggerLoadSwap(@NotNull ILoadSwapRequest inSwapRequest) {
        // This configuration lookup is separate from the one in executeLoadSwap, so a library load
        // error is logged by each lookup.
        LoadSwapInitiator allowedSwapInitiator = getLoadSwapConfig().getAllowedSwapInitiator();

        // only swaps from the configured initiator are allowed
        if (!allowedSwapInitiator.equals(inSwapRequest.getSwapInitiator())) {
            LOGGER.debug("will not trigger load swap: swap initiator is " + inSwapRequest.getSwapInitiator() +
                    ", the allowed swap initiator is " + allowedSwapInitiator);
            return false;
        }

        // ECS requests skip the work-instruction and timing checks entirely.
        if (inSwapRequest.getSwapInitiator() == LoadSwapInitiator.ECS) {
            return true;
        }

        // Every request that passed the initiator check and is not ECS is cast to the N4 subtype.
        // A request of any other type fails at this cast.
        LoadSwapRequestByN4 swapRequestByN4 = (LoadSwapRequestByN4) inSwapRequest.castToSubtype();
        WorkInstruction wi = swapRequestByN4.getWorkInstruction();
        if (!isLoadSwapRequiredForWi(wi)) {
            LOGGER.info(String.format("%s not suitable for load swapping", ControlUtils.describeWi(wi)));
            return false;
        }

        if (LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA.equals(swapRequestByN4.getLoadSwapTimingEnum())) {
            boolean isFirstLiftOfQcWa = swapRequestByN4.isFirstLiftOfQcWa();
            LOGGER.info(String.format("LoadSwapTriggerTiming - %s, and isFirstLiftOfQcWa = %s",
                    swapRequestByN4.getLoadSwapTimingEnum(), isFirstLiftOfQcWa));
            return isFirstLiftOfQcWa;
        }
        if (LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM.equals(swapRequestByN4.getLoadSwapTimingEnum())) {
            // the QC must currently be at the platform and the tandem slot must be occupied
            boolean isPutOnPlatform = swapRequestByN4.isLastRecordedEciPosPlatform();
            if (!isPutOnPlatform) {
                LOGGER.info(String.format("LoadSwapTriggerTiming - %s, isQcPutOnPlatform = false",
                        swapRequestByN4.getLoadSwapTimingEnum()));
                return false;
            }
            boolean hasTandemOccupant = swapRequestByN4.getTandemPlatformOccupant() != null;
            LOGGER.info(String.format("LoadSwapTriggerTiming - %s, hasTandemOccupant = %s",
                    swapRequestByN4.getLoadSwapTimingEnum(), hasTandemOccupant));
            return hasTandemOccupant;
        }

        // Any timing other than the two handled above never triggers a swap.
        return false;
    }

    /**
     * Checks if the load swaps should be performed for the given WI.
     *
     * @param inWi the WI to check
     * @return true if the load swaps should be performed for the given WI, false otherwise
     */
    protected boolean isLoadSwapRequiredForWi(@NotNull WorkInstruction inWi) {
        if (!WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind())) {
            LOGGER.debug(String.format("Load swap not required for %s, move kind %s is not %s",
                    ControlUtils.describeWi(inWi), inWi.getWiMoveKind(), WiMoveKindEnum.VeslLoad));
            return false;
        }
        // Comparing through Boolean.TRUE makes a null strict-load flag count as not strict.
        if (Boolean.TRUE.equals(inWi.getWiIsStrictLoad())) {
            LOGGER.debug(String.format("Load swap not required for %s, isStrictLoad is set to true",
                    ControlUtils.describeWi(inWi)));
            return false;
        }
        if (!FlexiblePlanSwapUtils.isHandledByQc(inWi)) {
            LOGGER.debug(String.format("Load swap not required for %s, it is not handled by QC",
                    ControlUtils.describeWi(inWi)));
            return false;
        }
        return true;
    }

    protected IFlexibleLoadSwapStrategy determineLoadSwapStrategy(@NotNull ILoadSwapRequest inSwapRequest) {
        if (inSwapRequest.getSwapInitiator() == LoadSwapInitiator.ECS) {
            return LOAD_SWAP_REQUESTED_BY_ECS_STRATEGY;
        }

        LoadSwapRequestByN4 swapRequestByN4 = (LoadSwapRequestByN4) inSwapRequest.castToSubtype();
        // Tandem plans choose their strategy by timing. Non-tandem plans always use the base
        // strategy, whatever the timing.
        if (swapRequestByN4.isPlannedAsTandem()) {
            if (LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM.equals(swapRequestByN4.getLoadSwapTimingEnum())) {
                return TANDEM_PAIR_ON_PLATFORM_LOAD_SWAP_STRATEGY;

            }
            // Any tandem timing other than on-platform falls back to the hoist-orientation
            // strategy.
            return TANDEM_PAIR_BY_MAIN_TROLLEY_STRATEGY;
        }
        return BASE_LOAD_SWAP_STRATEGY;
    }

    /**
     * Gets the load swap configuration. The configuration is obtained from the library; if the library is not
     * defined or cannot be loaded, the default configuration is used.
     *
     * @return the load swap configuration
     */
    protected IFlexibleLoadSwapConfiguration getLoadSwapConfig() {
        try {
            IFlexibleLoadSwapConfiguration swapConfiguration =
                    (IFlexibleLoadSwapConfiguration) getLibrary("FlexibleLoadSwapConfiguration");
            // A library that resolves to null falls back to the default, the same way a load error
            // does.
            if (swapConfiguration != null) {
                return swapConfiguration;
            }
        } catch (BizViolation inViolation) {
            LOGGER.error("Error getting swap configuration " + inViolation.getLocalizedMessage() +
                    ", will use default swap configuration.");
        }
        return new BaseLoadSwapConfiguration();
    }

    /**
     * There is no fallback here. A BizViolation propagates to executeLoadSwap, where it is handled
     * as a failed swap.
     */
    protected IFlexibleLoadSwapValidator getLoadSwapValidator() throws BizViolation {
        return (IFlexibleLoadSwapValidator) getLibrary("FlexibleLoadSwapValidator");
    }

    protected void persistSwap(List<FlexiblePlanSwap> inSwaps) {
        for (FlexiblePlanSwap swap : inSwaps) {
            swap.persistSwap();
        }

        // A single flush after all swaps writes them to the database together within the current
        // transaction instead of waiting for commit.
        HibernateApi.getInstance().flush();
    }

    protected void validateSwaps(@NotNull List<FlexiblePlanSwap> inSwaps, @NotNull IFlexibleLoadSwapConfiguration inConfig)
            throws BizViolation {
        IFlexibleLoadSwapValidator validator = getLoadSwapValidator();
        validator.validateSwaps(inSwaps, inConfig);
    }

    /**
     * Each strategy is a single static instance shared by every handler and every request, so any
     * state it keeps is shared too.
     */
    private static final IFlexibleLoadSwapStrategy BASE_LOAD_SWAP_STRATEGY = new BaseLoadSwapStrategy();
    private static final IFlexibleLoadSwapStrategy TANDEM_PAIR_ON_PLATFORM_LOAD_SWAP_STRATEGY = new TandemSwapOnPlatformStrategy();
    private static final IFlexibleLoadSwapStrategy TANDEM_PAIR_BY_MAIN_TROLLEY_STRATEGY = new TandemSwapByHoistOrientationStrategy();
    private static final IFlexibleLoadSwapStrategy LOAD_SWAP_REQUESTED_BY_ECS_STRATEGY = new LoadSwapRequestedByEcsStrategy();

    private static final Logger LOGGER = Logger.getLogger(BaseFlexibleLoadSwapHandler.class);
}
