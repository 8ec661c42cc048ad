/*
 * Holds a cartogram project and runs it through its stages. simplify snaps the source polygons to
 * a grid of the chosen resolution and repairs their rings. It also builds the boundary, the
 * fixed-point layer and the StructGen. transform passes the fixed points to StructGen, assembles
 * and solves the deformation model, and derives a base scale coefficient. changeCoefTransform then
 * moves every node by the solved displacement times a chosen coefficient, and getProjectLayers
 * lazily builds the display layers from these results. The calls must come in order: setUI, then
 * simplify, then transform, then changeCoefTransform, before the transformed layers are requested.
 */
package org.beldelin.anaplaste;

import Jama.Matrix;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ProgressMonitor;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.util.AffineTransformation;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.operation.polygonize.Polygonizer;
import org.locationtech.jts.precision.SimpleGeometryPrecisionReducer;
import org.beldelin.anaplaste.libstruct.Anamorphose;
import org.beldelin.anaplaste.libstruct.MemMorphe;
import org.beldelin.anaplaste.libstruct.composant.Bordure;
import org.beldelin.anaplaste.libstruct.composant.Force;
import org.beldelin.anaplaste.libstruct.composant.Matrice;
import org.beldelin.anaplaste.libstruct.composant.Structure;
import org.beldelin.common.Util;
import org.beldelin.common.collection.HashMapList;
import org.beldelin.common.io.IOShape;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;
import org.beldelin.drawshape.DrawableShape;
import org.beldelin.drawshape.GeometryDrawableShape;
import org.beldelin.drawshape.PointShape;
import org.beldelin.drawshape.layer.DefaultGroupLayer;
import org.beldelin.drawshape.layer.DefaultLayer;
import org.beldelin.drawshape.layer.FeatureLayer;
import org.beldelin.drawshape.layer.GeometryLayer;
import org.beldelin.drawshape.layer.GroupLayer;
import org.beldelin.drawshape.layer.Layer;
import org.beldelin.drawshape.style.FeatureStyle;
import org.beldelin.drawshape.style.LineStyle;
import org.beldelin.drawshape.style.PointStyle;
import org.beldelin.drawshape.style.SimpleStyle;
import org.beldelin.drawshape.style.table.ColorRamp;
import org.beldelin.drawshape.style.table.FeatureAttributeIterator;
import org.beldelin.drawshape.style.table.StrokeRamp;

/**
 * Contient les données du projet et les étapes nécéssaires à l'anamorphose.
 *
 */
public class Project {

    /**
     * Source features; simplify casts every component of every geometry to Polygon, so they must
     * be polygons or multipolygons.
     */
    List<? extends Feature> srcFeatures;
    /**
     * Zero means no resolution has been chosen yet, in which case getResolution computes a
     * suggested value.
     */
    double resolution = 0;
    /**
     * Set at the end of simplify and reset if the view fails to refresh; it decides which layers
     * getProjectLayers shows.
     */
    boolean simplified;
    /**
     * One feature per simplified polygon, each a copy of its source feature with the same id, so
     * an id may appear several times.
     */
    List<? extends Feature> simpFeatures;
    /**
     * Union of the simplified parts that passed the minimum-area test.
     */
    Geometry boundary;
    Envelope envelope;
    /**
     * Computed as envelope side divided by resolution plus one, e.g. a width of 1000 at resolution
     * 10 gives 101.
     */
    int width, height; // taille en pixel
    /**
     * Displaced nodes, index i matching index i of structGen.getNodes(); rebuilt by
     * changeCoefTransform.
     */
    List<Coordinate> transNodes;
    /**
     * Replaced by an empty set on every simplify, so fixed points do not survive a new
     * simplification.
     */
    Set<FixedPoint> fixedPoints;
    /**
     * Its shapes are rebuilt from fixedPoints on every call, so adding or removing a point only
     * needs a view refresh.
     */
    DefaultLayer fixedPointLayer;
    Structure structure;
    boolean transformed;
    /**
     * Base scale chosen so the largest displacement component equals a tenth of the shorter
     * envelope side.
     */
    double coefTransform;
    /**
     * Solved displacements, two rows per node: x at row 2i and y at row 2i+1, as
     * changeCoefTransform reads them.
     */
    Matrice matDeformation;
    String attrTransform;
    double meanVar; // moyenne des valeurs de la variable transformée
    /**
     * The snapping grid of the last simplify, reused to snap intersections and fixed points.
     */
    PrecisionModel precisionModel;
    ResourceBundle bundle = ResourceBundle.getBundle("org/beldelin/anaplaste/Bundle");
    DefaultGroupLayer projectLayers;
    Layer sourceLayer;
    /**
     * Holds the parts whose union failed during simplify, or null when there were none.
     */
    Layer errLayer;
    /**
     * Cached simplified group; null means it must be rebuilt, and simplify clears it.
     */
    DefaultGroupLayer  simpLayers;

    /**
     * Cached transformed group; simplify, transform and changeCoefTransform clear it so it is
     * rebuilt from the current transNodes.
     */
    DefaultGroupLayer transLayers;

    /**
     * Must be set through setUI before simplify, transform or any fixed-point method, since they
     * all call it.
     */
    private transient MainFrame frame;
    /**
     * Built by simplify from boundary, simpFeatures and the resolution; it supplies the nodes,
     * grid lines, borders and cells.
     */
    private StructGen structGen;
    double currentCoef;
    /**
     * First exterior border of the structure; its vertex indexes give the outline of the
     * transformed map.
     */
    private Bordure bordure;

