package com.talbero.control.util.flowlog;

import com.google.common.base.Function;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.log.DefaultLogEvent;
import com.talbero.control.util.log.ILogEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transforms FLOWLOG entries stored in an input stream (a file or the output of Log4J logger)
 * to subscribers of FLOWLOG entries.  Prepares subscribers of FLOWLOG entries of such entries
 * in the order they appeared in the input stream.  Allows filtering entry fields.
 *
 * <p>
 *   Here's sample FLOWLOG log line:
 * <pre>
 *   2013/06/19 10:33:21:730 [E_jobQ_2-10B:0:0:B] FLOWLOG:FVQJ_MSG_SRVR:FVQJ:1371137056343.2:[fvQ.scgw.ProxyMsg] BD=BILL_PADS
 * </pre>
 * </p>
 *
 * <p>
 *   Sample usage:
 * <pre>
 * FlowLogTransformer transformer = new FlowLogTransformer();
 *
 * // if we want raw data we can subscribe to it:
 * transformer.setRawdataSubscriber(this);
 *
 * // if we want to add filters, we can:
 * transformer.setRawEntryInclusionFilter("locations", Pattern.compile("^(DS3_.*|Q0)$"));
 *
 * transformer.accept(inLogFile);
 *
 * List<IMessageFlowSegment>  messageFlowSegments = transformer.getFlowSequence();
 * </pre>
 * </p>
 *
 */
public class FlowLogTransformer implements Function<ILogEvent, Void>
{
    /**
     * Groups 1 to 3 stop at the next ':', and group 4 takes the rest of the line, colons included.
     * For the sample line above this gives location "FVQJ_MSG_SRVR", flow "FVQJ", id
     * "1371137056343.2" and name "[fvQ.scgw.ProxyMsg] BD=BILL_PADS".
     */
    public static final Pattern FLOWLOG_ENTRY_PATTERN =
                        Pattern.compile("FLOWLOG:([^:]*):([^:]*):([^:]*):(.*)");

    /**
     * The leading ".*?" is reluctant, so the captured name is the text after the first '[' on the line,
     * up to the next ']' or the end of the line.
     */
    public static final Pattern  FLOWLOG_LOGLINE_THREADNAME_PATTERN = Pattern.compile("^.*?\\[([^\\]]*)");

    /**
     * This is a format tail, not a full format: it must follow a "%n$" prefix, and each "%<"
     * reuses that same Date argument. 2013/06/19 10:33:21.730 formats as "130619103321.730".
     */
    public static final String  TIMESTAMP_FORMAT = "ty%<tm%<td%<tH%<tM%<tS.%<tL";
    // FlowLog format:  locationId,flowId,messageId,messageName,timestamp
    public static final String  FLOWLOG_RAWLOGENTRY_FORMAT = "%1$s,%2$s,%3$s,%4$s,%5$" +
                                                             TIMESTAMP_FORMAT;

    /**
     * Epoch zero marks an unparseable timestamp, so such observations sort before all dated ones
     * in getFlowSequence.
     */
    public static final Date    UNKNOWN_DATE_VALUE = new Date(0);

    public static final String  UNKNOWN_THREAD_NAME = "?thread?";

    /**
     * Every instance shares this one formatter, and SimpleDateFormat keeps mutable state, so
     * parseLogLine calls must not overlap. Parsing starts at the first character, so a line not
     * beginning with this date pattern falls back to UNKNOWN_DATE_VALUE.
     */
    public static final DateFormat  STANDARD_LOGFILE_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    //CONSTANTS FOR VARIOUS REGEX PATTERNS
    public static final String  FILTER_LOCATIONS_REGEXP = "locations";
    /**
     * These names, with FILTER_LOCATIONS_REGEXP, are the only keys isEntryFilteredOut looks up. A
     * filter stored under any other name is kept but never applied.
     */
    public static final String  FILTER_MESSAGES_REGEXP = "messages";
    public static final String  FILTER_FLOWS_REGEXP = "flows";
    public static final String  FILTER_IDS_REGEXP = "ids";


