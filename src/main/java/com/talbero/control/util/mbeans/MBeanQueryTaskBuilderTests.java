/*
 * Builds one MBeanQueryTask per node type in CLUSTER_NODE_MAP and submits each as a job to a
 * shared ReinvokingTaskRunner; each task queries that node type's JMX servers and logs every
 * result. getMBeanQueryTask chooses which query groups a node type gets. Each group adds attribute
 * queries whose processor only logs the values under a group label. The exception handler, shared
 * by all jobs, skips missing MBeans but calls cancelJobs on the runner for any other failure. main
 * runs the whole cycle: submit, wait on each job, then shut the runner down in stages, logging its
 * state between steps. execute only submits.
 */
package com.talbero.control.util.mbeans;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.util.ITypedHandler;
import com.talbero.control.util.ReinvokingTaskRunner;
import com.talbero.control.util.SimpleSingletonInstanceManager;
import com.talbero.framework.util.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a complex query for a set of mule services.
 *
 * @see #main(String[])
 */
public class MBeanQueryTaskBuilderTests {

    public String execute() throws InterruptedException {
        // Submits a fresh set of jobs on each call and returns without waiting. The result is the
        // job ids formatted by Arrays.toString, one id per node type in map order.
        final int[] jobIds = submitJobs();
        return Arrays.toString(jobIds);
    }

    public static void main(@NotNull String[] inArgs) throws InterruptedException {
        final int[] jobIds = submitJobs();

        LogUtils.forceLogAtInfo(LOGGER, String.format(
                "task runner state:\n%s",
                getTaskRunner().toString()
        ));

        for (int jobId : jobIds) {
            // A job that has not finished within the wait is only reported; the loop moves on to
            // the next id.
            final boolean isFinished = getTaskRunner().awaitJob(jobId, 15000L);
            LogUtils.forceLogAtInfo(LOGGER, String.format("job(%s) %s", jobId, isFinished ? "finished" : "is still running"));
        }

        LogUtils.forceLogAtDebug(LOGGER, "shutting down job runner");

        // The steps escalate: shutdown first, then cancelJobs if any jobs are still active, then
        // shutdownNow if the runner has not terminated.
        getTaskRunner().shutdown();
        LogUtils.forceLogAtInfo(LOGGER, String.format(
                "task runner state:\n%s",
                getTaskRunner().toString()
        ));

        if (getTaskRunner().getActiveJobs().length != 0) {
            LogUtils.forceLogAtDebug(
                    LOGGER,
                    String.format(
                            "canceled jobs(%s)",
                            Arrays.toString(getTaskRunner().cancelJobs())
                    )
            );
        }

        if (!getTaskRunner().awaitTermination(1000L)) {
            // The tasks returned by shutdownNow are only logged.
            List<Runnable> orphanedTasks = getTaskRunner().shutdownNow();
            LOGGER.error(String.format("task runner did not terminate within allowed time frame; orphaned tasks(%s)", orphanedTasks));
        }

        LogUtils.forceLogAtInfo(LOGGER, String.format(
                "task runner state:\n%s",
                getTaskRunner().toString()
        ));
    }

    @NotNull
    private static int[] submitJobs() {

        // ImmutableMap keeps insertion order, so the ids come out as center, cluster with AutoDb
        // emulation, then cluster.
        final Set<String> nodeTypes = CLUSTER_NODE_MAP.keySet();

        final int[] jobIds = new int[nodeTypes.size()];
        int jobIdIndex = 0;

        ReinvokingTaskRunner taskRunner = getTaskRunner();
        for (String nodeType : nodeTypes) {
            // Each node type gets its own builder and task, and jobIds[i] matches the i-th key.
            jobIds[jobIdIndex++] = taskRunner.submitJob(
                    getMBeanQueryTask(nodeType),
                    3000L
            );
        }
        return jobIds;
    }

    @NotNull
    private static ReinvokingTaskRunner getTaskRunner() {
        // Every call goes through the singleton manager, so main, submitJobs and the exception
        // handler all act on the same runner.
        return SimpleSingletonInstanceManager.getInstance(ReinvokingTaskRunner.class);
    }

