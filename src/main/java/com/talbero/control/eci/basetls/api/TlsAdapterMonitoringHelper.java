/*
 * Static helpers that reach an ActiveMQ broker over JMX to judge an ECI adapter's health and to
 * remove queues. Each public call reads the adapter's monitoring properties, opens a connector
 * from the configured service URI and optional credentials, builds a broker MBean proxy, and
 * closes the connector through try-with-resources. Status comes from proxying each configured
 * queue and applying one StatusFunction to all of them. No state is kept between calls; properties
 * are looked up again on each call.
 */
package com.talbero.control.eci.basetls.api;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.util.PropertiesAccessor;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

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

public final class TlsAdapterMonitoringHelper {

	/**
	 * Keys resolved through adapterMonitoringProperties for a given adapter id.
	 */
	public static final String PROPERTY_RMI_REGISTRY_URI = "rmi-jmx-server-uri";
	public static final String PROPERTY_BROKER_BEAN_OBJECTNAME = "broker-bean-objectname";
	public static final String PROPERTY_JMX_REMOTE_USERNAME = "jmx-remote-username";
	public static final String PROPERTY_JMX_REMOTE_PWORD = "jmx-remote-password";
	public static final String PROPERTY_BROKER_QUEUE_HEALTH_FUNCTION = "queue-health-function";
	public static final String PROPERTY_JMS_BROKER_MONITORING = "jms-broker-monitoring";
	private static final String DEFAULT_BROKER_BEAN_OBJECTNAME = "org.apache.activemq:type=Broker,brokerName=default";
	private static final Logger LOGGER = Logger.getLogger(TlsAdapterMonitoringHelper.class);

	private TlsAdapterMonitoringHelper() {
		//hide constructor for utility class
	}

	/**
	 * The setting comes back as text, or null when unset; it is not turned into a StatusFunction
	 * here.
	 */
	@Nullable
	public static String getBrokerQueueHealthFunction(@NotNull String inEciAdapterId) {
	  return adapterMonitoringProperties(inEciAdapterId).apply(PROPERTY_BROKER_QUEUE_HEALTH_FUNCTION);
  }

