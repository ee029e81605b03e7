package com.talbero.framework.presentation.command;

import com.talbero.framework.portal.BizResponse;
import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the host's delete-form-data command: only what this module calls.
 * Deleting hands the keys to the submitter, then runs the post-delete step.
 */
public class DeleteFormDataCommand extends AbstractBaseCommand implements IDeleteFormDataCommand {

    private IDeleteSubmitter _submitter;

    /** Stand-in for the host's delete submitter. */
    public interface IDeleteSubmitter {

        /** @return one response per delete made for the given entities */
        BizResponse[] submit(String inEntityName, Serializable[] inPrimaryKeys);
    }

    /** Sets the submitter that deletes the entities. */
    public void setSubmitter(final IDeleteSubmitter inSubmitter) {
        _submitter = inSubmitter;
    }

    /** @return the submitter that deletes the entities */
    public IDeleteSubmitter getSubmitter() {
        return _submitter;
    }

    /** Deletes the source entities of the "entityname" argument. */
    @Override
    public Object execute(final Map<String, Object> inArguments) {
        String entityName = inArguments == null ? null : (String) inArguments.get("entityname");
        execute(entityName, getSourceAsArray());
        return null;
    }

    /** Deletes the given entities through the submitter, then runs {@link #postProcessDelete}. */
    public void execute(final String inEntityName, final Serializable[] inPrimaryKeys) {
        BizResponse[] responses = _submitter.submit(inEntityName, inPrimaryKeys);
        postProcessDelete(inEntityName, inPrimaryKeys, responses);
    }

    /** Runs after the delete; does nothing unless overridden. */
    public void postProcessDelete(final String inEntityName, final Serializable[] inPrimaryKeys, final BizResponse[] inResponses) {
    }
}
