/*
 * Schedules a repeating Quartz job that, each time it fires, builds a problem solver for a problem
 * type, waits for its result and dispatches any che assignments the solver returns through the
 * control biz facade. scheduleJob stores the problem type and user context as job parameters, and
 * executeInternal reads them back from the job data map. When no solve context is stored, a
 * default one is built; for the ASC IDR scheduler type it is filled with the gkey of the first
 * working ASC and the stack block of that ASC's che zone. The solver result goes to
 * handleStatusEvent, which dispatches on success and logs on failure, and an interrupt cancels the
 * pending solver client.
 */
package com.talbero.control.business.asc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.dispatch.CheAssignmentDispatchSolverEvent;
import com.talbero.control.portal.solver.context.DefaultAscSolveContext;
import com.talbero.control.portal.solver.context.IAscSchedulerSolveContext;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.CalculatedMetafieldId;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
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
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.BinField;

import java.io.Serializable;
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
 * The ASC Scheduler Job is a Carina facade for Quartz.  It runs the configured problem solver and dispatches
 * the resulting che assignments through the control biz facade.
 *
 */
@SuppressWarnings("serial")
public class AscManagerScheduleJob extends InterruptableQuartzJobBean implements StatefulJob
{

	/**
	 * Prepended to the caller's job name to form the Quartz job name; the trigger is named with
	 * the bare caller name.
	 */
	private static final String JOB_PREFIX = "ASCSchedulerJob-";
	public static final String JOB_GROUP = "ASC";
	public static final long JOB_DELAY_SECONDS = 2;
	/**
	 * Trigger repeat interval in milliseconds: 2 seconds * 1000 = 2000 ms between firings.
	 */
	private static final long REPEAT_INTERVAL = JOB_DELAY_SECONDS * 1000;
	private static final String PROBLEM_TYPE = "PROBLEM_TYPE";
	/**
	 * Job data map key read in executeInternal; when nothing is stored under it, a default solve
	 * context is built on every run.
	 */
	private static final String SOLVE_CONTEXT = "SOLVE_CONTEXT";

	/**
	 * Schedules the ASC Scheduler job to execute.
	 * If the problem type is null it is defaulted to the ASC Scheduler Problem type.
	 */
	@SuppressWarnings("unchecked")
	public static QuartzJobDetail scheduleJob(@NotNull final UserContext inUserContext, @Nullable final String inProblemType, @NotNull final String inJobName)
	{
		// If the problem type is null default it.
		String pT = inProblemType;
		// The default is the one problem type for which executeInternal looks up an ASC and its
		// stack block itself.
		if (pT == null)
		{
			pT = ControlProblemTypeEnum.ASC_IDR_SCHEDULER.getId();
		}

		final QuartzJobDetail jobDetail = new QuartzJobDetail(JOB_PREFIX + inJobName, JOB_GROUP, AscManagerScheduleJob.class);

		jobDetail.setJobParm(PROBLEM_TYPE, pT);
		jobDetail.setJobParm("QuartzUserContext", inUserContext);
		// Fires every REPEAT_INTERVAL (2000 ms) in the same ASC group as the job.
		jobDetail.setTrigger(TriggerHelper.makeSecondlyTriggerInMillis(inJobName, JOB_GROUP, REPEAT_INTERVAL, -1, 3));

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Firing quartz job: " + jobDetail.getName());
		}

