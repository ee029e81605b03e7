/*
 * Extends EsbConfigurationTypeEnum with a public constructor so a configuration type can be made
 * for any name. getEnum tries the inherited lookup for this class and creates a new instance when
 * that yields null.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import org.jetbrains.annotations.NotNull;

public class TestEsbConfigurationTypeEnum extends EsbConfigurationTypeEnum {
  public TestEsbConfigurationTypeEnum(@NotNull String inEnumName) {
    // For a name "X" the keys become atom.TestEsbConfigurationTypeEnum.X.description and .code;
    // colours and icon path are empty.
    super(inEnumName, "atom.TestEsbConfigurationTypeEnum." + inEnumName + ".description", "atom.TestEsbConfigurationTypeEnum." + inEnumName + ".code", "", "", "");
  }

  public static TestEsbConfigurationTypeEnum getEnum(@NotNull String inEnumName) {
    TestEsbConfigurationTypeEnum testEsbConfigurationTypeEnum = (TestEsbConfigurationTypeEnum)getEnum(TestEsbConfigurationTypeEnum.class, inEnumName);
    // When the lookup yields null a new instance is returned instead, so callers never receive
    // null even though the return type carries no annotation.
    if (testEsbConfigurationTypeEnum != null) {
      return testEsbConfigurationTypeEnum;
    } else {
      return new TestEsbConfigurationTypeEnum(inEnumName);
    }
  }
}
