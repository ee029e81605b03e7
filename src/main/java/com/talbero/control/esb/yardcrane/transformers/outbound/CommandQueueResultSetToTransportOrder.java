package com.talbero.control.esb.yardcrane.transformers.outbound;

import com.talbero.control.esb.yardcrane.impl.YcTransportOrder;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.util.CaseInsensitiveHashMap;

/**
 * Mule transformer that maps the database Command Queue result set into a {@link YcTransportOrder}
 * <p/>
 * The transformer builds the Yard-Crane Transport order from the column-to-value map
 * returned by Mule from executing a database Select statement. When present, the CQ_STATUS column
 * sets the order status.
 */
public class CommandQueueResultSetToTransportOrder extends AbstractTransformer {
	@SuppressWarnings("unchecked")
	@Override
	protected Object doTransform(@NotNull final Object inSrc, @NotNull final String inEncoding)
			throws TransformerException {

		// The case-insensitive copy lets "CQ_STATUS" match whatever case the database returns for
		// column names. The source map itself is not modified.
		final Map<String, Object> values = new CaseInsensitiveHashMap((Map<String, Object>) inSrc);
		final YcTransportOrder.Builder builder = new YcTransportOrder.Builder(values);
		// The status is set only when the column exists. A column that is present but holds null
		// still passes null to setToStatus.
		if (values.containsKey("CQ_STATUS")) {
			builder.setToStatus((String) values.get("CQ_STATUS"));
		}

		return builder.build();
	}

	private static final Logger LOGGER_CQRSTTO = Logger.getLogger(CommandQueueResultSetToTransportOrder.class);
}
