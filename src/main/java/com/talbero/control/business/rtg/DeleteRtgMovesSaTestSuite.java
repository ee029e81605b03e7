/*
 * Checks that the control facade's deleteRtgMoves removes persisted RtgMove entities. One
 * intrastack move is written through the harness and confirmed present in one session. It is then
 * deleted through the facade as the yard's user, looked up again in a fresh session and expected
 * to be absent.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.junit.Assert;
import org.junit.Test;

public class DeleteRtgMovesSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testDeleteRtgMoves() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(1);
		harness().writeModel(builder);
		session().openAndRun(() -> {
			// Confirm that we have an RtgMove in the database
			RtgMove moveEntity = (RtgMove) getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey());
			Assert.assertNotNull(moveEntity);
		});

		// Delete the moves
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		IControlBizFacade facade = (IControlBizFacade) getPortalBean("controlBizFacade");
		// The collector is never inspected afterwards, so errors reported through it do not fail
		// the test; only the null check in the next session does.
		facade.deleteRtgMoves(harness().getUserForYard(), mc);

		// Verify the RtgMove is gone
		session().openAndRun(() -> {
			RtgMove moveEntity = (RtgMove) getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey());
			Assert.assertNull(moveEntity);
		});

	}
}
