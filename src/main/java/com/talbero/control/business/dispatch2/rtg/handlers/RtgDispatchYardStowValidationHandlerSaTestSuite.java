/*
 * Checks RtgDispatchYardStowValidationHandler both with mocks and through the full RTG dispatcher.
 * The first test isolates the passing path: it supplies a request, destination position and stow
 * validator through mocks and a resolver override, and verifies the exact calls process makes. The
 * other two build a lane with one crane and an inbound move planned at tier 2, then check that
 * dispatch either moves the destination within the same stack or fails with the yard stow
 * validation key when the stack is filled.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.resolver.N4ResolverOverride;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.business.stow2.rules.AutomatedYardCraneDispatchRule;
import com.talbero.yard.business.stow2.validator.IDispatchYardStowValidator;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;

import java.util.stream.IntStream;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgDispatchYardStowValidationHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testBasicDispatchValidation() {

		BasicDispatchRequest basicDispatchRequest = new BasicDispatchRequest();
		// Ufv gkey 0, the bin gkey 0 and tier 0 set below make the exact arguments
		// addRequestForUfv is expected with: (0L, 0L, 0L).
		basicDispatchRequest.setUfvGkey(0L);
		IDispatchContext dispatchContext = EasyMock.createMock(IDispatchContext.class);
		// process reads the request one time, matching this once().
		EasyMock.expect(dispatchContext.getDispatchRequest()).andReturn(basicDispatchRequest).once();

		IYardStowRequest yardStowRequest = EasyMock.createMock(IYardStowRequest.class);
		// isSuccess true takes the handler's early return, so no correction, putValue or
		// setDispatchFailed call is recorded; any such call would fail as unexpected on this mock.
		EasyMock.expect(yardStowRequest.isSuccess()).andReturn(true).once();

		IDispatchYardStowValidator yardStowValidator = EasyMock.createMock(IDispatchYardStowValidator.class);
		// Returning the validator mock itself lets the chained runValidation call land on the same
		// mock.
		EasyMock.expect(yardStowValidator.addRequestForUfv(0L, 0L, 0L)).andReturn(yardStowValidator).once();
		yardStowValidator.removeRule(AutomatedYardCraneDispatchRule.class);
		// removeRule is void, so expectLastCall records it as a required call; verify fails if
		// process does not drop AutomatedYardCraneDispatchRule.
		EasyMock.expectLastCall();
		EasyMock.expect(yardStowValidator.runValidation()).andReturn(yardStowRequest).once();

		// The named bin mock supplies the gkey the handler reads through getPosBin on the
		// destination.
		AbstractBin destAbsBin = EasyMock.createMock("destAbsBin", AbstractBin.class);
		EasyMock.expect(destAbsBin.getAbnGkey()).andReturn(0L).once();

		LocPosition destinationLocPos = new LocPosition();
		destinationLocPos.setPosBin(destAbsBin);
		destinationLocPos.setPosTier(0L);
		EasyMock.expect(dispatchContext.findResource(RtgKeys.RTG_DESTINATION_LOCPOS)).andReturn(destinationLocPos).once();

		EasyMock.replay(dispatchContext, yardStowValidator, yardStowRequest, destAbsBin);

		N4ResolverOverride resolverOverride = new N4ResolverOverride();
		// Registering the mock as the portal bean named dispatchYardStowValidator is what makes
		// the handler's getPortalBean lookup return it.
		resolverOverride.overrideBean(BeanFactoryKeyEnum.PORTAL, "dispatchYardStowValidator", yardStowValidator);

		RtgDispatchYardStowValidationHandler stowValidationHandler = new RtgDispatchYardStowValidationHandler();
		stowValidationHandler.setDispatchContext(dispatchContext);
		stowValidationHandler.setN4Resolver(resolverOverride);
		stowValidationHandler.process();

		EasyMock.verify(dispatchContext, yardStowValidator, yardStowRequest, destAbsBin);
	}

	@Test
	public void testDestinationPositionCorrected() {

		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		IRtgMove inboundMove = modelBuilder.createInboundMove()
				.from(modelBuilder.coordinate("T1", 4, 1, 1))
				.to(modelBuilder.coordinate("A1", 4, 1, 2))
				.withTruckArrivedAt(modelBuilder.coordinate("T1", 4, 1, 1))
				.assignTo(modelBuilder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModel(modelBuilder);

		// Dispatch must succeed, which needs a corrected position to have been found after the
		// planned one failed.
		runRtgDispatcher().assertAllSuccess();

		session().openAndRun(() -> {
			WorkInstruction inboundWi = getEntity(WorkInstruction.class, inboundMove.getLiftWiGkey());
			YardStack destinationStack = YardStack.downcast(inboundWi.getWiToPosition().getPosBin());

			// The plan asked for tier 2 in the stack at row index 4 and column index 1; the work
			// instruction's to-position must end at tier 1 in that same stack, the kind of
			// position correctPosition builds from findValidPositionInSameStack.
			Assert.assertEquals("unexpected tier", 1, inboundWi.getWiToPosition().getPosTier().longValue());
			Assert.assertTrue(destinationStack.getAstColIndex() == 1
					&& destinationStack.getYardSection().getAsnRowIndex() == 4);
		});
	}


	@Test
	public void testDestinationPositionCanNotBeCorrected() {

		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();

		modelBuilder.createInboundMove()
				.from(modelBuilder.coordinate("T1", 4, 1, 1))
				.to(modelBuilder.coordinate("A1", 4, 1, 2))
				.withTruckArrivedAt(modelBuilder.coordinate("T1", 4, 1, 1))
				.assignTo(modelBuilder.lastCrane())
				.writeRtgMoveEntity();

		// range(1, 6) places containers at tiers 1 through 5, five in all, in the destination
		// stack, and the test expects no valid position to be found there.
		IntStream.range(1, 6)
				.forEach(
						n -> modelBuilder.createContainer(
								modelBuilder.coordinate("A1", 4, 1, n)));

		harness().writeModel(modelBuilder);

		IDispatchRequest inbound = runRtgDispatcher()
				.assertAllFailed()
				.getOnlyDispatchRequest();

		// The first argument is only the assertion message; what is compared is the failure key.
		Assert.assertEquals("The planned position Y-YRDA-A1007A.2 failed yard stow validation, and could not be corrected.",
				ControlPropertyKeys.RTG_DISPATCHER_YARD_STOW_VALIDATION_FAILED, inbound.getFailureKey());
	}

}
