/*
 * Decides whether dispatching a work instruction to an automated machine would go against the
 * container's preferred direct transfer type, and returns a violation naming that preference when
 * it would. validateDispatch first requires the setting, the automation licence and an automated
 * CHE, then hands off to checkTransferTypeConflictAtOrigin. That method picks the AHT work
 * instruction and requires a scheduled twin companion. It then checks either the companion (AGV
 * first twin, container on or planned to a rack) or the AHT instruction itself. The control finder
 * is fetched as a bean on each use, and nothing is kept between calls.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks if there is any conflict in getting the Transfer type (DI,RD) as given in unit.
 */
public class TransferTypeConflictValidator implements IDispatchValidator {

    /**
     * Returns null for "no violation", which covers three cases: validation switched off, a
     * non-automated CHE, or no conflict found.
     */
    @Override
    @Nullable
    public BizViolation validateDispatch(CompositeValidatorContext inValidatorContext, Che inChe, WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) {
        if (!dispatchValidationEnabledBySettings()) {
            LOGGER.debug("validateDispatch: bypassed because TRANSFER_TYPE_VALIDATE_DISPATCH is OFF");
            return null;
        }
        if (!inChe.isAutomatedChe()) {
            return null;
        }
        return checkTransferTypeConflictAtOrigin(inChe, inWorkInstruction);
    }

    /**
     * Protected so a subclass can override the gate; both the automation licence and the
     * TRANSFER_TYPE_VALIDATE_DISPATCH setting must be on.
     */
    protected boolean dispatchValidationEnabledBySettings(){
        boolean transferTypeConflictValidationEnabled = ControlConfig.TRANSFER_TYPE_VALIDATE_DISPATCH.isOn(ContextHelper.getThreadUserContext());
        return ControlUtils.isAutomationLicensed(ContextHelper.getThreadUserContext()) && transferTypeConflictValidationEnabled;
    }

    /***
     * Check conflict with preferred transfer type when moving container from Transfer position
     *
     * @param inInWi - the dispatched WI; for an ASC the related ITV WI is used as the AHT move
     * @return conflict found violation if found
     */
    @Nullable
    private static BizViolation checkTransferTypeConflictAtOrigin(Che inChe,WorkInstruction inInWi) {
        BizViolation violation = null;
        // For an ASC the move judged is its related ITV instruction; for any other CHE kind it is
        // the dispatched instruction itself.
        WorkInstruction ahtWi = CheKindEnum.ASC.equals(inChe.getCheKindEnum()) ? getControlFinder().findRelatedItvWi(inInWi) : inInWi;
        if (ahtWi == null) {
            return null;
        }

        // Only twin carries are validated: with no scheduled companion, or when the lookup fails
        // and is logged, the method returns null.
        WorkInstruction twinCompanion = findTwinCompanion(ahtWi);
        if (twinCompanion == null) {
            return null;
        }

        // When the container already sits on a rack, only the companion is checked and the AHT
        // instruction's own preference is not evaluated.
        if (isContainerOnRack(inInWi)) {
            return handleContainerAlreadyOnRack(inChe, ahtWi, twinCompanion);
        }

        if (checkIfTransferTypeConflictsPreferredType(ahtWi)) {
            violation = createTransferTypeConflictViolation(getPreferredTransferType(inInWi));
        }

        // The planned-to-rack case runs only if the AHT instruction itself raised no conflict, so
        // at most one violation is returned.
        if (violation ==null && isContainerPlannedToRack(inInWi)) {
            violation = handleContainerAlreadyOnRack(inChe, ahtWi, twinCompanion);
        }

        return violation;
    }

    @Nullable
    private static BizViolation handleContainerAlreadyOnRack(Che inChe, WorkInstruction inPrimaryWi, WorkInstruction inTwinCompanion) {
        BizViolation violation = null;

        // All three must hold. For example, an ASC, or an AGV whose instruction is the second
        // twin, yields null even if the companion would conflict.
        if (CheKindEnum.AGV.equals(inChe.getCheKindEnum()) && isFirstTwin(inPrimaryWi) && checkIfTransferTypeConflictsPreferredType(inTwinCompanion)) {
            violation = createTransferTypeConflictViolation(getPreferredTransferType(inTwinCompanion));
        }

        return violation;
    }

    private static boolean isFirstTwin(WorkInstruction inWorkInstruction) {
        // The ITV dispatch order is converted to an execution order, and only TWIN_FIRST counts as
        // the first twin.
        return JobExecutionOrderEnum.TWIN_FIRST.equals(
                AbstractJobExecutionOrderEnum.convertFrom(inWorkInstruction.getWiItvDispatchOrder()));
    }

