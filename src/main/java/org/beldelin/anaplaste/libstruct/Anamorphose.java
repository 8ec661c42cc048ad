/*
 * Computes point displacements of a structure meshed into triangles, partition by partition, with
 * the finite element method. Assemble must run first. It builds the shared B matrix and one D
 * matrix per material, sums each element's 6×6 matrix into a per-partition block that also reaches
 * into the next partition, applies fixations, and hands block and forces to the subclass. Solve
 * then does block forward elimination across the partitions and back substitution, storing one
 * displacement matrix per partition. Deformation gathers those into a single matrix. The subclass
 * decides how per-partition matrices are stored, through the abstract accessors.
 */
package org.beldelin.anaplaste.libstruct;

import java.awt.Point;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.ProgressMonitor;

import org.beldelin.anaplaste.libstruct.composant.Force;
import org.beldelin.anaplaste.libstruct.composant.Matrice;
import org.beldelin.anaplaste.libstruct.composant.Partition;
import org.beldelin.anaplaste.libstruct.composant.Structure;

/**
 * Anamorphose class to calculate deformations according to energy over different material and structural properties (constraints and forces).
 *
 */
public abstract class Anamorphose {

    /**
     * Status codes that isValid returns.
     */
    public static final int ana_Ok = 0;
    public static final int ana_InvalidVariable = 1;

    // variables
    int status = ana_Ok;            /* Statut (0 si la ana est OK, erreur sinon) */
    Structure oStruct;           /* Structure sur laquelle on effectue l'ana */
    Matrice oForces;      /* Forces associées à la structure */
    String libelle;               /* Libellé de la ana */
    /**
     * One 3×3 matrix per material, built by prepareD and indexed in initFem by the element's
     * material number.
     */
    Matrice[] oD;          /* Tableau de matrices des tenseurs des matériaux */
    /**
     * 3×6, filled by prepareB and shared by every initFem call.
     */
    Matrice oBtmp;            /* Matrice de déformation */
    /**
     * Cached in the constructor. Subclasses size their per-partition arrays from it, so the
     * partitions must not change after construction.
     */
    int nPartition;             // number of partitions

    /**
     * Returns the status code rather than a boolean. 0, ana_Ok, means valid.
     */
    int isValid() {
        return status;
    }

    String getLibelle() {
        return libelle;
    }

    /**
     * Creates a new instance of Anamorphose.
     *
     * @param oStruct structure
     * @param oForces forces
     */
    public Anamorphose(Structure oStruct, Force oForces) {
        this.oStruct = oStruct;
        // Stored as a Matrice. Fixation writes into it, so the caller's Force object receives the
        // fixation loads.
        this.oForces = oForces;
        this.libelle = null;
        this.nPartition = oStruct.getPartitions().getNbPartition();
    }

    /**
     * Solve the deformation equations
     *
     */
    public void Solve(ProgressMonitor monitor) throws IOException {
        // The partition index is a short, so partition counts above 32767 are out of range.
        short i = 0;
        Matrice oYM = null;
        Matrice oTF = null;
        Matrice oDS = null;

        // Buffer reused on each call to getContrainte. Index 0 receives the diagonal block, 1 the
        // coupling block to the next partition, 2 the forces.
        Matrice[] tabMat = new Matrice[3];
        
        // forward elimination over the partitions
        while (i < nPartition) {
            getContrainte(i, tabMat);
            Matrice oAM=tabMat[0];
            Matrice oBM=tabMat[1];
            Matrice oF=tabMat[2];
            // Every partition after the first subtracts the terms carried from the previous one,
            // oTF from its forces and oYM from its diagonal block. Those carries are then dropped.
            if (i > 0) {
                oF.subSelf(oTF);
                oAM.subSelf(oYM);
                oTF = null;
                oYM = null;
            }
            // oDS starts from this partition's reduced forces and goes to Resinv. The oAM it
            // returns is the block that back substitution later multiplies by the right-hand side.
            oDS = new Matrice(oF);
            oAM = oAM.Resinv(oDS);
            // The last partition has no coupling block to a next partition, so nothing is carried.
            // Its oDS survives the loop and becomes its displacement.
            if (i < nPartition - 1) {
                oTF = oBM.Mul1Trans(oDS);
                oDS = null;
                Matrice oYM2 = oAM.Mul(oBM);
                oYM = oBM.Mul1Trans(oYM2);
            }
            // Stores the processed blocks. The reduced oF already sits in the storage, because
            // subSelf changed the object the storage returned.
            setContrainte(i++, oAM, oBM);
            // Integer division. For example, with 5 partitions, after the last one i is 5 and the
            // progress is (40 + 5) / 10 = 4.
            monitor.setProgress((i*8 + nPartition)/10);
        }
        // The loop leaves i one past the last partition. Step back to store its displacement, then
        // step to the one before it for back substitution.
        i--;
        setDeplacement(i--, oDS);
        // back substitution
        while (i >= 0) {
            getContrainte(i, tabMat);
            Matrice oAM = tabMat[0];
            Matrice oBM = tabMat[1];
            Matrice oF = tabMat[2];
            // Displacement of partition i is oAM × (oF − oBM × displacement of partition i+1). oDS
            // still holds the later partition's result at this point.
            Matrice oTFbis = oBM.Mul(oDS);
            oF.subSelf(oTFbis);
            oDS = oAM.Mul(oF);
            setDeplacement(i--, oDS);
            // i/10 is integer division. For example, with 5 partitions and i at 2, the progress is
            // 5 − 0 = 5.
            monitor.setProgress(nPartition - i/10);
        }

    }

