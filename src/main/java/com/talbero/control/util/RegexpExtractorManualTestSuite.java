/*
 * Two JUnit 3 tests call RegexpExtractor.extractFirstMatchingGroup, each with a pattern holding
 * one capturing group and an input text. Each test logs the returned array through LogUtils and
 * then asserts only its length. testOne uses a one-line sentence whose matches can be counted by
 * hand. testTwo uses a multi-line transcript of send and recv blocks with a pattern that selects
 * only properly named recv openers. The tests share only the static logger, so their order does
 * not matter, and the logged output is the only place where the extracted contents can be
 * inspected.
 */
package com.talbero.control.util;

import com.talbero.framework.util.LogUtils;

import java.util.Arrays;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

/**
 * JUnit 3 finds every public, no-argument void method whose name starts with "test" by reflection
 * and runs each one on a new instance of this class, so no instance field would carry over from
 * one test to the other. A new check only needs such a method; it does not need to be registered
 * anywhere.
 */
public class RegexpExtractorManualTestSuite extends TestCase {

    /**
     * A static log4j 1.x logger named after this class's fully qualified name, so log4j
     * configuration has to address that category to route or filter the tests' output. Both tests
     * pass it to LogUtils.forceLogAtDebug instead of calling it directly.
     */
    private static final Logger LOGGER = Logger.getLogger(RegexpExtractorManualTestSuite.class);

    /**
     * Checks the match count on a short input where every match can be traced by hand, so a change
     * in how the extractor scans or collects groups shows up as a different length.
     */
    public void testOne() {
        // The group [^b]* is greedy and stops only at the next 'b'. It may be empty, and it runs
        // across spaces and later 'a' characters. Scanning left to right without overlap gives
        // five matches. "aandb" gives "and". The 'a' of the next "and" runs to the 'b' of "ab",
        // giving "nd d and a". "a b" in "a before" gives a single space. The "ab" in the second
        // "ab" gives an empty string. The last 'a' through the final 'b' gives " stuff ".
        final String[] aandbs = RegexpExtractor.extractFirstMatchingGroup("a([^b]*)b", "aandb and d and ab threesome a before ab c def a stuff b");
        // The array is wrapped with Arrays.asList because formatting a bare array with %s prints
        // only its type and identity hash. A List prints its elements in brackets, separated by
        // commas, so the log shows what was extracted, including the empty and single-space
        // groups.
        LogUtils.forceLogAtDebug(LOGGER, String.format("aandbs(%s)", Arrays.asList(aandbs)));
        // The expected 5 equals the number of non-overlapping matches traced above, one element
        // for each match. If the input text or the pattern changes, this count has to be traced
        // again. Empty groups still count, so the "ab" case adds one even though it captures
        // nothing.
        assertEquals(5, aandbs.length);
    }

