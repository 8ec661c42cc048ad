package org.beldelin.anaplaste;

import org.locationtech.jts.geom.Coordinate;

/**
 * Point fixe de la structure : horizontal fixe le déplacement en x, vertical celui en y.
 * Les champs restent simples, le dialogue des points fixes les enregistre avec XStream.
 */
public class FixedPoint {

    public Coordinate point;
    public boolean horizontal = true, vertical = true;

    public FixedPoint(Coordinate point) {
        this.point = point;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares x and y only, ignoring z and both flags, so a set holds one fixed
        // point per position whatever its flags.
        return obj instanceof FixedPoint && point.equals2D(((FixedPoint) obj).point);
    }

    @Override
    public int hashCode() {
        // Coordinate hashes x and y only, which keeps the hash consistent with equals2D.
        return point.hashCode();
    }

    @Override
    public String toString() {
        return point.x + " ; " + point.y + (horizontal ? " H" : "") + (vertical ? " V" : "");
    }
}
