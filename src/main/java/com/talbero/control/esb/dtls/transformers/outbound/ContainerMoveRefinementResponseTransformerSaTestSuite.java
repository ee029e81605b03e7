/*
 * Tests the refinement response transformer by running it through a test helper with a user
 * context at yrd1111 and inspecting the single ECI message produced. The cases vary whether a
 * second work instance key is given and whether the refinement succeeded. They check that the
 * message type, adapter id and payload class are right and that the status depends only on the
 * success flag.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.control.beans.dtls.ContainerMoveRefinementResponse;
import com.talbero.control.beans.dtls.ContainerMoveRefinementStatusEnum;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContainerMoveRefinementResponseTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {

  public ContainerMoveRefinementResponseTransformerSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testRefinementResponse() throws BizViolation {
    // The four calls cover one or two work-instance keys crossed with success and failure, and
    // each one expects exactly one message.
    assertRefinementResponseMessage(generateEciMessages(REFINEMENT_REQ_ID, WI_1_GKEY, null, Boolean.TRUE, 1), true);
    assertRefinementResponseMessage(generateEciMessages(REFINEMENT_REQ_ID, WI_1_GKEY, WI_2_GKEY, Boolean.TRUE, 1), true);
    assertRefinementResponseMessage(generateEciMessages(REFINEMENT_REQ_ID, WI_1_GKEY, null, Boolean.FALSE, 1), false);
    assertRefinementResponseMessage(generateEciMessages(REFINEMENT_REQ_ID, WI_1_GKEY, WI_2_GKEY, Boolean.FALSE, 1), false);
  }

  @Nullable
  protected Map<String, Object> generateEciMessages(@NotNull String inEcsRequestId, @Nullable Long inWi1Gkey, @Nullable Long inWi2Gkey, @NotNull Boolean inRefinementSucceeded, int inExpectedMsgCount) throws BizViolation {
    Collection<Map<String, Object>> generatedEciMessages = DtlsControlTestUtils.executeRefinementResponseTransformer(getTestUserContextAtYrd1111(), inEcsRequestId, inWi1Gkey, inWi2Gkey, inRefinementSucceeded);

    // The count is asserted before the first message is taken; with an expected count of zero the
    // method returns null instead.
    assertEquals(inExpectedMsgCount, generatedEciMessages.size());
    Map<String, Object> eciMessages;
    if (!generatedEciMessages.isEmpty()) {
      eciMessages = generatedEciMessages.iterator().next();
      assertNotNull(eciMessages);
    } else {
      eciMessages = null;
    }

    return eciMessages;
  }

  protected static void assertRefinementResponseMessage(@NotNull Map<String, Object> inEciMessage, boolean inRefinementSucceeded) {
    assertNotNull("eciMessage Not Null", inEciMessage);
    // The type is dtls_response, while the payload sits under the dtls_request_message key,
    // matching how the base transformer builds the map.
    assertEquals("TLS message type", "dtls_response", inEciMessage.get("ECIMESSAGETYPE"));
    assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));
    ContainerMoveRefinementResponse tlsReq = assertInstanceOfType(inEciMessage.get("dtls_request_message"), ContainerMoveRefinementResponse.class);

    // A TRUE flag must yield SUCCESS and a FALSE flag FAILURE, regardless of whether WI_2_GKEY was
    // passed.
    ContainerMoveRefinementStatusEnum expectedStatus = inRefinementSucceeded ? ContainerMoveRefinementStatusEnum.SUCCESS : ContainerMoveRefinementStatusEnum.FAILURE;
    assertEquals(expectedStatus, tlsReq.getStatus());
  }

  /**
   * Fixed inputs for the helper; WI_2_GKEY is the optional second work instance, and null is
   * passed where it is left out.
   */
  protected static Long WI_1_GKEY = 101L;
  protected static Long WI_2_GKEY = 102L;
  protected static String REFINEMENT_REQ_ID = "ECS_REF_REQ_ID";
}
