/*
 * Keeps a fixed array of integer points, each with an id, a type and a use count, plus a bounding
 * box that only Charge widens. Points come either from Charge, which reads one x y line per point
 * and sets only the coordinates, or from setPoint, which also resets id, type and count. Sauve
 * writes back the x y lines that Charge reads. Lookups scan the array linearly and skip empty
 * slots.
 */
package org.beldelin.anaplaste.libstruct.composant;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

public class Points {
    Point aPoint[];
    /**
     * The bounds start at 0, so the box always contains the origin: points with x from 10 to 50
     * give xMin 0 and xMax 50.
     */
    int xMin, xMax, yMin, yMax;
    
    public class Point {
        int id, type, compte;
        public int x,y;
    }
    
    public Points( int nPoint) {
        aPoint = new Point[nPoint];
        yMin = 0;
        yMax = 0;
        xMin = 0;
        xMax = 0;
    }
    
    public Points( int nPoint, BufferedReader fPoint) throws IOException {
        this(nPoint);
        Charge(fPoint);
    }
    
    public Dimension getSize() {
        // Each side is the bounding-box extent shifted right by 3, which divides it by 8 rounding
        // down; an extent of 50 gives 6.
        return new Dimension((xMax-xMin)>>3,(yMax-yMin)>>3);
    }
    
    public void Charge(BufferedReader r) throws IOException {
        for (int i = 0; i < aPoint.length; i++) {
            String[] tokens = r.readLine().trim().split("\\s+");
            int x = Integer.parseInt(tokens[0]);
            int y = Integer.parseInt(tokens[1]);
            if (aPoint[i]==null)
                aPoint[i]=new Point();
            aPoint[i].x = x;
            aPoint[i].y = y;
            if (x > xMax)
                xMax = x;
            if (x < xMin)
                xMin = x;
            if (y > yMax)
                yMax = y;
            if (y < yMin)
                yMin = y;
        }
    }
    
    /**
     * Every slot must be filled, or the write throws.
     */
    public void Sauve(Writer fSauve) throws IOException {
        for (int i = 0; i < aPoint.length; i++) {
            fSauve.write("\t"+aPoint[i].x+"\t"+aPoint[i].y+"\n");
        }
    }
    
    public int getIdentificateur(int i) {
        return aPoint[i].id;
    }
    
    public int getNbPoint() {
        return aPoint.length;
    }
    
    public int getCompte(int i) {
        return aPoint[i].compte;
    }
    
    public int getType(int i) {
        return aPoint[i].type;
    }
    
    public Point getPoint(int i) {
        return aPoint[i];
    }
    
    public void getPoint(int i, java.awt.Point p) {
        p.setLocation(aPoint[i].x, aPoint[i].y);
    }
    
    public void setType(int i, int t) {
        aPoint[i].type = t;
    }
    
    /**
     * Does not update the bounding box, so getSize reflects only points loaded by Charge.
     */
    public void setPoint(int i, int x, int y) {
        if (aPoint[i]==null)
            aPoint[i] = new Point();
        aPoint[i].id = i;
        aPoint[i].type = 0;
        aPoint[i].compte = 1;
        aPoint[i].x = x;
        aPoint[i].y = y;
    }
    
    public void setPoint(int i, Point pt) {
        aPoint[i] = pt;
    }
    
    public void addPoint(int i) {
        aPoint[i].compte++;
    }
    
    public void subPoint(int i) {
        aPoint[i].compte--;
    }
    
    public int getPointId(int x, int y) {
        // Returns the stored id of the first point at (x, y), or -1 if none matches; points
        // created by Charge keep the default id 0.
        for (int i = 0; i < aPoint.length; i++) {
            if (aPoint[i] != null)
                if (aPoint[i].x == x && aPoint[i].y == y)
                    return aPoint[i].id;
        }
        return -1;
    }
    
    public int getNbPoint(int y) {
        int nb = 0;
        for (int i = 0; i < aPoint.length; i++) {
            if (aPoint[i] != null)
                if (aPoint[i].y == y)
                    nb++;
        }
        return nb;
    }
}
