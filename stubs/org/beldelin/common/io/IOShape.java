/*
 * Stand-in for the geometry input and output of the maker's common library (not served by any
 * registry): writes a geometry as WKT text, and reads an ESRI shapefile of polygons (.shp with
 * its .dbf, read through javadbf).
 */
package org.beldelin.common.io;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.linuxense.javadbf.DBFReader;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTWriter;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;

public class IOShape {

    private static final int POLYGON = 5;

    /** writes geom as WKT text in the file path */
    public static void saveTextFile(Geometry geom, String path) throws IOException {
        try (Writer w = new FileWriter(path)) {
            new WKTWriter().write(geom, w);
        }
    }

    /**
     * Reads a shapefile of polygons: record i of the .shp and of the .dbf beside it make the
     * feature of id i. Clockwise rings are outer rings, the others holes of the outer ring that
     * holds them; a record with several outer rings gives a MultiPolygon.
     */
    public static List<Feature> loadShapeFile(String path) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
        GeometryFactory factory = new GeometryFactory();
        List<Feature> features = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String base = path.substring(0, path.length() - 4);
        try (InputStream in = new FileInputStream(Files.exists(Paths.get(base + ".dbf")) ? base + ".dbf" : base + ".DBF");
                DBFReader dbf = new DBFReader(in)) {
            for (int i = 0; i < dbf.getFieldCount(); i++)
                names.add(dbf.getField(i).getName());
            buf.position(100);
            while (buf.remaining() > 8) {
                buf.order(ByteOrder.BIG_ENDIAN);
                buf.getInt();
                int end = buf.position() + 4 + 2 * buf.getInt();
                buf.order(ByteOrder.LITTLE_ENDIAN);
                int type = buf.getInt();
                if (type != POLYGON)
                    throw new IOException(path + " : only polygons are read, not the shape type " + type);
                buf.position(buf.position() + 32);
                int[] parts = new int[buf.getInt() + 1];
                parts[parts.length - 1] = buf.getInt();
                for (int i = 0; i < parts.length - 1; i++)
                    parts[i] = buf.getInt();
                List<LinearRing> shells = new ArrayList<>();
                List<List<LinearRing>> holes = new ArrayList<>();
                List<LinearRing> inners = new ArrayList<>();
                for (int i = 0; i < parts.length - 1; i++) {
                    Coordinate[] coords = new Coordinate[parts[i + 1] - parts[i]];
                    for (int j = 0; j < coords.length; j++)
                        coords[j] = new Coordinate(buf.getDouble(), buf.getDouble());
                    LinearRing ring = factory.createLinearRing(coords);
                    if (Orientation.isCCW(coords)) {
                        inners.add(ring);
                    } else {
                        shells.add(ring);
                        holes.add(new ArrayList<>());
                    }
                }
                for (LinearRing hole : inners) {
                    int k = 0;
                    while (k < shells.size() && !factory.createPolygon(shells.get(k)).contains(hole))
                        k++;
                    if (k == shells.size()) {
                        shells.add(hole);
                        holes.add(new ArrayList<>());
                    } else {
                        holes.get(k).add(hole);
                    }
                }
                Polygon[] polys = new Polygon[shells.size()];
                for (int i = 0; i < polys.length; i++)
                    polys[i] = factory.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
                Object[] values = dbf.nextRecord();
                for (int i = 0; i < values.length; i++)
                    if (values[i] instanceof String)
                        values[i] = ((String) values[i]).trim();
                features.add(new DefaultFeature(features.size(),
                        polys.length == 1 ? polys[0] : factory.createMultiPolygon(polys), names, Arrays.asList(values)));
                buf.position(end);
            }
        }
        return features;
    }
}
