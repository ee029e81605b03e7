/*
 * A position subtype with no fields of its own: only the inherited Tentative attribute is written,
 * and PositionBase lists it so that JAXB binds it.
 */
package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Position that carries no location data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoPosition", namespace = "kalmar.com/common/types")
public class NoPosition
    extends PositionBase
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
