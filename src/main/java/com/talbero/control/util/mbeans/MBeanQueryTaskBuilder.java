/*
 * Collects JMX server addresses, an optional exception handler and attribute queries, then turns
 * them into an MBeanQueryTask. Servers and queries are kept in insertion order, which is the order
 * in which the task visits servers and runs the queries on each one. Each adder wraps its
 * arguments in a small anonymous implementation of the spec or query interface and returns the
 * builder for chaining. build can be called more than once, and each call snapshots the current
 * lists into a new task.
 */
package com.talbero.control.util.mbeans;

import com.talbero.control.util.ITypedHandler;

import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MBeanQueryTaskBuilder {

    @NotNull
    public MBeanQueryTaskBuilder addMBeanServer(@NotNull String inMBeanServerAndPort) {

        // The split needs exactly one colon and a non-empty port. "node1:9019" gives ["node1",
        // "9019"]. "node1" and "node1:" each give one part, because split drops trailing empty
        // strings, and "a:b:c" gives three; all of these are rejected.
        final String[] parts = MBEANSERVERSPEC_HOST_AND_PORT_DELIMITER_PATTERN.split(inMBeanServerAndPort);
        if (parts.length != 2) {
            throw new IllegalArgumentException(
                    String.format(
                            "expected <host>:<port>, but received(%s)",
                            inMBeanServerAndPort
                    )
            );
        }

        _mbeanServerConnectionSpecs.add(
                new IMBeanServerConnectionSpec() {
                    @Override
                    @NotNull
                    public String getMbeanServerHostAddress() {
                        return _mbeanServerHostAddress;
                    }

                    @Override
                    public int getMbeanServerPort() {
                        return _mbeanServerPort;
                    }

                    @Override
                    @NotNull
                    public String toString() {
                        // This string is the server identifier passed to result processors and
                        // shown in error messages.
                        return String.format(
                                "%s:%s",
                                _mbeanServerHostAddress,
                                _mbeanServerPort
                        );
                    }

                    private final String _mbeanServerHostAddress = parts[0];
                    // Field initialisers run when the anonymous object is constructed, so a
                    // non-numeric port throws NumberFormatException from this method before
                    // anything is added.
                    private final int    _mbeanServerPort        = Integer.valueOf(parts[1]);
                }
        );

        return this;
    }

    @NotNull
    public MBeanQueryTaskBuilder setExceptionHandler(@Nullable
            ITypedHandler<Boolean, Throwable>   inExceptionHandler
    ) {
        // The last call wins. With null, the task logs every failure and treats it as unhandled.
        _exceptionHandler = inExceptionHandler;

        return this;
    }

    @NotNull
    public MBeanQueryTaskBuilder addAttributeQuery(@NotNull IMBeanAttributeQueryResultProcessor inAttributeQueryResultProcessor,
                                                   @NotNull String                              inCanonicalName,
                                                   @NotNull String...                           inAttributeNames
    ) {

        _attributeQueryParmsCollection.add(
                new IMBeanAttributeQueryParms() {
                    @Override
                    @NotNull
                    public IMBeanAttributeQueryResultProcessor getAttributeMapProcessor() { return inAttributeQueryResultProcessor; }

                    @Override
                    @NotNull
                    public String getCanonicalName() { return inCanonicalName; }

                    @Override
                    @NotNull
                    public String[] getAttributeNames() { return inAttributeNames; }
                }
        );

        return this;
    }

    @NotNull
    public Runnable build() {

        // The handler is passed through unchanged, while the lists become fresh arrays on each
        // call.
        return new MBeanQueryTask(
                _exceptionHandler,
                _mbeanServerConnectionSpecs.toArray(new IMBeanServerConnectionSpec[_mbeanServerConnectionSpecs.size()]),
                _attributeQueryParmsCollection.toArray(new IMBeanAttributeQueryParms[_attributeQueryParmsCollection.size()])
        );
    }

    private static final Pattern                                   MBEANSERVERSPEC_HOST_AND_PORT_DELIMITER_PATTERN = Pattern.compile(":");

    private final Collection<IMBeanServerConnectionSpec>             _mbeanServerConnectionSpecs = new LinkedList<IMBeanServerConnectionSpec>();
    private       ITypedHandler<Boolean, Throwable>                  _exceptionHandler;
    @NotNull
    private final Collection<IMBeanAttributeQueryParms>                _attributeQueryParmsCollection = new LinkedList<IMBeanAttributeQueryParms>();
}
