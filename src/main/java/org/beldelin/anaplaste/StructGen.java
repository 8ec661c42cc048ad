/*
 * Turns a polygonal study area and a list of polygon features into a finite-element mesh on a
 * square grid of the given resolution. The constructor runs createNodes, which marks the grid
 * nodes inside the rings and gives each grid cell a bitmask naming the triangular halves it holds.
 * It then numbers the nodes row by row in alternating directions and records the grid lines, cells
 * and feature borders that the getters expose. createStructure reads typeElem, coord2Ind and nodes
 * to build the Points, Element, Partition, Bordure, Fixe and Ym parts of a Structure. Ring
 * vertices are expected on grid nodes, one grid step apart, and setFixedPoints must be called
 * before createStructure.
 */
package org.beldelin.anaplaste;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.locationtech.jts.algorithm.CGAlgorithms;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.beldelin.anaplaste.libstruct.composant.Bordure;
import org.beldelin.anaplaste.libstruct.composant.Element;
import org.beldelin.anaplaste.libstruct.composant.Fixe;
import org.beldelin.anaplaste.libstruct.composant.Partition;
import org.beldelin.anaplaste.libstruct.composant.Points;
import org.beldelin.anaplaste.libstruct.composant.Structure;
import org.beldelin.anaplaste.libstruct.composant.Ym;
import org.beldelin.data.feature.Feature;

public class StructGen {

    /**
     * Cell type bits, combined with OR: RIGHT (1) and LEFT (2) select the right or left triangular
     * half of a cell, DIAG2 (4) and DIAG1 (8) select its diagonal. The named combinations are used
     * as AND masks, so a cell constrained twice keeps only the bits both masks allow.
     */
    static final byte LEFT = 2;
    static final byte RIGHT = 1;
    static final byte DIAG1 = 8, DIAG2 = 4;
    static final byte DIAG1LEFT = 10, DIAG2LEFT = 6;
    static final byte DIAG1RIGHT = 9, DIAG2RIGHT = 5;
    static final byte DIAG1FULL = 11, DIAG2FULL = 7;
    /**
     * AUTO keeps all four bits, a full cell whose diagonal is still to choose; UNDEF adds bit 16
     * to mark a cell nothing has reached yet, and such cells become 0 (empty) at the end of
     * createNodes.
     */
    static final byte AUTO = 15;
    static final byte UNDEF = 31;

    Geometry boundary;
    /**
     * Features whose geometries are Polygons or collections of them; their exterior rings give the
     * border constraints and the forced diagonals.
     */
    List<? extends Feature> simpFeatures;
    Set<FixedPoint> fixedPoints;

    double resolution;
    Envelope envelope;

    /**
     * One type per grid index, describing the cell spanned by nodes ind, ind + 1, ind + width and
     * ind + width + 1 (ind = row * width + column); entries in the last row and column have no
     * cell of their own.
     */
    byte[] typeElem;
    /**
     * Maps a grid index to that node's position in nodes, or -1 for grid points outside the area.
     */
    int[] coord2Ind;
    /**
     * Node counts per row and per column, one more than the cell counts.
     */
    int width, height;

    /**
     * Node coordinates in numbering order; a node's position here is its id in Line, Cell and
     * Points.
     */
    List<Coordinate> nodes;
    /**
     * Node-id segments: cell sides owned by filled halves, plus every diagonal edge of the
     * boundary rings.
     */
    List<Line> grid;
    /**
     * Segments between consecutive exterior-ring vertices of the feature polygons, grouped by
     * feature.
     */
    List<List<Line>> borders;
    /**
     * Filled cells as node ids: quads for full cells, triangles for half cells.
     */
    List<Cell> cells;

    /**
     * Segment between two node ids, that is, two positions in nodes.
     */
    public static class Line {
        int start, end;

        public Line(int start, int end) {
            this.start = start;
            this.end = end;
        }

    }

    /**
     * Cell outline as node ids in drawing order; p4 is -1 for a triangle.
     */
    public static class Cell {
        public int p1, p2, p3, p4;

        public Cell(int p1, int p2, int p3) {
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            this.p4 = -1;
        }

        public Cell(int p1, int p2, int p3, int p4) {
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            this.p4 = p4;
        }
    }

    /**
     * Node counts come from rounding the envelope extent to whole steps and adding one: a width of
     * 10 at resolution 2.5 gives round(4) + 1 = 5 columns. The whole mesh is computed here, and
     * createNodes casts every part of the boundary to Polygon.
     */
    public StructGen(Geometry boundary, List<? extends Feature> simpFeatures, double resolution) {
        this.boundary = boundary;
        this.simpFeatures = simpFeatures;
        this.resolution = resolution;
        envelope = boundary.getEnvelopeInternal();
        width = (int)Math.round(envelope.getWidth()/resolution) + 1;
        height = (int)Math.round(envelope.getHeight()/resolution) + 1;
        createNodes();
    }

