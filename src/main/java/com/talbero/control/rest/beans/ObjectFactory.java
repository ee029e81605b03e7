/*
 * Registry that JAXB uses to create the bean classes of this package when building a context from
 * the package name.
 */
package com.talbero.control.rest.beans;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the classes of this package for JAXB, which needs this factory to build a context from the package name.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates an instance of {@link CraneInstructions}.
     */
    public CraneInstructions createCraneInstructions() {
        // Each factory method returns a new instance with every field unset; lists are created
        // only on first read.
        return new CraneInstructions();
    }

    /**
     * Creates an instance of {@link CraneInstructionType}.
     */
    public CraneInstructionType createCraneInstructionType() {
        return new CraneInstructionType();
    }

    /**
     * Creates an instance of {@link ServiceMessage}.
     */
    public ServiceMessage createServiceMessage() {
        return new ServiceMessage();
    }
}
