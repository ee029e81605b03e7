/*
 * Wraps a solver status listener for tests. Each event is recorded (count, status code and
 * messages) and passed to the backing listener, then a one-shot latch is released so a test can
 * wait for the solve to finish. An exception from the hook or from the backing listener is
 * registered on the event's messages instead of being thrown. doAssert then checks for exactly one
 * event, a released latch, SUCCESS status and no errors in the messages.
 */
package com.talbero.control.business.dispatch;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.Assert;

public class TestSolveStatusListener extends ProblemSolverStatusEventListener {
	public TestSolveStatusListener(ProblemSolverEventListener<ISolveStatusEvent> inBackingListener) {
		// Uses the same asynchronous mode as the listener it wraps.
		super(inBackingListener.isAsynchronous());
		_backingListener = inBackingListener;
	}

	@Override
	public void onEvent(ISolveStatusEvent inEvent) {
		// Recorded before delegating, so doAssert sees the status even if the backing listener
		// throws.
		_eventCounter.incrementAndGet();
		_statusCode.set(inEvent.getSolveStatusCode());
		_messages.set(inEvent.getMessages());
		try {
			beforeOnEvent(inEvent);
			_backingListener.onEvent(inEvent);
			// Set only when the backing listener returns normally, so getCompletionEvent gives
			// null after a failure.
			_event.set(inEvent);
		} catch (Throwable t) {
			inEvent.getMessages().registerExceptions(t);
		} finally {
			// Counted down in finally so await returns even when handling failed; a second event
			// cannot drop the count below zero.
			_latch.countDown();
		}
	}

	/**
	 * Hook for subclasses, run before the backing listener; anything it throws is captured like a
	 * delegate failure.
	 */
	protected void beforeOnEvent(@SuppressWarnings("UnusedParameters") ISolveStatusEvent inEvent) {
		// base implementation NO-OP
	}

	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		return _latch.await(timeout, unit);
	}

	public ISolveStatusEvent getCompletionEvent() {
		return _event.get();
	}

	public void doAssert() {
		Assert.assertEquals(1, _eventCounter.get());
		Assert.assertEquals(0L, _latch.getCount());
		Assert.assertEquals(ISolveStatusEvent.SolveStatusCode.SUCCESS, _statusCode.get());
		MessageCollector mc = _messages.get();
		// Fails only on errors; a null collector passes.
		if (mc != null && mc.hasError()) {
			Assert.fail(mc.getMessages(MessageLevel.SEVERE).toString());
		}
	}

	private final ProblemSolverEventListener<ISolveStatusEvent> _backingListener;
	private final CountDownLatch _latch = new CountDownLatch(1);
	private final AtomicInteger _eventCounter = new AtomicInteger();
	private final AtomicReference<ISolveStatusEvent.SolveStatusCode> _statusCode = new AtomicReference<ISolveStatusEvent.SolveStatusCode>();
	private final AtomicReference<ISolveStatusEvent> _event = new AtomicReference<ISolveStatusEvent>();
	private final AtomicReference<MessageCollector> _messages = new AtomicReference<MessageCollector>();
}
