/*
 * Base test case for move-revision scenarios: it turns on revisions in the configuration built by
 * the parent and offers helpers to read and assert the revised-move count of a model.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

public class BaseAscMoveRevisionTestCase extends BaseAscDataTestCase {

	public BaseAscMoveRevisionTestCase(String inS) {
		super(inS);
	}

	/**
	 * Returns 0 when the model has no Integer REVISED_MOVE_COUNT property, so an absent property
	 * counts as zero revisions.
	 */
	protected static int countRevisions(IAscModel inModel) {
		if (inModel.containsOptionalProperty("REVISED_MOVE_COUNT", Integer.class)) {
			return (Integer) inModel.getOptionalProperty("REVISED_MOVE_COUNT");
		}
		return 0;
	}

	protected void assertRevisionCount(int inExpected, IAscModel inModel) {
		assertEquals("unexpected number of revisions", inExpected, countRevisions(inModel));
	}

	@Override
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		AscTestConfigurationProvider configuration = super.getAscidConfigProvider();
		// Every subclass test therefore runs with revision enabled on top of the parent's
		// settings.
		configuration.setRevisionEnabled(true);
		return configuration;
	}

}
