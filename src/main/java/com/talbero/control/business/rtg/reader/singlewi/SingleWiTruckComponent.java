/*
 * Builds truck models for candidate moves in the single-WI flow. For a terminal truck it reads the
 * carrying CHE's job step state. A truck heading to the row is marked in transit. A truck at the
 * row gets its mapped last known position and a TP arrival time, or is marked in transit when that
 * position cannot be mapped. For a road truck it attaches the found or created truck and marks the
 * move in transit only when the visit heads to the yard with status OK.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.rtg.reader.RtgTruckComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.layout.ICoordinate;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SingleWiTruckComponent extends RtgTruckComponent {

    private static final Logger LOGGER = Logger.getLogger(SingleWiTruckComponent.class);

    @Override
    protected ITruck createTerminalTruck(IRtgCandidateMove inMove, boolean inIsInbound) {

        Che carryChe = inMove.getCarryChe();
        LOGGER.debug("creating " + (inIsInbound ? "inbound" : "outbound") + " truck for " + carryChe);

        // The truck is named by the CHE short name and also stores the CHE gkey under
        // TERMINAL_TRUCK_CHE_GKEY.
        BasicTruck truck = new BasicTruck(carryChe.getCheShortName());
        truck.setTruckChePoolName(carryChe.getChePool().getPoolName());
        truck.putValue(ITruck.TERMINAL_TRUCK_CHE_GKEY, carryChe.getCheGkey());

        CheJobStepStateEnum jss = carryChe.getCheJobStepStateEnum();
        // The to-row check runs first. A state that matches neither check falls through, and the
        // truck is returned with no position and no transit flag.
        if (isTruckToRow(inMove, inIsInbound, jss)) {
            LOGGER.debug(truck + " in jss " + jss.getName() + " and is in transit");
            truck.setTruckInTransit();
            return truck;
        } else if (isTruckAtRow(inIsInbound, jss)) {

            // A position that cannot be mapped is treated as still moving, so the truck gets
            // neither a position nor an arrival time.
            ICoordinate truckCoordinate = findCoordinateForLocPosition(carryChe.getCheLastKnownLocPos()).orElse(null);
            if (truckCoordinate == null) {

                inMove.addAuditMessage(Level.DEBUG, (truck + " in jss " + jss.getName() + ", but position is uncertain. Last known position: "
                        + carryChe.getCheLastKnownLocPos()));

                truck.setTruckInTransit();
            } else {
                LOGGER.debug("Truck " + truck + "at row in jss " + jss.getName() + " and is arrived at TP " + truckCoordinate);

                // The arrival time comes from the CHE's last job step transition.
                setTruckTpArrivalTime(truck, carryChe.getCheLastJobstepTransition());
                truck.setTruckPosition(truckCoordinate);
            }
        }
        LOGGER.debug("Created Truck: " + truck);
        return truck;
    }

    protected boolean isTruckAtRow(boolean inIsInbound, CheJobStepStateEnum inJss) {
        // Inbound needs ATROWTODROPCNTR and outbound needs ATROWTOCOLLECTCNTR. Any other state,
        // including null, gives false.
        return inIsInbound ? CheJobStepStateEnum.ATROWTODROPCNTR.equals(inJss) : CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inJss);
    }

    /**
     * Inbound also requires the carry WI to be in the carried state. Outbound counts as to-row on
     * the job step state alone.
     */
    protected boolean isTruckToRow(IRtgCandidateMove inMove, boolean inIsInbound, CheJobStepStateEnum inJss) {
        // Inbound Truck successfully completed Land move and now moving to Row
        return inIsInbound ?
                CheJobStepStateEnum.TOROWTODROPCNTR.equals(inJss) && inMove.getCarryWi().isBeingCarried() :
                CheJobStepStateEnum.TOROWTOCOLLECTCNTR.equals(inJss);
    }

    @Override
    protected void updateRoadTruckInfo(@NotNull IRtgCandidateMove inMove) {

        // Visit details and transaction are both required. Without either, the move keeps whatever
        // truck it already had.
        if (!inMove.containsKey(IRtgCandidateMove.TRUCK_VISIT_DETAILS) || !inMove.containsKey(IRtgCandidateMove.TRUCK_TRANSACTION)) {
            inMove.addAuditMessage(Level.DEBUG, "cannot update road truck info, required information is missing");
            return;
        }

        ITruck truck = findOrCreateRoadTruck(inMove);
        inMove.setTruck(truck);

        // A truck already in transit skips the visit checks.
        if(truck.isTruckArrivalStageTransit()) {
            return;
        }

        TruckVisitDetails tvDetails = (TruckVisitDetails) inMove.findResource(IRtgCandidateMove.TRUCK_VISIT_DETAILS);
        String nextStage = tvDetails.getTvdtlsNextStageId();

        // The comparison ignores case. A null stage makes equalsIgnoreCase return false, so it is
        // reported as not in the yard.
        if (!"yard".equalsIgnoreCase(nextStage)) {
            inMove.addAuditMessage(Level.DEBUG, "truck is not yet in the yard, stage=" + nextStage + ' ' + tvDetails);
            return;
        }

        TruckVisitStatusEnum status = tvDetails.getTvdtlsStatus();
        if (!TruckVisitStatusEnum.OK.equals(tvDetails.getTvdtlsStatus())) {
            inMove.addAuditMessage(Level.DEBUG, "truck visit status is not OK: " + status + ' ' + tvDetails);
            return;
        }

        // Each earlier return leaves the move's transit flag unset.
        inMove.setTruckInTransit();
    }

    /**
     * The empty body means this component excludes no moves at this step.
     */
    @Override
    protected void excludeMovesIfTruckIsNotDispatched() {
    }
}