    /**
     * Looks for a FlowLog entry in the given log line.
     *
     * @param inLogLine         any string that might contain FlowLog.
     * @return                  a matcher if <tt>inLogLine</tt> contains FlowLog, otherwise <tt>null</tt>.
     */
    @Nullable
    public static Matcher getFlowlogLineMatcher(@NotNull CharSequence inLogLine)
    {
        // find() rather than matches(), so the entry may follow any prefix such as a timestamp or
        // thread. The returned matcher already holds the groups of that first hit.
        Matcher matcher = FLOWLOG_ENTRY_PATTERN.matcher(inLogLine);
        if (matcher.find()) {
            return matcher;
        }
        return null;
    }


    /**
     * Provides subscriber to raw data originating from FLOWLOG entries.
     *
     * Raw data must be in format defined by <code>{@link FlowLogTransformer#FLOWLOG_RAWLOGENTRY_FORMAT}.</code>
     *
     * @param inRawdataSubscriber  subscriber to FLOWLOG entries
     */
    public void setRawdataSubscriber(@Nullable Function<ILogEvent, Void> inRawdataSubscriber)
    {
        // Null turns forwarding off. When set, it is called synchronously, once for each entry
        // that passes every filter, before that entry is recorded.
        _rawdataSubscriber = inRawdataSubscriber;
    }


    /**
     * Assigns inclusion filter to be applied to a particular (named) field about to be accepted by this transformer.
     * To clear filter for a given field, supply <tt>null</tt> for <tt>inRawEntryFieldFilter</tt> argument.
     *
     *
     * @param inRawEntryFieldName       the name of the FlowLog entry field to whom filter will be applied to
     * @param inRawEntryFieldFilter     the inclusion filter to be applied to named FlowLog entry field;
     *                                  <tt>null</tt> to clear the existing inclusion filter for named FlowLog entry field if any.
     */
    public void setRawEntryInclusionFilter(@NotNull String inRawEntryFieldName, @Nullable Pattern inRawEntryFieldFilter)
    {
        // Each field holds at most one inclusion filter, so a new pattern replaces the old one.
        if (inRawEntryFieldFilter == null) {
            _rawEntryInclusionFilters.remove(inRawEntryFieldName);
        } else {
            _rawEntryInclusionFilters.put(inRawEntryFieldName, inRawEntryFieldFilter);
        }
    }


    /**
     * Assigns exclusion filter to be applied to a particular (named) field about to be accepted by this transformer.
     * To clear filter for a given field, supply <tt>null</tt> for <tt>inRawEntryFieldFilter</tt> argument.
     *
     *
     * @param inRawEntryFieldName       the name of the FlowLog entry field to whom filter will be applied to
     * @param inRawEntryFieldFilter     the exclusion filter to be applied to named FlowLog entry field;
     *                                  <tt>null</tt> to clear the existing exclusion filter for named FlowLog entry field if any.
     */
    public void setRawEntryExclusionFilter(@NotNull String inRawEntryFieldName, @Nullable Pattern inRawEntryFieldFilter)
    {
        if (inRawEntryFieldFilter == null) {
            _rawEntryExclusionFilters.remove(inRawEntryFieldName);
        } else {
            _rawEntryExclusionFilters.put(inRawEntryFieldName, inRawEntryFieldFilter);
        }
    }


    /**
     * Consumes and transforms given FlowLog log files.
     *
     * @param inFlowLogLogPaths         sequentially ordered array of log paths.
     *
     * @throws java.io.IOException      thrown if I/O access to supplied log file fails.
     */
    public void accept(@NotNull Path... inFlowLogLogPaths)
                    throws IOException
    {
        // Files are read in the order given, and observations for one message id pair up across
        // files in that order. An IOException stops the loop, but entries from earlier files stay
        // recorded.
        for (Path path : inFlowLogLogPaths) {
            try (BufferedReader reader = Files.newBufferedReader(path, Charset.defaultCharset())) {
                accept(reader);
            }
        }
    }


