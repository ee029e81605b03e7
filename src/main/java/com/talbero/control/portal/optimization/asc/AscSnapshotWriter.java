/*
 * Turns an ASC snapshot model into persisted yard blocks, equipment, units and moves so the
 * scenario can be run operationally. writeModelToDatabase drives a fixed sequence: a generic
 * fallback block, then the stowage and transfer-zone blocks with their stack status and allowed
 * move kinds, an idle AGV, the units, one crane CHE per worker, and finally every move with its
 * work instruction, move entity, work assignment and AGV transfer. Each pass leaves its results on
 * the snapshot objects as optional properties (unit yard visits, work instructions, move entities,
 * new gkeys), and later passes read them back, so the passes only work in this order. QC CHEs are
 * cached per writer in insertion order, while AGV names come from a counter shared by every writer
 * in the process.
 */
package com.talbero.control.portal.optimization.asc;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.atoms.WsWorkStateEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscBinModelCoordinateTransform;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.VesselWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscMoveTruckLocationEnum;
import com.talbero.control.portal.optimization.asc.util.HousekeepingInfo;
import com.talbero.control.portal.optimization.asc.util.StackStatusInfo;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Writes the data from an AscSnapshot into the database.  This will allow
 * the scenario to be run as an operational scenario against the production
 * code.  The caller provides the AscModel object and this class writes the data into the
 * Navis database.
 */
public class AscSnapshotWriter extends AssertionCollector {

    /**
     * The once-only write guard is stored on the model rather than on this writer, so a second
     * writer given the same model is refused as well.
     */
    public AscSnapshotWriter(IAscModel inModel) {
        _model = inModel;
    }


    /**
     * Returns the gkey of the main stowage block produced by writeStacks. A failed model assertion
     * surfaces as an IllegalStateException wrapping the collector exception, before anything is
     * written; BizViolation can come from the unit, CHE and move passes.
     */
    public Serializable writeModelToDatabase(boolean inPerformModelAssertions) throws BizViolation {


        if (inPerformModelAssertions) {
            try {
                AscSnapshotWriterModelAssertions assertions = new AscSnapshotWriterModelAssertions(_model);
                assertions.doAssert();
            } catch (AssertionCollectorException e) {
                throw new IllegalStateException("cannot write IAscModel to database, model assertions failed", e);
            }
        }

        // Make sure we don't write this to the database more than once
        if (_model.containsOptionalProperty(ALREADY_WRITTEN_PROPERTY_KEY, Boolean.class)) {
            throw new IllegalStateException("cannot write IAscModel to database more than once");
        }
        // The flag is set before any entity is written, so if a later step throws, the model still
        // counts as written and another call on it fails the guard above instead of retrying.
        _model.setOptionalProperty(ALREADY_WRITTEN_PROPERTY_KEY, Boolean.TRUE);

        //First create a block to represent any unit we place in the yard for which there
        //is no actual location provided (in pickup movetime situations, for example.)
        _genericBlock = createGenericYardLocationStackBlock();


        // Blocks are written before everything else because units, CHE zones and move entities all
        // look blocks up by name, and the gkey returned here is the block that unit allocation
        // groups are tied to.
        Serializable ascBlockGkey = writeStacks();

        //Next, create a single idle agv that will be available for all transfer moves.
        createIdleAgv();

        // writeUnits stores each unit's yard visit on the snapshot unit under
        // UNIT_YARD_VISIT_PROPERTY_KEY; road setup, work instruction creation, move entity
        // creation and twin-lift updates in the move pass all read it back from there.
        writeUnits(ascBlockGkey);

        writeChes();

        // Moves are written last since they need the units, the CHE of each assigned worker and
        // the blocks of their waypoints to exist already.
        writeMoves();

        //null the yard visit from the units to prevent
        // stale issues on another write with the same model
        for (IAscUnit unit : _model.getUnits()) {
            unit.setOptionalProperty(UNIT_YARD_VISIT_PROPERTY_KEY, null);
        }

        // Only the main stowage block's gkey is returned; gkeys of other blocks, transfer zones,
        // units and moves are left on the snapshot objects instead.
        return ascBlockGkey;
    }

    /**
     * Writes the main stowage block first, then every other non-transfer-zone block, then each
     * transfer zone, and finally per-block settings. Transfer zones come after all stowage blocks
     * because each one is anchored using the coordinate transform of the stowage block it belongs
     * to, and the settings at the end find blocks by name, so they need every block written.
     */
    public Serializable writeStacks() {

        IAscLayout layout = _model.getASCLayout();
        IAscBlock ascBlock = layout.getStowageBlock();

        LOGGER.debug("writing block and related entities to database " + ascBlock.getBlockName());

        StackBlock stackBlockEntity = writeStowageBlock(ascBlock);
        // Sections and stacks span the block's full bay and cell index range from the snapshot;
        // the main block passes true as the last argument while the other stowage blocks below
        // pass false.
        YardTestUtils.createOrUpdateSectionsAndStacks(stackBlockEntity,
                ascBlock.getFirstBayIndex(), ascBlock.getLastBayIndex(), ascBlock.getFirstCellIndex(), ascBlock.getLastCellIndex(),
                YardTestUtils.getDefaultAscSectionFieldChanges(), true);
        // Flushing after each block pushes the new block and its stacks to the database before the
        // next block or transfer zone is created from them.
        HibernateApi.getInstance().flush();
        //Find TransferZones that refer to this block and create the TransferZone objects
        List<StackBlock> mainStowageBlocks = new ArrayList<>();
        // Collects every written stowage block so that a transfer zone can later be matched to the
        // block it names.
        mainStowageBlocks.add(stackBlockEntity);

        for (IAscBlock b : layout.getBlocks()) {
            //don't create transfer zones in this block
            if (!b.isTransferZone()) {
                // The main stowage block is skipped by name because it was written above; any
                // other block sharing that name is skipped too.
                if (!b.getBlockName().equals(ascBlock.getBlockName())) {
                    // create a StackBlock for each (non ascBlock) IAscBlock
                    StackBlock otherAscBlock = writeStowageBlock(b);
                    YardTestUtils.createOrUpdateSectionsAndStacks(otherAscBlock,
                            b.getFirstBayIndex(), b.getLastBayIndex(), b.getFirstCellIndex(), b.getLastCellIndex(),
                            YardTestUtils.getDefaultAscSectionFieldChanges(), false);
                    HibernateApi.getInstance().flush();
                    mainStowageBlocks.add(otherAscBlock);
                }
            }
        }

        // now that the blocks have been created, attach the transfer zones
        for (IAscBlock b : layout.getBlocks()) {
            //only create TZ blocks here
            if (b.isTransferZone()) {
                // A transfer zone chooses its main block by name through MAIN_STOWAGE_BLOCK_NAME.
                // If the property is absent, or it names a block that was not written in the loop
                // above, the zone is attached to the snapshot's main stowage block instead.
                if (b.getOptionalProperty("MAIN_STOWAGE_BLOCK_NAME") != null) {
                    String tzStowageBlockName = (String) b.getOptionalProperty("MAIN_STOWAGE_BLOCK_NAME");
                    StackBlock tzMainBlock = null;
                    for (StackBlock mainBlock : mainStowageBlocks) {
                        if (mainBlock.getBlockName().equals(tzStowageBlockName)) {
                            tzMainBlock = mainBlock;
                            break;
                        }
                    }
                    if (tzMainBlock != null) {
                        writeTransferZone(tzMainBlock, b);
                    } else {
                        // default to the snapshot stowage block
                        writeTransferZone(stackBlockEntity, b);
                    }
                } else {
                    writeTransferZone(stackBlockEntity, b);
                }
                HibernateApi.getInstance().flush();
            }
        }

        // Propagate the stack status information from the snapshot into the yard
        writeStackStatus();

        // Write where important move kinds may originate from or go to
        writeMoveKindsAllowed();

        // write information about whether the tz block is wheeled or racked
        writeTransferZoneRackStatus();

        // The gkey of the main stowage block is the value writeModelToDatabase hands to writeUnits
        // and returns to its caller.
        return stackBlockEntity.getAbnGkey();
    }

    /**
     * Factored out of {@link #writeStacks() } so that derived classes can override it.
     * @param inStowageBlock
     */
    protected StackBlock writeStowageBlock(IAscBlock inStowageBlock) {
        // Looks up or creates the block by its snapshot name with the field changes built by
        // getDefaultAscBlockFieldChanges, which subclasses can also replace.
        FieldChanges myChanges = getDefaultAscBlockFieldChanges(inStowageBlock);
        return YardTestUtils.findOrCreateStackBlock(inStowageBlock.getBlockName(), myChanges);
    }

