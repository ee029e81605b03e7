package com.talbero.framework.presentation.ui.command;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.presentation.command.AbstractBaseCommand;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's submit-form command: only what this module calls and overrides.
 * Running it submits the "formMetafieldList" changes of the "entityname" entity with the first
 * "source" key.
 */
public class SubmitFormCommand extends AbstractBaseCommand {

    @Override
    public Object execute(final Map<String, Object> inArguments) {
        Map<String, Object> arguments = inArguments == null ? Map.of() : inArguments;
        List<Serializable> source = getSource();
        return submit((String) arguments.get("entityname"), source.isEmpty() ? null : source.get(0),
                (FieldChanges) arguments.get("formMetafieldList"));
    }

    /** @throws UnsupportedOperationException always unless overridden: the stand-in has no host save service */
    public BizResponse submit(final String inEntityName, final Serializable inEntityGkey, final FieldChanges inOutFieldChanges) {
        throw new UnsupportedOperationException("no host save service in the stand-in");
    }
}
