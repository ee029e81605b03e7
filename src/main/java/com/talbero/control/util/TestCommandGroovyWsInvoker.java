/*
 * Builds an XML groovy request that names the TestCommand class and lists each parameter as an
 * id/value pair. It then sends the request through a web services facade created for the given
 * user, at that user's business coordinates. The answer text is returned as it comes back; nothing
 * here parses or checks it.
 */
package com.talbero.control.util;

import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * Runs the host's {@code TestCommand.groovy} through the host's basic web service, at the scope of the given user.
 * The parameters (for instance {@code command=ECSEmulation}) go to the groovy as named string values; the text the
 * groovy returns is handed back as it is.
 */
public class TestCommandGroovyWsInvoker {

	private static final Logger LOGGER = Logger.getLogger(TestCommandGroovyWsInvoker.class);

	/**
	 * Name of the groovy class that the request runs.
	 */
	private static final String TEST_COMMAND_GROOVY = "TestCommand";

	/**
	 * Runs {@code TestCommand.groovy} with the given parameters.
	 *
	 * @param inUserContext the user the request runs as; its scope is the scope of the request
	 * @param inParameters  the groovy's parameters, by name; each value is passed as its text
	 * @return the text the groovy returns
	 */
	public static String invokeTestCommandGroovy(@NotNull final UserContext inUserContext, @NotNull final Map<String, ?> inParameters) {
		final StringBuilder request = new StringBuilder("<groovy class-name='").append(TEST_COMMAND_GROOVY).append("'><parameters>");
		for (Map.Entry<String, ?> entry : inParameters.entrySet()) {
			// Keys and values go through escapeXml, so quotes, ampersands or angle brackets in
			// them cannot end the single-quoted attribute early. String.valueOf turns a null value
			// into the text "null" rather than failing.
			request.append("<parameter id='").append(StringEscapeUtils.escapeXml(entry.getKey()))
			       .append("' value='").append(StringEscapeUtils.escapeXml(String.valueOf(entry.getValue()))).append("'/>");
		}
		request.append("</parameters></groovy>");
		// A user context without a scope coordinate does not fail here: null is passed on as the
		// business coordinates.
		final ScopeCoordinates scope = inUserContext.getScopeCoordinate();
		LOGGER.debug("test command request:\n" + request);
		return new ArgoWebServicesFacade(inUserContext).basicInvoke(scope == null ? null : scope.getBusinessCoords(), request.toString());
	}
}
