package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import java.util.Arrays;
import java.util.Date;

/**
 * Factory for three fixed automation test worlds. Each has one quay crane serving ten bays, and
 * ten ASC blocks, each with its own transfer zone, ASC, carrier and load unit. Ids are built from
 * the loop index, so every name is unique within a model.
 */
public class AutomationModelFactory {
    /**
     * Agent list for the ASH model, where ASH machines replace AGVs.
     */
    public static final String[] ASH_AGENTS = new String[]{
        "QC", "ASC", "ASH", "OTR"};

    public static AutomationWorldModel buildVesselLoadOneQcRehandleModel() {
        // One clock reading is used for the yard POW access time, the crane POW and every
        // estimated move time. This keeps them consistent within one build.
        long n = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("buildVesselLoadOneQcRehandleModel");
        modelBuilder.removeCarmgUtrAgents();
        SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
        // Scheduler runs are disabled for the ASC and AGV configurations. Each machine's work is
        // given as the pending assignments built in the loop.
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
        SimPool agvPool = new SimPool("AGV");
        // Both POWs share the one AGV pool, and every AGV joins it inside the loop.
        yardPow.setPool(agvPool);
        pow.setPool(agvPool);
        modelBuilder.addPool(agvPool);
        // These stay null on the first pass, so neighbour links start at i = 2.
        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;

        for (int i = 1; i <= 10; ++i) {
            // BAY
            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);
            // ASC BLOCK
            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            modelBuilder.addBlock(ascBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // TZ -- Bay
            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelBuilder.addPath(toVesselPath);
            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelBuilder.addPath(fromVesselPath);
            // There are 9 neighbour pairs, each linked both ways at cost 25. With the 10 two-way
            // bay links at cost 100, that makes 20 + 18 + 18 = 56 paths.
            if (previousTransferZone != null) {
                // TZ -- TZ
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
                modelBuilder.addPath(toPrev);
            }
            if (previousVesselLocation != null) {
                // Bay -- Bay
                SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            previousTransferZone = transferZone;
            previousVesselLocation = vesselLocation;

            // ASC
            SimChe ascChe = new SimChe("ASC" + i);
            // The ASC starts at 1,1,1 of its block, the same spot as its load unit.
            ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            ascChe.setAttribute("isAsc", Boolean.TRUE);
            ascChe.setAttribute("ascHoistDuration", 15L);
            ascChe.setAttribute("ascSpeed", 4.25D);
            // The ASC's assigned locations are its own block and its own transfer zone only.
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);

            // AGV
            SimChe agvChe = new SimChe("AGV" + i);
            // The carrier starts at 1,1,1 of the transfer zone.
            agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            agvChe.setAttribute("isAgv", Boolean.TRUE);
            agvChe.setAttribute("agvSpeed", 4.2D);
            agvChe.setAttribute("agvLiftDuration", 15L);
            agvChe.setPool(agvPool);
            modelBuilder.addChe(agvChe);

            // UNIT
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);

            // Work Instructions
            Date emt = calculateEstimatedMoveTime(pow, n, i);
            SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
            SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);