    @NotNull
    private static Runnable getMBeanQueryTask(@NotNull String inNodeType) {

        final MBeanQueryTaskBuilder queryTaskBuilder = new MBeanQueryTaskBuilder()
                .setExceptionHandler(getExceptionHandler());

        // CLUSTER_NODE_MAP.get returns null for an unknown type, which would throw here before the
        // switch is reached, so callers pass keys of the map.
        for (String clusterNodeAddress : CLUSTER_NODE_MAP.get(inNodeType)) {
            queryTaskBuilder.addMBeanServer(clusterNodeAddress);
        }

        // The switch compares strings with equals. The default label sits just before the cluster
        // case with no break between them, so any other type falls into the cluster queries.
        switch (inNodeType) {
            case NODETYPE_PERFLAB_CENTER:
                addA4MasterNodeQueries(queryTaskBuilder);
                break;
            case NODETYPE_PERFLAB_CLUSTER_WITH_AUTODB_EMULATION:
                addEciEmulationNodeQueries(queryTaskBuilder);
                addClusterNodeMuleFlowStatisticsQueries(queryTaskBuilder);
                addControlWorkflowQueries(queryTaskBuilder);
                break;
            default:
            case NODETYPE_PERFLAB_CLUSTER:
                addClusterNodeMuleFlowStatisticsQueries(queryTaskBuilder);
                addControlWorkflowQueries(queryTaskBuilder);
                break;
        }

        // Added after the switch for every type, so the center type registers the same queue
        // queries a second time.
        addA4MasterNodeQueries(queryTaskBuilder);

        return queryTaskBuilder.build();
    }

    private static void addClusterNodeMuleFlowStatisticsQueries(MBeanQueryTaskBuilder inOutQueryTaskBuilder) {
        // add some cluster statistics queries
        // expected format: Mule.CONTROL:type=org.mule.Statistics,Flow=queueRefreshFlow (Flow-specific)
        for (String workerFlowName : new String[] {
                "processQcWqStatusRefreshFlow"
        }) {
            // One query per flow name, with the name put into the format shown in the comment
            // above, e.g. Flow=processQcWqStatusRefreshFlow.
            inOutQueryTaskBuilder.addAttributeQuery(
                    getLoggingAttributeProcessor("cluster-muleflow-statistics"),
                    String.format(
                            "Mule.CONTROL:type=org.mule.Statistics,Flow=%s",
                            workerFlowName
                    ),
                    "ProcessedEvents",
                    "TotalEventsReceived",
                    "TotalProcessingTime",
                    "ExecutionErrors"
            );
        }
    }

    private static void addEciDiagnosticsNodeQueries(MBeanQueryTaskBuilder inOutQueryTaskBuilder) {
        // A single-attribute query against a fixed MBean name. If that MBean is missing, the
        // shared handler returns true and the task just skips the query.
        inOutQueryTaskBuilder.addAttributeQuery(
                getLoggingAttributeProcessor("eci-diagnostics"),
                "com.talbero:name=EciDiagnostics",
                "JmsPollingTaskStatus"
        );
    }

    private static void addEciEmulationNodeQueries(MBeanQueryTaskBuilder inOutQueryTaskBuilder) {
        // The pool name is substituted into the ThreadPools template, so this reads the two task
        // counters of the pool named DefaultEciEmulationOrderProcessor.
        inOutQueryTaskBuilder.addAttributeQuery(
                getLoggingAttributeProcessor("eci-emulation-threadpool"),
                String.format(
                        "com.talbero.util:type=ThreadPools,name=%s",
                        "DefaultEciEmulationOrderProcessor"),
                "CompletedTaskCount",
                "TotalTaskCount"
        );
    }

    private static void addControlWorkflowQueries(MBeanQueryTaskBuilder inOutQueryTaskBuilder) {
        // add ControlWorkflowEventBusProcessor task queue stats for the cluster
        inOutQueryTaskBuilder.addAttributeQuery(
                getLoggingAttributeProcessor("workflow-eventbus-processor"),
                String.format(
                        "com.talbero.util:type=ThreadPools,name=%s",
                        "ControlWorkflowEventBusProcessor"
                        ),
                "CompletedTaskCount",
                "TotalTaskCount"
        );
    }

