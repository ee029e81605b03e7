/*
 * Runs a fixed list of attribute queries against each server in a fixed list of JMX servers, one
 * server at a time, with a fresh MBeanAccessor opened and closed for each server. For every query,
 * the values are collected into an ordered map and handed to that query's own result processor,
 * together with the string form of the server spec. Failures go through
 * handleMbeanServerException, where an optional handler decides whether to go on with the next
 * query or drop the remaining queries for that server. Without a verdict from the handler, the
 * error is logged and treated as unhandled. Both input arrays are cloned, so later element changes
 * in the caller's arrays do not reach the task.
 */
package com.talbero.control.util.mbeans;

import com.talbero.control.util.ITypedHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.JMException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class that performs a set of queries on a collection of MBeanServers.
 *
 * @see #run()
 *
 */
public class MBeanQueryTask implements Runnable {

    public MBeanQueryTask(@Nullable ITypedHandler<Boolean, Throwable>      inExceptionHandler,
                          @NotNull  IMBeanServerConnectionSpec[]           inMBeanServerConnectionSpecs,
                          @NotNull  IMBeanAttributeQueryParms[]            inAttributeQueryParms
    ) {
        _exceptionHandler              = inExceptionHandler;
        // The clones are shallow: the spec and query objects themselves stay shared with the
        // caller.
        _mBeanServerConnectionSpecs    = inMBeanServerConnectionSpecs.clone();
        _attributeQueryParms           = inAttributeQueryParms.clone();
    }

    /**
     * Iterates over the MBeanServers in {@link #_mBeanServerConnectionSpecs} and queries each server.
     * <p>
     * If an exception occurs while opening the connection to the server, or an unhandled exception occurs while
     * performing a query on the server, the processing is aborted for that particular server, and the next server
     * is processed.
     * </p>
     */
    @Override
    public void run() {
        for (IMBeanServerConnectionSpec mBeanServerConnectionSpec : _mBeanServerConnectionSpecs) {
            connectToServerAndPerformQueries(mBeanServerConnectionSpec);
        }
    }

    private void connectToServerAndPerformQueries(@NotNull IMBeanServerConnectionSpec inMBeanServerConnectionSpec) {

        // A new accessor per server keeps connections independent, so a failed server cannot leave
        // a connector behind for the next one.
        final MBeanAccessor mbeanAccessor = new MBeanAccessor();
        try {
            // This method catches only IOException. Query-level JMException and IOException are
            // caught inside performServerQueries, so an IOException arriving here comes from
            // connect.
            mbeanAccessor.connect(
                    inMBeanServerConnectionSpec.getMbeanServerHostAddress(),
                    inMBeanServerConnectionSpec.getMbeanServerPort()
            );

            performServerQueries(
                    inMBeanServerConnectionSpec,
                    mbeanAccessor
            );
        } catch (
                IOException ioException
        ) {
            // The handler's verdict is ignored here; the server is given up either way.
            handleMbeanServerException(
                    inMBeanServerConnectionSpec,
                    ioException,
                    "connecting to"
            );
        } finally {
            try {
                // Runs whether or not connect and the queries succeeded, so an open connection is
                // closed even after an unhandled query failure.
                mbeanAccessor.disconnect();
            } catch (
                    IOException ioException
            ) {
                handleMbeanServerException(
                        inMBeanServerConnectionSpec,
                        ioException,
                        "disconnecting from"
                );
            }
        }
    }

    private void performServerQueries(@NotNull IMBeanServerConnectionSpec inMBeanServerConnectionSpec,
                                      @NotNull MBeanAccessor              inMbeanAccessor) {
        for (IMBeanAttributeQueryParms attributeQueryParms : _attributeQueryParms) {
            // LinkedHashMap keeps the requested attribute order, so the processor and its output
            // see values in the order they were asked for.
            Map<String, Object> attributeValueMap = new LinkedHashMap<String, Object>();
            try {
                inMbeanAccessor.loadAttributeValues(
                        attributeValueMap,
                        attributeQueryParms.getCanonicalName(),
                        attributeQueryParms.getAttributeNames()
                );
            } catch (JMException | IOException exception) {
                // Example: a missing MBean makes loadAttributeValues throw. If the handler returns
                // true, the loop moves on to the next query and this query's processor is never
                // called. A false result ends the queries for this server, and the finally block
                // then disconnects.
                if (handleMbeanServerException(
                                inMBeanServerConnectionSpec,
                                exception,
                                String.format(
                                    "querying MBean(%s) attributes(%s)",
                                    attributeQueryParms.getCanonicalName(),
                                    Arrays.toString(attributeQueryParms.getAttributeNames())
                                )
                            )
                ) {
                    // exception handled; continue querying next MBean
                    continue;
                } else {
                    // exception unhandled; skip the rest of the queries for the current MBeanServer
                    return;
                }
            }

            // Reached only when every attribute of the query was read. The server is identified by
            // String.valueOf of its spec, which is "host:port" for specs built by
            // MBeanQueryTaskBuilder.
            attributeQueryParms.getAttributeMapProcessor().processMBeanAttributeQueryResult(
                    String.valueOf(inMBeanServerConnectionSpec),
                    attributeValueMap
            );
        }
    }

    private boolean handleMbeanServerException(@NotNull IMBeanServerConnectionSpec inMBeanServerConnectionSpec,
                                               @NotNull Throwable                  inThrowable,
                                               @NotNull String                     inCurrentActivity
    ) {
        // A null handler, or a handler returning null, falls through to the error log and counts
        // as unhandled. A handler that returns false is also unhandled, but skips this log.
        if (_exceptionHandler != null) {
            final Boolean isHandled = _exceptionHandler.handle(inThrowable);
            if (isHandled != null) {
                return isHandled;
            }
        }

        // Produces text such as "caught(IOException(msg)) while connecting to
        // MBeanServer(node1:9019)", where the activity phrase comes from the caller.
        final String complaint = String.format(
                "caught(%s(%s)) while %s MBeanServer(%s)",
                inThrowable.getClass().getSimpleName(),
                inThrowable.getMessage(),
                inCurrentActivity,
                inMBeanServerConnectionSpec
        );
        LOGGER.error(complaint);
        return false;
    }

    private static final Logger                     LOGGER = Logger.getLogger(MBeanQueryTask.class);

    private final IMBeanServerConnectionSpec[]      _mBeanServerConnectionSpecs;
    private final IMBeanAttributeQueryParms[]       _attributeQueryParms;
    /**
     * May be null; handleMbeanServerException decides what a missing handler means.
     */
    private final ITypedHandler<Boolean, Throwable> _exceptionHandler;
}
