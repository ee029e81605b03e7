/*
 * Connects an MBean client to a local JMX port and logs the available domains, canonical names and
 * one diagnostics attribute. It then schedules a repeating job that logs ActiveMQ queue
 * statistics, lets it run, cancels it and shuts the runner down. main owns the single
 * MBeanAccessor, passes it to the private constructor, and disconnects it in a finally block once
 * both demonstrations return or throw. Both logging helpers fill a fresh map through
 * loadAttributeValues and log the result at debug level.
 */
package com.talbero.control.util.mbeans;

import com.talbero.control.util.ReinvokingTaskRunner;
import com.talbero.framework.esb.server.ESBServerHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.management.JMException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static com.talbero.framework.util.LogUtils.forceLogAtDebug;
import static com.talbero.framework.util.LogUtils.forceLogAtInfo;

/**
 * Demonstrates read access to MBean attribute values via ecit&lt;cluster&gt;.
 *
 */
public class MbeanClientTests {

    /**
     *
     * @param inArgs currently unused
     */
    public static void main(@NotNull String[] inArgs) throws IOException, JMException, InterruptedException {
        // The accessor is created before the try so the finally block can reach it; connect sits
        // outside the try, so a failed connect propagates without a disconnect call.
        final MBeanAccessor mbeanAccessor = new MBeanAccessor();

        // presumed ecit<cluster> if it has been set up
        //
        mbeanAccessor.connect(
                "localhost", 7020);
        try {
            final MbeanClientTests mbeanClientTests = new MbeanClientTests(mbeanAccessor);

            // mbean attribute readers
            //
            mbeanClientTests.testQuery();

            // mbean value loggers that essentially demonstrate polling
            //
            mbeanClientTests.testJobs();
        } finally {
            // Runs after both tests, whether they complete or throw, including an
            // InterruptedException from testJobs.
            mbeanAccessor.disconnect();
        }
    }

    /**
     * Blocks the calling thread for ten seconds after logging the message; an interrupt is logged
     * as a warning and ends the wait early instead of propagating.
     */
    private static void pause(@NotNull String inMessage) {
        forceLogAtInfo(LOGGER, inMessage);
        try {
            Thread.sleep(10*1000L);
        } catch (InterruptedException e) {
            LOGGER.warn(String.format("caught(%s)", e), e);
        }
    }

    private MbeanClientTests(@NotNull MBeanAccessor inMBeanAccessor) {
        _mbeanAccessor = inMBeanAccessor;
    }

    private void testQuery() throws IOException, JMException {
        forceLogAtInfo(LOGGER, "domains:");
        // A TreeSet makes the log list names in sorted order, with duplicates collapsed.
        Collection<String> domains = new TreeSet<String>();
        _mbeanAccessor.loadDomains(domains);
        for (String domain : domains) {
            forceLogAtInfo(LOGGER, String.format(" => %s", domain));
        }

        forceLogAtInfo(LOGGER, "canonical names:");
        Collection<String> canonicalNames = new TreeSet<String>();
        _mbeanAccessor.loadCanonicalNames(canonicalNames);
        for (String canonicalName : canonicalNames) {
            forceLogAtInfo(LOGGER, String.format("  => %s", canonicalName));
        }

        forceLogAtInfo(LOGGER, "attribute values:");
        logAttributes(
                CANONICALMBEAN_ADDRESS_COM_NAVIS_NAME_ECI_DIAGNOSTICS,
                "EnabledAdapterIds");
    }

    /**
     * The order matters: submit, wait, cancel by the job number that submitJob returned, wait
     * again, then shut down and give running work one second to finish. The 10 s pause is twice
     * the 5 s period.
     */
    private void testJobs() throws InterruptedException {
        // async demonstration of periodic invocation
        //
        ReinvokingTaskRunner jobRunner = new ReinvokingTaskRunner();
        Runnable jobRunnable = new Runnable() {
            @Override
            public void run() {
                forceLogAtDebug(LOGGER, "starting");
                try {
                    logA4QueueAttributes("asc_status");
                    logA4QueueAttributes("asc_commands");
                    logA4QueueAttributes("agv_status");
                    logA4QueueAttributes("agv_commands");
                    logA4QueueAttributes("qc_status");
                    logA4QueueAttributes("qc_commands");
                } catch (JMException | IOException e) {
                    // A JMX or IO failure on one queue skips the remaining queues for this run; it
                    // is logged and swallowed, so it never leaves run().
                    LOGGER.error(String.format("caught(%s); ignored", e.getMessage()), e);
                } finally {
                    forceLogAtDebug(LOGGER, "stopping");
                }
            }
        };

        long periodMs;
        int jobNo;

        periodMs = 5*1000L;
        jobNo = jobRunner.submitJob(jobRunnable, periodMs);

        pause("pausing for jobs to run");

        jobRunner.cancelJob(jobNo);

        pause("pausing for job to cancel");

        jobRunner.shutdown();
        // awaitTermination waits at most 1000 ms; a false result is only logged, and the method
        // still returns normally.
        if (!jobRunner.awaitTermination(1*1000L)) {
            LOGGER.error("job(s) still running, termination incomplete");
        }
    }

    private void logAttributes(
            @NotNull String inCanonicalMbeanName, @NotNull String inAttributeNames)
            throws IOException, JMException {

        // A LinkedHashMap keeps attributes in the order loadAttributeValues inserts them, so the
        // logged map reads in that order.
        Map<String, Object> attributeMap =
                new LinkedHashMap<String, Object>();

        _mbeanAccessor.loadAttributeValues(
                attributeMap, inCanonicalMbeanName, inAttributeNames);

        forceLogAtDebug(LOGGER, String.format(
                "mbean(%s) values(%s)",
                inCanonicalMbeanName, attributeMap));
    }

    private void logA4QueueAttributes(
            @NotNull String inA4QueueName)
            throws IOException, JMException {
        Map<String, Object> attributeMap =
                new LinkedHashMap<String, Object>();
        // The queue name becomes a suffix of destinationName; for "qc_status" the bean name is
        // org.apache.activemq:brokerName=<broker>,destinationName=a4.qc_status,destinationType=Queue,type=Broker.
        _mbeanAccessor.loadAttributeValues(
                attributeMap,
                String.format(
                        ACTIVEMQ_MBEANID_A4Q_S_TEMPLATE,
                        inA4QueueName),
                ACTIVEMQ_BROKERQ_MBEAN_ATTRIBS_OF_INTEREST);
        forceLogAtDebug(LOGGER, String.format(
                "q(%s) values(%s)", inA4QueueName, attributeMap));
    }

    private static final Logger LOGGER = Logger.getLogger(MbeanClientTests.class);

    private static final String
            CANONICALMBEAN_ADDRESS_COM_NAVIS_NAME_ECI_DIAGNOSTICS
            = "com.talbero:name=EciDiagnostics";

    /**
     * The broker name is read from ESBServerHelper once, when the class initialises; only the
     * queue name is left as the %s placeholder.
     */
    private static final String
            ACTIVEMQ_MBEANID_A4Q_S_TEMPLATE
            = "org.apache.activemq:brokerName=" + ESBServerHelper.getESBBrokerName()
            + ",destinationName=a4.%s,destinationType=Queue,type=Broker";

    private static final String[]
            ACTIVEMQ_BROKERQ_MBEAN_ATTRIBS_OF_INTEREST =
            new String[] {
                    "QueueSize",
                    "InFlightCount",
                    "AverageEnqueueTime",
                    "EnqueueCount"
            };

    private final MBeanAccessor _mbeanAccessor;
}