    /**
     * Call this before createStructure, which reads fixedPoints.size() with no null check.
     */
    public void setFixedPoints(Set<FixedPoint> fixedPoints) {
        this.fixedPoints = fixedPoints;
    }

    public List<Coordinate> getNodes() {
        return nodes;
    }
    
    List<Line> getGrid() {
        return grid;
    }

    List<List<Line>> getBorders() {
        return borders;
    }

    List<Cell> getCells() {
        return cells;
    }

    /**
     * Builds the solver structure from the mesh: points in grid units with point i holding node id
     * i, one Element per triangular half, one Partition per row that holds nodes, one Bordure per
     * feature and per boundary polygon, the fixations and one material.
     */
    public Structure createStructure() {
        // Conversion des noeuds de la structure dans le système de coordonnées de la grille.
        Points points = new Points(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            Coordinate c = nodes.get(i);
            int x = transX(c.x);
            int y = transY(c.y);
            points.setPoint(i, x, y);
        }
        // Counts one element per half bit, so a full cell (DIAG1FULL = 11 or DIAG2FULL = 7) counts
        // 2 and a half cell such as DIAG1LEFT = 10 counts 1; the Element array is sized with this
        // total.
        int nElement = 0;
        for (int i = 0; i < typeElem.length; i++)
            if (typeElem[i] == UNDEF)
                typeElem[i] = 0;
            else {
                // Flags cells that carry a lone side bit or a lone diagonal bit, which describe no
                // triangle.
                if (typeElem[i] == DIAG1 || typeElem[i] == DIAG2 || typeElem[i] == LEFT || typeElem[i] == RIGHT)
                    System.out.println("Mauvais Element");
                if ((typeElem[i] & LEFT) > 0)
                    nElement++;
                if ((typeElem[i] & RIGHT) > 0)
                    nElement++;
            }

        Element elements = new Element(nElement);
        // bSens starts false, so rows are read left to right; it turns true at the first cell with
        // a non-zero type and nothing sets it back, so every row after that one is read right to
        // left.
        boolean bSens = false;
        int iElem = 0;
        for (int j = 0; j < height; j++)
            // dessin des éléments de la rangée y = j.
            if (!bSens)
                for (int i = 0; i < width; i++) {
                    //on traite tous les points 0, 1, 2, ... largeur -1.
                    int ind = (j * width + i);
                    // coord2Ind turns the four cell corners ind, ind + 1 (next column), ind +
                    // width (next row) and ind + width + 1 into node ids.
                    byte type = typeElem[ind];
                    //code des diagonales :
                    //DIAG1 => 8 : \
                    //DIAG2 => 4 : /
                    if ((type & DIAG1) > 0) {
                        // With the \ diagonal joining ind + 1 and ind + width, the LEFT half is
                        // the triangle that also holds ind and the RIGHT half the one that also
                        // holds ind + width + 1.
                        if ((type & LEFT) > 0)
                            // ajout de l'élément triangulaire gauche.
                            elements.addElement(iElem++, coord2Ind[ind + 1], coord2Ind[ind + width],
                                    coord2Ind[ind], 1e-8, 1e-8, 0);
                        if ((type & RIGHT) > 0)
                            // ajout de l'élément triangulaire droit.
                            elements.addElement(iElem++, coord2Ind[ind + 1], coord2Ind[ind + width + 1],
                                    coord2Ind[ind + width], 1e-8, 1e-8, 0);
                    } else if ((type & DIAG2) > 0) {
                        // With the / diagonal joining ind and ind + width + 1, the RIGHT half also
                        // holds ind + 1 and the LEFT half also holds ind + width.
                        if ((type & RIGHT) > 0)
                            // ajout de l'élément triangulaire droit.
                            elements.addElement(iElem++, coord2Ind[ind + 1], coord2Ind[ind + width + 1],
                                    coord2Ind[ind], 1e-8, 1e-8, 0);
                        if ((type & LEFT) > 0)
                            // ajout de l'élément triangulaire gauche.
                            elements.addElement(iElem++, coord2Ind[ind + width + 1], coord2Ind[ind + width],
                                    coord2Ind[ind], 1e-8, 1e-8, 0);
                    }
                    if (!bSens && type != 0)
                        bSens = true;
                } else
                for (int i = width - 1; i >= 0; i--) {
                    //on traite tous les points width-1, width-2, ... 0.
                    int ind = (j * width + i);
                    byte type = typeElem[ind];
                    // Same triangles as in the left-to-right branch; only the order in which
                    // elements are numbered differs.
                    if ((type & DIAG1) > 0) {
                        if ((type & LEFT) > 0)
                            // ajout de l'élément triangulaire gauche.
                            elements.addElement(iElem++, coord2Ind[ind + 1], coord2Ind[ind + width],
                                    coord2Ind[ind], 1e-8, 1e-8, 0);
                        if ((type & RIGHT) > 0)
                            // ajout de l'élément triangulaire droit.
                            elements.addElement(iElem++, coord2Ind[ind + 1], coord2Ind[ind + width + 1],
                                    coord2Ind[ind + width], 1e-8, 1e-8, 0);
                    } else if ((type & DIAG2) > 0) {
                        if ((type & RIGHT) > 0)
                            // ajout de l'élément triangulaire droit.
                            elements.addElement(iElem++, coord2Ind[ind + 1], coord2Ind[ind + width + 1],
                                    coord2Ind[ind], 1e-8, 1e-8, 0);
                        if ((type & LEFT) > 0)
                            // ajout de l'élément triangulaire gauche.
                            elements.addElement(iElem++, coord2Ind[ind + width + 1], coord2Ind[ind + width],
                                    coord2Ind[ind], 1e-8, 1e-8, 0);
                    }
                    if (!bSens && type != 0)
                        bSens = true;
                }

        //Constitution de la liste des parties de la structure.
        // Calcul des premiers et derniers points et premiers éléments de chaque parties.
        short nPartition = 0;

        // Receives the three node ids of one element.
        int[] pt = new int[3];
        // Room for one partition per row, plus one.
        Partition parts = new Partition(height + 1);
        for (int y = 0; y < height; y++) {
            // nombre de points de la rangée courante
            int nPoint = points.getNbPoint(y);
            // A partition is a row that holds nodes: premier and dernier are its first and last
            // node ids, depart and fin its first and last element. A row's node ids are contiguous
            // because createNodes numbers the rows one after another.
            if (nPoint > 0) {
                switch (nPartition) {
                    case 0:  // Première partition.
                        parts.setPremier(nPartition, 0);
                        parts.setDepart(nPartition, 0);
                        break;
                    case 1:  // Seconde partition.
                        parts.setPremier(nPartition, parts.getDernier(nPartition - 1) + 1);
                        parts.setDepart(nPartition, 0);
                        // premier élément pris en compte
                        break;
                    default:
                        parts.setPremier(nPartition, parts.getDernier(nPartition - 1) + 1);
                        // Elements come in row order and each spans two node rows, so the scan
                        // starts just after the last element of the partition two rows back; for
                        // the second partition it starts at 0.
                        parts.setDepart(nPartition, parts.getFin(nPartition - 2) + 1);
                        // premier élément pris en compte
                        break;
                }

                //dernier noeud de la partition
                int nDernier = parts.getPremier(nPartition) + nPoint - 1;
                //on balaye les éléments à partir du premier de la partition jusqu'au premier élément entièrement au-delà du dernier noeud
                int i;
                // Stops at the first element whose three nodes all lie past this row's last node.
                // Example: with full node rows 0-4, 5-9 and 10-14, the first scan stops at the
                // first element of the second cell row, whose nodes are all 5 or more, so fin(0)
                // is the last element of the first cell row.
                for (i = parts.getDepart(nPartition); i < nElement; i++) {
                    elements.getPoint(i, pt);
                    if (pt[0] > nDernier && pt[1] > nDernier && pt[2] > nDernier)
                        break;
                }
                //derniers éléments concernés par cette partition
                parts.setDernier(nPartition, nDernier);
                // When the loop runs out of elements, fin becomes nElement - 1.
                parts.setFin(nPartition, i - 1);
                nPartition++;
            }
        }
        parts.setPartition(nPartition);
        /* les contours sont numérotés dans l'ordre de la liste simpFeatures.
         * L'id du feature est ignoré. */
        Bordure[] contours = new Bordure[simpFeatures.size()];
        // Bordure i belongs to feature i; createBordure reads every coordinate of the feature's
        // geometry as one closed ring.
        for (int i = 0; i < contours.length; i++) {
            /* creation des contraintes associées à la bordure i dans le
             * domaine represente par 'points'.
             */
            contours[i] = createBordure(simpFeatures.get(i).getGeometry().getCoordinates(), points, i);
        }
        //définition du contour externe
        Bordure[] externes = new Bordure[boundary.getNumGeometries()];
        // One Bordure per boundary polygon, from its exterior ring only; holes get none.
        for (int i = 0; i < externes.length; i++)
            externes[i] = createBordure(((Polygon)boundary.getGeometryN(i)).getExteriorRing().getCoordinates(), points, i);

        //construction de l'objet Fixe à partir des points fixés
        Fixe fixe = new Fixe(fixedPoints.size());
        int i = 0;
        for (FixedPoint p : fixedPoints) {
            // Each fixed point is snapped to its grid column and row and mapped to a point id;
            // each direction flag becomes 1 when set, 0 otherwise.
            int id = points.getPointId(transX(p.point.x), transY(p.point.y));
            fixe.setFixation(i++, id, p.horizontal ? 1 : 0, p.vertical ? 1 : 0, 0.0, 0.0);
        }

        // Définition des matériaux : un seul matériau
        Ym materiaux = new Ym(1);
        // Only material 0 exists, with constant values set here.
        materiaux.setMateriel(0, 2.1e10, 2.1e10, .3e-9, .3e-9, 8.3e10);

        return new Structure(points, elements, parts, contours, externes, fixe, materiaux, envelope.getMinX(), envelope.getMaxY());
    }

