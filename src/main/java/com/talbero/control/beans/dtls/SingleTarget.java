package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SingleTarget complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SingleTarget">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/common/types}TargetBase">
 *       &lt;sequence>
 *         &lt;element name="HandlingPosition" type="{kalmar.com/common/types}PositionBase" maxOccurs="unbounded"/>
 *         &lt;element name="ContainerID" type="{kalmar.com/common/types}ContainerIDBase"/>
 *         &lt;element name="SequencingInformation" type="{kalmar.com/TOS/common/types}SequencingInformation" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "SingleTarget",
		namespace = "kalmar.com/TOS/common/types",
		propOrder = {"handlingPosition", "containerID", "sequencingInformation"}
)
@XmlSeeAlso(
		{CompositionMembers.class}
)
public class SingleTarget
		extends TargetBase
		implements Serializable {

	// Element order is handling positions, then container ID, then optional sequencing data, as
	// fixed by propOrder. @XmlSeeAlso lets a context built from this class also bind
	// CompositionMembers.
	private static final long serialVersionUID = 1L;

	// The schema wants at least one HandlingPosition, but the Java list can still be empty.
	@XmlElement(name = "HandlingPosition", required = true)
	protected List<PositionBase> handlingPosition;
	@XmlElement(name = "ContainerID", required = true)
	protected ContainerIDBase containerID;
	// Optional element; null means no sequencing data is sent.
	@XmlElement(name = "SequencingInformation")
	protected SequencingInformation sequencingInformation;

	/**
	 * Gets the value of the handlingPosition property.
	 * <p>
	 */
	public List<PositionBase> getHandlingPosition() {
		// Returns the live list with no setter, so additions by the caller change this target
		// directly.
		if (handlingPosition == null) {
			handlingPosition = new ArrayList<PositionBase>();
		}
		return this.handlingPosition;
	}

	/**
	 * Gets the value of the containerID property.
	 *
	 * @return possible object is
	 * {@link ContainerIDBase }
	 */
	public ContainerIDBase getContainerID() {
		return containerID;
	}

	/**
	 * Sets the value of the containerID property.
	 *
	 * @param value allowed object is
	 *              {@link ContainerIDBase }
	 */
	public void setContainerID(ContainerIDBase value) {
		this.containerID = value;
	}

	/**
	 * Gets the value of the sequencingInformation property.
	 *
	 * @return possible object is
	 * {@link SequencingInformation }
	 */
	public SequencingInformation getSequencingInformation() {
		return sequencingInformation;
	}

	/**
	 * Sets the value of the sequencingInformation property.
	 *
	 * @param value allowed object is
	 *              {@link SequencingInformation }
	 */
	public void setSequencingInformation(SequencingInformation value) {
		this.sequencingInformation = value;
	}

}
