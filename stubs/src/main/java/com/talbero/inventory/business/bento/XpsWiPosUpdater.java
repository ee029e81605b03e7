package com.talbero.inventory.business.bento;

import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.IOException;

/** Stand-in for the host platform's sender of a work-instruction position update to the planning system. */
public class XpsWiPosUpdater {

    private final Long _wiPkey;
    private final FieldChanges _changes;
    private final EquipBasicLengthEnum _basicLength;

    /** Creates the update of the instruction with the pkey, the changes and the unit's basic length. */
    public XpsWiPosUpdater(final Long inWiPkey, final FieldChanges inChanges, final EquipBasicLengthEnum inBasicLength) {
        _wiPkey = inWiPkey;
        _changes = inChanges;
        _basicLength = inBasicLength;
    }

    /** Not available: sending needs the host's link to the planning system. */
    public void sendUpdate() throws IOException, BizViolation {
        throw new UnsupportedOperationException("sending to the planning system needs the host platform");
    }
}
