/*
 * Test version of the short-term intrastack moves component that marks every candidate move it is
 * given as included, with a fixed reason text.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.st.ShortTermIntrastackMovesComponent;

public class ShortTermIntrastackMovesTestComponent extends ShortTermIntrastackMovesComponent {

  @Override
  protected void maybeInclude(ICandidateMove inMove) {
    inMove.setStateIncluded("TEST COMPONENT: automatically includes intrastack moves");
  }
}
