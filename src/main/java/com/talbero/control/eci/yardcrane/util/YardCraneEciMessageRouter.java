/*
 * Routes yard crane ECI messages through the N4 ESB router base class. The no-argument constructor
 * uses the CONTROL configuration type and an empty delivery strategy map; the second constructor
 * lets callers supply both. The two constants name vm endpoints: one inserts or updates transport
 * order acks, and one checks whether transport orders exist for a work assignment reference.
 */
package com.talbero.control.eci.yardcrane.util;

import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.control.esb.standard.routers.EciN4EsbMessageRouter;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This class handles routing EciMessages sent from a yard crane to the N4 DAO layer
 */
public class YardCraneEciMessageRouter extends EciN4EsbMessageRouter {

    public static final String ESBENDPOINT_YCTO_INSERT_OR_UPDATE = "vm://updateYCTransportOrderAckSparcsFlowEndpoint";
    public static final String ESBENDPOINT_YCTO_EXISTS_BY_WAREF_SELECT = "vm://selectExistsInYCTransportOrdersForWaRefFromN4Flow";

    public YardCraneEciMessageRouter() {
        super(EsbConfigurationTypeEnum.CONTROL, getEciMessageDeliveryStrategyMap());
    }

    public YardCraneEciMessageRouter(@NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum, @NotNull final Map<String, IEciEsbMessageDeliveryStrategy> inEciMessageDeliveryStrategyMap) {
        super(inEsbConfigurationTypeEnum, inEciMessageDeliveryStrategyMap);
    }

    private static Map<String, IEciEsbMessageDeliveryStrategy> getEciMessageDeliveryStrategyMap() {
        // Collections.emptyMap is immutable, so strategies cannot be added to this default map
        // later.
        return Collections.emptyMap();
    }

}