    /**
     * Builds one constraint per ring vertex: the vector from the previous to the next vertex, in
     * grid steps, turned a quarter turn so that it points away from the ring's interior whatever
     * the ring's orientation. coords must be closed (last equals first), and each vertex must fall
     * on a numbered node.
     */
    private Bordure createBordure(Coordinate[] coords, Points points, int id) {
        Bordure contour = new Bordure(id, coords.length - 1);
        // Starts with the vertex before coords[0]; coords[length - 1] repeats coords[0], so that
        // vertex is coords[length - 2].
        int yPrec = transY(coords[coords.length - 2].y);
        int xPrec = transX(coords[coords.length - 2].x);
        // JTS gives a negative signed area for a counter-clockwise ring.
        boolean bSensPolygone = CGAlgorithms.signedArea(coords) < 0; // CCW => true

        int y = transY(coords[0].y);
        int x = transX(coords[0].x);

        // parcours des sommets du contour
        for (int i = 1; i < coords.length; i++) {
            int ySuiv = transY(coords[i].y);
            int xSuiv = transX(coords[i].x);

            // calcul des contraintes imposés par la bordure dans les directions Oy et Ox.
            int xForce = ySuiv - yPrec;
            int yForce = xSuiv - xPrec;

            // Example: on a counter-clockwise ring with previous vertex (0, 0) and next vertex (2,
            // 0), xForce = 0 and yForce = 2, stored as (0, -2), pointing to lower rows and away
            // from the interior; a clockwise ring flips both signs to get the same result.
            if (!bSensPolygone) {
                xForce = -xForce;
                yForce = -yForce;
            }

            // contrainte imposée au noeud (x, y)
            contour.setContrainte(i - 1, coord2Ind[y * width + x], xForce, -yForce);

            // Moves the window one vertex along: the current vertex becomes the previous one and
            // the next becomes current.
            xPrec = x;
            yPrec = y;
            x = xSuiv;
            y = ySuiv;
        }
        // The loop filled slots 0 to length - 2; the last slot repeats the first vertex's node so
        // the contour closes.
        contour.setSommet(coords.length - 1, contour.getSommet(0));
        return contour;
    }