            // ASC Assignment
            SimAssignment ascAssignment = new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi));
            // Start time 0 is set only in this model. The rack and grounded models leave it unset.
            ascAssignment.setStartTime(0L);
            ascChe.getPendingAssignments().add(ascAssignment);
            // AGV Assignment
            SimAssignment agvAssignment = new SimAssignment(agvChe, Arrays.<SimInstruction>asList(loadWi));
            // The carrier's assignment is marked ITV_RECEIVE. The crane's assignment for the same
            // instruction carries no move purpose.
            agvAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            agvAssignment.setStartTime(0L);
            agvChe.getPendingAssignments().add(agvAssignment);
            // QC Assignment
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.<SimInstruction>asList(loadWi)));

            // BLOCKING UNITS
            SimUnit unit112 = getUnit("Blocking ASC" + i + ".1.1.2", getBlockLocation(ascBlock, 1, 1, 2));
            modelBuilder.addUnit(unit112);
            // The value object is keyed by the unit's id. On a fresh object every
            // setFieldIfNotPresentOrNull call sets its field. The stacking factor "112" matches
            // the name suffix of this unit.
            ValueObject vo = new ValueObject("UnitFacilityVisit");
            vo.setEntityPrimaryKey(unit112.getId());
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM20);
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_EQTYPE_HEIGHT, EquipNominalHeightEnum.NOM21);
            vo.setFieldIfNotPresentOrNull(UnitField.UNIT_IS_OOG, false);
            vo.setFieldIfNotPresentOrNull(UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.VESSEL);
            vo.setFieldIfNotPresentOrNull(InventoryField.UFV_STACKING_FACTOR, "112");
            unit112.setValueObject(vo);

            // The fields match unit112 except the stacking factor "113". Keep the two blocks in
            // step when editing.
            SimUnit unit113 = getUnit("Blocking ASC" + i + ".1.1.3", getBlockLocation(ascBlock, 1, 1, 3));
            modelBuilder.addUnit(unit113);
            ValueObject vo2 = new ValueObject("UnitFacilityVisit");
            vo2.setEntityPrimaryKey(unit113.getId());
            vo2.setFieldIfNotPresentOrNull(UnitField.EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
            vo2.setFieldIfNotPresentOrNull(UnitField.EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM20);
            vo2.setFieldIfNotPresentOrNull(UnitField.EQ_EQTYPE_HEIGHT, EquipNominalHeightEnum.NOM21);
            vo2.setFieldIfNotPresentOrNull(UnitField.UNIT_IS_OOG, false);
            vo2.setFieldIfNotPresentOrNull(UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.VESSEL);
            vo2.setFieldIfNotPresentOrNull(InventoryField.UFV_STACKING_FACTOR, "113");
            unit113.setValueObject(vo2);
        }
        // The world model is built only after every part has been added.
        return modelBuilder.buildWorldModel();
    }

    /**
     * Same layout as the rehandle model, but the transfer zones are racked, there are no blocking
     * units and no start times are set.
     */
    public static AutomationWorldModel buildVesselLoadRackOneQcModel() {
        long n = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadRackOneQcModel");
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
        SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
        loadQueue.setPow(pow);
        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");
        SimPool agvPool = new SimPool("AGV");
        yardPow.setPool(agvPool);
        pow.setPool(agvPool);
        modelBuilder.addPool(agvPool);
        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;

        for (int i = 1; i <= 10; ++i) {
            // BAY
            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);
            // ASC BLOCK
            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            // Racked transfer zones are the one location change from the rehandle model.
            transferZone.setAttribute("locHasRack", Boolean.TRUE);
            modelBuilder.addBlock(ascBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // TZ -- Bay
            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelBuilder.addPath(toVesselPath);
            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelBuilder.addPath(fromVesselPath);
            if (previousTransferZone != null) {
                // TZ -- TZ
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
                modelBuilder.addPath(toPrev);
            }
            if (previousVesselLocation != null) {
                // Bay -- Bay
                SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            previousTransferZone = transferZone;
            previousVesselLocation = vesselLocation;

            // ASC
            SimChe ascChe = new SimChe("ASC" + i);
            ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            ascChe.setAttribute("isAsc", Boolean.TRUE);
            ascChe.setAttribute("ascHoistDuration", 15L);
            ascChe.setAttribute("ascSpeed", 4.25D);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);

            // AGV
            SimChe agvChe = new SimChe("AGV" + i);
            agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            agvChe.setAttribute("isAgv", Boolean.TRUE);
            agvChe.setAttribute("agvSpeed", 4.2D);
            agvChe.setAttribute("agvLiftDuration", 15L);
            agvChe.setPool(agvPool);
            modelBuilder.addChe(agvChe);

            // UNIT
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);

            // Work Instructions
            Date emt = calculateEstimatedMoveTime(pow, n, i);
            SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
            SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);

            // ASC Assignment
            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi)));
            // AGV Assignment
            SimAssignment agvAssignment = new SimAssignment(agvChe, Arrays.<SimInstruction>asList(loadWi));
            agvAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            agvChe.getPendingAssignments().add(agvAssignment);
            // QC Assignment
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.<SimInstruction>asList(loadWi)));
        }
        return modelBuilder.buildWorldModel();
    }

    /**
     * Grounded variant. It passes ASH_AGENTS to the builder instead of removing agents, and uses
     * an ASH scheduler configuration and an ASH pool in place of the AGV ones.
     */
    public static AutomationWorldModel buildVesselLoadGroundedOneQcModel() {
        long n = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadGroundedOneQcModel", ASH_AGENTS);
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
        // This transfer zone is created from the crane POW and named after the crane. It is
        // flagged as the QC transfer point, set as the POW's transfer zone and added as a block.
        SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
        qcTz.setAttribute("isQcTp", Boolean.TRUE);
        pow.setPowTz(qcTz);
        modelBuilder.addBlock(qcTz);
        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(pow);
        modelBuilder.addVessel(vessel);
        SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
        loadQueue.setPow(pow);
        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");
        SimPool ashPool = new SimPool("ASH");
        yardPow.setPool(ashPool);
        pow.setPool(ashPool);
        modelBuilder.addPool(ashPool);
        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;

        for (int i = 1; i <= 10; ++i) {
            // BAY
            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);
            // ASC BLOCK
            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            // Grounded transfer zones are the location change from the racked model.
            transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
            modelBuilder.addBlock(ascBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // TZ -- Bay
            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelBuilder.addPath(toVesselPath);
            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelBuilder.addPath(fromVesselPath);
            if (previousTransferZone != null) {
                // TZ -- TZ
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
                modelBuilder.addPath(toPrev);
            }
            if (previousVesselLocation != null) {
                // Bay -- Bay
                SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
                modelBuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
                modelBuilder.addPath(toPrev);
            }
            previousTransferZone = transferZone;
            previousVesselLocation = vesselLocation;

            // ASC
            SimChe ascChe = new SimChe("ASC" + i);
            ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            ascChe.setAttribute("isAsc", Boolean.TRUE);
            ascChe.setAttribute("ascHoistDuration", 15L);
            ascChe.setAttribute("ascSpeed", 4.25D);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);

            // ASH
            SimChe ashChe = new SimChe("ASH" + i);
            ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ashChe.setAttribute("isAsh", Boolean.TRUE);
            // ASH machines use speed 8.3 and lift 20, where the AGVs use 4.2 and 15.
            ashChe.setAttribute("ashSpeed", 8.3D);
            ashChe.setAttribute("ashLiftDuration", 20L);
            ashChe.setPool(ashPool);
            modelBuilder.addChe(ashChe);

            // UNIT
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);

            // Work Instructions
            Date emt = calculateEstimatedMoveTime(pow, n, i);
            SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
            SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);

            // ASC Assignment
            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi)));
            // ASH Assignment
            SimAssignment ashAssignment = new SimAssignment(ashChe, Arrays.<SimInstruction>asList(loadWi));
            ashAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            ashChe.getPendingAssignments().add(ashAssignment);
            // QC Assignment
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.<SimInstruction>asList(loadWi)));
        }
        return modelBuilder.buildWorldModel();
    }

}
