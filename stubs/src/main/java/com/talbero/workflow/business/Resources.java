package com.talbero.workflow.business;

import com.talbero.workflow.business.api.IResources;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's resources bean: a value holder of what is set. */
public class Resources implements IResources {

    private String _resourceGroupName;
    private ExecutionType _executionType = ExecutionType.DATABASE;
    private Map<String, String> _resources = new LinkedHashMap<>();
    private boolean _testResource;

    /** Creates empty resources. */
    public Resources() {
    }

    /** Creates the named resources: file path to resource type. */
    public Resources(final String inResourceGroupName, final ExecutionType inExecutionType, final Map<String, String> inResources) {
        _resourceGroupName = inResourceGroupName;
        _executionType = inExecutionType;
        _resources = inResources;
    }

    @Override
    public Map<String, String> getResources() {
        return _resources;
    }

    /** Sets the resources: file path to resource type. */
    public void setResources(final Map<String, String> inResources) {
        _resources = inResources;
    }

    @Override
    public ExecutionType getExecutionType() {
        return _executionType;
    }

    /** Sets where the resources are compiled from. */
    public void setExecutionType(final ExecutionType inExecutionType) {
        _executionType = inExecutionType;
    }

    @Override
    public String getResourceGroupName() {
        return _resourceGroupName;
    }

    /** Sets the name of the resource group. */
    public void setResourceGroupName(final String inResourceGroupName) {
        _resourceGroupName = inResourceGroupName;
    }

    @Override
    public String getDigest() {
        return _resourceGroupName + " " + _executionType + " " + _resources;
    }

    @Override
    public boolean isTestResource() {
        return _testResource;
    }
}
