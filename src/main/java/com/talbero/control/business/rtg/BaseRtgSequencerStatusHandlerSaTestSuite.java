/*
 * Exercises the RTG sequencer's status handler, which turns the in-memory move model into stored
 * RtgMove rows, matches moves to existing rows, records run history and keeps CHE workloads
 * current. Most tests build a small lane-A yard with RtgModelBuilder and save it through
 * harness(). They then either drive the handler directly, by setting its _model field and calling
 * writeRtgMovesInTransaction or updateMoveFields, or run the full sequencer with runRtgSequencer.
 * Database reads and writes happen inside session().openAndRun or openAndGet blocks, each its own
 * unit of work, so a later block reads state that an earlier block or run left behind. A few tests
 * instead use EasyMock mocks to pin down exactly which getters and setters the matching and update
 * methods call.
 */
package com.talbero.control.business.rtg;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.IRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.RtgModelComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.optimization.business.model.OptimizationResults;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Class to test the writing of RTG moves.
 * 
 */
public class BaseRtgSequencerStatusHandlerSaTestSuite extends BaseN4Test implements RtgMixin {
	
	@Test
	public void testWriteSingleMove() {
		// Each test starts from a fresh lane-A builder; cranes and moves are added to it before
		// writeModel saves them, so creating first and writing second is required.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Create an intrastack move
		builder.createCrane().coveringEntireLane();
		builder.createIntrastackMove()
			.from(builder.coordinate("A1", 1, 1, 1))
			.to(builder.coordinate("A1", 5, 1, 1))
			.assignTo(builder.lastCrane());

		// Save the model to the data base
		harness().writeModel(builder);

		// Write the moves into the database.
		BaseRtgSequencerStatusHandler statusHandler = createWiredStatusHandler();
		// The handler is used outside a solver run, so the model is assigned straight to _model;
		// testWriteTimeslot's entity checks show the write takes its moves from this model, so it
		// must be set before the write call.
		statusHandler._model = builder;

		// The write runs inside an open session; this test passes as long as no exception escapes
		// it.
		session().openAndRun(statusHandler::writeRtgMovesInTransaction);
	}	
	
	@Test
	public void testCreateEntity() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Create an intrastack move
		builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createIntrastackMove()		
			.from(builder.coordinate("A1", 1, 1, 1))
			.to(builder.coordinate("A1", 5, 1, 1))
			.assignTo(builder.lastCrane());

		// Save the model to the data base
		harness().writeModel(builder);

		// Write the moves into the database.
		BaseRtgSequencerStatusHandler statusHandler = createWiredStatusHandler();
		statusHandler._model = builder;
		
