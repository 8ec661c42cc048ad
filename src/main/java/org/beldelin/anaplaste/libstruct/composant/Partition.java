/*
 * Holds a fixed-size array of intervals, each carrying start, end, first and last integers. The
 * intervals are filled lazily by the setters or by Charge, and Sauve writes them in the same
 * four-column order that Charge reads. Sauve and Charge process nPartition entries, which
 * setPartition can change independently of the array length, while getLargeur scans the whole
 * array.
 */
package org.beldelin.anaplaste.libstruct.composant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

public class Partition {
    Part[] aPartition;
    /**
     * Number of parts handled by Charge and Sauve; it must not exceed aPartition.length.
     */
    int nPartition;

    public class Part {
        int first,last, start, end;
    }
    
    public Partition(int npart) {
        aPartition = new Part[npart];
        nPartition = npart;
    }
    
    public Partition(int npart, BufferedReader fPart) throws IOException {
        this(npart);
        Charge(fPart);
    }
    
    /**
     * Returns the widest last - first + 1 over every slot, or 0 for an empty array; e.g. first 3
     * and last 7 give 5. Every slot must hold a Part, or the access throws.
     */
    public int getLargeur() {
        int nMaximum = 0;
        
        for (int i = 0; i < aPartition.length; i++) {
            int nLargeur = aPartition[i].last - aPartition[i].first + 1;
            if (nLargeur > nMaximum)
                nMaximum = nLargeur;
        }
        return nMaximum;
    }
    
    public int getNbPartition() {
        return nPartition;
    }
    
    public void setPartition(int i) {
        nPartition = i;
    }
    
    public int getDepart(int i) {
        return aPartition[i].start;
    }
    
    public void setDepart(int i, int a) {
        // Slots start null: each setter creates the Part on first use, whereas the getters throw
        // on a slot that was never set.
        if (aPartition[i]==null)
            aPartition[i] = new Part();
        aPartition[i].start = a;
    }
    
    public int getFin(int i) {
        return aPartition[i].end;
    }
    
    public void setFin(int i, int a) {
        if (aPartition[i]==null)
            aPartition[i] = new Part();
        aPartition[i].end = a;
    }
    
    public int getPremier(int i) {
        return aPartition[i].first;
    }
    
    public void setPremier(int i, int a) {
        if (aPartition[i]==null)
            aPartition[i] = new Part();
        aPartition[i].first = a;
    }
    
    public int getDernier(int i) {
        return aPartition[i].last;
    }
    
    public void setDernier(int i, int a) {
        if (aPartition[i]==null)
            aPartition[i] = new Part();
        aPartition[i].last = a;
    }
    
    
    public void Sauve(Writer fSauve) throws IOException {
        for (int i = 0; i < getNbPartition(); i++)
            fSauve.write("\t"+aPartition[i].start+"\t"+aPartition[i].end+"\t"+aPartition[i].first+"\t"+aPartition[i].last+"\n");
    }
    
    public void Charge(BufferedReader r) throws IOException {
        for (int i = 0; i < getNbPartition(); i++) {
            // Each line holds start, end, first and last in that order, matching Sauve; fewer than
            // four tokens raise an index exception.
            String[] tokens = r.readLine().trim().split("\\s+");
            if (aPartition[i]==null)
                aPartition[i]=new Part();
            aPartition[i].start = Integer.parseInt(tokens[0]);
            aPartition[i].end = Integer.parseInt(tokens[1]);
            aPartition[i].first = Integer.parseInt(tokens[2]);
            aPartition[i].last = Integer.parseInt(tokens[3]);
        }
    }
}
