package com.talbero.framework.presentation.form;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.presentation.command.DeleteFormDataCommand;
import java.io.Serializable;

/** Stand-in for the host's default delete submitter: only what this module calls and overrides. */
public class DefaultDeleteSubmitter implements DeleteFormDataCommand.IDeleteSubmitter {

    /** @throws UnsupportedOperationException always: the stand-in has no host delete service */
    @Override
    public BizResponse[] submit(final String inEntityName, final Serializable[] inPrimaryKeys) {
        throw new UnsupportedOperationException("no host delete service in the stand-in");
    }
}
