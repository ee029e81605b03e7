/*
 * Immutable description of one end of a job: a position id, its reference id, a qualifier and the
 * slot on the carriage. Each is a final non-null string fixed by the constructor.
 */
package com.talbero.control.portal.ec;

import org.jetbrains.annotations.NotNull;

public class EcJobPosition implements IEcJobPosition {

    @NotNull
    private final String _positionId;

    @NotNull
    private final String _positionRefId;

    @NotNull
    private final String _positionQualifier;

    @NotNull
    private final String _locSlotOnCarriage;

    /**
     * No parsing or validation is done; the four strings are kept exactly as passed.
     */
    public EcJobPosition(@NotNull final String inPositionId, @NotNull final String inPositionRefId,
                         @NotNull final String inPositionQualifier, @NotNull final String inLocSlotOnCarriage) {
        _positionId = inPositionId;
        _positionRefId = inPositionRefId;
        _positionQualifier = inPositionQualifier;
        _locSlotOnCarriage = inLocSlotOnCarriage;
    }

    @NotNull
    @Override
    public String getPositionId() {
        return _positionId;
    }

    @NotNull
    @Override
    public String getPositionRefId() {
        return _positionRefId;
    }

    @NotNull
    @Override
    public String getPositionQualifier() {
        return _positionQualifier;
    }

    @NotNull
    @Override
    public String getLocSlotOnCarriage() {
        return _locSlotOnCarriage;
    }
}