    /**
     * Factored out of {@link #writeStowageBlock(IAscBlock) } so that derived classes can override it.
     * @param inStowageBlock
     */
    protected FieldChanges getDefaultAscBlockFieldChanges(IAscBlock inStowageBlock) {
        // Starts from the default ASC block settings and overrides the tier range, the default row
        // and column widths, the compass direction and the extend-ascending flag.
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        Boolean extendAscending = (Boolean) _model.getOptionalProperty("STKBLK40S_EXTEND_ASCENDING");
        fieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MIN, inStowageBlock.getFirstTierIndex());
        fieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX, inStowageBlock.getLastTierIndex());
        // Default widths spread each axis length evenly: a bay axis of 12000 over 40 bays gives a
        // row width of 300, and the column width is worked out the same way from the cell axis
        // length and cell count.
        fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM, inStowageBlock.getBayAxis().getTotalLength() / inStowageBlock.getNbrBays());
        fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM, inStowageBlock.getCellAxis().getTotalLength() / inStowageBlock.getNbrCells());
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.NORTH);
        // A missing model property counts as false, so on stowage blocks the flag is always
        // written explicitly, unlike transfer zones, where it is only set when true.
        fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.valueOf(Boolean.TRUE.equals(extendAscending)));
        return fieldChanges;
    }

    /**
     * Take the stack status information in the snapshot and write it to ASC object in the yard database.
     */
    public void writeStackStatus() {
        //first, check to see if we have any comprehensive stack status information.
        Collection<StackStatusInfo> myCollection = (Collection<StackStatusInfo>)
                _model.getOptionalProperty("STACK_STATUS_COLLECTION");
        // Without a STACK_STATUS_COLLECTION property nothing is written; the method logs a warning
        // and returns.
        if (myCollection == null) {
            LOGGER.warn("stack status was not provided and will not be written to the database");
            return;
        }

        for (StackStatusInfo s : myCollection) {
            IAscBlockRange range = s.getBlockRange();
            // Each entry names its own block, so this only works once every block exists; the
            // status applies to the entry's bay and cell range within that block.
            StackBlock block = AscTestUtils.findBlockByName(range.getBlockName());
            YardTestUtils.findOrCreateStackStatusForRange(block, range.getFirstBayIndex(), range.getLastBayIndex(),
                    range.getFirstCellIndex(), range.getLastCellIndex(), s.getStackStatus());
            LOGGER.trace("writing stack status: " + s);
        }
    }

    /**
     * Move Kinds Allowed by Block is an entity we can use to specify where higher importance moves can originate and
     * go to in a block.
     */
    public void writeMoveKindsAllowed() {
        for (IAscBlock b : _model.getASCLayout().getBlocks()) {
            // Only blocks carrying a collection under MOVE_KIND_ALLOWED_COLLECTION are updated,
            // with the collection passed as an array; blocks without the property are left alone.
            if (b.containsOptionalProperty("MOVE_KIND_ALLOWED_COLLECTION", Collection.class)) {
                @SuppressWarnings("unchecked")
                Collection<WiMoveKindEnum> moveKinds =
                        (Collection<WiMoveKindEnum>) b.getOptionalProperty("MOVE_KIND_ALLOWED_COLLECTION");
                StackBlock block = AscTestUtils.findBlockByName(b.getBlockName());
                LOGGER.trace("move kinds allowed for block " + b.getBlockName() + ": " + moveKinds);
                YardTestUtils.createOrUpdateMoveKindsAllowed(block,
                        moveKinds.toArray(new WiMoveKindEnum[moveKinds.size()]));
            }
        }
    }

    /**
     * In most cases, the transfer zone is marked as "wheeled". In cases where we want the transfer points to be modeled
     * as racks, set the optional property "ARE_ALL_TP_RACKS" to Boolean.TRUE on the transfer zone IAscBlock.
     */
    public void writeTransferZoneRackStatus() {

        for (IAscBlock b : _model.getASCLayout().getBlocks()) {
            // Runs after writeTransferZone has created each zone, because the zone is found by its
            // block name; only zones whose ARE_ALL_TP_RACKS property is exactly Boolean.TRUE are
            // switched to racks.
            if (b.isTransferZone() && Boolean.TRUE.equals(b.getOptionalProperty("ARE_ALL_TP_RACKS"))) {
                LOGGER.trace("all transfer points will be racks for " + b);
                StackBlock tzBlock = AscTestUtils.findBlockByName(b.getBlockName());
                ControlTestUtils.updateTzBlockRackStatus(tzBlock, true);
            }
        }
    }


    /**
     * Writes the indicated ASC Transfer Zone into the database to the location that is nearest
     * to it's actual location.
     * @param inTransferZone is a block in the Asc Snapshot that represents a transfer zone.
     */
    protected StackBlock writeTransferZone(StackBlock inStowageBlock, IAscBlock inTransferZone) {
        //We're going to need to do some coordinate calculations in the ASC coordinate system, so
        //that we can figure out the right X,Y coordinates of the transfer zone...

        AscBinModelCoordinateTransform transform =
                AscSchedulerUtils.createCoordinateTransformForStackBlock(inStowageBlock);
        // The inverse of the stowage block's transform is used to turn the offset computed below,
        // expressed in that block's ASC frame, into the yard coordinates of the new zone's anchor.
        AffineTransformation inverse = transform.getInverse();

        //shift the anchor to the side of the stowage block the transfer zone is associated with
        TZBlockAssociationEnum tzEnum = inTransferZone.getTzAssociation();
        Coordinate tzShift = new Coordinate();

        // The offset places the zone against the chosen side: ROWLOW moves it back by the zone's
        // own bay length and COLLOW by its own cell length, while ROWHIGH and COLHIGH move it
        // forward by the length of the model's main stowage block, which may differ from the block
        // passed in. Any other association leaves the offset at zero before the half-width shifts.
        if (TZBlockAssociationEnum.ROWLOW.equals(tzEnum)) {
            tzShift.x = -inTransferZone.getBayAxis().getTotalLength();
        } else if (TZBlockAssociationEnum.ROWHIGH.equals(tzEnum)) {
            tzShift.x = _model.getASCLayout().getStowageBlock().getBayAxis().getTotalLength();
        } else if (TZBlockAssociationEnum.COLHIGH.equals(tzEnum)) {
            tzShift.y = _model.getASCLayout().getStowageBlock().getCellAxis().getTotalLength();
        } else if (TZBlockAssociationEnum.COLLOW.equals(tzEnum)) {
            tzShift.y = -inTransferZone.getCellAxis().getTotalLength();
        }

        //shift .5 of a row back to center the block on the row
        tzShift.x -= (inStowageBlock.getStkblkDefaultRowWidthCm() * .5);
        //shift .5 of a col back to center the block on the cell
        tzShift.y -= (inStowageBlock.getStkblkDefaultColWidthCm() * .5);

        // Worked example: ROWHIGH with a stowage bay axis of 6000, a row width of 300 and a column
        // width of 250 gives an ASC-frame offset of 5850 by -125, which the inverse transform then
        // maps to the yard anchor.
        Coordinate tzAnchor = new Coordinate();
        inverse.transform(tzShift, tzAnchor);

        LOGGER.debug("writing transfer zone: " + inTransferZone);

        IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");

        //Transfer zone can be racked or wheeled:  attribute represented by yard block enum.
        YardBlockTypeEnum defaultTzType = YardBlockTypeEnum.TRANSFER_ZONE_WHEELED;
        YardBlockTypeEnum optionalTzType = (YardBlockTypeEnum) inTransferZone.getOptionalProperty("TZ_TYPE");
        // TZ_TYPE overrides the wheeled default; transtainer and straddle zones get their own
        // block defaults and any other type falls back to the wheeled block defaults.
        FieldChanges fieldChanges = getTzBlockFieldChangesFor(optionalTzType == null ? defaultTzType : optionalTzType);

        Boolean extendAscending = (Boolean) _model.getOptionalProperty("STKBLK40S_EXTEND_ASCENDING");
        // Only set when the model's property is true, so a missing or false value leaves whatever
        // the zone's default field changes contain.
        if (extendAscending != null && extendAscending) {
            fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, true);
        }

        fieldChanges.setFieldChange(BinField.ABN_NAME, inTransferZone.getBlockName());
        // Zone widths come from the zone's own axes with the same length-over-count rule as
        // stowage blocks, so a zone can have cells of a different size than its main block.
        fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM, inTransferZone.getBayAxis().getTotalLength() / inTransferZone.getNbrBays());
        fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM, inTransferZone.getCellAxis().getTotalLength() / inTransferZone.getNbrCells());

        // The zone is created directly through the yard manager at the computed anchor, not
        // through find-or-create by name as the stowage blocks are.
        StackBlock tzBlock = yardManager.createStackBlock(
                AscTestUtils.getYardBinModel(),
                fieldChanges, tzAnchor.x, tzAnchor.y);
        LOGGER.debug("created stack block representing transfer zone of : " + tzBlock);

        // set zIndexes, then create sections and stacks
        tzBlock.updateZIndexMin((long) inTransferZone.getFirstTierIndex());
        // Tier bounds are applied after the block exists and before its sections and stacks are
        // built over the zone's full bay and cell range.
        tzBlock.updateZIndexMax((long) inTransferZone.getLastTierIndex());

        // Section settings distinguish only transtainer zones; straddle zones get the same wheeled
        // section settings as the default.
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock,
                inTransferZone.getFirstBayIndex(), inTransferZone.getLastBayIndex(), inTransferZone.getFirstCellIndex(), inTransferZone.getLastCellIndex(),
                getTzSectionFieldChangesFor(optionalTzType == null ? defaultTzType : optionalTzType), true);

        TZBlockAssociationEnum tzAssociation = inTransferZone.getTzAssociation();
        // The association ties the zone to the stowage block passed in, on the side given by the
        // zone's own association value.
        TransferZoneAssociation tza = YardTestUtils.findOrCreateTransferZoneAssociation(inStowageBlock, tzBlock, tzAssociation);


        LOGGER.debug("created TZA " + tza + " for the transfer zone of " + tzBlock + " & main stowage block of " + inStowageBlock);

        // Stack status is initialized over the whole zone here; writeStackStatus runs later in
        // writeStacks and can still set specific ranges inside it.
        YardTestUtils.initializeStackStatusForBlock(tzBlock);
        return tzBlock;
    }

    /**
     * Picks block-level defaults by zone type: transtainer, straddle, or wheeled for everything
     * else.
     */
    private FieldChanges getTzBlockFieldChangesFor(@NotNull YardBlockTypeEnum inYardBlockTypeEnum) {
        if (YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER.equals(inYardBlockTypeEnum)) {
            return YardTestUtils.getDefaultTranstainerTZBlockFieldChanges();
        } else if (YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(inYardBlockTypeEnum)) {
            return YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        } else {
            return YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        }
    }

    private FieldChanges getTzSectionFieldChangesFor(@NotNull YardBlockTypeEnum inYardBlockTypeEnum) {
        if (YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER.equals(inYardBlockTypeEnum)) {
            return YardTestUtils.getDefaultTranstainerTZSectionFieldChanges();
        } else {
            return YardTestUtils.getDefaultWheeledTZSectionFieldChanges();
        }
    }

    /**
     * The Asc system will occasionaly not be able to identify a yard location for a unit. For example,
     * a move-time pickup move. In these cases the unit will never actually move, but we need an entry in the
     * database that represents the yard location of the unit.   This method is used to create a new
     * stack block that can be used to represent the yard location of those types of units.
     */
    protected StackBlock createGenericYardLocationStackBlock() {
        // The generic block is a single-tier block with row and column widths of 1000, found or
        // created under the name GENB so repeated writes reuse it.
        FieldChanges blockFields = YardTestUtils.getDefaultAscBlockFieldChanges();
        blockFields.setFieldChange(BinField.ABN_Z_INDEX_MIN, 1);
        blockFields.setFieldChange(BinField.ABN_Z_INDEX_MAX, 1);
        blockFields.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM, 1000d);
        blockFields.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM, 1000d);
        StackBlock stackBlock = YardTestUtils.findOrCreateStackBlock(GENERIC_BLOCK_NAME, blockFields);

        //Create a wheeled Transfer Zone associated on the ROWLOW side
        FieldChanges tzFields = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        // The matching GENTZ zone covers one bay and four cells, uses wheeled settings, and gets
        // its stack status initialized.
        StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock(GENERIC_TZ_NAME, tzFields);
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock,
                1, 1, 1, 4, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        YardTestUtils.initializeStackStatusForBlock(tzBlock);

        // allow every move kind within this block
        List<WiMoveKindEnum> allowed = WiMoveKindEnum.getEnumList();
        // Every move kind is allowed in the generic zone, so no move kind restriction applies to
        // it.
        YardTestUtils.createOrUpdateMoveKindsAllowed(tzBlock, allowed.toArray(new WiMoveKindEnum[allowed.size()]));
        // The generic zone is attached on the ROWLOW side of GENB.
        YardTestUtils.findOrCreateTransferZoneAssociation(stackBlock, tzBlock, TZBlockAssociationEnum.ROWLOW);

        return stackBlock;
    }

    /**
     * Create unit and place it in the yard.
     *
     * @param inAscBlockGkey this gkey is used to create a dummy AllocationGroup
     */
    protected void writeUnits(Serializable inAscBlockGkey) throws BizViolation {

        //first create the units
        for (IAscUnit snapshotUnit : _model.getUnits()) {
            // Only the unit's first move decides how the unit starts out: an inbound first move,
            // or a first move carrying a truck id (a road move), changes where and in which
            // transit state the unit is created.
            IAscMove firstMove = null;
            boolean isInboundMove = false;
            boolean isRoadMove = false;
            if (!snapshotUnit.getMoves().isEmpty()) {
                firstMove = snapshotUnit.getMoves().get(0);
                if (firstMove.isInboundMove()) {
                    isInboundMove = true;
                }
                isRoadMove = isRoadMove(firstMove);
            }

            String unitID = snapshotUnit.getUnitId();

            String isoCode = (String) snapshotUnit.getOptionalProperty("ISO_CODE_PROPERTY_KEY");
            // Length defaults to the 40 basic length and only changes when an ISO code property is
            // given, to that equipment type's basic length.
            EquipBasicLengthEnum equipBasicLengthEnum = EquipBasicLengthEnum.BASIC40; //default to 40'
            //If they didn't specify an iso type, that's ok, just use
            //a 40' dry.
            EquipType equipType;

            if (isoCode != null) {
                equipType = EquipType.findEquipType(isoCode);
                // An unknown ISO code fails this assertion, and handleAssertionError rethrows it,
                // stopping the write.
                assertNotNull("cannot locate equipment type: " + isoCode, equipType);
                equipBasicLengthEnum = equipType.getEqtypBasicLength();
            } else {
                // Without an ISO code the fixed code "4210" is looked up and the length stays at
                // the default set above.
                isoCode = "4210";
                equipType = EquipType.findEquipType(isoCode);
            }
            // A unit whose last known waypoint is a vessel block is created on a vessel; every
            // other unit gets a yard slot string resolved with the unit's basic length.
            boolean isVesselMove = AscTestUtils.isVesselBlock(snapshotUnit.getLastKnownWaypoint().getNameKey());

            String originSlot = null;
            if (!isVesselMove) {
                originSlot = AscTestUtils.lookupSlotString(snapshotUnit.getLastKnownWaypoint(), equipBasicLengthEnum);

            }
            UfvTransitStateEnum transitStateEnum = UfvTransitStateEnum.S40_YARD;
            // Only inbound units arriving by road or from a vessel start in the inbound transit
            // state with no origin slot; every other unit starts in the yard state at its resolved
            // slot.
            if (isInboundMove) {
                if (isRoadMove || isVesselMove) {
                    // truck/vessel location should now be set later in the code below.
                    transitStateEnum = UfvTransitStateEnum.S20_INBOUND;
                    originSlot = null;
                }
            }


            UnitYardVisit uyv = null;
            if (isVesselMove) {
                // Vessel units all use the complex's generic vessel visit and the vessel slot from
                // their last known waypoint.
                VesselWaypoint vesselWaypoint = (VesselWaypoint) snapshotUnit.getLastKnownWaypoint();
                CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());

                uyv = ControlTestUtils.createUnitOnVessel(unitID, isoCode, vesselVisit.getCvId(), vesselWaypoint.getVesselSlot());
            } else {

                // This position both selects the branch below and, for transfer-zone slots, is
                // where the unit's facility visit is corrected to at the end.
                LocPosition newPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                        originSlot,
                        DoorDirectionEnum.ANY.getName(),
                        equipBasicLengthEnum,
                        true);

                //A unit whose position is in a transfer zone is first created at a generic position in the
                //generic block and then moved to its transfer zone position.
                if (!newPos.isTransferZone()) {
                    uyv = ControlTestUtils.createUnitInYard(unitID, isoCode, originSlot, transitStateEnum);
                } else {
                    LocPosition genericPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                            _genericBlock,
                            DoorDirectionEnum.ANY.getName(),
                            equipBasicLengthEnum,
                            1L);
                    // A transfer-zone unit is created at tier 1 of the generic block, then a yard
                    // move to its real slot is planned, given move number 0 and completed at once.
                    uyv = ControlTestUtils.createUnitInYard(unitID, isoCode, genericPos.getPosLocId(), transitStateEnum);
                    WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, originSlot);
                    wi.updateWiMoveNumber(0d);
                    wi.completeForMockTestUnit();
                    //Because we bypass the move number calculation, the UFV is left in the wrong spot, so we have to correct it
                    //again.
                    uyv.getUyvUfv().moveOrCorrectPosition(newPos, null);
                }
            }

            UnitFacilityVisit ufv = uyv.getUyvUfv();
            Unit unit = ufv.getUfvUnit();
            // Every unit gets the line operator "UNK", which is created if absent.
            LineOperator line = LineOperator.findOrCreateLineOperator(LINE_ID);
            unit.updateLineOperator(line);

            CarrierVisit truckVisit = null;
            CarrierVisit vesselVisit = null;
            // A vessel unit's inbound visit is the vessel visit; for a yard unit the inbound visit
            // is kept as the truck visit, which the road branch below uses for the truck position.
            if (isVesselMove) {
                vesselVisit = ufv.getInboundCarrierVisit();
            } else {
                truckVisit = ufv.getInboundCarrierVisit();
                vesselVisit = ufv.getUfvObCv();
            }
            //Now that we have an actual unit with a GKEY, we can
            //set up the allocation information pointing at the right place


            //Now, lookup our stack block

            AbstractBlock ascBlock = (AbstractBlock)
                    HibernateApi.getInstance().get(AbstractBlock.class, inAscBlockGkey);

            //Create an AllocationGroup that associates the unit with the
            //test stack, so that the allocation system will take it into account.
            if (ascBlock != null) {
                // The gkey from writeStacks names the main stowage block; if no block is found for
                // it, the unit gets no allocation group.
                YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv, ascBlock);
            }

            //remember the uyv so we can add work instructions to it later.
            snapshotUnit.setOptionalProperty(UNIT_YARD_VISIT_PROPERTY_KEY, uyv);

            // The primary equipment is upgraded to the resolved type; integral reefers are then
            // marked as requiring power and powered off.
            if (isoCode != null) {
                unit.getPrimaryEq().upgradeEqType(isoCode, DataSourceEnum.TESTING);
                if (equipType.isIntegralReefer()) {
                    //make sure it requires power
                    unit.updateRequiresPower(Boolean.TRUE);
                    ControlTestUtils.powerOffReefer(ufv);
                }
            }

            // Inbound units not on a vessel are fixed up after creation: road arrivals are placed
            // on their truck visit, and other inbound units move to GENB only when their last
            // known position is not already a yard position.
            if (isInboundMove && !isVesselMove) {
                if (isRoadMove) {
                    LogUtils.forceLogAtInfo(LOGGER, "Changing UFV location on unit to be on a truck [unit=" + unitID + ", truck=" + truckVisit.getCvId() + "]");
                    LocPosition location = LocPosition.createTruckPosition(truckVisit, null, null);
                    ufv.correctPosition(location, false);
                }
                else {
                    LogUtils.forceLogAtInfo(LOGGER, "Changing UFV location on unit to be in the yard [unit=" + unitID + "]");
                    if (ufv.getUfvLastKnownPosition() != null && !ufv.getUfvLastKnownPosition().isYardPosition()) {
                        LocPosition location = LocPosition.createYardPosition(ContextHelper.getThreadYard(), GENERIC_BLOCK_NAME, "", ufv.getBasicLength(), true);
                        ufv.correctPosition(location, false);
                    }
                }
            }
            HibernateApi.getInstance().flush();

            //Handle the Housekeeping information if there is any!
            if (snapshotUnit.containsOptionalProperty("HOUSEKEEPING_INFO_PROPERTY_KEY", HousekeepingInfo.class)) {
                EquipBasicLengthEnum length = ufv.getBasicLength();
                HousekeepingInfo hkInfo = (HousekeepingInfo) snapshotUnit.getOptionalProperty("HOUSEKEEPING_INFO_PROPERTY_KEY");
                String currentSlot = AscTestUtils.lookupSlotString(hkInfo.getCurrentSlot(), length);
                String futureSlot = AscTestUtils.lookupSlotString(hkInfo.getFutureSlot(), length);
                FieldChanges myChanges = new FieldChanges();
                myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_CURRENT_SCORE, Long.valueOf(hkInfo.getCurrentScore()));
                myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_CURRENT_SLOT, currentSlot);
                myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_FUTURE_SCORE, Long.valueOf(hkInfo.getFutureScore()));
                myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT, futureSlot);
                myChanges.setFieldChange(InventoryField.UFV_HOUSEKEEPING_TIME_STAMP, hkInfo.getTimeStamp());
                ufv.applyFieldChanges(myChanges);
            }

            // The new facility visit gkey is published on the snapshot unit so callers can find it
            // after writing.
            snapshotUnit.setOptionalProperty(NEW_UFV_GKEY_PROPERTY, ufv.getUfvGkey());
        }
        HibernateApi.getInstance().flush();
    }


    /**
     * Creates one ASC CHE per snapshot worker, named by the worker's name key, then adds a zone
     * for each of its ranges and sets its position, job step state, status and optional flags.
     * Ranges refer to blocks by name, so this must run after writeStacks.
     */
    public void writeChes() throws BizViolation {

        YardBinModel yardBinModel = AscTestUtils.getYardBinModel();


        for (IAscWorker w : _model.getWorkers()) {
            LOGGER.debug("creating che for worker: " + w);
            Che che = ControlTestUtils.initAscChe(w.getNameKey(), "UNASSIGNED");

            for (IAscBlockRange r : w.getRanges()) {
                LOGGER.debug("writing che range; " + r);
                String blockName = r.getBlockName();
                StackBlock myBlock = StackBlock.findStackBlock(yardBinModel, blockName);
                // Each worker range becomes a BlockRange over the named block with its bay, cell
                // and tier bounds, and a CHE zone is found or created for it.
                BlockRange blockRange = new BlockRange(
                        myBlock, r.getFirstBayIndex(), r.getLastBayIndex(), r.getFirstCellIndex(), r.getLastCellIndex(), r.getFirstTierIndex(), r.getLastTierIndex());
                ControlTestUtils.findOrCreateCheZone(che, blockRange);
                HibernateApi.getInstance().flush();
            }

            // The slot is resolved without an equipment length; the same string becomes both the
            // CHE's last position text and its last known location.
            String slotString = lookupSlotString(w.getLastKnownWaypoint());
            //Assume "single wide".
            LocPosition cheLastPosition = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(), slotString, "", EquipBasicLengthEnum.BASIC20, true);

            che.setCheLastPosition(slotString);
            che.setCheLastKnownLocPos(cheLastPosition);

            che.setCheJobStepStateEnum(w.getJobStepState());

            if(w.containsOptionalProperty("CHE_STATUS_PROPERTY_KEY", CheStatusEnum.class)){
                CheStatusEnum status = (CheStatusEnum) w.getOptionalProperty("CHE_STATUS_PROPERTY_KEY");
                che.setCheStatusEnum(status);
            }
            else {
                // Status defaults to WORKING when the property is absent or not a CheStatusEnum.
                che.setCheStatusEnum(CheStatusEnum.WORKING);
            }
            // Dispatch suspension and twin-lift capability are only set when the worker carries a
            // Boolean for them; otherwise the CHE keeps whatever initAscChe gave it.
            if(w.containsOptionalProperty("CHE_SUSPEND_AUTO_DISPATCH", Boolean.class)){
                Boolean suspendAutoDispatch = (Boolean) w.getOptionalProperty("CHE_SUSPEND_AUTO_DISPATCH");
                che.setCheSuspendAutoDispatch(suspendAutoDispatch);
            }

            if(w.containsOptionalProperty("ASC_TWIN_LIFT_CAPABLE", Boolean.class)){
                Boolean cheTwinLiftCapable = (Boolean) w.getOptionalProperty("ASC_TWIN_LIFT_CAPABLE");
                che.setCheTwinLiftCapable(cheTwinLiftCapable);
            }
            LOGGER.debug("che has been created: " + che);
        }
    }

    /**
     * Writes the moves of every unit in reverse order, then fills twin-lift fields on every model
     * move.
     */
    protected void writeMoves() throws BizViolation {

        //First, collect all the moves and reverse their order
        List<IAscMove> orderedMoves = new LinkedList<>();
        for (IAscUnit unit : _model.getUnits()) {
            orderedMoves.addAll(unit.getMoves());
        }
        // Reversing puts each unit's later moves before its earlier ones, so when
        // isWorkInstructionRequired asks whether a later move of the same unit already has a work
        // instruction, that move has been processed. Example: unit A with moves a1, a2 and unit B
        // with b1 are written as b1, a2, a1.
        Collections.reverse(orderedMoves);

        //Now, iterate over our moves.
        for (IAscMove m : orderedMoves) {
            writeSingleMove(m);
        }
        // Twin fields come only after all moves are written because they read the twin unit's
        // first move work instruction gkey, which the reversed order may write after this move.
        for (IAscMove move : _model.getMoves())
            updateTwinFieldsIfPossible(move);
    }

    /**
     * Each step reads what the previous one stored on the move, so the order of calls below
     * matters.
     */
    protected void writeSingleMove(IAscMove inMove) throws BizViolation {

        LOGGER.debug("==> writing move into database: " + inMove);

        // Road setup goes first because it stores the gate-created work instruction on the move;
        // createWorkInstructionIfRequired then skips road moves, and the move entity step sees
        // that instruction.
        if (isRoadMove(inMove)) {
            setUpRoadMove(inMove);
        }

        // Stores the new work instruction and its gkey on the move when one is created.
        createWorkInstructionIfRequired(inMove);

        // Runs after the instruction step because isMoveEntityRequired and the entity's gkey
        // fields depend on whether a work instruction was stored.
        createMoveEntityIfRequired(inMove);

        //Every move needs at least one of a work instruction or a move entity.
        assertFalse("we should have created either a move entity, or a work instruction, or both for move: " + inMove,
                inMove.getOptionalProperty(WORK_INSTRUCTION_PROPERTY_KEY) == null
                        && inMove.getOptionalProperty(MOVE_ENITTY_PROPERTY_KEY) == null);

        //If this is a special, already under way move, then we want to set the che and job state
        setupOngoingMoveIfRequired(inMove);

        //If we need to, create an agv move and move the container back out of the yard.
        setupAgvTransferIfRequired(inMove);

    }

    private void updateTwinFieldsIfPossible(IAscMove inMove) {
        LOGGER.debug("Check if twin fields can be updated");

        // Moves without a twin unit are skipped; all twin data is filled by updateAscMove.
        IAscUnit twinUnit = inMove.getTwinUnit();
        if (twinUnit == null) {
            LOGGER.debug("Twin unit not present so twin fields cannot be updated");
            return;
        }

        LOGGER.debug("Starting updation of twin fields in ascmove");

        updateAscMove(inMove);

        LOGGER.debug("Successfully updated twin fields in ascmove");

    }

    private void updateAscMove(IAscMove inMove) {
        // Needs the move entity stored by createMoveEntityIfRequired; a move without one gets no
        // twin fields even if it has a twin unit.
        AscMove moveEntity = (AscMove) inMove.getOptionalProperty(MOVE_ENITTY_PROPERTY_KEY);
        if (moveEntity == null) {
            LOGGER.debug("Asc Move not created for current move to update twin fields ");
            return;
        }

        LOGGER.debug("Updating twin fields in Asc Move");
        //setting twin unit's unit id
        IAscUnit twinUnit = inMove.getTwinUnit();
        // The twin's container id and facility visit gkey come from the twin unit itself and its
        // stored yard visit, which writeUnits saved.
        moveEntity.setAscmoveTwinLiftContainerId(twinUnit.getUnitId());

        //setting twin unit's ufv gkey
        UnitYardVisit twinUyv = (UnitYardVisit) twinUnit.getOptionalProperty(UNIT_YARD_VISIT_PROPERTY_KEY);
        UnitFacilityVisit twinUfv = twinUyv.getUyvUfv();
        moveEntity.setAscmoveTwinLiftUfvGkey(twinUfv.getUfvGkey());


        //twin unit's first move
        IAscMove twinMove = _model.findFirstMoveForUnit(inMove.getTwinUnit().getUnitId());

        //twin unit's work instruction gkey
        Long twinWiGkey = (Long) twinMove.getOptionalProperty(NEW_WORK_INSTRUCTION_GKEY_PROPERTY);
        moveEntity.setAscmoveTwinLiftWiGkey(twinWiGkey);

        //twin unit's origin and destination yard stack gkeys
        YardBinModel yardBinModel = AscTestUtils.getYardBinModel();
        IAscCoordinates startWaypoint = twinMove.getStartWaypoint().getCoordinates();
        Serializable originYardStackGkey = findYardStackGkey(startWaypoint, yardBinModel);
        moveEntity.setAscmoveTwinLiftOrigYardStackGkey((Long) originYardStackGkey);

        IAscCoordinates endWaypoint = twinMove.getEndWaypoint().getCoordinates();
        Serializable destYardStackGkey = findYardStackGkey(endWaypoint, yardBinModel);
        moveEntity.setAscmoveTwinLiftDestYardStackGkey((Long) destYardStackGkey);

        HibernateApi.getInstance().flush();

        LOGGER.debug("Updated the Asc Move to hold twin lift fields" + moveEntity);
    }

    private Serializable findYardStackGkey(IAscCoordinates inCoords, YardBinModel inYardBinModel) {
        // Resolves the block name to its gkey, then the stack at the coordinate's bay index as row
        // and cell index as column; the tier is not used.
        Long owningBlockGkey = StackBlock.findStackBlock(inYardBinModel, inCoords.getBlockName()).getAbnGkey();
        return YardStack.getStackGkeyByRowAndColumn(owningBlockGkey,
                        (long) inCoords.getBayIndex(), (long) inCoords.getCellIndex());
    }

    private void setUpRoadMove(IAscMove inMove) {
        // A road move must be inbound or outbound; anything else fails with a BizFailure naming
        // the move gkey.
        if (!inMove.isInboundMove() && !inMove.isOutboundMove()) {
            throw BizFailure.create("Truck id is not null but the move is neither inbound or outbound for move with gkey " +
                    inMove.getMoveGkey());
        }

        UnitYardVisit uyv = (UnitYardVisit) inMove.getUnit().getOptionalProperty(UNIT_YARD_VISIT_PROPERTY_KEY);
        UnitFacilityVisit ufv = uyv.getUyvUfv();

        //Find the transfer zone block name
        String tzBlockName = null;
        String tzSlotString = null;
        String mainBlockPosition = null;
        EquipBasicLengthEnum equipBasicLengthEnum = ufv.getBasicLength();
        // For inbound, the start waypoint is the transfer zone and the end waypoint the main-block
        // slot; outbound swaps them. Both slots are resolved with the unit's basic length.
        if (inMove.isInboundMove()) {
            tzBlockName = inMove.getStartWaypoint().getCoordinates().getBlockName();
            tzSlotString = AscTestUtils.lookupSlotString(inMove.getStartWaypoint(), equipBasicLengthEnum);
            mainBlockPosition = AscTestUtils.lookupSlotString(inMove.getEndWaypoint(), equipBasicLengthEnum);

        } else {
            tzBlockName = inMove.getEndWaypoint().getCoordinates().getBlockName();
            tzSlotString = AscTestUtils.lookupSlotString(inMove.getEndWaypoint(), equipBasicLengthEnum);
            mainBlockPosition = AscTestUtils.lookupSlotString(inMove.getStartWaypoint(), equipBasicLengthEnum);
        }
        String tzSlotStringModified = tzSlotString;
        // When EXCHANGE_LANE_HAS_NO_TIER is true the part after the last '.' is dropped, so
        // "X1.02.1" becomes "X1.02"; a string with no '.' or with its last '.' at index 0 or 1 is
        // kept whole. Only the callbacks get the shortened slot; the log lines show the original.
        if (Boolean.TRUE.equals(inMove.getOptionalProperty("EXCHANGE_LANE_HAS_NO_TIER"))) {
            int tzTierIndex = tzSlotString.lastIndexOf('.');
            if (tzTierIndex > 1) {
                tzSlotStringModified = tzSlotString.substring(0, tzTierIndex);
            }
        }
        CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());

        // Outbound units get the generic vessel visit as their actual inbound carrier visit before
        // the delivery is set up.
        if (inMove.isOutboundMove()) {
            ufv.updateActualIbCv(vesselVisit);
        }


        String truckId = (String) inMove.getOptionalProperty("TRUCK_ID_PROPERTY_KEY");
        Serializable uyvGkey = uyv.getUyvGkey();
        Integer positionOnTruck  = (Integer) inMove.getOptionalProperty("POSITION_ON_TRUCK_PROPERTY_KEY");

        // values captured by the persistence callbacks below
        final String tzBlockNameFinal = tzBlockName;
        // Anonymous callbacks can only capture effectively final locals, hence these copies of the
        // reassigned variables.
        final String tzSlotStringFinal = tzSlotStringModified;
        final String mainBlockPositionFinal = mainBlockPosition;

        String unitId = uyv.getUyvUfv().getUfvUnit().getUnitId();

        if (inMove.isInboundMove()) {
            LOGGER.debug("Setting up inbound road move [gkey=" + inMove.getMoveGkey() + "] with unit[" + unitId + "], tzSlot["
                    + tzSlotString + "] and mainBlockPosition[" + mainBlockPosition + "]");

            // Receival runs inside its own persistence callback with the thread's user context and
            // takes the main-block slot as well; delivery below takes only the transfer zone slot.
            PersistenceTemplate template = new PersistenceTemplate(ContextHelper.getThreadUserContext());
            template.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    ControlTestUtils.setUpRoadMoveForReceival(uyvGkey, truckId, tzBlockNameFinal, tzSlotStringFinal, mainBlockPositionFinal, positionOnTruck);
                }
            });
        } else {

            LOGGER.debug("Setting up outbound road move [gkey=" + inMove.getMoveGkey() + "] with unit[" + unitId + "], tzSlot["
                    + tzSlotString + "] and mainBlockPosition[" + mainBlockPosition + "]");

            PersistenceTemplate template = new PersistenceTemplate(ContextHelper.getThreadUserContext());
            template.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    ControlTestUtils.setUpRoadMoveForDelivery(uyvGkey, truckId, tzBlockNameFinal, tzSlotStringFinal, positionOnTruck);
                }
            });
        }

        // The unit's next work instruction, created by the receival or delivery, is taken as this
        // move's instruction; its queue is activated if needed, and the instruction and gkey are
        // stored for later steps and twin lookups.
        WorkInstruction workInstruction = uyv.getNextWorkInstruction();
        if (!workInstruction.getWiWorkQueue().getActive()) {
            workInstruction.getWiWorkQueue().setActive(Boolean.TRUE);
        }
        inMove.setOptionalProperty(WORK_INSTRUCTION_PROPERTY_KEY, workInstruction);
        inMove.setOptionalProperty(NEW_WORK_INSTRUCTION_GKEY_PROPERTY, workInstruction.getWiGkey());
    }

    /**
     * Creates an idle AGV that we can use to transfer loads during operations.
     */
    public static Che createIdleAgv() {
        // Names come from the static counter, as "XY-1", "XY-2" and so on, unique across every
        // writer in the process; AGVs made for transfers draw from the same counter.
        String agvName = "XY-" + AGV_COUNTER.incrementAndGet();
        return ControlTestUtils.initAhtChe(agvName, CheKindEnum.AGV, AGV_CHE_POOL_NAME);
    }

    /**
     * Adds an AGV instruction, work assignment and two job step projections around the move's
     * transport interchange time, so the ASC instruction has a horizontal transfer on the other
     * side.
     */
    protected void setupAgvTransferIfRequired(IAscMove inMove) throws BizViolation {
        //See if we need and agv transfer for the input move
        if (!isAgvTransferRequired(inMove)) {
            return;
        }
        //the transfer is sequenced relative to the ASC work instruction
        WorkInstruction ascWi = (WorkInstruction) inMove.getOptionalProperty(WORK_INSTRUCTION_PROPERTY_KEY);
        // The AGV instruction's move number is placed just before or after this ASC instruction,
        // so the ASC instruction must exist.
        assertNotNull("if there is a transfer required, there must be a work instruction", ascWi);

        // Each transfer gets a fresh AGV, separate from the idle one created by
        // writeModelToDatabase.
        String agvName = "XY-" + AGV_COUNTER.incrementAndGet();
        Che agv = ControlTestUtils.initAhtChe(agvName, CheKindEnum.AGV, AGV_CHE_POOL_NAME);
        assertNotNull("agv cannot be null", agv);

        // The AGV queue is tied to the default shift of the ASC point of work;
        // findOrCreateWorkQueue asserts that the queue is active.
        PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork(ASC_POW_NAME, null);
        WorkShift ws = findOrCreateDefaultWs(ASC_POW_NAME, pow);
        WorkQueue wq = findOrCreateWorkQueue(AGV_WORK_QUEUE_NAME, WqTypeEnum.YARD);
        wq.updateWqFirstRelatedShift(ws);

        // Outbound moves whose destination lies outside the block return here without any AGV
        // instruction or assignment.
        if (isMoveDestinationExternalToBlock(inMove)) {
            //The move leaves the block, so no AGV transfer is needed.
            LOGGER.debug("No AGV Transfer is required, because destination is outside the block for this outbound move [move=" + inMove + "]");
            return;
        }

        UnitYardVisit uyv = (UnitYardVisit) inMove.getUnit().getOptionalProperty(UNIT_YARD_VISIT_PROPERTY_KEY);

        assertNotNull("cannot find unit yard visit for move", uyv);

        IControlDispatcher dispatcher = (IControlDispatcher) Roastery.getBean("controlDispatcher");
        IControlManager manager = (IControlManager) Roastery.getBean("controlManager");

        //Inbound moves not coming from a vessel: the AGV carries the unit to the transfer point.
        if (inMove.isInboundMove() && !AscTestUtils.isVesselBlock(inMove.getStartWaypoint().getNameKey())) {
            // Inbound moves starting in a vessel block, and moves that are neither inbound nor
            // outbound, fall through both branches and get no AGV instruction.
            LOGGER.debug("setting up inbound agv transfer for " + inMove);
            IAscWaypoint tzWaypoint = inMove.getStartWaypoint();

            String tzSlotName = lookupSlotString(tzWaypoint);
            LocPosition agvToPosition = LocPosition.createYardPosition(uyv.getUyvYard(), tzSlotName, "",
                    uyv.getUyvUfv().getBasicLength(), true);

            // calculateNewWiMoveNumberPrev yields a number ordered before the ASC instruction;
            // zero is rejected by the assertion.
            double moveNumber = ascWi.calculateNewWiMoveNumberPrev();
            assertFalse("move number should not be zero", moveNumber == 0d);
            // The AGV instruction starts as carry underway toward the transfer zone slot given by
            // the move's start waypoint.
            WorkInstruction agvWi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.CARRY_UNDERWAY, agvToPosition, moveNumber);
            WorkAssignment agvWa = WorkAssignment.create(agv);
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            agvWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);
            agvWi.updateWiItvWorkAssignment(agvWa);
            dispatcher.updateWorkInstructionDispatchFields(agvWi, agv, agvWa.getWorkassignmentMovePurposeEnum());
            // The accepted ITV_DELIVER assignment, the dispatch fields and the "EXOR" event are
            // applied in this order so the AGV already looks dispatched to this instruction.
            manager.registerEcEvent("EXOR", ArgoUtils.timeNow(), agvWa);
            //clear the put che fields
            agvWi.updateMvhsPutCheId(null);
            agvWi.updateMvhsPutCheIndex(null);

            CheJobStepStateEnum jobStepState = CheJobStepStateEnum.TOROWTODROPCNTR;
            JobStepProjection jsp = JobStepProjection.createJobStepProjection(agvWa, jobStepState, JobExecutionOrderEnum.SINGLE);

            // Two projections bracket the interchange time T: travelling to the row from T minus 6
            // minutes (360000 ms) until T, then at the row from T to T plus 10 seconds. T is
            // non-null here because isAgvTransferRequired rejects moves without one.
            Date endTime = inMove.getTransportInterchangeTime();
            Date startTime = new Date(endTime.getTime() - (60L * 1000 * 6));

            jsp.updateEndTime(endTime);
            jsp.updateStartTime(startTime);
            LOGGER.debug("created job step projection for AGV " + jsp);

            CheJobStepStateEnum jobStepState1 = CheJobStepStateEnum.ATROWTODROPCNTR;
            JobStepProjection jsp1 = JobStepProjection.createJobStepProjection(agvWa, jobStepState1, JobExecutionOrderEnum.SINGLE);

            Date startTime1 = inMove.getTransportInterchangeTime();
            Date endTime1 = new Date(startTime1.getTime() + (long) (10000));
            jsp1.updateEndTime(endTime1);
            jsp1.updateStartTime(startTime1);
            LOGGER.debug("created job step projection for AGV " + jsp1);

            LOGGER.debug("created agv work instruction: " + agvWi.describeWi());
        } else if (inMove.isOutboundMove()) {
            // The outbound AGV takes the unit from the transfer point to GENB; its move number is
            // ordered after the ASC instruction, and it starts PLANNED with an accepted
            // ITV_RECEIVE assignment.
            LOGGER.debug("setting up outbound agv transfer for " + inMove);
            LocPosition destination = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                    GENERIC_BLOCK_NAME,
                    "", uyv.getUyvUfv().getBasicLength(), true);
            double moveNumber = ascWi.calculateNewWiMoveNumberNext();
            WorkInstruction agvWi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, destination, moveNumber);
            WorkAssignment agvWa = WorkAssignment.create(agv);
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
            agvWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
            agvWi.updateWiItvWorkAssignment(agvWa);
            dispatcher.updateWorkInstructionDispatchFields(agvWi, agv, agvWa.getWorkassignmentMovePurposeEnum());
            manager.registerEcEvent("EXOR", ArgoUtils.timeNow(), agvWa);

            CheJobStepStateEnum jobStepState = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;

            JobStepProjection jsp = JobStepProjection.createJobStepProjection(agvWa, jobStepState, JobExecutionOrderEnum.SINGLE);

            // The same 6-minute and 10-second windows around T are used, with the
            // collect-container job step states instead of the drop states.
            Date endTime = inMove.getTransportInterchangeTime();
            Date startTime = new Date(endTime.getTime() - (60L * 1000 * 6));

            jsp.updateEndTime(endTime);
            jsp.updateStartTime(startTime);

            CheJobStepStateEnum jobStepState1 = CheJobStepStateEnum.ATROWTOCOLLECTCNTR;
            JobStepProjection jsp1 = JobStepProjection.createJobStepProjection(agvWa, jobStepState1, JobExecutionOrderEnum.SINGLE);

            Date startTime1 = inMove.getTransportInterchangeTime();
            Date endTime1 = new Date(startTime1.getTime() + (long) (10000));
            jsp1.updateEndTime(endTime1);
            jsp1.updateStartTime(startTime1);

            LOGGER.debug("created agv work instruction: " + agvWi.describeWi());
        }
    }

    /**
     * It is possible to decide NOT to create a transfer move, even if the transfer type
     * is "TRANSFER" in the case of a "far ahead" horizon, in order to disable the creation
     * of an agv move.  In this case, we should assume that the yard move used to create
     * the horizontal move will suffice.
     *
     * @param inMove
     */
    protected boolean isAgvTransferRequired(IAscMove inMove) {

        // Checks run in order and the first match returns false: NO_TRANSFER type, FAR_AHEAD
        // horizon, no interchange time, then road or UTR moves. Only a move passing all four gets
        // a transfer.
        if (ControlHorizTransferTypeEnum.NO_TRANSFER.equals(inMove.getTransferType().getEnum())) {
            LOGGER.debug("No AGV Transfer is required, because the Transfer Type is NO_TRANSFER [move=" + inMove + "]");
            return false;
        }

        if (ControlAscTimeHorizonEnum.FAR_AHEAD.equals(inMove.getTimeHorizon())) {
            LOGGER.debug("No AGV Transfer is required because the move is in the FAR_AHEAD horizon [move="
                    + inMove + "]");
            return false;
        }

        if (inMove.getTransportInterchangeTime() == null) {
            LOGGER.debug("No AGV Transfer will be set up because the move does not specify a transport interchange time: " + inMove);
            return false;
        }

        //Check to see if this is a road move! If it is, then don't set up an agv transfer
        if (isRoadMove(inMove) || isUtrMove(inMove)) {
            LOGGER.debug("No AGV Transfer is required, because this is a road move or a utr move [move=" + inMove + "]");
            return false;
        }

        return true;
    }

    /**
     * For a move that is in progress, update the assigned work in the database to reflect this move.
     *
     * @param inMove
     */
    protected void setupOngoingMoveIfRequired(IAscMove inMove) {
        //First, determine if the move is "in progress"
        if (!inMove.isMoveInProgress()) {
            // Moves not in progress are left untouched; the rest need a move entity, an assigned
            // CHE, a work assignment and a work instruction.
            return;
        }

        LOGGER.debug("setting up ongoing move for " + inMove);
        // The entity and the work assignment below exist only if createMoveEntityIfRequired ran
        // and the move was assigned, since the pending assignment is created there; a missing one
        // fails an assertion.
        AscMove moveEntity = (AscMove) inMove.getOptionalProperty(MOVE_ENITTY_PROPERTY_KEY);
        assertNotNull("move in proress must have an asc move entity", moveEntity);

        //find the che of the ASC assigned to this move
        Che myChe = Che.findCheByShortName(inMove.getAssignedWorker().getNameKey(), ContextHelper.getThreadYard());
        assertNotNull("cannot locate che", myChe);

        //Find the work assignment for this move
        WorkAssignment wa = (WorkAssignment) inMove.getOptionalProperty(WORK_ASSIGNMENT_PROPERTY_KEY);
        assertNotNull("ongoing moves must have work assignment", wa);
        // The pending assignment created with the move entity becomes ACCEPTED.
        wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);

        //Find the work instruction for this move
        WorkInstruction workInstruction = null;
        // Outbound UTR moves get a new instruction to the transfer point derived from the stored
        // vessel-load instruction; if that throws BizViolation, only an error is logged and the
        // assertion below then fails on null.
        if (isUtrMove(inMove) && inMove.isOutboundMove()) {
            try {
                workInstruction = createPriorWorkInstructionForOutboundUtrMove(inMove);
            } catch (BizViolation inBizViolation) {
                LOGGER.error("Error creating new WI to the TZ for outbound UTR move");
            }
        } else {
            workInstruction = (WorkInstruction) inMove.getOptionalProperty(WORK_INSTRUCTION_PROPERTY_KEY);
        }
        assertNotNull("ongoing move must have a work instruction", workInstruction);
        workInstruction.updateWiCheWorkAssignment(wa);

        //It is definitely underway...
        workInstruction.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

        //Finally, we want to update the JobStepProjections for this unit!
        for (IAscMoveStep step : inMove.getMoveSteps()) {
            // Each snapshot step becomes a projection on the work assignment, mapped from the
            // step's operation type to a job step state by the move workflow, with the step's
            // start and end times.
            CheJobStepStateEnum jobStepStateEnum = inMove.getMoveWorkflow().getJobStepStateEnum(step.getOperationType());
            JobStepProjection.createOrUpdateJobStepProjection(wa, jobStepStateEnum, JobExecutionOrderEnum.SINGLE,
                    step.getStartTime(), step.getEndTime());
        }
    }

    /**
     * Creates the ASC move entity for the move, together with its move steps, when one is required.
     *
     * @param inMove
     */
    protected void createMoveEntityIfRequired(IAscMove inMove) {

        //First, determine if we really need to create a move, or if not..
        if (!isMoveEntityRequired(inMove)) {
            return;
        }

        YardBinModel yardBinModel = AscTestUtils.getYardBinModel();
        // The entity's block gkey is always that of the main stowage block, even when the
        // waypoints lie in other blocks.
        Long ascStackBlockGkey = StackBlock.findStackBlock(yardBinModel, _model.getASCLayout().getStowageBlock().getBlockName()).getAbnGkey();
        Yard yard = ContextHelper.getThreadYard();


        FieldChanges myChanges = new FieldChanges();
        myChanges.setFieldChange(ControlField.ASCMOVE_YARD, yard);
        myChanges.setFieldChange(ControlField.ASCMOVE_BLOCK_GKEY, ascStackBlockGkey);
        myChanges.setFieldChange(ControlField.ASCMOVE_TIME_HORIZON, inMove.getTimeHorizon());
        myChanges.setFieldChange(ControlField.ASCMOVE_TRANSFER_TYPE, inMove.getTransferType().getEnum());
        myChanges.setFieldChange(ControlField.ASCMOVE_PURPOSE, inMove.getMovePurpose());

        //one or the other, depending on if we created a work instruction or not...
        WorkInstruction workInstruction = (WorkInstruction) inMove.getOptionalProperty(WORK_INSTRUCTION_PROPERTY_KEY);
        // An entity records either the work instruction gkey or, without one, the unit's facility
        // visit gkey, never both.
        if (workInstruction != null) {
            myChanges.setFieldChange(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, workInstruction.getWiGkey());
        } else {
            UnitYardVisit uyv = (UnitYardVisit) inMove.getUnit().getOptionalProperty(UNIT_YARD_VISIT_PROPERTY_KEY);
            UnitFacilityVisit ufv = uyv.getUyvUfv();
            myChanges.setFieldChange(ControlField.ASCMOVE_UFV_GKEY, ufv.getUfvGkey());
        }

        IAscCoordinates coords = inMove.getStartWaypoint().getCoordinates();
        // Both waypoints must be fully defined; each is stored as a stack gkey found from block,
        // bay and cell, plus the tier index.
        assertTrue("start waypoint must be fully defined", coords.isFullyDefined());
        Long owningBlockGkey = StackBlock.findStackBlock(yardBinModel, coords.getBlockName()).getAbnGkey();
        Serializable yardStackGkey =
                YardStack.getStackGkeyByRowAndColumn(owningBlockGkey,
                        (long) coords.getBayIndex(), (long) coords.getCellIndex());
        myChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_YARD_STACK_GKEY, yardStackGkey);
        myChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_TIER, coords.getTierIndex());


        IAscCoordinates coords2 = inMove.getEndWaypoint().getCoordinates();
        assertTrue("end waypoint must be fully defined", coords2.isFullyDefined());
        Long owningBlockGkey2 = StackBlock.findStackBlock(yardBinModel, coords2.getBlockName()).getAbnGkey();
        Serializable yardStackGkey2 =
                YardStack.getStackGkeyByRowAndColumn(owningBlockGkey2,
                        (long) coords2.getBayIndex(), (long) coords2.getCellIndex());
        myChanges.setFieldChange(ControlField.ASCMOVE_DEST_YARD_STACK_GKEY, yardStackGkey2);
        myChanges.setFieldChange(ControlField.ASCMOVE_DEST_TIER, coords2.getTierIndex());

        AscMove moveEntity = AscTestUtils.getAscMoveManager().createMove(myChanges);

        //assigned the move to the ASC
        if (inMove.isAssigned()) {
            // Assigned moves get the crane gkey and their sequence, plus a pending work assignment
            // that setupOngoingMoveIfRequired can later accept.
            Che myChe = Che.findCheByShortName(inMove.getAssignedWorker().getNameKey(), yard);
            moveEntity.setAssignedCrane(myChe.getCheGkey(), (long) inMove.getAssignedSequence());
            createPendingWorkAssignment(myChe, inMove, moveEntity);
        }

        //next, go through the move steps and create them for this move!
        for (IAscMoveStep moveStep : inMove.getMoveSteps()) {
            // Steps are created after the entity so each step references it; the job step state
            // comes from the move workflow's mapping of the step's operation type.
            CheJobStepStateEnum jobStepStateEnum = inMove.getMoveWorkflow().getJobStepStateEnum(moveStep.getOperationType());
            FieldChanges f = new FieldChanges();
            f.setFieldChange(ControlField.ASCSTEP_MOVE, moveEntity);
            f.setFieldChange(ControlField.ASCSTEP_STATE, jobStepStateEnum);
            f.setFieldChange(ControlField.ASCSTEP_START_TIME, moveStep.getStartTime());
            f.setFieldChange(ControlField.ASCSTEP_END_TIME, moveStep.getEndTime());
            AscTestUtils.getAscMoveManager().createMoveStep(f);
        }

        moveEntity.setAscmoveStartTime(inMove.getStartTime());
        moveEntity.setAscmoveEndTime(inMove.getEndTime());

        // The transport id is copied as is and stays null for moves without one.
        moveEntity.setAscmoveTransportCheId((String) inMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY"));

        //Decide which component this move belongs to.
        moveEntity.setAscmoveComponentId(getComponentId(moveEntity, inMove));

        HibernateApi.getInstance().flush();

        // Stored on the move so ongoing-move setup and twin updates find the entity, with its gkey
        // published for callers.
        inMove.setOptionalProperty(MOVE_ENITTY_PROPERTY_KEY, moveEntity);
        inMove.setOptionalProperty(NEW_ASCMOVE_GKEY_PROPERTY, moveEntity.getAscmoveGkey());
        LOGGER.debug("created move entity: " + moveEntity);
    }

    /**
     * Gets the "component ID" for this move.  This should tell us how the move relates to the ASC, intelligently.
     *
     * @param inMoveEntity
     * @param inSnapshotMove
     */
    protected String getComponentId(AscMove inMoveEntity, IAscMove inSnapshotMove) {
        // Road moves win over UTR moves, then intra-stack moves, and everything left is treated as
        // AGV. Example: a move from block A to block B, both main stowage blocks, is a long
        // shuffle and gets AGV_MOVE_COMPONENT; an intra-stack move whose purpose is not INTRASTACK
        // gets null.
        if (isRoadMove(inSnapshotMove)) {
            return "ROAD_MOVE_COMPONENT";
        }
        if (isUtrMove(inSnapshotMove)) {
            // UTR moves get a different id when the call stack contains a "carmg" frame.
            return isCalledFromCarmgTestSuite() ? "CARMG_UTR_MOVE_COMPONENT" : "UTR_MOVE_COMPONENT_ID";
        }

        if (inSnapshotMove.isIntraStackMove() && !isLongShuffleMove(inSnapshotMove)) {
            if (inSnapshotMove.isIntraStackMove() && inSnapshotMove.getMovePurpose().equals(WaMovePurposeEnum.INTRASTACK)) {
                return "INTRASTACK_MOVE_COMPONENT_ID";
            }
            return null;
        }
        //everything else is treated as an agv move
        return "AGV_MOVE_COMPONENT";

    }

    protected boolean isCalledFromCarmgTestSuite() {
        // Frames are scanned from index 2, skipping Thread.getStackTrace and this method in the
        // usual stack layout; any frame whose text contains "carmg", ignoring case, returns true.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (int i=2; i < elements.length; i++) {
            StackTraceElement element = elements[i];
            if (StringUtils.containsIgnoreCase(element.toString(), "carmg")) {
                return true;
            }
        }
        return false;
    }

    protected void createPendingWorkAssignment(Che inChe, IAscMove inMove, AscMove inMoveEntity) {
        LOGGER.debug("create pending work assignment for " + inMove.getNameKey());
        IWorkAssignmentManager workAssignmentManager = (IWorkAssignmentManager)
                Roastery.getBean("workAssignmentManager");
        // The assignment uses the move purpose, and the move's CHE instruction type as job type;
        // its gkey goes on the entity and the object is kept on the move for ongoing-move setup.
        WorkAssignment wa = workAssignmentManager.createPendingDispatchWorkAssignment(inChe, inMove.getMovePurpose());
        wa.setWorkassignmentJobType(inMove.getCheInstructionType());
        inMoveEntity.setAscmoveWorkAssignmentGkey(wa.getWorkassignmentGkey());
        inMove.setOptionalProperty(WORK_ASSIGNMENT_PROPERTY_KEY, wa);

    }

    /**
     * If the asc context has a work instruction that is currently working on the movement indicated
     * by the move entity, then we want to create the move entity as long as there is some useful
     * data in the move.
     *
     * @param inMove
     */
    protected boolean isMoveEntityRequired(IAscMove inMove) {
        // In-progress moves and moves without a work instruction always get an entity; every later
        // check only applies to moves that already have an instruction.
        if (inMove.isMoveInProgress()) {
            LOGGER.debug("creating move entity for " + inMove.getNameKey() + " because it is a move in progress");
            return true;
        }

        //check to see if we created a work instruction for this move. If we didn't, then we kind of have to
        //create a move entity!
        WorkInstruction wi = (WorkInstruction) inMove.getOptionalProperty(WORK_INSTRUCTION_PROPERTY_KEY);
        if (wi == null) {
            LOGGER.debug("creating move entity for " + inMove.getNameKey() + " because we did not create a work instruction");
            return true;
        }

        // A move with either waypoint outside the block gets no entity, even if it has a work
        // instruction.
        if (inMove.getStartWaypoint().isExternalToBlock()) {
            LOGGER.debug("no move entity will be created for " + inMove.getNameKey() + " because start waypoint is external to block");
            return false;
        }

        if (inMove.getEndWaypoint().isExternalToBlock()) {
            LOGGER.debug("no move entity will be created for " + inMove.getNameKey() + " because end waypoint is external to block");
            return false;
        }
        // if the start and end waypoints don't exist, we simply don't know where the container is moving, and so 
        // we will not record the move entity.
        if (!inMove.getStartWaypoint().isFullyDefined() || !inMove.getEndWaypoint().isFullyDefined()) {
            LOGGER.debug("no move entity will be created for " + inMove.getNameKey() +
                    " because the start or end waypoints are not defined");
            return false;
        }

        // Road moves get an entity only when TRUCK_LOCATION_PROPERTY_KEY is EXCHANGE_LANE; a
        // missing location counts as not in the lane.
        if (isRoadMove(inMove)) {
            AscMoveTruckLocationEnum truckLocation = (AscMoveTruckLocationEnum) inMove.getOptionalProperty("TRUCK_LOCATION_PROPERTY_KEY");
            if (!AscMoveTruckLocationEnum.EXCHANGE_LANE.equals(truckLocation)) {
                LOGGER.debug("no move entity will be created for road move: " + inMove.getNameKey() +
                        " because the truck location is " + truckLocation);
                return false;
            }
        }

        // Only an explicit false opts out; null or true falls through to the default of creating
        // the entity.
        Boolean createAscMoveEntity = (Boolean) inMove.getOptionalProperty("CREATE_MOVE_ENTITY_PROPERTY_KEY");
        if (createAscMoveEntity != null) {
            if (createAscMoveEntity == false) {
                LOGGER.debug("no move entity will be created for " + inMove.getNameKey() + " because the spreadsheet says do not create");
                return false;
            }
        }

        //If there is a work instruction, and we have valid data in the move, then just go ahead and create the entity
        LOGGER.debug("creating move entity for " + inMove.getNameKey() + " because this is the default behavior");
        return true;
    }

    protected WorkInstruction createWorkInstructionforAgvMove(IAscMove inMove) throws BizViolation {
        WorkInstruction wi;
        UnitYardVisit uyv = (UnitYardVisit) inMove.getUnit().getOptionalProperty(UNIT_YARD_VISIT_PROPERTY_KEY);
        EquipBasicLengthEnum equipBasicLengthEnum = uyv.getUyvUfv().getBasicLength();

        // An outbound move leaving the block becomes a vessel load through its QC, XYQ1 by
        // default, at a slot derived from that QC's cache position; the QC's point of work is
        // handed to the AGV pool with dispatch mode A4.
        if (isMoveDestinationExternalToBlock(inMove)) {

            String qcName = findQcName(inMove, QC1_FOR_AGVS);

            Che qcChe = getQcChe(qcName);
            String vesselSlot = findVesselSlot(qcChe);
            PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
            pow.setPointofworkOwnerPool(ControlTestUtils.findOrCreateChePool(AGV_CHE_POOL_NAME));
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
            CarrierVisit carrierVisit = uyv.getUyvUfv().getUfvObCv();

            wi = ControlTestUtils.planUnitLoad(uyv, carrierVisit.getCvId(), vesselSlot, pow);
        } else if (isMoveOriginExternalToBlock(inMove)) {

            String qcName = findQcName(inMove, QC1_FOR_AGVS);

            Che qcChe = getQcChe(qcName);
            PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
            pow.setPointofworkOwnerPool(ControlTestUtils.findOrCreateChePool(AGV_CHE_POOL_NAME));
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
            EquipBasicLengthEnum basicLength = uyv.getUyvUfv().getBasicLength();
            String tzSlotString = AscTestUtils.lookupSlotString(inMove.getEndWaypoint(), basicLength);
            wi = ControlTestUtils.planUnitDsch(uyv, tzSlotString, pow);
        } else {
            // Every other move becomes a planned yard move to the end waypoint's slot on the ASC
            // queue under the default ASC shift.
            String destSlot = AscTestUtils.lookupSlotString(inMove.getEndWaypoint(), equipBasicLengthEnum);
            PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork(ASC_POW_NAME, null);
            WorkShift ws = findOrCreateDefaultWs(ASC_POW_NAME, pow);
            WorkQueue wq = findOrCreateWorkQueue(ASC_WORK_QUEUE_NAME, WqTypeEnum.YARD);
            wq.updateWqFirstRelatedShift(ws);
            wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, destSlot);
        }
        // A missing ESTIMATED_MOVE_TIME property stores null as the estimated time.
        Date estimatedMoveTime = (Date) inMove.getOptionalProperty("ESTIMATED_MOVE_TIME");
        wi.setEstimatedMoveTime(estimatedMoveTime);
        return wi;
    }

    /**
     * Finds or create a ws.  If the ws already exists, then this will ensure it has the required time
     * bounds and the WorkState.  WorkState is also a required parameter.
     */
    @NotNull
    protected WorkShift findOrCreateDefaultWs(@NotNull String inWorkShiftName, @NotNull PointOfWork inPow) {
        // Calendar.set does not clear milliseconds, so the start time keeps the current
        // millisecond value; the work state is set to ISSPECIALDEFAULT on every call, including
        // for an existing shift.
        Calendar cal = Calendar.getInstance();
        cal.set(1969, 11, 31, 0, 0, 0);
        WorkShift ws = InventoryTestUtils.findOrCreateWorkShift(inWorkShiftName, inPow, cal.getTime(), 0L);
        assertNotNull(ws);
        ws.setWorkshiftWorkStateEnum(WsWorkStateEnum.ISSPECIALDEFAULT);
        return ws;
    }

    protected WorkInstruction createPriorWorkInstructionForOutboundUtrMove(IAscMove inMove) throws BizViolation {
        // Returns null for non-UTR and inbound moves instead of throwing.
        if (!isUtrMove(inMove)) {
            LOGGER.debug("Cannot create a prior WI for a non-UTR move");
            return null;
        }
        if (!inMove.isOutboundMove()) {
            LOGGER.debug("Cannot create a prior WI for an inbound UTR move");
            return null;
        }

        WorkInstruction wiPlannedToVessel = (WorkInstruction) inMove.getOptionalProperty(WORK_INSTRUCTION_PROPERTY_KEY);
        assertNotNull(wiPlannedToVessel.getWiItvWorkAssignment());
        assertNotNull(wiPlannedToVessel.getWiItvWorkAssignment().getWorkassignmentChe());
        // The transfer point is the last known position of the CHE on the load instruction's ITV
        // assignment; the assignment, its CHE and that position must all exist.
        LocPosition tp = wiPlannedToVessel.getWiItvWorkAssignment().getWorkassignmentChe().getCheLastKnownLocPos();
        assertNotNull(tp);

        wiPlannedToVessel.calculateNewWiMoveNumberPrev();

        WorkQueue wq = wiPlannedToVessel.getWiWorkQueue();

        // The transfer plan goes on the same queue as the vessel-load instruction it precedes.
        return TransferZoneWorkInstructionProvider.createTransferPlanForWi(wiPlannedToVessel, wq, tp, true);
    }

    protected WorkInstruction createWorkInstructionForUtrMove(IAscMove inMove) throws BizViolation {
        WorkInstruction wi;
        UnitYardVisit uyv = (UnitYardVisit) inMove.getUnit().getOptionalProperty(UNIT_YARD_VISIT_PROPERTY_KEY);
        IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");

        EquipBasicLengthEnum equipBasicLengthEnum = uyv.getUyvUfv().getBasicLength();
        // The QC defaults to XYQ2; its point of work is looked up by the QC's short name in the
        // thread yard.
        String qcName = findQcName(inMove, QC2_FOR_UTRS);
        Che qcChe = getQcChe(qcName);
        String vesselSlot = findVesselSlot(qcChe);

        PointOfWork pow = PointOfWork.findPointOfWorkByName(qcChe.getCheShortName(), ContextHelper.getThreadYard().getYrdGkey());
        // Outbound UTR moves become a vessel load at the QC-derived slot, with an aft-facing
        // vessel position and a queue created for the unit's outbound visit.
        if (inMove.isOutboundMove()) {
            CarrierVisit carrierVisit = uyv.getUyvUfv().getUfvObCv();
            LocPosition vesselPosition = LocPosition.createVesselPosition(carrierVisit, vesselSlot, DoorDirectionEnum.AFT.getKey(), true);
            WorkQueue ascWorkQueue = ControlTestUtils.createWorkQueueForVesselVisit(carrierVisit, vesselPosition, pow, false, 2500L, true);
            wi = ControlTestUtils.planUnitLoad(uyv, carrierVisit.getCvId(), vesselSlot, pow, ascWorkQueue, false, DoorDirectionEnum.AFT);
        } else {
            // Inbound and other UTR moves become a yard move to the end waypoint's slot on the ASC
            // queue.
            String destSlot = AscTestUtils.lookupSlotString(inMove.getEndWaypoint(), equipBasicLengthEnum);
            wi = ControlTestUtils.planUnitYardMove(uyv, destSlot, ASC_WORK_QUEUE_NAME);
        }
        Date estimatedMoveTime = (Date) inMove.getOptionalProperty("ESTIMATED_MOVE_TIME");
        wi.setEstimatedMoveTime(estimatedMoveTime);

        AscMoveTruckLocationEnum transportLocation = (AscMoveTruckLocationEnum) inMove.getOptionalProperty("TRANSPORT_LOCATION_PROPERTY_KEY");
        String transportId = (String) inMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");
        String chsNbr = (String) inMove.getOptionalProperty("TRANSPORT_CHASSIS_PROPERTY_KEY");
        // Position on transport defaults to 0, which later means no specific position on the
        // chassis.
        int posOnChassis = 0;
        if(inMove.containsOptionalProperty("POSITION_ON_TRANSPORT_PROPERTY_KEY", Integer.class )) {
            posOnChassis = (int) inMove.getOptionalProperty("POSITION_ON_TRANSPORT_PROPERTY_KEY");
        }

        UnitFacilityVisit chsUfv = null;
        // A named chassis gets a yard facility visit, the "UNK" line operator and the slot label
        // "1,2,3,4,5" on its equipment type.
        if (chsNbr != null) {
            chsUfv = createChassisUfvInYard(chsNbr);
            Unit chsUnit = chsUfv.getUfvUnit();
            LineOperator line = LineOperator.findOrCreateLineOperator(LINE_ID);
            chsUnit.updateLineOperator(line);
            EquipType chsEqType = chsUnit.getPrimaryEq().getEqEquipType();
            chsEqType.updateChsSlotLabel("1,2,3,4,5");
        }

        //flags for decoupled utr operations
        boolean isTruckInTp = Boolean.TRUE.equals(inMove.getOptionalProperty("IS_TRUCK_IN_TRANSFER_POINT"));
        boolean isDecoupledOperations = Boolean.TRUE.equals(inMove.getOptionalProperty("IS_DECOUPLED_OPERATIONS"));
        // The decoupled-operations parameter is written for every UTR move, so the value from the
        // last UTR move written is the one left in place.
        ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(isDecoupledOperations);

        Che utrChe = null;
        WorkAssignment utrWa = null;
        // With a transport id the UTR CHE is found or created in the UTR pool, which also becomes
        // the owner pool of the QC point of work; its active assignment is reused or a new UNKNOWN
        // one created, and the instruction is marked for ITV dispatch.
        if (transportId != null) {

            ChePool chePool = ControlTestUtils.findOrCreateChePool(UTR_CHE_POOL);
            pow.updatePointofworkOwnerPool(chePool);
            utrChe = ControlTestUtils.findOrCreateChe(transportId, CheKindEnum.ITV, chePool, null);
            utrChe.setCheStatusEnum(CheStatusEnum.WORKING);
            IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
            utrWa = finder.findActiveWorkAssignmentForChe(utrChe, WaMovePurposeEnum.UNKNOWN);
            if (utrWa == null) {
                utrWa = WorkAssignment.create(utrChe);
                utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
                utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
            }
            wi.updateWiItvWorkAssignment(utrWa);
            wi.updateWiEcStateItvDispatch(Boolean.TRUE);
        }

        // With a transport location, inbound instructions become carry underway and record the UTR
        // as a carry-only history CHE; any transport id becomes the fetch CHE id.
        if(transportLocation != null){
            if(inMove.isInboundMove()){
                wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
                if (utrChe != null) {
                    controlManager.updateHistoryChesForCarryOnly(wi, utrChe);
                }
            }
            if(transportId != null){
                wi.updateMvhsFetchCheId(transportId);
            }
            if(inMove.isOutboundMove()){
                // In decoupled operations an outbound UTR with a chassis gets that specific
                // trailer and the instruction the assigned chassis id; in coupled operations the
                // UTR is only marked as having a trailer.
                if (isDecoupledOperations == true) {
                    if (chsNbr != null ) {
                        utrChe.setHasTrailer((long) HasTrailer.HAS_SPECIFIC_TRAILER.toSerialValue());
                        utrChe.setCheAttachedChassisId(chsNbr);
                        wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, chsNbr);
                    }
                } else {
                    utrChe.setHasTrailer((long) HasTrailer.HAS_A_TRAILER.toSerialValue());
                }
            } else if (inMove.isInboundMove()) {
                // Inbound decoupled units are married to the chassis, at the given position when
                // posOnChassis is above 0.
                if (isDecoupledOperations == true) {
                    if(posOnChassis > 0){
                        ControlUtils.equipmentMarryRequest(uyv.getPrimaryKey(), chsUfv.getUyvForYard(ContextHelper.getThreadYard()).getUyvGkey(), posOnChassis);
                    } else {
                        ControlUtils.equipmentMarryRequest(uyv.getPrimaryKey(), chsUfv.getUyvForYard(ContextHelper.getThreadYard()).getUyvGkey());
                    }
                }
            }

            // The transfer slot is whichever waypoint is not a vessel block: outbound uses the
            // start if the end is a vessel block, else the end; inbound uses the end if the start
            // is a vessel block, else the start.
            if (AscMoveTruckLocationEnum.EXCHANGE_LANE.equals(transportLocation)) {

                EquipBasicLengthEnum basicLength = wi.getWiUyv().getUyvUfv().getBasicLength();
                String tzSlotString = null;
                if (inMove.isOutboundMove()) {
                    if (AscTestUtils.isVesselBlock(inMove.getEndWaypoint().getNameKey())) {
                        tzSlotString = AscTestUtils.lookupSlotString(inMove.getStartWaypoint(), basicLength);
                    } else {
                        tzSlotString = AscTestUtils.lookupSlotString(inMove.getEndWaypoint(), basicLength);
                    }
                } else {
                    if (AscTestUtils.isVesselBlock(inMove.getStartWaypoint().getNameKey())) {
                        tzSlotString = AscTestUtils.lookupSlotString(inMove.getEndWaypoint(), basicLength);
                    } else {
                        tzSlotString = AscTestUtils.lookupSlotString(inMove.getStartWaypoint(), basicLength);
                    }
                }
                LocPosition tpLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzSlotString, "", basicLength, true);
                LocPosition tzLocPosition = null;
                // When the slot resolves to a bin at level 4, its level 2 ancestor's name gives a
                // block-level position; otherwise tzLocPosition stays null.
                if (tpLocPosition.getPosBin() != null && tpLocPosition.getPosBin().getBinLevel() == 4L) {
                    AbstractBin blockBin = tpLocPosition.getPosBin().findAncestorBinAtLevel(2L);
                    String blockName = blockBin.getAbnName();
                    tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blockName, "", basicLength, true);
                }

                // Outbound: the chassis is placed at the transfer point, and the UTR arrives at
                // that point or, if IS_TRUCK_IN_TRANSFER_POINT is not true and a block position
                // exists, at the zone.
                if (inMove.isOutboundMove()) {
                    //for outbound, the chassis is placed at the transfer point
                    if (chsUfv != null) {
                        chsUfv.correctPosition(tpLocPosition, false);
                    }
                    if(isTruckInTp) {
                        AscTestUtils.arriveUtrAtTpForOutboundMove(utrChe, tpLocPosition, wi.getWiItvWorkAssignment());
                    } else {
                        if(tzLocPosition != null) {
                            AscTestUtils.arriveUtrAtTzForOutboundMove(utrChe, tzLocPosition, wi.getWiItvWorkAssignment());
                        }
                    }
                } else {
                    // Inbound: a UTR at the transfer point arrives there, with the carriage slot
                    // set when a position is given; otherwise it is placed at the zone heading to
                    // drop, with its transition time set to now.
                    if(isTruckInTp) {
                        if(posOnChassis > 0) {
                            tpLocPosition.updatePosSlotOnCarriage(String.valueOf(posOnChassis));
                        }
                        AscTestUtils.arriveUtrAtTpForInboundMove(utrChe, tpLocPosition, wi, isDecoupledOperations);
                    } else {
                        utrChe.setCheLastKnownLocPos(tzLocPosition); //as chassis/utr are placed at tz itself
                        utrChe.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
                        utrChe.setCheLastJobstepTransition(new Date());
                    }
                }

                // In decoupled operations the UTR is made idle, and the instruction becomes carry
                // complete at the transfer point, or carry underway for inbound moves away from
                // it.
                if (isDecoupledOperations == true) {
                    if (utrChe != null) {
                        utrChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                    }
                    if (isTruckInTp) {
                        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
                    } else if (inMove.isInboundMove()) {
                        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
                    }
                }
            } else if (AscMoveTruckLocationEnum.YARD.equals(transportLocation)) {
                // A YARD location records the carry CHE and sets put and dispatch times to now;
                // coupled operations also set the UTR's job step and the instruction stage by
                // direction.
                if(transportId != null){
                    wi.updateMvhsCarryCheId(transportId);
                }
                wi.updateMvhsTimePut(new Date());
                wi.updateMvhsTimeCarryCheDispatch(new Date());

                if (isDecoupledOperations != true) {
                    if (utrChe != null) {
                        CheJobStepStateEnum jobStepState = null;
                        if (inMove.isInboundMove()) {
                            jobStepState = CheJobStepStateEnum.TOROWTODROPCNTR;
                        } else {
                            jobStepState = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
                        }
                        utrChe.setCheJobStepStateEnum(jobStepState);
                    }
                    if (inMove.isInboundMove()) {
                        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
                    } else {
                        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
                    }
                }
            }
        } else {
            // Without a transport location only the carry CHE and the two times are set, directly
            // on the move history.
            if(transportId != null){
                wi.updateMvhsCarryCheId(transportId);
            }
            wi.getWiMoveHistory().setMvhsTimePut(new Date());
            wi.getWiMoveHistory().setMvhsTimeCarryCheDispatch(new Date());
        }
        return wi;
    }

    /**
     * Creates the work instruction for the move if one is required.
     *
     * @param inMove
     * @throws com.talbero.framework.util.BizViolation
     */
    protected void createWorkInstructionIfRequired(IAscMove inMove) throws BizViolation {
        // Every move that passes isWorkInstructionRequired and is not a road move gets an
        // instruction, which is stored on the move with its gkey.
        if (!isWorkInstructionRequired(inMove)) {
            return;
        }
        if (isRoadMove(inMove)) {
            //road move work instructions come from the gate transaction
            return;
        }

        LOGGER.debug("creating work instruction for: " + inMove);

        WorkInstruction wi;
        // UTR moves are those carrying a transport id or chassis; all others use the AGV flavour.
        if (isUtrMove(inMove)) {
            wi = createWorkInstructionForUtrMove(inMove);
        } else {
            wi = createWorkInstructionforAgvMove(inMove);
        }

        // Setting work queue for Work Intstruction if specified in input from move entry sheet
        // Only set work queue info if specified as some horizontal moves are not mapped to a QC
        if (wi != null) {
            // WORK_QUEUE_NAME overrides the queue, and WORK_QUEUE_TYPE chooses its type, YARD by
            // default; the override queue must be active, as findOrCreateWorkQueue asserts.
            String workQueueName = (String) inMove.getOptionalProperty("WORK_QUEUE_NAME");
            String workQueueType = (String) inMove.getOptionalProperty("WORK_QUEUE_TYPE");
            if (workQueueName != null) {
                WqTypeEnum wqTypeEnum = getWorkQueueType(workQueueType);
                WorkQueue wq = findOrCreateWorkQueue(workQueueName, wqTypeEnum);

                if (wq != null) {
                    wi.updateWiWorkQueue(wq);
                    wi.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());

                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("WorkInstruction [ " + wi.toString() + " ] attached to work queue [ " + wq + " ]");
                    }
                }
            }
        }

        HibernateApi.getInstance().flush();

        inMove.setOptionalProperty(WORK_INSTRUCTION_PROPERTY_KEY, wi);
        inMove.setOptionalProperty(NEW_WORK_INSTRUCTION_GKEY_PROPERTY, wi.getWiGkey());

        LOGGER.debug("created work instruction for asc move: " + wi.describeWi());
    }

    private WqTypeEnum getWorkQueueType(String inWorkQueueType) {
        // Only the exact DISCH, LOAD or PROJECTION keys match; null or any other string gives
        // YARD.
        if (inWorkQueueType != null) {
            if (WqTypeEnum.DISCH.getKey().equals(inWorkQueueType)) {
                return WqTypeEnum.DISCH;
            } else if (WqTypeEnum.LOAD.getKey().equals(inWorkQueueType)) {
                return WqTypeEnum.LOAD;
            } else if (WqTypeEnum.PROJECTION.getKey().equals(inWorkQueueType)) {
                return WqTypeEnum.PROJECTION;
            }
        }
        return WqTypeEnum.YARD;
    }

    private UnitFacilityVisit createChassisUfvInYard(String inChsNbr) throws BizViolation {

        // The "CH40" type is found or created and reset on every call to the chassis class,
        // fitting both basic lengths, with the 40 basic length.
        String chsEqTypeId = "CH40";
        EquipType chsEqType = EquipType.findOrCreateEquipType(chsEqTypeId);
        chsEqType.setFieldValue(ArgoRefField.EQTYP_CLASS, EquipClassEnum.CHASSIS);
        chsEqType.setFieldValue(ArgoRefField.EQTYP_FITS20, true);
        chsEqType.setFieldValue(ArgoRefField.EQTYP_FITS40, true);
        chsEqType.setFieldValue(ArgoRefField.EQTYP_BASIC_LENGTH, EquipBasicLengthEnum.BASIC40);

        Chassis chs = Chassis.findOrCreateChassis(inChsNbr, chsEqTypeId, DataSourceEnum.TESTING);

        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        Unit chsUnit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), chs);

        UnitFacilityVisit ufv = null;

        // An active unit for the chassis is reused through its active facility visit; otherwise a
        // new yard-born unit is created in the thread facility.
        if (chsUnit == null) {
            UnitManager um = (UnitManager) Roastery.getBean("unitManager");
            ufv = um.createYardBornUnit(ContextHelper.getThreadFacility(), chs, null, null);
        } else {
            ufv = chsUnit.getUnitActiveUfvNowActive();
        }

        return ufv;

    }

    /**
     * set up work instructions and work assignments for various
     * parties involved in the move, ie. road workers or ongoing moves.
     *
     * @param inMove
     */
    protected boolean isWorkInstructionRequired(IAscMove inMove) {

        // Rules are checked in order and the first match decides: road moves never get one here,
        // then in-progress, inbound or outbound moves, later instructions, rehandles above,
        // INTRASTACK purpose, and the explicit property.
        if (isRoadMove(inMove)) {
            LOGGER.debug("Road move work instruction will be created as part of the gate transaction");
            return false;
        }
        if (inMove.isMoveInProgress()) {
            LOGGER.debug("creating work instruction for move " + inMove.getNameKey() + " because it is an ongoing move");
            return true;
        }

        if (inMove.isInboundMove() || inMove.isOutboundMove()) {
            LOGGER.debug("creating work instruction for move " + inMove.getNameKey() + " because it requires a transfer");
            return true;
        }

        // Depends on the reversed order in writeMoves: this unit's later moves are already
        // processed, so once one of them has an instruction, every earlier non-road move of the
        // unit gets one too.
        for (IAscMove m : findMovesAfterThisMove(inMove)) {
            if (m.containsOptionalProperty(WORK_INSTRUCTION_PROPERTY_KEY, WorkInstruction.class)) {
                LOGGER.debug("creating work instruction for move " + inMove.getNameKey() +
                        " because a move that comes after this move has a work instruction");
                return true;
            }
        }

        //We look to see if there is a rehandle above this move.
        if (!WaMovePurposeEnum.REHANDLE.equals(inMove.getMovePurpose())) {
            for (IAscMove m : findMovesAboveThisMove(inMove)) {
                if (WaMovePurposeEnum.REHANDLE.equals(m.getMovePurpose())) {
                    LOGGER.debug("creating work instruction for move " + inMove.getNameKey() +
                            " because there is a rehandle above it");
                    return true;
                }
            }
        }
        if (WaMovePurposeEnum.INTRASTACK.equals(inMove.getMovePurpose())) {
            LOGGER.debug("creating work instruction for move because move purpose is INTRASTACK");
            return true;
        }

        // Only a Boolean.TRUE value forces an instruction; a missing or false property falls
        // through to the default of none.
        Boolean shouldWriteWorkInstruction = (Boolean) inMove.getOptionalProperty("CREATE_WORK_INSTRUCTION_PROPERTY_KEY");
        if (Boolean.TRUE.equals(shouldWriteWorkInstruction)) {
            LOGGER.debug("creating work instruction for move " + inMove.getNameKey() + " because the spreadsheet said to");
            return true;
        }

        LOGGER.debug("we will not create a work instruction for move " + inMove.getNameKey() + " because this is the default behavior");
        return false;
    }

    private List<IAscMove> findMovesAfterThisMove(IAscMove inMove) {
        IAscUnit myUnit = inMove.getUnit();
        List<IAscMove> allMoves = myUnit.getMoves();

        // Returns a view of the unit's move list after this move, which is empty when it is the
        // unit's last move.
        int index = allMoves.indexOf(inMove);
        return allMoves.subList(index + 1, allMoves.size());
    }

    private List<IAscMove> findMovesAboveThisMove(IAscMove inMove) {
        List<IAscMove> movesAbove = new LinkedList<>();

        IAscWaypoint w = inMove.getStartWaypoint();
        // Scans every model move, not only this unit's, comparing start waypoints.
        for (IAscMove move : _model.getMoves()) {
            if (move.getStartWaypoint().isStackedAbove(w)) {
                movesAbove.add(move);
            }
        }
        return movesAbove;
    }

    private IAscMove findNextMove(IAscMove inMove) {
        List<IAscMove> moves = findMovesAfterThisMove(inMove);
        return moves.isEmpty() ? null : moves.get(0);
    }


    protected String lookupSlotString(IAscWaypoint inWaypoint) {
        // Resolves the waypoint's slot without an equipment length, as used for CHE positions and
        // AGV transfer targets.
        return AscTestUtils.lookupSlotString(inWaypoint, null);
    }

    @Override
    protected void handleAssertionError(AssertionError inError) {

        // The superclass handles the error first, then it is rethrown, so a failed check stops the
        // current write instead of continuing.
        super.handleAssertionError(inError);
        //a failed assertion is rethrown
        throw inError;
    }

    /**
     * ASC queue and point of work names are public so other code can find what this writer
     * creates; the AGV queue, AGV pool and UTR pool names follow.
     */
    public static final String ASC_WORK_QUEUE_NAME = "XYASC";
    private static final String AGV_WORK_QUEUE_NAME = "XYAGV";
    public static final String ASC_POW_NAME = "ASC";
    public static final String AGV_CHE_POOL_NAME = "XYAGVPOOL";
    private static final String AGV_PREFIX = "XY";
    private static final String UTR_CHE_POOL = "XYUTRPOOL";

    protected static final String VV_ID = "XYVESS";
    protected static final String LINE_ID = "UNK";

    /**
     * Names of the generic block and its zone, used for units without a real location and as the
     * outbound AGV destination.
     */
    protected static final String GENERIC_BLOCK_NAME = "GENB";
    protected static final String GENERIC_TZ_NAME = "GENTZ";

    /**
     * Default QC names when a move has no QC_NAME: XYQ1 for AGV moves and XYQ2 for UTR moves.
     */
    private static final String QC1_FOR_AGVS = "XYQ1";
    private static final String QC2_FOR_UTRS = "XYQ2";

    public static final String QC_TZ_LOC_SLOT = "XYQCTP";

    /**
     * Keys under which the passes stash entities on snapshot units and moves; the public NEW_*
     * keys hold gkeys that callers can read after writing.
     */
    private static final String WORK_INSTRUCTION_PROPERTY_KEY = "WORK_INSTRUCTION_PROPERTY_KEY";
    private static final String MOVE_ENITTY_PROPERTY_KEY = "MOVE_ENITTY_PROPERTY_KEY";
    private static final String WORK_ASSIGNMENT_PROPERTY_KEY = "WORK_ASSIGNMENT_PROPERTY_KEY";
    private static final String ALREADY_WRITTEN_PROPERTY_KEY = "ALREADY_WRITTEN_PROPERTY_KEY";
    public static final String NEW_ASCMOVE_GKEY_PROPERTY = "NEW_ASCMOVE_GKEY_PROPERTY";

    public static final String NEW_WORK_INSTRUCTION_GKEY_PROPERTY = "NEW_WORK_INSTRUCTION_GKEY_PROPERTY";
    public static final String NEW_UFV_GKEY_PROPERTY = "NEW_UFV_GKEY_PROPERTY";
    private static final String UNIT_YARD_VISIT_PROPERTY_KEY = "UNIT_YARD_VISIT_PROPERTY_KEY";



    private static final Logger LOGGER = Logger.getLogger(AscSnapshotWriter.class);

    /**
     * Shared by all writers, so AGV names keep counting across writers in the same process.
     */
    private static final AtomicInteger AGV_COUNTER = new AtomicInteger();

    private final IAscModel _model;
    /**
     * Set at the start of writeModelToDatabase and read by writeUnits when placing transfer-zone
     * units.
     */
    private StackBlock _genericBlock;

    /**
     * Insertion order matters: findVesselSlot derives a bay from a QC's position in this map.
     */
    private final Map<String, Che> _qcChes = new LinkedHashMap<>();

    private Che getQcChe(String inName) {
        Che che = _qcChes.get(inName);
        if (che == null) {
            // A QC is initialized once per writer with its name plus "TP" as transfer slot, for
            // example "XYQ1TP", then cached.
            String slot = inName + "TP";
            che = ControlTestUtils.initQcChe(inName, slot);
            assertNotNull("The test QC wasn't initialized [qc name=" + inName + ", tz slot=" + slot + "]", che);
            _qcChes.put(inName, che);
        }
        return che;
    }

    private String findQcName(IAscMove inMove, String inDefaultName) {
        String name = (String) inMove.getOptionalProperty("QC_NAME");
        // A null or empty QC_NAME falls back to the given default.
        return name == null || name.isEmpty() ? inDefaultName : name;
    }

    private String findVesselSlot(Che inQcChe) {
        // Bay is five times the QC's cache position plus one, padded to two digits, then "0122" is
        // appended: the first cached QC gives "010122", the second "060122", the third "110122".
        int bayIndex = Iterables.indexOf(_qcChes.values(), Predicates.equalTo(inQcChe)) * 5 + 1;
        String bayString = StringUtils.leftPad(Integer.toString(bayIndex), 2, '0');
        return bayString + "0122";
    }

    private WorkQueue findOrCreateWorkQueue(@NotNull String inWorkQueueName, @NotNull WqTypeEnum inWqType) {

        WorkQueue workQueue = InventoryTestUtils.findOrCreateWorkQueue(inWorkQueueName, inWqType);
        Boolean isActive = workQueue.getActive();
        // A null active flag counts as inactive, so the assertion fails for queues that never had
        // the flag set.
        if (isActive == null) {
            isActive = Boolean.FALSE;
        }
        assertTrue("The WQ just found or created must be active [wq name=" + inWorkQueueName + "]", isActive);
        return workQueue;
    }

    private boolean isRoadMove(IAscMove inMove) {
        // A move counts as a road move when it carries a String truck id.
        return inMove.containsOptionalProperty("TRUCK_ID_PROPERTY_KEY", String.class);
    }

    private boolean isUtrMove(IAscMove inMove) {
        // A move counts as a UTR move when it carries a String transport id or a String transport
        // chassis.
        return inMove.containsOptionalProperty("TRANSPORT_ID_PROPERTY_KEY", String.class)
                || inMove.containsOptionalProperty("TRANSPORT_CHASSIS_PROPERTY_KEY", String.class);
    }

    private boolean isMoveDestinationExternalToBlock(IAscMove inMove) {
        // For long shuffles direction comes from the move's block; otherwise only an outbound move
        // with an external end waypoint leaves the block.
        if (isLongShuffleMove(inMove)) {
            return isOutboundLongShuffleMove(inMove);
        }
        return inMove.isOutboundMove() && inMove.getEndWaypoint().isExternalToBlock();
    }

    private boolean isMoveOriginExternalToBlock(IAscMove inMove) {
        if (isLongShuffleMove(inMove)) {
            return isInboundLongShuffleMove(inMove);
        }
        return inMove.isInboundMove() && inMove.getStartWaypoint().isExternalToBlock();
    }

    private boolean isLongShuffleMove(IAscMove inMove) {
        // A long shuffle has both waypoints in main stowage blocks whose names differ.
        return inMove.getStartWaypoint().isInMainStowageBlock() &&
                inMove.getEndWaypoint().isInMainStowageBlock() &&
                !inMove.getStartWaypoint().getCoordinates().getBlockName().equals(inMove.getEndWaypoint().getCoordinates().getBlockName());
    }

    private boolean isOutboundLongShuffleMove(IAscMove inMove) {
        return inMove.getBlockGkey().equals(inMove.getStartWaypoint().getCoordinates().getBlockName());
    }

    private boolean isInboundLongShuffleMove(IAscMove inMove) {
        return inMove.getBlockGkey().equals(inMove.getEndWaypoint().getCoordinates().getBlockName());
    }
}
