package org.beldelin.anaplaste.libstruct.composant;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import org.beldelin.data.feature.Feature;

/**
 * Load vector of 2 rows per point (x then y) and one column, built from one value per contour
 * centred on a mean or median.
 */
public class Force extends Matrice {

    protected String libelle;
    protected double dMoy;

    public Force(final Structure oStruct, 
    			List<? extends Feature> features, 
    			final String attrName,
                final int centerType) throws IOException {
        libelle = attrName;
        getForce(oStruct, features, attrName, centerType);
    }

    public double getMean() {
        return dMoy;
    }

    /** getForce */
    public void getForce(final Structure oStruct, 
    			List<? extends Feature> features, 
    			final String attrName,
                final int centerType) throws IOException {
        assert (oStruct != null);
        assert (oStruct.getNbVariable() == 1);
        // Initialisation de la matrice des forces par rapport au nombre de forces par sommet 
        // x et y (2) par rapport à une seule variable (ici la force)
        int nPoints = oStruct.getPoints().getNbPoint();
        // Rows 2n and 2n+1 hold the x and y load of point n.
        init (2*nPoints, oStruct.getNbVariable(), true);
        
        // Feature i is paired with contour i, so features must follow contour order and there must
        // be no more features than contours.
        int n = features.size();
        
        double coef = 1;
        double[] aVariable = new double[n];
        dMoy = 0d;
       
        // lecture des valeurs de la force 
        int i = 0;
        for (Feature f : features) {
            double dValeur = ((Number)f.getAttribute(attrName)).doubleValue();
            // The mean is summed only for centerType 1; for other types dMoy stays 0 and the
            // values are used uncentred, except type 2.
            if (centerType == 1)
                dMoy += dValeur;
            aVariable[i++] = dValeur ;
        }
        // An empty feature list gives 0/0, a NaN that only matters for centerType 1.
        dMoy /= n;
        // centerType 2 : centrage sur la médiane
        if (centerType == 2) {
        	double[] tmp = Arrays.copyOf(aVariable, aVariable.length);
        	Arrays.sort(tmp);
        	// Upper median for an even count: for 4 values it takes sorted index 2.
        	dMoy = tmp[tmp.length/2];
        }
        // affectation de la force aux points contraints
        for (i = 0; i < n; i++) {
            Bordure contour = oStruct.getContour(i);
            int sommets = contour.getSommet();
            double dValeur = (aVariable[i] - dMoy);
            assert (contour != null);
            for (short j = 0; j < sommets; j++) {
                Point2D.Double p = new Point2D.Double();
                int nNoeud = contour.getContrainte(j, p);
                	// Negative sign; loads accumulate because a point shared by several contours
                	// receives each contribution.
                	Add (2*nNoeud, 0, -p.x*dValeur);
                	Add (2*nNoeud+1, 0, -p.y*dValeur);
            }
        } 
        // application du coefficient de normalisation
        for (i = 0; i < nPoints; i++) {
        	Mul (2*i, 0, coef);
			Mul (2*i+1, 0, coef);
		}
    }

    /** Force construite à partir d'un fichier de variables */
    public Force(final Structure oStruct,
				 final String forceFilename,
				 int choix) throws IOException {
        try (FileReader fVariable = new FileReader(forceFilename)) {
            getForce(oStruct, fVariable, choix);
        }
    }
    
    /** getForce */
    public void getForce(final Structure oStruct,
            			 final Reader fVariable,
                		 int choix) throws IOException {

        assert (oStruct != null);
        assert (oStruct.getNbVariable() == 1);
        // Initialisation de la matrice des forces par rapport au nombre de forces par sommet 
        // x et y (2) par rapport à une seule variable (ici la force)
        int nPoints = oStruct.getPoints().getNbPoint();
        init (nPoints<<1, oStruct.getNbVariable(), true);
        BufferedReader r = new BufferedReader(fVariable);
        String ligne = r.readLine().trim();
        String[] tokens = ligne.split("\\s+");
        // The header's second token is the variable index suggested by the file.
        int nChoix = Integer.parseInt(tokens [1]);
        // on saute les lignes vides jusqu'à la ligne du nombre de variables
        while((ligne = r.readLine().trim()).isEmpty());
        tokens = ligne.trim().split("\\s+");
        short nVariable = Short.parseShort(tokens[1]); // nombre de variables au sein du fichier
        // choix == -1 : on utilise le choix indiqué dans le fichier s'il est valide
        if(choix == -1 && nChoix >= 0 && nChoix < nVariable) {
            choix = nChoix;
        }
        else {
            // sinon on garde choix s'il est valide, 0 par défaut
            choix = (choix > -1 && choix < nVariable) ? choix : 0; 
        }
        // bloc optionnel des libellés, commence par '{'
        ligne = r.readLine().trim();
        // Without a label block, this line is already the line-count header, and libelle stays
        // null.
        if(ligne.startsWith("{")) {
            int iLibelle = 0;
            // lecture des libellés des variables
            while(iLibelle < nVariable) {
                ligne = r.readLine().trim(); // libellé de la variable
                if(iLibelle == choix) {
                    libelle = ligne.replace("\"", "");
                }
                iLibelle++;
            }
            ligne = r.readLine(); // lecture de la ligne '}'
            
            while((ligne = r.readLine().trim()).isEmpty());
        }

        tokens = ligne.trim().split("\\s+");
        short nLigne = Short.parseShort(tokens[1]); // nombre de ligne correspondant 
        ligne = r.readLine();
        // With assertions off, a mismatched count silently leaves the vector at its initial
        // values.
        assert (nLigne == oStruct.getNbContour());
        if(nLigne == oStruct.getNbContour()) {
            // Loads here are scaled by 1/1000, unlike the feature-based constructor, which uses 1.
            double coef = 0.001;
            double[] aVariable = new double[nLigne];
            dMoy = 0d;
                       
            // 1ère lecture du fichier : lecture des valeurs de la force 
            for (short j = 0; j < nLigne; j++) {
                ligne = r.readLine().trim();
                tokens = ligne.split("\\s+");
                // Token index is the variable column, so each line needs at least choix + 1
                // values.
                double dValeur = Double.parseDouble(tokens[choix]);
                dMoy += dValeur;
                aVariable[j] = dValeur ;
            }
            dMoy /= nLigne;
	    
            // affectation de la force aux points contraints
            r.readLine();
            for (short i = 0; i < nLigne; i++) {
                Bordure contour = oStruct.getContour(i);
                int sommets = contour.getSommet();
                double Valeur = (aVariable[i] - dMoy);
                assert (contour != null);
                for (short j = 0; j < sommets; j++) {
                    Point2D.Double p = new Point2D.Double();
                    int nNoeud = contour.getContrainte(j, p);
                    // nNoeud << 1 equals 2 * nNoeud, the x row of that point.
                    Add (nNoeud<<1, 0, -p.x*Valeur);
                    Add ((nNoeud<<1)+1, 0, -p.y*Valeur);
                }
            } 
	     // application du coefficient de normalisation
            for (int i = 0; i < nPoints; i++) {
                Mul (i<<1, 0, coef);
		Mul ((i<<1)+1, 0, coef);
		
            }
        }
    }
}
