/*
 * Draws JTS geometries on a Swing panel, scaled to fill the visible area inside a small margin.
 * Each geometry is outlined and filled in a random colour at 75% opacity. Callers add geometries
 * and then either let Swing repaint the panel or call paintToBufferedImage to get an ARGB
 * snapshot. On each paint, setTransform merges the envelopes of all geometries into one box and
 * builds a Y-flipping affine transform from it. A ShapeWriter then uses that transform to turn
 * each geometry into an AWT shape.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.vividsolutions.jts.awt.PointTransformation;
import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.swing.JPanel;

public class GeometryPainter extends JPanel {

    /**
     * Pixels left clear on each side of the visible rectangle.
     */
    private static final int MARGIN = 5;
    private List<Geometry> _geometries = new ArrayList<Geometry>();
    /**
     * Rebuilt by setTransform on every paint that has geometries, so it stays null until the first
     * such paint.
     */
    private PointTransformation _geomToScreen;

    public void addGeometry(Geometry inGeometry) {
        _geometries.add(inGeometry);
    }

    public void addGeometries(final Collection<? extends Geometry> inGeometry) {
        _geometries.addAll(inGeometry);
    }

    public BufferedImage paintToBufferedImage() {
        // The image takes the component's current size; a panel that has not been laid out has
        // width or height 0, which BufferedImage rejects with an IllegalArgumentException.
        BufferedImage bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.createGraphics();

        // paint runs the normal Swing chain, so paintComponent below draws into the image exactly
        // as it would on screen.
        paint(g);
        g.dispose();

        return bi;
    }

    protected void paintComponent(final Graphics inGraphics) {
        super.paintComponent(inGraphics);
        // With no geometries only the background from super.paintComponent is drawn.
        if (!_geometries.isEmpty()) {
            setTransform();
            Graphics2D g2d = (Graphics2D) inGraphics;
            final Paint defaultPaint = Color.BLUE;
            ShapeWriter shapeWriter = new ShapeWriter(_geomToScreen);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int rule = AlphaComposite.SRC_OVER;
            // SRC_OVER at alpha 0.75 lets overlapping geometries show through one another.
            Composite comp = AlphaComposite.getInstance(rule, 0.75f);
            g2d.setComposite(comp);

            for (Geometry geom : _geometries) {
                Shape myShape = shapeWriter.toShape(geom);
                // A new colour is drawn for every geometry on every repaint, so colours change
                // between repaints; nextInt(255) gives channel values 0 to 254.
                g2d.setPaint(getRandomPaint());
                g2d.draw(myShape);
                g2d.fill(myShape);
            }
        }
    }


    /**
     * Converts from Geometry coordinates (Xgview=Xgeom,Ygview= -Ygeom) to GraphicsView coordinates
     */
    private void setTransform() {

        Envelope env = getGeometryBounds();

        Rectangle visRect = getVisibleRect();

        // Shrinks the visible rectangle by MARGIN on every side; for example, 210x110 becomes
        // 200x100 at offset (5,5).
        Rectangle drawingRect = new Rectangle(visRect.x + MARGIN, visRect.y + MARGIN, visRect.width - 2 * MARGIN, visRect.height - 2 * MARGIN);

        // X and Y are scaled separately, so the aspect ratio is not kept; an envelope with zero
        // width or height, such as a single point, gives an infinite scale.
        double xScale = drawingRect.getWidth() / env.getWidth();
        double yScale = drawingRect.getHeight() / env.getHeight();
        // With an envelope of x 0..100 and y 0..50 and a 200x100 drawing area, both scales are 2,
        // xoff=5 and yoff=5+50*2=105; then (0,50) maps to (5,5) and (100,0) maps to (205,105).
        double xoff = MARGIN - (xScale * env.getMinX());
        double yoff = MARGIN + (env.getMaxY() * yScale);

        // The negative Y scale flips the axis, so a larger geometry Y lands higher on the screen.
        AffineTransform t = new AffineTransform(
                xScale, 0, 0, -yScale, xoff, yoff);
        _geomToScreen = new GeomToScreenTransformation(t);
    }


    private Envelope getGeometryBounds() {
        // Starts as a null envelope; expandToInclude grows it to the union of all geometry
        // envelopes.
        Envelope env = new Envelope();
        for (Geometry geom : _geometries) {
            Envelope geomEnv = geom.getEnvelopeInternal();
            env.expandToInclude(geomEnv);

        }
        return env;
    }


    private Paint getRandomPaint() {
        return new Color(_random.nextInt(255), _random.nextInt(255), _random.nextInt(255));
    }

    /**
     * Adapts an AWT AffineTransform to the JTS PointTransformation interface that ShapeWriter
     * calls for each coordinate.
     */
    static class GeomToScreenTransformation implements PointTransformation {
        private final AffineTransform _awtTransform;

        GeomToScreenTransformation(AffineTransform inAwtTransform) {
            super();
            _awtTransform = inAwtTransform;
        }

        public void transform(final Coordinate inSrc, final Point2D inDest) {
            // Only x and y are used; any Z value of the coordinate is dropped.
            Point2D point = new Point2D.Double(inSrc.x, inSrc.y);
            _awtTransform.transform(point, inDest);
        }
    }

    /**
     * The fixed seed gives the same colour sequence in every run, counted from class load across
     * all panels.
     */
    private static Random _random = new Random(255);

}
