/*
 * Combines IIndexableObject and IOptionalProperties into one move category type, adding no
 * members.
 */
package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

public interface IAscMoveCategory extends IIndexableObject, IOptionalProperties {
}
