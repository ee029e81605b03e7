/*
 * Names of the Teams database tables and columns, shared as string constants.
 */
package com.talbero.control.eci.teams;

/**
 * Teams database table and column name constants.
 */
public interface TeamsDatabaseConstants {
  // Table names
  String TABLE_ASC_ORDERS = "asc_orders";
  String TABLE_AGV_ORDERS = "agv_orders";
  String TABLE_AGV_STATUS = "agv_status";

  // Table columns
  String COLUMN_AGVORDERS_BYPASS_SEQUENCE = "bypass_sequence";

  /**
   * The ASC order column names are upper case, while the table names and the AGV order column are
   * lower case.
   */
  String COLUMN_ASCORDERS_DEST_POS_TRUCK = "DEST_POS_TRUCK";
  String COLUMN_ASCORDERS_DEST_CENTER_TO_CHS_BACK_MM = "DEST_CENTER_TO_CHS_BACK_MM";
  String COLUMN_ASCORDERS_ORIG_POS_TRUCK = "ORIG_POS_TRUCK";
  String COLUMN_ASCORDERS_ORIG_CENTER_TO_CHS_BACK_MM = "ORIG_CENTER_TO_CHS_BACK_MM";
  String COLUMN_ASCORDERS_ORIG_VEHICLE_TYPE = "ORIG_VEHICLE_TYPE";
  String COLUMN_ASCORDERS_DEST_VEHICLE_TYPE = "DEST_VEHICLE_TYPE";

  String COLUMN_QCORDERS_OCR_STATUS = "OCR_STATUS";
}
