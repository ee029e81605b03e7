package com.talbero.yard.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;

/** Stand-in for the host platform's crane inventory facade: only what this module calls. */
public interface ICraneInventoryBizFacade {

    /** @return the operational position id of the unit's slot in the crane inventory, or null */
    String findOpsPosIdOfUnitSlotInCraneInventory(UserContext inUserContext, MessageCollector inMessageCollector, String inUnitId, String inUnitRef);

    /** Updates the crane inventory for a check tool record. */
    void updateForChecktool(UserContext inUserContext, MessageCollector inMessageCollector, Long inChecktoolGkey);

    /** Updates the crane inventory for a unit visit's new position. */
    void updateForUfvPos(UserContext inUserContext, MessageCollector inMessageCollector, Long inUfvGkey, String inUserId);

    /** Updates the crane inventory for a changed blocked status. */
    void updateForBlockedStatus(UserContext inUserContext, MessageCollector inMessageCollector, Serializable inGkey);

    /** Updates the crane inventory for an equipment control event. */
    void updateForEcEvent(UserContext inUserContext, MessageCollector inMessageCollector, Serializable inEcEventGkey);
}
