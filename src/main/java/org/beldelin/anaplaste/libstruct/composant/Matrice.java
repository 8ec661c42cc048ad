/*
 * Dense double matrix stored row-major in one flat array, where element (y, x) sits at index x +
 * y*nColonne. It offers in-place and copying arithmetic, products with optional transposition,
 * Gauss-Jordan inversion and text load and save. Construction fixes the size and the array, and
 * every accessor, arithmetic method and elementary row or column operation indexes that array with
 * the same formula. Inv and Resinv are built from SwapLigne, DivLigne, SubLigne and SwapColonne
 * and overwrite the receiver. Charge reads the plain rows that Sauve(Writer) writes, while the
 * labelled Sauve overloads wrap those rows in a header and braces.
 */
package org.beldelin.anaplaste.libstruct.composant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;

public class Matrice {
    int nLigne;
    int nColonne;
    /**
     * Row-major values, of length nLigne*nColonne when built by init; when passed to the
     * three-argument constructor this is the caller's own array.
     */
    double[] aValeur;
    /**
     * True when the array was allocated here, false when it was adopted from the caller.
     */
    boolean bInterne;
    static short nErreur;
    
    public Matrice(int ligne, int colonne) {
        this(ligne, colonne, (double[])null);
    }
    
    /**
     * A non-null array is adopted as the storage and then cleared by Vide, so the caller's data is
     * zeroed; it must hold at least ligne*colonne entries. A null array allocates a fresh
     * zero-filled one.
     */
    public Matrice(int ligne, int colonne, double[] valeur) {
        nLigne = ligne;
        nColonne = colonne;
        if (valeur != null) {
    		aValeur = valeur;
    		Vide();
    		bInterne = false;
    	}
    	else {
    		init(ligne, colonne, true);
    	}
    }
    
    /**
     * Allocates first, then reads ligne rows of colonne numbers from fMat through Charge.
     */
    public Matrice(int ligne, int colonne, Reader fMat) throws IOException {
        init(ligne, colonne);
        Charge(fMat);
    }
    
    public Matrice(Matrice oCarbon) {
        init(oCarbon.nLigne,oCarbon.nColonne);
        for(int i=0;i<nColonne*nLigne;i++)
            aValeur[i]=oCarbon.aValeur[i];
    }
    
    /**
     * Copies the inclusive block of rows y1..y2 and columns x1..x2; e.g. y1=1, y2=2, x1=0, x2=3
     * gives a 2x4 matrix whose (0,0) is oCarbon(1,0).
     */
    public Matrice(Matrice oCarbon, int y1, int x1, int y2, int x2) {
        init(y2 - y1 + 1, x2 - x1 + 1);
        for(short j=0;j<nLigne;j++)
            for(short i=0;i<nColonne;i++)
                aValeur[j * nColonne + i] = oCarbon.Val(y1 + j, x1 + i);
    }
    
    /**
     * Leaves a 0x0 matrix with no array, so subclasses must call init before any element access.
     */
    protected Matrice() {
    	nColonne = 0;
    	nLigne = 0;
    	bInterne = true;
    }
    
    
   /**
    * Scans from the last element down while values equal zero and returns 1 if it ran past the
    * start, else 0; a 0x0 matrix returns 1, -0.0 counts as zero and NaN as non-zero.
    */
   public int estnulle() {
		int i;
		for (i = nColonne * nLigne - 1; i >= 0 && aValeur[i] == 0; i--);
		return i < 0?1:0;
	}
    
    protected void init(int ligne, int colonne) {
        init(ligne, colonne, false);
    }
    
    protected void init(int ligne, int colonne, boolean preset) {
        nLigne = ligne;
    	nColonne = colonne;
    	aValeur = new double[nLigne*nColonne];
    	bInterne = true;
        if (preset) {
            for(int i=0;i<nColonne*nLigne;i++)
                aValeur[i]=0;
        }
    }
    
