package com.talbero.control.simulation.automation.model;
import java.util.Arrays;
import java.util.Date;

/**
 * Builds simulation world models from scratch. Each call makes a new builder and reads the current
 * time, so two calls never share objects or timestamps.
 */
public class AutomationModelFactory {

    /**
     * Enumerated types for auto-rmg machines.
     */
    private enum AutoRmgType {
        autoRmgTypeAsc,
        autoRmgTypeCarmg;
    }
    /**
     * Attribute keys and default values for an auto-rmg type.
     */
    private static class AutoRmgConstants {

        /**
         * Picks the attribute keys and defaults for one machine type; both branches share the same
         * default numbers and differ only in the type and hoist duration keys.
         */
        AutoRmgConstants(AutoRmgType inAutoRmgType) {
            // Any value other than autoRmgTypeAsc, null included, takes the CARMG keys, because
            // equals is called on the constant and never on the argument.
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                _rmgTypeString = "isAsc";
                _rmgHoistDurationString = "ascHoistDuration";
                _rmgSpeedString = "ascSpeed";
                _defaultRmgHoistDuration = 15L; // TODO This could be tuned to best achievable numbers
                _defaultRmgSpeed = 4.25D; // TODO This could be tuned to best achievable numbers

            } else {
                _rmgTypeString = "isCarmg";
                _rmgHoistDurationString = "carmgHoistDuration";
                _rmgSpeedString = "ascSpeed"; // CARMGs also use the ASC speed key
                _defaultRmgHoistDuration = 15L; // TODO This could be tuned to best achievable numbers
                _defaultRmgSpeed = 4.25D; // TODO This could be tuned to best achievable numbers
            }
        }
        /**
         * Attribute key marking the machine type.
         */
        public String _rmgTypeString = null;

