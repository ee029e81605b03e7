package com.talbero.control.eci.tls.api;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.util.PropertiesAccessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.broker.jmx.BrokerViewMBean;
import org.apache.activemq.broker.jmx.QueueViewMBean;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides helper methods to query status and health information about an ECI adapter's JMS broker. Specifically, it leverages configuration
 * values provided under the com.talbero.eci.instances.{adapterId}.jms-broker-monitoring configuration to query the broker's MBeans through the specified jmx-url string. All public methods
 * are @Nullable. Null is returned in the case that the server connection or the associated bean name could not be resolved. Callers should
 * ensure that the bean is not null before calling methods on it.
 *
 */
public final class TlsAdapterMonitoringHelper {

	/**
	 * These names are looked up inside the adapter's jms-broker-monitoring subtree, not as full
	 * property keys.
	 */
	public static final String PROPERTY_RMI_REGISTRY_URI = "rmi-jmx-server-uri";
	public static final String PROPERTY_BROKER_BEAN_OBJECTNAME = "broker-bean-objectname";
	public static final String PROPERTY_JMX_REMOTE_USERNAME = "jmx-remote-username";
	public static final String PROPERTY_JMX_REMOTE_PASSWORD = "jmx-remote-password";
	public static final String PROPERTY_BROKER_QUEUE_HEALTH_FUNCTION = "queue-health-function";
	public static final String PROPERTY_JMS_BROKER_MONITORING = "jms-broker-monitoring";

	/**
	 * StatusFunction presents some commonly used status checks as an enum that implements {@link #apply(QueueViewMBean)}.
	 */
	@SuppressWarnings("unused")
	public enum StatusFunction implements Function<QueueViewMBean, EciAdapterStatusEnum> {
		/**
		 * Each check is a strict comparison against a fixed limit, so the limit itself still
		 * counts as ACTIVE. For example, an average blocked time of exactly 1000 is ACTIVE and
		 * 1000.5 is INACTIVE.
		 */
		LONG_BLOCK_TIME(inQBean -> inQBean.getAverageBlockedTime() > 1000D ? EciAdapterStatusEnum.INACTIVE : EciAdapterStatusEnum.ACTIVE),
		LARGE_INFLIGHT_COUNT(inQBean -> inQBean.getInFlightCount() > 100 ? EciAdapterStatusEnum.INACTIVE : EciAdapterStatusEnum.ACTIVE),
		NO_CONSUMER(inQBean -> inQBean.getConsumerCount() == 0 ? EciAdapterStatusEnum.INACTIVE : EciAdapterStatusEnum.ACTIVE),
		NO_PRODUCER(inQBean -> inQBean.getProducerCount() == 0 ? EciAdapterStatusEnum.INACTIVE : EciAdapterStatusEnum.ACTIVE),
		/**
		 * A queue size of 1000 is ACTIVE and 1001 is INACTIVE. The in-flight check works the same
		 * way at 100/101.
		 */
		LARGE_QUEUE_SIZE(inQBean -> inQBean.getQueueSize() > 1000 ? EciAdapterStatusEnum.INACTIVE : EciAdapterStatusEnum.ACTIVE);

		StatusFunction(Function<QueueViewMBean, EciAdapterStatusEnum> inFunc) {
			_func = inFunc;
		}

		@Override
		public EciAdapterStatusEnum apply(QueueViewMBean inQueueViewMBean) {
			// Delegates to the lambda given to the constant, so adding a check only needs a new
			// constant.
			return _func.apply(inQueueViewMBean);
		}

		private final @NotNull Function<QueueViewMBean, EciAdapterStatusEnum> _func;
	}

	private TlsAdapterMonitoringHelper() {
		// cannot be instantiated.
	}

