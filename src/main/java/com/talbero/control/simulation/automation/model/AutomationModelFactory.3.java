package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Static builders for fixed automation world models. Every id, cost, speed and duration is a
 * constant, and each call takes one time base from now().
 */
public class AutomationModelFactory {

	/**
	 * Chooses between the ASC/AGV and the CARMG/UTR flavour of the no-pending model.
	 */
	private enum AutoRmgType {
		autoRmgTypeAsc,
		autoRmgTypeCarmg,
	}

	private static class AutoRmgConstants {
		/**
		 * Any value other than autoRmgTypeAsc, null included, takes the CARMG branch, since equals
		 * on the ASC constant is false for it.
		 */
		AutoRmgConstants(AutoRmgType inAutoRmgType) {
			if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
				_rmgTypeString = "isAsc";
				_rmgHoistDurationString = "ascHoistDuration";
				_rmgSpeedString = "ascSpeed";
				_defaultRmgHoistDuration = 15L;
				_defaultRmgSpeed = 4.25;
			} else {
				_rmgTypeString = "isCarmg";
				_rmgHoistDurationString = "carmgHoistDuration";
				_rmgSpeedString = "ascSpeed";
				_defaultRmgHoistDuration = 15L;
				_defaultRmgSpeed = 4.25;
			}
		}
		public String _rmgTypeString = null;
		public String _rmgHoistDurationString = null;
		public String _rmgSpeedString = null;
		public long _defaultRmgHoistDuration = 0;
		public double _defaultRmgSpeed = 0;
	}

	/**
	 * Agent set handed to the builder by the grounded model in place of the builder's default set.
	 */
	public static final String[] ASH_AGENTS = { "QC", "ASC", "ASH", "OTR" };

	//
	// Creates a model with one QC and five ASCs; each AGV twin-loads two boxes to the vessel
	//
	public static AutomationWorldModel buildVesselTwinLoadOneQcModel() {
		// One time base for the whole model, so the POW access time and every estimated move time
		// are offsets from the same instant.
		long n = AutomationModelFactory.now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinLoadOneQcModel");
		modelBuilder.removeCarmgUtrAgents();

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		// Scheduler runs are disabled here while the ASC and AGV pending assignments are preset in
		// the loop below; the no-pending model does the reverse.
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(n));

		modelBuilder.addPOW(yardPow);

		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50L, n);
		modelBuilder.addPOW(pow);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

		//
		// Create a pool of AGVs of size 5
		//
		SimPool agvPool = new SimPool("AGV");
		// Both POWs share the one pool, which every AGV below joins.
		yardPow.setPool(agvPool); // Assign AGV pool to the yard POW and the crane POW
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);

		// Used to wire up transfer zone paths
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;

		// Five blocks; each gives one ASC, one AGV, one transfer zone, two vessel bays and two
		// units.
		for (int i=1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);

			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);

			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			// Create a path from the previous transfer zone to this transfer zone
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;

			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15L);
			ascChe.setAttribute("ascSpeed", 4.25);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", 4.2);
			agvChe.setAttribute("agvLiftDuration", 15L);
			agvChe.setPool(agvPool); // Assign AGV CHE to the pool
			modelBuilder.addChe(agvChe);

			List<SimInstruction> loadWis = new ArrayList<>();
			for (int j=1; j <= 2; j++) {

				// Create a vessel bay
				SimBin vesselLocation = new SimBin("BAY" + (2*(i-1)+j));
				vesselLocation.setAttribute("isVessel", Boolean.TRUE);
				modelBuilder.addBlock(vesselLocation);

				SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
				modelBuilder.addPath(toVesselPath);
				SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
				modelBuilder.addPath(fromVesselPath);

				// Wire a path between vessel locations
				if (previousVesselLocation != null) {
					SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
					modelBuilder.addPath(fromPrev);
					SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
					modelBuilder.addPath(toPrev);
				}
				previousVesselLocation = vesselLocation;

				// Create a unit on the ASC
				SimUnit loadUnit = getUnit("UNIT" + (2*(i-1)+j), getBlockLocation(ascBlock, j, 1, 1));
				modelBuilder.addUnit(loadUnit);

				// Both units of a twin share the same estimated move time
				Date emt = calculateEstimatedMoveTime(pow, n, i);

				SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);
				// Each transfer goes in its own single-instruction ASC assignment, so every ASC
				// gets two pending assignments.
				ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi)));
				loadWis.add(loadWi);
			}
			// Twin pairing reads indices 0 and 1, so the inner loop must make exactly two load
			// instructions; the companion link is set on both sides, and the j=1 box is dispatched
			// first.
			loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
			loadWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());

			loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
			loadWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// All instructions are assigned to the same AGV CHE
			SimAssignment agvAssignment = new SimAssignment(agvChe, loadWis);
			agvAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
			agvChe.getPendingAssignments().add(agvAssignment);

			// One crane assignment per block, each holding the twin pair.
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));
		}

		return modelBuilder.buildWorldModel();
	}

	//
	// Creates a model with one QC with a grounded transfer zone and five ASCs; each ASH twin-loads two boxes to the vessel
	//
	public static AutomationWorldModel buildVesselTwinLoadGroundedOneQcModel() {
		long n = AutomationModelFactory.now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinLoadGroundedOneQcModel", ASH_AGENTS);

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
		ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(ashSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(n));

		modelBuilder.addPOW(yardPow);

		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50L, n);
		modelBuilder.addPOW(pow);

		// The crane's transfer zone is built grounded, marked as a QC transfer point, set as the
		// POW's transfer zone and used as the load queue's location.
		SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
		qcTz.setAttribute("isQcTp", Boolean.TRUE);
		pow.setPowTz(qcTz);
		modelBuilder.addBlock(qcTz);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);
		loadQueue.setLocation(qcTz);

		SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

		//
		// Create a pool of ASHs of size 5
		//
		SimPool ashPool = new SimPool("ASH");
		yardPow.setPool(ashPool); // Assign ASH pool to the yard POW and the crane POW
		pow.setPool(ashPool);
		modelBuilder.addPool(ashPool);

		// Used to wire up transfer zone paths
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;

		for (int i=1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);

			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);

			// Yard-side transfer zones are grounded as well in this model.
			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);

			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			// Every yard transfer zone links both ways to the QC transfer zone at cost 100, the
			// same cost as a transfer zone to bay path.
			SimPath fromQcTz = new SimPath(qcTz, transferZone, 100L);
			modelBuilder.addPath(fromQcTz);
			SimPath toQcTz = new SimPath(transferZone, qcTz, 100L);
			modelBuilder.addPath(toQcTz);

			// Create a path from the previous transfer zone to this transfer zone
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;

			// ASC setup matches the AGV twin model; only the carrier differs.
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15L);
			ascChe.setAttribute("ascSpeed", 4.25);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			// The ASH uses its own speed and lift attributes, 8.3 and 20, in place of the AGV's
			// 4.2 and 15.
			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", 8.3);
			ashChe.setAttribute("ashLiftDuration", 20L);
			ashChe.setPool(ashPool); // Assign ASH CHE to the pool
			modelBuilder.addChe(ashChe);

			List<SimInstruction> loadWis = new ArrayList<>();
			for (int j=1; j <= 2; j++) {

				// Create a vessel bay
				SimBin vesselLocation = new SimBin("BAY" + (2*(i-1)+j));
				vesselLocation.setAttribute("isVessel", Boolean.TRUE);
				modelBuilder.addBlock(vesselLocation);

				SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
				modelBuilder.addPath(toVesselPath);
				SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
				modelBuilder.addPath(fromVesselPath);

				// Wire a path between vessel locations
				if (previousVesselLocation != null) {
					SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
					modelBuilder.addPath(fromPrev);
					SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
					modelBuilder.addPath(toPrev);
				}
				previousVesselLocation = vesselLocation;

				// Create a unit on the ASC
				SimUnit loadUnit = getUnit("UNIT" + (2*(i-1)+j), getBlockLocation(ascBlock, j, 1, 1));
				modelBuilder.addUnit(loadUnit);

				// Both units of a twin share the same estimated move time
				Date emt = calculateEstimatedMoveTime(pow, n, i);

				SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);
				ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi)));
				loadWis.add(loadWi);
			}
			loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
			loadWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());

			loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
			loadWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// All instructions are assigned to the same ASH CHE
			SimAssignment ashAssignment = new SimAssignment(ashChe, loadWis);
			ashAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
			ashChe.getPendingAssignments().add(ashAssignment);

			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));
		}

		return modelBuilder.buildWorldModel();
	}

	/**
	 * Returns a model with one QC, an ASC per block, and an AGV per ASC
	 * @return An automation world model
	 */
	public static AutomationWorldModel buildVesselLoadOneQcNoPendingModel() {
		return buildVesselLoadOneQcNoPendingModel(AutoRmgType.autoRmgTypeAsc);
	}

	/**
	 * Returns a model with one QC, a CARMG per block, and a UTR per CARMG
	 * @return An automation world model
	 */
	public static AutomationWorldModel buildVesselLoadOneQcCarmgNoPendingModel() {
		return buildVesselLoadOneQcNoPendingModel(AutoRmgType.autoRmgTypeCarmg);
	}

	/**
	 * Returns a model with one QC, an ASC or CARMG per block, and an AGV or UTR per ASC or CARMG
	 * @return An automation world model
	 */
	private static AutomationWorldModel buildVesselLoadOneQcNoPendingModel(AutoRmgType inAutoRmgType) {
		long n = AutomationModelFactory.now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadOneQcNoPendingModel");
		AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

		// Only the agents and scheduler configurations of the chosen type are kept; schedulers are
		// enabled with a run limit of 2.
		if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
			modelBuilder.removeCarmgUtrAgents();

			SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
			ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
			ascSchedulerConfiguration.setSchedulerRunLimit(2L);
			modelBuilder.addConfiguration(ascSchedulerConfiguration);

			SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
			agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
			modelBuilder.addConfiguration(agvSchedulerConfiguration);
		} else {
			modelBuilder.removeAscAgvAgents();

			SimCarmgSchedulerConfiguration carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration("CARMG_CFG");
			carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
			carmgSchedulerConfiguration.setSchedulerRunLimit(2L);
			modelBuilder.addConfiguration(carmgSchedulerConfiguration);
		}

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(n));

		modelBuilder.addPOW(yardPow);

		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50L, n);
		modelBuilder.addPOW(pow);

		// The QC transfer zone here is built ungrounded and added only as a block.
		SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), false);
		modelBuilder.addBlock(qcTz);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

		// Create a pool of AGVs or UTRs
		SimPool itvPool = null;
		if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
			itvPool = new SimPool("AGV");
		} else {
			itvPool = new SimPool("UTR");
		}
		yardPow.setPool(itvPool); // Assign ITV pool to the yard POW and the crane POW
		pow.setPool(itvPool);
		modelBuilder.addPool(itvPool);

		// Used to wire up transfer zone paths
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;

		// Create 10 bays
		for (int i=1; i <= 10; i++) {
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			// Each bay is its own bollard.
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			// Block and CHE ids keep the ASC prefix in both modes; only the attributes from
			// autoRmgConstants tell the crane type apart.
			SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);

			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, rmgBlock);

			modelBuilder.addBlock(rmgBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);

			// Create a path from the previous transfer zone to this transfer zone
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}

			// Wire a path between vessel locations
			if (previousVesselLocation != null) {
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
				modelBuilder.addPath(toPrev);
			}

			// Both previous references are updated only after both chains are wired for this
			// index.
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;

			// The no-pending model gives the yard crane and the ITV no pending assignments.
			SimChe rmgChe = new SimChe("ASC" + i);
			rmgChe.setLocation(getBlockLocation(rmgBlock, 1, 1, 1));
			rmgChe.setAttribute(autoRmgConstants._rmgTypeString, Boolean.TRUE);
			rmgChe.setAttribute(autoRmgConstants._rmgHoistDurationString, autoRmgConstants._defaultRmgHoistDuration);
			rmgChe.setAttribute(autoRmgConstants._rmgSpeedString, autoRmgConstants._defaultRmgSpeed);
			rmgChe.getAssignedLocations().addAll(Arrays.asList(rmgBlock, transferZone));
			modelBuilder.addChe(rmgChe);

			SimChe itvChe = null;
			if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
				itvChe = new SimChe("AGV" + i);
				itvChe.setAttribute("isAgv", Boolean.TRUE);
				itvChe.setAttribute("agvSpeed", 4.2);
				itvChe.setAttribute("agvLiftDuration", 15L);
			} else {
				itvChe = new SimChe("UTR" + i);
				itvChe.setAttribute("isUtr", Boolean.TRUE);
				itvChe.setAttribute("agvSpeed", 4.2);
			}
			itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			itvChe.setPool(itvPool); // Assign the ITV CHE to the pool
			modelBuilder.addChe(itvChe);

			// Create a unit on the ASC or CARMG slot (1,1,1)
			SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(rmgBlock, 1, 1, 1));
			modelBuilder.addUnit(loadUnit);

			// The estimated move time is taken for index i, one per bay.
			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, n, i));

			// The crane gets one single-instruction assignment per bay, added in bay order BAY1 to
			// BAY10.
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.<SimInstruction>asList(loadWi)));
		}

		return modelBuilder.buildWorldModel();
	}
}
