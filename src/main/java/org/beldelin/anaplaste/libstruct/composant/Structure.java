package org.beldelin.anaplaste.libstruct.composant;

/**
 * Structure to deform: its points, triangular elements, partitions, contours of the spatial
 * units, external contours, fixations and materials. Each point has two degrees of freedom (x and
 * y) and the forces have a single variable.
 */
public class Structure {
    Points oPoints;
    Element oElements;
    Partition oPartitions;
    /**
     * Contour i belongs to spatial unit i, as the tests read it. Indexes run from 0 to
     * getNbContour() - 1.
     */
    Bordure[] aContours;
    Bordure[] aExternes;
    Fixe oFixe;
    Ym oMateriaux;
    /** origine de la structure dans le système de coordonnées de la carte */
    double x0, y0;

    /**
     * The arrays are kept as given, not copied.
     */
    public Structure(Points points, Element elements, Partition parts, Bordure[] contours,
            Bordure[] externes, Fixe fixe, Ym materiaux, double x0, double y0) {
        oPoints = points;
        oElements = elements;
        oPartitions = parts;
        aContours = contours;
        aExternes = externes;
        oFixe = fixe;
        oMateriaux = materiaux;
        this.x0 = x0;
        this.y0 = y0;
    }

    public Points getPoints() {
        return oPoints;
    }

    public Element getElements() {
        return oElements;
    }

    public Partition getPartitions() {
        return oPartitions;
    }

    public Bordure getContour(int i) {
        return aContours[i];
    }

    public int getNbContour() {
        return aContours.length;
    }

    public Bordure getExterne(int i) {
        return aExternes[i];
    }

    public Fixe getFixations() {
        return oFixe;
    }

    public Ym getMateriaux() {
        return oMateriaux;
    }

    /** degrés de liberté par point : x et y */
    public int getLiberte() {
        // The displacements of point i are rows 2i (x) and 2i + 1 (y) of the solution, as the
        // tests read them.
        return 2;
    }

    /** nombre de variables des forces */
    public int getNbVariable() {
        return 1;
    }

    /** nature plane de la structure, 0 : aucune n'est donnée */
    public int getNp() {
        return 0;
    }
}
