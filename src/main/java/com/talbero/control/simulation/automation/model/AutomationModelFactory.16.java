package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.AutomationExcelModelImporter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AutomationModelFactory {

    /**
     * Builds two ASC blocks, each with a landside transfer zone linked both ways to one gate zone
     * "TQ", and gives them truck work. The flags choose whether receivals, deliveries or both are
     * generated. Both schedulers get runs disabled, and all work goes to the machines directly as
     * pending assignments.
     */
    public static AutomationWorldModel buildTruckModel(String inModelName, boolean inBuildReceival,
                                                       boolean inBuildDelivery)
    {
        AutomationModelBuilder modelbuilder = new AutomationModelBuilder(inModelName);

        modelbuilder.removeCarmgUtrAgents();

        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();

        SimAscSchedulerConfiguration asc_sch = new SimAscSchedulerConfiguration("ASC_CFG");
        asc_sch.setSchedulerRunDisabled(true);
        modelbuilder.addConfiguration(asc_sch);

        SimAgvSchedulerConfiguration agv_sch = new SimAgvSchedulerConfiguration("AGV_CFG");
        agv_sch.setSchedulerRunDisabled(true);
        modelbuilder.addConfiguration(agv_sch);

        SimPool truckPool = new SimPool("TRUCK");
        truckPool.setAttribute("poolIsRoad", true);
        modelbuilder.addPool(truckPool);

        SimBin gateZone = new SimBin("TQ");
        modelbuilder.addBlock(gateZone);
        gateZone.setAttribute("isGate", true);

        SimBin previousTransferZone = null;

        for(int i = 1; i <= 2; i++){
            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getLSTransferZoneBlock("TZ" + i, ascBlock);
            modelbuilder.addBlock(ascBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // Gate paths cost 100 + i * 20 each way: 120 for TZ1 and 140 for TZ2. Adjacent
            // transfer zones are joined by a cost of 20.
            SimPath toGatePath = new SimPath(transferZone, gateZone, 100L + (i * 20L));
            modelbuilder.addPath(toGatePath);

            SimPath fromGatePath = new SimPath(gateZone, transferZone, 100L + (i * 20L));
            modelbuilder.addPath(fromGatePath);

            if (previousTransferZone != null) {
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 20L);
                modelbuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 20L);
                modelbuilder.addPath(toPrev);
            }

            previousTransferZone = transferZone;

            SimChe ascChe = new SimChe("ASC" + i);
            ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            ascChe.setAttribute("isAsc", true);
            ascChe.setAttribute("ascHoistDuration", 15L);
            ascChe.setAttribute("ascSpeed", 4.25);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelbuilder.addChe(ascChe);

            SimPOW roadPow = new SimPOW(transferZone.getId());
            roadPow.setAttribute("powIsRoad", true);
            roadPow.setPool(truckPool);
            modelbuilder.addPOW(roadPow);

            SimWorkQueue transferQueue = new SimWorkQueue(ascBlock.getId() + "_" + roadPow.getId());
            transferQueue.setLocation(transferZone);
            transferQueue.setPow(roadPow);

            SimWorkQueue roadQueue = new SimWorkQueue(roadPow.getId() + "_ROAD" + i);
            roadQueue.setLocation(transferZone);
            roadQueue.setPow(roadPow);

            // Resets the shared calendar so each ASC's work timeline starts from the same instant.
            // Within one pass, delivery times continue from where the receival loop left the
            // calendar, because nothing resets it in between.
            calendar.setTime(now);

            if(inBuildReceival)
                getTruckReceival(calendar, modelbuilder, truckPool, gateZone, i, ascBlock, transferZone, ascChe, transferQueue, roadQueue);

            if(inBuildDelivery)
                getTruckDelivery(calendar, modelbuilder, truckPool, gateZone, i * 10, ascBlock, transferZone, ascChe, transferQueue, roadQueue);
        }

        return modelbuilder.buildWorldModel();
    }

    /**
     * Adds ten road trucks, ten units at the gate and ten ASC slots for one ASC. Each unit gets a
     * truck move to the transfer zone and an ASC move into the block, sharing one estimated move
     * time. The calendar is advanced in place, so the caller sees the time of the last unit.
     */
    private static void getTruckReceival(Calendar inCal, AutomationModelBuilder inModelBuilder, SimPool inTruckPool, SimBin inGateZone,
                                     int inI, SimBin inAscBlock, SimBin inTransferZone, SimChe inAscChe, SimWorkQueue inTransferQueue,
                                     SimWorkQueue inRoadQueue) {
        // Captured before the loop advances the calendar, so truck start times are seconds since
        // the reset instant.
        Date start = inCal.getTime();
        for (int j = 0; j <= 9; j++) {
            SimChe truck = new SimChe("OTR" + inI + j);
            truck.setLocation(getBlockLocation(inGateZone, 1, inI * 10 + j, 1));
            truck.setAttribute("isOtr", true);
            truck.setAttribute("trcukSpeed", 4.2);
            truck.setPool(inTruckPool);
            inModelBuilder.addChe(truck);

            SimBin ascBin = getBlockLocation(inAscBlock, inI * 10 + j, 1, 1);
            inModelBuilder.addBlock(ascBin);

            SimUnit receivalUnit = getUnit("UNIT" + inI + j, inGateZone, TransferLocationEnum.ROWLOW);
            inModelBuilder.addUnit(receivalUnit);

            // The offset is added cumulatively. For inI = 1 the steps are 10 * j seconds, giving
            // times 0, 10, 30, 60... For inI = 2 each step is 250 + 10 * j seconds, so the first
            // unit falls at 250 s.
            inCal.add(Calendar.SECOND, ((inI * 25 - 25) + j) * 10);
            Date emt = inCal.getTime();

            SimWork receivalWi = getReceivalWork(inRoadQueue, inTransferZone, receivalUnit, emt);

            SimWork transferWi = getTransferWork(inTransferQueue, ascBin, receivalUnit, WiMoveKindEnum.Receival, emt);

            SimAssignment truckAssignment = new SimAssignment(truck, Arrays.<SimInstruction>asList(receivalWi));
            truckAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_DELIVER);
            truckAssignment.setStartTime((emt.getTime() - start.getTime()) / 1000L);
            truck.getPendingAssignments().add(truckAssignment);

            SimAssignment ascAssignment = new SimAssignment(inAscChe, Arrays.<SimInstruction>asList(transferWi));
            inAscChe.getPendingAssignments().add(ascAssignment);
        }
    }

    public static AutomationWorldModel buildRoadTruckDeliveryModel() {
        return buildTruckModel("RoadTruckDeliveryModel", false, true);
    }

    public static AutomationWorldModel buildRoadTruckBothWayModel() {
        return buildTruckModel("RoadTruckBothWayModel", true, true);
    }

    /**
     * Mirror of the receival builder for one ASC. Ten units start in the ASC block at rows inI *
     * 10 + j. Each gets an ASC move to the transfer zone and a truck move to the gate, sharing one
     * estimated move time.
     */
    private static void getTruckDelivery(Calendar inN, AutomationModelBuilder inModelBuilder, SimPool inTruckPool, SimBin inGateZone,
                                     int inI, SimBin inAscBlock, SimBin inTransferZone, SimChe inAscChe, SimWorkQueue inTransferQueue,
                                     SimWorkQueue inRoadQueue) {
        for (int j = 0; j <= 9; j++) {
            SimChe truck = new SimChe("OTR" + inI + j);
            truck.setLocation(getBlockLocation(inGateZone, 1, inI * 10 + j, 1));
            truck.setAttribute("isOtr", true);
            truck.setAttribute("trcukSpeed", 4.2);
            truck.setPool(inTruckPool);
            inModelBuilder.addChe(truck);

            SimUnit deliveryUnit = getUnit("UNIT" + inI + j, getBlockLocation(inAscBlock, inI * 10 + j, 1, 1), TransferLocationEnum.ROWLOW);
            inModelBuilder.addUnit(deliveryUnit);

            // Each step adds (inI - 1) * 25 + j seconds on top of the calendar's current value.
            // With inI = 10 that is 225, 226, ... 234 seconds per unit.
            inN.add(Calendar.SECOND, (inI - 1) * 25 + j);
            Date emt = inN.getTime();

            SimWork transferWi = getTransferWork(inTransferQueue, inTransferZone, deliveryUnit, WiMoveKindEnum.Delivery, emt);

            SimWork deliveryWi = getDeliveryWork(inRoadQueue, inGateZone, deliveryUnit, emt);

            SimAssignment truckAssignment = new SimAssignment(truck, Arrays.<SimInstruction>asList(deliveryWi));
            truckAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            // Start times are fixed rather than taken from the calendar: inI * 50 + j. That gives
            // 500..509 for inI = 10 and 1000..1009 for inI = 20.
            truckAssignment.setStartTime((inI * 50L) + j);
            truck.getPendingAssignments().add(truckAssignment);

            SimAssignment ascAssignment = new SimAssignment(inAscChe, Arrays.<SimInstruction>asList(transferWi));
            inAscChe.getPendingAssignments().add(ascAssignment);
        }
    }

    /**
     * Builds five vessel bays, five ASC blocks with waterside transfer zones, one AGV per zone and
     * one quay crane. Each bay holds one discharge unit that moves vessel, then transfer zone,
     * then block.
     */
    public static AutomationWorldModel buildIntraBlockDeckerModel() {
        long n = now();

        AutomationModelBuilder modelbuilder = new AutomationModelBuilder("IntraBlockDeckerModel");

        modelbuilder.removeCarmgUtrAgents();

        SimAscSchedulerConfiguration asc_sch = new SimAscSchedulerConfiguration("ASC_CFG");
        asc_sch.setSchedulerRunDisabled(true);
        modelbuilder.addConfiguration(asc_sch);

        SimAgvSchedulerConfiguration agv_sch = new SimAgvSchedulerConfiguration("AGV_CFG");
        agv_sch.setSchedulerRunDisabled(true);
        modelbuilder.addConfiguration(agv_sch);

        SimPOW yardPow = new SimPOW("YARD");
        yardPow.setAttribute("powLastAccessTime", new Date(n));
        modelbuilder.addPOW(yardPow);

        SimChe craneChe = getCraneChe("QC1");
        modelbuilder.addChe(craneChe);

        SimPOW pow = getCranePow(craneChe, 50L, n);
        modelbuilder.addPOW(pow);

        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(pow);
        modelbuilder.addVessel(vessel);

        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);

        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        SimPool agvPool = new SimPool("AGV");
        yardPow.setPool(agvPool);
        pow.setPool(agvPool);
        modelbuilder.addPool(agvPool);

        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;
        // j runs alongside i from 11, so the units are UNIT11..UNIT15.
        for(int i=1, j=11; i <=5; i++, j++){
            SimBin vesselLocation = new SimBin("BAY"+ i);
            vesselLocation.setAttribute("isVessel", true);
            modelbuilder.addBlock(vesselLocation);

            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            modelbuilder.addBlock(ascBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelbuilder.addPath(toVesselPath);

            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelbuilder.addPath(fromVesselPath);

            if (previousTransferZone != null) {
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
                modelbuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
                modelbuilder.addPath(toPrev);
            }

            if (previousVesselLocation != null) {
                SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
                modelbuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
                modelbuilder.addPath(toPrev);
            }

            previousTransferZone = transferZone;
            previousVesselLocation = vesselLocation;

            SimChe ascChe = new SimChe("ASC" + i);
            ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            ascChe.setAttribute("isAsc", true);
            ascChe.setAttribute("ascHoistDuration", 15L);
            ascChe.setAttribute("ascSpeed", 4.25);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelbuilder.addChe(ascChe);

            SimChe agvChe = new SimChe("AGV" + i);
            agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            agvChe.setAttribute("isAgv", true);
            agvChe.setAttribute("agvSpeed", 4.2);
            agvChe.setAttribute("agvLiftDuration", 15L);
            agvChe.setPool(agvPool);
            modelbuilder.addChe(agvChe);

            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelbuilder.addUnit(dischargeUnit);

            Date emt = calculateEstimatedMoveTime(pow, n, i);

            SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);

            SimWork transferWi = getTransferWork(transferQueue, ascBlock, dischargeUnit, WiMoveKindEnum.VeslDisch, emt);

            // The crane and the AGV are given the same discharge instruction object, so both
            // machines work one shared move.
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.<SimInstruction>asList(dischargeWi)));

            SimAssignment simAssignment = new SimAssignment(agvChe, Arrays.<SimInstruction>asList(dischargeWi));
            simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            agvChe.getPendingAssignments().add(simAssignment);

            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi)));
        }

        return modelbuilder.buildWorldModel();
    }

    /**
     * Builds one ASC block with a single transfer zone, ten vessel bays and a parallel buffer.
     * Each of the ten AGVs starts at its bay with only a parking reposition pending. Here both
     * schedulers are enabled, with the ASC run limit at 15.
     */
    public static AutomationWorldModel buildAgvParkingModel() {
        long n = now();
        AutomationModelBuilder modelbuilder = new AutomationModelBuilder("buildAgvParkingModel");

        modelbuilder.removeCarmgUtrAgents();

        SimAscSchedulerConfiguration asc_sch = new SimAscSchedulerConfiguration("ASC_CFG");
        asc_sch.setSchedulerRunDisabled(false);
        asc_sch.setSchedulerRunLimit(15L);
        modelbuilder.addConfiguration(asc_sch);

        SimAgvSchedulerConfiguration agv_sch = new SimAgvSchedulerConfiguration("AGV_CFG");
        agv_sch.setSchedulerRunDisabled(false);
        modelbuilder.addConfiguration(agv_sch);

        SimPOW yardPow = new SimPOW("YARD");
        yardPow.setAttribute("powLastAccessTime", new Date(n));
        modelbuilder.addPOW(yardPow);

        SimChe craneChe = getCraneChe("QC1");
        modelbuilder.addChe(craneChe);

        SimPOW pow = getCranePow(craneChe, 50L, n);
        modelbuilder.addPOW(pow);

        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(pow);
        modelbuilder.addVessel(vessel);

        SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
        loadQueue.setPow(pow);

        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);

        SimPool agvPool = new SimPool("AGV");
        yardPow.setPool(agvPool);
        pow.setPool(agvPool);
        modelbuilder.addPool(agvPool);

        SimBin ascBlock = getAscBlock("ASC1");
        SimBin transferZone = getWSTransferZoneBlock("TZ1", ascBlock);
        SimBin parallelBuffer = getParallelBufferBlock("PB1");
        createTZSlot(parallelBuffer);

        {
            SimBin lastPb = parallelBuffer;
            // Chains the buffer and its slots in the map's iteration order with cost 3, starting
            // from the buffer bin itself.
            for (SimBin pb : parallelBuffer.getChildren().values()) {
                SimPath pbPath = new SimPath(lastPb, pb, 3L);
                modelbuilder.addPath(pbPath);
                lastPb = pb;
            }
        }

        // Consumed once per bay below, so the buffer must have at least ten slots or next() throws
        // NoSuchElementException.
        Iterator<SimBin> itPb = parallelBuffer.getChildren().values().iterator();
        modelbuilder.addBlock(ascBlock).addBlock(transferZone).addBlock(parallelBuffer);
        createTZSlot(transferZone);

        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;
        for(int i=1; i <=10; i++){
            SimBin vesselLocation = new SimBin("BAY"+ i);
            vesselLocation.setAttribute("isVessel", true);
            modelbuilder.addBlock(vesselLocation);

            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelbuilder.addPath(toVesselPath);

            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelbuilder.addPath(fromVesselPath);

            if (previousTransferZone != null) {
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
                modelbuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
                modelbuilder.addPath(toPrev);
            }

            if (previousVesselLocation != null) {
                SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
                modelbuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
                modelbuilder.addPath(toPrev);
            }

            // Bay i is linked to the i-th buffer slot by cost 50 each way, and so is the transfer
            // zone.
            SimBin closestPb = itPb.next();
            SimPath toPbPath = new SimPath(transferZone, closestPb, 50L);
            modelbuilder.addPath(toPbPath);

            SimPath fromPbPath = new SimPath(closestPb, transferZone, 50L);
            modelbuilder.addPath(fromPbPath);

            SimPath vesselToPbPath = new SimPath(closestPb, vesselLocation, 50L);
            modelbuilder.addPath(vesselToPbPath);

            SimPath vesselFromPbPath = new SimPath(vesselLocation, closestPb, 50L);
            modelbuilder.addPath(vesselFromPbPath);

            previousTransferZone = transferZone;
            previousVesselLocation = vesselLocation;

            SimChe agvChe = new SimChe("AGV" + i);
            agvChe.setLocation(vesselLocation);
            agvChe.setAttribute("isAgv", true);
            agvChe.setAttribute("agvSpeed", 4.2);
            agvChe.setAttribute("agvLiftDuration", 15L);
            agvChe.setPool(agvPool);
            modelbuilder.addChe(agvChe);

            SimReposition parkingMove = new SimReposition(agvChe + "_Parking");

            SimAssignment simAssignment = new SimAssignment(agvChe, Arrays.<SimInstruction>asList(parkingMove));
            simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_REPOSITION);
            agvChe.getPendingAssignments().add(simAssignment);
        }

        return modelbuilder.buildWorldModel();
    }

    public static AutomationWorldModel buildWorldModelFromFile(String inModelName, String inFileName) {
        // The cast passes a null agent-set array to the varargs overload rather than an array
        // holding one null.
        return buildWorldModelFromFile(inModelName, inFileName, (String[]) null);
    }

    /**
     * The model name and agent sets go to the builder, and the Excel importer then fills the model
     * from the file.
     */
    public static AutomationWorldModel buildWorldModelFromFile(String inModelName, String inFileName,
                                                               String... inAgentSets) {
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder(inModelName, inAgentSets);
        return buildAutomationWorldModel(modelBuilder, inFileName);
    }

    public static AutomationWorldModel buildWorldModelFromFileWithAgents(String inModelName, String inFileName,
                                                                         List<String> inAddAgents, List<String> inRemoveAgents){
        return buildWorldModelFromFileWithAgents(inModelName, inFileName, inAddAgents, inRemoveAgents, null);
    }

    /**
     * inRemoveAgents must be non-null, since the for-each would throw on null. Removals run before
     * additions, so an id in both lists is removed and then passed to addAgents.
     */
    public static AutomationWorldModel buildWorldModelFromFileWithAgents(String inModelName, String inFileName,
                                                                         List<String> inAddAgents, List<String> inRemoveAgents,
                                                                         String ...inAgentSets){
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder(inModelName, inAgentSets);

        for (String id : inRemoveAgents) {
            modelBuilder.removeAgent(id);
        }

        modelBuilder.addAgents(inAddAgents);


        return buildAutomationWorldModel(modelBuilder, inFileName);
    }


    /**
     * Imports the file through the given builder. Every ASC and Carmg scheduler configuration then
     * has its run limit set to 15, whatever the file held.
     */
    public static AutomationWorldModel buildAutomationWorldModel(AutomationModelBuilder inModelBuilder, String inFileName) {
        AutomationExcelModelImporter modelimporter = new AutomationExcelModelImporter(inModelBuilder, inFileName);
        AutomationWorldModel worldModel = modelimporter.execute();

        for (Object config : worldModel.getConfigs()) {
            if (config instanceof SimAscSchedulerConfiguration) {
                SimAscSchedulerConfiguration ascConfg = (SimAscSchedulerConfiguration) config;
                ascConfg.setSchedulerRunLimit(15L);
            }
            if (config instanceof SimCarmgSchedulerConfiguration) {
                SimCarmgSchedulerConfiguration ascConfg = (SimCarmgSchedulerConfiguration) config;
                ascConfg.setSchedulerRunLimit(15L);
            }
        }

        inModelBuilder = null;
        modelimporter = null;

        return worldModel;
    }

    /**
     * Database counterpart of the file variant with agent lists. It takes no agent sets, and
     * inRemoveAgents must be non-null.
     */
    public static AutomationWorldModel buildWorldModelFromDatabaseWithAgents(String inModelName,List<String> inAddAgents,
                                                                             List<String> inRemoveAgents){
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder(inModelName);
        for (String id : inRemoveAgents) {
            modelBuilder.removeAgent(id);
        }

        modelBuilder.addAgents(inAddAgents);

        return buildWorldModelFromDatabase(modelBuilder);
    }
}
