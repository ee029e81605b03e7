package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import java.util.Arrays;
import java.util.Date;

/**
 * Factory to create models used in the Automation Simulation
 */
public class AutomationModelFactory {

    /**
     * Chooses which machine family a model is built for: ASC with AGVs, or CARMG with UTRs. Every
     * branch in this factory tests only for autoRmgTypeAsc, so any other value gets the CARMG/UTR
     * setup.
     */
    private enum AutoRmgType {
        autoRmgTypeAsc,
        autoRmgTypeCarmg
    }

    /**
     * Attribute keys and default values written onto each RMG machine for the chosen type. Both
     * types use the same defaults, a hoist duration of 15 and a speed of 4.25, and only the
     * attribute keys differ.
     */
    private static class AutoRmgConstants {
        public String _rmgTypeString = null;
        public String _rmgHoistDurationString = null;
        public String _rmgSpeedString = null;
        public long _defaultRmgHoistDuration = 0L;
        public double _defaultRmgSpeed = 0;

        AutoRmgConstants(AutoRmgType inAutoRmgType) {
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                _rmgTypeString = "isAsc";
                _rmgHoistDurationString = "ascHoistDuration";
                _rmgSpeedString = "ascSpeed";
                _defaultRmgHoistDuration = 15L;
                _defaultRmgSpeed = 4.25d;
            } else {
                _rmgTypeString = "isCarmg";
                _rmgHoistDurationString = "carmgHoistDuration";
                _rmgSpeedString = "ascSpeed";
                _defaultRmgHoistDuration = 15L;
                _defaultRmgSpeed = 4.25d;
            }
        }
    }

    /**
     * Agent names handed to the builder for the grounded ASC/ASH model.
     */
    public static final String[] ASH_AGENTS = {"QC", "ASC", "ASH", "OTR"};

    /**
     * Builds a discharge and load vessel automation model for vessel, two QCs, with pending assignments
     */
    private static AutomationWorldModel buildVesselDCTwoQcModel(AutoRmgType inAutoRmgType) {

        // Captured once so that the POW access times and every estimated move time share the same
        // base time.
        long startTime = now();

        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCTwoQcModel");

        AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

        // Set up the schedulers
        if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
            // Only the agents and scheduler configurations of the chosen type are kept. Each
            // scheduler is added with its run disabled.
            modelBuilder.removeCarmgUtrAgents();
            SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
            ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
            modelBuilder.addConfiguration(ascSchedulerConfiguration);
            SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
            agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
            modelBuilder.addConfiguration(agvSchedulerConfiguration);
        } else {
            modelBuilder.removeAscAgvAgents();
            SimCarmgSchedulerConfiguration carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration("CARMG_CFG");
            carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
            modelBuilder.addConfiguration(carmgSchedulerConfiguration);
        }

        // YARD POW
        SimPOW yardPow = new SimPOW("YARD");
        yardPow.setAttribute("powLastAccessTime", new Date(startTime));
        modelBuilder.addPOW(yardPow);

        // QC1 and POW
        SimChe firstCraneChe = getCraneChe("QC1");
        modelBuilder.addChe(firstCraneChe);
        SimPOW firstCranePow = getCranePow(firstCraneChe, 50L, startTime);
        modelBuilder.addPOW(firstCranePow);

        // QC2 and POW
        SimChe secondCraneChe = getCraneChe("QC2");
        modelBuilder.addChe(secondCraneChe);
        SimPOW secondCranePow = getCranePow(secondCraneChe, 50L, startTime);
        modelBuilder.addPOW(secondCranePow);

        // A vessel
        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(firstCranePow);
        vessel.getAssignedPows().add(secondCranePow);
        modelBuilder.addVessel(vessel);

        // Work queues
        SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
        loadQueue.setPow(firstCranePow);
        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(secondCranePow);
        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        // ITV pool
        SimPool itvPool = null;
        if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
            itvPool = new SimPool("AGV");
        } else {
            itvPool = new SimPool("UTR");
        }
        // One pool is shared by the yard POW and both crane POWs, so any ITV can serve either
        // crane.
        yardPow.setPool(itvPool);
        firstCranePow.setPool(itvPool);
        secondCranePow.setPool(itvPool);
        modelBuilder.addPool(itvPool);

        // These hold the bins from the previous lane so each lane can be linked to its neighbour.
        // They are null on the first pass, so lane 1 gets no neighbour paths.
        SimBin previousLoadTZLocation = null;
        SimBin previousLoadLocation = null;
        SimBin previousDischargeTZLocation = null;
        SimBin previousDischargeLocation = null;
        // Runs ten lanes. i is 1..10 and j is 11..20, so load units are UNIT1..UNIT10 and
        // discharge units are UNIT11..UNIT20, and no two units share an id.
        for (int i = 1, j = 11; i <= 10; ++i, ++j) {

            // Vessel load and discharge slots
            SimBin vesselLoadLocation = new SimBin("BAY.01." + i);
            vesselLoadLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLoadLocation);
            SimBin vesselDischargeLocation = new SimBin("BAY.99." + i);
            vesselDischargeLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselDischargeLocation);

            // Blocks and RMG ids are named "ASC" + i for both types.
            SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, rmgBlock);
            modelBuilder.addBlock(rmgBlock).addBlock(transferZone);

            createTZSlot(transferZone);

            // Direct paths - to and from loads
            SimPath toLoadPath = new SimPath(transferZone, vesselLoadLocation, 100L);
            modelBuilder.addPath(toLoadPath);
            SimPath fromLoadPath = new SimPath(vesselLoadLocation, transferZone, 100L);
            modelBuilder.addPath(fromLoadPath);
            // Paths between successive load TZ locations
            if (previousLoadTZLocation != null) {
                SimPath fromPrev = new SimPath(previousLoadTZLocation, transferZone, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousLoadTZLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            // Paths between successive load locations
            if (previousLoadLocation != null) {
                SimPath fromPrev = new SimPath(previousLoadLocation, vesselLoadLocation, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(vesselLoadLocation, previousLoadLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            previousLoadTZLocation = transferZone;
            previousLoadLocation = vesselLoadLocation;

            // Direct paths - to and from discharges
            SimPath toDischargePath = new SimPath(transferZone, vesselDischargeLocation, 100L);
            modelBuilder.addPath(toDischargePath);
            SimPath fromDischargePath = new SimPath(vesselDischargeLocation, transferZone, 100L);
            modelBuilder.addPath(fromDischargePath);
            // Path from the load location to the discharge location
            SimPath loadToDischargePath = new SimPath(vesselLoadLocation, vesselDischargeLocation, 25L);
            modelBuilder.addPath(loadToDischargePath);
            // Paths between successive discharge TZ locations
            if (previousDischargeTZLocation != null) {
                SimPath fromPrev = new SimPath(previousDischargeTZLocation, transferZone, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousDischargeTZLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            // Paths between successive discharge locations
            if (previousDischargeLocation != null) {
                SimPath fromPrev = new SimPath(previousDischargeLocation, vesselDischargeLocation, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(vesselDischargeLocation, previousDischargeLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            previousDischargeTZLocation = transferZone;
            previousDischargeLocation = vesselDischargeLocation;

            // RMG and ITV
            SimChe rmgChe = new SimChe("ASC" + i);
            // The RMG and the lane's load unit both start at slot (1,1,1) of the block.
            rmgChe.setLocation(getBlockLocation(rmgBlock, 1, 1, 1));
            rmgChe.setAttribute(autoRmgConstants._rmgTypeString, Boolean.TRUE);
            rmgChe.setAttribute(autoRmgConstants._rmgHoistDurationString, autoRmgConstants._defaultRmgHoistDuration);
            rmgChe.setAttribute(autoRmgConstants._rmgSpeedString, autoRmgConstants._defaultRmgSpeed);
            // The RMG is assigned its own block and the lane's transfer zone, so it can work both
            // ends of a transfer.
            rmgChe.getAssignedLocations().addAll(Arrays.asList(rmgBlock, transferZone));
            modelBuilder.addChe(rmgChe);
            SimChe itvChe = null;
            // Both ITV kinds store their speed under "agvSpeed". Only the AGV gets a lift
            // duration.
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                itvChe = new SimChe("AGV" + i);
                itvChe.setAttribute("isAgv", Boolean.TRUE);
                itvChe.setAttribute("agvSpeed", 4.2d);
                itvChe.setAttribute("agvLiftDuration", 15L);
            } else {
                itvChe = new SimChe("UTR" + i);
                itvChe.setAttribute("isUtr", Boolean.TRUE);
                itvChe.setAttribute("agvSpeed", 4.2d);
            }
            // The ITV starts at the lane's transfer zone and joins the shared pool set on every
            // POW.
            itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            itvChe.setPool(itvPool);
            modelBuilder.addChe(itvChe);

            // Unit/WI/Assignment to load onto the vessel
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(rmgBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);
            // The same index i is used for the load and the discharge estimate. Lane i's load and
            // discharge therefore get estimates from the same position, each on its own crane's
            // POW.
            Date emt = calculateEstimatedMoveTime(firstCranePow, startTime, i);
            SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
            SimWork loadWi = getLoadWork(loadQueue, vesselLoadLocation, loadUnit, emt);
            // Each RMG gets its load transfer first and its discharge transfer (added at the end
            // of the loop) second. Its pending list therefore alternates load and discharge, lane
            // by lane.
            rmgChe.getPendingAssignments().add(new SimAssignment(rmgChe, Arrays.asList(new SimInstruction[]{transferWi})));
            // Only AGVs receive pending assignments. In CARMG mode the UTRs are created with none,
            // so the QCs and RMGs hold all the work.
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                SimAssignment simAssignment = new SimAssignment(itvChe, Arrays.asList(new SimInstruction[]{loadWi}));
                // The load and discharge assignments on the AGV both carry ITV_RECEIVE as their
                // move purpose.
                simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
                itvChe.getPendingAssignments().add(simAssignment);
            }
            // QC1 only loads and QC2 only discharges, which matches the POWs set on the LOADS and
            // DISCHARGES queues.
            firstCraneChe.getPendingAssignments().add(new SimAssignment(firstCraneChe, Arrays.asList(new SimInstruction[]{loadWi})));

            // Unit/WI/Assignment to discharge from the vessel
            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselDischargeLocation);
            modelBuilder.addUnit(dischargeUnit);
            emt = calculateEstimatedMoveTime(secondCranePow, startTime, i);
            // A discharged unit is dropped at the lane's transfer zone. The RMG then moves it to
            // slot (2,1,1), which keeps it apart from the load unit that starts at (1,1,1).
            SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
            SimWork transferWi2 = getTransferWork(transferQueue, getBlockLocation(rmgBlock, 2, 1, 1),
                    dischargeUnit, WiMoveKindEnum.VeslDisch, emt);
            secondCraneChe.getPendingAssignments().add(new SimAssignment(secondCraneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                SimAssignment simAssignment = new SimAssignment(itvChe, Arrays.asList(new SimInstruction[]{dischargeWi}));
                simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
                itvChe.getPendingAssignments().add(simAssignment);
            }
            rmgChe.getPendingAssignments().add(new SimAssignment(rmgChe, Arrays.asList(new SimInstruction[]{transferWi2})));
        }

        // The world model is built only after every block, path, machine, unit and assignment has
        // been added.
        return modelBuilder.buildWorldModel();
    }

    /**
     * Builds a discharge and load vessel automation model for vessel, two QCs with grounded transfer zones,
     * ASCs and ASHs, with pending assignments
     */
    public static AutomationWorldModel buildVesselDCGroundedTwoQcModel() {

        long startTime = now();

        // Unlike the other model, this builder is given ASH_AGENTS.
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCGroundedTwoQcModel", ASH_AGENTS);

        // Set up the schedulers
        SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
        ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
        modelBuilder.addConfiguration(ascSchedulerConfiguration);
        SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
        ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
        modelBuilder.addConfiguration(ashSchedulerConfiguration);

        // YARD POW
        SimPOW yardPow = new SimPOW("YARD");
        yardPow.setAttribute("powLastAccessTime", new Date(startTime));
        modelBuilder.addPOW(yardPow);

        // QC1 and POW
        SimChe firstCraneChe = getCraneChe("QC1");
        modelBuilder.addChe(firstCraneChe);
        SimPOW firstCranePow = getCranePow(firstCraneChe, 50L, startTime);
        modelBuilder.addPOW(firstCranePow);
        // Each QC gets its own transfer bin, marked as a QC transfer point. It is set as the POW's
        // transfer zone before being added as a block.
        SimBin firstQcTz = getQcTz(firstCranePow, "TZ" + firstCraneChe.getId(), true);
        firstQcTz.setAttribute("isQcTp", Boolean.TRUE);
        firstCranePow.setPowTz(firstQcTz);
        modelBuilder.addBlock(firstQcTz);

        // QC2 and POW
        SimChe secondCraneChe = getCraneChe("QC2");
        modelBuilder.addChe(secondCraneChe);
        SimPOW secondCranePow = getCranePow(secondCraneChe, 50L, startTime);
        modelBuilder.addPOW(secondCranePow);
        SimBin secondQcTz = getQcTz(secondCranePow, "TZ" + secondCraneChe.getId(), true);
        secondQcTz.setAttribute("isQcTp", Boolean.TRUE);
        secondCranePow.setPowTz(secondQcTz);
        modelBuilder.addBlock(secondQcTz);

        // A vessel
        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(firstCranePow);
        vessel.getAssignedPows().add(secondCranePow);
        modelBuilder.addVessel(vessel);

        // Work queues
        SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
        loadQueue.setPow(firstCranePow);
        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(secondCranePow);
        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        // ASH pool
        SimPool ashPool = new SimPool("ASH");
        yardPow.setPool(ashPool);
        firstCranePow.setPool(ashPool);
        secondCranePow.setPool(ashPool);
        modelBuilder.addPool(ashPool);

        SimBin previousLoadTZLocation = null;
        SimBin previousLoadLocation = null;
        SimBin previousDischargeTZLocation = null;
        SimBin previousDischargeLocation = null;
        for (int i = 1, j = 11; i <= 10; ++i, ++j) {

            // Vessel load and discharge slots
            SimBin vesselLoadLocation = new SimBin("BAY.01." + i);
            vesselLoadLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLoadLocation);
            SimBin vesselDischargeLocation = new SimBin("BAY.99." + i);
            vesselDischargeLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselDischargeLocation);

            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            // Transfer zones in this model are grounded, so an ASH sets a container down there
            // instead of handing it over directly.
            transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
            transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
            modelBuilder.addBlock(ascBlock).addBlock(transferZone);

            createTZSlot(transferZone);

            // Direct paths - to and from loads
            SimPath toLoadPath = new SimPath(transferZone, vesselLoadLocation, 100L);
            modelBuilder.addPath(toLoadPath);
            SimPath fromLoadPath = new SimPath(vesselLoadLocation, transferZone, 100L);
            modelBuilder.addPath(fromLoadPath);
            // Paths between successive load TZ locations
            if (previousLoadTZLocation != null) {
                SimPath fromPrev = new SimPath(previousLoadTZLocation, transferZone, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousLoadTZLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            // Paths between successive load locations
            if (previousLoadLocation != null) {
                SimPath fromPrev = new SimPath(previousLoadLocation, vesselLoadLocation, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(vesselLoadLocation, previousLoadLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            previousLoadTZLocation = transferZone;
            previousLoadLocation = vesselLoadLocation;

            // Direct paths - to and from discharges
            SimPath toDischargePath = new SimPath(transferZone, vesselDischargeLocation, 100L);
            modelBuilder.addPath(toDischargePath);
            SimPath fromDischargePath = new SimPath(vesselDischargeLocation, transferZone, 100L);
            modelBuilder.addPath(fromDischargePath);
            // Path from the QC1 transfer zone to the discharge location
            SimPath loadToDischargePath = new SimPath(firstQcTz, vesselDischargeLocation, 25L);
            modelBuilder.addPath(loadToDischargePath);
            // Paths between successive discharge TZ locations
            if (previousDischargeTZLocation != null) {
                SimPath fromPrev = new SimPath(previousDischargeTZLocation, transferZone, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousDischargeTZLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            // Paths between successive discharge locations
            if (previousDischargeLocation != null) {
                SimPath fromPrev = new SimPath(previousDischargeLocation, vesselDischargeLocation, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(vesselDischargeLocation, previousDischargeLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            previousDischargeTZLocation = transferZone;
            previousDischargeLocation = vesselDischargeLocation;

            // ASC and ASH
            SimChe ascChe = new SimChe("ASC" + i);
            ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            ascChe.setAttribute("isAsc", Boolean.TRUE);
            ascChe.setAttribute("ascHoistDuration", 15L);
            ascChe.setAttribute("ascSpeed", 4.25d);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);
            // ASHs run at 8.3 with a lift duration of 20, compared with 4.25 and 15 for the ASCs.
            // Each ASH starts at its lane's transfer zone.
            SimChe ashChe = new SimChe("ASH" + i);
            ashChe.setAttribute("isAsh", Boolean.TRUE);
            ashChe.setAttribute("ashSpeed", 8.3d);
            ashChe.setAttribute("ashLiftDuration", 20L);
            ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ashChe.setPool(ashPool);
            modelBuilder.addChe(ashChe);

            // Unit/WI/Assignment to load onto the vessel
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);
            Date emt = calculateEstimatedMoveTime(firstCranePow, startTime, i);
            SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
            SimWork loadWi = getLoadWork(loadQueue, vesselLoadLocation, loadUnit, emt);
            // The ASC gets the load transfer first and the discharge transfer (added below)
            // second, as in the RMG model.
            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(new SimInstruction[]{transferWi})));
            // Unlike the CARMG case, every ASH gets both the load and the discharge work of its
            // lane, each with ITV_RECEIVE as its purpose.
            SimAssignment simAssignment = new SimAssignment(ashChe, Arrays.asList(new SimInstruction[]{loadWi}));
            simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            ashChe.getPendingAssignments().add(simAssignment);
            firstCraneChe.getPendingAssignments().add(new SimAssignment(firstCraneChe, Arrays.asList(new SimInstruction[]{loadWi})));

            // Unit/WI/Assignment to discharge from the vessel
            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselDischargeLocation);
            modelBuilder.addUnit(dischargeUnit);
            emt = calculateEstimatedMoveTime(secondCranePow, startTime, i);
            SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
            SimWork transferWi2 = getTransferWork(transferQueue, getBlockLocation(ascBlock, 2, 1, 1),
                    dischargeUnit, WiMoveKindEnum.VeslDisch, emt);
            secondCraneChe.getPendingAssignments().add(new SimAssignment(secondCraneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));
            // The simAssignment variable is reused here for the ASH's discharge assignment.
            simAssignment = new SimAssignment(ashChe, Arrays.asList(new SimInstruction[]{dischargeWi}));
            simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            ashChe.getPendingAssignments().add(simAssignment);
            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(new SimInstruction[]{transferWi2})));
        }

        return modelBuilder.buildWorldModel();
    }

    /**
     * Public entry point for the ASC/AGV variant without pending work.
     */
    public static AutomationWorldModel buildVesselDCTwoQcNoPendingModel() {
        return buildVesselDCTwoQcNoPendingModel(AutoRmgType.autoRmgTypeAsc);
    }

    /**
     * Public entry point for the CARMG/UTR variant without pending work.
     */
    public static AutomationWorldModel buildVesselDCTwoQcCarmgNoPendingModel() {
        return buildVesselDCTwoQcNoPendingModel(AutoRmgType.autoRmgTypeCarmg);
    }
}
