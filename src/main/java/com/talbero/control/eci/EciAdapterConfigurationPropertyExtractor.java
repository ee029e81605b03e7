/*
 * Builds per-adapter configuration maps for the enabled ECI adapters and writes them out as an XML
 * document for the ESB. getEnabledEciAdapterConfigurationAsPropertyMaps reads each property named
 * in ECIADAPTER_PROPERTY_CONVERSIONS through two accessors per adapter, optionally drops adapters
 * via a predicate, and returns adapter ID to property map. convertAdapterPropertyMapsToXml
 * consumes that result, maps property names to element names with the same table, and appends
 * computed elements from ECIADAPTER_PROPERTY_HARDCODED. The class holds only constants and cannot
 * be instantiated.
 */
package com.talbero.control.eci;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.framework.esb.server.ESBServerHelper;

import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to extract all ECI adapter configuration properties (properties scoped for "com.talbero.eci") and create
 * XML configuration file(s) for ESB from the relevant ECI adapter configuration items.
 */
public final class EciAdapterConfigurationPropertyExtractor {

  /**
   * Create a map (ECI adapter ID to another map as ECI adapter configuration items).
   *
   * @param inEciConfiguration          ECI configuration providing properties to extract from
   * @param inFilterPredicateFunction   a predicate function to filter out unwanted ECI adapters (may be {@code null}
   *                                       to not filter anything)
   * @return the map as described above
   */
  public static Map<String, Map<String, String>> getEnabledEciAdapterConfigurationAsPropertyMaps(
      @NotNull final IEciConfiguration inEciConfiguration, @Nullable final Function<Map<String,
      String>, Boolean> inFilterPredicateFunction) {
    final PropertiesAccessor eciPropertiesAccessor = inEciConfiguration.getPropertiesAccessor();
    final Collection<String> enabledEciAdapterIds = inEciConfiguration.getEnabledEciAdapterIds();
    // A HashMap keeps no order, so the adapter order in the XML written from this result does not
    // follow the order of the enabled IDs.
    final Map<String, Map<String, String>> eciAdapterPropertiesMap = new HashMap<>(enabledEciAdapterIds.size());

    for (final String eciAdapterId : enabledEciAdapterIds) {
      // Sized to the conversion table because each adapter gets at most one entry per table row.
      final Map<String, String> eciAdapterProperties = new HashMap<>(ECIADAPTER_PROPERTY_CONVERSIONS.length);
      // class-structured properties and legacy settings; a legacy value takes precedence when present
      final PropertiesAccessor eciAdapterPropertiesAccessor = eciPropertiesAccessor.
          getSubpropertiesAccessor("com.talbero.eci", "instances", eciAdapterId).
          getConcatenatedAccessor(eciPropertiesAccessor);
      // The legacy path lacks the "instances" segment: for adapter ID A1 the current accessor uses
      // the segments com.talbero.eci, instances, A1, while this one uses com.talbero.eci, A1.
      final PropertiesAccessor eciLegacyAdapterPropertiesAccessor = eciPropertiesAccessor.
          getSubpropertiesAccessor("com.talbero.eci", eciAdapterId).
          getConcatenatedAccessor(eciPropertiesAccessor);

      // Every row's first column is read, regardless of whether the row has an XML name, so the
      // returned maps can hold properties that the XML writer skips.
      for (final String[] eciAdapterPropertyConversion : ECIADAPTER_PROPERTY_CONVERSIONS) {
        final String eciAdapterPropertyName = eciAdapterPropertyConversion[0];
        final String eciAdapterPropertyValue = getPropertyWithLegacyFallback(eciAdapterPropertyName,
            eciAdapterPropertiesAccessor, eciLegacyAdapterPropertiesAccessor);

        // Absent properties are left out rather than stored as null, so a later get returns null
        // and no XML element is written for them.
        if (eciAdapterPropertyValue != null) {
          eciAdapterProperties.put(eciAdapterPropertyName, eciAdapterPropertyValue);
        }
      }

      final boolean isOkayToKeep;

      if (inFilterPredicateFunction == null) {
        isOkayToKeep = true;
      }
      else {
        // The predicate sees the fully built property map of one adapter. If it returns null,
        // checkNotNull throws NullPointerException rather than treating the result as false.
        isOkayToKeep = Preconditions.checkNotNull(inFilterPredicateFunction.apply(eciAdapterProperties));
      }

      // A rejected adapter is dropped entirely; it does not appear as an empty entry.
      if (isOkayToKeep) {
        eciAdapterPropertiesMap.put(eciAdapterId, eciAdapterProperties);
      }

    }

    return eciAdapterPropertiesMap;
  }

