package com.talbero.control.eci.emulation;

import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Hands data off between threads through a backing <code>BlockingQueue</code>. A failure is reported to the
 * <code>AssertionCollector</code> whenever a consuming call is made after a first one, or a producing call is made
 * after a first one.
 *
 * @param <V> - the <code>class</code> of the data moved between threads
 */
public class CheckedHandoffQueue<V> {
	@Override
	public String toString() {
		// Shows which roles have been seen, e.g.
		// CheckedHandoffQueue{producer:true,consumer:false}.
		return String.format("CheckedHandoffQueue{producer:%s,consumer:%s}", _foundProducer, _foundConsumer);
	}

	/**
	 * Creates an instance of a <code>CheckedHandoffQueue</code>.
	 *
	 * @param inBackingQueue      - a <code>BlockingQueue</code> implementation
	 * @param inAssertionCollector - an <code>AssertionCollector</code> that SHALL gather the failures found within
	 *                               threads of execution
	 */
	public CheckedHandoffQueue(@NotNull final BlockingQueue<V> inBackingQueue, @NotNull final AssertionCollector inAssertionCollector) {
		_backingQueue = inBackingQueue;
		_assertionCollector = inAssertionCollector;
	}

	/**
	 * @see java.util.concurrent.BlockingQueue#take
	 */
	public V take() throws InterruptedException {
		// Only the first consuming call wins the flag. Every later take() or poll(), even from the
		// same thread, reports a failure, so this counts calls, not threads.
		if (!_foundConsumer.compareAndSet(false, true)) {
			_assertionCollector.fail("more than one consumer found for " + this.toString());
		}
		// The failure is only recorded, so the call still reaches the backing queue.
		return _backingQueue.take();
	}

	/**
	 * @see java.util.concurrent.BlockingQueue#poll(long, java.util.concurrent.TimeUnit)
	 */
	public V poll(final long inTimeout, @NotNull final TimeUnit inTimeUnit) throws InterruptedException {
		if (!_foundConsumer.compareAndSet(false, true)) {
			_assertionCollector.fail("more than one consumer found for " + this.toString());
		}
		return _backingQueue.poll(inTimeout, inTimeUnit);
	}

	/**
	 * @see java.util.concurrent.BlockingQueue#offer(Object, long, java.util.concurrent.TimeUnit)
	 */
	public boolean offer(@NotNull final V inHandoffValue, final long inTimeout, @NotNull final TimeUnit inTimeUnit) throws InterruptedException {
		// offer() and put() share one flag. An offer followed by a put therefore reports a second
		// producer.
		if (!_foundProducer.compareAndSet(false, true)) {
			_assertionCollector.fail("more than one producer found for " + this.toString());
		}
		return _backingQueue.offer(inHandoffValue, inTimeout, inTimeUnit);
	}

	/**
	 * @see java.util.concurrent.BlockingQueue#put(Object)
	 */
	public void put(@NotNull final V inHandoffValue) throws InterruptedException {
		if (!_foundProducer.compareAndSet(false, true)) {
			_assertionCollector.fail("more than one producer found for " + this.toString());
		}
		_backingQueue.put(inHandoffValue);
	}

	private final AssertionCollector _assertionCollector;
	private final BlockingQueue<V> _backingQueue;
	private final AtomicBoolean _foundProducer = new AtomicBoolean();
	private final AtomicBoolean _foundConsumer = new AtomicBoolean();
}