    /**
     * Consumes and transforms given FlowLog log reader.
     *
     * @param inFlowLogReader                       BufferedReader pointing to a FLOWLOG log file
     * @throws                                      IOException thrown if I/O access to supplied log file fails.
     */
    public void accept(@NotNull BufferedReader inFlowLogReader)
                    throws IOException
    {
        // FLOWLOG:<loc-id>:<flow-id>:<msg-id>:<msg-name>
        String logLine;
        // One map is reused for every line; parseLogLine clears it each time.
        Map<String, Object> logLineFieldMap = new HashMap<String, Object>(128);

        while ((logLine = inFlowLogReader.readLine()) != null) {
            MatchResult flogLowLineMatcher = getFlowlogLineMatcher(logLine);
            if (flogLowLineMatcher == null) {
                continue;
            }
            // The timestamp and thread name are parsed only for lines that hold a FLOWLOG entry.
            parseLogLine(logLine, logLineFieldMap);
            this.accept(flogLowLineMatcher,
                        (String)logLineFieldMap.get(LOGLINEFIELDMAP_FIELD_THREADNAME),
                        (Date)logLineFieldMap.get(LOGLINEFIELDMAP_FIELD_TIMESTAMP));
        }
    }



    @Override
    @Nullable
    public Void apply(@Nullable ILogEvent inLogEvent)
    {
        if (inLogEvent == null) {
            return null;
        }
        CharSequence logMessageText = inLogEvent.getText();
        if (logMessageText == null) {
            return null;
        }

        // FLOWLOG:<loc-id>:<flow-id>:<msg-id>:<msg-name>
        MatchResult matcher = getFlowlogLineMatcher(logMessageText);
        if (matcher == null) {
            return null;
        }
        String threadName = inLogEvent.getThreadName();
        // The thread name and timestamp must be non-null. These checks run only with assertions
        // enabled.
        assert threadName != null;
        Date timestamp = inLogEvent.getTimestamp();
        assert timestamp != null;
        this.accept(matcher, threadName, timestamp);
        return null;
    }




    /**
     * Generate FlowLog data as a sequence of flow segments.
     *
     * @return  the sequence order of all accepted FlowLogs (flow segments will be ordered by their start time).
     */
    @NotNull
    public List<IMessageFlowSegment> getFlowSequence()
    {
        // only those message containers that have more than one message observation are
        // eligible for building flow segments.

        int  totalSegmentCount = 0;
        // A message id seen n times yields n - 1 segments, so 3 observations give 2. Every list
        // holds at least one observation, so no term is negative.
        for (Collection<IMessageObservation> messageObservationList : _messageContainerObservationMap.values()) {
            totalSegmentCount += messageObservationList.size() - 1;
        }

        List<IMessageFlowSegment>  messageFlowSegmentList = new ArrayList<>(totalSegmentCount);
        // Returns an empty list when no message id was seen more than once.
        if (totalSegmentCount == 0) {
            return messageFlowSegmentList;      // shortcut
        }


        for (Map.Entry<String, List<IMessageObservation>> messageContainerObservationMapEntry : _messageContainerObservationMap.entrySet()) {
            final String messageId = messageContainerObservationMapEntry.getKey();
            List<IMessageObservation> messageObservationList = messageContainerObservationMapEntry.getValue();

            final int  segmentCount = messageObservationList.size() - 1;
            if (segmentCount < 1) {
                continue;
            }

            // This pairs consecutive observations in arrival order: 0→1, 1→2, and so on.
            for (int i = 0; i < segmentCount; ++i) {
                messageFlowSegmentList.add(newMessageFlowSegment(messageId,
                                                                 messageObservationList.get(i),
                                                                 messageObservationList.get(i+1)));
            }
        }

        // The sort is stable, so segments with equal start times keep the order of first
        // appearance of their message id, then observation order.
        Collections.sort(messageFlowSegmentList, new Comparator<IMessageFlowSegment>()
        {
            @Override
            public int compare(@NotNull IMessageFlowSegment inLhs, @NotNull IMessageFlowSegment inRhs)
            {
                return inLhs.getFirstMessageObservation().getTime().compareTo(inRhs.getFirstMessageObservation().getTime());
            }
        });

        return messageFlowSegmentList;
    }