    /**
     * Copies oMat2 element by element into the existing array; on a size mismatch it only prints a
     * message and leaves this unchanged, and subSelf and addSelf follow the same rule.
     */
    public void setMatrice(Matrice oMat2) {
        if (nColonne == oMat2.nColonne && nLigne == oMat2.nLigne) {
            for(short j=0;j<nLigne;j++)
                for(short i=0;i<nColonne;i++)
                    aValeur[i+j*nColonne]=oMat2.Val(j,i);
        } else {
            System.err.println("Erreur la taille de la matrice ne correspond pas !!!");
        }
    }
    
    public void subSelf(Matrice oMat2) {
        if (nLigne == oMat2.nLigne && nColonne == oMat2.nColonne) {
            for(short j=0;j<nLigne;j++)
                for(short i=0;i<nColonne;i++)
                    aValeur[i + j * nColonne] -= oMat2.Val(j, i);
        } else {
            System.err.println("Erreur la taille de la matrice ne correspond pas !!!");
        }
    }
    
    public void addSelf(Matrice oMat2) {
        if (nLigne == oMat2.nLigne && nColonne == oMat2.nColonne) {
            for(short j=0;j<nLigne;j++)
                for(short i=0;i<nColonne;i++)
                    aValeur[i + j * nColonne] += oMat2.Val(j, i);
        } else {
            System.err.println("Erreur la taille de la matrice ne correspond pas !!!");
        }
    }
    
    /* Soustraction elementaire de 2 matrices */
    public Matrice Sub(Matrice oSub) {
        // Stays null, and is returned as null, when the sizes differ; otherwise oSub is subtracted
        // from a copy, so the receiver is untouched.
        Matrice oMat = null;
        if (nLigne == oSub.nLigne && nColonne == oSub.nColonne) {
            oMat = new Matrice(this);
            for(short j=0;j<nLigne;j++)
                for(short i=0;i<nColonne;i++)
                    oMat.Sub(j, i, oSub.Val(j, i));
        }
        return oMat;
    }
    
    /* Addition elementaire de 2 matrices */
    public Matrice Add(Matrice oAdd) {
        // Same contract as Sub: null on a size mismatch, otherwise a new matrix holding the sum.
        Matrice oMat = null;
        if (nLigne == oAdd.nLigne && nColonne == oAdd.nColonne) {
            oMat = new Matrice(this);
            for(short j=0;j<nLigne;j++)
                for(short i=0;i<nColonne;i++)
                    oMat.Add(j, i, oAdd.Val(j, i));
        }
        return oMat;
    }
    
    /* Multiplication de 2 matrices */
    public Matrice Mul(Matrice oMat2) {
        // The result is nLigne x oMat2.nColonne; e.g. a 2x3 times a 3x4 gives a 2x4. The
        // assertions only run when assertions are enabled, and the row offset j*nCommun equals
        // j*nColonne only because of the second one.
        int iLigne = nLigne;
        int iColonne = oMat2.nColonne;
        int nCommun = oMat2.nLigne;
        assert(oMat2 != null);
        assert(nColonne == nCommun);
        
        Matrice oMat = new Matrice(iLigne, iColonne);
        
        for (int j = 0; j < iLigne; j++) {
            for (int i = 0; i < iColonne; i++) {
                double dVal = 0.0;
                // Start of row j in this, advanced inside the loop to walk along the row, while
                // oMat2 is walked down column i with stride iColonne.
                int indSelf = j * nCommun;
                for(int k=0;k<nCommun;k++) {
                    dVal += aValeur[indSelf++]*oMat2.aValeur[i+k*iColonne] ;
                }
                oMat.aValeur[i+j*iColonne]=dVal;
            }
        }
        return oMat;
    }
    
