package com.talbero.control.beans.dtls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Event carrying the estimated move times (EMT) of the container moves of a work queue.
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{kalmar.com/TOS/extension}Event">
 *       &lt;sequence>
 *         &lt;element name="WorkQueueID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="EstimatedMoveTime" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="ContainerMoveID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;element name="EMT" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "workQueueID",
    "estimatedMoveTime"
})
@XmlRootElement(name = "UpdateEstimatedMoveTimeEvent", namespace = "kalmar.com/TOS/extension")
public class UpdateEstimatedMoveTimeEvent
    extends Event implements Serializable {

    // A root element of its own in the TOS extension namespace. Its type is anonymous (empty
    // name), so no named schema type exists for other types to reference.
    private final static long serialVersionUID = 1L;
    // Required and identifies the work queue the estimates belong to. The estimates themselves may
    // be absent.
    @XmlElement(name = "WorkQueueID", namespace = "kalmar.com/TOS/extension", required = true)
    protected String workQueueID;
    // minOccurs 0, so an event with an empty list is valid and carries no EstimatedMoveTime
    // elements. Each entry pairs one ContainerMoveID with one EMT.
    @XmlElement(name = "EstimatedMoveTime", namespace = "kalmar.com/TOS/extension")
    protected List<EstimatedMoveTime> estimatedMoveTime;

    /**
     * Gets the value of the workQueueID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWorkQueueID() {
        return workQueueID;
    }

    /**
     * Sets the value of the workQueueID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWorkQueueID(String value) {
        this.workQueueID = value;
    }

    /**
     * Gets the value of the estimatedMoveTime property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is do not a <CODE>set</CODE> method for the estimatedMoveTime property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEstimatedMoveTime().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EstimatedMoveTime }
     * 
     * 
     */
    public List<EstimatedMoveTime> getEstimatedMoveTime() {
        // Lazily created. Nothing here rejects two entries for the same ContainerMoveID; both are
        // written in list order.
        if (estimatedMoveTime == null) {
            estimatedMoveTime = new ArrayList<EstimatedMoveTime>();
        }
        return this.estimatedMoveTime;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="ContainerMoveID" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="EMT" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "containerMoveID",
        "emt"
    })
    public static class EstimatedMoveTime
        implements Serializable
    {

        // A static nested class, so entries can be created without an enclosing event. JAXB relies
        // on the default no-argument constructor.
        private final static long serialVersionUID = 1L;
        @XmlElement(name = "ContainerMoveID", namespace = "kalmar.com/TOS/extension", required = true)
        protected String containerMoveID;
        // Written as xsd:dateTime. A timezone offset set on the XMLGregorianCalendar is written
        // with the value, and an unset one is left out.
        @XmlElement(name = "EMT", namespace = "kalmar.com/TOS/extension", required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar emt;

        /**
         * Gets the value of the containerMoveID property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getContainerMoveID() {
            return containerMoveID;
        }

        /**
         * Sets the value of the containerMoveID property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setContainerMoveID(String value) {
            this.containerMoveID = value;
        }

        /**
         * Gets the value of the emt property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getEMT() {
            // The accessor is getEMT, while the field and the propOrder entry are emt. The
            // propOrder must name the field, not the XML element.
            return emt;
        }

        /**
         * Sets the value of the emt property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setEMT(XMLGregorianCalendar value) {
            this.emt = value;
        }

    }

}
