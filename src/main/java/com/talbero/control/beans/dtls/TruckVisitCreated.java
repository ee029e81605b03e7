package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TruckVisitCreated complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TruckVisitCreated">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/extension}TruckVisitBase">
 *       &lt;sequence>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TruckVisitCreated", namespace = "kalmar.com/TOS/extension")
public class TruckVisitCreated
    extends TruckVisitBase implements Serializable {

    /**
     * Empty extension of TruckVisitBase. Creating the visit sends just the truck identification,
     * visit ID and optional TagID.
     */
    private final static long serialVersionUID = 1L;

}
