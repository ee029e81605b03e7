package com.talbero.inventory.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's inventory business facade: only what this module calls. */
public interface IInventoryBizFacade {

    /** @return the active visits in the yard of the container */
    QueryResult findActiveUfvsInYard(UserContext inUserContext, String inContainerId);

    /** Bypasses the instruction of the unit; problems go to the message collector. */
    void bypassWi(UserContext inUserContext, MessageCollector inMessageCollector, String inWiGkey, String inUnitId, String inReason);

    /** Resumes the bypassed instruction of the unit; problems go to the message collector. */
    void resumeWi(UserContext inUserContext, MessageCollector inMessageCollector, String inWiGkey, String inUnitId);

    /** Fixes a discharged unit that was misidentified as another. */
    void fixMisidentificationOfDischargeUnit(UserContext inUserContext, MessageCollector inMessageCollector, Long inUfvGkey,
                                             String inActualUnitId, String inNotes, String inSource);
}
