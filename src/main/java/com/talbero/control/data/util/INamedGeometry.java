package com.talbero.control.data.util;

/**
 * INamedGeometry.
 */
public interface INamedGeometry {

}