		jobDetail.fire();
		return jobDetail;

	}

	@Override
	protected void executeInternal(final JobExecutionContext inJobExecutionContext) throws JobExecutionException
	{
		// A null execution context ends the run without solving or dispatching.
		if (inJobExecutionContext == null)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Not executed because inJobExecutionContext was null");
			}
			return;
		}

		logJobDetails(inJobExecutionContext);

		// Both values were stored under these keys by scheduleJob.
		UserContext userContext = (UserContext) inJobExecutionContext.getJobDetail().getJobDataMap().get("QuartzUserContext");
		String problemType = (String) inJobExecutionContext.getJobDetail().getJobDataMap().get(PROBLEM_TYPE);
		IAscSchedulerSolveContext solveContext = (IAscSchedulerSolveContext) inJobExecutionContext.getJobDetail().getJobDataMap().get(SOLVE_CONTEXT);
		// Problem types other than the ASC IDR scheduler get an empty default context with no che
		// or block properties.
		if (solveContext == null)
		{
			DefaultAscSolveContext defaultContext = new DefaultAscSolveContext();
			// find some Che and block
			if (ControlProblemTypeEnum.ASC_IDR_SCHEDULER.getId().equals(problemType))
			{
				Object[] result = findStackBlockForFirstAvailableChe(userContext);
				// result[0] is the stack block and result[1] the che gkey; result[0] is null when
				// there is no working ASC, no matching che zone or no block, and this run then
				// ends without solving.
				if (result[0] == null)
				{
					LOGGER.info("Could not find any available ASC.");
					return;
				}
				defaultContext.setProperty("CHE_GKEY", result[1]);
				defaultContext.setProperty("ASC_BLOCK_GKEY", result[0]);
			}
			solveContext = defaultContext;
		}
		// The event is null when the solver was interrupted, threw or timed out; handleStatusEvent
		// logs that case and returns.
		ISolveStatusEvent event = executeInternal(userContext, problemType, solveContext);
		handleStatusEvent(userContext, event);

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Completed background ASC Processor job execution." + ((JobDetailImpl) inJobExecutionContext.getJobDetail()).getFullName());
		}

	}

	/**
	 * Executes the job internally, providing access to the user context, problem type, etc. of the job.
	 *
	 * @param inUserContext  the user context
	 * @param inProblemType  the problem type
	 * @param inSolveContext  the solve context
	 * @return a solve status event indicating the status of the job once completed
	 */
	protected ISolveStatusEvent executeInternal(final UserContext inUserContext, final String inProblemType, final IAscSchedulerSolveContext inSolveContext)
	{
		IProblemSolverClient client = null;

		// Builds the solver from the database configuration for the problem type and starts it;
		// the client is then waited on like a future.
		client = IProblemSolver.newBuilderFromDatabase(inUserContext, inProblemType, inSolveContext).buildClientAndStart();
		try
		{
			// Blocks this Quartz thread for at most 60 seconds.
			return (ISolveStatusEvent) client.get(60, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the caller can still see the interruption, then
			// cancels the solver so it does not keep running after the job gives up.
			Thread.currentThread().interrupt();
			client.cancel(true);
			LOGGER.warn("detected interrupt and canceling job on quartz thread: " + Thread.currentThread());
		}
		catch (ExecutionException e)
		{
			// The solver ended by throwing, so there is nothing to cancel; only the underlying
			// cause is logged.
			LOGGER.error("problem solver client solve() method may have thrown", e.getCause());
		}
		catch (TimeoutException e)
		{
			// Cancels the solver so it does not keep working after this method has returned null.
			client.cancel(true);
			LOGGER.error("timed out while waiting for problem solver client", e);
		}

		// Reached from each of the three catch blocks, so the caller gets null for every failure.
		return null;
	}

	/**
	 * Handles the status event from the completed job.  If the solver produced che assignments,
	 * they are dispatched.
	 *
	 * @param inUserContext  the user context
	 * @param inEvent  the solve status event to be handled
	 */
	protected void handleStatusEvent(final UserContext inUserContext, final ISolveStatusEvent inEvent)
	{
		if (inEvent == null)
		{
			LOGGER.error("no solve status event");
			return;
		}

		ISolveStatusEvent.SolveStatusCode code = inEvent.getSolveStatusCode();
		switch (code)
		{
			case SUCCESS:
			{
				// The cast assumes a successful solve always completes with a che assignment
				// event; any other completion type throws ClassCastException here. The facade is
				// only called when the event holds at least one assignment.
				CheAssignmentDispatchSolverEvent event = (CheAssignmentDispatchSolverEvent) inEvent.getCompletionEvent();
				if (!event.getCheAssignmentCollection().getCheAssignmentList().isEmpty())
				{
					this.dispatch(inUserContext, event);
				}
				break;
			}

			case FAILURE:
			{
				// The solver messages are converted to a biz violation and logged as its
				// throwable.
				LOGGER.error("status listener receives FAILURE notification", CarinaUtils.convertToBizViolation(inEvent.getMessages()));
				break;
			}

			default:
			{
				// Any status other than SUCCESS or FAILURE throws, and the exception leaves the
				// job's executeInternal.
				throw new UnsupportedOperationException();
			}
		}
	}

	private static final Logger LOGGER = Logger.getLogger(AscManagerScheduleJob.class);

	/**
	 * Logs out the job details.
	 *
	 * @param inJobExecutionContext - the job execution context
	 */
	private void logJobDetails(@NotNull final JobExecutionContext inJobExecutionContext)
	{
		// Returning early when debug is off avoids building every message and walking the job data
		// map.
		if (!LOGGER.isDebugEnabled())
		{
			return;
		}
		LOGGER.debug("Job detail for AscManagerScheduleJob instance: " + inJobExecutionContext.getJobInstance());
		LOGGER.debug("-----------------------------------");

		JobDetail jobDetail = inJobExecutionContext.getJobDetail();
		LOGGER.debug("Name: [" + jobDetail.getKey().getName() + "]");
		// The cast assumes Quartz supplies its JobDetailImpl implementation.
		LOGGER.debug("FullName: [" + ((JobDetailImpl) jobDetail).getFullName() + "]");
		LOGGER.debug("Description: [" + jobDetail.getDescription() + "]");
		LOGGER.debug("Group: [" + jobDetail.getKey().getGroup() + "]");
		LOGGER.debug("Key: [" + jobDetail.getKey() + "]");
		JobDataMap jobDataMap = jobDetail.getJobDataMap();
		String[] jobDataMapKeys = jobDataMap.getKeys();
		for (String jobDataMapKey : jobDataMapKeys)
		{
			LOGGER.debug("   JobDataMapEntry: [" + jobDataMapKey + " - " + jobDataMap.get(jobDataMapKey) + "]");
		}
		LOGGER.debug("-----------------------------------");

	}

	@Override
	public boolean isInterruptable()
	{
		return true;
	}

	/**
	 * Dispatches the che assignments of the solver event through the control biz facade
	 * and logs any severe messages.
	 */
	public List<Serializable> dispatch(
			final UserContext inUserContext,
			final CheAssignmentDispatchSolverEvent inEvent)
	{
		// The facade is looked up by bean name on each dispatch.
		IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
		// A fresh collector per call keeps messages of one dispatch apart from those of the next.
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		List<Serializable> myList;
		myList = controlBizFacade.dispatch(inUserContext, messageCollector,
				inEvent.getCheAssignmentCollection());
		// Only SEVERE messages are logged, each expanded with its parameters in English; the
		// dispatch result is returned either way.
		if (messageCollector.hasError())
		{
			for (Object o : messageCollector.getMessages(MessageLevel.SEVERE))
			{
				// Assumes every collected message is a UserMessage.
				UserMessage um = (UserMessage) o;
				LOGGER.error(MessageCollectorUtils.expandMessage(um.getMessageKey(), Locale.ENGLISH, um.getParms()));
			}
		}
		return myList;
	}

	/**
	 * Get the first working ASC and the StackBlock selected by its che zone.
	 * @param inUserContext its value can be got from argument or "QuartzUserContext" of job data map.
	 * @return results[0]: the stackBlock of the ASC's che zone; results[1]: ASC CheGkey
	 */
	@NotNull
	private static Object[] findStackBlockForFirstAvailableChe(UserContext inUserContext)
	{

		// An array is used because the anonymous callback can only write into a final local; its
		// slots are filled inside the transaction.
		final Object[] results = new Object[2];
		final HibernateApi hibernateApi = HibernateApi.getInstance();
		final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
		pt.invoke(new CarinaPersistenceCallback()
		{
			protected void doInTransaction()
			{
				// Working ASC ches only; the first che in the returned list is the one used.
				DomainQuery domainQuery = QueryUtils.createDomainQuery("Che")
						.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC))
						.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING));
				List<Che> cheList = (List<Che>) hibernateApi.findEntitiesByDomainQuery(domainQuery);
				if (cheList == null || cheList.isEmpty())
				{
					LOGGER.warn("There is not any available Asc.");
					return;
				}

				Che che = cheList.get(0);
				Serializable firstCheId  = che.getCheId();
				results[1] = che.getCheGkey();
				// The calculated field is first row minus last row, so a zone is kept only if
				// these differ: first row 3 and last row 7 gives -4 and is kept, first and last
				// row 5 gives 0 and is excluded. At most one zone may match for the unique lookup.
				domainQuery = QueryUtils.createDomainQuery("CheZone")
						.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, firstCheId))
						.addDqPredicate(PredicateFactory.ne(CalculatedMetafieldId.subtract(ArgoField.CHEZONE_ORD_FIRST_ROW, ArgoField.CHEZONE_ORD_LAST_ROW), 0));
				CheZone cheZone = (CheZone) hibernateApi.getUniqueEntityByDomainQuery(domainQuery);
				if (cheZone == null)
				{
					LOGGER.warn("There is not che zone.");
					return;
				}

				// The zone's selected block name is matched against the stack block's bin name.
				String selBlock = cheZone.getChezoneSelBlock();
				domainQuery = QueryUtils.createDomainQuery("StackBlock")
						.addDqPredicate(PredicateFactory.eq(BinField.ABN_NAME, selBlock));
				Object ret = hibernateApi.getUniqueEntityByDomainQuery(domainQuery);
				results[0] = ret;
			}
		});
		// When no block was found a new empty array is returned, so a caller seeing result[0] null
		// also sees result[1] null even if a che gkey was found.
		if (results[0] != null)
		{
			return results;
		}
		else
		{
			return new Object[2];
		}

	}

}
