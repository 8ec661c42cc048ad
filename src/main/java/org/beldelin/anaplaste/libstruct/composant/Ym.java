/*
 * Stores each material's elastic constants in an array whose size is fixed at construction;
 * setMateriel fills slot i with a fresh Materiel and each accessor reads one constant of slot i
 * back.
 */
package org.beldelin.anaplaste.libstruct.composant;

/**
 * Materials: for each one, the Young's moduli (e1, e2), the Poisson's ratios (p1, p2) and the
 * shear modulus (ge).
 */
public class Ym {

    public class Materiel {

        double e1, e2, p1, p2, ge;
    }
    Materiel[] aMateriel;

    public Ym(int nMateriaux) {
        // Slots stay null until setMateriel fills them, so an accessor on an unset index throws
        // NullPointerException.
        aMateriel = new Materiel[nMateriaux];
    }

    public int getNbMateriaux() {
        return aMateriel.length;
    }

    public void setMateriel(int i, double e1, double e2, double p1, double p2, double ge) {
        aMateriel[i] = new Materiel();
        aMateriel[i].e1 = e1;
        aMateriel[i].e2 = e2;
        aMateriel[i].p1 = p1;
        aMateriel[i].p2 = p2;
        aMateriel[i].ge = ge;
    }

    public double E1(int i) {
        return aMateriel[i].e1;
    }

    public double E2(int i) {
        return aMateriel[i].e2;
    }

    public double P1(int i) {
        return aMateriel[i].p1;
    }

    public double P2(int i) {
        return aMateriel[i].p2;
    }

    public double Ge(int i) {
        return aMateriel[i].ge;
    }
}
