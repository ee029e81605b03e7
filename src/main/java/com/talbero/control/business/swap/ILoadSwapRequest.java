/*
 * Has only getters; each implementation supplies the work instruction, the quay crane and the log
 * text.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.inventory.business.moves.WorkInstruction;

/**
 * A request to swap a load work instruction, and who initiated it.
 */
public interface ILoadSwapRequest {

    /** @return who initiated the swap */
    LoadSwapInitiator getSwapInitiator();

    /** @return the work instruction to swap */
    WorkInstruction getPrimaryWi();

    /** @return the quay crane of the swap */
    Che getQcChe();

    /** @return a description of the swap for the log */
    String describeSwap();

    /**
     * @return this request, for a caller to cast to the request class of its initiator
     */
    default ILoadSwapRequest castToSubtype() {
        // Returns the same object without any cast, so the caller still has to check and cast to
        // the subtype itself.
        return this;
    }
}
