/*
 * Supplies field values, as a ValueSource, from up to five held entities: a CHE, a work
 * instruction, a drive instruction, a work assignment and an ASC move. Each constructor fills one
 * combination and leaves the rest null. getFieldValue first answers the two block type fields it
 * computes itself. It routes any other field by its left-most metafield node to the first held
 * entity whose dictionary entry lists it, checking work instruction, CHE, work assignment, ASC
 * move and drive instruction in that order. getPredicateFields lists the fields this source is
 * meant to supply.
 */
package com.talbero.control.business.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.metafield.providers.IMetafieldDictionaryScopedProvider;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.metafields.entity.EntityIdFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JobStepPredicateValueSource implements ValueSource {

    /**
     * Every constructor sets this field. Any of the other four fields that a constructor does not
     * take stays null, and getFieldValue relies on that null to skip the entity.
     */
    private Che _che;
    private DriveInstruction _driveInstruction;
    private WorkInstruction _workInstruction;
    private WorkAssignment  _workAssignment;
    private AscMove         _ascMove;


    /**
     * In the work instruction form, the drive instruction and ASC move stay null, so fields of
     * those entities resolve to null.
     */
    public JobStepPredicateValueSource(Che inChe, WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) {
        _che = inChe;
        _workInstruction = inWorkInstruction;
        _workAssignment = inWorkAssignment;
    }

    public JobStepPredicateValueSource(Che inChe, DriveInstruction inDriveInstruction, WorkAssignment inWorkAssignment) {
        _che = inChe;
        _driveInstruction = inDriveInstruction;
        _workAssignment = inWorkAssignment;
    }

    /**
     * In the ASC move form, no work instruction or work assignment is held, so both block type
     * fields return null.
     */
    public JobStepPredicateValueSource(Che inChe, AscMove inAscMove) {
        _che = inChe;
        _ascMove = inAscMove;
    }

    /**
     * Returns the value of the given field, taken from the first held entity that defines the field,
     * or null if none does.
     *
     * @param inMetafieldId
     */
    @Nullable
    @Override
    public Object getFieldValue(MetafieldId inMetafieldId) {

        // block types of the work instruction position and ufv position are computed here
        if (ControlBizMetafield.WI_POSITION_BLOCK_TYPE.equals(inMetafieldId)) {
            return getWiPositionBlockType();
        }

        if (ControlBizMetafield.WI_UFV_POSITION_BLOCK_TYPE.equals(inMetafieldId)) {
            return getWiUfvPositionBlockType();
        }

        // Routing tests only the left-most node of a compound id, but the full id is passed on, so
        // the owning entity resolves the rest of the path.
        MetafieldId leftMostId = inMetafieldId.getMfidLeftMostNode();
        // Order matters here: a field listed under more than one entity is answered by the first
        // match, and an entity that was not supplied falls through to the next check.
        if (_workInstruction != null && isWiField(leftMostId)) {
            return _workInstruction.getFieldValue(inMetafieldId);
        }
        if (_che != null && isCheField(leftMostId)) {
            return _che.getFieldValue(inMetafieldId);
        }
        if (_workAssignment != null && isWaField(leftMostId)) {
            return _workAssignment.getFieldValue(inMetafieldId);
        }
        if (_ascMove != null && isAscMoveField(leftMostId)) {
            return _ascMove.getField(inMetafieldId);
        }
        if (_driveInstruction != null && isDiField(leftMostId)) {
            return _driveInstruction.getField(inMetafieldId);
        }

        // Also reached when the entity that owns the field was not supplied by the constructor
        // used.
        return null;
    }

    public YardBlockTypeEnum getWiPositionBlockType()
    {
        if (_workInstruction == null) {
            return null;
        }
        return getPositionBlockType(_workInstruction.getWiPosition());
    }

    public YardBlockTypeEnum getWiUfvPositionBlockType()
    {
        if (_workInstruction == null) {
            return null;
        }
        UnitFacilityVisit wiUfv = _workInstruction.getWiUfv();
        // Uses the unit's last known position rather than the instruction's own position, and
        // returns null when the instruction has no unit facility visit.
        return wiUfv != null ? getPositionBlockType(wiUfv.getUfvLastKnownPosition()) : null;
    }


    private YardBlockTypeEnum getPositionBlockType(LocPosition inLocPosition)
    {
        YardBlockTypeEnum blockTypeEnum = null;
        if (inLocPosition != null && inLocPosition.getPosBin() != null)
        {
            // Walks up from the position's bin to its ancestor at level 2 and reads that bin's
            // block type. A missing bin or a missing ancestor yields null.
            AbstractBin block = inLocPosition.getPosBin().findAncestorBinAtLevel(2L);
            blockTypeEnum = block != null
                    ? (YardBlockTypeEnum) block.getFieldValue(YardField.AYBLK_BLOCK_TYPE)
                    : null;
        }
        return blockTypeEnum;
    }

    private static boolean isWiField(MetafieldId inMetafieldId) {
        return isFieldForEntity("WorkInstruction", inMetafieldId);
    }

    private static boolean isDiField(MetafieldId inMetafieldId) {
        return isFieldForEntity("DriveInstruction", inMetafieldId);
    }

    private static boolean isWaField(MetafieldId inMetafieldId) {
        return isFieldForEntity("WorkAssignment", inMetafieldId);
    }

    private static boolean isCheField(MetafieldId inMetafieldId) {
        return isFieldForEntity("Che", inMetafieldId);
    }

    private static boolean isAscMoveField(MetafieldId inMetafieldId) {
        return isFieldForEntity("AscMove", inMetafieldId);
    }

    /**
     * Checks whether the field belongs to the named entity in the metafield dictionary
     * @param inEntityName
     * @param inMetafieldId
     */
    private static boolean isFieldForEntity(@NotNull String inEntityName, MetafieldId inMetafieldId) {
        // The dictionary is looked up on every check, so one getFieldValue call can do up to five
        // lookups before it finds the owner.
        IMetafieldDictionaryScopedProvider mf = (IMetafieldDictionaryScopedProvider)Roastery.getBean("MetafieldDictionaryProvider");
        Set<MetafieldId> entityFields = mf.getMetafieldDictionary().getEntityEntry(EntityIdFactory.valueOf(inEntityName)).getAllEntityFields();
        return entityFields.contains(inMetafieldId);
    }


    /**
     * Builds a new list on each call, so a caller can change it without affecting others. The list
     * includes the two block type fields that getFieldValue computes instead of routing.
     */
    public static MetafieldIdList getPredicateFields() {
        MetafieldIdList predicateFields = new MetafieldIdList();
        predicateFields.add(ArgoField.CHE_KIND_ENUM);
        predicateFields.add(ArgoField.CHE_IS_AUTOMATED);
        predicateFields.add(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        predicateFields.add(MovesField.WI_MOVE_KIND);
        // Fields for the drive instruction object
        predicateFields.add(ControlField.DI_TYPE);
        predicateFields.add(ControlCompoundField.DI_POS_LOC_TYPE);
        // Fields used to access the workInstruction position and ufv postion
        predicateFields.add(ControlBizMetafield.WI_POSITION_BLOCK_TYPE);
        predicateFields.add(ControlBizMetafield.WI_UFV_POSITION_BLOCK_TYPE);
        return predicateFields;
    }

}