    /**
     * Steps must run in this order: the fill comes first, then the boundary masks, then the
     * feature diagonals, then the automatic choice, because each step only narrows the cells the
     * earlier ones left open. Numbering needs the final map, and the grid, cells and borders need
     * coord2Ind.
     */
    private void createNodes() {
        typeElem = new byte[width * height];
        // Every cell starts as UNDEF, so any later AND mask narrows it and also clears the
        // UNDEF-only bit.
        Arrays.fill(typeElem, UNDEF);

        // Node state per grid point: 0 outside, 1 inside, 2 on a ring vertex.
        byte[] map = new byte[width * height];

        /* Calcul des noeuds intérieurs et extérieurs */
        // parcours des polygones et de leurs anneaux : 1 pour les noeuds intérieurs, 2 pour les noeuds du contour
        for (int g = 0; g < boundary.getNumGeometries(); g++) {
            Polygon pol = (Polygon)boundary.getGeometryN(g);
            Coordinate[] coords = pol.getExteriorRing().getCoordinates();
            createNodes(coords, false, map);
            // Vertices are set to 2 after the fill, so they count as nodes even where the fill
            // skipped them.
            for (int i = 0; i < coords.length; i++)
                map[calcInd(coords[i])] = 2;

            for (int j = 0; j < pol.getNumInteriorRing(); j++) {
                coords = pol.getInteriorRingN(j).getCoordinates();
                // Holes are filled after their polygon's exterior, writing 0 over the nodes that
                // the exterior fill set to 1.
                createNodes(coords, true, map);
                for (int i = 0; i < coords.length; i++)
                    map[calcInd(coords[i])] = 2;
            }
        }
        // les cellules autour des noeuds intérieurs sont à déterminer automatiquement
        for (int i = 0; i < width * height; i++)
            if (map[i] == 1) {
                // Node i is a corner of cells i, i - 1, i - width and i - width - 1; the guards
                // skip cells that would fall off the first column or first row. AND with AUTO
                // clears only the UNDEF bit, so each of these cells stays full.
                typeElem[i] &= AUTO;
                if (i % width > 0)
                    typeElem[i - 1] &= AUTO;
                if (i - width >= 0)
                    typeElem[i - width] &= AUTO;
                if (i % width > 0 && i - width >= 0)
                    typeElem[i - width - 1] &= AUTO;
            }
        /* Calcul des éléments en fonction des noeuds intérieurs et extérieurs */
        // parcours des polygones et de leurs anneaux
        for (int g = 0; g < boundary.getNumGeometries(); g++) {
            // Cells along each ring edge are narrowed to the half on the area's side; holes pass
            // intern = true so that setTypeElem flips the side.
            Polygon pol = (Polygon)boundary.getGeometryN(g);
            Coordinate[] coords = pol.getExteriorRing().getCoordinates();
            // type des éléments en contact avec les bords des anneaux, intérieurs comme extérieurs
            setTypeElem(coords, false);
            for (int i = 0; i < pol.getNumInteriorRing(); i++) {
                coords = pol.getInteriorRingN(i).getCoordinates();
                setTypeElem(coords, true);
            }
        }
        // diagonales imposées par les lignes internes
        for (int g = 0; g < simpFeatures.size(); g++) {
            // Feature polygon edges that cross a cell diagonally force that cell's diagonal.
            Geometry geom = simpFeatures.get(g).getGeometry();
            for (int k = 0; k < geom.getNumGeometries(); k++) {
                Polygon pol = (Polygon)geom.getGeometryN(k);
                Coordinate[] coords = pol.getExteriorRing().getCoordinates();
                setDiagElem(coords);
            }
        }
        //Affectation des types d'éléments restant à déterminer
        setAutoElement();
        //les éléments non affectés correspondent alors à des noeuds à l'extérieur de la zone d'étude
        for (int i = 0; i < typeElem.length; i++)
            if (typeElem[i] == UNDEF)
                typeElem[i] = 0;

        /* Numérotation des noeuds rangée par rangée, en alternant le sens de parcours */
        coord2Ind = new int[map.length];
        Arrays.fill(coord2Ind, -1);
        nodes = new ArrayList<>();
        boolean inverse = false;
        // Even rows are numbered left to right and odd rows right to left, so consecutive ids at
        // row ends are vertical neighbours. Example: with width 3 and every point inside, row 0
        // gets ids 0, 1, 2 and row 1 gets ids 5, 4, 3 from left to right.
        for (int y = 0; y < height; y++) {
            if (!inverse)
                for (int x = 0; x < width; x++) {
                    if (map[y * width + x] > 0) {
                        // Coordinates are rebuilt from grid indices, so they sit exactly on the
                        // grid rather than on the input vertices.
                        nodes.add(new Coordinate(x * resolution + envelope.getMinX(), envelope.getMinY() + y * resolution));
                        coord2Ind[y * width + x] = nodes.size() - 1;
                    }
                }
            else
                for (int x = width - 1; x >= 0; x--) {
                    if (map[y * width + x] > 0) {
                        nodes.add(new Coordinate(x * resolution + envelope.getMinX(), envelope.getMinY() + y * resolution));
                        coord2Ind[y * width + x] = nodes.size() - 1;
                    }
                }
            inverse = !inverse; // toggle
        }

        /* Calcul de la grille */
        grid = new ArrayList<>();
        // Each cell adds the sides its halves own: LEFT the left side, RIGHT the right side,
        // DIAG1LEFT and DIAG2RIGHT the bottom, DIAG1RIGHT and DIAG2LEFT the top. A shared side is
        // added once: left sides only in column 0 and bottom sides only in row 0, the others
        // coming from the right or top test of the neighbouring cell.
        for (int i = 0; i < height - 1; i++)
            for (int j = 0; j < width - 1; j++) {
                int ind = i * width + j;
                //LEFT : symbole de la bordure gauche (2)
                if (j == 0 && (typeElem[ind] & LEFT) > 0)
                    grid.add(new Line(coord2Ind[ind], coord2Ind[ind + width]));
                //RIGHT : symbole de la bordure droite (1)
                if ((typeElem[ind] & RIGHT) > 0 || (typeElem[ind + 1] & LEFT) > 0)
                    grid.add(new Line(coord2Ind[ind + 1], coord2Ind[ind + width + 1]));
                //DIAG1LEFT (10) = 8 + 2 DIAG1 symbole diagonale1 (8) DIAG2 symbole diagonale 2 (4)
                //DIAG2RIGHT 5 = 4+1
                if (i == 0 && ((typeElem[ind] & DIAG1LEFT) == DIAG1LEFT || (typeElem[ind] & DIAG2RIGHT) == DIAG2RIGHT))
                    grid.add(new Line(coord2Ind[ind], coord2Ind[ind + 1]));
                // DIAG1RIGHT = 9 = 8 + 1 DIAG1LEFT = 10
                //DIAG2LEFT 6 = 4 + 2 DIAG2 RIGHT = 5
                if ((typeElem[ind] & DIAG1RIGHT) == DIAG1RIGHT || (typeElem[ind] & DIAG2LEFT) == DIAG2LEFT ||
                        (typeElem[ind + width] & DIAG1LEFT) == DIAG1LEFT || (typeElem[ind + width] & DIAG2RIGHT) == DIAG2RIGHT)
                    grid.add(new Line(coord2Ind[ind + width], coord2Ind[ind + width + 1]));
            }

        /* Calcul des contours */
        for (int g = 0; g < boundary.getNumGeometries(); g++) {
            Polygon pol = (Polygon)boundary.getGeometryN(g);
            Coordinate[] coords = pol.getExteriorRing().getCoordinates();
            // Horizontal and vertical ring edges are already cell sides, so only segments that
            // change both x and y are added.
            for (int i = 0; i < coords.length - 1; i++)
                if (coords[i].x != coords[i + 1].x && coords[i].y != coords[i + 1].y)
                    grid.add(new Line(coord2Ind[calcInd(coords[i])], coord2Ind[calcInd(coords[i + 1])]));
            for (int h = 0; h < pol.getNumInteriorRing(); h++) {
                coords = pol.getInteriorRingN(h).getCoordinates();
                for (int i = 0; i < coords.length - 1; i++)
                    if (coords[i].x != coords[i + 1].x && coords[i].y != coords[i + 1].y)
                        grid.add(new Line(coord2Ind[calcInd(coords[i])], coord2Ind[calcInd(coords[i + 1])]));
            }
        }

        /* Calcul des éléments par cellule */
        cells = new ArrayList<>();
        for (int i = 0; i < height - 1; i++)
            for (int j = 0; j < width - 1; j++) {
                int ind = i * width + j;
                byte type = typeElem[ind];
                // Both half bits set means a full cell, stored as the quad ind, ind + 1, ind +
                // width + 1, ind + width whatever its diagonal.
                if ((type & RIGHT) > 0 && (type & LEFT) > 0) {
                    cells.add(new Cell(coord2Ind[ind], coord2Ind[ind + 1], coord2Ind[ind + width + 1], coord2Ind[ind + width]));
                    continue;
                }
                // cellule à moitié remplie : le triangle dépend de la diagonale et du côté
                switch (type) {
                    // A half cell gives the triangle of its half; any other value, 0 included,
                    // adds nothing.
                    case DIAG1LEFT:
                        cells.add(new Cell(coord2Ind[ind], coord2Ind[ind + width], coord2Ind[ind + 1]));
                        break;
                    case DIAG2RIGHT:
                        cells.add(new Cell(coord2Ind[ind], coord2Ind[ind + width + 1], coord2Ind[ind + 1]));
                        break;
                    case DIAG1RIGHT:
                        cells.add(new Cell(coord2Ind[ind + width], coord2Ind[ind + width + 1], coord2Ind[ind + 1]));
                        break;
                    case DIAG2LEFT:
                        cells.add(new Cell(coord2Ind[ind], coord2Ind[ind + width], coord2Ind[ind + width + 1]));
                        break;
                }
            }

        /* Calcul des bordures */
        borders = new ArrayList<>();
        for (int g = 0; g < simpFeatures.size(); g++) {
            List<Line> border = new ArrayList<>();
            Geometry geom = simpFeatures.get(g).getGeometry();
            for (int k = 0; k < geom.getNumGeometries(); k++) {
                Polygon pol = (Polygon)geom.getGeometryN(k);
                Coordinate[] coords = pol.getExteriorRing().getCoordinates();

                // Feature ring vertices must be numbered nodes, or coord2Ind puts -1 into the
                // segment.
                for (int i = 0; i < coords.length - 1; i++)
                    border.add(new Line(coord2Ind[calcInd(coords[i])], coord2Ind[calcInd(coords[i + 1])]));
                borders.add(border);
            }
        }
    }

