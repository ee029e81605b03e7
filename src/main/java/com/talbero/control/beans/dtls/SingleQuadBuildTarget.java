package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SingleQuadBuildTarget complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SingleQuadBuildTarget">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/common/types}TargetBase">
 *       &lt;sequence>
 *       &lt;element name="Target" type="{kalmar.com/TOS/common/types}SingleTarget"/>
 *       &lt;element name="CompositionMembers" type="{kalmar.com/TOS/common/types}CompositionMembers" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "SingleQuadBuildTarget",
		namespace = "kalmar.com/TOS/common/types",
		propOrder = {"target", "compositionMembers"}
)
public class SingleQuadBuildTarget
		extends TargetBase
		implements Serializable {

	// Twin and tandem targets hold one CompositionMembers, but this class holds a list because the
	// schema allows several.
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Target", required = true)
	protected SingleTarget target;
	@XmlElement(name = "CompositionMembers", required = true)
	protected List<CompositionMembers> compositionMembers;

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
	 * <p>
	 */
	public List<CompositionMembers> getCompositionMembers() {
		// There is no setter; add members to the live list returned here. It is created empty on
		// the first call, and the schema expects at least one entry before sending.
		if (compositionMembers == null) {
			compositionMembers = new ArrayList<CompositionMembers>();
		}
		return this.compositionMembers;
	}

}
