package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Builds fixed automation world models for simulation; each factory method returns a new model and
 * keeps no state between calls.
 */
public class AutomationModelFactory {
    /**
     * Selects which crane variant the shared buildVesselDischargeOneQcModel(AutoRmgType) overload
     * builds.
     */
    private enum AutoRmgType {
        autoRmgTypeAsc,
        autoRmgTypeCarmg
    }

    /**
     * Agent set passed to the builder for the grounded ASH model, in place of removing CARMG/UTR
     * agents.
     */
    public static final String[] ASH_AGENTS = {"QC", "ASC", "ASH", "OTR"};

    /**
     * One QC and one ASC, ten vessel bays, ten AGVs and ten units; each unit gets its own
     * single-instruction assignment on the QC.
     */
    public static AutomationWorldModel buildVesselDischOneQcOneAscNoPendingModel() {
        long t = now();

        AutomationModelBuilder builder = new AutomationModelBuilder("VesselDischOneQcOneAscNoPendingModel");
        builder.removeCarmgUtrAgents();

        SimAscSchedulerConfiguration ascCfg = new SimAscSchedulerConfiguration("ASC_CFG");
        ascCfg.setSchedulerRunDisabled(Boolean.FALSE);
        ascCfg.setSchedulerRunLimit(2L);
        builder.addConfiguration(ascCfg);

        SimAgvSchedulerConfiguration agvCfg = new SimAgvSchedulerConfiguration("AGV_CFG");
        agvCfg.setSchedulerRunDisabled(Boolean.FALSE);
        builder.addConfiguration(agvCfg);

        SimPOW yard = new SimPOW("YARD");
        yard.setAttribute("powLastAccessTime", new Date(t));
        builder.addPOW(yard);

        SimChe qc = getCraneChe("QC1");
        builder.addChe(qc);

        SimPOW qcPow = getCranePow(qc, 50L, t);
        builder.addPOW(qcPow);

        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(qcPow);
        builder.addVessel(vessel);

        SimWorkQueue wq = new SimWorkQueue("DISCHARGES");
        wq.setPow(qcPow);

        new SimWorkQueue("Transfer");

        SimPool pool = new SimPool("AGV");
        yard.setPool(pool);
        qcPow.setPool(pool);
        builder.addPool(pool);

        SimBin asc = getAscBlock("ASC1");
        SimBin tz = getWSTransferZoneBlock("TZ1", asc);

        SimBin pb = getParallelBufferBlock("PB1");

        builder.addBlock(asc).addBlock(tz).addBlock(pb);

        createTZSlot(tz);

        // Both attributes must hold Integer values; a missing one fails on unboxing and another
        // type fails the cast.
        int rowFirst = (Integer) pb.getAttribute("locBlockFirstBay");
        int rowLast = (Integer) pb.getAttribute("locBlockLastBay");

        // Paths run both ways between the transfer zone and each buffer row, and their cost rises
        // with the row index, e.g. row 1 costs 60 and row 3 costs 80.
        for (int i = rowFirst; i <= rowLast; i++) {
            SimBin pbRow = getBlockLocation(pb, i, 1, 1);
            SimPath path = new SimPath(tz, pbRow, 50L + 10*i);
            builder.addPath(path);

            path = new SimPath(pbRow, tz, 50L + 10*i);
            builder.addPath(path);
        }

        SimChe che = new SimChe("ASC1");
        che.setLocation(getBlockLocation(asc, 1, 1, 1));
        che.setAttribute("isAsc", Boolean.TRUE);
        che.setAttribute("ascHoistDuration", 15L);
        che.setAttribute("ascSpeed", 4.25d);
        // The ASC serves both its stacking block and its transfer zone, so both must be in its
        // assigned locations.
        che.getAssignedLocations().addAll(Arrays.asList(asc, tz));
        builder.addChe(che);

        // Holds the previous bay so that neighbouring bays can be linked; it is null on the first
        // pass, so BAY1 only gains a neighbour link when BAY2 is added.
        SimBin vesselBay = null;

        // j runs from 11 to 20 in step with i, so the units are UNIT11 to UNIT20 while the bays
        // and AGVs are numbered 1 to 10.
        for (int i = 1, j = 11; i <= 10; i++, j++) {
            SimBin bay = new SimBin("BAY" + i);
            bay.setAttribute("isVessel", Boolean.TRUE);
            builder.addBlock(bay);

            SimPath path = new SimPath(tz, bay, 100L);
            builder.addPath(path);
            path = new SimPath(bay, tz, 100L);
            builder.addPath(path);

            if (vesselBay != null) {
                path = new SimPath(vesselBay, bay, 25L);
                builder.addPath(path);

                path = new SimPath(bay, vesselBay, 25L);
                builder.addPath(path);
            }

            vesselBay = bay;

            SimChe utr = new SimChe("AGV" + i);
            // AGV i starts on buffer row i.
            utr.setLocation(getBlockLocation(pb, i, 1, 1));
            utr.setAttribute("isAgv", Boolean.TRUE);
            utr.setAttribute("agvSpeed", 4.2d);
            utr.setAttribute("agvLiftDuration", 15L);
            utr.setPool(pool);
            builder.addChe(utr);

            SimUnit unit = getUnit("UNIT" + j, bay);
            builder.addUnit(unit);

            Date estimatedMoveTime = calculateEstimatedMoveTime(qcPow, t, i);
            // Every discharge in this model targets the same ASC location (2,1,1).
            SimWork wi = getDischargeWork(wq, getBlockLocation(asc, 2, 1, 1), unit, estimatedMoveTime);
            SimAssignment assignment = new SimAssignment(qc,
                Arrays.asList(new SimInstruction[]{wi}));
            qc.getPendingAssignments().add(assignment);
        }

        return builder.buildWorldModel();
    }

