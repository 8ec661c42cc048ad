/*
 * A modal dialog that lets the user pick a numeric attribute of a feature list and a centring
 * mode, and previews that attribute's minimum, maximum and centre. The constructor builds the
 * form, lists the first feature's numeric attributes, then runs the attribute handler once so the
 * preview is filled before the dialog is shown. Changing the attribute or any of the three radio
 * buttons reruns that same handler. OK copies the choice into the public fields and sets isOk.
 * Cancel and the window's close box only dispose the dialog. The caller reads the fields after the
 * modal dialog returns.
 */
package org.beldelin.anaplaste;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.beldelin.data.feature.Feature;
import org.beldelin.drawshape.style.table.FeatureAttributeCollection;

/**
 * Boite de dialogue pour définir les paramètres de transformation de la structure :
 * la variable poids.
 * 
 */
public class TransformDialog extends javax.swing.JDialog {
    
    /** true si l'utilisateur a cliqué sur ok */
    public boolean isOk = false;
    /** Nom de la variable choisie */
    public String attrName;
    /** 1 : moyenne, 2 : médiane, 3 : pas de transformation */
    public int centerType;
    /**
     * Feature list read again by the preview handler on every change of attribute or mode.
     */
    List<? extends Feature> features;


    /** Creates new form TransformDialog */
    public TransformDialog(java.awt.Frame parent, List<? extends Feature> features) {
        // The true argument makes the dialog modal, so the caller's setVisible(true) blocks until
        // OK, cancel or the close box disposes it.
        super(parent, true);
        initComponents();
        setLocationRelativeTo(parent);
        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
        
        this.features = features;
        // Attribute names come from the first feature only, so every feature is expected to carry
        // the same attributes. An empty list throws IndexOutOfBoundsException here. Only the
        // attributes whose values are numbers are listed.
        List<String> names = new ArrayList<>();
        for(String name : features.get(0).getAttributeNames())
            if(features.get(0).getAttribute(name) instanceof Number)
                names.add(name);
        // With no numeric attribute the model is empty, so getSelectedItem returns null and the
        // next call throws NullPointerException.
        attrComboBox.setModel(new javax.swing.DefaultComboBoxModel(names.toArray()));
        // Fills the preview for the first listed attribute. The handler does not read its event
        // argument, so null is accepted.
        attrComboBoxActionPerformed(null);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        buttonGroup1 = new javax.swing.ButtonGroup();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        attrComboBox = new javax.swing.JComboBox();
        jPanel1 = new javax.swing.JPanel();
        meanRadioButton = new javax.swing.JRadioButton();
        medianRadioButton = new javax.swing.JRadioButton();
        noneRadioButton = new javax.swing.JRadioButton();
        infoLabel = new javax.swing.JLabel();

        // Closing from the title bar disposes without touching isOk, so it acts like cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Every visible text comes from this bundle. A missing key throws MissingResourceException
        // while the dialog is being built.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("org/beldelin/anaplaste/Bundle"); // NOI18N
        setTitle(bundle.getString("TransformDialog.title")); // NOI18N
        okButton.setText(bundle.getString("TransformDialog.okButton.text")); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText(bundle.getString("TransformDialog.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jLabel1.setText(bundle.getString("TransformDialog.jLabel1.text")); // NOI18N
        attrComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                attrComboBoxActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("TransformDialog.jPanel1.border.title"))); // NOI18N
        // Mean starts selected, so the first preview computes a mean. Because one button in the
        // group is always selected, centerType is always set to 1, 2 or 3 on OK.
        buttonGroup1.add(meanRadioButton);
        meanRadioButton.setSelected(true);
        meanRadioButton.setText(bundle.getString("TransformDialog.meanRadioButton.text")); // NOI18N
        // All three radio buttons route to centerActionPerformed, which only recomputes the
        // preview with the new mode.
        meanRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                centerActionPerformed(evt);
            }
        });

        buttonGroup1.add(medianRadioButton);
        medianRadioButton.setText(bundle.getString("TransformDialog.medianRadioButton.text")); // NOI18N
        medianRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                centerActionPerformed(evt);
            }
        });

        buttonGroup1.add(noneRadioButton);
        noneRadioButton.setText(bundle.getString("TransformDialog.noneRadioButton.text")); // NOI18N
        noneRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                centerActionPerformed(evt);
            }
        });

        // The inner panel stacks the three radio buttons vertically, left-aligned.
        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(meanRadioButton)
                    .add(medianRadioButton)
                    .add(noneRadioButton))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(meanRadioButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(medianRadioButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(noneRadioButton))
        );

        infoLabel.setText(bundle.getString("TransformDialog.infoLabel.text")); // NOI18N

        // Content layout from top to bottom: label and combo box, info line, radio panel, then the
        // OK and Cancel buttons.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                            .add(23, 23, 23)
                            .add(infoLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE))
                        .add(layout.createSequentialGroup()
                            .addContainerGap()
                            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(layout.createSequentialGroup()
                                    .add(jLabel1)
                                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                    .add(attrComboBox, 0, 215, Short.MAX_VALUE)))))
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(okButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 67, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(cancelButton)))
                .addContainerGap())
        );
        // Gives the OK and Cancel buttons the same width.
        layout.linkSize(new java.awt.Component[] {cancelButton, okButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(attrComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(infoLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 19, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(33, 33, 33)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(cancelButton)
                    .add(okButton))
                .addContainerGap())
        );
        // pack runs here so the dialog already has its final size when the constructor centres it
        // with setLocationRelativeTo.
        pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // attrName is re-read even though the preview has already set it, so the field holds the
        // attribute shown at the moment OK is pressed.
        attrName = attrComboBox.getSelectedItem().toString();
        centerType = meanRadioButton.isSelected() ? 1 : ( medianRadioButton.isSelected() ? 2 : 3 );
        // isOk is set before dispose, so it is already true when the caller's blocking setVisible
        // returns.
        isOk = true;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Only disposes. attrName still holds the last previewed attribute, not null, so callers
        // must test isOk rather than attrName.
        setVisible(false);
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Rebuilds the info line with min, max and centre of the selected attribute under the current
     * centre mode. When mean or median is selected, values are cast to Number; only numeric
     * attributes are listed.
     */
    private void attrComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_attrComboBoxActionPerformed
        // Each preview overwrites attrName, which is why the field is non-null even after cancel.
        attrName = attrComboBox.getSelectedItem().toString();
        FeatureAttributeCollection attrs = new FeatureAttributeCollection<Number>(features, attrName);
        // min and max use the values' natural ordering, so the values must be mutually Comparable.
        // For example, values 3, 7 and 1 show min 1 and max 7.
        Object min = Collections.min(new FeatureAttributeCollection(features, attrName));
        Object max = Collections.max(new FeatureAttributeCollection(features, attrName));
        // Stays 0 in "none" mode, so the label then shows a centre of 0.00000.
        double centre = 0;
        
        if(meanRadioButton.isSelected()) {
            // Sums the values and divides by the feature count. For example, 2, 4 and 9 give 15 /
            // 3 = 5. This equals the mean when the collection yields one value per feature.
            double s=0;
            for(Number n: new FeatureAttributeCollection<Number>(features, attrName))
                s += n.doubleValue();
            centre = s/features.size();
        } else if(medianRadioButton.isSelected()) {
            // Sorts a list of the values and takes the element at index size/2. Five values give
            // index 2, the true middle. For the four values 1, 2, 3, 4 it takes index 2, the value
            // 3: the upper middle, with no averaging.
            List lst = new ArrayList(attrs);
            Collections.sort(lst);
            centre = ((Number) lst.get(lst.size()/2)).doubleValue();
        }
        
        // %g uses six significant digits and the default locale, so 5.0 prints as 5.00000 and the
        // decimal separator follows the locale. min and max are printed with their own toString.
        infoLabel.setText("min : " +min+" - max : " + max + " - centre : " + String.format("%g", centre));
    }//GEN-LAST:event_attrComboBoxActionPerformed

    private void centerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_centerActionPerformed
        // Recomputes the preview for the current attribute under the newly selected mode.
        attrComboBoxActionPerformed(evt);
    }//GEN-LAST:event_centerActionPerformed
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox attrComboBox;
    /**
     * Makes the three radio buttons mutually exclusive.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel infoLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JRadioButton meanRadioButton;
    private javax.swing.JRadioButton medianRadioButton;
    private javax.swing.JRadioButton noneRadioButton;
    private javax.swing.JButton okButton;
    // End of variables declaration//GEN-END:variables
    
}
