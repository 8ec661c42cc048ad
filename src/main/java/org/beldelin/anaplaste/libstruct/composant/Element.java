package org.beldelin.anaplaste.libstruct.composant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

/**
 * Triangular elements, each with three node indices, an orientation angle, a thickness and a
 * plane-element type.
 */
public class Element {

    public class Elem {

        double angle;
        double thick;
        int[] noeud = new int[3];
        int nep;    // nature element plan
    }
    /** Ensemble des éléments ce tableau est de taille NbElement
    */
    Elem[] oElement;

    public Element (final int nElem) {
        oElement = new Elem[nElem];
    }
            
    /**
     * Reads nElem lines at once, so the reader must sit on the first element line.
     */
    public Element(final int nElem, final BufferedReader fNoeud) throws IOException {
        oElement = new Elem[nElem];
        Charge(fNoeud);
    }

    /** addElement - crée un élément comme triplet de sommets et il lui affecte
     * une orientation, une épaisseur et un type ?
     * @param aElement indice de l'élément
     * @param aP0 sommet 0 de l'élément
     * @param aP1 sommet 1 de l'élément
     * @param aP2 sommet 2 de l'élément
     * @param aAngle angle définissant l'orientation privilégiée de l'élément
     * @param aThick épaisseur de l'élément
     * @param aNep nature de l'élément plan
     */
    public void addElement(final int aElement, final int aP0, final int aP1, final int aP2,
            final double aAngle, final double aThick, final int aNep) {
    	oElement[aElement] = new Elem();
        oElement[aElement].noeud[0] = aP0;
        oElement[aElement].noeud[1] = aP1;
        oElement[aElement].noeud[2] = aP2;
        oElement[aElement].angle = aAngle;
        oElement[aElement].thick = aThick;
        oElement[aElement].nep = aNep;
    }
    
    /** isDiagonal */
    public boolean isDiagonal(final int aElement, final short aP1, final short aP3) {
        final int nP1 = oElement[aElement].noeud[0];
        final int nP2 = oElement[aElement].noeud[1];
        final int nP3 = oElement[aElement].noeud[2];

        // condition pour tester le côté 1-3
        if (((nP1 == aP1) && (nP3 == aP3)) ||
            ((nP1 == aP3) && (nP3 == aP1))) {
            return true;
        }

        // condition pour tester le côté 1-2
        if (((nP1 == aP1) && (nP2 == aP3)) ||
            ((nP1 == aP3) && (nP2 == aP1))) {
                return true;
        }

        // condition pour tester le côté 2-3
        if (((nP2 == aP1) && (nP3 == aP3)) ||
            ((nP2 == aP3) && (nP3 == aP1))) {
            return true;
        }

        // sinon !!!
        return false;
    }
    
    /** getPoint */
    public void getPoint(final int aElement, final int points[]) {
    	
    	// Only prints; a missing element still fails on the next line with a NullPointerException.
    	if (oElement [aElement]==null) {
    		System.err.println("L'élément n'existe pas !!!!");
    	}
    	
    	points [0]=oElement [aElement].noeud [0];
    	points [1]=oElement [aElement].noeud [1];
    	points [2]=oElement [aElement].noeud [2];
    }
    
    /** return reference to element structure */
    public Elem getElement(int i) {
    	return oElement[i];
    }

    /**
     * Counts allocated slots, filled or not.
     */
    public int getNbElement () {
    	return oElement.length;
    }

    public double getAngle(int i) {
        return oElement[i].angle;
    }
    
    public double getThick(int i) {
        return oElement[i].thick;
    }

    public int getPoint(int i, int j) {
        return oElement[i].noeud[j];
    }
    
    /** return nature de l'élément plan */
    public int getNep (final int aElement) {
        return oElement[aElement].nep;
    }

    
    /**
     * Fails on any slot never filled by addElement or Charge.
     */
    public void Sauve(Writer fSauve) throws IOException {
        for(int i = 0; i < oElement.length; i++) {
            fSauve.write("\t" + oElement[i].noeud[0] + "\t" + oElement[i].noeud[1] + "\t" + oElement[i].noeud[2] + "\t" + oElement[i].angle + "\t" + oElement[i].thick + "\t" + oElement[i].nep + "\n");
        }
    }

    /**
     * Each line: three node indices, angle, thickness, type, separated by whitespace; existing
     * Elem objects are reused.
     */
    public void Charge(BufferedReader r) throws IOException {
        for(int i = 0; i < oElement.length; i++) {
            if(oElement[i] == null) {
                oElement[i] = new Elem();
            }
            String ligne = r.readLine().trim();
            String[] tokens = ligne.split("\\s+");
            oElement[i].noeud[0] = Integer.parseInt(tokens[0]);
            oElement[i].noeud[1] = Integer.parseInt(tokens[1]);
            oElement[i].noeud[2] = Integer.parseInt(tokens[2]);
            oElement[i].angle = Double.parseDouble(tokens[3]);
            oElement[i].thick = Double.parseDouble(tokens[4]);
            oElement[i].nep = Integer.parseInt(tokens[5]);
        }
    }
}
