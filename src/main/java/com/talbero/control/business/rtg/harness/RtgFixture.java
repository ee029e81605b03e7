/*
 * Provides one shared RTG test fixture. It declares the yard, workflow and decking fixtures as
 * dependencies, writes each posted RTG model to the database, and names the purge groups to clear.
 */
package com.talbero.control.business.rtg.harness;

import com.google.common.eventbus.Subscribe;
import com.talbero.argo.testharness.BaseTestFixture;
import com.talbero.argo.testharness.PurgeGroup;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.toolkit.WorkflowFixture;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.decking.DeckingFixture;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An implementation of the RTG test substrate.
 *
 */
public class RtgFixture extends BaseTestFixture {

	/**
	 * Sole instance; the private constructor prevents creating others.
	 */
	public static final RtgFixture INSTANCE = new RtgFixture();

	private static final Logger LOGGER = Logger.getLogger(RtgFixture.class);

	private RtgFixture() {
	}

	public List<TestFixture> getDependencies() {
		return Arrays.asList(YardFixture.INSTANCE, WorkflowFixture.INSTANCE, DeckingFixture.INSTANCE);
	}

	/**
	 * Called through a Guava event bus when an RtgModelBuilder is posted; the model is written
	 * using the harness's user for the yard.
	 */
	@Subscribe
	public void writeRtgModel(RtgModelBuilder inModel) {
		new RtgModelWriter(inModel, harness().getUserForYard()).writeModelToDatabase();
	}

	/**
	 * Returns the purge groups covering CHE, unit and JSON resource test data for this fixture.
	 */
	public Set<PurgeGroup> getPurgeGroups() {
		return EnumSet.of(PurgeGroup.CHE, PurgeGroup.UNITS, PurgeGroup.JSON_RESOURCE);
	}

}
