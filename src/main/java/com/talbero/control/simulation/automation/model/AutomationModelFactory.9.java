package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import java.util.Arrays;
import java.util.Date;

/**
 * Factory for building and initializing the various automation model used within
 * the vessel discharge and load models.
 *
 */
public class AutomationModelFactory {
	
	/**
	 * Constructs {@link com.talbero.control.simulation.automation.model.AutomationWorldModel} with
	 * one quay crane, cantilever transfer zones and automated RMGs and automated yard vehicles
	 * that already hold their pending assignments
	 *
	 * @return the built world model.
	 */
	public static AutomationWorldModel buildVesselDCCantileverOneQcModel() {
		// One start time is taken and shared, so every derived timestamp in the model uses the
		// same base.
		long startTime = now();
		
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCCantileverOneQcModel");

		// Remove the CARMG UTR agents
		modelBuilder.removeCarmgUtrAgents();
		
		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		// The scheduler is switched off so the pending assignments built below drive the run;
		// re-enabling it would let it plan over them.
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);
		
		// Add the pow representing the yard
		SimPOW yardPow = new SimPOW("YARD");
		// The yard POW gets the same start time as its last access.
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		// Add the quay crane
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);
		
		// Add the pow representing this configuration
		SimPOW pow = getCranePow(craneChe, 50L, startTime);
		modelBuilder.addPOW(pow);
		
		
		// Add a vessel
		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);
		
		
		// Add the work queues
		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);
		
		SimWorkQueue transferQueue = new SimWorkQueue("Transfer");
		
		// Add the pool 
		SimPool agvPool = new SimPool("AGV");
		
		// Assign pool to the power
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		
		modelBuilder.addPool(agvPool);

		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		
		// Loads take UNIT1 to UNIT10 and discharges take UNIT11 to UNIT20, so the two ranges of
		// unit ids never overlap.
		for (int bay = 1, dischargeNumber = 11; bay <= 10; bay++, dischargeNumber++) {
			
			// Add a vessel location
			SimBin vesselLocation = new SimBin("BAY" + bay);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			modelBuilder.addBlock(vesselLocation);
			

			// Add an ASC Block
			SimBin ascBlock = getAscBlock("ASC" + bay);

			// add a transfer zone
			SimBin transferZone = getCSTransferZoneBlock("TZ" + bay, ascBlock, SimTransferZoneAssociation.AssociationType.COLHIGH);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);//for carry forward
			
			// Path from transfer zone to vessel
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);
			
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);
			
			
			
			// The first bay has no neighbour, so only the 100 long vessel links are made for it.
			if(previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);
				
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			
			if(previousVesselLocation != null) {
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
				modelBuilder.addPath(fromPrev);
				
				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
				modelBuilder.addPath(toPrev);
			}
			
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;
			
			// Add the ASC
			SimChe ascChe = new SimChe("ASC" + bay);
			ascChe.setLocation(getBlockLocation(ascBlock, 1,1,1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15L);
			ascChe.setAttribute("ascSpeed", 4.25d);
			// Only the block is assigned here; the scheduler-driven model also assigns the
			// transfer zone.
			ascChe.getAssignedLocations().add(ascBlock);

			modelBuilder.addChe(ascChe);
			
			//Add the AGV
			SimChe agvChe = new SimChe("AGV" + bay);
			// Each AGV starts inside the transfer zone of its own bay.
			agvChe.setLocation(getBlockLocation(transferZone, 1,1,1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", 4.2d);
			agvChe.setAttribute("agvLiftDuration", 15l);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);
			
			// Create the load
			SimUnit loadUnit = getUnit("UNIT" + bay, getBlockLocation(ascBlock,bay,1,1), TransferLocationEnum.COLHIGH);
			modelBuilder.addUnit(loadUnit);
			
			// Create the load work instructions
			Date estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, 2*(bay - 1) + 1);

			
			// Create the load transfer work instruction
			SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, estimatedMoveTime);

			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, TransferLocationEnum.COLHIGH, estimatedMoveTime);
			
			// Assign the transfer work to the ASC
			ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
			
			// Assign the load work to the AGV
			SimAssignment simAssignment = new SimAssignment(agvChe, Arrays.asList(loadWi));
			// Both AGV assignments carry the same move purpose, and each instruction object is
			// shared with the crane assignment for that move.
			simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
			agvChe.getPendingAssignments().add(simAssignment);
			
			// Assign the load work to the QC
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(loadWi)));
			
			// Create the discharge unit
			SimUnit dischargeUnit = getUnit("UNIT" + dischargeNumber, vesselLocation, TransferLocationEnum.COLHIGH);
			modelBuilder.addUnit(dischargeUnit);
			
			// Create the discharge work instructions
			estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, 2*(bay - 1) + 2);

			// The discharge instruction ends at the transfer zone, and the ASC transfer below
			// carries the unit on into the yard.
			SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, TransferLocationEnum.COLHIGH, estimatedMoveTime);
			
			// Create the discharge transfer work instruction
			SimWork transferWi2 = getTransferWork(transferQueue, getBlockLocation(ascBlock, 2*bay, 1,1), dischargeUnit, WiMoveKindEnum.VeslDisch, estimatedMoveTime);
			
			
			// Assign the discharge work to the QC
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));
			
			// Assign the discharge work to the AGV
			SimAssignment simAssignment2 = new SimAssignment(agvChe, Arrays.asList(dischargeWi));
			simAssignment2.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
			agvChe.getPendingAssignments().add(simAssignment2);
			
			// Assign the discharge transfer work to the ASC
			ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi2)));

		}
		
		// Build only after every block, path, CHE and unit has been added, so the world model sees
		// the complete layout.
		return modelBuilder.buildWorldModel();
	}

	/**
	 * Constructs {@link com.talbero.control.simulation.automation.model.AutomationWorldModel} with
	 * one quay crane whose work is left to the enabled ASC and AGV schedulers
	 *
	 * @return the built world model.
	 */
	public static AutomationWorldModel buildVesselDCCantileverOneQcNoPendingModel() {
		
		long startTime = now();
		
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCCantileverOneQcNoPendingModel");

		// Remove the CARMG UTR agents
		modelBuilder.removeCarmgUtrAgents();

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		// The schedulers run here, since the crane alone holds pending work; the ASC run is capped
		// at 15.
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(15L);
		
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);
		
		// Add the pow representing the yard
		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		// Add the quay crane
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);
		
		// Add the pow representing this configuration
		SimPOW pow = getCranePow(craneChe, 50L, startTime);
		modelBuilder.addPOW(pow);
		
		
		// Add a vessel
		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);
		
		
		// Add the work queues
		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);
		
		SimWorkQueue transferQueue = new SimWorkQueue("Transfer");
		
		// Add the pool 
		SimPool agvPool = new SimPool("AGV");
		
		// Assign pool to the power
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		
		modelBuilder.addPool(agvPool);
		
		// Add a parking block
		SimBin parkingAscBlock = getAscBlock("ASC0");
		SimBin parkingTz = getWSTransferZoneBlock("TZ0", parkingAscBlock);
		
		modelBuilder.addBlock(parkingAscBlock).addBlock(parkingTz);
		createTZSlot(parkingTz);//for carry forward
		// Chaining starts from the parking zone, so TZ1 is also linked to TZ0 by the 25 long
		// paths.
		SimBin previousTransferZone = parkingTz;
		SimBin previousVesselLocation = null;
		
		for (int bay = 1, dischargeNumber = 11; bay <= 10; bay++, dischargeNumber++) {
			
			// Add a vessel location
			SimBin vesselLocation = new SimBin("BAY" + bay);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			// Each bay location is set as its own bollard.
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			// Add an ASC Block
			SimBin ascBlock = getAscBlock("ASC" + bay);

			// add a transfer zone
			SimBin transferZone;
			transferZone = getCSTransferZoneBlock("TZ" + bay, ascBlock
					, SimTransferZoneAssociation.AssociationType.COLHIGH);
			
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);//for carry forward
			
			// Path from transfer zone to vessel
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);
			
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);
						
			if(previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);
				
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			
			if(previousVesselLocation != null) {
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
				modelBuilder.addPath(fromPrev);
				
				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
				modelBuilder.addPath(toPrev);
			}
			
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;
			
			// Add the ASC
			SimChe ascChe = new SimChe("ASC" + bay);
			ascChe.setLocation(getBlockLocation(ascBlock, 1,1,1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15L);
			ascChe.setAttribute("ascSpeed", 4.25d);
			// Listing the transfer zone beside the block gives the scheduler both as locations
			// this ASC may work.
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			
			modelBuilder.addChe(ascChe);
			
			//Add the AGV
			SimChe agvChe = new SimChe("AGV" + bay);
			agvChe.setLocation(getBlockLocation(transferZone, 1,1,1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", 4.2d);
			agvChe.setAttribute("agvLiftDuration", 15L);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);
			
			// Create the load
			SimUnit loadUnit = getUnit("UNIT" + bay, getBlockLocation(ascBlock,bay,1,1), TransferLocationEnum.COLHIGH);
			modelBuilder.addUnit(loadUnit);
			
			// Create the load work instructions
			Date estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, 2*(bay - 1) + 1);
			
			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, TransferLocationEnum.COLHIGH, estimatedMoveTime);
			
			// Assign the load work to the QC
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(loadWi)));
			
			// Create the discharge unit
			SimUnit dischargeUnit = getUnit("UNIT" + dischargeNumber, vesselLocation, TransferLocationEnum.COLHIGH);
			modelBuilder.addUnit(dischargeUnit);
			
			// Create the discharge work instructions
			estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, 2*(bay - 1) + 2);

			// Without a transfer instruction, the discharge goes straight to the yard row twice
			// the bay number, and the schedulers plan the moves in between.
			SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2*bay, 1, 1),
					dischargeUnit, TransferLocationEnum.COLHIGH, estimatedMoveTime);
			
			// Assign the discharge work to the QC
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));
			
		}
		
		return modelBuilder.buildWorldModel();
	}
	
	/**
	 * Constructs {@link com.talbero.control.simulation.automation.model.AutomationWorldModel} with
	 * one quay crane and several automated RMGs and automated yard vehicles
	 *
	 * @return the built world model.
	 */
	public static AutomationWorldModel buildVesselDCOneQcModel() {
		// Delegates with the ASC variant of the RMG type.
		return buildVesselDCOneQcModel(AutoRmgType.autoRmgTypeAsc);
	}
	
	/**
	 * Constructs {@link com.talbero.control.simulation.automation.model.AutomationWorldModel} with
	 * one quay crane and several cantilever automated RMGs and automated yard vehicles
	 *
	 * @return the built world model.
	 */
	public static AutomationWorldModel buildVesselDCOneQcCarmgModel() {
		// Delegates with the cantilever variant of the RMG type.
		return buildVesselDCOneQcModel(AutoRmgType.autoRmgTypeCarmg);
	}
	
	/**
	 * Selects which kind of automated RMG the shared one-crane builder creates.
	 */
	private enum AutoRmgType {
		autoRmgTypeAsc,
		autoRmgTypeCarmg
	}
}
