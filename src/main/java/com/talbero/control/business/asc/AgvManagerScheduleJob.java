/*
 * Runs the AGV scheduler problem solver from a repeating Quartz job and dispatches the CHE
 * assignments it returns. scheduleJob stores the problem type (defaulting to AGV_SCHEDULER) and
 * the user context in the job data map, attaches a trigger and fires the job. Each execution reads
 * those entries back, plus an optional solve context, submits the solve through a
 * ProblemSolverClient and blocks for its status. On SUCCESS with a non-empty assignment list,
 * dispatch sends each assignment to the controlBizFacade bean. The inner listener applies the same
 * status handling for callers that receive solver events instead of waiting. As a StatefulJob,
 * Quartz does not run two executions of the same job detail at once.
 */
package com.talbero.control.business.asc;

import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentDispatchSolverEvent;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.IAgvSchedulerSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.quartz.InterruptableQuartzJobBean;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.quartz.triggers.TriggerHelper;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.quartz.impl.JobDetailImpl;

/**
 * Quartz job that wakes up every 2 seconds, runs the AGV scheduler problem solver
 * and dispatches the resulting CHE assignments.
 */
public class AgvManagerScheduleJob extends InterruptableQuartzJobBean implements StatefulJob {

	private static final String JOB_PREFIX = "AGVSchedulerJob-";
	public static final String JOB_GROUP = "AGV";
	/**
	 * Passed to makeSecondlyTriggerInMillis as the repeat interval in milliseconds.
	 */
	private static final long REPEAT_INTERVAL = 2000L; // 2 seconds
	/**
	 * Job data map keys: scheduleJob writes PROBLEM_TYPE, while SOLVE_CONTEXT is only ever read
	 * here, so jobs made by scheduleJob fall back to a new DefaultAgvSolveContext on each run.
	 */
	private static final String PROBLEM_TYPE = "PROBLEM_TYPE";
	private static final String SOLVE_CONTEXT = "SOLVE_CONTEXT";

	/**
	 * Schedules the AGV scheduler job to repeat every 2 seconds and fires it.
	 */
	public static QuartzJobDetail scheduleJob(@NotNull final UserContext inUserContext,
	                                          @Nullable final String inProblemType,
	                                          @NotNull final String inJobName) {

		String problemType = inProblemType;
		if (problemType == null) {
			problemType = ControlProblemTypeEnum.AGV_SCHEDULER.getId();
		}
		// The job name gets JOB_PREFIX, so inJobName "yard1" gives "AGVSchedulerJob-yard1", while
		// the trigger below uses the bare "yard1". Both use JOB_GROUP.
		QuartzJobDetail jobDetail = new QuartzJobDetail(JOB_PREFIX + inJobName, JOB_GROUP, AgvManagerScheduleJob.class);
		jobDetail.setJobParm(PROBLEM_TYPE, problemType);
		// This literal key must match the one executeInternal reads back to rebuild the user
		// context.
		jobDetail.setJobParm("QuartzUserContext", inUserContext);
		jobDetail.setTrigger(TriggerHelper.makeSecondlyTriggerInMillis(inJobName, JOB_GROUP, REPEAT_INTERVAL, -1, 3));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Firing quartz job: " + jobDetail.getName());
		}

