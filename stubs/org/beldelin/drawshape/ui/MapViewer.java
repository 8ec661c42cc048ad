/*
 * Stand-in for the map view of the maker's map library (not served by any registry), which
 * renders layers: the visible layers painted with Java2D, fitted to the layers' bounds, and a
 * layer list where a click shows or hides a layer and a right click opens its context menu. A
 * click on the map hands its map coordinate to the listener.
 */
package org.beldelin.drawshape.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.locationtech.jts.awt.PointShapeFactory;
import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Coordinate;
import org.beldelin.drawshape.layer.GroupLayer;
import org.beldelin.drawshape.layer.Layer;

public class MapViewer extends JPanel {

    private static final int MARGIN = 40;

    private GroupLayer root;
    private final DefaultListModel<Layer> listModel = new DefaultListModel<>();
    private final Map<Layer, Integer> depths = new HashMap<>();
    private final JList<Layer> layerList = new JList<>(listModel);
    private AffineTransform transform = new AffineTransform();
    private Consumer<Coordinate> clickListener;

    private final JPanel map = new JPanel() {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            paintMap((Graphics2D) g);
        }
    };

    public MapViewer() {
        super(new BorderLayout());
        map.setBackground(java.awt.Color.WHITE);
        layerList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                Layer layer = (Layer) value;
                JCheckBox box = new JCheckBox(layer.getName(), layer.isVisible());
                box.setBorder(BorderFactory.createEmptyBorder(0, 16 * depths.get(layer), 0, 0));
                box.setOpaque(false);
                return box;
            }
        });
        layerList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int i = layerList.locationToIndex(e.getPoint());
                if (i < 0)
                    return;
                Layer layer = listModel.get(i);
                if (SwingUtilities.isRightMouseButton(e)) {
                    layer.getContextMenu().show(layerList, e.getX(), e.getY());
                } else {
                    layer.setVisible(!layer.isVisible());
                    MapViewer.this.repaint();
                }
            }
        });
        map.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (clickListener == null || root == null)
                    return;
                try {
                    Point2D p = transform.inverseTransform(e.getPoint(), null);
                    clickListener.accept(new Coordinate(p.getX(), p.getY()));
                } catch (NoninvertibleTransformException ex) {
                    // nothing is drawn yet
                }
            }
        });
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(layerList), map);
        split.setDividerLocation(180);
        add(split);
    }

    /** shows the layers of root */
    public void setLayer(GroupLayer root) {
        this.root = root;
        listModel.clear();
        depths.clear();
        addToList(root, 0);
        repaint();
    }

    private void addToList(Layer layer, int depth) {
        listModel.addElement(layer);
        depths.put(layer, depth);
        if (layer instanceof GroupLayer)
            for (Layer l : ((GroupLayer) layer).getLayers())
                addToList(l, depth + 1);
    }

    /** the listener gets the map coordinate of each click on the map */
    public void setMapClickListener(Consumer<Coordinate> listener) {
        clickListener = listener;
    }

    private void paintMap(Graphics2D g) {
        Rectangle2D bounds = root == null ? null : root.getBounds();
        if (bounds == null)
            return;
        double scale = Math.min((map.getWidth() - 2 * MARGIN) / bounds.getWidth(), (map.getHeight() - 2 * MARGIN) / bounds.getHeight());
        transform = new AffineTransform();
        transform.translate(map.getWidth() / 2.0, map.getHeight() / 2.0);
        transform.scale(scale, -scale);
        transform.translate(-bounds.getCenterX(), -bounds.getCenterY());
        ShapeWriter writer = new ShapeWriter((src, dest) -> transform.transform(new Point2D.Double(src.x, src.y), dest),
                new PointShapeFactory.Circle(7));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (root.isVisible())
            root.draw(g, writer);
    }
}
