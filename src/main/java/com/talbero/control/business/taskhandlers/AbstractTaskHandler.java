package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.util.FlowLogger;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for task handlers. Handles activity logging for the "flow" module and provides a number of
 * gettors for workflow event fields.
 */
public abstract class AbstractTaskHandler {

    /**
     * Loads the (core) work assignment whose GKEY is the primary key for the given event (which might be a derived
     * event). If the work assignment's CHE kind is not the type supported by this task handler (as specified by
     * {@link #isSupportedCheKind}), then the task handler doesn't need to run.
     *
     * @param inParm contains the event.
     * @return true if it is OK to run the task, false if it's not.
     */
    public boolean loadWorkAssignment(@NotNull Map<String, Object> inParm) {
        // The event must be stored under "WORKFLOW_EVENT". If it is missing, the next line throws
        // a NullPointerException rather than returning false.
        IBusEvent baseBusEvent = (IBusEvent) inParm.get("WORKFLOW_EVENT");
        // Get the name of the entity watched.
        String entityType = baseBusEvent.getPrimaryEntityName();
        // Any entity other than a work assignment is treated as a wiring error. The caller gets a
        // BizFailure thrown, not a false result.
        if (!"WorkAssignment".equals(entityType)) {
            throw BizFailure.createProgrammingFailure("Unsupported entity type: " + entityType);
        }
        // Get the gkey of the work assignment which triggered the event.
        Long waGkey = (Long) baseBusEvent.getFieldValue(baseBusEvent.getPrimaryKeyField());
        // Get the actual work assignment record.
        _workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
        // Check if the work assignment exists.
        if (_workAssignment == null) {
            // _workAssignment has already been overwritten with null here, so getWorkAssignment()
            // returns null after this false result.
            LOGGER.error(getTaskHandlerName() + ":Work Assignment [" + waGkey + "] not found - request ignored");
            return false;
        }
        String wfEventGkey = baseBusEvent.getEventId();
        // This flow log entry is written before the CHE kind and status checks. Tasks abandoned
        // below still show up in the flow log. It also assumes the work assignment has a CHE.
        FLOW_LOGGER.log(getTaskHandlerName(), wfEventGkey,
                String.format("%s(%s:%s)", getTaskHandlerName(), _workAssignment.getWorkassignmentChe()
                        .getCheShortName(), _workAssignment.getWorkassignmentGkey()), "taskHandlers");
        // Task handlers are CHE kind specific...
        CheKindEnum waCheKind = _workAssignment.getWorkassignmentChe().getCheKindEnum();
        // The CHE kind is checked before the status. In both false cases _workAssignment stays
        // loaded, so getWorkAssignment() still returns it.
        if (!isSupportedCheKind(waCheKind)) {
            LOGGER.warn(getTaskHandlerName() + ":" + ControlUtils.describeWaInclWi(_workAssignment) +
                    " abandoned, che kind not allowed " + waCheKind.getName());
            return false;
        }

        // Task handlers apply only to certain statuses...
        if (!isWaStatusSuitableForThisTaskHandler()) {
            LOGGER.warn(getTaskHandlerName() + ":" + ControlUtils.describeWaInclWi(_workAssignment) +
                    " abandoned, unsuitable status");
            return false;
        }

        LOGGER.info(getTaskHandlerName() + ":" + ControlUtils.describeWaInclWi(_workAssignment));
        return true;
    }

    /**
     * Says whether the given CHE kind is supported by this task handler.
     *
     * @param inKind CHE kind in question.
     * @return true if it's supported.
     */
    protected abstract boolean isSupportedCheKind(CheKindEnum inKind);

    /**
     * Check whether the work assignment status is consistent with this task handler.
     *
     * @return true if it's consistent, false if not.
     */
    protected boolean isWaStatusSuitableForThisTaskHandler() {
        // This default accepts any active status. It reads _workAssignment, so it is only
        // meaningful once loadWorkAssignment has loaded one.
        return _workAssignment.hasSomeActiveStatus();
    }

