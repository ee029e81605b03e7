package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 Identification of carrier.
 *             
 * 
 * <p>Java class for CarrierVisitIdentificationBase complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CarrierVisitIdentificationBase" abstract="true">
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
@XmlType(name = "CarrierVisitIdentificationBase", namespace = "kalmar.com/common/types")
@XmlSeeAlso({
    // JAXB can only unmarshal xsi:type values for subclasses it knows. Listing them here registers
    // them whenever this base is in the context.
    VesselVisitIdentification.class,
    TrainVisitIdentification.class
})
public abstract class CarrierVisitIdentificationBase
    implements Serializable
{

    // The base has no fields of its own, so only the subclass's content appears in the XML.
    private final static long serialVersionUID = 1L;

}