    /**
     * Exercises the extractor on a multi-line transcript of tagged blocks. Only blocks opened with
     * the exact tag name recv followed by whitespace should be counted. Blocks with other tag
     * names, the trailing whitespace and a block opened under a longer tag name must all produce
     * no element.
     */
    public void testTwo() {
        // The text holds, in this order: one send block with sequence 1, recv blocks with
        // sequences 2 to 7, one block opened as recv-deleted with sequence 8 whose body is an XML
        // comment but which is closed with a plain </recv>, recv blocks with sequences 9 to 25,
        // and some trailing spaces. Because x is declared as CharSequence, the extractor's second
        // parameter must accept a CharSequence. testOne passes a String to the same method, which
        // also fits.
        CharSequence x = "<send sequence='1' elapsed='55'>\n" +
                "    <ns3:AddJobOrderRequest RequestID=\"inReq-1413072074700\" Timestamp=\"2014-09-17T15:33:00\" xmlns:ns2=\"kalmar.com/SN4/types\"\n" +
                "        xmlns:ns3=\"kalmar.com/SN4/messages\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                "        xsi:schemaLocation=\"kalmar.com/SN4/messages C:/navis/$Projects/AutoShuttle/SN4_TLS_messages_v0_0_9.xsd\">\n" +
                "        <Job>\n" +
                "            <ns2:ID updateCounter=\"1\">job-1413072074700</ns2:ID>\n" +
                "            <ns2:CHEID>ASC09W</ns2:CHEID>\n" +
                "            <ns2:JobSteps>\n" +
                "                <ns2:JobStep Type=\"Pick\" ID=\"1\">\n" +
                "                    <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "                        <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">\n" +
                "                            <ns2:Stack xsi:type=\"ns2:FixedStack\">\n" +
                "                                <ns2:AreaID>A09</ns2:AreaID>\n" +
                "                                <ns2:LaneID>J</ns2:LaneID>\n" +
                "                                <ns2:BayID>12</ns2:BayID>\n" +
                "                            </ns2:Stack>\n" +
                "                            <ns2:Tier>A</ns2:Tier>\n" +
                "                            <ns2:Orientation>Unknown</ns2:Orientation>\n" +
                "                        </ns2:HandlingPosition>\n" +
                "                        <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"OLLU1234567\"/>\n" +
                "                    </ns2:Target>\n" +
                "                </ns2:JobStep>\n" +
                "                <ns2:JobStep Type=\"Ground\" ID=\"2\">\n" +
                "                    <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "                        <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">\n" +
                "                            <ns2:Stack xsi:type=\"ns2:FixedStack\">\n" +
                "                                <ns2:AreaID>A09</ns2:AreaID>\n" +
                "                                <ns2:LaneID>J</ns2:LaneID>\n" +
                "                                <ns2:BayID>10</ns2:BayID>\n" +
                "                            </ns2:Stack>\n" +
                "                            <ns2:Tier>A</ns2:Tier>\n" +
                "                            <ns2:Orientation>Unknown</ns2:Orientation>\n" +
                "                        </ns2:HandlingPosition>\n" +
                "                        <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"OLLU1234567\"/>\n" +
                "                    </ns2:Target>\n" +
                "                </ns2:JobStep>\n" +
                "            </ns2:JobSteps>\n" +
                "        </Job>\n" +
                "    </ns3:AddJobOrderRequest>\n" +
                "</send>\n" +
                "\n" +
                "<recv sequence='2' elapsed='83'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-10T21:40:50.8204704Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>NonOperational</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='3' elapsed='83'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-10T21:40:53.4174704Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>Hibernating</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='4' elapsed='83'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-10T21:41:03.3174704Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>NonOperational</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='5' elapsed='83'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-10T21:41:19.9184704Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>Hibernating</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='6' elapsed='84'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-11T23:59:17.4590825Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>NonOperational</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='7' elapsed='84'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-12T00:01:07.7333898Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>Hibernating</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv-deleted sequence='8' elapsed='124'>\n" +
                "\n" +
                "    <!--<ns2:AckRequestResponse RequestID=\"inReq-1413072074700\" Timestamp=\"2014-10-12T00:01:14.8187951Z\" xmlns:ns2=\"kalmar.com/SN4/messages\"-->\n" +
                "        <!--xmlns:ns3=\"kalmar.com/SN4/types\"/>-->\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='9' elapsed='528'>\n" +
                "\n" +
                "    <ns2:JobEvent Timestamp=\"2014-10-12T00:01:15.2218181Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <JobInformation xsi:type=\"ns3:JobInformation\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Status>Queued</ns3:Status>\n" +
                "        </JobInformation>\n" +
                "    </ns2:JobEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='10' elapsed='631'>\n" +
                "\n" +
                "    <ns2:JobEvent Timestamp=\"2014-10-12T00:01:15.3178236Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <JobInformation xsi:type=\"ns3:JobInformation\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Status>Processing</ns3:Status>\n" +
                "        </JobInformation>\n" +
                "    </ns2:JobEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='11' elapsed='650'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-12T00:01:15.3308243Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>Hibernating</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='12' elapsed='1527'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-12T00:01:16.2208753Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>Operational</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='13' elapsed='1537'>\n" +
                "\n" +
                "    <ns2:JobEvent Timestamp=\"2014-10-12T00:01:16.2288757Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <JobInformation xsi:type=\"ns3:JobInformation\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Status>Processing</ns3:Status>\n" +
                "        </JobInformation>\n" +
                "    </ns2:JobEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='14' elapsed='22165'>\n" +
                "\n" +
                "    <ns2:ContainerEvent Timestamp=\"2014-10-12T00:01:36.689046Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <Container>\n" +
                "            <ns3:ID ID=\"38e22f66-1923-4d10-89fa-4b5098d7dfcd\"/>\n" +
                "            <ns3:Name Name=\"OLLU1234567\"/>\n" +
                "            <ns3:ISOCode>42G0</ns3:ISOCode>\n" +
                "            <ns3:Length>12192</ns3:Length>\n" +
                "            <ns3:Height>2591</ns3:Height>\n" +
                "            <ns3:Width>2438</ns3:Width>\n" +
                "            <ns3:Weight>1000</ns3:Weight>\n" +
                "            <ns3:OverWide>false</ns3:OverWide>\n" +
                "            <ns3:OverHeight>false</ns3:OverHeight>\n" +
                "            <ns3:MeasuredWeight>1018</ns3:MeasuredWeight>\n" +
                "        </Container>\n" +
                "        <Action>Picked</Action>\n" +
                "        <Location xsi:type=\"ns3:SlotPosition\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:Stack xsi:type=\"ns3:FixedStack\">\n" +
                "                <ns3:AreaID>A09</ns3:AreaID>\n" +
                "                <ns3:LaneID>J</ns3:LaneID>\n" +
                "                <ns3:BayID>12</ns3:BayID>\n" +
                "            </ns3:Stack>\n" +
                "            <ns3:Tier>A</ns3:Tier>\n" +
                "            <ns3:Orientation>North</ns3:Orientation>\n" +
                "        </Location>\n" +
                "        <CHEID>ASC09W</CHEID>\n" +
                "        <JobID updateCounter=\"1\">job-1413072074700</JobID>\n" +
                "    </ns2:ContainerEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='15' elapsed='22179'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-12T00:01:36.8580556Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>Operational</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CarriedContainerIDs>\n" +
                "                <ns3:ContainerID ID=\"38e22f66-1923-4d10-89fa-4b5098d7dfcd\"/>\n" +
                "                <ns3:ContainerName Name=\"OLLU1234567\"/>\n" +
                "            </ns3:CarriedContainerIDs>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='16' elapsed='24589'>\n" +
                "\n" +
                "    <ns2:JobEvent Timestamp=\"2014-10-12T00:01:39.2781941Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <JobInformation xsi:type=\"ns3:JobInformation\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Status>Processing</ns3:Status>\n" +
                "        </JobInformation>\n" +
                "    </ns2:JobEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='17' elapsed='30080'>\n" +
                "\n" +
                "    <ns2:JobEvent Timestamp=\"2014-10-12T00:01:44.766508Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <JobInformation xsi:type=\"ns3:JobInformation\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Status>Processing</ns3:Status>\n" +
                "        </JobInformation>\n" +
                "    </ns2:JobEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='18' elapsed='35564'>\n" +
                "\n" +
                "    <ns2:JobEvent Timestamp=\"2014-10-12T00:01:50.2578221Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <JobInformation xsi:type=\"ns3:JobInformation\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Status>Processing</ns3:Status>\n" +
                "        </JobInformation>\n" +
                "    </ns2:JobEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='19' elapsed='41055'>\n" +
                "\n" +
                "    <ns2:JobEvent Timestamp=\"2014-10-12T00:01:55.7411357Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <JobInformation xsi:type=\"ns3:JobInformation\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Status>Processing</ns3:Status>\n" +
                "        </JobInformation>\n" +
                "    </ns2:JobEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='20' elapsed='44444'>\n" +
                "\n" +
                "    <ns2:JobEvent Timestamp=\"2014-10-12T00:01:59.1373299Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <JobInformation xsi:type=\"ns3:JobInformation\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Status>Processing</ns3:Status>\n" +
                "        </JobInformation>\n" +
                "    </ns2:JobEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='21' elapsed='67923'>\n" +
                "\n" +
                "    <ns2:JobEvent Timestamp=\"2014-10-12T00:02:22.6076724Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <JobInformation xsi:type=\"ns3:JobInformation\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:JobID updateCounter=\"1\">job-1413072074700</ns3:JobID>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Status>Completed</ns3:Status>\n" +
                "        </JobInformation>\n" +
                "    </ns2:JobEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='22' elapsed='67959'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-12T00:02:22.6306737Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>Operational</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "            <ns3:CarriedContainerIDs>\n" +
                "                <ns3:ContainerID ID=\"38e22f66-1923-4d10-89fa-4b5098d7dfcd\"/>\n" +
                "                <ns3:ContainerName Name=\"OLLU1234567\"/>\n" +
                "            </ns3:CarriedContainerIDs>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='23' elapsed='68045'>\n" +
                "\n" +
                "    <ns2:ContainerEvent Timestamp=\"2014-10-12T00:02:22.6026721Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <Container>\n" +
                "            <ns3:ID ID=\"38e22f66-1923-4d10-89fa-4b5098d7dfcd\"/>\n" +
                "            <ns3:Name Name=\"OLLU1234567\"/>\n" +
                "            <ns3:ISOCode>42G0</ns3:ISOCode>\n" +
                "            <ns3:Length>12192</ns3:Length>\n" +
                "            <ns3:Height>2591</ns3:Height>\n" +
                "            <ns3:Width>2438</ns3:Width>\n" +
                "            <ns3:Weight>1000</ns3:Weight>\n" +
                "            <ns3:OverWide>false</ns3:OverWide>\n" +
                "            <ns3:OverHeight>false</ns3:OverHeight>\n" +
                "            <ns3:MeasuredWeight>1032</ns3:MeasuredWeight>\n" +
                "        </Container>\n" +
                "        <Action>Grounded</Action>\n" +
                "        <Location xsi:type=\"ns3:SlotPosition\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "            <ns3:Stack xsi:type=\"ns3:FixedStack\">\n" +
                "                <ns3:AreaID>A09</ns3:AreaID>\n" +
                "                <ns3:LaneID>J</ns3:LaneID>\n" +
                "                <ns3:BayID>10</ns3:BayID>\n" +
                "            </ns3:Stack>\n" +
                "            <ns3:Tier>A</ns3:Tier>\n" +
                "            <ns3:Orientation>North</ns3:Orientation>\n" +
                "        </Location>\n" +
                "        <CHEID>ASC09W</CHEID>\n" +
                "    </ns2:ContainerEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='24' elapsed='68062'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-12T00:02:22.7376798Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>Operational</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "<recv sequence='25' elapsed='68892'>\n" +
                "\n" +
                "    <ns2:CHEStatusEvent Timestamp=\"2014-10-12T00:02:23.5857283Z\" xmlns:ns2=\"kalmar.com/SN4/messages\" xmlns:ns3=\"kalmar.com/SN4/types\">\n" +
                "        <CHEStatus>\n" +
                "            <ns3:CHEID>ASC09W</ns3:CHEID>\n" +
                "            <ns3:Operational>Hibernating</ns3:Operational>\n" +
                "            <ns3:Mode>Automatic</ns3:Mode>\n" +
                "            <ns3:Restrictions>NoRestrictions</ns3:Restrictions>\n" +
                "        </CHEStatus>\n" +
                "    </ns2:CHEStatusEvent>\n" +
                "\n" +
                "</recv>\n" +
                "\n" +
                "            ";

        // The opener part needs whitespace straight after "recv", so "<recv-deleted" does not
        // match. [^>]* then skips the attributes up to the opener's own '>', which works because
        // the quoted attribute values contain no '>'. The reluctant (.*?) ends the group at the
        // first following </recv>, so each body stops at its own closing tag instead of running to
        // the last one. The group keeps the body's surrounding blank lines and indentation.
        String r = "<recv\\s[^>]*>(.*?)</recv>";
        // Each body spans several lines. With java.util.regex defaults, '.' does not match line
        // terminators, so the expected count relies on the extractor compiling the pattern so that
        // '.' crosses line breaks. The pattern string alone does not set that flag.
        final String[] aandbs = RegexpExtractor.extractFirstMatchingGroup(r, x);
        // The extracted bodies are multi-line XML fragments, so this log entry is long.
        // Arrays.asList is used again so that the bodies themselves are printed rather than an
        // array reference.
        LogUtils.forceLogAtDebug(LOGGER, String.format("arg(%s)", Arrays.asList(aandbs)));
        // Openers that fit the pattern are sequences 2 to 7 (six) and 9 to 25 (seventeen), 23 in
        // all. The send block has a different tag name. The sequence 8 block fails the whitespace
        // rule, and its stray </recv> is never reached as a match end: the reluctant group for
        // sequence 7 has already closed at its own tag, and scanning resumes at the sequence 9
        // opener. Adding or removing a recv block in the text means updating this number.
        assertEquals(23, aandbs.length);

    }

}
