/*
 * Runs the AutoDb ECI emulation outside a server. main gives log4j a basic setup if no appender
 * exists, then calls run3, which loads the common and flow Spring XML files into a Mule context,
 * keeps it started for five seconds and stops it; run2 does the same through a MuleClient with
 * only the flow file. The instance method run drives the emulation directly: it feeds orders from
 * getNextEciOrder into a DefaultEciEmulationOrderProcessor whose response factory routes each
 * generated message into a local list, waits for processing to end, shuts the processor down and
 * logs each message's name. _orderIndex is the only state kept between calls, and it decides which
 * hard-coded order comes next.
 */
package com.talbero.control.eci.autodb.emulation;

import com.google.common.base.Function;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.autodb.DefaultAutoDbEciMessageEvaluatorTemplates;
import com.talbero.control.eci.emulation.DefaultEciEmulationOrderProcessor;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.IEciEmulationOrderProcessor;
import com.talbero.control.eci.emulation.IEciEmulationResponseFactory;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eci.util.EciMessageNameEvaluator;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationBuilder;
import org.mule.api.config.MuleConfiguration;
import org.mule.api.context.MuleContextBuilder;
import org.mule.api.context.MuleContextFactory;
import org.mule.config.ConfigResource;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.module.client.MuleClient;

/**
 * Standalone program to run the AutoDb ECI emulation.
 *
  */
public class StandaloneAutoDbEmulator {
  private static final Logger LOGGER = Logger.getLogger(StandaloneAutoDbEmulator.class);
  /**
   * Upper bound of 60 * 1000 = 60,000 ms on how long run waits for the order processor to stop
   * reporting that it is processing.
   */
  private static final long MAXWAIT_MSEC = 60 * 1000;
  /**
   * Templates handed to EciMessageNameEvaluator in run to turn each generated message into a name
   * for the log.
   */
  private static final PropertyGettable<String> ECIMESSAGE_TEMPLATE_GETTABLE = new DefaultAutoDbEciMessageEvaluatorTemplates();

