/*
 * Drives MainFrame end to end through its menus, map and dialogs. Each click runs on the event
 * thread while Dialogs answers the modal dialogs it opens. The helpers open, simplify, transform
 * and transformed replay the steps in the order the menus require, and each test then checks the
 * project's state, layers and dialog lists. A fresh frame is built before each test and every
 * window is disposed after it.
 */
package org.beldelin.anaplaste;

import static org.beldelin.anaplaste.Dialogs.file;
import static org.beldelin.anaplaste.Dialogs.find;
import static org.beldelin.anaplaste.Dialogs.message;
import static org.beldelin.anaplaste.Dialogs.onEdt;
import static org.beldelin.anaplaste.Dialogs.option;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.beldelin.data.feature.Feature;
import org.beldelin.drawshape.layer.FeatureLayer;
import org.beldelin.drawshape.layer.GroupLayer;
import org.beldelin.drawshape.layer.Layer;

public class MainFrameTest {

    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org/beldelin/anaplaste/Bundle");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MainFrame frame;

    @Before
    public void start() throws Exception {
        // The frame is created and shown on the event thread, as Swing components require.
        onEdt(() -> {
            frame = new MainFrame();
            frame.setVisible(true);
        });
    }

    @After
    public void close() throws Exception {
        // Disposes the dialogs too, so a fixed point dialog or an unanswered window cannot leak
        // into the next test.
        onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    @Test
    public void startShowsMenuMapAndDisabledSlider() {
        assertEquals(BUNDLE.getString("MainFrame.fileMenu.text"), frame.getJMenuBar().getMenu(0).getText());
        assertTrue(frame.openMenuItem.isEnabled());
        assertFalse(frame.simplifyMenuItem.isEnabled());
        assertFalse(frame.transformMenuItem.isEnabled());
        assertTrue(frame.viewer.isShowing());
        assertFalse(frame.coefSlider.isEnabled());
    }

    @Test
    public void openMakesProjectOfUnitsAndDrawsSource() throws Exception {
        // A cancelled chooser leaves project null and shows no message.
        click(frame.openMenuItem, file(null));
        assertNull(frame.project);

        Object[] msg = new Object[1];
        // An empty file with the .shp extension fails to load: the open error message is shown and
        // project stays null.
        File notShape = tmp.newFile("none.shp");
        click(frame.openMenuItem, file(notShape), message(m -> msg[0] = m));
        assertTrue(msg[0].toString().startsWith(BUNDLE.getString("Msg_OpenError")));
        assertNull(frame.project);

        open();
        // The fixture holds four units. The first project layer is the visible source, and
        // transform stays disabled until simplification.
        assertEquals(4, frame.project.srcFeatures.size());
        Layer source = layers().get(0);
        assertEquals("Source", source.getName());
        assertTrue(source.isVisible());
        assertTrue(frame.simplifyMenuItem.isEnabled());
        assertFalse(frame.transformMenuItem.isEnabled());
    }

    @Test
    public void simplifyRefusesTextThenShowsSimplifiedLayers() throws Exception {
        open();
        String[] prefilled = new String[1];
        Object[] msg = new Object[1];
        click(frame.simplifyMenuItem, d -> {
            // Records the prefilled resolution, then types "abc", which makes parsing fail and
            // brings up the not-a-number message.
            prefilled[0] = find(d, JTextField.class).get(0).getText();
            option(JOptionPane.OK_OPTION, "abc", "0").accept(d);
        }, message(m -> msg[0] = m));
        assertEquals(String.valueOf(frame.project.getResolution()), prefilled[0]);
        assertEquals(BUNDLE.getString("Msg_NotANumber"), msg[0]);
        assertFalse(frame.project.simplified);

        simplify();
        List<Layer> layers = layers();
        // After simplification the source layer at index 0 is hidden, and the simplified group at
        // index 2 is shown with its four named sub-layers.
        assertFalse(layers.get(0).isVisible());
        GroupLayer simp = (GroupLayer) layers.get(2);
        assertTrue(simp.isVisible());
        assertEquals(Arrays.asList("Outline", "Borders", "Grid", "Background"), names(simp));
        assertEquals(4, frame.project.simpFeatures.size());
        // Each simplified unit keeps an area of 1 at resolution 0.1 and minimum surface 0.
        for (Feature f : frame.project.simpFeatures)
            assertEquals(1, f.getGeometry().getArea(), 1e-9);
        assertTrue(frame.transformMenuItem.isEnabled());
    }

    @Test
    public void fixedPointsFromClickAndDialog() throws Exception {
        open();
        simplify();
        // The clickable map is the right side of the viewer's split pane; it is painted once
        // before the synthetic click at its centre pixel.
        JComponent map = (JComponent) ((JSplitPane) frame.viewer.getComponent(0)).getRightComponent();
        onEdt(() -> {
            map.paintImmediately(0, 0, map.getWidth(), map.getHeight());
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, map.getWidth() / 2, map.getHeight() / 2, 1, false));
        });
        FixedPoint centre = new FixedPoint(new Coordinate(1, 1));
        // The centre click is expected at map coordinate (1, 1), and it is the only fixed point so
        // far.
        assertEquals(Arrays.asList(centre), new ArrayList<>(frame.project.fixedPoints));