    /**
     * Only stores the list; nothing is computed until simplify is called.
     */
    public Project(List<? extends Feature> features) {
        srcFeatures = features;
        transformed = simplified = false;
    }

    /**
     * Lance le processus de simplification.
     *
     * @param res résolution (taille d'un pixel)
     */
    public void simplify(double res, int surfaceMin) {
        resolution = res;

        // One progress step per source feature.
        ProgressMonitor monitor = new ProgressMonitor(null, bundle.getString("Simplification"), "", 0,  srcFeatures.size());

        // A scale of 1/resolution snaps coordinates to multiples of the resolution, e.g.
        // resolution 0.5 gives scale 2 and 3.3 becomes round(6.6)/2 = 3.5.
        PrecisionModel p = new PrecisionModel(1 / resolution);
        SimpleGeometryPrecisionReducer reducer = new SimpleGeometryPrecisionReducer(p);
        // Components that collapse after snapping are dropped instead of kept as degenerate
        // geometry.
        reducer.setRemoveCollapsedComponents(true);
        List<Feature> features = new ArrayList<>(srcFeatures.size());
        List<Feature> errFeatures = new ArrayList<>();
        GeometryFactory factory = new GeometryFactory(p);
        // Starts empty and accumulates the union of all simplified polygons; its components drive
        // the minimum-area filter below.
        Geometry border = factory.createGeometryCollection(null);
        boolean lostPoly = false;

        precisionModel = p;

        int i = 0;
        for(Feature f : srcFeatures) {
            // géométrie vide qui recevra les polygones simplifiés
            Geometry multiGeom = factory.buildGeometry(Collections.EMPTY_LIST);
            // Each component is simplified on its own and the results are unioned back into
            // multiGeom.
            for(int pi = 0; pi < f.getGeometry().getNumGeometries(); pi++) {
                Polygon poly = (Polygon)f.getGeometry().getGeometryN(pi);
            // create reduced geometry
            Geometry g = reducer.reduce(poly.getExteriorRing());
            // An invalid result is only printed; processing goes on with it.
            if(!g.isValid()) {
                System.out.println("invalide après réduction : "  +f.getId());
            }
            // redensifie les parties anguleuses avec l'algo de bresenham
            Coordinate[] tabCoord = g.getCoordinates();
            // création d'une liste de coordonnées
            List<Coordinate> coords = new ArrayList<>(Arrays.asList(tabCoord));
            // ajout des points de bresenham à la liste des coordonnées
            for (int j = 1; j < coords.size(); j++) {
                Coordinate c1 = coords.get(j - 1);
                Coordinate c2 = coords.get(j);
                // A gap larger than one resolution in x or y is filled with grid points, e.g.
                // (0,0) to (3,1) at resolution 1 inserts (1,0), (2,1), (3,1) before c2.
                if (Math.abs(c1.x - c2.x) > resolution || Math.abs(c1.y - c2.y) > resolution) {
                    List<Coordinate> line = bresenham(c1, c2, resolution);
                    for(Coordinate c : line) {
                        p.makePrecise(c);
                    }
                    // Points go in before c2, and j then skips over them so the next pair checked
                    // starts at c2; the point repeated on c2 is removed by the pass below.
                    coords.addAll(j, line);
                    j += line.size();
                }
            }

            // The closing point is dropped so the list can be treated as cyclic with modulo
            // indexes; it is added back before polygonizing.
            if (coords.size() > 2 && coords.get(0).equals(coords.get(coords.size()-1)))
                coords.remove(coords.size()-1);
            // supprime les problemes de vrille
            int s = coords.size();
            int j =0;
            // At most 2*s steps around the cycle. A point equal to its predecessor is removed, and
            // so is a spike whose neighbours are equal: A,B,A,C loses B and then the duplicate A.
            // After each removal j steps back so the new neighbourhood is checked again.
            for(int k = 0; k < 2*s && coords.size() > 2; k++) {
                int n = coords.size();
                // Brings j back into 0..n-1, since j-- can make it -1 and removals shrink n; ((-1
                // % n) + n) % n gives n-1.
                j = ((j % n) + n) % n;
                Coordinate c1 = coords.get((((j-1) % n) + n) % n);
                Coordinate c2 = coords.get(j);
                if(c1.equals(c2)) {
                    coords.remove(j);
                    j--;
                } else {
                    Coordinate c3 = coords.get((j+1) % n);
                    if(c1.equals(c3)) {
                        coords.remove(j);
                        j--;
                    } else {
                        j++;
                    }
                }
            }
            // supprime les problemes des noeuds qui se croisent
            int n = coords.size();
            // For each pair of segments c1-c2 and c3-c4 that meet off the grid, c2 and c3 are
            // swapped, turning the path c1,c2,c3,c4 into c1,c3,c2,c4. Intersections that fall on
            // grid points are left alone.
            for(int j1 = 0; j1 < n; j1++) {
                Coordinate c1 = coords.get((((j1-1) % n) + n) % n);
                Coordinate c2 = coords.get(j1);
                Coordinate c3 = coords.get((j1+1) % n);                    
                Coordinate c4 = coords.get((j1+2) % n);
                // With three points c4 wraps round to c1, so triangles are skipped.
                if(c1.equals(c4))
                    continue;
                LineSegment s1 = new LineSegment();
                LineSegment s2 = new LineSegment();
                s1.setCoordinates(c1,c2);
                s2.setCoordinates(c3,c4);
                Coordinate ci = s1.intersection(s2);
                if(ci != null) {
                    Coordinate cip = new Coordinate(ci);
                    precisionModel.makePrecise(cip);
                    if(!ci.equals(cip)) {
                        coords.set(j1,c3);
                        coords.set((j1+1) % n,c2);
                    }
                }
            }
            // referme l'anneau, ou signale le polygone disparu
            if(coords.size() > 2) {
                coords.add(coords.get(0));
            } else {
                lostPoly = true;
                continue;
            }
            // The ring is fed as separate two-point segments, so the polygonizer may return
            // several polygons for one ring.
            Polygonizer pizer = new Polygonizer();
            for(int k = 1; k < coords.size(); k++)
                pizer.add(factory.createLineString(new Coordinate[] {coords.get(k-1), coords.get(k) }));
            Geometry simpGeom = factory.buildGeometry(pizer.getPolygons());
            // If the union fails, the part is kept in errFeatures with the source attributes and
            // an error is shown. The loop still continues and the part is still added to multiGeom
            // below.
            try {
                border = border.union(simpGeom);
            } catch(Exception e) {
                DefaultFeature df = new DefaultFeature(f);
                df.setGeometry(simpGeom);
                errFeatures.add(df);
                monitor.close();
                JOptionPane.showMessageDialog(null, bundle.getString("Msg_TopologyError"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
            multiGeom = multiGeom.union(simpGeom);
            }
            // Dissolves the parts, then each resulting polygon becomes its own feature copying f,
            // so one source feature can yield several features.
            multiGeom = multiGeom.union();
            for(int j = 0; j < multiGeom.getNumGeometries(); j++) {
                DefaultFeature df = new DefaultFeature(f);
                df.setGeometry(multiGeom.getGeometryN(j));
                features.add(df);
            }
            monitor.setProgress(i++);
            // Cancelling returns at once; resolution and precisionModel are already overwritten,
            // but the other results keep their previous values.
            if(monitor.isCanceled()) {
                return;
            }
        }
        monitor.close();

        // Remove polygon with are < surfaceMin
        boundary = factory.createGeometryCollection(null);
        // A component of border smaller than surfaceMin pixels (e.g. 4 pixels at resolution 10 is
        // 400 area units) is removed from features only when a feature equals it exactly, and only
        // the first match is removed. Larger components join the boundary.
        for (int j = 0; j < border.getNumGeometries(); j++) {
            if(border.getGeometryN(j).getArea() < surfaceMin * resolution * resolution) {
                for(Iterator<Feature> it = features.iterator(); it.hasNext();) {
                    if(it.next().getGeometry().equalsExact(border.getGeometryN(j))) {
                        it.remove();
                        break;
                    }
                }
            } else {
                boundary = boundary.union(border.getGeometryN(j));
            }
        }

        if(lostPoly)
            JOptionPane.showMessageDialog(null, bundle.getString("Msg_PolygonDisappear"), bundle.getString("Warning"), JOptionPane.WARNING_MESSAGE);
        envelope = boundary.getEnvelopeInternal();
        width = (int)(envelope.getWidth()/resolution) + 1;
        height = (int)(envelope.getHeight()/resolution) + 1;

        // A new simplification invalidates any earlier transformation and both cached layer
        // groups.
        simpFeatures = features;
        simplified = true;
        transformed = false;
        simpLayers = null;
        transLayers = null;

        fixedPoints = new HashSet<>();

        fixedPointLayer = new DefaultLayer(bundle.getString("Layer_Fixed_Point"), Collections.EMPTY_LIST, new PointStyle(Color.RED, 1, Color.RED)) {
            @Override
            public List<? extends DrawableShape> getDrawableShapes() {
                List<PointShape> shapes = new ArrayList<>(fixedPoints.size());
                for(FixedPoint p : fixedPoints) {
                    PointShape ps = new PointShape(p.point.x, p.point.y);
                    ps.getStyle().setStyle(getStyle());
                    shapes.add(ps);
                }
                return shapes;
            }
        };

        // resolution was set above, so getResolution returns it unless res was 0.
        structGen = new StructGen(getBoundary(), simpFeatures, getResolution());

        if(!errFeatures.isEmpty()) {
            errLayer = new FeatureLayer("Errors", errFeatures);
        } else {
            errLayer = null;
        }
        // If refreshing throws, the project is marked unsimplified and refreshed again, so only
        // the source layer is shown, and the user is asked to change the resolution.
        try {
            frame.refresh();
        } catch (Exception e) {
            simplified = false;
            frame.refresh();
            JOptionPane.showMessageDialog(frame, "Precision error !\nTry to change the resolution.");
        }
    }

    /** Lance le processus transformation anamorphotique */
    public void transform(String varName, int centerType) {
        // Maximum of 1000 until the partition count is known a few lines below.
        ProgressMonitor monitor = new ProgressMonitor(null,  null, bundle.getString("Initialization"), 0, 1000);
        monitor.setProgress(1);
        // Fixed points must reach StructGen before createStructure builds the structure.
        structGen.setFixedPoints(fixedPoints);
        structure = structGen.createStructure();
        bordure = structure.getExterne(0);
        monitor.setMaximum(structure.getPartitions().getNbPartition());
        try {
            Force force = new Force(structure, simpFeatures, varName, centerType);
            Anamorphose anaMorphe = new MemMorphe(structure, force);

            monitor.setNote(bundle.getString("Assemble"));
            // Assemble must come before Solve; both report progress through the same monitor.
            anaMorphe.Assemble(monitor);
            monitor.setNote(bundle.getString("Solve"));
            anaMorphe.Solve(monitor);
            matDeformation =  anaMorphe.Deformation(); // get solution = deformation field

	    // Finds the largest absolute displacement component; max starts at -1 so any value
	    // replaces it.
	    double[] mat = matDeformation.getMemoire();
            double max = -1;
            for(Double d : mat)
                if(Math.abs(d) > max)
                    max = Math.abs(d);
            // e.g. an envelope of 2000 by 1000 and a largest displacement of 50 give 1000 / 10 /
            // 50 = 2, so scale 2 moves the node furthest by 100.
            coefTransform = Math.min(envelope.getWidth(), envelope.getHeight()) / 10 / max;
            // The state is updated only after a successful solve, so a failure leaves the previous
            // results in place.
            transformed = true;
            attrTransform = varName;
            // Mean of the variable, later subtracted to give the Force attribute.
            meanVar = force.getMean();
            monitor.close();
            // transNodes must be rebuilt through changeCoefTransform before the transformed layers
            // can be built again.
            transLayers = null;
            frame.resetCoefTransform();
            frame.refresh();
        } catch (Exception e) {
            monitor.close();
            Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, e);
            JOptionPane.showMessageDialog(null, bundle.getString("Msg_ErrorProcessing") + e.getLocalizedMessage(), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        } catch (OutOfMemoryError err) {
            monitor.close();
            JOptionPane.showMessageDialog(null, bundle.getString("Msg_NotEnoughMemory"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds a legend of stacked rows placed to the right of rect, each row holding nx slanted
     * quads. Each quad has an area equal to size squared in legend units, so its attribute
     * sqrt(area)/resolution equals its row's size. Rows go from the ramp's min to its max, so the
     * colours match the deformation layer. Labels mark min at the bottom, 1 at the first row
     * larger than 1, and max at the top.
     */
    private Layer createLegend(ColorRamp fillRamp, Rectangle2D rect) {
        double min = fillRamp.getMinValue(),
                max = fillRamp.getMaxValue();

        List<String> attrNames = Arrays.asList(bundle.getString("Layer_Deformation"), "Label");
        FeatureStyle style = new FeatureStyle(attrNames.get(0), fillRamp, null,
                new ColorRamp(new Color[] {Color.GRAY}),null, new StrokeRamp(), "Label");

        // Row count is the larger envelope side in pixels divided by 5, e.g. 1000 / 10 / 5 = 20
        // rows with nx = 6. nx is taken before n is raised to 7, so a small extent of 20 pixels
        // gives n = 4, nx = 1, then n = 7.
        int n = (int) (Math.max(envelope.getWidth(), envelope.getHeight()) / resolution / 5);
        int nx = n / 3;
        if (n < 7) n = 7;
        if (n < 3) n = 3;

        GeometryFactory factory = new GeometryFactory();
        List<Feature> features = new ArrayList<>();
        // Legend coordinates are in pixel units: scaled by the resolution, then moved to 0.2 of
        // rect's width past its right edge, at its bottom.
        AffineTransformation transform =
                AffineTransformation.scaleInstance(resolution, resolution)
                .translate(rect.getMaxX() + 0.2 * rect.getWidth(), rect.getMinY());
        Point p = factory.createPoint(new Coordinate(0,0));
        p.apply(transform);
        features.add(new DefaultFeature("label1", p, attrNames, Arrays.<Serializable>asList(0, String.format("%.4g", min))));

        p = null;
        double h = 0;
        // h sums the row heights, where row i is min + i*(max-min)/n high; it gives the y of the
        // "1" label and of the top label.
        for (int i = 0; i <= n; i++) {
            double size = min + i * (max - min)/n;
            if (size > 1 && p == null) {
                p = factory.createPoint(new Coordinate(0,h));
                p.apply(transform);
                features.add(new DefaultFeature("label2", p, attrNames, Arrays.<Serializable>asList(0, String.format("%d", 1))));
            }
            h+=size;
        }
        p = factory.createPoint(new Coordinate(0,h-1));
        p.apply(transform);
        features.add(new DefaultFeature("label3", p, attrNames, Arrays.<Serializable>asList(0, String.format("%.4g", max))));

        // Horizontal shift of size/a applied to the first quad of each row; it slants the quads
        // without changing their area.
        double a = (h-(max+min)/2)/(max-min);
        double y = 0;
        for (int i = 0; i <= n; i++) {
            double size = min + i * (max - min)/n;
            double x1 = 0;
            double x2 = 0;
            for (int j = 1; j <= nx; j++) {
                // For j = 1 the bottom edge is size - size/a wide and the top edge size + size/a,
                // so the average is size; further quads are exactly size wide. Every quad is
                // therefore size by size in area.
                double x11 = - (j * size - size/a);
                double x12 = - (j * size + size/a);
                Polygon poly = factory.createPolygon(
                        factory.createLinearRing(new Coordinate[] {
                    new Coordinate(x1, y), new Coordinate(x11, y), new Coordinate(x12, y+size), new Coordinate(x2, y+size), new Coordinate(x1, y)}), null);
                poly.apply(transform);

                // The id i*nx+j-1 numbers the quads row by row without repeats.
                features.add(new DefaultFeature(i*nx+j-1, poly, attrNames, Arrays.<Serializable>asList(Math.sqrt(poly.getArea())/resolution, "")));
                x1 = x11;
                x2 = x12;
            }
            y += size;
        }

        FeatureLayer fl = new FeatureLayer("Legend", features, style);
        fl.setDrawLegend(false);
        return fl;
    }

    /**
     * Moves each node against its displacement: node (100,50) with displacement (2,-1) and coef 3
     * becomes (94,53). Needs a completed transform for matDeformation, and clears transLayers so
     * they are rebuilt.
     */
    void changeCoefTransform(double coef) {
        currentCoef = coef;
        // mise à jour des noeuds transformés
        List<Coordinate> nodes = structGen.getNodes();
        transNodes = new ArrayList<>(nodes.size());
        for(int i = 0; i < nodes.size(); i++)
            transNodes.add(new Coordinate(nodes.get(i).x - matDeformation.Val(2*i, 0) * currentCoef,
                    nodes.get(i).y - matDeformation.Val(2*i+1, 0) * currentCoef));
        // rafraichissement des couches transformées
        transLayers = null;
    }

    /**
     * Multiplies the base coefficient by 1.3 per step and keeps about four significant digits:
     * 12345.6 gives ind = 4 - 3 = 1 and round(1234.56)*10 = 12350. The int cast truncates toward
     * zero, so below 1 the rounding keeps more digits.
     */
    double getCoefTransform(int value) {
	double coef = coefTransform*Math.pow(1.3, value);
	int ind = (int) Math.log10(coef) - 3;
	return Math.round(coef/Math.pow(10, ind))*Math.pow(10, ind);
    }

    /**
     * Grid points stepping by resolution between c1 and c2 along the major axis, in c1-to-c2
     * order. From (0,0) to (3,1) at resolution 1 it yields (1,0), (2,1), (3,1), ending on c2. In
     * the swapped case the reversed list starts on c1 and stops one step short of c2, e.g. (0,1)
     * to (3,0) yields (0,1), (1,1), (2,0). The repeated endpoint is removed by the duplicate pass
     * in simplify.
     */
    private static List<Coordinate> bresenham(Coordinate c1, Coordinate c2, double resolution) {
        double x, y, dx, dy, xPas, yPas, nErreur;
        List<Coordinate> coords = new ArrayList<>();
        // on trace toujours vers les y croissants, quitte à inverser le résultat
        boolean bInversion = c2.y < c1.y;
        if (bInversion) {
            Coordinate tmp = c1;
            c1 = c2;
            c2 = tmp;
        }
        dx = c2.x - c1.x;
        if (dx < 0) {
            dx = -dx;
            xPas = -1 * resolution;
        } else {
            // No x step when the segment is vertical.
            xPas = (dx == 0 ? 0 : 1) * resolution;
        }
        dy = c2.y - c1.y;
        yPas = (dy == 0 ? 0 : 1) * resolution;
        x = c1.x;
        y = c1.y;
        //On regarde si l’on est au-dessus ou au-dessous de la première bissectrice
        // et on adapte la résolution en fonction
        if (dy >= dx) {
            nErreur = -dy + (2 * dx);
            for (int i = 0; i < dy/resolution; i++) {
                //Si l’erreur est positive on passe à la colonne suivante
                if (nErreur >= 0) {
                    x += xPas;
                    //Et on calcule la nouvelle erreur
                    nErreur = nErreur - (2 * dy);
                }
                y += yPas;
                //Que l’on pixelise en fonction de l’erreur
                nErreur = nErreur + (2 * dx);
                coords.add(new Coordinate(x, y));
            }
        } else {
            nErreur = -dx + (2 * dy);
            for (int i = 0; i < dx/resolution; i++) {
                if (nErreur >= 0) {
                    y += yPas;
                    nErreur = nErreur - (2 * dx);
                }
                x += xPas;
                nErreur = nErreur + (2 * dy);
                coords.add(new Coordinate(x, y));
            }
        }
        if(bInversion) {
            for(int i = 0; i < coords.size()/2; i++) {
                Coordinate c = coords.get(i);
                coords.set(i, coords.get(coords.size()-i-1));
                coords.set(coords.size()-i-1, c);
            }
        }

        return coords;
    }

    /** Renvoi la bordure du projet, calculée après simplification */
    public Geometry getBoundary() {
        // Null until simplify has run.
        return boundary;
    }

    /** La résolution de la simplification, calculée automatiquement si nécessaire */
    public double getResolution() {
        // Suggests half the smallest feature envelope side, capped at a hundredth of the larger
        // overall extent, e.g. min(30/2, 5000/100) = 15. Above 10 it rounds to tens, giving 20,
        // and above 1 to an integer; the result is never below 1. At least one source feature is
        // required.
        if(resolution == 0) {
            Envelope env = srcFeatures.get(0).getGeometry().getEnvelopeInternal();
            double minSize = Double.MAX_VALUE;
            for(Feature f : srcFeatures) {
                Envelope tmpEnv = f.getGeometry().getEnvelopeInternal();
                env.expandToInclude(tmpEnv);
                minSize = Math.min(minSize, Math.min(tmpEnv.getWidth(), tmpEnv.getHeight()));
            }
            double res = Math.min(minSize/2.0, Math.max(env.getWidth(), env.getHeight())/100);
            if(res > 10) res = Math.round(res / 10) * 10;
            if(res > 1) res = Math.round(res);
            return (res > 0 ? res : 1);
        } else {
            return resolution;
        }
    }

    /** Fournit les couches prêtes à l'affichage */
    public GroupLayer getProjectLayers() {
        // A new group is made on every call; only the source layer is cached, and it is hidden
        // once simplified.
        projectLayers = new DefaultGroupLayer(bundle.getString("Layers"));

        if(sourceLayer == null)
            sourceLayer = new ExportFeatureLayer("Source", srcFeatures, new LineStyle(Color.BLUE));
        sourceLayer.setVisible(!simplified);

        projectLayers.addLayerFirst(sourceLayer);

        if(simplified) {
            projectLayers.addLayerLast(fixedPointLayer);
            projectLayers.addLayerLast(getSimpLayers());
            simpLayers.setVisible(true);
            ((Layer)simpLayers.getLayers().get(1)).setVisible(false);
            if(transformed) {
                simpLayers.setVisible(false);
                // Needs transNodes, so changeCoefTransform must have run after transform.
                projectLayers.addLayerLast(getTransLayers());
            }
        } 

        return projectLayers;
    }

    private DefaultGroupLayer getSimpLayers() {
        // Cached until simplify clears it.
        if(simpLayers != null)
            return simpLayers;

        GeometryFactory factory = new GeometryFactory();

        simpLayers = new DefaultGroupLayer(bundle.getString("Layer_Simplify"), true);
        simpLayers.addLayerLast(new ExportGeomLayer(bundle.getString("Layer_Outline"), boundary, new LineStyle(Color.GREEN.darker().darker(), 1.5f)));
        simpLayers.addLayerLast(new ExportFeatureLayer(bundle.getString("Layer_Borders"), simpFeatures, new FeatureStyle(null, Color.RED, 1.5f)));

            List<Coordinate> nodes = structGen.getNodes();
            ArrayList<Geometry> shapes = new ArrayList<>();
            // Each grid line joins two StructGen node indexes.
            for(StructGen.Line l : structGen.getGrid()) {
                shapes.add(factory.createLineString(new Coordinate[] {nodes.get(l.start), nodes.get(l.end)}));
            }
            simpLayers.addLayerLast(new GeometryLayer(bundle.getString("Layer_Grid"), factory.createGeometryCollection(shapes.toArray(new Geometry[0]))
                         , new LineStyle(Color.BLACK)));
            simpLayers.addLayerLast(new GeometryLayer(bundle.getString("Layer_Background"), boundary, new SimpleStyle(Color.GREEN.darker(), 1, Color.GREEN.darker())));
            if (errLayer != null)
                simpLayers.addLayerFirst(errLayer);
        return simpLayers;
    }

    private DefaultGroupLayer getTransLayers() {
        if(transLayers != null)
            return transLayers;

        GeometryFactory factory = new GeometryFactory();

        transLayers = new DefaultGroupLayer(bundle.getString("Layer_Deformation")+" : "+attrTransform, true);

        // Z is the variable, Force is Z minus the mean, Area is the source area, SimpArea is the
        // sum of simplified parts, TransArea is the transformed area, and M =
        // sqrt(TransArea/SimpArea) is the linear scale, e.g. 400/100 gives M = 2.
        List<String> attrNames = new ArrayList<>(Arrays.asList("Z", "Force", "Area", "SimpArea", "TransArea", "M"));
        HashMapList<Object, Feature> simpMap = new HashMapList<>();
        for(Feature f : simpFeatures)
            simpMap.putValue(f.getId(), f);
        HashMapList<Object, Polygon> polyMap = new HashMapList<>();
        for(int i = 0; i < simpFeatures.size(); i++) {
            // Borders are read by the index of simpFeatures, so both lists must keep the same
            // order.
            List<StructGen.Line> border = structGen.getBorders().get(i);
            // Construction du polygon d'unité spatiale transformé
            List<Coordinate> coords = new ArrayList<>(border.size()+1);
            // The ring starts at the first line's start and follows each line's end, mapped
            // through transNodes.
            coords.add(transNodes.get(border.get(0).start));
            for(StructGen.Line l : border)
                coords.add(transNodes.get(l.end));
            Polygon geom = factory.createPolygon(factory.createLinearRing(coords.toArray(new Coordinate[0])), null);

            Feature simpF = simpFeatures.get(i);
            polyMap.putValue(simpF.getId(), geom);
        }
        List<Feature> borders = new ArrayList<>(simpFeatures.size());
        // Parts sharing an id are regrouped into one multipolygon; Z comes from the last
        // simplified part with that id.
        for(Object id : polyMap.keySet()) {
            double simpArea = 0, z = Double.NaN;
            for(Feature simpF : simpMap.get(id)) {
                simpArea += simpF.getGeometry().getArea();
                z = ((Number)simpF.getAttribute(attrTransform)).doubleValue();
            }
            Feature origF = getSrcFeature(id);
            Geometry geom = factory.createMultiPolygon(polyMap.get(id).toArray(new Polygon[0]));
            DefaultFeature f = new DefaultFeature(id, geom, attrNames, Arrays.asList(z,
                    z-meanVar, origF.getGeometry().getArea(), simpArea, geom.getArea(), Math.sqrt(geom.getArea()/simpArea)));
            borders.add(f);
        }

            List<Polygon> polys = new ArrayList<>();
            // The transformed outline follows the bordure vertex indexes through transNodes.
            int[] sommets = bordure.getListeSommet();
            List<Coordinate> coords = new ArrayList<>();
            for(int ind : sommets) {
                coords.add(transNodes.get(ind));
            }
            polys.add(factory.createPolygon(factory.createLinearRing(coords.toArray(new Coordinate[0])), null));
            Geometry transBoundary = factory.buildGeometry(polys);

        transLayers.addLayerLast(new ExportFeatureLayer(bundle.getString("Layer_Borders"), borders, new FeatureStyle(null, Color.RED, 1.5f)));
        transLayers.addLayerFirst(new ExportGeomLayer(bundle.getString("Layer_Outline"), transBoundary, new LineStyle(Color.GREEN.darker().darker(), 2)));

            ArrayList<Geometry> shapes = new ArrayList<>();
            for(StructGen.Line l : structGen.getGrid()) {
                shapes.add(factory.createLineString(new Coordinate[] {transNodes.get(l.start), transNodes.get(l.end)}));
            }
            Layer layer = new GeometryLayer(bundle.getString("Layer_Grid"),
                    factory.createGeometryCollection(shapes.toArray(new Geometry[0])), new LineStyle(Color.GRAY));
            layer.setVisible(false);
            transLayers.addLayerLast(layer);

                List<DefaultFeature> features = new ArrayList<>();
                int i = 0;
                attrNames = Arrays.asList(bundle.getString("Layer_Deformation"));
                for(StructGen.Cell c : structGen.getCells()) {
                    Polygon p;
                    double area;
                    // p4 == -1 marks a triangular cell; its area is doubled so it is measured like
                    // a four-node cell.
                    if(c.p4 == -1) {
                        p = factory.createPolygon(factory.createLinearRing(new Coordinate[] {transNodes.get(c.p1), transNodes.get(c.p2), transNodes.get(c.p3), transNodes.get(c.p1)}), null);
                        area = 2*p.getArea();
                    } else {
                        p = factory.createPolygon(factory.createLinearRing(new Coordinate[] {transNodes.get(c.p1), transNodes.get(c.p2), transNodes.get(c.p3), transNodes.get(c.p4), transNodes.get(c.p1)}), null);
                        area = p.getArea();
                    }
                    p.setUserData(c);
                    // sqrt(area)/resolution gives the side of the equivalent square in pixels,
                    // e.g. area 400 at resolution 10 gives 2.
                    area = Math.sqrt(area);
                    features.add(new DefaultFeature(i, p, attrNames, Arrays.asList(area/resolution)));
                    i++;
                }

                ColorRamp fillRamp = new ColorRamp(ColorRamp.RAMP_SYM_GREEN_RED, 0, 1, 2);
                // The ramp bounds come from the cell values; the same ramp colours the legend and
                // the transformed source by M.
                fillRamp.setBounds(new FeatureAttributeIterator(features, attrNames.get(0)));

        transLayers.addLayerLast(new FeatureLayer(bundle.getString("Layer_Background"), features, new FeatureStyle(attrNames.get(0), fillRamp, attrNames.get(0), fillRamp)));
        // The legend is placed relative to the bounds of the transformed grid layer.
        transLayers.addLayerLast(createLegend(fillRamp, layer.getBounds()));

            // Source polygons warped cell by cell; hidden at first.
            Layer l = new ExportFeatureLayer("Source", transformSource(), new FeatureStyle("M", fillRamp, null, new ColorRamp(new Color[] {Color.GRAY})));
            l.setVisible(false);
            transLayers.addLayerFirst(l);

        return transLayers;
    }

    /**
     * Widens a query window by one resolution per pass until the index returns any cells. Returns
     * the first cell that covers the point, or else the nearest cell found in that window.
     */
    private StructGen.Cell findNearestCell(STRtree index, Coordinate coord) {
        Point p = new GeometryFactory().createPoint(coord);
        Envelope env = new Envelope(coord);
        Polygon bestPoly = null;
        while(bestPoly == null) {
            env.expandBy(resolution);
            List items = index.query(env);
            double dist = Double.MAX_VALUE;
            for(Object item : items) {
                Polygon poly = (Polygon)item;
                if(poly.covers(p))
                    return (StructGen.Cell) poly.getUserData();
                double d = poly.distance(p);
                if(d < dist) {
                    dist = d;
                    bestPoly = poly;
                }
            }
        }

        return (StructGen.Cell) bestPoly.getUserData();
    }

    /**
     * Builds the untransformed cell polygons and indexes them in an STRtree. Each coordinate of
     * each source geometry is then moved by the affine map of the cell holding it, or the nearest
     * cell. Each feature gets the same attributes as the transformed borders, minus SimpArea.
     */
    private List<Feature> transformSource() {
        GeometryFactory factory = new GeometryFactory();
        List<Coordinate> nodes = structGen.getNodes();
        List<Polygon> cells = new ArrayList<>();
        for(StructGen.Cell c : structGen.getCells()) {
            Polygon p;
            if(c.p4 == -1) {
                p = factory.createPolygon(factory.createLinearRing(new Coordinate[] {nodes.get(c.p1), nodes.get(c.p2), nodes.get(c.p3), nodes.get(c.p1)}), null);
            } else {
                p = factory.createPolygon(factory.createLinearRing(new Coordinate[] {nodes.get(c.p1), nodes.get(c.p2), nodes.get(c.p3), nodes.get(c.p4), nodes.get(c.p1)}), null);
            }
            p.setUserData(c);
            cells.add(p);
        }
        final STRtree index = new STRtree();
        for(Polygon p : cells)
            index.insert(p.getEnvelopeInternal(), p);

        List<String> attrNames = new ArrayList<>(Arrays.asList("Z", "Force", "Area", "TransArea", "M"));

        List<Feature> trans = new ArrayList<>();
        for(Feature f : srcFeatures) {
            // Works on a copy so the source features keep their geometry.
            Geometry g = (Geometry) f.getGeometry().clone();
            g.apply(new CoordinateFilter() {
                @Override
                public void filter(Coordinate coord) {
                    StructGen.Cell cell = findNearestCell(index, coord);
                    
                    // One row (x, y, 1) per original cell node, three for a triangle and four for
                    // a quad.
                    double[][] A = new double[cell.p4 == -1 ? 3 : 4][];
                    A[0] = new double[] { structGen.getNodes().get(cell.p1).x, structGen.getNodes().get(cell.p1).y, 1};
                    A[1] = new double[] { structGen.getNodes().get(cell.p2).x, structGen.getNodes().get(cell.p2).y, 1};
                    A[2] = new double[] { structGen.getNodes().get(cell.p3).x, structGen.getNodes().get(cell.p3).y, 1};
                    if(A.length == 4)
                        A[3] = new double[] { structGen.getNodes().get(cell.p4).x, structGen.getNodes().get(cell.p4).y, 1};

                    double[] B = new double[A.length];
                    B[0] = transNodes.get(cell.p1).x;
                    B[1] = transNodes.get(cell.p2).x;
                    B[2] = transNodes.get(cell.p3).x;
                    if(B.length == 4)
                        B[3] = transNodes.get(cell.p4).x;                    
                    // This solves for the affine map a*x + b*y + c from the cell's original nodes
                    // to its transformed nodes. A triangle gives a square 3x3 system with an exact
                    // solution; for a quad, Jama returns the least-squares fit of the 4x3 system.
                    // The same A is reused for y below.
                    double[] res = new Matrix(A).solve(new Matrix(B, B.length)).getColumnPackedCopy();
                    double X = coord.x * res[0] + coord.y * res[1] + res[2];

                    B[0] = transNodes.get(cell.p1).y;
                    B[1] = transNodes.get(cell.p2).y;
                    B[2] = transNodes.get(cell.p3).y;
                    if(B.length == 4)
                        B[3] = transNodes.get(cell.p4).y;
                    res = new Matrix(A).solve(new Matrix(B, B.length)).getColumnPackedCopy();
                    double Y = coord.x * res[0] + coord.y * res[1] + res[2];

                    coord.x = X;
                    coord.y = Y;
                }
            });
            // Coordinates were changed in place, so cached data such as the envelope must be reset
            // before getArea and drawing.
            g.geometryChanged();
            double z = ((Number)f.getAttribute(attrTransform)).doubleValue();
            double m = Math.sqrt(g.getArea()/f.getGeometry().getArea());
            DefaultFeature df = new DefaultFeature(f.getId(), g, attrNames,
                    Arrays.asList(z,
                    z-meanVar, f.getGeometry().getArea(), g.getArea(), m));
            trans.add(df);
        }

        return trans;
    }

    /** Associe l'interface graphique au projet, nécessaire pour les mises à jour */
    public void setUI(MainFrame frm) {
        // Refreshes immediately; before simplify this shows only the source layer.
        frame = frm;
        frame.refresh();
    }

    /** Ajoute un point fixe */
    public void addFixedPoint(FixedPoint fp) {
        // Snapped to the simplification grid first; needs simplify to have created precisionModel
        // and fixedPoints. The view refreshes only if the set changed.
        precisionModel.makePrecise(fp.point);
        if(fixedPoints.add(fp))
            frame.refreshView();
    }

    /** Ajoute les sommets de la bordure en points fixes */
    public void addBorderFixedPoint() {
        // Every boundary coordinate becomes a fixed point; the set handles any repeats according
        // to FixedPoint equality.
        Coordinate[] coords = getBoundary().getCoordinates();
        for(Coordinate coord : coords)
            fixedPoints.add(new FixedPoint(coord));
        frame.refreshView();
    }

    /** Retire le point fixe */
    public void removeFixedPoint(FixedPoint fp) {
        if(fixedPoints.remove(fp))
            frame.refreshView();
    }

    /** Retire tous les points fixes */
    public void removeAllFixedPoint() {
        fixedPoints.clear();
        frame.refreshView();
    }

    /** Retourne l'unité spatial d'origine associé à un id */
    public Feature getSrcFeature(Object id) {
        // Linear search returning the first feature with that id, or null when none matches.
        for(Feature f : srcFeatures) {
            if(f.getId().equals(id))
                return f;
        }
        return null;
    }

    /**
     * Feature layer whose context menu adds an export of all its feature geometries, combined into
     * one geometry, to a text file through IOShape.
     */
    private static class ExportFeatureLayer extends FeatureLayer {
        public ExportFeatureLayer(String name, Collection<? extends Feature> features, FeatureStyle style) {
            super(name, features, style);
        }

        @Override
        public JPopupMenu getContextMenu() {
            JPopupMenu menu = super.getContextMenu();
            menu.add(new AbstractAction("Export géométries...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    File f = Util.getFileSave(".txt");
                    // A cancelled file dialog exports nothing.
                    if(f == null)
                        return;
                    List<Geometry> geoms = new ArrayList<>();
                    for(Feature fe : getFeatures())
                        geoms.add(fe.getGeometry());
                    try {
                        IOShape.saveTextFile(new GeometryFactory().buildGeometry(geoms), f.getAbsolutePath());
                    } catch (IOException ex) {
                        Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(null, "Erreur pendant l'export :\n" + ex.getLocalizedMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            return menu;
        }
    }

    /**
     * Same export item for a geometry layer, taking the geometries of its drawable shapes.
     */
    private static class ExportGeomLayer extends GeometryLayer {
        public ExportGeomLayer(String name, Geometry geom, FeatureStyle style) {
            super(name, geom, style);
        }

        @Override
        public JPopupMenu getContextMenu() {
            JPopupMenu menu = super.getContextMenu();
            menu.add(new AbstractAction("Export géométries...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    File f = Util.getFileSave(".txt");
                    if(f == null)
                        return;
                    List<Geometry> geoms = new ArrayList<>();
                    for(GeometryDrawableShape s : getDrawableShapes())
                        geoms.add(s.getGeometry());
                    try {
                        IOShape.saveTextFile(new GeometryFactory().buildGeometry(geoms), f.getAbsolutePath());
                    } catch (IOException ex) {
                        Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(null, "Erreur pendant l'export :\n" + ex.getLocalizedMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            return menu;
        }
    }
}