    /**
     * Assembles the elementary matrices of each element in the global matrix.
     */
    public void Assemble(ProgressMonitor monitor) throws IOException {
        int inter = 0;
        int nfi, nla, nLigne, nColonne;
        int k;
        // Degrees of freedom per point. Every row and column offset below is a point index times
        // this value.
        int nDegre = oStruct.getLiberte();
        Partition oPartition = oStruct.getPartitions();
        Matrice oSt;
        Matrice oC;

        // Must precede the element loop: initFem reads oBtmp and oD.
        prepareB();
        prepareD();
        for (short i = 0; i < nPartition; i++) {
            nfi = oPartition.getPremier(i);
            nla = oPartition.getDernier(i);
            // Rows cover the partition's points. For example, points 10..19 with 2 degrees give 20
            // rows.
            nLigne = ((nla - nfi) + 1) * nDegre;
            // Columns run to the last point of the next partition, so the block holds the coupling
            // with it. For example, if the next partition ends at 29, there are (29 − 10 + 1) × 2
            // = 40 columns: 20 for the diagonal part and 20 for the coupling. The last partition's
            // block is square.
            nColonne = i < (nPartition - 1) ? (oPartition.getDernier(i + 1) - nfi + 1) * nDegre : nLigne;
            oSt = new Matrice(nLigne, nColonne);
            // Element range of the partition, both ends included.
            for (k = oPartition.getDepart(i); k <= oPartition.getFin(i); k++) {
                oC = initFem(k - inter, k, oStruct.getElements().getNep(k));
                addFem(oSt, nfi, nla, oC, k);
            }
            // Applied after every element has been summed in, because it scales the finished
            // diagonal entries.
            Fixation(oSt, nfi, nla);
            // The subclass splits the block into its diagonal and coupling parts and takes its
            // slice of the forces.
            setContrainte(i, oSt, oForces, nLigne, nColonne, nfi, nla);
            inter = k;
            monitor.setProgress(i/10);
        }
    }

    /**
     * Adds elementary matrices of each element with a local numbering in the global matrice with a global numbering 
     * @param oSt global matrice
     * @param nfi first point of the partition
     * @param nla last point of the partition
     * @param oC local matrice
     * @param iNoeud number of the element
     */
    public void addFem(Matrice oSt, int nfi, int nla, Matrice oC, int iNoeud) {
        int i, j, mi, bi, bj, bnj, bmi, nod1, end2, nj;
        int nDegre = oStruct.getLiberte();

        // Loops over the three corners of the triangle for rows.
        for (i = 0; i < 3; i++) {

            nod1 = oStruct.getElements().getPoint(iNoeud, i);
            // Only corners inside the partition produce rows.
            if (nod1 < nfi || nod1 > nla) {
                continue;
            }
            // Row offset in the block. For example, with 2 degrees, nfi 10 and corner point 12,
            // bmi is 4.
            bmi = nDegre * (nod1 - nfi);
            // Offset of corner i in the element's 6×6 matrix.
            bi = nDegre * i;
            for (j = 0; j < 3; j++) {
                end2 = oStruct.getElements().getPoint(iNoeud, j);
                bnj = nDegre * (end2 - nfi);
                // Column corners are skipped only when they lie before the partition. Corners past
                // nla are kept because the block's columns extend into the next partition.
                if (bnj < 0) {
                    continue;
                }

                bj = nDegre * j;
                for (mi = 0; mi < nDegre; mi++) {
                    for (nj = 0; nj < nDegre; nj++) {
                        // Adds rather than sets, so elements sharing a point accumulate into the
                        // same entries.
                        oSt.Add(bmi + mi, bnj + nj, oC.Val(bi + mi, bj + nj));
                    }
                }
            }
        }
    }

