/*
 * Wraps another manned shuttle dispatch config provider and lets a test replace the run-once flag,
 * the delay, the worker thread count and the dispatch threshold one at a time, while every other
 * value comes from the wrapped provider. Each setter stores its value in a typed override map and
 * returns this for chaining. Each matching getter checks that map first and falls back to the
 * delegate only when the key was never set. The handler lookup has no override and always goes to
 * the delegate. Two inner handlers give a pipeline step that always fails or always succeeds.
 */
package com.talbero.control.business.dispatch2.mannedshuttle;

import com.google.common.base.Throwables;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>Config provider that wraps another {@code Config} but lets you override individual properties.</p>
 *
 * <p>Optional overrides (otherwise the delegate's value is used):</p>
 * <ul>
 *     <li>{@code setRunOnce()}</li>
 *     <li>{@code setDelayMillis()}</li>
 *     <li>{@code setWorkerThreadCount()}</li>
 *     <li>{@code setDispatchThresholdInMillis()}</li>
 * </ul>
 *
 */
public class TestMannedShuttleDispatcherConfigProvider extends BaseMannedShuttleDispatchConfigProvider {
    private static final Logger LOGGER = Logger.getLogger( TestMannedShuttleDispatcherConfigProvider.class );
    /**
     * Source of every value that is not overridden, set once in the constructor. The no-argument
     * constructor fills it from the Groovy default provider.
     */
    private IMannedShuttleDispatchConfigProvider _delegate;
    private List<IDispatchHandler> _dispatchHandlers;
    /**
     * Holds only the values set through the setters below. A key is present once its setter has
     * been called and stays for the life of this instance, so a later call replaces the earlier
     * value rather than restoring the delegate's.
     */
    private final TypedMap _overrides = TypedMap.create();
    private static final TypedKey<Boolean> IS_TRANSACTION_REQUIRED = TypedKey.booleanKey( "IS_TRANSACTION_REQUIRED" );
    private static final TypedKey<Boolean> IS_RUN_ONCE = TypedKey.booleanKey( "IS_RUN_ONCE" );
    private static final TypedKey<Long> DELAY_MILLIS = TypedKey.longKey( "DELAY_MILLIS" );
    private static final TypedKey<Integer> WORKER_THREAD_COUNT = TypedKey.integerKey("WORKER_THREAD_COUNT");
    private static final TypedKey<Long> DISPATCH_THRESHOLD_IN_MILLIS = TypedKey.longKey("DISPATCH_THRESHOLD_IN_MILLIS");

    /**
     * Creates an instance that delegates all behavior to the system's default {@code IMannedShuttleDispatchConfigProvider}.
     * The default behaviors can be overridden on an individual basis.
     */
    public TestMannedShuttleDispatcherConfigProvider() {
        // Loading the default provider here means construction itself throws an unchecked
        // exception if the script can't be read or instantiated.
        this( getSystemConfigProvider() );
    }

    /**
     * Creates an instance that delegates all behavior to another {@code IMannedShuttleDispatchConfigProvider}.
     * The default behaviors can be overridden.
     */
    public TestMannedShuttleDispatcherConfigProvider( BaseMannedShuttleDispatchConfigProvider inDelegate ) {
        _delegate = inDelegate;
    }

    /**
     * Creates the system's default {@code IMannedShuttleDispatchConfigProvider}.
     *
     * @return the system's default instance
     */
    public static BaseMannedShuttleDispatchConfigProvider getSystemConfigProvider() {
        try {
            // The cast assumes the script's class extends BaseMannedShuttleDispatchConfigProvider;
            // if it does not, a ClassCastException escapes this method.
            return (BaseMannedShuttleDispatchConfigProvider)ArgoTestUtil.createGroovyClassInstance( "extension/system/mannedshuttle/MannedShuttleDispatcherDefaultConfigProvider.groovy" );
        } catch ( IOException | BizViolation bv ) {
            // Throwables.propagate wraps the checked IOException or BizViolation in a
            // RuntimeException, so neither this method nor the default constructor has to declare
            // them.
            throw Throwables.propagate( bv );
        }
    }

    @Override
    public List<IDispatchHandler> getHandlers( IDispatchRequest inRequest ) {
        // Handlers have no override key, so the list comes entirely from the delegate.
        return _delegate.getHandlers( inRequest );
    }

    @Override
    public boolean isRunOnce() {
        // containsKey is checked first because an absent key must fall through to the delegate.
        // The stored Boolean is unboxed to the primitive return type.
        if ( _overrides.containsKey( IS_RUN_ONCE ) ) {
            return _overrides.getValue( IS_RUN_ONCE );
        } else {
            return _delegate.isRunOnce();
        }
    }

    /**
     * Returns this so that overrides can be chained, e.g. new
     * TestMannedShuttleDispatcherConfigProvider().setRunOnce(true).setDelayMillis(0).
     */
    public TestMannedShuttleDispatcherConfigProvider setRunOnce( boolean inRunOnce ) {
        _overrides.putValue( IS_RUN_ONCE, inRunOnce );
        return this;
    }

    @Override
    public long getDelayMillis() {
        // Follows the same override-then-delegate rule as isRunOnce. For example, after
        // setDelayMillis(0) this returns 0 even if the delegate would return 500.
        if ( _overrides.containsKey( DELAY_MILLIS ) ) {
            return _overrides.getValue( DELAY_MILLIS );
        } else {
            return _delegate.getDelayMillis();
        }
    }

    public TestMannedShuttleDispatcherConfigProvider setDelayMillis( long inDelayMillis ) {
        _overrides.putValue( DELAY_MILLIS, inDelayMillis );
        return this;
    }

    @Override
    public int getWorkerThreadCount() {
        if ( _overrides.containsKey( WORKER_THREAD_COUNT ) ) {
            return _overrides.getValue( WORKER_THREAD_COUNT );
        } else {
            return _delegate.getWorkerThreadCount();
        }
    }

    public TestMannedShuttleDispatcherConfigProvider setWorkerThreadCount( int inWorkerThreadCount ) {
        _overrides.putValue( WORKER_THREAD_COUNT, inWorkerThreadCount );
        return this;
    }

    @Override
    public long getDispatchThresholdInMillis() {
        if ( _overrides.containsKey( DISPATCH_THRESHOLD_IN_MILLIS ) ) {
            return _overrides.getValue( DISPATCH_THRESHOLD_IN_MILLIS );
        } else {
            return _delegate.getDispatchThresholdInMillis();
        }
    }

    public TestMannedShuttleDispatcherConfigProvider setDispatchThresholdInMillis( long inDispatchThresholdInMillis ) {
        _overrides.putValue( DISPATCH_THRESHOLD_IN_MILLIS, inDispatchThresholdInMillis );
        return this;
    }

    /**
     * Test dispatch handler that will always fail
     */
    public class TestMannedShuttleDispatcherFailHandler extends AbstractDispatchHandler {
        /**
         * This is a non-static inner class, so an instance needs an enclosing provider, as in
         * provider.new TestMannedShuttleDispatcherFailHandler(). It marks failure in two places:
         * the context gets a user message at INFO level, and the request gets an exception
         * carrying the same text.
         */
        @Override
        public void process() {
            // fail the dispatch request immediately
            _context.setDispatchFailed( createUserMessage( ControlPropertyKeys.INFO, "Manually failing dispatch request for test" ) );
            getDispatchRequest().setFailureWithException( new Exception( "Manually failing dispatch request for test" ) );
        }
    }

    /**
     * Test dispatch handler that will always succeed
     */
    public class TestMannedShuttleDispatcherSuccessHandler extends AbstractDispatchHandler {
        @Override
        public void process() {
            // Only the request's success flag is set; nothing is written to the context.
            getDispatchRequest().setDispatchSuccess( true );
        }
    }
}
