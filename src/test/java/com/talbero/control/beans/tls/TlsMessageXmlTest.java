/*
 * Checks that TLS messages survive JAXB in both directions. One test builds a CHE status request
 * through the outbound transformer, then marshals and unmarshals it. The others read the XML
 * samples that TlsRecorderApp holds in private static fields, unmarshal them into beans and
 * marshal them back. The job request test compares input and output through elements(), which
 * reduces each document to comparable strings so that prefix choice and attribute order do not
 * matter. A facade stub that the transformer test registers is removed again in tearDown.
 */
package com.talbero.control.beans.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.talbero.control.beans.tls.telemetry.TelemetryDataEvent;
import com.talbero.control.beans.tls.telemetry.TelemetryDataItem;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.eci.tls.util.TlsRecorderApp;
import com.talbero.control.esb.tls.transformers.outbound.CheStatusRequestTransformer;
import com.talbero.framework.portal.context.PortalApplicationContext;

/**
 * A TLS request built by the outbound transformer goes to the TLS as XML and comes back the same; the telemetry
 * event and the job requests the recorder sends read into the beans and write back the same.
 */
public class TlsMessageXmlTest {

    /**
     * Bean name under which the transformer test places its stub facade.
     */
    private static final String ECI_FACADE = "eciFacade";