  /**
   * Convert the ECI adapter ID to properties map to an XML configuration to pass on to the ESB adapter(s).
   *
   * @param inEciAdapterPropertyMaps an ECI adapter ID to ECI configuration property map (as written by
   *                                 {@link #getEnabledEciAdapterConfigurationAsPropertyMaps(IEciConfiguration, Function)}
   * @param inOutXmlOutputStream     the output stream to write an XML file to (will <b>not</b> get closed by this
   *                                 method)
   * @throws XMLStreamException thrown if an error occurs when writing the XML configuration file
   */
  public static void convertAdapterPropertyMapsToXml(
      @NotNull final Map<String, Map<String, String>> inEciAdapterPropertyMaps,
      @NotNull final OutputStream inOutXmlOutputStream) throws XMLStreamException {
    final XMLStreamWriter xmlStreamWriter =
        XMLOutputFactory.newInstance().createXMLStreamWriter(inOutXmlOutputStream);
    // These calls only bind the namespace and prefix in the writer's context; nothing is written
    // yet.
    xmlStreamWriter.setDefaultNamespace(XML_NAMESPACE_URI);
    xmlStreamWriter.setPrefix(XML_NAMESPACE_PREFIX, XML_NAMESPACE_URI);

    xmlStreamWriter.writeStartDocument();
    xmlStreamWriter.writeStartElement(XMLELEMENT_DOCROOT);
    // This must follow writeStartElement because namespace declarations attach to the currently
    // open start tag, here the root.
    xmlStreamWriter.writeDefaultNamespace(XML_NAMESPACE_URI);

    for (final Map.Entry<String, Map<String, String>> eciAdapterPropertyMapsEntry :
        inEciAdapterPropertyMaps.entrySet()) {
      final String eciAdapterId = eciAdapterPropertyMapsEntry.getKey();
      final Map<String, String> eciAdapterProperties = eciAdapterPropertyMapsEntry.getValue();
      xmlStreamWriter.writeStartElement(XMLELEMENT_ADAPTER);
      // The adapter ID always comes first inside each adapter element, under the element name
      // "name".
      writeXmlElement(xmlStreamWriter, XMLELEMENT_ADAPTERID, eciAdapterId);

      for (final String[] eciAdapterPropertyConversion : ECIADAPTER_PROPERTY_CONVERSIONS) {

        // Guards against rows with a single column or a null XML name. Every row in the current
        // table has both, so every property present in the map is written.
        if (eciAdapterPropertyConversion.length < 2 || eciAdapterPropertyConversion[1] == null) {
          // no XML name for this property
          continue;
        }

        final String eciAdapterPropertyName = eciAdapterPropertyConversion[0];
        final String eciXmlConfigurationPropertyName = eciAdapterPropertyConversion[1];
        // The lookup uses the property name from the first column, so the map keys must match that
        // column exactly; a missing property produces no element.
        final String effectivePropertyValue = eciAdapterProperties.get(eciAdapterPropertyName);

        if (effectivePropertyValue != null) {
          writeXmlElement(xmlStreamWriter, eciXmlConfigurationPropertyName, effectivePropertyValue);
        }

      }

      // Unlike table properties, computed elements are always written, with empty text when the
      // function returns null, so each adapter element ends with a connectorUrl element.
      for (final Map.Entry<String, Function<Map<String, String>, String>> hcp :
          ECIADAPTER_PROPERTY_HARDCODED.entrySet()) {
        final String hcpName = hcp.getKey();
        final String hcpValue = hcp.getValue().apply(eciAdapterProperties);

        writeXmlElement(xmlStreamWriter, hcpName, hcpValue == null ? "" : hcpValue);
      }

      xmlStreamWriter.writeEndElement();
    }

    xmlStreamWriter.writeEndElement();

    xmlStreamWriter.writeEndDocument();
    // Per the StAX contract, closing the writer flushes and frees it but does not close the
    // underlying output stream, which stays with the caller.
    xmlStreamWriter.close();
  }