	/**
	 * Gives ACTIVE or INACTIVE only when a broker proxy exists and every name in inQueueNames
	 * matches a broker queue's destinationName. With a proxy but missing matches, or a wrapped
	 * remote failure, the result is ERROR. No URI, no connection, a bad broker object name or an
	 * IOException gives CONFIG_ERROR.
	 */
	@NotNull
	public static EciAdapterStatusEnum getStatusFromBeans(@NotNull String inAdapterId, @NotNull List<String> inQueueNames,
	                                                      @NotNull StatusFunction inStatusFunction) {
	  try (final JMXConnector jmxConnector = getJMXConnector(inAdapterId)) {
		  final BrokerViewMBean brokerViewMBean = jmxConnector != null
				  ? getBrokerMBean(jmxConnector, inAdapterId)
				  : null;
		  if (brokerViewMBean != null) {
			  try {
				  final ObjectName[] qnames = brokerViewMBean.getQueues();
				  if (qnames != null) {
					  final List<QueueViewMBean> matchingBeans = Arrays.stream(qnames)
							  .filter(oname -> inQueueNames.contains(oname.getKeyProperty("destinationName")))
							  .map(queueName -> getQueueMBean(jmxConnector, inAdapterId, queueName))
							  .collect(Collectors.toList());
					  // Sizes detect missing queues: with names [A, B] and only A on the broker,
					  // one bean stands against two names, so control falls to the warning and
					  // ERROR. Duplicate names such as [A, A] also leave the sizes unequal.
					  if (matchingBeans.size() == inQueueNames.size()) {
						  // Every queue must map to ACTIVE; a single INACTIVE queue makes the
						  // whole adapter INACTIVE.
						  return matchingBeans.stream().map(inStatusFunction)
								  .allMatch(EciAdapterStatusEnum.ACTIVE::equals)
								  ? EciAdapterStatusEnum.ACTIVE
								  : EciAdapterStatusEnum.INACTIVE;
					  }
				  }
				  LOGGER.warn("matching mbeans not found for one or more of adapter's configured jms queues:" + inQueueNames);
			  } catch (final UndeclaredThrowableException undeclaredException) {
				  LOGGER.error("undeclared throwable exception wrapping checked exception: " +
						  undeclaredException.getUndeclaredThrowable(), undeclaredException);
				  return EciAdapterStatusEnum.ERROR;
			  }
			  return EciAdapterStatusEnum.ERROR;
		  }
	  } catch (IOException inE) {
		  // Covers failing to get the server connection in getBrokerMBean and failing to close the
		  // connector.
		  LOGGER.error("unable to find BrokerViewMBean for TLS adapter:" + inAdapterId, inE);
	  }
		// Reached when no broker proxy could be built, with or without an IOException; both count
		// as a configuration problem.
		LOGGER.error("unable to find BrokerViewMBean for TLS adapter:" + inAdapterId);
		return EciAdapterStatusEnum.CONFIG_ERROR;
	}
  /**
   * Removes every queue the broker lists, not only those of this adapter, and returns their
   * destination names. A failure on one queue is logged and the rest are still tried, so the list
   * can name queues that were not removed. An empty list comes back when no connector, proxy or
   * queue array is available or another exception is raised.
   */
  public static @NotNull List<String> purgeQViewMBeans(@NotNull String inAdapterId) {
	  try (final JMXConnector jmxConnector = getJMXConnector(inAdapterId)) {
	    final BrokerViewMBean brokerViewMBean = jmxConnector != null
	        ? getBrokerMBean(jmxConnector, inAdapterId)
	        : null;
      if (brokerViewMBean != null) {
          final ObjectName[] qnames = brokerViewMBean.getQueues();
          if (qnames != null) {
            final List<String> queues = Arrays.stream(qnames)
                .map(q -> (q.getKeyProperty("destinationName")))
                .collect(Collectors.toList());
            queues.forEach(q -> {
              try {
                brokerViewMBean.removeQueue(q);
              } catch(Exception ex) {
                LOGGER.error("error removing queue", ex);
              }
            });
            return queues;
          }
        }
    } catch (Exception e) {
      LOGGER.error("could not remove queues from broker", e);
    }
    return Collections.emptyList();
  }
  /**
   * Each constant maps one queue's JMX statistics to ACTIVE or INACTIVE and serves as the
   * per-queue test in getStatusFromBeans. Limits are exclusive: a queue size of exactly 1000 is
   * still ACTIVE, while 1001 is INACTIVE.
   */
  public enum StatusFunction implements Function<QueueViewMBean, EciAdapterStatusEnum> {
		LONG_BLOCK_TIME(inQBean -> inQBean.getAverageBlockedTime() > 1000 ? EciAdapterStatusEnum.INACTIVE : EciAdapterStatusEnum.ACTIVE),
		LARGE_INFLIGHT_COUNT(inQBean -> inQBean.getInFlightCount() > 100 ? EciAdapterStatusEnum.INACTIVE :EciAdapterStatusEnum.ACTIVE),
		/**
		 * Only a consumer count of zero fails; any positive count passes.
		 */
		NO_CONSUMER(inQBean -> inQBean.getConsumerCount() == 0 ? EciAdapterStatusEnum.INACTIVE : EciAdapterStatusEnum.ACTIVE),
		NO_PRODUCER(inQBean -> inQBean.getProducerCount() == 0 ? EciAdapterStatusEnum.INACTIVE : EciAdapterStatusEnum.ACTIVE),
		LARGE_QUEUE_SIZE(inQBean -> inQBean.getQueueSize() > 1000 ? EciAdapterStatusEnum.INACTIVE : EciAdapterStatusEnum.ACTIVE);
		private final Function<QueueViewMBean, EciAdapterStatusEnum> _func;

		StatusFunction(final Function<QueueViewMBean, EciAdapterStatusEnum> inFunc) {
			_func = inFunc;
		}

		/**
		 * Delegates to the lambda given to the constructor, so a constant can be passed wherever a
		 * Function is expected, as in the stream map call.
		 */
		@Override
		public EciAdapterStatusEnum apply(final QueueViewMBean inQueueViewMBean) {
			return _func.apply(inQueueViewMBean);
		}
	}

	/**
	 * Proxies the broker MBean named by the adapter's broker-bean-objectname property, or the
	 * default name, and returns null when the server connection is null or the name is malformed.
	 * Building the proxy makes no remote call; calls happen only when its methods are invoked.
	 */
	@Nullable
	private static BrokerViewMBean getBrokerMBean(@NotNull JMXConnector inJMXConnector, @NotNull String inEciAdapterId) throws IOException {
		MBeanServerConnection mBeanServerConnection = inJMXConnector.getMBeanServerConnection();
		if (mBeanServerConnection == null) {
			LOGGER.warn("JMX connection to server could not be established");
			return null;
		}
		String brokerBeanString = getAdapterJmsBrokerBeanObjectName(inEciAdapterId);
		ObjectName brokerBeanName = null;
		try {
			brokerBeanName = new ObjectName(brokerBeanString);
		} catch (MalformedObjectNameException e) {
			LOGGER.error(String.format("could not get BrokerViewMBean for eciAdapter:%s using bean object name: %s", inEciAdapterId, brokerBeanName), e);
			return null;
		}
		return MBeanServerInvocationHandler.newProxyInstance(mBeanServerConnection, brokerBeanName,
				BrokerViewMBean.class, true);
	}

