package com.talbero.workflow.business.extension.handlers;

import com.talbero.extension.handler.AbstractExtensionContext;
import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's context of a workflow code extension: only what this module calls. */
public class WorkflowExtensionContext extends AbstractExtensionContext {

    private final String _extensionName;
    private Map<String, Object> _workflowProperties = new HashMap<>();

    /** Creates a context for running the named extension in the user context. */
    protected WorkflowExtensionContext(final UserContext inUserContext, final String inExtensionName) {
        super(inUserContext);
        _extensionName = inExtensionName;
    }

    /** @return a context for running the named extension in the user context */
    @NotNull
    public static WorkflowExtensionContext createExtensionContext(final UserContext inUserContext, final String inExtensionName) {
        return new WorkflowExtensionContext(inUserContext, inExtensionName);
    }

    /** @return the name of the extension to run */
    public String getExtensionName() {
        return _extensionName;
    }

    /** @return the workflow properties handed to the extension */
    public Map<String, Object> getWorkflowProperties() {
        return _workflowProperties;
    }

    /** Sets the workflow properties handed to the extension. */
    public void setWorkflowProperties(final Map<String, Object> inWorkflowProperties) {
        _workflowProperties = inWorkflowProperties;
    }

    @Override
    public String getBriefDescription() {
        return "workflow extension " + _extensionName;
    }
}