  /**
   * Example: type "tls" with directConnection "true" and brokerUrl X gives X; type "dtls" without
   * directConnection gives the ESB VM broker URL; any other type, or no type, gives null.
   */
  @Nullable
  private static String getConnectorUrl(@NotNull final Map<String, String> inPropertyMap) {
    final String adapterType = inPropertyMap.get("type");

    if (!"tls".equals(adapterType) && !"dtls".equals(adapterType)) {
      // only TLS and DTLS adapters get a connector URL
      return null;
    }

    // Boolean.valueOf is true only for "true", ignoring case; a missing or other value falls
    // through to the VM broker URL.
    if (Boolean.valueOf(inPropertyMap.get("directConnection"))) {
      // This returns null if brokerUrl is unset, and the caller then writes an empty connectorUrl
      // element.
      return inPropertyMap.get("brokerUrl");
    }

    return ESBServerHelper.getESBVmBrokerURL();
  }

  private static void writeXmlElement(@NotNull final XMLStreamWriter inOutXmlStreamWriter,
      @NotNull final String inEciXmlConfigurationPropertyName, @NotNull final String inEffectivePropertyValue)
      throws XMLStreamException {
    inOutXmlStreamWriter.writeStartElement(inEciXmlConfigurationPropertyName);
    // writeCharacters escapes markup characters in the value, so configuration values cannot break
    // the XML structure.
    inOutXmlStreamWriter.writeCharacters(inEffectivePropertyValue);
    inOutXmlStreamWriter.writeEndElement();
  }

  @Nullable
  private static String getPropertyWithLegacyFallback(@NotNull final String inPropertyName,
      @NotNull final PropertiesAccessor inPropertiesAccessor,
      @NotNull final PropertiesAccessor inFallbackPropertiesAccessor) {
    // The legacy accessor is consulted first, so any non-null legacy value overrides the current
    // one, and a warning is logged for every property and adapter where that happens.
    final String fallbackPropertyValue = inFallbackPropertiesAccessor.getResolvedStringPropertyValue(inPropertyName);

    if (fallbackPropertyValue != null) {
      LOGGER.warn(String.format("legacy configuration value for(%s) taken; please update your configuration " +
              "(see ARGO-67447)", inPropertyName));
      return fallbackPropertyValue;
    }

    // Reached only when the legacy path yields null; this may itself return null, which the caller
    // treats as an absent property.
    return inPropertiesAccessor.getResolvedStringPropertyValue(inPropertyName);
  }

  private EciAdapterConfigurationPropertyExtractor() {
  }

  private static final Category LOGGER = Logger.getLogger(EciAdapterConfigurationPropertyExtractor.class);