		// The lookup runs in the same session as the write and relies on the write having stored
		// the new row's gkey back on the in-memory move.
		session().openAndRun( () -> {
			statusHandler.writeRtgMovesInTransaction();

			// Check that an entity was really created
			RtgMove moveEntity = getEntity(RtgMove.class, move.getRtgMoveGkey());
			Assert.assertNotNull(moveEntity);
			Assert.assertNotNull(moveEntity.getRtgmoveGkey());
		});
	}
	
	@Test
	public void testCreateSameEntityTwice() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Create an intrastack move
		builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createIntrastackMove()		
			.from(builder.coordinate("A1", 1, 1, 1))
			.to(builder.coordinate("A1", 5, 1, 1))
			.assignTo(builder.lastCrane());

		// Save the model to the data base
		harness().writeModel(builder);

		// Write the moves into the database.
		BaseRtgSequencerStatusHandler statusHandler = createWiredStatusHandler();
		statusHandler._model = builder;
		// Gkeys from both writes are gathered in a set; a single element at the end means the
		// second write reused the first row.
		Set<Long> gkeys = new HashSet<>();
				
		session().openAndRun( () -> {
			statusHandler.writeRtgMovesInTransaction();

			// Check that an entity was really created
			Assert.assertNotNull(move.getRtgMoveGkey());
			RtgMove moveEntity = getEntity(RtgMove.class, move.getRtgMoveGkey());
			Assert.assertNotNull(moveEntity);	

			gkeys.add(move.getRtgMoveGkey());
		});
		
		// Write the same object again
		move.setRtgMoveGkey(null);

		session().openAndRun( () -> {
			statusHandler.writeRtgMovesInTransaction();
		
			// Check that an entity was really created
			Assert.assertNotNull(move.getRtgMoveGkey());
			RtgMove moveEntity = getEntity(RtgMove.class, move.getRtgMoveGkey());
			Assert.assertNotNull(moveEntity);	

			// check whether we have the same entity again.
			gkeys.add(move.getRtgMoveGkey());
		});
				
		Assert.assertEquals("Same entity was created again", 1, gkeys.size());	
	}

	@Test
	public void testFindMatchMaybeNullWithWorkInstructionGkey() {
		// Create an w/i move
		IRtgMove move = createMock(IRtgMove.class);
		expect(move.getLiftWiGkey()).andReturn(1L);
		expect(move.getUfvGkey()).andReturn(2L);
		expect(move.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK);
		replay(move);

		// A mock RtgMove entity in the database expected to match the move.
		RtgMove entity = createMock(RtgMove.class);
		Collection<RtgMove> entities = new ArrayList<>();

		// The work instruction gkey may be read any number of times, while the UFV gkey and
		// purpose must each be read exactly once; all three agree with the move (1, 2,
		// INTRASTACK), so the entity is expected to match.
		expect(entity.getRtgmoveWorkInstructionGkey()).andReturn(1L).anyTimes();
		expect(entity.getRtgmoveUfvGkey()).andReturn(2L);
		expect(entity.getRtgmovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK);
		entities.add(entity);	
		replay(entity);
		
		// Create the hander
		BaseRtgSequencerStatusHandler handler = new BaseRtgSequencerStatusHandler();

		RtgMove result = handler.findMatchMaybeNull(move, entities);
		Assert.assertNotNull(entity);
		Assert.assertNotNull(move);
		Assert.assertNotNull("No matching entity was found", result);

		// make sure everything was called as expected.
		verify(move, entity);
	}	
	
	@Test
	public void testFindMatchMaybeNullWithoutWorkInstructionGkey() {
		// Create an w/i move
		IRtgMove move = createMock(IRtgMove.class);
		// Here the move's lift WI gkey may be read any number of times, including not at all.
		expect(move.getLiftWiGkey()).andReturn(1L).anyTimes();
		expect(move.getUfvGkey()).andReturn(2L);
		expect(move.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_IN);
		replay(move);

		// A mock RtgMove entity in the database expected to match the move.
		RtgMove entity = createMock(RtgMove.class);
		Collection<RtgMove> entities = new ArrayList<>();

		// The stored row has no work instruction gkey, so a match can only come from UFV gkey 2
		// and purpose TRANSFER_IN; the test expects a match even though the move carries lift WI
		// gkey 1.
		expect(entity.getRtgmoveWorkInstructionGkey()).andReturn(null);
		expect(entity.getRtgmoveUfvGkey()).andReturn(2L);
		expect(entity.getRtgmovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_IN);
		entities.add(entity);	
		replay(entity);
		
		// Create the handler
		BaseRtgSequencerStatusHandler handler = new BaseRtgSequencerStatusHandler();
		RtgMove result = handler.findMatchMaybeNull(move, entities);
		Assert.assertNotNull(entity);
		Assert.assertNotNull(move);
		Assert.assertNotNull("No matching entity was found", result);

		// make sure everything was called as expected.
		verify(move, entity);
	}
	
	@Test
	public void testFindMatchMaybeNullL2() {
		// Create an inbound discharge move
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		builder.createCrane().coveringEntireLane();
		// A vessel discharge move with a truck in transit which, as the asserts below confirm,
		// starts with a carry WI but no lift WI.
		builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch).to(builder.coordinate("A1", 1, 1, 1)).withTruckInTransit();;
		harness().writeModel(builder);
	
		// Check whether we actually only have carrying.
		Long liftWiGkey = builder.getMoves().get(0).getLiftWiGkey();
		Long carryWiGkey = builder.getMoves().get(0).getCarryWiGkey();
		Assert.assertNull(liftWiGkey);
		Assert.assertNotNull(carryWiGkey);
		
		// First run: create the rtgmove
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		
		Long liftWiGkey1 = results.getOnlyMove().getLiftWiGkey();
		Long carryWiGkey1 = results.getOnlyMove().getCarryWiGkey();
		Assert.assertNotNull(liftWiGkey1);
		Assert.assertNotNull(carryWiGkey1);
		Assert.assertEquals("Carry Wi Gkey should match - for first run", carryWiGkey, carryWiGkey1);

		// Second run: Check whether we can re-use the same WI
		
		RtgSequencerResults results1 = runRtgSequencer(builder.getLaneName());
		
		Long liftWiGkey2 = results1.getOnlyMove().getLiftWiGkey();
		Long carryWiGkey2 = results1.getOnlyMove().getCarryWiGkey();
		Assert.assertNotNull(liftWiGkey2);
		Assert.assertNotNull(carryWiGkey2);
		Assert.assertEquals("Lift Wi Gkey should match - for second run", liftWiGkey1, liftWiGkey2);
		Assert.assertEquals("Carry Wi Gkey should match - for second run", carryWiGkey, carryWiGkey2);		
		Assert.assertEquals("RtgMove gkey should match - for second run", results.getOnlyMove().getRtgMoveGkey(), results1.getOnlyMove().getRtgMoveGkey());
	}

	@Test
	public void testWriteSingleUnassignedMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Create an intrastack move
		IRtgCrane firstCrane = builder.createCrane()
			.withCheRange(builder.rows("A1", 1, 6))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

		builder.createCrane()
			.withCheRange(builder.rows("A1", 5, 10))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.WORKING);
		// No assignTo here: whether the move gets a crane is left to the sequencer.
		builder.createIntrastackMove()		
			.from(builder.coordinate("A1", 1, 1, 1))
			.to(builder.coordinate("A1", 5, 1, 1));

		harness().writeModel(builder);
		
		// Run 1: This move is unassigned because of the crane availability. 
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// Exactly one candidate in state BLOCKED is expected, and its row must still be written
		// with a message, origin, destination and move kind.
		results.assertCandidateMoveCount(1, IRtgCandidateMove.State.BLOCKED);
		IRtgMove rtgmove = results.getCandidateMoves().get(0).getMove();
		session().openAndRun( () -> {
			// validate entity fields
			RtgMove moveEntity = getEntity(RtgMove.class, rtgmove.getRtgMoveGkey());

			// Make sure that the unassigned move information was update according to the model.
			Assert.assertNotNull(moveEntity.getRtgmoveMessage());
			Assert.assertNotNull(moveEntity.getRtgmoveOriginYardStackGkey());
			Assert.assertNotNull(moveEntity.getRtgmoveOriginTier());
			Assert.assertNotNull(moveEntity.getRtgmoveDestYardStackGkey());
			Assert.assertNotNull(moveEntity.getRtgmoveDestTier());
			Assert.assertNotNull(moveEntity.getRtgMoveKind());

			// Activate the crane.
			Che che = getEntity(Che.class, firstCrane.getCheGkey());
			che.setCheStatusEnum(CheStatusEnum.WORKING);
		});
		
		// We now have a WORKING crane.
		results = runRtgSequencer(builder.getLaneName());
		// getOnlyMove expects one assigned move now; updating it must clear the earlier
		// blocked-move message, which is checked as blank (null or whitespace) rather than
		// strictly null.
		IRtgMove assignedmove = results.getOnlyMove();
		session().openAndRun( () -> {
			// validate entity fields
			RtgMove moveEntity = getEntity(RtgMove.class, assignedmove.getRtgMoveGkey());

			// Now make sure that the message has been removed.
			Assert.assertTrue(StringUtils.isBlank(moveEntity.getRtgmoveMessage()));
		});
	}

	@Test
	public void testUpdateUnassignedMoveMissingStartCoordinate() {
		// Nice mocks return default values (null, 0, false) for calls without expectations, so
		// only the calls listed below are checked by verify.
		ICoordinate endCoordinate = createNiceMock(ICoordinate.class);
		
		IRtgMove move = createNiceMock(IRtgMove.class);
		// A null start coordinate must lead the handler to clear both origin fields, setting the
		// yard stack gkey and tier to null; the end coordinate is present and may be read freely.
		expect(move.getStartCoordinate()).andReturn(null);
		expect(move.getEndCoordinate()).andReturn(endCoordinate).anyTimes();

		RtgMove entity = createNiceMock(RtgMove.class);
		entity.setRtgmoveOriginYardStackGkey(null);
		expectLastCall();
		entity.setRtgmoveOriginTier(null);
		expectLastCall();
		
		replay(entity, move, endCoordinate);
		
		BaseRtgSequencerStatusHandler handler = new BaseRtgSequencerStatusHandler();
		handler.updateUnassignedMoveFields(entity, move);		
		
		verify(entity, move, endCoordinate);
	}	

	@Test
	public void testUpdateUnassignedMoveMissingEndCoordinate() {
		ICoordinate startCoordinate = createNiceMock(ICoordinate.class);
		
		IRtgMove move = createNiceMock(IRtgMove.class);
		expect(move.getStartCoordinate()).andReturn(startCoordinate).anyTimes();
		// Mirror of the previous test: a null end coordinate must null out the destination stack
		// gkey and tier.
		expect(move.getEndCoordinate()).andReturn(null);

		RtgMove entity = createNiceMock(RtgMove.class);
		entity.setRtgmoveDestYardStackGkey(null);
		expectLastCall();
		entity.setRtgmoveDestTier(null);
		expectLastCall();
		
		replay(entity, move, startCoordinate);
		
		BaseRtgSequencerStatusHandler handler = new BaseRtgSequencerStatusHandler();
		handler.updateUnassignedMoveFields(entity, move);		
		
		verify(entity, move, startCoordinate);
	}	
	
	@Test
	public void testRtgSequencerRunHistoryRecording() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();

		// Create an intrastack move
		model.createCrane()
			.withCheRange(model.rows("A1", 1, 6))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

		model.createCrane()
			.withCheRange(model.rows("A1", 5, 10))
			.withProperty(RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.WORKING);
		model.createIntrastackMove()		
			.from(model.coordinate("A1", 1, 1, 1))
			.to(model.coordinate("A1", 5, 1, 1));

		harness().writeModel(model);
		
		// Run 1: This move is unassigned because of the crane status. 
		RtgSequencerResults results = runRtgSequencer(model.getLaneName());
		results.assertCandidateMoveCount(1, IRtgCandidateMove.State.BLOCKED);
		IRtgMove rtgmove = results.getCandidateMoves().get(0).getMove();
		
		// Assert that no optimization results record exists after the first run.
		session().openAndRun( () -> {
			Assert.assertEquals("Unexpected number of records in optimization results", 0, OptimizationTestUtils.getOptimizationResults().size());
		});

		session().openAndRun( () -> {
			RtgMove moveEntity = getEntity(RtgMove.class, rtgmove.getGkey());
			Assert.assertNotNull(moveEntity.getRtgmoveMessage());
			
			// Activate crane
			Che che = getEntity(Che.class, model.crane(0).getCheGkey());
			che.setCheStatusEnum(CheStatusEnum.WORKING);
		});
		
		// We now have a WORKING crane.
		results = runRtgSequencer(model.getLaneName());
		IRtgMove assignedmove = results.getOnlyMove();
		session().openAndRun( () -> {
			// Now make sure that the message has been removed.
			RtgMove moveEntity = getEntity(RtgMove.class, assignedmove.getRtgMoveGkey());
			Assert.assertTrue(StringUtils.isBlank(moveEntity.getRtgmoveMessage()));
		});
		
		// Assert that an optimization record was inserted with the second run.
		session().openAndRun( () -> {
			Assert.assertEquals("Unexpected number of records in optimization results", 1, OptimizationTestUtils.getOptimizationResults().size());
		});
	}
	
	@Test
	public void testMessageTranslation() {
		// The key and parameters of this user message are what the translator mock below is keyed
		// on.
		UserMessage message = BasicUserMessage.create(ControlPropertyKeys.INFO, "my message");
		
		IRtgMove rtgmove = createMock(IRtgMove.class);
		expect(rtgmove.getUserMessage()).andReturn(message).once();
		
		MessageTranslator messageTranslator = createNiceMock(MessageTranslator.class);
		// Returns "cryptic message" only for this exact key and parameter pair; any other
		// arguments get the nice mock's default null.
		expect(messageTranslator.getMessage(message.getMessageKey(), message.getParms())).andReturn("cryptic message");
		
		replay(rtgmove, messageTranslator);
		
		RtgMove entity = new RtgMove();
		
		// GroovyHelper builds a handler from the default status handler script with
		// getMessageTranslator replaced by an expectation, so saveUserMessage gets the mock
		// translator; that getter must be called exactly once.
		GroovyHelper statushandler = GroovyHelper.create("extension/system/rtg/RtgSequencerDefaultStatusHandler.groovy", "getMessageTranslator");
		statushandler.expect("getMessageTranslator").andReturn(messageTranslator).once();
		statushandler.replay();
		
		BaseRtgSequencerStatusHandler groovy = statushandler.as(BaseRtgSequencerStatusHandler.class);
		groovy.saveUserMessage(entity, rtgmove);
		
		// The entity's message must hold the translated text, not the raw key, and the move's user
		// message must be read exactly once.
		Assert.assertEquals(entity.getRtgmoveMessage(), "cryptic message");
		
		verify(rtgmove, messageTranslator);
		statushandler.verify();
	}	

	@Test
	public void testRtgMoveVersionNumberUpdate() {
		// writeRtgMoveEntity makes an RtgMove row exist for this move after writeModel, so the
		// entity can be loaded before updateMoveFields is called.
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		model.createCrane().coveringEntireLane();
		model.createIntrastackMove()	
			.from(model.coordinate("A1", 1, 1, 1))
			.to(model.coordinate("A1", 5, 1, 1))
			.assignTo(model.lastCrane())
			.writeRtgMoveEntity();

		harness().writeModel(model);
		
		// The version is read, updated and read again in three separate sessions, so the final
		// read sees the change; any difference passes, not a specific increment.
		int prevVersionNumber = session().openAndGet( () -> {
			IRtgMove move = model.getMoves().get(0);
			return getEntity(RtgMove.class, move.getRtgMoveGkey()).getRtgmoveVersionNumber();
		});
		
		// Update the move fields
		session().openAndRun( () -> {
			IRtgMove move = model.getMoves().get(0);
			RtgMove moveEntity = getEntity(RtgMove.class, move.getRtgMoveGkey());
			BaseRtgSequencerStatusHandler statusHandler = new BaseRtgSequencerStatusHandler();
			statusHandler._model = model;
			statusHandler.updateMoveFields(moveEntity, move);
		});
		
		// Check the version number
		int newVersionNumber = session().openAndGet( () -> {
			IRtgMove move = model.getMoves().get(0);
			return getEntity(RtgMove.class, move.getRtgMoveGkey()).getRtgmoveVersionNumber();
		});
		
		Assert.assertNotEquals("RtgMove version number not updated", prevVersionNumber, newVersionNumber);
	}
	
	@Test
	public void testRtgMoveUserMessageUpdatedForWithheldMoves() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		// The crane withholds assignments through WITHHOLD_ASSIGNMENTS_FROM_ECN4; move1 is
		// assigned to it and move2 is left unassigned, and both get RtgMove rows.
		model.createCrane().coveringEntireLane().withProperty(IRtgCrane.WITHHOLD_ASSIGNMENTS_FROM_ECN4, true);
		IRtgMove move1 = model.createIntrastackMove()
			.from(model.coordinate("A1", 1, 1, 1))
			.to(model.coordinate("A1", 5, 1, 1))
			.assignTo(model.lastCrane())
			.writeRtgMoveEntity();
		
		IRtgMove move2 = model.createIntrastackMove()
			.from(model.coordinate("A1", 5, 1, 1))
			.to(model.coordinate("A1", 1, 1, 1))
			.writeRtgMoveEntity();

		// Save assignment but set withheld assignment flag as true
		harness().writeModel(model);

		// Update status
		session().openAndRun( () -> {
			RtgMove moveEntity = getEntity(RtgMove.class, move1.getRtgMoveGkey());
			BaseRtgSequencerStatusHandler statusHandler = new BaseRtgSequencerStatusHandler();
			statusHandler._model = model;
			// Only move1 goes through updateMoveFields; an assigned move on a withholding crane is
			// expected to receive a message, while move2, never updated, keeps a null message.
			statusHandler.updateMoveFields(moveEntity, move1);
		});
		
		session().openAndRun( () -> {
			Assert.assertNotNull(getEntity(RtgMove.class, move1.getRtgMoveGkey()).getRtgmoveMessage());
			Assert.assertNull(getEntity(RtgMove.class, move2.getRtgMoveGkey()).getRtgmoveMessage());
		});
	}

	@Test
	public void testExceptionHandlingWhenRecordingHistory() {
		String exceptionMessage = "exception message testExceptionHandlingWhenRecordingHistory";
		
		// createInboundMoves(1) gives a model with a single inbound move.
		RtgModelBuilder model = RtgModelFactory.createInboundMoves(1);
		harness().writeModel(model);
		
		// This component throws as soon as run is called with any argument, simulating a failure
		// inside the sequencer.
		IRtgDataProviderComponent badComponent = createMock(IRtgDataProviderComponent.class);
		badComponent.run(anyObject());
		expectLastCall().andThrow(new IllegalStateException(exceptionMessage));
		replay(badComponent);
		
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// Inserting it before RtgModelComponent makes the failure happen ahead of that component
		// in the chain.
		configProvider.insertComponentBefore(RtgModelComponent.class, badComponent);
		
		// The run must fail; the AssertionError from Assert.fail is also caught by the Throwable
		// handler, but it then fails the checks because its root cause is not a BizViolation.
		try {
			runRtgSequencer(model.getLaneName(), configProvider);
			Assert.fail("expecting an exception");
		} catch (Throwable t) {
			// Whatever wrapping the sequencer adds, the deepest cause must be a BizViolation whose
			// message contains the original exception text.
			Throwable cause = Throwables.getRootCause(t);
			Assert.assertTrue(cause instanceof BizViolation);
			Assert.assertTrue(cause.getMessage().contains(exceptionMessage));
		}
		
		session().openAndRun( () -> {
			// Even a failed run must leave exactly one optimization results record with the
			// exception message in its failure details; getOnlyElement throws if there are zero or
			// several.
			OptimizationResults resultsEntity = Iterables.getOnlyElement(OptimizationTestUtils.getOptimizationResults());
			Assert.assertTrue(resultsEntity.getResultsFailureDetails().contains(exceptionMessage));
		});
	}
		
	@Test
	public void testUpdateCheWorkload() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		// Both cranes cover the whole lane, so either may take the move.
		IRtgCrane crane1 = model.createCrane().coveringEntireLane();
		IRtgCrane crane2 = model.createCrane().coveringEntireLane();

		model.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
			.to(model.coordinate("A1", 1, 1, 1))
			.withTruckInTransit();

		harness().writeModel(model);

		RtgSequencerResults results = runRtgSequencer(model.getLaneName());

		session().openAndRun( () -> {
			IRtgMove rtgMove = results.getOnlyMove();
			Assert.assertNotNull(rtgMove.getAssignment());

			IRtgCrane craneAssigned = rtgMove.getAssignment().getCrane();
			// Which crane is chosen is not fixed, so the expected workloads follow the assignment:
			// 1 for the assigned crane and 0 for the other.
			if (craneAssigned.getCheName().equals(crane1.getCheName())) {
				assertCheWorkload(crane1, 1);
				assertCheWorkload(crane2, 0);
			} else {
				assertCheWorkload(crane1, 0);
				assertCheWorkload(crane2, 1);
			}
		});
	}
	
	@Test
	public void testUpdateCheWorkloadOngoingMove() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane = model.createCrane().coveringEntireLane();

		// An outbound load move whose truck has already arrived, so the move can be dispatched and
		// executed within the test.
		model.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
			.from(model.coordinate("A1", 1, 1, 1))
			.withTruckArrivedAt(model.coordinate("T1", 1, 1, 1));
		
		harness().writeModel(model);

		// Before any run the workload reads 0, and assertCheWorkload also treats a null workload
		// as 0.
		session().openAndRun( () -> assertCheWorkload(crane, 0));

		RtgSequencerResults sequencerResults = runRtgSequencer(model.getLaneName());

		session().openAndRun( () -> assertCheWorkload(crane, 1));

		// Dispatching and advancing the workflow past the container-lifted step leaves the move in
		// progress.
		IDispatchRequest request = runRtgDispatcher()
			.assertOneDispatchSuccess();

		WorkflowExecution execution = execute(request.getWaGkey());
		execution.advancePast(HandleAscContainerLifted.class);

		// A move that is lifted but not completed still counts, so the workload stays 1.
		sequencerResults = runRtgSequencer(model.getLaneName());

		session().openAndRun( () -> assertCheWorkload(crane, 1));
		
		execution.complete();

		sequencerResults = runRtgSequencer(model.getLaneName());

		// After completion the next run finds no remaining work for the crane, so the workload
		// drops back to 0.
		session().openAndRun( () -> assertCheWorkload(crane, 0));
	}

	@Test
	public void testWriteTimeslot() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane = model.createCrane().coveringEntireLane();

		// Create an assigned move
		IRtgMove assigned = model.createIntrastackMove()
			.from(model.coordinate("A1", 1, 1, 1))
			.to(model.coordinate("A1", 5, 1, 1));
		// The assignment carries sequence index 1 and timeslot 3, the values asserted on the
		// stored row below.
		assigned.setAssignment(new BasicRtgAssignment(crane, assigned, 1, 3));
		
		// Create an unassigned move
		IRtgMove unassigned = model.createIntrastackMove()
			.from(model.coordinate("A1", 2, 1, 1))
			.to(model.coordinate("A1", 2, 2, 1));

		harness().writeModel(model);
		
		session().openAndRun( () -> {
			// Write the moves into the database.
			BaseRtgSequencerStatusHandler statusHandler = createWiredStatusHandler();
			statusHandler._model = model;
			statusHandler.writeRtgMovesInTransaction();
			
			RtgMove assignedMoveEntity = getEntity(RtgMove.class, assigned.getRtgMoveGkey());
			Assert.assertEquals("unexpected sequence", Long.valueOf(1), assignedMoveEntity.getRtgmoveSequenceIndex());
			Assert.assertEquals("unexpected timeslot", Long.valueOf(3), assignedMoveEntity.getRtgmoveTimeSlot());

			RtgMove unassignedMoveEntity = getEntity(RtgMove.class, unassigned.getRtgMoveGkey());
			Assert.assertNull("sequence should be null", unassignedMoveEntity.getRtgmoveSequenceIndex());
			Assert.assertNull("timeslot should be null", unassignedMoveEntity.getRtgmoveTimeSlot());
		});		
	}
	
	private void assertCheWorkload(IRtgCrane inCrane, long inExpectedWorkload) {
		Che che0 = getEntity(Che.class, inCrane.getCheGkey());
		// A null workload on the CHE counts as 0, so an untouched crane passes an expectation of
		// 0.
		long actualCheWorkload = che0.getCheWorkLoad() != null ? che0.getCheWorkLoad() : 0;
		Assert.assertEquals("Che Workload for " + inCrane.getCheName() + " should be " + inExpectedWorkload, inExpectedWorkload, actualCheWorkload);
	}
	
	/**
	 * Assemble an RTGSequencer, but only to get the IStatusHandler.
	 */
	private BaseRtgSequencerStatusHandler createWiredStatusHandler() {
		// Builds the solver with a fresh solve context and the test configuration, wires its
		// components and only then fetches the status handler; the cast throws ClassCastException
		// if the configured handler is of another type.
		IProblemSolver problemSolver = RtgTestUtils.buildRtgSequencer()
			.setSolveContext(new BaseSolveContext())
			.setConfigProvider(RtgTestUtils.getRtgSequencerConfigForTests())
			.buildProblemSolver();
		problemSolver.wireComponents();
		return (BaseRtgSequencerStatusHandler) problemSolver.getSolveStatusHandler();
	}

	/**
	 * Verify that the RTG-move is stored with the bin-information in the database. 
	 */
	@Test
	public void testBinNameInDataBase() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// Create an intrastack move
		builder.createCrane()
			.withCheRange(builder.rows("A1", 1, 3));
		builder.createIntrastackMove()
			.from(builder.coordinate("A1", 1, 1, 1))
			.to(builder.coordinate("A1", 1, 3, 1));
		
		builder.createIntrastackMove()
			.from(builder.coordinate("A1", 4, 1, 1))
			.to(builder.coordinate("A1", 4, 3, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgMove blockedMove = Iterables.getOnlyElement(results.getBlockedCandidateMoves()).getMove();
		IRtgMove intrastackMove = results.getOnlyMove();
		
		// Bin names must be stored for blocked and assigned moves alike; each move's origin and
		// destination are compared with fixed expected names.
		session().openAndRun(() -> {
			RtgMove blockedMoveEntity = getEntity(RtgMove.class, blockedMove.getRtgMoveGkey());
			Assert.assertEquals("A1007A", blockedMoveEntity.getRtgmoveOriginBinName());
			Assert.assertEquals("A1007C", blockedMoveEntity.getRtgmoveDestinationBinName());
			
			RtgMove intrastackMoveEntity = getEntity(RtgMove.class, intrastackMove.getRtgMoveGkey());
			Assert.assertEquals("A1001A", intrastackMoveEntity.getRtgmoveOriginBinName());
			Assert.assertEquals("A1001C", intrastackMoveEntity.getRtgmoveDestinationBinName());
			
		});
	}
}
