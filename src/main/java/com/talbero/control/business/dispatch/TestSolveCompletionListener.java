/*
 * Test wrapper that forwards one solve-completion event to a backing listener and records the
 * outcome, so a test thread can wait for it and then check it. onEvent counts each call and runs
 * the beforeOnEvent hook and then the backing listener. It stores the event only if both succeed
 * and keeps any throwable. Tests call await, then doAssert, then getCompletionEvent.
 */
package com.talbero.control.business.dispatch;

import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.Assert;

public class TestSolveCompletionListener extends ProblemSolverEventListener<ISolveCompletionEvent> {

	private final ProblemSolverEventListener<? extends ISolveCompletionEvent> _backingListener;
	private final CountDownLatch _latch = new CountDownLatch(1);
	private final AtomicInteger _eventCounter = new AtomicInteger();
	private final AtomicReference<Throwable> _caught = new AtomicReference<>();
	private final AtomicReference<ISolveCompletionEvent> _event = new AtomicReference<>();

	public TestSolveCompletionListener(ProblemSolverEventListener<? extends ISolveCompletionEvent> inBackingListener) {
		// Takes the backing listener's asynchronous setting rather than choosing its own.
		super(inBackingListener.isAsynchronous());
		_backingListener = inBackingListener;
	}

	@Override
	public void onEvent(ISolveCompletionEvent inEvent) {
		_eventCounter.incrementAndGet();
		try {
			beforeOnEvent(inEvent);
			_backingListener.onEvent(inEvent);
			_event.set(inEvent);
		} catch (Throwable t) {
			_caught.set(t);
		} finally {
			// Counting down in finally releases await even when the backing listener throws; the
			// error then surfaces in doAssert.
			_latch.countDown();
		}
	}

	protected void beforeOnEvent(ISolveCompletionEvent inEvent) {
	}

	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		return _latch.await(timeout, unit);
	}

	public void doAssert() {
		// A second delivered event makes the count 2 and fails this check.
		Assert.assertEquals(1, _eventCounter.get());
		Assert.assertEquals(0L, _latch.getCount());
		Throwable t = _caught.get();
		if (t != null) {
			Assert.fail("solve completion listener threw an exception: " + t.getMessage());
		}
	}

	public ISolveCompletionEvent getCompletionEvent() {
		return _event.get();
	}
}
