package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import java.util.Arrays;
import java.util.Date;

public class AutomationModelFactory {
	/**
	 * Selects which rail-mounted gantry flavour the vessel model is built for. Anything that is
	 * not autoRmgTypeAsc is treated as the CARMG flavour.
	 */
	private enum AutoRmgType {
		autoRmgTypeAsc,
		autoRmgTypeCarmg
	}

	/**
	 * Holds the attribute keys and default values written onto the RMG CHE, so that one builder
	 * can serve both flavours.
	 */
	private static class AutoRmgConstants
	{
		/**
		 * Any type other than autoRmgTypeAsc, including null, takes the CARMG branch. The speed
		 * key is "ascSpeed" in both branches.
		 */
		AutoRmgConstants(AutoRmgType inAutoRmgType) {
			if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
				_rmgTypeString = "isAsc";
				_rmgHoistDurationString = "ascHoistDuration";
				_rmgSpeedString = "ascSpeed";
				_defaultRmgHoistDuration = 15;
				_defaultRmgSpeed = 4.25;
			}
			else {
				_rmgTypeString = "isCarmg";
				_rmgHoistDurationString = "carmgHoistDuration";
				_rmgSpeedString = "ascSpeed";
				_defaultRmgHoistDuration = 15;
				_defaultRmgSpeed = 4.25;
			}
		}
		public String              _rmgTypeString = null;
		public String              _rmgHoistDurationString = null;
		public String              _rmgSpeedString = null;
		/**
		 * Declared long so the hoist duration is stored as a Long, the same type as the 15L
		 * literal the grounded model writes for "ascHoistDuration".
		 */
		public long                _defaultRmgHoistDuration = 0;
		public double              _defaultRmgSpeed = 0.0;
	}

	public static final String[] ASH_AGENTS = {"QC","ASC","ASH","OTR"};

	/**
	 * Builds two quay cranes, each with its own vessel bay, yard block, transfer zone, RMG and one
	 * horizontal carrier. Each crane gets ten load and ten discharge units.
	 */
	private static AutomationWorldModel buildVesselDCOneQcModel(AutoRmgType inAutoRmgType) {
		long now = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCOneQcModel");
		AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

		// ASC mode keeps the AGV agents and CARMG mode keeps the UTR agents. Each mode adds
		// disabled scheduler configurations only for the agents it keeps.
		if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
			modelBuilder.removeCarmgUtrAgents();
			SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
			ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
			modelBuilder.addConfiguration(ascSchedulerConfiguration);
			SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
			agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
			modelBuilder.addConfiguration(agvSchedulerConfiguration);

		}
		else {
			modelBuilder.removeAscAgvAgents();
			SimCarmgSchedulerConfiguration carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration("CARMG_CFG");
			carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
			modelBuilder.addConfiguration(carmgSchedulerConfiguration);
		}

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(now));
		modelBuilder.addPOW(yardPow);

		long pushRate = 50;
		long cycleTime = 3600 / pushRate;
		long startTimeOffset = -50;
		boolean loadFirst = true;
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;


		// Crane i owns every object suffixed with i. The loop runs exactly twice, so the neighbour
		// paths below are created once, between area 1 and area 2.
		for (int i = 1; i <= 2; i++) {
			SimChe craneChe = getCraneChe("QC" + i);
			modelBuilder.addChe(craneChe);
			SimPOW pow = getCranePow(craneChe, pushRate, now);
			modelBuilder.addPOW(pow);

			SimVessel vessel = new SimVessel("VESSEL" + i);
			vessel.getAssignedPows().add(pow);
			modelBuilder.addVessel(vessel);
			SimWorkQueue loadQueue = new SimWorkQueue("LOADS" + i);
			loadQueue.setPow(pow);
			SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES" + i);
			dischargeQueue.setPow(pow);
			// A new queue named "Transfer" is created on every iteration, so each crane's transfer
			// work sits in its own queue object.
			SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

			SimPool itvPool = null;
			if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
				itvPool = new SimPool("AGV");
			else
				itvPool = new SimPool("UTR");

			// The yard POW is reassigned on each iteration. After the loop it points at the pool
			// of the last crane.
			yardPow.setPool(itvPool);
			pow.setPool(itvPool);
			modelBuilder.addPool(itvPool);

			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			modelBuilder.addBlock(vesselLocation);

			SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i,  rmgBlock);
			transferZone.setAttribute("locHasRack", Boolean.TRUE);
			modelBuilder.addBlock(rmgBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);

			// This is null on the first iteration. From the second one on, the two transfer zones
			// are joined in both directions with a cost of 25, against 100 for the zone-to-bay
			// legs.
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

			// These must be updated after the neighbour paths are added, or an area would be
			// linked to itself.
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;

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
			}
			else {
				itvChe = new SimChe("UTR" + i);
				itvChe.setAttribute("isUtr", Boolean.TRUE);
				itvChe.setAttribute("agvSpeed", 4.2);
			}
			itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			itvChe.setPool(itvPool);
			modelBuilder.addChe(itvChe);

			// Every load unit of crane i starts in row i + 10 of its block. Discharged unit j goes
			// to row j + 10.
			for (int j = 0; j < 10; j++) {
				SimUnit loadUnit = getUnit("LOAD" + i + j,
						getBlockLocation(rmgBlock, i + 10, 1, 1));
				modelBuilder.addUnit(loadUnit);

				// Load and discharge work are interleaved in time. Load j uses cycle c and the
				// matching discharge uses c + 1. For example, i = 1, j = 0 gives c = 1 (load) and
				// 2 (discharge); i = 2, j = 0 gives c = 3 and 4. So crane 2's work starts two
				// cycles after crane 1's.
				long cycle = 2 * (i - 1) + j + 1;
				Date emt = calculateEstimatedMoveTime(pow, now, cycle);

				SimWork transferWi = getTransferWork(transferQueue, transferZone,
						loadUnit, WiMoveKindEnum.VeslLoad, emt);
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);
				SimAssignment ascLoadAssignment = new SimAssignment(rmgChe, Arrays.asList(transferWi));
				SimAssignment agvLoadAssignment = null;
				// Carrier assignments exist only in ASC mode. In CARMG mode the UTR is created and
				// pooled but receives no pending assignments.
				if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
					agvLoadAssignment = new SimAssignment(itvChe, Arrays.asList(loadWi));
					agvLoadAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
				}

				SimUnit dishUnit = getUnit("DISH" + i + j, vesselLocation);
				modelBuilder.addUnit(dishUnit);
				// Discharge work is timed one cycle after the load of the same j.
				emt = calculateEstimatedMoveTime(pow, now, cycle+1) ;
				SimWork dishWi = getDischargeWork(dischargeQueue, transferZone, dishUnit, emt);
				// This reuses the variable: the load transfer is already held by
				// ascLoadAssignment, and from here on transferWi is the discharge transfer into
				// the yard row.
				transferWi = getTransferWork(transferQueue,
						getBlockLocation(rmgBlock, j + 10, 1, 1), dishUnit, WiMoveKindEnum.VeslDisch, emt);

				SimAssignment agvDishAssignment = null;
				if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
					agvDishAssignment = new SimAssignment(itvChe,
							Arrays.asList(dishWi));
					agvDishAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
				}
				SimAssignment ascDishAssignment = new SimAssignment(rmgChe, Arrays.asList(transferWi));

				// the first crane loads before it discharges, the second one the other way round
				if (loadFirst) {
					craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(loadWi)));
					craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dishWi)));
					rmgChe.getPendingAssignments().add(ascLoadAssignment);
					rmgChe.getPendingAssignments().add(ascDishAssignment);
					if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
						itvChe.getPendingAssignments().add(agvLoadAssignment);
						itvChe.getPendingAssignments().add(agvDishAssignment);
					}
				} else {
					craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dishWi)));
					craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(loadWi)));
					rmgChe.getPendingAssignments().add(ascDishAssignment);
					rmgChe.getPendingAssignments().add(ascLoadAssignment);
					if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
						itvChe.getPendingAssignments().add(agvDishAssignment);
						itvChe.getPendingAssignments().add(agvLoadAssignment);
					}
				}
			}

			// After the first crane, loadFirst is false, so only QC1 gets the load-then-discharge
			// order.
			startTimeOffset = 100;
			loadFirst = false;
		}

		return modelBuilder.buildWorldModel();

	}

	/**
	 * This is a grounded variant. Containers are set down on the ground in the transfer zone, and
	 * ASH straddle-type carriers run between the block and a transfer point at each quay crane.
	 * The builder receives ASH_AGENTS instead of the default agent set.
	 */
	public static AutomationWorldModel buildVesselDCGroundedOneQcModel() {

		long now = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCGroundedOneQcModel", ASH_AGENTS);

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
		ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(ashSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(now));
		modelBuilder.addPOW(yardPow);

		long pushRate = 50;
		long cycleTime = 3600 / pushRate;
		long startTimeOffset = -50;
		boolean loadFirst = true;
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		SimBin previousQcTzLocation = null;

		for (int i = 1; i <= 2; i++) {
			SimChe craneChe = getCraneChe("QC" + i);
			modelBuilder.addChe(craneChe);
			SimPOW pow = getCranePow(craneChe, pushRate, now);
			modelBuilder.addPOW(pow);

			// The QC transfer point is named after the crane and its bay, for example
			// "TZQC1.BAY1". It also becomes the POW's transfer zone.
			SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId() + "."
					+ "BAY" + i, true);
			qcTz.setAttribute("isQcTp", Boolean.TRUE);
			pow.setPowTz(qcTz);

			modelBuilder.addBlock(qcTz);

			SimVessel vessel = new SimVessel("VESSEL" + i);
			vessel.getAssignedPows().add(pow);
			modelBuilder.addVessel(vessel);
			SimWorkQueue loadQueue = new SimWorkQueue("LOADS" + i);
			loadQueue.setPow(pow);
			SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES" + i);
			dischargeQueue.setPow(pow);
			SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

			SimPool ashPool = new SimPool("ASH");
			yardPow.setPool(ashPool);
			pow.setPool(ashPool);
			modelBuilder.addPool(ashPool);

			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			modelBuilder.addBlock(vesselLocation);

			// Both of this crane's vessel queues are located at its QC transfer point rather than
			// at the bay.
			loadQueue.setLocation(qcTz);
			dischargeQueue.setLocation(qcTz);

			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i,  ascBlock);

			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);

			// The QC transfer point is reachable from the block transfer zone in both directions
			// at the same cost of 100 as the bay.
			SimPath toQcTzPath = new SimPath(transferZone, qcTz, 100l);
			modelBuilder.addPath(toQcTzPath);

			SimPath fromQcTzPath = new SimPath(qcTz, transferZone, 100l);
			modelBuilder.addPath(fromQcTzPath);

			// the QC transfer zone sits right at the vessel bay
			SimPath vesselToQcTzPath = new SimPath(vesselLocation, qcTz, 0l);
			modelBuilder.addPath(vesselToQcTzPath);

			SimPath vesselFromQcTzPath = new SimPath(qcTz, vesselLocation, 0l);
			modelBuilder.addPath(vesselFromQcTzPath);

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

			// This is the third neighbour chain. From the second crane on, adjacent QC transfer
			// points are also linked both ways at cost 25.
			if (previousQcTzLocation != null) {
				SimPath fromPrev = new SimPath(previousQcTzLocation, qcTz, 25l);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(qcTz, previousQcTzLocation, 25l);
				modelBuilder.addPath(toPrev);
			}

			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;
			previousQcTzLocation = qcTz;

			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15L);
			ascChe.setAttribute("ascSpeed", 4.25);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", 8.3);
			ashChe.setAttribute("ashLiftDuration", 20L);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			for (int j = 0; j < 10; j++) {
				SimUnit loadUnit = getUnit("LOAD" + i + j,
						getBlockLocation(ascBlock, i + 10, 1, 1));
				modelBuilder.addUnit(loadUnit);

				// The timing is the same as in the first model: the load at cycle 2(i-1)+j+1 and
				// the discharge one cycle later.
				long cycle = 2 * (i - 1) + j + 1;
				Date estimatedMoveTime = calculateEstimatedMoveTime(pow, now, cycle);

				SimWork ascTransferWi = getTransferWork(transferQueue, transferZone,
						loadUnit, WiMoveKindEnum.VeslLoad, estimatedMoveTime);

				SimWork qcLoadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, estimatedMoveTime);

				SimAssignment ascLoadAssignment = new SimAssignment(ascChe, Arrays.asList(ascTransferWi));

				// Unlike the first model, the carrier always gets both a load and a discharge
				// assignment here.
				SimAssignment ashLoadAssignment = null;
				ashLoadAssignment = new SimAssignment(ashChe, Arrays.asList(qcLoadWi));
				ashLoadAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);

				SimUnit dishUnit = getUnit("DISH" + i + j, vesselLocation);
				modelBuilder.addUnit(dishUnit);
				estimatedMoveTime = calculateEstimatedMoveTime(pow, now, cycle+1) ;
				// The discharge work item is placed at the block transfer zone, not at the QC
				// transfer point.
				SimWork qcDishWi = getDischargeWork(dischargeQueue, transferZone, dishUnit, estimatedMoveTime);

				ascTransferWi = getTransferWork(transferQueue, getBlockLocation(ascBlock, j + 10, 1, 1),
						dishUnit, WiMoveKindEnum.VeslDisch, estimatedMoveTime);

				SimAssignment ashDishAssignment = new SimAssignment(ashChe, Arrays.asList(qcDishWi));
				ashDishAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);

				SimAssignment ascDishAssignment = new SimAssignment(ascChe, Arrays.asList(ascTransferWi));

				// the first crane loads before it discharges, the second one the other way round
				if (loadFirst) {
					craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(qcLoadWi)));
					craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(qcDishWi)));
					ascChe.getPendingAssignments().add(ascLoadAssignment);
					ascChe.getPendingAssignments().add(ascDishAssignment);

					ashChe.getPendingAssignments().add(ashLoadAssignment);
					ashChe.getPendingAssignments().add(ashDishAssignment);

				} else {
					craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(qcDishWi)));
					craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(qcLoadWi)));
					ascChe.getPendingAssignments().add(ascDishAssignment);
					ascChe.getPendingAssignments().add(ascLoadAssignment);
					ashChe.getPendingAssignments().add(ashDishAssignment);
					ashChe.getPendingAssignments().add(ashLoadAssignment);
				}
			}

			startTimeOffset = 100;
			loadFirst = false;
		}

		return modelBuilder.buildWorldModel();

	}

}
