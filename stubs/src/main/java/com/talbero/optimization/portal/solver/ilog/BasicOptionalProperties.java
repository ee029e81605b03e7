package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the optimisation library's holder of optional named properties: keeps what is set. */
public class BasicOptionalProperties implements IOptionalProperties, Serializable {

    private static final long serialVersionUID = 1L;

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getOptionalProperty(@NotNull final String inKey) {
        return (T) _properties.get(inKey);
    }

    /**
     * Sets the property; a null value removes it.
     */
    @Override
    public void setOptionalProperty(@NotNull final String inKey, @Nullable final Object inValue) {
        if (inValue == null) {
            _properties.remove(inKey);
        } else {
            _properties.put(inKey, inValue);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean containsOptionalProperty(@NotNull final String inKey, @NotNull final Class<?> inExpectedType) {
        return inExpectedType.isInstance(_properties.get(inKey));
    }

    /**
     * Sets every property the given holder has.
     *
     * @param inProperties the holder, or null for none
     */
    public void setAllOptionalProperties(@Nullable final BasicOptionalProperties inProperties) {
        if (inProperties != null) {
            _properties.putAll(inProperties._properties);
        }
    }

    private final Map<String, Object> _properties = new HashMap<>();
}
