/*
 * Supplies two lists of values, each built from the scoped extensions of one extension type that
 * are in effect for the requesting user's context. fetchLov matches the key against the two
 * constants and passes the matching extension type to getExtensionsLov. Any other key gets null.
 */
package com.talbero.control.presentation.lovs;

import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.extension.type.IExtensionTypeId;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.lovs.Lov;
import com.talbero.framework.presentation.lovs.LovFactory;
import com.talbero.framework.presentation.lovs.key.LovKey;
import com.talbero.framework.presentation.lovs.key.LovKeyFactory;
import com.talbero.framework.presentation.lovs.list.BasicLov;
import com.talbero.framework.presentation.lovs.list.DynamicLov;
import com.talbero.framework.util.BizViolation;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class ControlLovFactory implements LovFactory {

    /**
     * Keys are compared with equals in fetchLov, so a LovKey for the same name matches these
     * constants.
     */
    public static final LovKey JOB_STEP_PROVIDER_EXTENSIONS = LovKeyFactory.valueOf("controlLov.jobStepProviderExtensions");
    public static final LovKey JOB_STEP_ESTIMATOR_EXTENSIONS = LovKeyFactory.valueOf("controlLov.jobStepEstimatorExtensions");

    @Override
    public Lov fetchLov(LovKey inLovKey, RequestContext inRequestContext) {

        if (JOB_STEP_PROVIDER_EXTENSIONS.equals(inLovKey)) {
            return getExtensionsLov(inRequestContext, ControlExtensionTypes.CTL_JOB_STEP_PROVIDER);
        } else if (JOB_STEP_ESTIMATOR_EXTENSIONS.equals(inLovKey)) {
            return getExtensionsLov(inRequestContext, ControlExtensionTypes.CTL_JOB_STEP_ESTIMATOR);
        }

        // Reached for every key other than the two constants.
        return null;
    }

    private Lov getExtensionsLov(RequestContext inRequestContext, IExtensionTypeId inExtensionType) {

        try {

            // A LinkedHashMap keeps insertion order, so the DynamicLov lists entries in the order
            // the utility returned them.
            LinkedHashMap extensions = ExtensionUtils.getEffectiveScopedExtensionsGkeyAndValueList(inRequestContext.getUserContext(), inExtensionType);

            if (extensions != null) {
                return DynamicLov.create(extensions);
            }
        } catch (BizViolation inBizViolation) {
            // The violation is logged and swallowed, so callers get the fallback list instead of
            // an exception.
            LOGGER.error(inBizViolation);
        }

        // Reached when the utility returns null or throws a BizViolation, so callers never get
        // null for a recognized key.
        return new BasicLov();
    }

    private static final Logger LOGGER = Logger.getLogger(ControlLovFactory.class);
}
