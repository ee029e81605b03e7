package com.talbero.control.integration.basetls;

import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.mule.EciFlowFilter;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

/**
 * TLS-request (i.e. generalized "jobs") asserts.
 * Most users of this class should start by calling {@link #startCapture()}, then
 * call business logic to generate TLS-request(s). Then call {@link #assertRequestSent(int)} to verify request(s), or
 * {@link #assertRequestCount(int)} to verify they have been generated / truly sent.
 *
 */
@SuppressWarnings("unchecked")
public abstract class BaseTlsAssertRequests implements EventCallback, BaseTlsXmlNames {

    protected BaseTlsAssertRequests() {
        // Synchronized because eventReceived adds from the Mule thread while the test thread
        // reads. Loops over this list must still hold its lock, as the parsing loops and toString
        // do.
        _xmlRequests = Collections.synchronizedList(new ArrayList<String>());
    }

    /** Check if the CONTROL esb context (hosting the (d)tls-adapter) is started.
     *
     * @return false if adapter not ready yet.
     */
    private static boolean isEciAdapterReady() {
        final IESBManager esbManager = (IESBManager) Roastery.getBean("esbManager");
        return BooleanTriStateEnum.TRUE.equals(esbManager.isContextStarted(EsbConfigurationTypeEnum.CONTROL));
    }

    /** Activate or de-activate the given mule flow filter.
     *
     * @param inActivate true = activate, false = de-activate
     * @param inFilterBeanName  name of the mule filter bean.
     */
    public static void activateTimedRequest(boolean inActivate, @NotNull String inFilterBeanName) {
        // default: retry once
        activateTimedRequest(inActivate, inFilterBeanName, 1);
    }

    /** Activate or de-activate the given mule flow filter.
     *
     * @param inActivate true=activate, false=de-activate
     * @param inFilterBeanName  filter name
     * @param inRetry           nr of time to retry if adapters not started yet (at most 10)
     */
    public static void activateTimedRequest(boolean inActivate, @NotNull String inFilterBeanName, int inRetry) {
        // Caps recursion at 10 retries, so at most about 10 seconds of sleeping and 11 attempts in
        // all.
        if (inRetry > 10) {
            inRetry = 10;
        }
        try {
            if (!isEciAdapterReady()) {
                throw new IllegalStateException("ECI-adapter not ready yet!");
            }

            EciFlowFilter messageFilter =
                    ControlEsbUtil.getEsbBean(EciFlowFilter.class, EsbConfigurationTypeEnum.CONTROL, inFilterBeanName);
            messageFilter.setAcceptingMessages(inActivate);

        } catch (IllegalStateException ignored) {
            if (inRetry > 0) {
                LOGGER.warn("(D)TLS mule not (completely) initialized yet, retry in 1 sec...");
                try {
                    Thread.sleep(1000);
                    // Recursion with one fewer retry; depth is bounded by the cap above.
                    activateTimedRequest(inActivate, inFilterBeanName, inRetry - 1);
                
                } catch (InterruptedException e) {
                    // interrupted: give up retrying
                }
            }
        }
    }

    /** Start (d)TLS message interceptions. */
    public void startCapture() {
        MuleTestComponent tlsSendRequestTestComponent = getMuleSendMessageTestComponent();
        tlsSendRequestTestComponent.setEventCallback(this);
        tlsSendRequestTestComponent.setActive(true);
    }

