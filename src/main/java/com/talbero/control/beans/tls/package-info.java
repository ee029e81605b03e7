/**
 * Messages and types exchanged with the TLS. The types and their child elements are qualified in
 * the types namespace; a message's root element is in the messages namespace and its own child
 * elements are unqualified.
 */
@XmlSchema(namespace = "kalmar.com/SN4/types", elementFormDefault = XmlNsForm.QUALIFIED)
package com.talbero.control.beans.tls;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
