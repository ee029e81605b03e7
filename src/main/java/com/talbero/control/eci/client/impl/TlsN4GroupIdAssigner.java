/*
 * Computes the message group id for a CHE. getGroupIdForChe splits the stored coordinate into four
 * parts and resolves scope coordinates through the argoBizFacade bean under the system user
 * context. It then loads the CHE's active work assignment through the eciBizFacade bean under a
 * user context scoped to those coordinates. The coordinate is the only instance state and the only
 * serialized field. Both beans are looked up on every call, so a deserialized instance needs a
 * live application context.
 */
package com.talbero.control.eci.client.impl;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.portal.IEciBizFacade;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Assigns the JMS message group id of a TLS message about a CHE, in the scope of the TLS adapter's coordinate:
 * the group of the CHE's active work assignment, or the CHE's own group when it has none or its move is
 * unordered.
 */
public class TlsN4GroupIdAssigner implements Serializable {

    /**
     * @param inTlsCoordinate the business coordinate (operator/complex/facility/yard) of the TLS adapter
     */
    public TlsN4GroupIdAssigner(@NotNull final String inTlsCoordinate) {
        _tlsCoordinate = inTlsCoordinate;
    }

    /**
     * @param inCheId the id of the CHE
     * @return the message group id for the CHE
     * @throws BizFailure if the scope or the active work assignment cannot be loaded
     */
    @NotNull
    public String getGroupIdForChe(@NotNull final String inCheId) {
        // The coordinate is split on "/". For example, "OP/CX/FAC/YRD" gives four parts, while
        // "OP/CX/FAC/" gives three, because split drops trailing empty strings, and so fails the
        // check with an IllegalArgumentException.
        final String[] businessCoords = SCOPE_COORD_DELIMITER_PATTERN.split(_tlsCoordinate);
        Preconditions.checkArgument(businessCoords.length == 4, "tls coordinate(%s) does not contain 4 elements", _tlsCoordinate);

        final IArgoBizFacade argoBizFacade = (IArgoBizFacade) PortalApplicationContext.getBean("argoBizFacade");
        // One collector serves both facade calls. It is checked after each call, so an error in
        // the scope lookup stops the method before the work assignment lookup.
        final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        final UserContext systemUserContext = UserContextUtils.getSystemUserContext();
        final ScopeCoordinates scopeCoordinates = argoBizFacade.getScopeCoordinates(systemUserContext, messageCollector,
                businessCoords[0], businessCoords[1], businessCoords[2], businessCoords[3]);
        assertNoErrors(messageCollector, systemUserContext);
        // The split parts are put on the scope coordinates before the scoped system user context
        // is built from them.
        scopeCoordinates.setBusinessCoords(businessCoords);
        final UserContext tlsUserContext = UserContextUtils.getSystemUserContext(scopeCoordinates);

        final IEciBizFacade eciBizFacade = (IEciBizFacade) PortalApplicationContext.getBean("eciBizFacade");
        final ValueObject waValues = eciBizFacade.loadActiveWaValuesForCheId(tlsUserContext, messageCollector, inCheId,
                ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        assertNoErrors(messageCollector, tlsUserContext);
        // A CHE with no active work assignment is grouped under itself, for example "che:C1".
        if (waValues == null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("no active WA found for CHE %s, so grouping under CHE", inCheId));
            return CHE_PREFIX + inCheId;
        }

        final Object waGkey = waValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
        if (waGkey == null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("no active WA-gkey found for CHE %s, so grouping under CHE", inCheId));
            return CHE_PREFIX + inCheId;
        }

        final Object movePurpose = waValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        // Unordered moves are grouped under the CHE even when a work assignment gkey exists.
        if (WaMovePurposeEnum.AHT_UNORDERED.equals(movePurpose) || WaMovePurposeEnum.ASC_UNORDERED.equals(movePurpose)) {
            return CHE_PREFIX + inCheId;
        }
        // For example, gkey 42 gives "wa:WA-42", so messages for CHEs on the same work assignment
        // share one group.
        return WA_PREFIX + "WA-" + waGkey;
    }

    /**
     * Throws a BizFailure carrying the collector's messages, rendered for the given user context,
     * as soon as any error has been recorded.
     */
    private static void assertNoErrors(@NotNull final MessageCollector inMessageCollector, @NotNull final UserContext inUserContext) {
        if (inMessageCollector.hasError()) {
            throw BizFailure.create(inMessageCollector.toLoggableString(inUserContext));
        }
    }

    /**
     * The version is fixed, so values written by TlsGroupIdAssignerSerializer stay readable while
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(TlsN4GroupIdAssigner.class);

    private static final Pattern SCOPE_COORD_DELIMITER_PATTERN = Pattern.compile("/");
    private static final String CHE_PREFIX = "che:";
    private static final String WA_PREFIX = "wa:";

    private final String _tlsCoordinate;
}
