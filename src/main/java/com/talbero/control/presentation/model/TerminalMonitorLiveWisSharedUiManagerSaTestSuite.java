/*
 * Drives the manager against a nice mock of the cache-based work finder in one test that runs in
 * phases. The first phase builds the model from the current queue with status TO_GO. The second
 * sets showNextQueueForPow and builds it from the next queue. The last two phases check
 * shouldTheModelBeReplaced against an unchanged queue and then a changed one. Before each phase
 * the mock is reset and replayed with only the calls that phase expects, while the manager keeps
 * its recorded fields from one phase to the next.
 */
package com.talbero.control.presentation.model;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.control.portal.util.ControlConstants;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.PresentationHelper;
import com.talbero.framework.presentation.TestRequestContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFake;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.portal.IWorkFinderQueryProvider;
import com.talbero.inventory.portal.WorkFinderQueryProvider;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import junit.framework.Assert;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

public class TerminalMonitorLiveWisSharedUiManagerSaTestSuite {
	@Test
	public void testCreateCustomModel() throws BizViolation {
		// A nice mock returns null, false or zero for calls it was not told to expect, rather than
		// failing.
		ICacheBasedWorkFinder cacheFinderMock = EasyMock.createNiceMock(ICacheBasedWorkFinder.class);
		TerminalMonitorLiveWisSharedUiManager manager = getTerminalMonitorLiveWisSharedUiManager(cacheFinderMock);
		// Any non-null key passes the manager's status check; zero is fine because the mock
		// matchers accept any key.
		long powGkey = 0;
		ValueObject currentWqVao = new ValueObject("WorkQueue");
		currentWqVao.setEntityPrimaryKey(10l);
		currentWqVao.setFieldValue(MovesField.WQ_NAME, "TestWq");
		ValueObject wiForCurrentWq = new ValueObject("WorkInstruction");
		wiForCurrentWq.setEntityPrimaryKey(100l);
		ValueObject nextWqVao = new ValueObject("WorkQueue");
		nextWqVao.setEntityPrimaryKey(11L);
		nextWqVao.setFieldValue(MovesField.WQ_NAME, "TestNextWq");
		ValueObject wiForNextWq = new ValueObject("WorkInstruction");
		wiForNextWq.setEntityPrimaryKey(101l);
		EasyMock.expect(cacheFinderMock.findCurrentWorkQueue(EasyMock.anyObject(UserContext.class), EasyMock.anyObject(MessageCollector.class), EasyMock.anyObject(Serializable.class))).andReturn(currentWqVao).times(1);
		// The model is asserted to be exactly this single instruction returned by the stub.
		EasyMock.expect(cacheFinderMock.findValuesByDomainQuery(EasyMock.anyObject(UserContext.class), EasyMock.anyObject(MessageCollector.class), EasyMock.anyObject(DomainQuery.class))).andReturn(ImmutableList.of(wiForCurrentWq)).times(1);
		EasyMock.replay(cacheFinderMock);
		manager.setAttribute(ControlConstants.POW_GKEY, powGkey);
		manager.setAttribute("powJobStatusTypeEnum", PowMonitorJobStatusTypeEnum.TO_GO);
		IWorkFinderQueryProvider workFinderQueryProvider = new WorkFinderQueryProvider();
		manager.setAttribute("wiDomainQuery", workFinderQueryProvider.getPowMonitorJobStatusTypeQuery(PowMonitorJobStatusTypeEnum.TO_GO, powGkey));
		manager.setAttribute("baseTitle", "Title");
		// After this call the manager has recorded queue 10 as current, and the last two
		// assertions depend on that.
		List<? extends ValueHolder> customModel = manager.createCustomModel(new HashMap<>());
		Assert.assertNotNull(customModel);
		Assert.assertEquals("Size of custom model is not correct", 1, customModel.size());
		Assert.assertEquals("WI value holder is not the same ", wiForCurrentWq, customModel.get(0));
		// Reset clears the previous expectations so this phase can stub different returns.
		EasyMock.reset(cacheFinderMock);
		EasyMock.expect(cacheFinderMock.findCurrentWorkQueue(EasyMock.anyObject(UserContext.class), EasyMock.anyObject(MessageCollector.class), EasyMock.anyObject(Serializable.class))).andReturn(currentWqVao).times(1);
		EasyMock.expect(cacheFinderMock.findNextWorkQueue(EasyMock.anyObject(UserContext.class), EasyMock.anyObject(MessageCollector.class), EasyMock.anyObject(Serializable.class), EasyMock.anyBoolean())).andReturn(nextWqVao).times(1);
		EasyMock.expect(cacheFinderMock.findValuesByDomainQuery(EasyMock.anyObject(UserContext.class), EasyMock.anyObject(MessageCollector.class), EasyMock.anyObject(DomainQuery.class))).andReturn(ImmutableList.of(wiForNextWq)).times(1);
		EasyMock.replay(cacheFinderMock);
		// The recorded key stays 10, because the manager stores the current queue's key even when
		// it shows the next queue, which has key 11.
		manager.setAttribute("showNextQueueForPow", true);
		customModel = manager.createCustomModel(new HashMap<>());
		Assert.assertNotNull(customModel);
		Assert.assertEquals("Size of custom model is not correct", 1, customModel.size());
		Assert.assertEquals("WI value holder is not the same ", wiForNextWq, customModel.get(0));
		EasyMock.reset(cacheFinderMock);
		EasyMock.expect(cacheFinderMock.findCurrentWorkQueue(EasyMock.anyObject(UserContext.class), EasyMock.anyObject(MessageCollector.class), EasyMock.anyObject(Serializable.class))).andReturn(currentWqVao).times(1);
		EasyMock.replay(cacheFinderMock);
		// The current queue is still 10, which matches the recorded key, so no replacement.
		Assert.assertFalse(manager.shouldTheModelBeReplaced());
		EasyMock.reset(cacheFinderMock);
		EasyMock.expect(cacheFinderMock.findCurrentWorkQueue(EasyMock.anyObject(UserContext.class), EasyMock.anyObject(MessageCollector.class), EasyMock.anyObject(Serializable.class))).andReturn(nextWqVao).times(1);
		EasyMock.replay(cacheFinderMock);
		// Now the finder reports queue 11, which differs from the recorded 10, so the model must
		// be replaced.
		Assert.assertTrue(manager.shouldTheModelBeReplaced());
	}

	@NotNull
	TerminalMonitorLiveWisSharedUiManager getTerminalMonitorLiveWisSharedUiManager(ICacheBasedWorkFinder inCacheFinderMock) {
		TestRequestContext rc = new TestRequestContext();
		Supplier<MessageCollector> messageCollectorSupplier = () -> new MessageCollectorFake();
		return new TerminalMonitorLiveWisSharedUiManager(rc, new PresentationHelper(), inCacheFinderMock, messageCollectorSupplier);
	}
}
