/*
 * Inherits every scenario of QcMoveFlowComponentSaTestSuite and overrides
 * writeModelToDatabase(IQcModel), so each model passed to it has all moves set to twin before it
 * is written.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.model.IQcModel;

import org.jetbrains.annotations.NotNull;

public class QcMoveFlowComponentTwinSaTestSuite extends QcMoveFlowComponentSaTestSuite {

	public QcMoveFlowComponentTwinSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected Long writeModelToDatabase(IQcModel inModel) throws Exception {
		setAllMovesToTwin(inModel);
		return super.writeModelToDatabase(inModel);
	}

}