		jobDetail.fire();
		return jobDetail;
	}


	/**
	 * Quartz entry point: a null execution context is only logged, and the job then ends without
	 * solving.
	 */
	protected void executeInternal(JobExecutionContext inJobExecutionContext) throws JobExecutionException {
		if (inJobExecutionContext == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Not executed because inJobExecutionContext was null");
			}
		} else {
			logJobDetails(inJobExecutionContext);

			final UserContext userContext = (UserContext) inJobExecutionContext.getJobDetail().getJobDataMap().get("QuartzUserContext");
			final String problemType = (String) inJobExecutionContext.getJobDetail().getJobDataMap().get(PROBLEM_TYPE);
			IAgvSchedulerSolveContext context = (IAgvSchedulerSolveContext) inJobExecutionContext.getJobDetail()
					.getJobDataMap().get(SOLVE_CONTEXT);
			// Without a stored context each run solves with a fresh default context, so no solver
			// state carries over between runs.
			if (context == null) {
				context = new DefaultAgvSolveContext();
			}
			executeInternal(userContext, problemType, context);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Completed background AGV Processor job execution." +
						((JobDetailImpl) inJobExecutionContext.getJobDetail()).getFullName());
			}
		}
	}

	/**
	 * Performs one solve and handles its outcome inside this call. No failure is rethrown: every
	 * error is logged, so a bad run does not stop later trigger firings.
	 */
	protected void executeInternal(final UserContext inUserContext,
	                               final String inProblemType,
	                               final IAgvSchedulerSolveContext inSolveContext) {
		final ProblemSolverClient client = new ProblemSolverClient(inUserContext, inProblemType);
		ISolveStatusEvent statusEvent = null;
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Calling ProblemSolverClient.solve().");
			}
			client.solve(inSolveContext);
			try {
				// Waits up to 60 seconds. On interruption, execution failure, timeout or a
				// BizViolation from solve, statusEvent stays null and the method returns without
				// dispatching.
				statusEvent = client.get(60l, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before cancelling so code further up the Quartz
				// thread can still see the interruption.
				Thread.currentThread().interrupt();
				client.cancel(true);
				LOGGER.warn("detected interrupt and canceling job on quartz thread: " + Thread.currentThread());
			} catch (ExecutionException e) {
				LOGGER.error("problem solver client solve() method may have thrown", e.getCause());

			} catch (TimeoutException e) {
				LOGGER.error("timed out while waiting for problem solver client", e);
			}
		} catch (BizViolation e) {
			LOGGER.error("Error performing background AGV scheduler task.", e);
		}

		if (statusEvent == null) {
			return;
		}
		ISolveStatusEvent.SolveStatusCode code = statusEvent.getSolveStatusCode();
		switch (code) {
			case FAILURE:
				LOGGER.error("status listener receives FAILURE notification", CarinaUtils.convertToBizViolation(statusEvent.getMessages()));
				break;
			case SUCCESS:
				final ISolveCompletionEvent completionEvent = statusEvent.getCompletionEvent();
				// Only this completion type leads to dispatch, and only with at least one
				// assignment. An IAgvSchedulerSolveCompletionEvent is accepted but has no effect.
				if (completionEvent instanceof CheAssignmentDispatchSolverEvent) {
					final CheAssignmentDispatchSolverEvent solveCompletionEvent
							= (CheAssignmentDispatchSolverEvent) completionEvent;
					if (!solveCompletionEvent.getCheAssignmentCollection().getCheAssignmentList().isEmpty()) {
						dispatch(inUserContext, solveCompletionEvent);
					}
				} else if (completionEvent instanceof IAgvSchedulerSolveCompletionEvent) {
					final IAgvSchedulerSolveCompletionEvent solveCompletionEvent
							= (IAgvSchedulerSolveCompletionEvent) completionEvent;
					// do nothing
				}
				break;
			// Codes other than FAILURE and SUCCESS are only logged at debug level.
			default:
				LOGGER.debug("status listener receives " + code + " notification");
		}
	}

	private void logJobDetails(@NotNull final JobExecutionContext inJobExecutionContext) {
		// Returns before any string building when debug logging is off, since this runs on every
		// trigger firing.
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		LOGGER.debug("Job detail for AgvManagerScheduleJob instance: " + inJobExecutionContext.getJobInstance());
		LOGGER.debug("-----------------------------------");
		JobDetail jobDetail = inJobExecutionContext.getJobDetail();
		LOGGER.debug("Name: [" + jobDetail.getKey().getName() + "]");
		LOGGER.debug("FullName: [" + ((JobDetailImpl) jobDetail).getFullName() + "]");
		LOGGER.debug("Description: [" + jobDetail.getDescription() + "]");
		LOGGER.debug("Group: [" + jobDetail.getKey().getGroup() + "]");
		LOGGER.debug("Key: [" + jobDetail.getKey() + "]");
		JobDataMap jobDataMap = jobDetail.getJobDataMap();
		String[] jobDataMapKeys = jobDataMap.getKeys();
		for (String jobDataMapKey : jobDataMapKeys) {
			LOGGER.debug("   JobDataMapEntry: [" + jobDataMapKey + " - " + jobDataMap.get(jobDataMapKey) + "]");
		}
		LOGGER.debug("-----------------------------------");
	}

	/**
	 * Lets the framework interrupt a running execution; the interrupt arrives in the blocking
	 * client.get call and cancels the solve.
	 */
	public boolean isInterruptable() {
		return true;
	}

	public ProblemSolverStatusEventListener getStatusListener(@NotNull final UserContext inUserContext) {
		return new AgvSchedulerStatusListener(inUserContext);
	}

	/**
	 * Event-driven counterpart of executeInternal; it keeps the user context so dispatch can run
	 * under it when the event arrives.
	 */
	private class AgvSchedulerStatusListener extends ProblemSolverStatusEventListener {

		private final UserContext _userContext;

		public AgvSchedulerStatusListener(final UserContext inUserContext) {
			super(false);
			_userContext = inUserContext;
		}

		@Override
		public void onEvent(final ISolveStatusEvent inEvent) {
			ISolveStatusEvent.SolveStatusCode code = inEvent.getSolveStatusCode();
			switch (code) {
				case FAILURE:
					LOGGER.error("status listener receives FAILURE notification", CarinaUtils.convertToBizViolation(inEvent.getMessages()));
					break;
				case SUCCESS:
					// Unlike executeInternal, this casts without an instanceof check, so a SUCCESS
					// event here must carry a CheAssignmentDispatchSolverEvent.
					CheAssignmentDispatchSolverEvent event = (CheAssignmentDispatchSolverEvent) inEvent.getCompletionEvent();
					if (!event.getCheAssignmentCollection().getCheAssignmentList().isEmpty()) {
						dispatch(_userContext, event);
					}
					break;
				default:
					LOGGER.debug("status listener receives " + code + " notification");
			}
		}
	}

	/**
	 * Dispatches assignments in list order and returns one facade result per assignment, including
	 * assignments whose dispatch reported errors.
	 */
	public List<Serializable> dispatch(UserContext inUserContext, CheAssignmentDispatchSolverEvent inEvent) {
		IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
		//Get the move & CHE from the incoming event
		List<Serializable> myList = new ArrayList<Serializable>();
		for (CheAssignment cheAssignment : inEvent.getCheAssignmentCollection().getCheAssignmentList()) {
			// Each assignment gets a fresh collector, so errors logged for one assignment never
			// repeat for the next.
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			myList.add(controlBizFacade.dispatch(inUserContext, messageCollector, cheAssignment));
			if (messageCollector.hasError()) {
				// Only SEVERE messages are expanded, in English, and logged. The loop then
				// continues with the remaining assignments rather than stopping.
				for (Object o : messageCollector.getMessages(MessageLevel.SEVERE)) {
					UserMessage um = (UserMessage) o;
					LOGGER.error(MessageCollectorUtils.expandMessage(um.getMessageKey(), Locale.ENGLISH, um.getParms()));
				}
			}
		}

		return myList;

	}

	private static final Logger LOGGER = Logger.getLogger(AgvManagerScheduleJob.class);
}
