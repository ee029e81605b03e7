/*
 * Immutable value that pairs a spreader position relative to the quay with a hoist position
 * relative to the spreader. The constructor stores a null argument as UNKNOWN, so neither getter
 * returns null.
 */
package com.talbero.control.portal;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class that carries information about spreader orientation with respect to the quay.
 */
public class SpreaderOrientation implements Serializable {

    /**
     * Enum representing spreader position with respect to the quay
     */
    public enum SpreaderPositionEnum {
        HIGHBOLLARD,
        LOWBOLLARD,
        CENTER,
        UNKNOWN
    }
    /**
     * Enum representing hoist position with respect to the spreader
     */
    public enum HoistPositionEnum {
        WATERSIDE,
        LANDSIDE,
        CENTER,
        UNKNOWN
    }

    private final SpreaderPositionEnum _spreaderPosition;
    private final HoistPositionEnum    _hoistPosition;

    public SpreaderOrientation(@Nullable SpreaderPositionEnum inSpreaderPos, @Nullable HoistPositionEnum inHoistPos) {
        _spreaderPosition = inSpreaderPos == null ? SpreaderPositionEnum.UNKNOWN : inSpreaderPos;
        _hoistPosition = inHoistPos == null ? HoistPositionEnum.UNKNOWN : inHoistPos;

    }

    /**
     * Each call builds a new instance instead of sharing one.
     */
    public static SpreaderOrientation getUnknownSpreaderOrientation() {
        return new SpreaderOrientation(SpreaderPositionEnum.UNKNOWN, HoistPositionEnum.UNKNOWN);
    }

    /**
     * True when either half is UNKNOWN; for example, spreader CENTER with hoist UNKNOWN counts as
     * unknown, and only two known positions give false.
     */
    public boolean isUnknownOrientation() {
        return SpreaderPositionEnum.UNKNOWN.equals(getSpreaderPosition()) ||
               HoistPositionEnum.UNKNOWN.equals(getHoistPosition());
    }

    @NotNull
    public HoistPositionEnum getHoistPosition() {
        return _hoistPosition;
    }

    @NotNull
    public SpreaderPositionEnum getSpreaderPosition() {
        return _spreaderPosition;
    }

    /**
     * Prints both positions in brackets after the class name, for example
     * SpreaderPosition=[CENTER], HoistPosition=[LANDSIDE].
     */
    @Override
    public String toString() {
        return "SpreaderOrientation{" +
               "SpreaderPosition=[" + _spreaderPosition + "]" +
               ", HoistPosition=[" + _hoistPosition + "]";
    }
}
