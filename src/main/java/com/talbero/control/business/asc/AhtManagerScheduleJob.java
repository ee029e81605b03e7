/*
 * Schedules a repeating Quartz job that builds a problem solver from database settings, waits for
 * its result and dispatches any equipment assignments it produces. scheduleJob puts the problem
 * type and user context into the job data map and fires a trigger that repeats every 2000 ms. On
 * each firing, executeInternal(JobExecutionContext) reads those values back and falls back to a
 * DefaultAgvSolveContext when no context is stored. It then runs the solver through the
 * three-argument overload and passes the returned event to handleSolveStatusEvent. On success,
 * that method hands assignment results to dispatch, which sends each one through the
 * controlBizFacade bean.
 */
package com.talbero.control.business.asc;

import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentDispatchSolverEvent;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.IAhtSchedulerSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.quartz.InterruptableQuartzJobBean;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.quartz.triggers.TriggerHelper;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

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
 * Implementing StatefulJob tells Quartz not to run two firings of the same job detail at once, so
 * a slow solve delays the next 2000 ms tick rather than overlapping it.
 */
public class AhtManagerScheduleJob extends InterruptableQuartzJobBean implements StatefulJob {

    /**
     * scheduleJob puts this prefix in front of the caller's name, so inJobName "x" gives the job
     * name "AGVSchedulerJob-x".
     */
    private static final String JOB_PREFIX = "AGVSchedulerJob-";

    public static final String JOB_GROUP = "AGV";

    /**
     * Repeat period in milliseconds, passed to the trigger built in scheduleJob.
     */
    private static final long REPEAT_INTERVAL = 2000;

	private static final String PROBLEM_TYPE = "PROBLEM_TYPE";

	/**
	 * scheduleJob never sets this key, so jobs it creates read null here and run with a
	 * DefaultAgvSolveContext.
	 */
	private static final String SOLVE_CONTEXT = "SOLVE_CONTEXT";