    /**
     * Scan-line fill. For each grid row y, ring vertices on that row are sorted by x, and map is
     * filled between crossings with 1 for an exterior ring or 0 for a hole. Rows are compared by
     * grid index, so a resolution that is not a whole number does not drift off the vertices.
     */
    private void createNodes(Coordinate[] coords, boolean intern, byte[] map) {
        // Value written between crossings: 1 marks the inside of an exterior ring, 0 clears a
        // hole.
        byte val = intern ? (byte) 0 : (byte) 1; // intérieur 0 - extérieur 1

        // Groups this row's vertex indices by exact x, since a ring can pass through the same
        // point more than once.
        HashMap<Double, List<Integer>> points = new HashMap<>();
        // The last row, height - 1, is not scanned; nodes there come only from ring vertices.
        for (int y = 0; y < height - 1; y++) {

            points.clear();
            // j stops before the closing repeat of vertex 0.
            for (int j = 0; j < coords.length - 1; j++)
                if (transY(coords[j].y) == y)
                    if (points.containsKey(coords[j].x))
                        points.get(coords[j].x).add(j);
                    else {
                        List<Integer> lst = new ArrayList<>(1);
                        lst.add(j);
                        points.put(coords[j].x, lst);
                    }
            // inside tells whether the scan lies between crossings; sens is 0 outside a horizontal
            // run, otherwise +1 or -1 for the run entered from a lower or higher row; start is the
            // first flat index still to fill.
            boolean inside = false;
            int sens = 0;
            int start = -1;
            for (Double x : new TreeSet<>(points.keySet()))
                for (int ind : points.get(x)) {
                    // Previous and next vertices of the closed ring; index length - 1 repeats 0,
                    // so the wrap goes to length - 2.
                    int ind1 = ind == 0 ? coords.length - 2 : ind - 1;
                    int ind2 = ind == coords.length - 1 ? 1 : ind + 1;
                    // Both neighbours on the same row: the ring touches this row without crossing
                    // it, or the vertex sits inside a horizontal run, so nothing toggles.
                    if (transY(coords[ind1].y) == transY(coords[ind2].y))
                        continue;
                    // One neighbour on this row: the vertex begins or ends a horizontal run, and
                    // indTmp is the neighbour off the row.
                    if (transY(coords[ind1].y) == y || transY(coords[ind2].y) == y) {
                        int indTmp = transY(coords[ind1].y) == y ? ind2 : ind1;
                        // Run start: remember the side the ring comes from and, if inside, fill up
                        // to just before the run.
                        if (sens == 0) {
                            sens = transY(coords[indTmp].y) < y ? 1 : -1;
                            if (inside) {
                                int end = calcInd(coords[ind]) - 1;
                                for (; start <= end; start++)
                                    map[start] = val;
                            }
                        } else {
                            // Run end: the run is a crossing only if the ring leaves on the other
                            // side; entering from a lower row (+1) and leaving to a higher one
                            // (-1) gives a product below 0. The run's own nodes are not filled
                            // here.
                            if (sens * (transY(coords[indTmp].y) < y ? 1 : -1) < 0)
                                inside = !inside;
                            sens = 0;
                            start = calcInd(coords[ind]) + 1;
                        }
                    } else if ((transY(coords[ind1].y) - y) * (transY(coords[ind2].y) - y) < 0) {
                        // Neighbours on opposite sides make a plain crossing: entering sets start
                        // just after the vertex, leaving fills up to just before it. Example:
                        // crossings at columns 2 and 6 of row 3 with width 10 fill indices 33 to
                        // 35.
                        if (inside) {
                            int end = calcInd(coords[ind]) - 1;
                            for (; start <= end; start++)
                                map[start] = val;
                        } else {
                            start = calcInd(coords[ind]) + 1;
                        }
                        inside = !inside;
                    }
                }
        }
    }

