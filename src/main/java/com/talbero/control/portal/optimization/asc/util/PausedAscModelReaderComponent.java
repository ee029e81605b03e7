/*
 * Test component that holds a scheduler thread inside run until the test releases it. run counts
 * down the arrival latch and then waits up to five minutes on the resume latch. The test calls
 * awaitArrival to learn that the thread is parked, does its checks, then calls resumeScheduler.
 * Both latches are single-use, so once resumed every later run passes straight through.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.framework.util.BizViolation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Pauses the ASC scheduler. Used for testing multi-threaded logic with a paused scheduler
 */
public class PausedAscModelReaderComponent implements IAscModelReaderComponent {

    private final CountDownLatch _arriveLatch;
    private final CountDownLatch _resumeLatch;

    public PausedAscModelReaderComponent() {
        super();
        _arriveLatch = new CountDownLatch(1);
        _resumeLatch = new CountDownLatch(1);
    }

    @Override
    public void run(IAscModelReaderContext inContext) throws BizViolation {
        _arriveLatch.countDown();

        try {
            // A five-minute timeout turns a test that never resumes into an IllegalStateException
            // instead of a hung thread.
            if (!_resumeLatch.await(5, TimeUnit.MINUTES)) {
                throw new IllegalStateException("resume latch fails to release, test results may be invalid");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns normally, so an interrupted wait counts as
            // resumed.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isEnabled(final IAscModelReaderContext inContext) {
        return true;
    }

    public void resumeScheduler() {
        _resumeLatch.countDown();
    }

    /**
     * Returns false if no thread reached run within the timeout.
     */
    public boolean awaitArrival(long inTimeout, TimeUnit inUnit) throws InterruptedException {
        return _arriveLatch.await(inTimeout, inUnit);
    }
}