    private static IMessageFlowSegment newMessageFlowSegment(@NotNull final String inMessageId,
                                                             @NotNull final IMessageObservation inFirstMessageObservation,
                                                             @NotNull final IMessageObservation inSecondMessageObservation)
    {
        return new IMessageFlowSegment()
        {
            @Override
            @NotNull
            public String getMessageId()
            {
                return inMessageId;
            }


            @Override
            @NotNull
            public IMessageObservation getFirstMessageObservation()
            {
                return inFirstMessageObservation;
            }


            @Override
            @NotNull
            public IMessageObservation getSecondMessageObservation()
            {
                return inSecondMessageObservation;
            }


            @Override
            @NotNull
            public String toString()
            {
                return String.format("{id:%s,o1=%s,o2=%s}", getMessageId(), getFirstMessageObservation(), getSecondMessageObservation());
            }
        };
    }





    protected static final String  LOGLINEFIELDMAP_FIELD_LOGLINE = "LOGLINEFIELDMAP_FIELD_LOGLINE";

    protected static final String  LOGLINEFIELDMAP_FIELD_THREADNAME = "LOGLINEFIELDMAP_FIELD_THREADNAME";

    protected static final String  LOGLINEFIELDMAP_FIELD_TIMESTAMP = "LOGLINEFIELDMAP_FIELD_TIMESTAMP";


    /**
     * Always leaves exactly the line, thread name and timestamp in the map. Unparseable parts get
     * UNKNOWN_DATE_VALUE and UNKNOWN_THREAD_NAME rather than failing.
     */
    private static void parseLogLine(@NotNull String inLogLine, @NotNull Map<String, Object> inLogLineFieldMap)
    {
        Date timeStamp;
        try {
            timeStamp =  STANDARD_LOGFILE_DATEFORMAT.parse(inLogLine);
        } catch (ParseException parseException) {
            LOGGER.trace(String.format("could not parse log date from log line: '%s'", inLogLine));
            timeStamp = UNKNOWN_DATE_VALUE;
            ExceptionUtils.traceIgnoredException(LOGGER, parseException);
        }
        Matcher  matcher = FLOWLOG_LOGLINE_THREADNAME_PATTERN.matcher(inLogLine);
        String threadName;

        if (!matcher.find()) {
            threadName = UNKNOWN_THREAD_NAME;
        } else {
            threadName = matcher.group(1);
        }

        // Clearing first keeps values from an earlier line out of the map.
        inLogLineFieldMap.clear();
        inLogLineFieldMap.put(LOGLINEFIELDMAP_FIELD_LOGLINE, inLogLine);
        inLogLineFieldMap.put(LOGLINEFIELDMAP_FIELD_THREADNAME, threadName);
        inLogLineFieldMap.put(LOGLINEFIELDMAP_FIELD_TIMESTAMP, timeStamp);
    }