  /**
   * @param inArgs command line arguments.
   */
  public static void main(@NotNull String[] inArgs) throws Exception {
    // to test the component/system behavior without having to configure the log4j
    if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
      // Runs only when the root logger has no appenders at all, so an existing log4j configuration
      // is left alone; BasicConfigurator adds a console appender to the root logger.
      BasicConfigurator.configure();
      LogUtils.forceLogAtInfo(LOGGER, "using default log4j configuration");
    }
    // run3 blocks for about five seconds before it returns.
    run3();
  }

  @NotNull
  private static ConfigResource getConfigResource(@NotNull String inConfigResourcePath) {
    // The same path serves as the resource's name and as the file that is opened.
    return new ConfigResource(inConfigResourcePath, ArgoUtils.getFileInputStream(inConfigResourcePath));
  }

  private static void run2() throws Exception {
    // Only the flows file is loaded here, whereas run3 also loads the common configuration first.
    final MuleClient muleClient = new MuleClient("testdata/esb/autodb/eci-autodb-emulation-flows.xml");
    final MuleContext muleContext = muleClient.getMuleContext();
    muleContext.start();
    // Logs started(true) on success; the stop log below negates isStarted, so it also reads true
    // when stopping worked.
    LogUtils.forceLogAtInfo(LOGGER, String.format("started(%s)!", muleContext.isStarted()));
    final long waitMsec = 5000;
    Thread.sleep(waitMsec);
    muleContext.stop();
    LogUtils.forceLogAtInfo(LOGGER, String.format("stopped(%s)!", !muleContext.isStarted()));
  }

  private static void run3() throws Exception {
    final Collection<ConfigResource> configResources = new ArrayList<ConfigResource>();
    // The common file is added before the flows file, and the ArrayList keeps that order.
    configResources.add(getConfigResource("testdata/esb/autodb/eci-autodb-emulation-common.xml"));
    configResources.add(getConfigResource("testdata/esb/autodb/eci-autodb-emulation-flows.xml"));
    final MuleConfiguration muleConfiguration = new DefaultMuleConfiguration();
    // toArray with a presized array keeps list order, so the builder gets the common file first,
    // then the flows file.
    final ConfigurationBuilder configBuilder = new SpringXmlConfigurationBuilder(configResources.toArray(new ConfigResource[configResources.size()]));
    final MuleContextBuilder contextBuilder = new DefaultMuleContextBuilder();
    contextBuilder.setMuleConfiguration(muleConfiguration);
    final MuleContextFactory muleContextFactory = new DefaultMuleContextFactory();
    // The context is built and configured from both XML resources here; starting it is a separate
    // step.
    final MuleContext muleContext = muleContextFactory.createMuleContext(configBuilder, contextBuilder);
    muleContext.start();
    LogUtils.forceLogAtInfo(LOGGER, String.format("started(%s)!", muleContext.isStarted()));
    final long waitMsec = 5000;
    // Keeps the context running for a fixed 5,000 ms; this code sends no message in that time.
    Thread.sleep(waitMsec);
    muleContext.stop();
    LogUtils.forceLogAtInfo(LOGGER, String.format("stopped(%s)!", !muleContext.isStarted()));
  }

  private void run() throws InterruptedException {
    // Filled by the router below and read after shutdown to count and name what the emulation
    // produced.
    final Collection<Map<String,Object>> eciMessagesGeneratedByEmulation = new ArrayList<Map<String, Object>>();
    // Router given to the response factory: each message the emulation emits is logged at debug,
    // the map from getEciMessageCopy is stored, and the input is returned unchanged.
    final IEciMapProcessor<Object> eciMessageRouter = new IEciMapProcessor<Object>() {
      @Override
      public Object processMap(@NotNull Map<String, Object> inEciOrderUpdate) {
        final EciMessageAccessor eciOrderUpdateAccessor = new EciMessageAccessor(inEciOrderUpdate);
        LOGGER.debug(String.format("received(%s)", eciOrderUpdateAccessor));
        eciMessagesGeneratedByEmulation.add(eciOrderUpdateAccessor.getEciMessageCopy());
        return inEciOrderUpdate;
      }
    };
    final IEciEmulationResponseFactory eciEmulationResponseFactory = newAutoDbEmulationResponseFactory(eciMessageRouter);
    final IEciEmulationOrderProcessor eciEmulationOrderProcessor = new DefaultEciEmulationOrderProcessor(eciEmulationResponseFactory);
    // Submits orders one at a time until getNextEciOrder returns null; with the two hard-coded
    // orders that means two processMap calls, then the wait-and-report branch on the third call.
    for(;;) {
      final Map<String, Object> eciOrderMessageMap = getNextEciOrder();
      if (eciOrderMessageMap != null) {
        eciEmulationOrderProcessor.processMap(eciOrderMessageMap);
      } else {
        // Deadline for the wait below: the loop polls isProcessing about once a second and, after
        // about 60,000 ms, logs an error and stops waiting.
        final long timeoutTime = System.currentTimeMillis() + MAXWAIT_MSEC;
        LOGGER.debug("all order(s) submitted; waiting for emulation to complete");
        while(eciEmulationOrderProcessor.isProcessing()) {
          if (System.currentTimeMillis() > timeoutTime) {
            LOGGER.error("wait for emulation to complete failed due to timeout");
            break;
          }
          Thread.sleep(1000);
        }
        LOGGER.debug("shutting down thread pool");
        // Shutdown happens both after normal completion and after a timeout.
        eciEmulationOrderProcessor.shutdownEmulation();
        LogUtils.forceLogAtInfo(LOGGER, String.format("emulation thread pool shutdown; %s message(s) generated", eciMessagesGeneratedByEmulation.size()));
        // Each collected message is named with the AutoDb templates; the count logged above is the
        // list size at that moment.
        final Function<Object, String> eciMessageNameEvaluator = new EciMessageNameEvaluator(ECIMESSAGE_TEMPLATE_GETTABLE);
        for(final Map<String, Object> eciMessage : eciMessagesGeneratedByEmulation) {
          final String eciMessageName = eciMessageNameEvaluator.apply(eciMessage);
          LogUtils.forceLogAtInfo(LOGGER, String.format("eciMessage(%s)", eciMessageName));
        }
        LOGGER.debug("returning from run()");
        // This return is the loop's only normal exit.
        return;
      }
    }
  }

  /** Index of the last order returned by getNextEciOrder() */
  private int _orderIndex;

  /** Returns the next order as an EciMessage, or null when all orders have been returned */
  @Nullable
  private Map<String, Object> getNextEciOrder() {
    // Pre-increment on a field that starts at 0: the first call gives case 1 (an agv_orders
    // reposition for AGV01), the second gives case 2 (an asc_orders move of CTR1 for ASC01), and
    // later calls return null because the index keeps growing past 2.
    switch(++_orderIndex) {
      case 1: {
        // Both orders carry the same adapter id, order key 1, order version 1 and command version
        // 0; they differ in table name and field prefix.
        return new EciMessageMutator("agv_orders")
          .setEciMessageField("eciAdapterId", getEciAdapterId())
          .setEciMessageField("AGVORD_ORDERGKEY", 1)
          .setEciMessageField("AGVORD_ORDERVERSION", 1)
          .setEciMessageField("AGVORD_COMMANDVERSION", 0)
          .setEciMessageField("AGVORD_CHEID", "AGV01")
          .setEciMessageField("AGVORD_STATUS", "ENTERED")
          .setEciMessageField("AGVORD_AGVORDERTYPE", "REPOSITION")
          .setEciMessageField("AGVORD_PLANNEDDESTINATION", "OUT.NOT_ON_TERMINAL")
          .getEciMessage();
      }
      case 2: {
        return new EciMessageMutator("asc_orders")
          .setEciMessageField("eciAdapterId", getEciAdapterId())
          .setEciMessageField("ASCORD_CHEID", "ASC01")
          .setEciMessageField("ASCORD_ORDERGKEY", 1)
          .setEciMessageField("ASCORD_ORDERVERSION", 1)
          .setEciMessageField("ASCORD_COMMANDVERSION", 0)
          .setEciMessageField("ASCORD_STATUS", "ENTERED")
          .setEciMessageField("ASCORD_CONTAINERID", "CTR1")
          .setEciMessageField("ASCORD_ORIGIN", "YARD.1.1.1")
          .setEciMessageField("ASCORD_PLANNEDDESTINATION", "YARD.1.2.1")
          .getEciMessage();
      }
    }
    return null;
  }

  @NotNull
  private String getEciAdapterId() {
    // Yields StandaloneAutoDbEmulator_eciAdapterId here; getClass() means a subclass would put its
    // own simple name in front.
    return getClass().getSimpleName() + "_eciAdapterId";
  }

  @NotNull
  private static IEciEmulationResponseFactory newAutoDbEmulationResponseFactory(@NotNull final IEciMapProcessor<Object> inEciMessageRouter) {
    final EciEmulationContext eciEmulationContext = new EciEmulationContext();
    final EciEmulationScenario eciEmulationScenario = new EciEmulationScenario();
    // The scenario is set before completeInitialization, and the factory is built only from the
    // finished context.
    eciEmulationContext.setEciEmulationScenario(eciEmulationScenario);
    eciEmulationContext.completeInitialization();
    return new AutoDbEmulationOrderResponseFactory(eciEmulationContext, inEciMessageRouter);
  }
}
