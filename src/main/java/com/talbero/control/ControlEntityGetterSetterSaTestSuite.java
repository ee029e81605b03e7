/*
 * Runs the getter/setter override check inherited from CheckOverrideOfGetterSetterTestCase as a
 * JUnit 3 suite, scoped by the ".control." module name it returns.
 */
package com.talbero.control;

import com.talbero.argo.CheckOverrideOfGetterSetterTestCase;

import junit.framework.Test;
import junit.framework.TestSuite;

public class ControlEntityGetterSetterSaTestSuite
		extends CheckOverrideOfGetterSetterTestCase
{

	public ControlEntityGetterSetterSaTestSuite(String inS)
	{
		super(inS);
	}

	public static Test suite()
	{
		return new TestSuite(ControlEntityGetterSetterSaTestSuite.class);
	}

	public String getModuleName()
	{
		return ".control.";
	}
}
