/*
 * Builds an in-memory automation simulation world from a spreadsheet workbook by reading one sheet
 * at a time and feeding bins, paths, vessels, pools, POWs, queues, machines, units and work into
 * one shared AutomationModelBuilder. innerExecute fixes the order: quay bollards, an optional
 * CARMG_MODE flag that decides machine tagging and which scheduler agents the builder drops, then
 * blocks, yard paths, vessels, POWs, queues, machines, units, work, and a final pass that pairs
 * crane work into twin assignments. Later steps look up by name what earlier steps created, so
 * moving a step ahead of the one it depends on yields null lookups or path errors. Every import
 * loop skips row 0 of its sheet and reads each later row as a map keyed by the column-title
 * constants below. execute adds scheduler configurations for the agents the builder holds before
 * the base import starts, and getOutput returns the model built from the builder.
 */
package com.talbero.control.simulation.automation;

import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.simulation.automation.model.AutomationModelBuilder;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAgvSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAshSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimCarmgSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPath;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.SimRailCar;
import com.talbero.control.simulation.automation.model.SimTrain;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimUtrSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimVessel;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.automation.service.AgvAdvancedSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AgvSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscLTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AshAdvancedSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AshSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.CarmgSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.UtrSchedulerServiceAgent;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.util.importer.AbstractExcelDataImporter;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the Excel spreadsheet describing an automation simulation (blocks, paths, vessels, POWs, queues,
 * machines, units and work) and converts that data to an in memory {@link AutomationWorldModel}.
 */
@SuppressWarnings({"StringContatenationInLoop", "unchecked", "HardcodedFileSeparator", "HardcodedLineSeparator"})
public class AutomationExcelModelImporter extends AbstractExcelDataImporter<AutomationWorldModel> {

    private static final Logger LOGGER = Logger.getLogger(AutomationExcelModelImporter.class);

    // Ids given to the scheduler configurations that addConfigurations creates, one per scheduler
    // family.
    private final static String ASC_CONFIG = "ASC_CFG";
    private final static String AGV_CONFIG = "AGV_CFG";
    private final static String ASH_CONFIG = "ASH_CFG";
    private final static String CARMG_CONFIG = "CARMG_CFG";
    private final static String UTR_CONFIG = "UTR_CFG";
    private final static String TRACK_PLAN = "TRACK_PLAN";

    // Shared registry that every import step writes into and looks names up from; getOutput builds
    // the final world model from whatever it holds at the end.
    private final AutomationModelBuilder _modelBuilder;
    // Base time for estimated move times: each work row's EMT column is a number of seconds added
    // to this date, and twinWork restarts each crane's timeline from it. It defaults to the moment
    // of construction, so setEmtStart has to be called before execute to take effect.
    private Date _emtStart = new Date();
    // Set only in innerExecute from the CARMG_MODE sheet, before blocks and machines are read;
    // importBlock, importASC and importAGV read it to choose between CARMG/UTR and ASC/AGV
    // tagging.
    private boolean _isCarmgMode = false;

    // Only stores the builder and the file path; no sheet is read until execute runs.
    public AutomationExcelModelImporter(AutomationModelBuilder inModelBuilder, String inExcelFilePath) {
        super(inExcelFilePath);

        _modelBuilder = inModelBuilder;
    }

    // Each *_SHEET constant is a sheet title and the others are column titles used as keys into
    // row maps. A rail name may repeat over many rows, since each row of the Rail sheet adds one
    // railcar to its rail.
    private static final String RAIL_SHEET = "Rail";
    private static final String RAIL_RAIL = "Rail";
    private static final String RAIL_RAILCAR = "Railcar";
    private static final String RAIL_RAIL_TZ = "Rail Tz";

    // The Vessel sheet has one row per vessel bay, giving the bay number and the quay bollard
    // closest to it; a vessel name repeats across its bays.
    private static final String VESSEL_SHEET = "Vessel";
    private static final String VESSEL_VESSEL = "Vessel";
    private static final String VESSEL_BAY = "Vessel Bay";
    private static final String VESSEL_CLOSEST_BOLLARD = "Closest Bollard";

    // importQuay reads only the Bollard column of this sheet.
    private static final String QUAY_SHEET = "Quay";
    private static final String QUAY_BERTH = "Berth";
    private static final String QUAY_BOLLARD = "Bollard";

    // The POW sheet is read twice: once by importPOW to build POWs and cranes, and again by
    // twinWork to find the crane POWs whose work it re-pairs. The PB In and PB Out columns are
    // read from the Queue sheet, not this one.
    private static final String POW_SHEET = "POW";
    private static final String POW_PUSH_RATE = "Push Rate";
    private static final String POW_POW = "POW";
    private static final String POW_CRANE = "Crane";
    private static final String POW_POOL = "Pool";
    private static final String POW_CRANE_TZ = "Crane TZ";
    private static final String TZA_GROUP = "TZA Group";
    private static final String QUEUE_PB_IN = "PB In";
    private static final String QUEUE_PB_OUT = "PB Out";

    private static final String QUEUE_SHEET = "Queue";
    private static final String QUEUE_QUEUE = "Queue";
    private static final String QUEUE_POW = "Queue POW";
    private static final String QUEUE_TWIN = "Queue Twin";
    private static final String QUEUE_TYPE = "Queue Type";
    private static final String QUEUE_LOCATION = "Queue Location";

    // Row, column and tier ranges are inclusive bounds; a block row is a plain stacking block, a
    // transfer zone tied to a Main Block, or a parallel buffer, depending on TZ Association and TZ
    // Type.
    private static final String BLOCK_SHEET = "Block";
    private static final String BLOCK_NAME = "Block Name";
    private static final String BLOCK_FIRST_ROW = "First Row";
    private static final String BLOCK_FIRST_COLUMN = "First Column";
    private static final String BLOCK_FIRST_TIER = "First Tier";
    private static final String BLOCK_LAST_ROW = "Last Row";
    private static final String BLOCK_LAST_COLUMN = "Last Column";
    private static final String BLOCK_LAST_TIER = "Last Tier";
    private static final String BLOCK_TZ_TYPE = "TZ Type";
    private static final String BLOCK_TZ_ASSOCIATION = "TZ Association";
    private static final String BLOCK_TZ_MOVEKINDS_ALLOWED = "Tz MoveKinds Allowed";
    private static final String BLOCK_MAIN_BLOCK = "Main Block";
    private static final String BLOCK_INTERNAL_FORMAT = "Internal Format";
    private static final String BLOCK_LABEL_FORMAT = "Label Format";
    private static final String BLOCK_BIN_LENGTH = "Bin Length";
    private static final String BLOCK_HAS_RACK = "Has Rack";
    private static final String BLOCK_IS_GROUNDED = "Is Grounded";

    // Both path ends are block names that must already exist when the Path sheet is read; Distance
    // is a numeric cell truncated to a long.
    private static final String PATH_SHEET = "Path";
    private static final String PATH_FROM = "Path From";
    private static final String PATH_TO = "Path To";
    private static final String PATH_DISTANCE = "Distance";

    // ASC Location is a dotted block.row.column.tier address, Block Range names one block and Zone
    // Range is a comma-separated list of block names.
    private static final String ASC_SHEET = "ASC";
    private static final String ASC_WORKER = "ASC Worker";
    private static final String ASC_LOCATION = "ASC Location";
    private static final String ASC_BLOCK_RANGE = "Block Range";
    private static final String ASC_ZONE_RANGE = "Zone Range";

    // The AGV sheet is optional; AGV Pool must name a pool created from the POW sheet.
    private static final String AGV_SHEET = "AGV";
    private static final String AGV_WORKER = "AGV Worker";
    private static final String AGV_LOCATION = "AGV Location";
    private static final String AGV_POOL = "AGV Pool";

    // The ASH sheet is optional and uses the same dotted location format as the AGV sheet.
    private static final String ASH_SHEET = "ASH";
    private static final String ASH_WORKER = "ASH Worker";
    private static final String ASH_LOCATION = "ASH Location";
    private static final String ASH_POOL = "ASH Pool";

    // Truck Location is a plain block name, and Truck Id is the name that Receival and Delivery
    // work rows later put in their Transfer Location column.
    private static final String TRUCK_SHEET = "Truck";
    private static final String TRUCK_ID = "Truck Id";
    private static final String TRUCK_LOCATION = "Truck Location";
    private static final String TRUCK_POOL = "Truck Pool";

    // Unit rows carry the unit's location plus the attributes that importUnit copies into a
    // UnitFacilityVisit value object; the HK columns are only read when HK Current Score is
    // filled.
    private static final String UNIT_SHEET = "Unit";
    private static final String UNIT_UNIT = "Unit";
    private static final String UNIT_LOCATION_TYPE = "Location Type";
    private static final String UNIT_LOCATION = "Location";
    private static final String UNIT_EQ_TYPE = "Equipment Type";
    private static final String UNIT_INBOUND_MODE = "Inbound Mode";
    private static final String UNIT_OUTBOUND_MODE = "Outbound Mode";
    private static final String UNIT_INBOUND_CARRIER = "Inbound Carrier";
    private static final String UNIT_OUTBOUND_CARRIER = "Outbound Carrier";
    private static final String UNIT_POD = "POD";
    private static final String UNIT_TRANSFER_LOCATION = "Unit Transfer Location";
    private static final String UNIT_STACKING_FACTOR = "Stacking Factor";
    private static final String UNIT_NORMINAL_LENGTH = "Nominal Length";
    private static final String UNIT_NORMINAL_HEIGHT = "Nominal Height";
    private static final String UNIT_BASIC_LENGTH = "Basic Length";
    private static final String UNIT_OOG = "OOG";
    private static final String HK_CURRENT_SCORE = "HK Current Score";
    private static final String HK_FUTURE_SCORE = "HK Future Score";
    private static final String HK_FUTURE_BIN = "HK Future Bin";
    private static final String HK_TIME = "HK Timestamp";

