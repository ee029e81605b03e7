/*
 * Fills an HTML template loaded from testdata/timelines/config_template.html by replacing the
 * $Configuration placeholder with the controller's resources, written as one name=value entry per
 * key, each followed by <BR>.
 */
package com.talbero.control.timelines.report;

import com.talbero.control.timelines.control.TimelineController;
import com.talbero.framework.util.typedkey.TypedKey;

import java.io.StringWriter;

public class ConfigHtmlBuilder extends AbstractFileTemplate {

    private final TimelineController _controller;

    public ConfigHtmlBuilder(TimelineController inController) {
        super();
        _controller = inController;
    }

    @Override
    protected void makeReplacements(StringWriter inWriter) {
        replace("$Configuration", getConfigAsString());
    }

    protected String getConfigAsString() {
        StringBuilder sb = new StringBuilder(1024);
        for (TypedKey<?> k : _controller.getResourceKeys()) {
            sb.append(k.getName())
                    .append('=')
                    .append((Object) _controller.findResourceOptional(k).orElse(null))
                    .append("<BR>");
        }
        return sb.toString();
    }

    @Override
    protected String getTemplateLocation() {
        return "testdata/timelines/config_template.html";
    }
}
