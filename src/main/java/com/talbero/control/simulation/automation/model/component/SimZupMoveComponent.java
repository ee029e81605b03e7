/*
 * Turns the simulation snapshot into optimizer moves and visits: vessel load and discharge work
 * found on quay crane assignments, then yard shifts, receivals, deliveries and yard moves found on
 * unit plans. Each accepted work item becomes one move keyed by its work id. Each move gets one
 * visit per zone and direction it passes through, built by the shared visit factory and linked
 * into both the model's visit set and the move's own visit list. Zones, resource groups, workers,
 * periods and transfer types are looked up by name key in the model, so they must already be there
 * when this runs; workers are found by che id.
 */
package com.talbero.control.simulation.automation.model.component;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.move.BasicZupMove;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.BasicZupVisit;
import com.talbero.control.portal.optimization.zup.model.visit.IZupTransferType;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.visit.VisitDirection;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;
import com.talbero.control.portal.optimization.zup.reader.AbstractZupModelReaderComponent;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderContext;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * This component creates moves and visits from sim work instructions.
 */
public class SimZupMoveComponent extends AbstractZupModelReaderComponent {

    /**
     * Handed to the base reader component through getLogger.
     */
    private static final Logger LOGGER = Logger.getLogger(SimZupMoveComponent.class);

    @Override
    protected void doRun(IZupModelReaderContext inContext) {

        // The snapshot arrives as an untyped optional context property and is cast here; both
        // helpers below use it without a null check, so the property must be set.
        AutomationWorldModel worldModel = (AutomationWorldModel) inContext.getOptionalProperty("OPTIONAL_SNAPSHOT_PROPERTY");
        // Both helpers write into this same model, and productive moves are added before yard
        // moves.
        IZupModel zupModel = inContext.getModel();

        //Productive moves
        addProductiveMoves(worldModel, zupModel);

        // Yard and Housekeeping moves.
        addYardAndHouseKeepingMoves(worldModel, zupModel);
    }

    private static void addProductiveMoves(AutomationWorldModel inWorldModel, IZupModel inZupModel) {

        IndexSet<IZupMove> moves = inZupModel.getMoves();
        IndexSet<IZupPeriod> periods = inZupModel.getPeriods();

        // QCs are gathered into a map sorted by id, so moves are created in a repeatable crane
        // order whatever order getChes returns; a repeated id keeps only the last che.
        SortedMap<String, SimChe> sortedQc = new TreeMap<String, SimChe>();
        for (SimChe che : inWorldModel.getChes()) {
            if (che.isQc()) {
                sortedQc.put(che.getId(), che);
            }
        }

        for (SimChe che : sortedQc.values()) {
            // Work is taken from completed, then current, then pending assignments, so finished,
            // ongoing and upcoming work on the crane are all considered.
            List<SimAssignment> allAssignments = new ArrayList<SimAssignment>(che.getCompletedAssignments());
            if (che.getCurrentAssignment() != null) {
                allAssignments.add(che.getCurrentAssignment());
            }
            allAssignments.addAll(che.getPendingAssignments());
            for (SimAssignment recentAssignment : allAssignments) {
	            for (SimWork work : recentAssignment.getAssignedWork()) {
		            WiMoveKindEnum moveKind = (WiMoveKindEnum)work.getAttribute("workMoveKind");
		            Date emt = (Date)work.getAttribute("workEstimatedMoveTime");
		            // Work without an estimated move time cannot be placed in a period and is
		            // skipped.
		            if(emt == null) {
			            continue;
		            }

		            IZupPeriod period = findPeriod(emt, periods);
		            // Only vessel load and discharge work with a matching period becomes a
		            // productive move here; other kinds are handled by the yard pass, which reads
		            // unit plans instead of crane assignments.
		            if (period == null || !(WiMoveKindEnum.VeslLoad.equals(moveKind) || WiMoveKindEnum.VeslDisch.equals(moveKind))) {
			            continue;
		            }
		            // Both keys of the move are the work id.
		            IZupMove move = new BasicZupMove(work.getId(), work.getId());
		            move.setOptionalProperty(WiMoveKindEnum.class.getSimpleName(), moveKind);
		            // Stores the point-of-work id, the same id that names a discharge's QC origin
		            // zone and a load's QC destination zone.
		            move.setOptionalProperty(PointOfWork.class.getSimpleName(), work.getQueue().getPow().getId());
		            moves.add(move);

		            // consider origin visit for all kind of move.
		            if(WiMoveStageEnum.PLANNED.equals(work.getMoveStage())||
						WiMoveStageEnum.FETCH_UNDERWAY.equals(work.getMoveStage())||
						WiMoveStageEnum.CARRY_READY.equals(work.getMoveStage())) {

			            // Do not create Vessel Transfer origin visits at TP
			            if (!work.getUnit().getLocation().isTP()) {
				            // Origin visits are made only while the stage is PLANNED,
				            // FETCH_UNDERWAY or CARRY_READY; the origin entry is left out when the
				            // unit sits at a TP, but the origin exit is always made.
				            createOriginVisit(inZupModel, work, move, period, VisitDirection.ENTRY);
			            }

			            createOriginVisit(inZupModel, work, move, period, VisitDirection.EXIT);
		            }

		            // The destination entry is left out once the workMoveStage attribute reads
		            // COMPLETE, and the destination exit is always added; this test reads the
		            // attribute rather than getMoveStage.
		            if(!WiMoveStageEnum.COMPLETE.equals(work.getAttribute("workMoveStage"))) {
			            createDestinationVisit(inZupModel, work, move, period, VisitDirection.ENTRY);
		            }
		            createDestinationVisit(inZupModel, work, move, period, VisitDirection.EXIT);
	            }
            }
        }

    }

