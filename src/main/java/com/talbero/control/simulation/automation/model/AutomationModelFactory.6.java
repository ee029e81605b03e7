package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import java.util.Arrays;
import java.util.Date;

public class AutomationModelFactory {

    private enum AutoRmgType {
        autoRmgTypeAsc,
        autoRmgTypeCarmg
    }

    // Attribute names and default values used for the automated RMG of the given type
    private static class AutoRmgConstants {

        /**
         * Any type other than autoRmgTypeAsc, including null, takes the CARMG branch, because
         * equals on the ASC constant is false for every other argument.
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


        /**
         * These initial values are always overwritten by the constructor, which runs after the
         * field initializers.
         */
        public String _rmgTypeString = null;
        public String _rmgHoistDurationString = null;
        public String _rmgSpeedString = null;
        public long _defaultRmgHoistDuration = 0L;
        public double _defaultRmgSpeed = 0.0d;

    }

    /**
     * Agent names handed to the builder by buildVesselDischargeGroundedOneQcModel.
     */
    public static final String[] ASH_AGENTS = {
            "QC",
            "ASC",
            "ASH",
            "OTR"
    };

    /**
     * Builds a one-QC discharge layout of three bays. Each bay has its own yard block, transfer
     * zone, yard crane, carrier and three units. The type picks AGV or UTR carriers, the agent
     * set, the scheduler configuration and the attribute names from AutoRmgConstants. Any type
     * other than ASC, including null, yields the CARMG/UTR layout.
     */
    private static AutomationWorldModel buildVesselDischargeOneQcModel(AutoRmgType inAutoRmgType) {
        long n = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDischargeOneQcModel");

        AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);
        // Scheduler configurations are added with runs disabled. The work for each CHE is loaded
        // directly as pending assignments in the loop below.
        if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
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

        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);

        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        SimPool itvPool = null;
        if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
            itvPool = new SimPool("AGV");
        } else {
            itvPool = new SimPool("UTR");
        }

        // The yard POW and the crane POW share one carrier pool, the same pool every carrier CHE
        // joins in the loop.
        yardPow.setPool(itvPool);
        pow.setPool(itvPool);

        modelBuilder.addPool(itvPool);

        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;
        // Each link is built in both directions. A bay to its transfer zone costs 100, and
        // neighbouring zones or neighbouring bays cost 25. Only adjacent indices are linked, so
        // TZ1 to TZ3 takes two steps of 25. The first pass has no previous block and adds no
        // neighbour link.
        for (int i = 1; i <= 3; i++) {
            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);

            // Block and yard crane are named "ASC" + i for the CARMG type too.
            SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, rmgBlock);
            modelBuilder.addBlock(rmgBlock).addBlock(transferZone);

            createTZSlot(transferZone);

            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelBuilder.addPath(toVesselPath);
            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelBuilder.addPath(fromVesselPath);

            if (previousTransferZone != null) {
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
                modelBuilder.addPath(fromPrev);

                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
                modelBuilder.addPath(toPrev);
            }

            if (previousVesselLocation != null) {
                SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
                modelBuilder.addPath(fromPrev);

                SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
                modelBuilder.addPath(toPrev);
            }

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
            } else {
                itvChe = new SimChe("UTR" + i);
                itvChe.setAttribute("isUtr", Boolean.TRUE);
                itvChe.setAttribute("agvSpeed", 4.2);
            }

            itvChe.setPool(itvPool);
            itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));

            modelBuilder.addChe(itvChe);

            for (int j = 1; j <= 3; j++) {
                // Unit ids join the two indices, so i = 2, j = 3 gives "UNIT23". They stay unique
                // only while both loops stay below 10: i = 1, j = 11 and i = 11, j = 1 would both
                // give "UNIT111".
                SimUnit dischargeUnit = getUnit("UNIT" + i + j, vesselLocation);
                modelBuilder.addUnit(dischargeUnit);

                // The move-time index is j, so every bay passes the same values 1 to 3 here.
                Date emt = calculateEstimatedMoveTime(pow, n, j);
                SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
                // Unit j of a bay goes to first position j of its block, while the yard crane
                // starts at (1, 1, 1).
                SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(rmgBlock, j, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);

                // The single QC collects every discharge in loop order, bay by bay, one
                // instruction per assignment.
                craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));

                // Only AGVs get the discharge as an ITV_RECEIVE assignment. UTRs in the CARMG
                // layout get none.
                if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                    SimAssignment simAssignment = new SimAssignment(itvChe, Arrays.asList(new SimInstruction[]{dischargeWi}));
                    simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
                    itvChe.getPendingAssignments().add(simAssignment);
                }

                rmgChe.getPendingAssignments().add(new SimAssignment(rmgChe, Arrays.asList(new SimInstruction[]{transferWi})));
            }
        }

        return modelBuilder.buildWorldModel();
    }

    /**
     * Simulate a layout of 10 transfer zones with racks
     * with 1 unit to discharge in each bay
     * 1 QC
     * 10 ASC and AGV.
     *
     * All units are to be discharged by the single qc.
     */
    public static AutomationWorldModel buildVesselDischargeRackOneQcModel() {
        long n = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDischargeRackOneQcModel");

        modelBuilder.removeCarmgUtrAgents();

        SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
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

        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);

        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        SimPool agvPool = new SimPool("AGV");
        yardPow.setPool(agvPool);
        pow.setPool(agvPool);

        modelBuilder.addPool(agvPool);

        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;
        // j runs alongside i as i + 10, giving units UNIT11 to UNIT20 for the ten bays.
        int j = 11;
        for (int i = 1; i <= 10; i++) {

            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);

            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            // Each transfer zone is marked as having a rack. This is the difference from the
            // grounded model, whose zones carry locIsGrounded instead.
            transferZone.setAttribute("locHasRack", Boolean.TRUE);
            modelBuilder.addBlock(ascBlock).addBlock(transferZone);

            createTZSlot(transferZone);

            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelBuilder.addPath(toVesselPath);
            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelBuilder.addPath(fromVesselPath);

            if (previousTransferZone != null) {
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
                modelBuilder.addPath(fromPrev);

                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
                modelBuilder.addPath(toPrev);
            }

            if (previousVesselLocation != null) {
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

            SimChe agvChe = new SimChe("AGV" + i);
            agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            agvChe.setAttribute("isAgv", Boolean.TRUE);
            agvChe.setAttribute("agvSpeed", 4.2);
            agvChe.setAttribute("agvLiftDuration", 15L);
            agvChe.setPool(agvPool);

            modelBuilder.addChe(agvChe);

            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelBuilder.addUnit(dischargeUnit);

            // The move-time index is the bay number, so the ten discharges get indices 1 to 10.
            Date emt = calculateEstimatedMoveTime(pow, n, i);
            SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
            // With one unit per bay, every transfer targets position (2, 1, 1), next to the ASC
            // start at (1, 1, 1).
            SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);

            // The single QC collects all ten discharges in bay order.
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));

            SimAssignment agvAssignment = new SimAssignment(agvChe, Arrays.asList(new SimInstruction[]{dischargeWi}));
            agvAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            agvChe.getPendingAssignments().add(agvAssignment);

            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(new SimInstruction[]{transferWi})));

            j++;
        }

        return modelBuilder.buildWorldModel();
    }

    /**
     * Ten-bay, one-QC discharge layout like the rack model. Here the transfer zones are grounded,
     * the carriers are ASHs, and the crane's POW has its own QC transfer zone.
     */
    public static AutomationWorldModel buildVesselDischargeGroundedOneQcModel() {
        long n = now();
        // The builder gets ASH_AGENTS here instead of having agent sets removed as in the other
        // two models.
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDischargeGroundedOneQcModel", ASH_AGENTS);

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

        // The QC's own transfer zone is named "TZ" plus the crane id. It is flagged isQcTp and set
        // as the POW's TZ.
        SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
        qcTz.setAttribute("isQcTp", Boolean.TRUE);
        pow.setPowTz(qcTz);
        modelBuilder.addBlock(qcTz);

        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(pow);
        modelBuilder.addVessel(vessel);

        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);

        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        SimPool ashPool = new SimPool("ASH");

        yardPow.setPool(ashPool);
        pow.setPool(ashPool);

        modelBuilder.addPool(ashPool);

        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;

        // As in the rack model, j tracks i + 10 for unit ids UNIT11 to UNIT20.
        int j = 11;
        for (int i = 1; i <= 10; i++) {

            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);

            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            // Grounded rather than racked zones set this model apart from the rack model.
            transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
            modelBuilder.addBlock(ascBlock).addBlock(transferZone);

            createTZSlot(transferZone);

            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelBuilder.addPath(toVesselPath);
            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelBuilder.addPath(fromVesselPath);

            if (previousTransferZone != null) {
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
                modelBuilder.addPath(fromPrev);

                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
                modelBuilder.addPath(toPrev);
            }

            if (previousVesselLocation != null) {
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

            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelBuilder.addUnit(dischargeUnit);

            Date emt = calculateEstimatedMoveTime(pow, n, i);
            SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
            SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);

            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));

            // ASH carriers take each discharge as an ITV_RECEIVE assignment, as AGVs do in the ASC
            // layouts.
            SimAssignment ashAssignment = new SimAssignment(ashChe, Arrays.asList(new SimInstruction[]{dischargeWi}));
            ashAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            ashChe.getPendingAssignments().add(ashAssignment);

            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(new SimInstruction[]{transferWi})));

            j++;
        }

        return modelBuilder.buildWorldModel();
    }

}
