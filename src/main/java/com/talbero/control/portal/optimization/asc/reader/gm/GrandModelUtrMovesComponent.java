/*
 * Gives each on-dock (UTR) candidate move a tentative move time, if it passes a grand-model
 * filter. doRun takes the candidates from the work-instruction query and filters them with
 * isCandidateMoveForGrandModel. Inbound moves are judged by the container's position and outbound
 * moves by the chassis position or a truck assignment. For each accepted move,
 * setTentativeMoveTimeIfNeeded adds a minute offset to the move history's dispatch or put time and
 * stores the result on the candidate as the optional property "TENTATIVE_MOVE_TIME". The offsets
 * come from protected getters, so a subclass can change the minutes without touching the decision
 * logic.
 */
package com.talbero.control.portal.optimization.asc.reader.gm;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * GrandModelUtrMovesComponent updates the TMT date for On-dock moves (UTR moves).
 * Inbound TMT is 30 minutes after the carry CHE dispatch time while the move is planned, and 20 minutes
 * after the put time while the carry is underway.
 * Outbound TMT is 20 minutes after the carry CHE dispatch time.
 */
public class GrandModelUtrMovesComponent extends AbstractGrandModelWorkInstructionComponent {


    @Override
    protected String getComponentId() {
        // The id comes from the private constant declared at the end of the class.
        return COMPONENT_ID;
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Candidates that fail the filter are left untouched by this component; accepted ones may
        // still get no time if their data is incomplete.
        for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
            // Filtering comes first, so the time calculation only ever sees moves accepted here.
            if (isCandidateMoveForGrandModel(m)) {
                setTentativeMoveTimeIfNeeded(m);
            }
        }
    }

    /**
     * Inbound move :
     * a) The inbound container must have a last known position outside the transfer zone.
     * i.e Check the ufv isn't in transfer zone because the inbound is complete.
     *
     * Outbound move :
     * b) The outbound containers whose assigned chassis is not in the transfer zone yet, or, without an
     * assigned chassis, whose work instruction already has a truck assigned.
     * i.e. Check the truck isn't in transfer zone because the truck has already made its pickup.
     *
     *
     * @param inCandidateMove move
     * @return if a move should be considered in our grande model or not
     */
    private boolean isCandidateMoveForGrandModel(ICandidateMove inCandidateMove) throws BizViolation {
        WorkInstruction wi = inCandidateMove.getWorkInstruction();
        inCandidateMove.getWiToPositionCached();
        inCandidateMove.getWiFromPositionCached();
        UnitFacilityVisit ufv = wi.getWiUfv();
        String equipmentId = (ufv != null) ? ufv.getPrimaryEqId() : null;

        // Inbound is tested before outbound, so a move that reports both is handled only as
        // inbound.
        if (isInbound(inCandidateMove)) {
            // A missing UFV and a UFV with no last known position both reject the inbound move,
            // though the log message names only the first case.
            if (ufv != null && ufv.getUfvLastKnownPosition() != null)  {
                // Being in the transfer zone means the container has already reached the exchange
                // lane, so no time is estimated for it.
                if (isUfvInTransferZone(ufv))  {
                    LOGGER.debug("isCandidateMove: Skipped inbound move for Container " + equipmentId +
                            " as it is already in exchange lane.");
                    return false;
                } else {
                    LOGGER.debug("isCandidateMove: Accepted inbound move for Container " + equipmentId +
                            " , container is not in exchange lane yet. Container Position " + ufv.getUfvLastKnownPosition());
                    return true;
                }
            } else {
                LOGGER.debug("isCandidateMove: Skipped inbound move because there is no UnitFacilityVisit associated with this work instruction.");
                return false;
            }
        } else if (isOutbound(inCandidateMove)) {
            // When the work instruction names a chassis, only the chassis position decides, and
            // any truck assignment is ignored.
            String wiAssignedChassis = wi.getWiAssignedChassId();
            if (wiAssignedChassis != null) {
                // The unit manager is fetched by the bean name "unitManager" on every outbound
                // move that has a chassis.
                UnitManager um  = (UnitManager)Roastery.getBean("unitManager");
                UnitFacilityVisit chsUfv = um.findActiveUfvForUnitDigits(wiAssignedChassis);
                // An assigned chassis with no active UFV, or with no known position, rejects the
                // move even if a truck is assigned.
                if (chsUfv != null && chsUfv.getUfvLastKnownPosition() != null)  {
                    if (isUfvInTransferZone(chsUfv))  {
                        LOGGER.debug("isCandidateMove: Skipped outbound move for Container " + equipmentId +
                                " as chassis to this move is already in exchange lane.");
                        return false;
                    } else {
                        LOGGER.debug("isCandidateMove: Accepted outbound move for Container " + equipmentId +
                                " , chassis to do this move is not in exchange lane yet. Chassis Position " + chsUfv.getUfvLastKnownPosition());
                        return true;
                    }
                } else {
                    LOGGER.debug("isCandidateMove: Skipped outbound move for Container " + equipmentId +
                            " could not find chassis UFV or last known position.");
                    return false;
                }
            } else {
                // Without a chassis, acceptance rests only on a carry CHE id in the move history;
                // no position is checked on this path.
                String wiCarryCheId = (wi.getWiMoveHistory() != null) ? wi.getWiMoveHistory().getMvhsCarryCheId() : null;
                // If work instruction has no "assignedChassis", then alternatively we can check if
                // work instruction has truck assigned to it meaning outbound truck to deliver the outbound container
                if (wiCarryCheId != null) {
                    LOGGER.debug("isCandidateMove: Accepted outbound move for Container " + equipmentId +
                            " , work instruction for this move is already assigned to truck:" + wiCarryCheId);
                    return true;
                } else {
                    LOGGER.debug("isCandidateMove: Skipped outbound move for Container " + equipmentId +
                            " work instruction does not have chassis or truck assigned with.");
                    return false;
                }
            }
        } else {
            // Moves that are neither inbound nor outbound are rejected here.
            LOGGER.debug("isCandidateMove: Skipped outbound move for Container " + equipmentId + " insufficient information on WI .");
            return false;
        }
    }

    /**
     *  setTentativeMoveTimeIfNeeded will calculate and set the appropriate TMT for a move if sufficient
     *  information is available on the move.
     * @param inCandidateMove
     */
    private void setTentativeMoveTimeIfNeeded(ICandidateMove inCandidateMove) {
        // Stays null unless one branch below finds all the data it needs; a null value at the end
        // means no time is set.
        Date truckTMTDate = null;
        WorkInstruction wi = inCandidateMove.getWorkInstruction();
        UnitFacilityVisit ufv = wi.getWiUfv();
        String equipmentId = (ufv != null) ? ufv.getPrimaryEqId() : null;
        // Each value read from the move history is null when there is no history, and that leads
        // to one of the skip branches.
        String wiCarryCheId = (wi.getWiMoveHistory() != null) ? wi.getWiMoveHistory().getMvhsCarryCheId() : null;
        WorkAssignment itvWa = wi.getWiItvWorkAssignment();
        WiMoveStageEnum wiMoveStage = wi.getWiMoveStage();
        Date wiDispatchTime =  (wi.getWiMoveHistory() != null) ? wi.getWiMoveHistory().getMvhsTimeCarryCheDispatch() : null;
        Date wiTimePut =  (wi.getWiMoveHistory() != null) ? wi.getWiMoveHistory().getMvhsTimePut() : null;

        if (isInbound(inCandidateMove)) {
            // Inbound needs both a carry CHE and the stage PLANNED or CARRY_UNDERWAY; any other
            // stage logs and leaves the time null.
            if (wiCarryCheId != null &&
                    (WiMoveStageEnum.PLANNED.equals(wiMoveStage) || WiMoveStageEnum.CARRY_UNDERWAY.equals(wiMoveStage))) {
                if (WiMoveStageEnum.PLANNED.equals(wiMoveStage)) {
                    if (wiDispatchTime != null) {
                        // While planned, the time counts from the carry CHE dispatch, e.g.
                        // dispatch 10:05 plus 30 minutes gives 10:35.
                        truckTMTDate = getTMTDate(wiDispatchTime, getTMTForInboundItvDispatched());
                        LOGGER.debug("setTentativeMoveTimeIfNeeded: ForInboundItvDispatched: " +
                                "Tentative move time for inbound container:" + equipmentId + " is:" + truckTMTDate.toString());
                    } else {
                        LOGGER.debug("setTentativeMoveTimeIfNeeded: Could not calculate tentative move time for inbound container:" + equipmentId +
                                " ,WI MvhsTimeCarryCheDispatch time is null): " + wiMoveStage.getKey());
                    }
                } else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiMoveStage)) {
                    if (wiTimePut != null) {
                        // Once the carry is underway, the time counts from the put time instead,
                        // e.g. put 10:40 plus 20 minutes gives 11:00.
                        truckTMTDate = getTMTDate(wiTimePut, getTMTForInboundItvCarryUnderway());
                        LOGGER.debug("setTentativeMoveTimeIfNeeded: ForInboundItvCarryUnderway: " +
                                "Tentative move time for inbound container:" + equipmentId + " is:" + truckTMTDate.toString());
                    } else {
                        LOGGER.debug("setTentativeMoveTimeIfNeeded: Could not calculate tentative move time for inbound container:" + equipmentId +
                                " ,WI MvhsTimePut time is null): " + wiMoveStage.getKey());
                    }
                }
            } else {
                // This branch only picks the log message; neither message leads to a time.
                if (wiCarryCheId != null) {
                    LOGGER.debug("setTentativeMoveTimeIfNeeded: Could not calculate tentative move time for inbound container:" + equipmentId +
                            " ,WI has carry che but move stage is (required..Planned or Carry Underway): " + wiMoveStage.getKey());
                } else {
                    LOGGER.debug("setTentativeMoveTimeIfNeeded: Could not calculate tentative move time for inbound container:" + equipmentId +
                            " ,WI does not have valid data to proceed.");
                }
            }
        } else if (isOutbound(inCandidateMove)) {
            // Outbound needs an ITV work assignment, then a carry CHE, then a dispatch time,
            // checked in that order; the move stage is not consulted.
            if (itvWa != null) {
                if (wiCarryCheId != null) {
                    if (wiDispatchTime != null) {
                        // For example, a dispatch at 14:50 plus 20 minutes gives 15:10.
                        truckTMTDate = getTMTDate(wiDispatchTime, getTMTForOutboundItvGotChassisForMove());
                        LOGGER.debug("setTentativeMoveTimeIfNeeded: ForOutboundItvGotChassisForMove: " +
                                "Tentative move time for inbound container:" + equipmentId + " is:" + truckTMTDate.toString());
                    } else {
                        LOGGER.debug("setTentativeMoveTimeIfNeeded: Could not calculate tentative move time for " +
                                "outbound container:" + equipmentId + " ,WI MvhsTimeCarryCheDispatch time is null");
                    }
                } else {
                    LOGGER.debug("setTentativeMoveTimeIfNeeded: Could not calculate tentative move time for " +
                            "outbound container:" + equipmentId + " ,WI does not have an internal truck assigned yet.");
                }
            } else {
                LOGGER.debug("setTentativeMoveTimeIfNeeded: Could not calculate tentative move time for " +
                        "outbound container:" + equipmentId + " ,WI does not have work assignment created yet.");
            }
        }
        // This is the only place a time is written; when it is missing, a general message is
        // logged after any specific one above.
        if (truckTMTDate != null) {
            setTMTForMove(inCandidateMove, truckTMTDate);
        } else {
            LOGGER.debug("setTentativeMoveTimeIfNeeded: Could not calculate tentative move time for container:" +
                    equipmentId + " , Insufficient information on move .");
        }
    }

    /**
     * Offsets are whole minutes, used by getTMTDate; a subclass may override them.
     */
    protected int getTMTForInboundItvDispatched() {
        return 30;
    }

    protected int getTMTForInboundItvCarryUnderway() {
        return 20;
    }

    protected int getTMTForOutboundItvGotChassisForMove() {
        return 20;
    }

    /**
     * Minutes are added through Calendar, so hour and day boundaries roll over, e.g. 23:50 plus 20
     * gives 00:10 the next day; a null start time fails inside setTime.
     */
    protected Date getTMTDate(@NotNull Date inLastMoveTime , @NotNull int inTMT) {
        // The calendar uses the default time zone, which matters only for how the fields roll, not
        // for the resulting instant.
        Calendar truckTMTDate = Calendar.getInstance();
        truckTMTDate.setTime(inLastMoveTime);
        truckTMTDate.add(Calendar.MINUTE, inTMT);
        return  truckTMTDate.getTime();
    }

    protected void setTMTForMove(@NotNull ICandidateMove inCandidateMove , @NotNull Date inTMT) {
        // The date is stored under a fixed key, which is how the computed time leaves this
        // component.
        inCandidateMove.setOptionalProperty("TENTATIVE_MOVE_TIME", inTMT);
    }

    private boolean isInbound(@NotNull ICandidateMove inCandidateMove)  {
        // Direction comes from the candidate's own flags, so both filtering and timing follow the
        // same inbound and outbound split.
        return inCandidateMove.isWiInbound();
    }

    private boolean isOutbound(@NotNull ICandidateMove inCandidateMove)  {
        return inCandidateMove.isWiOutbound();
    }

    @Override
    protected Logger getLogger() {
        // Returns the class's own logger, which is also used directly for the debug messages
        // above.
        return LOGGER;
    }


    /**
     * All decisions in this class are logged only at debug level through this logger.
     */
    private static final Logger LOGGER = Logger.getLogger(GrandModelUtrMovesComponent.class);
    /**
     * Returned by getComponentId to identify this component.
     */
    private static final String COMPONENT_ID = "UTR_MOVE_COMPONENT_ID";
}
