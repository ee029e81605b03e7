/*
 * Wraps one JMX remote connection and reads MBean metadata and attribute values through it.
 * connect must come first: it opens the connector and stores it in the single field that every
 * query method reaches through getMbeanServerConnection, which throws IllegalStateException while
 * no connector is set. The load methods fill caller-supplied collections or maps instead of
 * returning new ones, so results can be gathered across several calls. loadAttributeValues falls
 * back on loadAttributeNames when no names are given. disconnect closes the connector but leaves
 * the field set.
 */
package com.talbero.control.util.mbeans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MBeanAccessor {

    @NotNull
    public MBeanAccessor connect(@NotNull String inJmxServerHostName,
                                              int inJmxServerHostPort) throws IOException {
        final String jmxServiceUrlString = String.format(SERVICE_JMX_RMI_JNDI_RMI_S_S_JMXRMI, inJmxServerHostName, inJmxServerHostPort);
        final JMXServiceURL jmxServiceUrl = new JMXServiceURL(jmxServiceUrlString);

        // A refused or unreachable server surfaces as IOException before the assignment, so the
        // field keeps its earlier value.
        _jmxConnector = JMXConnectorFactory.connect(jmxServiceUrl);
        return this;
    }

    @NotNull
    public MBeanAccessor disconnect() throws IOException {
        // An accessor that never connected has nothing to close, so this can run in a finally
        // block after a failed connect.
        if (_jmxConnector != null) {
            _jmxConnector.close();
        }

        return this;
    }

    @Nullable
    public Object getAttributeValue(@NotNull String inCanonicalName,
                                    @NotNull String inAttributeName  // e.g. "CacheEditBufferGarbageCollectionCount"
    ) throws JMException, IOException {

        // A malformed name throws MalformedObjectNameException, a JMException subtype, before any
        // remote call is made.
        final ObjectName beanName = new ObjectName(inCanonicalName);

        return getMbeanServerConnection().getAttribute(beanName, inAttributeName);
    }

    public void loadAttributeValues(@NotNull Map<String, Object> inOutAttributeValues,
                                    @NotNull String inCanonicalName,
                                    @NotNull String... inAttributeNames // e.g. { "CacheEditBufferGarbageCollectionCount", "CacheEditBufferPoolCount", " CacheEditBufferPoolNumberChecked"}
    ) throws JMException, IOException {

        final ObjectName beanName = new ObjectName(inCanonicalName);

        String[] attributes;
        // An empty varargs array means every attribute that the MBean's MBeanInfo declares, at the
        // cost of one extra remote call to fetch the names.
        if (inAttributeNames.length != 0) {
            attributes = inAttributeNames;
        } else {
            Collection<String> attributeNames = new ArrayList<String>();
            loadAttributeNames(attributeNames, inCanonicalName);
            attributes = attributeNames.toArray(new String[attributeNames.size()]);
        }

        final MBeanServerConnection mbeanServerConnection = getMbeanServerConnection();
        // Each name is one remote getAttribute call. If one fails, the exception leaves the
        // earlier values already in the caller's map, and a repeated name just overwrites its own
        // entry.
        for (String attributeName : attributes) {
            inOutAttributeValues.put(
                    attributeName,
                    mbeanServerConnection.getAttribute(
                            beanName,
                            attributeName
                    )
            );
        }
    }

    public void loadDomains(@NotNull Collection<String> inOutDomains) throws IOException {

        final String[] domains = getMbeanServerConnection().getDomains();
        inOutDomains.addAll(Arrays.asList(domains));
    }

    public void loadCanonicalNames(@NotNull Collection<String> inOutCanonicalNames,
                                   @NotNull String... inDomains // e.g. { "com.talbero", "hibernate" }
    ) throws IOException, JMException {

        final MBeanServerConnection mbeanServerConnection = getMbeanServerConnection();

        Collection<ObjectName> objectNames;
        // With no domains, a null pattern and a null query match every registered MBean.
        if (inDomains.length == 0) {
            objectNames = mbeanServerConnection.queryNames(
                    null,
                    null
            );
        } else {
            // A set, so an MBean matched by two of the listed domains is reported once.
            objectNames = new HashSet<ObjectName>();

            for (String domain : inDomains) {
                // "domain:*" is an ObjectName pattern that matches any key properties within
                // exactly that domain, e.g. "hibernate:*".
                final ObjectName objectName = new ObjectName(
                        domain + ":*");
                objectNames.addAll(mbeanServerConnection.queryNames(
                        objectName,
                        null
                ));
            }
        }

        for (ObjectName objectName : objectNames) {
            // Canonical form sorts the key properties lexically, so the text can differ from the
            // registered name, but it parses back to the same ObjectName in the other methods.
            final String name = objectName.getCanonicalName();
            inOutCanonicalNames.add(name);
        }
    }

    public void loadAttributeNames(@NotNull Collection<String> inOutAttributeNames,
                                   @NotNull String inCanonicalName
    ) throws IOException, JMException {

        final ObjectName objectName = new ObjectName(inCanonicalName);
        final MBeanInfo mbeanInfo = getMbeanServerConnection().getMBeanInfo(objectName);
        final MBeanAttributeInfo[] mBeanAttributeInfos = mbeanInfo.getAttributes();

        for (MBeanAttributeInfo mBeanAttributeInfo : mBeanAttributeInfos) {
            inOutAttributeNames.add(mBeanAttributeInfo.getName());
        }
    }

    @NotNull
    private MBeanServerConnection getMbeanServerConnection() throws IOException {
        if (_jmxConnector == null) {
            throw new IllegalStateException("no JMX connector");
        }

        // Fetched anew on each call. Because disconnect does not clear the field, a call after
        // disconnect reaches the closed connector instead of the IllegalStateException above.
        return _jmxConnector.getMBeanServerConnection();
    }

    private                              JMXConnector _jmxConnector;

    private static final String SERVICE_JMX_RMI_JNDI_RMI_S_S_JMXRMI                    = "service:jmx:rmi:///jndi/rmi://%s:%s/jmxrmi";
}
