/*
 * Mutable, serializable bundle describing where a unit, identified by its uyv gkey, should be
 * taken. It holds the destination position plus an optional preferable transfer type, work queue
 * name, yard-shift target WI gkey and transfer zone redecking preference. The constructors fill
 * the required parts, the setters change any field afterwards, and describeUnitAssignment renders
 * all fields as one line of text.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheUnitAssignment implements Serializable {
    private Serializable _uyvGkey;
    private LocPosition _destination;
    private QueueServerClass _preferableTransferType;
    private String _workQueueName;
    private Long _yardShiftTargetWiGkey;
    private TransferZoneRedeckingPreference _redeckPreference;

    /**
     * The no-arg form leaves every field null, including the redecking preference that the other
     * constructors default to REFINE.
     */
    public CheUnitAssignment() {
    }

    public CheUnitAssignment(@NotNull Serializable inUyvGkey, @NotNull LocPosition inDestination) {
        // Without a given transfer type, the undefined transfer type request of QueueServerClass
        // is used.
        this(inUyvGkey, inDestination, QueueServerClass.getUndefinedTransferTypeRequest());
    }



    public CheUnitAssignment(@NotNull Serializable inUyvGkey,
                             @NotNull LocPosition inDestination,
                             @NotNull QueueServerClass inPreferableTransferType) {
        // Goes through the public setters for gkey and destination; the redecking preference set
        // below can be replaced later, even with null.
        setUyvGkey(inUyvGkey);
        setDestination(inDestination);
        this._preferableTransferType = inPreferableTransferType;
        //by default
        this._redeckPreference = TransferZoneRedeckingPreference.REFINE;
    }

    public Serializable getUyvGkey() {
        return _uyvGkey;
    }

    public void setUyvGkey(Serializable inUyvGkey) {
        this._uyvGkey = inUyvGkey;
    }

    public LocPosition getDestination() {
        return this._destination;
    }

    public void setDestination(LocPosition inDestination) {
        this._destination = inDestination;
    }

    public QueueServerClass getPreferableTransferType() {
        return _preferableTransferType;
    }

    public void setPreferableTransferType(QueueServerClass inPreferableTransferType) {
        this._preferableTransferType = inPreferableTransferType;
    }

    @Nullable
    public String getWorkQueueName() {
        return this._workQueueName;
    }

    public void setWorkQueueName(@Nullable final String inWorkQueueName) {
        this._workQueueName = inWorkQueueName;
    }

    @Nullable
    public Long getYardShiftTargetWiGkey() {
        return this._yardShiftTargetWiGkey;
    }

    public void setYardShiftTargetWiGkey(@Nullable final Long inYardShiftTargetWiGkey) {
        this._yardShiftTargetWiGkey = inYardShiftTargetWiGkey;
    }

    public void setTransferZoneRedeckingPreference(@Nullable TransferZoneRedeckingPreference inRedeckPreference) {
        this._redeckPreference = inRedeckPreference;
    }

    public TransferZoneRedeckingPreference getRedeckPreference() {
        return this._redeckPreference;
    }

    public String describeUnitAssignment() {
        StringBuilder builder = new StringBuilder();
        // Each field is null-safe: missing values print as null. The hard-requirement flag is
        // appended only when a transfer type is set. A set type therefore prints as its string
        // followed by ":hard? true" or ":hard? false", and an unset one prints only as null.
        builder.append("uyv gkey=").append(this._uyvGkey == null ? "null" : this._uyvGkey.toString());
        builder.append(", to position=").append(this._destination == null ? "null" : this._destination.toString());
        builder.append(", wq name=").append(this._workQueueName);
        builder.append(", yard-shift target wi gkey=").append(this._yardShiftTargetWiGkey == null ?
                "null" : this._yardShiftTargetWiGkey.toString());
        builder.append(", preferable transfer type=");
        builder.append(this._preferableTransferType == null ? "null" :
                this._preferableTransferType.getPreferrableTransferTypeAsString());
        builder.append(this._preferableTransferType == null ? "" :
                ":hard? " + this._preferableTransferType.isHardTransferTypeRequirement());
        builder.append(", redecking preference=");
        builder.append(this._redeckPreference);
        return builder.toString();
    }
}
