/*
 * Loads the two bean sets into the shared bean factory and creates their singletons, then saves
 * the terminal data. It then starts, in this order, the lifecycle services, start hooks, event-bus
 * processors, Quartz jobs, the ECI diagnostics MBean and the REST server, and keeps in the
 * returned instance what stop must undo. Each part is looked up by class name and is skipped with
 * a log line when its class is absent or its start throws.
 */
package com.talbero.host;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.persistence.hibernate.AbstractSessionFactoryPostInitializer;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.ILifecycleService;
import com.talbero.framework.portal.context.server.IServerConfig;
import com.talbero.framework.quartz.QuartzJobDetail;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.SimpleBeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stands in for the host platform's start-up of this plug-in: loads the host's and the module's beans into the bean
 * factory that Roastery and PortalApplicationContext stand on, then starts the module's lifecycle services, start
 * hooks, event-bus processors, Quartz jobs and REST resource. A part whose class is not in the build, or whose start
 * fails, is logged and skipped.
 */
public final class ModuleStart {

    /** System property naming the port of the REST server (on localhost). */
    public static final String PORT_PROPERTY = "control.rest.port";
    /** System property naming the terminal data file (Groovy) saved into the in-memory persistence store at the start. */
    public static final String DATA_PROPERTY = "control.data";

    private static final int DEFAULT_PORT = 8480;
    private static final String[] BEAN_SETS = {"host-stand-in-beans.xml", "control-module-beans.xml"};
    /** Class name and bean id (or null) of each lifecycle service. */
    private static final String[][] LIFECYCLE_SERVICES = {
            {"com.talbero.control.portal.service.EciClientLifecycleService", "eciClientLifecycleService"},
            {"com.talbero.control.portal.service.JobStepConfigurationLifecycleService", "jobStepConfigurationLifecycleService"},
            {"com.talbero.control.portal.service.CraneSlotOccupantLifecycleService", null}};
    /** Class name, bean id (or null) and start method (or null: creating it starts it) of each start hook. */
    private static final String[][] START_HOOKS = {
            {"com.talbero.control.business.ControlWorkQueuePostInitializer", "controlWorkQueuePostInitializer", null},
            {"com.talbero.control.esb.JmsPollingThreadInitializer", "jmsPollingThreadInitializer", "restartJmsPollingThreads"},
            {"com.talbero.control.portal.ec.EquipmentControlBizFacade", null, null}};
    private static final String PROCESSOR_PACKAGE = "com.talbero.control.eventbus.processors.";
    /** Simple class name and bean id (or null) of each event-bus processor. */
    private static final String[][] PROCESSORS = {
            {"AgvRackTpArrivalEventBusProcessor", "agvRackTpArrivalEventBusProcessor"},
            {"AgvStatusBatteryEventBusProcessor", null},
            {"AgvStatusEventBusProcessor", "agvStatusEventBusProcessor"},
            {"AhtUnorderedDispatcherEventBusProcessor", null},
            {"AreaStatusEventBusProcessor", null},
            {"AscMoveRelatedProjectionsProcessor", "ascMoveRelatedProjectionsProcessor"},
            {"AscStatusEventBusProcessor", null},
            {"AscUnorderedDispatcherEventBusProcessor", null},
            {"AshStatusEnergyLevelEventBusProcessor", null},
            {"CheStatusEventBusProcessor", null},
            {"CheTripHistoryEventBusProcessor", "cheTripHistoryProcessor"},
            {"ControlWorkflowEventBusProcessor", "controlWorkflowEventBusProcessor"},
            {"CraneInstructionForWiEventBusProcessor", "ciForWiEventBusProcessor"},
            {"CraneInventoryEventBusProcessor", null},
            {"DispatchByEcsEventBusProcessor", null},
            {"DriveInstructionStatusUpdateEventBusProcessor", "driveInstructionStatusUpdateEventBusProcessor"},
            {"DriveTimeStatusEventBusProcessor", "driveTimeStatusProcessor"},
            {"DriveTimeStatusEventProcessor", null},
            {"DynamicDriveTimeEventBusProcessor", "dynamicDriveTimeEventProcessor"},
            {"EciOrderDispatchForwardingProcessor", "eciEventForwarder"},
            {"EcsApplicationStatusEventBusProcessor", null},
            {"JobStepProjectionsProcessor", "jobStepProjectionsProcessor"},
            {"OtrStatusEventBusProcessor", null},
            {"QcDispatcherEventBusProcessor", null},
            {"QcStatusEventBusProcessor", null},
            {"RailLoadNoSlotPositionEventBusProcessor", null},
            {"RefinementRequestEventBusProcessor", null},
            {"RehandleRequestEventBusProcessor", null},
            {"TransferPointStatusEventBusProcessor", null},
            {"UtrStatusEventBusProcessor", null},
            {"WorkInstructionStageEventBusProcessor", null},
            {"WorkInstructionStatusEventBusProcessor", null},
            {"WorkQueueBufferStatusEventProcessor", null}};
    private static final String[] JOBS = {
            "com.talbero.control.business.asc.AgvManagerScheduleJob",
            "com.talbero.control.business.asc.AhtManagerScheduleJob",
            "com.talbero.control.business.asc.AscManagerScheduleJob",
            "com.talbero.control.business.asc.reader.RequestUnitPowerStatusJob",
            "com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoSenderBackgroundJob",
            "com.talbero.control.portal.optimization.asc.util.RecordServiceEventOnDispatchErrorJob",
            "com.talbero.control.portal.optimization.asc.util.RecordServiceEventOnTzDeckerFTDJob"};
    private static final String REST_RESOURCE = "com.talbero.control.rest.resources.ControlRestServices";
    private static final String ECI_DIAGNOSTICS = "com.talbero.control.eci.EciDiagnostics";
    /** The name the module's JMX tools read the ECI diagnostics under. */
    public static final String ECI_DIAGNOSTICS_NAME = "com.talbero:name=EciDiagnostics";

