package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RemoveTandemCompositionInfo complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="RemoveTandemCompositionInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}RemoveContainerInfoBase">
 *       &lt;sequence>
 *         &lt;element name="RemoveContainerInfo" type="{kalmar.com/common/types}RemoveSingleContainerInfo" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "RemoveTandemCompositionInfo",
		namespace = "kalmar.com/common/types",
		propOrder = {"removeContainerInfo"}
)
public class RemoveTandemCompositionInfo
		extends RemoveContainerInfoBase
		implements Serializable {

	// Has the same element list as RemoveTwinCompositionInfo. Only the XML type name tells the two
	// apart.
	private static final long serialVersionUID = 1L;

	/**
	 * This element can be used by the TOS to identify the containers that should be removed.
	 */
	@XmlElement(name = "RemoveContainerInfo", required = true)
	protected List<RemoveSingleContainerInfo> removeContainerInfo;

	/**
	 * Gets the value of the removeContainerInfo property.
	 * <p>
	 */
	public List<RemoveSingleContainerInfo> getRemoveContainerInfo() {
		// There is no setter, so callers add entries to the live list returned here. A null field,
		// as after unmarshalling a message with no entries, becomes an empty list on the first
		// call.
		if (removeContainerInfo == null) {
			removeContainerInfo = new ArrayList<RemoveSingleContainerInfo>();
		}
		return this.removeContainerInfo;
	}

}