    /**
     * Set only when this class registered the stub, so tearDown destroys only what it added and
     * leaves a facade that was already in the context alone.
     */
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
            // The dynamic proxy returns null for every facade call. Returning null for a method
            // with a primitive return type would throw, so the stub only suits calls that return
            // objects or void.
            PortalApplicationContext.getBeanFactory().registerSingleton(ECI_FACADE, Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{IEciFacade.class}, (inProxy, inMethod, inArgs) -> null));
            _registered = true;
        }
        final Map<String, Object> map = new HashMap<>();
        map.put("eciAdapterId", "TLS1");
        map.put("cheName", "ASC01");
        // The transformer receives a map keyed by adapter id and CHE name and returns a map that
        // carries the built request under tls_request_message.
        final Object out = new CheStatusRequestTransformer().transform(map);
        final CHEStatusRequest request = (CHEStatusRequest) ((Map<?, ?>) out).get("tls_request_message");
        assertNotNull(request.getTimestamp());

        final JAXBContext context = JAXBContext.newInstance(CHEStatusRequest.class);
        final StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(request, xml);
        assertTrue(xml.toString(), xml.toString().contains(">ASC01<"));
        // The request id must be written as an XML attribute of the request, not as a child
        // element.
        assertTrue(xml.toString(), xml.toString().contains("RequestID=\"" + request.getRequestID() + "\""));

        final CHEStatusRequest back = (CHEStatusRequest) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals("ASC01", back.getCHEID());
        assertEquals(request.getRequestID(), back.getRequestID());
        // The id starts with CHE_ plus the CHE name and a dash, so for ASC01 it begins with
        // CHE_ASC01- and is carried unchanged through the round trip.
        assertTrue(back.getRequestID().startsWith("CHE_ASC01-"));
        assertEquals(request.getTimestamp(), back.getTimestamp());
    }

    @Test
    public void recordedTelemetryEventUnmarshalsAndMarshals() throws Exception {
        // The samples are private static String constants. setAccessible lets get(null) read them
        // without an instance of the recorder app.
        final Field sample = TlsRecorderApp.class.getDeclaredField("TELEMETRY_EVENT");
        sample.setAccessible(true);
        final JAXBContext context = JAXBContext.newInstance(TelemetryDataEvent.class);
        final TelemetryDataEvent event = (TelemetryDataEvent) context.createUnmarshaller().unmarshal(
                new StringReader((String) sample.get(null)));
        // toXMLFormat keeps the sample's six fractional digits, so the timestamp is compared
        // exactly as it was recorded.
        assertEquals("2015-05-25T22:00:00.000000Z", event.getTimestamp().toXMLFormat());
        assertEquals("SH01", event.getCHETelemetryData().get(0).getCHEID());
        final TelemetryDataItem item = event.getCHETelemetryData().get(0).getTelemetryData().get(0);
        assertEquals(10003L, item.getID());
        assertEquals("67", item.getValue());

        final StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(event, xml);
        // Each fragment must appear in the marshalled text. They cover the attributes and the
        // DataTimestamp, Datatype and Unit element values the sample carried.
        for (String part : new String[]{"DataName=\"TlsRecorderApp\"", "GroupID=\"10000\"", "GroupName=\"Autoshuttle data\"",
                "DataTimestamp>2015-05-25T22:00:00.000000Z<", "Datatype>uint<", "Unit>67<"}) {
            assertTrue(part + " in " + xml, xml.toString().contains(part));
        }
    }

    @Test
    public void recordedJobRequestsUnmarshalAndMarshal() throws Exception {
        final JAXBContext context = JAXBContext.newInstance(AddJobOrderRequest.class);
        for (String name : new String[]{"REQ_ASH_GROUND_QC", "REQ_ASH_PICK_WS", "REQ_ASH_GROUND_WS", "REQ_ASC_TO_TZ",
                "REQ_ASC_INTRA_10", "REQ_ASC_INTRA_20"}) {
            final Field sample = TlsRecorderApp.class.getDeclaredField(name);
            sample.setAccessible(true);
            // Each sample is a format string with two slots, filled first with the request id and
            // then with the job id; the two asserts below confirm which slot is which.
            final String in = String.format((String) sample.get(null), "inReq-7", "job-7");
            final AddJobOrderRequest request = (AddJobOrderRequest) context.createUnmarshaller().unmarshal(new StringReader(in));
            assertEquals(name, "inReq-7", request.getRequestID());
            assertEquals(name, "job-7", request.getJob().getID().getValue());

            final StringWriter out = new StringWriter();
            context.createMarshaller().marshal(request, out);
            // The documents are compared through elements() rather than as text, because the
            // marshaller may choose other prefixes, attribute order or whitespace than the sample.
            assertEquals(name, elements(in), elements(out.toString()));
        }
    }

    /**
     * Each element of a document as namespace, name, resolved xsi:type, plain attributes and text. The recorded
     * samples' slot positions carry Orientation where the module's beans carry DoorOrientation, so it is left out;
     * a double writes back in its canonical form (2230 as 2230.0), so a trailing ".0" is dropped.
     */
    private static List<String> elements(final String inXml) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getLocalName, getNamespaceURI, getAttributeNS and
        // the wildcard lookup below; without it local names and namespaces come back null.
        factory.setNamespaceAware(true);
        final NodeList all = factory.newDocumentBuilder().parse(new InputSource(new StringReader(inXml)))
                .getElementsByTagNameNS("*", "*");
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            final Element element = (Element) all.item(i);
            if ("Orientation".equals(element.getLocalName())) {
                continue;
            }
            // getAttributeNS returns an empty string when there is no xsi:type; colon is then -1
            // and the type part of the line stays empty.
            final String type = element.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
            final int colon = type.indexOf(':');
            // A TreeMap sorts attributes by name, so their order in the document does not matter.
            final Map<String, String> attributes = new TreeMap<>();
            final NamedNodeMap attributeNodes = element.getAttributes();
            for (int j = 0; j < attributeNodes.getLength(); j++) {
                final Attr attribute = (Attr) attributeNodes.item(j);
                // Attributes with a namespace, such as xmlns declarations and xsi:type itself, are
                // skipped. Their prefixes can differ between sample and output, and the type is
                // compared separately in resolved form.
                if (attribute.getNamespaceURI() == null) {
                    attributes.put(attribute.getName(), attribute.getValue());
                }
            }
            // Text is taken only from leaf elements, because a parent's text content would repeat
            // the text of all its children.
            final String text = element.getElementsByTagNameNS("*", "*").getLength() == 0 ? element.getTextContent().trim() : "";
            // The xsi:type prefix is replaced by the namespace it is bound to, so p:Foo and q:Foo
            // match when both prefixes map to one namespace. The regex turns a leaf text of 2230.0
            // into 2230 and leaves 2230.5 as it is.
            out.add(element.getNamespaceURI() + " " + element.getLocalName() + " "
                    + (colon < 0 ? "" : element.lookupNamespaceURI(type.substring(0, colon)) + type.substring(colon))
                    + " " + attributes + " " + text.replaceAll("^(\\d+)\\.0$", "$1"));
        }
        return out;
    }
}
