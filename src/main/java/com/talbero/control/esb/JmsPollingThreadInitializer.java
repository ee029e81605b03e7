/*
 * Stops and restarts a fixed pool of JmsPollingTask consumers reading from an ActiveMQ broker.
 * restartJmsPollingThreads decides whether this node consumes: a broker port must be set, the node
 * must not be MASTER, and the processing-group facade is asked about ECI_ESB messages. It then
 * computes the pool size and calls the synchronized doRestartPollingThread. That method first
 * tears down the old pool through stopJmsPollingThreads, then creates one task per thread.
 * _executor and _runningTasks are the state that start fills and stop clears.
 */
package com.talbero.control.esb;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.control.esb.api.IJmsPollingThreadInitializer;
import com.talbero.control.esb.mule.ActiveMqJmsBrokerAdapter;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.business.atoms.InboundMessageTypeEnum;
import com.talbero.framework.configuration.business.IMessageProcessingGroupBizFacade;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.configuration.ESBActiveMQConfigGenerator;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JmsPollingThreadInitializer implements IJmsPollingThreadInitializer {
  /**
   * Null before the first restart and after each stop; stopJmsPollingThreads treats null as
   * nothing to shut down.
   */
  private ThreadPoolExecutor _executor;
  /**
   * Holds the tasks submitted to the current executor so stop can call stop on each before the
   * pool is shut down.
   */
  private final Collection<JmsPollingTask> _runningTasks = new ArrayList<JmsPollingTask>(4);
  @Nullable
  private String[] _jmsConsumerQueueNames;
  /**
   * Static, and read only when tasks are created, so a change applies to tasks built by later
   * restarts.
   */
  private static boolean _isWaitForSystemReady = true;
  private static volatile boolean _startPollingThreads = true;

  /**
   * {@inheritDoc}
   */
  @Override
  public void restartJmsPollingThreads() {
    final ESBActiveMQConfigGenerator mqConfigGenerator = (ESBActiveMQConfigGenerator) Roastery.getBean("amqConfigParser");
    final boolean isEciCenterNode = EciConfigurationHelper.getEciConfiguration().getEciNodeType() == IEciConfiguration.EciNodeType.MASTER;
    // A null bean or an empty AMQ port disables consumption, and so does a MASTER node type.
    final boolean eciJmsEndpointDefined = mqConfigGenerator != null && StringUtils.isNotEmpty(mqConfigGenerator.getAmqPort()) && !isEciCenterNode;
    if (eciJmsEndpointDefined) {
      final IMessageProcessingGroupBizFacade bizFacade =
          (IMessageProcessingGroupBizFacade) PortalApplicationContext.getBean("messageProcessingGroupBizFacade");
      final boolean currentNodeAllowedToProcessMessage = bizFacade.isCurrentNodeAllowedToProcessMessage(
          UserContextUtils.getSystemUserContext(), MessageCollectorFactory.createMessageCollector(), InboundMessageTypeEnum.ECI_ESB);
      final int poolSize = getEciJmsConsumerPoolSize(mqConfigGenerator);
      // This runs even when the node is not allowed to process messages, because the restart first
      // stops any existing tasks.
      doRestartPollingThread(poolSize, currentNodeAllowedToProcessMessage);
    }
  }

  @Override
  public boolean isStartPollingThreads() {
    return _startPollingThreads;
  }

  @Override
  public Collection<JmsPollingTask> getRunningTasks() {
    // Returns a snapshot, so later clears or additions do not affect the caller's copy.
    return ImmutableList.copyOf(_runningTasks);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopJmsPollingThreads() {
    if (_executor == null) {
      return;
    }
    LOGGER.info("Shutting down JMS polling thread pool");

    // Each task is told to stop before shutdown, so its loop can exit; then the pool waits up to
    // 20 seconds for its threads to finish.
    for (JmsPollingTask task : _runningTasks) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("stopping(%s)", task));
      task.stop();
    }
    _executor.shutdown();
    try {
      _executor.awaitTermination(20, TimeUnit.SECONDS);
    } catch (InterruptedException interruptedException) {
      ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
      // The interrupt flag is restored, and execution continues to the forced shutdown below.
      Thread.currentThread().interrupt();
    }
    if (!_executor.isTerminated()) {
      // shutdownNow interrupts the workers and returns only tasks that were queued but never
      // started, so the warning lists those rather than threads still running.
      Collection<Runnable> stillRunning = _executor.shutdownNow();
      if (!stillRunning.isEmpty()) {
        LOGGER.warn("Some JMS polling threads failed to terminate: " + stillRunning);
      }
    }
    // The list and executor are reset even if some threads have not terminated, so a later restart
    // builds a fresh pool.
    _runningTasks.clear();
    _executor = null;
  }

  /**
   * Stops any running JMS recipient and starts a new one.  Thread safety enforced by synchronized keyword.
   */
  private synchronized void doRestartPollingThread(int inConsumerSize, boolean inCurrentNodeAllowedToProcessMessage) {
    // Stopping first, inside this synchronized method, keeps each restart from leaving the old
    // pool running beside the new one.
    stopJmsPollingThreads();

    if (!inCurrentNodeAllowedToProcessMessage) {
      return;
    }

    final ESBActiveMQConfigGenerator generator = (ESBActiveMQConfigGenerator) Roastery.getBean("amqConfigParser");
    final String brokerURL;
    // A DEV node connects straight to its dev broker host and AMQ port; other nodes use the
    // failover URIs of the center nodes.
    if (EciConfigurationHelper.getEciConfiguration().getEciNodeType() == IEciConfiguration.EciNodeType.DEV) {
      /* On a dev node, connect directly to the dev AMQ broker */
      brokerURL = "tcp://" + generator.getN4DevAmqUrl() + ":" + generator.getAmqPort();
    } else {
      brokerURL = ESBServerHelper.getFailoverCenterNodeUris();
    }

    /**
     * Prefix all the ThreadFactory id with "a4_".
     */
    final String id = "a4_" + generator.getBrokerName();
    final ThreadFactory threadFactory = new NamedThreadFactory(Executors.defaultThreadFactory(), id);
    // The fixed pool has exactly inConsumerSize threads, one per task created below, and
    // prestartAllCoreThreads creates them all up front.
    _executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(inConsumerSize, threadFactory);
    _executor.prestartAllCoreThreads();

    final String[] jmsQueueNames = getConsumerQueueNames();
    LogUtils.forceLogAtInfo(LOGGER, String.format("creating(%s) JMS consumer(s) using isWaitForSystemReady(%s)",
        inConsumerSize, _isWaitForSystemReady));
    final boolean isTransacted = true;
    /* If queues aren't specified for this node use the default queue a4.* */
    final String defaultQueueName = "a4.*";
    final ActiveMqJmsBrokerAdapter jmsBrokerAdapter = new ActiveMqJmsBrokerAdapter(brokerURL);
    // All tasks share one broker adapter; each gets a connection id made of id, an underscore and
    // its index.
    for (int i = 0; i < inConsumerSize; i++) {
      final String connectionId = String.format("%s_%s", id, i);

      // Queue names are dealt round-robin. With names {q1, q2} and five consumers, tasks get q1,
      // q2, q1, q2, q1. A non-null array must be non-empty, since i % 0 throws
      // ArithmeticException.
      final String queueName = jmsQueueNames != null ? jmsQueueNames[i % jmsQueueNames.length] : defaultQueueName;

      final String defaultEsbEndpoint = null;

      // The processor is chosen per task, and the property reader bean is looked up again for each
      // one.
      final Function<IJmsMessageData, Boolean> jmsMessageProcessor = findAppropriateProcessor(defaultEsbEndpoint);

      final JmsPollingTask task = new JmsPollingTask(jmsBrokerAdapter,
          queueName,
          connectionId,
          defaultEsbEndpoint,
          isTransacted,
          EsbConfigurationTypeEnum.CONTROL,
          (IESBClient) Roastery.getBean("esbClient"),
          _isWaitForSystemReady,
          jmsMessageProcessor);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("created(%s)", task));
      }
      _runningTasks.add(task);
      _executor.execute(task);
    }
  }

  private Function<IJmsMessageData, Boolean> findAppropriateProcessor(final String inDefaultEsbEndpoint) {
    IEciClientPropertyReader propertyReader = (IEciClientPropertyReader) PortalApplicationContext.getBean("eciClientPropertyReader");

    // When the ECI service is enabled, messages go to the Java processor; otherwise they go to the
    // Mule processor with the given endpoint.
    if (propertyReader.isEciServiceEnabled()) {
      return new EciJmsJavaProcessor();
    }

    return new EciJmsMuleProcessor(inDefaultEsbEndpoint);
  }

  /**
   * Determines if the polling thread has been started.  Note this doesn't mean that all executor tasks are
   * executing.
   *
   * @return true indicates the <code>_executor</code> has been started, false otherwise.
   */
  private boolean isPollingThreadAlreadyRunning() {
    return _executor != null;
  }

  /**
   * Affects only tasks created by later restarts, because the flag is read when each task is
   * built.
   */
  public static void setIsWaitForSystemReady(final boolean inIsWaitForSystemReady) {

    LogUtils.forceLogAtDebug(LOGGER, String.format("setIsWaitForSystemReady(%s)", inIsWaitForSystemReady));
    _isWaitForSystemReady = inIsWaitForSystemReady;
  }

  /**
   * A missing property falls back to the generator's process pool size, as do the rejected values
   * handled below.
   */
  private static int getEciJmsConsumerPoolSize(@NotNull final ESBActiveMQConfigGenerator inMqConfigGenerator) {
    final PropertiesAccessor propertiesAccessor = EciConfigurationHelper.getEciConfiguration().getPropertiesAccessor();
    final String eciJmsConsumerPoolSizePropertyValue = propertiesAccessor.getResolvedStringPropertyValue(EciConfiguration.PROPERTY_ECI_JMSCPOOLSIZE);
    if (null == eciJmsConsumerPoolSizePropertyValue) {
      return inMqConfigGenerator.getProcessPoolSize();
    }

    try {
      // parseUnsignedInt rejects a leading minus sign, so "-1" or "abc" is logged and replaced by
      // the generator's process pool size. Zero, or a value beyond the int range, is replaced too.
      final int poolSize = Integer.parseUnsignedInt(eciJmsConsumerPoolSizePropertyValue);
      if (poolSize > 0) {
        return poolSize;
      }
      LOGGER.error(String.format("pool size(%s) is not a positive int; value ignored", eciJmsConsumerPoolSizePropertyValue));
      return inMqConfigGenerator.getProcessPoolSize();
    } catch (final NumberFormatException nfe) {
      LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(nfe, "caught; value ignored"), nfe);
      return inMqConfigGenerator.getProcessPoolSize();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setJmsConsumerQueueNames(@Nullable final String[] inJmsConsumerQueueNames) {
    if (inJmsConsumerQueueNames == null) {
      _jmsConsumerQueueNames = null;
      return;
    }
    // The array is cloned so that later changes to the caller's array do not alter the queue
    // assignment.
    _jmsConsumerQueueNames = inJmsConsumerQueueNames.clone();
  }

  /**
   * {@inheritDoc}
   */
  @Nullable

  public String[] getConsumerQueueNames() {
    if (_jmsConsumerQueueNames == null) {
      return null;
    }
    return _jmsConsumerQueueNames.clone();
  }

  @Override
  public void setStartPollingThreads(final boolean inStart) {
    // Only stores the flag that isStartPollingThreads returns; the restart logic in this class
    // does not read it.
    _startPollingThreads = inStart;
  }


  private static final Logger LOGGER = Logger.getLogger(JmsPollingThreadInitializer.class);

}