    /**
     * Builds moves from every unit's plans, using the same estimated-time and period filter as the
     * productive pass. A work item has a single move kind, so at most one of the three branches
     * below runs for it.
     */
    private static void addYardAndHouseKeepingMoves(AutomationWorldModel inWorldModel, IZupModel inZupModel) {
        IndexSet<IZupZone> zones = inZupModel.getZones();
        IndexSet<IZupMove> moves = inZupModel.getMoves();
        IndexSet<IZupPeriod> periods = inZupModel.getPeriods();
        IndexSet<IZupResourceGroup> resourceGroups = inZupModel.getResourceGroups();

	    for (SimUnit unit : inWorldModel.getUnits()) {
		    for(SimWork work: unit.getPlans()) {
			    WiMoveKindEnum moveKind = (WiMoveKindEnum)work.getAttribute("workMoveKind");
			    Date emt = (Date)work.getAttribute("workEstimatedMoveTime");
			    if(emt == null) {
				    continue;
			    }
			    IZupPeriod period = findPeriod(emt, periods);
			    if(period == null) {
				    continue;
			    }
			    // A yard shift gets a single INTRAZONE visit in the WS_ASC zone of the unit's
			    // current block, which createVisit gives the INTRASTACK purpose and NO_TRANSFER
			    // type; either ASC group may serve it.
			    if(WiMoveKindEnum.YardShift.equals(moveKind)) {
				    IZupMove move = new BasicZupMove(work.getId(), work.getId());
				    moves.add(move);
				    String zoneKey = work.getUnit().getLocation().getBlock().getId();
				    IZupZone zone = zones.findByNameKey("WS_ASC_"+zoneKey);
				    IZupVisit visit = createVisit(inZupModel, work, move,
						    zone, period, VisitDirection.INTRAZONE);
				    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("LS_ASC"));
				    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("WS_ASC"));
				    // The che kind is read from whichever group the visit reports as preferred, so
				    // it must follow the addAllowedResourceGroup calls.
				    visit.setCheKind(visit.getPreferredResourceGroup().getCheKindEnum());
			    }
				// Do not create moves for TZ <-> DLV moves
			    if((WiMoveKindEnum.Receival.equals(moveKind) || WiMoveKindEnum.Delivery.equals(moveKind)) && !work.getQueue().getId().equals("Transfer")) {
				    // Receival and delivery work not on the Transfer queue gets one visit: a
				    // receival enters its destination zone and a delivery leaves its origin zone.
				    // For example, a receival into block B2 gives an ENTRY visit in zone
				    // WS_ASC_B2, which only the LS_ASC group may serve.
				    IZupMove move = new BasicZupMove(work.getId(), work.getId());
				    moves.add(move);
				    IZupZone zone = WiMoveKindEnum.Receival.equals(moveKind) ?
						    findDestinationZone(work, zones) : findOriginZone(work, zones);
				    VisitDirection direction = WiMoveKindEnum.Receival.equals(moveKind) ?
						    VisitDirection.ENTRY : VisitDirection.EXIT;

				    IZupVisit visit = createVisit(inZupModel, work, move,
						    zone, period, direction);
				    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("LS_ASC"));
				    visit.setCheKind(visit.getPreferredResourceGroup().getCheKindEnum());

			    }
				// Do not create moves for TZ <-> DLV moves
			    if(WiMoveKindEnum.YardMove.equals(moveKind) && !work.getQueue().getId().equals("Transfer")) {
			    	// Any move with destination stack bloc
				    IZupMove move = new BasicZupMove(work.getId(), work.getId());
				    // Yard moves off the Transfer queue follow the productive rules: origin visits
				    // only in the early stages, no origin entry at a TP, and a destination entry
				    // unless the stage attribute is COMPLETE.
				    moves.add(move);

				    // consider origin visit
				    if(WiMoveStageEnum.PLANNED.equals(work.getMoveStage())||
						    WiMoveStageEnum.FETCH_UNDERWAY.equals(work.getMoveStage())||
						    WiMoveStageEnum.CARRY_READY.equals(work.getMoveStage())) {

					    // Do not create Vessel Transfer origin visits at TP
					    if (!work.getUnit().getLocation().isTP()) {
						    createOriginVisit(inZupModel, work, move, period, VisitDirection.ENTRY);
					    }

					    createOriginVisit(inZupModel, work, move, period, VisitDirection.EXIT);
				    }

				    if(!WiMoveStageEnum.COMPLETE.equals(work.getAttribute("workMoveStage"))) {
					    createDestinationVisit(inZupModel, work, move, period, VisitDirection.ENTRY);
				    }
				    createDestinationVisit(inZupModel, work, move, period, VisitDirection.EXIT);
			    }
		    }
	    }
    }

    // Returns the first period that contains the date or starts after it.
    private static IZupPeriod findPeriod(Date inDate, IndexSet<IZupPeriod> inPeriods) {
        // Periods are scanned in the set's iteration order and the first match wins. With periods
        // 08:00-09:00 and 09:00-10:00, a date of 07:30 returns the first because it is before its
        // start, 09:30 returns the second, and 11:00 matches neither, giving null, so callers skip
        // that work.
        for(IZupPeriod period : inPeriods) {
            if(inDate.before(period.getPeriodStartTime()) || period.containsDate(inDate)) {
                return period;
            }
        }
        return null;
    }

    /**
     * Add Visits corresponding to Entry or Exit move origin location.
     */
    private static IZupVisit createOriginVisit(IZupModel inZupModel, SimWork work, IZupMove inMove, IZupPeriod inPeriod, VisitDirection inDirection) {
	    // The zone is derived from this work's move kind; the allowed groups and any pinned worker
	    // then depend on that kind and the direction.
	    IZupZone zone = findOriginZone(work, inZupModel.getZones());

        IZupVisit visit = createVisit(inZupModel, work, inMove, zone, inPeriod, inDirection);
        IndexSet<IZupResourceGroup> resourceGroups = inZupModel.getResourceGroups();
        IndexSet<IZupWorker> workers = inZupModel.getWorkers();

	    // For a load or yard move the origin is an ASC stack: entry may be served by either ASC
	    // group, exit by AGV.
	    if(WiMoveKindEnum.VeslLoad.equals(work.getAttribute("workMoveKind"))||
			    WiMoveKindEnum.YardMove.equals(work.getAttribute("workMoveKind"))) {

		    if(VisitDirection.ENTRY.equals(inDirection)) {
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("WS_ASC"));
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("LS_ASC"));

			    // Find if work is assigned to Che and current step is ongoing
			    SimWork ascWork = work.getPrevious();
			    // The stacking work is the previous one in the chain; its crane is pinned as the
			    // visit's worker only when its assignment has a current step, found by che id as
			    // the worker component registers it.
			    if(ascWork != null && ascWork.getCheAssignment() != null && ascWork.getCheAssignment().getCurrentStep() != null) {
					visit.setZupWorker(workers.findByNameKey(ascWork.getCheAssignment().getChe().getId()));
			    }

			    // Define stack block
			    SimBin stackBlock = ascWork == null ? work.getFromLocation().getBlock() : ascWork.getFromLocation().getBlock();
			    // The stack block is the previous work's from-location block, or this work's own
			    // when there is no previous work.
			    visit.setStackBlockGkey(stackBlock.getId());
		    }

		    if(VisitDirection.EXIT.equals(inDirection)) {
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("AGV"));
			    // Che kind is set here and again at the end of the method, both times from the
			    // preferred group.
			    visit.setCheKind(visit.getPreferredResourceGroup().getCheKindEnum());

			    // Find if work is assigned to Che and current step is ongoing
			    if(work.getTransportAssignment() != null && work.getTransportAssignment().getCurrentStep() != null) {
					visit.setZupWorker(workers.findByNameKey(work.getTransportAssignment().getChe().getId()));
			    }
		    }

	    }

	    // A discharge starts at the quay crane: entry is served by QC with the crane from the
	    // work's own che assignment, exit by AGV with the transport assignment's che.
	    if(WiMoveKindEnum.VeslDisch.equals(work.getAttribute("workMoveKind"))) {

		    if(VisitDirection.ENTRY.equals(inDirection)) {
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("QC"));

			    // Find if work is assigned to Che and current step is ongoing
			    if(work.getCheAssignment() != null && work.getCheAssignment().getCurrentStep() != null) {
				    visit.setZupWorker(workers.findByNameKey(work.getCheAssignment().getChe().getId()));
			    }
		    }
		    if(VisitDirection.EXIT.equals(inDirection)) {
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("AGV"));

			    // Find if work is assigned to Che and current step is ongoing
			    if(work.getTransportAssignment() != null && work.getTransportAssignment().getCurrentStep() != null) {
				    visit.setZupWorker(workers.findByNameKey(work.getTransportAssignment().getChe().getId()));
			    }
		    }
	    }
	    // Every path ends by setting che kind from the preferred group, even when the move kind
	    // matched neither block above and no group was added.
	    visit.setCheKind(visit.getPreferredResourceGroup().getCheKindEnum());
	    return visit;
    }

    /**
     * Add visits corresponding to Entry or Exit move destination location.
     */
    private static IZupVisit createDestinationVisit(IZupModel inZupModel, SimWork work, IZupMove inMove, IZupPeriod inPeriod, VisitDirection inDirection) {
	    // The zone is chosen from this work, but the visit is built on the next work when there is
	    // one, so its unit id, ufv gkey and instruction gkey come from that next work.
	    IZupZone zone = findDestinationZone(work, inZupModel.getZones());

	    // Use the following work, if any, to build the visit
	    SimWork destWork = work.getNext() == null ? work : work.getNext();

		IZupVisit visit = createVisit(inZupModel, destWork, inMove, zone, inPeriod, inDirection);
	    IndexSet<IZupResourceGroup> resourceGroups = inZupModel.getResourceGroups();
	    IndexSet<IZupWorker> workers = inZupModel.getWorkers();

	    // Branches and worker lookups read the original work's move kind and assignments, not
	    // those of destWork.
	    if(WiMoveKindEnum.VeslLoad.equals(work.getAttribute("workMoveKind"))) {
		    if(VisitDirection.ENTRY.equals(inDirection)) {
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("AGV"));
			    // Find if work is assigned to Che and current step is ongoing
			    if(work.getTransportAssignment() != null && work.getTransportAssignment().getCurrentStep() != null) {
				    visit.setZupWorker(workers.findByNameKey(work.getTransportAssignment().getChe().getId()));
			    }
		    }
		    if(VisitDirection.EXIT.equals(inDirection)) {
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("QC"));
			    // Find if work is assigned to Che and current step is ongoing
			    if(work.getCheAssignment() != null && work.getCheAssignment().getCurrentStep() != null) {
				    visit.setZupWorker(workers.findByNameKey(work.getCheAssignment().getChe().getId()));
			    }
		    }
	    }
	    // A discharge or yard move ends in the stack: entry is served by AGV, and exit by either
	    // ASC group, with the next work's crane as worker and its location block as stack block.
	    if(WiMoveKindEnum.VeslDisch.equals(work.getAttribute("workMoveKind"))||
			    WiMoveKindEnum.YardMove.equals(work.getAttribute("workMoveKind"))) {
		    if(VisitDirection.ENTRY.equals(inDirection)) {
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("AGV"));
			    // Find if work is assigned to Che and current step is ongoing
			    if(work.getTransportAssignment() != null && work.getTransportAssignment().getCurrentStep() != null) {
				    visit.setZupWorker(workers.findByNameKey(work.getTransportAssignment().getChe().getId()));
			    }
		    }
		    if(VisitDirection.EXIT.equals(inDirection)) {
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("WS_ASC"));
			    visit.addAllowedResourceGroup(resourceGroups.findByNameKey("LS_ASC"));

			    // Find if work is assigned to Che and current step is ongoing
			    SimWork ascWork = work.getNext();
			    if(ascWork != null && ascWork.getCheAssignment() != null && ascWork.getCheAssignment().getCurrentStep() != null) {
				    visit.setZupWorker(workers.findByNameKey(ascWork.getCheAssignment().getChe().getId()));
			    }

			    // Define stack block
			    SimBin stackBlock = ascWork == null ? work.getLocation().getBlock() : ascWork.getLocation().getBlock();
			    // Falls back to this work's own location block when there is no next work.
			    visit.setStackBlockGkey(stackBlock.getId());
		    }
	    }
	    visit.setCheKind(visit.getPreferredResourceGroup().getCheKindEnum());
	    return visit;
    }

    /**
     * Direction sets purpose and transfer type: ENTRY gives TRANSFER_IN and EXIT gives
     * TRANSFER_OUT, both with DIRECT_TRANSFER, while any other direction, such as INTRAZONE, keeps
     * INTRASTACK with NO_TRANSFER.
     */
    private static IZupVisit createVisit(IZupModel inZupModel, SimWork work, IZupMove inMove, IZupZone inZone, IZupPeriod inPeriod, VisitDirection inDirection) {
	    IndexSet<IZupVisit> visits = inZupModel.getVisits();
	    IndexSet<IZupTransferType> transferTypes = inZupModel.getTransferTypes();
	    WaMovePurposeEnum movePurpose = WaMovePurposeEnum.INTRASTACK;
	    IZupTransferType transferType = transferTypes.findByNameKey("NO_TRANSFER");

	    if(inDirection == VisitDirection.ENTRY) {
		    movePurpose = WaMovePurposeEnum.TRANSFER_IN;
		    transferType = transferTypes.findByNameKey("DIRECT_TRANSFER");
	    }

	    if(inDirection == VisitDirection.EXIT) {
		    movePurpose = WaMovePurposeEnum.TRANSFER_OUT;
		    transferType = transferTypes.findByNameKey("DIRECT_TRANSFER");
	    }

		// The key joins unit id, direction name and zone name key: unit U1 entering zone WS_ASC_B3
		// gives U1_ENTRY_WS_ASC_B3. The zone must not be null, because its name key is read here.
		String visitKey = work.getUnit().getId()+"_"+inDirection.name()+"_"+inZone.getNameKey();
	    IZupVisit visit = new BasicZupVisit(visitKey, visitKey);
	    visits.add(visit);
	    visit.setPreferredPeriod(inPeriod);
	    visit.setZone(inZone);
	    visit.setZupMove(inMove);
	    visit.setUfvGkey(work.getUfvGkey());
		visit.setInstructionGkey(work.getId());
        visit.setWaMovePurpose(movePurpose);
	    visit.setVisitDirection(inDirection);
	    visit.addAllowedTransferType(transferType);


	    // The visit is linked both ways: it refers to its move and is appended to the move's visit
	    // list, besides being added to the model's visit set.
	    inMove.getVisitsForModification().add(visit);
	    return visit;
    }

    @Nullable
    private static IZupZone findOriginZone(SimWork inWork, IndexSet<IZupZone> zones) {
	    // The zone name key is a resource group prefix, an underscore and a zone key. Load, yard
	    // move and delivery start from their from-location block, giving WS_ASC_ plus the block
	    // id; discharge starts at its point of work, giving QC_ plus the point-of-work id.
	    WiMoveKindEnum moveKind = (WiMoveKindEnum)inWork.getAttribute("workMoveKind");
	    String zoneKey = "";
	    String resourceGroup = "";
	    SimBin origin;
		if(WiMoveKindEnum.VeslLoad.equals(moveKind) || WiMoveKindEnum.YardMove.equals(moveKind)
				|| WiMoveKindEnum.Delivery.equals(moveKind)){
			origin = inWork.getFromLocation().getBlock();
			if(origin.isTZ()) {
				// if TZ bin, find the associated ASC
				SimTransferZoneAssociation tza = origin.getTransferZoneAssociations().iterator().next();
				// A transfer-zone bin has no zone of its own, so the stowage bin of its first
				// association is used instead; the bin needs at least one association.
				origin = tza.getStowageBin();
			}
			resourceGroup = "WS_ASC";
			zoneKey = origin.getId();
		}
		if(WiMoveKindEnum.VeslDisch.equals(moveKind)) {
			zoneKey = inWork.getQueue().getPow().getId();
			resourceGroup = "QC";
		}
	    return zones.findByNameKey(resourceGroup+"_"+zoneKey);
    }

    @Nullable
    private static IZupZone findDestinationZone(SimWork inWork, IndexSet<IZupZone> zones) {
	    // Matches findOriginZone for the other end: a load ends at its point of work, giving a QC
	    // zone, while discharge, yard move and receival end at the block of the work's current
	    // location, taken through its first association when that block is a transfer zone.
	    WiMoveKindEnum moveKind = (WiMoveKindEnum)inWork.getAttribute("workMoveKind");
	    String zoneKey = "";
	    String resourceGroup = "";
	    SimBin origin;
	    if(WiMoveKindEnum.VeslLoad.equals(moveKind)) {
		zoneKey = inWork.getQueue().getPow().getId();
		resourceGroup = "QC";
	}
	if(WiMoveKindEnum.VeslDisch.equals(moveKind) || WiMoveKindEnum.YardMove.equals(moveKind) || WiMoveKindEnum.Receival.equals(moveKind)) {
		origin = inWork.getLocation().getBlock();
		if(origin.isTZ()) {
			// if TZ bin, find the associated ASC
			SimTransferZoneAssociation tza = origin.getTransferZoneAssociations().iterator().next();
			origin = tza.getStowageBin();
		}
		resourceGroup = "WS_ASC";
		zoneKey = origin.getId();
	}


	    return zones.findByNameKey(resourceGroup+"_"+zoneKey);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