    /**
     * Five ASC blocks, each with its own transfer zone and AGV; the zones are chained at cost 25
     * and each reaches the single vessel bay at cost 100.
     */
    public static AutomationWorldModel buildVesselTwinLoadOneQcNoPendingModel() {
        long t = now();

        AutomationModelBuilder builder = new AutomationModelBuilder("VesselTwinLoadOneQcModel");

        builder.removeCarmgUtrAgents();

        SimAscSchedulerConfiguration ascCfg = new SimAscSchedulerConfiguration("ASC_CFG");
        ascCfg.setSchedulerRunDisabled(Boolean.FALSE);
        ascCfg.setSchedulerRunLimit(15L);
        builder.addConfiguration(ascCfg);

        SimAgvSchedulerConfiguration agvCfg = new SimAgvSchedulerConfiguration("AGV_CFG");
        agvCfg.setSchedulerRunDisabled(Boolean.FALSE);
        builder.addConfiguration(agvCfg);

        SimPOW yard = new SimPOW("YARD");
        yard.setAttribute("powLastAccessTime", new Date(t));
        builder.addPOW(yard);

        SimChe qc = getCraneChe("QC1");
        builder.addChe(qc);

        SimPOW qcPow = getCranePow(qc, 50L, t);
        builder.addPOW(qcPow);

        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(qcPow);
        builder.addVessel(vessel);

        SimWorkQueue wq = new SimWorkQueue("LOADS");
        wq.setPow(qcPow);

        new SimWorkQueue("Transfer");

        SimPool pool = new SimPool("AGV");
        yard.setPool(pool);
        qcPow.setPool(pool);
        builder.addPool(pool);

        SimBin vesselBay = new SimBin("BAY");
        vesselBay.setAttribute("isVessel", Boolean.TRUE);
        // The bay is set as its own bollard.
        vesselBay.setAttribute("vesselBayBollard", vesselBay);
        builder.addBlock(vesselBay);
        wq.setLocation(vesselBay);

        SimBin prevTz = null;

        for (int i = 1; i <= 5; i++) {
            SimBin asc = getAscBlock("ASC" + i);
            SimBin tz = getWSTransferZoneBlock("TZ" + i, asc);
            builder.addBlock(asc).addBlock(tz);

            createTZSlot(tz);

            if (prevTz != null) {
                SimPath path = new SimPath(prevTz, tz, 25L);
                builder.addPath(path);
                path = new SimPath(tz, prevTz, 25L);
                builder.addPath(path);
            }

            prevTz = tz;

            SimChe che = new SimChe("ASC" + i);
            che.setLocation(getBlockLocation(asc, 1, 1, 1));
            che.setAttribute("isAsc", Boolean.TRUE);
            che.setAttribute("ascHoistDuration", 15L);
            che.setAttribute("ascSpeed", 4.25d);
            che.getAssignedLocations().addAll(Arrays.asList(asc, tz));
            builder.addChe(che);

            SimChe utr = new SimChe("AGV" + i);
            utr.setLocation(getBlockLocation(tz, 1, 1, 1));
            utr.setAttribute("isAgv", Boolean.TRUE);
            utr.setAttribute("agvSpeed", 4.2d);
            utr.setAttribute("agvLiftDuration", 15L);
            utr.setAttribute("repositionStatus", DriveInstructionStatusEnum.COMPLETE);
            utr.setPool(pool);
            builder.addChe(utr);

            SimPath path = new SimPath(tz, vesselBay, 100L);
            builder.addPath(path);
            path = new SimPath(vesselBay, tz, 100L);
            builder.addPath(path);

            List<SimInstruction> wis = new ArrayList<>();

            for (int j = 1; j <= 2; j++) {
                // The unit number pairs up per block, e.g. block 1 gives UNIT1 and UNIT2 and block
                // 5 gives UNIT9 and UNIT10; each unit moves from (j, i, 1) in ASC block i to (j,
                // i, 1) on the vessel bay.
                SimUnit unit = getUnit("UNIT" + (2*(i-1)+j), getBlockLocation(asc, j, i, 1));
                builder.addUnit(unit);

                // The time depends on i only, so both twins of a pair share the same estimated
                // move time.
                Date estimatedMoveTime = calculateEstimatedMoveTime(qcPow, t, i);
                SimWork wi = getLoadWork(wq, getBlockLocation(vesselBay, j, i, 1), unit, estimatedMoveTime);
                wis.add(wi);
            }

            // The inner loop always adds exactly two instructions; they point at each other as
            // twin companions and are dispatched first and second in that order.
            wis.get(0).setAttribute("workTwinCompanion", wis.get(1));
            wis.get(0).setAttribute("workItvDispatchOrder",
                JobExecutionOrderEnum.TWIN_FIRST.convertTo());

            wis.get(1).setAttribute("workTwinCompanion", wis.get(0));
            wis.get(1).setAttribute("workItvDispatchOrder",
                JobExecutionOrderEnum.TWIN_SECOND.convertTo());

            SimAssignment assignment = new SimAssignment(qc, wis);
            qc.getPendingAssignments().add(assignment);
        }

        return builder.buildWorldModel();
    }

