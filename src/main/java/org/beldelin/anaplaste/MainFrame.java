/*
 * Builds the main window and leads the user through the anamorphosis steps in order: open a
 * shapefile into a Project, simplify it, place fixed points by clicking the map or through the
 * fixed point dialog, transform on a chosen attribute, then tune the coefficient with the slider.
 * The Project is the shared state. Each action calls into it, and refresh reads its simplified and
 * transformed flags to enable only the steps they allow and to hand its layers to the viewer.
 * project stays null until a shapefile opens, and each handler that could run before then is
 * disabled or guarded.
 */
package org.beldelin.anaplaste;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.beldelin.common.Util;
import org.beldelin.common.io.IOShape;
import org.beldelin.drawshape.ui.MapViewer;

/**
 * Fenêtre principale : le menu des étapes de l'anamorphose, la carte avec sa liste des couches
 * et le coefficient de déformation.
 */
public class MainFrame extends JFrame {

    ResourceBundle bundle = ResourceBundle.getBundle("org/beldelin/anaplaste/Bundle");
    Project project;
    FixedPointDlg fixedPointDlg;
    /**
     * Set only while resetCoefTransform moves the slider back to 0, so the change listener skips
     * the apply-and-refresh it would otherwise run for that move.
     */
    boolean resettingCoef;

    MapViewer viewer = new MapViewer();
    JMenuItem openMenuItem = new JMenuItem(bundle.getString("MainFrame.openMenuItem.text"));
    JMenuItem simplifyMenuItem = new JMenuItem(bundle.getString("MainFrame.simplifyMenuItem.text"));
    JMenuItem fixedPointMenuItem = new JMenuItem(bundle.getString("MainFrame.fixedPointMenuItem.text"));
    JMenuItem transformMenuItem = new JMenuItem(bundle.getString("MainFrame.transformMenuItem.text"));
    /**
     * Integer positions from -10 to 10, starting at 0; the Project maps a position to the actual
     * coefficient through getCoefTransform.
     */
    JSlider coefSlider = new JSlider(-10, 10, 0);
    JLabel coefLabel = new JLabel(bundle.getString("MainFrame.coefLabel.text"));