    /**
     * Returns the value of an event metafield as a String.
     *
     * @param inParm        contains the event.
     * @param inMetafieldId the metafield ID.
     * @return the value as a String.
     */
    public String getEventStringField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
        IBusEvent baseBusEvent = (IBusEvent) inParm.get("WORKFLOW_EVENT");
        return (String) baseBusEvent.getFieldValue(inMetafieldId);
    }

    /**
     * Returns the value of an event metafield as a Double, or null.
     *
     * @param inParm        contains the event.
     * @param inMetafieldId the metafield ID.
     * @return the value as a Double or null.
     */
    @Nullable
    public Double getEventDoubleField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
        IBusEvent baseBusEvent = (IBusEvent) inParm.get("WORKFLOW_EVENT");
        Object value = baseBusEvent.getFieldValue(inMetafieldId);
        if (value == null) {
            return null;
        }
        // Any non-Double is converted through its text form. For example, Integer 5 becomes "5"
        // and then 5.0. Non-numeric text throws NumberFormatException. Unlike the Integer and Long
        // getters, this one never warns about an absent field.
        if (!(value instanceof Double) && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Returning value of metafield " + inMetafieldId + " (" + value + ") as a Double.");
        }
        return Double.parseDouble(value.toString());
    }

    /**
     * Returns the value of an event metafield as an Integer, or null.
     *
     * @param inParm        contains the event.
     * @param inMetafieldId the metafield ID.
     * @return the value as an Integer or null.
     */
    @Nullable
    public Integer getEventIntegerField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
        Object value = getEventObjectField(inParm, inMetafieldId);
        if (value == null) {
            return null;
        }
        // The value is parsed from its text form. A Long 7 gives 7, but a Double 7.0 gives "7.0"
        // and throws NumberFormatException, as does any value outside the int range.
        return Integer.parseInt(value.toString());
    }

    /**
     * Returns the value of an event metafield as a Long, or null.
     *
     * @param inParm        contains the event.
     * @param inMetafieldId the metafield ID.
     * @return the value as a Long or null.
     */
    @Nullable
    public Long getEventLongField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
        Object value = getEventObjectField(inParm, inMetafieldId);
        if (value == null) {
            return null;
        }
        // The value is parsed from its text form, so a Double such as 3.0 throws
        // NumberFormatException here. Integer values convert fine.
        return Long.parseLong(value.toString());
    }

    /**
     * Returns the value of an event metafield as an Object, or null. Logs a warning if the field is not present in
     * the event.
     *
     * @param inParm        contains the event.
     * @param inMetafieldId the metafield ID.
     * @return the value as an Object or null.
     */
    public Object getEventObjectField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
        IBusEvent baseBusEvent = (IBusEvent) inParm.get("WORKFLOW_EVENT");
        Object result = baseBusEvent.getFieldValue(inMetafieldId);
        // A field that is present but null is returned silently. Only a field absent from the
        // event is logged as a warning.
        if (result == null && !baseBusEvent.isFieldPresent(inMetafieldId)) {
            // The field is missing from the event altogether.
            LOGGER.warn("getEventObjectField did not find field " + inMetafieldId.getFieldId() + " in " + baseBusEvent);
        }
        return result;
    }

    /**
     * Returns the value of an event metafield as a Date; if null, returns <code>ArgoUtils.timeNow</code>.
     *
     * @param inParam       contains the event.
     * @param inMetafieldId the metafield ID.
     * @return the value as a Date, or the current time if the value is null.
     */
    @NotNull
    public Date getEventDateField(@NotNull Map<String, Object> inParam, @NotNull MetafieldId inMetafieldId) {
        IBusEvent baseBusEvent = (IBusEvent) inParam.get("WORKFLOW_EVENT");
        // This assert only runs when assertions are enabled. Otherwise a missing event fails with
        // a NullPointerException on the next line.
        assert (baseBusEvent != null);
        Object value = baseBusEvent.getFieldValue(inMetafieldId);
        // A null timestamp is replaced by the current time. Callers cannot tell a missing time
        // from a real one. A non-null value of another type throws ClassCastException at the cast
        // below.
        if (value == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String
                        .format("Received null timestamp for metafieldId(%s), returning system time", inMetafieldId));
            }
            return ArgoUtils.timeNow();
        }
        return (Date) value;
    }

    /**
     * Creates a <code>LocPosition</code> from three event metafields.
     *
     * @param inParm              contains the event.
     * @param inFieldForLocType   metafield for location type.
     * @param inFieldForLocId     metafield for location id
     * @param inFieldForLocSlot   metafield for location slot.
     * @return the value as a LocPosition or null.
     */
    private LocPosition getEventLocPosField(@NotNull Map<String, Object> inParm,
                                            MetafieldId inFieldForLocType,
                                            MetafieldId inFieldForLocId,
                                            MetafieldId inFieldForLocSlot) {
        IBusEvent baseBusEvent = (IBusEvent)inParm.get("WORKFLOW_EVENT");
        LocTypeEnum unitLocType = (LocTypeEnum) baseBusEvent.getFieldValue(inFieldForLocType);
        String unitLocId = (String) baseBusEvent.getFieldValue(inFieldForLocId);
        String unitLocSlot = (String) baseBusEvent.getFieldValue(inFieldForLocSlot);
        // Default length used to resolve the position.
        EquipBasicLengthEnum unitBasicLen = EquipBasicLengthEnum.BASIC20;
        // All three fields must be non-null. If any one is missing, an error is logged and null is
        // returned.
        if (unitLocType != null && unitLocId != null && unitLocSlot != null) {
            return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), unitLocType, unitLocId, unitLocSlot,
                    null, unitBasicLen);
        } else {
            LOGGER.error("Too little data inside getEventLocPosField()");
        }
        return null;
    }
    /**
     * Returns the value of an event ECI position field, or null.
     *
     * @param inParm        contains the event.
     * @param inFieldForEciPos metafield
     * @return the value as an EciPosition or null.
     */
    public EciPosition getEventEciPosField(@NotNull Map<String, Object> inParm, MetafieldId inFieldForEciPos) {
        // A field holding anything other than an EciPosition throws ClassCastException. An absent
        // field returns null, with the warning from getEventObjectField.
        return (EciPosition) getEventObjectField(inParm, inFieldForEciPos);
    }
    /**
     * Returns the unit origin ECI position of the event, or null.
     *
     * @param inParm contains the event.
     * @return the value as an EciPosition or null.
     */
    public EciPosition getEventOriginLocPosField(@NotNull Map<String, Object> inParm) {
        return getEventEciPosField(inParm, EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
    }
    /**
     * Returns the unit previous ECI position of the event, or null.
     *
     * @param inParm contains the event.
     * @return the value as an EciPosition or null.
     */
    public EciPosition getEventPrevLocPosField(@NotNull Map<String, Object> inParm) {
        return getEventEciPosField(inParm, EciBizMetafield.ECI_UNIT_PREV_POSITION);
    }
    /**
     * Returns the unit current ECI position of the event, or null.
     *
     * @param inParm contains the event.
     * @return the value as an EciPosition or null.
     */
    public EciPosition getEventCurLocPosField(@NotNull Map<String, Object> inParm) {
        return getEventEciPosField(inParm, EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
    }
    /**
     * Returns the CHE actual ECI position of the event, or null.
     *
     * @param inParm contains the event.
     * @return the value as an EciPosition or null.
     */
    public EciPosition getEventCheActualPosField(@NotNull Map<String, Object> inParm) {
        return getEventEciPosField(inParm, EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
    }
    /**
     * Returns the CHE planned destination ECI position of the event, or null.
     *
     * @param inParm contains the event.
     * @return the value as an EciPosition or null.
     */
    public EciPosition getEventCheDestinationPosField(@NotNull Map<String, Object> inParm) {
        return getEventEciPosField(inParm, EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POSITION);
    }
    /**
     * Returns the CHE origin ECI position of the event, or null.
     *
     * @param inParm contains the event.
     * @return the value as an EciPosition or null.
     */
    public EciPosition getEventCheOriginPosField(@NotNull Map<String, Object> inParm) {
        return getEventEciPosField(inParm, EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION);
    }
    /**
     * Returns the first container ECI position of the event, or null.
     *
     * @param inParm contains the event.
     * @return the value as an EciPosition or null.
     */
    public EciPosition getEventCntr1PosField(@NotNull Map<String, Object> inParm) {
        return getEventEciPosField(inParm, EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION);
    }
    /**
     * Returns the second container ECI position of the event, or null.
     *
     * @param inParm contains the event.
     * @return the value as an EciPosition or null.
     */
    public EciPosition getEventCntr2PosField(@NotNull Map<String, Object> inParm) {
        return getEventEciPosField(inParm, EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION);
    }
    /**
     * Create a standard return map for this package of task handlers.
     *
     * @param inSuccess <code>true</code> if the task succeeded.
     * @return a Map holding the task result as "true" or "false".
     */
    @NotNull
    public Map<String, Object> makeResultMap(boolean inSuccess) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // The result is stored as the string "true" or "false", not as a Boolean.
        resultMap.put("WORKFLOW_TASK_RESULT", inSuccess ? "true" : "false");
        return resultMap;
    }

    @NotNull
    @SuppressWarnings("unused")
    protected IControlManager getControlManager() {
        // The bean is looked up again on every call. Nothing is cached in this class.
        return (IControlManager) Roastery.getBean("controlManager");
    }

    @NotNull
    @SuppressWarnings("unused")
    protected IControlDispatcher getControlDispatcher() {
        return (IControlDispatcher) Roastery.getBean("controlDispatcher");
    }

    protected void advanceWorkAssignmentStatus(@Nullable WaStatusEnum inExpectedCurStatus,
                                               @NotNull WaStatusEnum inNewStatus) throws BizViolation {
        // This acts on the work assignment held by this handler. Call it only after
        // loadWorkAssignment has returned true, because otherwise it may be null or one that was
        // abandoned.
        getControlManager().advanceWorkAssignmentStatus(_workAssignment, inExpectedCurStatus, inNewStatus);
    }

    @Nullable
    public WorkAssignment getWorkAssignment() {
        return _workAssignment;
    }

    /**
     * The simple class name prefixes every log line and flow log entry, so renaming a subclass
     * changes its log output.
     */
    protected String getTaskHandlerName() {
        return this.getClass().getSimpleName();
    }

    public static final Logger LOGGER = Logger.getLogger(AbstractTaskHandler.class);
    /**
     * One FlowLogger instance is shared by every task handler.
     */
    public static final FlowLogger FLOW_LOGGER = new FlowLogger();

    /**
     * This is replaced on every loadWorkAssignment call, including with null when the record is
     * not found. It is per-instance state that the status and advance methods rely on.
     */
    protected WorkAssignment _workAssignment;
}
