/*
 * Builds a lane B model with one crane spanning the lane, plus one inbound and one outbound move
 * with trucks in transit, and writes it. It then clears the ITV work assignment key of the work
 * instructions through SQL, runs the sequencer for the lane and expects both moves in the result.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.persistence.DatabaseHelper;

import org.junit.Test;

public class RtgCarryWiRepairComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testRepairWiWaLink() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneB();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove().to(builder.coordinate("BB", 1, 1, 1)).withTruckInTransit();
		builder.createOutboundMove().from(builder.coordinate("BB", 3, 1, 1)).withTruckInTransit();
		harness().writeModel(builder);

		DatabaseHelper helper = (DatabaseHelper) getRoasteryBean("dbHelper");
		// There is no WHERE clause, so every row of inv_wi loses its key, not just the rows for
		// the two moves written above.
		helper.execute("UPDATE inv_wi SET itv_work_assignment_gkey = null");

		runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
	}

}
