/*
 * A test hook that declares an initialization step and a setter for the dispatcher it uses.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.control.business.api.IControlDispatcher;

import org.jetbrains.annotations.NotNull;

public interface ICheDispatchSoftValidationTester {

	void initialize();

	void setDispatcher(@NotNull IControlDispatcher inDispatcher);
}