    private static void addA4MasterNodeQueries(MBeanQueryTaskBuilder inOutQueryTaskBuilder) {
        // add ActiveMQ queue stats for each A4 queue

        for (String a4QueueName : new String[]{
                "drive_time_status",
                "asc_commands",
                "agv_commands",
                "qc_commands",
                "asc_status",
                "agv_status",
                "qc_status",
                "area_status",
                "transfer_point_status",
                "work_queue_buffer_status",
                "qc_wq_status_refresh"
        }) {
            // Each queue gets its own processor label, e.g. "A4-master-Q(asc_status)", so log
            // lines show which queue the values belong to. The MBean name is a template from
            // DiagnosticMBeanIdentifiers with the queue name substituted.
            inOutQueryTaskBuilder.addAttributeQuery(
                    getLoggingAttributeProcessor(String.format("A4-master-Q(%s)", a4QueueName)),
                    String.format(
                            DiagnosticMBeanIdentifiers.MBEAN_ID_TEMPLATE_ACTIVEMQ_JMSQ_S,
                            a4QueueName
                    ),
                    "QueueSize",
                    "InFlightCount",
                    "AverageEnqueueTime",
                    "EnqueueCount"
            );
        }
    }

    @NotNull
    private static ITypedHandler<Boolean, Throwable> getExceptionHandler() {

        // Each task gets a new handler, but every handler uses the static logger and the singleton
        // runner.
        return new ITypedHandler<Boolean, Throwable>() {

            @Nullable
            @Override
            public Boolean handle(@Nullable Throwable inThrowable) {
                // This is only checked when assertions are enabled.
                assert inThrowable != null;

                // Returning true lets MBeanQueryTask skip just this query and go on to the next
                // one on the same server.
                if (inThrowable instanceof InstanceNotFoundException) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("MBean(%s) not found",
                                inThrowable.getMessage()));
                    }

                    return true;
                }

                LOGGER.error(
                        String.format("caught(%s(%s)); canceling job(s)",
                                inThrowable.getClass().getSimpleName(),
                                inThrowable.getMessage()
                        )
                );
                // cancelJobs takes no job id, so the call is not tied to the job that failed.
                // Returning false then also ends the remaining queries on this server.
                getTaskRunner().cancelJobs();
                return false;
            }
        };
    }

    @NotNull
    private static IMBeanAttributeQueryResultProcessor getLoggingAttributeProcessor(@NotNull final String inProcessorName) {

        return new IMBeanAttributeQueryResultProcessor() {

            @Override
            public void processMBeanAttributeQueryResult(
                    @NotNull String               inMBeanServerAddress,
                    @NotNull Map<String, Object>  inAttributeValues
            )
            {
                // Output reads like "query(eci-diagnostics) from(node1:9019)
                // produced({JmsPollingTaskStatus=...})", with values in the requested order.
                LogUtils.forceLogAtInfo(
                        LOGGER,
                        String.format(
                                "query(%s) from(%s) produced(%s)",
                                inProcessorName,
                                inMBeanServerAddress,
                                inAttributeValues
                        )
                );
            }
        };
    }

    private MBeanQueryTaskBuilderTests() {
    }

    private static final Logger                  LOGGER                                          = Logger.getLogger(MBeanQueryTaskBuilderTests.class);

    private static final String NODETYPE_PERFLAB_CENTER                                  = "center";
    private static final String NODETYPE_PERFLAB_CLUSTER_WITH_AUTODB_EMULATION           = "cluster with AutoDb emulation";
    private static final String NODETYPE_PERFLAB_CLUSTER                                 = "cluster";



    /**
     * Keys are the node types the switch recognises. Each value is an array of "host:port" strings
     * that addMBeanServer parses, one JMX server per entry.
     */
    private static final Map<String, String[]> CLUSTER_NODE_MAP =
            new ImmutableMap.Builder<String, String[]>()
                .put(
                    NODETYPE_PERFLAB_CENTER,
                    new String[] {
                        "host01.example:9019"
                    }
                )
                .put(
                        NODETYPE_PERFLAB_CLUSTER_WITH_AUTODB_EMULATION,
                        new String[] {
                                "host18.example:10019"
                        }
                )
                .put(
                        NODETYPE_PERFLAB_CLUSTER,
                        new String[] {
                                "host02.example:10019",
                                "host03.example:10019",
                                "host04.example:10019",
                                "host05.example:10019",
                                "host06.example:10019",
                                "host07.example:10019",
                                "host08.example:10019",
                                "host09.example:10019",
                                "host10.example:10019",
                                "host11.example:10019",
                                "host12.example:10019",
                                "host13.example:10019",
                                "host14.example:10019",
                                "host15.example:10019",
                                "host16.example:10019",
                                "host17.example:10019"
                        }

                )
                .build();
}