    // Work rows tie an existing unit to a POW queue, a move kind, a destination and an EMT offset
    // in seconds from the start time.
    private static final String WORK_SHEET = "Work";
    private static final String WORK_UNIT = "Work Unit";
    private static final String WORK_TWIN_COMPANION = "Twin Companion";
    private static final String WORK_QUEUE = "Work Queue";
    private static final String WORK_POW = "Work POW";
    private static final String WORK_TYPE = "Work Type";
    private static final String WORK_TRANSFER_LOCATION = "Transfer Location";
    private static final String WORK_TO_LOCATION = "To Location";
    private static final String WORK_EMT = "EMT";

    // Optional sheet whose first row switches on CARMG mode when its first cell repeats the sheet
    // name and its second cell is "Y".
    private static final String CARMG_MODE_SHEET = "CARMG_MODE";

    // BAY_SEP joins a vessel name and bay number into a bay bin id, so vessel "VSL" bay 4 becomes
    // "VSL-4". LOC_SEP separates parts of dotted addresses; splits escape it with a backslash
    // because String.split takes a regular expression, where an unescaped "." matches every
    // character.
    private static final String BAY_SEP = "-";
    private static final String LOC_SEP = ".";

    // Builds vessels from one row per bay. The first row seen for a vessel creates the SimVessel,
    // its vessel block flagged isVessel and an empty bay-to-bollard map; each row then maps its
    // bay to the closest bollard, creates the "vessel-bay" bin under the vessel block and joins
    // bay and bollard by zero-distance paths both ways. Bollards absent from the Quay sheet are
    // created here.
    private void importVessel(ExcelHandler inHandler) throws BizViolation {
        Object[][] vesselArray = readExcelSheet(inHandler, VESSEL_SHEET);

        for (int i = 1; i < vesselArray.length; i++) {
            final Map<String, Object> vesselMap = getRow(vesselArray, i);

            SimBin vesselBin;
            Map<Integer, SimBin> bayBollard = null;
            final String vesselName = (String) vesselMap.get(VESSEL_VESSEL);
            // Both lookups return the vessel and its block from earlier rows, or null on the
            // vessel's first row, where the branch below creates them.
            SimVessel simVessel = _modelBuilder.getVessel(vesselName);
            vesselBin = _modelBuilder.getBlock(vesselName);
            if (simVessel == null) {
                simVessel = new SimVessel(vesselName);
                bayBollard = new HashMap<Integer, SimBin>();
                simVessel.setAttribute("vesselBayBollard", bayBollard);
                _modelBuilder.addVessel(simVessel);
                vesselBin = new SimBin(vesselName);
                vesselBin.setAttribute("isVessel", Boolean.TRUE);
                _modelBuilder.addBlock(vesselBin);
            }
            // Numeric cells arrive as Double, so the bay is truncated to an int; a blank Vessel
            // Bay cell fails here.
            final Integer vesselBay = ((Double) vesselMap.get(VESSEL_BAY)).intValue();
            final String bollard = (String) vesselMap.get(VESSEL_CLOSEST_BOLLARD);

            SimBin bollardBin = _modelBuilder.getBlock(bollard);
            if (bollardBin == null) {
                bollardBin = new SimBin(bollard);
                _modelBuilder.addBlock(bollardBin);
            }
            // The map is re-read from the vessel because the local variable is only filled on a
            // vessel's first row.
            bayBollard = (Map<Integer, SimBin>) simVessel.getAttribute("vesselBayBollard");
            bayBollard.put(vesselBay, bollardBin);

            final String vesselBayBlockId = vesselName + BAY_SEP + vesselBay.toString();
            // Only the first row for a given bay creates the bay bin and fixes its bollard
            // attribute; a repeated bay row updates the vessel's map but leaves the bay bin's
            // bollard as first set.
            SimBin vesselBayBin = _modelBuilder.getBin(vesselBayBlockId);
            if (vesselBayBin == null) {
                vesselBayBin = new SimBin(vesselBayBlockId, vesselBin);
                vesselBayBin.setAttribute("isVessel", Boolean.TRUE);
                vesselBayBin.setAttribute("vesselBayBollard", bollardBin);
                _modelBuilder.addBin(vesselBayBin);
            }

            // The vessel block's bollard is recomputed on every row from the bollard of half the
            // current bay, rounded down (bay 1 stays 1), so after the last row it reflects the
            // last row read. For example bays 1 to 6 in order end with bay 6, giving middle bay 3
            // and its bollard; if bay 3 has no row yet, the map yields null.
            final Integer middleBay = vesselBay == 1 ? 1 : vesselBay / 2;
            vesselBin.setAttribute("vesselBayBollard", bayBollard.get(middleBay));
            // Zero distances make moving between a bay and its bollard free in the path graph.
            final SimPath fromBollardToBay = new SimPath(bollardBin, vesselBayBin, 0);
            final SimPath fromBayToBollard = new SimPath(vesselBayBin, bollardBin, 0);
            _modelBuilder.addPath(fromBollardToBay).addPath(fromBayToBollard);
        }
    }

    // Creates one bollard block per row unless one of that name exists; it runs first in
    // innerExecute so vessel rows reuse these bollards.
    private void importQuay(ExcelHandler inHandler) throws BizViolation {
        Object[][] quayArray = readExcelSheet(inHandler, QUAY_SHEET);

        for (int i = 1; i < quayArray.length; i++) {
            Map<String, Object> quayMap = getRow(quayArray, i);

            final String bollardName = (String) quayMap.get(QUAY_BOLLARD);
            SimBin bollardBin = _modelBuilder.getBlock(bollardName);
            if (bollardBin == null) {
                bollardBin = new SimBin(bollardName);
                _modelBuilder.addBlock(bollardBin);
            }
        }
    }

    // Creates one POW per row. With a Crane column the row yields a quay crane CHE, a POW named
    // after the crane (not after the POW column) with push and cycle rates, and a waterside
    // transfer zone tagged isQcTp; without a crane it yields a bare POW named by the POW column.
    // An optional Pool is created on first mention and attached to the POW.
    private void importPOW(ExcelHandler inHandler) throws BizViolation {
        Object[][] powArray = readExcelSheet(inHandler, POW_SHEET);

        for (int i = 1; i < powArray.length; i++) {
            Map<String, Object> powMap = getRow(powArray, i);

            SimPool simPool = null;
            SimPOW simPOW = null;

            // Pools are created here on first mention so the AGV, ASH and Truck sheets can later
            // find them by name.
            final String pool = (String) powMap.get(POW_POOL);
            if (pool != null) {
                simPool = _modelBuilder.getPool(pool);
                if (simPool == null) {
                    simPool = new SimPool(pool);
                    _modelBuilder.addPool(simPool);
                }
            }

            final String crane = (String) powMap.get(POW_CRANE);
            if (crane != null) {
                // A crane row needs a numeric Push Rate, since it is cast to Double and truncated
                // to a long for getCranePow.
                final SimChe craneChe = getCraneChe(crane);
                _modelBuilder.addChe(craneChe);
                simPOW = getCranePow(craneChe, ((Double) powMap.get(POW_PUSH_RATE)).longValue());
                // The crane CHE receives the POW's cycle time in seconds, as computed by
                // getCranePow.
                craneChe.setAttribute("powCycleRate",
                        simPOW.getAttribute("powCycleRate"));
                // With Crane TZ filled, the named zone gets the row's TZA Group and Is Grounded
                // values and the crane is placed in it.
                final String craneTz = (String) powMap.get(POW_CRANE_TZ);
                if (craneTz != null) {
                    final String tzaGroup = (String) powMap.get(TZA_GROUP);
                    // Is Grounded is optional on this sheet and reads as false when blank.
                    final boolean isGrounded = (powMap.get(BLOCK_IS_GROUNDED) == null) ? Boolean.FALSE : (Boolean) powMap.get(BLOCK_IS_GROUNDED);
                    final SimBin tzBlock = getCraneTz(simPOW, craneTz, tzaGroup, isGrounded);

                    tzBlock.setAttribute("isQcTp", Boolean.TRUE);
                    _modelBuilder.addBlock(tzBlock);
                    craneChe.setLocation(tzBlock);
                } else {
                    // Without Crane TZ, the zone is named "TZ" plus the crane id, grouped under
                    // the crane id, not grounded, and the crane gets no location here.
                    final SimBin tzBlock = getCraneTz(simPOW, "TZ" + craneChe.getId(), craneChe.getId(), false);
                    tzBlock.setAttribute("isQcTp", Boolean.TRUE);
                    _modelBuilder.addBlock(tzBlock);
                }
            } else {
                // A POW without a crane has no crane CHE and no cycle rate, so twinWork skips it.
                simPOW = new SimPOW((String) powMap.get(POW_POW));
            }

            if (simPOW != null) {
                _modelBuilder.addPOW(simPOW);

                if (simPool != null) {
                    simPOW.setPool(simPool);
                }
                // The last access time is stamped with the import time, not with the EMT start.
                simPOW.setAttribute("powLastAccessTime", new Date());
            }
        }
    }

