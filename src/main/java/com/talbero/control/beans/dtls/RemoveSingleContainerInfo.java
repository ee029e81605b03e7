package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RemoveSingleContainerInfo complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="RemoveSingleContainerInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}RemoveContainerInfoBase">
 *       &lt;sequence>
 *         &lt;element name="ContainerID" type="{kalmar.com/common/types}ContainerIDBase"/>
 *         &lt;element name="Position" type="{kalmar.com/common/types}PositionBase"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "RemoveSingleContainerInfo",
		namespace = "kalmar.com/common/types",
		propOrder = {"containerID", "position"}
)
public class RemoveSingleContainerInfo
		extends RemoveContainerInfoBase
		implements Serializable {

	// Change this only on an incompatible field change. Instances serialized under the old value
	// then fail to deserialize with InvalidClassException.
	private static final long serialVersionUID = 1L;

	/**
	 * This element can be used by the TOS to identify the container that should be removed.
	 */
	@XmlElement(name = "ContainerID", required = true)
	protected ContainerIDBase containerID;
	/**
	 * This element can be used by the TOS to identify the place operation.
	 */
	@XmlElement(name = "Position", required = true)
	protected PositionBase position;

	/**
	 * Gets the value of the containerID property.
	 *
	 * @return possible object is
	 * {@link ContainerIDBase }
	 */
	public ContainerIDBase getContainerID() {
		// With FIELD access, JAXB reads and writes the field directly, so any logic added to these
		// accessors is skipped during marshalling and unmarshalling.
		return containerID;
	}

	/**
	 * Sets the value of the containerID property.
	 *
	 * @param value allowed object is
	 *              {@link ContainerIDBase }
	 */
	public void setContainerID(ContainerIDBase value) {
		// Accepts null. The required flag on the field is not checked here, so a missing ID simply
		// stays null.
		this.containerID = value;
	}

	/**
	 * Gets the value of the position property.
	 *
	 * @return possible object is
	 * {@link PositionBase }
	 */
	public PositionBase getPosition() {
		return position;
	}

	/**
	 * Sets the value of the position property.
	 *
	 * @param value allowed object is
	 *              {@link PositionBase }
	 */
	public void setPosition(PositionBase value) {
		this.position = value;
	}

}
