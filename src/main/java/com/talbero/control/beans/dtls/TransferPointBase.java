package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransferPointBase complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TransferPointBase">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferPointBase", namespace = "kalmar.com/common/types")
@XmlSeeAlso({
        // Lists every concrete transfer point, so a TransferPointBase reference, as in the truck
        // visit events, can carry any of them through xsi:type. A new subtype must be added here.
        TransferPointBay.class,
        TransferPointLane.class,
        DynamicTransferPoint.class,
        DynamicTransferPointWithoutLane.class
})
public abstract class TransferPointBase
        extends StackBase implements Serializable {

    private final static long serialVersionUID = 1L;

}
