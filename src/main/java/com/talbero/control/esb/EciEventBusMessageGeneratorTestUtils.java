/*
 * Static helpers that compare generated bus events with expected ones, collecting every mismatch
 * in an AssertionCollector and reporting them all together. The event counts must match, and
 * events are paired by index. Only the fields listed by the expected event are checked, so extra
 * fields on the actual event are never compared. Values are compared element by element for lists,
 * through the formatted position when a String is expected against an EciPosition, and with equals
 * otherwise.
 */
package com.talbero.control.esb;

import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class EciEventBusMessageGeneratorTestUtils {

  public static final String IGNORE_FIELD_VALUE = "<<ignore-field-value>>";


  public static void assertGeneratedBusEvents(@Nullable List<IBusEvent> inGeneratedEventList, @NotNull IBusEvent... inExpectedBusEvents) {
    Assert.assertNotNull(inGeneratedEventList);
    // A count mismatch fails at once with a plain JUnit assertion, before any per-event
    // comparison.
    Assert.assertEquals(inExpectedBusEvents.length, inGeneratedEventList.size());

    AssertionCollector assertionCollector = new AssertionCollector();
    Comparator<IBusEvent> comparatorForAllExpectedFields = getComparatorForAllExpectedFields(assertionCollector);
    for (int i = 0; i < inExpectedBusEvents.length; i++) {
      IBusEvent expectedBusEvent = inExpectedBusEvents[i];
      IBusEvent actualBusEvent = inGeneratedEventList.get(i);
      // A nonzero result adds a whole-event complaint on top of the field-level one the comparator
      // already recorded.
      if (0 != comparatorForAllExpectedFields.compare(expectedBusEvent, actualBusEvent)) {
        assertionCollector.fail(String.format("expected(%s) != actual(%s)", expectedBusEvent, actualBusEvent));
      }
    }
    try {
      // Any AssertionCollectorException thrown here is rethrown wrapped in an EciFailure.
      assertionCollector.doAssert(LOGGER);
    } catch (AssertionCollectorException assertionCollectorException) {
      throw EciFailure.wrap(assertionCollectorException);
    }

  }

  @NotNull
  private static Comparator<IBusEvent> getComparatorForAllExpectedFields(@NotNull final AssertionCollector inOutAssertionCollector) {
    final Comparator<Object> eventBusMessageValueComparator = getEventBusMessageValueComparator();

    return new Comparator<IBusEvent>() {
      @Override
      public int compare(@Nullable IBusEvent inBusEventLeft, @Nullable IBusEvent inBusEventRight) {
        if (inBusEventLeft == null || inBusEventRight == null) {
          if (inBusEventLeft == inBusEventRight) {
            return 0;
          }
          String complaint = String.format(ASSERTION_FAILURE_TEMPLATE_S_EXPECTED_S_ACTUAL_S,
                                           "event",
                                           inBusEventLeft,
                                           inBusEventRight);
          inOutAssertionCollector.fail(complaint);
          // Null sorts before non-null.
          return inBusEventLeft == null ? -1 : 1;
        }

        // Both events are non-null here, so getEventType is safe to call.
        int typeComparison = inBusEventLeft.getEventType().compareTo(inBusEventRight.getEventType());
        if (typeComparison != 0) {
          String complaint = String.format(ASSERTION_FAILURE_TEMPLATE_S_EXPECTED_S_ACTUAL_S,
                                           "eventType",
                                           inBusEventLeft.getEventType(),
                                           inBusEventRight.getEventType());
          inOutAssertionCollector.fail(complaint);
          return typeComparison;
        }

        // Only the expected event's fields are compared. A field present only on the actual event
        // goes unchecked.
        for (MetafieldId metafieldId : inBusEventLeft.getFields()) {
          Object leftValue = inBusEventLeft.getFieldValue(metafieldId);
          Object rightValue = inBusEventRight.getFieldValue(metafieldId);

          // The sentinel is honoured on either side.
          if (IGNORE_FIELD_VALUE.equals(leftValue) || IGNORE_FIELD_VALUE.equals(rightValue)) {
            continue;
          }

          if (leftValue == null || rightValue == null) {
            if (leftValue == rightValue) {
              continue;
            }
            inOutAssertionCollector.fail(String.format(ASSERTION_FAILURE_TEMPLATE_S_EXPECTED_S_ACTUAL_S,
                                                        String.format("metafieldId(%s)", metafieldId),
                                                        leftValue,
                                                        rightValue));
            // sort null before non-null
            return leftValue == null ? -1 : 1;
          }

          if (eventBusMessageValueComparator.compare(leftValue, rightValue) == 0) {
            continue;
          }

          inOutAssertionCollector.fail(String.format(ASSERTION_FAILURE_TEMPLATE_S_EXPECTED_S_ACTUAL_S,
                                                      String.format("metafieldId(%s)", metafieldId),
                                                      leftValue,
                                                      rightValue));
          // sort based on value.hashCode
          return leftValue.hashCode() < rightValue.hashCode() ? -1 : 1;
        }
        return 0;
      }
    };

  }

  @NotNull
  private static Comparator<Object> getEventBusMessageValueComparator() {
    return new Comparator<Object>() {
      @Override
      public int compare(@Nullable Object inExpectedObject, @Nullable Object inActualObject) {
        if (inExpectedObject == null || inActualObject == null) {
          if (inExpectedObject == inActualObject) {
            return 0;
          }
          // sort null before non-null
          return inExpectedObject == null ? -1 : 1;
        }

        if (inExpectedObject instanceof List && inActualObject instanceof List) {
          List expectedList = (List) inExpectedObject;
          List actualList = (List) inActualObject;
          // A size mismatch always returns -1. Here -1 only means "not equal" and is not a real
          // ordering.
          if (expectedList.size() != actualList.size()) {
            return -1;
          }
          for (int i = 0; i < expectedList.size(); i++) {
            // The recursion lets nested lists, and EciPosition elements against String elements,
            // compare the same way as top-level values.
            if (compare(expectedList.get(i), actualList.get(i)) != 0) {
              return -1;
            }
          }
          return 0;
        }

        // Only an expected String against an actual EciPosition is handled here. The reverse
        // pairing falls through to equals.
        if (inExpectedObject instanceof String && inActualObject instanceof EciPosition) {
          Comparable formattedPosition = ((EciPosition) inActualObject).getFormattedPosition();
          // A position with no formatted form never matches.
          if (formattedPosition == null) {
            return -1;
          }
          // The sign is negated because the comparison runs actual against expected. For example,
          // formatted "A" against expected "A" gives 0.
          return -formattedPosition.compareTo(inExpectedObject);
        }

        if (inExpectedObject.equals(inActualObject)) {
          return 0;
        }

        // sort based on value.hashCode
        return inExpectedObject.hashCode() < inActualObject.hashCode() ? -1 : 1;
      }
    };

  }

  /**
   * The private constructor prevents instantiation, since the class only has static members.
   */
  private EciEventBusMessageGeneratorTestUtils() {
  }


  public static final Logger LOGGER = Logger.getLogger(EciEventBusMessageGeneratorTestUtils.class);

  /**
   * Renders, for example, "{eventType:expected=X,actual=Y}".
   */
  private static final String ASSERTION_FAILURE_TEMPLATE_S_EXPECTED_S_ACTUAL_S = "{%s:expected=%s,actual=%s}";

}
