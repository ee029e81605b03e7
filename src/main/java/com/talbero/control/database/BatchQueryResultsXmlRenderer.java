/*
 * Streams batched query results as XML through a caller-supplied XMLStreamWriter, one query
 * element per batch. Each batch must be driven in the order startBatch, any number of processMap
 * calls, then endBatch. startBatch opens the query element with the batch map as attributes and
 * leaves it open, and each processMap writes one row element of column children inside it.
 * endBatch optionally adds a note element and then closes the query element. The three callbacks
 * share only the writer, so skipping endBatch or interleaving batches leaves elements unbalanced,
 * and any XMLStreamException is rethrown wrapped in BizFailure.
 */
package com.talbero.control.database;

import com.talbero.control.eci.api.IMapBatchProcessor;
import com.talbero.framework.util.BizFailure;

import java.util.Arrays;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of IMapBatchProcessor which streams batched query results to an XML stream writer.<br>
 * Intended for use in conjunction with DatabaseDumperHelper.executeBatchQueries.
 * @see DatabaseDumperHelper#executeBatchQueries
 * @see IMapBatchProcessor
 */

public class BatchQueryResultsXmlRenderer implements IMapBatchProcessor<Void, String, Object> {

    /**
     * Names used in the emitted XML: rows hold column elements that carry a name attribute, and a
     * null column value is marked by a null attribute set to true instead of text.
     */
    private static final String XML_COLUMN_ELEMENT = "column";
    private static final String XML_ROW_ELEMENT = "row";
    private static final String XML_QUERY_ELEMENT = "query";
    private static final String XML_NOTE_ELEMENT = "note";
    private static final String XML_NAME_ATTRIBUTE = "name";
    private static final String XML_NULL_ATTRIBUTE = "null";
    private static final String XML_NULLATTRIBUTE_TRUE = "true";

    /**
     * The writer belongs to the caller, which must write any enclosing root element and end the
     * document; this class never flushes or closes it.
     */
    public BatchQueryResultsXmlRenderer(@NotNull XMLStreamWriter inXMLStreamWriter) {
        _xmlStreamWriter = inXMLStreamWriter;
    }

    @Override
    public void startBatch(@NotNull Map<String, Object> inMap) throws BizFailure {
        // Opens the query element and leaves it open so later rows nest inside it until endBatch.
        // Null values are dropped and keys are lowercased, so a header row of NAME=ORDERS,
        // COUNT=12 becomes attributes name and count.
        writeStartElementWithAttributes(XML_QUERY_ELEMENT, inMap);
    }

    @Nullable
    @Override
    public Void processMap(@NotNull Map<String, Object> inMap) throws BizFailure {
        try {
            _xmlStreamWriter.writeStartElement(XML_ROW_ELEMENT);
            for (Map.Entry<String, Object> mapEntry : inMap.entrySet()) {
                final String columnName = mapEntry.getKey();
                if (columnName == null) {
                    // nothing reasonable we can do about this
                    continue;
                }
                // Only a null value gets the null attribute; any other value is converted here and
                // becomes the element's text content.
                final String columnValue = objectToString(mapEntry.getValue());
                _xmlStreamWriter.writeStartElement(XML_COLUMN_ELEMENT);
                _xmlStreamWriter.writeAttribute(XML_NAME_ATTRIBUTE, columnName);
                if (columnValue == null) {
                    _xmlStreamWriter.writeAttribute(XML_NULL_ATTRIBUTE, XML_NULLATTRIBUTE_TRUE);
                }
                else {
                    _xmlStreamWriter.writeCharacters(columnValue);
                }
                _xmlStreamWriter.writeEndElement();
            }
            // Closes the row only; the enclosing query element stays open for further rows.
            _xmlStreamWriter.writeEndElement();
            return null;
        }
        catch (XMLStreamException xmlStreamException) {
            throw BizFailure.wrap(xmlStreamException);
        }
    }

    @Override
    public void endBatch(@NotNull Map<String, Object> inMap) throws BizFailure {
        try {
            // An empty map, which is what the helper passes when no truncation occurred, writes no
            // note, so only the query element is closed.
            if (!inMap.isEmpty()) {
                // promote as an attribute any value (or information contained) in the map provided
                writeStartElementWithAttributes(XML_NOTE_ELEMENT, inMap);
                _xmlStreamWriter.writeEndElement();
            }
            // This second end element closes the query element opened by startBatch.
            _xmlStreamWriter.writeEndElement();
        }
        catch (XMLStreamException xmlStreamException) {
            throw BizFailure.wrap(xmlStreamException);
        }
    }

    /**
     * Creates a string representation for the object provided in an "appropriate" manner.
     * @param inObject the object for which a string representation is to be rendered
     * @return the string representation rendered for the given object; null will be returned if the object provide
     * is null.
     */
    @Nullable
    private static String objectToString(@Nullable final Object inObject) {
        // Primitive arrays are rendered element by element, so a byte[] holding 1 and 2 becomes
        // [1, 2]. Every other value, including Object arrays and float[], falls through to its own
        // toString. Null stays null so callers can tell a SQL NULL from text.
        if (inObject == null) {
            return null;
        }
        else if (inObject instanceof long[]) {
            return Arrays.toString((long[]) inObject);
        }
        else if (inObject instanceof int[]) {
            return Arrays.toString((int[]) inObject);
        }
        else if (inObject instanceof short[]) {
            return Arrays.toString((short[]) inObject);
        }
        else if (inObject instanceof char[]) {
            return Arrays.toString((char[]) inObject);
        }
        else if (inObject instanceof byte[]) {
            return Arrays.toString((byte[]) inObject);
        }
        else if (inObject instanceof boolean[]) {
            return Arrays.toString((boolean[]) inObject);
        }
        else if (inObject instanceof double[]) {
            return Arrays.toString((double[]) inObject);
        }
        return inObject.toString();
    }

    /**
     * Writes a start element with one attribute per non-null map value, named by the lowercased
     * key, and leaves the element open for the caller to end.
     */
    private void writeStartElementWithAttributes(@NotNull String inElementName, @NotNull Map<String, Object> inMap)
            throws BizFailure {
        try {
            _xmlStreamWriter.writeStartElement(inElementName);
            for (Map.Entry<String, Object> mapEntry : inMap.entrySet()) {
                final String value = objectToString(mapEntry.getValue());
                if (value == null) {
                    continue;
                }
                _xmlStreamWriter.writeAttribute(mapEntry.getKey().toLowerCase(), value);
            }
        }
        catch (XMLStreamException xmlStreamException) {
            throw BizFailure.wrap(xmlStreamException);
        }
    }

    /**
     * Shared by all three callbacks; everything they emit goes to it in call order.
     */
    @NotNull private final XMLStreamWriter _xmlStreamWriter;
}
