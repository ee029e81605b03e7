package com.talbero.inventory.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's inventory business facade: only what this module calls. */
public interface IInventoryBizFacade {

    /** @return the active visits in the yard of the container */
    QueryResult findActiveUfvsInYard(UserContext inUserContext, String inContainerId) throws BizViolation;

    /**
     * Bypasses the instruction (by gkey or pkey); problems go to the message collector.
     *
     * @return the gkey of the CHE the instruction was assigned to, or null
     */
    String bypassWi(UserContext inUserContext, MessageCollector inMessageCollector, String inWiGkey, String inWiPkey, String inBypassType);

    /** Resumes the bypassed instruction (by gkey or pkey); problems go to the message collector. */
    void resumeWi(UserContext inUserContext, MessageCollector inMessageCollector, String inWiGkey, String inWiPkey);

    /** Fixes a discharged unit that was misidentified as another. */
    void fixMisidentificationOfDischargeUnit(UserContext inUserContext, MessageCollector inMessageCollector, Long inUfvGkey,
                                             String inActualUnitId, String inNotes, String inSource);
}
