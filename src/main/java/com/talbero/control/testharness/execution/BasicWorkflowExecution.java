/*
 * Drives a work assignment's workflow in tests by posting task handler objects, one at a time,
 * onto a Guava EventBus inside a PersistenceTemplate, where the registered emulator and this
 * object receive them. The resolver fills the handler list and the optional abort supplier through
 * package-private setters before any driving method runs. advancePast and complete consume that
 * list from the front, so each listed handler is posted at most once through them, while next and
 * abort post handlers from outside the list. Every posted handler's class is recorded in a visited
 * set that advancePast checks. Metafield overrides collect in a map that is handed to the emulator
 * when it is initialised.
 */
package com.talbero.control.testharness.execution;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talbero.argo.testharness.RethrowExceptionHandler;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.Suppliers;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Basic implementor of a workflow execution: task handlers are posted on an event bus, where the registered
 * emulator and any other subscribers process them.
 */
public class BasicWorkflowExecution implements WorkflowExecution {

    final Long _waGkey;
    final UserContext _userContext;

    final List<IWorkflowTaskHandler> _taskHandlerList;
    /**
     * Null until the resolver sets it; a supplier, so each abort() call builds its own handler.
     */
    Supplier<IWorkflowTaskHandler> _abortHandler;

    final EventBus _eventBus;
    final RethrowExceptionHandler _exceptionHandler;
    /**
     * Classes of every handler posted so far, whether by advancePast, next, abort or complete;
     * advancePast refuses any class already in here.
     */
    final Set<Class> _visited = new HashSet<>( 8 );
    final Map<MetafieldId, Supplier> _overrides = new HashMap<>( 4 );

    WorkflowEmulator _emulator;


    public BasicWorkflowExecution( final UserContext inUserContext, final Long inWaGkey ) {
        _userContext = Preconditions.checkNotNull( inUserContext );
        _waGkey = Preconditions.checkNotNull( inWaGkey );
        _taskHandlerList = Lists.newLinkedList();
        _exceptionHandler = new RethrowExceptionHandler();
        _eventBus = new EventBus( _exceptionHandler );
        _eventBus.register( this );

        initEmulator( new BasicWorkflowEmulator() );
    }

    void addTaskHandlers( final List<IWorkflowTaskHandler> inTaskHandlers ) {
        _taskHandlerList.addAll( inTaskHandlers );
    }

    void setAbortTaskHandler( Supplier<IWorkflowTaskHandler> inAbortHandler ) {
        _abortHandler = inAbortHandler;
    }

    void initEmulator( WorkflowEmulator inEmulator ) {
        inEmulator.init( _waGkey, _overrides );
        _emulator = inEmulator;
        _eventBus.register( inEmulator );
    }

    @Override
    public WorkflowExecution advancePast( final Class<? extends IWorkflowTaskHandler> inHandlerClass ) {
        // The class is recorded before the presence check, so a second call with the same class
        // fails here even if the first call was rejected below.
        Preconditions.checkArgument( _visited.add(inHandlerClass), "already visited this workflow step: " + inHandlerClass.getSimpleName() );
        // Presence needs an exact class match, while the loop below stops at the first isInstance
        // match, which may be a subclass earlier in the list.
        boolean found = _taskHandlerList.stream().map( Object::getClass )
                .anyMatch( Predicate.isEqual( inHandlerClass ) );
        Preconditions.checkArgument( found, "handler is not present in workflow: " + inHandlerClass.getSimpleName() );

        // The consuming iterator removes each handler as it is returned, so the handlers up to and
        // including the match leave the list and the rest wait; for a list A, B, C, advancePast(B)
        // posts A and B and leaves C.
        for ( final Iterator<IWorkflowTaskHandler> iterator = Iterators.consumingIterator( _taskHandlerList.iterator() ); iterator.hasNext(); ) {
            final IWorkflowTaskHandler handler = iterator.next();
            visit( handler );
            if ( inHandlerClass.isInstance( handler ) ) {
                break;
            }
        }

        return this;
    }

    @Override
    public WorkflowExecution abort() {
        Preconditions.checkNotNull( _abortHandler, "no abort handle has been registered with this worfklow" );
        return next( _abortHandler.get() );
    }

    @Override
    public WorkflowExecution next( final IWorkflowTaskHandler inHandler ) {
        visit( inHandler );
        return this;
    }

    @Override
    public WorkflowExecution override( final MetafieldId inMetafield, final Object inValue ) {
        _overrides.put( inMetafield, Suppliers.ofInstance(inValue) );
        return this;
    }

    @Override
    public WorkflowExecution complete() {
        for ( final Iterator<IWorkflowTaskHandler> iterator = Iterators.consumingIterator( _taskHandlerList.iterator() ); iterator.hasNext(); ) {
            visit( iterator.next() );
        }
        return this;
    }

    void visit( final IWorkflowTaskHandler inHandler ) {
        _visited.add( inHandler.getClass() );
        new PersistenceTemplate( _userContext )
                .throwIfError()
                .invokeRunnable( () -> _eventBus.post( inHandler ) );
        // Guava hands subscriber exceptions to the exception handler instead of throwing them from
        // post, so this call is what surfaces them to the caller.
        _exceptionHandler.rethrowIfCaught();
    }

    /**
     * Unregisters the configured emulator with the event bus and registers the given emulator instead.  Clients
     * can use this if they want to swap out the present emulation facilities in favor of their own.
     *
     * @param inEmulator A new emulator - if the overriding of workflow metafield values should be possible from this API.
     * @return this, for chaining.
     */
    @Override
    public WorkflowExecution replaceEmulator( final WorkflowEmulator inEmulator ) {
        // Unregistering first keeps the old emulator from also receiving later posts.
        _eventBus.unregister( _emulator );
        initEmulator( inEmulator );
        return this;
    }

    @Override
    public Long getWaGkey() {
        return _waGkey;
    }

    @Subscribe
    public void handle( DeadEvent inEvent ) {
        // Guava posts a DeadEvent when a handler has no subscriber; the exception thrown here goes
        // to the same exception handler and is rethrown by visit.
        throw new IllegalArgumentException( "no subscribers for: " + inEvent.getEvent().getClass().getSimpleName() );
    }

    
}
