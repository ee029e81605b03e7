package com.talbero.framework.presentation.ui.command;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host's submit action of a form: only what this module implements. */
public interface IDoSubmitCommand {

    /** Saves the given changes of the given entity (a null key creates one). */
    BizResponse execute(Map<String, Object> inAttrs, String inEntityName, Serializable inEntityGkey, FieldChanges inOutFieldChanges);

    /** Releases what the command holds. */
    void dispose();
}
