/*
 * Parses the XML payloads from equipment control into CHE, job list and target package values, and
 * into the filter and sorter entries. Every public method first goes through readChe, which parses
 * the payload and checks the che element directly under the root. Small static helpers then read
 * the che, looking only at direct children. Each problem is logged and appended to the message
 * collector by reportInvalid, and the caller gets null, or an empty list for the filter and
 * sorter. No state is kept between calls, so one instance can read any number of payloads.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML payloads that equipment control sends for a CHE. The che element must name its
 * CHE, a known equipment type and a pool; a payload that breaks this, or a job without a from
 * position, is reported in the message collector as an invalid response.
 */
public class RdtMessageConverter implements IRdtMessageConverter {

    private static final Logger LOGGER = Logger.getLogger(RdtMessageConverter.class);

    /**
     * The kinds of CHE by the equipment type equipment control names.
     */
    private static final Map<String, CheKindEnum> CHE_KIND_BY_EQUIP_TYPE;

    static {
        // Lookup is an exact, case-sensitive match on the equipType attribute. ITV and TRUCK give
        // the same kind, and any other name, or a missing attribute, gives null, which readChe
        // rejects.
        Map<String, CheKindEnum> tempMap = new HashMap<String, CheKindEnum>();
        tempMap.put("ITV", CheKindEnum.ITV);
        tempMap.put("TRUCK", CheKindEnum.ITV);
        tempMap.put("RTG", CheKindEnum.RTG);
        tempMap.put("STRAD", CheKindEnum.SC);
        tempMap.put("FORK", CheKindEnum.FLT);
        tempMap.put("REACHSTACKER", CheKindEnum.RST);
        tempMap.put("CRANE", CheKindEnum.QC);
        CHE_KIND_BY_EQUIP_TYPE = Collections.unmodifiableMap(tempMap);
    }

    /** Position qualifier of a position on an ITV. */
    private static final String QUALIFIER_ITV = "I";
    /** Position qualifier of a position on a truck. */
    private static final String QUALIFIER_TRUCK = "T";
    /** Position qualifier of a position that names no area type: the yard. */
    private static final String QUALIFIER_YARD = "Y";

    @Nullable
    @Override
    public IEcChe getEcChe(@NotNull final MessageCollector inOutMessageCollector, @NotNull final String inMessagePayload) {
        // Once readChe returns an element, its CHID, pool and kind are present, so getCheKind
        // can't give null here. refID and location may still be empty strings.
        Element che = readChe(inOutMessageCollector, inMessagePayload);
        if (che == null) {
            return null;
        }
        return new EcChe(che.getAttribute("CHID"), getPoolName(che), che.getAttribute("refID"), che.getAttribute("location"),
                getDisplayMessageId(che), getDisplayMessageDescription(che), getCheKind(che));
    }

    @Nullable
    @Override
    public IEcJobList getEcJobsList(@NotNull final MessageCollector inOutMessageCollector, @NotNull final String inMessagePayload) {
        Element che = readChe(inOutMessageCollector, inMessagePayload);
        if (che == null) {
            return null;
        }
        Element jobList = getFirstChild(che, "joblist");
        if (jobList == null) {
            reportInvalid(inOutMessageCollector, "no joblist element", inMessagePayload);
            return null;
        }
        // An empty joblist is accepted and gives no jobs and an empty wait-for-crane value.
        List<Element> jobElements = getChildren(jobList, "job");
        // The wait-for-crane value is the one on the first job.
        String waitForCrane = jobElements.isEmpty() ? "" : jobElements.get(0).getAttribute("waitForCrane");
        List<IEcTargetJob> jobs = new ArrayList<IEcTargetJob>();
        for (Element jobElement : jobElements) {
            // A job that fails is reported and left out while the rest are kept;
            // getEcTargetPackage instead rejects the whole payload for one bad job.
            EcTargetJob job = createTargetJob(inOutMessageCollector, jobElement, inMessagePayload);
            if (job != null) {
                jobs.add(job);
            }
        }
        return new EcJobList(che.getAttribute("CHID"), getPoolName(che), che.getAttribute("refID"), che.getAttribute("location"),
                getDisplayMessageId(che), getDisplayMessageDescription(che), getCheKind(che), waitForCrane, jobs);
    }

