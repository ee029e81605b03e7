package com.talbero.control.persistence;

import com.talbero.framework.persistence.HibernateMappingSaCommonTestSuite;

import junit.framework.Test;
import junit.framework.TestSuite;

public class ControlHibernateConfigSaTestSuite extends HibernateMappingSaCommonTestSuite {

  public ControlHibernateConfigSaTestSuite(final String inName) {
    super(inName);
  }

  public static Test suite() {
    return new TestSuite(ControlHibernateConfigSaTestSuite.class);
  }

  /**
   * Returns true if the given class has to be skipped, i.e. it is not a control class.
   */
  protected boolean isClassHasToBeSkipped(final String inClassName) {
    // This is a plain substring test, so a class counts as a control class if ".control." appears
    // anywhere in its fully qualified name.
    return !inClassName.contains(".control.");
  }

  /**
   * Returns true if the given table has to be skipped, i.e. it is not a control table.
   */
  public boolean isTableHasToBeSkipped(final String inTableName) {
    // The prefix match is case-sensitive, so a table named "CTL_X" would be skipped.
    return !inTableName.startsWith("ctl_");
  }
}
