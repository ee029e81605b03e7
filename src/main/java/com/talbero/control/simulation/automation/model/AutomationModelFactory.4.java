package com.talbero.control.simulation.automation.model;
import java.util.Arrays;
import java.util.Date;

public class AutomationModelFactory
{
	/**
	 * Agent list handed to the builder for the grounded model. The other two models use the
	 * builder's default agents instead.
	 */
	public static final String[] ASH_AGENTS = {"QC", "ASC", "ASH", "OTR"};

	/**
	 * Builds a rack-transfer load model: one quay crane, ten bays, and ten ASC/AGV pairs (one pair
	 * per bay). Each unit gets a pending crane assignment that loads it to the bay with the same
	 * index.
	 */
	public static AutomationWorldModel buildVesselLoadRackOneQcNoPendingModel()
	{
		// Read once so the POW access times and every estimated move time share the same base
		// instant.
		long n = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadRackOneQcNoPendingModel");
		modelBuilder.removeCarmgUtrAgents();

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		// Caps the ASC scheduler at a run limit of 2.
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

		// The crane POW and the yard POW share the AGV pool set below, so both draw from the same
		// ten AGVs.
		SimPOW pow = getCranePow(craneChe, 50L, n);
		modelBuilder.addPOW(pow);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		new SimWorkQueue("Transfer");

		SimPool agvPool = new SimPool("AGV");
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);

		SimBin parkingBlock = getAscBlock("ASC_Parking");
		SimBin parkingZone = getWSTransferZoneBlock("TZ_Parking", parkingBlock);
		createTZSlot(parkingZone);

		modelBuilder.addBlock(parkingBlock).addBlock(parkingZone);