    /** callback from component having (d)tls-requests trapped.
     * Request assumed to be a string. If not, only its type is logged and it is not captured.
     *
     * @inheritDoc
     */
    public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull Object inComponent)
            throws Exception {
        Object obj = inContext.getMessage().getPayload();
        if (obj instanceof String) {
            String msg = (String) obj;
            // Filtered messages are not stored but still go to the waiter below. A listener can
            // therefore be satisfied by a request class excluded by doNotCapture.
            if (doCapture(msg)) {
                _xmlRequests.add(msg);
            }
            _messageWaiter.registerMessage(msg);
            LogUtils.forceLogAtInfo(LOGGER, String.format("TLS-request eventReceived with request as string, value: %s", msg));

        } else {
            // A null payload is logged as "null" and, like any non-string payload, is neither
            // captured nor registered with the waiter.
            String type = obj == null ? "null" : obj.getClass().getName();
            LogUtils.forceLogAtInfo(LOGGER, "TLS-request eventReceived with request NOT as string, type: " + type);
        }
    }

    /**
     * Stop (d)TLS asserts and intercepts; pointless if not done before a next requests is generated.
     */
    public void stopCapture() {
        MuleTestComponent tlsSendRequestTestComponent = getMuleSendMessageTestComponent();
        tlsSendRequestTestComponent.setActive(false);
        tlsSendRequestTestComponent.removeEventCallback(this);
    }

    /** Set the request classes whose messages are not captured.
     *
     * @param inRequests    classes of requests to filter out.
     */
    public void doNotCapture(final Class... inRequests) {
        // Replaces any earlier list; it is checked as each message arrives, so it only affects
        // messages received afterwards.
        _noCaptures = inRequests;
    }

    public void listenForOutboundMsg(@NotNull final String inMessageType) {
        _messageWaiter.listenForMsg(inMessageType);
    }

    public void waitForOutboundMsg(@NotNull final String inMessageType, long inTimeSec) {
        _messageWaiter.waitForMsg(inMessageType, inTimeSec);
    }

    /** Return count of trapped requests.
     *
     * @return  number of trapped requests
     */
    public int getRequestCount() {
        return _xmlRequests.size();
    }

    public int getChildrenCount() {
        return _currentElm.getChildren() == null ? 0 : _currentElm.getChildren().size();
    }

    /** Assert nr of trapped requests.
     *
     * @param inExpected    expected number of requests
     */
    public void assertRequestCount(int inExpected) {
        // Checks the count immediately, without waiting for in-flight requests.
        Assert.assertEquals("assertRequestCount", inExpected, _xmlRequests.size());
    }

    /** Assert nr of trapped requests, waiting up to the given number of seconds for it to be reached.
     *
     * @param inExpected    expected number of requests
     * @param inWaitSecs    max seconds to wait
     */
    public void assertRequestCount(int inExpected, int inWaitSecs) {
        // Polls once per second. For example, inWaitSecs 3 checks at roughly 0, 1 and 2 seconds,
        // and the final assert runs at about 3 seconds. With 0 or less it asserts at once.
        for (int indx = 0; indx < inWaitSecs; ++indx) {
            if (inExpected == _xmlRequests.size()) {
                // Logs only when the count had to be waited for; an immediate match stays quiet.
                if (indx > 0) {
                    log();
                }
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interruption stops waiting and falls through to the final assert.
                break;
            }
        }

        log();
        Assert.assertEquals("assertRequestCount", inExpected, _xmlRequests.size());
    }

    /** Assert sent XML request.
     * This request will be parsed in a JDom document for further process and assertion.
     * <p>
     * Implied side effect: stop capture of requests.
     *
     * @param inInDex   index in trapped requests.
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertRequestSent(final int inInDex) {
        if (inInDex < 0) {
            Assert.fail("assertRequestSent < 0");
        }

        // Parsing happens once and is cached. Later calls reuse it and do not stop capture again,
        // even after assertRequestSentAndContinueCapturing has filled the cache.
        if (_jdomRequests == null) {
            // Capture stops before parsing so no request arrives that the cached parse would not
            // contain.
            stopCapture();
            _jdomRequests = new ArrayList<>(_xmlRequests.size());
            SAXBuilder builder = new SAXBuilder();
            // External entities are not resolved, so each parse reads only the captured string
            // itself.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            synchronized (_xmlRequests) {
                for (final String xmlString : _xmlRequests) {
                    try {
                        _jdomRequests.add(builder.build(new StringReader(xmlString)));
                    } catch (Throwable e) {
                        LOGGER.error(e + " occurred while parsing " + xmlString);
                    }
                }
            }
        }

        if ((inInDex >= 0) && (inInDex < _jdomRequests.size())) {
            _currentRequestIndex = inInDex;
            setCurrent(_jdomRequests.get(inInDex).getRootElement());

        } else {
            Assert.fail("assertRequestSent(requests[" + inInDex + "])");
        }

        return this;
    }

    /** Assert sent XML request.
     * But continue capture afterwards, which will redo JDom's parsing.
     *
     * @param inInDex   index in trapped requests.
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertRequestSentAndContinueCapturing(final int inInDex) {
        // Reparses everything on every call and replaces the cache. Capture stays active, so the
        // lock below matters while the callback may still be adding.
        _jdomRequests = new ArrayList<>(_xmlRequests.size());
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        synchronized (_xmlRequests) {
            for (final String xmlString : _xmlRequests) {
                try {
                    _jdomRequests.add(builder.build(new StringReader(xmlString)));
                } catch (Throwable e) {
                    LOGGER.error(e + " occurred while parsing " + xmlString);
                }
            }
        }

        if ((inInDex >= 0) && (inInDex < _jdomRequests.size())) {
            _currentRequestIndex = inInDex;
            setCurrent(_jdomRequests.get(inInDex).getRootElement());

        } else {
            Assert.fail("assertRequestSentAndContinueCapturing(requests[" + inInDex + "])");
        }

        return this;
    }

    /** Assert that request's type is correct.
     *
     * @param inRequestType     expected type of (D)TLS-request
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertRootType(@NotNull final String inRequestType) {
        // Navigation resets to the root, so any descent made before this call is lost.
        setCurrent(getCurrent().getDocument().getRootElement());
        Assert.assertEquals("assertRootType(requests[" + _currentRequestIndex + "])",
                inRequestType, getCurrent().getName());
        return this;
    }

    /** Check if current is the correct (D)TLS Request Type.
     *
     * @param inRequestClass    expected type
     * @return true if root is this class.
     */
    public boolean isRootType(@NotNull Class inRequestClass) {
        setCurrent(getCurrent().getDocument().getRootElement());
        // Compares case-insensitively, unlike assertRootType, which is case-sensitive.
        return inRequestClass.getSimpleName().equalsIgnoreCase(getCurrent().getName());
    }

    /** Assert that request's root element is a type, and that some of its mandatory attributes are available, too.
     *
     * @param inRequestClass    expected type of (D)TLS-request
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertRootType(@NotNull final Class inRequestClass) {
        BaseTlsAssertRequests requests = assertRootType(inRequestClass.getSimpleName());

        // RequestID is required only when the class name ends in "Request"; Timestamp is required
        // for every type.
        if (inRequestClass.getSimpleName().endsWith(REQUEST_CLASS_SIGNATURE)) {
            // A null value checks existence only.
            requests.assertAttribute("RequestID", null);
        }
        requests.assertAttribute("Timestamp", null);
        return requests;
    }

    /** Descend to the named element and assert it has a 'type' attribute naming the given class.
     *
     * @param inElementName     element name in path, even need to supply namespace as in TLS request.
     * @param inTypeClass       type's value, compared by the class' simple name
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertTypeInstance(@NotNull String inElementName, @NotNull Class inTypeClass) {
        return assertTypeInstance(inElementName, inTypeClass.getSimpleName());
    }

    /** Overloaded 'assertTypeInstance' for when the type value is not a class name.
     *
     * @param inElementName     element name in path, even need to supply namespace as in TLS request.
     * @param inType            type's value without namespace prefix.
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertTypeInstance(@NotNull String inElementName, @NotNull String inType) {
        assertElement(inElementName);
        assertAttribute("type", inType);
        return this;
    }

    /** Is the current element of specified 'type' attribute.
     *
     * @param inTypeClass   expected value of current element's type.
     * @return true if this is the current element's type.
     */
    public boolean isTypeInstance(@NotNull Class inTypeClass) {
        Attribute attribute = getAttribute("type");
        Assert.assertNotNull(String.format("attribute (%s) not found in element %s",
                "type", getCurrent().getName()), attribute);
        // The namespace prefix is dropped before comparing, e.g. "ns1:FooJob" is compared as
        // "FooJob".
        return inTypeClass.getSimpleName().equals(removeNamespace(attribute.getValue()));
    }

    /** Assert existence of an element relative to the current one.
     * This only descends.
     *
     * @param inName    name of element, even need to supply namespace as in TLS request.
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertElement(@NotNull final String inName) {
        // Only direct children are searched, and the first child with an exactly equal getName()
        // wins.
        List<Element> list = getCurrent().getChildren();
        Element found = null;
        for (final Object obj : list) {
            if (((Element) obj).getName().equals(inName)) {
                found = (Element) obj;
                break;
            }
        }

        try {
            Assert.assertNotNull(String.format("assertElement not found (%s) in element %s",
                    inName, getCurrent().getName()), found);
        } catch (Throwable inE) {
            logCurrentElement();
            throw inE;
        }
        setCurrent(found);
        return this;
    }

    /** Assert a possibly repeating element given by its index.
     * This only descends.
     *
     * @param inName    name of (repeating) element, even need to supply namespace as in TLS request.
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertElement(@NotNull final String inName, final int inDex) {
        List<Element> list = getCurrent().getChildren();
        Element found = null;
        int cnt = 0;
        for (final Object obj : list) {
            if (((Element) obj).getName().equals(inName)) {
                // inDex is zero-based among same-named siblings only. For example, inDex 1 picks
                // the second matching child, even if other names come between.
                if (cnt == inDex) {
                    found = (Element) obj;
                    break;
                }
                ++cnt;
            }
        }

        try {
            Assert.assertNotNull(String.format("assertElement[%s] not found (%s) in element %s",
                    inDex, inName, getCurrent().getName()), found);
        } catch (Throwable inE) {
            logCurrentElement();
            throw inE;
        }
        setCurrent(found);
        return this;
    }

    /** Assert absence of a possibly repeating element.
     * This only descends.
     *
     * @param inName    name of (repeating) element, even need to supply namespace as in TLS request.
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertNoElement(@NotNull final String inName, final int inDex) {
        // Fails if any direct child has this name; inDex is used only in the failure message. The
        // current element does not move.
        List<Element> list = getCurrent().getChildren();
        Element found = null;
        for (final Object obj : list) {
            if (((Element) obj).getName().equals(inName)) {
                found = (Element) obj;
                break;
            }
        }

        try {
            Assert.assertNull(String.format("assertElement[%s] found (%s)", inDex, inName), found);
        } catch (Throwable inE) {
            logCurrentElement();
            throw inE;
        }
        return this;
    }

    /** Assert existence of an element using XPath, evaluated relative to the current element.
     *
     * @param inPath    XPath-like expression, typically without namespaces, unless you know the document's own namespace prefixes
     * @param inDex     index among the matches
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertElementByXpath(@NotNull final String inPath, final int inDex) {
        List<java.lang.Object> list = null;

        try {
            final XPath xpath = XPath.newInstance(inPath);
            // The expression is evaluated against the current element. One starting with "//"
            // still searches the whole document.
            list = (List<java.lang.Object>) xpath.selectNodes(getCurrent());
        } catch (final JDOMException jex) {
            Assert.fail(String.format("XPath %s failed with reason: %s", inPath, jex));
        }

        // Assert.fail above always throws, so list is set here. A negative inDex passes this check
        // and then throws IndexOutOfBoundsException from get.
        Assert.assertTrue(String.format("assertElementByXpath (%s) not found", inPath), inDex < list.size());
        Object obj = list.get(inDex);
        // Matches such as attributes or text nodes fail here; only elements can become current.
        Assert.assertTrue(String.format("assertElementByXpath(%s) no Element", inPath), obj instanceof Element);
        setCurrent((Element) obj);
        return this;
    }

    /** Assert existence of an element anywhere in the document, ignoring namespaces.
     *
     * @param inName    local name of the element.
     * @param inInDex   index among the matches
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertElementAnywhere(@NotNull final String inName, final int inInDex) {
        return assertElementByXpath(String.format(XPATH_ANYWHERE_NO_NAMESPACE, inName), inInDex);
    }

    /** Assert value of current element.
     *
     * @param inValue   expected value
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertValue(@Nullable final String inValue) {
        Assert.assertEquals(String.format("assertValue (%s) !=",
                getCurrent().getName()), inValue, getCurrent().getText());
        return this;
    }

    /** Variant of {@link #assertValue(String)}, comparing the value's string form.
     *
     * @param inValue   expected value
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertValue(@Nullable final Serializable inValue) {
        // Compares string forms, e.g. Integer 42 as "42"; a null value is expected as the text
        // "null".
        Assert.assertEquals(String.format("assertValue (%s) !=",
                getCurrent().getName()), String.valueOf(inValue), getCurrent().getText());
        return this;
    }

    /** Assert value of current element is one of the given values.
     *
     * @param inValues   expected values
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertValueIn(@Nullable final String... inValues) {
        String message = "";
        // A null array always fails. An empty array also fails, with an empty message.
        if (inValues == null) {
            message = String.format("assertValue (%s) !=. Expected (%s) Actual (%s)",
                    getCurrent().getName(), "null", getCurrent().getText());
        } else {
            for (String value : inValues) {
                // A null entry in the array throws NullPointerException here.
                if (value.equals(getCurrent().getText())) {
                    return this;
                }
                // Only the last value compared appears in the failure message.
                message = String.format("assertValue (%s) !=. Expected (%s) Actual (%s)",
                        getCurrent().getName(), value, getCurrent().getText());
            }
        }
        Assert.fail(message);

        return this;
    }

    /** Get attribute of current element.
     *
     * @param inName    expected name
     * @return attribute of current element, or null if absent.
     */
    @Nullable
    public Attribute getAttribute(@NotNull final String inName) {
        for (final Object obj : getCurrent().getAttributes()) {
            if (((Attribute) obj).getName().equals(inName)) {
                return (Attribute) obj;
            }
        }
        return null;
    }

    /** Assert existence of an attribute of current element.
     *
     * @param inName    expected name
     * @param inValue   expected value, null to check existence only
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertAttribute(@NotNull final String inName, @Nullable final String inValue) {
        Attribute found = getAttribute(inName);

        try {
            Assert.assertNotNull(String.format("assertAttribute (%s) not found in element %s",
                    inName, getCurrent().getName()), found);

            if (inValue != null) {
                Assert.assertEquals(String.format("assertAttribute (%s) !=", inName),
                        inValue, removeNamespace(found.getValue()));
            }
        } catch (Throwable inE) {
            logCurrentElement();
            throw inE;
        }
        return this;
    }

    /** Assert existence of an attribute of current element.
     *
     * @param inName    expected name
     * @param inValue   expected value
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertAttribute(@NotNull final String inName, final int inValue) {
        return assertAttribute(inName, String.valueOf(inValue));
    }

    /** Assert existence of an attribute of current element.
     *
     * @param inName    expected name
     * @param inValue   expected value
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertAttribute(@NotNull final String inName, final boolean inValue) {
        return assertAttribute(inName, String.valueOf(inValue));
    }

    /** Assert non-existence of an attribute of current element.
     *
     * @param inName    expected name
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertNoAttribute(@NotNull final String inName) {
        Attribute found = null;
        for (final Object obj : getCurrent().getAttributes()) {
            if (((Attribute) obj).getName().equals(inName)) {
                Assert.fail(String.format("assertAttribute (%s) found in element %s",
                        inName, getCurrent().getName()));
                break;
            }
        }

        return this;
    }

    /** Step to the root element.
     *
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests root() {
        setCurrent(getCurrent().getDocument().getRootElement());
        return this;
    }

    /** Step up to the parent element.
     *
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests up() {
        // At the root there is no parent element, which leaves no current element for later calls.
        setCurrent(getCurrent().getParentElement());
        return this;
    }

    /** Save current element as a single bookmark.
     * Pointless if {@link #restore()} is not called later.
     *
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests save() {
        // A single slot; a second save overwrites the first.
        _saveElm = _currentElm;
        return this;
    }

    /** Restore the bookmarked element, if any, as current element.
     *
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests restore() {
        // Without an earlier save this does nothing.
        if (_saveElm != null) {
            setCurrent(_saveElm);
        }
        return this;
    }

    /** Pass myself onto log as Log formats calls 'toString'.
     *
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests log() {
        LogUtils.forceLogAtInfo(LOGGER, this);
        return this;
    }

    /** Pass current element with text + all attributes onto log.
     *
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests logCurrentElement() {
        String attrText = null;
        for (final Object obj : getCurrent().getAttributes()) {
            Attribute attr = (Attribute) obj;
            String nameValue = attr.getName() + "=" + attr.getValue();
            // Builds "a=1, b=2"; with no attributes attrText stays null and prints as "{null}".
            attrText = attrText == null ? nameValue : attrText + ", " + nameValue;
        }

        String text = String.format("Current Element = %s, text = %s, attributes = {%s}", getCurrent(),
                getCurrentText(), attrText);
        LogUtils.forceLogAtInfo(LOGGER, text);
        return this;
    }

    /** Trapped requests will print with index. Probably too noisy for large junit-/int -tests.
     *
     * @return all captured requests, each on its own lines with its index.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("TLS-requests captured: ");
        // Checked outside the lock; the list may still grow before the loop below runs.
        if (_xmlRequests.isEmpty()) {
            text.append("none");

        } else {
            synchronized (_xmlRequests) {
                int reqIndex = 0;
                for (final String req : _xmlRequests) {
                    // Numbering follows the raw captured list, including requests that failed to
                    // parse.
                    text.append('\n').append("requests[" + reqIndex++ + "]:").append('\n').append(req);
                }
            }
        }

        return text.toString();
    }

    /**
     * For restricting the job assertions to a certain jobtype. Should be overriden by subclasses
     * where application makes sense
     *
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertJob() {
        // The base version always fails; subclasses override it with job-specific checks.
        Assert.fail("This assert should be overriden by its specific implementation");
        return this;
    }

    /**
     * To apply job specific asserts for the current root Job
     *
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertJobSteps() {
        Assert.fail("This assert should be overriden by its specific implementation");
        return this;
    }

    /**
     * To apply job specific asserts for a certain Job step in the current Root Job
     *
     * @param inJobType The job step type
     * @param inThere   whether the job step is expected to be present
     * @return this instance for easy nested assert calls.
     */
    public BaseTlsAssertRequests assertJobStep(@NotNull final String inJobType, boolean inThere) {
        Assert.fail("This assert should be overriden by its specific implementation");
        return this;
    }

    /** Check whether a message is to be captured, i.e. is not of a class given in {@link #doNotCapture}.
     *
     * @param inXmlMessage  the message
     * @return true if the message is to be captured.
     */
    protected boolean doCapture(final String inXmlMessage) {
        // Null until doNotCapture is called, so everything is captured by default.
        if (_noCaptures == null) {
            return true;
        }
        for (final Class clazz: _noCaptures) {
            // Plain substring match on ":Name " (a prefixed name followed by a space). For
            // example, class FooRequest matches "<ns1:FooRequest RequestID=...". It does not match
            // an unprefixed name or one followed directly by ">".
            if (inXmlMessage.contains(String.format(CLASS_SIGNATURE, clazz.getSimpleName()))) {
                LogUtils.forceLogAtInfo(LOGGER, "TLS-request ignored " + clazz.getSimpleName());
                return false;
            }
        }
        return true;
    }

    protected Element getCurrent() {
        // Only enforced when assertions are enabled; otherwise null is returned and callers fail
        // with NullPointerException.
        assert (_currentElm != null) : "call assertRequestSent first";
        return _currentElm;
    }

    protected Element setCurrent(@NotNull final Element inElm) {
        _currentElm = inElm;
        return inElm;
    }

    @NotNull
    public String getCurrentText() {
        return getCurrent().getText();
    }

    @Nullable
    public String getCurrentAttributeValue(@NotNull final String inAttributeName) {
        return getCurrent().getAttributeValue(inAttributeName);
    }

    /** Get children of an element.
     *
     * @param inName   name of (repeating) element, even need to supply namespace as in TLS request.
     * @return all directly descending children with that name.
     */
    protected List<Element> getChildren(@NotNull final String inName) {
        List<Element> elements = new ArrayList<>();
        for (final Object obj : getCurrent().getChildren()) {
            if (((Element) obj).getName().equals(inName)) {
                elements.add((Element) obj);
            }
        }
        return elements;
    }

    protected abstract MuleTestComponent getMuleSendMessageTestComponent();

    /** Poor man's String manipulation: remove namespace from "ns1:name" or "name".
     *
     * @param inValue   the name
     * @return          the name minus preceding namespace.
     */
    protected static String removeNamespace(@NotNull String inValue) {
        // NS_SEP is the regex "[:]". "ns1:Foo" gives "Foo", "Foo" is returned unchanged, and
        // "a:b:c" gives "b".
        String[] parts = inValue.split(NS_SEP);
        if (parts.length == 1) {
            return inValue;
        }
        return parts[1];
    }

    /**
     * Lets a test block until a request of a given type is sent. listenForMsg must be called
     * before the action that sends it, and waitForMsg after.
     */
    private class MessageWaiter
    {
        MessageWaiter(EventCallback inEventCallback)
        {
            _eventCallback = inEventCallback;
        }

        public void listenForMsg(@NotNull final String inMessageType)
        {
            MuleTestComponent component = getMuleSendMessageTestComponent();
            Assert.assertNotNull("MuleTestComponent", component);
            // Requires startCapture first; without an active component eventReceived is never
            // called and no wait could succeed.
            Assert.assertTrue("MuleTestComponent is active", component.isActive());

            // Only one listener per type at a time. The entry is removed when its wait ends, so a
            // type can be listened for again afterwards.
            if (_waitForMsgMap.containsKey(inMessageType))
            {
                throw new UnsupportedOperationException("listener already registered for " + inMessageType);
            }

            // registerMessage completes only listeners present when a message arrives. A message
            // sent before this line is never seen by the waiter.
            _waitForMsgMap.put(inMessageType, new WaitForMessage(inMessageType));

            LOGGER.debug("listening for " + inMessageType);
        }

        public void waitForMsg(@NotNull final String inMessageType, long inTimeSec)
        {
            MuleTestComponent component = getMuleSendMessageTestComponent();
            Assert.assertNotNull("MuleTestComponent", component);
            Assert.assertTrue("MuleTestComponent is active", component.isActive());

            WaitForMessage waitForMsg = _waitForMsgMap.get(inMessageType);
            if (waitForMsg == null)
            {
                throw new IllegalStateException("no listener for " + inMessageType + " registered");
            }
            // Must be set before isEventFound, which reads it as its timeout.
            waitForMsg.setWaitTime(inTimeSec);

            LOGGER.debug("starting wait for " + inMessageType + " with timeout of " + inTimeSec + " sec");
            long startWaitMs = System.currentTimeMillis();

            boolean result = false;
            try
            {
                // Blocks up to inTimeSec seconds unless the message has already been registered.
                result = waitForMsg.isEventFound();
            }
            catch (BizFailure inEx)
            {
                // treated as not found
            }
            finally
            {
                // Removed whether the wait succeeded, timed out or threw, so a stale listener
                // never lingers.
                _waitForMsgMap.remove(inMessageType);
                assert(!_waitForMsgMap.containsValue(waitForMsg));
            }

            LOGGER.debug("wait for " + inMessageType + (result ? " succeeded" : " failed") + " after " + (System.currentTimeMillis() - startWaitMs) + " ms");
            if (!result)
            {
                log();
                Assert.fail("wait for " + inMessageType + " failed");
            }
        }

        public void registerMessage(@NotNull final String inMsg)
        {
            for (Map.Entry<String, WaitForMessage> entry : _waitForMsgMap.entrySet())
            {
                // Matches when the type string occurs anywhere in the raw message. Only the first
                // matching entry is completed, and map iteration order decides which one when
                // several match.
                if (inMsg.contains(entry.getKey()))
                {
                    WaitForMessage expectedMsg = entry.getValue();
                    expectedMsg.setSimpleFuture(true);
                    break;
                }
            }
        }

        private class WaitForMessage
        {
            WaitForMessage(@NotNull final String inMsgType)
            {
                _targetMsgType = inMsgType;
                _simpleFuture = new SimpleFuture<Boolean>();
            }

            public boolean isEventFound()
            {
                Boolean booleanValue = _simpleFuture.getValue(_waitTime, TimeUnit.SECONDS);
                // Null means the timeout elapsed without a value and counts as not found.
                return (booleanValue != null && booleanValue);
            }

            public void setSimpleFuture(boolean inSimpleFuture)
            {
                _simpleFuture.setValue(inSimpleFuture);
            }

            public void setWaitTime(long inWaitTime)
            {
                _waitTime = inWaitTime;
            }

            private SimpleFuture<Boolean> _simpleFuture;
            private String _targetMsgType;
            private long _waitTime;
        }

        /**
         * Concurrent map because registerMessage iterates on the Mule thread while the test thread
         * adds and removes entries.
         */
        private final Map<String, WaitForMessage> _waitForMsgMap = new ConcurrentHashMap<String, WaitForMessage>();
        private final EventCallback _eventCallback;
    }

    private Class[] _noCaptures = null;
    private final List<String> _xmlRequests;
    private Element _currentElm = null;
    private Element _saveElm = null;
    private int _currentRequestIndex;
    private List<Document> _jdomRequests = null;

    /**
     * Created during field initialization, so it exists before any callback can reach
     * eventReceived.
     */
    protected MessageWaiter _messageWaiter = new MessageWaiter(this);

    public static final String NS_SEP = "[:]";
    public static final String XPATH_ANYWHERE = "//";
    public static final String XPATH_ONE_DOWN = "/";
    public static final String XPATH_NO_NAMESPACE = "*[local-name()='%s']";
    public static final String XPATH_ANYWHERE_NO_NAMESPACE = "//*[local-name()='%s']";
    public static final String XPATH_ONE_DOWN_NO_NAMESPACE = "/*[local-name()='%s']";

    protected final static Logger LOGGER = Logger.getLogger(BaseTlsAssertRequests.class);
    /**
     * Used by doCapture as ":" + simple class name + a space.
     */
    private final static String CLASS_SIGNATURE = ":%s ";
    private static final String REQUEST_CLASS_SIGNATURE = "Request";

    static {
        // Forces DEBUG for this logger whatever the logging configuration, so the wait timing
        // lines are always written.
        LOGGER.setLevel(Level.DEBUG);
    }
}
