package com.talbero.control.beans.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import com.talbero.control.beans.tls.telemetry.TelemetryDataEvent;
import com.talbero.control.beans.tls.telemetry.TelemetryDataItem;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.eci.tls.util.TlsRecorderApp;
import com.talbero.control.esb.tls.transformers.outbound.CheStatusRequestTransformer;
import com.talbero.framework.portal.context.PortalApplicationContext;

/**
 * A TLS request built by the outbound transformer goes to the TLS as XML and comes back the same; the telemetry
 * event the recorder sends reads into the beans.
 */
public class TlsMessageXmlTest {

    private static final String ECI_FACADE = "eciFacade";

    private boolean _registered;

    @After
    public void tearDown() {
        if (_registered) {
            ((DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory()).destroySingleton(ECI_FACADE);
        }
    }

    @Test
    public void cheStatusRequestFromTransformerMarshalsAndUnmarshals() throws Exception {
        // An adapter with no outbound field transformer: the built request passes through unchanged.
        if (!PortalApplicationContext.containsBean(ECI_FACADE)) {
            PortalApplicationContext.getBeanFactory().registerSingleton(ECI_FACADE, Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{IEciFacade.class}, (inProxy, inMethod, inArgs) -> null));
            _registered = true;
        }
        final Map<String, Object> map = new HashMap<>();
        map.put("eciAdapterId", "TLS1");
        map.put("cheName", "ASC01");
        final Object out = new CheStatusRequestTransformer().transform(map);
        final CHEStatusRequest request = (CHEStatusRequest) ((Map<?, ?>) out).get("tls_request_message");
        assertNotNull(request.getTimestamp());

        final JAXBContext context = JAXBContext.newInstance(CHEStatusRequest.class);
        final StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(request, xml);
        assertTrue(xml.toString(), xml.toString().contains(">ASC01<"));
        assertTrue(xml.toString(), xml.toString().contains("RequestID=\"" + request.getRequestID() + "\""));

        final CHEStatusRequest back = (CHEStatusRequest) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals("ASC01", back.getCHEID());
        assertEquals(request.getRequestID(), back.getRequestID());
        assertTrue(back.getRequestID().startsWith("CHE_ASC01-"));
        assertEquals(request.getTimestamp(), back.getTimestamp());
    }

    @Test
    public void recordedTelemetryEventUnmarshalsAndMarshals() throws Exception {
        final Field sample = TlsRecorderApp.class.getDeclaredField("TELEMETRY_EVENT");
        sample.setAccessible(true);
        final JAXBContext context = JAXBContext.newInstance(TelemetryDataEvent.class);
        final TelemetryDataEvent event = (TelemetryDataEvent) context.createUnmarshaller().unmarshal(
                new StringReader((String) sample.get(null)));
        assertEquals("2015-05-25T22:00:00.000000Z", event.getTimestamp().toXMLFormat());
        assertEquals("SH01", event.getCHETelemetryData().get(0).getCHEID());
        final TelemetryDataItem item = event.getCHETelemetryData().get(0).getTelemetryData().get(0);
        assertEquals(10003L, item.getID());
        assertEquals("67", item.getValue());

        final StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(event, xml);
        for (String part : new String[]{"DataName=\"TlsRecorderApp\"", "GroupID=\"10000\"", "GroupName=\"Autoshuttle data\"",
                "DataTimestamp>2015-05-25T22:00:00.000000Z<", "Datatype>uint<", "Unit>67<"}) {
            assertTrue(part + " in " + xml, xml.toString().contains(part));
        }
    }
}
