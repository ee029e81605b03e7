package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * AutomationModelFactory is a factory class for creating common model objects.
 *
 *
 */
public class AutomationModelFactory {

    /**
     * Agent names handed to the builder by the grounded (ASH) models; the AGV models instead call
     * removeCarmgUtrAgents on a builder created without this list.
     */
    public static final String[] ASH_AGENTS = new String[]{"QC", "ASC", "ASH", "OTR"};

    /**
     * Builds ten bays in a row. Each bay has a vessel bin, an ASC block, a racked transfer zone,
     * one ASC, one AGV and one unit. The crane gets ten pending assignments, each holding one
     * discharge work item.
     */
    static public AutomationWorldModel buildVesselDischargeRackOneQcNoPendingModel() {
		// Read once so the yard POW access time and every estimated move time below share the same
		// base instant.
		long startTime = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDischargeRackOneQcNoPendingModel");
		modelBuilder.removeCarmgUtrAgents();
		
		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2l);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50l, startTime);
		modelBuilder.addPOW(pow);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);

		new SimWorkQueue("Transfer");
		
		SimPool agvPool = new SimPool("AGV");
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);
		
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		// i and j advance together, so j is always i + 10. Bay 1 holds UNIT11 and bay 10 holds
		// UNIT20.
		for (int i = 1, j = 11; i <= 10; i++, j++) {
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			// The bay is its own bollard reference here; the grounded twin model points it at the
			// QC transfer zone instead.
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			transferZone.setAttribute("locHasRack", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);
			
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);
			// Skipped on the first pass, so neighbouring transfer zones form a chain with two-way
			// links of cost 25. The zone-to-vessel links above cost 100.
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
				modelBuilder.addPath(toPrev);
			}
			if (previousVesselLocation != null) {
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25l);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25l);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;
			
			
			SimChe ascChe = new SimChe("ASC" + i);
			// The ASC starts in slot (1,1,1) of its block, while the discharge target below is
			// slot (2,1,1) of the same block.
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15l);
			ascChe.setAttribute("ascSpeed", 4.25d);
			// Giving the ASC both its block and its transfer zone lets it work either end of the
			// move.
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);
			
			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", 4.2d);
			agvChe.setAttribute("agvLiftDuration", 15l);
			// Every AGV joins the pool shared by the yard POW and the crane POW.
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
			modelBuilder.addUnit(dischargeUnit);
			// The estimate uses the bay index i, so each discharge gets a different estimated move
			// time from the shared start time.
			SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, calculateEstimatedMoveTime(
					pow, startTime, i));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));

		}
		return modelBuilder.buildWorldModel();
	}

    /**
     * Same layout as the racked discharge model, but with grounded transfer zones, ASH carriers
     * and an ASH scheduler in place of AGVs. The crane POW also gets its own QC transfer zone.
     */
    static public AutomationWorldModel buildVesselDischargeGroundedOneQcNoPendingModel() {
		long startTime = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDischargeGroundedOneQcNoPendingModel", ASH_AGENTS);

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2l);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);


		SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
		ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(ashSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50l, startTime);
		modelBuilder.addPOW(pow);

		final SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
		qcTz.setAttribute("isQcTp", Boolean.TRUE);
		// Registered on the POW before the POW's block is added to the builder.
		pow.setPowTz(qcTz);
		modelBuilder.addBlock(qcTz);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);


		new SimWorkQueue("Transfer");
		
		SimPool ashPool = new SimPool("ASH");
		yardPow.setPool(ashPool);
		pow.setPool(ashPool);
		modelBuilder.addPool(ashPool);
		
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1, j = 11; i <= 10; i++, j++) {
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			// Marks the zone as grounded, where the racked model sets locHasRack instead.
			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);
			
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
				modelBuilder.addPath(toPrev);
			}
			if (previousVesselLocation != null) {
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25l);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25l);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;
			
			
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15l);
			ascChe.setAttribute("ascSpeed", 4.25d);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);
			
			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			// ASH machines use their own speed and lift-duration attributes, not the AGV ones.
			ashChe.setAttribute("ashSpeed", 8.3d);
			ashChe.setAttribute("ashLiftDuration", 20l);
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
			modelBuilder.addUnit(dischargeUnit);
			SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, calculateEstimatedMoveTime(
					pow, startTime, i));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));

		}
		return modelBuilder.buildWorldModel();
	}


    /**
     * Builds five ASC blocks with transfer zones, all linked to a single vessel bay. Ten units are
     * discharged as five twin pairs, one crane assignment per pair.
     */
    static public AutomationWorldModel buildVesselTwinDischargeOneQcNoPendingModel() {
		long startTime = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDischargeOneQcModel");
		modelBuilder.removeCarmgUtrAgents();
		
		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2l);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50l, startTime);
		modelBuilder.addPOW(pow);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);

		new SimWorkQueue("Transfer");
		
		SimPool agvPool = new SimPool("AGV");
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);
		
		SimBin vesselLocation = new SimBin("BAY");
		vesselLocation.setAttribute("isVessel", Boolean.TRUE);
		vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
		modelBuilder.addBlock(vesselLocation);
		// All twin work in this model is queued at the single vessel bay.
		dischargeQueue.setLocation(vesselLocation);
		
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);
			
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;
			
			
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15l);
			ascChe.setAttribute("ascSpeed", 4.25d);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);
			
			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", 4.2d);
			agvChe.setAttribute("agvLiftDuration", 15l);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);

			List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
			for (int j = 1; j <= 2; j++) {
				// Unit numbers are 2*(i-1)+j, so block 3 gets UNIT5 and UNIT6. The unit's vessel
				// slot is column j, row i of the bay.
				SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + j), getBlockLocation(vesselLocation, j, i, 1));
				modelBuilder.addUnit(dischargeUnit);
				// The target slot uses the same column and row inside the ASC block, so each twin
				// lands in its own slot.
				SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, j, i, 1), dischargeUnit, calculateEstimatedMoveTime(
						pow, startTime, j));
				dischargeWis.add(dischargeWi);
			}
			// The indices 0 and 1 depend on the inner loop adding exactly two items. Each twin
			// points at the other, and the dispatch order marks which one goes first.
			dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
			dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
			dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
			// The whole pair goes into one assignment so the crane handles both twins together.
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
		}
		return modelBuilder.buildWorldModel();
	}


    /**
     * Twin-discharge layout with grounded transfer zones and ASH carriers. The queue, the vessel
     * bay's bollard and extra paths all refer to the crane's QC transfer zone.
     */
    static public AutomationWorldModel buildVesselTwinDischargeGroundedOneQcNoPendingModel() {
		long startTime = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDischargeGroundedOneQcModel", ASH_AGENTS);

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2l);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
		ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(ashSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50l, startTime);
		modelBuilder.addPOW(pow);

		SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
		qcTz.setAttribute("isQcTp", Boolean.TRUE);
		// The QC transfer zone serves as its own bollard reference.
		qcTz.setAttribute("vesselBayBollard", qcTz);
		pow.setPowTz(qcTz);
		modelBuilder.addBlock(qcTz);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);
		// Unlike the AGV twin model, discharge work is queued at the QC transfer zone, not the
		// vessel bay.
		dischargeQueue.setLocation(qcTz);

		new SimWorkQueue("Transfer");
		
		SimPool ashPool = new SimPool("ASH");
		yardPow.setPool(ashPool);
		pow.setPool(ashPool);
		modelBuilder.addPool(ashPool);
		
		SimBin vesselLocation = new SimBin("BAY");
		vesselLocation.setAttribute("isVessel", Boolean.TRUE);
		// Points the vessel bay's bollard at the QC transfer zone rather than at the bay itself.
		vesselLocation.setAttribute("vesselBayBollard", qcTz);
		modelBuilder.addBlock(vesselLocation);
		
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;

			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15l);
			ascChe.setAttribute("ascSpeed", 4.25d);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", 8.3d);
			ashChe.setAttribute("ashLiftDuration", 20l);
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);
			
			// Only this model links each yard transfer zone to the QC transfer zone, in both
			// directions at cost 100. This is in addition to the links to the vessel bay.
			SimPath toQuayPath = new SimPath(transferZone, qcTz, 100l);
			modelBuilder.addPath(toQuayPath);
			SimPath fromQuayPath = new SimPath(qcTz, transferZone, 100l);
			modelBuilder.addPath(fromQuayPath);
			
			List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
			for (int j = 1; j <= 2; j++) {
				SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + j), getBlockLocation(vesselLocation, j, i, 1));
				modelBuilder.addUnit(dischargeUnit);
				SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, j, i, 1), dischargeUnit, calculateEstimatedMoveTime(
						pow, startTime, j));
				dischargeWis.add(dischargeWi);
			}
			dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
			dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
			dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
		}
		return modelBuilder.buildWorldModel();
	}

}
