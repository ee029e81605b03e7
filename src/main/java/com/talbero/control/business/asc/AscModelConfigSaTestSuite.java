/*
 * Tests the default ASC model configuration supplied by AscTestUtils. For workflows, move
 * categories, operation types and transfer types it checks that the configuration returns a
 * non-empty index set and the same instance on repeated calls. It also checks that assigning
 * workflows to every move of the default imminent-dispatch model uses instances from the
 * configuration's own workflow set. Finally it checks that the inbound, outbound and intrastack
 * workflows map their operations, in order, to the expected job step states.
 */
package com.talbero.control.business.asc;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;

@SuppressWarnings("unchecked")
public class AscModelConfigSaTestSuite extends BaseAscDataTestCase
{

	public AscModelConfigSaTestSuite(String inS)
	{
		super(inS);
	}

	private IAscModelConfiguration getDefaultModelConfiguration()
	{
		return AscTestUtils.getDefaultAscModelConfiguration();
	}

	public void testGetWorkflows()
	{
		IAscModelConfiguration modelConfig = getDefaultModelConfiguration();
		IndexSet<IMoveWorkflow> workflows = modelConfig.getWorkflows();
		assertNotNull("cannot return null workflows", workflows);

		// assertSame tests identity, so the configuration must keep and return one set rather than
		// build a new one per call; the same holds for the three tests below.
		assertSame("model config must return the same index set twice", workflows, modelConfig.getWorkflows());
		assertFalse("workflows cannot be empty", workflows.isEmpty());
	}

	public void testGetMoveCategories()
	{

		IAscModelConfiguration modelConfig = getDefaultModelConfiguration();
		IndexSet<IAscMoveCategory> categories = modelConfig.getMoveCategories();
		assertNotNull("cannot return null move categories", categories);

		assertSame("model config must return the same index set twice", categories, modelConfig.getMoveCategories());
		assertFalse("categories cannot be empty", categories.isEmpty());
	}


	public void testGetOperationTypes()
	{

		IAscModelConfiguration modelConfig = getDefaultModelConfiguration();
		IndexSet<IAscOperationType> types = modelConfig.getOperationTypes();
		assertNotNull("cannot return null operation types", types);

		assertSame("model config must return the same index set twice", types, modelConfig.getOperationTypes());
		assertFalse("operation types cannot be zero", types.isEmpty());
	}


	public void testGetTransferTypes()
	{

		IAscModelConfiguration modelConfig = getDefaultModelConfiguration();
		IndexSet<ITransferType> transferTypes = modelConfig.getTransferTypes();
		assertNotNull("cannot return null transfer types", transferTypes);

		assertSame("model config must return the same index set twice", transferTypes, modelConfig.getTransferTypes());
		assertFalse("transfer types cannot be empty", transferTypes.isEmpty());
	}

	public void testAssignWorkflow()
	{
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		IAscModelConfiguration modelConfig = getDefaultModelConfiguration();
		IndexSet<IMoveWorkflow> myWorkflows = modelConfig.getWorkflows();
		for (IAscMove move : model.getMoves())
		{
			AscTestUtils.assignWorkflow(move, modelConfig);
			// containsReference checks identity, so the workflow set on the move must be the very
			// instance in the configuration's set, not an equal copy.
			assertTrue("method must set the workflow on the move", myWorkflows.containsReference(move.getMoveWorkflow()));
		}
	}


	/**
	 * Checks the job step states of the inbound, outbound and intrastack workflows
	 * of the default configuration.
	 */
	public void testWorkflowLogic() throws Exception
	{
		IAscModelConfiguration modelConfig = getDefaultModelConfiguration();
		// The workflows are read inside a Hibernate session for the test user; the finally block
		// ends the session even if the call throws, and all checks below run after it has ended.
		startHibernateWithUser(getUserContext());
		IndexSet<IMoveWorkflow> moveWorkflows;
		try
		{
			moveWorkflows = modelConfig.getWorkflows();
		}
		finally
		{
			endHibernate();
		}
		assertNotNull("No Move Workflows returned from Configuration Provider.", moveWorkflows);

		StringBuilder sb = new StringBuilder();
		IMoveWorkflow workflow = moveWorkflows.findByNameKey(CheInstructionTypeEnum.ASC_INBOUND.getName());
		assertNotNull("cannot find inbound workflow", workflow);
		// The expected sequence is the enum values concatenated without separators, so the string
		// comparison checks both which states appear and their order: EMPTYTOROW, EMPTYATROW,
		// LADENTOROW, IDLE for inbound.
		String expectedOperations = sb.append(CheJobStepStateEnum.EMPTYTOROW).append(CheJobStepStateEnum.EMPTYATROW).append(CheJobStepStateEnum.LADENTOROW).append(CheJobStepStateEnum.IDLE).toString();

		// The builder is cleared and reused to collect the actual states.
		sb.setLength(0);
		for (IAscOperationType t : workflow.getOperations())
		{
			// Each operation, in the workflow's order, contributes the job step state the workflow
			// maps it to.
			sb.append(workflow.getJobStepStateEnum(t));
		}
		String actualOperations = sb.toString();
		assertEquals("inbound workflow is not correct", expectedOperations, actualOperations);

		StringBuilder sb1 = new StringBuilder();
		IMoveWorkflow workflow1 = moveWorkflows.findByNameKey(CheInstructionTypeEnum.ASC_OUTBOUND.getName());
		assertNotNull("cannot find outbound workflow", workflow1);
		// Outbound expects EMPTYTOROW, LADENTOROW, LADENATROW, IDLE; unlike inbound, the at-row
		// state comes after the laden move.
		String expectedOperations1 = sb1.append(CheJobStepStateEnum.EMPTYTOROW).append(CheJobStepStateEnum.LADENTOROW).append(CheJobStepStateEnum.LADENATROW).append(CheJobStepStateEnum.IDLE).toString();

		sb1.setLength(0);
		for(IAscOperationType t : workflow1.getOperations())
		{
			sb1.append(workflow1.getJobStepStateEnum(t));
		}
		String actualOperations1 = sb1.toString();
		assertEquals("outbound workflow is not correct", expectedOperations1, actualOperations1);

		StringBuilder sb2 = new StringBuilder();
		IMoveWorkflow workflow2 = moveWorkflows.findByNameKey(CheInstructionTypeEnum.ASC_INTRASTACK.getName());
		assertNotNull("cannot find intrastack workflow", workflow2);
		// Intrastack expects only three states: EMPTYTOROW, LADENTOROW, IDLE, with no at-row step.
		String expectedOperations2 = sb2.append(CheJobStepStateEnum.EMPTYTOROW).append(CheJobStepStateEnum.LADENTOROW).append(CheJobStepStateEnum.IDLE).toString();

		sb2.setLength(0);
		for(IAscOperationType t : workflow2.getOperations())
		{
			sb2.append(workflow2.getJobStepStateEnum(t));
		}
		String actualOperations2 = sb2.toString();
		assertEquals("intrastack workflow is not correct", expectedOperations2, actualOperations2);
	}

}
