package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TargetBase complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TargetBase">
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
@XmlType(name = "TargetBase", namespace = "kalmar.com/TOS/common/types")
@XmlSeeAlso({
        // Registers the concrete targets with the JAXB context. A field typed TargetBase can then
        // be written and read back as its subtype through xsi:type; a subtype left off this list
        // cannot.
        SingleTwinBuildTarget.class,
        SingleTarget.class,
        TwinTarget.class,
        SingleTandemBuildTarget.class,
        SingleQuadBuildTarget.class,
        TwinQuadBuildTarget.class
})
public abstract class TargetBase implements Serializable {

    private final static long serialVersionUID = 1L;

}
