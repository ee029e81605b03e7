package com.talbero.control.beans.dtls;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ErrorJob complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ErrorJob">
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/common/types}ErrorBase">
 *       &lt;sequence>
 *         &lt;element name="ReasonCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorJob", namespace = "kalmar.com/TOS/job/types", propOrder = {
    "reasonCode"
})
public class ErrorJob
    extends ErrorBase
    implements Serializable {

    // This type is registered in the job types namespace, while ErrorGeneric uses the common types
    // namespace. Both extend ErrorBase, so either can be carried where an ErrorBase is expected.
    private final static long serialVersionUID = 1L;
    // The enum is written as its XmlEnumValue string, such as UnknownCHE, not as its Java constant
    // name. Field access binds this field directly.
    @XmlElement(name = "ReasonCode", required = true)
    @XmlSchemaType(name = "string")
    protected JobErrorEnum reasonCode;

    /**
     * Gets the value of the reasonCode property.
     *
     * @return
     *     possible object is
     *     {@link JobErrorEnum }
     *
     */
    public JobErrorEnum getReasonCode() {
        return reasonCode;
    }

    /**
     * Sets the value of the reasonCode property.
     *
     * @param value
     *     allowed object is
     *     {@link JobErrorEnum }
     *
     */
    public void setReasonCode(JobErrorEnum value) {
        this.reasonCode = value;
    }

}
