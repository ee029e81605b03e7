/*
 * Runs a smoke test that sends a JSON file of assorted CHE status messages through the emulation
 * router, wrapped in a TestObjectGenerator and built with the emulation context's active ESB
 * configuration type.
 */
package com.talbero.control.eci.teams;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.integration.BaseTeamsEciEmulationTestCase;
import com.talbero.control.util.JSONConversionUtil;
import com.talbero.control.util.TestObjectGenerator;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

public class TeamsEmulationEciMessageRouterTests extends BaseTeamsEciEmulationTestCase
{

	public TeamsEmulationEciMessageRouterTests(@NotNull final String inTestName)
	{
		super(inTestName);
	}

	public void testOne() throws Exception
	{
		TestObjectGenerator eciEmulationMessageListRouter =
				new TestObjectGenerator(new TeamsEmulationEciMessageRouter(getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum()));

		try (InputStream jsonInputStream = ArgoUtils.getFileInputStream("testdata/eci/teams/assortedTestCheStatusMessages.json"))
		{
			try (Reader jsonReader = new InputStreamReader(jsonInputStream))
			{
				eciEmulationMessageListRouter.process(JSONConversionUtil.parse(jsonReader));
			}
		}
		// Nothing is asserted, so the test fails only if loading, parsing or processing throws;
		// the sleep keeps it running for five more seconds after processing returns.
		Thread.sleep(5000L);
	}

}
