/*
 * Decides whether an AGV must make a transfer between two control actions. It first compares their
 * origins. A missing origin waypoint or differing transfer types at origin require a transfer, and
 * an identical waypoint does not. Two distinct bin-backed TZ waypoints require one, and other
 * pairs of bin-backed waypoints are left to the scheduler DB helper. Only when the origins show no
 * transfer is needed does it check for a door turn. That check loads both moves' work instructions
 * and applies only when the first action collects at an ASC zone.
 */
package com.talbero.control.business.agv;

import com.talbero.control.business.ControlUtils;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 *     Centralized logic for deciding whether an Agv transfer is needed between two control actions.
 * </p>
 */

public class AgvTransferHelper implements IAgvTransferHelper{
    /**
     * @param inAction1
     * @param inAction2
     * Return true if agv actions belong to different origins or a door turn is required
     */
    @Override
    public boolean isAgvTransferRequiredBetweenPositions(@NotNull IAhtControlAction inAction1, @NotNull IAhtControlAction inAction2) {
        // The origin check runs first, and the door-turn check, with its two work instruction
        // lookups, runs only when the origins alone show no transfer.
        boolean result = movesBelongToDifferentOrigin(inAction1,inAction2);
        if(!result) {
            result = checkIfDoorTurnRequired(inAction1, inAction2);
        }
        return result;
    }

    private boolean movesBelongToDifferentOrigin(IAhtControlAction inAction1, IAhtControlAction inAction2){
        // The default true is kept when the waypoints differ but at least one is not bin-backed,
        // since no branch below changes it.
        boolean result = true; // assume need transfer unless shown otherwise
        IAgvSchedulerDbHelper schedulerDbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
        IAhtWaypoint waypoint1 = inAction1.getOriginWaypoint();
        IAhtWaypoint waypoint2 = inAction2.getOriginWaypoint();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("IAhtControlAction1 - "+ inAction1 + " :- IAhtControlAction2 - " + inAction2);
            LOGGER.info("Waypoint1 - " + waypoint1 + "Waypoint2 - " +waypoint2);
        }
        // Returning here also means checkIfDoorTurnRequired is reached only with a non-null first
        // origin waypoint, which it dereferences.
        if (waypoint1 == null || waypoint2 == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Atleast one Aht Waypoint is null");
            }
            return true;
        }

        // Differing transfer types require a transfer even when both actions share the same origin
        // waypoint.
        if (!inAction1.getTransferTypeAtOrigin().equals(inAction2.getTransferTypeAtOrigin())) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("TransferTypeAtOrigin are not equal - " + inAction1.getTransferTypeAtOrigin() +"," +
                        inAction2.getTransferTypeAtOrigin());
            }
            return true;
        }

        // The same waypoint with the same transfer type means the two actions start from one
        // origin, so no transfer is needed on that ground.
        if (waypoint1.equals(waypoint2)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("IAhtWaypoint are equal");
            }
            result = false;
        } else {
            if (waypoint1 instanceof BinBackedAhtWaypoint && waypoint2 instanceof BinBackedAhtWaypoint) {
                BinBackedAhtWaypoint binPoint1 = (BinBackedAhtWaypoint) waypoint1;
                BinBackedAhtWaypoint binPoint2 = (BinBackedAhtWaypoint) waypoint2;
                // Both points are TZ waypoints but not equal, so they are different TZs and need a
                // transfer.
                if (binPoint1.isTZWaypoint() && binPoint2.isTZWaypoint()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Different TZs - " + binPoint1 + "," + binPoint2);
                    }
                    result = true; // different TZs
                } else {
                    // let the db helper decide whether the two bins may need a horizontal transfer
                    result = schedulerDbHelper.mayPositionsRequireHorizontalTransfer(binPoint1.getBin(), binPoint2.getBin());
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("schedulerDbHelper.mayPositionsRequireHorizontalTransfer returned - " + result);
                    }
                }
            }
        }
        return result;
    }

    private boolean checkIfDoorTurnRequired(IAhtControlAction inAction1, IAhtControlAction inAction2) {
        // Both work instructions are loaded by the gkey of each action's move, so they are the
        // instructions behind the two actions.
        WorkInstruction firstWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inAction1.getMove().getGkey());
        WorkInstruction secondWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inAction2.getMove().getGkey());

        // A door turn counts only when the first action's origin waypoint type matches the ASC
        // zone type. Any other origin returns false without consulting ControlUtils.
        boolean collectAtYard = inAction1.getOriginWaypoint().getAgvWaypointType().isMatching(new ZoneType("ASC"));
        return collectAtYard && ControlUtils.shouldItvMakeDoorTurnForTwins(firstWi, secondWi);
    }

    private static final Logger LOGGER = Logger.getLogger(AgvTransferHelper.class);
}
