/*
 * Direct setters write into the wrapped instruction at once, while the location, slot,
 * suspend-state and container values are only held in fields. In this stub, finishUpdate throws as
 * soon as any location or suspend-state value has been set.
 */
package com.talbero.inventory.business.moves;

import com.talbero.argo.ContextHelper;
import com.talbero.inventory.InventoryConfig;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the host platform's writer of planning-system values into a work instruction. Values go into the
 * instruction at once; the location and suspend-state codes are kept for {@link #finishUpdate()}, whose code mapping
 * belongs to the host platform.
 */
public class XpwWorkInstruction {

    private static final long NO_HORIZON = -1L;
    private static final long DEFAULT_HORIZON = -2L;

    private final Serializable _yardKey;
    private final WorkInstruction _wi;
    private Character _locType;
    private String _locId;
    private String _locSlot;
    private Character _suspendState;
    private Serializable _containerGkey;
    private Serializable _containerPkey;

    /** Creates the writer of the instruction in the yard. */
    public XpwWorkInstruction(final Serializable inYardKey, final WorkInstruction inWi) {
        _yardKey = inYardKey;
        _wi = inWi;
    }

    /** Sets the horizon in minutes: -1 or null clears it, -2 takes the setting for yard moves the planning user makes. */
    public void setWorkinstructionEmtTimeHorizonMin(@Nullable final Long inMinutes) {
        if (inMinutes == null || inMinutes == NO_HORIZON) {
            _wi.setWiEmtTimeHorizonMin(null);
        } else if (inMinutes == DEFAULT_HORIZON) {
            _wi.setWiEmtTimeHorizonMin(InventoryConfig.DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER
                    .getValue(ContextHelper.getThreadUserContext()));
        } else {
            _wi.setWiEmtTimeHorizonMin(inMinutes);
        }
    }

    /** Sets the assigned chassis id. */
    public void setWorkinstructionAssignedChassId(@Nullable final String inChassisId) {
        _wi.updateAssignedChassisId(inChassisId);
    }

    /** Sets the estimated move time. */
    public void setWorkinstructionEstimatedMoveTime(@Nullable final Date inTime) {
        _wi.setWiEstimatedMoveTime(inTime);
    }

    /** Sets the gkey. */
    public void setWorkinstructionGkey(@Nullable final Long inGkey) {
        _wi.setWiGkey(inGkey);
    }

    /** Sets the pkey. */
    public void setWorkinstructionPkey(@Nullable final Long inPkey) {
        _wi.setWiPkey(inPkey);
    }

    /** Sets whether the move is definite. */
    public void setWorkinstructionIsDefiniteMove(@Nullable final Boolean inDefinite) {
        _wi.updateIsDefiniteMove(inDefinite);
    }

    /** Keeps the gkey of the unit's yard visit. */
    public void setWorkinstructionContainerGkey(@Nullable final Serializable inGkey) {
        _containerGkey = inGkey;
    }

    /** Keeps the pkey of the unit's yard visit. */
    public void setWorkinstructionContainerPkey(@Nullable final Serializable inPkey) {
        _containerPkey = inPkey;
    }

    /** Keeps the location type code. */
    public void setWorkinstructionLocType(@Nullable final Character inLocType) {
        _locType = inLocType;
    }

    /** Keeps the location id. */
    public void setWorkinstructionLocId(@Nullable final String inLocId) {
        _locId = inLocId;
    }

    /** Keeps the location slot. */
    public void setWorkinstructionLocSlot(@Nullable final String inLocSlot) {
        _locSlot = inLocSlot;
    }

    /** Keeps the suspend-state code. */
    public void setWorkinstructionSuspendState(@Nullable final Character inSuspendState) {
        _suspendState = inSuspendState;
    }

    /** Ends the update; a location or suspend-state code given needs the host platform's code mapping. */
    public void finishUpdate() {
        if (_locType != null || _locId != null || _locSlot != null || _suspendState != null) {
            throw new UnsupportedOperationException("the planning system's codes need the host platform");
        }
    }
}