        /**
         * Attribute key for the hoist duration.
         */
        public String _rmgHoistDurationString = null;
        /**
         * Attribute key for the speed.
         */
        public String _rmgSpeedString = null;
        /**
         * Default Hoist duration for lifts/lowers.
         */
        public long _defaultRmgHoistDuration = 0L;
        /**
         * Default machine speed.
         */
        public double _defaultRmgSpeed = 0.0D;
    }
    /**
     * Agents used by the ASH models.
     */
    public static final String[] ASH_AGENTS = new String[]{
        "QC",
        "ASC",
        "ASH",
        "OTR"};

    /*
     * Vessel load/discharge model with two QCs, served by ASCs and AGVs or by CARMGs and UTRs.
     */
    private static AutomationWorldModel buildVesselDCTwoQcNoPendingModel(AutoRmgType inAutoRmgType) {
        // One timestamp is read once and shared by the yard, the QC POWs and every estimated move
        // time, so they all use the same base.
        long now = now();

        AutomationModelBuilder builder = new AutomationModelBuilder(
                "VesselDCTwoQcNoPendingModel");

        AutoRmgConstants constants = new AutoRmgConstants(inAutoRmgType);

        // The agents removed and the configurations added must agree, so ASC goes with AGV and
        // CARMG goes with UTR.
        if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
            // We are simulating ASCs so we remove the CARMG/UTR agents and add the
            // ASC/AGV configurations.
            builder.removeCarmgUtrAgents();

            SimAscSchedulerConfiguration ascConfig = new SimAscSchedulerConfiguration("ASC_CFG");
            ascConfig.setSchedulerRunDisabled(Boolean.FALSE);
            ascConfig.setSchedulerRunLimit(2L);
            builder.addConfiguration(ascConfig);
            SimAgvSchedulerConfiguration agvConfig = new SimAgvSchedulerConfiguration("AGV_CFG");
            agvConfig.setSchedulerRunDisabled(Boolean.FALSE);
            builder.addConfiguration(agvConfig);

        } else {
            // We are simulating CARMGs so we remove the ASC/AGV agents and add the
            // CARMG configuration.
            builder.removeAscAgvAgents();

            SimCarmgSchedulerConfiguration carmgConfig = new SimCarmgSchedulerConfiguration("CARMG_CFG");
            carmgConfig.setSchedulerRunDisabled(Boolean.FALSE);
            carmgConfig.setSchedulerRunLimit(2L);
            builder.addConfiguration(carmgConfig);
        }

        // Quays
        SimPOW yard = new SimPOW("YARD");
        // The yard's last access time starts at the model's base time.
        yard.setAttribute("powLastAccessTime", new Date(now));
        builder.addPOW(yard);

        SimChe qc1 = getCraneChe("QC1");
        builder.addChe(qc1);
        SimPOW qc1POW = getCranePow(qc1, 50L, now);
        builder.addPOW(qc1POW);

        SimChe qc2 = getCraneChe("QC2");
        builder.addChe(qc2);
        SimPOW qc2POW = getCranePow(qc2, 50L, now);
        builder.addPOW(qc2POW);

        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(qc1POW);
        vessel.getAssignedPows().add(qc2POW);
        builder.addVessel(vessel);

        // WorkQueue load list
        SimWorkQueue loadWorkQueue = new SimWorkQueue("LOADS");
        loadWorkQueue.setPow(qc1POW);
        SimWorkQueue dischargeWorkQueue = new SimWorkQueue("DISCHARGES");
        dischargeWorkQueue.setPow(qc2POW);
        new SimWorkQueue("Transfer");


        SimPool clPool = null;
        // The pool name follows the transporter type, and the yard, both QC POWs and every
        // transporter made below share this single pool.
        if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
            clPool = new SimPool("AGV");
        } else {
            clPool = new SimPool("UTR"); // UTR
        }

        yard.setPool(clPool);
        qc1POW.setPool(clPool);
        qc2POW.setPool(clPool);
        builder.addPool(clPool);

        // Vessel locations and Blocks (ten of each)
        SimBin previousLoadTransferZone = null;
        SimBin previousLoadVesselLocation = null;
        SimBin previousDischargeTransferZone = null;
        SimBin previousDischargeVesselLocation = null;
        // count runs 1..10 and unitNumb runs 11..20 alongside it, so the discharge units
        // UNIT11..UNIT20 never share an id with the load units UNIT1..UNIT10.
        for (int count = 1, unitNumb = 11; count <= 10; count++, unitNumb++) {

            // Add a load location
            SimBin vesselLoadLocation = new SimBin("BAY.01." + count);
            vesselLoadLocation.setAttribute("isVessel", Boolean.TRUE);
            // Each vessel bay names itself as its own bollard.
            vesselLoadLocation.setAttribute("vesselBayBollard", vesselLoadLocation);
            builder.addBlock(vesselLoadLocation);

            // Add a discharge location
            SimBin vesselDischargeLocation = new SimBin("BAY.99." + count);
            vesselDischargeLocation.setAttribute("isVessel", Boolean.TRUE);
            vesselDischargeLocation.setAttribute("vesselBayBollard", vesselDischargeLocation);
            builder.addBlock(vesselDischargeLocation);

            // The block and machine ids keep the ASC prefix for both types, so the ids are the
            // same across the two variants.
            SimBin autoRmgBlock = getAutoRmgBlock("ASC" + count, inAutoRmgType);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + count, autoRmgBlock);
            builder.addBlock(autoRmgBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // Create the two (to and from) load paths
            SimPath pathLoadTZToVessel = new SimPath(transferZone,
                    vesselLoadLocation, 100L);
            builder.addPath(pathLoadTZToVessel);
            // Create the path from the load bay to the transfer zone.
            SimPath pathVesselToLoadTZ = new SimPath(vesselLoadLocation,
                    transferZone, 100L);
            builder.addPath(pathVesselToLoadTZ);

            // Create paths to the previously added transfer zone.
            if (previousLoadTransferZone != null) {
                SimPath pathLoadTZToPrevious = new SimPath(previousLoadTransferZone,
                        transferZone, 25L);
                builder.addPath(pathLoadTZToPrevious);
                SimPath pathPreviousToLoadTZ = new SimPath(transferZone,
                        previousLoadTransferZone, 25L);
                builder.addPath(pathPreviousToLoadTZ);
            }

            // Create the load bay path to the previously added load bay.
            if (previousLoadVesselLocation != null) {
                SimPath pathVesselToPrevious = new SimPath(previousLoadVesselLocation,
                        vesselLoadLocation, 25L);
                builder.addPath(pathVesselToPrevious);
                SimPath pathPreviousToVessel = new SimPath(vesselLoadLocation,
                        previousLoadVesselLocation, 25L);
                builder.addPath(pathPreviousToVessel);
            }
            // These must be reassigned only after the neighbour paths are made; moving them
            // earlier would link each transfer zone and bay to itself instead of to the one from
            // the last pass.
            previousLoadTransferZone = transferZone;
            previousLoadVesselLocation = vesselLoadLocation;


            // Create two (to and from) the discharge paths
            SimPath pathTZToVessel = new SimPath(transferZone,
                    vesselDischargeLocation, 100L);
            builder.addPath(pathTZToVessel);
            // Create the path from the discharge bay to the transfer zone.
            SimPath pathVesselToTZ = new SimPath(vesselDischargeLocation,
                    transferZone, 100L);
            builder.addPath(pathVesselToTZ);

            // Create paths to the previously added transfer zone.
            if (previousDischargeTransferZone != null) {
                SimPath pathCurrentToPrevious = new SimPath(previousDischargeTransferZone,
                        transferZone, 25L);
                builder.addPath(pathCurrentToPrevious);
                SimPath pathPreviousToCurrent = new SimPath(transferZone,
                        previousDischargeTransferZone, 25L);
                builder.addPath(pathPreviousToCurrent);
            }

            // Create the discharge bay path to the previously added discharge bay.
            if (previousDischargeVesselLocation != null) {
                SimPath pathCurrentToPrevious = new SimPath(previousDischargeVesselLocation,
                        vesselDischargeLocation, 25L);
                builder.addPath(pathCurrentToPrevious);
                SimPath pathPreviousToCurrent = new SimPath(vesselDischargeLocation,
                        previousDischargeVesselLocation, 25L);
                builder.addPath(pathPreviousToCurrent);
            }
            previousDischargeTransferZone = transferZone;
            previousDischargeVesselLocation = vesselDischargeLocation;

            // Add the auto-rmg
            SimChe autoRmgChe = new SimChe("ASC" + count);
            autoRmgChe.setLocation(getBlockLocation(autoRmgBlock, 1, 1, 1));
            autoRmgChe.setAttribute(constants._rmgTypeString, Boolean.TRUE);
            autoRmgChe.setAttribute(constants._rmgHoistDurationString, constants._defaultRmgHoistDuration);
            autoRmgChe.setAttribute(constants._rmgSpeedString, constants._defaultRmgSpeed);
            // Each auto-rmg is assigned both its own block and its transfer zone, so it can reach
            // the zone where the transporter waits.
            autoRmgChe.getAssignedLocations().addAll(Arrays.asList(new SimBin[]{autoRmgBlock, transferZone}));
            builder.addChe(autoRmgChe);

            // Add the associated transporter
            SimChe xChe = null;
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                xChe = new SimChe("AGV" + count);
                xChe.setAttribute("isAgv", Boolean.TRUE);
                xChe.setAttribute("agvSpeed", 4.2d);
                xChe.setAttribute("agvLiftDuration", 15L);
            } else {
                // UTRs are given no lift duration, unlike AGVs.
                xChe = new SimChe("UTR" + count); // UTR
                xChe.setAttribute("isUtr", Boolean.TRUE);
                xChe.setAttribute("agvSpeed", 4.2d); // UTRs use the AGV speed key
            }
            // The transporter starts in the transfer zone of its own auto-rmg.
            xChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            xChe.setPool(clPool);
            builder.addChe(xChe);

            // Units and Work Instructions
            // Load the Queue
            SimUnit unit = getUnit("UNIT" + count,
                    getBlockLocation(autoRmgBlock, 1, 1, 1));
            builder.addUnit(unit);
            SimWork wi = getLoadWork(loadWorkQueue, vesselLoadLocation,
                    unit, calculateEstimatedMoveTime(qc1POW, now, count));
            // The assignment is added to qc1 after qc1 was passed to addChe, so this relies on the
            // builder keeping that same object.
            SimAssignment assignment = new SimAssignment(qc1, Arrays.asList(new SimInstruction[]{wi}));
            // Each instruction gets its own assignment, and all loads go to qc1 and all discharges
            // to qc2, matching the POWs set on the two work queues.
            qc1.getPendingAssignments().add(assignment);

            // Discharge the unit
            SimUnit dischargeUnit = getUnit("UNIT" + unitNumb, vesselDischargeLocation);
            builder.addUnit(dischargeUnit);
            // The discharge target is slot (2,1,1) of the block, so it is not the slot (1,1,1)
            // where the load unit and the machine start.
            wi = getDischargeWork(dischargeWorkQueue, getBlockLocation(autoRmgBlock, 2, 1, 1),
                    dischargeUnit, calculateEstimatedMoveTime(qc2POW, now, count));
            assignment = new SimAssignment(qc2, Arrays.asList(new SimInstruction[]{wi}));
            qc2.getPendingAssignments().add(assignment);
        }

        // The model is built only once all ten sets of bays, blocks, machines, units and
        // assignments are in place.
        return builder.buildWorldModel();
    }
    /**
     * Vessel load/discharge model with two QCs that have grounded transfer zones,
     * served by ASCs and ASHs.
     *
     * @return newly created AutomationWorldModel
     */
    public static AutomationWorldModel buildVesselDCGroundedTwoQcNoPendingModel() {
        long now = now();

        // This model passes ASH_AGENTS to the builder up front instead of removing agents
        // afterwards as the other vessel model does.
        AutomationModelBuilder builder = new AutomationModelBuilder("VesselDCGroundedTwoQcNoPendingModel", ASH_AGENTS);
        // Configuration
        SimAscSchedulerConfiguration ascConfig = new SimAscSchedulerConfiguration("ASC_CFG");
        ascConfig.setSchedulerRunDisabled(Boolean.FALSE);
        ascConfig.setSchedulerRunLimit(2L);
        builder.addConfiguration(ascConfig);

        SimAshSchedulerConfiguration ashConfig = new SimAshSchedulerConfiguration("ASH_CFG");
        ashConfig.setSchedulerRunDisabled(Boolean.FALSE);
        builder.addConfiguration(ashConfig);

        // Quays
        SimPOW yard = new SimPOW("YARD");
        yard.setAttribute("powLastAccessTime", new Date(now));
        builder.addPOW(yard);

        SimChe qc1 = getCraneChe("QC1");
        builder.addChe(qc1);
        SimPOW qc1POW = getCranePow(qc1, 50L, now);
        builder.addPOW(qc1POW);
        // Each QC gets its own transfer zone, named from the QC id, which is flagged as a QC
        // transfer point, linked to its POW and also registered as a block.
        SimBin qc1TZ = getQcTz(qc1POW, "TZ" + qc1.getId(), true);
        qc1TZ.setAttribute("isQcTp", Boolean.TRUE);
        qc1POW.setPowTz(qc1TZ);
        builder.addBlock(qc1TZ);

        SimChe qc2 = getCraneChe("QC2");
        builder.addChe(qc2);
        SimPOW qc2POW = getCranePow(qc2, 50L, now);
        builder.addPOW(qc2POW);
        SimBin qc2TZ = getQcTz(qc2POW, "TZ" + qc2.getId(), true);
        qc2TZ.setAttribute("isQcTp", Boolean.TRUE);
        qc2POW.setPowTz(qc2TZ);
        builder.addBlock(qc2TZ);

        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(qc1POW);
        vessel.getAssignedPows().add(qc2POW);
        builder.addVessel(vessel);

        // WorkQueue load list
        SimWorkQueue loadWorkQueue = new SimWorkQueue("LOADS");
        loadWorkQueue.setPow(qc1POW);
        SimWorkQueue dischargeWorkQueue = new SimWorkQueue("DISCHARGES");
        dischargeWorkQueue.setPow(qc2POW);
        new SimWorkQueue("Transfer");

        SimPool ashPool = new SimPool("ASH");
        yard.setPool(ashPool);
        qc1POW.setPool(ashPool);
        qc2POW.setPool(ashPool);
        builder.addPool(ashPool);

        // Vessel locations and Blocks (ten of each)
        SimBin previousLoadTransferZone = null;
        SimBin previousLoadVesselLocation = null;
        SimBin previousDischargeTransferZone = null;
        SimBin previousDischargeVesselLocation = null;
        for (int count = 1, unitNumb = 11; count <= 10; count++, unitNumb++) {

            // Add a load location
            SimBin vesselLoadLocation = new SimBin("BAY.01." + count);
            vesselLoadLocation.setAttribute("isVessel", Boolean.TRUE);
            vesselLoadLocation.setAttribute("vesselBayBollard", vesselLoadLocation);
            builder.addBlock(vesselLoadLocation);

            // Add a discharge location
            SimBin vesselDischargeLocation = new SimBin("BAY.99." + count);
            vesselDischargeLocation.setAttribute("isVessel", Boolean.TRUE);
            vesselDischargeLocation.setAttribute("vesselBayBollard", vesselDischargeLocation);
            builder.addBlock(vesselDischargeLocation);

            SimBin ascBlock = getAscBlock("ASC" + count);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + count, ascBlock);
            // Only this model marks the yard transfer zones as grounded.
            transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
            builder.addBlock(ascBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // Create the two (to and from) load paths
            SimPath pathLoadTZToVessel = new SimPath(transferZone,
                    vesselLoadLocation, 100L);
            builder.addPath(pathLoadTZToVessel);
            // Create the path from the load bay to the transfer zone.
            SimPath pathVesselToLoadTZ = new SimPath(vesselLoadLocation,
                    transferZone, 100L);
            builder.addPath(pathVesselToLoadTZ);

            // Create paths to the previously added transfer zone.
            if (previousLoadTransferZone != null) {
                SimPath pathLoadTZToPrevious = new SimPath(previousLoadTransferZone,
                        transferZone, 25L);
                builder.addPath(pathLoadTZToPrevious);
                SimPath pathPreviousToLoadTZ = new SimPath(transferZone,
                        previousLoadTransferZone, 25L);
                builder.addPath(pathPreviousToLoadTZ);
            }

            // Create the load bay path to the previously added load bay.
            if (previousLoadVesselLocation != null) {
                SimPath pathVesselToPrevious = new SimPath(previousLoadVesselLocation,
                        vesselLoadLocation, 25L);
                builder.addPath(pathVesselToPrevious);
                SimPath pathPreviousToVessel = new SimPath(vesselLoadLocation,
                        previousLoadVesselLocation, 25L);
                builder.addPath(pathPreviousToVessel);
            }
            previousLoadTransferZone = transferZone;
            previousLoadVesselLocation = vesselLoadLocation;


            // Create two (to and from) the discharge paths
            SimPath pathTZToVessel = new SimPath(transferZone,
                    vesselDischargeLocation, 100L);
            builder.addPath(pathTZToVessel);
            // Create the path from the discharge bay to the transfer zone.
            SimPath pathVesselToTZ = new SimPath(vesselDischargeLocation,
                    transferZone, 100L);
            builder.addPath(pathVesselToTZ);

            // Create paths to the previously added transfer zone.
            if (previousDischargeTransferZone != null) {
                SimPath pathCurrentToPrevious = new SimPath(previousDischargeTransferZone,
                        transferZone, 25L);
                builder.addPath(pathCurrentToPrevious);
                SimPath pathPreviousToCurrent = new SimPath(transferZone,
                        previousDischargeTransferZone, 25L);
                builder.addPath(pathPreviousToCurrent);
            }

            // Create the discharge bay path to the previously added discharge bay.
            if (previousDischargeVesselLocation != null) {
                SimPath pathCurrentToPrevious = new SimPath(previousDischargeVesselLocation,
                        vesselDischargeLocation, 25L);
                builder.addPath(pathCurrentToPrevious);
                SimPath pathPreviousToCurrent = new SimPath(vesselDischargeLocation,
                        previousDischargeVesselLocation, 25L);
                builder.addPath(pathPreviousToCurrent);
            }
            previousDischargeTransferZone = transferZone;
            previousDischargeVesselLocation = vesselDischargeLocation;

            // Add an ASC
            SimChe autoRmgChe = new SimChe("ASC" + count);
            autoRmgChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            // These values repeat the ASC defaults in AutoRmgConstants (15 and 4.25) and have to
            // be kept in step with them by hand.
            autoRmgChe.setAttribute("isAsc", Boolean.TRUE);
            autoRmgChe.setAttribute("ascHoistDuration", 15L);
            autoRmgChe.setAttribute("ascSpeed", 4.25d);
            autoRmgChe.getAssignedLocations().addAll(Arrays.asList(new SimBin[]{ascBlock, transferZone}));
            builder.addChe(autoRmgChe);

            // Add the ASH
            SimChe ashChe = new SimChe("ASH" + count);
            ashChe.setAttribute("isAsh", Boolean.TRUE);
            // The ASH moves at 8.3, about twice the 4.2 given to AGVs in the other model.
            ashChe.setAttribute("ashSpeed", 8.3d);
            ashChe.setAttribute("ashLiftDuration", 20L);
            ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ashChe.setPool(ashPool);
            builder.addChe(ashChe);

            // Units and Work Instructions
            // Load the Queue
            SimUnit unit = getUnit("UNIT" + count,
                    getBlockLocation(ascBlock, 1, 1, 1));
            builder.addUnit(unit);
            SimWork wi = getLoadWork(loadWorkQueue, vesselLoadLocation,
                    unit, calculateEstimatedMoveTime(qc1POW, now, count));
            SimAssignment assignment = new SimAssignment(qc1, Arrays.asList(new SimInstruction[]{wi}));
            qc1.getPendingAssignments().add(assignment);

            // Discharge the unit
            SimUnit dischargeUnit = getUnit("UNIT" + unitNumb, vesselDischargeLocation);
            builder.addUnit(dischargeUnit);
            wi = getDischargeWork(dischargeWorkQueue, getBlockLocation(ascBlock, 2, 1, 1),
                    dischargeUnit, calculateEstimatedMoveTime(qc2POW, now, count));
            assignment = new SimAssignment(qc2, Arrays.asList(new SimInstruction[]{wi}));
            qc2.getPendingAssignments().add(assignment);
        }

        return builder.buildWorldModel();
    }

    /**
     * Builds the road truck receival model.
     * 
     * @return the model
     */
    public static AutomationWorldModel buildRoadTruckReceivalModel() {
        // Delegates to buildTruckModel with this model's name and the flags true and false.
        return buildTruckModel("RoadTruckReceivalModel", true, false);
    }

}
