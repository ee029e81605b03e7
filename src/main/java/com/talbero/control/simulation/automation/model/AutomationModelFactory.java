package com.talbero.control.simulation.automation.model;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Distances, speeds, durations and loop bounds are written as literals throughout.
 */
@SuppressWarnings({"MagicNumber"})
public class AutomationModelFactory
{
    private enum AutoRmgType
    {
        autoRmgTypeAsc,
        autoRmgTypeCarmg,
    }

    private static class AutoRmgConstants
    {
        AutoRmgConstants(AutoRmgType inAutoRmgType)
        {
            // Any type other than autoRmgTypeAsc, including null, takes the CARMG branch, because
            // equals on a constant never matches null.
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
            {
                _rmgTypeString = "isAsc";
                _rmgHoistDurationString = "ascHoistDuration";
                _rmgSpeedString = "ascSpeed";
                _defaultRmgHoistDuration = 15L;
                _defaultRmgSpeed = 4.25;
            }
            else
            {
                _rmgTypeString = "isCarmg";
                _rmgHoistDurationString = "carmgHoistDuration";
                _rmgSpeedString = "ascSpeed";
                _defaultRmgHoistDuration = 15L;
                _defaultRmgSpeed = 4.25;
            }
        }

        /**
         * Field initializers run before the constructor body, so these null and zero values are
         * always overwritten by the branch taken above.
         */
        public String _rmgTypeString = null;
        public String _rmgHoistDurationString = null;
        public String _rmgSpeedString = null;

        public long _defaultRmgHoistDuration = 0;
        public double _defaultRmgSpeed = 0.0;
    }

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



    public static final String ASC_CFG = "ASC_CFG";
    public static final String AGV_CFG = "AGV_CFG";
    public static final String ASH_CFG = "ASH_CFG";
    public static final String CARMG_CFG = "CARMG_CFG";
    public static final String UTR_CFG = "UTR_CFG";
    public static final String RGC_CFG = "RGC_CFG";

    public static final String CHE_QC = "QC";
    public static final String CHE_ASC = "ASC";
    public static final String CHE_CARMG = "CARMG";
    public static final String CHE_AGV = "AGV";
    public static final String CHE_ASH = "ASH";
    public static final String CHE_UTR = "UTR";
    public static final String CHE_OTR = "OTR";


    // Only static builders are used; no instance is needed.
    private AutomationModelFactory()
    {
    }


    public static List<AutomationWorldModel> buildAllModels()
    {
        // The returned list is fixed size and every call builds new models.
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

    public static AutomationWorldModel buildVesselLoadOneQcModel()
    {
        return buildVesselLoadOneQcModel(AutoRmgType.autoRmgTypeAsc);
    }

    public static AutomationWorldModel buildVesselLoadOneQcCarmgModel()
    {
        return buildVesselLoadOneQcModel(AutoRmgType.autoRmgTypeCarmg);
    }

    // Builds one QC working one vessel, three bays, three RMG blocks with transfer zones, one ITV
    // per block, and three load units per block.
    private static AutomationWorldModel buildVesselLoadOneQcModel(AutoRmgType inAutoRmgType)
    {
        // Captured once so every time derived in this model uses the same base.
        long startTime = now();
        AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselLoadOneQcModel");

        AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

        //
        // Project configuration
        //
        if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
        {
            // Only the agents of the chosen RMG type are kept; the other pair is removed before
            // its configuration would be added.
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
            modelBuilder.removeAscAgvAgents();

            SimCarmgSchedulerConfiguration carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration(CARMG_CFG);
            carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
            modelBuilder.addConfiguration(carmgSchedulerConfiguration);

            // The UTR scheduler reuses the AGV configuration class and differs only by its UTR_CFG
            // name.
            SimAgvSchedulerConfiguration utrSchedulerConfiguration = new SimAgvSchedulerConfiguration(UTR_CFG);
            utrSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
            modelBuilder.addConfiguration(utrSchedulerConfiguration);
        }

        //
        // Yard POW
        //
        SimPOW yardPow = new SimPOW("YARD");
        // All times in the model are taken from this single startTime, so the last access time and
        // the estimated move times stay consistent.
        yardPow.setAttribute("powLastAccessTime", new Date(startTime));
        modelBuilder.addPOW(yardPow);

        //
        // CHEs, POWs
        //
        {
            SimChe craneChe = getCraneChe("QC1");
            modelBuilder.addChe(craneChe);

            SimPOW pow = getCranePow(craneChe, 50L, startTime);
            modelBuilder.addPOW(pow);

            // The id becomes "TZQC1", which keeps it apart from the block transfer zones TZ1 to
            // TZ3 built in the loop.
            SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), false);
            modelBuilder.addBlock(qcTz);

            SimVessel vessel = new SimVessel("VESSEL A");
            vessel.getAssignedPows().add(pow);
            modelBuilder.addVessel(vessel);

            //
            // Queues
            //
            SimWorkQueue loadQueue = new SimWorkQueue("LOADS");
            // Only the load queue is tied to the crane POW; the transfer queue is left without a
            // POW.
            loadQueue.setPow(pow);

            SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

            //
            // Pools
            //
            SimPool utrPool = null;
            if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
            {
                utrPool = new SimPool("AGV");
            }
            else
            {
                utrPool = new SimPool("UTR");
            }
            // One pool instance is shared by the yard POW, the crane POW and every ITV created
            // below.
            yardPow.setPool(utrPool);
            pow.setPool(utrPool);
            modelBuilder.addPool(utrPool);

            SimBin previousTransferZone = null;
            SimBin previousVesselLocation = null;

            for (int i = 1; i <= 3; i++)
            {
                SimBin vesselLocation = new SimBin("BAY" + i);
                vesselLocation.setAttribute("isVessel", Boolean.TRUE);
                modelBuilder.addBlock(vesselLocation);

                SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);
                SimBin transferZone = getWSTransferZoneBlock("TZ" + i, rmgBlock);
                modelBuilder.addBlock(rmgBlock).addBlock(transferZone);

                // TZ slot
                createTZSlot(transferZone);

                // TZ -> VESSEL path
                SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100);
                modelBuilder.addPath(toVesselPath);

