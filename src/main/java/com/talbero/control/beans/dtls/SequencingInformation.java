package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SequencingInformation complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SequencingInformation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="LogicalPredecessor" type="{kalmar.com/common/types}ContainerIDBase" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="VirtualBufferID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="QueueSequence" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="QueueID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
 *       &lt;attribute name="StowFactor" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="WeightMargin" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="MeterMark" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "SequencingInformation",
		namespace = "kalmar.com/TOS/common/types",
		propOrder = {"logicalPredecessor"}
)
public class SequencingInformation
		implements Serializable {

	// Only LogicalPredecessor is an element; the other fields are attributes. That is why
	// propOrder names just one field.
	private static final long serialVersionUID = 1L;

	/**
	 * The logial predecessor container for this instruction set.
	 */
	@XmlElement(name = "LogicalPredecessor")
	protected ContainerIDBase logicalPredecessor;
	// Required attribute with no check here. A null value is accepted, and the attribute is then
	// left out when marshalled.
	@XmlAttribute(name = "VirtualBufferID", required = true)
	protected String virtualBufferID;
	// Primitive double, so an absent attribute reads as 0.0 and cannot be told apart from a real
	// zero. It can hold fractions such as 2.5, unlike Sequence.
	@XmlAttribute(name = "QueueSequence", required = true)
	protected double queueSequence;
	/**
	 * The queueID for the container. The Queue is identified by Committed Move, MoveKind, Mode, PowerPlay, Pool and the ID of the queue.
	 */
	@XmlAttribute(name = "QueueID", required = true)
	protected String queueID;
	/**
	 * The actual sequence number of the container. Is a positive number without sign.
	 */
	@XmlAttribute(name = "Sequence", required = true)
	@XmlSchemaType(name = "unsignedInt")
	protected long sequence;
	/**
	 * The stow factor of the container within the queue.
	 */
	@XmlAttribute(name = "StowFactor")
	protected String stowFactor;
	/**
	 * The weight margin of this container within a queue.
	 */
	@XmlAttribute(name = "WeightMargin")
	protected Double weightMargin;
	/**
	 * Distance of this queue to the block front (only for one or ready queues).
	 */
	@XmlAttribute(name = "MeterMark")
	@XmlSchemaType(name = "unsignedInt")
	protected Long meterMark;

	/**
	 * Gets the value of the logicalPredecessor property.
	 *
	 * @return possible object is
	 * {@link ContainerIDBase }
	 */
	public ContainerIDBase getLogicalPredecessor() {
		return logicalPredecessor;
	}

	/**
	 * Sets the value of the logicalPredecessor property.
	 *
	 * @param value allowed object is
	 *              {@link ContainerIDBase }
	 */
	public void setLogicalPredecessor(ContainerIDBase value) {
		// Null means no LogicalPredecessor element is written, which the schema allows with
		// minOccurs 0.
		this.logicalPredecessor = value;
	}

	/**
	 * Gets the value of the virtualBufferID property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getVirtualBufferID() {
		return virtualBufferID;
	}

	/**
	 * Sets the value of the virtualBufferID property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setVirtualBufferID(String value) {
		this.virtualBufferID = value;
	}

	/**
	 * Gets the value of the queueSequence property.
	 */
	public double getQueueSequence() {
		return queueSequence;
	}

	/**
	 * Sets the value of the queueSequence property.
	 */
	public void setQueueSequence(double value) {
		this.queueSequence = value;
	}

	/**
	 * Gets the value of the queueID property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getQueueID() {
		return queueID;
	}

	/**
	 * Sets the value of the queueID property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setQueueID(String value) {
		this.queueID = value;
	}

	/**
	 * Gets the value of the sequence property.
	 */
	public long getSequence() {
		return sequence;
	}

	/**
	 * Sets the value of the sequence property.
	 */
	public void setSequence(long value) {
		// unsignedInt runs from 0 to 4294967295, which is past the range of int, so the value is
		// held in a long. This setter rejects neither negative values nor values above that bound.
		this.sequence = value;
	}

	/**
	 * Gets the value of the stowFactor property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getStowFactor() {
		return stowFactor;
	}

	/**
	 * Sets the value of the stowFactor property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setStowFactor(String value) {
		this.stowFactor = value;
	}

	/**
	 * Gets the value of the weightMargin property.
	 *
	 * @return possible object is
	 * {@link Double }
	 */
	public Double getWeightMargin() {
		return weightMargin;
	}

	/**
	 * Sets the value of the weightMargin property.
	 *
	 * @param value allowed object is
	 *              {@link Double }
	 */
	public void setWeightMargin(Double value) {
		this.weightMargin = value;
	}

	/**
	 * Gets the value of the meterMark property.
	 *
	 * @return possible object is
	 * {@link Long }
	 */
	public Long getMeterMark() {
		// Returns null when MeterMark was absent, so unbox with care: auto-unboxing null throws
		// NullPointerException. The same holds for getWeightMargin.
		return meterMark;
	}

	/**
	 * Sets the value of the meterMark property.
	 *
	 * @param value allowed object is
	 *              {@link Long }
	 */
	public void setMeterMark(Long value) {
		// Like Sequence, MeterMark is an unsignedInt held in a Long, with no range check here.
		this.meterMark = value;
	}

}
