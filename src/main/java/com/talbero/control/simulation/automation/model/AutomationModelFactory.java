package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.simulation.automation.AutomationDatabaseImporter;
import com.talbero.control.simulation.automation.AutomationExcelModelImporter;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Distances, times and loop bounds are written as literals; machine speeds and lift times are constants.
 *
 * Factory for three fixed automation test worlds. Each has one quay crane serving ten bays, and
 * ten ASC blocks, each with its own transfer zone, ASC, carrier and load unit. Ids are built from
 * the loop index, so every name is unique within a model.
 *
 * Static builders for fixed automation world models. Every id, cost, speed and duration is a
 * constant, and each call takes one time base from now().
 *
 * Builds fixed automation world models for simulation; each factory method returns a new model and
 * keeps no state between calls.
 *
 * Builds simulation automation models.
 *
 * AutomationModelFactory is a factory class for creating common model objects.
 *
 * Factory for building and initializing the various automation model used within
 * the vessel discharge and load models.
 *
 * Utility class that builds simulation world models
 *
 * Factory to create models used in the Automation Simulation
 *
 * Builds simulation world models from scratch. Each call makes a new builder and reads the current
 * time, so two calls never share objects or timestamps.
 *
 * Builds simulation units, work, equipment and yard blocks for automation scenarios. Every block's
 * bay, column and tier bounds are inclusive and start at 1.
 */
@SuppressWarnings({"MagicNumber"})
public class AutomationModelFactory
{
    // Chooses which yard crane and transporter family a shared private builder produces. Every
    // check in the class is written as autoRmgTypeAsc.equals(value), so autoRmgTypeAsc selects ASC
    // blocks served by AGVs, and any other value, null included, selects CARMG blocks served by
    // UTRs.
    private enum AutoRmgType
    {
        autoRmgTypeAsc,
        autoRmgTypeCarmg,
    }

    // Bundles the attribute keys and default values for the yard crane CHE. The shared builders
    // call setAttribute with _rmgTypeString, _rmgHoistDurationString and _rmgSpeedString, so they
    // set the right keys for either family without branching at each use. One instance is made per
    // model build and is only read afterwards.
    private static class AutoRmgConstants
    {
        /**
         * The ASC branch is taken only for autoRmgTypeAsc; any other argument, including null,
         * fills in the CARMG keys and defaults, matching the way the builders themselves branch.
         */
        AutoRmgConstants(AutoRmgType inAutoRmgType)
        {
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
            {
                _rmgTypeString = "isAsc";
                _rmgHoistDurationString = "ascHoistDuration";
                _rmgSpeedString = "ascSpeed";
                _defaultRmgHoistDuration = DEFAULT_ASC_HOIST_DURATION;
                _defaultRmgSpeed = DEFAULT_ASC_SPEED;
            }
            else
            {
                _rmgTypeString = "isCarmg";
                _rmgHoistDurationString = "carmgHoistDuration";
                // The CARMG variant keeps "ascSpeed" as its speed key while its flag and hoist
                // keys are CARMG-specific, so a CARMG CHE carries its speed under the same key an
                // ASC uses.
                _rmgSpeedString = "ascSpeed";
                _defaultRmgHoistDuration = DEFAULT_CARMG_HOIST_DURATION;
                _defaultRmgSpeed = DEFAULT_CARMG_SPEED;
            }
        }

        /**
         * Public fields set once by the constructor; the builders read them right after
         * construction and never assign them, so an instance behaves as a constant set for one
         * build.
         */
        public String _rmgTypeString = null;
        public String _rmgHoistDurationString = null;
        public String _rmgSpeedString = null;

        /**
         * With the constants at the end of the class both variants resolve to the same numbers, 15
         * for hoist duration and 4.25 for speed, so the two families differ only in attribute keys
         * and in the flag on their blocks.
         */
        public long _defaultRmgHoistDuration = 0;
        public double _defaultRmgSpeed = 0.0;
    }

    // Relative paths of spreadsheet models. They are plain strings for the inFileName parameter of
    // buildWorldModelFromFile and buildWorldModelFromFileWithAgents, which hand the name unchanged
    // to AutomationExcelModelImporter through buildAutomationWorldModel.
    public static final String AUTOMATION_ALPHA = "testdata/simulation/3C Alpha AutomationModel.xlsx";
    public static final String AUTOMATION_ALPHA_ASH = "testdata/simulation/3C Alpha AutomationModel - ASH.xlsx";
    public static final String AUTOMATION_ALPHA_TWIN = "testdata/simulation/3C Alpha AutomationModel - twin.xlsx";
    public static final String AUTOMATION_ALPHA_CANTILEVER = "testdata/simulation/3C Alpha AutomationModel - Cantilever.xlsx";
    public static final String AUTOMATION_SHORT_CANTILEVER = "testdata/simulation/3C Short AutomationModel - Cantilever.xlsx";
    public static final String AUTOMATION_SHORT_CARMG = "testdata/simulation/3C Short AutomationModel - CARMG.xlsx";
    public static final String AUTOMATION_SHORT_CARMG_TWIN = "testdata/simulation/3C Short AutomationModelTwin - CARMG.xlsx";
    public static final String AUTOMATION_SHORT_ASC_TWIN = "testdata/simulation/3C Short AutomationModelTwin - ASC.xlsx";
    public static final String AUTOMATION_ONE_TWIN_LOAD_ONE_CARMG = "testdata/simulation/3C OneTwinLoad OneCrane AutomationModel - CARMG.xlsx";
    public static final String AUTOMATION_ONE_TWIN_DISCH_ONE_CARMG = "testdata/simulation/3C OneTwinDISCH OneCrane AutomationModel - CARMG.xlsx";
    public static final String AUTOMATION_ONE_TWIN_LOAD_TWO_CARMGS = "testdata/simulation/3C OneTwinLoad TwoCranes AutomationModel - CARMG.xlsx";
    public static final String AUTOMATION_ONE_TWIN_DISCH_TWO_CARMGS = "testdata/simulation/3C OneTwinDISCH TwoCranes AutomationModel - CARMG.xlsx";
    public static final String AUTOMATION_ONELOAD_CARMG = "testdata/simulation/3C OneLoad AutomationModel - CARMG.xlsx";
    public static final String AUTOMATION_ONEDISCH_CARMG = "testdata/simulation/3C OneDischarge AutomationModel - CARMG.xlsx";
    public static final String AUTOMATION_ONELOAD_ONEDISCH_CARMG = "testdata/simulation/3C OneLoad-OneDischarge AutomationModel - CARMG.xlsx";
    public static final String AUTOMATION_SHORT_DISCHARGE_CANTILEVER = "testdata/simulation/3C Short Discharge AutomationModel - Cantilever.xlsx";
    public static final String AUTOMATION_ONELOAD_CANTILEVER = "testdata/simulation/3C OneLoad AutomationModel - Cantilever.xlsx";
    public static final String AUTOMATION_ONEDISCH_CANTILEVER = "testdata/simulation/3C OneDischarge AutomationModel - Cantilever.xlsx";
    public static final String AUTOMATION_ONELOAD_ONEDISCH_CANTILEVER = "testdata/simulation/3C OneLoad-OneDischarge AutomationModel - Cantilever.xlsx";
    public static final String AUTOMATION_BETA = "testdata/simulation/3C Beta AutomationModel.xlsx";
    public static final String AUTOMATION_BETA_TWIN = "testdata/simulation/3C Beta AutomationModel Twin.xlsx";
    public static final String AUTOMATION_BETA_SMALL = "testdata/simulation/3C Beta AutomationModel Small.xlsx";
    public static final String AUTOMATION_LT = "testdata/simulation/3C LT AutomationModel.xlsx";
    public static final String AUTOMATION_LT_RACK = "testdata/simulation/3C LT AutomationModel - Rack.xlsx";
    public static final String AUTOMATION_LT_ASH = "testdata/simulation/3C LT ASH AutomationModel.xlsx";
    public static final String AUTOMATION_LT_ASH_2400 = "testdata/simulation/3C LT ASH AutomationModel-2400-4QC.xlsx";
    public static final String AUTOMATION_LT_ASH_2400_10QC = "testdata/simulation/3C LT ASH AutomationModel-2400-10QC.xlsx";
    public static final String AUTOMATION_LT_TWIN = "testdata/simulation/3C LT AutomationModel Twin.xlsx";
    public static final String AUTOMATION_LT_TWIN_RACK = "testdata/simulation/3C LT AutomationModel Twin - Rack.xlsx";
    public static final String AUTOMATION_LT_ASH_TWIN = "testdata/simulation/3C LT ASH AutomationModel Twin.xlsx";
    public static final String AUTOMATION_LT_ZUP = "testdata/simulation/3C Zup AutomationModel.xlsx";
    public static final String AUTOMATION_MULTI_VESSEL = "testdata/simulation/AgvSimulationTest-testMultiVesselMultiBlock.xlsx";
    public static final String AUTOMATION_ZONE_USE_PLANNER = "testdata/simulation/AutomationModel Zone Use Planner.xlsx";
    public static final String AUTOMATION_ASH_MULTI_VESSEL_LOAD =  "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlockLoad.xlsx";
    public static final String AUTOMATION_ASH_MULTI_VESSEL_DISCH = "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlockDischarge.xlsx";

    public static final String AUTOMATION_ASH_MULTI_VESSEL_YARD = "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlockYard.xlsx";
    public static final String AUTOMATION_ASH_MULTI_VESSEL = "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlock.xlsx";

    public static final String AUTOMATION_ASH_RECEIVAL_DELIVERY = "testdata/simulation/AshSimulationTest-testReceivalAndDelivery.xlsx";



    // Scheduler configuration ids. buildVesselLoadOneQcModel uses these constants, while the other
    // coded builders pass the same strings as literals, so changing a value here reaches only that
    // one builder.
    public static final String ASC_CFG = "ASC_CFG";
    public static final String AGV_CFG = "AGV_CFG";
    public static final String ASH_CFG = "ASH_CFG";
    public static final String CARMG_CFG = "CARMG_CFG";
    public static final String UTR_CFG = "UTR_CFG";
    public static final String RGC_CFG = "RGC_CFG";

    // CHE type names. ASH_AGENTS below lists the literals "QC", "ASC", "ASH" and "OTR", which
    // equal CHE_QC, CHE_ASC, CHE_ASH and CHE_OTR but are not built from them, so the two stay in
    // step only by hand.
    public static final String CHE_QC = "QC";
    public static final String CHE_ASC = "ASC";
    public static final String CHE_CARMG = "CARMG";
    public static final String CHE_AGV = "AGV";
    public static final String CHE_ASH = "ASH";
    public static final String CHE_UTR = "UTR";
    public static final String CHE_OTR = "OTR";


    // Private constructor: nothing in the class creates an instance, so every use goes through the
    // static methods.
    private AutomationModelFactory()
    {
    }


    // Builds the eight ASC and AGV layouts one after another, each with its own now() reading, so
    // their time bases can differ by however long the earlier builds took. Arrays.asList returns a
    // fixed-size list: set works, but add and remove throw UnsupportedOperationException.
    public static List<AutomationWorldModel> buildAllModels()
    {
        return Arrays.asList(
            buildVesselLoadOneQcModel(),
            buildVesselDischargeOneQcModel(),
            buildVesselDCOneQcModel(),
            buildVesselDCTwoQcModel(),
            buildVesselLoadOneQcNoPendingModel(),
            buildVesselDischargeOneQcNoPendingModel(),
            buildVesselDCOneQcNoPendingModel(),
            buildVesselDCTwoQcNoPendingModel()
        );
    }

    // The same eight layouts as buildAllModels, each built with autoRmgTypeCarmg, so every block
    // carries isCarmg and every transporter is a UTR. The returned list is fixed-size for the same
    // reason.
    public static List<AutomationWorldModel> buildAllCarmgModels()
    {
        return Arrays.asList(
            buildVesselLoadOneQcCarmgModel(),
            buildVesselDischargeOneQcCarmgModel(),
            buildVesselDCOneQcCarmgModel(),
            buildVesselDCTwoQcCarmgModel(),
            buildVesselLoadOneQcCarmgNoPendingModel(),
            buildVesselDischargeOneQcCarmgNoPendingModel(),
            buildVesselDCOneQcCarmgNoPendingModel(),
            buildVesselDCTwoQcCarmgNoPendingModel()
        );
    }

    // Delegates with autoRmgTypeAsc; the public no-argument pairs throughout the class follow this
    // pattern, one method per crane family over a shared private body.
    public static AutomationWorldModel buildVesselLoadOneQcModel()
    {
        return buildVesselLoadOneQcModel(AutoRmgType.autoRmgTypeAsc);
    }

    public static AutomationWorldModel buildVesselLoadOneQcCarmgModel()
    {
        return buildVesselLoadOneQcModel(AutoRmgType.autoRmgTypeCarmg);
    }

    // Three bays, each served by its own block, transfer zone, yard crane and transporter, with
    // three load units per block. Every unit gets a transfer instruction for the yard crane and a
    // load instruction for the quay crane, both placed as pending assignments, while the
    // schedulers stay disabled so nothing else creates work.
    private static AutomationWorldModel buildVesselLoadOneQcModel(AutoRmgType inAutoRmgType)
    {
        // startTime is read once and reused for the yard POW, the crane POW and every estimated
        // move time, so all times in the model share one origin even if the build takes a while.
        long startTime = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadOneQcModel");

        AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

        //
        // Project configuration
        //
        if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
        {
            // ASC run: the CARMG and UTR agents are removed and both the ASC and AGV schedulers
            // are configured with runs disabled; the CHEs receive their work as pending
            // assignments further down instead.
            modelBuilder.removeCarmgUtrAgents();

            SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration(ASC_CFG);
            ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
            modelBuilder.addConfiguration(ascSchedulerConfiguration);

            SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration(AGV_CFG);
            agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
            modelBuilder.addConfiguration(agvSchedulerConfiguration);
        }
        else
        {
            // CARMG run: the ASC and AGV agents are removed; the UTR scheduler reuses the AGV
            // configuration class under the UTR_CFG id, and it is disabled as well.
            modelBuilder.removeAscAgvAgents();

            SimCarmgSchedulerConfiguration carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration(CARMG_CFG);
            carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
            modelBuilder.addConfiguration(carmgSchedulerConfiguration);

            SimAgvSchedulerConfiguration utrSchedulerConfiguration = new SimAgvSchedulerConfiguration(UTR_CFG);
            utrSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
            modelBuilder.addConfiguration(utrSchedulerConfiguration);
        }

        //
        // Yard POW
        //
        SimPOW yardPow = new SimPOW("YARD");
        // The yard POW gets the same last-access time that getCranePow later gives the crane POW,
        // so both POWs start from one timestamp.
        yardPow.setAttribute("powLastAccessTime", new Date(startTime));
        modelBuilder.addPOW(yardPow);

        //
        // CHEs, POWs
        //
        {
            // getCraneChe marks the CHE isQc, which makes getCranePow set its trolley and hoist
            // durations: push rate 50 gives a 72 s cycle, a 36 s half cycle, 15 s hoist and 21 s
            // trolley.
            SimChe craneChe = getCraneChe("QC1");
            modelBuilder.addChe(craneChe);

            SimPOW pow = getCranePow(craneChe, 50L, startTime);
            modelBuilder.addPOW(pow);

            // The non-grounded QC transfer zone is added as a block and stored on the POW as
            // powCraneTz by getQcTz, but this method does not call setPowTz on it, unlike the
            // grounded builders.
            SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), false);
            modelBuilder.addBlock(qcTz);

            SimVessel vessel = new SimVessel("VESSEL A");
            vessel.getAssignedPows().add(pow);
            modelBuilder.addVessel(vessel);

            //
            // Queues
            //
            SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
            // Only the load queue is tied to the crane POW; the transfer queue has no POW and is
            // referenced only through the transfer instructions that name it.
            loadQueue.setPow(pow);

            SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

            //
            // Pools
            //
            SimPool utrPool = null;
            // The pool takes the transporter type's name, AGV or UTR, and the one pool object is
            // set on the yard POW, the crane POW and every transporter CHE made in the loop.
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
            {
                utrPool = new SimPool("AGV");
            }
            else
            {
                utrPool = new SimPool("UTR");
            }
            yardPow.setPool(utrPool);
            pow.setPool(utrPool);
            modelBuilder.addPool(utrPool);

            SimBin previousTransferZone = null;
            SimBin previousVesselLocation = null;

            // Each pass i builds BAY i, block ASC i with transfer zone TZ i, yard crane ASC i and
            // transporter AGV i or UTR i, then the three units for that block.
            for (int i = 1; i <= 3; i++)
            {
                SimBin vesselLocation = new SimBin("BAY" + i);
                vesselLocation.setAttribute("isVessel", Boolean.TRUE);
                modelBuilder.addBlock(vesselLocation);

                // Block and yard crane ids start with "ASC" in the CARMG run too; only the block
                // flag from getAutoRmgBlock and the CHE attribute keys tell the two families
                // apart.
                SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);
                SimBin transferZone = getWSTransferZoneBlock("TZ" + i, rmgBlock);
                modelBuilder.addBlock(rmgBlock).addBlock(transferZone);

                // TZ slot
                createTZSlot(transferZone);