                // VESSEL -> TZ path
                SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100);
                modelBuilder.addPath(fromVesselPath);
                // Paths are added only between neighbours, in both directions, so TZ1 to TZ3 needs
                // two hops of 25 each, 50 in all, while each TZ to its own bay is 100.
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
                // These are updated after the paths are added, which is why the first iteration
                // links nothing.
                previousTransferZone = transferZone;
                previousVesselLocation = vesselLocation;

                //
                // RMGs
                //
                SimChe rmgChe = new SimChe("ASC" + i);
                rmgChe.setLocation(getBlockLocation(rmgBlock, 1, 1, 1));
                rmgChe.setAttribute(autoRmgConstants._rmgTypeString, Boolean.TRUE);
                rmgChe.setAttribute(autoRmgConstants._rmgHoistDurationString, autoRmgConstants._defaultRmgHoistDuration);
                rmgChe.setAttribute(autoRmgConstants._rmgSpeedString, autoRmgConstants._defaultRmgSpeed);
                // Each RMG is limited to its own block and its own transfer zone.
                rmgChe.getAssignedLocations().addAll(Arrays.asList(rmgBlock, transferZone));
                modelBuilder.addChe(rmgChe);

                //
                // ITVs
                //
                SimChe itvChe = null;
                if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
                {
                    itvChe = new SimChe("AGV" + i);
                    itvChe.setAttribute("isAgv", Boolean.TRUE);
                    itvChe.setAttribute("agvSpeed", 4.2);
                    itvChe.setAttribute("agvLiftDuration", 15L);
                }
                else
                {
                    itvChe = new SimChe("UTR" + i);
                    itvChe.setAttribute("isUtr", Boolean.TRUE);
                    itvChe.setAttribute("agvSpeed", 4.2);
                }
                // Every ITV starts on slot 1,1,1 of its own transfer zone, and the CARMG branch
                // sets no lift duration.
                itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
                itvChe.setPool(utrPool);
                modelBuilder.addChe(itvChe);

                //
                // 3 units per RMG
                //
                for (int j = 1; j <= 3; j++)
                {
                    // Ids join i and j without a separator, so they stay unique only while both
                    // stay single digit; i=2, j=3 gives "UNIT23".
                    SimUnit loadUnit = getUnit("UNIT" + i + j, getBlockLocation(rmgBlock, j, 1, 1));
                    modelBuilder.addUnit(loadUnit);

                    // The transfer and the load share one estimated time, derived from the crane
                    // POW, startTime and the unit's row j.
                    Date estimatedMoveTime = calculateEstimatedMoveTime(pow, startTime, j);
                    SimWork transferWi = getTransferWork(transferQueue, transferZone, loadUnit, WiMoveKindEnum.VeslLoad, estimatedMoveTime);
                    // The same loadWi instance is put into both the AGV and the crane assignment
                    // below, so both refer to one load step for this unit.
                    SimWork loadWi = getLoadWork(loadQueue, vesselLocation, loadUnit, estimatedMoveTime);

                    SimAssignment ascAssignment = new SimAssignment(rmgChe, Arrays.<SimInstruction>asList(transferWi));
                    // RMG and AGV assignments start at 0; the crane assignment is given no start
                    // time here.
                    ascAssignment.setStartTime(0);
                    rmgChe.getPendingAssignments().add(ascAssignment);

                    // Only AGVs get pending assignments; in the CARMG model the UTRs are created
                    // in the pool but given no work here.
                    if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType))
                    {
                        SimAssignment agvAssignment = new SimAssignment(itvChe, Arrays.<SimInstruction>asList(loadWi));
                        agvAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
                        agvAssignment.setStartTime(0);
                        itvChe.getPendingAssignments().add(agvAssignment);
                    }

                    // The crane collects all nine load assignments in bay order, i then j.
                    SimAssignment craneAssignment = new SimAssignment(craneChe, Arrays.<SimInstruction>asList(loadWi));
                    craneChe.getPendingAssignments().add(craneAssignment);
                }
            }
        }

        return modelBuilder.buildWorldModel();
    }
}
