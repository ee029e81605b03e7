package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TruckVisitCancelled complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TruckVisitCancelled">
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
@XmlType(name = "TruckVisitCancelled", namespace = "kalmar.com/TOS/extension")
public class TruckVisitCancelled
    extends TruckVisitBase implements Serializable {

    /**
     * Adds no fields. This event carries only the TruckVisitBase identification, and its meaning
     * comes from the event type itself.
     */
    private final static long serialVersionUID = 1L;

}