                // TZ -> VESSEL path
                SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100);
                // Each transfer zone and its bay are linked both ways at distance 100, and the
                // neighbour links below cost 25, so the path graph is a ladder: a chain of zones
                // and a chain of bays joined by a rung at every position.
                modelBuilder.addPath(toVesselPath);

                // VESSEL -> TZ path
                SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100);
                modelBuilder.addPath(fromVesselPath);
                // On the first pass both previous references are null, so TZ1 and BAY1 get no
                // neighbour links; each later pass links back to the zone and bay made on the pass
                // before.
                if (previousTransferZone != null)
                {
                    // TZ -> TZ
                    SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25);
                    modelBuilder.addPath(fromPrev);

                    SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25);
                    modelBuilder.addPath(toPrev);
                }
                if (previousVesselLocation != null)
                {
                    // VESSEL -> VESSEL
                    SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25);
                    modelBuilder.addPath(fromPrev);

                    SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25);
                    modelBuilder.addPath(toPrev);
                }
                // The previous references are updated only after the neighbour paths are added;
                // moving these assignments above the two if blocks would link each zone and bay to
                // itself instead of to its neighbour.
                previousTransferZone = transferZone;
                previousVesselLocation = vesselLocation;

                //
                // RMGs
                //
                SimChe rmgChe = new SimChe("ASC" + i);
                // The yard crane starts on slot 1.1.1 of its block, which is also where the first
                // unit of that block is placed below.
                rmgChe.setLocation(getBlockLocation(rmgBlock, 1, 1, 1));
                rmgChe.setAttribute(autoRmgConstants._rmgTypeString, Boolean.TRUE);
                rmgChe.setAttribute(autoRmgConstants._rmgHoistDurationString, autoRmgConstants._defaultRmgHoistDuration);
                rmgChe.setAttribute(autoRmgConstants._rmgSpeedString, autoRmgConstants._defaultRmgSpeed);
                // The crane is assigned both its block and its transfer zone, the two kinds of
                // place its transfer instructions point at.
                rmgChe.getAssignedLocations().addAll(Arrays.asList(rmgBlock, transferZone));
                modelBuilder.addChe(rmgChe);

                //
                // ITVs
                //
                SimChe itvChe = null;
                // ASC run: an AGV with speed and lift duration. CARMG run: a UTR whose speed is
                // stored under the "agvSpeed" key and which gets no lift-duration attribute.
                if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
                {
                    itvChe = new SimChe("AGV" + i);
                    itvChe.setAttribute("isAgv", Boolean.TRUE);
                    itvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
                    itvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
                }
                else
                {
                    itvChe = new SimChe("UTR" + i);
                    itvChe.setAttribute("isUtr", Boolean.TRUE);
                    itvChe.setAttribute("agvSpeed", DEFAULT_UTR_SPEED);
                }
                // Transfer-zone slot 1.1.1 was already created and marked isTp by createTZSlot, so
                // getBlockLocation returns that same bin rather than building a new one.
                itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
                itvChe.setPool(utrPool);
                modelBuilder.addChe(itvChe);

                //
                // 3 units per RMG
                //
                for (int j = 1; j <= 3; j++)
                {
                    // Unit ids join i and j as text without a separator, giving UNIT11 through
                    // UNIT33, and unit j sits in row j, column 1, tier 1 of its own block.
                    SimUnit loadUnit = getUnit("UNIT" + i + j, getBlockLocation(rmgBlock, j, 1, 1));
                    modelBuilder.addUnit(loadUnit);

                    // The sequence passed is j, not i, so the j-th unit of every block gets the
                    // same time: j = 2 gives startTime plus 2 × 72 s = 144 s in all three blocks.
                    Date estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, j);
                    // The transfer instruction points at the transfer zone and the load
                    // instruction at the bay; both refer to the same unit and carry the same
                    // estimated move time.
                    SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, estimatedMoveTime);
                    SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, estimatedMoveTime);

                    // The yard crane's assignment starts at time 0, and each unit appends one more
                    // assignment, so the pending list follows unit order j = 1 to 3.
                    SimAssignment ascAssignment = new SimAssignment(rmgChe, Arrays.<SimInstruction>asList(transferWi));
                    ascAssignment.setStartTime(0L);
                    rmgChe.getPendingAssignments().add(ascAssignment);

                    // Only the ASC run gives the transporter a pending assignment, marked
                    // ITV_RECEIVE with start time 0; in the CARMG run the UTR starts with no work
                    // at all.
                    if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
                    {
                        SimAssignment agvAssignment = new SimAssignment(itvChe, Arrays.<SimInstruction>asList(loadWi));
                        agvAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
                        agvAssignment.setStartTime(0L);
                        itvChe.getPendingAssignments().add(agvAssignment);
                    }

                    // The quay crane's assignment wraps the same load instruction object that the
                    // AGV's assignment holds, so the two CHEs refer to one instruction rather than
                    // two copies built separately.
                    SimAssignment craneAssignment = new SimAssignment(craneChe, Arrays.<SimInstruction>asList(loadWi));
                    craneChe.getPendingAssignments().add(craneAssignment);
                }
            }
        }

        // buildWorldModel runs once every part has been added; nothing is registered with the
        // builder after this call.
        return modelBuilder.buildWorldModel();
    }
    // Agent set handed to the two-argument AutomationModelBuilder constructor by the grounded
    // builders served by ASHs. The array is public and its elements can be reassigned by any
    // caller, which would change the agents those builders request.
    public static final String[] ASH_AGENTS = new String[]{
        "QC", "ASC", "ASH", "OTR"};

    // Ten bays with one load unit each, where the load unit at tier 1 of slot 1.1 has two more
    // units stacked on it at tiers 2 and 3 that carry no work instructions of their own.
    // Schedulers are disabled and the ASC, AGV and QC all hold pending assignments.
    public static AutomationWorldModel buildVesselLoadOneQcRehandleModel() {
        long n = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("buildVesselLoadOneQcRehandleModel");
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

        // Ten passes, one per bay; pass i also builds ASC block i, TZ i, crane ASC i, AGV i and
        // one load unit, then the two units stacked above it.
        for (int i = 1; i <= 10; ++i) {
            // BAY
            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);
            // ASC BLOCK
            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            modelBuilder.addBlock(ascBlock).addBlock(transferZone);
            // createTZSlot marks the 20 slots of the waterside transfer zone (5 bays by 4 columns,
            // tier 1) with isTp; the AGV below starts on the first of them.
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
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);

            // AGV
            SimChe agvChe = new SimChe("AGV" + i);
            agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            agvChe.setAttribute("isAgv", Boolean.TRUE);
            agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
            agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            agvChe.setPool(agvPool);
            modelBuilder.addChe(agvChe);

            // UNIT
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
            // The load unit sits at tier 1 of slot 1.1, the same stack position the two extra
            // units occupy at tiers 2 and 3 later in the pass.
            modelBuilder.addUnit(loadUnit);

            // Work Instructions
            Date emt = calculateEstimatedMoveTime(pow, n, i);
            // Here the sequence is the bay index, so bay 1 is due at startTime plus 72 s and bay
            // 10 at startTime plus 720 s; transfer and load share the time.
            SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
            SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);

            // ASC Assignment
            SimAssignment ascAssignment = new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi));
            // Both the ASC and AGV assignments start at time 0; the QC assignment added after them
            // gets no explicit start time.
            ascAssignment.setStartTime(0L);
            ascChe.getPendingAssignments().add(ascAssignment);
            // AGV Assignment
            SimAssignment agvAssignment = new SimAssignment(agvChe, Arrays.<SimInstruction>asList(loadWi));
            agvAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            agvAssignment.setStartTime(0L);
            agvChe.getPendingAssignments().add(agvAssignment);
            // QC Assignment
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.<SimInstruction>asList(loadWi)));

            // BLOCKING UNITS
            SimUnit unit112 = getUnit("Blocking ASC" + i + ".1.1.2", getBlockLocation(ascBlock, 1, 1, 2));
            modelBuilder.addUnit(unit112);
            // A fresh ValueObject replaces the one getUnit attached. Because it starts empty,
            // every setFieldIfNotPresentOrNull writes its value; the fields match getUnit's plus a
            // stacking factor, "112" here and "113" for the unit above, echoing each unit's slot
            // suffix.
            ValueObject vo = new ValueObject("UnitFacilityVisit");
            vo.setEntityPrimaryKey(unit112.getId());
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM20);
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_EQTYPE_HEIGHT, EquipNominalHeightEnum.NOM21);
            vo.setFieldIfNotPresentOrNull(UnitField.UNIT_IS_OOG, false);
            vo.setFieldIfNotPresentOrNull(UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.VESSEL);
            vo.setFieldIfNotPresentOrNull(InventoryField.UFV_STACKING_FACTOR, "112");
            unit112.setValueObject(vo);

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
        return modelBuilder.buildWorldModel();
    }

    // Ten bays with one load unit per block, laid out like the stacked-unit model without the
    // extra units; each transfer zone is flagged locHasRack and no assignment gets an explicit
    // start time.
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
            // The rack flag is set before createTZSlot so that the attribute copy getBlockLocation
            // makes when it creates each of the 20 slots includes locHasRack.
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
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);

            // AGV
            SimChe agvChe = new SimChe("AGV" + i);
            agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            agvChe.setAttribute("isAgv", Boolean.TRUE);
            agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
            agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            agvChe.setPool(agvPool);
            modelBuilder.addChe(agvChe);

            // UNIT
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);

            // Work Instructions
            Date emt = calculateEstimatedMoveTime(pow, n, i);
            // Transfer and load instructions share the bay's sequence: bay i is due at startTime
            // plus 72·i seconds.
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

    // Grounded load: ten bays, ASH transporters instead of AGVs, an ASH scheduler configuration
    // and a grounded QC transfer zone set as the crane POW's zone; the builder is created with
    // ASH_AGENTS and no agents are removed.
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
        // getQcTz already stores this zone on the POW as powCraneTz; setPowTz below registers it
        // through the POW's own setter as well, and isQcTp marks it as the quay transfer point.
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
            // locIsGrounded is set before createTZSlot so each slot inherits it through
            // getBlockLocation's attribute copy.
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
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);

            // ASH
            SimChe ashChe = new SimChe("ASH" + i);
            // The ASH starts on slot 1.1.1 of the transfer zone, reused from createTZSlot, and
            // joins the ASH pool shared by the yard and crane POWs.
            ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ashChe.setAttribute("isAsh", Boolean.TRUE);
            ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
            ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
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
            // ASH assignments carry ITV_RECEIVE like the AGV ones and get no explicit start time.
            ashAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            ashChe.getPendingAssignments().add(ashAssignment);
            // QC Assignment
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.<SimInstruction>asList(loadWi)));
        }
        return modelBuilder.buildWorldModel();
    }

	//
	// Creates a model with one QC and five ASCs; each AGV twin-loads two boxes to the vessel
	//
	public static AutomationWorldModel buildVesselTwinLoadOneQcModel() {
		// n is the single time base for both POWs and every estimated move time in the twin-load
		// model.
		long n = AutomationModelFactory.now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinLoadOneQcModel");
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

		//
		// Create a pool of AGVs of size 5
		//
		SimPool agvPool = new SimPool("AGV");
		yardPow.setPool(agvPool); // Assign AGV pool to the yard POW and the crane POW
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);

		// Used to wire up transfer zone paths
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;

		// Five blocks, each feeding two bays: bay numbers are 2(i−1)+j, so block 3 serves BAY5 and
		// BAY6, and the bays across all blocks are chained in order BAY1 to BAY10.
		for (int i=1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);

			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);

			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			// Twenty transfer points per zone are created here; AGV i later starts on the first of
			// them.
			createTZSlot(transferZone);

			// Create a path from the previous transfer zone to this transfer zone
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
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
			agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			agvChe.setPool(agvPool); // Assign AGV CHE to the pool
			modelBuilder.addChe(agvChe);

			List<SimInstruction> loadWis = new ArrayList<>();
			for (int j=1; j <= 2; j++) {

				// Create a vessel bay
				SimBin vesselLocation = new SimBin("BAY" + (2*(i-1)+j));
				vesselLocation.setAttribute("isVessel", Boolean.TRUE);
				modelBuilder.addBlock(vesselLocation);

				// Both bays of a block link to that block's transfer zone at 100; a bay has no
				// direct path to another block's zone, only the 25-long chains.
				SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
				modelBuilder.addPath(toVesselPath);
				SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
				modelBuilder.addPath(fromVesselPath);

				// Wire a path between vessel locations
				if (previousVesselLocation != null) {
					SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
					modelBuilder.addPath(fromPrev);
					SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
					modelBuilder.addPath(toPrev);
				}
				// previousVesselLocation carries over between blocks, so BAY3 is linked to BAY2
				// even though the two bays belong to different blocks.
				previousVesselLocation = vesselLocation;

				// Create a unit on the ASC
				SimUnit loadUnit = getUnit("UNIT" + (2*(i-1)+j), getBlockLocation(ascBlock, j, 1, 1));
				modelBuilder.addUnit(loadUnit);

				// Both units of a twin share the same estimated move time
				Date emt = calculateEstimatedMoveTime(pow, n, i);

				// Each transfer instruction becomes its own single-instruction ASC assignment,
				// while the load instructions are collected in loadWis for pairing after the inner
				// loop.
				SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);
				ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi)));
				loadWis.add(loadWi);
			}
			// Pairing needs exactly two entries, which the j loop guarantees: entry 0 is
			// TWIN_FIRST and entry 1 TWIN_SECOND, and each names the other as its companion, so
			// either can be used to find the pair.
			loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
			loadWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());

			loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
			loadWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// All instructions are assigned to the same AGV CHE
			SimAssignment agvAssignment = new SimAssignment(agvChe, loadWis);
			// A single AGV assignment carries both twin load instructions, marked ITV_RECEIVE, so
			// the pair reaches the AGV as one assignment.
			agvAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
			agvChe.getPendingAssignments().add(agvAssignment);

			// The QC also receives one assignment holding both load instructions of the pair.
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));
		}

		return modelBuilder.buildWorldModel();
	}

	//
	// Creates a model with one QC with a grounded transfer zone and five ASCs; each ASH twin-loads two boxes to the vessel
	//
	public static AutomationWorldModel buildVesselTwinLoadGroundedOneQcModel() {
		long n = AutomationModelFactory.now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinLoadGroundedOneQcModel", ASH_AGENTS);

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

		// The QC transfer zone here is grounded, flagged isQcTp and set as the POW's zone; the
		// block zones reach it over the 100-long paths added inside the loop.
		SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
		qcTz.setAttribute("isQcTp", Boolean.TRUE);
		pow.setPowTz(qcTz);
		modelBuilder.addBlock(qcTz);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);
		// The load queue is located at the QC transfer zone, whereas the ungrounded twin-load
		// model leaves its queue without a location.
		loadQueue.setLocation(qcTz);

		SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

		//
		// Create a pool of ASHs of size 5
		//
		SimPool ashPool = new SimPool("ASH");
		yardPow.setPool(ashPool); // Assign ASH pool to the yard POW and the crane POW
		pow.setPool(ashPool);
		modelBuilder.addPool(ashPool);

		// Used to wire up transfer zone paths
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;

		for (int i=1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);

			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);

			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);

			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			// Every block's transfer zone is linked both ways to the single QC transfer zone at
			// 100, in addition to the zone-to-bay links made inside the j loop.
			SimPath fromQcTz = new SimPath(qcTz, transferZone, 100L);
			modelBuilder.addPath(fromQcTz);
			SimPath toQcTz = new SimPath(transferZone, qcTz, 100L);
			modelBuilder.addPath(toQcTz);

			// Create a path from the previous transfer zone to this transfer zone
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
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
			ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
			ashChe.setPool(ashPool); // Assign ASH CHE to the pool
			modelBuilder.addChe(ashChe);

			List<SimInstruction> loadWis = new ArrayList<>();
			for (int j=1; j <= 2; j++) {

				// Create a vessel bay
				SimBin vesselLocation = new SimBin("BAY" + (2*(i-1)+j));
				vesselLocation.setAttribute("isVessel", Boolean.TRUE);
				modelBuilder.addBlock(vesselLocation);

				SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
				modelBuilder.addPath(toVesselPath);
				SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
				modelBuilder.addPath(fromVesselPath);

				// Wire a path between vessel locations
				if (previousVesselLocation != null) {
					SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
					modelBuilder.addPath(fromPrev);
					SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
					modelBuilder.addPath(toPrev);
				}
				previousVesselLocation = vesselLocation;

				// Create a unit on the ASC
				SimUnit loadUnit = getUnit("UNIT" + (2*(i-1)+j), getBlockLocation(ascBlock, j, 1, 1));
				modelBuilder.addUnit(loadUnit);

				// Both units of a twin share the same estimated move time
				Date emt = calculateEstimatedMoveTime(pow, n, i);

				SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);
				ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi)));
				loadWis.add(loadWi);
			}
			loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
			loadWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());

			loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
			loadWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// All instructions are assigned to the same ASH CHE
			SimAssignment ashAssignment = new SimAssignment(ashChe, loadWis);
			ashAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
			ashChe.getPendingAssignments().add(ashAssignment);

			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));
		}

		return modelBuilder.buildWorldModel();
	}

	/**
	 * Returns a model with one QC, an ASC per block, and an AGV per ASC
	 * @return An automation world model
	 */
	public static AutomationWorldModel buildVesselLoadOneQcNoPendingModel() {
		return buildVesselLoadOneQcNoPendingModel(AutoRmgType.autoRmgTypeAsc);
	}

	/**
	 * Returns a model with one QC, a CARMG per block, and a UTR per CARMG
	 * @return An automation world model
	 */
	public static AutomationWorldModel buildVesselLoadOneQcCarmgNoPendingModel() {
		return buildVesselLoadOneQcNoPendingModel(AutoRmgType.autoRmgTypeCarmg);
	}

	/**
	 * Returns a model with one QC, an ASC or CARMG per block, and an AGV or UTR per ASC or CARMG
	 * @return An automation world model
	 */
	private static AutomationWorldModel buildVesselLoadOneQcNoPendingModel(AutoRmgType inAutoRmgType) {
		// Ten bays with one load unit per block; the load instruction is the only instruction
		// made, and only the QC receives pending assignments, so there is no transfer instruction
		// and no yard crane or transporter assignment.
		long n = AutomationModelFactory.now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadOneQcNoPendingModel");
		AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

		if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
			modelBuilder.removeCarmgUtrAgents();

			SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
			// Schedulers are enabled here; the yard crane scheduler gets a run limit of 2 and the
			// AGV scheduler no limit at all.
			ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
			ascSchedulerConfiguration.setSchedulerRunLimit(2L);
			modelBuilder.addConfiguration(ascSchedulerConfiguration);

			SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
			agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
			modelBuilder.addConfiguration(agvSchedulerConfiguration);
		} else {
			// The CARMG run adds only the CARMG configuration with its run limit of 2; no UTR
			// scheduler configuration is added.
			modelBuilder.removeAscAgvAgents();

			SimCarmgSchedulerConfiguration carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration("CARMG_CFG");
			carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
			carmgSchedulerConfiguration.setSchedulerRunLimit(2L);
			modelBuilder.addConfiguration(carmgSchedulerConfiguration);
		}

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(n));

		modelBuilder.addPOW(yardPow);

		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50L, n);
		modelBuilder.addPOW(pow);

		// The QC transfer zone is made non-grounded and added as a block, but it is not set as the
		// POW's transfer zone and no path leads to it from the loop.
		SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), false);
		modelBuilder.addBlock(qcTz);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

		// Create a pool of AGVs or UTRs
		SimPool itvPool = null;
		if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
			itvPool = new SimPool("AGV");
		} else {
			itvPool = new SimPool("UTR");
		}
		yardPow.setPool(itvPool); // Assign ITV pool to the yard POW and the crane POW
		pow.setPool(itvPool);
		modelBuilder.addPool(itvPool);

		// Used to wire up transfer zone paths
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;

		// Create 10 bays
		for (int i=1; i <= 10; i++) {
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			// Each bay names itself as its bollard, which the pending variant does not set.
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			// Block ids are "ASC" plus i for both crane families; getAutoRmgBlock only changes the
			// flag.
			SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);

			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, rmgBlock);

			modelBuilder.addBlock(rmgBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);

			// Create a path from the previous transfer zone to this transfer zone
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}

			// Wire a path between vessel locations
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
				itvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
				itvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			} else {
				itvChe = new SimChe("UTR" + i);
				itvChe.setAttribute("isUtr", Boolean.TRUE);
				itvChe.setAttribute("agvSpeed", DEFAULT_UTR_SPEED);
			}
			itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			itvChe.setPool(itvPool); // Assign the ITV CHE to the pool
			modelBuilder.addChe(itvChe);

			// Create a unit on the ASC or CARMG slot (1,1,1)
			SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(rmgBlock, 1, 1, 1));
			// The unit starts in slot 1.1.1 of its block, the slot the yard crane also starts on.
			modelBuilder.addUnit(loadUnit);

			// One load instruction per bay, due at startTime plus 72·i seconds, with getLoadWork's
			// default ROWHIGH preferred transfer location; no transfer instruction is created.
			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, n, i));

			// These ten assignments on the quay crane are the only pending assignments in the
			// model.
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.<SimInstruction>asList(loadWi)));
		}

		return modelBuilder.buildWorldModel();
	}

	// Ten-bay load model with racked transfer zones and an extra parking block; schedulers are
	// enabled and only the quay crane gets pending assignments.
	public static AutomationWorldModel buildVesselLoadRackOneQcNoPendingModel()
	{
		long n = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadRackOneQcNoPendingModel");
		modelBuilder.removeCarmgUtrAgents();

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		// Run limit 2 for the ASC scheduler; the AGV scheduler is enabled without one.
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

		// Parking block ASC_Parking and its waterside zone TZ_Parking get no crane, unit or work;
		// the zone's 20 slots are marked by createTZSlot before the block is added.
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
			// locHasRack is set before createTZSlot so all 20 slots copy it.
			transferZone.setAttribute("locHasRack", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);

			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);

			// The parking zone gets its own pair of 100-long paths to every one of the ten bays.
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

				// On pass i previousTransferZone is TZ(i−1), so the parking zone is linked at 25
				// to TZ1 through TZ9; TZ10 never becomes a previous zone and gets no parking link.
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
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
			agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
			modelBuilder.addUnit(loadUnit);

			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, n, i));
			// Single-instruction QC assignment built from an explicit array, equivalent to
			// Arrays.asList(loadWi).
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));
		}

		return modelBuilder.buildWorldModel();
	}

	// Grounded counterpart of the rack no-pending model: ASH transporters, grounded transfer
	// zones, a grounded QC zone set as the POW's zone, and the same parking block and parking
	// links.
	public static AutomationWorldModel buildVesselLoadGroundedOneQcNoPendingModel()
	{
		long n = now();
		// Built with ASH_AGENTS, and unlike the AGV variant no removeCarmgUtrAgents call follows.
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadGroundedOneQcNoPendingModel", ASH_AGENTS);

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2L);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
		// The ASH scheduler is enabled without a run limit, the ASC one with limit 2.
		ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(ashSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(n));
		modelBuilder.addPOW(yardPow);

		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50L, n);
		modelBuilder.addPOW(pow);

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
			// locIsGrounded is set before createTZSlot so every slot copies it.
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

				// Same parking wiring as the rack model: TZ1 through TZ9 are linked to TZ_Parking
				// at 25, TZ10 is not.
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
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			// ASH i starts on transfer-zone slot 1.1.1 and joins the pool shared by the yard and
			// crane POWs.
			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
			ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
			modelBuilder.addUnit(loadUnit);

			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, n, i));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));
		}

		return modelBuilder.buildWorldModel();
	}

	// One ASC block, one transfer zone and a parallel buffer serve all ten bays; the AGVs start
	// parked in the buffer and only the quay crane gets pending work.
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
		// The parallel buffer is a single lane: getParallelBufferBlock gives it bays 1 to 100, one
		// column and one tier.
		SimBin parallelBuffer = getParallelBufferBlock("PB1");

		modelBuilder.addBlock(ascBlock).addBlock(transferZone).addBlock(parallelBuffer);
		createTZSlot(transferZone);

		// The casts rely on getParallelBufferBlock storing these bounds as Integer; unboxing would
		// throw NullPointerException if either attribute were missing.
		int firstRow = (Integer) parallelBuffer.getAttribute("locBlockFirstBay");
		int lastRow = (Integer) parallelBuffer.getAttribute("locBlockLastBay");

		// Creates all 100 buffer slots with two-way paths to the transfer zone of length 50 +
		// 10·i: row 1 is 60, row 10 is 150 and row 100 is 1050, so higher rows lie farther away.
		for (int i = firstRow; i <= lastRow; i++)
		{
			SimBin pbSlot = getBlockLocation(parallelBuffer, i, 1, 1);
			SimPath toPbPath = new SimPath(transferZone, pbSlot, 50L + 10 * i);
			modelBuilder.addPath(toPbPath);

			SimPath fromPbPath = new SimPath(pbSlot, transferZone, 50L + 10 * i);
			modelBuilder.addPath(fromPbPath);
		}

		// The single ASC is ASC1 and is assigned the block and its transfer zone.
		SimChe ascChe = new SimChe("ASC1");
		ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
		ascChe.setAttribute("isAsc", Boolean.TRUE);
		ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
		ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
		ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
		modelBuilder.addChe(ascChe);

		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 10; i++)
		{
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			modelBuilder.addBlock(vesselLocation);

			// Every bay links to the one transfer zone at 100, and the bays are chained at 25 as
			// in the other layouts.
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
			// AGV i is parked on buffer row i, a slot already created by the path loop above, so
			// getBlockLocation returns that existing bin with its paths.
			agvChe.setLocation(getBlockLocation(parallelBuffer, i, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
			agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			// All ten units share row 1 of the block and spread over columns 1 to 10: UNIT4 is at
			// ASC1.1.4.1.
			SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, i, 1));
			modelBuilder.addUnit(loadUnit);

			// Estimated move times follow the bay index, 72 s apart.
			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, n, i));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));
		}

		return modelBuilder.buildWorldModel();
	}

    // Discharge counterpart of the one-ASC load model: ten units start on the bays and are all
    // discharged to one block slot, with the AGVs parked in the parallel buffer and only the QC
    // holding work.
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

        // Same Integer casts as the load variant; bounds 1 and 100 give 100 buffer slots.
        int rowFirst = (Integer) pb.getAttribute("locBlockFirstBay");
        int rowLast = (Integer) pb.getAttribute("locBlockLastBay");

        for (int i = rowFirst; i <= rowLast; i++) {
            SimBin pbRow = getBlockLocation(pb, i, 1, 1);
            // Buffer row i is 50 + 10·i from the transfer zone in both directions; row 5 is 100.
            SimPath path = new SimPath(tz, pbRow, 50L + 10*i);
            builder.addPath(path);

            path = new SimPath(pbRow, tz, 50L + 10*i);
            builder.addPath(path);
        }

        SimChe che = new SimChe("ASC1");
        che.setLocation(getBlockLocation(asc, 1, 1, 1));
        che.setAttribute("isAsc", Boolean.TRUE);
        che.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
        che.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
        che.getAssignedLocations().addAll(Arrays.asList(asc, tz));
        builder.addChe(che);

        SimBin vesselBay = null;

        // i numbers bays and AGVs from 1 and j numbers units from 11, so bay i holds UNIT(i+10).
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

            SimChe agv = new SimChe("AGV" + i);
            agv.setLocation(getBlockLocation(pb, i, 1, 1));
            agv.setAttribute("isAgv", Boolean.TRUE);
            agv.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
            agv.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            agv.setPool(pool);
            builder.addChe(agv);

            // The unit sits on the bay bin itself, not on a slot within it.
            SimUnit unit = getUnit("UNIT" + j, bay);
            builder.addUnit(unit);

            Date estimatedMoveTime = calculateEstimatedMoveTime(qcPow, t, i);
            SimWork wi = getDischargeWork(wq, getBlockLocation(asc, 2, 1, 1), unit, estimatedMoveTime);
            SimAssignment assignment = new SimAssignment(qc,
                Arrays.asList(new SimInstruction[]{wi}));
            qc.getPendingAssignments().add(assignment);
        }

        return builder.buildWorldModel();
    }

    // Twin load with enabled schedulers: five blocks feed one shared vessel bay, and each block
    // contributes one twin pair to the QC's pending list. It uses the same model name as
    // buildVesselTwinLoadOneQcModel.
    public static AutomationWorldModel buildVesselTwinLoadOneQcNoPendingModel() {
        long t = now();

        AutomationModelBuilder builder = new AutomationModelBuilder("VesselTwinLoadOneQcModel");

        builder.removeCarmgUtrAgents();

        SimAscSchedulerConfiguration ascCfg = new SimAscSchedulerConfiguration("ASC_CFG");
        ascCfg.setSchedulerRunDisabled(Boolean.FALSE);
        // A run limit of 15 instead of the 2 used by the single-box no-pending models.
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

        // A single bay named "BAY" stands for the whole vessel; it is its own bollard and the load
        // queue's location.
        SimBin vesselBay = new SimBin("BAY");
        vesselBay.setAttribute("isVessel", Boolean.TRUE);
        vesselBay.setAttribute("vesselBayBollard", vesselBay);
        builder.addBlock(vesselBay);
        wq.setLocation(vesselBay);

        SimBin prevTz = null;

        for (int i = 1; i <= 5; i++) {
            SimBin asc = getAscBlock("ASC" + i);
            SimBin tz = getWSTransferZoneBlock("TZ" + i, asc);
            builder.addBlock(asc).addBlock(tz);

            createTZSlot(tz);

            // Transfer zones are chained at 25; each zone also gets a two-way 100 path to the one
            // bay further down.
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
            che.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            che.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            che.getAssignedLocations().addAll(Arrays.asList(asc, tz));
            builder.addChe(che);

            SimChe agv = new SimChe("AGV" + i);
            agv.setLocation(getBlockLocation(tz, 1, 1, 1));
            agv.setAttribute("isAgv", Boolean.TRUE);
            agv.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
            agv.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            // AGVs start with repositionStatus COMPLETE, an attribute the pending twin model does
            // not set.
            agv.setAttribute("repositionStatus", DriveInstructionStatusEnum.COMPLETE);
            agv.setPool(pool);
            builder.addChe(agv);

            SimPath path = new SimPath(tz, vesselBay, 100L);
            builder.addPath(path);
            path = new SimPath(vesselBay, tz, 100L);
            builder.addPath(path);

            List<SimInstruction> wis = new ArrayList<>();

            for (int j = 1; j <= 2; j++) {
                SimUnit unit = getUnit("UNIT" + (2*(i-1)+j), getBlockLocation(asc, j, i, 1));
                builder.addUnit(unit);

                Date estimatedMoveTime = calculateEstimatedMoveTime(qcPow, t, i);
                // The load target is a slot inside the single bay, BAY.j.i.1, which
                // getBlockLocation creates as a child of the bay with the bay's attributes copied.
                SimWork wi = getLoadWork(wq, getBlockLocation(vesselBay, j, i, 1), unit, estimatedMoveTime);
                wis.add(wi);
            }

            // Twin pairing as in the other twin models; both instructions share sequence i, so
            // block 2's pair is due at startTime plus 144 s.
            wis.get(0).setAttribute("workTwinCompanion", wis.get(1));
            wis.get(0).setAttribute("workItvDispatchOrder",
                JobExecutionOrderEnum.TWIN_FIRST.convertTo());

            wis.get(1).setAttribute("workTwinCompanion", wis.get(0));
            wis.get(1).setAttribute("workItvDispatchOrder",
                JobExecutionOrderEnum.TWIN_SECOND.convertTo());

            // One QC assignment per block holds the pair, giving five assignments in block order.
            SimAssignment assignment = new SimAssignment(qc, wis);
            qc.getPendingAssignments().add(assignment);
        }

        return builder.buildWorldModel();
    }

    // Grounded twin load with enabled schedulers: ASH transporters, grounded transfer zones and a
    // grounded QC zone, otherwise the same layout as the AGV variant, including a model name
    // shared with buildVesselTwinLoadGroundedOneQcModel.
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
            // The grounded flag is set before createTZSlot so the slots copy it.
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

            SimChe asc1 = new SimChe("ASC" + i);
            asc1.setLocation(getBlockLocation(asc, 1, 1, 1));
            asc1.setAttribute("isAsc", Boolean.TRUE);
            asc1.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            asc1.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            asc1.getAssignedLocations().addAll(Arrays.asList(asc, tz));
            builder.addChe(asc1);

            SimChe ash = new SimChe("ASH" + i);
            ash.setLocation(getBlockLocation(tz, 1, 1, 1));
            ash.setAttribute("isAsh", Boolean.TRUE);
            ash.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
            ash.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
            // ASHs start with repositionStatus COMPLETE, like the AGVs in the ungrounded variant.
            ash.setAttribute("repositionStatus", DriveInstructionStatusEnum.COMPLETE);
            ash.setPool(pool);
            builder.addChe(ash);

            // Each zone links both ways to the single bay at 100.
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

    public static AutomationWorldModel buildVesselDischargeOneQcModel() {
        return buildVesselDischargeOneQcModel(AutoRmgType.autoRmgTypeAsc);
    }

    public static AutomationWorldModel buildVesselDischargeOneQcCarmgModel() {
        return buildVesselDischargeOneQcModel(AutoRmgType.autoRmgTypeCarmg);
    }

    // Three bays with three discharge units each; the QC, the yard crane and, in the ASC run, the
    // AGV all hold pending assignments while the schedulers stay disabled.
    private static AutomationWorldModel buildVesselDischargeOneQcModel(AutoRmgType inAutoRmgType) {
        long n = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDischargeOneQcModel");

        AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);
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

            // In the CARMG run only the CARMG configuration is added, with runs disabled, and no
            // UTR configuration.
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

        // The discharge queue is tied to the crane POW; the transfer queue has none.
        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);

        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        SimPool itvPool = null;
        if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
            itvPool = new SimPool("AGV");
        } else {
            itvPool = new SimPool("UTR");
        }

        yardPow.setPool(itvPool);
        pow.setPool(itvPool);

        modelBuilder.addPool(itvPool);

        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;
        // Three passes: bay i, block and zone i, yard crane and transporter i, then three
        // discharge units.
        for (int i = 1; i <= 3; i++) {
            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);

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
                itvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
                itvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            } else {
                itvChe = new SimChe("UTR" + i);
                itvChe.setAttribute("isUtr", Boolean.TRUE);
                itvChe.setAttribute("agvSpeed", DEFAULT_UTR_SPEED);
            }

            itvChe.setPool(itvPool);
            itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));

            modelBuilder.addChe(itvChe);

            for (int j = 1; j <= 3; j++) {
                // Ids UNIT11 through UNIT33 come from i and j joined as text; each unit starts on
                // the bay bin.
                SimUnit dischargeUnit = getUnit("UNIT" + i + j, vesselLocation);
                modelBuilder.addUnit(dischargeUnit);

                // The sequence is j, so the j-th unit of each bay shares one time, e.g. j = 3
                // gives startTime plus 216 s in all three bays.
                Date emt = calculateEstimatedMoveTime(pow, n, j);
                // The discharge instruction ends at the transfer zone; the transfer instruction
                // then takes the unit to row j of the block, so the three units fill rows 1 to 3.
                SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
                SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(rmgBlock, j, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);

                // Each CHE's pending list follows unit order j = 1 to 3 within the bay.
                craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));

                // Only the ASC run gives the transporter the discharge instruction; in the CARMG
                // run the UTR gets nothing.
                if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                    SimAssignment simAssignment = new SimAssignment(itvChe, Arrays.asList(new SimInstruction[]{dischargeWi}));
                    simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
                    itvChe.getPendingAssignments().add(simAssignment);
                }

                // The yard crane's transfer assignment is added in both runs and has no explicit
                // start time.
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
        // n is the one time base for this rack discharge model's POWs and move times.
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
        // j numbers units from 11 and is advanced at the end of each pass, so bay i carries
        // UNIT(i+10).
        int j = 11;
        for (int i = 1; i <= 10; i++) {

            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);

            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            // The rack flag is set before createTZSlot so each slot copies it.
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
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));

            modelBuilder.addChe(ascChe);

            SimChe agvChe = new SimChe("AGV" + i);
            agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            agvChe.setAttribute("isAgv", Boolean.TRUE);
            agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
            agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            agvChe.setPool(agvPool);

            modelBuilder.addChe(agvChe);

            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelBuilder.addUnit(dischargeUnit);

            // Estimated move time by bay index: bay 4 is due at startTime plus 288 s, shared by
            // its discharge and transfer instructions.
            Date emt = calculateEstimatedMoveTime(pow, n, i);
            SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
            // All ten transfers end at slot 2.1.1 of their own block.
            SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);

            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));

            SimAssignment agvAssignment = new SimAssignment(agvChe, Arrays.asList(new SimInstruction[]{dischargeWi}));
            agvAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            agvChe.getPendingAssignments().add(agvAssignment);

            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(new SimInstruction[]{transferWi})));

            j++;
        }

        return modelBuilder.buildWorldModel();
    }

    // Grounded discharge: ten bays with one unit each, ASHs and a grounded QC transfer zone; the
    // schedulers are disabled and the QC, ASC and ASH all hold pending work.
    public static AutomationWorldModel buildVesselDischargeGroundedOneQcModel() {
        long n = now();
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

        // Unit counter starting at 11, incremented at the end of each pass.
        int j = 11;
        for (int i = 1; i <= 10; i++) {

            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLocation);

            SimBin ascBlock = getAscBlock("ASC" + i);
            SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
            // The grounded flag is set before createTZSlot.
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
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));

            modelBuilder.addChe(ascChe);

            SimChe ashChe = new SimChe("ASH" + i);
            ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ashChe.setAttribute("isAsh", Boolean.TRUE);
            ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
            ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
            ashChe.setPool(ashPool);

            modelBuilder.addChe(ashChe);

            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelBuilder.addUnit(dischargeUnit);

            Date emt = calculateEstimatedMoveTime(pow, n, i);
            SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
            SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);

            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));

            // The ASH receives the same discharge instruction object as the QC.
            SimAssignment ashAssignment = new SimAssignment(ashChe, Arrays.asList(new SimInstruction[]{dischargeWi}));
            ashAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            ashChe.getPendingAssignments().add(ashAssignment);

            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(new SimInstruction[]{transferWi})));

            j++;
        }

        return modelBuilder.buildWorldModel();
    }

  /**
   * Create a model with one QC twin-discharging onto AGVs and return a world model built from it.
   *
   * @return AutomationWorldModel The ASC-TWIN World Model
   */
  public static AutomationWorldModel buildVesselTwinDischargeOneQcModel() {
    // n is the time base for both POWs and all ten discharge times.
    long n = now();
    // Create the model builder
    AutomationModelBuilder modelBuilder;
    modelBuilder = new AutomationModelBuilder("VesselTwinDischargeOneQcModel");
    modelBuilder.removeCarmgUtrAgents();

    // ASC Configuration
    SimAscSchedulerConfiguration ascSchedulerConfiguration;
    ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
    ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
    modelBuilder.addConfiguration(ascSchedulerConfiguration);

    // AGV Configuration
    SimAgvSchedulerConfiguration agvSchedulerConfiguration;
    agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
    agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
    modelBuilder.addConfiguration(agvSchedulerConfiguration);

    // Use a single pool for all equipment
    // YARD Represents UNIT starting point
    SimPOW yardPow = new SimPOW("YARD");
    yardPow.setAttribute("powLastAccessTime", new Date(n));

    modelBuilder.addPOW(yardPow);

    // Create and add qc1 crane to model
    SimChe craneChe = getCraneChe("QC1");
    modelBuilder.addChe(craneChe);

    // Create and add POW for crane
    SimPOW pow = getCranePow(craneChe, 50l, n);

    modelBuilder.addPOW(pow);
    SimVessel vessel = new SimVessel("VESSEL A");
    vessel.getAssignedPows().add(pow);
    modelBuilder.addVessel(vessel);

    // Create the discharge queue
    SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
    // The discharge queue has no location here; the grounded twin discharge model places its queue
    // at the QC zone.
    dischargeQueue.setPow(pow);

    // Create the transfer queue
    SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

    // Create and assign the AGV itv Pool
    SimPool agvPool = new SimPool("AGV");
    yardPow.setPool(agvPool);
    pow.setPool(agvPool);
    modelBuilder.addPool(agvPool);


    SimBin previousTransferZone = null;
    SimBin previousVesselLocation = null;
    // Each ASC TZ serves two vessel bays: 1,2 -- 3,4 -- 5,6 -- 7,8 -- 9,10
    int bay = 1;
    // Five blocks with two bays each; bay numbers come from the running counter, so blocks 1 to 5
    // serve BAY1-BAY2 through BAY9-BAY10.
    for (int i = 1; i <= 5; i++) {
      // Create the ASC Block
      SimBin ascBlock = getAscBlock("ASC" + i);
      // Create the TZ Block
      SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
      modelBuilder.addBlock(ascBlock).addBlock(transferZone);
      // Create the transfer zone slot
      createTZSlot(transferZone);

      // Create the paths between neighbouring transfer zones
      if (previousTransferZone != null) {
        SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
        modelBuilder.addPath(fromPrev);
        SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
        modelBuilder.addPath(toPrev);
      }
      previousTransferZone = transferZone;

      // Build the ASC
      SimChe ascChe = new SimChe("ASC" + i);
      ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
      ascChe.setAttribute("isAsc", Boolean.TRUE);
      ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
      ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
      // Configure new style assigned locations
      ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
      modelBuilder.addChe(ascChe);

      // Build the AGV
      SimChe agvChe = new SimChe("AGV" + i);
      agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
      agvChe.setAttribute("isAgv", Boolean.TRUE);
      agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
      agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);

      // Assign the AGV to the pool
      agvChe.setPool(agvPool);
      modelBuilder.addChe(agvChe);

      // Create ASC and AGV work instructions

      List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
      for (int j = 1; j <= 2; j++) {

        // Post-increment: the first pass names BAY1 and leaves the counter at 2.
        SimBin vesselLocation = new SimBin("BAY" + bay++);
        vesselLocation.setAttribute("isVessel", Boolean.TRUE);

        modelBuilder.addBlock(vesselLocation);
        // Paths to pick up and deliver locations
        SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
        modelBuilder.addPath(toVesselPath);
        SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
        modelBuilder.addPath(fromVesselPath);

        // Path between vessel locations
        if (previousVesselLocation != null) {
          SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25l);
          modelBuilder.addPath(fromPrev);
          SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25l);
          modelBuilder.addPath(toPrev);
        }

        previousVesselLocation = vesselLocation;

        // Create the unit to be moved
        SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + j), vesselLocation);
        // Unit 2(i−1)+j, UNIT1 to UNIT10, starts on its bay bin.
        modelBuilder.addUnit(dischargeUnit);

        // Generate an estimated move time
        Date emt = calculateEstimatedMoveTime(pow, n, i);

        // Create Work instructions for the discharges on the queue
        SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
        // Create work instructions for the transfers on the queue
        SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(ascBlock, j, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);
        // Assign the transfer instruction to the ASC
        ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
        // Save the discharge WIs in a list so they can be twinned and assigned to the AGV
        dischargeWis.add(dischargeWi);
      }

      // Twin the WIs and assign them to the AGV
      dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
      // Both discharges of a pair share sequence i, so block 5's pair is due at startTime plus 360
      // s; transfer instructions go to rows 1 and 2 of the block.
      dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
      dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
      dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
      // One AGV assignment carries both twin instructions in list order, first then second.
      SimAssignment simAssignment = new SimAssignment(agvChe, dischargeWis);
      // Set the move purpose
      simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);

      agvChe.getPendingAssignments().add(simAssignment);
      // Assign the discharge WIs to the QC
      craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));

    }

    return modelBuilder.buildWorldModel();
  }

  public static AutomationWorldModel buildVesselTwinDischargeGroundedOneQcModel() {
    // n is the time base for the grounded twin discharge model.
    long n = now();
    // Create a builder with the ASH agents
    AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDischargeGroundedOneQcModel", ASH_AGENTS);

    // ASC Configuration
    SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
    ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
    modelBuilder.addConfiguration(ascSchedulerConfiguration);

    // ASH Configuration
    SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
    ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
    modelBuilder.addConfiguration(ashSchedulerConfiguration);

    // Use a single pool for all equipment

    // POW Model
    // YARD Represents UNIT starting point
    SimPOW yardPow = new SimPOW("YARD");
    yardPow.setAttribute("powLastAccessTime", new Date(n));

    modelBuilder.addPOW(yardPow);

    // Create and add qc1 crane to model
    SimChe craneChe = getCraneChe("QC1");
    modelBuilder.addChe(craneChe);

    // Create and add POW for crane
    SimPOW pow = getCranePow(craneChe, 50l, n);

    modelBuilder.addPOW(pow);

    // Create the POW TZ and assign it
    SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
    // Grounded QC zone flagged isQcTp and set as the POW's zone.
    qcTz.setAttribute("isQcTp", Boolean.TRUE);
    pow.setPowTz(qcTz);
    modelBuilder.addBlock(qcTz);

    // Vessel
    SimVessel vessel = new SimVessel("VESSEL A");
    vessel.getAssignedPows().add(pow);
    modelBuilder.addVessel(vessel);

    // Create the discharge queue
    SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
    dischargeQueue.setPow(pow);
    // The discharge queue is located at the QC transfer zone.
    dischargeQueue.setLocation(qcTz);

    // Create the transfer queue
    SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

    // Create and assign the ASH pool
    SimPool ashPool = new SimPool("ASH");
    yardPow.setPool(ashPool);
    pow.setPool(ashPool);
    modelBuilder.addPool(ashPool);


    SimBin previousTransferZone = null;
    SimBin previousVesselLocation = null;

    int bay = 1;
    for (int i = 1; i <= 5; i++) {
      // Create the ASC Block
      SimBin ascBlock = getAscBlock("ASC" + i);
      // Create the TZ Block
      SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
      transferZone.setAttribute("locIsGrounded", Boolean.TRUE);

      modelBuilder.addBlock(ascBlock).addBlock(transferZone);
      // Create the transfer zone slot
      createTZSlot(transferZone);

      // Create the paths between the QC transfer zone and this transfer zone
      SimPath fromQcTz = new SimPath(qcTz, transferZone, 100l);
      // Every block zone is linked both ways to the QC zone at 100.
      modelBuilder.addPath(fromQcTz);
      SimPath toQcTz = new SimPath(transferZone, qcTz, 100l);
      modelBuilder.addPath(toQcTz);
      // Create the paths between neighbouring transfer zones
      if (previousTransferZone != null) {
        SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
        modelBuilder.addPath(fromPrev);
        SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
        modelBuilder.addPath(toPrev);
      }
      previousTransferZone = transferZone;

      // Build the ASC
      SimChe ascChe = new SimChe("ASC" + i);
      ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
      ascChe.setAttribute("isAsc", Boolean.TRUE);
      ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
      ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
      // Configure new style assigned locations
      ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
      modelBuilder.addChe(ascChe);

      // Build the ASH
      SimChe ashChe = new SimChe("ASH" + i);
      ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
      ashChe.setAttribute("isAsh", Boolean.TRUE);
      ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
      ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);

      // Assign the ASH to the pool
      ashChe.setPool(ashPool);
      modelBuilder.addChe(ashChe);

      // Create ASC and ASH work instructions
      List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
      for (int j = 1; j <= 2; j++) {

        SimBin vesselLocation = new SimBin("BAY" + bay++);
        vesselLocation.setAttribute("isVessel", Boolean.TRUE);

        modelBuilder.addBlock(vesselLocation);
        // Paths to pick up and deliver locations
        SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
        modelBuilder.addPath(toVesselPath);
        SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
        modelBuilder.addPath(fromVesselPath);

        // Path between vessel locations
        if (previousVesselLocation != null) {
          SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25l);
          modelBuilder.addPath(fromPrev);
          SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25l);
          modelBuilder.addPath(toPrev);
        }

        previousVesselLocation = vesselLocation;

        // Create the unit to be moved
        SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + j), vesselLocation);
        modelBuilder.addUnit(dischargeUnit);

        // Generate an estimated move time
        Date emt = calculateEstimatedMoveTime(pow, n, i);

        // Create Work instructions for the discharges on the queue
        SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
        // Create work instructions for the transfers on the queue
        SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(ascBlock, j, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);
        // Assign the transfer instruction to the ASC
        ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
        // Save the discharge WIs in a list so they can be twinned and assigned to the ASH
        dischargeWis.add(dischargeWi);
      }

      // Twin the WIs and assign them to the ASH
      dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
      dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
      dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
      dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
      SimAssignment simAssignment = new SimAssignment(ashChe, dischargeWis);
      // Set the move purpose
      simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
      ashChe.getPendingAssignments().add(simAssignment);
      // Assign the discharge WIs to the QC
      craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
    }

    return modelBuilder.buildWorldModel();
  }

  /**
   * Create a model with one QC and ten ASC/AGV pairs, with no pending yard work.
   */
  public static AutomationWorldModel buildVesselDischargeOneQcNoPendingModel() {
    return buildVesselDischargeOneQcNoPendingModel(AutoRmgType.autoRmgTypeAsc);
  }

  public static AutomationWorldModel buildVesselDischargeOneQcCarmgNoPendingModel() {
    return buildVesselDischargeOneQcNoPendingModel(AutoRmgType.autoRmgTypeCarmg);
  }

  private static AutomationWorldModel buildVesselDischargeOneQcNoPendingModel(AutoRmgType inAutoRmgType) {
    long n = now();
    // Create the model builder
    AutomationModelBuilder modelBuilder;

    // Ten bays with one discharge unit each; only the QC holds pending work, and the yard crane
    // and transporter schedulers are enabled.
    modelBuilder = new AutomationModelBuilder("VesselDischargeOneQcNoPendingModel");

    // Build the appropriate RMG constants set
    AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

    if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
      modelBuilder.removeCarmgUtrAgents();
      // ASC Configuration
      SimAscSchedulerConfiguration ascSchedulerConfiguration;
      ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
      ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
      // ASC run limit 2; the AGV scheduler has none.
      ascSchedulerConfiguration.setSchedulerRunLimit(2l);

      modelBuilder.addConfiguration(ascSchedulerConfiguration);

      // AGV Configuration
      SimAgvSchedulerConfiguration agvSchedulerConfiguration;
      agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
      agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
      modelBuilder.addConfiguration(agvSchedulerConfiguration);
    } else {
      // This is a carmg run, remove ASC and AGV agents
      modelBuilder.removeAscAgvAgents();
      // Create the CARMG scheduler configuration
      SimCarmgSchedulerConfiguration carmgSchedulerConfiguration;
      carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration("CARMG_CFG");
      carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
      // CARMG run limit 2; no UTR configuration is added.
      carmgSchedulerConfiguration.setSchedulerRunLimit(2l);
      modelBuilder.addConfiguration(carmgSchedulerConfiguration);
    }

    // Use a single pool for all equipment
    // YARD Represents UNIT starting point
    SimPOW yardPow = new SimPOW("YARD");


    yardPow.setAttribute("powLastAccessTime", new Date(n));

    modelBuilder.addPOW(yardPow);
    // Create and add qc1 crane to model
    SimChe craneChe = getCraneChe("QC1");
    modelBuilder.addChe(craneChe);

    // Create and add POW for crane
    SimPOW pow = getCranePow(craneChe, 50l, n);
    modelBuilder.addPOW(pow);

    SimVessel vessel = new SimVessel("VESSEL A");
    vessel.getAssignedPows().add(pow);
    modelBuilder.addVessel(vessel);


    // Create the discharge queue
    SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
    dischargeQueue.setPow(pow);
    // Create the transfer queue
    new SimWorkQueue("Transfer");

    // Create and assign the itv Pool
    SimPool itvPool = null;
    if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
      itvPool = new SimPool("AGV");
    } else {
      itvPool = new SimPool("UTR");
    }
    yardPow.setPool(itvPool);
    pow.setPool(itvPool);
    modelBuilder.addPool(itvPool);


    SimBin previousTransferZone = null;
    SimBin previousVesselLocation = null;
    // Unit numbers start at 11 and advance with i, so bay i holds UNIT(i+10).
    int unitNo = 11;
    // One vessel bay, RMG block and ITV per iteration
    for (int bay = 1, i = 1; i <= 10; i++, bay++, unitNo++) {

      SimBin vesselLocation = new SimBin("BAY" + bay);
      vesselLocation.setAttribute("isVessel", Boolean.TRUE);
      // Each bay names itself as its bollard.
      vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
      modelBuilder.addBlock(vesselLocation);

      // Create the RMG and TZ Blocks

      SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);
      SimBin transferZone = getWSTransferZoneBlock("TZ" + i, rmgBlock);
      modelBuilder.addBlock(rmgBlock).addBlock(transferZone);
      // Create the transfer zone slot
      createTZSlot(transferZone);

      // Paths to pick up and deliver locations
      SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
      modelBuilder.addPath(toVesselPath);
      SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
      modelBuilder.addPath(fromVesselPath);

      // Path between TZs
      if (previousTransferZone != null) {
        SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
        modelBuilder.addPath(fromPrev);
        SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
        modelBuilder.addPath(toPrev);
      }

      // Path between vessel locations
      if (previousVesselLocation != null) {
        SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25l);
        modelBuilder.addPath(fromPrev);
        SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25l);
        modelBuilder.addPath(toPrev);
      }

      previousTransferZone = transferZone;
      previousVesselLocation = vesselLocation;

      // Create the RMG
      SimChe rmgChe = new SimChe("ASC" + i);
      rmgChe.setLocation(getBlockLocation(rmgBlock, 1, 1, 1));
      rmgChe.setAttribute(autoRmgConstants._rmgTypeString, Boolean.TRUE);
      rmgChe.setAttribute(autoRmgConstants._rmgHoistDurationString, autoRmgConstants._defaultRmgHoistDuration);
      rmgChe.setAttribute(autoRmgConstants._rmgSpeedString, autoRmgConstants._defaultRmgSpeed);

      // Configure new style assigned locations
      rmgChe.getAssignedLocations().addAll(Arrays.asList(rmgBlock, transferZone));
      modelBuilder.addChe(rmgChe);

      // Build the ITV type needed for this run
      SimChe itvChe = null;
      if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
        itvChe = new SimChe("AGV" + i);
        itvChe.setAttribute("isAgv", Boolean.TRUE);
        itvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
        itvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
      } else {
        itvChe = new SimChe("UTR" + i);
        itvChe.setAttribute("isUtr", Boolean.TRUE);
        itvChe.setAttribute("agvSpeed", DEFAULT_UTR_SPEED);
      }
      // The transporter starts on transfer-zone slot 1.1.1.
      itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));

      // Assign the AGV/UTR to the pool
      itvChe.setPool(itvPool);
      modelBuilder.addChe(itvChe);

      // Create the unit to be moved
      SimUnit dischargeUnit = getUnit("UNIT" + unitNo, vesselLocation);
      // The unit starts on the bay bin.
      modelBuilder.addUnit(dischargeUnit);

      // Create the discharge work instruction on the queue
      SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(rmgBlock, 2, 1, 1), dischargeUnit,
          calculateEstimatedMoveTime(pow, n, i));
      // Assign the discharge to the QC
      craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));
    }

    return modelBuilder.buildWorldModel();
  }

    // Racked discharge with enabled schedulers: ten bays with one unit each, discharged to slot
    // 2.1.1 of the bay's block through QC-only pending assignments.
    static public AutomationWorldModel buildVesselDischargeRackOneQcNoPendingModel() {
		long startTime = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDischargeRackOneQcNoPendingModel");
		modelBuilder.removeCarmgUtrAgents();
		
		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2l);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50l, startTime);
		modelBuilder.addPOW(pow);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);

		new SimWorkQueue("Transfer");
		
		SimPool agvPool = new SimPool("AGV");
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);
		
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		// i numbers bays from 1 and j numbers units from 11.
		for (int i = 1, j = 11; i <= 10; i++, j++) {
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			// The rack flag is set before createTZSlot.
			transferZone.setAttribute("locHasRack", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);
			
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);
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
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;
			
			
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);
			
			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
			agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
			modelBuilder.addUnit(dischargeUnit);
			// The discharge instruction goes directly to block slot 2.1.1 with sequence i; no
			// transfer instruction is created.
			SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, calculateEstimatedMoveTime(
					pow, startTime, i));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));

		}
		return modelBuilder.buildWorldModel();
	}

    // Grounded discharge with enabled schedulers, ASHs and a grounded QC zone set as the POW's
    // zone; otherwise the same as the rack variant.
    static public AutomationWorldModel buildVesselDischargeGroundedOneQcNoPendingModel() {
		long startTime = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDischargeGroundedOneQcNoPendingModel", ASH_AGENTS);

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2l);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);


		SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
		ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(ashSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50l, startTime);
		modelBuilder.addPOW(pow);

		final SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
		qcTz.setAttribute("isQcTp", Boolean.TRUE);
		pow.setPowTz(qcTz);
		modelBuilder.addBlock(qcTz);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);


		new SimWorkQueue("Transfer");
		
		SimPool ashPool = new SimPool("ASH");
		yardPow.setPool(ashPool);
		pow.setPool(ashPool);
		modelBuilder.addPool(ashPool);
		
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1, j = 11; i <= 10; i++, j++) {
			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			// The grounded flag is set before createTZSlot.
			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);
			
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);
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
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;
			
			
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);
			
			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
			ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
			modelBuilder.addUnit(dischargeUnit);
			SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, calculateEstimatedMoveTime(
					pow, startTime, i));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));

		}
		return modelBuilder.buildWorldModel();
	}


    // Twin discharge with enabled schedulers: one bay stands for the vessel, five blocks each take
    // a twin pair, and only the QC holds pending assignments. It shares its model name with
    // buildVesselTwinDischargeOneQcModel.
    static public AutomationWorldModel buildVesselTwinDischargeOneQcNoPendingModel() {
		long startTime = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDischargeOneQcModel");
		modelBuilder.removeCarmgUtrAgents();
		
		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2l);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50l, startTime);
		modelBuilder.addPOW(pow);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);

		new SimWorkQueue("Transfer");
		
		SimPool agvPool = new SimPool("AGV");
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);
		
		// A single bay, its own bollard and the discharge queue's location.
		SimBin vesselLocation = new SimBin("BAY");
		vesselLocation.setAttribute("isVessel", Boolean.TRUE);
		vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
		modelBuilder.addBlock(vesselLocation);
		dischargeQueue.setLocation(vesselLocation);
		
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);
			
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;
			
			
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);
			
			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
			agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			// Each zone links both ways to the single bay at 100.
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);

			List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
			for (int j = 1; j <= 2; j++) {
				SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + j), getBlockLocation(vesselLocation, j, i, 1));
				modelBuilder.addUnit(dischargeUnit);
				// Here the sequence is j, not i, so every block's pair gets the same two times,
				// startTime plus 72 s and 144 s.
				SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, j, i, 1), dischargeUnit, calculateEstimatedMoveTime(
						pow, startTime, j));
				dischargeWis.add(dischargeWi);
			}
			// Pairing: index 0 is TWIN_FIRST and index 1 TWIN_SECOND, each pointing at the other.
			dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
			dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
			dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
			// One QC assignment per pair, five in all.
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
		}
		return modelBuilder.buildWorldModel();
	}


    // Grounded twin discharge with enabled schedulers; the single bay names the QC transfer zone
    // as its bollard, and every block zone links to both the bay and the QC zone.
    static public AutomationWorldModel buildVesselTwinDischargeGroundedOneQcNoPendingModel() {
		long startTime = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDischargeGroundedOneQcModel", ASH_AGENTS);

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		ascSchedulerConfiguration.setSchedulerRunLimit(2l);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
		ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(ashSchedulerConfiguration);

		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);

		SimPOW pow = getCranePow(craneChe, 50l, startTime);
		modelBuilder.addPOW(pow);

		SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
		qcTz.setAttribute("isQcTp", Boolean.TRUE);
		// The QC zone is its own bollard, and the bay made below points at the QC zone too, so
		// both resolve to the same bollard bin.
		qcTz.setAttribute("vesselBayBollard", qcTz);
		pow.setPowTz(qcTz);
		modelBuilder.addBlock(qcTz);

		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);
		// The discharge queue is located at the QC zone.
		dischargeQueue.setLocation(qcTz);

		new SimWorkQueue("Transfer");
		
		SimPool ashPool = new SimPool("ASH");
		yardPow.setPool(ashPool);
		pow.setPool(ashPool);
		modelBuilder.addPool(ashPool);
		
		SimBin vesselLocation = new SimBin("BAY");
		vesselLocation.setAttribute("isVessel", Boolean.TRUE);
		vesselLocation.setAttribute("vesselBayBollard", qcTz);
		modelBuilder.addBlock(vesselLocation);
		
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
				modelBuilder.addPath(fromPrev);
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;

			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
			ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);
			
			// Zone to QC zone links at 100 in both directions.
			SimPath toQuayPath = new SimPath(transferZone, qcTz, 100l);
			modelBuilder.addPath(toQuayPath);
			SimPath fromQuayPath = new SimPath(qcTz, transferZone, 100l);
			modelBuilder.addPath(fromQuayPath);
			
			List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
			for (int j = 1; j <= 2; j++) {
				SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + j), getBlockLocation(vesselLocation, j, i, 1));
				modelBuilder.addUnit(dischargeUnit);
				// Same slot mapping and j-based times as the AGV variant.
				SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, j, i, 1), dischargeUnit, calculateEstimatedMoveTime(
						pow, startTime, j));
				dischargeWis.add(dischargeWi);
			}
			dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
			dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
			dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
		}
		return modelBuilder.buildWorldModel();
	}
	
	/**
	 * Constructs {@link com.talbero.control.simulation.automation.model.AutomationWorldModel} with
	 * one quay crane, cantilever transfer zones and automated RMGs and automated yard vehicles
	 * that already hold their pending assignments
	 *
	 * @return the built world model.
	 */
	public static AutomationWorldModel buildVesselDCCantileverOneQcModel() {
		// startTime anchors the odd load sequences and even discharge sequences used below.
		long startTime = now();
		
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCCantileverOneQcModel");

		// Remove the CARMG UTR agents
		modelBuilder.removeCarmgUtrAgents();
		
		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);
		
		// Add the pow representing the yard
		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		// Add the quay crane
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);
		
		// Add the pow representing this configuration
		SimPOW pow = getCranePow(craneChe, 50L, startTime);
		modelBuilder.addPOW(pow);
		
		
		// Add a vessel
		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);
		
		
		// Add the work queues
		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		// Load and discharge queues both hang on the one crane POW.
		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);
		
		SimWorkQueue transferQueue = new SimWorkQueue("Transfer");
		
		// Add the pool 
		SimPool agvPool = new SimPool("AGV");
		
		// Assign pool to the power
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		
		modelBuilder.addPool(agvPool);

		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		
		// bay numbers bays, blocks and load units from 1; dischargeNumber numbers discharge units
		// from 11.
		for (int bay = 1, dischargeNumber = 11; bay <= 10; bay++, dischargeNumber++) {
			
			// Add a vessel location
			SimBin vesselLocation = new SimBin("BAY" + bay);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			modelBuilder.addBlock(vesselLocation);
			

			// Add an ASC Block
			SimBin ascBlock = getAscBlock("ASC" + bay);

			// add a transfer zone
			SimBin transferZone = getCSTransferZoneBlock("TZ" + bay, ascBlock, SimTransferZoneAssociation.AssociationType.COLHIGH);
			// The column-side zone copies its bay range 1 to 40 from the block and has one column,
			// so createTZSlot makes 40 transfer points, one per block row.
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);//for carry forward
			
			// Path from transfer zone to vessel
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);
			
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);
			
			
			
			if(previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);
				
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			
			if(previousVesselLocation != null) {
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
				modelBuilder.addPath(fromPrev);
				
				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
				modelBuilder.addPath(toPrev);
			}
			
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;
			
			// Add the ASC
			SimChe ascChe = new SimChe("ASC" + bay);
			ascChe.setLocation(getBlockLocation(ascBlock, 1,1,1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			// Unlike the waterside models, the ASC is assigned only its block, not the transfer
			// zone.
			ascChe.getAssignedLocations().add(ascBlock);

			modelBuilder.addChe(ascChe);
			
			//Add the AGV
			SimChe agvChe = new SimChe("AGV" + bay);
			agvChe.setLocation(getBlockLocation(transferZone, 1,1,1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
			agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);
			
			// Create the load
			SimUnit loadUnit = getUnit("UNIT" + bay, getBlockLocation(ascBlock,bay,1,1), TransferLocationEnum.COLHIGH);
			// The load unit sits in row bay of its block with preferred transfer location COLHIGH:
			// UNIT7 is at ASC7.7.1.1.
			modelBuilder.addUnit(loadUnit);
			
			// Create the load work instructions
			Date estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, 2*(bay - 1) + 1);

			
			// Create the load transfer work instruction
			SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, estimatedMoveTime);

			// Loads use odd sequences 2(bay−1)+1 and discharges even ones 2(bay−1)+2: bay 3 gives
			// 5 and 6, i.e. startTime plus 360 s and 432 s, so loads and discharges alternate
			// along the crane's timeline.
			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, TransferLocationEnum.COLHIGH, estimatedMoveTime);
			
			// Assign the transfer work to the ASC
			ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
			
			// Assign the load work to the AGV
			SimAssignment simAssignment = new SimAssignment(agvChe, Arrays.asList(loadWi));
			simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
			agvChe.getPendingAssignments().add(simAssignment);
			
			// Assign the load work to the QC
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(loadWi)));
			
			// Create the discharge unit
			SimUnit dischargeUnit = getUnit("UNIT" + dischargeNumber, vesselLocation, TransferLocationEnum.COLHIGH);
			// Discharge unit UNIT(bay+10) starts on the bay bin, also preferring COLHIGH.
			modelBuilder.addUnit(dischargeUnit);
			
			// Create the discharge work instructions
			estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, 2*(bay - 1) + 2);

			SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, TransferLocationEnum.COLHIGH, estimatedMoveTime);
			
			// Create the discharge transfer work instruction
			SimWork transferWi2 = getTransferWork(transferQueue, getBlockLocation(ascBlock, 2*bay, 1,1), dischargeUnit, WiMoveKindEnum.VeslDisch, estimatedMoveTime);
			
			
			// Assign the discharge work to the QC
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));
			
			// Assign the discharge work to the AGV
			SimAssignment simAssignment2 = new SimAssignment(agvChe, Arrays.asList(dischargeWi));
			simAssignment2.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
			// For every bay each CHE's list gets the load before the discharge.
			agvChe.getPendingAssignments().add(simAssignment2);
			
			// Assign the discharge transfer work to the ASC
			ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi2)));

		}
		
		return modelBuilder.buildWorldModel();
	}

	/**
	 * Constructs {@link com.talbero.control.simulation.automation.model.AutomationWorldModel} with
	 * one quay crane whose work is left to the enabled ASC and AGV schedulers
	 *
	 * @return the built world model.
	 */
	public static AutomationWorldModel buildVesselDCCantileverOneQcNoPendingModel() {
		
		// Cantilever load and discharge with enabled schedulers; only the QC holds pending
		// assignments.
		long startTime = now();
		
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCCantileverOneQcNoPendingModel");

		// Remove the CARMG UTR agents
		modelBuilder.removeCarmgUtrAgents();

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		// ASC run limit 15.
		ascSchedulerConfiguration.setSchedulerRunLimit(15L);
		
		modelBuilder.addConfiguration(ascSchedulerConfiguration);

		SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
		agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		modelBuilder.addConfiguration(agvSchedulerConfiguration);
		
		// Add the pow representing the yard
		SimPOW yardPow = new SimPOW("YARD");
		yardPow.setAttribute("powLastAccessTime", new Date(startTime));
		modelBuilder.addPOW(yardPow);
		
		// Add the quay crane
		SimChe craneChe = getCraneChe("QC1");
		modelBuilder.addChe(craneChe);
		
		// Add the pow representing this configuration
		SimPOW pow = getCranePow(craneChe, 50L, startTime);
		modelBuilder.addPOW(pow);
		
		
		// Add a vessel
		SimVessel vessel = new SimVessel("VESSEL A");
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);
		
		
		// Add the work queues
		SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
		loadQueue.setPow(pow);

		SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
		dischargeQueue.setPow(pow);
		
		SimWorkQueue transferQueue = new SimWorkQueue("Transfer");
		
		// Add the pool 
		SimPool agvPool = new SimPool("AGV");
		
		// Assign pool to the power
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		
		modelBuilder.addPool(agvPool);
		
		// Add a parking block
		SimBin parkingAscBlock = getAscBlock("ASC0");
		// Parking block ASC0 with an ordinary waterside zone TZ0, unlike the column-side zones of
		// the working blocks.
		SimBin parkingTz = getWSTransferZoneBlock("TZ0", parkingAscBlock);
		
		modelBuilder.addBlock(parkingAscBlock).addBlock(parkingTz);
		createTZSlot(parkingTz);//for carry forward
		// Starting from TZ0 instead of null gives TZ1 a 25-long link to the parking zone on the
		// first pass.
		SimBin previousTransferZone = parkingTz;
		SimBin previousVesselLocation = null;
		
		for (int bay = 1, dischargeNumber = 11; bay <= 10; bay++, dischargeNumber++) {
			
			// Add a vessel location
			SimBin vesselLocation = new SimBin("BAY" + bay);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
			modelBuilder.addBlock(vesselLocation);

			// Add an ASC Block
			SimBin ascBlock = getAscBlock("ASC" + bay);

			// add a transfer zone
			SimBin transferZone;
			transferZone = getCSTransferZoneBlock("TZ" + bay, ascBlock
					, SimTransferZoneAssociation.AssociationType.COLHIGH);
			
			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);//for carry forward
			
			// Path from transfer zone to vessel
			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
			modelBuilder.addPath(toVesselPath);
			
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
			modelBuilder.addPath(fromVesselPath);
						
			if(previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);
				
				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			
			if(previousVesselLocation != null) {
				SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
				modelBuilder.addPath(fromPrev);
				
				SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
				modelBuilder.addPath(toPrev);
			}
			
			previousTransferZone = transferZone;
			previousVesselLocation = vesselLocation;
			
			// Add the ASC
			SimChe ascChe = new SimChe("ASC" + bay);
			ascChe.setLocation(getBlockLocation(ascBlock, 1,1,1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			// Here the ASC is assigned both its block and the zone, unlike the pending cantilever
			// model.
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			
			modelBuilder.addChe(ascChe);
			
			//Add the AGV
			SimChe agvChe = new SimChe("AGV" + bay);
			agvChe.setLocation(getBlockLocation(transferZone, 1,1,1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
			agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);
			
			// Create the load
			SimUnit loadUnit = getUnit("UNIT" + bay, getBlockLocation(ascBlock,bay,1,1), TransferLocationEnum.COLHIGH);
			modelBuilder.addUnit(loadUnit);
			
			// Create the load work instructions
			Date estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, 2*(bay - 1) + 1);
			
			// Odd sequence for the load, with COLHIGH transfer preference.
			SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, TransferLocationEnum.COLHIGH, estimatedMoveTime);
			
			// Assign the load work to the QC
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(loadWi)));
			
			// Create the discharge unit
			SimUnit dischargeUnit = getUnit("UNIT" + dischargeNumber, vesselLocation, TransferLocationEnum.COLHIGH);
			modelBuilder.addUnit(dischargeUnit);
			
			// Create the discharge work instructions
			estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, 2*(bay - 1) + 2);

			// The discharge goes straight to block row 2·bay with no transfer instruction; bay 10
			// uses row 20, within the block's 40 rows.
			SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2*bay, 1, 1),
					dischargeUnit, TransferLocationEnum.COLHIGH, estimatedMoveTime);
			
			// Assign the discharge work to the QC
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));
			
		}
		
		return modelBuilder.buildWorldModel();
	}
	
	/**
	 * Constructs {@link com.talbero.control.simulation.automation.model.AutomationWorldModel} with
	 * one quay crane and several automated RMGs and automated yard vehicles
	 *
	 * @return the built world model.
	 */
	public static AutomationWorldModel buildVesselDCOneQcModel() {
		return buildVesselDCOneQcModel(AutoRmgType.autoRmgTypeAsc);
	}
	
	/**
	 * Constructs {@link com.talbero.control.simulation.automation.model.AutomationWorldModel} with
	 * one quay crane and several cantilever automated RMGs and automated yard vehicles
	 *
	 * @return the built world model.
	 */
	public static AutomationWorldModel buildVesselDCOneQcCarmgModel() {
		return buildVesselDCOneQcModel(AutoRmgType.autoRmgTypeCarmg);
	}

	// Despite the one-QC name this builds two cranes, each with its own vessel, POW, queues, pool,
	// bay, block and transporter, ten load and ten discharge units per crane, and pending
	// assignments on every CHE.
	private static AutomationWorldModel buildVesselDCOneQcModel(AutoRmgType inAutoRmgType) {
		long now = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCOneQcModel");
		AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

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

		// Push rate 50 for both cranes, giving each POW a 72 s cycle rate.
		long pushRate = 50;
		long cycleTime = 3600 / pushRate;
		long startTimeOffset = -50;
		boolean loadFirst = true;
		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;


		for (int i = 1; i <= 2; i++) {
			SimChe craneChe = getCraneChe("QC" + i);
			modelBuilder.addChe(craneChe);
			// Each crane's POW gets its own pool, and yardPow.setPool is called once per crane
			// with that crane's pool.
			SimPOW pow = getCranePow(craneChe, pushRate, now);
			modelBuilder.addPOW(pow);

			SimVessel vessel = new SimVessel("VESSEL" + i);
			vessel.getAssignedPows().add(pow);
			modelBuilder.addVessel(vessel);
			// Queue names carry the crane number, such as LOADS1 and DISCHARGES2, and a new
			// transfer queue named Transfer is made per crane.
			SimWorkQueue loadQueue = new SimWorkQueue("LOADS" + i);
			loadQueue.setPow(pow);
			SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES" + i);
			dischargeQueue.setPow(pow);
			SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

			SimPool itvPool = null;
			if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
				itvPool = new SimPool("AGV");
			else
				itvPool = new SimPool("UTR");

			yardPow.setPool(itvPool);
			pow.setPool(itvPool);
			modelBuilder.addPool(itvPool);

			SimBin vesselLocation = new SimBin("BAY" + i);
			vesselLocation.setAttribute("isVessel", Boolean.TRUE);
			modelBuilder.addBlock(vesselLocation);

			SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i,  rmgBlock);
			// The rack flag is set before createTZSlot so the slots copy it.
			transferZone.setAttribute("locHasRack", Boolean.TRUE);
			modelBuilder.addBlock(rmgBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
			modelBuilder.addPath(toVesselPath);
			SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
			modelBuilder.addPath(fromVesselPath);

			// Only two passes, so the neighbour links join TZ1 with TZ2 and BAY1 with BAY2.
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
				itvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
				itvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			}
			else {
				itvChe = new SimChe("UTR" + i);
				itvChe.setAttribute("isUtr", Boolean.TRUE);
				itvChe.setAttribute("agvSpeed", DEFAULT_UTR_SPEED);
			}
			itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			itvChe.setPool(itvPool);
			modelBuilder.addChe(itvChe);

			for (int j = 0; j < 10; j++) {
				SimUnit loadUnit = getUnit("LOAD" + i + j,
						getBlockLocation(rmgBlock, i + 10, 1, 1));
				// Load ids concatenate i and j, LOAD10 to LOAD19 for crane 1 and LOAD20 to LOAD29
				// for crane 2, and all ten of a crane's loads are placed at row i+10 of its block,
				// row 11 or 12.
				modelBuilder.addUnit(loadUnit);

				// cycle = 2(i−1)+j+1 runs 1 to 10 for crane 1 and 3 to 12 for crane 2; the load is
				// due at cycle and the discharge at cycle+1. For crane 2 with j = 0 that is
				// startTime plus 216 s and 288 s.
				long cycle = 2 * (i - 1) + j + 1;
				Date emt = calculateEstimatedMoveTime(pow, now, cycle);

				SimWork transferWi = getTransferWork(transferQueue, transferZone,
						loadUnit, WiMoveKindEnum.VeslLoad, emt);
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);
				SimAssignment ascLoadAssignment = new SimAssignment(rmgChe, Arrays.asList(transferWi));
				SimAssignment agvLoadAssignment = null;
				if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
					agvLoadAssignment = new SimAssignment(itvChe, Arrays.asList(loadWi));
					agvLoadAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
				}

				SimUnit dishUnit = getUnit("DISH" + i + j, vesselLocation);
				// Discharge units DISH10 to DISH29 start on the crane's bay bin.
				modelBuilder.addUnit(dishUnit);
				emt = calculateEstimatedMoveTime(pow, now, cycle+1) ;
				SimWork dishWi = getDischargeWork(dischargeQueue, transferZone, dishUnit, emt);
				// transferWi is reused for the discharge transfer, which ends at block row j+10,
				// rows 10 to 19; the load transfer is already held by ascLoadAssignment.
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
					// Within each unit pair the crane, yard crane and transporter lists receive
					// load and discharge in the same order, so the three CHEs agree on it.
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

			startTimeOffset = 100;
			// After the first crane loadFirst is false, so crane 2 lists each discharge before its
			// load.
			loadFirst = false;
		}

		return modelBuilder.buildWorldModel();

	}

	// Grounded two-crane variant: each crane also gets a grounded QC zone at its bay, joined by
	// zero-length paths, and ASHs replace the transporters.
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

			// QC zone ids join crane and bay, TZQC1.BAY1 and TZQC2.BAY2.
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

			// Both of a crane's queues are located at its QC zone.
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

			// Block zone to QC zone at 100 in both directions.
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

			// On the second pass the two QC zones are joined at 25 in both directions.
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
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
			ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			for (int j = 0; j < 10; j++) {
				SimUnit loadUnit = getUnit("LOAD" + i + j,
						getBlockLocation(ascBlock, i + 10, 1, 1));
				modelBuilder.addUnit(loadUnit);

				// Same cycle numbering as the ungrounded variant: load at cycle, discharge at
				// cycle+1.
				long cycle = 2 * (i - 1) + j + 1;
				Date estimatedMoveTime = calculateEstimatedMoveTime(pow, now, cycle);

				SimWork ascTransferWi = getTransferWork(transferQueue, transferZone,
						loadUnit, WiMoveKindEnum.VeslLoad, estimatedMoveTime);

				SimWork qcLoadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, estimatedMoveTime);

				SimAssignment ascLoadAssignment = new SimAssignment(ascChe, Arrays.asList(ascTransferWi));

				SimAssignment ashLoadAssignment = null;
				ashLoadAssignment = new SimAssignment(ashChe, Arrays.asList(qcLoadWi));
				ashLoadAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);

				SimUnit dishUnit = getUnit("DISH" + i + j, vesselLocation);
				modelBuilder.addUnit(dishUnit);
				estimatedMoveTime = calculateEstimatedMoveTime(pow, now, cycle+1) ;
				SimWork qcDishWi = getDischargeWork(dischargeQueue, transferZone, dishUnit, estimatedMoveTime);

				// ascTransferWi is reassigned to the discharge transfer, to row j+10;
				// ascLoadAssignment already holds the load transfer.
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

    /*
     Build model functions
     */
    public static AutomationWorldModel buildVesselTwinDCOneQcModel() {
        // Twin load and discharge with pending assignments: five blocks with two bays each, one
        // twin load pair and one twin discharge pair per block, and disabled schedulers.
        final long n = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDCOneQcModel");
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
        SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
        dischargeQueue.setPow(pow);
        SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

        SimPool agvPool = new SimPool("AGV");
        yardPow.setPool(agvPool);
        pow.setPool(agvPool);
        modelBuilder.addPool(agvPool);

        SimBin previousTransferZone = null;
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
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);

            SimChe agvChe = new SimChe("AGV" + i);
            agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            agvChe.setAttribute("isAgv", Boolean.TRUE);
            agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
            agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            agvChe.setPool(agvPool);
            modelBuilder.addChe(agvChe);


            List<SimInstruction> dischargeWis = new ArrayList<>();
            List<SimInstruction> loadWis = new ArrayList<>();
            List<SimInstruction> loadTransderWis = new ArrayList<>();
            List<SimInstruction> dischTransderWis = new ArrayList<>();

            // j picks the bay and load unit within the block and k gives the discharge unit: block
            // 1 uses UNIT11 and UNIT12, block 5 UNIT19 and UNIT20, apart from the loads UNIT1 to
            // UNIT10.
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

                SimUnit loadUnit = getUnit("UNIT" + (2 * (i - 1) + j), getBlockLocation(ascBlock, j, 1, 1));
                modelBuilder.addUnit(loadUnit);

                // All four instructions of a block share sequence i; block 4 is due at startTime
                // plus 288 s.
                Date emt = calculateEstimatedMoveTime(pow, n, i);

                SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
                SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, emt);

                loadTransderWis.add(transferWi);
                loadWis.add(loadWi);

                SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + k), vesselLocation);
                modelBuilder.addUnit(dischargeUnit);
                SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
                // The discharge transfer ends at row j of the block, the slot the matching load
                // unit starts in.
                SimWork transferWi2 = getTransferWork(transferQueue, getBlockLocation(ascBlock, j, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);
                dischTransderWis.add(transferWi2);
                dischargeWis.add(dischargeWi);
            }

            // The ASC's list receives both load transfers before both discharge transfers.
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
            // The AGV and the QC each receive the load pair first and then the discharge pair.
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

    // Grounded twin load and discharge with ASHs, grounded zones and a grounded QC zone; unlike
    // the AGV variant, each bay gets its own pair of queues located at the bay.
    public static AutomationWorldModel buildVesselTwinDCGroundedOneQcModel() {
        final long n = now();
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
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);

            SimChe ashChe = new SimChe("ASH" + i);
            ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ashChe.setAttribute("isAsh", Boolean.TRUE);
            ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
            ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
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

                // Queues are made per bay, LOADS1 to LOADS10 and DISCHARGES1 to DISCHARGES10, each
                // on the crane POW and located at its bay.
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

                // Sequence i for all four instructions of the block.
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

    public static AutomationWorldModel buildVesselDCOneQcNoPendingModel() {
        return buildVesselDCOneQcNoPendingModel(AutoRmgType.autoRmgTypeAsc);
    }

    public static AutomationWorldModel buildVesselDCOneQcCarmgNoPendingModel() {
        return buildVesselDCOneQcNoPendingModel(AutoRmgType.autoRmgTypeCarmg);
    }


    // Ten bays with one load and one discharge unit each; only the QC holds pending assignments
    // and the yard crane scheduler runs with limit 15.
    private static AutomationWorldModel buildVesselDCOneQcNoPendingModel(AutoRmgType inAutoRmgType){
        long currentTime = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCOneQcNoPendingModel");
        AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

        if(AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)){
            modelBuilder.removeCarmgUtrAgents();

            SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
            ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
            // Run limit 15, above the 2 used by the single-move no-pending models.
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
            // CARMG limit 15; no UTR configuration is added.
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
        yardPow.setPool(itvPool);
        pow.setPool(itvPool);
        modelBuilder.addPool(itvPool);
        // Keep track of the transfer zone and bay location we add in the loop so we can add paths between them
        SimBin previousTransferZone = null;
        SimBin previousVesselLocation = null;

        //Create 10 sets of each vessel block, ASC block, transfer zone, and bay
        int i = 1;
        // j numbers discharge units from 11 alongside i, so bay i's discharge unit is UNIT(i+10).
        for(int j = 11; i <= 10; i++, j++){
            // Create the vessel bay
            SimBin vesselLocation = new SimBin("BAY" + i);
            vesselLocation.setAttribute("isVessel", Boolean.TRUE);
            vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
            modelBuilder.addBlock(vesselLocation);

            // Block chosen by crane family; its id is "ASC" plus i either way.
            SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);

            // Create transfer zone blocks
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

            // Save these locations so that we create paths next time around the loop
            previousTransferZone = transferZone;
            previousVesselLocation = vesselLocation;

            // Create an RMG CHE assigned to its block and transfer zone
            SimChe rmgChe = new SimChe("ASC" + i);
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
                itvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
                itvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            }
            else{
                itvChe = new SimChe("UTR" + i);
                itvChe.setAttribute("isUtr", Boolean.TRUE);
                itvChe.setAttribute("agvSpeed", DEFAULT_UTR_SPEED);
            }
            itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            itvChe.setPool(itvPool);
            modelBuilder.addChe(itvChe);

            // Create the load Unit in the RMG block and a load Work Instruction for it
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(rmgBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);
            // Loads get odd sequences and discharges even ones: bay 4 gives 7 and 8, startTime
            // plus 504 s and 576 s.
            SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, currentTime, (2 * (i - 1)) + 1));
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));

            // Create the discharge Unit and a discharge Work Instruction for it
            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelBuilder.addUnit(dischargeUnit);
            // The discharge goes straight to block slot 2.1.1; no transfer instruction is made.
            SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(rmgBlock, 2, 1, 1), dischargeUnit, calculateEstimatedMoveTime(pow, currentTime, (2 * (i - 1)) + 2));
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));


        }

        // Finished assembling the model. Return it now.
        return modelBuilder.buildWorldModel();
    }

    // Grounded load and discharge with enabled schedulers, ASHs, and one grounded QC zone reached
    // from every bay by zero-length paths.
    public static AutomationWorldModel buildVesselDCGroundedOneQcNoPendingModel() {
        long currentTime = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCGroundedOneQcNoPendingModel", ASH_AGENTS);
        // Besides requesting the ASH agent set, this builder also removes the CARMG and UTR agents
        // explicitly.
        modelBuilder.removeCarmgUtrAgents();

        SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
        ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
        ascSchedulerConfiguration.setSchedulerRunLimit(15L);
        modelBuilder.addConfiguration(ascSchedulerConfiguration);

        SimAshSchedulerConfiguration ahtSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
        ahtSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
        // The ASH scheduler is enabled without a run limit.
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
            transferZone.setAttribute("locIsGrounded", Boolean.TRUE);
            modelBuilder.addBlock(ascBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // Add paths between the transfer zone, the vessel bay and the QC TZ
            SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
            modelBuilder.addPath(toVesselPath);
            SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
            modelBuilder.addPath(fromVesselPath);
            // Zero-length links in both directions between each bay and the single QC zone.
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
            // Uses literal ASC attribute names rather than AutoRmgConstants; the values are the
            // same ASC defaults.
            ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            ascChe.setAttribute("isAsc", Boolean.TRUE);
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);

            ascChe.getAssignedLocations().addAll(Arrays.asList(new SimBin[]{
                    ascBlock,
                    transferZone
            }));
            modelBuilder.addChe(ascChe);

            // Create the IT CHEs and assign them to Transfer Zone block and pool

            SimChe ahtChe = null;
            ahtChe = new SimChe("ASH" + i);
            ahtChe.setAttribute("isAsh", Boolean.TRUE);
            ahtChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
            ahtChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
            ahtChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ahtChe.setPool(ahtPool);
            modelBuilder.addChe(ahtChe);

            // Create the load Unit in the ASC block and a load Work Instruction for it
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);
            // Odd sequence for the load: bay 1 is due at startTime plus 72 s.
            SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, calculateEstimatedMoveTime(pow, currentTime, (2 * (i - 1)) + 1));
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{loadWi})));

            // Create the discharge Unit and a discharge Work Instruction for it
            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelBuilder.addUnit(dischargeUnit);
            // Even sequence for the discharge, straight to block slot 2.1.1.
            SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2, 1, 1), dischargeUnit, calculateEstimatedMoveTime(pow, currentTime, (2 * (i - 1)) + 2));
            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(new SimInstruction[]{dischargeWi})));


        }

        // Finished assembling the model. Return it now.
        return modelBuilder.buildWorldModel();
    }


	/**
	 * Creates a model with one QC, five ASC blocks with AGVs, and twin load and twin discharge instructions
	 * per block put in the QC's pending assignments.
	 * @return model
	 */
	public static AutomationWorldModel buildVesselTwinDCOneQcNoPendingModel() {
		// Twin load and discharge with enabled schedulers; bays are children of a vessel bin and
		// every bay has its own load and discharge queue.
		long n = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDCOneQcModel");
		modelBuilder.removeCarmgUtrAgents();

		SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
		ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
		// Run limit 2.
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

		String vesselName = "VESSEL A";
		SimVessel vessel = new SimVessel(vesselName);
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		// A bin named after the vessel and flagged isVessel; the bays below are created as its
		// children.
		SimBin vesselBin = new SimBin(vesselName);
		vesselBin.setAttribute("isVessel", Boolean.TRUE);
		modelBuilder.addBlock(vesselBin);

		new SimWorkQueue("Transfer");

		final SimPool agvPool = new SimPool("AGV");
		yardPow.setPool(agvPool);
		pow.setPool(agvPool);
		modelBuilder.addPool(agvPool);

		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);

			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			// Link transfer zones
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);

				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;

			// ASC
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			// AGV
			SimChe agvChe = new SimChe("AGV" + i);
			agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			agvChe.setAttribute("isAgv", Boolean.TRUE);
			agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
			agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
			agvChe.setPool(agvPool);
			modelBuilder.addChe(agvChe);

			List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
			List<SimInstruction> loadWis = new ArrayList<SimInstruction>();
			int j = 1;
			int k = 11;
			while (j <= 2) {
				// Bay 2(i−1)+j is created with the vessel bin as parent and is its own bollard.
				SimBin vesselLocation = new SimBin(
						"BAY" + (2 * (i - 1) + j),
						vesselBin);
				vesselLocation.setAttribute("isVessel", Boolean.TRUE);
				vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
				modelBuilder.addBlock(vesselLocation);

				// In the name, 2 * (i - 1) is computed before concatenation and j is appended as
				// text: i = 2, j = 1 gives "LOAD-VESSEL A-21", and i = 1, j = 2 gives "LOAD-VESSEL
				// A-02".
				SimWorkQueue loadQueue = new SimWorkQueue("LOAD-" + vesselName + "-" + 2 * (i - 1) + j);
				loadQueue.setPow(pow);
				loadQueue.setLocation(vesselLocation);
				SimWorkQueue dischargeQueue = new SimWorkQueue("DSCH-" + vesselName + "-" + 2 * (i - 1) + j);
				dischargeQueue.setPow(pow);
				dischargeQueue.setLocation(vesselLocation);

				SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100L);
				modelBuilder.addPath(toVesselPath);

				SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100L);
				modelBuilder.addPath(fromVesselPath);

				// Link vessel locations
				if (previousVesselLocation != null) {
					SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25L);
					modelBuilder.addPath(fromPrev);

					SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25L);
					modelBuilder.addPath(toPrev);
				}

				previousVesselLocation = vesselLocation;

				// Load units LOAD1 to LOAD10 start in block row 2(i−1)+j: block 5 uses rows 9 and
				// 10.
				SimUnit loadUnit = getUnit(
						"LOAD" + (2 * (i - 1) + j),
						getBlockLocation(ascBlock, 2 * (i - 1) + j, 1, 1));
				modelBuilder.addUnit(loadUnit);
				// Both loads of a block share odd sequence 2(i−1)+1 and both discharges even
				// 2(i−1)+2.
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit,
						calculateEstimatedMoveTime(pow, n, 2 * (i - 1) + 1));
				loadWis.add(loadWi);

				// Discharge units DSCH11 to DSCH20 start on their bay; k runs 11 and 12 inside
				// each block, so block 2 gives DSCH13 and DSCH14.
				SimUnit dischargeUnit = getUnit(
						"DSCH" + (2 * (i - 1) + k),
						vesselLocation);
				modelBuilder.addUnit(dischargeUnit);
				// The discharge target is the same block row the matching load unit starts in.
				SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2 * (i - 1) + j, 1, 1),
						dischargeUnit,
						calculateEstimatedMoveTime(pow, n, 2 * (i - 1) + 2));
				dischargeWis.add(dischargeWi);

				j++;
				k++;
			}

			// DISCHARGE OFF Vessel
			dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
			dischargeWis.get(0).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
			dischargeWis.get(1).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// LOAD TO Vessel
			loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
			loadWis.get(0).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
			loadWis.get(1).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// The QC list gets the load pair before the discharge pair for each block.
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
		}

		return modelBuilder.buildWorldModel();
	}


	/**
	 * Creates a model with one QC and a grounded QC transfer zone, five grounded ASC transfer zones served by ASHs,
	 * and twin load and twin discharge instructions per block put in the QC's pending assignments.
	 * @return model
	 */
	public static AutomationWorldModel buildVesselTwinDCGroundedOneQcNoPendingModel() {
		// Grounded variant: each bay also gets a BOLLARD bin that carries the queues and all
		// paths, and the bollards link to the grounded QC zone at zero length.
		long n = now();
		AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDCGroundedOneQcModel", ASH_AGENTS);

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

		// The QC transfer zone
		SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
		qcTz.setAttribute("isQcTp", Boolean.TRUE);
		pow.setPowTz(qcTz);
		modelBuilder.addBlock(qcTz);

		String vesselName = "VESSEL A";
		SimVessel vessel = new SimVessel(vesselName);
		vessel.getAssignedPows().add(pow);
		modelBuilder.addVessel(vessel);

		SimBin vesselBin = new SimBin(vesselName);
		vesselBin.setAttribute("isVessel", Boolean.TRUE);
		modelBuilder.addBlock(vesselBin);

		new SimWorkQueue("Transfer");

		final SimPool ashPool = new SimPool("ASH");
		yardPow.setPool(ashPool);
		pow.setPool(ashPool);
		modelBuilder.addPool(ashPool);

		SimBin previousTransferZone = null;
		SimBin previousVesselLocation = null;
		for (int i = 1; i <= 5; i++) {
			SimBin ascBlock = getAscBlock("ASC" + i);
			SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
			transferZone.setAttribute("locIsGrounded", Boolean.TRUE);

			modelBuilder.addBlock(ascBlock).addBlock(transferZone);
			createTZSlot(transferZone);

			// Link transfer zones
			if (previousTransferZone != null) {
				SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25L);
				modelBuilder.addPath(fromPrev);

				SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25L);
				modelBuilder.addPath(toPrev);
			}
			previousTransferZone = transferZone;

			// ASC
			SimChe ascChe = new SimChe("ASC" + i);
			ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
			ascChe.setAttribute("isAsc", Boolean.TRUE);
			ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
			ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
			ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
			modelBuilder.addChe(ascChe);

			// ASH
			SimChe ashChe = new SimChe("ASH" + i);
			ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
			ashChe.setAttribute("isAsh", Boolean.TRUE);
			ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
			ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
			ashChe.setPool(ashPool);
			modelBuilder.addChe(ashChe);

			List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
			List<SimInstruction> loadWis = new ArrayList<SimInstruction>();
			int j = 1;
			int k = 11;
			while (j <= 2) {
				// BOLLARD1 to BOLLARD10 are top-level bins, not children of the vessel bin.
				SimBin bayBollardBin = new SimBin("BOLLARD" + (2 * (i - 1) + j));
				modelBuilder.addBlock(bayBollardBin);
				SimBin vesselLocation = new SimBin(
						"BAY" + (2 * (i - 1) + j),
						vesselBin);
				vesselLocation.setAttribute("isVessel", Boolean.TRUE);
				// The bay points at its bollard rather than at itself.
				vesselLocation.setAttribute("vesselBayBollard", bayBollardBin);
				modelBuilder.addBlock(vesselLocation);

				SimWorkQueue loadQueue = new SimWorkQueue("LOAD-" + vesselName + "-" + 2 * (i - 1) + j);
				loadQueue.setPow(pow);
				loadQueue.setLocation(bayBollardBin);
				SimWorkQueue dischargeQueue = new SimWorkQueue("DSCH-" + vesselName + "-" + 2 * (i - 1) + j);
				dischargeQueue.setPow(pow);
				dischargeQueue.setLocation(bayBollardBin);

				// Paths run from the transfer zone to the bollard, not to the bay.
				SimPath toVesselPath = new SimPath(transferZone, bayBollardBin, 100L);
				modelBuilder.addPath(toVesselPath);

				SimPath fromVesselPath = new SimPath(bayBollardBin, transferZone, 100L);
				modelBuilder.addPath(fromVesselPath);

				SimPath vesselToQcTzPath = new SimPath(bayBollardBin, qcTz, 0L);
				modelBuilder.addPath(vesselToQcTzPath);

				SimPath vesselFromQcTzPath = new SimPath(qcTz, bayBollardBin, 0L);
				modelBuilder.addPath(vesselFromQcTzPath);

				// Link vessel locations
				if (previousVesselLocation != null) {
					SimPath fromPrev = new SimPath(previousVesselLocation, bayBollardBin, 25L);
					modelBuilder.addPath(fromPrev);

					SimPath toPrev = new SimPath(bayBollardBin, previousVesselLocation, 25L);
					modelBuilder.addPath(toPrev);
				}

				// previousVesselLocation holds the bollard, so the 25-long chain links bollards.
				previousVesselLocation = bayBollardBin;

				SimUnit loadUnit = getUnit(
						"LOAD" + (2 * (i - 1) + j),
						getBlockLocation(ascBlock, 2 * (i - 1) + j, 1, 1));
				modelBuilder.addUnit(loadUnit);
				SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit,
						calculateEstimatedMoveTime(pow, n, 2 * (i - 1) + 1));
				loadWis.add(loadWi);

				SimUnit dischargeUnit = getUnit(
						"DSCH" + (2 * (i - 1) + k),
						vesselLocation);
				modelBuilder.addUnit(dischargeUnit);
				SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(ascBlock, 2 * (i - 1) + j, 1, 1),
						dischargeUnit,
						calculateEstimatedMoveTime(pow, n, 2 * (i - 1) + 2));
				dischargeWis.add(dischargeWi);

				j++;
				k++;
			}

			// DISCHARGE OFF Vessel
			dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
			dischargeWis.get(0).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
			dischargeWis.get(1).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			// LOAD TO Vessel
			loadWis.get(0).setAttribute("workTwinCompanion", loadWis.get(1));
			loadWis.get(0).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_FIRST.convertTo());
			loadWis.get(1).setAttribute("workTwinCompanion", loadWis.get(0));
			loadWis.get(1).setAttribute("workItvDispatchOrder",
					JobExecutionOrderEnum.TWIN_SECOND.convertTo());

			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, loadWis));
			craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
		}

		return modelBuilder.buildWorldModel();
	}


	/**
	 * Builds the two-QC vessel discharge model with ASC yard cranes.
	 * @return model
	 */
	public static AutomationWorldModel buildVesselDCTwoQcModel() {
		return buildVesselDCTwoQcModel(AutoRmgType.autoRmgTypeAsc);
	}


	/**
	 * Builds the two-QC vessel discharge model with CARMG yard cranes.
	 * @return model
	 */
	public static AutomationWorldModel buildVesselDCTwoQcCarmgModel() {
		return buildVesselDCTwoQcModel(AutoRmgType.autoRmgTypeCarmg);
	}

    /**
     * Builds a discharge and load vessel automation model for vessel, two QCs, with pending assignments
     */
    private static AutomationWorldModel buildVesselDCTwoQcModel(AutoRmgType inAutoRmgType) {

        // Two cranes on one vessel split the work: QC1 loads ten units to the BAY.01 bays, QC2
        // discharges ten units from the BAY.99 bays, and every CHE holds pending assignments.
        long startTime = now();

        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselDCTwoQcModel");

        AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

        // Set up the schedulers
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
        // The load queue is on QC1's POW and the discharge queue on QC2's, which is what splits
        // the work between the cranes.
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
        yardPow.setPool(itvPool);
        firstCranePow.setPool(itvPool);
        secondCranePow.setPool(itvPool);
        modelBuilder.addPool(itvPool);

        SimBin previousLoadTZLocation = null;
        SimBin previousLoadLocation = null;
        SimBin previousDischargeTZLocation = null;
        SimBin previousDischargeLocation = null;
        for (int i = 1, j = 11; i <= 10; ++i, ++j) {

            // Vessel load and discharge slots
            SimBin vesselLoadLocation = new SimBin("BAY.01." + i);
            // Load bays BAY.01.1 to BAY.01.10 and discharge bays BAY.99.1 to BAY.99.10 form two
            // separate chains.
            vesselLoadLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselLoadLocation);
            SimBin vesselDischargeLocation = new SimBin("BAY.99." + i);
            vesselDischargeLocation.setAttribute("isVessel", Boolean.TRUE);
            modelBuilder.addBlock(vesselDischargeLocation);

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
            // This link runs one way only, from a load bay to the discharge bay at the same
            // position.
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
                itvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
                itvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            } else {
                itvChe = new SimChe("UTR" + i);
                itvChe.setAttribute("isUtr", Boolean.TRUE);
                itvChe.setAttribute("agvSpeed", DEFAULT_UTR_SPEED);
            }
            itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            itvChe.setPool(itvPool);
            modelBuilder.addChe(itvChe);

            // Unit/WI/Assignment to load onto the vessel
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(rmgBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);
            // Loads use QC1's POW and discharges QC2's, both with push rate 50 and sequence i, so
            // the load and discharge at position i are due at the same time.
            Date emt = calculateEstimatedMoveTime(firstCranePow, startTime, i);
            SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
            SimWork loadWi = getLoadWork(loadQueue, vesselLoadLocation, loadUnit, emt);
            rmgChe.getPendingAssignments().add(new SimAssignment(rmgChe, Arrays.asList(new SimInstruction[]{transferWi})));
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                SimAssignment simAssignment = new SimAssignment(itvChe, Arrays.asList(new SimInstruction[]{loadWi}));
                simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
                itvChe.getPendingAssignments().add(simAssignment);
            }
            firstCraneChe.getPendingAssignments().add(new SimAssignment(firstCraneChe, Arrays.asList(new SimInstruction[]{loadWi})));

            // Unit/WI/Assignment to discharge from the vessel
            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselDischargeLocation);
            modelBuilder.addUnit(dischargeUnit);
            emt = calculateEstimatedMoveTime(secondCranePow, startTime, i);
            SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
            // The discharge transfer ends at block slot 2.1.1; the load unit came from 1.1.1.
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

        return modelBuilder.buildWorldModel();
    }

    /**
     * Builds a discharge and load vessel automation model for vessel, two QCs with grounded transfer zones,
     * ASCs and ASHs, with pending assignments
     */
    public static AutomationWorldModel buildVesselDCGroundedTwoQcModel() {

        // Grounded two-crane variant: each crane has its own grounded QC zone, ASHs serve every
        // block and every CHE holds pending assignments.
        long startTime = now();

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
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelBuilder.addChe(ascChe);
            SimChe ashChe = new SimChe("ASH" + i);
            ashChe.setAttribute("isAsh", Boolean.TRUE);
            ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
            ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
            ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            ashChe.setPool(ashPool);
            modelBuilder.addChe(ashChe);

            // Unit/WI/Assignment to load onto the vessel
            SimUnit loadUnit = getUnit("UNIT" + i, getBlockLocation(ascBlock, 1, 1, 1));
            modelBuilder.addUnit(loadUnit);
            Date emt = calculateEstimatedMoveTime(firstCranePow, startTime, i);
            SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, emt);
            SimWork loadWi = getLoadWork(loadQueue, vesselLoadLocation, loadUnit, emt);
            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(new SimInstruction[]{transferWi})));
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
            simAssignment = new SimAssignment(ashChe, Arrays.asList(new SimInstruction[]{dischargeWi}));
            simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            ashChe.getPendingAssignments().add(simAssignment);
            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(new SimInstruction[]{transferWi2})));
        }

        return modelBuilder.buildWorldModel();
    }

    public static AutomationWorldModel buildVesselDCTwoQcNoPendingModel() {
        return buildVesselDCTwoQcNoPendingModel(AutoRmgType.autoRmgTypeAsc);
    }

    public static AutomationWorldModel buildVesselDCTwoQcCarmgNoPendingModel() {
        return buildVesselDCTwoQcNoPendingModel(AutoRmgType.autoRmgTypeCarmg);
    }

    /*
     * Vessel load/discharge model with two QCs, served by ASCs and AGVs or by CARMGs and UTRs.
     */
    private static AutomationWorldModel buildVesselDCTwoQcNoPendingModel(AutoRmgType inAutoRmgType) {
        // Two-crane split as in the pending variant, but only QC1 and QC2 hold pending
        // assignments, with schedulers enabled at limit 2.
        long now = now();

        AutomationModelBuilder builder = new AutomationModelBuilder(
                "VesselDCTwoQcNoPendingModel");

        AutoRmgConstants constants = new AutoRmgConstants(inAutoRmgType);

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
        // count numbers bays, blocks and load units from 1; unitNumb numbers discharge units from
        // 11.
        for (int count = 1, unitNumb = 11; count <= 10; count++, unitNumb++) {

            // Add a load location
            SimBin vesselLoadLocation = new SimBin("BAY.01." + count);
            vesselLoadLocation.setAttribute("isVessel", Boolean.TRUE);
            // Both bays of a position name themselves as bollards.
            vesselLoadLocation.setAttribute("vesselBayBollard", vesselLoadLocation);
            builder.addBlock(vesselLoadLocation);

            // Add a discharge location
            SimBin vesselDischargeLocation = new SimBin("BAY.99." + count);
            vesselDischargeLocation.setAttribute("isVessel", Boolean.TRUE);
            vesselDischargeLocation.setAttribute("vesselBayBollard", vesselDischargeLocation);
            builder.addBlock(vesselDischargeLocation);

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
            autoRmgChe.getAssignedLocations().addAll(Arrays.asList(new SimBin[]{autoRmgBlock, transferZone}));
            builder.addChe(autoRmgChe);

            // Add the associated transporter
            SimChe xChe = null;
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
                xChe = new SimChe("AGV" + count);
                xChe.setAttribute("isAgv", Boolean.TRUE);
                xChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
                xChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            } else {
                xChe = new SimChe("UTR" + count); // UTR
                xChe.setAttribute("isUtr", Boolean.TRUE);
                xChe.setAttribute("agvSpeed", DEFAULT_UTR_SPEED); // UTRs use the AGV speed key
            }
            xChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            xChe.setPool(clPool);
            builder.addChe(xChe);

            // Units and Work Instructions
            // Load the Queue
            SimUnit unit = getUnit("UNIT" + count,
                    getBlockLocation(autoRmgBlock, 1, 1, 1));
            builder.addUnit(unit);
            // Load to BAY.01.count on QC1's queue, sequence count.
            SimWork wi = getLoadWork(loadWorkQueue, vesselLoadLocation,
                    unit, calculateEstimatedMoveTime(qc1POW, now, count));
            SimAssignment assignment = new SimAssignment(qc1, Arrays.asList(new SimInstruction[]{wi}));
            qc1.getPendingAssignments().add(assignment);

            // Discharge the unit
            SimUnit dischargeUnit = getUnit("UNIT" + unitNumb, vesselDischargeLocation);
            builder.addUnit(dischargeUnit);
            // Discharge straight to block slot 2.1.1 on QC2's queue with the same sequence, so QC1
            // and QC2 are due together at each position.
            wi = getDischargeWork(dischargeWorkQueue, getBlockLocation(autoRmgBlock, 2, 1, 1),
                    dischargeUnit, calculateEstimatedMoveTime(qc2POW, now, count));
            assignment = new SimAssignment(qc2, Arrays.asList(new SimInstruction[]{wi}));
            qc2.getPendingAssignments().add(assignment);
        }

        return builder.buildWorldModel();
    }
    /**
     * Vessel load/discharge model with two QCs that have grounded transfer zones,
     * served by ASCs and ASHs.
     *
     * @return newly created AutomationWorldModel
     */
    public static AutomationWorldModel buildVesselDCGroundedTwoQcNoPendingModel() {
        // Grounded two-crane no-pending variant with ASHs and a grounded zone per crane.
        long now = now();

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
        // Each crane's grounded zone is flagged isQcTp and set as its POW's zone.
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
            // These values are the ASC defaults that AutoRmgConstants also uses (15 and 4.25), set
            // here directly under the ASC attribute names.
            autoRmgChe.setAttribute("isAsc", Boolean.TRUE);
            autoRmgChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            autoRmgChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            autoRmgChe.getAssignedLocations().addAll(Arrays.asList(new SimBin[]{ascBlock, transferZone}));
            builder.addChe(autoRmgChe);

            // Add the ASH
            SimChe ashChe = new SimChe("ASH" + count);
            ashChe.setAttribute("isAsh", Boolean.TRUE);
            ashChe.setAttribute("ashSpeed", DEFAULT_ASH_SPEED);
            ashChe.setAttribute("ashLiftDuration", DEFAULT_ASH_LIFT_DURATION);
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
        // Receival only: trucks bring units from the gate into two blocks.
        return buildTruckModel("RoadTruckReceivalModel", true, false);
    }

    // Shared truck builder: a gate bin TQ, two ASC blocks with landside transfer zones and road
    // POWs, and for each block ten receival trucks, ten delivery trucks or both, as the flags
    // select. There is no vessel, quay crane or yard POW, and both schedulers are disabled.
    public static AutomationWorldModel buildTruckModel(String inModelName, boolean inBuildReceival,
                                                       boolean inBuildDelivery)
    {
        AutomationModelBuilder modelbuilder = new AutomationModelBuilder(inModelName);

        modelbuilder.removeCarmgUtrAgents();

        // Times come from the system Calendar rather than ArgoUtils.timeNow, and calendar is the
        // running clock for both helper methods.
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();

        SimAscSchedulerConfiguration asc_sch = new SimAscSchedulerConfiguration("ASC_CFG");
        asc_sch.setSchedulerRunDisabled(true);
        modelbuilder.addConfiguration(asc_sch);

        SimAgvSchedulerConfiguration agv_sch = new SimAgvSchedulerConfiguration("AGV_CFG");
        agv_sch.setSchedulerRunDisabled(true);
        modelbuilder.addConfiguration(agv_sch);

        SimPool truckPool = new SimPool("TRUCK");
        // poolIsRoad marks the truck pool, which is set on the road POWs made per block.
        truckPool.setAttribute("poolIsRoad", true);
        modelbuilder.addPool(truckPool);

        SimBin gateZone = new SimBin("TQ");
        modelbuilder.addBlock(gateZone);
        gateZone.setAttribute("isGate", true);

        SimBin previousTransferZone = null;

        for(int i = 1; i <= 2; i++){
            SimBin ascBlock = getAscBlock("ASC" + i);
            // Landside zones are one bay by five columns, so createTZSlot makes five transfer
            // points each.
            SimBin transferZone = getLSTransferZoneBlock("TZ" + i, ascBlock);
            modelbuilder.addBlock(ascBlock).addBlock(transferZone);
            createTZSlot(transferZone);

            // Gate distance grows with the block index: 120 for TZ1 and 140 for TZ2, in both
            // directions.
            SimPath toGatePath = new SimPath(transferZone, gateZone, 100L + (i * 20L));
            modelbuilder.addPath(toGatePath);

            SimPath fromGatePath = new SimPath(gateZone, transferZone, 100L + (i * 20L));
            modelbuilder.addPath(fromGatePath);

            if (previousTransferZone != null) {
                // The two landside zones are joined at 20, not the 25 used between waterside
                // zones.
                SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 20L);
                modelbuilder.addPath(fromPrev);
                SimPath toPrev = new SimPath(transferZone, previousTransferZone, 20L);
                modelbuilder.addPath(toPrev);
            }

            previousTransferZone = transferZone;

            SimChe ascChe = new SimChe("ASC" + i);
            ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
            ascChe.setAttribute("isAsc", true);
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelbuilder.addChe(ascChe);

            // Each block gets a road POW named after its zone, TZ1 or TZ2, flagged powIsRoad and
            // using the truck pool.
            SimPOW roadPow = new SimPOW(transferZone.getId());
            roadPow.setAttribute("powIsRoad", true);
            roadPow.setPool(truckPool);
            modelbuilder.addPOW(roadPow);

            // Queue ids combine block and POW ids, ASC1_TZ1, and POW id with block index,
            // TZ1_ROAD1; both queues sit at the zone on the road POW.
            SimWorkQueue transferQueue = new SimWorkQueue(ascBlock.getId() + "_" + roadPow.getId());
            transferQueue.setLocation(transferZone);
            transferQueue.setPow(roadPow);

            SimWorkQueue roadQueue = new SimWorkQueue(roadPow.getId() + "_ROAD" + i);
            roadQueue.setLocation(transferZone);
            roadQueue.setPow(roadPow);

            // The clock is reset to the same start for each block; within a block the receival
            // trucks advance it and, in the both-way model, the delivery trucks continue from
            // where the receivals stopped.
            calendar.setTime(now);

            if(inBuildReceival)
                getTruckReceival(calendar, modelbuilder, truckPool, gateZone, i, ascBlock, transferZone, ascChe, transferQueue, roadQueue);

            // Delivery passes i × 10 as its index, so its truck and unit ids, OTR100 to OTR109 and
            // OTR200 to OTR209 with the matching UNIT ids, stay apart from the receival ids OTR10
            // to OTR29.
            if(inBuildDelivery)
                getTruckDelivery(calendar, modelbuilder, truckPool, gateZone, i * 10, ascBlock, transferZone, ascChe, transferQueue, roadQueue);
        }

        return modelbuilder.buildWorldModel();
    }

    // Adds ten receival trucks for one block, each carrying one unit from the gate to the landside
    // zone, and the ASC transfer instruction that takes it into the block. inCal is advanced in
    // place, so the caller sees the later time afterwards.
    private static void getTruckReceival(Calendar inCal, AutomationModelBuilder inModelBuilder, SimPool inTruckPool, SimBin inGateZone,
                                     int inI, SimBin inAscBlock, SimBin inTransferZone, SimChe inAscChe, SimWorkQueue inTransferQueue,
                                     SimWorkQueue inRoadQueue) {
        // start is the clock before any advance; each truck's start time is measured from it.
        Date start = inCal.getTime();
        for (int j = 0; j <= 9; j++) {
            SimChe truck = new SimChe("OTR" + inI + j);
            // Truck inI, j waits at gate slot 1.(inI·10+j).1: OTR13 is at TQ.1.13.1.
            truck.setLocation(getBlockLocation(inGateZone, 1, inI * 10 + j, 1));
            truck.setAttribute("isOtr", true);
            truck.setAttribute("trcukSpeed", DEFAULT_TRUCK_SPEED);
            truck.setPool(inTruckPool);
            inModelBuilder.addChe(truck);

            // The target slot, row inI·10+j of the block, is added to the builder as a block in
            // its own right.
            SimBin ascBin = getBlockLocation(inAscBlock, inI * 10 + j, 1, 1);
            inModelBuilder.addBlock(ascBin);

            // Receival units start on the gate bin itself, preferring ROWLOW.
            SimUnit receivalUnit = getUnit("UNIT" + inI + j, inGateZone, TransferLocationEnum.ROWLOW);
            inModelBuilder.addUnit(receivalUnit);

            // The additions accumulate: for block 1 they are 0, 10, 20, 30 s, giving times 0, 10,
            // 30 and 60 s after start; block 2 begins with a 250 s step.
            inCal.add(Calendar.SECOND, ((inI * 25 - 25) + j) * 10);
            Date emt = inCal.getTime();

            SimWork receivalWi = getReceivalWork(inRoadQueue, inTransferZone, receivalUnit, emt);

            SimWork transferWi = getTransferWork(inTransferQueue, ascBin, receivalUnit, WiMoveKindEnum.Receival, emt);

            SimAssignment truckAssignment = new SimAssignment(truck, Arrays.<SimInstruction>asList(receivalWi));
            truckAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_DELIVER);
            // Start time in whole seconds after start: OTR12 is due at 30 s, so its assignment
            // starts at 30.
            truckAssignment.setStartTime((emt.getTime() - start.getTime()) / 1000L);
            truck.getPendingAssignments().add(truckAssignment);

            // The ASC gets the transfers in truck order, without a start time.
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

    // Adds ten delivery trucks for one block: each unit starts in the block, the ASC moves it to
    // the landside zone and a truck takes it to the gate.
    private static void getTruckDelivery(Calendar inN, AutomationModelBuilder inModelBuilder, SimPool inTruckPool, SimBin inGateZone,
                                     int inI, SimBin inAscBlock, SimBin inTransferZone, SimChe inAscChe, SimWorkQueue inTransferQueue,
                                     SimWorkQueue inRoadQueue) {
        for (int j = 0; j <= 9; j++) {
            SimChe truck = new SimChe("OTR" + inI + j);
            // With inI = 10 or 20 the gate column is 100+j or 200+j.
            truck.setLocation(getBlockLocation(inGateZone, 1, inI * 10 + j, 1));
            truck.setAttribute("isOtr", true);
            truck.setAttribute("trcukSpeed", DEFAULT_TRUCK_SPEED);
            truck.setPool(inTruckPool);
            inModelBuilder.addChe(truck);

            // Delivery unit ids are UNIT100 to UNIT109 for block 1 and UNIT200 to UNIT209 for
            // block 2, each preferring ROWLOW.
            SimUnit deliveryUnit = getUnit("UNIT" + inI + j, getBlockLocation(inAscBlock, inI * 10 + j, 1, 1), TransferLocationEnum.ROWLOW);
            inModelBuilder.addUnit(deliveryUnit);

            // Cumulative again: for inI = 10 each step is 225 + j seconds, so the first delivery
            // is 225 s after the clock's value on entry.
            inN.add(Calendar.SECOND, (inI - 1) * 25 + j);
            Date emt = inN.getTime();

            SimWork transferWi = getTransferWork(inTransferQueue, inTransferZone, deliveryUnit, WiMoveKindEnum.Delivery, emt);

            SimWork deliveryWi = getDeliveryWork(inRoadQueue, inGateZone, deliveryUnit, emt);

            SimAssignment truckAssignment = new SimAssignment(truck, Arrays.<SimInstruction>asList(deliveryWi));
            // Delivery trucks carry ITV_RECEIVE, receival trucks ITV_DELIVER.
            truckAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            // The start time does not use emt: it is inI·50 + j, 500 to 509 for block 1 and 1000
            // to 1009 for block 2.
            truckAssignment.setStartTime((inI * 50L) + j);
            truck.getPendingAssignments().add(truckAssignment);

            SimAssignment ascAssignment = new SimAssignment(inAscChe, Arrays.<SimInstruction>asList(transferWi));
            inAscChe.getPendingAssignments().add(ascAssignment);
        }
    }

    // Five bays discharged into five blocks, with pending work for the QC, AGVs and ASCs and
    // disabled schedulers.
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
            ascChe.setAttribute("ascHoistDuration", DEFAULT_ASC_HOIST_DURATION);
            ascChe.setAttribute("ascSpeed", DEFAULT_ASC_SPEED);
            ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
            modelbuilder.addChe(ascChe);

            SimChe agvChe = new SimChe("AGV" + i);
            agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
            agvChe.setAttribute("isAgv", true);
            agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
            agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            agvChe.setPool(agvPool);
            modelbuilder.addChe(agvChe);

            SimUnit dischargeUnit = getUnit("UNIT" + j, vesselLocation);
            modelbuilder.addUnit(dischargeUnit);

            Date emt = calculateEstimatedMoveTime(pow, n, i);

            SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);

            // The transfer's location is the block bin itself, not a row-column-tier slot as in
            // the other discharge models.
            SimWork transferWi = getTransferWork(transferQueue, ascBlock, dischargeUnit, WiMoveKindEnum.VeslDisch, emt);

            craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.<SimInstruction>asList(dischargeWi)));

            SimAssignment simAssignment = new SimAssignment(agvChe, Arrays.<SimInstruction>asList(dischargeWi));
            simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
            agvChe.getPendingAssignments().add(simAssignment);

            ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.<SimInstruction>asList(transferWi)));
        }

        return modelbuilder.buildWorldModel();
    }

    // Ten AGVs start on the vessel bays, each with a pending reposition; the block has no ASC CHE
    // and there are no units or work instructions. Schedulers are enabled, the ASC one at limit
    // 15.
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
        // Marks all 100 buffer slots as transfer points and creates them as children of the
        // buffer.
        createTZSlot(parallelBuffer);

        {
            SimBin lastPb = parallelBuffer;
            // Chains the buffer block to its slots one way at 3 each, in whatever order
            // getChildren().values() yields them.
            for (SimBin pb : parallelBuffer.getChildren().values()) {
                SimPath pbPath = new SimPath(lastPb, pb, 3L);
                modelbuilder.addPath(pbPath);
                lastPb = pb;
            }
        }

        // The iterator hands out one buffer slot per bay in that same order; ten of the 100 are
        // used.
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

            // Each bay gets its own buffer slot, linked at 50 both ways to the transfer zone and
            // to the bay.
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
            // The AGV starts on the bay bin itself.
            agvChe.setLocation(vesselLocation);
            agvChe.setAttribute("isAgv", true);
            agvChe.setAttribute("agvSpeed", DEFAULT_AGV_SPEED);
            agvChe.setAttribute("agvLiftDuration", DEFAULT_AGV_LIFT_DURATION);
            agvChe.setPool(agvPool);
            modelbuilder.addChe(agvChe);

            // The reposition id is the CHE's string form followed by _Parking.
            SimReposition parkingMove = new SimReposition(agvChe + "_Parking");

            SimAssignment simAssignment = new SimAssignment(agvChe, Arrays.<SimInstruction>asList(parkingMove));
            // The assignment's only instruction is the reposition, with purpose ITV_REPOSITION.
            simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_REPOSITION);
            agvChe.getPendingAssignments().add(simAssignment);
        }

        return modelbuilder.buildWorldModel();
    }

    // The cast makes null reach the varargs parameter as a null array, not as a one-element array
    // holding null.
    public static AutomationWorldModel buildWorldModelFromFile(String inModelName, String inFileName) {
        return buildWorldModelFromFile(inModelName, inFileName, (String[]) null);
    }

    // Builds from a spreadsheet: the builder is created with the given agent sets and
    // buildAutomationWorldModel does the import.
    public static AutomationWorldModel buildWorldModelFromFile(String inModelName, String inFileName,
                                                               String... inAgentSets) {
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder(inModelName, inAgentSets);
        return buildAutomationWorldModel(modelBuilder, inFileName);
    }

    public static AutomationWorldModel buildWorldModelFromFileWithAgents(String inModelName, String inFileName,
                                                                         List<String> inAddAgents, List<String> inRemoveAgents){
        // A bare null for the varargs parameter is passed as a null array, the same as the cast in
        // buildWorldModelFromFile.
        return buildWorldModelFromFileWithAgents(inModelName, inFileName, inAddAgents, inRemoveAgents, null);
    }

    public static AutomationWorldModel buildWorldModelFromFileWithAgents(String inModelName, String inFileName,
                                                                         List<String> inAddAgents, List<String> inRemoveAgents,
                                                                         String ...inAgentSets){
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder(inModelName, inAgentSets);

        // Removals run before additions. A null inRemoveAgents makes the for-each throw
        // NullPointerException.
        for (String id : inRemoveAgents) {
            modelBuilder.removeAgent(id);
        }

        modelBuilder.addAgents(inAddAgents);


        return buildAutomationWorldModel(modelBuilder, inFileName);
    }


    // Runs the spreadsheet import on the given builder, then sets run limit 15 on every ASC and
    // CARMG scheduler configuration in the result, replacing whatever limit the import produced.
    public static AutomationWorldModel buildAutomationWorldModel(AutomationModelBuilder inModelBuilder, String inFileName) {
        AutomationExcelModelImporter modelimporter = new AutomationExcelModelImporter(inModelBuilder, inFileName);
        AutomationWorldModel worldModel = modelimporter.execute();

        // The two instanceof checks are independent, so a configuration that is both kinds gets
        // the limit twice.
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

        // These assignments only clear the local variables; the caller's builder is untouched.
        inModelBuilder = null;
        modelimporter = null;

        return worldModel;
    }

    // Database counterpart of buildWorldModelFromFileWithAgents: the builder is made from the name
    // alone, removals come first, then additions.
    public static AutomationWorldModel buildWorldModelFromDatabaseWithAgents(String inModelName,List<String> inAddAgents,
                                                                             List<String> inRemoveAgents){
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder(inModelName);
        for (String id : inRemoveAgents) {
            modelBuilder.removeAgent(id);
        }

        modelBuilder.addAgents(inAddAgents);

        return buildWorldModelFromDatabase(modelBuilder);
    }

	
	/**
	 * Builds the world model from the domain data available in the Database.<br>
	 *
	 * @param inModelBuilder
	 * @return Built World Model
	 */
	public static AutomationWorldModel buildWorldModelFromDatabase( AutomationModelBuilder inModelBuilder) {

		// The importer takes the builder at execute rather than at construction.
		AutomationDatabaseImporter importer = new AutomationDatabaseImporter();
		AutomationWorldModel worldModel = importer.execute( inModelBuilder);
		inModelBuilder = null;
		importer = null;
		return worldModel;
	}

	/**
	 * Returns the estimated move time of the given sequence in the given POW.
	 *
	 * @param inCranePow
	 * @param inStartTime
	 * @param inSequence
	 */
	private static Date calculateEstimatedMoveTime( SimPOW inCranePow, long inStartTime, long inSequence) {

		// cycleRateInSecs is the Long stored by getCranePow; a POW without powCycleRate gives null
		// and the multiply throws NullPointerException. Example: 72 s cycle, sequence 5, start S
		// gives S + 360000 ms.
		Long cycleRateInSecs = (Long) inCranePow.getAttribute( "powCycleRate");
		return new Date( inStartTime + (inSequence * (cycleRateInSecs * 1000L)));
	}

	// Public unit factory: every unit gets ROWHIGH as preferred transfer location and a
	// UnitFacilityVisit value object describing a 20-foot, non-OOG box bound for a vessel.
	public static SimUnit getUnit( String inUnitId, SimBin inLocation) {

		SimUnit unit = new SimUnit( inUnitId);
		unit.setLocation( inLocation);
		unit.setAttribute( "unitPreferredXferLocation", TransferLocationEnum.ROWHIGH);
		//Create a value object for this simulation unit
		ValueObject vo = new ValueObject( "UnitFacilityVisit");
		// The value object is keyed by the unit id, and since it is new each
		// setFieldIfNotPresentOrNull writes its value.
		vo.setEntityPrimaryKey( unit.getId());
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM20);
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_EQTYPE_HEIGHT, EquipNominalHeightEnum.NOM21);
		vo.setFieldIfNotPresentOrNull( UnitField.UNIT_IS_OOG, false);
		vo.setFieldIfNotPresentOrNull( UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.VESSEL);
		unit.setValueObject( vo);
		return unit;
	}

	// Overrides the ROWHIGH default after getUnit has set it.
	private static SimUnit getUnit( String inUnitId, SimBin inLocation, TransferLocationEnum inTransferLocation) {

		SimUnit unit = getUnit( inUnitId, inLocation);
		unit.setAttribute( "unitPreferredXferLocation", inTransferLocation);
		return unit;
	}

	// Makes the POW for a crane, named after it, with rail and road flags off, the push rate, a
	// cycle rate derived from it and the last-access time; for a QC it also sets trolley and hoist
	// durations on the crane.
	private static SimPOW getCranePow( SimChe inCraneChe, Long inPushRate, long inLastAccessTime) {

		SimPOW pow = new SimPOW( inCraneChe.getId());
		pow.setCraneChe( inCraneChe);
		pow.setAttribute( "powIsRail", Boolean.FALSE);
		pow.setAttribute( "powIsRoad", Boolean.FALSE);
		pow.setAttribute( "powPushRate", inPushRate);
		// Cycle seconds = 3600 / push rate: 50 gives 72.0. longValue truncates, so 70 gives 51.43
		// and stores 51. A null push rate throws on unboxing; zero gives infinity, which longValue
		// turns into Long.MAX_VALUE.
		Double estimatedCycleRateInSecs = ( 60.0 / inPushRate) * 60.0;
		pow.setAttribute( "powCycleRate", estimatedCycleRateInSecs.longValue());
		pow.setAttribute( "powLastAccessTime", new Date( inLastAccessTime));
		// Only for CHEs flagged isQc; getCraneChe sets the flag on every crane it makes.
		if ( Boolean.TRUE.equals( inCraneChe.getAttribute( "isQc"))) {
			// Half the cycle minus 15 s of hoist: 72 s gives 36 − 15 = 21 s of trolley. Above push
			// rate 120 the half cycle drops under 15 s (180 gives 10 s) and the trolley time is
			// clamped to 0.
			long halfCycleTime = (long)( estimatedCycleRateInSecs / 2.0);
			long fetchTime = 15l;
			long travelTime = halfCycleTime - fetchTime;
			if ( travelTime < 0l) {
				travelTime = 0l;
			}
			inCraneChe.setAttribute( "qcTrolleyDuration", travelTime);
			inCraneChe.setAttribute( "qcHoistDuration", fetchTime);
		}
		return pow;
	}

	// Builds a one-bay, two-column, one-tier quay transfer zone with its indices set to 1, stores
	// it on the POW as powCraneTz and links it ROWLOW to a proxy stow block named after the POW.
	private static SimBin getQcTz( SimPOW inPOW, String inQcTzId, boolean inIsGrounded) {

		SimBin transferZone = new SimBin( inQcTzId);
		transferZone.setAttribute( "locBlockName", inQcTzId);
		transferZone.setAttribute( "isTz", Boolean.TRUE);
		transferZone.setAttribute( "locIsGrounded", inIsGrounded);
		transferZone.setAttribute( "locBlockFirstBay", 1);
		transferZone.setAttribute( "locBlockLastBay", 1);
		transferZone.setAttribute( "locBlockFirstColumn", 1);
		transferZone.setAttribute( "locBlockLastColumn", 2);
		transferZone.setAttribute( "locBlockFirstTier", 1);
		transferZone.setAttribute( "locBlockLastTier", 1);
		transferZone.setAttribute( "locRowIndex", 1);
		transferZone.setAttribute( "locColIndex", 1);
		transferZone.setAttribute( "locTierIndex", 1);
		inPOW.setAttribute( "powCraneTz", transferZone);
		// The proxy block is not added to any builder here; it exists for the association only.
		SimBin proxyStowBlock = new SimBin( inPOW.getId());
		new SimTransferZoneAssociation( proxyStowBlock, transferZone, SimTransferZoneAssociation.AssociationType.ROWLOW);
		return transferZone;
	}

	// Same cycle-rate derivation as getCranePow, but with a Date last-access time and without rail
	// or road flags or QC durations.
	private static SimPOW getPow( SimChe inChe, Long inPushRate, Date inLastAccessTime) {

		SimPOW pow = new SimPOW( inChe.getId());
		pow.setCraneChe( inChe);
		pow.setAttribute( "powPushRate", inPushRate);
		Double estimatedCycleRateInSecs = ( 60.0 / inPushRate) * 60.0;
		pow.setAttribute( "powCycleRate", estimatedCycleRateInSecs.longValue());
		pow.setAttribute( "powLastAccessTime", inLastAccessTime);
		return pow;
	}

	// ROWHIGH default for the preferred transfer location.
	private static SimWork getDischargeWork( SimWorkQueue inDischargeQueue,
		SimBin inLocation, SimUnit inDischargeUnit, Date inEstimatedMoveTime) {

		return getDischargeWork( inDischargeQueue, inLocation, inDischargeUnit,
			TransferLocationEnum.ROWHIGH, inEstimatedMoveTime);
	}

	private static SimWork getDischargeWork( SimWorkQueue inDischargeQueue,
		SimBin inLocation, SimUnit inDischargeUnit, TransferLocationEnum inTransferLocation,
		Date inEstimatedMoveTime) {

		// inLocation becomes the instruction's location; callers pass the place the unit goes, a
		// transfer zone or a block slot.
		SimWork dischargeWi = getWork( inDischargeQueue, inLocation,
			inDischargeUnit, WiMoveKindEnum.VeslDisch);
		dischargeWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		dischargeWi.setAttribute( "workPreferredXferLocation", inTransferLocation);
		return dischargeWi;
	}

	// ROWHIGH default for the preferred transfer location.
	private static SimWork getLoadWork( SimWorkQueue inLoadQueue, SimBin inLocation, SimUnit inLoadUnit, Date inEstimatedMoveTime) {

		return getLoadWork( inLoadQueue, inLocation, inLoadUnit, TransferLocationEnum.ROWHIGH, inEstimatedMoveTime);
	}

	// As for discharges: estimated move time and preferred transfer location on top of getWork's
	// planned instruction.
	private static SimWork getLoadWork( SimWorkQueue inLoadQueue, SimBin inLocation, SimUnit inLoadUnit, TransferLocationEnum inTransferLocation, Date inEstimatedMoveTime) {

		SimWork loadWi = getWork( inLoadQueue, inLocation, inLoadUnit, WiMoveKindEnum.VeslLoad);
		loadWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		loadWi.setAttribute( "workPreferredXferLocation", inTransferLocation);
		return loadWi;
	}

	// Receival instruction with ROWLOW preference; its value object comes from getWork.
	private static SimWork getReceivalWork( SimWorkQueue inRoadQueue, SimBin inLocation, SimUnit inReceivalUnit, Date inEstimatedMoveTime) {

		SimWork receivalWi = getWork( inRoadQueue, inLocation, inReceivalUnit, WiMoveKindEnum.Receival);
		receivalWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		receivalWi.setAttribute( "workPreferredXferLocation", TransferLocationEnum.ROWLOW);
		ValueObject vo = receivalWi.getValueObject();
		vo.setFieldIfNotPresentOrNull( UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.TRUCK);
		return receivalWi;
	}

	// Delivery counterpart of getReceivalWork, also preferring ROWLOW.
	private static SimWork getDeliveryWork( SimWorkQueue inRoadQueue, SimBin inLocation, SimUnit inDeliveryUnit, Date inEstimatedMoveTime) {

		SimWork deliveryWi = getWork( inRoadQueue, inLocation, inDeliveryUnit, WiMoveKindEnum.Delivery);
		deliveryWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		deliveryWi.setAttribute( "workPreferredXferLocation", TransferLocationEnum.ROWLOW);
		ValueObject vo = deliveryWi.getValueObject();
		vo.setFieldIfNotPresentOrNull( UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.TRUCK);
		return deliveryWi;
	}

	// Public base for every instruction: a planned SimWork for the unit at the given location and
	// queue, with a WorkInstruction value object keyed by the instruction id and the same
	// equipment fields as getUnit's.
	public static SimWork getWork( SimWorkQueue inQueue, SimBin inLocation, SimUnit inUnit,
		WiMoveKindEnum inMoveKind) {

		SimWork transferWi = new SimWork( inUnit);
		transferWi.setLocation( inLocation);
		transferWi.setQueue( inQueue);
		transferWi.setMoveKind( inMoveKind);
		// Stage PLANNED for every instruction made here.
		transferWi.setMoveStage( WiMoveStageEnum.PLANNED);
		ValueObject vo = new ValueObject( "WorkInstruction");
		vo.setEntityPrimaryKey( transferWi.getId());
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM20);
		vo.setFieldIfNotPresentOrNull( UnitField.EQ_EQTYPE_HEIGHT, EquipNominalHeightEnum.NOM21);
		vo.setFieldIfNotPresentOrNull( UnitField.UNIT_IS_OOG, false);
		vo.setFieldIfNotPresentOrNull( UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.VESSEL);
		vo.setFieldIfNotPresentOrNull( InventoryField.UFV_STACKING_FACTOR, "");
		transferWi.setValueObject( vo);
		return transferWi;
	}

	// Transfer instructions get the estimated move time but no preferred transfer location
	// attribute.
	private static SimWork getTransferWork( SimWorkQueue inTransferQueue, SimBin inLocation, SimUnit inUnit,
		WiMoveKindEnum inMoveKind, Date inEstimatedMoveTime) {

		SimWork transferWi = getWork( inTransferQueue, inLocation, inUnit, inMoveKind);
		transferWi.setAttribute( "workEstimatedMoveTime", inEstimatedMoveTime);
		return transferWi;
	}

	// Quay crane CHE flagged isQc, which getCranePow checks, with spreader location SHIP.
	private static SimChe getCraneChe( String inCraneName) {

		SimChe firstCraneChe = new SimChe( inCraneName);
		firstCraneChe.setAttribute( "isQc", Boolean.TRUE);
		firstCraneChe.setAttribute( "qcSpreaderLoc", "SHIP");
		return firstCraneChe;
	}

	/**
	 * Retrieves an Auto-RMG Block for the given block name and automated
	 * rail-mounted gantry (RMG) type.
	 *
	 * @param inBlockName
	 * @param inAutoRmgType
	 */
	private static SimBin getAutoRmgBlock( String inBlockName, AutoRmgType inAutoRmgType) {

		// Only the block flag differs: isAsc from getAscBlock, isCarmg from getCarmgBlock; both
		// have the same bounds.
		if ( AutoRmgType.autoRmgTypeAsc.equals( inAutoRmgType)) {
			return getAscBlock( inBlockName);
		} else {
			return getCarmgBlock( inBlockName);
		}
	}

	/** Creates a representation of a block with Automated Stacking Cranes (ASCs).
	 *
	 * @param inBlockName
	 */
	private static SimBin getAscBlock( String inBlockName) {

		// Block of 40 bays, 10 columns and 5 tiers, numbered from 1; every slot made by
		// getBlockLocation copies these bounds and flags.
		SimBin ascBlock = new SimBin( inBlockName);
		ascBlock.setAttribute( "locBlockName", inBlockName);
		ascBlock.setAttribute( "isAsc", Boolean.TRUE);
		ascBlock.setAttribute( "locBlockFirstBay", 1);
		ascBlock.setAttribute( "locBlockLastBay", 40);
		ascBlock.setAttribute( "locBlockFirstColumn", 1);
		ascBlock.setAttribute( "locBlockLastColumn", 10);
		ascBlock.setAttribute( "locBlockFirstTier", 1);
		ascBlock.setAttribute( "locBlockLastTier", 5);
		ascBlock.setAttribute( "locRowSize", 610);	//DEFAULT DIMS for 20'
		return ascBlock;
	}

    /**
     * Creates a representation of a block with Remotely Controlled Automated Stacking Cranes (ASCs).
     *
     * @param inBlockName
     */
    private static SimBin getCarmgBlock( String inBlockName) {

        // Same bounds and row size as getAscBlock, flagged isCarmg.
        SimBin carmgBlock = new SimBin( inBlockName);
        carmgBlock.setAttribute( "locBlockName", inBlockName);
        carmgBlock.setAttribute( "isCarmg", Boolean.TRUE);
        carmgBlock.setAttribute( "locBlockFirstBay", 1);
        carmgBlock.setAttribute( "locBlockLastBay", 40);
        carmgBlock.setAttribute( "locBlockFirstColumn", 1);
        carmgBlock.setAttribute( "locBlockLastColumn", 10);
        carmgBlock.setAttribute( "locBlockFirstTier", 1);
        carmgBlock.setAttribute( "locBlockLastTier", 5);
        carmgBlock.setAttribute( "locRowSize", 610);	//DEFAULT DIMS for 20'
        return carmgBlock;
    }

	/** Retrieves (and creates if necessary) a representation of a Yard location (bin) in a block.
	 *
	 * @param inBlock
	 * @param inRow
	 * @param inColumn
	 * @param inTier
	 */
	private static SimBin getBlockLocation( SimBin inBlock, int inRow, int inColumn, int inTier) {

		// Slot name is the block id and the three indices joined by SEP: block ASC3, row 2, column
		// 1, tier 1 gives ASC3.2.1.1.
		String binName = StringUtils.join( Arrays.asList( inBlock.getId(), inRow, inColumn, inTier), SEP);
		// An existing child with that name is returned unchanged, so flags set on it earlier, such
		// as isTp, are kept and the block's attributes are not copied again.
		SimBin blockLocation = inBlock.getChild( binName);
		if ( blockLocation != null) {
			return blockLocation;
		}
		// A new slot has the block as parent.
		blockLocation = new SimBin( binName, inBlock);
		// Copies every block attribute, bounds and flags included, then overwrites the three index
		// attributes with this slot's row, column and tier.
		blockLocation.getAttributes().putAll( inBlock.getAttributes());
		blockLocation.setAttribute( "locRowIndex", inRow);
		blockLocation.setAttribute( "locColIndex", inColumn);
		blockLocation.setAttribute( "locTierIndex", inTier);
		return blockLocation;
	}

	private static SimBin getLSTransferZoneBlock( final String inBlockName, final SimBin inAscBlock) {

		// Landside zone: one bay, five columns, one tier, flagged isLandsideTz.
		SimBin transferZone = new SimBin( inBlockName);
		transferZone.setAttribute( "locBlockName", inBlockName);
		transferZone.setAttribute( "isLandsideTz", Boolean.TRUE);
		transferZone.setAttribute( "locBlockFirstBay", 1);
		transferZone.setAttribute( "locBlockLastBay", 1);
		transferZone.setAttribute( "locBlockFirstColumn", 1);
		transferZone.setAttribute( "locBlockLastColumn", 5);
		transferZone.setAttribute( "locBlockFirstTier", 1);
		transferZone.setAttribute( "locBlockLastTier", 1);
		transferZone.setAttribute( "locRowIndex", 1);
		transferZone.setAttribute( "locColIndex", 1);
		transferZone.setAttribute( "locTierIndex", 1);
		// Linked ROWLOW to the block and limited to receival and delivery moves.
		SimTransferZoneAssociation tza = new SimTransferZoneAssociation( inAscBlock, transferZone, SimTransferZoneAssociation.AssociationType.ROWLOW);
		tza.setAttribute( "tzaMoveKindsAllowed", Arrays.asList( WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery));
		return transferZone;
	}

	private static SimBin getWSTransferZoneBlock( String inBlockName, SimBin inAscBlock) {

		// Waterside zone: five bays, four columns, one tier, so 20 transfer points once
		// createTZSlot runs.
		SimBin transferZone = new SimBin( inBlockName);
		transferZone.setAttribute( "locBlockName", inBlockName);
		transferZone.setAttribute( "isTz", Boolean.TRUE);
		transferZone.setAttribute( "isWatersideTz", Boolean.TRUE);
		transferZone.setAttribute( "locBlockFirstBay", 1);
		transferZone.setAttribute( "locBlockLastBay", 5);
		transferZone.setAttribute( "locBlockFirstColumn", 1);
		transferZone.setAttribute( "locBlockLastColumn", 4);
		transferZone.setAttribute( "locBlockFirstTier", 1);
		transferZone.setAttribute( "locBlockLastTier", 1);
		transferZone.setAttribute( "locRowIndex", 1);
		transferZone.setAttribute( "locColIndex", 1);
		transferZone.setAttribute( "locTierIndex", 1);
		// Linked ROWHIGH to the block and open to discharge, load and yard moves.
		SimTransferZoneAssociation tza = new SimTransferZoneAssociation( inAscBlock, transferZone, SimTransferZoneAssociation.AssociationType.ROWHIGH);
		tza.setAttribute( "tzaMoveKindsAllowed", Arrays.asList( WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove));
		return transferZone;
	}

	private static SimBin getCSTransferZoneBlock( String inBlockName, SimBin inAscBlock,
		SimTransferZoneAssociation.AssociationType inAssociationType) {

		SimBin transferZone = new SimBin( inBlockName);
		transferZone.setAttribute( "locBlockName", inBlockName);
		transferZone.setAttribute( "isTz", Boolean.TRUE);
		transferZone.setAttribute( "isColumnsideTz", Boolean.TRUE);
		// Bay range copied from the block, so a column-side zone runs the block's full length, 40
		// bays for getAscBlock; the values must be Integer because createTZSlot casts them.
		transferZone.setAttribute( "locBlockFirstBay", inAscBlock.getAttribute("locBlockFirstBay"));
		transferZone.setAttribute( "locBlockLastBay", inAscBlock.getAttribute( "locBlockLastBay"));
		transferZone.setAttribute( "locBlockFirstColumn", 1);
		transferZone.setAttribute( "locBlockLastColumn", 1);
		transferZone.setAttribute( "locBlockFirstTier", 1);
		transferZone.setAttribute( "locBlockLastTier", 1);
		transferZone.setAttribute( "locRowIndex", 1);
		transferZone.setAttribute( "locColIndex", 1);
		transferZone.setAttribute( "locTierIndex", 1);
		// The association side comes from the caller; the cantilever models pass COLHIGH.
		SimTransferZoneAssociation tza = new SimTransferZoneAssociation( inAscBlock, transferZone, inAssociationType);
		tza.setAttribute( "tzaMoveKindsAllowed", Arrays.asList( WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove));
		return transferZone;
	}

	private static SimBin getParallelBufferBlock( String inBlockName) {

		// Parallel buffer: 100 bays in one column and tier, flagged isPb, with no row size or
		// index attributes.
		SimBin pbBlock = new SimBin( inBlockName);
		pbBlock.setAttribute( "locBlockName", inBlockName);
		pbBlock.setAttribute( "isPb", Boolean.TRUE);
		pbBlock.setAttribute( "locBlockFirstBay", 1);
		pbBlock.setAttribute( "locBlockLastBay", 100);
		pbBlock.setAttribute( "locBlockFirstColumn", 1);
		pbBlock.setAttribute( "locBlockLastColumn", 1);
		pbBlock.setAttribute( "locBlockFirstTier", 1);
		pbBlock.setAttribute( "locBlockLastTier", 1);
		return pbBlock;
	}

	private static void createTZSlot( SimBin inTransferZone) {

		// The four bounds must be present as Integer; a missing one makes the unboxing cast throw
		// NullPointerException.
		int firstRow = (Integer)inTransferZone.getAttribute( "locBlockFirstBay");
		int lastRow  = (Integer)inTransferZone.getAttribute( "locBlockLastBay");
		int firstCol = (Integer)inTransferZone.getAttribute( "locBlockFirstColumn");
		int lastCol = (Integer)inTransferZone.getAttribute( "locBlockLastColumn");

		SimBin tzSlot;
		// Every row and column within the inclusive bounds, tier 1 only, is created or fetched and
		// flagged isTp.
		for ( int row = firstRow; row <= lastRow; row++) {
			for ( int col = firstCol; col <= lastCol; col++) {
				tzSlot = getBlockLocation( inTransferZone, row, col, 1);
				tzSlot.setAttribute( "isTp", Boolean.TRUE);
			}
		}
	}

	/**
	 * Supported Horizontal Transporters (HTs)
	 */
	private enum HtType {
		htTypeAgv, htTypeAsh, htTypeUtr
	}

	/**
	 * Returns millisecond representation of current time.
	 */
	private static long now() {
		// Current time in milliseconds from ArgoUtils.timeNow, the time base for most builders.
		return ArgoUtils.timeNow().getTime();
	}
	// Separator for getBlockLocation slot names.
	private static final String SEP = ".";
	private static final String ASC_BLOCK_PREFIX = "ASC";
	private static final String TZ_BLOCK_PREFIX = "TZ";
	private static final String PB_BLOCK_PREFIX = "PB";
	private static final String VESSEL_BAY_PREFIX = "BAY";
	private static final String VESSEL_BOLLARD_PREFIX = "BOLLARD";
	public static final double	DEFAULT_AGV_SPEED = 4.2;	//4.2 m/s ==> 15.0 kph
	public static final double	DEFAULT_ASH_SPEED = 8.3;	//8.3 m/s ==> 30.0 kph
	// UTR speed equals the AGV speed and is stored under the same agvSpeed key.
	public static final double	DEFAULT_UTR_SPEED = 4.2;	//4.2 m/s ==> 15.0 kph
	// Used as agvLiftDuration; UTRs get no lift duration.
	public static final long	DEFAULT_AGV_LIFT_DURATION = 15l;
	public static final long	DEFAULT_ASH_LIFT_DURATION = 20l;
	// ASC and CARMG defaults are equal, so AutoRmgConstants gives both families the same numbers.
	public static final double DEFAULT_ASC_SPEED = 4.25;
    public static final double DEFAULT_CARMG_SPEED = 4.25;
	public static final long	DEFAULT_ASC_HOIST_DURATION = 15l;
    public static final long	DEFAULT_CARMG_HOIST_DURATION = 15l;
	// Stored on trucks under the key "trcukSpeed".
	private static final double DEFAULT_TRUCK_SPEED = 4.2;
	private static final Logger LOGGER = Logger.getLogger( AutomationModelFactory.class);
}
