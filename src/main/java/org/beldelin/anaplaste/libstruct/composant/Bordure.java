package org.beldelin.anaplaste.libstruct.composant;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

/**
 * A closed contour of constrained points: aSommet holds one point index per vertex plus a closing
 * copy of the first, aContraintes one (x, y) pair per vertex, so aSommet.length is always
 * aContraintes.length + 1.
 */
public class Bordure {

    public class Contrainte {

        double x, y;
    }
    protected int nIdentificateur;
    /** Une bordure est un contour rattaché à un élément structurel souvent défini pour une charge répartie.
     * Il s'agit d'un ensemble de couples (indice d'un point, coordonnée[x],coordonnée][y]) soit une contrainte.
     */
    int[] aSommet;
    /** une contrainte par sommet de la bordure */
    protected Contrainte[] aContraintes;

    public Bordure(int id, int nSommet) {
        nIdentificateur = id;

        // +1 car on répète le premier point pour fermer la bordure
        aSommet = new int[nSommet + 1];
        // Constraints are left null here; getContrainte and inverseContraintes need each slot
        // filled by setContrainte first.
        aContraintes = new Contrainte[nSommet];
    }

    public Bordure(BufferedReader fBordure) throws IOException {
        loadBordure(fBordure);
    }

    public int getIdentificateur() {
        return nIdentificateur;
    }

    /**
     * Counts vertices without the closing repeat, e.g. 4 for a contour built with nSommet = 4 even
     * though aSommet has 5 entries.
     */
    public int getSommet() {
        return aContraintes.length;
    }

    public int[] getListeSommet() {
        return aSommet;
    }

    public void setSommet(int i, int n) {
        aSommet[i] = n;
    }

    public int getSommet(int i) {
        return aSommet[i];
    }

    /** getContrainte retourne les coordonnées [x] et [y]
     * de la contrainte identifiée par son sommet dans la structure.
     * Il s'agit d'une bordure donc elle peut contenir un point plus d'une fois...
     * @param iSommet
     * @return indice dans la structure du point associé à la contrainte
     */
    public int getContrainte(int iSommet, Point2D.Double p) {
        p.x = aContraintes[iSommet].x;
        p.y = aContraintes[iSommet].y;
        return aSommet[iSommet];
    }

    /** setContrainte affecte à la bordure une contrainte définie par son indice dans la structure.
     * Les coordonnées [x] et [y] de la contrainte sont spécifiées en entrée.
     * Lorsque la bordure concerne un effort réparti, ces coordonnées sont exprimées
     * en unité de charge sur l'unité de longueur.
     * @param iSommet
     * @param point: numéro du point associé à la contrainte. Ce numéro doit être positif ou nul.
     * @param x composante en [x] de la force
     * @param y composante en [y] de la force
     */
    public void setContrainte(int iSommet, int point, double x, double y) {
        // Only the point index is checked; iSommet is left to the array bounds.
        if (point < 0) {
            throw new IllegalArgumentException("L'indice du point est négatif !");
        }
        // Writing vertex 0 here does not refresh the closing copy at aSommet[nSommet]; only
        // loadBordure sets it.
        aSommet[iSommet] = point;
        if (aContraintes[iSommet] == null) {
            aContraintes[iSommet] = new Contrainte();
        }
        aContraintes[iSommet].x = x;
        aContraintes[iSommet].y = y;
    }

    /** Inverse Contraintes */
    public void inverseContraintes() {
        for (int i = 0; i < aContraintes.length; i++) {
            aContraintes[i].x = -aContraintes[i].x;
            aContraintes[i].y = -aContraintes[i].y;
        }
    }

    public void loadBordure(BufferedReader r) throws IOException {
        String[] tokens;
        // Expects "Unite <id>"; a missing line makes readLine return null and trim throw.
        String ligne = r.readLine().trim();
        tokens = ligne.split("\\s+"); // Unité n°ux
        nIdentificateur = Integer.parseInt(tokens[1]);
        ligne = r.readLine(); // accolade

        ligne = r.readLine().trim(); // nombre de contraintes
        // Zero constraints makes the closing step read aSommet[0] as the default 0.
        int nSommet = Integer.parseInt(ligne);
        aSommet = new int[nSommet + 1];
        aContraintes = new Contrainte[nSommet];

        for (int i = 0; i < nSommet; i++) {
            ligne = r.readLine().trim(); // point et composantes de la contrainte
            tokens = ligne.split("\\s+");
            aSommet[i] = Integer.parseInt(tokens[0]);
            aContraintes[i] = new Contrainte();
            aContraintes[i].x = Double.parseDouble(tokens[1]);
            aContraintes[i].y = Double.parseDouble(tokens[2]);
        }

        // Closing copy, so loops over aSommet.length - 1 edges wrap back to the start.
        aSommet[nSommet] = aSommet[0];   // fermeture du polygone !!!
        // Consumes the closing brace line that saveBordure writes.
        ligne = r.readLine();
    }

    // Save Bordure
    public void saveBordure(Writer fBordure) throws IOException {
        // Writes the layout loadBordure reads back; the closing repeat is not written since
        // loading rebuilds it.
        fBordure.write(" Unite\t" + nIdentificateur + "\n  {\n   " + getSommet() + "\n");
        for (short i = 0; i < getSommet(); i++) {
            fBordure.write("\t" + aSommet[i] + "\t" + aContraintes[i].x + "\t" + aContraintes[i].y + "\n");
        }
        fBordure.write("  }\n");
    }

}
