/*
 * Writes rail move test data to the database through the shared singleton INSTANCE. It declares a
 * dependency on the track plan fixture. It receives RailMoveModel objects as event-bus messages,
 * and each one is written with the harness's yard user. It also names the purge groups tied to the
 * data it creates.
 */
package com.talbero.control.testharness;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.talbero.argo.testharness.BaseTestFixture;
import com.talbero.argo.testharness.PurgeGroup;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.testharness.model.RailMoveModel;
import com.talbero.control.testharness.model.RailMoveModelWriter;
import com.talbero.yard.testharness.TrackPlanFixture;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class RailMoveFixture extends BaseTestFixture {

    private static final Logger LOGGER = Logger.getLogger( RailMoveFixture.class );

    /**
     * The constructor is private, so callers always use this one shared instance.
     */
    public final static RailMoveFixture INSTANCE = new RailMoveFixture();

    private RailMoveFixture(){
        // Noop
    }

    @Override
    public List<TestFixture> getDependencies() {
        // Only the track plan fixture is listed, and the returned list is immutable.
        return ImmutableList.of( TrackPlanFixture.INSTANCE );
    }

    /**
     * Guava's EventBus calls this method for each RailMoveModel posted to a bus that this fixture
     * is registered with.
     */
    @Subscribe
    public void writeWiModel( final RailMoveModel inModel ) throws InterruptedException, TimeoutException, ExecutionException {
        // A new writer is built for each model, using the user that the harness returns for the
        // yard.
        new RailMoveModelWriter( inModel, harness().getUserForYard() ).writeModelToDatabase();
    }

    @Override
    public Set<PurgeGroup> getPurgeGroups( ) {
        // The set holds six purge groups, and RAIL_VISIT is the only one not shared with the work
        // instruction fixture.
        return ImmutableSet.of( PurgeGroup.CHE, PurgeGroup.EVENTS, PurgeGroup.UNITS, PurgeGroup.WORK_ASSIGNMENT, PurgeGroup.WORK_INSTRUCTION,
                                PurgeGroup.RAIL_VISIT);
    }

}
