package com.talbero.control.esb.autodb.routers;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.util.JSONConversionUtil;
import com.talbero.control.util.TestObjectGenerator;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.util.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class tests the routing of ECI messages through the AutoDB emulation ECI message router.
 */
public class AutoDbEmulationEciMessageRouterTests extends AutomationEciEmulationTestCase {

	/**
	 * Junit test case constructor.
	 *
	 * @param inTestName Test name.
	 */
	public AutoDbEmulationEciMessageRouterTests(@NotNull final String inTestName) {
		super(inTestName);
	}

	// Loads transfer point status test data from JSON and routes it through the AutoDB emulation ECI message router.
	public void testOne() throws Exception {

		// This fails fast if the emulation context has no configuration type, before the bean
		// lookup uses it.
		final EsbConfigurationTypeEnum esbConfigurationTypeEnum = Preconditions.checkNotNull(getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum());
		// The router is fetched by bean name under that configuration type, so the name must match
		// the ESB wiring.
		IEciMapProcessor<Object> eciEmulationMessageRouter = ControlEsbUtil.getEsbBean(IEciMapProcessor.class, esbConfigurationTypeEnum, "autodbEmulationEciMessageRouter");
		TestObjectGenerator testObjectGenerator = new TestObjectGenerator(eciEmulationMessageRouter);

		// The reader and the stream are closed even if parsing fails.
		try (final InputStream inputStream = ArgoUtils.getFileInputStream("testdata/eci/autodb/transfer_point_status_testdata1.json");
			 final Reader jsonReader = new InputStreamReader(inputStream)) {
			final Object eciMessage = JSONConversionUtil.parse(jsonReader);

			LogUtils.forceLogAtInfo(LOGGER, String.format("processing(%s)", eciMessage));
			// No result is asserted. The test only fails if routing throws.
			testObjectGenerator.process(eciMessage);
		}

		// give the routed message time to be delivered
		Thread.sleep(5000);
	}

	@Override
	@NotNull
	protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		return AutoDbEmulationTestHelper.class;
	}
	@Override
	@NotNull
	protected String[] getCandidateEciAdapterTypes() {
		return new String[] {
				"autodb",
				"teams",
		};
	}

	private static final Logger LOGGER = Logger.getLogger(AutoDbEmulationEciMessageRouterTests.class);
}
