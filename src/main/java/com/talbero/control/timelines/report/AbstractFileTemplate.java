/*
 * Loads a text template from a resource location into an in-memory buffer, lets a subclass
 * substitute placeholder keys in it, then either writes the result to a file or returns it as a
 * string. write and getProcessedContents both call readTemplate and then the subclass's
 * makeReplacements, which edits the shared _writer buffer through replace and replaceAll. Because
 * readTemplate refuses to run once _writer is set, each instance can be processed only once.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;
import com.talbero.framework.util.io.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

/**
 * AbstractFileTemplate is a template writer for replacing key strings with other strings such as HTML content or
 * text fragments. This template needs a file to act as a carrier for the data. This class provides methods for doing
 * string replacements and writing the result to a file.
 */
public abstract class AbstractFileTemplate implements IStringTemplate
{
    protected static final String BREAK = "<BR>";

    private static final Logger LOGGER = Logger.getLogger(com.talbero.control.timelines.report.AbstractFileTemplate.class);

    /**
     * Null until the template is read; afterwards it holds the document that every replacement
     * edits in place.
     */
    protected StringWriter _writer;

    public AbstractFileTemplate()
    {
    }

    /**
     * Only the first occurrence is substituted: with buffer "a $X b $X", replace("$X", "1") gives
     * "a 1 b $X". A key absent from the buffer is an error, not a no-op.
     */
    @Override
    public final void replace(String inKey, String inContent)
    {
        Preconditions.checkNotNull(_writer, "template has not been loaded yet");

        int pos = _writer.getBuffer().indexOf(inKey);
        if (pos < 0)
        {
            throw new IllegalArgumentException("cannot locate key for replacement: " + inKey);
        }
        _writer.getBuffer().replace(pos, pos + inKey.length(), inContent);
    }

    @Override
    public final void replaceAll(String inKey, String inContent)
    {
        Preconditions.checkNotNull(_writer, "template has not been loaded yet");

        int pos = _writer.getBuffer().indexOf(inKey);
        while (pos >= 0)
        {
            _writer.getBuffer().replace(pos, pos + inKey.length(), inContent);
            // Resuming the search after the inserted text stops content that contains the key from
            // being replaced again: with key "$X" and content "[$X]", "a $X b" becomes "a [$X] b"
            // and the loop ends.
            pos = _writer.getBuffer().indexOf(inKey, pos + inContent.length());
        }
    }

    public final void write(File inTargetFile) throws IOException
    {
        _writer = readTemplate();
        makeReplacements(_writer);
        toFile(inTargetFile);
    }

    protected final void toFile(File inTargetFile) throws IOException
    {
        Files.write(_writer.toString(), inTargetFile, Charset.defaultCharset());
    }

    public final String getProcessedContents() throws IOException
    {
        _writer = readTemplate();
        makeReplacements(_writer);
        return(_writer.toString());
    }

    protected StringWriter readTemplate() throws IOException
    {
        // Enforces the one-use rule: a second write or getProcessedContents call on the same
        // instance throws IllegalStateException.
        Preconditions.checkState(_writer == null, "template has already been read");
        return readTemplate(getTemplateLocation());
    }

    public static StringWriter readTemplate(String inTemplateLocation) throws IOException
    {
        if(LOGGER.isTraceEnabled())
        {
            LOGGER.trace("reading template location: " + inTemplateLocation);
        }

        Resource resource = ResourceUtils.loadResource(inTemplateLocation);
        if(resource == null)
        {
            throw new IOException("cannot locate: " + inTemplateLocation);
        }

        // if file size is enormous the checked cast fails
        int charCount = Ints.checkedCast(2L * resource.contentLength());
        // The buffer starts at twice the resource's byte length, so a 10,000-byte file gives room
        // for 20,000 chars and copying rarely has to grow it.
        StringWriter writer = new StringWriter(charCount);

        try(InputStream is = resource.getInputStream();
            InputStream bis = IOUtils.toBufferedInputStream(is))
        {
            // Without an explicit encoding IOUtils.copy decodes with the platform default charset,
            // the same one toFile writes with.
            IOUtils.copy(bis, writer);
        }

        return writer;
    }

    protected abstract void makeReplacements(StringWriter inWriter);
    protected abstract String getTemplateLocation();
}
