package com.talbero.control.eci.dtls;

import com.google.common.base.Strings;
import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciAdapter;
import com.talbero.control.eci.basetls.api.TlsAdapterMonitoringHelper;
import com.talbero.control.util.PropertyGettable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ECI adapter implementation for DTLS
 *
 */
public class DtlsEciAdapter extends AbstractEciAdapter {

	public static final String DEFAULT_DTLS_OUTBOUND_TRANSFORMER = "DefaultN4ToDtlsFieldTransformer";
	public static final String DEFAULT_DTLS_INBOUND_TRANSFORMER = "DefaultDtlsToN4FieldTransformer";

	/**
	 * Creates the DTLS ECI adapter.
	 *
	 * @param inAdapterId        - adapter id
	 * @param inPropertyGettable - property gettable
	 */
	public DtlsEciAdapter(@NotNull String inAdapterId, @NotNull PropertyGettable<String> inPropertyGettable) {
		// Defaults are applied after super, so a name already set there is kept. They only fill in
		// a name that is still null.
		super(inAdapterId, inPropertyGettable);

		//Set the default if no transformer name is configured
		if (getInboundFieldTransformerName() == null) {
			setInboundFieldTransformerName(DEFAULT_DTLS_INBOUND_TRANSFORMER);
		}

		//Set the default if no transformer name is configured
		if (getOutboundFieldTransformerName() == null) {
			setOutboundFieldTransformerName(DEFAULT_DTLS_OUTBOUND_TRANSFORMER);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	public EciAdapterStatusEnum getStatus() {
		String configuredFun = TlsAdapterMonitoringHelper.getBrokerQueueHealthFunction(getAdapterId());

		if (configuredFun == null) {
			LOGGER.debug("No configured JMS queue health function defined, use default function");
			return getStatusFromBean(TlsAdapterMonitoringHelper.StatusFunction.LONG_BLOCK_TIME); //Default function is to be used if one is not specified explicitly
		}
		LOGGER.debug(String.format("calculate ECI adapter status using configured functions:%s", configuredFun));
		// Each comma-separated name is trimmed and parsed, and unknown names are logged and
		// dropped. The status is ACTIVE only if every recognised function reports ACTIVE. Example:
		// "LONG_BLOCK_TIME, bogus" checks only LONG_BLOCK_TIME. If no name is recognised, allMatch
		// on the empty stream is true, so the status is ACTIVE.
		return Arrays.stream(configuredFun.split(","))
					.map(s -> valueOfWrapper(s))
					.filter(f -> f != null)
					.map(f -> getStatusFromBean(f))
					.allMatch(e -> EciAdapterStatusEnum.ACTIVE.equals(e))
					?
							EciAdapterStatusEnum.ACTIVE :
							EciAdapterStatusEnum.ERROR;
	}

	@Nullable
	private static TlsAdapterMonitoringHelper.StatusFunction valueOfWrapper(@Nullable String inStatusFunctionString) {
		if (inStatusFunctionString == null) {
			return null;
		}
		try {
			// Trimming allows spaces after commas in the configured list. An unknown name yields
			// null rather than throwing, so one bad entry does not abort the whole status check.
			return TlsAdapterMonitoringHelper.StatusFunction.valueOf(inStatusFunctionString.trim());
		} catch (IllegalArgumentException e) {
			LOGGER.error("configured Status Function " +  inStatusFunctionString + " not found", e);
			return null;
		}
	}

	@NotNull
	private EciAdapterStatusEnum getStatusFromBean(@NotNull TlsAdapterMonitoringHelper.StatusFunction inStatusFunction) {
		// Queue names are read again on every call rather than cached.
		List<String> adapterQueues = getAdapterQueueNames(getAdapterId());
		return TlsAdapterMonitoringHelper.getStatusFromBeans(getAdapterId(), adapterQueues, inStatusFunction);
	}

	/**
	 * Get the list of JMS Queues which are configured for an ECI Adapter
	 *
	 * @param inEciAdapterId - ECI Adapter id whose queues to find
	 * @return the string list of adapter queue names
	 */
	@NotNull
	private static List<String> getAdapterQueueNames(@NotNull String inEciAdapterId) {
		// Outbound comes first, then inbound. A null or empty name is left out, so the list can be
		// empty.
		List<String> list = new ArrayList<>();	// return the list of both inbound and outbound queue name

		String outboundQueueName = EciConfigurationHelper.getAdapterOutboundQueueName(inEciAdapterId);
		if (!Strings.isNullOrEmpty(outboundQueueName)) {
			list.add(outboundQueueName);
		}

		String inboundQueueName = EciConfigurationHelper.getAdapterInboundQueueName(inEciAdapterId);
		if (!Strings.isNullOrEmpty(inboundQueueName)) {
			list.add(inboundQueueName);
		}

		return list;
	}

	private static final Logger LOGGER = Logger.getLogger(DtlsEciAdapter.class);
}
