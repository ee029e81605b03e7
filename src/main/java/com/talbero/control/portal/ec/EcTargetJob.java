/*
 * Target job built on EcJob, adding a rehandle count, a move kind, a swappable-delivery flag, the
 * twin job's equipment id and a promoted flag. Every field is final and set once by the
 * constructor, so an instance never changes after creation. The getters return the stored values.
 */
package com.talbero.control.portal.ec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcTargetJob extends EcJob implements IEcTargetJob {


    /**
     * Stored as given; the constructor places no bound on it, so zero or negative values pass
     * through.
     */
    private final int _rehandleCount;

    @NotNull
    private final String _moveKind;

    private final boolean _isSwappableDelivery;

    private final String _twinJobEquipId;

    private final boolean _isJobPromoted;

    public EcTargetJob(@NotNull final String inEquipmentId,
                       @NotNull final String inEquipmentType,
                       @NotNull final String inEquipmentLength,
                       @NotNull final IEcJobPosition inFromPosition,
                       @Nullable final IEcJobPosition inToPosition,
                       final int inRehandleCount,
                       @NotNull final String inMoveKind,
                       final boolean inIsSwappableDelivery,
                       @NotNull final String inTwinJobEquipId,
                       final boolean inIsJobPromoted) {
        // The shared equipment and position data go to EcJob first; only the five target-specific
        // values are kept here.
        super(inEquipmentId, inEquipmentType, inEquipmentLength, inFromPosition, inToPosition);
        _rehandleCount = inRehandleCount;
        _moveKind = inMoveKind;
        _isSwappableDelivery = inIsSwappableDelivery;
        _twinJobEquipId = inTwinJobEquipId;
        _isJobPromoted = inIsJobPromoted;
    }

    @Override
    public int getRehandleCount() {
        return _rehandleCount;
    }

    @NotNull
    @Override
    public String getMoveKind() {
        return _moveKind;
    }

    @Override
    public boolean getIsSwappableDelivery() {
        return _isSwappableDelivery;
    }

    @Override
    public String getTwinJobEquipId() {
        return _twinJobEquipId;
    }

    @Override
    public boolean getIsJobPromoted() {
        return _isJobPromoted;
    }

}
