package org.beldelin.anaplaste.libstruct.composant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

/**
 * Boundary conditions on nodes, one Bord per line of the fixation block.
 */
public class Fixe {

    /** Les conditions aux limites pour un nœud peut être soit:
    -- imposer les deux déplacements (DX et DY) à ce nœud
    -- imposer un seul déplacement au nœud (DX ou DY)
    Il s'agit d'une condition d'encastrement dans ce dernier cas
     */
    public class Bord {

        double bv1, bv2;
        int nf; // fixation
        int nb1, nb2;   // bord dimension 1 et 2
    }
    Bord[] aBord;

    public int getNbFixation() {
        return aBord.length;
    }

    /** getFixation */
    public int getFixation(int i) {
        return aBord[i].nf;
    }

    /** getDirection
     * Si nFixation est égal à 0 alors il s'agit d'un déplacement en X imposé
     * sinon il s'agit d'un déplacement en Y imposé.
     */
    public int getDirection(int i, int nFixation) {
        // Any non-zero nFixation selects the Y side, not only 1.
        return nFixation == 0 ? aBord[i].nb1 : aBord[i].nb2;
    }

    /** getForce
     * Si nFixation est nul on retourne la valeur en X sinon on retourne la valeur en Y
     */
    public double getForce(int i, int nFixation) {
        return nFixation == 0 ? aBord[i].bv1 : aBord[i].bv2;
    }

    /** Fixe constructeur */
    public Fixe(int nbord) {
        aBord = new Bord[nbord];
    }

    /** Fixe constructeur */
    public Fixe(int nbord, BufferedReader fBord) throws IOException {
        aBord = new Bord[nbord];
        Charge(fBord);
    }

    /** Sauve  */
    public void Sauve(Writer fSauve) throws IOException {
        for (int i = 0; i < aBord.length; i++) {
            // Field order nf, nb1, nb2, bv1, bv2 matches what Charge reads back.
            fSauve.write("\t" + aBord[i].nf + "\t" + aBord[i].nb1 + "\t" + aBord[i].nb2 + "\t" + aBord[i].bv1 + "\t" + aBord[i].bv2 + "\n");
        }
    }

    /** Charge */
    public void Charge(BufferedReader r) throws IOException {
        for (int i = 0; i < aBord.length; i++) {
            if (aBord[i] == null) {
                aBord[i] = new Bord();
            }
            String ligne = r.readLine().trim();
            String[] tokens = ligne.split("\\s+");
            aBord[i].nf = Integer.parseInt(tokens[0]);
            aBord[i].nb1 = Integer.parseInt(tokens[1]);
            aBord[i].nb2 = Integer.parseInt(tokens[2]);
            aBord[i].bv1 = Double.parseDouble(tokens[3]);
            aBord[i].bv2 = Double.parseDouble(tokens[4]);
        }
    }

    /** setFixation */
    public void setFixation(int i, int nf, int nb1, int nb2, double bv1, double bv2) {
        aBord[i] = new Bord();
        aBord[i].nf = nf;
        aBord[i].nb1 = nb1;
        aBord[i].nb2 = nb2;
        aBord[i].bv1 = bv1;
        aBord[i].bv2 = bv2;
    }
}
