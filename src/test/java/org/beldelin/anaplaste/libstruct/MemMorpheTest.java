/*
 * Checks the finite element anamorphosis on four unit squares. The structure is built from UNITS
 * with the outline's vertices fixed, then assembled and solved, and its displacements are scaled
 * so that the largest is 0.2. Fixed points must not move, and only the unit with four times the
 * others' value may grow beyond an area of 1.
 */
package org.beldelin.anaplaste.libstruct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ProgressMonitor;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.beldelin.anaplaste.FixedPoint;
import org.beldelin.anaplaste.StructGen;
import org.beldelin.anaplaste.libstruct.composant.Force;
import org.beldelin.anaplaste.libstruct.composant.Matrice;
import org.beldelin.anaplaste.libstruct.composant.Structure;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;

public class MemMorpheTest {

    static final double STEP = 0.25;
    static final GeometryFactory FACTORY = new GeometryFactory();

    /** 2 x 2 unit squares on a grid of STEP; the first one's value is four times the others' */
    public static final List<Feature> UNITS = Arrays.asList(unit(0, 0, 0, 4), unit(1, 1, 0, 1), unit(2, 0, 1, 1), unit(3, 1, 1, 1));

    /** the square of side size at (x0, y0), with a vertex at every STEP */
    static Polygon square(double x0, double y0, double size) {
        List<Coordinate> ring = new ArrayList<>();
        // n vertices per side: size 1 at STEP 0.25 gives n = 4 and 16 vertices; i = 5 falls on
        // side 1 with k = 1, giving (x0 + 1, y0 + 0.25). The ring runs counter-clockwise from (x0,
        // y0) and closes by repeating its first vertex.
        int n = (int) Math.round(size / STEP);
        for (int i = 0; i < 4 * n; i++) {
            int side = i / n, k = i % n;
            double[] xy = side == 0 ? new double[] {k, 0} : side == 1 ? new double[] {n, k} : side == 2 ? new double[] {n - k, n} : new double[] {0, n - k};
            ring.add(new Coordinate(x0 + xy[0] * STEP, y0 + xy[1] * STEP));
        }
        ring.add(ring.get(0));
        return FACTORY.createPolygon(ring.toArray(new Coordinate[0]));
    }

    static Feature unit(int id, double x0, double y0, double value) {
        return new DefaultFeature(id, square(x0, y0, 1), Arrays.asList("POP"), Arrays.asList(value));
    }

    /** the structure generator of UNITS, with the outline's vertices as fixed points */
    public static StructGen structGen() {
        Polygon outline = square(0, 0, 2);
        StructGen gen = new StructGen(outline, UNITS, STEP);
        // The closing vertex repeats the first, and FixedPoint compares by coordinate, so the set
        // keeps the outline's 32 distinct vertices (n = 8 per side).
        Set<FixedPoint> fixed = new HashSet<>();
        for (Coordinate c : outline.getCoordinates())
            fixed.add(new FixedPoint(c));
        gen.setFixedPoints(fixed);
        return gen;
    }

    @Test
    public void highValueUnitGrowsOthersShrinkFixedPointsStay() throws Exception {
        StructGen gen = structGen();
        Structure structure = gen.createStructure();
        Anamorphose morphe = new MemMorphe(structure, new Force(structure, UNITS, "POP", 1));
        ProgressMonitor monitor = new ProgressMonitor(null, null, "", 0, 100);
        morphe.Assemble(monitor);
        morphe.Solve(monitor);
        Matrice def = morphe.Deformation();
        monitor.close();

        // Scaling by 0.2 / max makes the largest displacement 0.2, a tenth of the outline's side
        // of 2.
        double max = Arrays.stream(def.getMemoire()).map(Math::abs).max().getAsDouble();
        assertTrue(max > 0);
        double coef = 2 / 10.0 / max;
        List<Coordinate> nodes = gen.getNodes();
        for (Coordinate c : square(0, 0, 2).getCoordinates()) {
            int i = gen.getIndFromCoord(c);
            // Node i's x and y displacements sit in rows 2i and 2i + 1 of the single-column
            // result. They are compared relative to max, so the tolerance does not depend on the
            // solver's scale.
            assertEquals(0, def.Val(2 * i, 0) / max, 1e-6);
            assertEquals(0, def.Val(2 * i + 1, 0) / max, 1e-6);
        }
        for (int u = 0; u < UNITS.size(); u++) {
            List<Coordinate> ring = new ArrayList<>();
            for (int i : structure.getContour(u).getListeSommet())
                ring.add(new Coordinate(nodes.get(i).x - def.Val(2 * i, 0) * coef, nodes.get(i).y - def.Val(2 * i + 1, 0) * coef));
            double area = FACTORY.createPolygon(ring.toArray(new Coordinate[0])).getArea();
            // Only unit 0, whose POP is 4 against 1 for the others, ends with an area above 1.
            assertEquals("unit " + u + " of area " + area, u == 0, area > 1);
        }
    }
}
