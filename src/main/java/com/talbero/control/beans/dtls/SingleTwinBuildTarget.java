package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SingleTwinBuildTarget complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SingleTwinBuildTarget">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/common/types}TargetBase">
 *       &lt;sequence>
 *       &lt;element name="Target" type="{kalmar.com/TOS/common/types}SingleTarget"/>
 *       &lt;element name="CompositionMembers" type="{kalmar.com/TOS/common/types}CompositionMembers"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "SingleTwinBuildTarget",
		namespace = "kalmar.com/TOS/common/types",
		propOrder = {"target", "compositionMembers"}
)
public class SingleTwinBuildTarget
		extends TargetBase
		implements Serializable {

	// Matches SingleTandemBuildTarget field for field: one SingleTarget plus one
	// CompositionMembers. The two differ only by XML type name.
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Target", required = true)
	protected SingleTarget target;
	// Holds one CompositionMembers object rather than a list, unlike SingleQuadBuildTarget.
	@XmlElement(name = "CompositionMembers", required = true)
	protected CompositionMembers compositionMembers;

	/**
	 * Gets the value of the target property.
	 *
	 * @return possible object is
	 * {@link SingleTarget }
	 */
	public SingleTarget getTarget() {
		return target;
	}

	/**
	 * Sets the value of the target property.
	 *
	 * @param value allowed object is
	 *              {@link SingleTarget }
	 */
	public void setTarget(SingleTarget value) {
		this.target = value;
	}

	/**
	 * Gets the value of the compositionMembers property.
	 *
	 * @return possible object is
	 * {@link CompositionMembers }
	 */
	public CompositionMembers getCompositionMembers() {
		return compositionMembers;
	}

	/**
	 * Sets the value of the compositionMembers property.
	 *
	 * @param value allowed object is
	 *              {@link CompositionMembers }
	 */
	public void setCompositionMembers(CompositionMembers value) {
		// Stores the reference as given, null included. The required flag is not enforced here.
		this.compositionMembers = value;
	}

}