	public static QuartzJobDetail scheduleJob(@NotNull UserContext inUserContext, @Nullable String inProblemType,
													 @NotNull String inJobName) {
		String problemType = inProblemType;
		// A null problem type falls back to the AHT_SCHEDULER id, so the solver builder always
		// receives a type.
		if (problemType == null) {
			problemType = ControlProblemTypeEnum.AHT_SCHEDULER.getId();
		}
		QuartzJobDetail jobDetail = new QuartzJobDetail(JOB_PREFIX + inJobName, JOB_GROUP, AhtManagerScheduleJob.class);
		jobDetail.setJobParm(PROBLEM_TYPE, problemType);
		// This literal key must match the one read back in executeInternal.
		jobDetail.setJobParm("QuartzUserContext", inUserContext);

		// The trigger takes the unprefixed inJobName, in the same group as the job.
		jobDetail.setTrigger(TriggerHelper.makeSecondlyTriggerInMillis(inJobName, JOB_GROUP, REPEAT_INTERVAL, -1, 3));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Firing quartz job: " + jobDetail.getName());
		}
		jobDetail.fire();
		return jobDetail;
	}

	@Override
	protected void executeInternal(JobExecutionContext inJobExecutionContext) throws JobExecutionException {
		// With no execution context there is no job data to read, so the firing is skipped.
		if (inJobExecutionContext == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Not executed because inJobExecutionContext was null");
			}
			return;
		}

		logJobDetails(inJobExecutionContext);

		UserContext userContext = (UserContext) inJobExecutionContext.getJobDetail().getJobDataMap().get("QuartzUserContext");
		String problemType = (String) inJobExecutionContext.getJobDetail().getJobDataMap().get(PROBLEM_TYPE);
		IAhtSchedulerSolveContext context = (IAhtSchedulerSolveContext) inJobExecutionContext.getJobDetail().getJobDataMap().get(SOLVE_CONTEXT);
		if (context == null) {
			context = new DefaultAgvSolveContext();
		}

		// The overload throws IllegalStateException instead of returning null, so a failed solve
		// never reaches handleSolveStatusEvent and the exception leaves this method.
		ISolveStatusEvent event = executeInternal(userContext, problemType, context);
		handleSolveStatusEvent(userContext, event);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Completed background AGV Processor job execution." + ((JobDetailImpl) inJobExecutionContext.getJobDetail()).getFullName());
		}
	}

	protected ISolveStatusEvent executeInternal(UserContext inUserContext, String inProblemType, IAhtSchedulerSolveContext inSolveContext) {
		IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(
				inUserContext,
				inProblemType,
				inSolveContext
		).buildClientAndStart();
		// client.get blocks the Quartz worker thread for up to 60 seconds.
		try {
			// we wait at most 1 minute for the solver to finish
			return client.get(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so code above can still see it, and the solver is
			// cancelled so it does not keep running after the job gives up.
			Thread.currentThread().interrupt();
			client.cancel(true);
			LOGGER.warn("detected interrupt and canceling job on quartz thread: " + Thread.currentThread());
		} catch (ExecutionException e) {
			// The solve has already ended with an exception, so only its cause is logged.
			LOGGER.error("problem solver client solve() method may have thrown", e.getCause());
		} catch (TimeoutException e) {
			// Without this cancel, a timed-out solve would keep running after the job moves on.
			client.cancel(true);
			LOGGER.error("timed out while waiting for problem solver client", e);
		}
		// Every catch branch falls through to this line, so any interrupt, solver exception or
		// timeout reaches the caller as this exception.
		throw new IllegalStateException("solve status event solve status event is not available");
	}

	protected void handleSolveStatusEvent(UserContext inUserContext, ISolveStatusEvent inEvent) {
		ISolveStatusEvent.SolveStatusCode code = inEvent.getSolveStatusCode();
		switch (code) {
			case SUCCESS:
				ISolveCompletionEvent completionEvent = inEvent.getCompletionEvent();
				// Only a completion event of the assignment type with at least one assignment
				// leads to a dispatch. An empty list does nothing.
				if (completionEvent instanceof CheAssignmentDispatchSolverEvent) {
					CheAssignmentDispatchSolverEvent solveCompletionEvent = (CheAssignmentDispatchSolverEvent) completionEvent;
					if (!solveCompletionEvent.getCheAssignmentCollection().getCheAssignmentList().isEmpty()) {
						dispatch(inUserContext, solveCompletionEvent);
					}
				} else if (completionEvent instanceof IAgvSchedulerSolveCompletionEvent) {
					IAgvSchedulerSolveCompletionEvent event = (IAgvSchedulerSolveCompletionEvent) completionEvent;
				}
				break;
			case FAILURE:
				// The FAILURE messages are converted to a violation object and passed as the
				// throwable, so they appear as the logged exception.
				LOGGER.error("status listener receives FAILURE notification", CarinaUtils.convertToBizViolation(inEvent.getMessages()));
				break;
			default:
				LOGGER.debug("status listener receives " + code + " notification");
		}
	}

	private void logJobDetails(@NotNull JobExecutionContext inJobExecutionContext) {
		// Returns before building any strings when debug logging is off.
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		LOGGER.debug("Job detail for AgvManagerScheduleJob instance: " + inJobExecutionContext.getJobInstance());
		LOGGER.debug("-----------------------------------");
		JobDetail jobDetail = inJobExecutionContext.getJobDetail();
		LOGGER.debug("Name: [" + jobDetail.getKey().getName() + "]");
		// This cast assumes Quartz's JobDetailImpl backs the job detail.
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

	@Override
	public boolean isInterruptable() {
		return true;
	}

    /**
     * Dispatches the assignments in list order and returns one result per assignment in that
     * order. Errors from one assignment are logged and do not stop the rest.
     */
    public List<Serializable> dispatch(UserContext inUserContext, CheAssignmentDispatchSolverEvent inEvent) {
        IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
        List<Serializable> myList = new ArrayList<Serializable>();
        for (CheAssignment cheAssignment : inEvent.getCheAssignmentCollection().getCheAssignmentList()) {
            // A new collector for each assignment keeps one assignment's errors out of the next
            // one's check.
            MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            myList.add(controlBizFacade.dispatch(inUserContext, messageCollector, cheAssignment));
            if (messageCollector.hasError()) {
                // Only SEVERE messages are logged, expanded with the English locale.
                for (Object o : messageCollector.getMessages(MessageLevel.SEVERE)) {
                    UserMessage um = (UserMessage) o;
                    LOGGER.error(MessageCollectorUtils.expandMessage(um.getMessageKey(), Locale.ENGLISH, um.getParms()));
                }
            }
        }
        return myList;
    }

	private static final Logger LOGGER = Logger.getLogger(AhtManagerScheduleJob.class);
}
