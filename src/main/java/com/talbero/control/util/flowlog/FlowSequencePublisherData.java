package com.talbero.control.util.flowlog;

import com.google.common.base.Function;
import com.talbero.control.util.PropertiesAccessor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows publishers of FlowSequences to access information necessary for correct visualization
 * of Flow Sequences.  This data may include representation or special data from FLOWLOG content;
 * user-defined properties; locations; etc.
 *
 */
public class FlowSequencePublisherData
{
    //CONSTANTS FOR FORMAT STRINGS
    private static final String FORMAT_PROXYMAPLEGENDENTRY = "- %1$s => %2$s";

    /**
     * Produces name[threadProxy:idProxy:startOffset-endOffset], with offsets in milliseconds from
     * the base time, for example "Q -> R[1:2:0-250]".
     */
    private static final String FORMAT_MESSAGTEXT = "%1$s[%2$s:%3$s:%4$s-%5$s]";

    /**
     * Each legend title is printed as the first line of its legend, above one line per proxy
     * entry.
     */
    private static final String FORMAT_TITLE_THREADIDLEGEND = "Thread Legend: ([t::])";
    private static final String FORMAT_TITLE_MESSAGEIDLEGEND = "Message Id Legend: ([:m:])";



    /**
     * Create a new publisher data instance based on data in properties file (used to access user-specified properties
     * for different elements of publication work).
     *
     * @param inPropertiesAccessor      the accessor to the properties file data
     * @param inFlowSegments            message flow segments (along with their ordering) of this FLOWLOG
     */
    public FlowSequencePublisherData(@NotNull PropertiesAccessor inPropertiesAccessor,
                                     @NotNull List<IMessageFlowSegment> inFlowSegments)
    {
        // The list order is copied as given, and getFlowSegments returns it in that order.
        _flowSegments = inFlowSegments.toArray(new IMessageFlowSegment[inFlowSegments.size()]);

        _title = inPropertiesAccessor.getResolvedStringPropertyValue("title");

        if (!inFlowSegments.isEmpty()) {
            // The base time is the first segment's start time. Offsets stay non-negative only if
            // the list is sorted by start time, as FlowLogTransformer.getFlowSequence returns it.
            _firstTimeMsec = inFlowSegments.get(0).getFirstMessageObservation().getTime().getTime();
        } else {
            // With no segments there is nothing to label, so zero only fills the field.
            _firstTimeMsec = 0;
        }

        // Message ids are numbered in the order they first appear. For segment ids A, B, A the map
        // is A=1, B=2.
        _messageIdProxyMap = getProxyMap(new Function<IMessageFlowSegment, String>() {
            @Override
            @Nullable
            public String apply(@Nullable IMessageFlowSegment inMessageFlowSegment)
            {
                if (inMessageFlowSegment == null) {
                    return null;
                }
                return inMessageFlowSegment.getMessageId();
            }
        }, inFlowSegments);

        // Only the first observation's thread is used. A thread that appears only in second
        // observations gets no proxy, but the message text never asks for one.
        _threadIdProxyMap = getProxyMap(new Function<IMessageFlowSegment, String>() {
            @Override
            @Nullable
            public String apply(@Nullable IMessageFlowSegment inMessageFlowSegment)
            {
                if (inMessageFlowSegment == null) {
                    return null;
                }
                return inMessageFlowSegment.getFirstMessageObservation().getThread();
            }
        }, inFlowSegments);

        // The legend is built only when "threadmap" is in the "options" list. Otherwise
        // getThreadIdProxyLegend returns null.
        if (inPropertiesAccessor.isInResolvedStringPropertyValueList("threadmap", "options")) {
            StringWriter stringWriter = new StringWriter();
            writeProxyMapLegend(stringWriter, FORMAT_TITLE_THREADIDLEGEND, _threadIdProxyMap);
            _threadIdProxyLegend = stringWriter.getBuffer().toString();
        } else {
            _threadIdProxyLegend = null;
        }

        if (inPropertiesAccessor.isInResolvedStringPropertyValueList("idmap", "options")) {
            StringWriter stringWriter = new StringWriter();
            writeProxyMapLegend(stringWriter, FORMAT_TITLE_MESSAGEIDLEGEND, _messageIdProxyMap);
            _messageIdProxyLegend = stringWriter.getBuffer().toString();
        } else {
            _messageIdProxyLegend = null;
        }

        // The LinkedHashSet removes duplicates and keeps first-seen order, taking each segment's
        // start location before its end location.
        Collection<String> actualLocationSetList = new LinkedHashSet<String>(inFlowSegments.size() * 2);
        for (final IMessageFlowSegment messageFlowSegment : inFlowSegments) {
            actualLocationSetList.add(messageFlowSegment.getFirstMessageObservation().getLocation());
            actualLocationSetList.add(messageFlowSegment.getSecondMessageObservation().getLocation());
        }

        final String declaredLocationListProperty = inPropertiesAccessor.getResolvedStringPropertyValue("locations");
        Collection<String> finalLocationSetList;

        if (declaredLocationListProperty == null) {
            finalLocationSetList = actualLocationSetList;
        } else {
            // Declared locations that were actually seen keep their declared order, and unseen
            // ones are dropped. Seen but undeclared locations are then appended. For declared
            // "B,X,A" and seen [A,C,B] the result is [B,A,C].
            final String []  declaredLocations = declaredLocationListProperty.split(",");
            finalLocationSetList =  new LinkedHashSet<String>(declaredLocations.length);
            for (String declaredLocation : declaredLocations) {
                if (actualLocationSetList.contains(declaredLocation)) {
                    finalLocationSetList.add(declaredLocation);
                }
            }
            // add the remaining, unregistered locations
            finalLocationSetList.addAll(actualLocationSetList);
        }

        _orderedLocations = finalLocationSetList.toArray(new String[finalLocationSetList.size()]);

    }


