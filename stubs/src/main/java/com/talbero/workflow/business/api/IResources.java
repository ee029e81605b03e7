package com.talbero.workflow.business.api;

import java.util.Map;

/** Stand-in for the host platform's set of workflow and rule resources: only what this module calls. */
public interface IResources {

    /** Where the resources are compiled from. */
    enum ExecutionType {
        /** From the class path, each time. */
        CLASSPATH,
        /** From the resource group stored in the database. */
        DATABASE
    }

    /** @return the resources: file path to resource type */
    Map<String, String> getResources();

    /** @return where the resources are compiled from */
    ExecutionType getExecutionType();

    /** @return the name of the resource group */
    String getResourceGroupName();

    /** @return a text that identifies these resources */
    String getDigest();

    /** @return whether these are test resources */
    boolean isTestResource();
}
