/*
 * Wraps an RTG dispatch config provider so tests can override individual settings and rewrite the
 * handler list, with every unset value falling through to the backing provider. Scalar settings
 * live in a typed map under private keys. Each getter checks that map first and asks the backing
 * provider only when no override was stored. Handler changes are registered per class as
 * transforms and applied to each handler in the list that getHandlers returns, taken from the
 * override list if one is set, else from the backing provider. setProblemSolver may be called only
 * once per instance.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.dispatch2.IDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.Predicates;
import com.talbero.framework.util.Suppliers;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;


/**
 * Extends the normal config provider allowing the test code to override specific parameter values
 * that will be used in place of values configured for a given class, or inherited from the default
 * config provider.
 */
public class RtgDispatchTestConfigProvider implements IRtgDispatchConfigProvider {

    /**
     * Groovy script path that getSystemConfigProvider loads to build the default backing provider.
     */
    public static final String SYSTEM_CONFIG_PROVIDER_PATH = "extension/system/rtg/RtgDispatcherDefaultConfigProvider.groovy";
    /**
     * Supplies every value not overridden here and receives the problem solver.
     */
    final IRtgDispatchConfigProvider _backing;

    /**
     * Flips to true on the first setProblemSolver call, so a second call fails the state check.
     */
    final AtomicBoolean _alreadyUsed = new AtomicBoolean();
    final TypedMap _overrides = TypedMap.create();
    /**
     * Insertion-ordered, so transformHandler tries classes in registration order and the first
     * matching class wins. Registering the same class again replaces its transform but keeps its
     * original position.
     */
    final Map<Class, UnaryOperator> _transforms = new LinkedHashMap<>();

    private final static TypedKey<Boolean> RUN_ONCE = TypedKey.booleanKey( "RUN_ONCE" );
    private final static TypedKey<Long> DELAY_MILLIS = TypedKey.longKey( "DELAY_MILLIS" );
    private final static TypedKey<Integer> WORKER_THREAD_COUNT = TypedKey.integerKey( "WORKER_THREAD_COUNT" );
    private final static TypedKey<Boolean> TRUCK_SWAP_ENABLED = TypedKey.booleanKey( "TRUCK_SWAP_ENABLED" );
    private final static TypedKey<Long> ABORT_HANDLING_PERIOD_MILLIS = TypedKey.longKey( "ABORT_HANDLING_PERIOD_MILLIS" );
    private final static TypedKey<List<IDispatchHandler>> HANDLERS = TypedKey.create( "HANDLERS", List.class );

    public static IRtgDispatchConfigProvider getSystemConfigProvider() {
        try {
            // The checked IOException or BizViolation is rethrown unchecked through
            // Throwables.propagate, so the no-argument constructor needs no throws clause.
            return (IRtgDispatchConfigProvider) ArgoTestUtil.createGroovyClassInstance( SYSTEM_CONFIG_PROVIDER_PATH );
        } catch( IOException | BizViolation e ) {
            throw Throwables.propagate( e );
        }
    }

    public RtgDispatchTestConfigProvider() {
        this( getSystemConfigProvider() );
    }

    public RtgDispatchTestConfigProvider(IRtgDispatchConfigProvider inBacking) {
        _backing = inBacking;
    }

    //<editor-fold defaultstate="collapsed" desc="Delegation">

    @Override
    public String getConfigValue(String inKey) {
        return _backing.getConfigValue( inKey );
    }

    @Override
    public String getConfigValue(Config inConfig) {
        return _backing.getConfigValue( inConfig );
    }

    @Override
    public boolean isTransactionRequired() {
        return _backing.isTransactionRequired();
    }

    @Override
    public void setProblemSolver(IProblemSolver inProblemSolver) {
        // compareAndSet succeeds only while the flag is still false, so the first call passes and
        // later calls throw IllegalStateException before reaching the backing provider.
        Preconditions.checkState( _alreadyUsed.compareAndSet( false, true ), "cannot use config provider twice" );
        _backing.setProblemSolver( inProblemSolver );
    }

    @Override
    public IProblemSolver getProblemSolver() {
        return _backing.getProblemSolver();
    }

    @Nullable
    @Override
    public String getComponentName() {
        return _backing.getComponentName();
    }

