/*
 * Checks whether scheduler runs release the objects they use. One test runs the scheduler ten
 * times on the default model, then logs a request and sleeps five minutes so a heap dump can be
 * taken. The leak test registers a weak reference to the configuration provider with a shared
 * ReferenceQueue, runs the scheduler with that provider, and drops the strong reference. It then
 * requires the reference to be collected within 30 seconds.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscidMemoryLeakSaTestSuite extends BaseAscDataTestCase {

    public AscidMemoryLeakSaTestSuite(String inS) {
        super(inS);
        // LOGGER is static, so setting INFO here affects every instance. This level lets the info
        // message before the GC wait be logged.
        LOGGER.setLevel(Level.INFO);
    }

    public void doNotTestRepeatedRuns() throws Exception {
        IAscModel excelModel = AscTestUtils.readDefaultImminentDispatchModel();
        Serializable blockGkey = writeModelToDatabase(excelModel);

        for (int i = 0; i < 10; i++) {
            runAscidScheduler(blockGkey).assertSuccess();
        }

        // Take a Memory Dump now
        LOGGER.error("TAKE MEMORY DUMP NOW");
        // Five minutes is 300000 ms, which is the window for taking the dump while the state of
        // the ten runs is still in memory.
        Thread.sleep(TimeUnit.MINUTES.toMillis(5));
    }

    public void testMemoryLeak() throws Exception {
        IAscModel excelModel = AscTestUtils.readDefaultImminentDispatchModel();
        Serializable blockGkey = writeModelToDatabase(excelModel);

        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        // Once the garbage collector clears this weak reference, it is enqueued on REF_QUEUE,
        // which is the queue the wait below is given.
        WeakReference<Object> oRef = new WeakReference<>(configProvider, REF_QUEUE);

        runAscidScheduler(blockGkey, configProvider).assertSuccess();

        // Don't need this reference any longer, set it to null for gc
        configProvider = null;

        LOGGER.info("attempting to perform garbage collection...");
        // Thirty seconds is 30000 ms, and the test fails if the helper reports that the reference
        // was not collected in that time.
        assertTrue("object was not collected by GC",
                AscTestUtils.waitForReferenceToBeCollected(REF_QUEUE, TimeUnit.SECONDS.toMillis(30)));
    }

    /**
     * Static queue shared by all instances.
     */
    private static final ReferenceQueue<Object> REF_QUEUE = new ReferenceQueue<>();

    private static final Logger LOGGER = Logger.getLogger(AscidMemoryLeakSaTestSuite.class);

}
