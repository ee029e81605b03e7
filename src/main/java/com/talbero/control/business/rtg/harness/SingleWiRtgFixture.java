/*
 * Singleton test fixture that depends on the yard and decking fixtures and responds to an
 * RtgModelBuilder event by writing the builder's model to the database through
 * SingleWiRtgModelWriter, then calling randomlyBreakItvWorkAssignment on each of its moves.
 */
package com.talbero.control.business.rtg.harness;

import com.google.common.eventbus.Subscribe;
import com.talbero.argo.testharness.BaseTestFixture;
import com.talbero.argo.testharness.PurgeGroup;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.SingleWiRtgModelWriter;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.decking.DeckingFixture;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SingleWiRtgFixture extends BaseTestFixture{

  public static final SingleWiRtgFixture INSTANCE = new SingleWiRtgFixture();

  private static final Logger LOGGER = Logger.getLogger(SingleWiRtgFixture.class);

  private SingleWiRtgFixture() {
  }

  @Override
  public List<TestFixture> getDependencies() {
    return Arrays.asList(YardFixture.INSTANCE, DeckingFixture.INSTANCE);
  }

  @Subscribe
  public void writeRtgModel(RtgModelBuilder inModel) {
    new SingleWiRtgModelWriter(inModel, harness()).writeModelToDatabase();

    // Runs after the write, on every move of the builder.
    inModel.getMoves().forEach(SingleWiRtgMixin::randomlyBreakItvWorkAssignment);
  }

  @Override
  public Set<PurgeGroup> getPurgeGroups() {
    // Marks CHE, unit and JSON resource data for purging.
    return EnumSet.of(PurgeGroup.CHE, PurgeGroup.UNITS, PurgeGroup.JSON_RESOURCE);
  }
}
