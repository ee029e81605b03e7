/*
 * Provides a JDBC-based ECI adapter for AutoDb. The constructor fills in default inbound and
 * outbound field transformer names when none are configured, outbound messages go through a router
 * bean looked up in the control ESB configuration, and status comes from the
 * ecs_application_status_query table. After initialization it announces itself by sending a
 * sparcs_application_status message twice through that router, first STARTING and then UP. Two
 * helpers derive a gkey and a readable identifier from an AutoDb message, using its ECIMESSAGETYPE
 * and the type-to-field table.
 */
package com.talbero.control.eci.autodb;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Override needed by AutoDbSparcs for specific inbound/outbound transformers.
 */
public class AutoDbEciAdapter extends JdbcEciAdapter {

	/**
	 * Pairs each message type with the field holding its gkey. The *_orders types read the
	 * *COM_ORDERGKEY field. Types not listed yield no gkey.
	 */
	private static final String[][] AUTODB_GKEYFIELDS = {
		{ "agv_commands", "AGVCOM_COMMANDGKEY" },
		{ "agv_orders", "AGVCOM_ORDERGKEY" },
		{ "asc_commands", "ASCCOM_COMMANDGKEY" },
		{ "asc_orders", "ASCCOM_ORDERGKEY" },
		{ "qc_commands", "QCCOM_COMMANDGKEY" },
		{ "qc_orders", "QCCOM_ORDERGKEY" }
	};

	public static final String DEFAULT_AUTODB_OUTBOUND_TRANSFORMER = "DefaultN4ToAutoDbFieldTransformer";
	public static final String DEFAULT_AUTODB_INBOUND_TRANSFORMER = "DefaultAutoDbToN4FieldTransformer";

	/**
	 * @return the AutoDbSparcs outbound message router, looked up from the control ESB configuration.
	 */
	@Deprecated
	@NotNull
	public static IEciMapProcessor<?> getAutoDbSparcsEciMessageRouter() {
		// The bean is looked up by name on every call, and nothing is cached in this class.
		return ControlEsbUtil.getEsbBean(IEciMapProcessor.class, EsbConfigurationTypeEnum.CONTROL, "autodbSparcsEciMessageRouter");
	}

	public AutoDbEciAdapter(@NotNull final String inAdapterId, @NotNull final PropertyGettable<String> inStringPropertyGettable) throws EciFailure {
		super(inAdapterId, inStringPropertyGettable);

		// fall back to the default transformers when none are configured
		if (getInboundFieldTransformerName() == null) {
			setInboundFieldTransformerName(DEFAULT_AUTODB_INBOUND_TRANSFORMER);
		}
		if (getOutboundFieldTransformerName() == null) {
			setOutboundFieldTransformerName(DEFAULT_AUTODB_OUTBOUND_TRANSFORMER);
		}
	}

	/**
	 * Override to return AutoDb outbound message router.
	 *
	 * @return outbound message router to send messages to AutoDb
	 */
	@Override
	@NotNull
	public IEciMapProcessor<?> getEciMessageRouter() {
		return getAutoDbSparcsEciMessageRouter();
	}

	@Override
	@NotNull
	public EciAdapterStatusEnum getStatus() {
		// Passes the query name, the EAS_STATUS field with its "UP" value, and the EAS_REFTIME
		// field to the inherited method, which decides the resulting enum.
		return getEciAdapterStatusEnum(
			"ecs_application_status_query",
			"EAS_STATUS", "UP",
			"EAS_REFTIME"
		);
	}

	/**
	 * Sends the N4 application status to AutoDb through the message router, "STARTING" first and then "UP".
	 */
	@Override
	public void postInitialize() {
		// The base initialization runs first, and only then are status messages sent.
		super.postInitialize();

		// send "STARTING" and then "UP" status message
		EciMessageMutator applicationStatusMessage = new EciMessageMutator("sparcs_application_status") //
			.setEciMessageField("eciAdapterId", getAdapterId()) //
			.setEciMessageField("SAS_SYSTEMID", "SPARCS N4") //
			.setEciMessageField("SAS_STATUS", "STARTING");

		IEciMapProcessor<?> autodbSparcsEciMessageRouter = getEciMessageRouter();
		autodbSparcsEciMessageRouter.processMap(applicationStatusMessage.getEciMessage());

		// Only SAS_STATUS changes, so the UP message carries the same adapter id and system id as
		// the STARTING one.
		applicationStatusMessage.setEciMessageField("SAS_STATUS", "UP");

		autodbSparcsEciMessageRouter.processMap(applicationStatusMessage.getEciMessage());
	}

	@Nullable
	public Long getAutoDbMessageGkey(@NotNull final Map<String, Object> inAutoDbEciMessageMap) {
		EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inAutoDbEciMessageMap);
		String eciMessageType = eciMessageAccessor.getEciMessageFieldValue(String.class, "ECIMESSAGETYPE");
		for (String[] gkeyFieldEntry : AUTODB_GKEYFIELDS) {
			// The table value is the receiver, so a null message type simply matches nothing
			// instead of throwing.
			if (gkeyFieldEntry[0].equals(eciMessageType)) {
				return eciMessageAccessor.getEciMessageFieldValue(Long.class, gkeyFieldEntry[1]);
			}
		}
		return null;
	}

	@Nullable
	public String getAutoDbMessageIdentifier(@NotNull final Map<String, Object> inAutoDbEciMessageMap) {
		EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inAutoDbEciMessageMap);
		String eciMessageType = eciMessageAccessor.getEciMessageFieldValue(String.class, "ECIMESSAGETYPE");
		Long gkey = getAutoDbMessageGkey(inAutoDbEciMessageMap);
		if (gkey != null) {
			return String.format("%s:%d", eciMessageType, gkey);
		}
		return eciMessageType;
	}
}