    /**
     * Same layout as the twin-load model, but with grounded transfer zones, a QC transfer point
     * and ASH carriers instead of AGVs.
     */
    public static AutomationWorldModel buildVesselTwinLoadGroundedOneQcNoPendingModel() {
        long t = now();

        AutomationModelBuilder builder = new AutomationModelBuilder(
            "VesselTwinLoadGroundedOneQcModel", ASH_AGENTS);


        SimAscSchedulerConfiguration ascCfg = new SimAscSchedulerConfiguration("ASC_CFG");
        ascCfg.setSchedulerRunDisabled(Boolean.FALSE);
        ascCfg.setSchedulerRunLimit(15L);
        builder.addConfiguration(ascCfg);

        SimAshSchedulerConfiguration ashCfg = new SimAshSchedulerConfiguration("ASH_CFG");
        ashCfg.setSchedulerRunDisabled(Boolean.FALSE);
        builder.addConfiguration(ashCfg);

        SimPOW yard = new SimPOW("YARD");
        yard.setAttribute("powLastAccessTime", new Date(t));
        builder.addPOW(yard);

        SimChe qc = getCraneChe("QC1");
        builder.addChe(qc);

        SimPOW qcPow = getCranePow(qc, 50L, t);
        builder.addPOW(qcPow);

        // The QC gets its own transfer zone, flagged as a transfer point and attached to its POW.
        SimBin qcTz = getQcTz(qcPow, "TZ" + qc.getId(), true);
        qcTz.setAttribute("isQcTp", Boolean.TRUE);
        qcPow.setPowTz(qcTz);
        builder.addBlock(qcTz);

        SimVessel vessel = new SimVessel("VESSEL A");
        vessel.getAssignedPows().add(qcPow);
        builder.addVessel(vessel);

        SimWorkQueue wq = new SimWorkQueue("LOADS");
        wq.setPow(qcPow);

        new SimWorkQueue("Transfer");

        SimPool pool = new SimPool("ASH");
        yard.setPool(pool);
        qcPow.setPool(pool);
        builder.addPool(pool);

        SimBin vesselBay = new SimBin("BAY");
        vesselBay.setAttribute("isVessel", Boolean.TRUE);
        vesselBay.setAttribute("vesselBayBollard", vesselBay);
        builder.addBlock(vesselBay);
        wq.setLocation(vesselBay);

        SimBin prevTz = null;
        SimBin prevVesselBay = null;

        for (int i = 1; i <= 5; i++) {
            SimBin asc = getAscBlock("ASC" + i);
            SimBin tz = getWSTransferZoneBlock("TZ" + i, asc);
            tz.setAttribute("locIsGrounded", Boolean.TRUE);
            builder.addBlock(asc).addBlock(tz);

            createTZSlot(tz);

            if (prevTz != null) {
                SimPath path = new SimPath(prevTz, tz, 25L);
                builder.addPath(path);
                path = new SimPath(tz, prevTz, 25L);
                builder.addPath(path);
            }

            prevTz = tz;

            // Named asc1 so that it does not clash with the SimBin asc of the same loop.
            SimChe asc1 = new SimChe("ASC" + i);
            asc1.setLocation(getBlockLocation(asc, 1, 1, 1));
            asc1.setAttribute("isAsc", Boolean.TRUE);
            asc1.setAttribute("ascHoistDuration", 15L);
            asc1.setAttribute("ascSpeed", 4.25d);
            asc1.getAssignedLocations().addAll(Arrays.asList(asc, tz));
            builder.addChe(asc1);

            SimChe ash = new SimChe("ASH" + i);
            ash.setLocation(getBlockLocation(tz, 1, 1, 1));
            ash.setAttribute("isAsh", Boolean.TRUE);
            ash.setAttribute("ashSpeed", 8.3d);
            ash.setAttribute("ashLiftDuration", 20L);
            ash.setAttribute("repositionStatus", DriveInstructionStatusEnum.COMPLETE);
            ash.setPool(pool);
            builder.addChe(ash);

            SimPath path = new SimPath(tz, vesselBay, 100L);
            builder.addPath(path);
            path = new SimPath(vesselBay, tz, 100L);
            builder.addPath(path);

            List<SimInstruction> wis = new ArrayList<>();

            for (int j = 1; j <= 2; j++) {
                SimUnit unit = getUnit("UNIT" + (2*(i-1)+j), getBlockLocation(asc, j, i, 1));
                builder.addUnit(unit);

                Date estimatedMoveTime = calculateEstimatedMoveTime(qcPow, t, i);
                SimWork wi = getLoadWork(wq, getBlockLocation(vesselBay, j, i, 1), unit, estimatedMoveTime);
                wis.add(wi);
            }

            wis.get(0).setAttribute("workTwinCompanion", wis.get(1));
            wis.get(0).setAttribute("workItvDispatchOrder",
                JobExecutionOrderEnum.TWIN_FIRST.convertTo());

            wis.get(1).setAttribute("workTwinCompanion", wis.get(0));
            wis.get(1).setAttribute("workItvDispatchOrder",
                JobExecutionOrderEnum.TWIN_SECOND.convertTo());

            SimAssignment assignment = new SimAssignment(qc, wis);
            qc.getPendingAssignments().add(assignment);
        }

        return builder.buildWorldModel();
    }

    /**
     * ASC variant of the single-QC discharge model.
     */
    public static AutomationWorldModel buildVesselDischargeOneQcModel() {
        return buildVesselDischargeOneQcModel(AutoRmgType.autoRmgTypeAsc);
    }

    /**
     * CARMG variant of the same discharge model.
     */
    public static AutomationWorldModel buildVesselDischargeOneQcCarmgModel() {
        return buildVesselDischargeOneQcModel(AutoRmgType.autoRmgTypeCarmg);
    }

}
