package com.talbero.framework.presentation.ui.command;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host's default submit command: only what this module extends. */
public class DefaultSubmitCommand implements IDoSubmitCommand {

    /** @throws UnsupportedOperationException always: the stand-in has no host save service */
    @Override
    public BizResponse execute(final Map<String, Object> inAttrs, final String inEntityName, final Serializable inEntityGkey,
                               final FieldChanges inOutFieldChanges) {
        throw new UnsupportedOperationException("no host save service in the stand-in");
    }

    @Override
    public void dispose() {
    }
}