    public Matrice initFem(int offset, int aNoeud, int aMateriaux) throws IOException {
        double z;
        double orx, ory;
        Matrice oA;

        double[] t = new double[3];
        // calculA puts the element factor in t[0] and the centroid in t[1] and t[2].
        oA = calculA(aNoeud, t);

        z = t[0];
        orx = t[1];
        ory = t[2];
        Matrice oD = this.oD[aMateriaux];
        double dAngle = oStruct.getElements().getAngle(aNoeud);
        // For a non-zero element angle, the material matrix is combined with calculR's matrix.
        // Only the local variable oD is reassigned.
        if (dAngle != 0.0) {
            Matrice oR = calculR(dAngle);
            Matrice oR1 = oD.Mul2Trans(oR);
            oD = oR.Mul(oR1);
        }

        // Forms the product D·B·A, then multiplies it on the left by B and then by A through
        // Mul1Trans.
        Matrice oDB = oD.Mul(oBtmp);
        Matrice oDBA = oDB.Mul(oA);
        Matrice oBTDBA = oBtmp.Mul1Trans(oDBA);
        // The factor is thickness × 0.5 × z. Because z is twice the signed triangle area, this is
        // thickness × area.
        oBTDBA.Mul(oStruct.getElements().getThick(aNoeud) * 0.5 * z);
        return oA.Mul1Trans(oBTDBA);
    }

    /**
     * Prepare the B matrice
     *
     */
    public void prepareB() throws IOException {
        // Four unit entries. Row 0 takes column 1 of A's result, row 1 column 5, and row 2 the sum
        // of columns 2 and 4. With calculA's layout these are the x-slope of the even-column
        // field, the y-slope of the odd-column field, and the two cross slopes added together.
        oBtmp = new Matrice(3, 6);
        oBtmp.Val(0, 1, 1.0);
        oBtmp.Val(2, 2, 1.0);
        oBtmp.Val(2, 4, 1.0);
        oBtmp.Val(1, 5, 1.0);
    }

    /* Prepare the "D" matrices
     *
     */
    public void prepareD() throws IOException {
        int nMateriaux = oStruct.getMateriaux().getNbMateriaux();
        this.oD = new Matrice[nMateriaux];
        double p1, p2, e1, e2, den;
        Matrice oMat;
        for (int i = 0; i < nMateriaux; i++) {
            p1 = oStruct.getMateriaux().P1(i);
            p2 = oStruct.getMateriaux().P2(i);
            e1 = oStruct.getMateriaux().E1(i);
            e2 = oStruct.getMateriaux().E2(i);
            // The denominator and the diagonal terms take one of two formulas, chosen by whether
            // getNp() is non-zero. The off-diagonal terms are symmetric.
            den = (oStruct.getNp() != 0) ? (1 - p1 * p2) : 1 - p2 - 2 * (e2 / e1) * (p1 * p1);
            oD[i] = oMat = new Matrice(3, 3);
            oMat.Val(0, 0, (oStruct.getNp() != 0) ? e1 / den : (e1 * (1 - p2) / den));
            oMat.Val(0, 1, e2 * p1 / den);
            oMat.Val(1, 0, oMat.Val(0, 1));
            oMat.Val(1, 1, (oStruct.getNp() != 0) ? e2 / den : (e2 * (1 - e2 / e1 * (p1 * p1)) / ((1 + p2) * den)));
            // The shear term is taken directly from Ge.
            oMat.Val(2, 2, oStruct.getMateriaux().Ge(i));
        }
    }

