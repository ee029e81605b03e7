/*
 * Three JUnit cases pass objects to RtgTestUtils.checkForSerializability: an EasyMock
 * WorkInstruction, an RtgCurrentMoveComponent and a YardCraneProblemData. The first two are
 * expected to end in an AssertionError, and the third must complete without one.
 */
package com.talbero.control.business.rtg;

import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.reader.RtgCurrentMoveComponent;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.easymock.EasyMock;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class EntityAssertionObjectOutputStreamSaTestSuite {

	@Rule
	public final ExpectedException _exceptionRule = ExpectedException.none();

	@Test
	public void testEntitySerializability() {
		// The expectations must be registered before the call, because no statement after the
		// thrown AssertionError runs.
		_exceptionRule.expect(AssertionError.class);
		// expectMessage matches a substring, and this text equals ERROR_MESSAGE_STRING, which
		// replaceObject follows with the object in parentheses.
		_exceptionRule.expectMessage("Attempt to write a Hibernate entity!");
		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		// Throws AssertionError
		RtgTestUtils.checkForSerializability(wi);
	}

	@Test
	public void testNonSerializableObjectSerializability() {
		_exceptionRule.expect(AssertionError.class);
		// The NotSerializableException name and the class name must appear somewhere inside the
		// AssertionError message.
		_exceptionRule.expectMessage("java.io.NotSerializableException: com.talbero.control.business.rtg.reader.RtgCurrentMoveComponent");
		Object nonSerializableObject = new RtgCurrentMoveComponent();
		// Throws AssertionError
		RtgTestUtils.checkForSerializability(nonSerializableObject);
	}

	@Test
	public void testSerializableObjectSerializability() {
		Object serializableObject = new YardCraneProblemData(RtgModelFactory.newBuilderForLaneA());
		RtgTestUtils.checkForSerializability(serializableObject);
	}
}