		// Both stay null during the first pass, so neighbour links start at i = 2. That gives nine
		// links between adjacent zones and nine between adjacent bays.
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 10; i++)
		{
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			transferZone.setAttribute("locHasRack", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			// Each bay has 100-cost paths in both directions to its own transfer zone and to the
			// shared parking zone. Over ten bays that is 40 paths.
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);

			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);

			SimPath parkingToVesselPath = new SimPath(parkingZone, vesselLocation, 100L);
			modelBuilder.addPath(parkingToVesselPath);

			SimPath parkingFromVesselPath = new SimPath(vesselLocation, parkingZone, 100L);
			modelBuilder.addPath(parkingFromVesselPath);

			if (previousTransferZone != null)
			{
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);

				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);

				// These links are keyed on the previous zone, so only TZ1 to TZ9 get the 25-cost
				// link to parking.
				SimPath parkingFromPrev = new SimPath(previousTransferZone, parkingZone, 25L);
				modelBuilder.addPath(parkingFromPrev);

				SimPath parkingToPrev = new SimPath(parkingZone, previousTransferZone, 25L);
				modelBuilder.addPath(parkingToPrev);
			}
			if (previousVesselLocation != null)
			{
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
				modelBuilder.addPath(fromPrev);

				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
				modelBuilder.addPath(toPrev);
			}
			// Must run after the neighbour links above, which still need the previous iteration's
			// zone and bay.
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;

			SimChe ascChe = new SimChe("ASC" + i);
			// The ASC starts on slot (1,1,1) of its block, the same slot its load unit is placed
			// on below.
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15L);
			ascChe.setAttribute("ascSpeed", 4.25);
			// The ASC is assigned only its own block and its transfer zone.
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", 4.2);
			agvChe.setAttribute("agvLiftDuration", 15L);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
			modelBuilder.addUnit(loadUnit);

			// Each unit gets its own single-instruction assignment, added in bay order 1 to 10.
			// Index i is passed on to the estimated move time.
			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, n, i));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));
		}

		return modelBuilder.buildWorldModel();
	}

	/**
	 * Same layout as the rack model, but with grounded transfer zones. ASH carriers from one ASH
	 * pool replace the AGVs, and the crane POW gets its own transfer zone.
	 */
	public static AutomationWorldModel buildVesselLoadGroundedOneQcNoPendingModel()
	{
		long n = now();
		// Passes ASH_AGENTS to the builder and does not call removeCarmgUtrAgents.
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadGroundedOneQcNoPendingModel", ASH_AGENTS);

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

		// The crane's transfer zone is registered on the POW and as a block. It has no paths of
		// its own in this model.
		SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
		qcTz.setAttribute("isQcTp", Boolean.TRUE);
		pow.setPowTz(qcTz);
		modelBuilder.addBlock(qcTz);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		new SimWorkQueue("Transfer");

		SimPool ashPool = new SimPool("ASH");
		yardPow.setPool(ashPool);
		pow.setPool(ashPool);
		modelBuilder.addPool(ashPool);

		SimBin parkingBlock = getAscBlock("ASC_Parking");
		SimBin parkingZone = getWSTransferZoneBlock("TZ_Parking", parkingBlock);
		createTZSlot(parkingZone);

		modelBuilder.addBlock(parkingBlock).addBlock(parkingZone);

		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 10; i++)
		{
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			// Marked grounded here, where the rack model sets locHasRack instead.
			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);

			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);

			SimPath parkingToVesselPath = new SimPath(parkingZone, vesselLocation, 100L);
			modelBuilder.addPath(parkingToVesselPath);

			SimPath parkingFromVesselPath = new SimPath(vesselLocation, parkingZone, 100L);
			modelBuilder.addPath(parkingFromVesselPath);

			if (previousTransferZone != null)
			{
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);

				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);

				SimPath parkingFromPrev = new SimPath(previousTransferZone, parkingZone, 25L);
				modelBuilder.addPath(parkingFromPrev);

				SimPath parkingToPrev = new SimPath(parkingZone, previousTransferZone, 25L);
				modelBuilder.addPath(parkingToPrev);
			}
			if (previousVesselLocation != null)
			{
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
				modelBuilder.addPath(fromPrev);

				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;

			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", 15L);
			ascChe.setAttribute("ascSpeed", 4.25);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", 8.3);
			ashChe.setAttribute("ashLiftDuration", 20L);
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
			modelBuilder.addUnit(loadUnit);

			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, n, i));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));
		}

		return modelBuilder.buildWorldModel();
	}

	/**
	 * One ASC block and one transfer zone serve all ten bays. The AGVs start spread over a
	 * parallel buffer, and there is no parking zone.
	 */
	public static AutomationWorldModel buildVesselLoadOneQcOneAscNoPendingModel()
	{
		long n = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadOneQcOneAscNoPendingModel");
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

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		new SimWorkQueue("Transfer");

		SimPool agvPool = new SimPool("AGV");
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);

		SimBin ascBlock = getAscBlock("ASC1");
		SimBin transferZone = getWSTransferZoneBlock("TZ1", ascBlock);
		SimBin parallelBuffer = getParallelBufferBlock("PB1");

		modelBuilder.addBlock(ascBlock).addBlock(transferZone).addBlock(parallelBuffer);
		createTZSlot(transferZone);

		// Both casts throw if the attribute is absent (unboxing null) or is not an Integer.
		int firstRow = (Integer) parallelBuffer.getAttribute("locBlockFirstBay");
		int lastRow = (Integer) parallelBuffer.getAttribute("locBlockLastBay");

		for (int i = firstRow; i <= lastRow; i++)
		{
			SimBin pbSlot = getBlockLocation(parallelBuffer, i, 1, 1);
			// Cost grows with the row: row 1 costs 60 and row 3 costs 80. Farther buffer rows are
			// therefore dearer to reach from the transfer zone.
			SimPath toPbPath = new SimPath(transferZone, pbSlot, 50L + 10 * i);
			modelBuilder.addPath(toPbPath);

			SimPath fromPbPath = new SimPath(pbSlot, transferZone, 50L + 10 * i);
			modelBuilder.addPath(fromPbPath);
		}

		SimChe ascChe = new SimChe("ASC1");
		ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
		ascChe.setAttribute("isAsc", Boolean.TRUE);
		ascChe.setAttribute("ascHoistDuration", 15L);
		ascChe.setAttribute("ascSpeed", 4.25);
		ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
		modelBuilder.addChe(ascChe);

		SimBin previousVesselLocation = null;
		// Bays link only to the single transfer zone and to their neighbours. No vesselBayBollard
		// is set here.
		for (int i = 1; i <= 10; i++)
		{
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			modelBuilder.addBlock(vesselLocation);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);

			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);

			if (previousVesselLocation != null)
			{
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
				modelBuilder.addPath(fromPrev);

				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
				modelBuilder.addPath(toPrev);
			}
			previousVesselLocation = vesselLocation;

			SimChe agvChe = new SimChe("AGV" + i);
			// AGV i starts on buffer row i, so rows 1 to 10 must exist in the parallel buffer
			// block.
			agvChe.setLocation(getBlockLocation(parallelBuffer, i, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", 4.2);
			agvChe.setAttribute("agvLiftDuration", 15L);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			// The second coordinate varies with i, so the ten units sit in distinct slots of the
			// one ASC block.
			SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, i, 1));
			modelBuilder.addUnit(loadUnit);

			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, n, i));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));
		}

		return modelBuilder.buildWorldModel();
	}

}
