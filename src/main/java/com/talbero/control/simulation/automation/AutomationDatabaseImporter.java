/*
 * Reads the current yard's stored layout, equipment, work queues, active units and planned work
 * instructions through Hibernate domain queries. It turns them into simulation objects registered
 * on an AutomationModelBuilder, which then builds the automation world model. execute runs fixed
 * stages in order, and later stages look up by name what earlier ones registered: AGV placement
 * needs blocks, POW timing needs QC CHEs, queues need POWs, and work needs units, queues and ASC
 * blocks. The findOrCreate helpers make repeated references to one name share a single object.
 * Most loops evict each entity from the Hibernate session once it has been copied.
 */
package com.talbero.control.simulation.automation;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.simulation.automation.model.AutomationModelBuilder;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAgvSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimCarmgSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPath;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimUtrSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.BinField;
import com.talbero.spatial.GraphField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.spatial.business.model.graph.GraphPath;
import com.talbero.vessel.business.operation.CellStack;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardBinPath;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class that creates automation model from the database
 *
 */
public class AutomationDatabaseImporter {

    /**
     * Joins vessel location id, stack-section block name and row into a vessel bay bin name; for
     * example vessel V1, block 12 and row 3 give V1-12-3.
     */
    private static final String BAY_SEP = "-";
    /**
     * Joins block id, row, column and tier into a slot bin name in findOrCreateBin; for example
     * block A, row 2, column 3 and tier 1 give A.2.3.1.
     */
    private static final String LOC_SEP = ".";

    /**
     * Ids of the four scheduler configurations that addConfigurations registers, one per
     * configuration class.
     */
    private static final String ASC_CONFIG = "ASC_CFG";
    private static final String AGV_CONFIG = "AGV_CFG";
    private static final String CARMG_CONFIG = "CARMG_CFG";
    private static final String UTR_CONFIG = "UTR_CFG";

    /**
     * Execute importing from database and build automation world model
     * @param inModelBuilder
     * @return
     */
    public AutomationWorldModel execute(AutomationModelBuilder inModelBuilder) {
        // Logs the time each stage takes at INFO level, so each reportInterval call measures the
        // step just before it.
        CodeTimer ct = new CodeTimer(LOGGER, Level.INFO);

        Calendar cal = Calendar.getInstance();
        // Taken before any loading starts; addWork hands it to setEmt as the base time from which
        // each crane's planned moves are re-timed.
        Date emtStart = cal.getTime();
        addConfigurations(inModelBuilder);
        ct.reportInterval("Finished Configuration...");
        // Returns only blocks of type ASC. Buffer blocks are registered but left out of the list,
        // so addWork spreads discharges to equipment-less positions over ASC blocks only.
        List<SimBin> blocks = addBlock(inModelBuilder);
        ct.reportInterval("Finished Block...");
        addGraphPath(inModelBuilder);
        ct.reportInterval("Finished Graph Path...");
        addYardBinPath(inModelBuilder);
        ct.reportInterval("Finished Yard Bin Path...");
        addBerthMarker(inModelBuilder);
        ct.reportInterval("Finished Berth Marker...");
        // Must follow addBlock, because AGV last-known positions are resolved to slots of blocks
        // already in the builder. Must precede addPow, because addPow fetches the QC CHE by POW
        // name.
        addChe(inModelBuilder);
        ct.reportInterval("Finished Che...");
        // Reuses any SimPOW that addQC already created under the crane's name instead of adding a
        // second one.
        addPow(inModelBuilder);
        ct.reportInterval("Finished POW...");
        // Work queues keyed by id. addWork looks them up by queue name and skips instructions
        // whose queue is absent, for example one dropped after a BizViolation.
        Map<String, SimWorkQueue> wqMap = addWorkQueue(inModelBuilder);
        ct.reportInterval("Finished Work Queue...");
        // Must run before addWork, which fetches each SimUnit by unit id and skips instructions
        // whose unit was not loaded.
        addUnit(inModelBuilder);
        ct.reportInterval("Finished Unit...");
        addWork(inModelBuilder, wqMap, emtStart, blocks);
        ct.reportInterval("Finished Work Instruction...");

        AutomationWorldModel model = inModelBuilder.buildWorldModel();
        ct.reportInterval("Finished Building Model...");
        return model;
    }

    /**
     * Create and fill block
     * @param inModelBuilder
     */
    private static List<SimBin> addBlock(AutomationModelBuilder inModelBuilder) {
        // Only blocks whose parent bin is the context yard bin model are read, which limits the
        // import to the current yard.
        YardBinModel ybm = YardBinModel.getContextYardBinModel();
        HibernateApi hibernate = HibernateApi.getInstance();
        DomainQuery dq = QueryUtils.createDomainQuery("StackBlock");
        // Both ASC and parallel buffer blocks are loaded, and only active ones, because of the
        // show-active filter.
        dq.addDqPredicate(PredicateFactory.in(YardField.AYBLK_BLOCK_TYPE, Arrays.asList(YardBlockTypeEnum.ASC, YardBlockTypeEnum.BUFFER_PARALLEL)));
        dq.addDqPredicate(PredicateFactory.eq(BinField.ABN_PARENT_BIN, ybm.getAbnGkey()));
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

        List<StackBlock> blocks = (List<StackBlock>)hibernate.findEntitiesByDomainQuery(dq);
        List<SimBin> ascBlocks = new ArrayList<>();

        for (StackBlock block : blocks) {
            // The block SimBin is named after the block. The locBlock attributes copy its row,
            // column and tier ranges, and findOrCreateBin later copies all of them into every
            // slot. Both block types get isAsc set.
            SimBin ascBlock = new SimBin(block.getAbnName());
            ascBlock.setAttribute("locBlockName", ascBlock.getId());
            ascBlock.setAttribute("isAsc", Boolean.TRUE);
            ascBlock.setAttribute("locBlockFirstBay", Long.valueOf(block.getMinRow()).intValue());
            ascBlock.setAttribute("locBlockLastBay", Long.valueOf(block.getMaxRow()).intValue());
            ascBlock.setAttribute("locBlockFirstColumn", Long.valueOf(block.getMinColumn()).intValue());
            ascBlock.setAttribute("locBlockLastColumn", Long.valueOf(block.getMaxColumn()).intValue());
            ascBlock.setAttribute("locBlockFirstTier", Long.valueOf(block.getMinTier()).intValue());
            ascBlock.setAttribute("locBlockLastTier", Long.valueOf(block.getMaxTier()).intValue());

            // The block's own index attributes start at its minimum row, column and tier. Each
            // slot created by findOrCreateBin overwrites these three with its own position.
            ascBlock.setAttribute("locRowIndex", Long.valueOf(block.getMinRow()).intValue());
            ascBlock.setAttribute("locColIndex", Long.valueOf(block.getMinColumn()).intValue());
            ascBlock.setAttribute("locTierIndex", Long.valueOf(block.getMinTier()).intValue());

            inModelBuilder.addBlock(ascBlock);
            // ASC blocks get no slot bins of their own here; only their transfer zones are built.
            // Buffer blocks skip the TZ step and get slots directly, with a null association, so
            // their slots are only flagged as transfer points.
            if (YardBlockTypeEnum.ASC.equals(block.getAyblkBlockType())) {
                ascBlocks.add(ascBlock);
                addTZ(inModelBuilder, block.getPrimaryKey(), ascBlock);
                continue;
            }
            // add tier position
            createSlot(block, ascBlock, null);
        }
        return ascBlocks;
    }

