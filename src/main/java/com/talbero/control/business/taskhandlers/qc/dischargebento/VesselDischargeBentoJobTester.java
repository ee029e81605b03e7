/*
 * Drives the vessel discharge Bento background job outside a Quartz scheduler and checks what it
 * reports. Each run either uses a job instance queued with useMockBkgJobForNextRun or builds a new
 * one, then hands it a mocked context whose data map holds the yard key and the UFV gkeys the
 * previous run returned. That way the tester itself carries the last-run set from one run to the
 * next. After each run it adds the job's Bento and UFV counts to running totals and keeps the
 * exception count and the processed gkeys for later assertions.
 */
package com.talbero.control.business.taskhandlers.qc.dischargebento;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class VesselDischargeBentoJobTester {

	/**
	 * Running totals over every run of this tester instance; never reset.
	 */
	private int _totalCountOfBentosProcessed;
	private int _totalCountOfUfvsProcessed;

	private int _countOfExceptionsLastRun;
	/**
	 * Gkeys returned by the previous run, passed into the next run's job data map; null until a
	 * run has stored a set.
	 */
	private Collection<Long> _ufvGkeysProcessedLastRun;
	/**
	 * One-shot job instance for the next run only; run clears it after taking it.
	 */
	private VesselDischargeBentoSenderBackgroundJob _mockBkgJobForNextRun;

	public static VesselDischargeBentoJobTester createVesselDischargeBentoTester() {
		return new VesselDischargeBentoJobTester();
	}

	public void runAndAssert(Long inYardGkey, int inExpectedCountOfBentosProcessed,
	                         int inExpectedCountOfUfvsProcessed) {
		// Expects zero exceptions unless the four-argument overload is used.
		runAndAssert(inYardGkey, inExpectedCountOfBentosProcessed, inExpectedCountOfUfvsProcessed, 0);

	}

	public void runAndAssert(Long inYardGkey, int inExpectedCountOfBentosProcessed,
	                         int inExpectedCountOfUfvsProcessed, int inExpectedCountOfExceptionsLastRun) {
		// Asserts the job's own counters, not this tester's totals; a new job starts at zero, but
		// a reused mock may still hold counts from earlier runs.
		VesselDischargeBentoSenderBackgroundJob backgroundJob = run(inYardGkey);

		Assert.assertEquals("count of Bentos processed",
		                    inExpectedCountOfBentosProcessed, backgroundJob.getCountOfBentosProcessed()
		);

		Assert.assertEquals("count of UFVs processed",
		                    inExpectedCountOfUfvsProcessed, backgroundJob.getCountOfUfvsProcessed()
		);

		Assert.assertEquals("count of exceptions last run",
		                    inExpectedCountOfExceptionsLastRun, backgroundJob.getCountOfExceptionsLastRun()
		);

		LOGGER.info("last run of VesselDischargeBentoSenderBackgroundJob produced " +
		            backgroundJob.getCountOfBentosProcessed() + " Bento's for " +
		            backgroundJob.getCountOfUfvsProcessed() + " UFVs, as expected");
	}

	public void useMockBkgJobForNextRun(VesselDischargeBentoSenderBackgroundJob inMockBackgroundJob) {
		_mockBkgJobForNextRun = inMockBackgroundJob;
	}

	public void assertUfvGkeysProcessedLastRun(Long... inUfvGkeys) {
		// Comparison ignores order: sizes must match and each expected gkey must be present.
		Collection<Long> ufvGkeysProcessedLastRun = getUfvGkeysProcessedLastRun();

		// check if total counts match
		Assert.assertEquals(inUfvGkeys.length, ufvGkeysProcessedLastRun.size());
		// check if set of UFV Gkeys match
		for (Long ufvGkey : inUfvGkeys) {
			Assert.assertTrue(ufvGkeysProcessedLastRun.contains(ufvGkey));
		}
	}

	public VesselDischargeBentoSenderBackgroundJob run(Long inYardGkey) {
		VesselDischargeBentoSenderBackgroundJob backgroundJob;
		// use the last-configured mock job for this run
		if (_mockBkgJobForNextRun != null) {
			backgroundJob = _mockBkgJobForNextRun;
			_mockBkgJobForNextRun = null;
		} else {
			backgroundJob = new VesselDischargeBentoSenderBackgroundJob();
		}
		// A fresh mocked context is built for every run and seeded with the previous run's set,
		// standing in for the job data map that Quartz keeps between runs of a stateful job.
		JobExecutionContext jobContext = getMockJobExecutionContext(inYardGkey, _ufvGkeysProcessedLastRun);

		try {
			backgroundJob.execute(jobContext);

		} catch (JobExecutionException inE) {
			// Only JobExecutionException is turned into a test failure; runtime exceptions pass
			// through to the caller.
			Assert.fail("Error running VesselDischargeBentoSenderBackgroundJob.");
		}

		_totalCountOfBentosProcessed += backgroundJob.getCountOfBentosProcessed();
		_totalCountOfUfvsProcessed += backgroundJob.getCountOfUfvsProcessed();

		_countOfExceptionsLastRun = backgroundJob.getCountOfExceptionsLastRun();
		// Can be null when the job stopped early for a missing yard key, in which case the next
		// run receives no last-run set.
		_ufvGkeysProcessedLastRun = backgroundJob.getUfvGkeysProcessedLastRun();

		return backgroundJob;
	}

	public int getTotalCountOfBentosProcessed() {
		return _totalCountOfBentosProcessed;
	}

	public Collection<Long> getUfvGkeysProcessedLastRun() {
		return _ufvGkeysProcessedLastRun;

	}

	public int getTotalCountOfUfvsProcessed() {
		return _totalCountOfUfvsProcessed;
	}

	/*- ====== Implementation Details ====== -*/

	private static JobExecutionContext getMockJobExecutionContext(@Nullable Long inYardGkey,
	                                                              @Nullable Collection<Long> inLastRunUfvGkeys) {

		// A real map rather than a mock, so the job can read it and also store its new last-run
		// set in it.
		JobDataMap jobDataMap = new JobDataMap();
		JobDetail jobDetail = EasyMock.createMock(JobDetail.class);
		JobExecutionContext jobContext = EasyMock.createMock(JobExecutionContext.class);

		// A null key is left out of the map, so the job logs an error and returns without
		// processing.
		if (inYardGkey != null) {
			jobDataMap.put(VesselDischargeBentoSenderBackgroundJob.YARD_GKEY, inYardGkey);
		}

		if (inLastRunUfvGkeys != null) {
			jobDataMap.put(VesselDischargeBentoSenderBackgroundJob.LAST_RUN_UFV_GKEYS, inLastRunUfvGkeys);
		}

		// anyTimes lets the job call these getters as often as it likes; replay must follow, or
		// the mocks would still be recording.
		EasyMock.expect(jobContext.getJobDetail()).andReturn(jobDetail).anyTimes();
		EasyMock.expect(jobDetail.getJobDataMap()).andReturn(jobDataMap).anyTimes();

		EasyMock.replay(jobContext, jobDetail);

		return jobContext;
	}

	private static final Logger LOGGER = Logger.getLogger(VesselDischargeBentoJobTester.class);
}