    // Creates one work queue per row, links it to its POW, and gives it a location either from
    // Queue Location or from the bollard of the vessel bay encoded in the queue name. A Queue Twin
    // value links the queue to an earlier queue of the same POW, and the PB In and PB Out strings
    // are stored as attributes as they are.
    private void importQueue(ExcelHandler inHandler) throws BizViolation {
        Object[][] queueArray = readExcelSheet(inHandler, QUEUE_SHEET);

        for (int i = 1; i < queueArray.length; i++) {
            Map<String, Object> queueMap = getRow(queueArray, i);

            final String queue = (String) queueMap.get(QUEUE_QUEUE);
            SimWorkQueue simWorkQueue = new SimWorkQueue(queue);

            final String powName = (String) queueMap.get(QUEUE_POW);
            if (powName != null) {
                SimPOW simPOW = _modelBuilder.getPow(powName);
                simWorkQueue.setPow(simPOW);
            }

            // An explicit location is only applied when it names a known block; otherwise the
            // queue is left without a location.
            String locationBin = (String) queueMap.get(QUEUE_LOCATION);
            if (locationBin != null) {
                SimBin bin = _modelBuilder.getBlock(locationBin);

                if (bin != null) {
                    simWorkQueue.setLocation(bin);
                }
            } else {
                // without an explicit location the queue sits at the bollard of its vessel bay
                final String bayBin = queue.substring(queue.indexOf(BAY_SEP) + 1);
                // bayBin holds the text after the first "-" in the queue name, so queue "Q-VSL-4"
                // looks up bay bin "VSL-4"; a name with no "-" gives indexOf -1, so the whole name
                // is used. A name that matches no bay bin leaves the location unset.
                SimBin vesselBayBin = _modelBuilder.getBin(bayBin);
                if (vesselBayBin != null) {
                    SimBin bayBollard = (SimBin) vesselBayBin.getAttribute("vesselBayBollard");
                    simWorkQueue.setLocation(bayBollard);
                }
            }

            // The twin is searched among the queues already attached to this row's POW, so the
            // twin queue's row must come earlier and belong to the same POW. The earlier queue
            // gets a queueTwinCompanion link to this one and this one is flagged twin, which makes
            // twinWork treat the earlier queue as primary and skip this one.
            final String twinQueue = (String) queueMap.get(QUEUE_TWIN);
            if (twinQueue != null) {
                final SimPOW simPOW = _modelBuilder.getPow(powName);
                for (SimWorkQueue aQueue : simPOW.getWorkQueues().values()) {
                    if (twinQueue.equals(aQueue.getId())) {
                        aQueue.setAttribute("queueTwinCompanion", simWorkQueue);
                        simWorkQueue.setAttribute("twin", Boolean.TRUE);
                    }
                }
            }
            // PB In and PB Out are stored as raw strings; blank cells set nothing.
            final String pbIn = (String) queueMap.get(QUEUE_PB_IN);
            if (pbIn != null) {
                simWorkQueue.setAttribute("queuePbIn", pbIn);
            }

            final String pbOut = (String) queueMap.get(QUEUE_PB_OUT);
            if (pbOut != null) {
                simWorkQueue.setAttribute("queuePbOut", pbOut);
            }
        }
    }

    // Creates one block per row with its inclusive bounds, bin length, rack and grounded flags. A
    // TZ Association other than "NONE" makes the block a transfer zone tied to its Main Block;
    // with "NONE", TZ Type "PARALLEL" makes it a parallel buffer, and anything else makes it a
    // stacking block tagged isCarmg or isAsc by mode.
    private void importBlock(ExcelHandler inHandler) throws BizViolation {
        Object[][] blockArray = readExcelSheet(inHandler, BLOCK_SHEET);

        for (int i = 1; i < blockArray.length; i++) {
            Map<String, Object> blockMap = getRow(blockArray, i);

            SimBin ascBlock = new SimBin((String) blockMap.get(BLOCK_NAME));
            _modelBuilder.addBlock(ascBlock);

            ascBlock.setAttribute("locBlockName", ascBlock.getId());
            // The sheet's Row columns are stored under bay attribute names, which populateTZSlot,
            // populatePBSlot and getBlockLocation's copied attributes rely on.
            ascBlock.setAttribute("locBlockFirstBay", ((Double) blockMap.get(BLOCK_FIRST_ROW)).intValue());
            ascBlock.setAttribute("locBlockLastBay", ((Double) blockMap.get(BLOCK_LAST_ROW)).intValue());
            ascBlock.setAttribute("locBlockFirstColumn", ((Double) blockMap.get(BLOCK_FIRST_COLUMN)).intValue());
            ascBlock.setAttribute("locBlockLastColumn", ((Double) blockMap.get(BLOCK_LAST_COLUMN)).intValue());
            ascBlock.setAttribute("locBlockFirstTier", ((Double) blockMap.get(BLOCK_FIRST_TIER)).intValue());
            ascBlock.setAttribute("locBlockLastTier", ((Double) blockMap.get(BLOCK_LAST_TIER)).intValue());
            // A blank Bin Length defaults to 610 before being truncated to an int row size.
            Double binLength = (blockMap.get(BLOCK_BIN_LENGTH) == null) ? 610 : (Double) blockMap.get(BLOCK_BIN_LENGTH);
            ascBlock.setAttribute("locRowSize", binLength.intValue());
            final boolean hasRack = (blockMap.get(BLOCK_HAS_RACK) == null) ? Boolean.FALSE : (Boolean) blockMap.get(BLOCK_HAS_RACK);
            final boolean isGrounded = (blockMap.get(BLOCK_IS_GROUNDED) == null) ? Boolean.FALSE : (Boolean) blockMap.get(BLOCK_IS_GROUNDED);
            ascBlock.setAttribute("locHasRack", hasRack);
            ascBlock.setAttribute("locIsGrounded", isGrounded);

            String tzAssociation = (String) blockMap.get(BLOCK_TZ_ASSOCIATION);
            String tzType = (String) blockMap.get(BLOCK_TZ_TYPE);

            // Any value other than "NONE" is passed to AssociationType.valueOf, so it must spell
            // an association constant; Main Block is looked up now, so that block's row must
            // appear earlier in the sheet.
            if (!"NONE".equals(tzAssociation)) {
                final SimBin mainBlock = _modelBuilder.getBlock((String) blockMap.get(BLOCK_MAIN_BLOCK));
                final SimTransferZoneAssociation tza = new SimTransferZoneAssociation(mainBlock, ascBlock,
                        SimTransferZoneAssociation.AssociationType.valueOf(tzAssociation));
                String moveKindsAllowed = (String) blockMap.get(BLOCK_TZ_MOVEKINDS_ALLOWED);
                List<WiMoveKindEnum> allowedMoveKinds = getAllowedMoveKinds(moveKindsAllowed, tzType);
                tza.setAttribute("tzaMoveKindsAllowed", allowedMoveKinds);

                ascBlock.setAttribute("isTz", Boolean.TRUE);
                // TZ Type must be filled on transfer-zone rows because the switch reads it; values
                // other than the three cases leave only isTz set.
                switch (tzType) {
                    case "WATERSIDE":
                        ascBlock.setAttribute("isWatersideTz", Boolean.TRUE);
                        break;
                    case "LANDSIDE":
                        ascBlock.setAttribute("isLandsideTz", Boolean.TRUE);
                        // Landside zones start without a group, but a filled TZA Group column
                        // below still sets one.
                        tza.setAttribute("tzaGroupName", null);
                        break;
                    case "COLUMNSIDE":
                        ascBlock.setAttribute("isColumnsideTz", Boolean.TRUE);
                        break;
                }
                final String tzaGroup = (String) blockMap.get(TZA_GROUP);
                if (tzaGroup != null) {
                    tza.setAttribute("tzaGroupName", tzaGroup);
                }

                // The zone is also registered as a bin positioned at 1,1,1 so it can serve as a
                // single location, and zero-distance paths link it to its main block in both
                // directions.
                ascBlock.setAttribute("locRowIndex", 1);
                ascBlock.setAttribute("locColIndex", 1);
                ascBlock.setAttribute("locTierIndex", 1);
                _modelBuilder.addBin(ascBlock);
                _modelBuilder.addPath(new SimPath(ascBlock, mainBlock, 0));
                _modelBuilder.addPath(new SimPath(mainBlock, ascBlock, 0));
                // Must run after the bound attributes above are set, since populateTZSlot reads
                // them.
                populateTZSlot(ascBlock);
            } else if ("PARALLEL".equals(tzType)) {
                populatePBSlot(ascBlock);
            } else {
                if (_isCarmgMode) {
                    ascBlock.setAttribute("isCarmg", Boolean.TRUE);
                } else {
                    ascBlock.setAttribute("isAsc", Boolean.TRUE);
                }
            }
        }
    }

    // Returns the move kinds allowed through a transfer zone. A blank cell gives defaults by zone
    // type: LANDSIDE gets receival, delivery and rail moves, every other type gets vessel
    // discharge, vessel load and yard moves. "NONE" gives an empty list. Otherwise the value is
    // split on commas without trimming, each part goes through WiMoveKindEnum.getEnum, and parts
    // that yield null are dropped, so "a,b" with only "a" known gives one entry. The default lists
    // come from Arrays.asList and are fixed-size.
    private List<WiMoveKindEnum> getAllowedMoveKinds(String inMoveKindsAllowed, String inTzType) {
        List<WiMoveKindEnum> allowedMoveKinds = null;
        if (inMoveKindsAllowed == null) {
            if ("LANDSIDE".equals(inTzType)) {
                allowedMoveKinds = Arrays.asList(WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery,
                        WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch);
            } else {
                allowedMoveKinds = Arrays.asList(WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad,
                        WiMoveKindEnum.YardMove);
            }
        } else {
            allowedMoveKinds = new ArrayList<>();
            if (!"NONE".equals(inMoveKindsAllowed)) {
                String[] moveKinds = inMoveKindsAllowed.split(",");
                for (int i=0; i<moveKinds.length; i++) {
                    WiMoveKindEnum moveKind = WiMoveKindEnum.getEnum(moveKinds[i]);
                    if (moveKind != null) {
                        allowedMoveKinds.add(moveKind);
                    }
                }
            }
        }
        return allowedMoveKinds;
    }

