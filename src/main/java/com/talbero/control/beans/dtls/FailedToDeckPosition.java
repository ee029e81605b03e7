package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FailedToDeckPosition complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="FailedToDeckPosition">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}PositionBase">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FailedToDeckPosition", namespace = "kalmar.com/common/types")
public class FailedToDeckPosition
    extends PositionBase
    implements Serializable
{

    /**
     * This class adds no fields to PositionBase. Its type name alone tells it apart from other
     * positions in XML, so renaming the type changes the wire format.
     */
    private final static long serialVersionUID = 1L;

}
