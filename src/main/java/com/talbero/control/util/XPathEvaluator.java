package com.talbero.control.util;

import com.google.common.base.Preconditions;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.SimpleNamespaceContext;
import org.custommonkey.xmlunit.XMLUnit;
import org.custommonkey.xmlunit.XpathEngine;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Pass in an XML string and it gives XPath evaluation results.
 */
public class XPathEvaluator {

    /**
     * @param inXmlString the XML document source.
     * @param inPrefixMap the mapping of namespace prefixes and URI strings.
     *
     * @throws IOException
     * @throws SAXException
     */
    public XPathEvaluator(@NotNull final String inXmlString,
                          @Nullable final Map<String, String> inPrefixMap) throws IOException, SAXException {
        // Parses with XMLUnit's control-document settings; malformed XML raises SAXException.
        this(XMLUnit.buildControlDocument(inXmlString),
             inPrefixMap);
    }

    /**
     * @param inDocument the XML document.
     * @param inPrefixMap the mapping of namespace prefixes and URI strings.
     */
    public XPathEvaluator(@NotNull final Document inDocument,
                          @Nullable final Map<String, String> inPrefixMap) {
        _document = inDocument;
        // Each instance gets its own engine, so namespace setup stays per instance.
        _engine = XMLUnit.newXpathEngine();
        // Prepare namespaces; only map namespace prefixes to URIs (namespace precedence rules don't apply)
        if (inPrefixMap != null) {
            // With no map, the engine keeps its default namespace context.
            _engine.setNamespaceContext(new SimpleNamespaceContext(inPrefixMap));
        }
    }


    /**
     * Verifies the evaluation of given XPath expressions against the configured XML document matches the expected results.
     *
     * @param inXpathMatchingTests the tests in the form of key=xpath expression and value=xpath evaluation regex
     *
     *
     * @throws java.io.IOException
     * @throws org.xml.sax.SAXException
     * @throws XpathException
     * @throws com.talbero.optimization.portal.solver.util.AssertionCollectorException
     */
    public void assertXPathEvaluationResults(@NotNull final Map<String, String> inXpathMatchingTests) throws IOException, SAXException, XpathException, AssertionCollectorException {
        // Failures are collected so every test runs before any is reported.
        final AssertionCollector assertionCollector = new AssertionCollector();
        for (final Map.Entry<String, String> xpathMatchingTest : inXpathMatchingTests.entrySet()) {
            final String xpathExpression = xpathMatchingTest.getKey();
            // evaluate XPath
            final String xpathActualResult = evaluate(xpathExpression);
            final String expectedMatchRegex = xpathMatchingTest.getValue();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("xpath(%s) => result(%s), matching(%s)",
                                           xpathExpression,
                                           xpathActualResult,
                                           expectedMatchRegex));
            }
            // String.matches needs the whole result to match, not a substring: regex "4" fails
            // against "42".
            if (!xpathActualResult.matches(expectedMatchRegex)) {
                assertionCollector.fail(String.format("regex(%s) for(%s) didn't match(%s)",
                                                      expectedMatchRegex,
                                                      xpathExpression,
                                                      xpathActualResult));
            }
        }
        // Reports every collected failure in one assertion.
        assertionCollector.doAssert(LOGGER);
    }


    /**
     * @param inXpath the xpath expression for which to get the result from.
     *
     * @return the evaluation value.
     *
     * @throws XpathException
     */
    @NotNull
    public String evaluate(@NotNull final String inXpath) throws XpathException {
        // A null result from the engine throws NullPointerException here, which keeps the @NotNull
        // contract.
        return Preconditions.checkNotNull(_engine.evaluate(inXpath,
                                                           _document));
    }


    //
    // Data Members
    //
    /**
     * Logging is delegated to this reference.
     */
    private static final Logger LOGGER = Logger.getLogger(XPathEvaluator.class);

    private final XpathEngine _engine;

    /**
     * The DOM document to run the XPath evaluations against.
     */
    private final Document _document;
}
