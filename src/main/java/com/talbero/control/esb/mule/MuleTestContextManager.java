package com.talbero.control.esb.mule;

import com.google.common.base.Preconditions;

import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.agent.Agent;
import org.mule.api.config.ConfigurationException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.registry.MuleRegistry;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.module.client.MuleClient;
import org.springframework.context.ApplicationContext;

/**
 * Class that provides testing support for the ESB.  It starts/stops supplied Mule server contexts and has logic to send/receive
 * messages to/from the ESB.  It also provides access to the ESB's Mule registry.
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
public class MuleTestContextManager {

  /**
   * Creates a Mule client whose context is not started.
   *
   * @throws MuleException if something goes wrong
   */
  public void loadEmptyContext() throws MuleException {
    // Unlike the other load methods, this one does not check for a loaded context, so any existing
    // client is replaced.
    _muleClient = new MuleClient(false);
  }

  /**
   * Load up a new Mule context using the specified (required/classpath) mule configuration file(s).
   *
   * @param inMuleFiles mule configuration file(s); can be anywhere in the classpath
   * @throws MuleException if something goes wrong
   */
  public void loadMuleContext(
      @NotNull final String... inMuleFiles)
      throws MuleException {

    // A manager holds only one context. unloadMuleContext only drops the reference and does not
    // stop the context.
    assertNoContextCurrentlyLoaded();
    _muleClient = new MuleClient(getMuleContext(null, null, inMuleFiles));
  }

  public void loadMuleContextWithContext(
      @Nullable final ApplicationContext inParentContext,
      @Nullable final Properties inProperties,
      @NotNull final String... inMuleFiles) throws MuleException {

    assertNoContextCurrentlyLoaded();
    _muleClient = new MuleClient(getMuleContext(inParentContext, inProperties, inMuleFiles));
  }

  public void unloadMuleContext() {
    _muleClient = null;
  }

  public void startMuleContext() throws InterruptedException, TimeoutException, MuleException {

    assertContextCurrentlyLoaded();
    setMuleContextActivationState(true);
  }

  public void stopMuleContext() throws InterruptedException, TimeoutException, MuleException {

    // Stopping with nothing loaded does nothing, so teardown can call this unconditionally.
    if (null == _muleClient) {
      return;
    }
    setMuleContextActivationState(false);
  }

  /**
   * Lookup an object in the MuleServer's registry by name.
   *
   * @param inObjectName the object's registered name
   * @return the unmarshalled object (or null if there is no such registered name)
   */
  @Nullable
  public Object lookupMuleObject(
      @NotNull final String inObjectName) {

    return getMuleRegistry().lookupObject(inObjectName);
  }

  /**
   * Sets an object in the MuleServer's registry by name.
   *
   * @param inObjectName the object's registered name
   */
  public void setMuleObject(
      @NotNull final String inObjectName,
      @Nullable final Object inObjectToSet) throws MuleException {

    getMuleRegistry().registerObject(inObjectName, inObjectToSet);
  }

  /**
   * Lookup an agent in the MuleServer's registry by name.
   *
   * @param inAgentName the agent's registered name
   * @return the unmarshalled object (or null if there is no such registered name)
   */
  @Nullable
  public Agent lookupMuleAgent(
      @NotNull final String inAgentName) {

    return getMuleRegistry().lookupAgent(inAgentName);
  }


  /**
   * Send a Mule message to an endpoint in the specified Mule context.
   *
   * @param inEndpointName  the endpoint name
   * @param inDeliveryPayload the payload
   * @return the response
   * @throws MuleException if something goes wrong
   */
  @Nullable
  public Object sendMuleMessage(
      @NotNull final String inEndpointName,
      @Nullable final Object inDeliveryPayload)
      throws MuleException {

    assertContextCurrentlyLoaded();

    MuleMessage outboundMessage = new DefaultMuleMessage(inDeliveryPayload, _muleClient.getMuleContext());
    MuleMessage inboundMessage = _muleClient.send(inEndpointName, outboundMessage);
    // A null response gives a null payload instead of an exception.
    Object inboundPayload = (null == inboundMessage) ? null : inboundMessage.getPayload();
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("returning payload = '%s'", inboundPayload));
    }
    return (inboundPayload);
  }

  @NotNull
  public MuleClient getMuleClient() {
    Preconditions.checkNotNull(_muleClient, "no context loaded");
    return _muleClient;
  }

  ////////////////////////////////////////////////////////////////
  // Task Waiting
  ////////////////////////////////////////////////////////////////

  private interface ITaskRunner<E extends Throwable> {
    void startTask() throws E;

    boolean isTaskDone();
  }

  private static class TaskWaiter {

    /**
     * Starts the task once, then polls. A task that is already done returns without sleeping. The
     * deadline is passed only when the current time is strictly greater.
     */
    private static <E extends Throwable> void startTaskAndWaitForCompletion(
        @NotNull final ITaskRunner<E> inTaskRunner,
        final long inPollingMillis,
        final long inMaxWaitMillis) throws E, TimeoutException, InterruptedException {

      inTaskRunner.startTask();
      long timeoutTime = System.currentTimeMillis() + inMaxWaitMillis;
      while (!inTaskRunner.isTaskDone()) {
        if (System.currentTimeMillis() > timeoutTime) {
          throw new TimeoutException();
        }
        Thread.sleep(inPollingMillis);
      }

    }
  }

  private static final Logger LOGGER = Logger.getLogger(MuleTestContextManager.class);

  @NotNull
  private static MuleContext getMuleContext(
      @Nullable final ApplicationContext inParentContext,
      @Nullable final Properties inProperties,
      @NotNull final String... inMuleFiles) throws ConfigurationException, InitialisationException {

    // The context is created but not started. The parent context is optional, and the properties
    // are passed through to context creation.
    SpringXmlConfigurationBuilder configBuilder = new SpringXmlConfigurationBuilder(inMuleFiles);
    if (inParentContext != null) {
      configBuilder.setParentContext(inParentContext);
    }
    DefaultMuleConfiguration dmc = new DefaultMuleConfiguration();
    // Every context created here gets the same id, "dmc".
    dmc.setId("dmc");
    return new DefaultMuleContextFactory().createMuleContext(configBuilder, inProperties, dmc);
  }

  @NotNull
  private MuleRegistry getMuleRegistry() {
    assertContextCurrentlyLoaded();
    return _muleClient.getMuleContext()
        .getRegistry();
  }

  private void assertContextCurrentlyLoaded() {
    if (null == _muleClient) {
      throw new UnsupportedOperationException("No Mule context loaded");
    }
  }

  private void assertNoContextCurrentlyLoaded() {
    if (null == _muleClient) {
      return;
    }
    throw new UnsupportedOperationException("Mule context already loaded");
  }

  private void setMuleContextActivationState(
      final boolean inStartFlag) throws InterruptedException, TimeoutException, MuleException {

    ITaskRunner<MuleException> muleLifecycleStateChangeTaskRunner = new ITaskRunner<MuleException>() {

      // The context is captured once, when the runner is created, and then used for both the start
      // and the check.
      private final MuleContext _muleContext = _muleClient.getMuleContext();

      @Override
      public void startTask() throws MuleException {
        // Start or stop is skipped if the context is already in the target state, so repeated
        // calls are harmless.
        if (inStartFlag) {
          if (!_muleContext.isStarted()) {
            _muleContext.start();
          }
        } else {
          if (!_muleContext.isStopped()) {
            _muleContext.stop();
          }
        }
      }

      @Override
      public boolean isTaskDone() {

        if (inStartFlag) {
          return _muleContext.isStarted();
        } else {
          return _muleContext.isStopped();
        }
      }
    };
    // Polls every 500 ms and gives up after about 2000 ms. Because the deadline is checked before
    // each sleep, the failure can come up to one poll interval later.
    TaskWaiter.startTaskAndWaitForCompletion(muleLifecycleStateChangeTaskRunner, 500, 2000);
  }

  private MuleClient _muleClient;
}
