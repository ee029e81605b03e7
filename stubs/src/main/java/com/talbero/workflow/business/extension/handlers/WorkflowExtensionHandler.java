package com.talbero.workflow.business.extension.handlers;

import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.business.AbstractExtensionHandler;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's handler that runs a workflow code extension: only what this module calls. The
 * extension is run as a workflow task handler on the context's workflow properties.
 */
public class WorkflowExtensionHandler extends AbstractExtensionHandler<WorkflowExtensionContext, IWorkflowTaskHandler, WorkflowExtensionResponse> {

    @Override
    protected void safeInvoke(final WorkflowExtensionContext inContext, final IWorkflowTaskHandler inInterceptor, final WorkflowExtensionResponse inResponse) {
        try {
            inResponse.setResults(inInterceptor.execute(inContext.getWorkflowProperties()));
            inResponse.setStatus(ExtensionResponseStatus.OK);
        } catch (BizViolation e) {
            inResponse.getMessageCollector().appendMessage(e);
        }
    }

    @Nullable
    @Override
    protected IExtension getCodeExtension(final WorkflowExtensionContext inContext, final WorkflowExtensionResponse inResponse) {
        return findExtensionByName(inContext, inContext.getExtensionName(), inResponse);
    }

    @NotNull
    @Override
    protected WorkflowExtensionResponse createExtensionResponse() {
        return new WorkflowExtensionResponse();
    }
}
