package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 *
 * Utility class that builds simulation world models
 */
public class AutomationModelFactory {

	/**
	 * Selects which yard crane type the two-QC builder uses.
	 */
	private enum AutoRmgType {
		autoRmgTypeAsc,
		autoRmgTypeCarmg,
	}

	/**
	 * Agent kinds passed to the builder for the grounded ASH model.
	 */
	public static final String[] ASH_AGENTS = {"QC", "ASC", "ASH", "OTR"};


	/**
	 * Creates a model with one QC, five ASC blocks with AGVs, and twin load and twin discharge instructions
	 * per block put in the QC's pending assignments.
	 * @return model
	 */
	public static AutomationWorldModel buildVesselTwinDCOneQcNoPendingModel() {
		// One timestamp feeds every time value so that the POW access times and move estimates are
		// all consistent within the model.
		long n = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDCOneQcModel");
		modelBuilder.removeCarmgUtrAgents();

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2L);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(n));
		modelBuilder.addPOW(yardPow);

		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50L, n);
		modelBuilder.addPOW(pow);

		String vesselName = "VESSEL A";
		SimVessel vessel = new SimVessel(vesselName);
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimBin vesselBin = new SimBin(vesselName);
		vesselBin.setAttribute("isVessel", Boolean.TRUE);
		modelBuilder.addBlock(vesselBin);

		new SimWorkQueue("Transfer");

		// A single pool is shared by the yard POW, the crane POW and every AGV, so any AGV can
		// serve either POW.
		final SimPool agvPool = new SimPool("AGV");
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);

		// These are declared outside the block loop so the chain runs across blocks: TZ1..TZ5 and
		// BAY1..BAY10 each form one line of two-way paths with cost 25.
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);

			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			// Link transfer zones
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);

				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;

			// ASC
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15L);
			ascChe.setAttribute("ascSpeed", 4.25);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			// AGV
			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", 4.2);
			agvChe.setAttribute("agvLiftDuration", 15L);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
			List<SimInstruction> loadWis = new ArrayList<SimInstruction>();
			int j = 1;
			int k = 11;
			while (j <= 2) {
				// Block i owns bays 2i-1 and 2i, so the five blocks give BAY1..BAY10 with no gaps
				// or repeats; for example, i=3 gives BAY5 and BAY6.
				SimBin vesselLocation = new SimBin(
						"BAY" + (2 * (i - 1) + j),
						vesselBin);
				vesselLocation.setAttribute("isVessel", Boolean.TRUE);
				// In this model the bay acts as its own bollard, so the queues and vessel paths
				// attach directly to the bay.
				vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
				modelBuilder.addBlock(vesselLocation);

				SimWorkQueue loadQueue = new SimWorkQueue("LOAD-" + vesselName + "-" + 2 * (i - 1) + j);
				loadQueue.setPow(pow);
				loadQueue.setLocation(vesselLocation);
				SimWorkQueue dischargeQueue = new SimWorkQueue("DSCH-" + vesselName + "-" + 2 * (i - 1) + j);
				dischargeQueue.setPow(pow);
				dischargeQueue.setLocation(vesselLocation);

				SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
				modelBuilder.addPath(toVesselPath);

				SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
				modelBuilder.addPath(fromVesselPath);

				// Link vessel locations
				if (previousVesselLocation != null) {
					SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
					modelBuilder.addPath(fromPrev);

					SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
					modelBuilder.addPath(toPrev);
				}

				previousVesselLocation = vesselLocation;

				SimUnit loadUnit = getUnit(
						"LOAD" + (2 * (i - 1) + j),
						getBlockLocation(ascBlock, 2 * (i - 1) + j, 1, 1));
				modelBuilder.addUnit(loadUnit);
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit,
						calculateEstimatedMoveTime(pow, n, 2 * (i - 1) + 1));
				loadWis.add(loadWi);

				// Because k starts at 11, discharge units run DSCH11..DSCH20 (block 1 gives DSCH11
				// and DSCH12). These names never clash with the load units LOAD1..LOAD10.
				SimUnit dischargeUnit = getUnit(
						"DSCH" + (2 * (i - 1) + k),
						vesselLocation);
				modelBuilder.addUnit(dischargeUnit);
				// A discharge goes to the same ASC slot its block's load unit starts from, so each
				// block reuses one yard slot per bay for both directions.
				SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2 * (i - 1) + j, 1, 1),
						dischargeUnit,
						calculateEstimatedMoveTime(pow, n, 2 * (i - 1) + 2));
				dischargeWis.add(dischargeWi);

				j++;
				k++;
			}

			// DISCHARGE OFF Vessel
			dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
			dischargeWis.get(0).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
			dischargeWis.get(1).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// LOAD TO Vessel
			loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
			loadWis.get(0).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
			loadWis.get(1).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// Loads are queued before discharges for every block, so the pending assignments
			// alternate load and discharge, block by block, from ASC1 to ASC5.
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
		}

		return modelBuilder.buildWorldModel();
	}


	/**
	 * Creates a model with one QC and a grounded QC transfer zone, five grounded ASC transfer zones served by ASHs,
	 * and twin load and twin discharge instructions per block put in the QC's pending assignments.
	 * @return model
	 */
	public static AutomationWorldModel buildVesselTwinDCGroundedOneQcNoPendingModel() {
		long n = now();
		// The agent list passed here is ASH_AGENTS.
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDCGroundedOneQcModel", ASH_AGENTS);

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2L);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
		ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(ashSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(n));
		modelBuilder.addPOW(yardPow);

		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50L, n);
		modelBuilder.addPOW(pow);

		// The QC transfer zone
		SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
		qcTz.setAttribute("isQcTp", Boolean.TRUE);
		pow.setPowTz(qcTz);
		modelBuilder.addBlock(qcTz);

		String vesselName = "VESSEL A";
		SimVessel vessel = new SimVessel(vesselName);
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimBin vesselBin = new SimBin(vesselName);
		vesselBin.setAttribute("isVessel", Boolean.TRUE);
		modelBuilder.addBlock(vesselBin);

		new SimWorkQueue("Transfer");

		// As in the AGV model, one pool covers both POWs and all five ASHs.
		final SimPool ashPool = new SimPool("ASH");
		yardPow.setPool(ashPool);
		pow.setPool(ashPool);
		modelBuilder.addPool(ashPool);

		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			// Transfer zones are marked grounded only in this model; the AGV model leaves this
			// attribute unset.
			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);

			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			// Link transfer zones
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);

				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;

			// ASC
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15L);
			ascChe.setAttribute("ascSpeed", 4.25);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			// ASH
			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", 8.3);
			ashChe.setAttribute("ashLiftDuration", 20L);
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
			List<SimInstruction> loadWis = new ArrayList<SimInstruction>();
			int j = 1;
			int k = 11;
			while (j <= 2) {
				// Unlike the AGV model, each bay gets a separate bollard bin. Queues, paths and
				// the vessel chain use the bollard, while units and work instructions still refer
				// to the bay.
				SimBin bayBollardBin = new SimBin("BOLLARD" + (2 * (i - 1) + j));
				modelBuilder.addBlock(bayBollardBin);
				SimBin vesselLocation = new SimBin(
						"BAY" + (2 * (i - 1) + j),
						vesselBin);
				vesselLocation.setAttribute("isVessel", Boolean.TRUE);
				vesselLocation.setAttribute("vesselBayBollard", bayBollardBin);
				modelBuilder.addBlock(vesselLocation);

				SimWorkQueue loadQueue = new SimWorkQueue("LOAD-" + vesselName + "-" + 2 * (i - 1) + j);
				loadQueue.setPow(pow);
				loadQueue.setLocation(bayBollardBin);
				SimWorkQueue dischargeQueue = new SimWorkQueue("DSCH-" + vesselName + "-" + 2 * (i - 1) + j);
				dischargeQueue.setPow(pow);
				dischargeQueue.setLocation(bayBollardBin);

				SimPath toVesselPath = new SimPath(transferZone, bayBollardBin, 100L);
				modelBuilder.addPath(toVesselPath);

				SimPath fromVesselPath = new SimPath(bayBollardBin, transferZone, 100L);
				modelBuilder.addPath(fromVesselPath);

				// Paths between each bollard and the QC transfer zone have zero cost, so moving
				// between them adds no travel time.
				SimPath vesselToQcTzPath = new SimPath(bayBollardBin, qcTz, 0L);
				modelBuilder.addPath(vesselToQcTzPath);

				SimPath vesselFromQcTzPath = new SimPath(qcTz, bayBollardBin, 0L);
				modelBuilder.addPath(vesselFromQcTzPath);

				// Link vessel locations
				if (previousVesselLocation != null) {
					SimPath fromPrev = new SimPath(previousVesselLocation, bayBollardBin, 25L);
					modelBuilder.addPath(fromPrev);

					SimPath toPrev = new SimPath(bayBollardBin, previousVesselLocation, 25L);
					modelBuilder.addPath(toPrev);
				}

				// The vessel chain links bollards, not bays, so the 25-cost paths run
				// BOLLARD1..BOLLARD10.
				previousVesselLocation = bayBollardBin;

				SimUnit loadUnit = getUnit(
						"LOAD" + (2 * (i - 1) + j),
						getBlockLocation(ascBlock, 2 * (i - 1) + j, 1, 1));
				modelBuilder.addUnit(loadUnit);
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit,
						calculateEstimatedMoveTime(pow, n, 2 * (i - 1) + 1));
				loadWis.add(loadWi);

				SimUnit dischargeUnit = getUnit(
						"DSCH" + (2 * (i - 1) + k),
						vesselLocation);
				modelBuilder.addUnit(dischargeUnit);
				SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2 * (i - 1) + j, 1, 1),
						dischargeUnit,
						calculateEstimatedMoveTime(pow, n, 2 * (i - 1) + 2));
				dischargeWis.add(dischargeWi);

				j++;
				k++;
			}

			// DISCHARGE OFF Vessel
			dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
			dischargeWis.get(0).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
			dischargeWis.get(1).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// LOAD TO Vessel
			loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
			loadWis.get(0).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
			loadWis.get(1).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
		}

		return modelBuilder.buildWorldModel();
	}


	/**
	 * Builds the two-QC vessel discharge model with ASC yard cranes.
	 * @return model
	 */
	public static AutomationWorldModel buildVesselDCTwoQcModel() {
		return buildVesselDCTwoQcModel(AutoRmgType.autoRmgTypeAsc);
	}


	/**
	 * Builds the two-QC vessel discharge model with CARMG yard cranes.
	 * @return model
	 */
	public static AutomationWorldModel buildVesselDCTwoQcCarmgModel() {
		return buildVesselDCTwoQcModel(AutoRmgType.autoRmgTypeCarmg);
	}


}
