package com.talbero.control.eci.emulation;

import com.google.common.base.Preconditions;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.EciFailure;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test base that runs ECI order handling against a mock ECI configuration and collects the
 * responses routed during the test.
 */
public class BaseEciEmulationOrderHandlingTestCase extends BaseArgoTestCase {
	@Override
	protected void setUp() throws Exception {

		// ECI failures are raised in detached mode while the emulation runs
		EciFailure.setDetachedMode(true);

		// These run before super.setUp(). If they assign null, the adapter getters below fail with
		// "test not initialized properly".
		_testEciAdapterType = ControlTestUtils.getInferredTestEciAdapterType(this);
		_testEciAdapterId = ControlTestUtils.getStandardAdapterId(_testEciAdapterType);
		ControlTestUtils.enableMockEciConfiguration(
				ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111", "YRD1111"),
				_testEciAdapterType, _testEciAdapterId, null);

		// Drops responses left from any earlier use of this router, so only this test's responses
		// are collected and logged.
		_collectingResponseMapRouter.clearResults();

		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		// super.tearDown() always runs. If the processor shutdown throws, though, the mock
		// configuration is not disabled and the responses are not logged.
		try {
			setEciEmulationOrderProcessor(null);
			ControlTestUtils.disableMockEciConfiguration();
			displayCollectedResponses();
		} finally {
			super.tearDown();
		}
	}

	protected void displayCollectedResponses() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("routerCalls(%s)", _collectingResponseMapRouter.getRouterCalls()));
		}
		// Format arguments are 1 = message name, 2 = destination, 3 = ms since the first message.
		// A call 250 ms after the first prints at(250ms).
		final String formattedMessageSequence = _collectingResponseMapRouter.formatMessageSequence("\t\"%1$s\",\t// at(%3$sms), to(%2$s)\n");
		LogUtils.forceLogAtInfo(LOGGER, String.format("collectedResponses(\n%s)", formattedMessageSequence));
	}

	/**
	 * Shuts down the current processor before replacing it; passing null only releases it. A state
	 * other than SHUTDOWN is logged, not failed. The assignment is in finally, so the new
	 * processor is set even if shutdown throws.
	 */
	protected void setEciEmulationOrderProcessor(@Nullable final IEciEmulationOrderProcessor inEciEmulationOrderProcessor) {
		try {
			if (_eciEmulationOrderProcessor != null) {
				LogUtils.forceLogAtDebug(LOGGER, String.format("shutting down emulation processor(%s)", _eciEmulationOrderProcessor));
				_eciEmulationOrderProcessor.shutdownEmulation();

				final String currentLifecycleState = _eciEmulationOrderProcessor.getLifecycleState();
				if (!"SHUTDOWN".equals(currentLifecycleState)) {
					LOGGER.error(String.format("emulator processor(%s) did not shutdown, reports lifecycle state(%s)", _eciEmulationOrderProcessor, currentLifecycleState));
				}
			}
		} finally {
			LogUtils.forceLogAtDebug(LOGGER, String.format("using emulation processor(%s)", inEciEmulationOrderProcessor));
			_eciEmulationOrderProcessor = inEciEmulationOrderProcessor;
		}
	}

	/**
	 * @return - the current ECI emulation <code>IEciEmulationOrderProcessor</code>
	 */
	@NotNull
	protected IEciEmulationOrderProcessor getEciEmulationOrderProcessor() {
		// Fails the test instead of returning null when no processor was set.
		assertNotNull("no emulation processor was configured for this test", _eciEmulationOrderProcessor);
		return _eciEmulationOrderProcessor;
	}

	protected String getTestEciAdapterType() {
		return Preconditions.checkNotNull(_testEciAdapterType, TEST_NOT_INITIALIZED_PROPERLY);
	}

	/**
	 * @return - the unique ID for the test ECI adapter
	 */
	@NotNull
	protected String getTestEciAdapterId() {
		return Preconditions.checkNotNull(_testEciAdapterId, TEST_NOT_INITIALIZED_PROPERLY);
	}

	/**
	 * Collects the responses routed to it; cleared in <code>setUp()</code> and logged in <code>tearDown()</code>.
	 */
	protected final CollectingResponseMapRouter _collectingResponseMapRouter = new CollectingResponseMapRouter();

	protected final EciEmulationContext _eciEmulationContext = new EciEmulationContext();

	private static final Logger LOGGER = Logger.getLogger(BaseEciEmulationOrderHandlingTestCase.class);

	private static final String TEST_NOT_INITIALIZED_PROPERLY = "test not initialized properly";

	/**
	 * Clients initializing instances from this class MUST provide the <code>testName</code>.
	 *
	 * @param inTestName - the required <code>testName</code> for this <code>TestCase</code>
	 */
	protected BaseEciEmulationOrderHandlingTestCase(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * The emulation processor used by this test; replacing it shuts down the previous one.
	 */
	protected IEciEmulationOrderProcessor _eciEmulationOrderProcessor;
	private String _testEciAdapterType; // should get assigned on test startup; if not, NPE
	private String _testEciAdapterId; // should get assigned on test startup; if not, NPE
}