	/**
	 * Returns the string stored at property "queue-health-function". Conveniently, if a queue-health-function property is not configured, this method
	 * will return null.
	 *
	 * @param inEciAdapterId the id of the eci-adapter.
	 * @return the function as a string.
	 */
	@Nullable
	public static String getBrokerQueueHealthFunction(@NotNull String inEciAdapterId) {
		// Returns the raw configured string without validating it against StatusFunction names. It
		// is null when the property is absent.
		return adapterMonitoringProperties(inEciAdapterId).apply(PROPERTY_BROKER_QUEUE_HEALTH_FUNCTION);
	}

	/**
	 * Returns the {@link BrokerViewMBean} for the adapter with id inEciAdapterId. The mbean is obtained by using the URI
	 * specified under the property "jms-broker-monitoring.rmi-jmx-server-uri". A message is logged and null is returned if the
	 * bean is not accessible using the configured URI or if its object name is malformed. Callers should check for null
	 * responses.
	 *
	 * @param inEciAdapterId the id of the eci-adapter.
	 * @return the BrokerViewMBean, or null.
	 */
	@Nullable
	public static BrokerViewMBean getBrokerMBean(@NotNull String inEciAdapterId) {
		MBeanServerConnection jmxConnection = getAdapterMBeanServerConnection(inEciAdapterId);
		// This path logs a warning, but getQueueMBean returns null here silently.
		if (jmxConnection == null) {
			LOGGER.warn("JMX connection to server could not be established");
			return null;
		}

		String brokerBeanString = getAdapterJmsBrokerBeanObjectName(inEciAdapterId);
		ObjectName brokerBeanName = null;
		try {
			brokerBeanName = new ObjectName(brokerBeanString);
		} catch (MalformedObjectNameException e) {
			LOGGER.error(String.format("could not get BrokerViewMBean for eciAdapter:%s using bean" +
					" object name: %s", inEciAdapterId, brokerBeanString), e);
			return null;
		}
		// A proxy is created without contacting the server, so a non-null result does not prove
		// the bean exists. A wrong object name only fails when a method is called on the proxy.
		return MBeanServerInvocationHandler.newProxyInstance(jmxConnection, brokerBeanName, BrokerViewMBean.class, true);
	}

	/**
	 * Returns the QueueViewMBean identified by inQueueName, for the adapter with id inEciAdapterId. The mbean is obtained by using the URI specified under the property
	 * "jms-broker-monitoring.rmi-jmx-server-uri". Null is returned if the bean is not accessible using that URI. Callers should
	 * check for null responses.
	 *
	 * @param inEciAdapterId the eci adapter id.
	 * @param inQueueName    the ObjectName of the QueueViewMBean.
	 * @return the QueueViewMBean bean or null.
	 */
	@Nullable
	public static QueueViewMBean getQueueMBean(@NotNull String inEciAdapterId, @NotNull ObjectName inQueueName) {
		MBeanServerConnection jmxConnection = getAdapterMBeanServerConnection(inEciAdapterId);
		if (jmxConnection == null) {
			return null;
		}

		// Like the broker proxy, this is not checked against the server, so an unknown queue name
		// surfaces on the first call.
		return MBeanServerInvocationHandler.newProxyInstance(jmxConnection, inQueueName, QueueViewMBean.class, true);
	}


	//////////////////////////////////////////////
	// private methods
	//////////////////////////////////////////////

	@NotNull
	private static Function<String, String> adapterMonitoringProperties(@NotNull String inEciAdapterId) {
		PropertiesAccessor fqEciPropertiesAccessor = EciConfigurationHelper.getEciConfiguration().getPropertiesAccessor();
		// Builds the adapter's com.talbero.eci.instances.{adapterId}.jms-broker-monitoring accessor,
		// combined with the full ECI accessor. A fresh accessor is built on every call, so each
		// property is read at the time it is asked for.
		PropertiesAccessor eciAdapterPropertiesAccessor = fqEciPropertiesAccessor.getSubpropertiesAccessor("com.talbero.eci", "instances", inEciAdapterId, PROPERTY_JMS_BROKER_MONITORING)
		                                                                          .getConcatenatedAccessor(fqEciPropertiesAccessor);
		return inName -> eciAdapterPropertiesAccessor.getResolvedStringPropertyValue(inName);
	}