	/**
	 * IOException is rethrown as UndeclaredThrowableException because this runs inside a stream
	 * lambda that cannot throw checked exceptions; getStatusFromBeans catches the wrapper.
	 */
	@Nullable
	private static QueueViewMBean getQueueMBean(@NotNull JMXConnector inJMXConnector, @NotNull String inEciAdapterId,
												@NotNull ObjectName inQueueName) {
		try {
			MBeanServerConnection mBeanServerConnection = inJMXConnector.getMBeanServerConnection();
			if (mBeanServerConnection == null) {
				return null;
			}
			return MBeanServerInvocationHandler.newProxyInstance(mBeanServerConnection, inQueueName,
					QueueViewMBean.class, true);
		} catch (IOException inE) {
			throw new UndeclaredThrowableException(inE);
		}
	}

  /**
   * Looks names up through the subsection com.talbero.eci, instances, the adapter id and
   * jms-broker-monitoring, concatenated with the whole ECI accessor. Both accessors are rebuilt on
   * each call, so each property read repeats this work.
   */
  @NotNull
  private static Function<String, String> adapterMonitoringProperties(@NotNull String inEciAdapterId) {
    PropertiesAccessor fqEciPropertiesAccessor = EciConfigurationHelper.getEciConfiguration().getPropertiesAccessor();
    PropertiesAccessor eciAdapterPropertiesAccessor = fqEciPropertiesAccessor.getSubpropertiesAccessor("com.talbero.eci",
        "instances", inEciAdapterId, PROPERTY_JMS_BROKER_MONITORING).getConcatenatedAccessor(fqEciPropertiesAccessor);
    return inName -> eciAdapterPropertiesAccessor.getResolvedStringPropertyValue(inName);
  }

	/**
	 * Uses the default broker object name whenever the property is unset.
	 */
	@SuppressWarnings("all")
	@NotNull
	private static String getAdapterJmsBrokerBeanObjectName(@NotNull String inEciAdapterId) {
	    Function<String, String> myProperties = adapterMonitoringProperties(inEciAdapterId);
      String propertyValue = myProperties.apply(PROPERTY_BROKER_BEAN_OBJECTNAME);
		if (propertyValue != null) {
			return propertyValue;
		}
		return DEFAULT_BROKER_BEAN_OBJECTNAME;
	}

	@SuppressWarnings("all")
	@Nullable
	private static String getAdapterRmiRegistryUri(@NotNull String inEciAdapterId) {
      Function<String, String> myProperties = adapterMonitoringProperties(inEciAdapterId);
      String propertyValue = myProperties.apply(PROPERTY_RMI_REGISTRY_URI);
		if (propertyValue != null) {
			return propertyValue;
		}
		return null;
	}

	@Nullable
	private static String getAdapterJmxRemoteUsername(@NotNull String inEciAdapterId) {
      return adapterMonitoringProperties(inEciAdapterId).apply(PROPERTY_JMX_REMOTE_USERNAME);
	}

	@Nullable
	private static String getAdapterJmxRemotePassword(@NotNull String inEciAdapterId) {
       return adapterMonitoringProperties(inEciAdapterId).apply(PROPERTY_JMX_REMOTE_PWORD);
	}

	/**
	 * Returns null when no service URI is configured or connecting fails. Credentials are sent
	 * only when both username and password are set; otherwise the environment stays null and the
	 * connection is tried without them. Callers close the returned connector with
	 * try-with-resources.
	 */
	@Nullable
	private static JMXConnector getJMXConnector(@NotNull String inAdapterId) {
		String rmiRegistryUrlString = getRegistryJmxUri(inAdapterId);
		if (rmiRegistryUrlString == null) {
			return null;
		}
		try {
			String jmxRemoteUsername = getAdapterJmxRemoteUsername(inAdapterId);
			String jmxRemotePassword = getAdapterJmxRemotePassword(inAdapterId);
			Map<String, String[]> environment = null;
			if (jmxRemotePassword != null && jmxRemoteUsername != null) {
				environment = new HashMap<>();
				final String[] credentials = new String[]{jmxRemoteUsername, jmxRemotePassword};
				// The standard JMX environment key, holding a String array of username then
				// password.
				environment.put("jmx.remote.credentials", credentials);
			}
			// A malformed URI raises MalformedURLException, an IOException, so it is logged and
			// null returned just like a failed connect.
			JMXServiceURL url = new JMXServiceURL(rmiRegistryUrlString);
			return JMXConnectorFactory.connect(url, environment);
		} catch (IOException e) {
			LOGGER.error(String.format("Could not get an MBeanServerConnection for broker using jmx url:%s", rmiRegistryUrlString), e);
		}
		return null;
	}

	/**
	 * Returns the configured URI property only; no default address is applied.
	 */
	@Nullable
	private static String getRegistryJmxUri(@NotNull String inAdapterId) {
		String rmiRegistryUri = getAdapterRmiRegistryUri(inAdapterId);
		if (rmiRegistryUri != null) {
			return rmiRegistryUri;
		}
		return null;
	}

}
