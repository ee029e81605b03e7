/*
 * Carries the validation property map from the caller to a unit transfer validator extension,
 * together with the user context that the extension framework requires.
 */
package com.talbero.external.control;

import com.talbero.argo.ContextHelper;
import com.talbero.extension.handler.AbstractExtensionContext;
import com.talbero.framework.portal.UserContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * External calls for transferring unit are  based of whether
 * Unit Capture can be allowed or not during Transfer Allowed Validation
 *
 */
public class UnitTransferAllowedExtensionContext extends AbstractExtensionContext {

    private Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> _properties;

    /**
     * Stores the given map itself rather than a copy, so later changes by the caller are visible
     * through getProperties.
     */
    public UnitTransferAllowedExtensionContext(@NotNull UserContext inUserContext, @NotNull Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {
        super(inUserContext);
        _properties = inProperties;

    }

    /**
     * This form takes the user context bound to the current thread.
     */
    public UnitTransferAllowedExtensionContext(@NotNull Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {
        this(ContextHelper.getThreadUserContext(), inProperties);
    }

    /**
     * The description embeds the map's toString, listing every key and value.
     */
    @Override
    public String getBriefDescription() {
        return "Context for Unit Transfer Allowed : properties { " + _properties + " }";
    }

    public Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> getProperties() {
        return _properties;
    }


}
