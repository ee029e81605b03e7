/*
 * Checks that a CHE status event survives a JAXB round trip. The status gets one operational
 * value, remote mode and one limp mode, and is wrapped in a timestamped event. The event is then
 * marshalled to XML, read back, and compared field by field.
 */
package com.talbero.control.beans.dtls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;

/**
 * A DTLS status event goes to the equipment control as XML and comes back the same.
 */
public class DtlsMessageXmlTest {

    @Test
    public void cheStatusEventMarshalsAndUnmarshals() throws Exception {
        final CHEStatus status = new CHEStatus();
        status.setCHEID("ASC01");
        // values()[0] takes whichever constant comes first, so the test does not depend on
        // particular operational or limp mode names.
        status.setOperational(CHEOperationalStatusEnum.values()[0]);
        status.setMode(CHEModeEnum.REMOTE);
        status.getLimpMode().add(CHELimpModeEnum.values()[0]);
        final CHEStatusEvent event = new CHEStatusEvent();
        event.setCHEStatus(status);
        event.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-12-14T10:15:30Z"));

        final JAXBContext context = JAXBContext.newInstance(CHEStatusEvent.class);
        final StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(event, xml);
        // The mode must appear as the text Remote, so the enum must write its XML value rather
        // than the Java constant name REMOTE.
        assertTrue(xml.toString(), xml.toString().contains(">Remote<"));

        final CHEStatusEvent back = (CHEStatusEvent) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals("ASC01", back.getCHEStatus().getCHEID());
        assertEquals(CHEModeEnum.REMOTE, back.getCHEStatus().getMode());
        assertEquals(status.getOperational(), back.getCHEStatus().getOperational());
        // Limp modes are compared as lists, so both their order and their count must survive the
        // round trip.
        assertEquals(status.getLimpMode(), back.getCHEStatus().getLimpMode());
        assertEquals(event.getTimestamp(), back.getTimestamp());
    }
}
