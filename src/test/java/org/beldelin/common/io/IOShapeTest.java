/*
 * Checks that IOShape.loadShapeFile turns the parts fixture into features with record-index ids,
 * .dbf attributes and polygon geometries, and that it rejects other shape types with an
 * IOException.
 */
package org.beldelin.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.beldelin.data.feature.Feature;

public class IOShapeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsPolygonsHolesPartsAndAttributes() throws Exception {
        // File(URI) needs a file: URI, so the fixture must lie on disk, not inside a jar.
        List<Feature> features = IOShape.loadShapeFile(new File(getClass().getResource("/parts.shp").toURI()).getPath());
        assertEquals(2, features.size());

        Feature holed = features.get(0);
        assertEquals(0, holed.getId());
        assertEquals(Arrays.asList("NAME", "POP"), holed.getAttributeNames());
        assertEquals("holed", holed.getAttribute("NAME"));
        assertEquals(12.5, ((Number) holed.getAttribute("POP")).doubleValue(), 0);
        Polygon poly = (Polygon) holed.getGeometry();
        assertEquals(1, poly.getNumInteriorRing());
        // JTS area excludes the hole, so 15 is what remains inside the shell.
        assertEquals(15, poly.getArea(), 1e-9);

        Feature two = features.get(1);
        assertEquals(1, two.getId());
        assertEquals("two", two.getAttribute("NAME"));
        assertTrue(two.getGeometry() instanceof MultiPolygon);
        assertEquals(2, two.getGeometry().getNumGeometries());
        assertEquals(2, two.getGeometry().getArea(), 1e-9);
    }

    @Test
    public void refusesOtherShapeTypes() throws Exception {
        File shp = new File(getClass().getResource("/parts.shp").toURI());
        Path copy = tmp.getRoot().toPath().resolve("lines.shp");
        byte[] bytes = Files.readAllBytes(shp.toPath());
        // Offset 108 follows the 100-byte file header and the 8-byte record header; the type is
        // little-endian, so writing its low byte turns 5 into 3.
        bytes[108] = 3; // the first record, a polyline
        Files.write(copy, bytes);
        // Without the attribute file beside the copy, loading could fail on that file instead of
        // on the shape type.
        Files.copy(new File(shp.getParent(), "parts.dbf").toPath(), tmp.getRoot().toPath().resolve("lines.dbf"));
        try {
            IOShape.loadShapeFile(copy.toString());
            fail();
        } catch (IOException e) {
            // The test uses endsWith because the message starts with the file path.
            assertTrue(e.getMessage().endsWith("only polygons are read, not the shape type 3"));
        }
    }
}
