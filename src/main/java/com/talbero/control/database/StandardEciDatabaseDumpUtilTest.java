/*
 * Integration tests that generate an ECI database HTML report in two ways. The first builds a
 * StandardEciDatabaseDumpUtil through StandardEciDumpBuilder and writes the report to an in-memory
 * stream. The second goes through the test-command Groovy web service invoker with an emulation
 * command. Both tests first call isTestDisabled and return without asserting when neither an
 * autodb nor a teams adapter type is enabled, so they pass quietly on systems without such an
 * adapter.
 */
package com.talbero.control.database;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.util.LongDateRange;
import com.talbero.control.util.TestCommandGroovyWsInvoker;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StandardEciDatabaseDumpUtilTest extends BaseArgoTestCase {

	public StandardEciDatabaseDumpUtilTest(@NotNull String inTestName) {
		super(inTestName);
	}


	public void testAutoDbDumpViaUtilClass() throws IOException {
		if (isTestDisabled()) {
			return;
		}

		ByteArrayOutputStream element = new ByteArrayOutputStream();
		String someCrazyReportTitle = "some crazy report title which must appear";
		// The date range has no start and ends at the current time. maxRecs is never set, so build
		// falls back to its default of 200 records per table.
		StandardEciDatabaseDumpUtil dumpBuilder = new StandardEciDumpBuilder()
				.setEciAdapterId(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"))
				.setTitle(someCrazyReportTitle)
				.setDateRangeFromParams(new LongDateRange(null, new Date().getTime()))
				.build();
		dumpBuilder.generateReport(element);

		// The bytes are decoded with the platform default charset. Only the leading "<html" and
		// the title text are checked, so encoding differences elsewhere in the report do not fail
		// the test.
		String html = new String(element.toByteArray());
		assertTrue("expected report HTML magic was not found", html.startsWith("<html"));
		assertTrue("expected report title does not appear", html.contains(someCrazyReportTitle));

		// we're not going to scrape any more than this
		LogUtils.forceLogAtInfo(LOGGER, "database report checks out OK");
	}


	public void testAutoDbDumpViaTestCommandGroovy() throws BizViolation, IOException {
		if (isTestDisabled()) {
			return;
		}

		// Asks the service to run the ECSEmulation command for the AUTODB-REPORT emulation and
		// write the report to the given output file; the test only checks that the returned text
		// mentions "complete".
		String result = TestCommandGroovyWsInvoker.invokeTestCommandGroovy(getAdminUserContextAtYrd1111(), ImmutableMap.of(
				"command", "ECSEmulation",
				"ecsEmulation", "AUTODB-REPORT",
				"outputFilename", "c:/temp/x22.html"));

		LogUtils.forceLogAtInfo(LOGGER, String.format("result(%s)", result));
		assertNotNull(result);
		assertTrue(result.contains("complete"));
	}
	

	/**
	 * Returns false as soon as any candidate type is enabled, so one enabled adapter of either
	 * type lets the tests run. Only when neither type is enabled does it log the reason and return
	 * true.
	 */
	private static boolean isTestDisabled() {
		ImmutableList<String> candidateEciAdapterTypes = ImmutableList.of("autodb", "teams");
		Collection<String> enabledEciAdapterTypes = EciConfigurationHelper.getEnabledEciAdapterTypes();
		for (String candidateEciAdapterType : candidateEciAdapterTypes) {
			if (enabledEciAdapterTypes.contains(candidateEciAdapterType)) {
				return false;
			}
		}


		LogUtils.forceLogAtInfo(LOGGER, String.format("test disabled because an ECI Adapter of type(%s) is not enabled", candidateEciAdapterTypes));
		return true;
	}
	

	private static final Logger LOGGER = Logger.getLogger(StandardEciDatabaseDumpUtilTest.class);
}
