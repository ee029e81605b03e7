package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Complex data type to specify a stack in different types of areas.
 * <p>
 * <p>Java class for StackBase complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="StackBase">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
		name = "StackBase",
		namespace = "kalmar.com/common/types"
)
@XmlSeeAlso(
		{FixedStack.class, FixedLane.class, DynamicStack.class, TransferPointBase.class}
)
public abstract class StackBase
		implements Serializable {

	// Abstract and has no fields of its own, so a stack value must be a concrete subclass. Those
	// listed in @XmlSeeAlso are known to JAXB through this class and are told apart in XML by
	// xsi:type.
	private static final long serialVersionUID = 1L;

}
