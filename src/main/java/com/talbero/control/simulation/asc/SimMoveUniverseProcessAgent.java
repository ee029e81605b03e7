/*
 * Builds the agents of an ASC block simulation and fills their model data from an IAscModel
 * snapshot. createAgents makes nine agents and returns them in a map keyed by id. populateData
 * then fetches five model agents from that map by the fixed ids used here and loads, in order, the
 * stowage block and its two transfer zones, the ASC workers, the units with their work
 * instructions, and the initial move list. The block step must run first, since the ASC and unit
 * steps read the block agent's data. Tuning values such as NumberOfASCs come from a string-keyed
 * attribute map that callers fill before calling createAgents or populateData.
 */
package com.talbero.control.simulation.asc;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscWorker;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscExcelBlockFileReader;
import com.talbero.control.simulation.combined.SimEventRecordModelAgent;
import com.talbero.control.simulation.combined.SimUnit;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationAgent;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimMoveUniverseProcessAgent extends AbstractSimulationAgent {
    private String                       _modelId;
    /**
     * Settings read by createAgents and populateData. Because this is a ConcurrentHashMap,
     * setAttribute with a null key or value throws NullPointerException. A key that was never set
     * reads back as null, which those methods treat as "use the default".
     */
    private Map<String, Object>          _attributes;


    public SimMoveUniverseProcessAgent(String inId, String inModelId) {
        super(inId);
        _modelId = inModelId;
        //Attributes and values below should be set from outside the class
        _attributes = new ConcurrentHashMap<String, Object>();
    }

    public Object getAttribute(String inKey) {
        return _attributes.get(inKey);
    }
    public void setAttribute(String inKey, Object inValue) {
        _attributes.put(inKey, inValue);
    }

    /**
     * Reads a model from the Excel file, using the default configuration and the current time as
     * snapshot time, checks it with AscModelAssertions, then returns new agents from createAgents.
     * The model read here is not returned, so filling the agents still needs populateData with a
     * model.
     */
    public Map<Serializable, ISimulationAgent> populateAgentsAndDataFromExcelSheet(String inAscExcelFile) throws Exception {
        IAscModelConfiguration modelConfig = AscTestUtils.getDefaultAscModelConfiguration();
        //snapshot time is the current date
        Date snapshotTime = new Date();
        AscExcelBlockFileReader reader = new AscExcelBlockFileReader(inAscExcelFile, snapshotTime, modelConfig);
        IAscModel model = reader.readModel();
        AscModelAssertions modelAssertions = new AscModelAssertions(model);
        // doAssert is called before createAgents, so anything it throws ends the method before any
        // agent exists.
        modelAssertions.doAssert();
        return createAgents();
    }

    /**
     * Fills the agents made by createAgents with data from inModel. The map must hold agents of
     * the matching types under the ids BlocksModelAgent, ASCsModelAgent, InventoryModelAgent,
     * WIsModelAgent and MoveListModelAgent. A missing entry leaves its variable null, and a wrong
     * type fails the cast.
     */
    public void populateData(Map<Serializable, ISimulationAgent> inAgents, IAscModel inModel, ISolveContext inSolveContext) {
        SimBlocksModelAgent simBlocksModelAgent = null;
        SimAscModelAgent simAscModelAgent = null;
        SimInventoryModelAgent simInventoryModelAgent = null;
        SimWIsModelAgent simWIsModelAgent = null;
        SimMoveListModelAgent simMoveListModelAgent = null;

        simBlocksModelAgent = (SimBlocksModelAgent) inAgents.get("BlocksModelAgent");
        simAscModelAgent = (SimAscModelAgent) inAgents.get("ASCsModelAgent");
        simInventoryModelAgent = (SimInventoryModelAgent) inAgents.get("InventoryModelAgent");
        simWIsModelAgent = (SimWIsModelAgent) inAgents.get("WIsModelAgent");
        simMoveListModelAgent = (SimMoveListModelAgent) inAgents.get("MoveListModelAgent");

        // Each setting falls back to a default when its attribute is unset: DueDateInterval 60,
        // ASCSCanDoBothEndWork true, RandomServiceTimes false, NumberOfASCs 2. A value that is set
        // must already be a Long or Boolean, because the cast does not convert; an Integer 60, for
        // example, throws ClassCastException.
        long dueDateInterval = getAttribute("DueDateInterval") == null ? 60 : (Long) getAttribute("DueDateInterval");

        boolean canASCsDoEndWork = getAttribute("ASCSCanDoBothEndWork") == null ? true : (Boolean) getAttribute("ASCSCanDoBothEndWork");

        boolean isRandomServiceTime = getAttribute("RandomServiceTimes") == null ? false : (Boolean) getAttribute("RandomServiceTimes");
        
        long numberOfASCs = getAttribute("NumberOfASCs") == null ? 2 : (Long) getAttribute("NumberOfASCs");

        // Blocks are stored first because the ASC and unit steps read the block agent's model
        // data.
        populateBlocksDataFromLayout(simBlocksModelAgent, inModel);
        populateASCsDataFromSnapShot(simAscModelAgent, simBlocksModelAgent, canASCsDoEndWork, numberOfASCs, inModel);
        populateUnitsDataFromSnapShot(simInventoryModelAgent, simBlocksModelAgent, simWIsModelAgent, dueDateInterval, isRandomServiceTime, inModel);
        simMoveListModelAgent.populateInitialMoveList(inModel, inSolveContext);
    }

    /**
     * Creates one agent of each type, with id equal to name and each model agent given its own
     * empty map, and returns them keyed by getId. The five model-agent ids used here are the keys
     * populateData looks up, so renaming one means changing both methods.
     */
    public Map<Serializable, ISimulationAgent> createAgents() {

        boolean showStatPanel = false;
        // This is a reference comparison with Boolean.TRUE. An autoboxed true matches, while a
        // Boolean made with new Boolean(true) or the string "true" leaves the panel hidden.
        if (getAttribute("ShowStatPanel") == Boolean.TRUE)
            showStatPanel = true;

        SimAscModelAgent simAscModelAgent = new SimAscModelAgent("ASCsModelAgent", "ASCsModelAgent", new HashMap<Serializable, Object>());
        SimWIsModelAgent simWIsModelAgent = new SimWIsModelAgent("WIsModelAgent", "WIsModelAgent", new HashMap<Serializable, Object>());
        SimBlocksModelAgent simBlocksModelAgent = new SimBlocksModelAgent("BlocksModelAgent", "BlocksModelAgent", new HashMap<Serializable, Object>());
        SimInventoryModelAgent simInventoryModelAgent = new SimInventoryModelAgent("InventoryModelAgent", "InventoryModelAgent", new HashMap<Serializable, Object>());
        SimEventRecordModelAgent simEventRecordModelAgent = new SimEventRecordModelAgent("EventRecordModelAgent", "EventRecordModelAgent",new HashMap<String, Object>() );
        SimAscProcessAgent simAscProcessAgent = new SimAscProcessAgent("ASCsProcessAgent");
        SimAscMonitorAgent simMonitorAgent = new SimAscMonitorAgent("MonitorAgent", showStatPanel);
        SimScheduleProcessAgent simScheduleProcessAgent = new SimScheduleProcessAgent("ScheduleProcessAgent");
        SimMoveListModelAgent simMoveListModelAgent = new SimMoveListModelAgent("MoveListModelAgent", "MoveListModelAgent", new HashMap<Serializable, Object>());

        // Hands the raw NumberOfASCs attribute to the move-list agent. Unlike populateData, no
        // default of 2 is applied here, so an unset attribute is passed on as null.
        simMoveListModelAgent.setModelObject("NumberOfASCs", getAttribute("NumberOfASCs"));

        Map<Serializable, ISimulationAgent> agents = new HashMap<Serializable, ISimulationAgent>();

        agents.put(simAscModelAgent.getId(), simAscModelAgent);
        agents.put(simWIsModelAgent.getId(), simWIsModelAgent);
        agents.put(simBlocksModelAgent.getId(), simBlocksModelAgent);
        agents.put(simInventoryModelAgent.getId(), simInventoryModelAgent);
        agents.put(simEventRecordModelAgent.getId(), simEventRecordModelAgent);
        agents.put(simAscProcessAgent.getId(), simAscProcessAgent);
        agents.put(simScheduleProcessAgent.getId(), simScheduleProcessAgent);
        agents.put(simMoveListModelAgent.getId(), simMoveListModelAgent);
        agents.put(simMonitorAgent.getId(), simMonitorAgent);
        return agents;
    }

    /**
     * Registers the stowage block and the two transfer zones, found by TZ association, in the
     * block agent, each under its block gkey. It also records on the block the ids of its two
     * transfer zones.
     */
    public void populateBlocksDataFromLayout(SimBlocksModelAgent inSimBlocksModelAgent, IAscModel inModel) {
        /*
          There would be 2 high level types of object data in the warehouse model area
          1) Blocks
          2) Transferzones
          Each Block would have 2 Transferzones.
          In here we currently have only one block
          So we would have  1 + 2 = 3 objects in the warehouse model area
         */

        //zone and blocks GKeys
        Long ascBlockCount = 0L;


        IAscLayout layout = inModel.getASCLayout();
        //First get stack block
        IAscBlock stack = layout.getStowageBlock();
        // The counter is 1 after the stowage block, so the water-side zone id becomes 2 and the
        // land-side zone id 3.
        ascBlockCount++;

        SimAscBlock simAscBlock = new SimAscBlock(stack.getBlockName(), stack);

        //Then transferZones
        IAscBlock tzLandSideBlock = layout.getBlockByTzAssociation(TZBlockAssociationEnum.ROWHIGH);
        // The water-side zone is taken from the ROWLOW association and the land-side zone from
        // ROWHIGH.
        IAscBlock tzWaterSideBlock = layout.getBlockByTzAssociation(TZBlockAssociationEnum.ROWLOW);
        SimTransferZone simWaterSideTransferZone = new SimTransferZone(tzWaterSideBlock.getBlockName(), tzWaterSideBlock);
        simAscBlock.setWaterSideTransferZoneId(ascBlockCount + 1);

        SimTransferZone simLandSideTransferZone = new SimTransferZone(tzLandSideBlock.getBlockName(), tzLandSideBlock);
        simAscBlock.setLandSideTransferZoneId(ascBlockCount + 2);

        //Now set all three objects
        inSimBlocksModelAgent.setModelObject(simAscBlock.getBlockGkey(), simAscBlock);
        inSimBlocksModelAgent.setModelObject(simWaterSideTransferZone.getBlockGkey(), simWaterSideTransferZone);
        inSimBlocksModelAgent.setModelObject(simLandSideTransferZone.getBlockGkey(), simLandSideTransferZone);

    }

    /**
     * Turns the snapshot's workers into SimAsc objects, but only for block entries whose gkey
     * equals the snapshot's block name. The first worker becomes WATERSIDE and every later one
     * LANDSIDE. All get the same end-work flag and are stored under their worker gkey.
     */
    public void populateASCsDataFromSnapShot(SimAscModelAgent inSimAscModelAgent,
                                             SimBlocksModelAgent inSimBlocksModelAgent,
                                             boolean inCanASCsDoEndWork,
                                             long inAscCount,
                                             IAscModel inSnapShot) {
        /*
          We have two ASCs
          One is water side and one is land side
          The first worker of the snapshot is the water side one, the others are land side
         */

        Long ascCount = 0L;

        Map<Serializable, Object> blocks = inSimBlocksModelAgent.getModelData();

        //detect and set water and land side from worker order
        for (Object aBlock : blocks.values()) {
            // Every value in the block data is cast to SimAscBlock, so each stored entry must be
            // of that type or a subtype.
            SimAscBlock ascBlock = (SimAscBlock) aBlock;
            if (!ascBlock.getBlockGkey().equals(inSnapShot.getBlockName())) {
                continue;
            }

            for (IAscWorker asc : inSnapShot.getWorkers()) {
                ascCount++;

                BasicAscWorker ascWorker = (BasicAscWorker) asc;

                // ascCount runs across the whole loop and is not reset per block, so only the
                // first worker seen overall is treated as water side.
                if (ascCount == 1) {
                    //first ASC is the water side one
                    SimAsc simWaterSideAsc = new SimAsc(ascWorker.getGkey(), ascWorker.getNameKey(), asc);
                    simWaterSideAsc.setASCType(SimASCType.WATERSIDE);
                    simWaterSideAsc.setCanDoEndWork(inCanASCsDoEndWork);
                    inSimAscModelAgent.setModelObject(asc.getGkey(), simWaterSideAsc);
                    continue;

                } else {
                    //further ASCs are land side
                    SimAsc simLandSideAsc = new SimAsc(ascWorker.getGkey(), ascWorker.getNameKey(), asc);
                    simLandSideAsc.setASCType(SimASCType.LANDSIDE);
                    simLandSideAsc.setCanDoEndWork(inCanASCsDoEndWork);

                    // inAscCount only separates one from more than one. With 1, land-side ASCs are
                    // built but not stored, so only the water-side ASC is active. With any other
                    // value, 2 or 5 alike, every worker of the snapshot is stored.
                    if (inAscCount == 1) //only the first one is active
                        continue;
                    else //set both of them to be active
                        inSimAscModelAgent.setModelObject(asc.getGkey(), simLandSideAsc);

                }
            }
        }
    }

    /**
     * Creates a SimUnit and a SimWorkInstruction for each snapshot move. Units are stored by
     * container id in the inventory agent and work instructions by move gkey in the
     * work-instruction agent. The block and transfer zones are looked up by block name in the
     * block agent's data, and inIsRandomDueDates chooses how each instruction's service time is
     * set.
     */
    public void populateUnitsDataFromSnapShot(SimInventoryModelAgent inSimInventoryModelAgent,
                                              SimBlocksModelAgent inSimBlockModelAgent,
                                              SimWIsModelAgent inSimWIsModelAgent,
                                              long inDueDateInterval,
                                              boolean inIsRandomDueDates,
                                              IAscModel inGrandModelSnapShot) {
        /*
         We need to populate in the intermediate world model 2 things from the snapshot
         1) Intermediate version of units
         2) Intermediate version of work instructions
        */

        Map blocks = inSimBlockModelAgent.getModelData();

        Long index = 1L;

        //get stowage block and its GKey
        Object objBlock = blocks.get(inGrandModelSnapShot.getASCLayout().getStowageBlock().getBlockName());
        SimAscBlock simAscBlock = (SimAscBlock) objBlock;
        index++;

        //get WaterSide transfer zone
        objBlock = blocks.get(inGrandModelSnapShot.getASCLayout().getBlockByTzAssociation(TZBlockAssociationEnum.ROWHIGH).getBlockName());
        SimTransferZone simWSTransferZone = (SimTransferZone) objBlock;
        index++;

        //get LandSide trandfer zone
        objBlock = blocks.get(inGrandModelSnapShot.getASCLayout().getBlockByTzAssociation(TZBlockAssociationEnum.ROWLOW).getBlockName());
        SimTransferZone simLSTransferZone = (SimTransferZone) objBlock;

        //Now Generate moves from the snapshot

        int i = 0;
        // i counts moves from 1 in snapshot order and drives the fixed service-time schedule.
        for (IAscMove ascMove : inGrandModelSnapShot.getMoves()) {
            i++;

            Serializable gKey = ascMove.getMoveGkey();

            IAscUnit ascUnit = ascMove.getUnit();
            String containerId = ascUnit.getUnitId();

            simAscBlock.getBlockGkey();

            // Start and end positions are read as bay, cell and tier indexes from the move's start
            // and end waypoints.
            IAscWaypoint ascCoordinateWayPoint = ascMove.getStartWaypoint();

            //from coordinates
            IAscCoordinates ascCoordinates = ascCoordinateWayPoint.getCoordinates();

            int startBayIndex = ascCoordinates.getBayIndex();
            int startCellIndex = ascCoordinates.getCellIndex();
            int startTierIndex = ascCoordinates.getTierIndex();

            //to coordinates
            ascCoordinateWayPoint = ascMove.getEndWaypoint();
            ascCoordinates = ascCoordinateWayPoint.getCoordinates();

            int endBayIndex = ascCoordinates.getBayIndex();
            int endCellIndex = ascCoordinates.getCellIndex();
            int endTierIndex = ascCoordinates.getTierIndex();

            long serviceTime = 0;

            // Random mode picks a whole number of seconds from 0 to 2400, independent of the
            // interval. Otherwise service times step by the interval, so with the default 60 the
            // first three moves get 60, 120 and 180.
            if (inIsRandomDueDates) {
                serviceTime = Math.round(Math.random() * 2400) ;
            } else {

                serviceTime = (i * inDueDateInterval);
            }

            //Create a model work instruction
            SimWorkInstruction simWorkInstruction = new SimWorkInstruction(ascMove);
            SimUnit simUnit = new SimUnit(ascUnit);

            //Set service time
            simWorkInstruction.setServiceTimeInSec(serviceTime);

            //from waypoint
            new BasicAscWaypoint(simWSTransferZone.getBlockGkey(),
                    simWSTransferZone.getStackBlock().getBlockName(),
                    new BasicAscCoordinates(new BasicAscBlockRange(simWSTransferZone.getStackBlock().getBlockName(),
                            simWSTransferZone.getTransferZoneType(),
                            startBayIndex, startCellIndex, startTierIndex)));

            new BasicAscWaypoint(simLSTransferZone.getBlockGkey(),
                    simLSTransferZone.getStackBlock().getBlockName(),
                    new BasicAscCoordinates(new BasicAscBlockRange(simLSTransferZone.getStackBlock().getBlockName(),
                            simLSTransferZone.getTransferZoneType(),
                            startBayIndex, startCellIndex, startTierIndex)));

            new BasicAscWaypoint(simAscBlock.getBlockGkey(),
                    simAscBlock.getStackBlock().getBlockName(),
                    new BasicAscCoordinates(new BasicAscBlockRange(simAscBlock.getStackBlock().getBlockName(),
                            TZBlockAssociationEnum.NONE,
                            startBayIndex, startCellIndex, startTierIndex)));

            //to waypoint
            new BasicAscWaypoint(simAscBlock.getBlockGkey(),
                    simAscBlock.getStackBlock().getBlockName(),
                    new BasicAscCoordinates(new BasicAscBlockRange(simAscBlock.getStackBlock().getBlockName(),
                            TZBlockAssociationEnum.NONE,
                            endBayIndex, endCellIndex, endTierIndex)));

            //Set data
             inSimInventoryModelAgent.setModelObject(containerId, simUnit);
             // Work instructions are keyed by move gkey, while the unit above is keyed by
             // container id, so two moves of the same container use the same inventory key.
             inSimWIsModelAgent.setModelObject(gKey, simWorkInstruction);

        }

    }

}