    /**
     *
     * @param nElement number of the element
     * @param t receives the element factor and the coordinates of its centroid
     * @return
     * @throws java.io.IOException
     */
    public Matrice calculA(int nElement, double[] t) throws IOException {
        Matrice oMat = new Matrice(6, 6);

        Point point = new Point();
        // Fetches the triangle's three corner points. Their int coordinates are averaged as
        // doubles to give the centroid.
        oStruct.getPoints().getPoint(oStruct.getElements().getPoint(nElement, 0), point);
        Point point2 = new Point();
        oStruct.getPoints().getPoint(oStruct.getElements().getPoint(nElement, 1), point2);
        Point point3 = new Point();
        oStruct.getPoints().getPoint(oStruct.getElements().getPoint(nElement, 2), point3);
        t[1] = (point.x + point2.x + point3.x) / 3.0;
        t[2] = (point.y + point2.y + point3.y) / 3.0;

        // Corners are taken relative to the centroid.
        double x0 = point.x - t[1], y0 = point.y - t[2];
        double x1 = point2.x - t[1], y1 = point2.y - t[2];
        double x2 = point3.x - t[1], y2 = point3.y - t[2];

        double zk = (x1 * y2 - x2 * y1);
        // Relative to the centroid, 3 × zk equals twice the signed area. For example, for (0,0),
        // (3,0), (0,3) the centroid is (1,1), zk = 2·2 − (−1)(−1) = 3, t[0] = 9 and the area is
        // 4.5.
        t[0] = zk * 3.0;
        // Always 1/3 for a non-degenerate triangle. For a degenerate triangle zk is 0, so this is
        // 0/0, NaN, and the slopes below divide by zero.
        double dVal = zk / t[0];
        oMat.Val(0, 0, dVal);
        // Rows 1 and 2 hold each corner's x- and y-slope, (y1 − y2)/t[0] and (x2 − x1)/t[0]. Rows
        // 3 to 5 repeat the same values in the odd columns.
        oMat.Val(1, 0, (y1 - y2) / t[0]);
        oMat.Val(2, 0, (x2 - x1) / t[0]);

        oMat.Val(3, 1, dVal);
        oMat.Val(4, 1, oMat.Val(1, 0));
        oMat.Val(5, 1, oMat.Val(2, 0));
        oMat.Val(0, 2, dVal);
        oMat.Val(1, 2, (y2 - y0) / t[0]);
        oMat.Val(2, 2, (x0 - x2) / t[0]);

        oMat.Val(3, 3, dVal);
        oMat.Val(4, 3, oMat.Val(1, 2));
        oMat.Val(5, 3, oMat.Val(2, 2));
        oMat.Val(0, 4, dVal);
        oMat.Val(1, 4, (y0 - y1) / t[0]);
        oMat.Val(2, 4, (x1 - x0) / t[0]);

        oMat.Val(3, 5, dVal);
        oMat.Val(4, 5, oMat.Val(1, 4));
        oMat.Val(5, 5, oMat.Val(2, 4));

        return oMat;
    }

    /**
     *
     * @param dAngle
     * @return
     * @throws java.io.IOException
     */
    public Matrice calculR(double dAngle) throws IOException {
        double dAngleSin, dAngleCos;
        // Converts the angle from degrees to radians.
        double dDeg2Pi = Math.PI;
        dDeg2Pi /= 180.0;

        dAngle *= dDeg2Pi;
        dAngleCos = Math.cos(dAngle);
        dAngleSin = Math.sin(dAngle);

        Matrice oMat = new Matrice(3, 3);

        // The matrix has columns (c², s², sc), (s², c², −sc) and (−2sc, 2sc, c² − s²). For
        // example, at 90° it is near [[0,1,0],[1,0,0],[0,0,−1]].
        oMat.Val(0, 0, dAngleCos * dAngleCos);
        oMat.Val(1, 0, dAngleSin * dAngleSin);
        oMat.Val(2, 0, (dAngleSin * dAngleCos));

        oMat.Val(0, 1, oMat.Val(1, 0));
        oMat.Val(1, 1, oMat.Val(0, 0));
        oMat.Val(2, 1, oMat.Val(2, 0) * (-1.0));
        oMat.Val(0, 2, oMat.Val(2, 1) * 2);
        oMat.Val(1, 2, oMat.Val(2, 0) * 2);
        oMat.Val(2, 2, oMat.Val(0, 0) - oMat.Val(1, 0));
        return oMat;
    }

    /**
     * Apply fixations constraints to time forces
     * @param oSt global matrice
     * @param nfi first point of the partition
     * @param nla last point of the partition
     */
    public void Fixation(Matrice oSt, int nfi, int nla) {
        int i, j, nmi, jnj, k;
        int nDegre = oStruct.getLiberte();

        // Only fixations whose point lies in this partition touch the block.
        for (i = 0; i < oStruct.getFixations().getNbFixation(); i++) {
            int fixe = oStruct.getFixations().getFixation(i);
            if (fixe < nfi || fixe > nla) {
                continue;
            }
            for (j = 0; j < nDegre; j++) {
                // jnj is the global force row, nmi the local row in the block.
                jnj = nDegre * fixe + j;
                nmi = nDegre * (fixe - nfi) + j;
                if (oStruct.getFixations().getDirection(i, j) != 0) {
                    // Multiplying the diagonal by 1e9 and setting the force to that new diagonal ×
                    // the prescribed value makes the equation yield about the prescribed value.
                    // For example, a diagonal of 2 becomes 2e9, and a prescribed 0.5 gives a force
                    // of 1e9.
                    oSt.Mul(nmi, nmi, 1.0e9);
                    double val = oSt.Val(nmi, nmi) * oStruct.getFixations().getForce(i, j);
                    for (k = 0; k < oStruct.getNbVariable(); k++) {
                        // Replaces, rather than adds to, the force in every variable column.
                        oForces.Val(jnj, k, val);
                    }
                }
            }
        }
    }

