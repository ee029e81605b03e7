/*
 * Holds the persistent state of a drive instruction: its type and status, keys of a related work
 * instruction and work queue, creation and change stamps, and references to a work assignment,
 * yard and position. Identity rests on diGkey alone. getPrimaryKey, equals and hashCode all read
 * that key. An instance without a key is equal only to itself and hashes by object identity, while
 * keyed instances compare by key value whichever subclass they belong to.
 */
package com.talbero.control.business.hbr;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

public abstract class DriveInstructionHbr extends HibernatingEntity implements Serializable {

    /**
     * Primary key; getPrimaryKey returns it, and equals and hashCode depend on nothing else.
     */
    private Long diGkey;
    private DriveInstructionTypeEnum diType;
    private DriveInstructionStatusEnum diStatus;
    /**
     * The related work instruction and work queue are held as plain Long keys, unlike the
     * assignment, yard and position fields below, which hold object references.
     */
    private Long diRelatedWorkInstructionGkey;
    private Long diWorkQueueGkey;
    private Date diCreated;
    private String diCreator;
    private Date diChanged;
    private String diChanger;
    private WorkAssignment diWorkAssignment;
    private Yard diYard;
    private LocPosition diPosition;

    @Override
    public Serializable getPrimaryKey() {
        return getDiGkey();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // A null key means the entity has no identity yet, so it can equal only itself, and the
        // reference check above has already handled that case.
        Object id = getDiGkey();
        if (id == null) {
            return false;
        }

        // Note we do NOT call getClass() here.
        if (!(other instanceof DriveInstructionHbr)) {
            return false;
        }

        // The instanceof test accepts any subclass, so two objects of different concrete drive
        // instruction subclasses compare equal when their keys match; for example key 42 against
        // key 42 gives true, while key 42 against key 43 gives false.
        DriveInstructionHbr that = (DriveInstructionHbr)other;
        return id.equals(that.getDiGkey());
    }

    @Override
    public int hashCode() {
        Object id = getDiGkey();

        // Falls back to the identity hash for instances without a key, which agrees with equals
        // treating them as distinct from every other object.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public Long getDiGkey() {
        return diGkey;
    }

    public void setDiGkey(Long diGkey) {
        this.diGkey = diGkey;
    }

    public DriveInstructionTypeEnum getDiType() {
        return diType;
    }

    public void setDiType(DriveInstructionTypeEnum diType) {
        this.diType = diType;
    }

    public DriveInstructionStatusEnum getDiStatus() {
        return diStatus;
    }

    public void setDiStatus(DriveInstructionStatusEnum diStatus) {
        this.diStatus = diStatus;
    }

    public Long getDiRelatedWorkInstructionGkey() {
        return diRelatedWorkInstructionGkey;
    }

    public void setDiRelatedWorkInstructionGkey(Long diRelatedWorkInstructionGkey) {
        this.diRelatedWorkInstructionGkey = diRelatedWorkInstructionGkey;
    }

    public Long getDiWorkQueueGkey() {
        return diWorkQueueGkey;
    }

    public void setDiWorkQueueGkey(Long diWorkQueueGkey) {
        this.diWorkQueueGkey = diWorkQueueGkey;
    }

    public Date getDiCreated() {
        return diCreated;
    }

    public void setDiCreated(Date diCreated) {
        this.diCreated = diCreated;
    }

    public String getDiCreator() {
        return diCreator;
    }

    public void setDiCreator(String diCreator) {
        this.diCreator = diCreator;
    }

    public Date getDiChanged() {
        return diChanged;
    }

    public void setDiChanged(Date diChanged) {
        this.diChanged = diChanged;
    }

    public String getDiChanger() {
        return diChanger;
    }

    public void setDiChanger(String diChanger) {
        this.diChanger = diChanger;
    }

    public WorkAssignment getDiWorkAssignment() {
        return diWorkAssignment;
    }

    public void setDiWorkAssignment(WorkAssignment diWorkAssignment) {
        this.diWorkAssignment = diWorkAssignment;
    }

    public Yard getDiYard() {
        return diYard;
    }

    public void setDiYard(Yard diYard) {
        this.diYard = diYard;
    }

    public LocPosition getDiPosition() {
        return diPosition;
    }

    public void setDiPosition(LocPosition diPosition) {
        this.diPosition = diPosition;
    }
}