    /**
     * Narrows the cells along each edge of a ring to the half on the area's side. Each edge is
     * taken in the direction that keeps the interior on one fixed side; dy picks the case and dx
     * the diagonal.
     */
    private void setTypeElem(Coordinate[] coords, boolean intern) {
        boolean ccw = CGAlgorithms.isCCW(coords);

        // A hole's interior lies outside the area, so the side is flipped.
        if (intern)
            ccw = !ccw;

        for (int i = 1; i < coords.length; i++) {
            Coordinate c1 = ccw ? coords[i] : coords[i - 1];
            Coordinate c2 = ccw ? coords[i - 1] : coords[i];

            // Edge offsets in grid steps, expected to be -1, 0 or 1.
            int dx = (int)Math.round((c2.x - c1.x) / resolution);
            int dy = (int)Math.round((c2.y - c1.y) / resolution);

            int ind = -1;
            // le signe de dy et de dx donne la direction du segment du contour
            switch (dy) {
                // Edge toward a lower row: a vertical edge keeps the cell full, a diagonal one
                // keeps the DIAG1LEFT or DIAG2LEFT half of the cell it crosses.
                case -1:
                    ind = dx == -1 ? calcInd(c2) : calcInd(c2) - 1;
                    if (dx == 0)
                        typeElem[ind] &= AUTO;
                    else if (dx == 1)
                        typeElem[ind] &= DIAG1LEFT;
                    else
                        typeElem[ind] &= DIAG2LEFT;
                    break;
                case 0:
                    // Horizontal edge: the cell on the area's side stays full; for dx = 1 that is
                    // the cell one row below c1, otherwise the cell at c2.
                    ind = dx == 1 ? calcInd(c1) - width : calcInd(c2);
                    typeElem[ind] &= AUTO;
                    break;
                case 1:
                    // Edge toward a higher row: a vertical edge keeps the cell full, a diagonal
                    // one keeps the DIAG2RIGHT or DIAG1RIGHT half.
                    ind = dx == -1 ? calcInd(c1) - 1 : calcInd(c1);

                    if (dx == 0)
                        typeElem[ind] &= AUTO;
                    else if (dx == 1)
                        typeElem[ind] &= DIAG2RIGHT;
                    else
                        typeElem[ind] &= DIAG1RIGHT;
                    break;
                default:
                    // Reached when an edge spans more than one row; that edge then narrows no
                    // cell.
                    System.out.println("CreateStructure : Erreur de précision !!!! ");
            }
        }
    }

