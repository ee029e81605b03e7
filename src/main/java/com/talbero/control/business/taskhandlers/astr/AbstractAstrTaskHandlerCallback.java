/*
 * Base for callbacks that support only the SC equipment kind. Its helper clears a work
 * instruction's dispatch flag and its CHE-from id, but only when the flag is still set and the
 * instruction's CHE work assignment is either absent or equal to this callback's own work
 * assignment. In every other case it logs a warning and leaves the instruction unchanged.
 */
package com.talbero.control.business.taskhandlers.astr;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.external.control.taskhandlers.AbstractTaskHandlerCallback;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAstrTaskHandlerCallback extends AbstractTaskHandlerCallback {

	/**
	 * The one-element set passed to the superclass makes SC the only supported equipment kind.
	 */
	public AbstractAstrTaskHandlerCallback() {
        //Initialize with supported Equipment Kinds
        super(Collections.singleton(CheKindEnum.SC));
	}

    protected void clearWiEcStateDispatch(@NotNull WorkInstruction inWi) {
        // Starts as true and becomes false only when the flag is already clear or the instruction
        // belongs to a different work assignment.
        boolean resetWiEcStateDispatch = true;
        if (!inWi.getWiEcStateDispatch()) {
            LOGGER.warn("clearWiEcStateDispatch() found " + inWi.describeWi() + " WiEcStateDispatch already set to false when trying to clear it in relation to " + getWorkAssignment().describeWa());
            resetWiEcStateDispatch = false;
        } else {
            WorkAssignment cheWa = inWi.getWiCheWorkAssignment();
            if (cheWa == null) {
                // A missing CHE work assignment is only warned about, and the flag is still
                // cleared.
                LOGGER.warn("clearWiEcStateDispatch() found " + inWi.describeWi() + " on no CHE WA , will proceed to clear WiEcStateDispatch in relation to " + getWorkAssignment().describeWa());
            } else if (!getWorkAssignment().equals(cheWa)) {
                LOGGER.warn("clearWiEcStateDispatch() found " + inWi.describeWi() + " on a different " + cheWa.describeWa() + ", will not clear WiEcStateDispatch in relation to " + getWorkAssignment().describeWa());
                resetWiEcStateDispatch = false;
            }
        }
        if (resetWiEcStateDispatch ) {
            LOGGER.info("Clearing dispatch state for " + inWi.describeWi() + " in relation to " + getWorkAssignment().describeWa());

            inWi.updateWiEcStateDispatch(false);
            inWi.setCheFromCheId(null);
        }
    }
}