    public MainFrame() {
        setTitle(bundle.getString("MainFrame.title"));
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JMenu fileMenu = new JMenu(bundle.getString("MainFrame.fileMenu.text"));
        fileMenu.add(openMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(simplifyMenuItem);
        fileMenu.add(fixedPointMenuItem);
        fileMenu.add(transformMenuItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        setJMenuBar(menuBar);

        openMenuItem.addActionListener(e -> open());
        simplifyMenuItem.addActionListener(e -> simplify());
        // The dialog is kept in a field so that map clicks can refresh its list and a later open
        // can dispose it.
        fixedPointMenuItem.addActionListener(e -> {
            fixedPointDlg = new FixedPointDlg(this, project);
            fixedPointDlg.setVisible(true);
        });
        transformMenuItem.addActionListener(e -> {
            TransformDialog dlg = new TransformDialog(this, project.simpFeatures);
            dlg.setVisible(true);
            // The transform runs only when the dialog's isOk flag is set once setVisible returns;
            // otherwise the project is left as it was.
            if (dlg.isOk)
                project.transform(dlg.attrName, dlg.centerType);
        });
        // un point fixe est ajouté là où on clique, une fois la simplification faite
        viewer.setMapClickListener(c -> {
            // Clicks are ignored until a project is open and simplified; the new point keeps
            // FixedPoint's default of both directions fixed.
            if (project != null && project.simplified) {
                project.addFixedPoint(new FixedPoint(c));
                // Only a dialog opened at least once is refreshed.
                if (fixedPointDlg != null)
                    fixedPointDlg.refreshList();
            }
        });
        coefSlider.addChangeListener(e -> {
            // getValueIsAdjusting skips the intermediate positions of a drag, so the coefficient
            // is applied once on release; a programmatic setValue is not adjusting and does apply.
            if (!resettingCoef && !coefSlider.getValueIsAdjusting() && project != null && project.transformed) {
                applyCoefTransform();
                refresh();
            }
        });

        JPanel coefPanel = new JPanel(new BorderLayout());
        coefPanel.add(coefLabel, BorderLayout.WEST);
        coefPanel.add(coefSlider);
        getContentPane().add(viewer);
        getContentPane().add(coefPanel, BorderLayout.SOUTH);
        setSize(900, 650);
        setLocationRelativeTo(null);
        refresh();
    }

    private void open() {
        File f = Util.getFile(".shp", bundle.getString("MainFrame.shapefile"));
        if (f == null)
            return;
        try {
            // The new Project is built before the old dialog is disposed and the field replaced,
            // so a file that fails to load leaves the current project and its dialog untouched.
            Project prj = new Project(IOShape.loadShapeFile(f.getPath()));
            if (fixedPointDlg != null)
                fixedPointDlg.dispose();
            project = prj;
            project.setUI(this);
        } catch (IOException | RuntimeException e) {
            // Read errors and runtime failures from loading are both shown as the bundle's prefix
            // followed by the exception text; a cancelled chooser has already returned with no
            // message.
            JOptionPane.showMessageDialog(this, bundle.getString("Msg_OpenError") + e.getLocalizedMessage(), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void simplify() {
        // The resolution field starts at the project's current resolution and the minimum surface
        // at 1.
        JTextField resField = new JTextField(String.valueOf(project.getResolution()));
        JTextField surfaceField = new JTextField("1");
        JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
        panel.add(new JLabel(bundle.getString("MainFrame.resolution")));
        panel.add(resField);
        panel.add(new JLabel(bundle.getString("MainFrame.surfaceMin")));
        panel.add(surfaceField);
        if (JOptionPane.showConfirmDialog(this, panel, bundle.getString("Simplification"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        double res;
        int surfaceMin;
        try {
            res = Double.parseDouble(resField.getText().trim());
            // The minimum surface must be a whole number: "abc" for the resolution, or "1.5" for
            // the minimum surface, shows the not-a-number message and leaves the project
            // unsimplified.
            surfaceMin = Integer.parseInt(surfaceField.getText().trim());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, bundle.getString("Msg_NotANumber"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        project.simplify(res, surfaceMin);
    }

    private void applyCoefTransform() {
        // Reads the current slider position, so the same code serves the listener and the reset to
        // 0.
        double coef = project.getCoefTransform(coefSlider.getValue());
        project.changeCoefTransform(coef);
        // %.4g keeps four significant digits, e.g. a coefficient of 0.0123456 is shown as 0.01235.
        coefLabel.setText(bundle.getString("MainFrame.coefLabel.text") + " " + String.format("%.4g", coef));
    }

    /** Remet le coefficient de déformation à sa valeur par défaut, après une transformation */
    public void resetCoefTransform() {
        // la transformation rafraîchit les couches ensuite : pas de rafraîchissement ici
        resettingCoef = true;
        coefSlider.setValue(0);
        resettingCoef = false;
        // Applies the coefficient for position 0 once after the guarded move; if the slider was
        // already at 0, setValue fires no change and this call still applies it.
        applyCoefTransform();
    }

    /** Affiche les couches du projet et active les étapes que son état permet */
    public void refresh() {
        // Open is never disabled; simplify needs a project, fixed points and transform need a
        // simplified one, and the slider a transformed one.
        simplifyMenuItem.setEnabled(project != null);
        fixedPointMenuItem.setEnabled(project != null && project.simplified);
        transformMenuItem.setEnabled(project != null && project.simplified);
        coefSlider.setEnabled(project != null && project.transformed);
        if (project != null)
            viewer.setLayer(project.getProjectLayers());
    }

    /** Redessine la carte */
    public void refreshView() {
        viewer.repaint();
    }

    public static void main(String[] args) {
        // Builds and shows the window on the Swing event thread.
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }
}
