package com.talbero.control.presentation.ui;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.scope.EntityScoper;
import com.talbero.framework.persistence.scope.IScopedEntityBizFacade;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.ui.ScopeEnabledFormController;
import com.talbero.framework.presentation.variforms.FormAction;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

/**
 *
 * A scoped entity form controller for "Control" scoped entities.
 * The Control framework is capable of operating in environments where users are not restricted to a SINGLE_SCOPE.
 *
 * Since control scopes a user is allowed to operate in can be very wide and cover multiple top level scopes,
 * if this scope needs to be overridden with a default value, this form controller can be used.
 * An example is the case where the entity scope is "EL_ENTERPRISE", and this level of hierarchy needs
 * to be inherited from above.
 *
 */
public abstract class FlexibleScopedEntityFormController extends ScopeEnabledFormController {

	/* (non-Javadoc)
	 * @see com.talbero.framework.presentation.ui.ScopeEnabledFormController#afterValuesAssigned()
	 */
	@Override
	public void afterValuesAssigned() {
		// Base values are assigned first, so the login-scope defaults below overwrite them.
		super.afterValuesAssigned();
		// Only new records get defaults. VIEW and edit keep the scope already stored on the
		// entity.
		if (FormAction.CREATE == getFormAction()) {
			// The cast holds because fetchDefaultValues always builds a ValueObject.
			ValueObject valueObject = (ValueObject) fetchDefaultValues();
			setWidgetValuesFromVao(valueObject);
		}
	}

	/**
	 * Returns a VO with the login scope fields set.
	 * @return ValueObject with login scope fields set
	 */
	private ValueHolder fetchDefaultValues() {
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

		EntityScoper scoper = (EntityScoper)Roastery.getBean("entityScoper");
		IScopedEntityBizFacade facade = (IScopedEntityBizFacade) PortalApplicationContext.getBean("scopedEntityBizFacade");
		// Login scope is resolved at the scoper's most specific supported level and written into
		// this form's scope level and gkey fields.
		ValueObject loginValues = facade.getLoginScope(FrameworkPresentationUtils.getUserContext(),
				messageCollector,
				getScopeLevelMetafieldId(),
				getScopeGkeyMetafieldId(),
				scoper.getMostSpecificSupportedScopeEnum().getScopeLevel());
		ValueObject defaultValues = new ValueObject(null);
		defaultValues.appendValueObject(loginValues);
		return defaultValues;
	}
}