    /**
     * Gives a full cell the diagonal of a feature edge that crosses it; each diagonal edge is
     * expected to span one cell, found from its smaller x and smaller y.
     */
    private void setDiagElem(Coordinate[] coords) {
        for (int i = 1; i < coords.length; i++) {
            Coordinate c1 = coords[i - 1];
            Coordinate c2 = coords[i];

            double dx = c2.x - c1.x;
            double dy = c2.y - c1.y;

            if (dx * dy != 0) {
                int ind = calcInd(new Coordinate(Math.min(c1.x, c2.x), Math.min(c1.y, c2.y)));
                // A cell that is not exactly AUTO (already a half cell or already given a
                // diagonal) ends the method, so the later edges of this ring are not applied.
                if (typeElem[ind] != AUTO)
                    return;
                // la diagonale de la cellule suit le sens du segment : \ si dx et dy de signes opposés, / sinon
                typeElem[ind] &= dx * dy < 0 ? DIAG1FULL : DIAG2FULL;
            }
        }
    }

    /**
     * Flat grid index of the node nearest c: row times width plus column. A coordinate outside the
     * envelope gives an index in another row or out of range.
     */
    private int calcInd(Coordinate c) {
        return (int)(Math.round((c.y - envelope.getMinY()) / resolution) * width
                                        + Math.round((c.x - envelope.getMinX()) / resolution));
    }

