package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RemoveTwinCompositionInfo complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="RemoveTwinCompositionInfo">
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
		name = "RemoveTwinCompositionInfo",
		namespace = "kalmar.com/common/types",
		propOrder = {"removeContainerInfo"}
)
public class RemoveTwinCompositionInfo
		extends RemoveContainerInfoBase
		implements Serializable {

	// Has the same element list as RemoveTandemCompositionInfo. Only the XML type name differs.
	private static final long serialVersionUID = 1L;

	/**
	 * This structure can be used by the TOS to identify the containers that should be removed.
	 */
	@XmlElement(name = "RemoveContainerInfo", required = true)
	protected List<RemoveSingleContainerInfo> removeContainerInfo;

	/**
	 * Gets the value of the removeContainerInfo property.
	 * <p>
	 */
	public List<RemoveSingleContainerInfo> getRemoveContainerInfo() {
		// The returned list is live and there is no setter. A null field becomes an empty list
		// here, although the schema expects at least one RemoveContainerInfo entry.
		if (removeContainerInfo == null) {
			removeContainerInfo = new ArrayList<RemoveSingleContainerInfo>();
		}
		return this.removeContainerInfo;
	}

}
