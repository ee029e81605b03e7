/*
 * Manages the job step configuration table, whose query the control facade builds for the current
 * user. Create, update and delete are withheld when the scoped-entity facade reports the user's
 * scope as unsupported. Deletion is routed through a chain of inner classes:
 * getEntityDeleteCommand returns a show-delete command, and its delete command uses a custom
 * submitter. That submitter checks each selected row's scope and system-provided flag before
 * deleting it. Rows it refuses are reported through messages and left in place.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.persistence.scope.IScopedEntityBizFacade;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudBizDelegate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.DeleteFormDataCommand;
import com.talbero.framework.presentation.command.IEntityCommand;
import com.talbero.framework.presentation.command.ShowDeleteFormCommand;
import com.talbero.framework.presentation.util.FrameworkUserActions;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.portal.util.AccessUtils;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

public class JobStepConfigurationSharedUiTableManager extends DefaultSharedUiTableManager {

    @Override
    public DomainQuery createQuery() {
        IControlBizFacade bizFacade = (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
        MessageCollector collector = MessageCollectorFactory.createMessageCollector();
        // Facade errors become a MessageCollectorWrapperException instead of an empty or partial
        // query.
        DomainQuery dq = bizFacade.getJobStepConfigQueryForBroadestViewableScope(FrameworkPresentationUtils.getUserContext(), collector);
        if (collector.hasError()) {
            throw new MessageCollectorWrapperException(collector);
        }
        return dq;
    }

    @Override
    public boolean isGrantedBySecurity(UserAction inAction) {
        // The scope check runs only when the base rules already allow the action, so it can narrow
        // permission but never widen it.
        boolean allowedBySecurity = super.isGrantedBySecurity(inAction);
        UserContext usercontext = FrameworkPresentationUtils.getUserContext();
        if (allowedBySecurity) {
            IScopedEntityBizFacade scopedEntityBizFacade = (IScopedEntityBizFacade) PortalApplicationContext.getBean("scopedEntityBizFacade");
            MessageCollector collector = MessageCollectorFactory.createMessageCollector();
            Boolean isScopeSupported = scopedEntityBizFacade.isUserScopeSupported(usercontext, collector);
            if (collector.hasError()) {
                throw new MessageCollectorWrapperException(collector);
            }
            // Only create, update and delete are blocked by an unsupported scope; every other
            // action keeps the base result.
            if (!isScopeSupported && (FrameworkUserActions.CREATE == inAction
                        || FrameworkUserActions.UPDATE == inAction || FrameworkUserActions.DELETE == inAction)) {
                allowedBySecurity = false;
            }
        }
        return allowedBySecurity;
    }

    /**
     * Replaces the default delete flow, so every delete from this table goes through the scoped
     * submitter below.
     */
    protected IEntityCommand getEntityDeleteCommand(String inFormId, Map inArgs) {
        return new ShowJSConfigDeleteFormCommand(inFormId);
    }


    private class ShowJSConfigDeleteFormCommand extends ShowDeleteFormCommand {

        ShowJSConfigDeleteFormCommand(String inFormId) {
            super(inFormId);
            // Wires the custom delete command at construction, before the form can submit.
            setDeleteCommand(new JobStepConfigurationDeleteFormDataCommand());
        }
    }

    private class JobStepConfigurationDeleteFormDataCommand extends DeleteFormDataCommand {
        JobStepConfigurationDeleteFormDataCommand() {
            setSubmitter(new JobStepConfigurationDeleteSubmitter());

        }
    }
    /**
     * Returns one response per primary key at the same index. For example, keys [k1, k2], where k1
     * is modifiable and k2 is system-provided, give a delete result for k1 and a refusal message
     * for k2.
     */
    public class JobStepConfigurationDeleteSubmitter implements DeleteFormDataCommand.IDeleteSubmitter {

        public BizResponse[] submit(String inEntityName, Serializable[] inPrimaryKeys) {

            BizResponse[] responses = new BizResponse[inPrimaryKeys.length];
            IControlBizFacade controlBizFacade = (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
            // Uses the enclosing manager's request context, which relies on this being an inner
            // (non-static) class.
            CrudBizDelegate crudDelegate = (CrudBizDelegate) getRequestContext().getBean("crudBizDelegate");
            for (int i = 0; i < inPrimaryKeys.length; i++) {
               UserContext usercontext = FrameworkPresentationUtils.getUserContext();
               BizResponse br = new BizResponse();
                // Classifies the row for the current user, using its system-provided and
                // scope-level fields.
                AccessUtils.AccessReturnType modifiableCheckResult = AccessUtils.checkIfScopedEntityIsModifiable(ControlField.JSC_SYSTEM_PROVIDED,
                                    usercontext, inEntityName, inPrimaryKeys[i], ControlField.JSC_SCOPE_LEVEL);

                            switch (modifiableCheckResult) {
                                case MODIFIABLE:
                                    // Only this branch reaches the delete request; its response
                                    // replaces the empty one made above.
                                    br = crudDelegate.requestDelete(usercontext, inEntityName, inPrimaryKeys[i]);
                                    break;
                                // A refused row gets a violation appended to a fresh response and
                                // is not deleted.
                                case OUT_OF_SCOPE:
                                    br.getMessageCollector().appendMessage(BizViolation.create(ControlPropertyKeys.DELETE_JS_CONFIG_NOT_ALLOWED_FOR_SCOPE, null));
                                    break;
                                case SYSTEM_PROVIDED:
                                    br.getMessageCollector().appendMessage( BizViolation.create (   
                                       ControlPropertyKeys.CANNOT_DELETE_SYS_PROVIDED_JS_CONFIG, null));
                                    break;
                                // The row may already be gone, so the message asks the user to
                                // refresh.
                                case POSSIBLY_DELETED:
                                    br.getMessageCollector().appendMessage(BizViolation.create( 
                                            FrameworkPropertyKeys.FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH, null));
                                    break;
                                // Any other result is only logged at debug level and yields an
                                // empty response with no message.
                                default:
                                    LOGGER.debug("Unexpected error querying resource for modifiable " + modifiableCheckResult);
                                    break;                                
                            }
                            responses[i] = br;
        }
            return responses;
        }
    }
    private static final Logger LOGGER = Logger.getLogger(JobStepConfigurationSharedUiTableManager.class);
}