    /* Multiplication de la transposee d'une matrice par une matrice */
    public Matrice Mul1Trans(Matrice oMat2) {
        // Computes transpose(this) times oMat2 without building the transpose; the result is
        // nColonne x oMat2.nColonne, and this and oMat2 must share their row count.
        int iLigne = nColonne;
        int iColonne = oMat2.nColonne;
        int nCommun = oMat2.nLigne;
        assert(oMat2 != null);
        assert(nLigne == nCommun);
        
        Matrice oMat = new Matrice(iLigne, iColonne);
        
        for(short j=0;j<iLigne;j++) {
            for(short i=0;i<iColonne;i++) {
                double dVal=0.0;
                for(short k=0;k<nCommun;k++) {
                    // Element (j,k) of the transpose is this(k,j), stored at j + k*nColonne, and
                    // iLigne equals nColonne here.
                    dVal+=aValeur[j+k*iLigne]*oMat2.aValeur[i+k*iColonne];
                }
                oMat.aValeur[i+j*iColonne]=dVal;
            }
        }
        return oMat;
    }
    
    /**
     * Computes this times transpose(oMat2): the result is nLigne x oMat2.nLigne, and entry (j,i)
     * is the dot product of row j of this with row i of oMat2, so both need the same column count.
     */
    public Matrice Mul2Trans(Matrice oMat2) {
        int iLigne = nLigne;
        int iColonne = oMat2.nLigne;
        int nCommun = oMat2.nColonne;
        assert(oMat2 != null);
        assert( nColonne == nCommun);
        
        Matrice oMat = new Matrice(iLigne, iColonne);
        
        for (short j = 0; j < iLigne; j++) {
            for (short i = 0; i < iColonne; i++) {
                double dVal = 0.0;
                for (short k = 0; k < nCommun; k++) {
                    dVal += Val(j, k) * oMat2.Val(i, k);
                }
                oMat.Val(j, i, dVal);
            }
        }
        return oMat;
    }
    
    /* Echange deux lignes d'une matrice carree */
    public void SwapLigne(int y1, int y2) {
        int aL1, aL2, i;
        
        // Only upper bounds are checked: an index at or past nLigne makes the call do nothing,
        // while a negative index still fails on array access.
        if (y1 < nLigne && y2 < nLigne) {
            aL1 = y1 * nColonne;
            aL2 = y2 * nColonne;
            
            for(i=0;i<nColonne;i++) {
                double swap = aValeur[aL1];
                aValeur[aL1] = aValeur[aL2];
                aValeur[aL2] = swap;
                aL1++;
                aL2++;
            }
        }
    }
    
    /* Echange deux colonnes d'une matrice carree */
    public void SwapColonne(int x1, int x2) {
        int i, aC1, aC2;
        
        // Same bound rule as SwapLigne; both offsets step down their columns by nColonne per row.
        if (x1 < nColonne && x2 < nColonne) {
            aC1 = x1;
            aC2 = x2;
            
            for(i=0;i<nLigne;i++) {
                double swap = aValeur[aC1];
                aValeur[aC1] = aValeur[aC2];
                aValeur[aC2] = swap;
                aC1 += nColonne;
                aC2 += nColonne;
            }
        }
    }
    
    /* Soustraction a une ligne d'une autre ligne d'un coefficient */
    public void SubLigne(int nY1, int nY2, double dCoeff) {
        // Row nY1 becomes row nY1 minus dCoeff times row nY2, element by element.
        int i, aLigne1, aLigne2;
        aLigne1 = nY1 * nColonne;
        aLigne2 = nY2 * nColonne;
        
        for(i=0;i<nColonne;i++) {
            aValeur[aLigne1] -= aValeur[aLigne2]*dCoeff;
            aLigne1++;
            aLigne2++;
        }
    }
    
    /* Division d'une ligne par constante */
    public void DivLigne(int nY, double dVal) {
        // Dividing by zero leaves infinite or NaN entries rather than throwing, since this is
        // double arithmetic.
        int i, aLigne;
        aLigne = nY * nColonne;
        
        for(i=0;i<nColonne;i++) {
            aValeur[aLigne] /= dVal;
            aLigne++;
        }
    }
    