    /**
     * Deformation matrice
     * @return a matrice that contains the deplacement of each point. (V[2*i] : x, V[2*i+1] : y)
     */
    public Matrice Deformation() {
        int i, j, n;
        int nDegre = oStruct.getLiberte();
        int nVariable = oStruct.getNbVariable();
        int nPoint = oStruct.getPoints().getNbPoint();
        // Two rows per point, one column per variable.
        Matrice oDef = new Matrice(nPoint << 1/*2*/, nVariable);

        for (n = 0; n < nPartition; n++) {
            // Row range of the partition, end excluded. For example, with 2 degrees and points
            // 10..19 it is rows 20 to 39.
            int nfi = nDegre * oStruct.getPartitions().getPremier(n);
            int nla = nDegre * (oStruct.getPartitions().getDernier(n) + 1);
            Matrice[] temp = new Matrice[1];
            getDeplacement(n, temp);
            Matrice oV = temp[0];
            for (i = nfi, j = 0; i < nla; i++, j++) {
                // The stored displacement must have one row per degree in the range and one column
                // per variable.
                assert oV.getLigne() == nla - nfi;
                assert oV.getColonne() == nVariable;
                for (int k = 0; k < nVariable; k++) {
                    oDef.Val(i, k, oV.Val(j, k));
                }
            }
        }
        return oDef;
    }
    
    /**
     * Accesseur
     * @param iPartition
     * @param mats
     */
    abstract void getContrainte(int iPartition, Matrice [] mats);
    /**
     * Accesseur
     * @param iPartition
     * @param oAM
     * @param oBM
     */
    abstract void setContrainte(int iPartition, Matrice oAM, Matrice oBM);
    /**
     * Accesseur
     * @param iPartition
     * @param oSt
     * @param oForces
     * @param ligne
     * @param colonne
     * @param nfi
     * @param nla
     */
    abstract void setContrainte(int iPartition, Matrice oSt, Matrice oForces, int ligne, int colonne, int nfi, int nla);
    /**
     * Accesseur
     * @param iPartition
     * @param mat
     */
    abstract void getDeplacement(int iPartition, Matrice mat[]);
    /**
     * Accesseur
     * @param iPartition
     * @param oVM
     */
    abstract void setDeplacement(int iPartition, Matrice oVM);


    /****** Si on écrit les matrices intermédiaires ****/
    static boolean debugMatrice = true;
    /**
     * Debug writers, null until initDebugStreams opens them.
     */
    static Writer fForces;
    static Writer fA;
    static Writer fB;
    static Writer fC;
    static Writer fD;
    static Writer fDB;
    static Writer fDBA;
    static Writer fBTDBA;
    static Writer fDangle;
    static Writer fR1;
    static Writer fR;
    static Writer fSt;
    static Writer fAM;
    static Writer fBM;
    static Writer fDS;
    static Writer fF;
    static Writer fTF;
    static Writer fYM;
    static Writer fYM2;
    
    /**
     * When debugMatrice is set, opens one file per intermediate matrix in the working directory,
     * truncating any existing file. An IOException stops the method partway.
     */
    static void initDebugStreams() throws IOException {
        if(debugMatrice) {
            fForces = new FileWriter("Forces.debug");
            fA = new FileWriter("A.debug");
            fB = new FileWriter("B.debug");
            fC = new FileWriter("C.debug");
            fD = new FileWriter("D.debug");
            fDB = new FileWriter("DB.debug");
            fDBA = new FileWriter("DBA.debug");
            fBTDBA = new FileWriter("BTDBA.debug");
            fDangle = new FileWriter("Dangle.debug");
            fR1 = new FileWriter("R1.debug");
            fR = new FileWriter("R.debug");
            fSt = new FileWriter("St.debug");
            fAM = new FileWriter("AM.debug");
            fBM = new FileWriter("BM.debug");
            fF = new FileWriter("F.debug");
            fDS = new FileWriter("DS.debug");
            fTF = new FileWriter("TF.debug");
            fYM = new FileWriter("YM.debug");
            fYM2 = new FileWriter("YM2.debug");
        }     
    }

}
