/*
 * Stand-in for the maker's map library (not served by any registry), which renders layers:
 * colours for the values between a minimum and a maximum, linear between the colours. With a
 * middle value, the minimum takes the first colour, the middle the middle one and the maximum
 * the last.
 */
package org.beldelin.drawshape.style.table;

import java.awt.Color;
import java.util.Iterator;

public class ColorRamp {

    /** green, a light middle, red */
    public static final Color[] RAMP_SYM_GREEN_RED = {new Color(0, 140, 0), new Color(255, 255, 200), new Color(200, 0, 0)};

    private final Color[] colors;
    private double min, middle = Double.NaN, max;

    public ColorRamp(Color[] colors) {
        this.colors = colors;
    }

    public ColorRamp(Color[] colors, double min, double middle, double max) {
        this(colors);
        this.min = min;
        this.middle = middle;
        this.max = max;
    }

    /** takes the minimum and the maximum of the values */
    public void setBounds(Iterator<?> values) {
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        while (values.hasNext()) {
            double v = ((Number) values.next()).doubleValue();
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
    }

    public double getMinValue() {
        return min;
    }

    public double getMaxValue() {
        return max;
    }

    /** the colour of value; the first colour when it is not a number */
    public Color getColor(Object value) {
        if (colors.length == 1 || !(value instanceof Number))
            return colors[0];
        double v = ((Number) value).doubleValue();
        double t = Double.isNaN(middle) ? (v - min) / (max - min)
                : v < middle ? (v - min) / (middle - min) / 2 : 0.5 + (v - middle) / (max - middle) / 2;
        t = (Double.isNaN(t) ? 0.5 : Math.max(0, Math.min(1, t))) * (colors.length - 1);
        int i = Math.min((int) t, colors.length - 2);
        double a = t - i;
        Color c1 = colors[i], c2 = colors[i + 1];
        return new Color((int) Math.round(c1.getRed() + a * (c2.getRed() - c1.getRed())),
                (int) Math.round(c1.getGreen() + a * (c2.getGreen() - c1.getGreen())),
                (int) Math.round(c1.getBlue() + a * (c2.getBlue() - c1.getBlue())));
    }
}