    /* Matrice transposee */
    public Matrice Trans() {
        // Element (j,i) of this goes to (i,j) of the nColonne x nLigne result, at index
        // i*nLigne+j.
        Matrice oTrans = new Matrice(nColonne, nLigne);
        
        for (short j = 0; j < nLigne; j++)
            for (short i = 0; i < nColonne; i++)
                oTrans.aValeur[i*nLigne+j] = aValeur[j*nColonne+i];
        return oTrans;
    }
    
    /* Inversion d'une matrice par la methode de Gauss-Jordan */
    public Matrice Inv() {
        // Works in place: the receiver is overwritten by its inverse and returned, and a null
        // return for a singular matrix can leave it partly reduced. When assertions are off, a
        // non-square matrix returns null before any change.
        assert(nLigne == nColonne);
        if (nLigne != nColonne) {
            return null;
        }
        
        /* Creation d'un tableau index. */
        short iPivot[] = new short[nLigne];
        // iPivot counts how often each column has served as pivot, and indexLigne and indexColonne
        // record the row and column of the pivot chosen at step i, so the final loop can undo the
        // row swaps.
        short indexLigne[] = new short[nLigne];
        short indexColonne[] = new short[nLigne];
        short iLigne = -1;
        short iColonne = -1;
        
        for(short i=0;i<nLigne;i++) {
            indexColonne[i] = 0;
            indexLigne[i] = 0;
            iPivot[i] = 0;
        }
        
        /* Recherche du plus grand element du tableau */
        for (short i = 0; i < nLigne; i++) {
            // Full pivoting: the pivot is the largest absolute value among the rows and columns
            // not yet used, which limits rounding error.
            double dMax = 0.0;
            
            /* Balayage du nombre de ligne */
            for (short j = 0; j < nLigne; j++)
                /* si ele n'a pas deja ete utilise */
                if (iPivot[j] != 1)
                    /* Balayage du nombre de colonne */
                    for (short k = 0; k < nLigne; k++) {
                        /* Impossible d'inverser une matrice singuliere */
                        if (iPivot[k] > 1)
                            return null;
                        /* Condition de recherche du plus grand element */
                        if (iPivot[k] != 1) {
                            double dVal = Val(j, k);
                            if (Math.abs(dMax) < Math.abs(dVal)) {
                                /* Memorisation des indices de l'element */
                                iLigne = j;
                                iColonne = k;
                                dMax = dVal;
                            }
                        }
                    }
            
            /* Aucun pivot non nul : matrice singuliere */
            if (dMax == 0.0)
                return null;
            
            /* Nombre d'element utilise par colonne */
            iPivot[iColonne]++;
            
            /* test s'il y a necessite d'echanger des lignes */
            if (iLigne != iColonne)
                SwapLigne(iLigne, iColonne);
            
            /*
             *  Memorisation des indices de l'element fixe par
             *  rapport au tableau original
             */
            indexLigne[i] = iLigne;
            indexColonne[i] = iColonne;
            // After the swap the pivot sits on the diagonal at (iColonne, iColonne). Setting it to
            // 1 before dividing the row leaves 1/pivot in that slot, which is the inverse's entry;
            // e.g. a 1x1 [4] becomes [0.25].
            double dDiv = Val(iColonne, iColonne);
            
            /* Element de la diagonale egal a un */
            Val(iColonne, iColonne, 1.0);
            
            /* Division de la ligne par l'element de la diagonale */
            DivLigne(iColonne, dDiv);
            
            /* Soustraction des lignes */
            for (short k = 0; k < nLigne; k++)
                /* Creation de la matrice unite */
                if (k != iColonne) {
                    // Uses the same trick for the other rows: zeroing the pivot-column entry
                    // before the subtraction leaves -factor/pivot there instead of 0, so the
                    // inverse builds up in place without a separate identity matrix.
                    double dVal = Val(k, iColonne);
                    Val(k, iColonne, 0.0);
                    SubLigne(k, iColonne, dVal);
                }
        }
        
        /* Recherche des lignes de la matrice inverse */
        for (int i = nLigne - 1; i >= 0; i--) {
            // Row swaps of the input appear as column swaps of the inverse, so they are undone in
            // reverse order of the steps.
            iLigne = indexLigne[i];
            iColonne = indexColonne[i];
            
            /* Echange des colonnes */
            if (iLigne != iColonne)
                SwapColonne(iLigne, iColonne);
        }
        return this;
    }
    
    
    /* Inversion d'une matrice par la methode de Gauss-Jordan,
    *  les memes operations de lignes etant appliquees a oSol */
    public  Matrice Resinv(Matrice oSol)
    {
        // Runs the same in-place Gauss-Jordan as Inv, but every row swap, division and subtraction
        // is also applied to oSol. Following that scheme, this becomes its inverse and oSol ends
        // up holding the solution X of (original this)·X = (original oSol). oSol must have nLigne
        // rows and may have any number of columns; otherwise null is returned before any change.
        int nbLigne = nLigne;
        
        int iPivot[] = new int[nbLigne];
        int indexLigne[] = new int[nbLigne];
        int indexColonne[] = new int[nbLigne];
        int iLigne = -1;
        int iColonne = -1;
        
        assert(nLigne == nColonne);
        if (nLigne != oSol.nLigne)
            return null;
        
        /* Creation d'un tableau index. */
        Arrays.fill(iPivot,0);
        Arrays.fill(indexLigne,0);
        Arrays.fill(indexColonne,0);
        
        /* Recherche du plus grand element du tableau */
        int i;
        for (i = 0; i < nbLigne; i++) {
            /* Balayage du nombre de ligne */
            double dMax = -1.0;
            int j;
            for (j = 0; j < nbLigne; j++) {
                /* si ele n'a pas deja ete utilise */
                if (iPivot[j] != 1) {
                    /* Balayage du nombre de colonne */
                    int ind = j*nbLigne, k;
                    for (k = 0; k < nbLigne; k++, ind++) {
                        /* Impossible d'inverser une matrice singuliere */
                        int iPivK = iPivot[k];
                        if (iPivK > 1)
                            return null;
                        /* Condition de recherche du plus grand element */
                        if (iPivK != 1) {
                            double dVal = Math.abs(aValeur[ind]);
                            if (dMax < dVal) {
                                /* Memorisation des indices de l'element */
                                iLigne = j;
                                iColonne = k;
                                dMax = dVal;
                            }
                        }
                    }
                }
            }
            assert(dMax >= 0);
            /* Nombre d'element utilise par colonne */
            iPivot[iColonne]++;
            assert(iPivot[iColonne] <= 1);
            
            /* test s'il y a necessite d'echanger des lignes */
            if (iLigne != iColonne) {
                SwapLigne(iLigne, iColonne);
                // The final loop unscrambles only this; oSol keeps the row order produced here.
                oSol.SwapLigne(iLigne, iColonne);
            }
            
            /*
             *  Memorisation des indices de l'element fixe par
             *  rapport au tableau original
             */
            indexLigne[i] = iLigne;
            indexColonne[i] = iColonne;
            double dDiv = Val(iColonne, iColonne);
            
            /* Element de la diagonale egal a un */
            Val(iColonne, iColonne, 1.0);
            
            /* Division de la ligne par l'element de la diagonale */
            DivLigne(iColonne, dDiv);
            oSol.DivLigne(iColonne, dDiv);
            
            /* Soustraction des lignes */
            for (j = 0; j < nbLigne; j++)
                /* Creation de la matrice unite */
                if (j != iColonne) {
                    double dVal  = Val(j, iColonne);
                    Val(j, iColonne, 0.0);
                    SubLigne(j, iColonne, dVal);
                    oSol.SubLigne(j, iColonne, dVal);
                }
        }
        
        /* Recherche des lignes de la matrice inverse */
        for (i = nbLigne - 1; i >= 0; i--) {
            iLigne = indexLigne[i];
            iColonne = indexColonne[i];
            
            /* Echange des colonnes */
            if (iLigne != iColonne)
                SwapColonne(iLigne, iColonne);
        }
        return this;
    }
    
