package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AutomationModelFactory {

    /**
     * The private overload receives this value; it is the only difference between the two public
     * no-pending entry points.
     */
    private enum AutoRmgType {
        autoRmgTypeAsc,
        autoRmgTypeCarmg
    }

    public static final String[] ASH_AGENTS = {"QC", "ASC", "ASH", "OTR"};

    /*
     Build model functions
     */
    public static AutomationWorldModel buildVesselTwinDCOneQcModel() {
        // One timestamp is taken up front. The yard POW access time, the crane POW and every
        // estimated move time are all derived from this same instant.
        final long n = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDCOneQcModel");
        modelBuilder.removeCarmgUtrAgents();

        SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
        // Both schedulers are disabled, so the work comes only from the pending assignments built
        // below.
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
        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);
        // Unlike the load and discharge queues, the transfer queue is given no POW.
        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        // The yard POW, the crane POW and every AGV share this one pool.
        SimPool agvPool = new SimPool("AGV");
        yardPow.setPool(agvPool);
        pow.setPool(agvPool);
        modelBuilder.addPool(agvPool);

        // TZ1..TZ5 are linked only to their neighbours, both ways, at cost 25. The first block has
        // no predecessor and gets no such link.
        SimBin previousTransferZone = null;
        // This is not reset per block, so the 25L bay links chain BAY1 through BAY10 across block
        // boundaries. For example, BAY2 links to BAY3, which joins a TZ1 bay to a TZ2 bay.
        SimBin previousVesselLocation = null;

        for (int i = 1; i <= 5; i++) {

            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            modelBuilder
                    .addBlock(ascBlock)
                    .addBlock(transferZone);
            createTZSlot(transferZone);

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
            agvChe.setPool(agvPool);
            modelBuilder.addChe(agvChe);


            List<SimInstruction> dischargeWis = new ArrayList<>();
            List<SimInstruction> loadWis = new ArrayList<>();
            List<SimInstruction> loadTransderWis = new ArrayList<>();
            List<SimInstruction> dischTransderWis = new ArrayList<>();

            // j picks the bay within the block, and k runs alongside it from 11, so discharge unit
            // ids never overlap load unit ids. For i=3, j=1..2 gives BAY5, BAY6 and load units
            // UNIT5, UNIT6, while k=11..12 gives UNIT15, UNIT16. Over all five blocks, loads are
            // UNIT1..UNIT10 and discharges UNIT11..UNIT20.
            for (int j = 1, k = 11; j <= 2; j++, k++) {

                SimBin vesselLocation = new SimBin("BAY" + (2 * (i - 1) + j));
                vesselLocation.setAttribute("isVessel", Boolean.TRUE);
                modelBuilder.addBlock(vesselLocation);
                SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
                modelBuilder.addPath(toVesselPath);
                SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
                modelBuilder.addPath(fromVesselPath);

                if (previousVesselLocation != null) {
                    SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
                    modelBuilder.addPath(fromPrev);
                    SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
                    modelBuilder.addPath(toPrev);
                }
                previousVesselLocation = vesselLocation;

                // The load unit starts at the block position chosen by j, and the discharge
                // transfer for the same j targets that same position. For j=1 this is also where
                // the ASC is placed.
                SimUnit loadUnit = getUnit("UNIT" + (2 * (i - 1) + j), getBlockLocation(ascBlock, j, 1, 1));
                modelBuilder.addUnit(loadUnit);

                // Only the block index i is passed, not j. Both bays of a block, and all their
                // load, discharge and transfer moves, therefore share one estimated move time.
                Date emt = calculateEstimatedMoveTime(pow, n, i);

                SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
                SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);

                loadTransderWis.add(transferWi);
                loadWis.add(loadWi);

                SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + k), vesselLocation);
                modelBuilder.addUnit(dischargeUnit);
                SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
                SimWork transferWi2 = getTransferWork(transferQueue, getBlockLocation(ascBlock, j, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);
                dischTransderWis.add(transferWi2);
                dischargeWis.add(dischargeWi);
            }

            // The ASC gets one single-instruction assignment per transfer. All load transfers are
            // queued before the discharge transfers.
            for (SimInstruction transferWi : loadTransderWis) {
                ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
            }

            for (SimInstruction transferWi : dischTransderWis) {
                ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
            }

            // Mark Twins up
            loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
            loadWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
            loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
            loadWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());

            dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
            dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
            dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
            dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());

            // fill up load ass
            SimAssignment simAssignment = new SimAssignment(agvChe, loadWis);
            simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            agvChe.getPendingAssignments().add(simAssignment);
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));

            // fill up dischrge ass
            SimAssignment assignment = new SimAssignment(agvChe, dischargeWis);
            assignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            agvChe.getPendingAssignments().add(assignment);
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));

        }
        return modelBuilder.buildWorldModel();
    }

    public static AutomationWorldModel buildVesselTwinDCGroundedOneQcModel() {
        final long n = now();
        // The agent set is passed to the builder from ASH_AGENTS instead of removing agents
        // afterwards as the first model does.
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDCGroundedOneQcModel", ASH_AGENTS);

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

        // The crane's transfer zone is flagged as a QC transfer point and set on the POW before it
        // is added as a block.
        SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
        qcTz.setAttribute("isQcTp", Boolean.TRUE);
        pow.setPowTz(qcTz);
        modelBuilder.addBlock(qcTz);

        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(pow);
        modelBuilder.addVessel(vessel);

        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        SimPool ashPool = new SimPool("ASH");
        yardPow.setPool(ashPool);
        pow.setPool(ashPool);
        modelBuilder.addPool(ashPool);

        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;


        for (int i = 1; i <= 5; i++) {

            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            // Only this model marks its transfer zones as grounded.
            transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
            modelBuilder
                    .addBlock(ascBlock)
                    .addBlock(transferZone);
            createTZSlot(transferZone);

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

            SimChe ashChe = new SimChe("ASH" + i);
            ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ashChe.setAttribute("isAsh", Boolean.TRUE);
            ashChe.setAttribute("ashSpeed", 8.30d);
            ashChe.setAttribute("ashLiftDuration", 20L);
            ashChe.setPool(ashPool);
            modelBuilder.addChe(ashChe);


            List<SimInstruction> dischargeWis = new ArrayList<>();
            List<SimInstruction> loadWis = new ArrayList<>();
            List<SimInstruction> loadTransderWis = new ArrayList<>();
            List<SimInstruction> dischTransderWis = new ArrayList<>();

            for (int j = 1, k = 11; j <= 2; j++, k++) {

                SimBin vesselLocation = new SimBin("BAY" + (2 * (i - 1) + j));
                vesselLocation.setAttribute("isVessel", Boolean.TRUE);
                modelBuilder.addBlock(vesselLocation);

                // Each bay gets its own load and discharge queue, numbered like the bay
                // (LOADS1..LOADS10) and located at it. The first model uses one shared pair
                // instead.
                SimWorkQueue loadQueue = new SimWorkQueue("LOADS" + (2 * (i - 1) + j));
                loadQueue.setPow(pow);
                loadQueue.setLocation(vesselLocation);
                SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES" + (2 * (i - 1) + j));
                dischargeQueue.setPow(pow);
                dischargeQueue.setLocation(vesselLocation);

                SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
                modelBuilder.addPath(toVesselPath);
                SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
                modelBuilder.addPath(fromVesselPath);

                if (previousVesselLocation != null) {
                    SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
                    modelBuilder.addPath(fromPrev);
                    SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
                    modelBuilder.addPath(toPrev);
                }
                previousVesselLocation = vesselLocation;

                SimUnit loadUnit = getUnit("UNIT" + (2 * (i - 1) + j), getBlockLocation(ascBlock, j, 1, 1));
                modelBuilder.addUnit(loadUnit);

                Date emt = calculateEstimatedMoveTime(pow, n, i);

                SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
                SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);

                loadTransderWis.add(transferWi);
                loadWis.add(loadWi);

                SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + k), vesselLocation);
                modelBuilder.addUnit(dischargeUnit);
                SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
                SimWork transferWi2 = getTransferWork(transferQueue, getBlockLocation(ascBlock, j, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);
                dischTransderWis.add(transferWi2);
                dischargeWis.add(dischargeWi);
            }

            for (SimInstruction transferWi : loadTransderWis) {
                ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
            }

            for (SimInstruction transferWi : dischTransderWis) {
                ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
            }

            // Mark Twins up
            loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
            loadWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
            loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
            loadWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());

            dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
            dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
            dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
            dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());



            // fill up load ass
            SimAssignment simAssignment = new SimAssignment(ashChe, loadWis);
            simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            ashChe.getPendingAssignments().add(simAssignment);
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));

            // fill up dischrge ass
            SimAssignment assignment = new SimAssignment(ashChe, dischargeWis);
            assignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            ashChe.getPendingAssignments().add(assignment);
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
        }
        return modelBuilder.buildWorldModel();
    }

    /**
     * The default variant passes the ASC type; the Carmg entry point below differs only in the
     * type it passes.
     */
    public static AutomationWorldModel buildVesselDCOneQcNoPendingModel() {
        return buildVesselDCOneQcNoPendingModel(AutoRmgType.autoRmgTypeAsc);
    }

    public static AutomationWorldModel buildVesselDCOneQcCarmgNoPendingModel() {
        return buildVesselDCOneQcNoPendingModel(AutoRmgType.autoRmgTypeCarmg);
    }

}