    /**
     * For each transfer zone associated with an ASC block, it builds a TZ block bin, links it to
     * the ASC bin with a SimTransferZoneAssociation typed by the association location, creates its
     * slots, then copies waterside and landside flags from a slot up to the TZ bin.
     */
    private static void addTZ(AutomationModelBuilder inModelBuilder, Serializable inBlockGkey, SimBin inAscBlock) {
        List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inBlockGkey);
        for (TransferZoneAssociation tza : tzas) {
            StackBlock tzBlock = StackBlock.hydrate(tza.getTzaTransferZoneBin().getAbnGkey());
            // isColAdjacent is true only for straddle-type transfer zones, and false for every
            // other TZ block type.
            boolean pairWithCol = YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(tzBlock.getAyblkBlockType());
            String binName = tzBlock.getAbnName();
            SimBin tzBin = new SimBin(binName);
            tzBin.setAttribute("isTz", Boolean.TRUE);
            tzBin.setAttribute("locBlockName", tzBin.getId());
            tzBin.setAttribute("locBlockFirstBay", Long.valueOf(tzBlock.getMinRow()).intValue());
            tzBin.setAttribute("locBlockLastBay", Long.valueOf(tzBlock.getMaxRow()).intValue());
            tzBin.setAttribute("locBlockFirstColumn", Long.valueOf(tzBlock.getMinColumn()).intValue());
            tzBin.setAttribute("locBlockLastColumn", Long.valueOf(tzBlock.getMaxColumn()).intValue());
            tzBin.setAttribute("locBlockFirstTier", Long.valueOf(tzBlock.getMinTier()).intValue());
            tzBin.setAttribute("locBlockLastTier", Long.valueOf(tzBlock.getMaxTier()).intValue());

            tzBin.setAttribute("locRowIndex", Long.valueOf(tzBlock.getMinRow()).intValue());
            tzBin.setAttribute("locColIndex", Long.valueOf(tzBlock.getMinColumn()).intValue());
            tzBin.setAttribute("locTierIndex", Long.valueOf(tzBlock.getMinTier()).intValue());
            tzBin.setAttribute("isColAdjacent", pairWithCol);
            inModelBuilder.addBlock(tzBin);

            String tzAssociation = tza.getTzaLocation().getKey();
            // valueOf needs the association location key to match an AssociationType constant name
            // exactly; any other key throws IllegalArgumentException and stops the whole import.
            SimTransferZoneAssociation.AssociationType associationType = SimTransferZoneAssociation.AssociationType.valueOf(tzAssociation);
            SimTransferZoneAssociation simTza = new SimTransferZoneAssociation(inAscBlock, tzBin, associationType);
            // Only COLHIGH and COLLOW locations mark the TZ as column-side; row-side locations
            // leave the attribute unset.
            if (TZBlockAssociationEnum.COLHIGH.equals(tza.getTzaLocation()) || TZBlockAssociationEnum.COLLOW.equals(tza.getTzaLocation())) {
                tzBin.setAttribute("isColumnsideTz", Boolean.TRUE);
            }
            // Must run before the flag checks below, which read the slot children that createSlot
            // creates.
            createSlot(tzBlock, tzBin, simTza);
            // Only the first child in the children map's iteration order is checked. The TZ block
            // needs at least one YardStack descendant, otherwise next() throws
            // NoSuchElementException.
            if (Boolean.TRUE.equals(tzBin.getChildren().values().iterator().next().getAttribute("isWatersideTz"))) {
                tzBin.setAttribute("isWatersideTz", Boolean.TRUE);
            }
            if (Boolean.TRUE.equals(tzBin.getChildren().values().iterator().next().getAttribute("isLandsideTz"))) {
                tzBin.setAttribute("isLandsideTz", Boolean.TRUE);
            }
            HibernateApi.getInstance().evict(tza);
        }
    }

    /**
     * Creates one slot bin at tier 1 for every YardStack below the given bin, using the parent
     * section's row index and the stack's column index. When an association is given, it also
     * records move kinds, waterside or landside use, rack presence and 40-foot capability on the
     * slot.
     */
    private static void createSlot(AbstractBin inBin, SimBin inTzBin, SimTransferZoneAssociation inSimTza) {
        Yard yard = ContextHelper.getThreadYard();
        DomainQuery dq = inBin.getAllDescendantBinsDq(null, true);
        List<AbstractBin> tzSlots = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        for (AbstractBin tz : tzSlots) {
            // Descendants that are not stacks, such as sections, are skipped, so only stack-level
            // bins become slots.
            if (!(tz instanceof YardStack)) {
                continue;
            }
            YardStack tzSlot = (YardStack)tz;
            Long col = tzSlot.getAstColIndex();
            YardSection section = (YardSection)tzSlot.getAbnParentBin();
            Long row = section.getAsnRowIndex();
            // Tier is fixed at 1, so a transfer point is modelled as a single ground slot per row
            // and column.
            SimBin tzSlotBin = findOrCreateBin(inTzBin, row.intValue(), col.intValue(), 1);
            tzSlotBin.setAttribute("isTp", Boolean.TRUE);
            // The association is null for buffer blocks, so only transfer-zone slots get the
            // move-kind, rack and length attributes.
            if (inSimTza != null) {
                MoveKindAllowed mka = MoveKindAllowed.findMoveKindAllowed(tz, yard);
                List<WiMoveKindEnum> moveKinds = new ArrayList<>();
                // With no MoveKindAllowed record the list stays empty, and the slot gets neither
                // the waterside nor the landside flag.
                if (mka != null) {
                    moveKinds = MoveKindAllowed.getWiMoveKindEnums(mka.getMovekindallowedMoveKinds());
                }
                // The attribute is on the shared association, so each slot overwrites it; after
                // the loop it holds the move kinds of the last stack processed.
                inSimTza.setAttribute("tzaMoveKindsAllowed", moveKinds);

                for (WiMoveKindEnum moveKind : moveKinds) {
                    // Vessel load or discharge marks the slot waterside, and receival or delivery
                    // marks it landside. A slot that allows both groups gets both flags.
                    if (WiMoveKindEnum.VeslLoad.equals(moveKind) || WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                        tzSlotBin.setAttribute("isWatersideTz", Boolean.TRUE);
                    }
                    if (WiMoveKindEnum.Receival.equals(moveKind) || WiMoveKindEnum.Delivery.equals(moveKind)) {
                        tzSlotBin.setAttribute("isLandsideTz", Boolean.TRUE);
                    }
                }
                String stackStatus = StackStatus.findStackStatusChar(tz, yard.getPrimaryKey());
                // The rack flag comes from the stack status character stored for this stack in the
                // current yard.
                tzSlotBin.setAttribute("locHasRack", StackStatusUtils.isTpTransferTypeRack(stackStatus));
                // TP bin can stow 40ft in case of below conditions
                SectionLengthsAllowedEnum allowed = section.getAcnsnLengthsAllowed();
                // Only these section length rules set locCanStow40 to true. For any other rule the
                // attribute stays as copied from the TZ block, where it is never set.
                if (SectionLengthsAllowedEnum.ALL.equals(allowed) || SectionLengthsAllowedEnum.ANY.equals(allowed) ||
                        SectionLengthsAllowedEnum.EVEN.equals(allowed) || SectionLengthsAllowedEnum.ONLY_40_45.equals(allowed)) {
                    tzSlotBin.setAttribute("locCanStow40", Boolean.TRUE);
                }
            }
            HibernateApi.getInstance().evict(tzSlot);
        }
    }

    /** Creates a sim che object using and adds to the model
     * @param inModelBuilder
     */
    private static void addChe(AutomationModelBuilder inModelBuilder) {
        // Converts the active CHEs of the thread yard into SimChe objects. Only QCs, ASCs and AGVs
        // are converted, and every other kind is skipped.
        Yard yard = ContextHelper.getThreadYard();
        HibernateApi hibernate = HibernateApi.getInstance();
        DomainQuery dq = QueryUtils.createDomainQuery("Che");
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_YARD, yard.getPrimaryKey()));
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        List<Che> ches = hibernate.findEntitiesByDomainQuery(dq);
        for (Che che : ches) {
            SimChe simChe = null;
            if (CheKindEnum.QC.equals(che.getCheKindEnum())) {
                simChe = addQC(inModelBuilder, che);
            }
            if (CheKindEnum.ASC.equals(che.getCheKindEnum())) {
                simChe = addASC(inModelBuilder, che);
            }
            // AGVs without a known location bin are skipped
            if (CheKindEnum.AGV.equals(che.getCheKindEnum()) && che.getCheLastKnownLocPos().getPosBin() != null) {
                simChe = addAGV(inModelBuilder, che);
            }
            if (simChe == null) {
                continue;
            }
            // An AGV is placed at tier 1 of the row and column of its last-known stack. The block
            // name is the section's parent bin name. If no block of that name was registered, for
            // example a block that is neither ASC, buffer nor TZ, the AGV is marked UNAVAIL and
            // gets no location.
            if (simChe.isAgv()) {
                YardStack ys = YardStack.hydrate(che.getCheLastKnownLocPos().getPosBin().getPrimaryKey());
                AbstractSection yardSection = ys.loadAndGetParentAbstractSection();
                String blockName = yardSection.getAbnParentBin().getAbnName();
                Long row = yardSection.getAsnRowIndex();
                Long col = ys.getAstColIndex();
                SimBin simBlock = inModelBuilder.getBlock(blockName);
                if (simBlock == null) {
                    simChe.setCurrentStatus(SimChe.Status.UNAVAIL);
                } else {
                    SimBin simBin = findOrCreateBin(simBlock, row.intValue(), col.intValue(), 1);
                    simChe.setLocation(simBin);
                }
            }
            // All three kinds are added to the builder, and the Hibernate entity is evicted after
            // it has been copied.
            inModelBuilder.addChe(simChe);
            hibernate.evict(che);
        }
    }

    // TODO What if ASC ranges are different?
    // TODO What miniblocks belong to it?
    private static SimChe addASC(AutomationModelBuilder inModelBuilder, Che inChe) {
        // Builds an ASC with a fixed hoist duration of 15. Each CHE zone's selected block name,
        // trimmed, is found or created as a block and added to the assigned locations.
        SimChe ascChe = new SimChe(inChe.getCheShortName());
        ascChe.setAttribute("isAsc", Boolean.TRUE);
        ascChe.setAttribute("ascHoistDuration", 15L);
        for (CheZone z : AscSchedulerUtils.getCheZones(inChe)) {
            String blockName = z.getChezoneSelBlock().trim();
            SimBin range = findOrCreateBlock(inModelBuilder, blockName);
            ascChe.getAssignedLocations().add(range);
            // When a zone block is a transfer zone, the ASC starts at its first child slot. If
            // several zones are TZs, the last one processed wins, and a TZ with no children makes
            // next() throw.
            if (range.isTZ()) {
                ascChe.setLocation(range.getChildren().values().iterator().next());
            }
        }
        return ascChe;
    }

    /**
     * Builds an AGV with a fixed lift duration of 15 and attaches it to a pool shared by name with
     * other AGVs and with POWs.
     */
    private static SimChe addAGV(AutomationModelBuilder inModelBuilder, Che inChe) {
        SimChe agvChe = new SimChe(inChe.getCheShortName());
        agvChe.setAttribute("isAgv", Boolean.TRUE);
        agvChe.setAttribute("agvLiftDuration", 15L);
        String poolName = inChe.getChePool().getPoolName();
        SimPool pool = findOrCreatePool(inModelBuilder, poolName);
        agvChe.setPool(pool);
        return agvChe;
    }

    /**
     * Builds a QC. The first time a crane name is seen, it also creates a POW of that name with
     * this crane, a waterside TZ block named after the crane and stored on the POW as powCraneTz,
     * and a ROWLOW association to a proxy stow block.
     */
    private static SimChe addQC(AutomationModelBuilder inModelBuilder, Che inChe) {
        SimChe qcChe = new SimChe(inChe.getCheShortName());
        qcChe.setAttribute("isQc", Boolean.TRUE);
        SimPOW pow = inModelBuilder.getPow(qcChe.getId());
        if (pow == null) {
            pow = new SimPOW(qcChe.getId());
            pow.setCraneChe(qcChe);
            inModelBuilder.addPOW(pow);
            // create bin
            SimBin transferZone = new SimBin("TZ_" + qcChe.getId());
            transferZone.setAttribute("locBlockName", transferZone.getId());
            transferZone.setAttribute("isTz", Boolean.TRUE);
            transferZone.setAttribute("isWatersideTz", Boolean.TRUE);
            inModelBuilder.addBlock(transferZone);
            pow.setAttribute("powCraneTz", transferZone);
            // The proxy stow block is not added to the builder; it exists only as the stow side of
            // the crane TZ association, grouped under the POW id.
            SimBin proxyStowBlock = new SimBin(pow.getId());
            SimTransferZoneAssociation tza = new SimTransferZoneAssociation(proxyStowBlock, transferZone, SimTransferZoneAssociation.AssociationType.ROWLOW);
            tza.setAttribute("tzaGroupName", pow.getId());
        }
        return qcChe;
    }

    /**
     * Registers every active point of work in the thread yard, reusing a POW of the same name
     * created by addQC. For POWs driven by a CHE it derives crane timing from the push rate, and
     * it attaches each POW to its owner pool.
     */
    private static void addPow(AutomationModelBuilder inModelBuilder) {
        Yard yard = ContextHelper.getThreadYard();
        HibernateApi hibernate = HibernateApi.getInstance();
        DomainQuery dq = QueryUtils.createDomainQuery("PointOfWork");
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_YARD, yard.getPrimaryKey()));
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        List<PointOfWork> pows = hibernate.findEntitiesByDomainQuery(dq);
        for (PointOfWork pow : pows) {
            SimPOW simPow = inModelBuilder.getPow(pow.getPointofworkName());
            if (simPow == null) {
                simPow = new SimPOW(pow.getPointofworkName());
                inModelBuilder.addPOW(simPow);
            }
            // Set cycle rate
            if (pow.getPointofworkCheId() > 0L) {
                SimChe che = inModelBuilder.getChe(pow.getPointofworkName());
                simPow.setCraneChe(che);
                // The cycle is 3600 divided by the push rate, in whole seconds. For example a rate
                // of 30 gives a 120 s cycle, a 60 s half cycle, 15 s hoist and 45 s trolley
                // travel. A rate of 150 gives a 12 s half cycle, so travel is clamped to 0. A rate
                // of zero throws ArithmeticException.
                simPow.setAttribute("powCycleRate", 3600L / pow.getPointofworkPushRate());
                long halfCycleTime = 1800L / pow.getPointofworkPushRate();
                long fetchTime = 15L;
                long travelTime = halfCycleTime - fetchTime;
                if (travelTime < 0L) {
                    travelTime = 0L;
                }
                che.setAttribute("qcTrolleyDuration", travelTime);
                che.setAttribute("qcHoistDuration", fetchTime);
            }
            String poolName = pow.getPointofworkOwnerPool().getPoolName();
            SimPool pool = findOrCreatePool(inModelBuilder, poolName);
            simPow.setPool(pool);
            hibernate.evict(pow);
        }
    }

    /**
     * Converts the active work queues of the thread yard into SimWorkQueues linked to their POW.
     * Vessel queues also get a berth bin location taken from the bollard found for the queue.
     */
    private static Map<String, SimWorkQueue> addWorkQueue(AutomationModelBuilder inModelBuilder) {
        Map<String, SimWorkQueue> wqMap = new HashMap<>();
        Yard yard = ContextHelper.getThreadYard();
        HibernateApi hibernate = HibernateApi.getInstance();
        DomainQuery dq = QueryUtils.createDomainQuery("WorkQueue");
        dq.addDqPredicate(PredicateFactory.eq(MovesField.WQ_YARD, yard.getPrimaryKey()));
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        List<WorkQueue> queues = hibernate.findEntitiesByDomainQuery(dq);
        for (WorkQueue wq : queues) {
            String powName = "Housekeeping";
            PointOfWork pow = wq.getWqPowViaWorkShift();
            // A queue with no POW through its work shift is kept only if it is a yard queue. It is
            // then tied to a POW named Housekeeping, and getPow returns null unless such a POW was
            // loaded.
            if (pow == null) {
                if (!WqTypeEnum.YARD.equals(wq.getWqType())) {
                    continue;
                }
            } else {
                powName = pow.getPointofworkName();
            }
            SimPOW simPOW = inModelBuilder.getPow(powName);
            SimWorkQueue simWq = new SimWorkQueue(wq.getWqName());
            // Keeps the queue's stored order on the sim queue.
            simWq.setOrder(wq.getWqOrder());
            simWq.setPow(simPOW);
            wqMap.put(simWq.getId(), simWq);
            try {
                if (LocTypeEnum.VESSEL.equals(wq.getWqPosLocType())) {
                    // The berth bin and block share the bollard marker's name, so they match the
                    // bins that addBerthMarker already created for that marker.
                    BerthMarker marker = AgvModelHelper.findBollard(wq);
                    SimBin berthBin = findOrCreateBin(inModelBuilder, marker.getBhmName());
                    //TODO Use berth bay to identify AGV scheduler
                    findOrCreateBlock(inModelBuilder, marker.getBhmName());
                    berthBin.setAttribute("isVessel", Boolean.TRUE);
                    simWq.setLocation(berthBin);
                }
            } catch (BizViolation inBizViolation) {
                // The failure is logged and the queue is dropped from the map, so addWork skips
                // all of its instructions; the entity is still evicted below.
                LOGGER.error(inBizViolation.getMessage(), inBizViolation);
                wqMap.remove(simWq.getId());
            }
            hibernate.evict(wq);
        }
        return wqMap;
    }

    /**
     * Add graph path bin
     * @param inModelBuilder
     */
    private static void addGraphPath(AutomationModelBuilder inModelBuilder) {
        // Loads active graph edges whose owning graph is active and owned by the yard bin model,
        // using a correlated exists subquery on the edge's owning graph.
        YardBinModel ybm = YardBinModel.getContextYardBinModel();

        HibernateApi hibernate = HibernateApi.getInstance();
        DomainQuery dq = QueryUtils.createDomainQuery("GraphPath");
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        DomainQuery subQuery = QueryUtils.createDomainQuery("Graph")
                .addDqPredicate(PredicateFactory.eq(GraphField.GRG_LIFE_CYCLE_STATE, LifeCycleStateEnum.ACTIVE))
                .addDqPredicate(PredicateFactory.eq(GraphField.GRG_OWNING_BIN, ybm.getPrimaryKey()))
                .addDqPredicate(PredicateFactory.eq(GraphField.GRG_GKEY, OuterQueryMetafieldId.valueOf(GraphField.GRE_OWNING_GRAPH)));
        dq.addDqPredicate(PredicateFactory.subQueryExists(subQuery));

        List<GraphPath> paths = hibernate.findEntitiesByDomainQuery(dq);
        for (GraphPath path : paths) {
            // Edges missing either end vertex are skipped, because both bins are named after the
            // vertices.
            if (path.getGreFromVertex() == null || path.getGreToVertex() == null) {
                continue;
            }
            // Vertex UI ids name the bins, so edges sharing a vertex connect through the same
            // SimBin.
            String from = path.getGreFromVertex().getGrvIdUiValue();
            SimBin fromBin = findOrCreateBin(inModelBuilder, from);
            String to = path.getGreToVertex().getGrvIdUiValue();
            SimBin toBin = findOrCreateBin(inModelBuilder, to);
            Double distance = path.getGreDirectDistanceM();
            // Adds paths in both directions with the direct distance truncated to whole metres;
            // for example 12.7 m becomes 12.
            findOrCreatePath(inModelBuilder, fromBin, toBin, distance.longValue(), distance.longValue());
            hibernate.evict(path);
        }
    }

    /**
     * Add berth marker bin
     * @param inModelBuilder
     */
    private static void addBerthMarker(AutomationModelBuilder inModelBuilder) {
        // Loads active berth markers of berths that sit directly under the yard bin model, and
        // makes one bin and one block per marker, named after the marker.
        YardBinModel ybm = YardBinModel.getContextYardBinModel();

        HibernateApi hibernate = HibernateApi.getInstance();
        DomainQuery dq = QueryUtils.createDomainQuery("BerthMarker");
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        DomainQuery subQuery = QueryUtils.createDomainQuery("Berth")
                .addDqPredicate(PredicateFactory.eq(BinField.ABN_PARENT_BIN, ybm.getPrimaryKey()))
                .addDqPredicate(PredicateFactory.eq(BinField.ABN_GKEY, OuterQueryMetafieldId.valueOf(YardField.BHM_OWNING_BERTH)));
        dq.addDqPredicate(PredicateFactory.subQueryExists(subQuery));

        List<BerthMarker> markers = hibernate.findEntitiesByDomainQuery(dq);
        for (BerthMarker marker : markers) {
            SimBin berthBin = findOrCreateBin(inModelBuilder, marker.getBhmName());
            //TODO Use berth bay to identify AGV scheduler
            findOrCreateBlock(inModelBuilder, marker.getBhmName());

            SimBin ingressBin = findOrCreateBin(inModelBuilder, marker.getBhmIngressVertex().getGrvIdUiValue());
            // A null reverse distance makes the paths one-way: ingress to berth, then berth to
            // egress, both at distance zero.
            findOrCreatePath(inModelBuilder, ingressBin, berthBin, 0L, null);
            SimBin egressBin = findOrCreateBin(inModelBuilder, marker.getBhmEgressVertex().getGrvIdUiValue());
            findOrCreatePath(inModelBuilder, berthBin, egressBin, 0L, null);
            hibernate.evict(marker);
        }
    }

    /**
     * Add yard bin path bin
     * @param inModelBuilder
     */
    private static void addYardBinPath(AutomationModelBuilder inModelBuilder) {
        // Loads active yard bin paths whose owner bin has the yard bin model as an active
        // ancestor, and joins each owner bin to its ingress and egress graph vertices.
        YardBinModel ybm = YardBinModel.getContextYardBinModel();
        HibernateApi hibernate = HibernateApi.getInstance();
        DomainQuery dq = QueryUtils.createDomainQuery("YardBinPath");
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        DomainQuery subQuery = QueryUtils.createDomainQuery("BinAncestor")
                .addDqPredicate(PredicateFactory.eq(BinField.BAN_LIFE_CYCLE_STATE, LifeCycleStateEnum.ACTIVE))
                .addDqPredicate(PredicateFactory.eq(BinField.BAN_ANCESTOR_BIN, ybm.getPrimaryKey()))
                .addDqPredicate(PredicateFactory.eq(BinField.BAN_BIN, OuterQueryMetafieldId.valueOf(YardField.BPH_OWNER_BIN)));

        dq.addDqPredicate(PredicateFactory.subQueryExists(subQuery));
        List<YardBinPath> paths = hibernate.findEntitiesByDomainQuery(dq);
        for (YardBinPath path : paths) {
            // A path is skipped only when both vertices are missing; with one vertex present, only
            // that direction is added.
            if ((path.getBphIngressVertex() == null) && path.getBphEgressVertex() == null) {
                continue;
            }
            AbstractBin owner = path.getBphOwnerBin();
            SimBin ownerBin = findOrCreateBin(inModelBuilder, owner.getAbnName());
            if (path.getBphIngressVertex() != null) {
                String from = path.getBphIngressVertex().getGrvIdUiValue();
                SimBin fromBin = findOrCreateBin(inModelBuilder, from);
                // One-way, zero-distance edges: from the ingress vertex into the owner bin, and
                // from the owner bin out to the egress vertex.
                findOrCreatePath(inModelBuilder, fromBin, ownerBin, 0L, null);
            }
            if (path.getBphEgressVertex() != null) {
                String to = path.getBphEgressVertex().getGrvIdUiValue();
                SimBin toBin = findOrCreateBin(inModelBuilder, to);
                findOrCreatePath(inModelBuilder, ownerBin, toBin, 0L, null);
            }
            hibernate.evict(path);
        }
    }

    /**
     * Add existing units to the model
     * @param inModelBuilder
     */
    private static void addUnit(AutomationModelBuilder inModelBuilder) {
        // Converts each active unit visit at the thread facility into a SimUnit, placed in a slot
        // bin resolved from its last known position, with a value object holding the unit fields
        // used by the simulation.
        HibernateApi hibernate = HibernateApi.getInstance();
        // Load existing units based on facility
        DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit");
        dq.addDqPredicate(PredicateFactory.eq(InventoryField.UFV_FACILITY, ContextHelper.getThreadFacilityKey()));
        dq.addDqPredicate(PredicateFactory.eq(InventoryField.UFV_VISIT_STATE, UnitVisitStateEnum.ACTIVE));
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        List<UnitFacilityVisit> ufvs = hibernate.findEntitiesByDomainQuery(dq);
        for (UnitFacilityVisit ufv : ufvs) {
            Object stack = null;
            Serializable stackGkey = null;
            // Defaults used when no stack is resolved, that is for trucks with a slot and for
            // vessel positions without a bin: block A, row 1, column 1, tier 1.
            Long row = 1L;
            Long col = 1L;
            Long tier = 1L;
            StringBuilder blockName = new StringBuilder("A");
            LocPosition position = ufv.getUfvLastKnownPosition();
            AbstractBin posBin = position.getPosBin();
            if (LocTypeEnum.VESSEL.equals(position.getPosLocType())) {
                if (posBin != null) {
                    // Position bin is above stack level, so look up a stack-level bin below it
                    if (posBin.getBinLevel() < 4) {
                        DomainQuery dq2 = QueryUtils.createDomainQuery("AbstractBin").addDqPredicate(PredicateFactory.ne(BinField.ABN_GKEY,
                                posBin.getPrimaryKey())).addDqPredicate(PredicateFactory.eq(BinField.ABN_BIN_LEVEL, 4)).addDqPredicate(posBin.isAncestorBinPredicate());
                        dq2.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
                        // Takes the first active descendant at bin level 4. The query has no
                        // ordering, so which stack is chosen when there are several is not
                        // defined. With none found, the unit is skipped.
                        dq2.setMaxResults(1);
                        Serializable[] shipBins = hibernate.findPrimaryKeysByDomainQuery(dq2);
                        if (shipBins.length == 0) {
                            continue;
                        }
                        stackGkey = shipBins[0];
                    } else {
                        stackGkey = posBin.getPrimaryKey();
                    }
                    // Vessel positions are resolved to CellStack; the cast works only if the bin
                    // at that key maps to that class.
                    stack = (CellStack)hibernate.load(CellStack.class, stackGkey);
                }
            } else if (LocTypeEnum.YARD.equals(position.getPosLocType())) {
                // Yard positions are taken to sit directly in a yard stack bin.
                stack = YardStack.hydrate(posBin.getPrimaryKey());
            } else if (LocTypeEnum.TRUCK.equals(position.getPosLocType())) {
                position.getPosLocId();
                // TODO Consider Trucks
                if (position.getPosSlot() == null) {
                    // Truck positions without a slot are skipped. Those with a slot fall through
                    // to the default block A location.
                    continue;
                }
                LOGGER.debug(position);
            } else {
                // Any position type other than vessel, yard or truck is not imported.
                continue;
            }
            // With a stack, the row comes from its parent section, the column from the stack, the
            // tier from the position, and the block name from the section's parent bin.
            if (stack != null) {
                AbstractSection section = ((AbstractStack)stack).loadAndGetParentAbstractSection();
                row = section.getAsnRowIndex();
                col = ((AbstractStack)stack).getAstColIndex();
                tier = position.getPosTier();
                blockName = new StringBuilder(section.getAbnParentBin().getAbnName());
            }
            SimBin block = null;
            // Vessel units go into a bay bin named location id, block and row, registered as a bin
            // and flagged isVessel. Other units go into a block of the resolved name.
            if (LocTypeEnum.VESSEL.equals(position.getPosLocType())) {
                blockName = new StringBuilder(position.getPosLocId() + BAY_SEP + blockName + BAY_SEP + row);
                block = findOrCreateBin(inModelBuilder, blockName.toString());
                block.setAttribute("isVessel", Boolean.TRUE);
            } else {
                block = findOrCreateBlock(inModelBuilder, blockName.toString());
            }
            // The unit's slot is a child of that bay or block bin, created on first use.
            SimBin bin = findOrCreateBin(block, row.intValue(), col.intValue(), tier.intValue());
            // Create sim unit
            Unit unit = ufv.getUfvUnit();
            SimUnit simUnit = new SimUnit(unit.getUnitId());
            simUnit.setLocation(bin);

            EquipType eqEquipType = unit.getPrimaryEq().getEqEquipType();
            // Keyed by unit id, it carries the outbound carrier mode, with null when no intended
            // outbound visit is set, plus stacking factor, equipment length and height,
            // out-of-gauge flag and housekeeping scores.
            ValueObject vo = new ValueObject("UnitFacilityVisit");
            vo.setEntityPrimaryKey(unit.getUnitId());
            vo.setFieldIfNotPresentOrNull(UnitField.UFV_INTENDED_OB_CARRIER_MODE, ufv.getUfvIntendedObCv() == null ? null : ufv.getUfvIntendedObCv().getCvCarrierMode());
            vo.setFieldIfNotPresentOrNull(InventoryField.UFV_STACKING_FACTOR, ufv.getUfvStackingFactor());
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_NOMINAL_LENGTH, eqEquipType.getEqtypNominalLength());
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_EQTYPE_HEIGHT, eqEquipType.getEqtypNominalHeight());
            vo.setFieldIfNotPresentOrNull(UnitField.EQ_BASIC_LENGTH, eqEquipType.getEqtypBasicLength());
            vo.setFieldIfNotPresentOrNull(UnitField.UNIT_IS_OOG, unit.isOutOfGuage());
            vo.setFieldIfNotPresentOrNull(InventoryField.UFV_HOUSEKEEPING_CURRENT_SCORE, ufv.getUfvHousekeepingCurrentScore());
            vo.setFieldIfNotPresentOrNull(InventoryField.UFV_HOUSEKEEPING_FUTURE_SCORE, ufv.getUfvHousekeepingFutureScore());
            vo.setFieldIfNotPresentOrNull(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT, ufv.getUfvHousekeepingFutureSlot());
            simUnit.setValueObject(vo);
            inModelBuilder.addUnit(simUnit);
            hibernate.evict(ufv);
        }
    }

    /**
     * Add work instruction from existing work queue
     * @param inModelBuilder
     * @param inWqMap
     * @param inEmt
     * @param inAscBlocks
     */
    private static void addWork(AutomationModelBuilder inModelBuilder, Map<String, SimWorkQueue> inWqMap, Date inEmt, List<SimBin> inAscBlocks) {
        // Turns planned work instructions at the thread facility into SimWork, ordered by work
        // queue and then sequence. It chooses each work's destination, pairs twins, adds
        // berth-to-bay paths for vessel moves and finally re-times every crane's work.
        Set<SimPOW> powSet = new HashSet<>();
        // Round-robin counter over ASC blocks for discharges with no real destination stack. It is
        // increased before use, so the first such discharge goes to the second ASC block.
        int nextDischargeBlock = 0;
        // The previous accepted work in query order. It crosses queue boundaries and is used for
        // twin pairing and for twin discharge placement.
        SimWork previousWork = null;
        HibernateApi hibernate = HibernateApi.getInstance();
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
        dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));
        dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_FACILITY, ContextHelper.getThreadFacilityKey()));
        dq.addDqPredicate(PredicateFactory.ne(MovesField.WI_ESTIMATED_MOVE_TIME, null));
        dq.addDqOrdering(Ordering.asc(MovesField.WI_WORK_QUEUE));
        dq.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
        List<WorkInstruction> wis = hibernate.findEntitiesByDomainQuery(dq);
        for (WorkInstruction wi : wis) {
            LocPosition position = wi.getWiPosition();
            // TODO Consider Trucks
            if (wi.getWiEstimatedMoveTime() == null) {
                continue;
            }
            // Only vessel and yard positions are handled, and truck positions are skipped.
            if (!(LocTypeEnum.VESSEL.equals(position.getPosLocType()) || LocTypeEnum.YARD.equals(position.getPosLocType()))) {
                continue;
            }
            UnitFacilityVisit ufv = wi.getWiUfv();
            SimUnit simUnit = inModelBuilder.getUnit(ufv.getUfvUnit().getUnitId());
            // Instructions whose unit was not imported by addUnit are skipped.
            if (simUnit == null) {
                continue;
            }
            String wqName = wi.getWiWorkQueue().getWqName();
            SimWorkQueue simWq = inWqMap.get(wqName);
            if (simWq == null) {
                continue;
            }
            Object stack = null;
            StringBuilder blockName = new StringBuilder("");
            SimBin simBin = null;
            WiMoveKindEnum moveKind = wi.getWiMoveKind();
            if (LocTypeEnum.VESSEL.equals(position.getPosLocType())) {
                // Vessel positions need a location id for the bay bin name. A CellStack is loaded
                // only when the position has a bin.
                if (position.getPosLocId() == null) {
                    continue;
                }
                if (position.getPosBin() != null) {
                    stack = (CellStack)HibernateApi.getInstance().load(CellStack.class, position.getPosBin().getPrimaryKey());
                }
            }
            if (LocTypeEnum.YARD.equals(position.getPosLocType())) {
                // The instanceof test is false for a null bin, so yard positions are skipped
                // unless they are EQPC, fail-to-deck, or have a bin.
                if (position.isEQPC() || position.isFailToDeck() || position.getPosBin() instanceof AbstractBin) {
                    // EQPC and fail-to-deck positions have no actual stack
                    if (!(position.isEQPC() || position.isFailToDeck())) {
                        stack = YardStack.hydrate(position.getPosBin().getPrimaryKey());
                    }
                } else {
                    continue;
                }
            }

            // Discharges to EQPC or fail-to-deck get a whole ASC block, not a slot. A
            // twin-with-previous reuses the previous work's block, and any other takes the next
            // block round-robin. With no ASC blocks the location is null.
            if (WiMoveKindEnum.VeslDisch.equals(moveKind) && (position.isEQPC() || position.isFailToDeck())) {
                if (TwinWithEnum.PREV.equals(wi.getWiTwinWith())) {
                    simBin = previousWork.getLocation().getBlock();
                } else {
                    nextDischargeBlock++;
                    simBin = getDischargeBlock(inAscBlocks, nextDischargeBlock);
                }
            } else {
                Long row = 1L;
                Long col = 1L;
                Long tier = 1L;
                if (stack == null) {
                    // Without a stack the block is A and the row comes from the position slot;
                    // column and tier stay 1.
                    blockName = new StringBuilder("A");
                    row = Long.valueOf(position.getPosSlot());
                } else {
                    AbstractSection section = ((AbstractStack)stack).loadAndGetParentAbstractSection();
                    row = section.getAsnRowIndex();
                    col = ((AbstractStack)stack).getAstColIndex();
                    tier = position.getPosTier();
                    blockName = new StringBuilder(section.getAbnParentBin().getAbnName());
                }
                SimBin block = null;
                if (LocTypeEnum.VESSEL.equals(position.getPosLocType())) {
                    // Vessel bay bins use the same name as in addUnit, so work and unit locations
                    // share the bay bin when they resolve alike.
                    blockName = new StringBuilder(position.getPosLocId()).append(BAY_SEP).append(blockName).append(BAY_SEP).append(row);
                    block = findOrCreateBin(inModelBuilder, blockName.toString());
                    block.setAttribute("isVessel", Boolean.TRUE);
                } else {
                    block = findOrCreateBlock(inModelBuilder, blockName.toString());
                }
                simBin = findOrCreateBin(block, row.intValue(), col.intValue(), tier.intValue());
            }

            SimWork simWork = new SimWork(simUnit);
            simWork.setLocation(simBin);
            simWork.setMoveKind(moveKind);
            simWork.setMoveStage(wi.getWiMoveStage());
            simWork.setAttribute("workEstimatedMoveTime", wi.getWiEstimatedMoveTime());
            simWork.setQueue(simWq);

            // Copies the unit's value object into a work instruction value object keyed by the
            // work id.
            ValueObject vo = new ValueObject("WorkInstruction");
            vo.appendValueObject(simWork.getUnit().getValueObject());
            vo.setEntityPrimaryKey(simWork.getId());
            simWork.setValueObject(vo);
            // Twins are linked both ways only when the instruction says twin-with-previous and
            // canTwin agrees. The first gets TWIN_FIRST and the second TWIN_SECOND, which setEmt
            // uses to group them into one crane assignment.
            if (TwinWithEnum.PREV.equals(wi.getWiTwinWith()) && canTwin(simWork, previousWork)) {
                previousWork.setTwinCompanion(simWork);
                previousWork.setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
                simWork.setTwinCompanion(previousWork);
                simWork.setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
            }
            // Vessel-side moves get zero-distance paths both ways between the queue's berth bin
            // and the vessel bay bin. The bay is taken from the destination when that is on a
            // vessel, and otherwise from the origin.
            if (Boolean.TRUE.equals(simWork.getFromLocation().getAttribute("isVessel")) || Boolean.TRUE.equals(simWork.getLocation().getAttribute("isVessel"))) {
                SimBin berthBin = simWq.getLocation();
                SimBin block = simWork.getFromLocation().getBlock();
                if (Boolean.TRUE.equals(simWork.getLocation().getAttribute("isVessel"))) {
                    block = simWork.getLocation().getBlock();
                }
                SimBin bayBin = findOrCreateBin(inModelBuilder, block.getId());
                findOrCreatePath(inModelBuilder, berthBin, bayBin, 0L, 0L);
            }
            // Collects the POW of every queue that received work, so setEmt re-times only those
            // cranes.
            powSet.add(simWq.getPow());
            previousWork = simWork;
            hibernate.evict(wi);
        }
        // Fix consecutive time
        setEmt(powSet, inEmt);
    }

    /**
     * Two works can twin only with the same move kind attribute and the same queue location. Loads
     * also need the units to be in the same block, and discharges the same destination block.
     * Every other move kind returns false.
     */
    private static boolean canTwin(SimWork inWork1, SimWork inWork2) {
        WiMoveKindEnum moveKind = (WiMoveKindEnum)inWork1.getAttribute("workMoveKind");
        WiMoveKindEnum moveKind2 = (WiMoveKindEnum)inWork2.getAttribute("workMoveKind");
        if (!moveKind.equals(moveKind2)) {
            return false;
        }
        SimBin destination1 = inWork1.getQueue().getLocation();
        SimBin destination2 = inWork2.getQueue().getLocation();
        if (!destination1.equals(destination2)) {
            return false;
        }
        if (WiMoveKindEnum.VeslLoad.equals(moveKind) && inWork1.getUnit().getLocation().getBlock().equals(inWork2.getUnit().getLocation().getBlock())) {
            return true;
        }
        if (WiMoveKindEnum.VeslDisch.equals(moveKind) && inWork1.getLocation().getBlock().equals(inWork2.getLocation().getBlock())) {
            return true;
        }
        return false;
    }

    /**
     * Re-times each POW's crane. It clears the pending assignments, then walks the queues in the
     * POW's map order and the work in queue order. The first assignment is due one cycle after the
     * start time and each later one one cycle later; for example a 120 s cycle from 10:00:00 gives
     * 10:02:00, then 10:04:00.
     */
    private static void setEmt(Collection<SimPOW> inPows, Date inEmt) {
        for (SimPOW pow : inPows) {
            SimChe qc = pow.getCraneChe();
            if (qc == null) {
                continue;
            }
            qc.getPendingAssignments().clear();
            Long cycleTime = (Long)pow.getAttribute("powCycleRate");
            Calendar cal = Calendar.getInstance();
            cal.setTime(inEmt);
            cal.add(Calendar.SECOND, cycleTime.intValue());
            List<SimInstruction> works = new ArrayList<>();
            for (SimWorkQueue workQueue : pow.getWorkQueues().values()) {
                for (SimWork work : workQueue.getWork()) {
                    work.setAttribute("workEstimatedMoveTime", cal.getTime());
                    works.add(work);
                    // The first work of a twin pair is collected without creating an assignment.
                    // The second closes it, so both share one assignment and one time, and the
                    // clock advances only once for the pair.
                    if (work.getTwinCompanion() != null && !JobExecutionOrderEnum.TWIN_SECOND.convertTo().equals(work.getAttribute("workItvDispatchOrder"))) {
                        continue;
                    }
                    SimAssignment assignment = new SimAssignment(qc, works);
                    qc.getPendingAssignments().add(assignment);
                    cal.add(Calendar.SECOND, cycleTime.intValue());
                    works.clear();
                }
            }
        }
    }

    /**
     * Picks an ASC block round-robin. The count is brought below the list size by repeated
     * subtraction, then the block at that zero-based index is returned. For example with three
     * blocks, counts 1, 2 and 3 give the second, the third and the first. An empty list returns
     * null.
     */
    private static SimBin getDischargeBlock(List<SimBin> inAscBlocks, int inCount) {
        int i = 0;
        if (inAscBlocks.isEmpty()) {
            return null;
        }
        while (inCount >= inAscBlocks.size()) {
            inCount -= inAscBlocks.size();
        }
        for (SimBin ascBlock : inAscBlocks) {
            i++;
            if (i > inCount) {
                return ascBlock;
            }
        }
        return null;
    }

    /**
     * Looks up a block by name in the builder and creates a bare one if missing. A new block has
     * none of the range attributes set by addBlock.
     */
    private static SimBin findOrCreateBlock(AutomationModelBuilder inModelBuilder, String inBlockName) {
        SimBin block = inModelBuilder.getBlock(inBlockName);
        if (block == null) {
            block = new SimBin(inBlockName);
            inModelBuilder.addBlock(block);
        }
        return block;
    }

    /**
     * Returns the child of the block named by the joined location, creating it if absent. A new
     * child first copies all the block's attributes and then gets its own row, column and tier.
     * The copy happens only at creation, so flags set on the block later are not copied into
     * existing slots.
     */
    private static SimBin findOrCreateBin(SimBin inBlock, int inRow, int inColumn, int inTier) {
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

    /**
     * Uses the builder's bin registry, not the block registry; graph vertices, berths and vessel
     * bays are named here.
     */
    private static SimBin findOrCreateBin(AutomationModelBuilder inModelBuilder, String inBin) {
        SimBin bin = inModelBuilder.getBin(inBin);
        if (bin == null) {
            bin = new SimBin(inBin);
            inModelBuilder.addBin(bin);
        }
        return bin;
    }

    /**
     * Pools are shared by name, so AGVs and POWs naming the same pool get the same SimPool.
     */
    private static SimPool findOrCreatePool(AutomationModelBuilder inModelBuilder, String inPoolName) {
        SimPool pool = inModelBuilder.getPool(inPoolName);
        if (pool == null) {
            pool = new SimPool(inPoolName);
            inModelBuilder.addPool(pool);
        }
        return pool;
    }

    /**
     * Adds up to two directed paths. A null distance suppresses that direction, a path from a bin
     * to itself is never added, and an existing path id is never replaced, so the first distance
     * recorded wins.
     */
    private static void findOrCreatePath(AutomationModelBuilder inModelBuilder, SimBin inFromBin, SimBin inToBin, Long inFromDistance, Long inToDistance) {
        if (inFromBin.equals(inToBin)) {
            return;
        }
        // Add path from to
        if (inFromDistance != null && inModelBuilder.getPath(SimPath.buildPathId(inFromBin, inToBin)) == null) {
            SimPath simPath = new SimPath(inFromBin, inToBin, inFromDistance);
            inModelBuilder.addPath(simPath);
        }
        // Add path to from
        if (inToDistance != null && inModelBuilder.getPath(SimPath.buildPathId(inToBin, inFromBin)) == null) {
            SimPath simPath2 = new SimPath(inToBin, inFromBin, inToDistance);
            inModelBuilder.addPath(simPath2);
        }
    }

    /**
     * Registers four scheduler configurations, all enabled. Only the ASC and CARMG ones get a run
     * limit, set to 15.
     */
    private static void addConfigurations(AutomationModelBuilder inModelBuilder) {
        // TODO If config units are variable
        SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration(ASC_CONFIG);
        ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
        ascSchedulerConfiguration.setSchedulerRunLimit(15L);
        inModelBuilder.addConfiguration(ascSchedulerConfiguration);

        SimCarmgSchedulerConfiguration carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration(CARMG_CONFIG);
        carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
        carmgSchedulerConfiguration.setSchedulerRunLimit(15L);
        inModelBuilder.addConfiguration(carmgSchedulerConfiguration);

        SimAgvSchedulerConfiguration agvSchedulerConfiguration = new SimAgvSchedulerConfiguration(AGV_CONFIG);
        agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
        inModelBuilder.addConfiguration(agvSchedulerConfiguration);

        // Add UTR scheduler configuration
        SimUtrSchedulerConfiguration utrSchedulerConfiguration = new SimUtrSchedulerConfiguration(UTR_CONFIG);
        utrSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
        inModelBuilder.addConfiguration(utrSchedulerConfiguration);
    }

    private static final Logger LOGGER = Logger.getLogger(AutomationDatabaseImporter.class);

}