    /**
     * Each job of the work element is a target job and needs a from position; its rehandle count
     * must equal the number of shift jobs it lists, each of which becomes a rehandle job. The CHEs
     * listed under the job's transport element are the TTs available in the area.
     */
    @Nullable
    @Override
    public IEcTargetPackage getEcTargetPackage(@NotNull final MessageCollector inOutMessageCollector, @NotNull final String inMessagePayload) {
        Element che = readChe(inOutMessageCollector, inMessagePayload);
        if (che == null) {
            return null;
        }
        Element work = getFirstChild(che, "work");
        // A missing work element and a work element with no job are treated alike.
        List<Element> jobElements = work == null ? Collections.<Element>emptyList() : getChildren(work, "job");
        if (jobElements.isEmpty()) {
            reportInvalid(inOutMessageCollector, "no work element with a job", inMessagePayload);
            return null;
        }
        List<IEcTargetJob> targetJobs = new ArrayList<IEcTargetJob>();
        List<IEcRehandleJob> rehandleJobs = new ArrayList<IEcRehandleJob>();
        List<String> availableTts = new ArrayList<String>();
        for (Element jobElement : jobElements) {
            EcTargetJob targetJob = createTargetJob(inOutMessageCollector, jobElement, inMessagePayload);
            // Any failing job makes the whole package null, and the messages already appended for
            // it stay in the collector.
            if (targetJob == null) {
                return null;
            }
            Element shifts = getFirstChild(jobElement, "shifts");
            // The job's shift attribute is its rehandle count. With shift="2", shifts must have
            // exactly two job children, and with no shift attribute (count 0) it must list none.
            List<Element> shiftJobs = shifts == null ? Collections.<Element>emptyList() : getChildren(shifts, "job");
            if (shiftJobs.size() != targetJob.getRehandleCount()) {
                reportInvalid(inOutMessageCollector, String.format("job %s declares %d shifts but lists %d",
                        targetJob.getEquipmentId(), targetJob.getRehandleCount(), shiftJobs.size()), inMessagePayload);
                return null;
            }
            for (Element shiftJob : shiftJobs) {
                EcRehandleJob rehandleJob = createRehandleJob(inOutMessageCollector, shiftJob, inMessagePayload);
                if (rehandleJob == null) {
                    return null;
                }
                // Rehandle jobs of all target jobs go into one flat list in document order, so the
                // list no longer shows which target job each belongs to.
                rehandleJobs.add(rehandleJob);
            }
            Element transport = getFirstChild(jobElement, "transport");
            if (transport != null) {
                for (Element tt : getChildren(transport, "che")) {
                    // TT ids are gathered over all jobs without removing duplicates, and a che
                    // without CHID adds an empty string.
                    availableTts.add(tt.getAttribute("CHID"));
                }
            }
            targetJobs.add(targetJob);
        }
        // No dispatched TT's other laden container is read from the payload, so that value is
        // always null.
        return new EcTargetPackage(che.getAttribute("CHID"), getPoolName(che), che.getAttribute("refID"), che.getAttribute("location"),
                getDisplayMessageId(che), getDisplayMessageDescription(che), getCheKind(che), targetJobs, rehandleJobs, availableTts,
                null);
    }

    /**
     * @return the filter type and the sort type of the job list, in that order; empty when the
     * payload has no job list
     */
    @NotNull
    @Override
    public List<String> getJobListFilterAndSorter(@NotNull final MessageCollector inOutMessageCollector, @NotNull final String inMessagePayload) {
        // Created first so that every failure path returns it empty rather than null.
        List<String> filterAndSorter = new ArrayList<String>();
        Element che = readChe(inOutMessageCollector, inMessagePayload);
        if (che == null) {
            return filterAndSorter;
        }
        Element jobList = getFirstChild(che, "joblist");
        if (jobList == null) {
            reportInvalid(inOutMessageCollector, "no joblist element", inMessagePayload);
            return filterAndSorter;
        }
        // A missing attribute adds an empty string, so a non-empty result always holds exactly two
        // entries.
        filterAndSorter.add(jobList.getAttribute("filterType"));
        filterAndSorter.add(jobList.getAttribute("sortType"));
        return filterAndSorter;
    }

