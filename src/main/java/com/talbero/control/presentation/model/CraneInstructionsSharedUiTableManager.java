package com.talbero.control.presentation.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.control.presentation.util.ControlUserActions;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.IPresentationHelper;
import com.talbero.framework.presentation.command.DeleteFormDataCommand;
import com.talbero.framework.presentation.command.IEntityCommand;
import com.talbero.framework.presentation.command.ShowDeleteFormCommand;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.form.DefaultDeleteSubmitter;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CraneInstructionsSharedUiTableManager extends DefaultSharedUiTableManager {

    public static final String BEAN_ID = "craneInstructionsSharedUiTableManager";

    /**
     * Constructor
     */
    public CraneInstructionsSharedUiTableManager() {
        super();
    }

    /**
     * Constructor
     */
    public CraneInstructionsSharedUiTableManager(@NotNull final RequestContext inRequestContext, @NotNull final IPresentationHelper inPresentationHelper) {
        super(inRequestContext, inPresentationHelper);
    }

    /**
     * {@inheritDoc}
     * Sorts by POW name, work queue name and slot sequence
     */
    @Override
    public DataQuery createQuery() {
        DomainQuery query = (DomainQuery) super.createQuery();
        // Rows are grouped by POW name, then by work queue name, and ordered by slot sequence
        // within a queue.
        query.setOrderings(new Ordering[]{Ordering.asc(ControlCompoundField.CI_WQ_SHIFT_POW_NAME), Ordering.asc(ControlCompoundField.CI_WQ_NAME), Ordering.asc(ControlField.CI_SLOT_SEQUENCE)});
        return query;
    }

    /**
     * On user selection of crane instructions enable or disable the undo completion, suspend and resume actions accordingly.
     *
     * @param inSerializableList A list of the rows selected in the table
     */
    @Override
    public void onSelectionChanged(List<Serializable> inSerializableList) {
        // An empty selection skips the update, leaving the three actions as they were last set.
        if (!inSerializableList.isEmpty()) {
            // Indices 0, 1 and 2 of the array are undo completion, suspend and resume; keep them
            // in step with computeActionsToEnable.
            final boolean[] enableActions = computeActionsToEnable(getCurrentSelection());
            enableActionElements(ControlUserActions.CTL_UNDO_COMPLETION_CRANE_INSTRUCTION, enableActions[0]);
            enableActionElements(ControlUserActions.CTL_SUSPEND_CRANE_INSTRUCTION, enableActions[1]);
            enableActionElements(ControlUserActions.CTL_RESUME_CRANE_INSTRUCTION, enableActions[2]);
        }
    }

    /**
     * Computes which actions to enable for the selected crane instructions. Undo completion is enabled only when all
     * are complete; suspend only when all are planned and not suspended; resume only when all are planned and suspended.
     *
     * @param inCurrentSelection The current selection of crane instructions
     * @return flags for undo completion, suspend and resume, in that order
     */

    protected boolean[] computeActionsToEnable(List<ValueHolder> inCurrentSelection) {
        CraneInstructionStatusEnum ciStatus = null;
        WiSuspendStateEnum ciSuspendStatus = null;
        // Each flag starts true and rows can only clear it, so the result is an AND over the
        // selection. An empty list leaves all three true. Example: two PLANNED rows in suspend
        // state NONE give [false, true, false], and adding a COMPLETE row makes all three false.
        boolean enableActions[] = new boolean[3];
        enableActions[0] = true;
        enableActions[1] = true;
        enableActions[2] = true;

        for (ValueHolder valueHolder : inCurrentSelection) {
            if (valueHolder.isFieldPresent(ControlField.CI_STATUS)) {
                ciStatus = (CraneInstructionStatusEnum) valueHolder.getFieldValue(ControlField.CI_STATUS);
                if (!CraneInstructionStatusEnum.COMPLETE.equals(ciStatus)) {
                    enableActions[0] = false;
                }
                // A planned row without a suspend state field disables both suspend and resume, as
                // does any row that is not planned.
                if (CraneInstructionStatusEnum.PLANNED.equals(ciStatus) && valueHolder.isFieldPresent(ControlField.CI_SUSPEND_STATE)) {
                    ciSuspendStatus = (WiSuspendStateEnum) valueHolder.getFieldValue(ControlField.CI_SUSPEND_STATE);
                    if (!WiSuspendStateEnum.NONE.equals(ciSuspendStatus)) {
                        enableActions[1] = false;
                    }
                    if (!WiSuspendStateEnum.SUSPEND.equals(ciSuspendStatus)) {
                        enableActions[2] = false;
                    }
                } else {
                    enableActions[1] = false;
                    enableActions[2] = false;
                }
            } else {
                // A row without a status field disables every action.
                enableActions[0] = false;
                enableActions[1] = false;
                enableActions[2] = false;
            }
        }
        return enableActions;
    }

    /**
     * Creates the delete CI form command that also opens for multiple selections; deletions that are not allowed
     * return an error message instead.
     *
     * @param inFormId The id of the CI delete form
     * @param inArgs   Additional Arguments, unused
     * @return the new delete CI form command
     */
    @Override
    protected IEntityCommand getEntityDeleteCommand(String inFormId, Map inArgs) {
        return new ShowCiDeleteFormCommand(inFormId);
    }

    /**
     * Class to create the delete CI form command
     */
    private class ShowCiDeleteFormCommand extends ShowDeleteFormCommand {

        /**
         * Form command, then data command, then submitter: deletes from this form go through
         * CraneInstructionsDeleteSubmitter.
         */
        ShowCiDeleteFormCommand(String inFormId) {
            super(inFormId);
            setDeleteCommand(new CraneInstructionsDeleteFormDataCommand());
        }
    }

    /**
     * Class to set CraneInstructionsDeleteSubmitter
     */
    private class CraneInstructionsDeleteFormDataCommand extends DeleteFormDataCommand {

        CraneInstructionsDeleteFormDataCommand() {
            setSubmitter(new CraneInstructionsDeleteSubmitter());
        }
    }

    /**
     * Only Planned Crane Instructions (the query fetches their Loc Gkeys) whose vessel visits are inbound, arrived or
     * working can be deleted
     */
    public class CraneInstructionsDeleteSubmitter extends DefaultDeleteSubmitter {
        @Override
        public BizResponse[] submit(String inEntityName, Serializable[] inPrimaryKeys) {
            // Only selected keys that are PLANNED come back. A count equal to the key count
            // therefore means every selected instruction is planned; any other count, including
            // zero, yields the generic cannot-delete message.
            DomainQuery ciDq = getDqCraneInstructionLocGkeys(inPrimaryKeys, CraneInstructionStatusEnum.PLANNED);
            QueryResult queryResult = FrameworkPresentationUtils.processQuery(ciDq);
            BizResponse br = new BizResponse();
            Set<Long> locGkeys = new HashSet<>();
            BizResponse[] responses = new BizResponse[1];
            if (queryResult.getTotalResultCount() != 0 && queryResult.getTotalResultCount() == inPrimaryKeys.length) {
                // Null loc gkeys are skipped and the set drops repeats. The delete stops with the
                // null-loc message only when all of them are null.
                for (int i = 0; i < queryResult.getTotalResultCount(); i++) {
                    Long locGkey = (Long) queryResult.getValue(i, ControlField.CI_SLOT_LOC_GKEY);
                    if (locGkey != null) {
                        locGkeys.add(locGkey);
                    }
                }
                if (locGkeys.isEmpty()) {
                    br.getMessageCollector().appendMessage(BizViolation.create(ControlPropertyKeys.CANNOT_DELETE_CRANE_INSTRUCTION_DUE_TO_NULL_LOC_GKEY, null));
                    responses[0] = br;
                    return responses;
                }
                // The loc gkeys are matched against carrier visit gkeys, and every distinct one
                // must hit a visit in an allowed phase. For example, three instructions on two
                // visits need both visits to be inbound, arrived or working.
                DomainQuery cvDq = getDqValidVesselVisitsForCraneInstructions(locGkeys);
                queryResult = FrameworkPresentationUtils.processQuery(cvDq);
                if (queryResult.getTotalResultCount() != 0 && queryResult.getTotalResultCount() == locGkeys.size()) {
                    // This is the only path that deletes. Every other path returns a single
                    // response holding one message.
                    return super.submit(inEntityName, inPrimaryKeys);
                } else {
                    br.getMessageCollector().appendMessage(BizViolation.create(ControlPropertyKeys.CANNOT_DELETE_CRANE_INSTRUCTION_DUE_TO_VESSEL_VISIT_PHASE, null));
                    responses[0] = br;
                    return responses;
                }
            }
            br.getMessageCollector().appendMessage(BizViolation.create(ControlPropertyKeys.CANNOT_DELETE_CRANE_INSTRUCTION, null));
            responses[0] = br;
            return responses;
        }
    }

    /**
     * Gets a DomainQuery for the carrier visits of the given keys that are inbound, arrived or working
     */
    public DomainQuery getDqValidVesselVisitsForCraneInstructions(@NotNull Set<Long> inLocGkeys) {
        return QueryUtils.createDomainQuery("CarrierVisit")
                .addDqPredicate(PredicateFactory.in(ArgoField.CV_GKEY, inLocGkeys))
                .addDqPredicate(PredicateFactory.in(ArgoField.CV_VISIT_PHASE, new CarrierVisitPhaseEnum[]{CarrierVisitPhaseEnum.INBOUND, CarrierVisitPhaseEnum.ARRIVED, CarrierVisitPhaseEnum.WORKING}));
    }

    /**
     * Only Planned Crane Instructions can be deleted
     */
    public DomainQuery getDqCraneInstructionLocGkeys(@NotNull Serializable[] inPrimaryKeys, @NotNull CraneInstructionStatusEnum inExpectedStatus) {
        DomainQuery dq = QueryUtils.createDomainQuery("CraneInstruction");
        // A null key array gets an always-false predicate, so the query returns no rows.
        if (inPrimaryKeys != null) {
            // Fetches only the slot loc gkey, which is the one value submit reads.
            return dq.addDqField(ControlField.CI_SLOT_LOC_GKEY)
                    .addDqPredicate(PredicateFactory.in(ControlField.CI_GKEY, inPrimaryKeys))
                    .addDqPredicate(PredicateFactory.eq(ControlField.CI_STATUS, inExpectedStatus));
        } else {
            return dq.addDqPredicate(PredicateFactory.alwaysFalse(ControlField.CI_GKEY));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(CraneInstructionsSharedUiTableManager.class);

}