  public static final String XML_NAMESPACE_URI = "urn:x-n4app:class:EciAdapterConfigurationPropertyExtractor";
  public static final String XML_NAMESPACE_PREFIX = "eciconf";
  public static final String XMLELEMENT_DOCROOT = "eci-adapters";
  public static final String XMLELEMENT_ADAPTER = "adapter";
  public static final String XMLELEMENT_ADAPTERID = "name";
  public static final String XMLELEMENT_ADAPTERTYPE = "adapterType";
  public static final String XMLELEMENT_DBDRIVER = "driverClassName";
  public static final String XMLELEMENT_DBURI = "url";
  public static final String XMLELEMENT_DBMAXWAIT = "maxwait";
  public static final String XMLELEMENT_DBLOGABANDONED = "logabandoned";
  public static final String XMLELEMENT_DBTESTONBORROW = "testonborrow";
  public static final String XMLELEMENT_DBVALIDATIONQUERY = "validationquery";
  public static final String XMLELEMENT_DBREMOVEABANDONEDTIMEOUT = "removeabandonedtimeout";
  public static final String XMLELEMENT_DBTESTWHILEIDLE = "testwhileidle";
  public static final String XMLELEMENT_DBREMOVEABANDONED = "removeabandoned";
  public static final String XMLELEMENT_DBTESTONRETURN = "testonreturn";
  public static final String XMLELEMENT_DBCONNECTIONPROPERTIES = "connectionproperties";
  public static final String XMLELEMENT_DBDEFAULTAUTOCOMMIT = "defaultautocommit";
  public static final String XMLELEMENT_DBINITIALSIZE = "initialsize";
  public static final String XMLELEMENT_DBMINEVICTABLEIDLETIMEMILLIS = "minevictableidletimemillis";
  public static final String XMLELEMENT_DBMINIDLE = "minidle";
  public static final String XMLELEMENT_DBVALIDATION_INTERVAL = "validationinterval";
  public static final String XMLELEMENT_DBJDBC_INTERCEPTORS = "jdbcinterceptors";
  public static final String XMLELEMENT_DBUSERNAME = "username";
  public static final String XMLELEMENT_DBPASSWORD = "password";
  public static final String XMLELEMENT_DBMAXACTIVE = "maxactive";
  public static final String XMLELEMENT_DBMAXIDLE = "maxidle";
  public static final String XMLELEMENT_BROKERURL = "brokerUrl";
  public static final String XMLELEMENT_DIRECTCONNECTION = "directConnection";
  public static final String XMLELEMENT_CONNECTORURL = "connectorUrl";
  public static final String XMLELEMENT_INBOUNDQUEUE = "inboundQueue";
  public static final String XMLELEMENT_OUTBOUNDQUEUE = "outboundQueue";
  /**
   * Row order sets the element order inside each adapter element; the first column is the
   * configuration property name, the second the XML element name.
   */
  private static final String[][] ECIADAPTER_PROPERTY_CONVERSIONS = {
      // { propertyname, xmlname } - if xmlname is {@code null} for the property, it will not be represented in the
      // generated XML
      {"type", XMLELEMENT_ADAPTERTYPE},
      {"DBDRIVER", XMLELEMENT_DBDRIVER},
      {"DBURI", XMLELEMENT_DBURI},
      {"DBMAXWAIT", XMLELEMENT_DBMAXWAIT},
      {"DBTESTONBORROW", XMLELEMENT_DBTESTONBORROW},
      {"DBVALIDATIONQUERY", XMLELEMENT_DBVALIDATIONQUERY},
      {"DBREMOVEABANDONEDTIMEOUT", XMLELEMENT_DBREMOVEABANDONEDTIMEOUT},
      {"DBTESTWHILEIDLE", XMLELEMENT_DBTESTWHILEIDLE},
      {"DBREMOVEABANDONED", XMLELEMENT_DBREMOVEABANDONED},
      {"DBTESTONRETURN", XMLELEMENT_DBTESTONRETURN},
      {"DBCONNECTIONPROPERTIES", XMLELEMENT_DBCONNECTIONPROPERTIES},
      {"DBDEFAULTAUTOCOMMIT", XMLELEMENT_DBDEFAULTAUTOCOMMIT},
      {"DBINITIALSIZE", XMLELEMENT_DBINITIALSIZE},
      {"DBMINEVICTABLEIDLETIMEMILLIS", XMLELEMENT_DBMINEVICTABLEIDLETIMEMILLIS},
      {"DBMINIDLE", XMLELEMENT_DBMINIDLE},
      {"DBVALIDATIONINTERVAL", XMLELEMENT_DBVALIDATION_INTERVAL},
      {"DBJDBCINTERCEPTORS", XMLELEMENT_DBJDBC_INTERCEPTORS},
      {"DBLOGABANDONED", XMLELEMENT_DBLOGABANDONED},
      {"DBUSERNAME", XMLELEMENT_DBUSERNAME},
      {"DBPASSWORD", XMLELEMENT_DBPASSWORD},
      {"brokerUrl", XMLELEMENT_BROKERURL},
      {"directConnection", XMLELEMENT_DIRECTCONNECTION},
      {"inboundQueue", XMLELEMENT_INBOUNDQUEUE},
      {"outboundQueue", XMLELEMENT_OUTBOUNDQUEUE},
      {"DBMAXACTIVE", XMLELEMENT_DBMAXACTIVE},
      {"DBMAXIDLE", XMLELEMENT_DBMAXIDLE}
  };
  /**
   * Each function receives one adapter's property map and returns the element text, or null for
   * empty text.
   */
  private static final Map<String, Function<Map<String, String>, String>> ECIADAPTER_PROPERTY_HARDCODED =
      ImmutableMap.of(XMLELEMENT_CONNECTORURL, EciAdapterConfigurationPropertyExtractor::getConnectorUrl);
}
