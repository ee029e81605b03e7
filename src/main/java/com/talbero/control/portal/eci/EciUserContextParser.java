/*
 * Turns an ECI scope address of four slash-separated parts into a system user context scoped to
 * those coordinates. The parts are resolved to scope coordinates through the argoBizFacade bean.
 * Lookup errors reported through the message collector become a BizViolation.
 */
package com.talbero.control.portal.eci;

import com.google.common.base.Preconditions;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Class helper to parse the ECI scope address
 */
public final class EciUserContextParser {

	@NotNull
    public static UserContext parseEciScopeAddress(@NotNull CharSequence inEciScopeAddress) throws BizViolation {
		// For example, "a/b/c/d" gives four parts; trailing empty parts are dropped, so "a/b/c/"
		// gives three.
		String[] businessCoords = SCOPE_COORD_DELIMITER_PATTERN.split(inEciScopeAddress);
		// Any count other than four throws IllegalArgumentException before any lookup.
		Preconditions.checkArgument(
				businessCoords.length == 4, "inEciScopeAddress(%s) does not contain 4 elements", inEciScopeAddress);
		IArgoBizFacade argoBizFacade = (IArgoBizFacade) PortalApplicationContext.getBean("argoBizFacade");
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		ScopeCoordinates scopeCoordinates = argoBizFacade.getScopeCoordinates(
				UserContextUtils.getSystemUserContext(), messageCollector,
				businessCoords[0], businessCoords[1], businessCoords[2], businessCoords[3]);
		// The facade reports problems through the collector rather than by throwing, so the
		// collector must be checked before scopeCoordinates is used.
		if (messageCollector.hasError()) {
			throw CarinaUtils.convertToBizViolation(messageCollector);
		}
		// Keeps the raw address parts on the resolved coordinates.
		scopeCoordinates.setBusinessCoords(businessCoords);
		UserContext eciUserContext = UserContextUtils.getSystemUserContext(scopeCoordinates);
		assert eciUserContext != null;
		return eciUserContext;
	}

	private EciUserContextParser() {
	}

	/**
	 * Splits on each single slash, with no escaping.
	 */
	private static final Pattern SCOPE_COORD_DELIMITER_PATTERN = Pattern.compile("/");

}
