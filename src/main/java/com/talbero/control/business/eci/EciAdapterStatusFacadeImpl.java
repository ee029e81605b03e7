/*
 * Builds one status record per configured ECI adapter and hands the list back to the caller and
 * also to the response. The adapter ids come from the ECI configuration, and the runtime status of
 * each comes from the "eciFacade" bean. The adapter's own properties supply its scope, type and
 * enabled flag. All of these are packed into an "eciAdapter" ValueObject keyed by the adapter id.
 * A nested predicate wraps the interface's static database-adapter check so it can be used where a
 * Predicate<String> is expected.
 */
package com.talbero.control.business.eci;

import com.talbero.control.ControlBizMetafield;
import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.portal.IEciAdapterStatusFacade;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.query.common.impl.QueryResultImpl;
import com.talbero.framework.util.ValueObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EciAdapterStatusFacadeImpl implements IEciAdapterStatusFacade {
    /**
     * To get adapter info for each configured ECI adapter
     */
    @Override
    public List<ValueObject> getEciAdapterStatus(BizRequest inRequest, BizResponse inOutResponse) {
        // The list is built before the try block. If the response cannot take the query result,
        // the exception is logged and the caller still receives the same list.
        List<ValueObject> adapterInfos = getAdapterInfos();
        try {
            inOutResponse.setQueryResult(new QueryResultImpl(adapterInfos));
        } catch (Exception t) {
            LOGGER.error(t);
        }
        return adapterInfos;
    }

    /**
     * Records come out in the order of getConfiguredEciAdapterIds. When no adapters are
     * configured, the result is an empty list rather than null.
     */
    @NotNull
    private static List<ValueObject> getAdapterInfos() {
        IEciConfiguration eciConfiguration = EciConfigurationHelper.getEciConfiguration();
        List<String> adapters = eciConfiguration.getConfiguredEciAdapterIds();
        List<ValueObject> adapterInfos = new ArrayList<ValueObject>(adapters.size());
        IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");
        for (String adapterId : adapters) {
            EciAdapterStatusEnum statusEnum = eciFacade.getStatus(adapterId);
            // The "coordinate", "type" and "enabled" properties are read as raw strings and may be
            // absent. Scope and type are then stored as they are, even when null.
            PropertyGettable<String> stringPropertyGettable = eciConfiguration.adapterProperties(adapterId);
            String adapterScope = stringPropertyGettable.getProperty("coordinate");
            String adapterType = stringPropertyGettable.getProperty("type");
            String enabled = stringPropertyGettable.getProperty("enabled");
            ValueObject valueObject = new ValueObject("eciAdapter");
            valueObject.setEntityPrimaryKey(adapterId);
            valueObject.setPrimaryKeyField(ControlBizMetafield.ADAPTER_ID);
            valueObject.setFieldValue(ControlBizMetafield.ADAPTER_ID, adapterId);
            // Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
            // value is stored as "false". For example, "TRUE" becomes "true" and "yes" becomes
            // "false".
            valueObject.setFieldValue(ControlBizMetafield.ADAPTER_ENABLED, Boolean.valueOf(enabled).toString());
            valueObject.setFieldValue(ControlBizMetafield.ADAPTER_SCOPE, adapterScope);
            valueObject.setFieldValue(ControlBizMetafield.ADAPTER_TYPE, adapterType);
            // The status is stored as the enum itself, not as a string like the other fields.
            valueObject.setFieldValue(ControlBizMetafield.ADAPTER_STATUS_ENUM, statusEnum);
            adapterInfos.add(valueObject);
        }
        return adapterInfos;
    }

    private static final Logger LOGGER = Logger.getLogger(EciAdapterStatusFacadeImpl.class);

    /**
     * Adapts IEciAdapterStatusFacade.isDatabaseBackedAdapter to java.util.function.Predicate, so
     * it can filter adapter type strings. The argument must not be null.
     */
    public static class IsDbAdapterTypePredicate implements Predicate<String> {
        @Override
        public boolean test(@NotNull String inAdapterType) {
            return IEciAdapterStatusFacade.isDatabaseBackedAdapter(inAdapterType);
        }
    }
}
