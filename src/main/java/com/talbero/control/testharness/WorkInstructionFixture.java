/*
 * Writes work instruction test data through the shared singleton INSTANCE. It depends on the yard
 * and inventory fixtures. Each WiModel posted on the event bus is written to the database with the
 * harness's yard user, and the elapsed write time is measured. The fixture also declares the purge
 * groups covering the data involved.
 */
package com.talbero.control.testharness;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.talbero.argo.testharness.BaseTestFixture;
import com.talbero.argo.testharness.PurgeGroup;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModelWriter;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.inventory.InventoryFixture;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class WorkInstructionFixture extends BaseTestFixture {

    private static final Logger LOGGER = Logger.getLogger( WorkInstructionFixture.class );

    public final static WorkInstructionFixture INSTANCE = new WorkInstructionFixture();

    private WorkInstructionFixture(){
        // Noop
    }

    @Override
    public List<TestFixture> getDependencies() {
        // Arrays.asList returns a fixed-size list holding the two fixtures in this order.
        return Arrays.asList( YardFixture.INSTANCE, InventoryFixture.INSTANCE);
    }

    /**
     * Guava's EventBus calls this method with each WiModel posted to a bus that the fixture is
     * registered with.
     */
    @Subscribe
    public void writeWiModel( final WiModel inModel ) throws InterruptedException, TimeoutException, ExecutionException {
        long start = System.currentTimeMillis();
        // Any exception thrown by the writer passes straight out of this handler.
        new WiModelWriter( inModel, harness().getUserForYard() ).writeModelToDatabase();
        long end = System.currentTimeMillis();
        // Math.max keeps the elapsed time from going negative if the wall clock steps back between
        // the two readings. For example, a start of 1000 and an end of 990 give 0 rather than -10.
        long loadTime = Math.max( 0L, end - start );
    }

    @Override
    public Set<PurgeGroup> getPurgeGroups( ) {
        // The set holds six purge groups, and YARD is included here where the rail move fixture
        // has RAIL_VISIT.
        return ImmutableSet.of( PurgeGroup.CHE, PurgeGroup.EVENTS, PurgeGroup.UNITS, PurgeGroup.WORK_ASSIGNMENT, PurgeGroup.WORK_INSTRUCTION,
                PurgeGroup.YARD);
    }

}
