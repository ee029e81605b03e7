/*
 * Extends BusEventTypeEnum with a public constructor, so an event type can be built for any name
 * instead of only predeclared constants. Resource keys are derived from the name, and getEnum
 * first asks the inherited lookup and builds a new instance only when that yields null.
 */
package com.talbero.control.business.atoms;

import com.talbero.argo.business.atoms.BusEventTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * A simple wrapper around {@link BusEventTypeEnum} that can accept any arbitrary event name.
 */
public class TestBusEventTypeEnum extends BusEventTypeEnum {
  public TestBusEventTypeEnum(@NotNull String inEnumName) {
    // Keys are built from the name, so "FOO" gives atom.TestBusEventTypeEnum.FOO.description and
    // atom.TestBusEventTypeEnum.FOO.code; colours and icon path are empty.
    super(inEnumName, "atom.TestBusEventTypeEnum." + inEnumName + ".description", "atom.TestBusEventTypeEnum." + inEnumName + ".code", "", "", "");
  }

  @NotNull
  public static TestBusEventTypeEnum getEnum(@NotNull String inEnumName) {
    TestBusEventTypeEnum testBusEventTypeEnum = (TestBusEventTypeEnum) getEnum(TestBusEventTypeEnum.class, inEnumName);
    // A null lookup result falls through to a fresh instance, so this method never returns null.
    if (testBusEventTypeEnum != null) {
      return testBusEventTypeEnum;
    } else {
      return new TestBusEventTypeEnum(inEnumName);
    }
  }
}
