/*
 * Adds a per-object optional property bag to the indexable base class. Each of the three property
 * methods forwards unchanged to a BasicOptionalProperties held in a field, so the storage, lookup
 * and type rules are those of that delegate.
 */
package com.talbero.control.portal.optimization;

import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractIndexableObjectWithProperties extends AbstractIndexableObject implements IOptionalProperties {

    @Nullable
    @Override
    public <T> T getOptionalProperty(final String inKey) {
        return _optionalProperties.getOptionalProperty(inKey);
    }

    @Override
    public void setOptionalProperty(@NotNull final String inKey, final Object inValue) {
        _optionalProperties.setOptionalProperty(inKey, inValue);
    }

    @Override
    public boolean containsOptionalProperty(@NotNull final String inKey, @NotNull final Class<?> inExpectedType) {
        return _optionalProperties.containsOptionalProperty(inKey, inExpectedType);
    }

    /**
     * Created along with the object, so the delegate is never null; subclasses can also reach it
     * directly.
     */
    protected final IOptionalProperties _optionalProperties = new BasicOptionalProperties();

}
