/*
 * Counts the model reader components that are AbstractWorkInstructionComponent instances,
 * separately for the ascid and carmg configurations, and fixes the expected totals.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.control.business.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;

public class AbstractWorkInstructionComponentSaTestSuite extends BaseAscDataTestCase {

  public AbstractWorkInstructionComponentSaTestSuite(final String inS) {
    super(inS);
  }

  /**
   * Filters each provider's components by type with Guava predicates; ascid must have 3 such
   * components and carmg 4.
   */
  public void testNumberOfComponents() {
    int ascidCount = Iterables.size(Iterables.filter(getAscidConfigProvider().getModelReaderComponents(),
        Predicates.instanceOf(AbstractWorkInstructionComponent.class)));
    assertEquals("unexpected number of work instruction components for ascid", 3, ascidCount);

    int carmgCount = Iterables.size(Iterables.filter(getCarmgConfigProvider().getModelReaderComponents(),
        Predicates.instanceOf(AbstractWorkInstructionComponent.class)));
    assertEquals("unexpected number of work instruction components for carmg", 4, carmgCount);
  }

}
