/*
 * Unit tests for EciClientLifecycleService that build it from EasyMock mocks of its three
 * collaborators and a server config, then run initialize, dispose or abortOnInitError. Each test
 * records the expected calls on its own EasyMockSupport, switches all of them to replay with
 * replayAll, runs the service, and ends with verifyAll. That last step fails the test if any
 * expected call did not happen the stated number of times. A call that was not recorded fails the
 * test at the moment it is made.
 */
package com.talbero.control.portal.service;

import com.talbero.control.eci.client.api.IEciClientInitService;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.esb.api.IJmsPollingThreadInitializer;
import com.talbero.framework.portal.context.server.IServerConfig;

import org.easymock.EasyMock;
import org.easymock.EasyMockSupport;
import org.junit.Assert;
import org.junit.Test;

public class EciClientLifecycleServiceSaTestSuite extends EasyMockSupport {

	@Test
	public void testInitializeUsingNewEciFeature() {
        EasyMockSupport easyMockSupport = new EasyMockSupport();
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = easyMockSupport.createMock(IJmsPollingThreadInitializer.class);
		// Returning true here drives preInitialize into restartJmsPollingThreads, so that restart
		// call must also be recorded.
		EasyMock.expect(jmsPollingThreadInitializer.isStartPollingThreads()).andReturn(true).once();
        jmsPollingThreadInitializer.restartJmsPollingThreads();
        EasyMock.expectLastCall().once();
        IEciClientPropertyReader eciClientPropertyReader = easyMockSupport.createMock(IEciClientPropertyReader.class);
		// Only this true result lets initialize reach the polling-thread check and initEciClient;
		// a false result would skip both.
		EasyMock.expect(eciClientPropertyReader.isEciServiceEnabled()).andReturn(true).once();
        IEciClientInitService eciClientInitService = easyMockSupport.createMock(IEciClientInitService.class);
        eciClientInitService.initEciClient();
        EasyMock.expectLastCall().once();
        // No calls are recorded on the server config, so the test also shows that this path makes
        // no direct call on it.
        IServerConfig serverConfig = easyMockSupport.createMock(IServerConfig.class);
        // The order of the recorded calls is not checked; the test only checks that each one
        // happens once.
        easyMockSupport.replayAll();

        EciClientLifecycleService eciClientLifecycleService = new EciClientLifecycleService(eciClientInitService, jmsPollingThreadInitializer, eciClientPropertyReader);
        eciClientLifecycleService.initialize(serverConfig);

        easyMockSupport.verifyAll();
	}
	
	@Test
	public void testInitializeWithoutNewEciFeature() {
        EasyMockSupport easyMockSupport = new EasyMockSupport();
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = easyMockSupport.createMock(IJmsPollingThreadInitializer.class);
        IEciClientPropertyReader eciClientPropertyReader = easyMockSupport.createMock(IEciClientPropertyReader.class);
		// With the feature disabled, initialize must only log a warning, so the other mocks record
		// no calls and any call on them fails.
		EasyMock.expect(eciClientPropertyReader.isEciServiceEnabled()).andReturn(false).once();
        IEciClientInitService eciClientInitService = easyMockSupport.createMock(IEciClientInitService.class);
        IServerConfig serverConfig = easyMockSupport.createMock(IServerConfig.class);
        easyMockSupport.replayAll();

        EciClientLifecycleService eciClientLifecycleService = new EciClientLifecycleService(eciClientInitService, jmsPollingThreadInitializer, eciClientPropertyReader);
        eciClientLifecycleService.initialize(serverConfig);

        easyMockSupport.verifyAll();
	}

	@Test
	public void testDisposeWithNewEciFeature() {
        EasyMockSupport easyMockSupport = new EasyMockSupport();
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = easyMockSupport.createMock(IJmsPollingThreadInitializer.class);
        IEciClientPropertyReader eciClientPropertyReader = easyMockSupport.createMock(IEciClientPropertyReader.class);

        IEciClientInitService eciClientInitService = easyMockSupport.createMock(IEciClientInitService.class);
		// anyTimes lets dispose query hasInitialized as often as it likes, and the true result
		// makes it call destroy.
		EasyMock.expect(eciClientInitService.isInitialized()).andReturn(true).anyTimes();
        eciClientInitService.destroy();
        EasyMock.expectLastCall().once();
        IServerConfig serverConfig = easyMockSupport.createMock(IServerConfig.class);
        easyMockSupport.replayAll();

        EciClientLifecycleService eciClientLifecycleService = new EciClientLifecycleService(eciClientInitService, jmsPollingThreadInitializer, eciClientPropertyReader);
        // dispose never consults the property reader, so that mock stays without expectations.
        eciClientLifecycleService.dispose(serverConfig);

        easyMockSupport.verifyAll();
	}

	@Test
	public void testAbortOnError() {
        EasyMockSupport easyMockSupport = new EasyMockSupport();
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = easyMockSupport.createMock(IJmsPollingThreadInitializer.class);
        IEciClientPropertyReader eciClientPropertyReader = easyMockSupport.createMock(IEciClientPropertyReader.class);
        IEciClientInitService eciClientInitService = easyMockSupport.createMock(IEciClientInitService.class);
        IServerConfig serverConfig = easyMockSupport.createMock(IServerConfig.class);
        easyMockSupport.replayAll();

        EciClientLifecycleService eciClientLifecycleService = new EciClientLifecycleService(eciClientInitService, jmsPollingThreadInitializer, eciClientPropertyReader);
        // abortOnInitError returns a constant true without touching any collaborator, which
        // verifyAll confirms because no mock records a call.
        Assert.assertTrue(eciClientLifecycleService.abortOnInitError());

        easyMockSupport.verifyAll();
	}
}
