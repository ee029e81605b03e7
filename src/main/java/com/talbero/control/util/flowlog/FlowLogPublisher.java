/*
 * Command-line tool that turns log files into a flow-sequence diagram file. main gathers
 * parameters through a factory and publishes only when the factory is ready and the parameters are
 * complete; otherwise it logs which of the two failed. publish sets up a FlowLogTransformer with a
 * debug subscriber and keyed inclusion and exclusion filters, in that order, then feeds it the log
 * files. It then gets a publisher from a factory, built from default and user properties merged,
 * and streams the transformed sequence to the output file.
 */
package com.talbero.control.util.flowlog;

import com.google.common.base.Function;
import com.talbero.control.util.log.ILogEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class FlowLogPublisher {
	public FlowLogPublisher(@NotNull final IFlowLogPublisherParams inFlowLogPublisherParams) {
		_flowLogPublisherParams = inFlowLogPublisherParams;
	}

	public static void main(@NotNull final String[] inArguments) throws IOException, BizViolation {
		final IFlowLogPublisherParamsFactory inFlowLogPublisherParamsFactory = new FlowLogPublisherParamsFactory(inArguments);
		// A factory that is not ready is treated as a user cancel; the second isReady check below
		// tells that case apart from incomplete parameters.
		if (inFlowLogPublisherParamsFactory.isReady()) {
			final IFlowLogPublisherParams flowLogPublisherParams = inFlowLogPublisherParamsFactory.getFlowLogPublisherParams();

			final boolean isReadyToPublish = flowLogPublisherParams.isComplete();

			LOGGER.debug(String.format("parameter value(s) collected: %s", flowLogPublisherParams));

			if (isReadyToPublish) {
				new FlowLogPublisher(flowLogPublisherParams).publish();
				// Returning here skips the failure logging below, so that logging is reached only
				// when publishing did not happen.
				return;
			}
		}

		if (!inFlowLogPublisherParamsFactory.isReady()) {
			LOGGER.info("not publishing; user canceled");
		} else {
			LOGGER.info("not publishing; incomplete parameter value(s) gathered");
		}
	}

	@NotNull
	private static Function<ILogEvent, Void> getDebugPrintingLogEntrySubscriber() {
		return new Function<ILogEvent, Void>() {
			// Each call of this method makes a new subscriber with its own counter, so numbering
			// starts at 1 and rises by one per raw entry.
			private int _entryNo;

			@Nullable
			@Override
			public Void apply(@Nullable final ILogEvent inLogEvent) {
				if (LOGGER.isDebugEnabled()) {
					// The assert is checked only while debug is enabled, so with debug off a null
					// event is passed over without error.
					assert inLogEvent != null;
					FlowLogPublisher.LOGGER.debug(String.format(FLOWLOG_RAWENTRY_DIAGNOSTICPRINT_FORMAT, ++_entryNo,
							inLogEvent.getTimestamp(), inLogEvent.getThreadName(), inLogEvent.getText()));
				}

				return null;
			}
		};
	}

	private static void printSequenceForDebug(@NotNull final Iterable<IMessageFlowSegment> inFlowSequence) {
		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		int sequenceNo = 0;
		for (final IMessageFlowSegment messageFlowSegment : inFlowSequence) {
			LOGGER.debug(String.format("%d - %s", ++sequenceNo, messageFlowSegment));
		}
	}

	private void publish() throws IOException, BizViolation {
		final FlowLogTransformer flowLogTransformer = new FlowLogTransformer();

		// Report raw log data to log4j log at DEBUG level:
		flowLogTransformer.setRawdataSubscriber(getDebugPrintingLogEntrySubscriber());

		// A null map means no filters; each entry adds one filter under its key.
		final Map<String, Pattern> inclusionFilterPatterns = _flowLogPublisherParams.getInclusionFilterPatterns();
		if (inclusionFilterPatterns != null) {
			for (final Map.Entry<String, Pattern> inclusionFilterEntry : inclusionFilterPatterns.entrySet()) {
				flowLogTransformer.setRawEntryInclusionFilter(inclusionFilterEntry.getKey(), inclusionFilterEntry.getValue());
			}
		}

		final Map<String, Pattern> exclusionFilterPatterns = _flowLogPublisherParams.getExclusionFilterPatterns();
		if (exclusionFilterPatterns != null) {
			for (final Map.Entry<String, Pattern> exclusionFilterEntry : exclusionFilterPatterns.entrySet()) {
				flowLogTransformer.setRawEntryExclusionFilter(exclusionFilterEntry.getKey(), exclusionFilterEntry.getValue());
			}
		}

		final Path[] logfilePaths = _flowLogPublisherParams.getLogfilePaths();
		if (logfilePaths != null) {
			// With no paths, accept is never called and the transformer gets no input.
			flowLogTransformer.accept(logfilePaths);
		}

		final IFlowSequencePublisherFactory flowSequencePublisherFactory = new FlowSequencePublisherFactory();
		final IFlowSequencePublisher flowSequencePublisher = flowSequencePublisherFactory.createFlowSequencePublisher(getPublisherProperties());

		final Path outputSequenceDiagramPath = _flowLogPublisherParams.getOutputFilePath();
		if (outputSequenceDiagramPath != null) {
			// The output file is created or truncated before the sequence is fetched, and
			// try-with-resources closes it even if publishing throws.
			try (final OutputStream sequenceDiagramOutputStream = Files.newOutputStream(outputSequenceDiagramPath)) {
				final List<IMessageFlowSegment> flowSequence = flowLogTransformer.getFlowSequence();
				printSequenceForDebug(flowSequence);

				LogUtils.forceLogAtInfo(LOGGER, String.format("Writing: %s", outputSequenceDiagramPath));
				flowSequencePublisher.publishFlowSequence(flowSequence, sequenceDiagramOutputStream);
			}
		}
	}


	@NotNull
	private Properties getPublisherProperties() {
		// Defaults are set first, so user properties overwrite any key they share; for example a
		// user "format" value replaces the SVG default.
		final Properties properties = new Properties();
		properties.setProperty("enabled", Boolean.TRUE.toString());
		properties.setProperty("format", PlantUmlImageFlowSequencePublisher.FORMAT_SVG);
		properties.setProperty("publisher-class", PlantUmlImageFlowSequencePublisher.class.getName());

		//user params:
		final Map userProperties = _flowLogPublisherParams.getPublisherProperties();
		if (userProperties != null) {
			properties.putAll(userProperties);
		}

		final String locationPropertyName = "locations";
		// The fixed list is used only when no "locations" value was given; an empty user value
		// counts as given and is kept.
		final String locationsPropertyValue = properties.getProperty(locationPropertyName);
		if (locationsPropertyValue == null) {
			properties.put(locationPropertyName, "taskHandlers,workflow,qcEventHandler,eventBus,worker,master,autodb");
		}
		//user params end.

		return properties;
	}


	// Arguments are the entry number, the timestamp reused by each %< field to print two-digit
	// year, month, day, hour, minute, second and milliseconds, then the thread name and the text.
	private static final String FLOWLOG_RAWENTRY_DIAGNOSTICPRINT_FORMAT = "%d - %ty%<tm%<td%<tH%<tM%<tS.%<tL: [%s] %s";
	private static final Logger LOGGER = Logger.getLogger(FlowLogPublisher.class);
	private final IFlowLogPublisherParams _flowLogPublisherParams;
}
