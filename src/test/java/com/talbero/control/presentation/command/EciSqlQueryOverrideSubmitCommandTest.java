/*
 * Calls the submit command's execute twice, each time with an empty parameter map and a field
 * change that holds only a blank query. With a three-part key it must throw; with a well-formed
 * key it must return a response carrying a single severe invalid-field-value message.
 */
package com.talbero.control.presentation.command;

import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.message.MessageLevel;

import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The submit of an edited ECI SQL query override refuses, before anything is saved or broadcast, a key that is not
 * "adapter:query" and a query emptied by the user.
 */
public class EciSqlQueryOverrideSubmitCommandTest {

    @Test
    public void refusesMalformedKeyAndEmptiedQuery() {
        final EciSqlQueryOverrideSubmitCommand command = new EciSqlQueryOverrideSubmitCommand();
        // Only the query content field is changed; no other field of the override is given.
        final FieldChanges blank = new FieldChanges();
        // Two spaces, so a query of whitespace only must count as emptied.
        blank.setFieldChange(ControlGuiMetafield.ESQ_QUERY_CONTENT, "  ".getBytes());

        try {
            // The key has three colon-separated parts, one more than adapter and query.
            command.execute(new HashMap<String, Object>(), "EciSqlQueryOverride", "yardCrane:status:extra", blank);
            fail("a key of three parts is refused");
        } catch (IllegalArgumentException expected) {
            // the key names the adapter and the query only
        }

        // no shared table manager, facade or table controller is given: reaching them would fail
        final BizResponse response = command.execute(new HashMap<String, Object>(), "EciSqlQueryOverride",
                "yardCrane:applicationStatus", blank);
        // The blank query is reported in the response rather than thrown.
        assertTrue(response.getMessageCollector().hasError());
        // Exactly one severe message, so the blank query is reported once and nothing else failed.
        assertEquals(1, response.getMessageCollector().getMessages(MessageLevel.SEVERE).size());
        assertTrue(response.getMessageCollector().containsMessage(FrameworkPropertyKeys.CRUD__INVALID_FIELD_VALUE));
    }
}
