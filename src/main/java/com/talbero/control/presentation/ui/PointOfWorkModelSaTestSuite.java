/*
 * Builds point-of-work, work-instruction and job-status view models with fixed sample values,
 * serializes them with the Gson set up in _gson, and either logs the JSON or writes sixteen
 * point-of-work models to dart/test/pow.json. The private factories supply every model:
 * createPointOfWork nests two work queues, two job statuses and a productivity model, and
 * createWorkInstruction returns the same values on each call. The tests only assert that models
 * exist or that the list holds two entries; the JSON itself is checked by reading the log or the
 * file.
 */
package com.talbero.control.presentation.ui;

import com.google.common.collect.ImmutableList;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.presentation.ui.view.JobStatusModel;
import com.talbero.control.presentation.ui.view.PointOfWorkModel;
import com.talbero.control.presentation.ui.view.ProductivityModel;
import com.talbero.control.presentation.ui.view.WorkInstructionModel;
import com.talbero.control.presentation.ui.view.WorkQueueModel;
import com.talbero.framework.presentation.ui.json.CompressibleModelTypeAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

import static com.talbero.framework.util.LogUtils.forceLogAtInfo;

/**
 * This test builds view models on the "server", serializes them to JSON and dumps them to the log.
 *
 */
public class PointOfWorkModelSaTestSuite {

	@Before
	public void setUp() {
	}

	@Test
	public void testPrintSerializedJSONForOnePointOfWorkView() {
		PointOfWorkModel pow = createPointOfWork();
		Assert.assertNotNull(pow);

		forceLogAtInfo(LOGGER, _gson.toJson(pow));
	}

	@Test
	public void testPrintSerializedJSONForCompressedListOfWorkInstructionViews() {
		List<WorkInstructionModel> l = new ArrayList<>();
		l.add(createWorkInstruction());
		l.add(createWorkInstruction());
		// Two separate instances with identical values, so the logged array holds two equal
		// entries, each passed through the compressing adapter.
		Assert.assertEquals(2, l.size());

		forceLogAtInfo(LOGGER, _gson.toJson(l));
	}

	@Test
	public void testPrintSerializedJSONForOneCompressedWorkInstructionView() {
		WorkInstructionModel wi = createWorkInstruction();
		Assert.assertNotNull(wi);

		forceLogAtInfo(LOGGER, _gson.toJson(wi));
	}

	@Test
	public void createTestJsonFile() {
		String fn = "dart/test/pow.json";
		// Resolved against the working directory; a missing dart/test folder makes the stream
		// constructor throw, and the error is only logged, so the test still passes.
		try (PrintWriter writer = new PrintWriter(new FileOutputStream(new File(fn)))) {
			ArrayList<PointOfWorkModel> pows = new ArrayList<>();
			// Gkeys 1..16 give names QC001 through QC016.
			IntStream.rangeClosed(1, 16).forEach(i -> {
				PointOfWorkModel pow = createPointOfWork(i);
				Assert.assertNotNull(pow);
				pows.add(pow);
			});
			writer.println(_gson.toJson(pows));
			writer.flush();
		} catch (IOException e) {
			LOGGER.error(String.format("Could not write to file '%s': %s", fn, e.getMessage()));
		}
	}

	private static PointOfWorkModel createPointOfWork() {
		// Gkey 0 yields the name QC000.
		return createPointOfWork(0);
	}

	private static PointOfWorkModel createPointOfWork(int inGkey) {
		List<JobStatusModel> jobStatuseViewModels = new ArrayList<>();
		jobStatuseViewModels.add(createJobStatus());
		jobStatuseViewModels.add(createJobStatus());
		// %03d pads the gkey to three digits, so 7 becomes QC007; the three longs and both queues
		// are fixed, and each queue's plannedStartTime comes from ArgoUtils.timeNow() at
		// construction.
		return new PointOfWorkModel(
				inGkey,
				String.format("QC%03d", inGkey),
				32L,
				44L,
				38L, new WorkQueueModel(90L,                // gkey
				"APLC-load-17B",    // id
				"LOAD",             // flbPlanKey
				12,                 // jobCount
				false,              // isPrioritized
				0L,                 // equipCount
				true,              // hideVirtual
				"The Minnow",       // groups
				false,              // isHighProductivityLevel
				false,              // isBlocked
				false,              // isHazmatPrioritized
				ArgoUtils.timeNow()), // plannedStartTime
				new WorkQueueModel(94L,             // gkey
                        "APLC-load-17A",    // id
                        "LOAD",             // flbPlanKey
                        70,                 // jobCount
                        false,              // isPrioritized
                        0L,                 // equipCount
                        false,              // hideVirtual
                        "The Minnow",       // groups
                        false,              // isHighProductivityLevel
                        false,              // isBlocked
                        false,              // isHazmatPrioritized
                        ArgoUtils.timeNow()), // plannedStartTime

				jobStatuseViewModels,
				new ProductivityModel(32, 24, 16, 44),
				ImmutableList.of()
		);
	}

	private static WorkInstructionModel createWorkInstruction() {
		// The timestamp is a literal in the same yyyy-MM-dd'T'HH:mm:ssZ shape as the ASC suite's
		// formatter, so it does not change between runs.
		return new WorkInstructionModel(
				4712L,						// wiGkey
				"YMLU2758293",				// unitId
				"APLC-disch-61B",			// qwId
				990.0,						// timeRht
				70L,						// intGkey
				"DSCH",						// moveKindName
				"PLANNED",					// statusName
				false,						// suspended
				false,						// exported
				"AGV512",					// dispatchedTruckName
				"2016-01-25T13:44:15-0800",
				0 							// posNumInQueue
		);
	}

	private static JobStatusModel createJobStatus() {
		// Every job status is identical, so both entries in a point of work serialize the same
		// way.
		return new JobStatusModel(0L, "QC", "Recent Events", 0, true);
	}

	protected static final Logger LOGGER = Logger.getLogger(PointOfWorkModelSaTestSuite.class);

	/**
	 * Only JobStatusModel and WorkInstructionModel are registered with
	 * CompressibleModelTypeAdapter here; no adapter is registered for PointOfWorkModel,
	 * WorkQueueModel or ProductivityModel.
	 */
	private final Gson _gson = new GsonBuilder()
			.registerTypeAdapter(JobStatusModel.class, new CompressibleModelTypeAdapter())
			.registerTypeAdapter(WorkInstructionModel.class, new CompressibleModelTypeAdapter())
			.setFieldNamingStrategy(new FieldNamingStrategy() {
				// The optional underscore lets the pattern match any name, so a field named
				// _unitId becomes unitId and a name with no underscore passes through unchanged.
				private final Matcher _underscoreFieldMatcher = Pattern.compile("^_?(.*)$").matcher("");

				@Override
				public String translateName(final Field inField) {
					return _underscoreFieldMatcher.reset(inField.getName()).replaceFirst("$1");
				}
			}).create();
}
