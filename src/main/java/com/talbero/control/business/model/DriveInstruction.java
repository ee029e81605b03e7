/*
 * Persistent drive instruction that sends equipment to a yard position. It offers static lookups
 * by work assignment and a find-or-create helper keyed on CHE and position. Persistence hooks keep
 * each work queue's planned and underway counters in step: inserts and updates move one count from
 * the old status and queue pair to the new pair, and deletes remove the count for the final pair.
 * After a delete, a background job re-posts the queue through the task poster.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.XpsTaskPoster;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.hbr.DriveInstructionHbr;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.persistence.AuditEvent;
import com.talbero.framework.persistence.Auditable;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.quartz.BackgroundQuartzJob;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.JobExecutionContext;

@SuppressWarnings("unused")
public class DriveInstruction extends DriveInstructionHbr implements Auditable, IJobStepModelInstruction {

	/**
	 * New instructions start as PLANNED and take the shared HibernateApi instance and a fresh
	 * XpsTaskPoster.
	 */
	public DriveInstruction() {
		super();
		setDiStatus(DriveInstructionStatusEnum.PLANNED);
		setXpsTaskPoster(new XpsTaskPoster());
		setHibernateApi(HibernateApi.getInstance());
	}

	/**
	 * Calls the no-argument constructor first, so status and collaborators are set before the
	 * position, the type and the current thread's yard.
	 */
	public DriveInstruction(@NotNull LocPosition inPosition, @NotNull DriveInstructionTypeEnum inTypeToSet) {
		this();
		setDiPosition(inPosition);
		setDiType(inTypeToSet);
		setDiYard(ContextHelper.getThreadYard());
	}

	public AuditEvent vetAuditEvent(AuditEvent inAuditEvent) {
		return inAuditEvent;
	}

	public String toString() {
		return "DriveInstruction[" + getDiGkey() + "]";
	}

	/**
	 * Finds an incomplete DI for this CHE or creates new one if not found
	 */
	public static DriveInstruction findOrCreateDriveInstructionToPosition(@NotNull Che inChe, @NotNull LocPosition inPosition, @NotNull DriveInstructionTypeEnum inTypeToSet) {
		// The type argument is used only when nothing is found, so an existing match is returned
		// as it is, even if its type differs.
		DriveInstruction di = findIncompleteDriveInstructionBy(inChe, inPosition);
		if (di == null) {
			di = createDriveInstruction(inPosition, inTypeToSet);
		}
		return di;
	}

	@NotNull
	public static DriveInstruction createDriveInstruction(@NotNull LocPosition inPosition, @NotNull DriveInstructionTypeEnum inTypeToSet) {
		final DriveInstruction di = new DriveInstruction(inPosition, inTypeToSet);
		// Saved at once, so the caller receives an instruction already handed to persistence.
		HibernateApi.getInstance().save(di);
		return di;
	}

	public static DriveInstruction findBy(@NotNull WorkAssignment inWorkAssignment) {
		return findBy(inWorkAssignment.getWorkassignmentGkey());
	}

	@Nullable
	public static Serializable findKeyBy(@NotNull WorkAssignment inWorkAssignment) {
		return findKeyBy(inWorkAssignment.getWorkassignmentGkey());
	}

	/**
	 * Looks up the one instruction whose work assignment matches the key, and does not ask for a
	 * total count because only the entity is needed.
	 */
	public static DriveInstruction findBy(@NotNull Long inWorkAssignmentGkey) {
		DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction");
		dq.setRequireTotalCount(false);
		dq.addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_ASSIGNMENT, inWorkAssignmentGkey));

		return (DriveInstruction) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
	}

	public void updateDestination(@NotNull LocPosition inDestination) {
		setDiPosition(inDestination);
	}

	/**
	 * Query for simple existence of Drive Instruction based on Work Assignment
	 *
	 * @param inWorkAssignmentGkey - Work Assignment gkey to use when searching for Drive Instructions
	 * @return true if Drive Instruction is found, else false
	 */
	public static boolean isDriveInstructionExistsForWorkAssignment(@NotNull Long inWorkAssignmentGkey) {
		DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_ASSIGNMENT, inWorkAssignmentGkey));
		// An existence check only; no instruction entity is loaded.
		return HibernateApi.getInstance().existsByDomainQuery(dq);
	}

	@Nullable
	public static Serializable findKeyBy(@NotNull Long inWorkAssignmentGkey) {
		DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction");
		dq.setRequireTotalCount(false);
		dq.addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_ASSIGNMENT, inWorkAssignmentGkey));
		final Serializable[] keys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
		// No keys gives null and one key gives that key. More than one is logged and raises a
		// non-unique failure that carries the count, so three matching instructions give a failure
		// with 3.
		if (keys == null || keys.length == 0) {
			return null;
		} else if (keys.length == 1) {
			return keys[0];
		} else {
			LOGGER.error("Found multiple Drive Instructions for WA Gkey " + inWorkAssignmentGkey);
			throw BizFailure.create(FrameworkPropertyKeys.FRAMEWORK__NON_UNIQUE_RESULT, null, (long) keys.length, dq);
		}

	}

	// Methods for internal use only
	private static DriveInstruction findIncompleteDriveInstructionBy(@NotNull Che inChe, @NotNull LocPosition inPosition) {
		DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction");
		dq.setRequireTotalCount(false);
		// Active means NONE, PLANNED or UNDERWAY, and only instructions whose work assignment
		// belongs to the given CHE are fetched.
		dq.addDqPredicate(PredicateFactory.in(ControlField.DI_STATUS, ACTIVE_DI_STATUS_LIST));
		dq.addDqPredicate(PredicateFactory.isNotNull(ControlField.DI_WORK_ASSIGNMENT));
		dq.addDqPredicate(PredicateFactory.eq(ControlCompoundField.DI_WORK_ASSIGNMENT_CHE_GKEY, inChe.getCheGkey()));
		List<DriveInstruction> driveInstructions = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		for (DriveInstruction driveInstruction : driveInstructions) {
			// Positions are compared in memory after the query, so the first match in result order
			// wins and every non-match is logged at debug level.
			if (driveInstruction.getDiPosition().equals(inPosition)) {
				return driveInstruction;
			}
			LOGGER.debug("skipping LocPosition " + driveInstruction.getDiPosition()
					+ " : no match with " + inPosition);
		}

		return null;
	}

	/**
	 * Sets the status to provided value.
	 */
	public void updateDiStatus(DriveInstructionStatusEnum inDriveInstructionStatusEnum) {
		// The queue counters are not touched here; they are adjusted when the status change
		// reaches preProcessUpdate.
		super.setDiStatus(inDriveInstructionStatusEnum);
	}

	@Nullable
	public WorkQueue getDiWorkQueue() {
		// The stored queue key is resolved to an entity on each call, giving null when there is no
		// key or no matching row.
		return getWorkQueue(getDiWorkQueueGkey());
	}

	@Nullable
	private WorkQueue getWorkQueue(@Nullable Serializable inWqGkey) {
		if (inWqGkey != null) {
			return (WorkQueue) getHibernateApi().get(WorkQueue.class, inWqGkey);
		}
		return null;
	}

	public void preProcessInsert(FieldChanges inOutMoreChanges) {
		super.preProcessInsert(inOutMoreChanges);
		// On insert, the counters change only if the collection passed in carries a queue or
		// status change.
		processChanges(inOutMoreChanges);
	}

	@Override
	public void preProcessUpdate(FieldChanges inFieldChanges, FieldChanges inOutMoreChanges) {
		super.preProcessUpdate(inFieldChanges, inOutMoreChanges);
		processChanges(inFieldChanges);
	}

	UserContext getUserContext() {
		return ContextHelper.getThreadUserContext();
	}

	/**
	 * Example: a status change from PLANNED to UNDERWAY on queue 7 with no queue change decrements
	 * planned on 7 and increments underway on 7. A move from queue 7 to queue 9 while PLANNED
	 * decrements planned on 7 and increments planned on 9. Any other status, such as CANCELED,
	 * changes no counter.
	 */
	private void processChanges(FieldChanges inChanges) {
		if (inChanges.hasFieldChange(ControlField.DI_WORK_QUEUE_GKEY)
				|| inChanges.hasFieldChange(ControlField.DI_STATUS)) {

			// When only one of the two fields changed, the other field's current value serves as
			// both its old and its new value.
			DriveInstructionStatusEnum newStatus = getDiStatus();
			DriveInstructionStatusEnum oldStatus = newStatus;
			if (inChanges.hasFieldChange(ControlField.DI_STATUS)) {
				oldStatus = (DriveInstructionStatusEnum) inChanges.getFieldChange(ControlField.DI_STATUS).getPriorValue();
				newStatus = (DriveInstructionStatusEnum) inChanges.getFieldChange(ControlField.DI_STATUS).getNewValue();
			}

			Serializable newWqGkey = getDiWorkQueueGkey();
			Serializable oldWqGkey = newWqGkey;
			if (inChanges.hasFieldChange(ControlField.DI_WORK_QUEUE_GKEY)) {
				oldWqGkey = (Serializable) inChanges.getFieldChange(ControlField.DI_WORK_QUEUE_GKEY).getPriorValue();
				newWqGkey = (Serializable) inChanges.getFieldChange(ControlField.DI_WORK_QUEUE_GKEY).getNewValue();
			}

			final Serializable finalOldWqGkey = oldWqGkey;
			final Serializable finalNewWqGkey = newWqGkey;
			final DriveInstructionStatusEnum finalOldStatus = oldStatus;
			final DriveInstructionStatusEnum finalNewStatus = newStatus;

			// The old pair is decremented before the new pair is incremented, and each step
			// flushes on its own when its queue is found.
			decrementWqCount(finalOldStatus, finalOldWqGkey);
			incrementWqCount(finalNewStatus, finalNewWqGkey);

		}
	}

	@Override
	public void preProcessDelete(FieldChanges inOutMoreChanges) {
		super.preProcessDelete(inOutMoreChanges);
		// Only PLANNED and UNDERWAY contribute to the counters, so only they are decremented. The
		// key is captured in a local because the background job runs later, outside this call.
		Serializable finalWqGkey = getDiWorkQueueGkey();
		DriveInstructionStatusEnum finalStatus = getDiStatus();
		if (DriveInstructionStatusEnum.PLANNED.equals(finalStatus)) {
			decrementWqCount(DriveInstructionStatusEnum.PLANNED, finalWqGkey);
		} else if (DriveInstructionStatusEnum.UNDERWAY.equals(finalStatus)) {
			decrementWqCount(DriveInstructionStatusEnum.UNDERWAY, finalWqGkey);
		}
		// The job is scheduled with zero delay under the current user context and runs in its own
		// persistence template. The queue is re-posted even when no count changed.
		BackgroundQuartzJob.scheduleTask((JobExecutionContext inExecutionContext, UserContext inUserContext) -> {
			PersistenceTemplate<Void> pt = new PersistenceTemplate(inUserContext);
			if (pt.invokeRunnable(() -> {
				// Update the WorkQueue, even if no changes in count
				WorkQueue workQueue = getWorkQueue(finalWqGkey);
				if (workQueue == null) {
					// The same key is passed twice, so the helper appends a single not-found
					// message.
					appendNotFoundErrorMessage(finalWqGkey, finalWqGkey);
					return;
				}

				getXpsTaskPoster().postUpdateTasksForEntities(Collections.singletonList(workQueue));
			}).hasError()) {
				LOGGER.error("Found problem while updating WorkQueue[" + finalWqGkey + "] : "
						+ pt.getMessageCollector().toLoggableString(inUserContext));
			}
		}, getUserContext(), 0L);
	}

	@NotNull
	private Set<WorkQueue> getWqUpdateSet(Serializable inOldWqGkey, Serializable inNewWqGkey) {
		Set<WorkQueue> wqSet = new HashSet<WorkQueue>(2);

		WorkQueue oldWorkQueue = getWorkQueue(inOldWqGkey);
		if (oldWorkQueue != null) {
			wqSet.add(oldWorkQueue);
		}

		if (inNewWqGkey != inOldWqGkey) {
			WorkQueue newWorkQueue = getWorkQueue(inNewWqGkey);
			if (newWorkQueue != null) {
				wqSet.add(newWorkQueue);
			}
		}

		return wqSet;
	}

	private static void appendNotFoundErrorMessage(Serializable inFinalOldWqGkey, Serializable inFinalNewWqGkey) {
		ContextHelper.getThreadMessageCollector().appendMessage(MessageLevel.SEVERE,
				FrameworkPropertyKeys.FAILURE__FIND_BY_PK,
				null, new Object[]{"WorkQueue", inFinalOldWqGkey});
		// A second severe message is appended only when the two keys are different references.
		if (inFinalNewWqGkey != inFinalOldWqGkey) {
			ContextHelper.getThreadMessageCollector().appendMessage(MessageLevel.SEVERE,
					FrameworkPropertyKeys.FAILURE__FIND_BY_PK,
					null, new Object[]{"WorkQueue", inFinalNewWqGkey});
		}
	}

	/**
	 * Cancels this DI
	 */
	public void cancelDriveInstruction() {

		// Returning early leaves an already canceled instruction untouched, so no status change is
		// recorded.
		if (DriveInstructionStatusEnum.CANCELED == getDiStatus()) {
			return;
		}

		updateDiStatus(DriveInstructionStatusEnum.CANCELED);
	}

	private void incrementWqCount(DriveInstructionStatusEnum inStatus, Serializable inWqGkey) {
		WorkQueue wq = getWorkQueue(inWqGkey);
		if (wq != null) {
			// Statuses other than PLANNED and UNDERWAY change no counter, but they still flush.
			if (DriveInstructionStatusEnum.PLANNED.equals(inStatus)) {
				wq.incrementWqDriveInstructionPlannedCount();
			} else if (DriveInstructionStatusEnum.UNDERWAY.equals(inStatus)) {
				wq.incrementWqDriveInstructionUnderwayCount();
			}
			// Flush so the updated counts are persisted right away
			getHibernateApi().flush();
		}
	}

	private void decrementWqCount(DriveInstructionStatusEnum inStatus, Serializable inWqGkey) {
		WorkQueue wq = getWorkQueue(inWqGkey);
		if (wq != null) {
			if (DriveInstructionStatusEnum.PLANNED.equals(inStatus)) {
				wq.decrementWqDriveInstructionPlannedCount();
			} else if (DriveInstructionStatusEnum.UNDERWAY.equals(inStatus)) {
				wq.decrementWqDriveInstructionUnderwayCount();
			}
			// Flush so the updated counts are persisted right away
			getHibernateApi().flush();
		}
	}

	/**
	 * Fetches the actual entity from persistence.
	 */
	public static DriveInstruction hydrate(Serializable inPrimaryKey) {
		return (DriveInstruction) HibernateApi.getInstance().load(DriveInstruction.class, inPrimaryKey);
	}

	@NotNull
	XpsTaskPoster getXpsTaskPoster() {
		return _xpsTaskPoster;
	}

	void setXpsTaskPoster(@NotNull XpsTaskPoster inPoster) {
		_xpsTaskPoster = inPoster;
	}

	@NotNull
	HibernateApi getHibernateApi() {
		return _hibernateApi;
	}

	void setHibernateApi(@NotNull HibernateApi inHibernateApi) {
		_hibernateApi = inHibernateApi;
	}

	/**
	 * The statuses that find-or-create treats as incomplete.
	 */
	private static final List<DriveInstructionStatusEnum> ACTIVE_DI_STATUS_LIST = Arrays.asList(
			DriveInstructionStatusEnum.NONE,
			DriveInstructionStatusEnum.PLANNED,
			DriveInstructionStatusEnum.UNDERWAY
	);
	private static final Logger LOGGER = Logger.getLogger(DriveInstruction.class);
	/**
	 * Held per instance and replaceable through package-private setters. Instance-level lookups go
	 * through this field, while the static finders call HibernateApi.getInstance() directly.
	 */
	private HibernateApi _hibernateApi;
	private XpsTaskPoster _xpsTaskPoster;
}
