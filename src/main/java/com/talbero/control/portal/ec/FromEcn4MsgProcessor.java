/*
 * Turns each payload put into an observable map into a typed update message. Writers put XML
 * payloads into the map from getCachedEntityRxMap. getEcUpdateMessageObservable takes the payload
 * of every map update through toEcUpdateMessage and drops those that give null. Parse errors never
 * reach the stream, so a bad payload is skipped and later ones still flow.
 */
package com.talbero.control.portal.ec;

import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.cache.RxMap;

import java.io.StringReader;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import rx.Observable;

/**
 * Takes the messages equipment control sends for one yard and hands them on as
 * {@link EcUpdateMessage}s. Each message put in the cached map becomes one update, typed by the
 * form id of its payload; a payload without a known form id or a CHE id gives none.
 */
public class FromEcn4MsgProcessor {

    private static final Logger LOGGER = Logger.getLogger(FromEcn4MsgProcessor.class);

    /**
     * Backed by a ConcurrentHashMap, so payloads can be put from several threads. Each key is
     * whatever the writer chose for its message.
     */
    private final RxMap<Long, String> _cachedEntityRxMap =
            new RxMap<Long, String>("ecn4Messages", new ConcurrentHashMap<Long, String>());

    /**
     * @return the map into which the messages from equipment control are put, by key
     */
    @NotNull
    public RxMap<Long, String> getCachedEntityRxMap() {
        return _cachedEntityRxMap;
    }

    /**
     * @return the stream of update messages, one for each message put in the cached map; it ends
     * when the map is disposed
     */
    @NotNull
    public Observable<EcUpdateMessage> getEcUpdateMessageObservable() {
        // The second element of each update tuple is the payload; the key is discarded, so an
        // update message carries no key.
        return _cachedEntityRxMap.getUpdateObservable()
                .map(Tuple::getSecond)
                .map(FromEcn4MsgProcessor::toEcUpdateMessage)
                .filter(inMessage -> inMessage != null);
    }

    /**
     * Reads the form id of the message element and the CHE id of its che element.
     *
     * @return the update message, or null when the payload can't be read or names no known form
     * or no CHE
     */
    @Nullable
    private static EcUpdateMessage toEcUpdateMessage(@Nullable final String inPayload) {
        if (inPayload == null || inPayload.trim().isEmpty()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A payload with a DOCTYPE declaration fails to parse here and goes to the catch
            // below, giving no update.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse failures are thrown and logged below, not printed by the parser.
            builder.setErrorHandler(new DefaultHandler());
            Element message = builder.parse(new InputSource(new StringReader(inPayload))).getDocumentElement();
            // DOM returns the empty string for a missing attribute, so a message without formId
            // still reaches the converter, as the empty string.
            EcUpdateType updateType = EcUpdateTypeConverter.getEcUpdateTypeFromPayload(message.getAttribute("formId"));
            // Unlike the converter's direct-child lookup, this searches all descendants and takes
            // the first che in document order. With no che element, the id is empty.
            NodeList ches = message.getElementsByTagName("che");
            String cheId = ches.getLength() > 0 ? ((Element) ches.item(0)).getAttribute("CHID") : "";
            if (updateType == null || cheId.isEmpty()) {
                LOGGER.warn("Ignoring a message from equipment control without a known form id or a CHE id: " + inPayload);
                return null;
            }
            return new EcUpdateMessage(cheId, updateType, inPayload);
        } catch (Exception inException) {
            LOGGER.error("Unable to read a message from equipment control: " + inPayload, inException);
            return null;
        }
    }
}