    /**
     * @return the che element of the payload, or null (reported) when the payload can't be read or
     * its che has no id, no known equipment type or no pool
     */
    @Nullable
    private static Element readChe(@NotNull final MessageCollector inOutMessageCollector, @Nullable final String inMessagePayload) {
        // Checks stop at the first failure, so one reason at most is reported per payload. The
        // order is: blank text, malformed XML, missing che or CHID, unknown equipment type, then
        // missing pool.
        if (StringUtils.isBlank(inMessagePayload)) {
            reportInvalid(inOutMessageCollector, "empty payload", inMessagePayload);
            return null;
        }
        Element message;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Payloads that declare a DOCTYPE are refused by the parser and reported as not
            // well-formed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse failures are thrown and reported below, not printed by the parser.
            builder.setErrorHandler(new DefaultHandler());
            // Any parser or configuration exception lands in the catch, which logs it with its
            // stack trace and reports the payload as not well-formed.
            message = builder.parse(new InputSource(new StringReader(inMessagePayload))).getDocumentElement();
        } catch (Exception inException) {
            LOGGER.error("Unable to read the payload: " + inMessagePayload, inException);
            reportInvalid(inOutMessageCollector, "payload is not well-formed", inMessagePayload);
            return null;
        }
        // Only a che that is a direct child of the root counts; the root's own tag name is not
        // checked.
        Element che = getFirstChild(message, "che");
        if (che == null || StringUtils.isEmpty(che.getAttribute("CHID"))) {
            reportInvalid(inOutMessageCollector, "no che id", inMessagePayload);
            return null;
        }
        if (getCheKind(che) == null) {
            reportInvalid(inOutMessageCollector, "unknown equipment type " + che.getAttribute("equipType"), inMessagePayload);
            return null;
        }
        if (StringUtils.isEmpty(getPoolName(che))) {
            reportInvalid(inOutMessageCollector, "no pool", inMessagePayload);
            return null;
        }
        return che;
    }

    @Nullable
    private static CheKindEnum getCheKind(@NotNull final Element inChe) {
        return CHE_KIND_BY_EQUIP_TYPE.get(inChe.getAttribute("equipType"));
    }

    @NotNull
    private static String getPoolName(@NotNull final Element inChe) {
        // The first pool child gives the name. With no pool element or no name attribute, the name
        // is the empty string, which readChe rejects.
        Element pool = getFirstChild(inChe, "pool");
        return pool == null ? "" : pool.getAttribute("name");
    }

    /**
     * @return the id of the displayed message; 0 when there is none or it is not a number
     */
    @NotNull
    private static Long getDisplayMessageId(@NotNull final Element inChe) {
        Element displayMsg = getFirstChild(inChe, "displayMsg");
        // A displayMsg with msgID="42" gives 42. msgID="abc", an empty msgID or no displayMsg
        // gives 0.
        return displayMsg == null ? 0L : parseLong(displayMsg.getAttribute("msgID"));
    }

    /**
     * @return the text of the displayed message; empty for message id 0, which means no message
     */
    @NotNull
    private static String getDisplayMessageDescription(@NotNull final Element inChe) {
        Element displayMsg = getFirstChild(inChe, "displayMsg");
        // Message id 0 also covers a missing, empty or non-numeric msgID, so any text in such a
        // displayMsg is dropped.
        if (displayMsg == null || getDisplayMessageId(inChe) == 0L) {
            return "";
        }
        // getTextContent joins the text of all descendant nodes, not only the element's own text.
        return displayMsg.getTextContent();
    }

    /**
     * @return the target job, or null (reported) when it has no from position
     */
    @Nullable
    private static EcTargetJob createTargetJob(@NotNull final MessageCollector inOutMessageCollector, @NotNull final Element inJob,
                                               @NotNull final String inMessagePayload) {
        Element container = getFirstChild(inJob, "container");
        // The to position is optional and stays null when missing; only a missing container or
        // from position fails the job.
        IEcJobPosition from = createPosition(inJob, "from");
        if (container == null || from == null) {
            reportInvalid(inOutMessageCollector, "job without a container or a from position", inMessagePayload);
            return null;
        }
        // The payloads name no marker for a swappable delivery or a promoted job.
        return new EcTargetJob(container.getAttribute("EQID"), container.getAttribute("EQTP"), container.getAttribute("LNTH"), from,
                createPosition(inJob, "to"), (int) parseLong(inJob.getAttribute("shift")), inJob.getAttribute("MVKD"), false,
                inJob.getAttribute("twinPut"), false);
    }

    /**
     * @return the rehandle job, or null (reported) when it has no from position
     */
    @Nullable
    private static EcRehandleJob createRehandleJob(@NotNull final MessageCollector inOutMessageCollector, @NotNull final Element inJob,
                                                   @NotNull final String inMessagePayload) {
        Element container = getFirstChild(inJob, "container");
        IEcJobPosition from = createPosition(inJob, "from");
        if (container == null || from == null) {
            reportInvalid(inOutMessageCollector, "shift job without a container or a from position", inMessagePayload);
            return null;
        }
        // Rehandle jobs carry only the container and the two positions; their shift, move kind and
        // twin attributes are not read.
        return new EcRehandleJob(container.getAttribute("EQID"), container.getAttribute("EQTP"), container.getAttribute("LNTH"), from,
                createPosition(inJob, "to"));
    }

    /**
     * A position on a transport is named by the transport (qualifier I), one on a truck by its
     * truck licence (qualifier T); any other by its PPOS and area type, the yard when it names none.
     *
     * @return the job's position of the given type, or null when it has none
     */
    @Nullable
    private static IEcJobPosition createPosition(@NotNull final Element inJob, @NotNull final String inType) {
        // Only the first position whose type attribute matches is used; later ones of the same
        // type are ignored.
        for (Element position : getChildren(inJob, "position")) {
            if (!inType.equals(position.getAttribute("type"))) {
                continue;
            }
            String positionId = position.getAttribute("PPOS");
            String qualifier = position.getAttribute("AREA_TYPE");
            // transport wins over TRKL, which wins over AREA_TYPE. For example, type="from" with
            // PPOS="B12", transport="IT5" and TRKL="TR9" gives id IT5 and qualifier I, while
            // PPOS="B12" alone gives id B12 and qualifier Y.
            if (StringUtils.isNotEmpty(position.getAttribute("transport"))) {
                positionId = position.getAttribute("transport");
                qualifier = QUALIFIER_ITV;
            } else if (StringUtils.isNotEmpty(position.getAttribute("TRKL"))) {
                positionId = position.getAttribute("TRKL");
                qualifier = QUALIFIER_TRUCK;
            } else if (StringUtils.isEmpty(qualifier)) {
                qualifier = QUALIFIER_YARD;
            }
            // refID and TKPS are taken as they stand, and each is the empty string when missing.
            return new EcJobPosition(positionId, position.getAttribute("refID"), qualifier, position.getAttribute("TKPS"));
        }
        return null;
    }

    /**
     * @return the number, or 0 when the text is empty or not a number
     */
    private static long parseLong(@Nullable final String inText) {
        // Null and the empty string both give 0 without a warning; only text that fails to parse
        // is logged.
        if (StringUtils.isEmpty(inText)) {
            return 0L;
        }
        try {
            // Surrounding blanks are trimmed, so " 12 " gives 12. "12a", or a number beyond the
            // long range, throws and gives 0 with a warning.
            return Long.parseLong(inText.trim());
        } catch (NumberFormatException inException) {
            LOGGER.warn("Not a number in the payload, taken as 0: " + inText);
            return 0L;
        }
    }

    @Nullable
    private static Element getFirstChild(@NotNull final Element inParent, @NotNull final String inTagName) {
        List<Element> children = getChildren(inParent, inTagName);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * @return the direct child elements with the tag name, in document order
     */
    @NotNull
    private static List<Element> getChildren(@NotNull final Element inParent, @NotNull final String inTagName) {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = inParent.getChildNodes();
        // Only direct children are visited, so an element of that name nested deeper is never
        // found. Text, comment and other non-element nodes are skipped.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && inTagName.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static void reportInvalid(@NotNull final MessageCollector inOutMessageCollector, @NotNull final String inReason,
                                      @Nullable final String inMessagePayload) {
        LOGGER.warn("Invalid response from equipment control (" + inReason + "): " + inMessagePayload);
        // The collector gets the reason at SEVERE level but not the payload, which goes only to
        // the log.
        inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.INVALID_ECN4_RESPONSE_MSG, null, inReason);
    }
}
