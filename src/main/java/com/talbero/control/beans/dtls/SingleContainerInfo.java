package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SingleContainerInfo complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SingleContainerInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}ContainerInfoBase">
 *       &lt;sequence>
 *         &lt;element name="Container" type="{kalmar.com/common/types}Container"/>
 *         &lt;element name="Position" type="{kalmar.com/common/types}PositionBase"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "SingleContainerInfo",
		namespace = "kalmar.com/common/types",
		propOrder = {"container", "position"}
)
public class SingleContainerInfo
		extends ContainerInfoBase
		implements Serializable {

	// Carries a full Container element, whereas RemoveSingleContainerInfo carries only a
	// ContainerIDBase. Both pair it with a PositionBase.
	private static final long serialVersionUID = 1L;

	/**
	 * This complex data type represents an ISO container.
	 */
	@XmlElement(name = "Container", required = true)
	protected Container container;
	/**
	 * The identification of position the container is actual on the pick blocks.
	 */
	@XmlElement(name = "Position", required = true)
	protected PositionBase position;

	/**
	 * Gets the value of the container property.
	 *
	 * @return possible object is
	 * {@link Container }
	 */
	public Container getContainer() {
		return container;
	}

	/**
	 * Sets the value of the container property.
	 *
	 * @param value allowed object is
	 *              {@link Container }
	 */
	public void setContainer(Container value) {
		// Stores the reference as given. Null is accepted despite the required flag.
		this.container = value;
	}

	/**
	 * Gets the value of the position property.
	 *
	 * @return possible object is
	 * {@link PositionBase }
	 */
	public PositionBase getPosition() {
		// Typed as the PositionBase parent. The concrete subtype, such as SlotPosition or
		// StackPosition, decides the XML content.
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