    private static BizViolation createTransferTypeConflictViolation(YardStowRqmntEnum inPreferredType) {
        // The preferred type is passed as the message parameter and may be null when the
        // instruction has no unit facility visit.
        return BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN, null, inPreferredType);
    }

    @Nullable
    private static YardStowRqmntEnum getPreferredTransferType(@NotNull WorkInstruction inWi) {
        // Guards against a missing unit facility visit, returning null instead of throwing.
        return inWi.getWiUfv() != null ? inWi.getWiUfv().getUfvYardStowageType() : null;
    }

    @Nullable
    private static WorkInstruction findTwinCompanion(WorkInstruction inAhtWi) {
        WorkInstruction twinCompanion = null;
        try {
            // A BizViolation from the finder is caught here, so a lookup error never stops
            // dispatch.
            twinCompanion = getControlFinder().findScheduledTwinCarryCompanion(inAhtWi);
        } catch (BizViolation inBizViolation) {
            LOGGER.warn("Error while finding twin companion for " + inAhtWi.describeWi(), inBizViolation);
        }
        return twinCompanion;
    }
    
    private static boolean checkIfTransferTypeConflictsPreferredType(WorkInstruction inAhtWi) {
        // A null instruction or any stage other than PLANNED means no conflict.
        if (inAhtWi == null || !WiMoveStageEnum.PLANNED.equals(inAhtWi.getWiMoveStage())) {
            LOGGER.debug("AHT suitable workinstruction is null or its move stage is not PLANNED...skipping transfer type conflict validation");
        } else { // WI move stage correct
            //MoveKind should be VeslLoad,YardMove
            if (!WiMoveKindEnum.YardMove.equals(inAhtWi.getWiMoveKind()) && !WiMoveKindEnum.VeslLoad.equals(inAhtWi.getWiMoveKind())) {
                // Only yard moves and vessel loads are checked; any other move kind falls through
                // to false.
                LOGGER.debug("AHT suitable workinstruction move kind is not YardMove or VesselLoad...skipping transfer type conflict validation");
            } else {
                YardStowRqmntEnum preferredTransferType = inAhtWi.getWiUfv().getUfvYardStowageType();
                // Only a TRANSFER_DIRECT preference can conflict, so rack or unset preferences
                // return false.
                if (YardStowRqmntEnum.TRANSFER_DIRECT != preferredTransferType) {   // Check for DI Preference
                    LOGGER.debug("Preferred transfer type is not DI...skipping transfer type conflict validation");
                } else {
                    // Check existence of WI in transfer position
                    WorkInstruction transferWi = inAhtWi.getPreviousWorkInstruction(); // Get the WI that placed the container onto the transfer
                    // The previous instruction is the one that placed the container on the
                    // transfer position; without it there is nothing to compare.
                    if (transferWi == null) {
                        LOGGER.debug("Transfer WorkInstruction is null..skipping transfer type conflict validation");
                    } else {
                        // Check if the transfer position is a yard stack
                        LocPosition transferLocPos = transferWi.getWiToPosition();
                        AbstractBin transferBin = transferLocPos != null ? transferLocPos.getPosBin() : null;
                        // The destination bin must be a yard stack for the rack test; any other
                        // bin type is skipped.
                        if (transferBin != null && AbstractBin.isBinInstanceOf(transferBin, YardStack.class)) {
                            YardStack tpStack = YardStack.downcast(transferBin);
                            StackBlock tzBlock = tpStack.getOwningBlock();
                            // A conflict needs the container to sit on a rack while its block
                            // still offers a usable non-rack stack. For example, preferred DI,
                            // placed on a rack, and one non-rack stack allowing YardMove and not
                            // temp-blocked gives true; if every such stack is blocked, it gives
                            // false.
                            if (tpStack.isRack() && isSupportedByTz(tzBlock, inAhtWi.getWiMoveKind(), preferredTransferType)) {
                                LOGGER.debug("Conflict detected for this AHT suitable workinstruction" + inAhtWi.describeWi());
                                return true;
                            } else {
                                LOGGER.debug("Conflict not detected for this AHT suitable workinstruction" + inAhtWi.describeWi());
                                return false;
                            }
                        } else {
                            LOGGER.debug("Transfer bin is null or not a yard stack..skipping transfer type conflict validation");
                        }
                    }
                }
            }
        }
        // Reached by every skip branch above, each of which means no conflict.
        return false;
    }
    
    /**
     * Go through all transfer stacks. Find out if the Block supports the requested move
     * Supports means block has atleast one stack of this type with MoveKindAllowed and not TempBlocked
     */
    private static boolean isSupportedByTz(final StackBlock inTzBlock, final WiMoveKindEnum inMoveKind, final YardStowRqmntEnum inTransferType) {
        boolean result = false;
        // Stacks are gathered by the "ABM_STACK" bin type; an empty list leaves the result false.
        List<AbstractBin> stacks = inTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        for (AbstractBin bin : stacks) {
            YardStack tpStack = YardStack.downcast(bin);
            // The stack's rack flag must match whether the requested type is TRANSFER_RACK, so a
            // TRANSFER_DIRECT request looks for non-rack stacks. The loop stops at the first
            // match.
            if ((tpStack.isRack() == (YardStowRqmntEnum.TRANSFER_RACK.equals(inTransferType)))
                    && StackStatusUtils.isMoveKindAllowed(bin, inMoveKind)
                    && !StackStatusUtils.isTempBlocked(bin)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static boolean isContainerOnRack(WorkInstruction inWi) {
        UnitFacilityVisit ufv = inWi.getWiUfv();
        // Each step is null-guarded, so a visit with no last known position reports false.
        return ufv != null && ufv.getUfvLastKnownPosition() != null && ufv.getUfvLastKnownPosition().isRack();
    }
    
    private static boolean isContainerPlannedToRack(WorkInstruction inWi) {
        // The related ASC instruction's destination decides this; no ASC instruction or no
        // destination gives false.
        WorkInstruction ascWi = getControlFinder().findRelatedAscWi(inWi);
        return ascWi !=null && ascWi.getWiToPosition()!=null && ascWi.getWiToPosition().isRack();
    }

    private static IControlFinder getControlFinder() {
        // Looked up from the bean registry on every call rather than cached, so a test or context
        // swap takes effect immediately.
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    /**
     * Skipped validations log at debug, while twin lookup errors log at warn.
     */
    private final static Logger LOGGER = Logger.getLogger(TransferTypeConflictValidator.class);
}
