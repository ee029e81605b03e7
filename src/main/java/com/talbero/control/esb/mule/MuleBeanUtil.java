/*
 * Finds every object of a named class in the Mule registry. The Mule context arrives through
 * setMuleContext, which has to run before getBeansOfType is called, since the lookup reads the
 * registry from that context.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Preconditions;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;

/**
 * Utility to look up beans of a given type in the Mule registry.
 */
public class MuleBeanUtil implements MuleContextAware {
    public void setMuleContext(MuleContext inContext) {
        this._muleContext = inContext;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("created(%s) for(%s)", super.toString(), _muleContext));
        }
    }

    @NotNull
    public <T> Collection<? extends T> getBeansOfType(@NotNull String inClassName) throws ClassNotFoundException {
        // A name the class loader cannot resolve ends the call with ClassNotFoundException.
        Class<?> beanClass = Class.forName(inClassName);

        // T is chosen by the caller and is not checked against the looked-up class.
        @SuppressWarnings("unchecked")
        final Collection<? extends T> beans = (Collection<? extends T>) _muleContext.getRegistry().lookupObjects(beanClass);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getBeansOfType(%s) returns(%s)", inClassName, beans));
        }

        Preconditions.checkNotNull(beans, "no bean(s) of type(%s) found", inClassName);

        return beans;
    }

    // ------------------------------------------------------------------------
    // DATA

    private static final Logger LOGGER = Logger.getLogger(MuleBeanUtil.class);

    private MuleContext _muleContext;
}
