package com.talbero.control.simulation.automation.model;
import java.util.Arrays;
import java.util.Date;

public class AutomationModelFactory {

    private enum AutoRmgType {
        autoRmgTypeAsc,
        autoRmgTypeCarmg
    }

    // Attribute names and default values for the selected automated RMG type
    private static class AutoRmgConstants {
        /**
         * Any value other than ASC, including null, falls into the CARMG branch, since equals on
         * the constant returns false for null.
         */
        AutoRmgConstants(AutoRmgType inAutoRmgType){
            if(AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)){
                _rmgTypeString = "isAsc";
                _rmgHoistDurationString = "ascHoistDuration";
                _rmgSpeedString = "ascSpeed";
                // The defaults are identical for both types; only the attribute names used on the
                // RMG CHE differ.
                _defaultRmgHoistDuration = 15;
                _defaultRmgSpeed = 4.25;
            }
            else{
                _rmgTypeString = "isCarmg";
                _rmgHoistDurationString = "carmgHoistDuration";
                _rmgSpeedString = "ascSpeed";
                _defaultRmgHoistDuration = 15;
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
     * Agent names passed to the builder by the grounded ASH model.
     */
    public static final String[] ASH_AGENTS = { "QC", "ASC", "ASH", "OTR"
    };


    /**
     * Builds one quay crane serving ten bays, each with its own RMG block and transfer zone, plus
     * 20 pending single-instruction crane assignments. Every value except ASC selects the
     * CARMG/UTR variant, including null.
     */
    private static AutomationWorldModel buildVesselDCOneQcNoPendingModel(AutoRmgType inAutoRmgType){
        // Read once so the yard access time and every estimated move time share the same base.
        long currentTime = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCOneQcNoPendingModel");
        AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

        // The RMG type decides which agent set is removed and which scheduler configuration is
        // added; the two branches must stay consistent with the later pool and IT CHE choices.
        if(AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)){
            modelBuilder.removeCarmgUtrAgents();

            SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
            ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
            ascSchedulerConfiguration.setSchedulerRunLimit(15L);
            modelBuilder.addConfiguration(ascSchedulerConfiguration);

            SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
            agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
            modelBuilder.addConfiguration(agvSchedulerConfiguration);
        }
        else{
            modelBuilder.removeAscAgvAgents();

            SimCarmgSchedulerConfiguration carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration("CARMG_CFG");
            carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
            carmgSchedulerConfiguration.setSchedulerRunLimit(15L);
            modelBuilder.addConfiguration(carmgSchedulerConfiguration);
        }

        // Create the yard
        SimPOW yardPow = new SimPOW("YARD");
        yardPow.setAttribute("powLastAccessTime", new java.util.Date(currentTime));
        modelBuilder.addPOW(yardPow);

        // Create the quay crane and its POW
        SimChe craneChe = getCraneChe("QC1");
        modelBuilder.addChe(craneChe);
        SimPOW pow = getCranePow(craneChe, 50L, currentTime);
        modelBuilder.addPOW(pow);

        // Create a vessel and add it to the crane's POW
        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(pow);
        modelBuilder.addVessel(vessel);

        // Create the load and discharge queues
        SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
        loadQueue.setPow(pow);
        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);
        new SimWorkQueue("Transfer");

        // Create the IT pool and assign it to the yard and QC POWs
        SimPool itvPool = null;
        if(AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)){
            itvPool = new SimPool("AGV");
        }
        else{
            itvPool = new SimPool("UTR");
        }
        // The yard and the crane POW share a single pool, so every IT CHE created in the loop
        // serves both.
        yardPow.setPool(itvPool);
        pow.setPool(itvPool);
        modelBuilder.addPool(itvPool);
        // Keep track of the transfer zone and bay location we add in the loop so we can add paths between them
        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;

        //Create 10 sets of each vessel block, ASC block, transfer zone, and bay
        int i = 1;
        // Runs ten times, with i from 1 to 10 and j always equal to i + 10, so load units are
        // UNIT1..UNIT10 and discharge units UNIT11..UNIT20 with no duplicate ids.
        for(int j = 11; i <= 10; i++, j++){
            // Create the vessel bay
            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            // A bay acts as its own bollard location.
            vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
            modelBuilder.addBlock(vesselLocation);

            SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);