    private void accept(@NotNull MatchResult inLogLineMatcher, @NotNull final String inThreadName, @NotNull final Date inTimestamp)
    {
        // these are the members of the log file entry
        final String messageLocation = inLogLineMatcher.group(1);
        final String flowName = inLogLineMatcher.group(2);
        final String messageId = inLogLineMatcher.group(3);
        final String messageName = inLogLineMatcher.group(4);

        //filter out flowlog entries based on the filters from the configuration
        if (isEntryFilteredOut(messageLocation, flowName, messageId, messageName)) {
            return;
        }

        // metadata is parsed; pass this entry to subscribers to only those entries that pass through
        // all configuration-driven filter.
        if (_rawdataSubscriber != null) {
            // Example text: "FVQJ_MSG_SRVR,FVQJ,1371137056343.2,[fvQ.scgw.ProxyMsg]
            // BD=BILL_PADS,130619103321.730".
            _rawdataSubscriber.apply(new DefaultLogEvent(String.format(FLOWLOG_RAWLOGENTRY_FORMAT,
                                                                      messageLocation,
                                                                      flowName,
                                                                      messageId,
                                                                      messageName,
                                                                      inTimestamp),
                                                         inThreadName,
                                                         inTimestamp));
        }

        // Observations accumulate across every accept call on this instance and are never cleared,
        // so repeated getFlowSequence calls include all earlier input.
        List<IMessageObservation> messageEndpoints =  _messageContainerObservationMap.get(messageId);
        if (messageEndpoints == null) {
            messageEndpoints =  new ArrayList<IMessageObservation>(4);
            _messageContainerObservationMap.put(messageId, messageEndpoints);
        }

        messageEndpoints.add(new IMessageObservation()
        {
            @Override
            @NotNull
            public String getLocation()
            {
                return messageLocation;
            }


            @Override
            @NotNull
            public String getName()
            {
                return messageName;
            }


            @Override
            @NotNull
            public Date getTime()
            {
                return inTimestamp;
            }


            @Override
            @NotNull
            public String getThread()
            {
                return inThreadName;
            }


            @Override
            @NotNull
            public String toString()
            {
                return String.format("{l=%s,n=%s,ti=%s,thr=%s}", getLocation(), getName(), getTime(), getThread());
            }

        });
    }



    /**
     * Returns true as soon as any field fails a filter. matches() needs the whole field value to
     * match, not just a substring.
     */
    private boolean isEntryFilteredOut(@NotNull String inMessageLocation,
                                       @NotNull String inFlowName,
                                       @NotNull String inMessageId,
                                       @NotNull String inMessageName)
    {
        String[][] supportedEntryFilterFieldPairs = {
            { FILTER_LOCATIONS_REGEXP,  inMessageLocation },
            { FILTER_MESSAGES_REGEXP,   inMessageName },
            { FILTER_FLOWS_REGEXP,      inFlowName },
            { FILTER_IDS_REGEXP,        inMessageId }
        };

        for (String[] entryFilterFieldPair : supportedEntryFilterFieldPairs) {
            String entryFieldFilterName = entryFilterFieldPair[0];
            CharSequence entryFieldValue = entryFilterFieldPair[1];

            // inclusion filters have precedence over exclusion filters; process exclusion filter
            // for the current field only if there is no inclusion filter for the field (or only if
            // the field passes through its inclusion filter).
            Pattern inclusionPattern =_rawEntryInclusionFilters.get(entryFieldFilterName);
            // A field without an inclusion filter passes this step.
            if (inclusionPattern != null
                    &&
               !inclusionPattern.matcher(entryFieldValue).matches()) {
                return true;
            }

            Pattern exclusionPattern = _rawEntryExclusionFilters.get(entryFieldFilterName);
            if (exclusionPattern != null
                    &&
                exclusionPattern.matcher(entryFieldValue).matches()) {
                return true;
            }

        }
        return false;
    }


    //////////////////////////////////
    // INSTANCE ATTRIBUTES
    //////////////////////////////////
    private static final Logger LOGGER = Logger.getLogger(FlowLogTransformer.class);


    /**
     * Insertion order follows the first appearance of each message id. That order breaks ties in
     * the stable sort in getFlowSequence.
     */
    @NotNull
    private final Map<String, List<IMessageObservation>>  _messageContainerObservationMap =
        new LinkedHashMap<String, List<IMessageObservation>>(16);


    @NotNull
    private final Map<String, Pattern> _rawEntryInclusionFilters = new HashMap<>(16);

    @NotNull
    private final Map<String, Pattern>                  _rawEntryExclusionFilters = new HashMap<>(16);


    // RawDataSubscriber should respond to input strings of format <code>{@link FlowLogTransformer#FLOWLOG_RAWLOGENTRY_FORMAT}</code>.
    private Function<ILogEvent, Void> _rawdataSubscriber;


}