    private final Scheduler _scheduler;
    private final HttpServer _httpServer;
    private final List<AbstractEventBusProcessor> _processors;
    private final List<ILifecycleService> _services;
    private final IServerConfig _config;

    private ModuleStart(@NotNull final Scheduler inScheduler, @Nullable final HttpServer inHttpServer,
                        @NotNull final List<AbstractEventBusProcessor> inProcessors,
                        @NotNull final List<ILifecycleService> inServices, @NotNull final IServerConfig inConfig) {
        _scheduler = inScheduler;
        _httpServer = inHttpServer;
        _processors = inProcessors;
        _services = inServices;
        _config = inConfig;
    }

    /** Starts the module and leaves it running (the scheduler's and the HTTP server's threads keep the process up). */
    public static void main(final String[] inArgs) throws Exception {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.INFO);
            Logger.getLogger("org.springframework").setLevel(Level.WARN);
        }
        final ModuleStart start = start();
        Runtime.getRuntime().addShutdownHook(new Thread(start::stop));
    }

    /** @return the started module, after doing the host's part of its start-up */
    @NotNull
    public static ModuleStart start() throws SchedulerException {
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory();
        for (String beanSet : BEAN_SETS) {
            final SimpleBeanDefinitionRegistry read = new SimpleBeanDefinitionRegistry();
            // Each set is read into its own registry first, so the logged count and the singletons
            // created below belong to this set only.
            new XmlBeanDefinitionReader(read).loadBeanDefinitions(new ClassPathResource(beanSet));
            for (String id : read.getBeanDefinitionNames()) {
                factory.registerBeanDefinition(id, read.getBeanDefinition(id));
            }
            LOGGER.info("bean set " + beanSet + ": " + read.getBeanDefinitionCount() + " beans");
            for (String id : read.getBeanDefinitionNames()) {
                if (factory.isSingleton(id)) {
                    try {
                        LOGGER.info("bean " + id + " started: " + factory.getBean(id).getClass().getName());
                    } catch (RuntimeException | LinkageError e) {
                        skipped("bean " + id, e);
                    }
                }
            }
        }

        // The terminal data is saved before any lifecycle service or start hook runs, so they find
        // it in the store.
        TerminalDataLoader.load(System.getProperty(DATA_PROPERTY));
        final IServerConfig config = new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS);
        final List<ILifecycleService> services = new ArrayList<>();
        for (String[] service : LIFECYCLE_SERVICES) {
            final Class<?> type = find(service[0]);
            if (type != null) {
                try {
                    final ILifecycleService started = (ILifecycleService) obtain(factory, type, service[1]);
                    started.initialize(config);
                    services.add(started);
                    LOGGER.info("lifecycle service started: " + service[0]);
                } catch (RuntimeException | LinkageError e) {
                    skipped(service[0], e);
                }
            }
        }

        for (String[] hook : START_HOOKS) {
            final Class<?> type = find(hook[0]);
            if (type != null) {
                try {
                    final Object started = obtain(factory, type, hook[1]);
                    if (started instanceof AbstractSessionFactoryPostInitializer) {
                        ((AbstractSessionFactoryPostInitializer) started).postInitialize(factory);
                    } else if (hook[2] != null) {
                        type.getMethod(hook[2]).invoke(started);
                    }
                    LOGGER.info("start hook run: " + hook[0]);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    skipped(hook[0], e);
                }
            }
        }

        // This lookup is not guarded: when the bean is missing or is not an EventBusStandIn, the
        // whole start fails here.
        final EventBusStandIn bus = (EventBusStandIn) factory.getBean("eventBusPublisher");
        final List<AbstractEventBusProcessor> processors = new ArrayList<>();
        for (String[] processor : PROCESSORS) {
            final Class<?> type = find(PROCESSOR_PACKAGE + processor[0]);
            if (type != null) {
                try {
                    final IEventBusProcessor started = (IEventBusProcessor) obtain(factory, type, processor[1]);
                    if (started instanceof AbstractEventBusProcessor) {
                        ((AbstractEventBusProcessor) started).initialize();
                        processors.add((AbstractEventBusProcessor) started);
                    }
                    // A processor without a bean id is registered under its simple class name.
                    bus.register(processor[1] != null ? processor[1] : processor[0], started);
                    LOGGER.info("event-bus processor registered: " + type.getName());
                } catch (RuntimeException | LinkageError e) {
                    skipped(type.getName(), e);
                }
            }
        }

        final Properties quartz = new Properties();
        quartz.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, QuartzJobDetail.SCHEDULER_NAME);
        quartz.setProperty("org.quartz.threadPool.threadCount", "4");
        quartz.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        final Scheduler scheduler = new StdSchedulerFactory(quartz).getScheduler();
        scheduler.start();
        for (String job : JOBS) {
            final Class<?> type = find(job);
            if (type != null) {
                try {
                    // Each job is stored durably with no trigger, and true replaces a stored job
                    // of the same name; nothing here schedules it.
                    scheduler.addJob(JobBuilder.newJob(type.asSubclass(Job.class)).withIdentity(type.getName())
                            .storeDurably().build(), true);
                    LOGGER.info("Quartz job registered (the module fires it): " + job);
                } catch (SchedulerException | RuntimeException | LinkageError e) {
                    skipped(job, e);
                }
            }
        }
        final Class<?> diagnostics = find(ECI_DIAGNOSTICS);
        if (diagnostics != null) {
            try {
                ManagementFactory.getPlatformMBeanServer().registerMBean(diagnostics.getConstructor().newInstance(),
                        new ObjectName(ECI_DIAGNOSTICS_NAME));
                LOGGER.info("MBean registered on the platform MBean server: " + ECI_DIAGNOSTICS_NAME);
            } catch (ReflectiveOperationException | JMException | RuntimeException | LinkageError e) {
                skipped(ECI_DIAGNOSTICS, e);
            }
        }

        HttpServer server = null;
        final Class<?> resource = find(REST_RESOURCE);
        if (resource != null) {
            try {
                // The server binds to the loopback address only, and a backlog of zero lets the
                // system choose the queue length.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT)), 0);
                server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, RestUserContextFilter.configure(new DefaultResourceConfig(resource))));
                server.start();
                LOGGER.info("REST resource " + REST_RESOURCE + " served on http://localhost:" + server.getAddress().getPort() + "/");
            } catch (Exception | LinkageError e) {
                if (server != null) {
                    server.stop(0);
                    server = null;
                }
                skipped(REST_RESOURCE, e);
            }
        }
        return new ModuleStart(scheduler, server, processors, services, config);
    }

    /** @return the Quartz scheduler the start runs */
    @NotNull
    public Scheduler getScheduler() {
        return _scheduler;
    }

    /** @return the HTTP server of the REST resource, or null when it was not started */
    @Nullable
    public HttpServer getHttpServer() {
        return _httpServer;
    }

    /**
     * Stops the HTTP server, the event-bus processors and the scheduler, unregisters the ECI diagnostics and disposes
     * the started lifecycle services.
     */
    public void stop() {
        if (_httpServer != null) {
            _httpServer.stop(0);
        }
        try {
            final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            final ObjectName diagnostics = new ObjectName(ECI_DIAGNOSTICS_NAME);
            if (server.isRegistered(diagnostics)) {
                server.unregisterMBean(diagnostics);
            }
        } catch (JMException e) {
            LOGGER.warn(ECI_DIAGNOSTICS_NAME + " was not unregistered: " + e);
        }
        for (AbstractEventBusProcessor processor : _processors) {
            processor.shutdown();
        }
        try {
            // true makes the shutdown wait for running jobs to finish before it returns.
            _scheduler.shutdown(true);
        } catch (SchedulerException e) {
            LOGGER.warn("the scheduler did not shut down: " + e);
        }
        for (ILifecycleService service : _services) {
            service.dispose(_config);
        }
    }

    /** @return the class, or null (logged) when it is not in the build */
    @Nullable
    private static Class<?> find(@NotNull final String inClassName) {
        try {
            // false keeps the class's static initializer from running at lookup, so it runs only
            // when the part is started inside its guarded block.
            return Class.forName(inClassName, false, ModuleStart.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            LOGGER.info(inClassName + " skipped: its class is not in the build");
            return null;
        }
    }

    /**
     * @return the bean of the given id when there is one, else an instance made by the bean factory
     * @throws NoSuchBeanDefinitionException when the id is not defined and the class has no constructor without arguments
     */
    @NotNull
    private static Object obtain(@NotNull final DefaultListableBeanFactory inFactory, @NotNull final Class<?> inType,
                                 @Nullable final String inBeanId) {
        if (inBeanId != null && inFactory.containsBean(inBeanId)) {
            return inFactory.getBean(inBeanId);
        }
        if (inBeanId != null && Arrays.stream(inType.getConstructors()).noneMatch(c -> c.getParameterCount() == 0)) {
            throw new NoSuchBeanDefinitionException(inBeanId, "its class takes constructor arguments");
        }
        return inFactory.createBean(inType);
    }

    private static void skipped(@NotNull final String inPart, @NotNull final Throwable inFailure) {
        Throwable cause = inFailure;
        // Walks down to the innermost cause and stops at a cause that is its own, so the log shows
        // the root failure.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        LOGGER.warn(inPart + " skipped: " + cause);
    }

    private static final Logger LOGGER = Logger.getLogger(ModuleStart.class);
}
