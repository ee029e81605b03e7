package com.talbero.argo.util;

import com.talbero.argo.business.api.ArgoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's XML helpers: only what this module calls. */
public class XmlUtil {
    /** The namespace of the platform's XML messages (this stand-in's own name for it). */
    public static final Namespace ARGO_NAMESPACE = Namespace.getNamespace("argo", "urn:talbero:argo");

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final Logger LOGGER = Logger.getLogger(XmlUtil.class);

    private XmlUtil() {
    }

    /** Parses an XML file (from disk, or else from the class path); null when it can't be read. */
    @Nullable
    public static Document load(@NotNull final String inPath) {
        try (InputStream in = ArgoUtils.getFileInputStream(inPath)) {
            return new SAXBuilder().build(in);
        } catch (IOException | UncheckedIOException | JDOMException e) {
            LOGGER.error("Could not load XML document " + inPath, e);
            return null;
        }
    }

    /** The element as XML text, pretty-printed or compact. */
    @NotNull
    public static String toString(@NotNull final Element inElement, final boolean inPrettyPrint) {
        return new XMLOutputter(inPrettyPrint ? Format.getPrettyFormat() : Format.getCompactFormat()).outputString(inElement);
    }

    /** The attribute's text; null when absent. */
    @Nullable
    public static String getAttributeStringValue(@NotNull final Element inElement, @NotNull final String inName, @Nullable final Namespace inNamespace) {
        String value = inNamespace == null ? inElement.getAttributeValue(inName) : inElement.getAttributeValue(inName, inNamespace);
        if (value == null && inNamespace != null) {
            value = inElement.getAttributeValue(inName);
        }
        return value;
    }

    /** The attribute as an Integer; null when absent. */
    @Nullable
    public static Integer getAttributeIntegerValue(@NotNull final Element inElement, @NotNull final String inName, @Nullable final Namespace inNamespace) {
        final String value = trimmed(inElement, inName, inNamespace);
        return value == null ? null : Integer.valueOf(value);
    }

    /** The attribute as a Long; null when absent. */
    @Nullable
    public static Long getAttributeLongValue(@NotNull final Element inElement, @NotNull final String inName, @Nullable final Namespace inNamespace) {
        final String value = trimmed(inElement, inName, inNamespace);
        return value == null ? null : Long.valueOf(value);
    }

    /** The attribute as a Double; null when absent. */
    @Nullable
    public static Double getAttributeDoubleValue(@NotNull final Element inElement, @NotNull final String inName, @Nullable final Namespace inNamespace) {
        final String value = trimmed(inElement, inName, inNamespace);
        return value == null ? null : Double.valueOf(value);
    }

    /** The attribute as a Boolean; null when absent. */
    @Nullable
    public static Boolean getAttributeBooleanValue(@NotNull final Element inElement, @NotNull final String inName, @Nullable final Namespace inNamespace) {
        final String value = trimmed(inElement, inName, inNamespace);
        return value == null ? null : Boolean.valueOf(value);
    }

    /** The attribute as a date (yyyy-MM-ddTHH:mm:ss) in the given time zone; null when absent. */
    @Nullable
    public static Date getAttributeDateValue(@NotNull final Element inElement, @NotNull final String inName, @Nullable final Namespace inNamespace,
                                             @NotNull final TimeZone inTimeZone) {
        final String value = trimmed(inElement, inName, inNamespace);
        if (value == null) {
            return null;
        }
        final SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setTimeZone(inTimeZone);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Attribute " + inName + " is no date: " + value, e);
        }
    }

    @Nullable
    private static String trimmed(final Element inElement, final String inName, final Namespace inNamespace) {
        final String value = getAttributeStringValue(inElement, inName, inNamespace);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
