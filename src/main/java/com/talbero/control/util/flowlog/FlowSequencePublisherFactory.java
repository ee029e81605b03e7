/*
 * Turns the "publishers" configuration into one Properties set for each enabled publisher, and
 * creates publishers from such a set by reflection. Each set layers three sources in order:
 * caller-supplied defaults, an optional inherited defaults section, and the publisher's own
 * section. createFlowSequencePublisher then uses the "publisher-class" key of one combined set.
 */
package com.talbero.control.util.flowlog;

import com.talbero.control.util.ClassUtils;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default implementation of {@link IFlowSequencePublisherFactory}.
 *
 */
public class FlowSequencePublisherFactory implements IFlowSequencePublisherFactory
{
    @NotNull
    public static Properties[] getFlowSequencePublisherProperties(@NotNull PropertiesAccessor inConfigurationPropertiesAccessor,
                                                                  @Nullable Map inDefaultPublisherProperties)
    {
        final String publishersCsv = inConfigurationPropertiesAccessor.getResolvedStringPropertyValue("publishers");

        // A missing or empty "publishers" value yields an empty array rather than null.
        if (publishersCsv == null
                ||
            publishersCsv.isEmpty()) {
            return new Properties[0];
        }

        // split does not trim, so spaces around commas become part of the section names.
        final String []  publishers = publishersCsv.split(",");

        Collection<Properties>  publisherPropertiesList = new ArrayList<Properties>(publishers.length);


        for (String publisher : publishers) {

            Properties flowSequencePublisherProperties = new Properties();
            LOGGER.debug("publisher = " + publisher);
            // A missing "enabled" flag counts as enabled, and only an explicit false skips the
            // publisher.
            Boolean enabledFlag = inConfigurationPropertiesAccessor.getRawPropertyValue(Boolean.class, publisher, "enabled");
            if (enabledFlag != null  &&  !enabledFlag) {
                LOGGER.debug(String.format("  (skipped '%s'; disabled)", publisher));
                continue;
            }

            // This value is only logged. The class actually created comes from "publisher-class"
            // in the combined properties.
            final String  publisherClass = inConfigurationPropertiesAccessor.getResolvedStringPropertyValue(publisher, "publisher-class");
            LOGGER.debug("  class = " + publisherClass);

            // Later putAll calls overwrite earlier keys. A key set both in the Java defaults and
            // in the publisher's own section ends up with the publisher's value.
            if (inDefaultPublisherProperties != null) {
                LOGGER.debug("  java defaults are = " + inDefaultPublisherProperties);
                flowSequencePublisherProperties.putAll(inDefaultPublisherProperties);
            }

            final String  publisherDefaultSection = inConfigurationPropertiesAccessor.getResolvedStringPropertyValue(publisher, "inherit-defaults");
            if (publisherDefaultSection != null) {
                LOGGER.debug("  configuration defaults section = " + publisherDefaultSection);
                final Map publisherDefaultProperties = inConfigurationPropertiesAccessor.getRawSubproperties(publisherDefaultSection);
                LOGGER.debug("  defaults are = " + publisherDefaultProperties);
                flowSequencePublisherProperties.putAll(publisherDefaultProperties);
            }

            final Map  publisherOverrideProperties = inConfigurationPropertiesAccessor.getRawSubproperties(publisher);
            LOGGER.debug("  override properties = " + publisherOverrideProperties);
            flowSequencePublisherProperties.putAll(publisherOverrideProperties);
            LOGGER.debug("  combined properties = " + flowSequencePublisherProperties);
            publisherPropertiesList.add(flowSequencePublisherProperties);
        }

        return publisherPropertiesList.toArray(new Properties[publisherPropertiesList.size()]);
    }


    @NotNull
    public static Properties[] getFlowSequencePublisherProperties(@NotNull PropertiesAccessor inConfigurationPropertiesAccessor)
    {
        return getFlowSequencePublisherProperties(inConfigurationPropertiesAccessor, null);
    }



    @Override
    @NotNull
    public IFlowSequencePublisher createFlowSequencePublisher(@NotNull Properties inFlowSequencePublisherProperties)
                    throws BizViolation
    {
        // Passes the class name and the whole combined property set to ClassUtils. How a missing
        // class name or a failed creation surfaces depends on ClassUtils, which declares
        // BizViolation.
        return ClassUtils.newInstanceFromClassName(IFlowSequencePublisher.class, inFlowSequencePublisherProperties.getProperty("publisher-class"), inFlowSequencePublisherProperties);
    }



    private static final Logger LOGGER = Logger.getLogger(FlowSequencePublisherFactory.class);


}