        onEdt(() -> frame.fixedPointMenuItem.doClick());
        FixedPointDlg dlg = frame.fixedPointDlg;
        JList<?> list = find(dlg, JList.class).get(0);
        assertEquals(1, list.getModel().getSize());

        // Adding the border points brings in (0, 0) among others, and the list follows the
        // project's set; n is kept for the removal checks.
        click(button(dlg, "addBorderButton"));
        int n = frame.project.fixedPoints.size();
        assertTrue(frame.project.fixedPoints.contains(new FixedPoint(new Coordinate(0, 0))));
        assertEquals(n, list.getModel().getSize());

        onEdt(() -> list.setSelectedValue(centre, false));
        // Ticking the first checkbox of the edit dialog clears horizontal and keeps vertical.
        click(button(dlg, "editButton"), d -> {
            find(d, JCheckBox.class).get(0).doClick();
            find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
        });
        FixedPoint edited = (FixedPoint) list.getSelectedValue();
        assertFalse(edited.horizontal);
        assertTrue(edited.vertical);

        // Remove deletes only the selected centre point, leaving one entry fewer.
        click(button(dlg, "removeButton"));
        assertFalse(frame.project.fixedPoints.contains(centre));
        assertEquals(n - 1, list.getModel().getSize());

        click(button(dlg, "removeAllButton"));
        assertTrue(frame.project.fixedPoints.isEmpty());
        assertEquals(0, list.getModel().getSize());
    }

    @Test
    public void fixedPointsSavedAndLoadedBack() throws Exception {
        open();
        simplify();
        onEdt(() -> frame.fixedPointMenuItem.doClick());
        FixedPointDlg dlg = frame.fixedPointDlg;
        click(button(dlg, "addBorderButton"));
        // The list copies the set but shares its points, so clearing vertical on the first one
        // changes that point in the project before it is saved.
        List<FixedPoint> saved = new ArrayList<>(frame.project.fixedPoints);
        saved.get(0).vertical = false;

        click(button(dlg, "saveButton"), file(new File(tmp.getRoot(), "points")));
        // Saving under "points" writes points.xml, so the save adds the extension.
        File xml = new File(tmp.getRoot(), "points.xml");
        assertTrue(xml.length() > 0);

        click(button(dlg, "removeAllButton"));
        // (1, 1) is not a border point. After loading, the set holds the saved points plus this
        // one, so loading adds to the current points instead of replacing them.
        onEdt(() -> frame.project.addFixedPoint(new FixedPoint(new Coordinate(1, 1))));
        click(button(dlg, "loadButton"), file(xml));
        assertEquals(saved.size() + 1, frame.project.fixedPoints.size());
        assertTrue(frame.project.fixedPoints.containsAll(saved));
        // Only the first saved point has vertical false; the loaded copies and the point added by
        // hand keep their flags.
        for (FixedPoint p : frame.project.fixedPoints)
            assertEquals(!p.equals(saved.get(0)), p.vertical);
        assertEquals(saved.size() + 1, find(dlg, JList.class).get(0).getModel().getSize());
    }

    @Test
    public void transformGrowsTheLargeUnitAndShrinksTheOthers() throws Exception {
        transformed();
        assertTrue(frame.coefSlider.isEnabled());
        // After the transform the simplified group at index 2 is hidden. The deformation group at
        // index 3 holds six layers, with Source and Grid hidden.
        GroupLayer deformation = (GroupLayer) layers().get(3);
        assertFalse(layers().get(2).isVisible());
        assertEquals(Arrays.asList("Source", "Outline", "Borders", "Grid", "Background", "Legend"), names(deformation));
        assertFalse(deformation.getLayers().get(0).isVisible());
        assertFalse(deformation.getLayers().get(3).isVisible());
        for (Feature f : ((FeatureLayer) deformation.getLayers().get(2)).getFeatures()) {
            // M is a unit's linear scale, the square root of its transformed over simplified area;
            // an area ratio of 4 gives M = 2. Only the unit whose Z is 4.0 grows.
            double m = ((Number) f.getAttribute("M")).doubleValue();
            assertEquals(f.getAttribute("Z").equals(4.0), m > 1);
            assertEquals(Math.sqrt((Double) f.getAttribute("TransArea") / (Double) f.getAttribute("SimpArea")), m, 1e-9);
        }
    }

    @Test
    public void coefficientChangesTheAmplitudeUntilNextTransform() throws Exception {
        transformed();
        double m0 = largeUnitScale();
        // A programmatic setValue is not adjusting, so the listener applies the coefficient for
        // position 3 at once.
        onEdt(() -> frame.coefSlider.setValue(3));
        assertEquals(frame.project.getCoefTransform(3), frame.project.currentCoef, 0);
        assertTrue(largeUnitScale() > m0);
        assertTrue(frame.coefLabel.getText().endsWith(String.format("%.4g", frame.project.currentCoef)));

        // A new transform resets the slider to 0, and the large unit's scale returns to its value
        // before the change.
        transform();
        assertEquals(0, frame.coefSlider.getValue());
        assertEquals(m0, largeUnitScale(), 1e-9);
    }

    @Test
    public void layersExportTheirGeometries() throws Exception {
        open();
        File source = new File(tmp.getRoot(), "source.txt");
        // Cancelling the export chooser writes no file.
        click(exportItem(layers().get(0)), file(null));
        assertFalse(source.exists());

        click(exportItem(layers().get(0)), file(source));
        // The export is WKT text; the four source units come back as four geometries of total area
        // 4.
        Geometry geom = new WKTReader().read(new String(Files.readAllBytes(source.toPath())));
        assertEquals(4, geom.getNumGeometries());
        assertEquals(4, geom.getArea(), 1e-9);

        simplify();
        File outline = new File(tmp.getRoot(), "outline.txt");
        click(exportItem(((GroupLayer) layers().get(2)).getLayers().get(0)), file(outline));
        // The Outline layer of the simplified group exports the project's boundary.
        assertTrue(new WKTReader().read(new String(Files.readAllBytes(outline.toPath()))).equalsTopo(frame.project.getBoundary()));
    }

    private void open() throws Exception {
        // The fixture is read from the test classpath as a file.
        click(frame.openMenuItem, file(new File(getClass().getResource("/units.shp").toURI())));
    }

    private void simplify() throws Exception {
        // Resolution 0.1 and minimum surface 0, the values the checks on simplified areas rely on.
        click(frame.simplifyMenuItem, option(JOptionPane.OK_OPTION, "0.1", "0"));
    }

    private void transform() throws Exception {
        // The dialog must offer a single attribute, POP, whose range label reads min 1.00 and max
        // 4.00, before OK is pressed.
        click(frame.transformMenuItem, d -> {
            JComboBox<?> attrs = find(d, JComboBox.class).get(0);
            assertEquals(1, attrs.getItemCount());
            attrs.setSelectedItem("POP");
            assertTrue(find(d, JLabel.class).stream().anyMatch(l -> l.getText().startsWith("min : 1.00 - max : 4.00")));
            button(d, "TransformDialog.okButton").doClick();
        });
    }

    private void transformed() throws Exception {
        open();
        simplify();
        // Border fixed points are added directly on the project, on the event thread, before
        // transforming.
        onEdt(() -> frame.project.addBorderFixedPoint());
        transform();
    }

    private double largeUnitScale() {
        GroupLayer deformation = (GroupLayer) layers().get(3);
        // The large unit is found in the Borders layer by its Z value of 4.0.
        for (Feature f : ((FeatureLayer) deformation.getLayers().get(2)).getFeatures())
            if (f.getAttribute("Z").equals(4.0))
                return (Double) f.getAttribute("M");
        throw new AssertionError("no unit of value 4");
    }

    private List<Layer> layers() {
        return frame.project.getProjectLayers().getLayers();
    }

    private static List<String> names(GroupLayer group) {
        List<String> names = new ArrayList<>();
        for (Layer l : group.getLayers())
            names.add(l.getName());
        return names;
    }

    private static AbstractButton exportItem(Layer layer) {
        Component[] items = layer.getContextMenu().getComponents();
        AbstractButton item = (AbstractButton) items[items.length - 1];
        // The export item is the last item of a layer's context menu, matched by its literal text.
        assertEquals("Export géométries...", item.getText());
        return item;
    }

    /** the button of a dialog, by the key of its text */
    private static AbstractButton button(JDialog d, String key) {
        // A key with a dot is a full bundle key, and any other is a FixedPointDlg key:
        // "editButton" looks up FixedPointDlg.editButton.text.
        String text = BUNDLE.getString(key.contains(".") ? key + ".text" : "FixedPointDlg." + key + ".text");
        return find(d, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    @SafeVarargs
    private static void click(AbstractButton button, java.util.function.Consumer<JDialog>... answers) throws Exception {
        // Dialogs starts before the click so that its thread is already watching when doClick
        // opens a modal dialog; done then fails if any answer went unused or threw.
        Dialogs dialogs = new Dialogs(answers);
        onEdt(button::doClick);
        dialogs.done();
    }
}