    /**
     * Nearest grid column of x; transY gives the nearest row in the same way.
     */
    private int transX(double x) {
        return (int)Math.round((x - envelope.getMinX()) / resolution);
    }

    private int transY(double y) {
        return (int)Math.round((y - envelope.getMinY()) / resolution);
    }

    /**
     * Gives every cell still AUTO a full diagonal in a checkerboard. The first such cell in row
     * order gets the type chosen from its neighbours, and that choice fixes which parity of row
     * plus column gets DIAG1FULL; the other parity gets DIAG2FULL.
     */
    private void setAutoElement() {
        int mod = -1;
        for (int i = 0; i < height; i++)
            for (int j = 0; j < width; j++)
                if (typeElem[i * width + j] == AUTO) {
                    if (mod == -1) {
                        typeElem[i * width + j] = chooseTypeElem(i * width + j);
                        // Example: if the first AUTO cell is at row 2, column 3 and gets
                        // DIAG2FULL, mod = (5 + 1) % 2 = 0, so cells with an even row plus column
                        // get DIAG1FULL and odd ones, this cell included, get DIAG2FULL.
                        mod = (i + j + ((typeElem[i * width + j] & DIAG1) > 0 ? 0 : 1)) % 2;
                    } else
                        typeElem[i * width + j] = (i + j) % 2 == mod ? DIAG1FULL : DIAG2FULL;
                }
    }

    /**
     * Tallies the existing neighbours to the left, in the next row, to the right and in the
     * previous row: each neighbour whose diagonal and half match one pattern lowers the count,
     * another pattern raises it, and a positive total picks DIAG2FULL.
     */
    private byte chooseTypeElem(int ind) {
        byte nAutoType = 0;

        if (ind % width > 0) {
            byte nType = typeElem[ind - 1];
            if ((nType & DIAG1) != 0 && (nType & RIGHT) != 0)
                nAutoType--;
            if ((nType & DIAG2) != 0 && (nType & RIGHT) != 0)
                nAutoType++;

        }
        if (ind / width < height - 1) {
            byte nType = typeElem[ind + width];
            if ((nType & DIAG1) != 0 && (nType & RIGHT) != 0)
                nAutoType--;
            if ((nType & DIAG2) != 0 && (nType & LEFT) != 0)
                nAutoType++;
        }
        if (ind % width < width - 1) {
            byte nType = typeElem[ind + 1];
            if ((nType & DIAG1) != 0 && (nType & LEFT) != 0)
                nAutoType--;
            if ((nType & DIAG2) != 0 && (nType & LEFT) != 0)
                nAutoType++;
        }
        if (ind / width > 0) {
            byte nType = typeElem[ind - width];
            if ((nType & DIAG1) != 0 && (nType & LEFT) != 0)
                nAutoType--;
            if ((nType & DIAG2) != 0 && (nType & RIGHT) != 0)
                nAutoType++;
        }
        // en cas d'égalité, \ est prioritaire
        return nAutoType > 0 ? DIAG2FULL : DIAG1FULL;
    }

    /**
     * Node id of the grid point nearest c, or -1 when that point lies outside the area.
     */
    public int getIndFromCoord(Coordinate c) {
        return coord2Ind[calcInd(c)];
    }

}
