/*
 * Decides whether an outbound vessel or rail load at a yardcrane transfer point can be handed over
 * by swapping in another vehicle, and creates the CheSwap record when it can.
 * isMoveEligibleForSwap checks two configuration gates before deferring to the superclass. The
 * outbound-WI and ITV-WI checks then add AHT rules on top of the superclass rules. On the ITV side
 * the checks run in a fixed order: no earlier swap on the ITV WI, a usable EMT, an acceptable work
 * assignment, then the CHE and twin checks, which need a non-null assignment. Most rules sit in
 * protected methods so a subclass can replace one rule without repeating the chain, and each
 * rejection is logged at trace level.
 */
package com.talbero.control.business.swap.itvatyc;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AhtOutboundMoveSwapStrategy extends DefaultItvOutboundMoveSwapStrategy {
    /**
     * Settings read by the gates here: the AHT swap switch, the configured swap strategy, twin
     * swap, ASC-initiated swap and the EMT threshold in seconds.
     */
    protected ItvSwapAtYcConfig _itvSwapAtYcConfig;

    public AhtOutboundMoveSwapStrategy(@NotNull ItvSwapAtYcParams inItvSwapAtYcParams, @NotNull ItvSwapAtYcConfig inItvSwapAtYcConfig) {
        super(inItvSwapAtYcParams);

        _itvSwapAtYcConfig = inItvSwapAtYcConfig;
    }

    @Override
    public boolean isMoveEligibleForSwap() {
        // The master switch is checked first, so when AHT swap is off neither the strategy check
        // nor the superclass checks run.
        if (!_itvSwapAtYcConfig.isAhtSwapAtYcEnabled()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("AHT load swap at yardcrane is disallowed by the setting " + ControlConfig.CONTROL_AHT_SWAP_AT_YC.getConfigRawId());
            }

            return false;
        }

        // Here only the CANCEL_CURRENT_AHT_WA strategy passes; a subclass that overrides
        // isConfiguredSwapStrategySupported changes which strategy is accepted.
        if (!isConfiguredSwapStrategySupported()) {
            return false;
        }

        return super.isMoveEligibleForSwap();
    }

    @Nullable
    @Override
    protected Che findCandidateItv() {
        // getFromItv returns null for ASC-initiated moves, so in that case the search is given no
        // current ITV.
        return CheSwap.findBestCandidateAhtForSwapAtAsc(
                _itvSwapAtYcParams.getItvWi(),
                getFromItv(),
                _itvSwapAtYcConfig.isAhtTwinSwapAtYcEnabled());
    }

    /**
     * For AHT move, CheSwap needs to be created
     */
    @Override
    protected boolean initiatedItvSwap() {

        // For ASC-initiated moves both values are null and are passed to CheSwap.create as null.
        Che fromItv = getFromItv();
        WorkAssignment fromItvWa = getFromItvWa();

        // For the reuse strategy, the superclass initiates the swap first
        if (_itvSwapAtYcConfig.isReuseAhtWaSwapStrategy() && !super.initiatedItvSwap()) {
            return false;
        }
        // The to-side WA is looked up from _candidateItv, which this method expects to be set
        // already.
        WorkAssignment toItvWa = getControlFinder().findFirstActiveWorkAssignmentForChe(_candidateItv);
        CheSwap itvSwap = CheSwap.create(
                fromItv,
                fromItvWa,
                _candidateItv,
                toItvWa,
                _itvSwapAtYcParams.getOutboundChe(),
                _itvSwapAtYcParams.getItvWi(),
                _itvSwapAtYcParams.getOutboundWa());

        // Under reuse the superclass has already started the swap, so the record is marked
        // ACCEPTED at once; otherwise it keeps the status CheSwap.create gave it.
        if (_itvSwapAtYcConfig.isReuseAhtWaSwapStrategy()) {
            // Update the status
            itvSwap.updateStatus(CheSwapStatusEnum.ACCEPTED);
        }
        LOGGER.info("Created " + itvSwap.describeCheSwap() + " for " + _itvSwapAtYcParams.getItvWi().describeWi() + ", " + _itvSwapAtYcParams.getOutboundWi().describeWi());

        // Aht swap is done.
        return true;
    }

    @Override
    protected boolean isSwapAllowedForOutboundWi() {

        // The superclass rules run first, and the AHT rules below can only narrow the result.
        if (!super.isSwapAllowedForOutboundWi()) {
            return false;
        }


        /* ASC-initiated moves are only allowed when AHT twin swap at yardcrane is enabled */

        if (_itvSwapAtYcParams.isAscInitiatedMove() && !_itvSwapAtYcConfig.isAhtTwinSwapAtYcEnabled()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(_itvSwapAtYcParams.getOutboundWi().describeWi() + ", cannot initiate swap at yardcrane tp." +
                        " for asc initiated move because _isAhtTwinSwapAtYcEnabled = false");
            }
            return false;
        }

        // The move kind is read from the outbound WI, not from the ITV WI.
        if (!isMoveKindSupported()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(_itvSwapAtYcParams.getOutboundWi().describeWi() + " move kind not supported"
                        + ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }


        if (!isValidTpPosition()) {
            return false;
        }


        return true;
    }

    @Override
    protected boolean isSwapAllowedForItvWi() {

        // The ITV swap is only created for the first ITV WI of the swap

        CheSwap earlierSwap = getControlFinder().findLastCheSwapForRelatedWi(_itvSwapAtYcParams.getItvWi().getWiGkey());
        if (earlierSwap != null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(_itvSwapAtYcParams.getItvWi().describeWi() + " was on another " + earlierSwap.describeCheSwap() +
                        ", cannot initiate swap at yardcrane tp." + ", although all other conditions allow that");
            }
            return false;
        }

        // The EMT check runs before the WA check, so a missing or too-distant move time rejects
        // the WI even when it has no WA.
        if (!itvHasValidEmt()) {
            return false;
        }


        // A null WA passes isSwapAllowedForItvWa only for ASC-initiated moves; the CHE and twin
        // checks below are then skipped because they need an assignment.
        WorkAssignment itvWa = _itvSwapAtYcParams.getItvWi().getWiItvWorkAssignment();

        if (!isSwapAllowedForItvWa(itvWa)) {
            return false;
        }

        if (itvWa != null && !isSwapAllowedForItv(itvWa.getWorkassignmentChe())) {
            return false;
        }

        if (itvWa != null && !anyTwinChecksPass(itvWa)) {
            return false;
        }

        return true;
    }

    /**
     * Rejects a twinned ITV WI, or a WA carrying more than one WI, but only while twin swap is
     * disabled or the move is ASC-initiated; a non-ASC move with twin swap enabled always passes.
     */
    protected boolean anyTwinChecksPass(@NotNull WorkAssignment inItvWa) {

        // if twin enabled and not asc initiated, dont run next set of checks
        if ((!_itvSwapAtYcConfig.isAhtTwinSwapAtYcEnabled()) || _itvSwapAtYcParams.isAscInitiatedMove()) {

            if (_itvSwapAtYcParams.getItvWi().getWiTwinWith() != null &&
                    _itvSwapAtYcParams.getItvWi().getWiTwinWith() != TwinWithEnum.NONE) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(_itvSwapAtYcParams.getItvWi().describeWi() + " is twinned" +
                            ", cannot initiate swap at yardcrane tp.");
                }
                return false;
            }


            // Zero or one key passes and two or more fail; for example, a length of 2 returns
            // false and a length of 1 returns true.
            Serializable[] wiGkeys = getControlFinder().findWorkInstructionKeysForWorkAssignment(inItvWa);
            // exactly one WI dispatched
            if (wiGkeys.length > 1) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(inItvWa.getWorkassignmentChe().getCheShortName() + " is dispatched to " + wiGkeys.length + " WIs"
                            + ", cannot initiate swap at yardcrane tp.");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * The move-time provider is fetched from Roastery on each call. A non-yard ITV WI with no EMT
     * fails; otherwise the result is the negation of isTimeOutForSwap, which is not called when
     * EMT is null.
     */
    protected boolean itvHasValidEmt() {
        IWiMoveTimeProvider wiMoveTimeProvider = (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
        Date moveTime = wiMoveTimeProvider.getWiMoveTime(_itvSwapAtYcParams.getItvWi());
        if (!WiMoveKindEnum.YardMove.equals(_itvSwapAtYcParams.getItvWi().getWiMoveKind()) && moveTime == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(_itvSwapAtYcParams.getItvWi().describeWi() + " has no EMT" +
                        ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }
        // yard moves may have no EMT, which cannot time out
        return moveTime == null || !isTimeOutForSwap(moveTime);
    }

    /**
     * @param inMoveTime
     * @return true if the ITV's assignment is already too "late" for initiating swap.
     */
    protected boolean isTimeOutForSwap(@NotNull Date inMoveTime) {
        // The threshold is now plus the configured seconds. With 120 s configured, an EMT three
        // minutes ahead is after the threshold and returns true, while one a minute ahead returns
        // false; an EMT exactly at the threshold is not after it and returns false.
        Date emtThreshold = DateUtil.getDateSecondsFromNow(_itvSwapAtYcConfig.getAhtSwapAtYcMoveTimeThresholdSecs());
        if (inMoveTime.after(emtThreshold)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("EMT of " + _itvSwapAtYcParams.getItvWi().describeWi() + " is past the threshold of " + _itvSwapAtYcConfig.getAhtSwapAtYcMoveTimeThresholdSecs() + " sec from now" +
                        ", cannot initiate swap at yardcrane tp.");
            }
            return true;
        }
        return false;
    }

    /**
     * @param inItvWa null is legal for ASC-initiated moves - means the ITV does not work for the swap at the moment
     */
    protected boolean isSwapAllowedForItvWa(@Nullable WorkAssignment inItvWa) {
        // A null WA passes only for ASC-initiated moves; for other moves it fails.
        if (inItvWa == null) {
            if (!_itvSwapAtYcParams.isAscInitiatedMove()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("No ITV WA on " + _itvSwapAtYcParams.getItvWi().describeWi() + ", cannot initiate swap at yardcrane tp.");
                }
                return false;
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("No ITV WA on " + _itvSwapAtYcParams.getItvWi().describeWi() + ", considering AGV load swap at yardcrane for ASC-initiated move");
                }
            }
        } else {
            // A non-null WA must be for ITV_RECEIVE; any other purpose fails whatever its status.
            if (inItvWa.getWorkassignmentMovePurposeEnum() != WaMovePurposeEnum.ITV_RECEIVE) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Move purpose of " + inItvWa.describeWa() + " != " + WaMovePurposeEnum.ITV_RECEIVE.getName() + ", cannot initiate swap at yardcrane tp.");
                }
                return false;
            }

            // A WA that is not ACCEPTED passes only when ASC-initiated AHT swap is enabled and the
            // WA is aborted or rejected; any other status fails.
            if (inItvWa.getWorkassignmentStatusEnum() != WaStatusEnum.ACCEPTED) {
                if (!_itvSwapAtYcConfig.isAscInitiatedAhtSwapEnabled()) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Status of " + inItvWa.describeWa() + " is not ACCEPTED" +
                                ", cannot initiate swap at yardcrane tp.");
                    }
                    return false;
                }
                if (!inItvWa.isWorkAssignmentAbortedOrRejected()) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(inItvWa.describeWa() + " is not ACCEPTED / REJECTED / ABORTED" +
                                ", cannot initiate swap at yardcrane tp.");
                    }
                    return false;
                }
                inItvWa = null;
            }
        }
        return true;
    }

    protected boolean isSupportedItvCheKind(@NotNull Che inItvChe) {
        // Only AGVs qualify here; the auto-truck subclass overrides this to accept ITV instead.
        return CheKindEnum.AGV.equals(inItvChe.getCheKindEnum());
    }

    protected boolean isSwapAllowedForItv(@NotNull Che inItvChe) {
        // The checks run in this order: kind, position, then load. The first failure returns
        // false.
        if (!isSupportedItvCheKind(inItvChe)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(inItvChe.getCheShortName() + " has unsupported CHE kind" +
                        ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }
        // Arrival is decided by isItvArrivedAtDestination, which here means being anywhere in the
        // same ASC block as the outbound WI's destination.
        if (isItvArrivedAtDestination(inItvChe)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(inItvChe.getCheShortName() + " is already at the TP" +
                        ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }

        // laden check added here in case AHT is at origin TP but laden
        if (getControlFinder().isWorkInstructionCarriedByItvOrChe(inItvChe)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(inItvChe.getCheShortName() + " is laden" +
                        ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }

        return true;
    }

    /**
     * Null for ASC-initiated moves, otherwise the WA on the ITV WI; getFromItv and
     * initiatedItvSwap both derive the from-side from this.
     */
    protected WorkAssignment getFromItvWa() {
        WorkAssignment fromItvWa = null;
        if (!_itvSwapAtYcParams.isAscInitiatedMove()) {
            fromItvWa = _itvSwapAtYcParams.getItvWi().getWiItvWorkAssignment();
        }
        return fromItvWa;
    }

    protected Che getFromItv() {
        WorkAssignment fromItvWa = getFromItvWa();
        return fromItvWa == null ? null : fromItvWa.getWorkassignmentChe();
    }

    protected boolean isMoveKindSupported() {
        return WiMoveKindEnum.VeslLoad.equals(_itvSwapAtYcParams.getOutboundWi().getWiMoveKind())
                || WiMoveKindEnum.RailLoad.equals(_itvSwapAtYcParams.getOutboundWi().getWiMoveKind());
    }

    /**
     * Accepts only a transfer zone that is neither a side (cantilever) TZ nor, for
     * non-ASC-initiated moves, a rack position. The three tests run in order, and the first
     * failure returns false.
     */
    protected boolean isValidTpPosition() {
        if (!_itvSwapAtYcParams.getOutboundWi().getWiToPosition().isTransferZone()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(_itvSwapAtYcParams.getOutboundWi().describeWi() + " is not a move to TZ" +
                        ", cannot initiate swap at yardcrane tp.");

            }
            return false;
        }

        if ((!_itvSwapAtYcParams.isAscInitiatedMove()) && _itvSwapAtYcParams.getOutboundWi().getWiToPosition().isRack()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(_itvSwapAtYcParams.getOutboundWi().describeWi() + " is non-ASC-initiated move to a rack position" +
                        ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }

        if (_itvSwapAtYcParams.getOutboundWi().getWiToPosition().isCantileverTransferPoint()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(_itvSwapAtYcParams.getOutboundWi().describeWi() + " is to a side TZ" +
                        ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }

        return true;
    }

    protected boolean isConfiguredSwapStrategySupported() {
        if (!_itvSwapAtYcConfig.isCancelAhtWaSwapStrategy()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(ControlConfig.CONTROL_AHT_SWAP_AT_YC.getConfigRawId() + " is not set to " + "CANCEL_CURRENT_AHT_WA"
                        + ", cannot initiate swap at yardcrane tp.");
            }
            return false;
        }
        return true;
    }

    protected boolean isItvArrivedAtDestination(@NotNull Che inItvChe) {
        // This is a block-level comparison, so any position in the same ASC block as the
        // destination counts as arrived.
        return ControlUtils.doPositionsBelongToSameAscBlock(inItvChe.getCheLastKnownLocPos(), _itvSwapAtYcParams.getOutboundWi().getWiToPosition());
    }

    /**
     * The logger is private, so methods that subclasses inherit still log under this class's name.
     */
    private static final Logger LOGGER = Logger.getLogger(AhtOutboundMoveSwapStrategy.class);
}
