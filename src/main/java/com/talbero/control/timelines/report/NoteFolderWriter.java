/*
 * Writes one HTML page per NoteType value into a "notes" folder under the output directory. Each
 * page lists links to every story that carries that note type, ordered by label. writeAllFiles
 * sets up the folder, the sorted story set and the template text, then runs an inner builder per
 * note type. The inner builders read those outer fields and share one StringBuilder, so they rely
 * on writeAllFiles having filled them first.
 */
package com.talbero.control.timelines.report;

import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class NoteFolderWriter {
    private static final String TEMPLATE_LOCATION = "testdata/timelines/note_type_template.html";

    final TimelineController _controller;
    /**
     * Shared by every NoteTypeFileBuilder and cleared at the start of each getBody call.
     */
    final StringBuilder _sb = new StringBuilder();
    File _dir;
    SortedSet<IMoveStory> _stories;
    String _template;

    public NoteFolderWriter(TimelineController inController) {

        _controller = inController;
    }

    public void writeAllFiles() throws IOException {
        makeDir();
        getSortedStories();

        _template = AbstractFileTemplate.readTemplate(TEMPLATE_LOCATION).toString();

        for (NoteType n : NoteType.values()) {
            new NoteTypeFileBuilder(n).write();
        }
    }

    protected void makeDir() throws IOException {
        _dir = new File(_controller.getOutputDir(), "notes");
        // An existing folder is reused; if it is missing and mkdirs fails, the write stops with an
        // IOException.
        if (!_dir.exists() && !_dir.mkdirs()) {
            throw new IOException("unable to locate or create directory: " + _dir);
        }
    }

    protected void getSortedStories() {
        // The TreeSet orders stories by label, and stories with equal labels collapse into a
        // single entry.
        _stories = new TreeSet<>(Comparator.comparing(IMoveStory::getLabel));
        _stories.addAll(_controller.getInstance(StoryManager.class).getAllStories());
    }

    private class NoteTypeFileBuilder extends AbstractFileTemplate {
        private final NoteType _noteType;

        private NoteTypeFileBuilder(NoteType inNoteType) {
            _noteType = inNoteType;

        }

        void write() throws IOException {
            // Each page is named after the note type's enum name, which matches the
            // notes/<name>.html links in the note count table.
            write(new File(_dir, _noteType.name() + ".html"));
        }

        @Override
        protected void makeReplacements(StringWriter inWriter) {
            replace("$NoteTypeHeading", _noteType.name() + ": " + _noteType.getDefaultMessage());
            replace("$Body", getBody());
        }

        // all note type pages are built from this one shared template
        @Override
        protected String getTemplateLocation() {
            return TEMPLATE_LOCATION;
        }

        protected String getBody() {
            int count = 0;
            _sb.setLength(0);

            for (IMoveStory story : _stories) {
                if (story.hasNoteType(_noteType)) {
                    count++;
                    _sb.append(System.lineSeparator());
                    // Story pages are linked one directory up, in a "stories" folder.
                    _sb.append("<a href=\"../stories/").append(story.getLabel()).append(".html\">");
                    _sb.append(story.getLabel());
                    _sb.append("</a><BR>");
                }
            }

            // A note type with no stories still gets a page, with this placeholder text.
            if (count == 0) {
                _sb.append("no stories found");
            }

            return _sb.toString();
        }

        // uses the template read once in writeAllFiles() instead of reading it again for every note type
        @Override
        protected StringWriter readTemplate() throws IOException {
            return new StringWriter().append(_template);
        }
    }
}