	@NotNull
	private static String getAdapterJmsBrokerBeanObjectName(@NotNull String inEciAdapterId) {
		String propertyValue = adapterMonitoringProperties(inEciAdapterId).apply(PROPERTY_BROKER_BEAN_OBJECTNAME);
		if (propertyValue != null) {
			return propertyValue;
		}
		// Used when broker-bean-objectname is not configured, so broker lookups always have an
		// object name.
		return DEFAULT_BROKER_BEAN_OBJECTNAME;
	}

	@Nullable
	private static String getAdapterRmiRegistryUri(@NotNull String inEciAdapterId) {
		return adapterMonitoringProperties(inEciAdapterId).apply(PROPERTY_RMI_REGISTRY_URI);
	}

	@Nullable
	private static String getAdapterJmxRemoteUsername(@NotNull String inEciAdapterId) {
		return adapterMonitoringProperties(inEciAdapterId).apply(PROPERTY_JMX_REMOTE_USERNAME);
	}

	@Nullable
	private static String getAdapterJmxRemotePassword(@NotNull String inEciAdapterId) {
		return adapterMonitoringProperties(inEciAdapterId).apply(PROPERTY_JMX_REMOTE_PASSWORD);
	}

	@Nullable
	private static MBeanServerConnection getAdapterMBeanServerConnection(@NotNull String inAdapterId) {
		String rmiRegistryUrlString = getRegistryJmxUri(inAdapterId);
		if (rmiRegistryUrlString == null) {
			return null;
		}

		try {
			String jmxRemoteUsername = getAdapterJmxRemoteUsername(inAdapterId);
			String jmxRemotePassword = getAdapterJmxRemotePassword(inAdapterId);

			Map<String, String[]> environment = null;
			// Credentials are sent only when both username and password are set. With either one
			// missing, the connection is attempted with a null environment, which means no
			// credentials.
			if (jmxRemotePassword != null && jmxRemoteUsername != null) {
				environment = new HashMap<>();
				String[] credentials = new String[] { jmxRemoteUsername, jmxRemotePassword };
				environment.put(JMXConnector.CREDENTIALS, credentials);
			}

			// A malformed URL throws MalformedURLException, which is an IOException, so it is
			// logged and turned into null below.
			JMXServiceURL url = new JMXServiceURL(rmiRegistryUrlString);
			synchronized (CONNECTORS) {
				JMXConnector connector = CONNECTORS.get(rmiRegistryUrlString);
				if (connector != null) {
					try {
						return connector.getMBeanServerConnection();
					} catch (IOException e) {
						CONNECTORS.remove(rmiRegistryUrlString);
						try {
							connector.close();
						} catch (IOException ignored) {
							// already unusable
						}
					}
				}
				connector = JMXConnectorFactory.connect(url, environment);
				CONNECTORS.put(rmiRegistryUrlString, connector);
				return connector.getMBeanServerConnection();
			}
		} catch (IOException e) {
			LOGGER.error(String.format("Could not get an MBeanServerConnection for broker" + " using jmx url:%s", rmiRegistryUrlString), e);
			return null;
		}
	}

	@Nullable
	private static String getRegistryJmxUri(@NotNull String inAdapterId) {
		String rmiRegistryUri = getAdapterRmiRegistryUri(inAdapterId);
		if (rmiRegistryUri != null) {
			return rmiRegistryUri;
		}
		// A missing rmi-jmx-server-uri has no default; the caller then returns null without
		// logging.
		return null;
	}

	private static final Logger LOGGER = Logger.getLogger(TlsAdapterMonitoringHelper.class);
	private static final Map<String, JMXConnector> CONNECTORS = new HashMap<>();
	private static final String DEFAULT_BROKER_BEAN_OBJECTNAME = "org.apache.activemq:type=Broker,brokerName=default";
}