    //</editor-fold>

    public <T extends IDispatchHandler> void configureHandler( Class<T> inClass, Consumer<T> inConsumer ) {
        // The transform runs the consumer for its side effects and returns the same instance, so
        // the handler stays in the list.
        _transforms.put( inClass, t -> {
            inConsumer.accept( inClass.cast( t ) );
            return t;
        } );
    }

    public void removeHandler( Class<? extends IDispatchHandler> inClass ) {
        // A supplier of null makes the transform yield null, which getHandlers filters out,
        // dropping every handler of that class.
        replaceHandler( inClass, Suppliers.ofInstance( null ) );
    }

    public <T extends IDispatchHandler> void replaceHandler( Class<T> inClass, Supplier<T> inSupplier ) {
        // The supplier is called once per matching handler each time getHandlers runs, so a
        // supplier that creates new objects gives fresh replacements on every call.
        _transforms.put( inClass, t -> inClass.cast( inSupplier.get() ) );
    }

    IDispatchHandler transformHandler( IDispatchHandler inHandler ) {
        for( Map.Entry<Class, UnaryOperator> e : _transforms.entrySet() ) {
            if( e.getKey().isInstance( inHandler ) ) {
                // Only the first matching entry is applied. For example, if a superclass transform
                // was registered before a subclass one, a subclass instance gets only the
                // superclass transform.
                return (IDispatchHandler) e.getKey().cast( e.getValue().apply( inHandler ) );
            }
        }
        // Handlers that match no registered class pass through unchanged.
        return inHandler;
    }

    public void setHandlers(List<IDispatchHandler> inHandlers) {
        // Replaces the backing provider's list entirely, but the registered transforms still apply
        // to this list.
        _overrides.putValue( HANDLERS, inHandlers );
    }

    @Override
    public List<IDispatchHandler> getHandlers(final IDispatchRequest inRequest) {
        // The backing provider is queried only when no override list is set. Null transform
        // results are filtered out, so removed handlers are absent from the newly collected list.
        return _overrides.findResourceOptional( HANDLERS )
                .orElseGet( () -> _backing.getHandlers( inRequest ) )
                .stream()
                .map( this::transformHandler )
                .filter( Predicates.isNotNull() )
                .collect( Collectors.toList() );
    }

    @Override
    public boolean isRunOnce() {
        // Each scalar getter follows this pattern: the stored override if present, else the
        // backing value. For example, after setRunOnce(false) this returns false even if the
        // backing provider returns true.
        return _overrides.findResourceOptional( RUN_ONCE )
                .orElseGet( _backing::isRunOnce );
    }

    public void setRunOnce( boolean inValue ) {
        _overrides.putValue( RUN_ONCE, inValue );
    }

    @Override
    public long getDelayMillis() {
        return _overrides.findResourceOptional( DELAY_MILLIS )
                .orElseGet( _backing::getDelayMillis );
    }

    public void setDelayMillis( long inMillis ) {
        _overrides.putValue( DELAY_MILLIS, inMillis );
    }

    @Override
    public int getWorkerThreadCount() {
        return _overrides.findResourceOptional( WORKER_THREAD_COUNT )
                .orElseGet( _backing::getWorkerThreadCount );
    }

    public void setWorkerThreadCount( int inThreadCount ) {
        _overrides.putValue( WORKER_THREAD_COUNT, inThreadCount );
    }

    @Override
    public boolean isTruckSwapEnabled() {
        return _overrides.findResourceOptional( TRUCK_SWAP_ENABLED )
                .orElseGet( _backing::isTruckSwapEnabled );
    }

    @Override
    public long getAbortHandlingPeriodMillis() {
        return _overrides.findResourceOptional( ABORT_HANDLING_PERIOD_MILLIS )
                .orElseGet( _backing::getAbortHandlingPeriodMillis );
    }

    public void setAbortHandlingPeriodMillis( long inMillis ) {
        _overrides.putValue( ABORT_HANDLING_PERIOD_MILLIS, inMillis );
    }

    public void setTruckSwapEnabled( boolean inEnabled ) {
        _overrides.putValue( TRUCK_SWAP_ENABLED, inEnabled );
    }
}
