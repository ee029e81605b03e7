package com.talbero.external.optimization;

import com.talbero.argo.ContextHelper;
import com.talbero.external.framework.AbstractGeneralN4CodeExtension;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizFailure;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Base code extension that reads the first and second barge ratio parameters and delegates to
 * {@link #getInterleavingStrategy(Integer, Integer)} to build the interleaving strategy.
 */
public class AbstractWorkQueueInterleavingStrategy extends AbstractGeneralN4CodeExtension implements EWorkQueueInterleavingStrategy {

    /**
     * Returns null here; subclasses build the actual strategy string.
     */
    @Override
    public String getInterleavingStrategy(@NotNull Integer inFirstBargeRatio, @NotNull Integer inSecondBargeRatio) {
        return null;
    }

    /**
     * Final, so every subclass gets the same parameter checks. Both ratios must be present as
     * Integer. A missing one raises a programming failure, and a value of any other type fails on
     * the cast.
     */
    @Override
    public final String executeInternal(Map<String, Object> inParams) {

        // Custom parsing code for parameters
        Integer firstBargeRatio = (Integer) inParams.get("paramFirstBargeRatio");
        if (firstBargeRatio == null) {
            throw BizFailure.createProgrammingFailure("The DefaultWQInterleavingStrategy code extension was called without the required first barge ratio parameter");
        }
        Integer secondBargeRatio = (Integer) inParams.get("paramSecondBargeRatio");
        if (secondBargeRatio == null) {
            throw BizFailure.createProgrammingFailure("The DefaultWQInterleavingStrategy code extension was called without the required second barge ratio parameter");
        }

        return getInterleavingStrategy(firstBargeRatio, secondBargeRatio);
    }

    /**
     * Returns the message translator of the current user
     */
    protected MessageTranslator getMessageTranslator() {
        // Get user locale
        Locale locale = ContextHelper.getThreadUserContext().getUserLocale();
        // Retrieve message translator provider
        IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");

        // The translator follows the locale of the user bound to the current thread.
        return translatorProvider.getMessageTranslator(locale);
    }

}
