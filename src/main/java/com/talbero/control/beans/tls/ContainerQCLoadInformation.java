/*
 * Groups the loading data for one QC job into a nested XML type that JAXB fills field by field in
 * propOrder. The two sequence numbers are mandatory in the schema, while the stow factor, weight
 * margin and predecessor are optional. The predecessor is typed by the abstract identification
 * base, so it can be an ID, a name or another listed subclass, chosen when the XML is written.
 */
package com.talbero.control.beans.tls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * What a QC needs to load a container: the place of its job in the queue and in the sequence,
 * the stow factor, the weight margin and the container to be loaded before it (sent with an
 * empty ID when there is none).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerQCLoadInformation", namespace = "kalmar.com/SN4/types", propOrder = {
    "jobQueueSequence",
    "jobSequence",
    "stowFactor",
    "weightMargin",
    "logicalPredecessor"
})
public class ContainerQCLoadInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    // Boxed Double, so it can be null despite required=true. A null value is left out of the XML
    // rather than written as 0.
    @XmlElement(name = "JobQueueSequence", required = true)
    protected Double jobQueueSequence;
    // As a primitive long, this is always written: an instance whose setter was never called sends
    // 0, and there is no way to leave it out.
    @XmlElement(name = "JobSequence", required = true)
    protected long jobSequence;
    // Passed through as free text; nothing here checks its format.
    @XmlElement(name = "StowFactor")
    protected String stowFactor;
    // A null margin is omitted, which differs from sending 0.0.
    @XmlElement(name = "WeightMargin")
    protected Double weightMargin;
    // JAXB writes the concrete subclass with xsi:type, so a ContainerID and a ContainerName
    // produce different XML for the same container.
    @XmlElement(name = "LogicalPredecessor")
    protected ContainerIdentificationBase logicalPredecessor;

    /**
     * Gets the sequence of the job queue.
     *
     * @return the sequence of the job queue, or null when not set
     */
    public Double getJobQueueSequence() {
        return jobQueueSequence;
    }

    /**
     * Sets the sequence of the job queue.
     *
     * @param inValue the sequence of the job queue
     */
    public void setJobQueueSequence(final Double inValue) {
        jobQueueSequence = inValue;
    }

    /**
     * Gets the sequence of the job within the queue.
     *
     * @return the sequence of the job within the queue
     */
    public long getJobSequence() {
        return jobSequence;
    }

    /**
     * Sets the sequence of the job within the queue.
     *
     * @param inValue the sequence of the job within the queue
     */
    public void setJobSequence(final long inValue) {
        jobSequence = inValue;
    }

    /**
     * Sets the stow factor.
     *
     * @param inValue the stow factor, null to leave it out
     */
    public void setStowFactor(final String inValue) {
        stowFactor = inValue;
    }

    /**
     * Gets the weight margin in kg.
     *
     * @return the weight margin in kg, or null when not set
     */
    public Double getWeightMargin() {
        return weightMargin;
    }

    /**
     * Sets the weight margin in kg.
     *
     * @param inValue the weight margin in kg, null to leave it out
     */
    public void setWeightMargin(final Double inValue) {
        weightMargin = inValue;
    }

    /**
     * Gets the container to be loaded before this one.
     *
     * @return the container to be loaded before this one, or null when not set
     */
    public ContainerIdentificationBase getLogicalPredecessor() {
        return logicalPredecessor;
    }

    /**
     * Sets the container to be loaded before this one.
     *
     * @param inValue the container to be loaded before this one, null to leave it out
     */
    public void setLogicalPredecessor(final ContainerIdentificationBase inValue) {
        logicalPredecessor = inValue;
    }

}
