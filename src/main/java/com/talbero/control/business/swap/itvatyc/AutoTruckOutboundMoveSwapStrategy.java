/*
 * Applies the AHT swap checks to auto trucks by overriding the hook methods those checks call. The
 * parent's outbound-WI and ITV-WI check chains therefore run unchanged, but with truck-specific
 * rules. Eligibility first excludes the transfer-zone-arrival dispatch mode and then defers to the
 * parent, whose strategy gate here requires the reuse strategy. Swap creation therefore follows
 * the parent's reuse branch, which starts the superclass swap and marks the CheSwap ACCEPTED. The
 * candidate comes from a finder that looks for a truck parked at the TP rather than from the AHT
 * candidate search.
 */
package com.talbero.control.business.swap.itvatyc;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.rtg.RtgUtils;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outbound move swap at yardcrane TP for auto trucks:
 * - the candidate auto truck is parked at the TP (PARKED_ITV job step)
 * - the outbound move must be planned to a side TZ
 * - only the REUSE_CURRENT_AHT_WA swap strategy is supported
 * - no move-time threshold and no twin checks apply
 */
public class AutoTruckOutboundMoveSwapStrategy extends AhtOutboundMoveSwapStrategy {

    public AutoTruckOutboundMoveSwapStrategy(@NotNull ItvSwapAtYcParams inItvSwapAtYcParams, @NotNull ItvSwapAtYcConfig inItvSwapAtYcConfig) {
        super(inItvSwapAtYcParams, inItvSwapAtYcConfig);
    }

    @Override
    public boolean isMoveEligibleForSwap() {

        // The check reads the thread's user context; when trucks are dispatched on TZ arrival, the
        // swap is refused before any parent gate runs.
        if (RtgUtils.isTruckInTzDispatchReady(ContextHelper.getThreadUserContext())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Transfer Zone Arrival swap is not supported for Auto Trucks");
            }
            return false;
        }

        return super.isMoveEligibleForSwap();
    }

    @Nullable
    @Override
    public Che findCandidateItv() {
        // Visibility is widened to public. A new finder is built on each call from the outbound WI
        // and the inherited parked-ITV job step state.
        RtgAutoTruckForOutboundMoveFinder outboundMoveFinder = new RtgAutoTruckForOutboundMoveFinder(_itvSwapAtYcParams.getOutboundWi(),
                PARKED_ITV_JOB_STEP_STATE);
        return outboundMoveFinder.selectCandidateItvParkedAtTpForOutboundMove();
    }

    @Override
    protected boolean isMoveKindSupported() {
        // Unlike the parent, rail loads are excluded and yard moves are accepted.
        return WI_MOVE_KINDS_SUPPORTED.contains(_itvSwapAtYcParams.getOutboundWi().getWiMoveKind());
    }

    @Override
    protected boolean isValidTpPosition() {
        if (!_itvSwapAtYcParams.getOutboundWi().getWiToPosition().isTransferZone()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(_itvSwapAtYcParams.getOutboundWi().describeWi() + " is not a move to TZ" +
                        ", cannot initiate swap at yardcrane tp.");

            }
            return false;
        }

        // This inverts the parent rule: a side TZ is required here, and the parent's rack check is
        // not applied.
        if (!_itvSwapAtYcParams.getOutboundWi().getWiToPosition().isCantileverTransferPoint()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(_itvSwapAtYcParams.getOutboundWi().describeWi() + " is not planned to a side TZ" +
                        ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }

        return true;
    }

    @Override
    protected boolean isSwapAllowedForItvWa(@Nullable WorkAssignment inItvWa) {
        // Manual dispatch is rejected before the parent's null, purpose and status checks run; a
        // null WA goes straight to the parent rule.
        if (inItvWa != null
                && WaDispatchTypeEnum.MANUAL == inItvWa.getWorkassignmentDispatchTypeEnum()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(inItvWa.describeWa() + " is manually dispatched" +
                        ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }

        return super.isSwapAllowedForItvWa(inItvWa);

    }

    @Override
    protected boolean isSupportedItvCheKind(@NotNull Che inItvChe) {
        // Accepts only CHE kind ITV, so an AGV candidate fails isSwapAllowedForItv.
        return CheKindEnum.ITV.equals(inItvChe.getCheKindEnum());
    }

    @Override
    protected boolean isTimeOutForSwap(@NotNull Date inMoveTime) {
        //For Auto Truck, no move-time threshold applies
        return false;
    }

    @Override
    protected boolean anyTwinChecksPass(@NotNull WorkAssignment inItvWa) {
        //For Auto Truck, twin checks do not apply

        return true;
    }

    @Override
    protected boolean isConfiguredSwapStrategySupported() {
        if (!_itvSwapAtYcConfig.isReuseAhtWaSwapStrategy()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(ControlConfig.CONTROL_AHT_SWAP_AT_YC.getConfigRawId() + " is not set to " + "REUSE_CURRENT_AHT_WA"
                        + ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }
        return true;
    }

    @Override
    protected boolean isItvArrivedAtDestination(@NotNull Che inItvChe) {
        // An exact bin match is stricter than the parent's same-ASC-block test, so a truck
        // elsewhere in the block does not count as arrived.
        return inItvChe.getCheLastKnownLocPos().isSameBin(_itvSwapAtYcParams.getOutboundWi().getWiToPosition());
    }

    private static final Logger LOGGER = Logger.getLogger(AutoTruckOutboundMoveSwapStrategy.class);
    /**
     * The list is immutable and is tested with contains() against the outbound WI's move kind.
     */
    protected static final List<WiMoveKindEnum> WI_MOVE_KINDS_SUPPORTED = ImmutableList.of(WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad);

}