    // Creates every row by column by tier slot of a transfer zone through getBlockLocation and
    // marks each isTp. midRow is (firstRow + lastRow - 1) / 2 in integer division, and slots in
    // rows below it lose their rack flag: rows 1 to 4 give midRow 2, so only row 1 does; rows 1 to
    // 1 give midRow 0, so none do.
    private static void populateTZSlot(SimBin inTzBlock) {
        int firstRow = (Integer) inTzBlock.getAttribute("locBlockFirstBay");
        int lastRow = (Integer) inTzBlock.getAttribute("locBlockLastBay");
        int firstCol = (Integer) inTzBlock.getAttribute("locBlockFirstColumn");
        int lastCol = (Integer) inTzBlock.getAttribute("locBlockLastColumn");
        int firstTier = (Integer) inTzBlock.getAttribute("locBlockFirstTier");
        int lastTier = (Integer) inTzBlock.getAttribute("locBlockLastTier");

        int midRow = ((firstRow + lastRow) - 1) / 2;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                for (int tier = firstTier; tier <= lastTier; tier++) {
                    SimBin tzBin = getBlockLocation(inTzBlock, row, col, tier);
                    tzBin.setAttribute("isTp", Boolean.TRUE);
                    if (row < midRow) {
                        tzBin.setAttribute("locHasRack", false);
                    }
                }
            }
        }
    }

    // Marks the block as a parallel buffer and creates a waterside transfer zone named "TZ_" plus
    // the block id, joined by a one-way zero-distance path from the buffer to the zone and a
    // ROWLOW association grouped under the buffer id. One slot per row at column 1, tier 1 is
    // created, flagged isTp and registered as a bin. The zone itself is not added with addBlock
    // here; it is only returned.
    private SimBin populatePBSlot(SimBin inPbBlock) {
        inPbBlock.setAttribute("isPb", Boolean.TRUE);
        SimBin transferZone = new SimBin("TZ_" + inPbBlock.getId());
        transferZone.setAttribute("locBlockName", transferZone.getId());
        transferZone.setAttribute("isTz", Boolean.TRUE);
        transferZone.setAttribute("isWatersideTz", Boolean.TRUE);
        _modelBuilder.addPath(new SimPath(inPbBlock, transferZone, 0));
        SimTransferZoneAssociation tza =
                new SimTransferZoneAssociation(inPbBlock, transferZone, SimTransferZoneAssociation.AssociationType.ROWLOW);
        tza.setAttribute("tzaGroupName", inPbBlock.getId());

        int firstRow = (Integer) inPbBlock.getAttribute("locBlockFirstBay");
        int lastRow = (Integer) inPbBlock.getAttribute("locBlockLastBay");
        for (int row = firstRow; row <= lastRow; row++) {
            SimBin pbBin = getBlockLocation(inPbBlock, row, 1, 1);
            pbBin.setAttribute("isTp", Boolean.TRUE);
            _modelBuilder.addBin(pbBin);
        }

        return transferZone;
    }

    // Adds one directed path per row between two existing blocks. Either end not found as a block
    // raises a BizViolation naming the sheet index i, where the first data row is 1 because row 0
    // is the header.
    private void importYardPath(ExcelHandler inHandler) throws BizViolation {
        Object[][] pathArray = readExcelSheet(inHandler, PATH_SHEET);

        for (int i = 1; i < pathArray.length; i++) {
            Map<String, Object> pathMap = getRow(pathArray, i);

            final String fromBin = (String) pathMap.get(PATH_FROM);
            final String toBin = (String) pathMap.get(PATH_TO);
            long pathDistance = ((Double) pathMap.get(PATH_DISTANCE)).longValue();

            SimBin simFromBin = _modelBuilder.getBlock(fromBin);
            if (simFromBin == null) {
                final String errorMsg = "Invalid 'from' location specified in path [row=" + i + " from=" +
                        fromBin + " to=" + toBin + "]";
                throw BizViolation.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, null, new Object[]{errorMsg});
            }

            SimBin simToBin = _modelBuilder.getBlock(toBin);
            if (simToBin == null) {
                final String errorMsg = "Invalid 'to' location specified in path [row=" + i + " from=" +
                        fromBin + " to=" + toBin + "]";
                throw BizViolation.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, null, new Object[]{errorMsg});
            }

            final SimPath simPath = new SimPath(simFromBin, simToBin, pathDistance);
            _modelBuilder.addPath(simPath);
        }
    }

    // Creates one ASC (or CARMG) crane per row, placed at the slot given by a four-part
    // block.row.column.tier location whose block must already exist. In CARMG mode only a 15 s
    // hoist time is set; otherwise ASC hoist 15 s and speed 4.25 are set. Its assigned locations
    // are the Block Range block followed by each block named in the comma-separated Zone Range,
    // looked up without trimming.
    private void importASC(ExcelHandler inHandler) throws BizViolation {
        Object[][] ascArray = readExcelSheet(inHandler, ASC_SHEET);

        for (int i = 1; i < ascArray.length; i++) {
            final Map<String, Object> ascMap = getRow(ascArray, i);

            final SimChe ascChe = new SimChe((String) ascMap.get(ASC_WORKER));
            _modelBuilder.addChe(ascChe);

            final String location = (String) ascMap.get(ASC_LOCATION);
            final String[] locParts = location.split("\\" + LOC_SEP);
            final SimBin block = _modelBuilder.getBlock(locParts[0]);
            final Integer row = Integer.valueOf(locParts[1]);
            final Integer column = Integer.valueOf(locParts[2]);
            final Integer tier = Integer.valueOf(locParts[3]);
            ascChe.setLocation(getBlockLocation(block, row, column, tier));
            if (_isCarmgMode) {
                ascChe.setAttribute("isCarmg", Boolean.TRUE);
                ascChe.setAttribute("carmgHoistDuration", 15l);
            } else {
                ascChe.setAttribute("isAsc", Boolean.TRUE);
                ascChe.setAttribute("ascHoistDuration", 15l);
                ascChe.setAttribute("ascSpeed", 4.25);
            }

            final SimBin blockRange = _modelBuilder.getBlock((String) ascMap.get(ASC_BLOCK_RANGE));
            ascChe.getAssignedLocations().add(blockRange);

            final String rangeStr = (String) ascMap.get(ASC_ZONE_RANGE);
            final String[] ranges = rangeStr.split(",");
            for (String range : ranges) {
                final SimBin zoneRange = _modelBuilder.getBlock(range);
                ascChe.getAssignedLocations().add(zoneRange);
            }
        }
    }

    // Reads the optional AGV sheet and returns false when it is absent, which tells innerExecute
    // to skip the timing report. Rows whose map is empty are skipped. In CARMG mode the vehicles
    // are tagged isUtr with no lift or speed values; otherwise isAgv with 15 s lift and speed 4.2.
    // The pool must already exist from the POW sheet.
    private boolean importAGV(ExcelHandler inHandler) throws BizViolation {

        Object[][] agvArray = readExcelSheetIfExists(inHandler, AGV_SHEET);

        if (agvArray == null) {
            return false;
        }

        for (int i = 1; i < agvArray.length; i++) {
            final Map<String, Object> agvMap = getRow(agvArray, i);

            if (!agvMap.isEmpty()) {

                final SimChe agvChe = new SimChe((String) agvMap.get(AGV_WORKER));
                _modelBuilder.addChe(agvChe);

                final String location = (String) agvMap.get(AGV_LOCATION);
                final String[] locParts = location.split("\\" + LOC_SEP);
                final SimBin block = _modelBuilder.getBlock(locParts[0]);
                final Integer row = Integer.valueOf(locParts[1]);
                final Integer column = Integer.valueOf(locParts[2]);
                final Integer tier = Integer.valueOf(locParts[3]);
                agvChe.setLocation(getBlockLocation(block, row, column, tier));
                if (_isCarmgMode) {
                    agvChe.setAttribute("isUtr", Boolean.TRUE);
                } else {
                    agvChe.setAttribute("isAgv", Boolean.TRUE);
                    agvChe.setAttribute("agvLiftDuration", 15l);
                    agvChe.setAttribute("agvSpeed", 4.2);
                }
                final SimPool agvPool = _modelBuilder.getPool((String) agvMap.get(AGV_POOL));
                agvChe.setPool(agvPool);
            }
        }
        return true;
    }

    // Reads the optional ASH sheet in the same way as importAGV, returning false when absent and
    // skipping empty rows; every machine is tagged isAsh with a 20 s lift and speed 8.3,
    // independent of CARMG mode.
    private boolean importASH(ExcelHandler inHandler) throws BizViolation {
        Object[][] ashArray = readExcelSheetIfExists(inHandler, ASH_SHEET);

        if (ashArray == null) {
            return false;
        }

        for (int i = 1; i < ashArray.length; i++) {
            final Map<String, Object> ashMap = getRow(ashArray, i);
            if (!ashMap.isEmpty()) {
                final SimChe ashChe = new SimChe((String) ashMap.get(ASH_WORKER));
                _modelBuilder.addChe(ashChe);

                final String location = (String) ashMap.get(ASH_LOCATION);
                final String[] locParts = location.split("\\" + LOC_SEP);
                final SimBin block = _modelBuilder.getBlock(locParts[0]);
                final Integer row = Integer.valueOf(locParts[1]);
                final Integer column = Integer.valueOf(locParts[2]);
                final Integer tier = Integer.valueOf(locParts[3]);
                ashChe.setLocation(getBlockLocation(block, row, column, tier));

                ashChe.setAttribute("isAsh", Boolean.TRUE);
                ashChe.setAttribute("ashLiftDuration", 20l);
                ashChe.setAttribute("ashSpeed", 8.3);
                final SimPool ashPool = _modelBuilder.getPool((String) ashMap.get(ASH_POOL));
                ashChe.setPool(ashPool);
            }
        }
        return true;
    }

    // Creates one road truck per row tagged isOtr, placed at a plain block and attached to a pool
    // created from the POW sheet. Receival and Delivery work later finds these trucks by id
    // through the work row's Transfer Location column.
    private void importTruck(ExcelHandler inHandler) throws BizViolation {

        Object[][] truckArray = readExcelSheet(inHandler, TRUCK_SHEET);

        for (int i = 1; i < truckArray.length; i++) {
            final Map<String, Object> truckMap = getRow(truckArray, i);

            final SimChe truck = new SimChe((String) truckMap.get(TRUCK_ID));
            _modelBuilder.addChe(truck);

            final String location = (String) truckMap.get(TRUCK_LOCATION);
            truck.setLocation(_modelBuilder.getBlock(location));
            truck.setAttribute("isOtr", Boolean.TRUE);
            final SimPool pool = _modelBuilder.getPool((String) truckMap.get(TRUCK_POOL));
            truck.setPool(pool);
        }
    }

    // Creates one unit per row, resolves its location, derives a preferred transfer location and
    // attaches a UnitFacilityVisit value object that importWork later copies into each of the
    // unit's work instructions.
    private void importUnit(ExcelHandler inHandler) throws BizViolation {

        Object[][] unitArray = readExcelSheet(inHandler, UNIT_SHEET);

        for (int i = 1; i < unitArray.length; i++) {
            final Map<String, Object> unitMap = getRow(unitArray, i);

            final SimUnit unit = new SimUnit((String) unitMap.get(UNIT_UNIT));

            final String location = (String) unitMap.get(UNIT_LOCATION);
            SimBin bin;

            // A first part that is not a block is looked up as a bin, and a vessel bin sends the
            // whole location through resolveVesselPosition; a block with more parts resolves to
            // its block.row.column.tier slot; a bare block name places the unit on the block
            // itself.
            final String[] locParts = location.split("\\" + LOC_SEP);
            final SimBin block = _modelBuilder.getBlock(locParts[0]);
            if (block == null) {
                bin = _modelBuilder.getBin(locParts[0]);
                if (bin.isVessel()) {
                    bin = resolveVesselPosition(location);
                }
            } else if (locParts.length > 1) {
                final Integer row = Integer.valueOf(locParts[1]);
                final Integer column = Integer.valueOf(locParts[2]);
                final Integer tier = Integer.valueOf(locParts[3]);
                bin = getBlockLocation(block, row, column, tier);
            } else {
                bin = block;
            }

            unit.setLocation(bin);
            final String xferLocation = (String) unitMap.get(UNIT_TRANSFER_LOCATION);

            // the third character of the transfer zone name selects the preferred transfer location
            TransferLocationEnum preferredXlocation = TransferLocationEnum.NONE;
            // The third character of the name picks the side: W gives ROWHIGH, L gives ROWLOW, H
            // gives COLHIGH, C gives COLLOW, and any other character leaves NONE. A filled value
            // shorter than three characters throws StringIndexOutOfBoundsException.
            if (xferLocation != null) {
                switch (xferLocation.charAt(2)) {
                    case 'W':
                        preferredXlocation = TransferLocationEnum.ROWHIGH;
                        break;
                    case 'L':
                        preferredXlocation = TransferLocationEnum.ROWLOW;
                        break;
                    case 'H':
                        preferredXlocation = TransferLocationEnum.COLHIGH;
                        break;
                    case 'C':
                        preferredXlocation = TransferLocationEnum.COLLOW;
                        break;
                }
            }
            unit.setAttribute("unitPreferredXferLocation", preferredXlocation);

            // Keyed by the unit id; enum columns go through each enum's getEnum, while Stacking
            // Factor is stored as the raw string.
            ValueObject vo = new ValueObject("UnitFacilityVisit");
            vo.setEntityPrimaryKey(unit.getId());
            final String outBoundMode = (String) unitMap.get(UNIT_OUTBOUND_MODE);
            vo.setFieldIfNotPresentOrNull(UnitField.UFV_INTENDED_OB_CARRIER_MODE, LocTypeEnum.getEnum(outBoundMode));

            final String stackingFactor = (String) unitMap.get(UNIT_STACKING_FACTOR);
            vo.setFieldIfNotPresentOrNull(InventoryField.UFV_STACKING_FACTOR, stackingFactor);
            final String length = (String) unitMap.get(UNIT_NORMINAL_LENGTH);
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.getEnum(length));
            final String height = (String) unitMap.get(UNIT_NORMINAL_HEIGHT);
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_EQTYPE_HEIGHT, EquipNominalHeightEnum.getEnum(height));
            final String basicLength = (String) unitMap.get(UNIT_BASIC_LENGTH);
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_BASIC_LENGTH, EquipBasicLengthEnum.getEnum(basicLength));

            final Boolean oog = (Boolean) unitMap.get(UNIT_OOG);
            vo.setFieldIfNotPresentOrNull(UnitField.UNIT_IS_OOG, oog);
            // When HK Current Score is filled, HK Future Score must be numeric too, because its
            // longValue is taken without a null check.
            final Double currentScore = (Double) unitMap.get(HK_CURRENT_SCORE);
            if (currentScore != null) {
                vo.setFieldIfNotPresentOrNull(InventoryField.UFV_HOUSEKEEPING_CURRENT_SCORE, currentScore.longValue());
                final Double futureScore = (Double) unitMap.get(HK_FUTURE_SCORE);
                vo.setFieldIfNotPresentOrNull(InventoryField.UFV_HOUSEKEEPING_FUTURE_SCORE, futureScore.longValue());
                final String futureBin = (String) unitMap.get(HK_FUTURE_BIN);
                vo.setFieldIfNotPresentOrNull(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT, futureBin);
            }
            unit.setValueObject(vo);
            _modelBuilder.addUnit(unit);
        }
    }

    // Turns each Work row into a planned work instruction for an existing unit, failing with a
    // BizViolation when the unit id is unknown. The upper-cased Work Type is compared with each
    // move kind's getName(); each comparison is independent, so a row matching none produces no
    // work. Vessel and rail work goes onto the POW's crane as pending assignments, paired with an
    // earlier twin row when one is named, and Receival and Delivery work becomes a truck
    // assignment.
    private void importWork(ExcelHandler inHandler) throws BizViolation {

        // One Calendar is reused but reset from _emtStart before each add, so EMT values are
        // offsets from the start, not cumulative: EMT 90.7 truncates to 90 and gives start plus 90
        // s.
        final Calendar workCal = Calendar.getInstance();
        final Object[][] workArray = readExcelSheet(inHandler, WORK_SHEET);

        SimWork workwTwin = null;

        for (int i = 1; i < workArray.length; i++) {
            workwTwin = null;
            final Map<String, Object> workMap = getRow(workArray, i);

            final String unitId = (String) workMap.get(WORK_UNIT);
            final SimUnit unit = _modelBuilder.getUnit(unitId);
            if (unit == null) {
                final String errorMsg = "Undefined 'unit' specified in work [row=" + i + " unit=" + unitId + "]";
                throw BizViolation.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, null, new Object[]{errorMsg});
            } else {
                TransferLocationEnum preferredXlocation;
                final ValueObject vo = new ValueObject("WorkInstruction");
                vo.appendValueObject(unit.getValueObject());
                // Transfer Location must be filled on every row because it is split without a null
                // check; for truck moves the whole value also names the truck CHE.
                final String xferLocation = (String) workMap.get(WORK_TRANSFER_LOCATION);
                String[] xferLocParts = xferLocation.split("\\" + LOC_SEP);
                String tzBlock = xferLocParts[0];
                switch (tzBlock.charAt(2)) {
                    case 'W':
                        preferredXlocation = TransferLocationEnum.ROWHIGH;
                        break;
                    case 'L':
                        preferredXlocation = TransferLocationEnum.ROWLOW;
                        break;
                    case 'H':
                        preferredXlocation = TransferLocationEnum.COLHIGH;
                        break;
                    case 'C':
                        preferredXlocation = TransferLocationEnum.COLLOW;
                        break;
                    default:
                        preferredXlocation = TransferLocationEnum.NONE;
                }
                final String workType = (String) workMap.get(WORK_TYPE);
                String twinCompanionId = (String) workMap.get(WORK_TWIN_COMPANION);
                // The queue is matched by id among the POW's queues and stays null if none
                // matches. To Location is either a block name or a block.row.column.tier slot.
                if (WiMoveKindEnum.VeslDisch.getName().equals(workType.toUpperCase())) {
                    final String workPOW = (String) workMap.get(WORK_POW);
                    final SimPOW simPOW = _modelBuilder.getPow(workPOW);
                    final String workQueue = (String) workMap.get(WORK_QUEUE);
                    SimWorkQueue dischargeQueue = null;
                    for (SimWorkQueue simWorkQueue : simPOW.getWorkQueues().values()) {
                        if (workQueue.equals(simWorkQueue.getId())) {
                            dischargeQueue = simWorkQueue;
                            break;
                        }
                    }
                    final double emt = (Double) workMap.get(WORK_EMT);
                    final String blockLocation = (String) workMap.get(WORK_TO_LOCATION);
                    String[] blockLocParts = blockLocation.split("\\" + LOC_SEP);
                    String block = blockLocParts[0];
                    final SimBin ascBlock = _modelBuilder.getBlock(block);
                    SimBin dischargeBlock = ascBlock;
                    if (blockLocParts.length > 1) {
                        final Integer blockRow = Integer.valueOf(blockLocParts[1]);
                        final Integer blockColumn = Integer.valueOf(blockLocParts[2]);
                        final Integer blockTier = Integer.valueOf(blockLocParts[3]);
                        dischargeBlock = getBlockLocation(ascBlock, blockRow, blockColumn, blockTier);
                    }
                    workCal.setTime(_emtStart);
                    workCal.add(Calendar.SECOND, Double.valueOf(emt).intValue());

                    final SimWork dischargeWi = getWork(dischargeQueue, dischargeBlock, unit, workCal.getTime(), WiMoveKindEnum.VeslDisch);
                    dischargeWi.setAttribute("workPreferredXferLocation", preferredXlocation);
                    vo.setEntityPrimaryKey(dischargeWi.getId());
                    dischargeWi.setValueObject(vo);

                    final SimChe craneChe = simPOW.getCraneChe();

                    // The twin is the earlier work on this crane whose unit id equals Twin
                    // Companion. That earlier work becomes the leading TWIN_FIRST move and this
                    // one TWIN_SECOND, and this work's EMT date is overwritten with the
                    // companion's time so both share one move time.
                    if (twinCompanionId != null) {
                        workwTwin = getTwinCompanion(craneChe, twinCompanionId);
                        if (workwTwin != null) {
                            workwTwin.setTwinCompanion(dischargeWi);
                            workwTwin.setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
                            workwTwin.setIsLeadingTwin(Boolean.TRUE);
                            dischargeWi.setTwinCompanion(workwTwin);
                            dischargeWi.setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
                            final Date dischargeWiEMT = (Date) dischargeWi.getAttribute("workEstimatedMoveTime");
                            dischargeWiEMT.setTime(((Date) workwTwin.getAttribute("workEstimatedMoveTime")).getTime());
                        }
                    }
                    // Without a matched companion the work gets its own single-work crane
                    // assignment; otherwise it is appended to the companion's existing assignment.
                    if (workwTwin == null) {
                        craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));
                    } else {
                        final SimAssignment twinAssignment = getTwinAssignment(craneChe, twinCompanionId);
                        if (twinAssignment != null) {
                            twinAssignment.getAssignedWork().add(dischargeWi);
                        }
                    }
                }
                // VeslLoad resolves To Location as a vessel.bay.cell.tier slot and RailLoad as
                // rail.car.position.tier. Unlike the other kinds, the preferred transfer location
                // is stored on the unit, not on the work.
                if (WiMoveKindEnum.VeslLoad.getName().equals(workType.toUpperCase()) ||
                        WiMoveKindEnum.RailLoad.getName().equals(workType.toUpperCase())) {
                    final String workPOW = (String) workMap.get(WORK_POW);
                    final SimPOW simPOW = _modelBuilder.getPow(workPOW);
                    final String workQueue = (String) workMap.get(WORK_QUEUE);
                    SimWorkQueue loadQueue = null;
                    for (SimWorkQueue simWorkQueue : simPOW.getWorkQueues().values()) {
                        if (workQueue.equals(simWorkQueue.getId())) {
                            loadQueue = simWorkQueue;
                            break;
                        }
                    }
                    final double emt = (Double) workMap.get(WORK_EMT);
                    final String toLoadPosition = (String) workMap.get(WORK_TO_LOCATION);

                    SimBin loadBin = null;
                    if (WiMoveKindEnum.VeslLoad.getName().equals(workType.toUpperCase())) {
                        loadBin = resolveVesselPosition(toLoadPosition);
                    } else {
                        loadBin = resolveRailPosition(toLoadPosition);
                    }

                    workCal.setTime(_emtStart);
                    workCal.add(Calendar.SECOND, Double.valueOf(emt).intValue());

                    final SimWork loadWi = getWork(loadQueue, loadBin, unit, workCal.getTime(),
                            WiMoveKindEnum.VeslLoad.getName().equals(workType.toUpperCase()) ? WiMoveKindEnum.VeslLoad : WiMoveKindEnum.RailLoad);
                    unit.setAttribute("unitPreferredXferLocation", preferredXlocation);
                    vo.setEntityPrimaryKey(loadWi.getId());
                    loadWi.setValueObject(vo);

                    final SimChe craneChe = simPOW.getCraneChe();
                    if (twinCompanionId != null) {
                        workwTwin = getTwinCompanion(craneChe, twinCompanionId);
                        if (workwTwin != null) {
                            workwTwin.setTwinCompanion(loadWi);
                            workwTwin.setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
                            workwTwin.setIsLeadingTwin(Boolean.TRUE);
                            loadWi.setTwinCompanion(workwTwin);
                            loadWi.setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
                            final Date loadWiEMT = (Date) loadWi.getAttribute("workEstimatedMoveTime");
                            loadWiEMT.setTime(((Date) workwTwin.getAttribute("workEstimatedMoveTime")).getTime());
                        }
                    }

                    if (workwTwin == null) {
                        craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(loadWi)));
                    } else {
                        final SimAssignment twinAssignment = getTwinAssignment(craneChe, twinCompanionId);
                        if (twinAssignment != null) {
                            twinAssignment.getAssignedWork().add(loadWi);
                        }
                    }
                }

                // If the queue has no location yet, it takes the work's from-location, lifted to
                // its parent when that location has one, so the first yard move seen for a queue
                // fixes where the queue sits.
                if (WiMoveKindEnum.YardMove.getName().equals(workType.toUpperCase())) {
                    final String workPOW = (String) workMap.get(WORK_POW);
                    final SimPOW simPOW = _modelBuilder.getPow(workPOW);
                    final String workQueue = (String) workMap.get(WORK_QUEUE);
                    SimWorkQueue yardQueue = null;
                    for (SimWorkQueue simWorkQueue : simPOW.getWorkQueues().values()) {
                        if (workQueue.equals(simWorkQueue.getId())) {
                            yardQueue = simWorkQueue;
                            break;
                        }
                    }
                    final double emt = (Double) workMap.get(WORK_EMT);
                    final String blockLocation = (String) workMap.get(WORK_TO_LOCATION);
                    String[] blockLocParts = blockLocation.split("\\" + LOC_SEP);
                    String block = blockLocParts[0];
                    final SimBin ascBlock = _modelBuilder.getBlock(block);
                    SimBin dischargeBlock = ascBlock;
                    if (blockLocParts.length > 1) {
                        final Integer blockRow = Integer.valueOf(blockLocParts[1]);
                        final Integer blockColumn = Integer.valueOf(blockLocParts[2]);
                        final Integer blockTier = Integer.valueOf(blockLocParts[3]);
                        dischargeBlock = getBlockLocation(ascBlock, blockRow, blockColumn, blockTier);
                    }
                    workCal.setTime(_emtStart);
                    workCal.add(Calendar.SECOND, Double.valueOf(emt).intValue());

                    final SimWork yardWi = getWork(yardQueue, dischargeBlock, unit, workCal.getTime(), WiMoveKindEnum.YardMove);
                    yardWi.setAttribute("workPreferredXferLocation", preferredXlocation);
                    vo.setEntityPrimaryKey(yardWi.getId());
                    yardWi.setValueObject(vo);
                    if (yardQueue.getLocation() == null){
                        SimBin fromBlock = yardWi.getFromLocation();
                        if (fromBlock.getParent() != null) {
                            fromBlock = fromBlock.getParent();
                        }
                        yardQueue.setLocation(fromBlock);
                    }
                }

                // Same handling as YardMove but with the YardShift move kind; the queue location
                // is filled the same way from the first shift seen.
                if (WiMoveKindEnum.YardShift.getName().equals(workType.toUpperCase())) {
                    final String workPOW = (String) workMap.get(WORK_POW);
                    final SimPOW simPOW = _modelBuilder.getPow(workPOW);
                    final String workQueue = (String) workMap.get(WORK_QUEUE);
                    SimWorkQueue yardQueue = null;
                    for (SimWorkQueue simWorkQueue : simPOW.getWorkQueues().values()) {
                        if (workQueue.equals(simWorkQueue.getId())) {
                            yardQueue = simWorkQueue;
                            break;
                        }
                    }
                    final double emt = (Double) workMap.get(WORK_EMT);
                    final String blockLocation = (String) workMap.get(WORK_TO_LOCATION);
                    String[] blockLocParts = blockLocation.split("\\" + LOC_SEP);
                    String block = blockLocParts[0];
                    final SimBin ascBlock = _modelBuilder.getBlock(block);
                    SimBin dischargeBlock = ascBlock;
                    if (blockLocParts.length > 1) {
                        final Integer blockRow = Integer.valueOf(blockLocParts[1]);
                        final Integer blockColumn = Integer.valueOf(blockLocParts[2]);
                        final Integer blockTier = Integer.valueOf(blockLocParts[3]);
                        dischargeBlock = getBlockLocation(ascBlock, blockRow, blockColumn, blockTier);
                    }
                    workCal.setTime(_emtStart);
                    workCal.add(Calendar.SECOND, Double.valueOf(emt).intValue());

                    final SimWork yardWi = getWork(yardQueue, dischargeBlock, unit, workCal.getTime(), WiMoveKindEnum.YardShift);
                    yardWi.setAttribute("workPreferredXferLocation", preferredXlocation);
                    vo.setEntityPrimaryKey(yardWi.getId());
                    yardWi.setValueObject(vo);
                    if (yardQueue.getLocation() == null){
                        SimBin fromBlock = yardWi.getFromLocation();
                        if (fromBlock.getParent() != null) {
                            fromBlock = fromBlock.getParent();
                        }
                        yardQueue.setLocation(fromBlock);
                    }
                }

                // Receival work always prefers ROWLOW whatever the transfer zone name says. The
                // truck named in Transfer Location gets an ITV_DELIVER assignment whose start time
                // is the EMT in whole seconds.
                if (WiMoveKindEnum.Receival.getName().equals(workType.toUpperCase())) {
                    final String workPOW = (String) workMap.get(WORK_POW);
                    final SimPOW simPOW = _modelBuilder.getPow(workPOW);
                    final String workQueue = (String) workMap.get(WORK_QUEUE);
                    SimWorkQueue recvQueue = null;
                    for (SimWorkQueue simWorkQueue : simPOW.getWorkQueues().values()) {
                        if (workQueue.equals(simWorkQueue.getId())) {
                            recvQueue = simWorkQueue;
                            break;
                        }
                    }
                    final double emt = (Double) workMap.get(WORK_EMT);
                    workCal.setTime(_emtStart);
                    workCal.add(Calendar.SECOND, Double.valueOf(emt).intValue());

                    final String blockLocation = (String) workMap.get(WORK_TO_LOCATION);
                    String[] blockLocParts = blockLocation.split("\\" + LOC_SEP);
                    String block = blockLocParts[0];

                    final SimBin ascBlock = _modelBuilder.getBlock(block);
                    SimBin recvBlock = ascBlock;
                    if (blockLocParts.length > 1) {
                        final Integer blockRow = Integer.valueOf(blockLocParts[1]);
                        final Integer blockColumn = Integer.valueOf(blockLocParts[2]);
                        final Integer blockTier = Integer.valueOf(blockLocParts[3]);
                        recvBlock = getBlockLocation(ascBlock, blockRow, blockColumn, blockTier);
                    }
                    final SimWork recvWi = getWork(recvQueue, recvBlock, unit, workCal.getTime(), WiMoveKindEnum.Receival);
                    recvWi.setAttribute("workPreferredXferLocation", TransferLocationEnum.ROWLOW);
                    vo.setEntityPrimaryKey(recvWi.getId());
                    recvWi.setValueObject(vo);

                    final SimChe truck = _modelBuilder.getChe(xferLocation);
                    final SimAssignment assignment = new SimAssignment(truck, Arrays.asList(recvWi));

                    assignment.setStartTime((long) emt);
                    assignment.setAttribute("assignmentMovePurpose",
                            WaMovePurposeEnum.ITV_DELIVER);
                    truck.getPendingAssignments().add(assignment);
                }

                // Delivery uses only the block part of To Location and ignores any slot parts,
                // then gives the named truck an ITV_RECEIVE assignment starting at the EMT in
                // whole seconds.
                if (WiMoveKindEnum.Delivery.getName().equals(workType.toUpperCase())) {
                    final String workPOW = (String) workMap.get(WORK_POW);
                    final SimPOW simPOW = _modelBuilder.getPow(workPOW);
                    final String workQueue = (String) workMap.get(WORK_QUEUE);
                    SimWorkQueue deliveryQueue = null;
                    for (SimWorkQueue simWorkQueue : simPOW.getWorkQueues().values()) {
                        if (workQueue.equals(simWorkQueue.getId())) {
                            deliveryQueue = simWorkQueue;
                            break;
                        }
                    }
                    final double emt = (Double) workMap.get(WORK_EMT);
                    workCal.setTime(_emtStart);
                    workCal.add(Calendar.SECOND, Double.valueOf(emt).intValue());

                    final String blockLocation = (String) workMap.get(WORK_TO_LOCATION);
                    String[] blockLocParts = blockLocation.split("\\" + LOC_SEP);
                    String block = blockLocParts[0];

                    final SimBin recvBin = _modelBuilder.getBlock(block);

                    final SimWork deliveryWi = getWork(deliveryQueue, recvBin, unit, workCal.getTime(), WiMoveKindEnum.Delivery);
                    deliveryWi.setAttribute("workPreferredXferLocation", TransferLocationEnum.ROWLOW);
                    vo.setEntityPrimaryKey(deliveryWi.getId());
                    deliveryWi.setValueObject(vo);

                    final SimChe truck = _modelBuilder.getChe(xferLocation);
                    final SimAssignment assignment = new SimAssignment(truck, Arrays.asList(deliveryWi));

                    assignment.setStartTime((long) emt);
                    assignment.setAttribute("assignmentMovePurpose",
                            WaMovePurposeEnum.ITV_RECEIVE);
                    truck.getPendingAssignments().add(assignment);
                }
            }
        }
    }

    // Linear search through the crane's pending assignments for the first work whose unit id
    // equals the given id; a null crane or no match gives null.
    private SimWork getTwinCompanion(SimChe inCraneChe, String inTwinCompanionId) {
        if (inCraneChe == null) {
            return null;
        }
        for (SimAssignment assignment : inCraneChe.getPendingAssignments()) {
            List<SimWork> works = assignment.getAssignedWork();
            for (SimWork work : works) {
                if (work.getUnit().getId().equals(inTwinCompanionId)) {
                    return work;
                }
            }
        }
        return null;
    }

    // Same search as getTwinCompanion, but returns the assignment holding the matching work so the
    // new twin can be appended to it.
    private SimAssignment getTwinAssignment(SimChe inCraneChe, String inTwinCompanionId) {
        if (inCraneChe == null) {
            return null;
        }
        for (SimAssignment assignment : inCraneChe.getPendingAssignments()) {
            List<SimWork> works = assignment.getAssignedWork();
            for (SimWork work : works) {
                if (work.getUnit().getId().equals(inTwinCompanionId)) {
                    return assignment;
                }
            }
        }
        return null;
    }

    // Resolves "VESSEL.bay.cell.tier" to a slot under the vessel block through getBlockLocation,
    // so "VSL.4.2.6" gives the child bin "VSL.4.2.6"; these slots are separate from the "VSL-4"
    // bay bins created by importVessel. Four parts are required.
    private SimBin resolveVesselPosition(String inRawVesselPosition) {
        String[] vesselLocation = inRawVesselPosition.split("\\" + LOC_SEP);
        final SimBin vesselBin = _modelBuilder.getBlock(vesselLocation[0]);
        final Integer bay = Integer.valueOf(vesselLocation[1]);
        final Integer cell = Integer.valueOf(vesselLocation[2]);
        final Integer tier = Integer.valueOf(vesselLocation[3]);
        return getBlockLocation(vesselBin, bay, cell, tier);
    }

    // Resolves "RAIL.car.position.tier" to the railcar bin found as a child of the rail block. The
    // position and tier are written onto the railcar bin itself, so each call overwrites the
    // values left by the previous call for the same car.
    private SimBin resolveRailPosition(String inRawRailPosition) {
        String[] railPosition = inRawRailPosition.split("\\" + LOC_SEP);
        final SimBin railBin = _modelBuilder.getBlock(railPosition[0]);
        final SimBin railCar = railBin.getChild(railPosition[1]);
        railCar.setAttribute("locPosOnRailcar", railPosition[2]);
        railCar.setAttribute("locTierIndex", Integer.valueOf(railPosition[3]));
        return railCar;
    }

    // Each row adds one railcar bin as a child of its rail block. The first row of a rail creates
    // the SimTrain, places it on a new rail block and registers both; the rail transfer zone is
    // created on first use and flagged isTz, and zero-distance paths link each railcar to its zone
    // in both directions.
    private void importRail(ExcelHandler inHandler) throws BizViolation {
        Object[][] railArray = readExcelSheet(inHandler, RAIL_SHEET);

        for (int i = 1; i < railArray.length; i++) {
            final Map<String, Object> railMap = getRow(railArray, i);

            final String railName = (String) railMap.get(RAIL_RAIL);
            SimTrain rail = _modelBuilder.getRail(railName);
            if (rail == null) {
                rail = new SimTrain(railName);
                SimBin simBin = new SimBin(railName);
                rail.setLocation(simBin);
                _modelBuilder.addRail(rail);
                _modelBuilder.addBlock(simBin);
            }

            final String railCarName = (String) railMap.get(RAIL_RAILCAR);
            new SimRailCar(railCarName, rail);
            final SimBin railCarBin = new SimBin(railCarName, _modelBuilder.getBlock(railName));
            final String railTz = (String) railMap.get(RAIL_RAIL_TZ);
            SimBin railTzBin = _modelBuilder.getBlock(railTz);
            if (railTzBin == null) {
                railTzBin = new SimBin(railTz);
                railTzBin.setAttribute("isTz", Boolean.TRUE);
                _modelBuilder.addBlock(railTzBin);
            }
            final SimPath railCarToRailTz = new SimPath(railCarBin, railTzBin, 0);
            final SimPath railTzToRailCar = new SimPath(railTzBin, railCarBin, 0);
            _modelBuilder.addPath(railCarToRailTz).addPath(railTzToRailCar);
        }
    }

    // For each crane POW with a cycle rate, throws away the crane assignments importWork made and
    // rebuilds them from the queues' work lists on one timeline per POW that starts at _emtStart
    // and advances by the cycle time for each assignment. The nth work of a primary queue is
    // paired with the nth work of its twin queue and both get the same EMT; twin-queue work left
    // over gets single assignments afterwards. With a 120 s cycle, one primary work and three twin
    // works give one pair at +120 s and singles at +240 s and +360 s.
    private void twinWork(ExcelHandler inHandler) throws BizViolation {
        Object[][] powArray = readExcelSheet(inHandler, POW_SHEET);

        for (int i = 1; i < powArray.length; i++) {
            final Map<String, Object> powMap = getRow(powArray, i);
            // The POW is looked up by the POW column, whereas crane POWs are registered under the
            // crane name, so the lookup only matches when the two cells agree.
            final SimPOW simPOW = _modelBuilder.getPow((String) powMap.get(POW_POW));
            final Long cycleTime = (Long) simPOW.getAttribute("powCycleRate");
            final SimChe craneChe = simPOW.getCraneChe();
            if (craneChe == null || cycleTime == null) {
                continue;
            }
            // rebuild the crane assignments, pairing each queue's work with the work of its twin queue
            craneChe.getPendingAssignments().clear();

            final Calendar workCal = Calendar.getInstance();
            workCal.setTime(_emtStart);

            for (final SimWorkQueue queue : simPOW.getWorkQueues().values()) {
                // Queues flagged twin by importQueue are skipped because their work is consumed
                // through the primary queue's twinQueue list.
                Boolean twin = (Boolean) queue.getAttribute("twin");
                if (twin != null && twin) {
                    continue;
                }
                SimWorkQueue twinQueue = (SimWorkQueue) queue.getAttribute("queueTwinCompanion");
                LinkedList<SimWork> twinWork = new LinkedList<>();
                if (twinQueue != null) {
                    twinWork = new LinkedList<>(twinQueue.getWork());
                }
                // queue.getWork() order fixes both the pairing order and the order of EMTs.
                for (SimWork work : queue.getWork()) {
                    workCal.add(Calendar.SECOND, cycleTime.intValue());
                    if (twinQueue != null && !twinWork.isEmpty()) {
                        SimWork twinCompanion = twinWork.poll();
                        work.setTwinCompanion(twinCompanion);
                        work.setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
                        work.setAttribute("workEstimatedMoveTime", workCal.getTime());
                        twinCompanion.setTwinCompanion(work);

                        // The leading twin is the work whose queue carries the queueTwinCompanion
                        // link, which inside this loop is normally the primary queue's work.
                        if(work.getQueue().getAttribute("queueTwinCompanion") != null) {
                            work.setIsLeadingTwin(Boolean.TRUE);
                        }
                        else {
                            twinCompanion.setIsLeadingTwin(Boolean.TRUE);
                        }

                        twinCompanion.setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
                        twinCompanion.setAttribute("workEstimatedMoveTime", workCal.getTime());
                        craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(work, twinCompanion)));
                    } else {
                        // Unpaired work drops any twin link and dispatch order importWork may have
                        // set, so only this pass decides pairing.
                        work.setAttribute("workEstimatedMoveTime", workCal.getTime());
                        work.setTwinCompanion(null);
                        work.setAttribute("workItvDispatchOrder", null);
                        craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(work)));
                    }
                }
                // Drains twin-queue work that had no primary partner, each taking the next cycle
                // slot.
                while (!twinWork.isEmpty()) {
                    SimWork work = twinWork.poll();
                    workCal.add(Calendar.SECOND, cycleTime.intValue());
                    work.setAttribute("workEstimatedMoveTime", workCal.getTime());
                    work.setTwinCompanion(null);
                    work.setAttribute("workItvDispatchOrder", null);
                    craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(work)));
                }
            }
        }
    }

    private static SimBin getBlockLocation(SimBin inBlock, int inRow, int inColumn, int inTier) {
        String binName = StringUtils.join(Arrays.asList(inBlock.getId(), inRow, inColumn, inTier), LOC_SEP);
        SimBin blockLocation = inBlock.getChild(binName);
        if (blockLocation != null) {
            return blockLocation;
        }
        blockLocation = new SimBin(binName, inBlock);
        blockLocation.getAttributes().putAll(inBlock.getAttributes());
        blockLocation.setAttribute("locRowIndex", inRow);
        blockLocation.setAttribute("locColIndex", inColumn);
        blockLocation.setAttribute("locTierIndex", inTier);
        return blockLocation;
    }

    // Creates the POW for a quay crane, named after the crane. The cycle time in seconds is 3600 /
    // push rate: push rate 30 gives (60 / 30) * 60 = 120 s. For cranes flagged isQc, which
    // getCraneChe always sets, half the cycle minus a fixed 15 s hoist becomes the trolley time,
    // clamped at 0: 120 s gives 60 - 15 = 45 s, while push rate 200 gives an 18 s cycle, a 9 s
    // half and a trolley time of 0. A push rate of 0 divides a double by zero, giving Infinity,
    // whose longValue is Long.MAX_VALUE.
    private static SimPOW getCranePow(SimChe inCraneChe, Long inPushRate) {
        final SimPOW pow = new SimPOW(inCraneChe.getId());
        pow.setCraneChe(inCraneChe);
        pow.setAttribute("powIsRail", Boolean.FALSE);
        pow.setAttribute("powIsRoad", Boolean.FALSE);
        pow.setAttribute("powPushRate", inPushRate);
        final Double estimatedCycleRateInSecs = ((60 / (double) inPushRate) * 60);
        pow.setAttribute("powCycleRate", estimatedCycleRateInSecs.longValue());
        if(Boolean.TRUE.equals(inCraneChe.getAttribute("isQc"))) {
            long halfCycleTime = (long)(estimatedCycleRateInSecs / 2);
            long fetchTime = 15;
            long travelTime = halfCycleTime - fetchTime;
            travelTime = travelTime < 0 ? 0 : travelTime;
            inCraneChe.setAttribute("qcTrolleyDuration", travelTime);
            inCraneChe.setAttribute("qcHoistDuration", fetchTime);
        }
        return pow;
    }

    private static SimBin getCraneTz(SimPOW inPOW, String inTzBlockName, String inTzaGroup, boolean inIsGrounded) {
        final SimBin transferZone = new SimBin(inTzBlockName);
        transferZone.setAttribute("locBlockName", transferZone.getId());
        transferZone.setAttribute("isTz", Boolean.TRUE);
        transferZone.setAttribute("isWatersideTz", Boolean.TRUE);
        transferZone.setAttribute("locIsGrounded", inIsGrounded);
        inPOW.setAttribute("powCraneTz", transferZone);

        final SimBin proxyStowBlock = new SimBin(inPOW.getId());
        SimTransferZoneAssociation tza =
                new SimTransferZoneAssociation(proxyStowBlock, transferZone, SimTransferZoneAssociation.AssociationType.ROWLOW);
        if (inTzaGroup != null) {
            tza.setAttribute("tzaGroupName", inTzaGroup);
        }

        return transferZone;
    }

    // Creates a planned work instruction for the unit with its destination, queue, estimated move
    // time and move kind, not yet marked for ITV dispatch; twin links and value objects are added
    // by the callers.
    private static SimWork getWork(SimWorkQueue inQueue, SimBin inLocation, SimUnit inDischargeUnit,
                                   Date inEstimatedMoveTime, WiMoveKindEnum inMoveKind) {
        final SimWork work = new SimWork(inDischargeUnit);
        work.setLocation(inLocation);
        work.setQueue(inQueue);
        work.setAttribute("workEstimatedMoveTime", inEstimatedMoveTime);
        work.setMoveKind(inMoveKind);
        work.setMoveStage(WiMoveStageEnum.PLANNED);
        work.setAttribute("workIsItvDispatch", Boolean.FALSE);
        return work;
    }

    // Creates a quay crane CHE flagged isQc with its spreader starting at SHIP, which also makes
    // getCranePow set its trolley and hoist times.
    private static SimChe getCraneChe(String inCraneName) {
        final SimChe firstCraneChe = new SimChe(inCraneName);
        firstCraneChe.setAttribute("isQc", Boolean.TRUE);
        firstCraneChe.setAttribute("qcSpreaderLoc", "SHIP");
        return firstCraneChe;
    }


    // Scheduler configurations are chosen from the agents the builder holds before the base import
    // starts.
    @Override
    public AutomationWorldModel execute() {
        addConfigurations();
        return super.execute();
    }

    // Builds the world model from everything the import steps put into the builder.
    @Override
    protected AutomationWorldModel getOutput() {
        return _modelBuilder.buildWorldModel();
    }

    // Each scheduler family found among the builder's agents gets a configuration with runs
    // enabled; ASC and CARMG also get a run limit of 15. The checks are independent, so several
    // families can be configured at once.
    private void addConfigurations() {
        if (_modelBuilder.containsAgent(AscSchedulerServiceAgent.class.getName())
                || _modelBuilder.containsAgent(AscSTSchedulerServiceAgent.class.getName())
                || _modelBuilder.containsAgent(AscLTSchedulerServiceAgent.class.getName())) {
            final SimAscSchedulerConfiguration ascSchedulerConfiguration =
                    new SimAscSchedulerConfiguration(ASC_CONFIG);
            ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
            ascSchedulerConfiguration.setSchedulerRunLimit(15L);
            _modelBuilder.addConfiguration(ascSchedulerConfiguration);
        }

        if (_modelBuilder.containsAgent(CarmgSchedulerServiceAgent.class.getName())) {
            final SimCarmgSchedulerConfiguration carmgSchedulerConfiguration =
                    new SimCarmgSchedulerConfiguration(CARMG_CONFIG);
            carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
            carmgSchedulerConfiguration.setSchedulerRunLimit(15L);
            _modelBuilder.addConfiguration(carmgSchedulerConfiguration);
        }

        if (_modelBuilder.containsAgent(AgvSchedulerServiceAgent.class.getName())
                || _modelBuilder.containsAgent(AgvAdvancedSchedulerServiceAgent.class.getName())) {
            final SimAgvSchedulerConfiguration agvSchedulerConfiguration =
                    new SimAgvSchedulerConfiguration(AGV_CONFIG);
            agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
            _modelBuilder.addConfiguration(agvSchedulerConfiguration);
        }
        if (_modelBuilder.containsAgent(AshSchedulerServiceAgent.class.getName())
                || _modelBuilder.containsAgent(AshAdvancedSchedulerServiceAgent.class.getName())) {
            final SimAshSchedulerConfiguration ashSchedulerConfiguration =
                    new SimAshSchedulerConfiguration(ASH_CONFIG);
            ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
            _modelBuilder.addConfiguration(ashSchedulerConfiguration);
        }
        if (_modelBuilder.containsAgent(UtrSchedulerServiceAgent.class.getName())) {
            final SimUtrSchedulerConfiguration utrSchedulerConfiguration =
                    new SimUtrSchedulerConfiguration(UTR_CONFIG);
            utrSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
            _modelBuilder.addConfiguration(utrSchedulerConfiguration);
        }
    }

    // Runs the sheet imports in dependency order and reports each step's time. Quay comes first so
    // vessel rows reuse bollards, blocks precede the paths and machine locations that name them,
    // POWs precede queues and the pools that machines join, units precede work, and twinWork runs
    // last because it rebuilds the crane assignments importWork created.
    protected void innerExecute(@NotNull final ExcelHandler inHandler, @NotNull final CodeTimer inCodeTimer) throws BizViolation {
        importQuay(inHandler);
        inCodeTimer.reportInterval("Finished Quay...");

        Object[][] carmgModeArray = readExcelSheetIfExists(inHandler, CARMG_MODE_SHEET);
        // The flag is set only when the sheet exists, its first cell equals the sheet name and its
        // second cell equals "Y"; the cells are compared with equals, so a cell of another type
        // does not match.
        if (carmgModeArray != null && carmgModeArray[0][0].equals(CARMG_MODE_SHEET) && carmgModeArray[0][1].equals("Y")) {
            _isCarmgMode = true;
        }

        // Whichever agent family does not match the mode is removed from the builder before any
        // block or machine is imported.
        if (_isCarmgMode) {
            _modelBuilder.removeAscAgvAgents();
        } else {
            _modelBuilder.removeCarmgUtrAgents();
        }

        importBlock(inHandler);
        inCodeTimer.reportInterval("Finished Block...");

        importYardPath(inHandler);
        inCodeTimer.reportInterval("Finished Yard Path...");

        importVessel(inHandler);
        inCodeTimer.reportInterval("Finished Vessel...");

        importPOW(inHandler);
        inCodeTimer.reportInterval("Finished POW...");

        importQueue(inHandler);
        inCodeTimer.reportInterval("Finished Queue...");

        importASC(inHandler);
        inCodeTimer.reportInterval("Finished ASC...");

        if (importAGV(inHandler)) {
            inCodeTimer.reportInterval("Finished AGV...");
        }

        if (importASH(inHandler)) {
            inCodeTimer.reportInterval("Finished ASH...");
        }

        importTruck(inHandler);
        inCodeTimer.reportInterval("Finished Truck...");

        importUnit(inHandler);
        inCodeTimer.reportInterval("Finished Unit...");

        importWork(inHandler);
        inCodeTimer.reportInterval("Finished Work...");

        twinWork(inHandler);
        inCodeTimer.reportInterval("Finished Twin...");
    }

    // Only affects imports run after the call; call it before execute so work EMTs and twinWork
    // timelines start from this date.
    public void setEmtStart(final Date inEmtStart) {
        _emtStart = inEmtStart;
    }
}
