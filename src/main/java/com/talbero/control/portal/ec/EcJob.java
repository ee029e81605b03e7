/*
 * Abstract base for equipment jobs. It holds the equipment id, type and length as strings, plus a
 * from-position and an optional to-position, all final and fixed by the constructor. EcRehandleJob
 * and EcTargetJob extend it without overriding these getters.
 */
package com.talbero.control.portal.ec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EcJob implements IEcJob {

    @NotNull
    private final String _equipmentId;

    @NotNull
    private final String _equipmentType;

    /**
     * Length is kept as text, not as a number.
     */
    @NotNull
    private final String _equipmentLen;

    @NotNull
    private final IEcJobPosition _fromPosition;

    /**
     * The only nullable part of a job; getToPosition returns null when no destination was given.
     */
    @Nullable
    private final IEcJobPosition _toPosition;

    public EcJob(@NotNull final String inEquipmentId,
                 @NotNull final String inEquipmentType,
                 @NotNull final String inEquipLength,
                 @NotNull final IEcJobPosition inFromPosition,
                 @Nullable final IEcJobPosition inToPosition) {
        _equipmentId = inEquipmentId;
        _equipmentType = inEquipmentType;
        _equipmentLen = inEquipLength;
        _fromPosition = inFromPosition;
        _toPosition = inToPosition;
    }

    @NotNull
    @Override
    public String getEquipmentId() {
        return _equipmentId;
    }

    @NotNull
    @Override
    public String getEquipmentType() {
        return _equipmentType;
    }

    @NotNull
    @Override
    public String getEquipmentLength() {
        return _equipmentLen;
    }

    @NotNull
    @Override
    public IEcJobPosition getFromPosition() {
        return _fromPosition;
    }

    @Nullable
    @Override
    public IEcJobPosition getToPosition() {
        return _toPosition;
    }

}