    public final int getLigne() {
        return nLigne;
    }
    
    public final int getColonne() {
        return nColonne;
    }
    
    public final short getErreur() {
        return nErreur;
    }
    
    /**
     * Returns the live backing array, so writes through it change the matrix; the layout is
     * row-major as in Val.
     */
    public final double[] getMemoire() {
        return aValeur;
    }
    
    /**
     * x is not checked against nColonne: an x at or past it reads a later row instead of throwing,
     * and the other element accessors behave the same way.
     */
    public final double Val(int y, int x) {
        return aValeur[x+y*nColonne];
    }
    
    public final void Val(int y, int x, double v) {
        aValeur[x+y*nColonne]=v;
    }
    
    public final void Add(int y, int x, double v) {
        aValeur[x+y*nColonne]+=v;
    }
    
    public final void Sub(int y, int x, double v) {
        aValeur[x+y*nColonne]-=v;
    }
    
    public final void Mul(int y, int x, double v) {
        aValeur[x+y*nColonne]*=v;
    }
    
    public final void Div(int y, int x, double v) {
        aValeur[x+y*nColonne]/=v;
    }
    
    public void Vide() {
        for (int i = 0; i < nLigne * nColonne; i++)
            aValeur[i] = 0.0;
    }
    
    public void Mul(double v) {
        for (int i = 0; i < nLigne * nColonne; i++)
            aValeur[i] *= v;
    }
    