            // Create transfer zone blocks
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, rmgBlock);
            modelBuilder.addBlock(rmgBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // Each bay and its transfer zone are linked both ways at cost 100; neighbouring zones
            // and neighbouring bays are linked both ways at cost 25.
            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelBuilder.addPath(toVesselPath);
            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelBuilder.addPath(fromVesselPath);
            // Null on the first pass, so bay 1 gets no neighbour paths; over ten passes this
            // yields nine neighbour links per chain.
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

            // Save these locations so that we create paths next time around the loop
            previousTransferZone = transferZone;
            previousVesselLocation = vesselLocation;

            // Create an RMG CHE assigned to its block and transfer zone
            SimChe rmgChe = new SimChe("ASC" + i);
            // The RMG starts at the same slot as this set's load unit; discharges go to slot
            // (2,1,1), so the two never target the same place.
            rmgChe.setLocation(getBlockLocation(rmgBlock, 1, 1, 1));
            rmgChe.setAttribute(autoRmgConstants._rmgTypeString, Boolean.TRUE);
            rmgChe.setAttribute(autoRmgConstants._rmgHoistDurationString, autoRmgConstants._defaultRmgHoistDuration);
            rmgChe.setAttribute(autoRmgConstants._rmgSpeedString, autoRmgConstants._defaultRmgSpeed);

            rmgChe.getAssignedLocations().addAll(Arrays.asList(new SimBin[]{
                    rmgBlock,
                    transferZone
            }));
            modelBuilder.addChe(rmgChe);

            // Create the IT CHEs and assign them to Transfer Zone block and pool

            SimChe itvChe = null;
            if(AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)){
                itvChe = new SimChe("AGV" + i);
                itvChe.setAttribute("isAgv", Boolean.TRUE);
                itvChe.setAttribute("agvSpeed", 4.2);
                itvChe.setAttribute("agvLiftDuration", 15L);
            }
            else{
                itvChe = new SimChe("UTR" + i);
                itvChe.setAttribute("isUtr", Boolean.TRUE);
                itvChe.setAttribute("agvSpeed", 4.2);
            }
            // IT CHEs start in the transfer zone of their own set.
            itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            itvChe.setPool(itvPool);
            modelBuilder.addChe(itvChe);

            // Create the load Unit in the RMG block and a load Work Instruction for it
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(rmgBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);
            // Move time indices alternate, odd for loads and even for discharges: bay 1 uses 1 and
            // 2, bay 10 uses 19 and 20.
            SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, currentTime, (2 * (i - 1)) + 1));
            // Each instruction gets its own assignment, appended in loop order, so the crane's
            // pending list alternates load, discharge from bay 1 to bay 10.
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));

            // Create the discharge Unit and a discharge Work Instruction for it
            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelBuilder.addUnit(dischargeUnit);
            SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(rmgBlock, 2, 1, 1), dischargeUnit, calculateEstimatedMoveTime(pow, currentTime, (2 * (i - 1)) + 2));
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));


        }

        // Finished assembling the model. Return it now.
        return modelBuilder.buildWorldModel();
    }

    /**
     * Like the RMG variant but fixed to ASC with ASH carriers, grounded transfer zones and a
     * single QC transfer zone linked to every bay.
     */
    public static AutomationWorldModel buildVesselDCGroundedOneQcNoPendingModel() {
        long currentTime = now();
        // Only the agents in ASH_AGENTS are given to the builder; CARMG/UTR agents are then
        // removed.
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCGroundedOneQcNoPendingModel", ASH_AGENTS);
        modelBuilder.removeCarmgUtrAgents();

        SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
        ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
        ascSchedulerConfiguration.setSchedulerRunLimit(15L);
        modelBuilder.addConfiguration(ascSchedulerConfiguration);

        SimAshSchedulerConfiguration ahtSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
        ahtSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
        modelBuilder.addConfiguration(ahtSchedulerConfiguration);

        // Create the yard
        SimPOW yardPow = new SimPOW("YARD");
        yardPow.setAttribute("powLastAccessTime", new java.util.Date(currentTime));
        modelBuilder.addPOW(yardPow);

        // Create the quay crane and its POW
        SimChe craneChe = getCraneChe("QC1");
        modelBuilder.addChe(craneChe);
        SimPOW pow = getCranePow(craneChe, 50L, currentTime);
        modelBuilder.addPOW(pow);

        // Create a grounded TZ for the QC and add it to its POW
        SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
        qcTz.setAttribute("isQcTp", Boolean.TRUE);
        pow.setPowTz(qcTz);
        modelBuilder.addBlock(qcTz);

        // Create a vessel and add it to the crane's POW
        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(pow);
        modelBuilder.addVessel(vessel);

        // Create the load and discharge queues
        SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
        loadQueue.setPow(pow);
        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);
        new SimWorkQueue("Transfer");

        // Create the IT pool and assign it to the yard and QC POWs
        SimPool ahtPool = new SimPool("ASH");
        yardPow.setPool(ahtPool);
        pow.setPool(ahtPool);
        modelBuilder.addPool(ahtPool);
        // Keep track of the transfer zone and bay location we add in the loop so we can add paths between them
        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;
        SimBin previousQcTzLocation = null;

        //Create 10 sets of each vessel block, ASC block, transfer zone, and bay
        int i = 1;
        for(int j = 11; i <= 10; i++, j++){
            // Create the vessel bay
            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
            modelBuilder.addBlock(vesselLocation);

            SimBin ascBlock = getAscBlock("ASC" + i);

            // Create transfer zone blocks
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            // Marks each yard transfer zone as grounded.
            transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
            modelBuilder.addBlock(ascBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // Add paths between the transfer zone, the vessel bay and the QC TZ
            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelBuilder.addPath(toVesselPath);
            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelBuilder.addPath(fromVesselPath);
            // Every bay reaches the shared QC transfer zone at zero cost in both directions.
            SimPath vesselToQcTzPath = new SimPath(vesselLocation, qcTz, 0L);
            modelBuilder.addPath(vesselToQcTzPath);
            SimPath vesselFromQcTzPath = new SimPath(qcTz, vesselLocation, 0L);
            modelBuilder.addPath(vesselFromQcTzPath);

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
            if (previousQcTzLocation != null) {
                SimPath fromPrev = new SimPath(previousQcTzLocation, qcTz, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(qcTz, previousQcTzLocation, 25L);
                modelBuilder.addPath(toPrev);
            }

            // Save these locations so that we create paths next time around the loop
            previousTransferZone = transferZone;
            previousVesselLocation = vesselLocation;

            // Create an ASC CHE assigned to its block and transfer zone
            SimChe ascChe = new SimChe("ASC" + i);
            // Uses literal ASC attribute values rather than AutoRmgConstants; they match the ASC
            // defaults there.
            ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            ascChe.setAttribute("isAsc", Boolean.TRUE);
            ascChe.setAttribute("ascHoistDuration", 15L);
            ascChe.setAttribute("ascSpeed", 4.25);

            ascChe.getAssignedLocations().addAll(Arrays.asList(new SimBin[]{
                    ascBlock,
                    transferZone
            }));
            modelBuilder.addChe(ascChe);

            // Create the IT CHEs and assign them to Transfer Zone block and pool

            SimChe ahtChe = null;
            ahtChe = new SimChe("ASH" + i);
            ahtChe.setAttribute("isAsh", Boolean.TRUE);
            ahtChe.setAttribute("ashSpeed", 8.3);
            ahtChe.setAttribute("ashLiftDuration", 20L);
            ahtChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ahtChe.setPool(ahtPool);
            modelBuilder.addChe(ahtChe);

            // Create the load Unit in the ASC block and a load Work Instruction for it
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);
            // Move time indices follow the same odd/even pattern as the RMG variant: 1 to 20 over
            // ten bays.
            SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, currentTime, (2 * (i - 1)) + 1));
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));

            // Create the discharge Unit and a discharge Work Instruction for it
            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelBuilder.addUnit(dischargeUnit);
            SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, calculateEstimatedMoveTime(pow, currentTime, (2 * (i - 1)) + 2));
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));


        }

        // Finished assembling the model. Return it now.
        return modelBuilder.buildWorldModel();
    }

}
