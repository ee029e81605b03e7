/*
 * Tests RtgWiQueryComponent, the reader that turns yard work instructions into candidate moves for
 * RTG sequencing. The tests cover its guards against missing positions or unit visits, its block
 * lookup for yard stacks, its sorting of a from/to pair into inbound, outbound or intrastack crane
 * instructions, and its lane-wide work instruction query. Unit tests build EasyMock mocks, record
 * expectations, switch them to replay, run one component method and verify that every recorded
 * call happened. Partial mocks of the component stub only findBlockForYardStack, isConnected,
 * isSameRow or getConfigProvider, so createMoveEndpoints and findInstructionType run their real
 * code on the scripted answers. Integration tests write a model from RtgModelBuilder through the
 * harness, run the sequencer for the lane and assert on counts and states of moves and candidate
 * moves.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Sets;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.util.Collection;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * BaseN4Test and RtgMixin between them supply the session, entity, harness, sequencer and
 * logger-expectation helpers used below; the class itself holds no fields, so each test builds its
 * own mocks or model.
 */
public class RtgWiQueryComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	// test WI with null toPosition
	@Test
	public void testCreateCandidateMoveNullWiToPosition() {
		// Plain createMock rejects any unrecorded call. Together with once() and verify, this
		// proves createCandidateMove reads the to-position exactly once and returns null without
		// asking the work instruction for anything else.
		WorkInstruction mockWi = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(mockWi.getWiToPosition()).andReturn(null).once();
		EasyMock.replay(mockWi);
		RtgWiQueryComponent component = new RtgWiQueryComponent();
		Assert.assertNull(component.createCandidateMove(mockWi));
		EasyMock.verify(mockWi);
	}

	// test WI with null fromPosition
	@Test
	public void testCreateCandidateMoveNullWiFromPosition() {
		WorkInstruction mockWi = EasyMock.createMock(WorkInstruction.class);
		// The unknown position is a real non-null LocPosition, so the to-position check passes and
		// the null from-position is the guard under test; the recorded calls show the to-position
		// is read before the from-position.
		EasyMock.expect(mockWi.getWiToPosition()).andReturn(LocPosition.getUnknownPosition()).once();
		EasyMock.expect(mockWi.getWiFromPosition()).andReturn(null).once();
		EasyMock.replay(mockWi);
		RtgWiQueryComponent component = new RtgWiQueryComponent();
		Assert.assertNull(component.createCandidateMove(mockWi));
		EasyMock.verify(mockWi);
	}

	// test getWiDescriptionAvoidQueries
	@Test
	public void testGetWiDescriptionAvoidQueries() {
		// The two positions get no recorded calls, so the method can only use their toString,
		// which for a named EasyMock mock yields the mock name; that is why "fromPos>toPos"
		// appears in the expected text.
		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		UnitFacilityVisit ufv = EasyMock.createMock(UnitFacilityVisit.class);
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		EasyMock.expect(ufv.getPrimaryEqId()).andReturn("unitId");
		EasyMock.expect(wi.getWiGkey()).andReturn(2l);
		EasyMock.expect(wi.getWiUfv()).andReturn(ufv);
		EasyMock.expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad);
		EasyMock.expect(wi.getWiMoveStage()).andReturn(WiMoveStageEnum.CARRY_UNDERWAY);
		// All four mocks must be switched to replay before the call; a mock still in record state
		// would record the component's calls instead of answering them.
		EasyMock.replay(ufv, wi, fromPos, toPos);
		RtgWiQueryComponent component = new RtgWiQueryComponent();
		String s = component.getWiDescriptionAvoidQueries(wi, fromPos, toPos);
		// Worked example: gkey 2, VeslLoad shown as LOAD, stage CARRY_UNDERWAY and the unit id
		// "unitId" are joined by colons, then the from and to names are joined by '>' inside
		// "WorkInstruction[...]". The UFV is read only for its primary equipment id.
		Assert.assertEquals("WorkInstruction[2:LOAD:CARRY_UNDERWAY:unitId:fromPos>toPos]", s);
		EasyMock.verify(ufv, wi, fromPos, toPos);
	}

	// test WI with null UFV
	@Test
	public void testCreateCandidateMoveNullWiUfv() {
		// Third guard, after the to-position and from-position checks: both positions are non-null
		// here, so the null UFV alone makes createCandidateMove return null.
		WorkInstruction mockWi = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(mockWi.getWiToPosition()).andReturn(LocPosition.getUnknownPosition()).once();
		EasyMock.expect(mockWi.getWiFromPosition()).andReturn(LocPosition.getUnknownPosition()).once();
		EasyMock.expect(mockWi.getWiUfv()).andReturn(null).once();
		EasyMock.replay(mockWi);
		RtgWiQueryComponent component = new RtgWiQueryComponent();
		Assert.assertNull(component.createCandidateMove(mockWi));
		EasyMock.verify(mockWi);
	}

	// test with locPosition that does not contain bin yard stack
	@Test
	public void testFindBlockForYardStackNullPosBin() {
		// An unknown position carries no yard-stack bin, so the lookup returns null before any
		// coordinate provider is needed; this component is built with none set.
		LocPosition locPosition = LocPosition.getUnknownPosition();
		RtgWiQueryComponent component = new RtgWiQueryComponent();
		Assert.assertNull(component.findBlockForYardStack(locPosition));
	}

	// test with mocked borrowed inactive stack without block
	@Test
	public void testFindBlockForYardStackInvalidStack() {
		// The stack gkey 2000 is read from the bin and passed to the coordinate provider.
		// containsYardStack answering false makes the lookup return null, which is how a borrowed
		// or inactive stack outside the lane's coordinates is handled.
		Long binGkey = 2000l;
		LocPosition position = EasyMock.createMock(LocPosition.class);
		AbstractBin bin = EasyMock.createMock(AbstractBin.class);
		IBinCoordinateProvider coordinateProvider = EasyMock.createMock(IBinCoordinateProvider.class);
		EasyMock.expect(position.getPosBin()).andReturn(bin);
		EasyMock.expect(bin.getAbnGkey()).andReturn(binGkey);
		EasyMock.expect(coordinateProvider.containsYardStack(binGkey)).andReturn(false);
		EasyMock.replay(position, bin, coordinateProvider);
		RtgWiQueryComponent component = new RtgWiQueryComponent();
		// _coordinateProvider is written directly because the test sits in the component's
		// package; without it the lookup would have no provider to ask.
		component._coordinateProvider = coordinateProvider;
		Assert.assertNull(component.findBlockForYardStack(position));
		EasyMock.verify(position, bin, coordinateProvider);
	}

	// test with both from/to not in entire block (transfer zone or buffer!)
	@Test
	public void testFindInstructionTypeBothBlocksAreNull() {
		// These are named strict position mocks with no expectations, which shows
		// createMoveEndpoints never reads the positions itself and only hands them to
		// findBlockForYardStack.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		// A nice mock answers any call with a default value (false, null or zero), so the lane may
		// be consulted or not without failing the test.
		IBlockGroup lane = EasyMock.createNiceMock(IBlockGroup.class);
		// createMockBuilder makes a partial mock: only findBlockForYardStack is stubbed, and every
		// other method, including createMoveEndpoints and findInstructionType, runs real code
		// against the stubbed answers.
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("findBlockForYardStack", LocPosition.class).createMock();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(null);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(null);
		EasyMock.replay(fromPos, toPos, lane, component);
		// The WARN expectation is registered before createMoveEndpoints, so the "from and to block
		// cannot be found" log emitted while building or classifying the endpoints is matched.
		_loggers.expect(RtgWiQueryComponent.class).withMessage("from and to block cannot be found", Level.WARN);
		// _lane is set after replay; plain fields are unaffected by the mock's record/replay mode.
		component._lane = lane;
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertNull("instruction type should be null", instructionType);
		EasyMock.verify(fromPos, toPos, lane, component);
	}

	// test with both from/to blocks not null (rtg blocks) but transfer zone
	@Test
	public void testFindInstructionTypeBothBlocksAreTransferZones() {
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class).createMock();
		// anyTimes lets the block lookups repeat across the two findInstructionType calls below,
		// while isConnected must be used exactly twice.
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock).anyTimes();
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock).anyTimes();
		// this should be called twice for different tests. normally blocks are connected or not but this method is mocked
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(false).andReturn(true);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, component);
		// Both isConnected answers must be used by the time of verify; whichever connection state
		// is seen, two transfer-zone ends give a null instruction type.
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertNull("instruction type should be null", instructionType);
		instructionType = endpoints.findInstructionType();
		Assert.assertNull("instruction type should be null", instructionType);
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, component);
	}

	// test with blocks not connected inbound. for anything but laden intra-stack..
	@Test
	public void testFindInstructionTypeBlocksNotConnectedInbound() {
		// Unconnected blocks with a transfer-zone origin and a stowage destination give
		// ASC_INBOUND, yet isFromPosSameAsWorkInstruction is false: the endpoint's from side is
		// reported as not matching the work instruction's from-position.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class).createMock();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(false);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.expect(fromBlock.isStowageBlock()).andReturn(false).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(toBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_INBOUND, instructionType);
		Assert.assertFalse(endpoints.isFromPosSameAsWorkInstruction());
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, component);
	}

	// test with blocks not connected outbound. for anything but laden intra-stack..
	@Test
	public void testFindInstructionTypeBlocksNotConnectedOutbound() {
		// Mirror image of the inbound case: stowage to transfer zone with unconnected blocks gives
		// no instruction type plus a WARN "unexpected endpoints". Unconnected blocks are accepted
		// here only in the inbound direction and, further down, between two stowage blocks.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class).createMock();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(false);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(fromBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isStowageBlock()).andReturn(false).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, component);
		_loggers.expect(RtgWiQueryComponent.class).withMessage("unexpected endpoints", Level.WARN);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertNull("instruction type should be null", instructionType);
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, component);
	}

	// blocks connected, make sure from harbortruck and to stowage block to calculate direction by same row
	// always load to beginning of slot
	@Test
	public void testFindInstructionTypeBlocksConnectedInboundSameRow() {
		// Connected blocks and isSameRow true let the real code classify transfer zone to stowage
		// as ASC_INBOUND, with the from-position taken as the work instruction's own.
		// fromBlock.isStowageBlock is never recorded, so it is not asked once the origin is a
		// transfer zone.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class)
				.addMockedMethod("isSameRow", LocPosition.class, LocPosition.class)
				.createMock();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(true);
		EasyMock.expect(component.isSameRow(fromPos, toPos)).andReturn(true);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(toBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_INBOUND, instructionType);
		Assert.assertTrue(endpoints.isFromPosSameAsWorkInstruction());
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, component);
	}

	// blocks connected, make sure from harbortruck and to stowagecolumn (slot) to require rtg. laden
	@Test
	public void testFindInstructionTypeBlocksConnectedInboundDiffRowWithGantry() {
		// Connected but in different rows, the result depends on the laden-gantry flag, read
		// through getConfigProvider exactly once (no anyTimes). With gantry allowed the type stays
		// ASC_INBOUND and the from-position still matches the work instruction.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		IRtgSequencerConfigProvider config = EasyMock.createMock(IRtgSequencerConfigProvider.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("getConfigProvider")
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class)
				.addMockedMethod("isSameRow", LocPosition.class, LocPosition.class)
				.createMock();
		EasyMock.expect(config.isLadenGantryAllowed()).andReturn(true).anyTimes();
		EasyMock.expect(component.getConfigProvider()).andReturn(config);
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(true);
		EasyMock.expect(component.isSameRow(fromPos, toPos)).andReturn(false);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(toBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, config, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_INBOUND, instructionType);
		Assert.assertTrue(endpoints.isFromPosSameAsWorkInstruction());
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, config, component);
	}

	// blocks connected, make sure from harbortruck and to stowagecolumn (slot) to not require rtg. no laden
	@Test
	public void testFindInstructionTypeBlocksConnectedInboundDiffRowNoGantry() {
		// Same setup as the previous test but with laden gantry disallowed. The type is still
		// ASC_INBOUND, but isFromPosSameAsWorkInstruction flips to false, so the flag changes the
		// reported pickup side, not the inbound classification.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		IRtgSequencerConfigProvider config = EasyMock.createMock(IRtgSequencerConfigProvider.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("getConfigProvider")
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class)
				.addMockedMethod("isSameRow", LocPosition.class, LocPosition.class)
				.createMock();
		EasyMock.expect(config.isLadenGantryAllowed()).andReturn(false).anyTimes();
		EasyMock.expect(component.getConfigProvider()).andReturn(config);
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(true);
		EasyMock.expect(component.isSameRow(fromPos, toPos)).andReturn(false);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(toBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, config, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_INBOUND, instructionType);
		Assert.assertFalse(endpoints.isFromPosSameAsWorkInstruction());
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, config, component);
	}

	// blocks connected, make sure from stowagecolumn (slot) to also allow lifting of stacked containers.
	// always pickup the last slot
	@Test
	public void testFindInstructionTypeBlocksConnectedOutboundSameRow() {
		// Connected, same row, stowage to transfer zone gives ASC_OUTBOUND. toBlock.isStowageBlock
		// has no expectation on this strict mock, so the outbound path never asks whether the
		// destination is a stowage block.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class)
				.addMockedMethod("isSameRow", LocPosition.class, LocPosition.class)
				.createMock();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(true);
		EasyMock.expect(component.isSameRow(fromPos, toPos)).andReturn(true);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(fromBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_OUTBOUND, instructionType);
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, component);
	}

	// blocks connected, make sure from harbortruck and from stowageblock get scheduled out if at same location and
	// to correct WI
	@Test
	public void testFindInstructionTypeBlocksConnectedOutboundDiffRowWithGantry() {
		// Different rows with laden gantry allowed still give ASC_OUTBOUND. Here getConfigProvider
		// may be called any number of times, so the outbound path may read the flag more than
		// once.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		IRtgSequencerConfigProvider config = EasyMock.createMock(IRtgSequencerConfigProvider.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("getConfigProvider")
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class)
				.addMockedMethod("isSameRow", LocPosition.class, LocPosition.class)
				.createMock();
		EasyMock.expect(config.isLadenGantryAllowed()).andReturn(true).anyTimes();
		EasyMock.expect(component.getConfigProvider()).andReturn(config).anyTimes();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(true);
		EasyMock.expect(component.isSameRow(fromPos, toPos)).andReturn(false);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(fromBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, config, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_OUTBOUND, instructionType);
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, config, component);
	}

	// blocks connected, make sure from harbortruck and from stowageblock get scheduled out if at same location and
	// to correct WI
	@Test
	public void testFindInstructionTypeBlocksConnectedOutboundDiffRowNoGantry() {
		// Different rows without laden gantry give null on the outbound side. On the inbound side
		// the same settings still gave ASC_INBOUND.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		IRtgSequencerConfigProvider config = EasyMock.createMock(IRtgSequencerConfigProvider.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("getConfigProvider")
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class)
				.addMockedMethod("isSameRow", LocPosition.class, LocPosition.class)
				.createMock();
		EasyMock.expect(config.isLadenGantryAllowed()).andReturn(false).anyTimes();
		EasyMock.expect(component.getConfigProvider()).andReturn(config).anyTimes();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(true);
		EasyMock.expect(component.isSameRow(fromPos, toPos)).andReturn(false);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(fromBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, config, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertNull(instructionType);
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, config, component);
	}

	@Test
	public void testFindInstructionTypeDifferentStowageBlocks() {
		// Two unconnected stowage blocks give ASC_OUTBOUND. The from side keeps the work
		// instruction's position, while the to side is reported as not matching the work
		// instruction's to-position.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class).createMock();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(component.isConnected(fromBlock, toBlock)).andReturn(false);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(toBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(fromBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.expect(toBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, toBlock, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_OUTBOUND, instructionType);
		Assert.assertFalse(endpoints.isToPosSameAsWorkInstruction());
		Assert.assertTrue(endpoints.isFromPosSameAsWorkInstruction());
		EasyMock.verify(fromPos, toPos, fromBlock, toBlock, component);
	}

	@Test
	public void testFindInstructionTypeIntrastackWithGantrySameBlockDifferentRows() {
		// One mock stands for both ends, so isConnected is asked with the same block twice. With
		// laden gantry allowed the move stays ASC_INTRASTACK and both ends match the work
		// instruction; isSameRow is not stubbed in this test.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock stowageBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IRtgSequencerConfigProvider config = EasyMock.createMock(IRtgSequencerConfigProvider.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("getConfigProvider")
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class).createMock();
		EasyMock.expect(config.isLadenGantryAllowed()).andReturn(true).anyTimes();
		EasyMock.expect(component.getConfigProvider()).andReturn(config);
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(stowageBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(stowageBlock);
		EasyMock.expect(component.isConnected(stowageBlock, stowageBlock)).andReturn(true);
		EasyMock.expect(stowageBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(stowageBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, stowageBlock, config, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_INTRASTACK, instructionType);
		Assert.assertTrue(endpoints.isToPosSameAsWorkInstruction());
		Assert.assertTrue(endpoints.isFromPosSameAsWorkInstruction());
		EasyMock.verify(fromPos, toPos, stowageBlock, config, component);
	}

	@Test
	public void testFindInstructionTypeIntrastackNoGantrySameBlockDifferentRows() {
		// Same block, different rows and laden gantry disallowed: the intrastack move is
		// classified as ASC_OUTBOUND, keeping the from-position but not the to-position. This is
		// the same shape as the two-stowage-block case above.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock stowageBlock = EasyMock.createMock("fromBlock", IBlock.class);
		IRtgSequencerConfigProvider config = EasyMock.createMock(IRtgSequencerConfigProvider.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("getConfigProvider")
				.addMockedMethod("findBlockForYardStack", LocPosition.class)
				.addMockedMethod("isConnected", IBlock.class, IBlock.class)
				.addMockedMethod("isSameRow", LocPosition.class, LocPosition.class)
				.createMock();
		EasyMock.expect(config.isLadenGantryAllowed()).andReturn(false).anyTimes();
		EasyMock.expect(component.getConfigProvider()).andReturn(config);
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(stowageBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(stowageBlock);
		EasyMock.expect(component.isConnected(stowageBlock, stowageBlock)).andReturn(true);
		EasyMock.expect(component.isSameRow(fromPos, toPos)).andReturn(false);
		EasyMock.expect(stowageBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(stowageBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, stowageBlock, config, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_OUTBOUND, instructionType);
		Assert.assertFalse(endpoints.isToPosSameAsWorkInstruction());
		Assert.assertTrue(endpoints.isFromPosSameAsWorkInstruction());
		EasyMock.verify(fromPos, toPos, stowageBlock, config, component);
	}

	@Test
	public void testFindInstructionTypeIntrastackSameBlockSameRow() {
		// End-to-end check for a same-row intrastack move: the two A1 coordinates differ only in
		// the third numeric argument, and with one crane covering the whole lane the sequencer
		// produces exactly one INTRASTACK move.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 1, 3, 1));
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(1, WaMovePurposeEnum.INTRASTACK);
	}

	@Test
	public void testFindInstructionTypeInboundOriginInDifferentLane() {
		// A null from block stands for an origin outside this lane. With a stowage destination the
		// result is ASC_INBOUND and the from-position is not the work instruction's; isConnected
		// is not stubbed here and no lane is set.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock toBlock = EasyMock.createMock("toBlock", IBlock.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("findBlockForYardStack", LocPosition.class).createMock();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(null);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(toBlock);
		EasyMock.expect(toBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(toBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, toBlock, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_INBOUND, instructionType);
		Assert.assertFalse(endpoints.isFromPosSameAsWorkInstruction());
		EasyMock.verify(fromPos, toPos, toBlock, component);
	}

	@Test
	public void testFindInstructionTypeOutboundDestInDifferentLane() {
		// Mirror case: a null to block with a stowage origin gives ASC_OUTBOUND, and the to side
		// does not match the work instruction's to-position.
		LocPosition fromPos = EasyMock.createMock("fromPos", LocPosition.class);
		LocPosition toPos = EasyMock.createMock("toPos", LocPosition.class);
		IBlock fromBlock = EasyMock.createMock("fromBlock", IBlock.class);
		RtgWiQueryComponent component = EasyMock.createMockBuilder(RtgWiQueryComponent.class)
				.addMockedMethod("findBlockForYardStack", LocPosition.class).createMock();
		EasyMock.expect(component.findBlockForYardStack(fromPos)).andReturn(fromBlock);
		EasyMock.expect(component.findBlockForYardStack(toPos)).andReturn(null);
		EasyMock.expect(fromBlock.isTransferZone()).andReturn(false).anyTimes();
		EasyMock.expect(fromBlock.isStowageBlock()).andReturn(true).anyTimes();
		EasyMock.replay(fromPos, toPos, fromBlock, component);
		RtgWiQueryComponent.MoveEndpoints endpoints = component.createMoveEndpoints(fromPos, toPos, "wiDescription");
		CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
		Assert.assertEquals(CheInstructionTypeEnum.ASC_OUTBOUND, instructionType);
		Assert.assertFalse(endpoints.isToPosSameAsWorkInstruction());
		EasyMock.verify(fromPos, toPos, fromBlock, component);
	}

	// test is connected call through to lane
	@Test
	public void testIsConnected() {
		// isConnected passes the two blocks to the lane's isConnected and returns its answer; the
		// lane is set through the package-visible _lane field.
		IBlockGroup lane = EasyMock.createMock(IBlockGroup.class);
		IBlock blockOne = EasyMock.createMock("blockOne", IBlock.class);
		IBlock blockTwo = EasyMock.createMock("blockTwo", IBlock.class);
		EasyMock.expect(lane.isConnected(blockOne, blockTwo)).andReturn(true).anyTimes();
		EasyMock.replay(lane, blockOne, blockTwo);
		RtgWiQueryComponent component = new RtgWiQueryComponent();
		component._lane = lane;
		Assert.assertTrue(component.isConnected(blockOne, blockTwo));
		EasyMock.verify(blockOne, blockTwo);
	}

	// test when 2 WIs are created that the previous/next work instruction is fetched accordingly.
	@Test
	public void testNextAndPreviousWorkInstructions() {
		// Each move is split at a T1 transfer point with a truck in transit, so each has its own
		// lift and carry work instructions. The test checks that the sequencer pairs them back to
		// the right container.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.to(builder.coordinate("A1", 1, 1, 1))
				.splitAt(builder.coordinate("T1", 1, 1, 1)).withTruckInTransit();
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 5, 1, 1))
				.splitAt(builder.coordinate("T1", 5, 1, 1)).withTruckInTransit();
		// writeModel stores the built model before the sequencer runs; builder.move(i) then
		// exposes the lift and carry gkeys that the assertions compare against.
		harness().writeModel(builder);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// Moves are looked up by container id, not by position in the results, so the assertions
		// do not depend on the sequencing order.
		IRtgMove move0 = results.getMoveForContainer(builder.move(0).getContainerId());
		Assert.assertEquals(builder.move(0).getLiftWiGkey(), move0.getLiftWiGkey());
		Assert.assertEquals(builder.move(0).getCarryWiGkey(), move0.getCarryWiGkey());

		IRtgMove move1 = results.getMoveForContainer(builder.move(1).getContainerId());
		Assert.assertEquals(builder.move(1).getLiftWiGkey(), move1.getLiftWiGkey());
		Assert.assertEquals(builder.move(1).getCarryWiGkey(), move1.getCarryWiGkey());
	}

	@Test
	public void testWorkInstructionQuery() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// move1 is kept so its lift work instruction can be fetched by gkey in the next session.
		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1));
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 2, 1))
				.to(builder.coordinate("A1", 5, 2, 1));
		harness().writeModel(builder);

		// The bypass update runs in its own session, before and apart from the session that runs
		// the query.
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, move1.getLiftWiGkey());
			wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		});

		session().openAndRun(() -> {
			// The component is set up by hand instead of through a sequencer run. Its context
			// holds the test config provider, the builder is stored as the RTG model, and the
			// builder's lane becomes _lane.
			RtgWiQueryComponent component = new RtgWiQueryComponent();
			IRtgDataProviderContext context = new BasicRtgDataProviderContext();
			RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
			context.putValue(IRtgDataProviderContext.CONFIG_PROVIDER, configProvider);
			component.setContext(context);
			component.putValue(IRtgDataProviderContext.RTG_MODEL, builder);
			component._lane = builder.getRtgLane();
			Collection<WorkInstruction> wis = component.queryWorkInstructions();
			// Two moves were written and one lift instruction was set to BYPASS, so a count of 2
			// shows the query does not drop bypassed work instructions.
			Assert.assertEquals("should detect bypassed wi", 2, wis.size());
		});
	}

	// Get the RTG's block of the stack from two RTGs on the left and right side.
	@Test
	public void testGetStackBlockCoveredByRtgs() {
		String pool1 = "POOL1";
		String pool2 = "POOL2";

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Two cranes each cover one block and sit in different CHE pools, POOL1 on A1 and POOL2 on
		// A2. Each already has an outbound move assigned to it.
		IRtgCrane craneA1 = builder.createCrane().coveringEntireBlock("A1")
				.withProperty(RtgModelBuilder.RTG_CHE_POOL_NAME, "POOL1");
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("T1", 1, 1, 1))
				.withTruckInTransit()
				.assignTo(craneA1).writeRtgMoveEntity();

		IRtgCrane craneA2 = builder.createCrane().coveringEntireBlock("A2")
				.withProperty(RtgModelBuilder.RTG_CHE_POOL_NAME, "POOL2");
		builder.createOutboundMove()
				.from(builder.coordinate("A2", 1, 1, 1))
				.to(builder.coordinate("T2", 1, 1, 1))
				.withTruckInTransit()
				.assignTo(craneA2).writeRtgMoveEntity();
		harness().writeModel(builder);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// Only POOL1 is configured, so of the two assigned moves only the one whose crane is in
		// POOL1 is scheduled; the session check then reads the scheduled crane's pool name.
		configProvider.setRtgChePoolNames(Sets.newHashSet(pool1));

		RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName(), configProvider);
		sequencerResults.assertMoveCount(1);

		session().openAndRun(() -> {
			Che rtg = getEntity(Che.class, sequencerResults.getOnlyMove().getAssignment().getCrane().getCheGkey());
			Assert.assertEquals(pool1, rtg.getChePool().getPoolName());
		});

		String pool3 = "POOL3";
		RtgSequencerTestConfigProvider configProvider1 = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider1.setRtgChePoolNames(Sets.newHashSet(pool3));

		// With only POOL3 configured, neither crane's pool matches and no move is scheduled.
		RtgSequencerResults sequencerResults1 = runRtgSequencer(builder.getLaneName(), configProvider1);
		sequencerResults1.assertMoveCount(0);
	}

	@Test
	public void testWiQueryRestrictedByCheZone() {
		// With the CHE-zone restriction on, neither outbound move shows up as a blocked candidate.
		final boolean isWiQueryRestrictedByCheZone = true;
		final int expectedBlockedMoves = 0;
		runTestWiQueryRestrictedByCheZone(isWiQueryRestrictedByCheZone, expectedBlockedMoves);
	}

	@Test
	public void testWiQueryNOTRestrictedByCheZone() {
		final boolean isWiQueryRestrictedByCheZone = false;
		// With the restriction off, both outbound moves become blocked candidates. In both
		// variants no candidate is accepted and no move is made.
		final int expectedBlockedMoves = 2;
		runTestWiQueryRestrictedByCheZone(isWiQueryRestrictedByCheZone, expectedBlockedMoves);
	}

	/**
	 * Shared body of the two tests above: two outbound moves, from A1 to T1 and from A2 to T2,
	 * with trucks in transit and no crane in the model; only the zone-restriction flag varies
	 * between runs.
	 */
	private void runTestWiQueryRestrictedByCheZone(boolean inIsWiQueryRestrictedByCheZone, int inExpectedBlockedMoves)
	{
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("T1", 1, 1, 1))
				.withTruckInTransit();
		builder.createOutboundMove()
				.from(builder.coordinate("A2", 1, 1, 1))
				.to(builder.coordinate("T2", 1, 1, 1))
				.withTruckInTransit();
		harness().writeModel(builder);
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setIsWiQueryRestrictedByCheZone(inIsWiQueryRestrictedByCheZone);
		RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName(), configProvider);
		sequencerResults.assertCandidateMoveCount(0, IRtgCandidateMove.State.ACCEPTED);
		sequencerResults.assertCandidateMoveCount(inExpectedBlockedMoves, IRtgCandidateMove.State.BLOCKED);
		sequencerResults.assertMoveCount(0);
	}


	// Ensure all the moves which belongs to chePool which is not in the config should not be scheduled.
	// chePool == rtg's
	@Test
	public void testIfMoveScheduledIfRtgMovedToChePoolNotAddedToConfiguration() {
		String pool1 = "POOL1";
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// One crane in POOL1 has an assigned outbound move, and the first run, with POOL1
		// configured, schedules it as the baseline before the pool changes.
		IRtgCrane craneA1 = builder.createCrane().coveringEntireBlock("A1")
				.withProperty(RtgModelBuilder.RTG_CHE_POOL_NAME, "POOL1");
		IRtgMove move = builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("T1", 1, 1, 1))
				.withTruckInTransit()
				.assignTo(craneA1).writeRtgMoveEntity();
		harness().writeModel(builder);

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setRtgChePoolNames(Sets.newHashSet(pool1));

		RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName(), configProvider);
		sequencerResults.assertMoveCount(1);

		session().openAndRun(() -> {
			Che rtg = getEntity(Che.class, move.getAssignment().getCrane().getCheGkey());
			ChePool chePool = rtg.getChePool();
			// Renaming the crane's pool to POOL2 inside a session changes the stored pool name,
			// while the configuration still lists only POOL1.
			chePool.setPoolName("POOL2");
		});

		// A fresh config provider, still listing POOL1, is built for the second run. The crane's
		// pool name is therefore the only difference between the runs, and it now leads to no
		// scheduled move.
		configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setRtgChePoolNames(Sets.newHashSet(pool1));

		RtgSequencerResults sequencerResultsNew = runRtgSequencer(builder.getLaneName(), configProvider);
		sequencerResultsNew.assertMoveCount(0);
	}

	// Exclusion of moves with invalid from position:
	// "last known location of the ufv does not match WI from position"
	@Test
	public void testExcludeMovesWithInvalidFromPosition() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// One crane covers the lane; c1 to c2 is a plain intrastack move, and c3 is used to chain
		// a following work instruction onto it.
		ICoordinate c1 = builder.coordinate("A1", 1, 1, 1); // from pos
		ICoordinate c2 = builder.coordinate("A1", 2, 2, 1); // to pos
		ICoordinate c3 = builder.coordinate("A1", 3, 3, 1); // invalid wi to-position

		IRtgMove move1 = builder.createIntrastackMove()
				.from(c1)
				.to(c2);

		harness().writeModel(builder);

		// Appending a following work instruction towards c3 after the model is written leads to
		// one excluded candidate, carrying the audit message checked below, and one accepted
		// candidate.
		session().openAndRun(() -> RtgTestUtils.appendFollowingWorkInstruction(move1, c3));

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED);
		// The State constant EXCLUDED is passed to filter, so State acts as a predicate on
		// candidate moves; orElseThrow fails the test if no excluded candidate exists.
		IRtgCandidateMove excludedMove = results.getCandidateMoves()
				.stream()
				.filter(IRtgCandidateMove.State.EXCLUDED)
				.findFirst()
				.orElseThrow(AssertionError::new);
		Assert.assertTrue(
				excludedMove.getAuditMessages()
						.toString()
						.contains("last known location of the ufv does not match WI from position")
		);
	}

	@Test
	public void testExcludeMovesWithNullCarryWi() {
		// For a non-intrastack move with a null carry WI, the strict mock shows the component asks
		// isIntrastack and getCarryWi and calls setStateExcluded at WARN with some message. verify
		// fails if any of these is skipped.
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		EasyMock.expect(move.isIntrastack()).andReturn(false);
		EasyMock.expect(move.getCarryWi()).andReturn(null);
		move.setStateExcluded(EasyMock.eq(Level.WARN), EasyMock.anyString());
		// expectLastCall records the void setStateExcluded call with its matchers. Both arguments
		// use matchers (eq and anyString) because EasyMock does not mix matchers with plain values
		// in one call.
		EasyMock.expectLastCall();
		EasyMock.replay(move);

		RtgWiQueryComponent component = new RtgWiQueryComponent();
		component.excludeMovesWithNullCarryWi(move);

		EasyMock.verify(move);
	}

	@Test
	public void testExcludeMovesWithSameFromToPositions() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// The same coordinate is used for both ends, so the reader excludes the move with the
		// audit message checked below.
		ICoordinate c = builder.coordinate("A1", 1, 1, 1);

		builder.createIntrastackMove()
				.from(c)
				.to(c);

		harness().writeModel(builder);

		runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);

		// A second sequencer run over the same model finds the same single candidate, still
		// excluded and carrying the same-positions audit message.
		IRtgCandidateMove candidateMove = runRtgSequencer(builder.getLaneName())
				.getOnlyCandidateMove();
		Assert.assertEquals(IRtgCandidateMove.State.EXCLUDED, candidateMove.getState());
		Assert.assertTrue(candidateMove.getAuditMessages().toString().contains("WI has the same from and to positions"));
	}

	@Test
	public void testMoveToDifferentBlockInSameLaneTruckNotDispatched() {
		// An intrastack move between blocks A1 and A2 of the same lane, with a truck not yet
		// dispatched, is accepted rather than excluded.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate c1 = builder.coordinate("A1", 1, 1, 1);
		ICoordinate c2 = builder.coordinate("A2", 1, 1, 1);

		builder.createIntrastackMoveWithTruck()
				.from(c1)
				.to(c2);

		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgCandidateMove candidateMove = results.getOnlyCandidateMove();
		Assert.assertEquals(IRtgCandidateMove.State.ACCEPTED, candidateMove.getState());
	}

	@Test
	public void testContainerLastKnownPositionAtTransferPointBeforeSplit() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The inbound move targets A1, and its truck has already arrived at a T1 transfer point.
		builder.createInboundMove()
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);

		// The bin gkeys of the transfer point and of the target stack are taken now because the
		// later assertions, run in another session, compare bins by gkey.
		Long tpGkey = builder.yard().stack("T1", 1, 1).getBinGkey();
		Long stackGkey = builder.move(0).getEndCoordinate().getBinGkey();

		// move container to transfer point before dispatching move. this will alter splitting logic
		session().openAndRun(() -> {
			UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, builder.move(0).getUfvGkey());
			// The unit starts with one current work instruction; the final check expects two
			// distinct ones after the sequencer runs.
			Assert.assertEquals("unexpected number of work instructions", 1, ufv.getCurrentWiList().size());
			YardStack tpBin = getEntity(YardStack.class, tpGkey);
			// Builds a yard position on the transfer-point bin with basic length BASIC20, for the
			// thread's yard.
			LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpBin, "", EquipBasicLengthEnum.BASIC20, 1l);
			// correctPosition moves the unit's recorded position onto the transfer point before
			// the move is dispatched.
			ufv.correctPosition(position, true);
		});

		// The WARN from RtgCandidateMove is expected because the inbound move now starts in a
		// transfer zone with no previous work instruction.
		_loggers.expect(RtgCandidateMove.class)
				.withMessage("inbound move has wi.fromPos in transfer zone, but no previous work instruction", Level.WARN);

		IRtgMove move = runRtgSequencer(builder.getLaneName()).getOnlyMove();

		session().openAndRun(() -> {
			// Distinct carry and lift gkeys show the move was split into two work instructions.
			Assert.assertNotEquals("expecting 2 different work instructions", move.getCarryWiGkey(), move.getLiftWiGkey());
			// Both instructions are reloaded by gkey inside the session so their positions can be
			// read; positions are compared by bin gkey, not by object identity.
			WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
			WorkInstruction liftWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());

			// carry should end at tp, lift should go from tp to stack
			Assert.assertEquals("unexpected toPos on carry wi", tpGkey, carryWi.getWiPosition().getPosBin().getAbnGkey());
			Assert.assertEquals("unexpected fromPos on lift wi", tpGkey, liftWi.getWiFromPosition().getPosBin().getAbnGkey());
			Assert.assertEquals("unexpected toPos on lift wi", stackGkey, liftWi.getWiPosition().getPosBin().getAbnGkey());
		});
	}
}
