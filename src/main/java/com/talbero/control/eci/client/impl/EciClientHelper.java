/*
 * Turns an ECI adapter id into a system user context scoped to the business coordinates that the
 * adapter is configured for. The reader supplies a slash-separated coordinate string, which must
 * split into exactly four parts. Those parts are resolved to scope coordinates through the Argo
 * business facade under the plain system context, and the result seeds the scoped system context.
 * The facade and the collector are fetched from their suppliers on each call.
 */
package com.talbero.control.eci.client.impl;

import com.google.common.base.Preconditions;
import com.talbero.argo.portal.ArgoBizFacadeSupplier;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.control.eci.client.api.IEciClientHelper;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.IUserContextProvider;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorSupplier;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves the user context of an ECI client adapter from the business coordinates it is configured for.
 */
public class EciClientHelper implements IEciClientHelper {

    /**
     * @param inEciClientPropertyReader    the reader of the ECI client settings
     * @param inUserContextProvider        the provider of system user contexts
     * @param inArgoBizFacadeSupplier      the supplier of the facade that resolves scope coordinates
     * @param inMessageCollectorSupplier   the supplier of message collectors
     */
    public EciClientHelper(@NotNull final IEciClientPropertyReader inEciClientPropertyReader,
                           @NotNull final IUserContextProvider inUserContextProvider,
                           @NotNull final ArgoBizFacadeSupplier inArgoBizFacadeSupplier,
                           @NotNull final MessageCollectorSupplier inMessageCollectorSupplier) {
        _eciClientPropertyReader = inEciClientPropertyReader;
        _userContextProvider = inUserContextProvider;
        _argoBizFacadeSupplier = inArgoBizFacadeSupplier;
        _messageCollectorSupplier = inMessageCollectorSupplier;
    }

    /**
     * {@inheritDoc}
     *
     * @throws BizFailure if the coordinates of the adapter cannot be resolved
     */
    @NotNull
    @Override
    public UserContext getEciUserContext(@NotNull final String inEciAdapterId) {
        final String eciCoordinates = _eciClientPropertyReader.getEciCoordinates(inEciAdapterId);
        // For example, "A/B/C/D" splits into four parts and passes the check below, while "A/B/C"
        // gives three and fails it with IllegalArgumentException. Split drops trailing empty
        // parts, so "A/B/C/" also gives three.
        final String[] businessCoords = SCOPE_COORD_DELIMITER_PATTERN.split(eciCoordinates);
        Preconditions.checkArgument(businessCoords.length == 4, "eci coordinates(%s) of adapter(%s) do not contain 4 elements",
                                    eciCoordinates, inEciAdapterId);

        final MessageCollector messageCollector = _messageCollectorSupplier.get();
        final UserContext systemUserContext = _userContextProvider.getSystemUserContext();
        final IArgoBizFacade argoBizFacade = _argoBizFacadeSupplier.get();
        final ScopeCoordinates scopeCoordinates = argoBizFacade.getScopeCoordinates(systemUserContext, messageCollector,
                businessCoords[0], businessCoords[1], businessCoords[2], businessCoords[3]);
        // Errors of the lookup are read from the collector and turned into a BizFailure, with the
        // collector's loggable text, before the scope coordinates are used.
        if (messageCollector.hasError()) {
            throw BizFailure.create(messageCollector.toLoggableString(systemUserContext));
        }
        // Attaches the four raw parts to the resolved coordinates before they seed the scoped
        // context.
        scopeCoordinates.setBusinessCoords(businessCoords);
        return _userContextProvider.getSystemUserContext(scopeCoordinates);
    }

    private static final Pattern SCOPE_COORD_DELIMITER_PATTERN = Pattern.compile("/");

    private final IEciClientPropertyReader _eciClientPropertyReader;
    private final IUserContextProvider _userContextProvider;
    private final ArgoBizFacadeSupplier _argoBizFacadeSupplier;
    private final MessageCollectorSupplier _messageCollectorSupplier;
}