    @NotNull
    public String getMessageText(@NotNull IMessageFlowSegment inFlowSegment)
    {
        IMessageObservation firstMessageObservation = inFlowSegment.getFirstMessageObservation();
        IMessageObservation secondMessageObservation = inFlowSegment.getSecondMessageObservation();

        final String messageName;

        // when flow start in one location and ends in the same location, show only a single name.
        // when flow starts in one location and ends in a different one, and if these two names are the same, show only one name
        if (firstMessageObservation.getLocation().equals(secondMessageObservation.getLocation())) {
            messageName = secondMessageObservation.getName();
        }
        else if (firstMessageObservation.getName().equals(secondMessageObservation.getName())) {
            messageName = secondMessageObservation.getName();
        }
        else {
            // this is the format in which flow starts in one location and ends in another location
            messageName = String.format("%s -> %s", firstMessageObservation.getName(), secondMessageObservation.getName());
        }

        final long firstTimeMsec = getFirstTimeMsec();

        // For a base of 1000, a start of 1000 and an end of 1250, the offsets are 0 and 250.
        return String.format(FORMAT_MESSAGTEXT,
                             messageName,
                             _threadIdProxyMap.get(firstMessageObservation.getThread()),
                             _messageIdProxyMap.get(inFlowSegment.getMessageId()),
                             firstMessageObservation.getTime().getTime() - firstTimeMsec,
                             secondMessageObservation.getTime().getTime() - firstTimeMsec);
    }


    @NotNull
    public String[] getOrderedLocations()
    {
        return _orderedLocations.clone();
    }


    public long getFirstTimeMsec()
    {
        return _firstTimeMsec;
    }



    @NotNull
    public IMessageFlowSegment[] getFlowSegments()
    {
        return _flowSegments.clone();
    }


    @Nullable
    public String getTitle()
    {
        return _title;
    }


    public String getMessageIdProxyLegend()
    {
        return _messageIdProxyLegend;
    }


    public String getThreadIdProxyLegend()
    {
        return _threadIdProxyLegend;
    }


    //////////////////////////
    // PRIVATE METHODS
    /////////////////////////

    private static void writeProxyMapLegend(@NotNull Writer inWriter,
                                            @NotNull String inNoteTitle,
                                            @NotNull Map<String, String> inProxyMap)
    {
        // The PrintWriter is only flushed and never closed, so the caller's Writer stays open and
        // keeps the text.
        PrintWriter  printWriter = new PrintWriter(inWriter);
        printWriter.println(inNoteTitle);

        for (Map.Entry<String, String> proxyMapEntry : inProxyMap.entrySet()) {
            // Each line reads "- proxy => original value", for example "- 1 => E_jobQ_2".
            printWriter.println(String.format(FORMAT_PROXYMAPLEGENDENTRY, proxyMapEntry.getValue(), proxyMapEntry.getKey()));
        }
        printWriter.flush();
    }


    @NotNull
    private static Map<String, String>  getProxyMap(@NotNull Function<IMessageFlowSegment, String> inFlowSegmentFieldGetter,
                                                    @NotNull Collection<IMessageFlowSegment> inFlowSegments)
    {
        // map each distinct field value to a short proxy number, in order of first appearance

        Map<String, String> proxyMap = new LinkedHashMap<String, String>(inFlowSegments.size());
        int proxyValue = 1;
        for (IMessageFlowSegment messageFlowSegment : inFlowSegments) {

            final String fieldValue = inFlowSegmentFieldGetter.apply(messageFlowSegment);

            // A null field value is skipped. The counter advances only when a new value is added,
            // so the numbers run 1, 2, 3 with no gaps.
            if (fieldValue != null
                    &&
                (proxyMap.get(fieldValue)) == null) {
                proxyMap.put(fieldValue, String.valueOf(proxyValue++));
            }
        }

        return proxyMap;
    }


    /////////////////
    //////////////////
    // ATTRIBUTES
    ///////////////////
    ///////////////////

    private final IMessageFlowSegment[] _flowSegments;


    private final Map<String, String>  _messageIdProxyMap;

    private final Map<String, String>  _threadIdProxyMap;

    private final String _messageIdProxyLegend;

    private final String _threadIdProxyLegend;

    private final String[] _orderedLocations;


    private final long _firstTimeMsec;


    private final String _title;

}
