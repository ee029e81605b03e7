package com.talbero.control.eci.tls;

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

public class TlsEciAdapter extends AbstractEciAdapter {
	public TlsEciAdapter(@NotNull String inAdapterId, @NotNull PropertyGettable<String> inStringPropertyGettable) {
		super(inAdapterId, inStringPropertyGettable);

		// Defaults apply only when the configuration names no transformer; a configured name is
		// kept.
		if(getInboundFieldTransformerName() == null) {
			setInboundFieldTransformerName(DEFAULT_TLS_INBOUND_TRANSFORMER);
		}

		if(getOutboundFieldTransformerName() == null) {
			setOutboundFieldTransformerName(DEFAULT_TLS_OUTBOUND_TRANSFORMER);
		}
	}

	/**
	 * The adapter is ACTIVE only if every configured status function reports ACTIVE; without a configured function
	 * the default LONG_BLOCK_TIME function is used.
	 */
	// TODO: LOW: consider how expensive this method is; it might not be possible to cache this method, but it might be
	// good to know how expensive this calculation that will be done on a regular basis is.
	@NotNull
	@Override
	public EciAdapterStatusEnum getStatus() {
		// The value is a comma-separated list of StatusFunction names; without one, only
		// LONG_BLOCK_TIME is checked.
		String configuredFun = TlsAdapterMonitoringHelper.getBrokerQueueHealthFunction(getAdapterId());

		if(configuredFun == null) {
			LOGGER.debug("No configured JMS queue health function defined, use default function");
			return getStatusFromBean(TlsAdapterMonitoringHelper.StatusFunction.LONG_BLOCK_TIME);
		}

		LOGGER.debug(String.format("calculate ECI adapter status using configured functions:%s", configuredFun));

		// Unknown names are dropped, so a list with no valid name gives an empty stream and
		// allMatch yields ACTIVE. allMatch stops at the first non-ACTIVE result, so later
		// functions are not evaluated.
		return Arrays.stream(configuredFun.split(","))
				.map(s -> valueOfWrapper(s))
				.filter(f -> f != null)
				.map(f -> getStatusFromBean(f))
				.allMatch(e -> EciAdapterStatusEnum.ACTIVE.equals(e))
				? EciAdapterStatusEnum.ACTIVE : EciAdapterStatusEnum.ERROR;
	}

	@Nullable
	private static TlsAdapterMonitoringHelper.StatusFunction valueOfWrapper(@Nullable String inStatusFunctionString) {
		if(inStatusFunctionString == null) {
			return null;
		}

		try {
			// trim permits spaces after commas; valueOf still matches the constant name
			// case-sensitively.
			return TlsAdapterMonitoringHelper.StatusFunction.valueOf(inStatusFunctionString.trim());
		}
		catch(IllegalArgumentException e) {
			LOGGER.error("configured Status Function " + inStatusFunctionString + " not found", e);
			return null;
		}
	}

	/**
	 * This returns the status using bean management
	 *
	 * @param inStatusFunction Status function to calculate
	 * @return Status summary for the adapter
	 */
	@NotNull
	private EciAdapterStatusEnum getStatusFromBean(@NotNull TlsAdapterMonitoringHelper.StatusFunction inStatusFunction) {
		// Queue names are reread from the configuration for every function evaluated.
		List<String> adapterQueues = getAdapterQueueNames(getAdapterId());
		return TlsAdapterMonitoringHelper.getStatusFromBeans(getAdapterId(), adapterQueues, inStatusFunction);
	}

	@NotNull
	private static List<String> getAdapterQueueNames(@NotNull String inEciAdapterId) {
		// Outbound comes before inbound; null or empty names are skipped, so the list may be
		// empty.
		List<String> list = new ArrayList<>();

		String outboundQueueName = EciConfigurationHelper.getAdapterOutboundQueueName(inEciAdapterId);
		if(!Strings.isNullOrEmpty(outboundQueueName)) {
			list.add(outboundQueueName);
		}

		String inboundQueueName = EciConfigurationHelper.getAdapterInboundQueueName(inEciAdapterId);
		if(!Strings.isNullOrEmpty(inboundQueueName)) {
			list.add(inboundQueueName);
		}

		return list;
	}

	public static final String DEFAULT_TLS_OUTBOUND_TRANSFORMER = "DefaultN4ToTlsFieldTransformer";
	public static final String DEFAULT_TLS_INBOUND_TRANSFORMER = "DefaultTlsToN4FieldTransformer";

	private static final Logger LOGGER = Logger.getLogger(TlsEciAdapter.class);
}
