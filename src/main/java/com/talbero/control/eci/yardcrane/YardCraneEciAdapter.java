/*
 * Configures a JDBC-backed ECI adapter for yard cranes. The constructor first lets the superclass
 * set up the adapter from its id and properties. It then fills in the default inbound and outbound
 * field transformer names only where the superclass left them null. The message router is looked
 * up on each call from the CONTROL ESB configuration under a fixed bean name. The status comes
 * from the superclass's status check, called with four fixed string arguments.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import org.jetbrains.annotations.NotNull;

public class YardCraneEciAdapter extends JdbcEciAdapter {

    public static final String DEFAULT_YARD_CRANE_OUTBOUND_TRANSFORMER = "DefaultN4ToYcFieldTransformer";
    public static final String DEFAULT_YARD_CRANE_INBOUND_TRANSFORMER = "DefaultYcToN4FieldTransformer";

    public YardCraneEciAdapter(@NotNull String inAdapterId,
                               @NotNull PropertyGettable<String> inStringPropertyGettable) throws EciFailure {
        super(inAdapterId, inStringPropertyGettable);

        if (getInboundFieldTransformerName() == null) {
            setInboundFieldTransformerName(DEFAULT_YARD_CRANE_INBOUND_TRANSFORMER);
        }
        if (getOutboundFieldTransformerName() == null) {
            setOutboundFieldTransformerName(DEFAULT_YARD_CRANE_OUTBOUND_TRANSFORMER);
        }

    }

    @NotNull
    public static IEciMapProcessor<?> getMessageRouter() {
        return ControlEsbUtil.getEsbBean(IEciMapProcessor.class, EsbConfigurationTypeEnum.CONTROL, "ycSparcsEciMessageRouter");
    }

    @Override
    @NotNull
    public IEciMapProcessor<?> getEciMessageRouter() {
        return getMessageRouter();
    }

    @Override
    @NotNull
    public EciAdapterStatusEnum getStatus() {
        return getEciAdapterStatusEnum("yc_application_status_query", "EAS_STATUS", "UP", "EAS_UPDATED");
    }

}