    /**
     * Expects nLigne lines, each of at least nColonne whitespace-separated numbers; extra tokens
     * are ignored, too few raise an index exception, and a missing line makes readLine return null
     * so trim throws. The BufferedReader may read ahead, consuming characters of fMat past the
     * last row.
     */
    public void Charge(Reader fMat) throws IOException {
        BufferedReader r = new BufferedReader(fMat);
        for (int i = 0; i < nLigne; i++) {
            String[] tokens = r.readLine().trim().split("\\s+");
            for (int j = 0; j < nColonne; j++)
                aValeur[i*nColonne+j]= Double.parseDouble(tokens[j]);
        }
    }
    
    /** appel de sauve en ecrivant la ligne "label (nl*nc)" avant et "}" apres */
    public void Sauve(Writer fMat, String label) throws IOException {
        // Writes a header such as "A (2*3)" and an opening brace, then the rows, then a closing
        // brace and a blank line; Charge cannot read this wrapped form back directly.
        fMat.write(label + " (" + nLigne + "*" + nColonne + ")\n{\n");
        Sauve(fMat);
        fMat.write("}\n\n");
    }
    
    public void Sauve(Writer fMat, String label, int i) throws IOException {
        // Same as the labelled form, with an index in the header, e.g. "A[5] (2*3)".
        fMat.write(label+ "["+i+"] (" + nLigne + "*" + nColonne + ")\n{\n");
        Sauve(fMat);
        fMat.write("}\n\n");
    }
    
    public void Sauve(Writer fMat) throws IOException {
        for(int i=0;i<nLigne;i++){
            for(int j=0;j<nColonne;j++){
                // Each value is tab-prefixed in Double.toString form, such as 1.0; Charge trims
                // the leading tab away when reading these rows back.
                fMat.write("\t"+ aValeur[i*nColonne+j]);
            }
            fMat.write("\n");
        }
        fMat.flush();
    }
}
