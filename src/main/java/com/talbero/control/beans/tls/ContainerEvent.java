/*
 * Carries one container action report as a root XML element. JAXB fills the four fields directly,
 * in propOrder, and the inherited Event part comes from the superclass. Action and
 * ContainerInformation are required in the schema; CHEID and JobID may be missing and then read
 * back as null. The container information is typed by its abstract base, so the concrete single or
 * composition class is decided when the XML is read or written.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Event by which the TLS reports what a CHE did with a container (picked, grounded, lost),
 * with the container and where it is.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cheid",
    "jobID",
    "action",
    "containerInformation"
})
@XmlRootElement(name = "ContainerEvent", namespace = "kalmar.com/SN4/messages")
public class ContainerEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

    // namespace="" puts these child elements in no namespace, even though the root element sits in
    // the messages namespace. A reader must match them unqualified.
    @XmlElement(name = "CHEID", namespace = "")
    protected String cheid;
    // Like CHEID, this is optional: a null job is simply not written.
    @XmlElement(name = "JobID", namespace = "")
    protected JobIdentification jobID;
    // JAXB writes the enum as its @XmlEnumValue literal, for example Grounded. @XmlSchemaType(name
    // = "string") declares it as xs:string in the generated schema. required=true does not stop
    // the setter from storing null.
    @XmlElement(name = "Action", namespace = "", required = true)
    @XmlSchemaType(name = "string")
    protected ContainerActionEnum action;
    // The declared type is abstract. JAXB finds the concrete class through the @XmlSeeAlso list on
    // ContainerInformationBase and marks the element with xsi:type, so only classes listed there
    // can be sent or received.
    @XmlElement(name = "ContainerInformation", namespace = "", required = true)
    protected ContainerInformationBase containerInformation;

    /**
     * Gets the ID of the CHE.
     *
     * @return the ID of the CHE, or null when not set
     */
    public String getCHEID() {
        return cheid;
    }

    /**
     * Sets the ID of the CHE.
     *
     * @param inValue the ID of the CHE, null to leave it out
     */
    public void setCHEID(final String inValue) {
        cheid = inValue;
    }

    /**
     * Gets the job in which the action took place.
     *
     * @return the job in which the action took place, or null when not set
     */
    public JobIdentification getJobID() {
        return jobID;
    }

    /**
     * Sets the job in which the action took place.
     *
     * @param inValue the job in which the action took place, null to leave it out
     */
    public void setJobID(final JobIdentification inValue) {
        jobID = inValue;
    }

    /**
     * Gets the action done.
     *
     * @return the action done, or null when not set
     */
    public ContainerActionEnum getAction() {
        return action;
    }

    /**
     * Sets the action done.
     *
     * @param inValue the action done
     */
    public void setAction(final ContainerActionEnum inValue) {
        action = inValue;
    }

    /**
     * Gets the container information (a single container or a composition, with location).
     *
     * @return the container information (a single container or a composition, with location), or
     *   null when not set
     */
    public ContainerInformationBase getContainerInformation() {
        return containerInformation;
    }

    /**
     * Sets the container information (a single container or a composition, with location).
     *
     * @param inValue the container information (a single container or a composition, with location)
     */
    public void setContainerInformation(final ContainerInformationBase inValue) {
        containerInformation = inValue;
    }

}
