/*
 * Gives the path of the default spreadsheet of an ASC model by delegating to AscTestUtils; the
 * private constructor keeps the class static-only.
 */
package com.talbero.control.business.asc;

/**
 * Paths of the spreadsheets that ASC models are read from.
 */
public final class AscExcelUtils {

  private AscExcelUtils() {
  }

  /**
   * @return the path of the default spreadsheet of an ASC model, the default imminent dispatch model
   */
  public static String getOriginalSpreadsheetDefaultFilepath() {
    return AscTestUtils.getDefaultImminentDispatchFilepath();
  }
}
