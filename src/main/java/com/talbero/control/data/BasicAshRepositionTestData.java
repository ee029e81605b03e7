/*
 * Supplies data for an ASH drive to an ASC transfer zone, either as a reposition or as servicing.
 * Both named factories delegate to getTestDataForTzaGroupName() with no TZA group and the same
 * destination. The CHE, block, zone and zone position are fixed inside that method.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * getTestData() uses WSTP.02WS.1 as the destination ASC transfer zone position and no TZA group name.
 */
public class BasicAshRepositionTestData extends BaseRepositionTestData {


  //Destination Block//
  public static final String AUTODB_POS_DESTINATION_ASC_TZ = "WSTP.02WS.1";
  public static final String DESTINATION_ASC_TZ_BLOCK_NAME = "02WS";

  @NotNull
  public static BasicAshRepositionTestData getTestData() {
    // Differs from getServicingTestData() only in the instruction type.
    return getTestDataForTzaGroupName(null, AUTODB_POS_DESTINATION_ASC_TZ, DriveInstructionTypeEnum.REPOSITION);
  }

  public static BasicAshRepositionTestData getServicingTestData() {
    return getTestDataForTzaGroupName(null, AUTODB_POS_DESTINATION_ASC_TZ, DriveInstructionTypeEnum.SERVICING);
  }

  /**
   * Only the TZA group name may be null; the other two arguments are copied onto the instance as
   * given, and the fixed values ignore them.
   */
  @NotNull
  public static BasicAshRepositionTestData getTestDataForTzaGroupName(@Nullable String inTzaGroupName,@NotNull String inAutoDbPosDestinationAscTz,@NotNull DriveInstructionTypeEnum inInstructionTypeEnum) {
    BasicAshRepositionTestData testData = new BasicAshRepositionTestData();

    testData.setCheKind(CheKindEnum.ASH);
    testData.setCheName("ASH01");
    testData.setDestinationAscBlockName("02ASC");
    testData.setDestinationAscBlockTzName("02WS");
    testData.setDestinationTzPosition("020421.1");

    testData.setAutoDbPosDestinationAscTz(inAutoDbPosDestinationAscTz);
    testData.setDestinationTzaGroupName(inTzaGroupName);
    testData.setDriveInstructionTypeEnum(inInstructionTypeEnum);
    return testData;
  }

  private static final Logger LOGGER = Logger.getLogger(BasicAshRepositionTestData.class);
}
