/*
 * Keeps every partition's matrices in memory, in arrays indexed by partition number. Assemble's
 * setContrainte cuts the assembled block into its diagonal part, its coupling part and a slice of
 * the forces. Solve's setContrainte then replaces the two blocks, and setDeplacement stores each
 * displacement for Deformation.
 */
package org.beldelin.anaplaste.libstruct;

import org.beldelin.anaplaste.libstruct.composant.Force;
import org.beldelin.anaplaste.libstruct.composant.Matrice;
import org.beldelin.anaplaste.libstruct.composant.Structure;

/**
 * The "MemMorphe" class is for anamorphose keeping all the partition matrices in memory.
 *
 */
public class MemMorphe extends Anamorphose {

    /**
     * Field initializers run after the superclass constructor, so nPartition is already set here.
     */
    int[] nLigne = new int[nPartition];
    int[] nColonne = new int[nPartition];

    Matrice[] oF = new Matrice[nPartition];
    Matrice[] oA = new Matrice[nPartition];
    Matrice[] oB = new Matrice[nPartition];
    Matrice[] oV = new Matrice[nPartition];

    /**
     * Creates a new instance of MemMorphe class.
     *
     * @param oStruct structure
     * @param oForces forces
     */
    public MemMorphe(Structure oStruct, Force oForces) {
        super(oStruct, oForces);
    }

    @Override
    void getContrainte(int iPartition, Matrice [] mats) {
        mats[0] = oA[iPartition];
        mats[1] = oB[iPartition];
        mats[2] = oF[iPartition];
    }

    @Override
    void setContrainte(int iPartition, Matrice oAM, Matrice oBM) {
        assert oAM != null && oBM != null;
        oA[iPartition] = oAM;
        oB[iPartition] = oBM;
    }

    @Override
    void setContrainte(int iPartition, Matrice oSt, Matrice oForces, int ligne, int colonne, int nfi, int nla) {
        assert oSt != null && oForces != null;
        int nDegre = oStruct.getLiberte();
        int nVariable = oStruct.getNbVariable();
        // The bounds act as inclusive corners, as for the blocks below. For example, with 2
        // degrees and points 10..19, this gives force rows 20 to 39.
        oF[iPartition] = new Matrice(oForces, nDegre * nfi, 0, nDegre * nla + 1,nVariable-1);
        // Square diagonal part.
        oA[iPartition] = new Matrice(oSt, 0, 0, ligne-1,ligne-1);
        // Columns ligne to colonne−1 form the coupling part. For the last partition colonne equals
        // ligne, so the range is empty.
        oB[iPartition] = new Matrice(oSt, 0, ligne, ligne-1, colonne-1);
        // Clears any displacement left from an earlier solve.
        oV[iPartition] = null;
        assert oF[iPartition] != null && oA[iPartition] != null && oB[iPartition] != null;
        nLigne[iPartition] = ligne;
        nColonne[iPartition] = colonne - ligne;
    }

    @Override
    void getDeplacement(int iPartition, Matrice [] mat) {
        mat[0] = oV[iPartition];
    }

    @Override
    void setDeplacement(int iPartition, Matrice oVM) {
        assert oVM != null;
        oV[iPartition] = oVM;
    }
}
