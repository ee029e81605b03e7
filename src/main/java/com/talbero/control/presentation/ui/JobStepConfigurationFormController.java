/*
 * Form controller for job step configuration entities. On open, it makes an existing entity
 * read-only unless the access check reports it modifiable. After configuration, it fills the
 * predicate widget's field list and watches the scope gkey widget, and a scope gkey change
 * regenerates the estimator and job step provider extension widgets from the current scope level
 * and gkey. The two scope metafield getters tell the inherited scope logic which fields hold the
 * scope, including the login-scope defaults that the parent class fetches on create.
 */
package com.talbero.control.presentation.ui;

import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlField;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.ui.ICarinaWidget;
import com.talbero.framework.presentation.ui.IPredicateFormWidget;
import com.talbero.framework.presentation.ui.event.CarinaFormValueEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaFormValueListener;
import com.talbero.framework.presentation.variforms.FormAction;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.portal.util.AccessUtils;

import java.io.Serializable;

public class JobStepConfigurationFormController extends FlexibleScopedEntityFormController {

    @Override
    public boolean initForm() {
        // Only saved entities are checked; a new entity with no gkey skips this block.
        if (getEntityGkey() != null) {
            UserContext usercontext = FrameworkPresentationUtils.getUserContext();
            AccessUtils.AccessReturnType editable = AccessUtils.checkIfScopedEntityIsModifiable(
                    ControlField.JSC_SYSTEM_PROVIDED, usercontext, getEntityName(), getEntityGkey(), ControlField.JSC_SCOPE_LEVEL);
            // Any result other than MODIFIABLE makes the form read-only, and the action drops to
            // VIEW before the base initForm runs.
            setReadOnly(AccessUtils.AccessReturnType.MODIFIABLE != editable);
            if (isReadOnly()) {
                setFormAction(FormAction.VIEW);
            }
        }

        return super.initForm();
    }

    @Override
    public void configure() {
        // Base configuration runs first, and the predicate fields and scope listener are added on
        // top of it.
        super.configure();
        setPredicateFields();
        addScopeGKeyListener();
    }

    /* (non-Javadoc)
     * @see com.talbero.framework.presentation.ui.ScopeEnabledFormController#getScopeGkeyMetafieldId()
     */
    @Override
    protected MetafieldId getScopeGkeyMetafieldId() {
        // The parent's fetchDefaultValues passes this and the scope level field to getLoginScope
        // when a new entity is created.
        return ControlField.JSC_SCOPE_GKEY;
    }

    /* (non-Javadoc)
     * @see com.talbero.framework.presentation.ui.ScopeEnabledFormController#getScopeLevelMetafieldId()
     */
    @Override
    protected MetafieldId getScopeLevelMetafieldId() {
        return ControlField.JSC_SCOPE_LEVEL;
    }

    /**
     * Adds a listener to scope gkey widget.
     * Triggers a reload of estimator and job step provider extension form widgets on change of scope gkey.
     */
    private void addScopeGKeyListener() {
        ICarinaWidget scopeGkeyWidget = getFormWidget(ControlField.JSC_SCOPE_GKEY);
        // A form without a scope gkey widget gets no listener, so its extensions are not reloaded
        // on scope changes.
        if (scopeGkeyWidget != null) {
            scopeGkeyWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
                @Override
                public void safeValueChanged(CarinaFormValueEvent inEvent) {
                    reloadExtensions();
                }
            });
        }
    }

    /**
     * Sets the predicate fields for the predicate vao widget.
     */
    private void setPredicateFields() {
        ICarinaWidget predicateWidget = getFormWidget(ControlBizMetafield.JSC_PREDICATE_VAO);
        UserContext userContext = FrameworkPresentationUtils.getUserContext();
        IControlBizFacade ctlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
        IPredicateFormWidget predicateFormWidget = IPredicateFormWidget.castPredicateFormWidget(predicateWidget);
        // A null result from the cast skips setting the predicate fields, leaving the widget
        // untouched.
        if (predicateFormWidget != null) {
            predicateFormWidget.setPredicateFields(ctlBizFacade.getJobStepConfigPredicateFields(
                    userContext, MessageCollectorFactory.createMessageCollector()), true);
        }
    }


    private void reloadExtensions() {
        // Estimator first, then job step provider, both keyed by the same scope level and gkey.
        generateExtension(ControlExtensionTypes.CTL_JOB_STEP_ESTIMATOR.getTypeId(), ControlGuiMetafield.JSC_ESTIMATOR);
        generateExtension(ControlExtensionTypes.CTL_JOB_STEP_PROVIDER.getTypeId(), ControlGuiMetafield.JSC_JOB_STEP_PROVIDER);
    }

    private void generateExtension(String inExtensionTypeId, MetafieldId inExtensionFieldReference) {
        Long triggerScopeLevel = (Long)getFormWidget(ControlGuiMetafield.JSC_SCOPE_LEVEL).getValue();
        // With no scope level chosen the extension widget is left unchanged, while a null gkey is
        // still passed on.
        if (triggerScopeLevel == null) {
            return;
        }
        Serializable triggerScopeGkey = (Serializable) getFormWidget(ControlGuiMetafield.JSC_SCOPE_GKEY).getValue();
        setExtensionWidgetLovKeyIfApplicable(inExtensionTypeId, inExtensionFieldReference, triggerScopeLevel, triggerScopeGkey);
    }
}
