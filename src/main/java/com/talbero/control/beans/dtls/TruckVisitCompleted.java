package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TruckVisitCompleted complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TruckVisitCompleted">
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
@XmlType(name = "TruckVisitCompleted", namespace = "kalmar.com/TOS/extension")
public class TruckVisitCompleted
    extends TruckVisitBase implements Serializable {

    /**
     * No fields of its own. A completed visit is reported with the same three base values, and
     * only the type name separates it from the other truck visit events.
     */
    private final static long serialVersionUID = 1L;

}
