package com.talbero.control.portal.optimization.agv.util;

/**
 * IAgvSimpleExcelFileConfigProvider.
 */
public interface IAgvSimpleExcelFileConfigProvider {
}
