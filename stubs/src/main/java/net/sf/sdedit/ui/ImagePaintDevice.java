/** Stand-in for the sdedit library's image paint device (not served by a registry): only what this module calls. */
package net.sf.sdedit.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Draws a sequence diagram into an image and writes the image in a format that ImageIO knows (png, gif, jpg).
 */
public class ImagePaintDevice {

    private static final int MARGIN = 20;
    private static final int GAP = 40;
    private static final int BOX_HEIGHT = 30;
    private static final int ROW_HEIGHT = 30;

    private BufferedImage _image;

    /**
     * Draws the diagram: the title, a box and a dashed line per lifeline, an arrow with its text per message (a
     * loop for a message to the same lifeline), and the description lines below.
     *
     * @param inTitle the title, or null
     * @param inDescription the description lines, or null
     * @param inLifelineLabels the lifelines' texts, left to right
     * @param inArrows per message, the column it comes from and the column it goes to
     * @param inTexts per message, its text
     */
    public void paint(final String inTitle, final String[] inDescription, final List<String> inLifelineLabels,
                      final List<int[]> inArrows, final List<String> inTexts) {
        final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        final BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        final Graphics2D probeGraphics = probe.createGraphics();
        final FontMetrics metrics = probeGraphics.getFontMetrics(font);
        probeGraphics.dispose();

        int columnWidth = 100;
        for (String label : inLifelineLabels) {
            columnWidth = Math.max(columnWidth, metrics.stringWidth(label) + 20);
        }
        for (String text : inTexts) {
            columnWidth = Math.max(columnWidth, Math.min(metrics.stringWidth(text) + 10 - GAP, 400));
        }
        final String[] description = inDescription == null ? new String[0] : inDescription;
        int width = MARGIN * 2 + inLifelineLabels.size() * (columnWidth + GAP);
        for (String line : description) {
            width = Math.max(width, MARGIN * 2 + metrics.stringWidth(line));
        }
        final int lineHeight = metrics.getHeight();
        final int top = MARGIN + (inTitle == null ? 0 : lineHeight + 10);
        final int bottomOfLines = top + BOX_HEIGHT + (inArrows.size() + 1) * ROW_HEIGHT;
        final int height = bottomOfLines + MARGIN + description.length * lineHeight + MARGIN;

        final BufferedImage image = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(font);
        g.setColor(Color.BLACK);
        if (inTitle != null) {
            g.drawString(inTitle, MARGIN, MARGIN + metrics.getAscent());
        }
        for (int i = 0; i < inLifelineLabels.size(); i++) {
            final int left = MARGIN + i * (columnWidth + GAP);
            g.drawRect(left, top, columnWidth, BOX_HEIGHT);
            final String label = inLifelineLabels.get(i);
            g.drawString(label, left + (columnWidth - metrics.stringWidth(label)) / 2,
                    top + (BOX_HEIGHT + metrics.getAscent()) / 2);
            final Graphics2D dashed = (Graphics2D) g.create();
            dashed.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{4f, 4f}, 0f));
            dashed.drawLine(centre(i, columnWidth), top + BOX_HEIGHT, centre(i, columnWidth), bottomOfLines);
            dashed.dispose();
        }
        for (int m = 0; m < inArrows.size(); m++) {
            final int y = top + BOX_HEIGHT + (m + 1) * ROW_HEIGHT;
            final int from = centre(inArrows.get(m)[0], columnWidth);
            final int to = centre(inArrows.get(m)[1], columnWidth);
            final String text = inTexts.get(m);
            if (from == to) {
                g.drawLine(from, y - 8, from + 25, y - 8);
                g.drawLine(from + 25, y - 8, from + 25, y);
                g.drawLine(from + 25, y, from, y);
                drawHead(g, from, y, -1);
                g.drawString(text, from + 30, y - 4);
            } else {
                g.drawLine(from, y, to, y);
                drawHead(g, to, y, to > from ? 1 : -1);
                g.drawString(text, Math.min(from, to) + 5, y - 4);
            }
        }
        for (int d = 0; d < description.length; d++) {
            g.drawString(description[d], MARGIN, bottomOfLines + MARGIN + d * lineHeight + metrics.getAscent());
        }
        g.dispose();
        _image = image;
    }

    /**
     * Writes the drawn image.
     *
     * @param inFormat an ImageIO format name, e.g. "png"
     * @param inOutputStream where the image goes
     * @throws IOException if the stream fails or no writer knows the format
     * @throws IllegalStateException if nothing has been drawn yet
     */
    public void writeToStream(final String inFormat, final OutputStream inOutputStream) throws IOException {
        if (_image == null) {
            throw new IllegalStateException("no diagram drawn");
        }
        if (!ImageIO.write(_image, inFormat, inOutputStream)) {
            throw new IOException(String.format("no image writer for format(%s)", inFormat));
        }
    }

    private static int centre(final int inColumn, final int inColumnWidth) {
        return MARGIN + inColumn * (inColumnWidth + GAP) + inColumnWidth / 2;
    }

    private static void drawHead(final Graphics2D inGraphics, final int inX, final int inY, final int inDirection) {
        inGraphics.fillPolygon(new int[]{inX, inX - 8 * inDirection, inX - 8 * inDirection},
                new int[]{inY, inY - 4, inY + 4}, 3);
    }
}
