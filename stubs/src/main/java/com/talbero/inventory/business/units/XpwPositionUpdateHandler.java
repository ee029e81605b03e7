package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

/** Stand-in for the host platform's handler of a planning-system position update of a unit: values kept, then applied. */
public class XpwPositionUpdateHandler {

    private final UnitYardVisit _uyv;
    private boolean _correctionOnly;
    private String _locId;
    private LocTypeEnum _locQualifier;
    private String _locSlot;
    private Long _locSlotOnCarriage;

    /** Creates the handler of the yard visit's unit. */
    public XpwPositionUpdateHandler(final UnitYardVisit inUyv) {
        _uyv = inUyv;
    }

    /** Sets whether the update only corrects the position, without a move. */
    public void setCorrectionOnly(final boolean inCorrectionOnly) {
        _correctionOnly = inCorrectionOnly;
    }

    /** Sets the location id. */
    public void setLocId(final String inLocId) {
        _locId = inLocId;
    }

    /** Sets the location type. */
    public void setLocQualifier(final LocTypeEnum inLocType) {
        _locQualifier = inLocType;
    }

    /** Sets the slot. */
    public void setLocSlot(final String inLocSlot) {
        _locSlot = inLocSlot;
    }

    /** Sets the slot on the carriage. */
    public void setLocSlotOnCarriage(final Long inSlotOnCarriage) {
        _locSlotOnCarriage = inSlotOnCarriage;
    }

    /** Puts the visit at the position set: a correction, or a move now. */
    public void updatePosition(@Nullable final MessageCollector inMessageCollector) throws BizViolation {
        LocPosition position = LocPosition.createLocPosition(_locQualifier, _locId, null, _locSlot, null,
                _locSlotOnCarriage == null ? null : String.valueOf(_locSlotOnCarriage));
        if (_correctionOnly) {
            _uyv.getUyvUfv().correctPosition(position, Boolean.FALSE);
        } else {
            _uyv.getUyvUfv().updateLastKnownPosition(position, new Date());
        }
    }
}
