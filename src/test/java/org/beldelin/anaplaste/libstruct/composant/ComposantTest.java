/*
 * Checks the structure's components, built from the MemMorpheTest squares. A force read from a
 * variable file is compared with one built from the units. Each part goes through a text save and
 * load round trip, including more rows than a short can count, and the matrix inverse is checked
 * on singular and regular cases.
 */
package org.beldelin.anaplaste.libstruct.composant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.beldelin.anaplaste.libstruct.MemMorpheTest;

public class ComposantTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets its own structure.
     */
    private final Structure structure = MemMorpheTest.structGen().createStructure();

    @Test
    public void forceFromVariableFileFollowsValuesLessMean() throws IOException {
        Force expected = new Force(structure, MemMorpheTest.UNITS, "POP", 1);
        expected.Mul(0.001);
        // Four rows of two variables; the first column, 4 1 1 1, matches the POP values of the
        // four units.
        String values = "Lignes 4\n{\n4 1\n1 1\n1 1\n1 4\n}\n";

        File labelled = tmp.newFile();
        Files.write(labelled.toPath(), ("Choix 0\n\nVariables 2\n{\n\"pop\"\n\"other\"\n}\n\n" + values).getBytes());
        // With -1 the column comes from the file's Choix 0, and the label "pop" from the quoted
        // names.
        Force suggested = new Force(structure, labelled.getPath(), -1);
        assertEquals("pop", suggested.libelle);
        // Guards against a pass in which both forces are all zero.
        assertTrue(Arrays.stream(expected.getMemoire()).anyMatch(v -> v != 0));
        assertEquals(Arrays.toString(expected.getMemoire()), Arrays.toString(suggested.getMemoire()));

        File plain = tmp.newFile();
        Files.write(plain.toPath(), ("Choix 1\nVariables 2\n" + values).getBytes());
        // An explicit column 0 overrides Choix 1, whose column 1 1 1 4 would give another force;
        // the file has no quoted names, so there is no label.
        Force chosen = new Force(structure, plain.getPath(), 0);
        assertNull(chosen.libelle);
        assertEquals(Arrays.toString(expected.getMemoire()), Arrays.toString(chosen.getMemoire()));
    }

    @Test
    public void partsSavedAsTextAreLoadedBack() throws IOException {
        Points points = structure.getPoints();
        String text = save(points::Sauve);
        // Each part is saved, reloaded from that text and saved again; equal text means loading
        // restores all that saving writes.
        assertEquals(text, save(new Points(points.getNbPoint(), reader(text))::Sauve));

        Element elements = structure.getElements();
        text = save(elements::Sauve);
        assertEquals(text, save(new Element(elements.getNbElement(), reader(text))::Sauve));

        Partition parts = structure.getPartitions();
        text = save(parts::Sauve);
        assertEquals(text, save(new Partition(parts.getNbPartition(), reader(text))::Sauve));

        Fixe fixe = structure.getFixations();
        text = save(fixe::Sauve);
        assertEquals(text, save(new Fixe(fixe.getNbFixation(), reader(text))::Sauve));

        Bordure contour = structure.getContour(0);
        text = save(contour::saveBordure);
        Bordure loaded = new Bordure(reader(text));
        assertEquals(text, save(loaded::saveBordure));
        assertEquals(Arrays.toString(contour.getListeSommet()), Arrays.toString(loaded.getListeSommet()));

        Matrice force = new Force(structure, MemMorpheTest.UNITS, "POP", 2);
        text = save(force::Sauve);
        assertEquals(text, save(new Matrice(force.getLigne(), force.getColonne(), new StringReader(text))::Sauve));
    }

    @Test
    public void partsOfMoreThan32767RowsSavedAsTextAreLoadedBack() throws IOException {
        // 40000 rows, above 32767, the largest short.
        int n = 40000;
        Element elements = new Element(n);
        for (int i = 0; i < n; i++)
            elements.addElement(i, i, i + 1, i + 2, 0, 1, 0);
        String text = save(elements::Sauve);
        assertEquals(text, save(new Element(n, reader(text))::Sauve));

        Matrice column = new Matrice(n, 1);
        for (int i = 0; i < n; i++)
            column.Val(i, 0, i);
        text = save(column::Sauve);
        assertEquals(text, save(new Matrice(n, 1, new StringReader(text))::Sauve));
    }

    @Test
    public void inverseIsNullForSingularMatrices() throws IOException {
        // The zero matrix and a matrix with two equal rows are both singular and give null.
        assertNull(new Matrice(2, 2, new StringReader("0 0\n0 0\n")).Inv());
        assertNull(new Matrice(2, 2, new StringReader("1 2\n1 2\n")).Inv());
        Matrice inverse = new Matrice(2, 2, new StringReader("4 7\n2 6\n")).Inv();
        // det = 4 * 6 - 7 * 2 = 10, so the inverse is (6, -7, -2, 4) / 10, read row by row.
        assertArrayEquals(new double[] {0.6, -0.7, -0.2, 0.4}, inverse.getMemoire(), 1e-9);
    }

    /**
     * Lets each part's save method be passed as a method reference that writes into a
     * StringWriter.
     */
    interface Saver {
        void save(java.io.Writer w) throws IOException;
    }

    private static String save(Saver saver) throws IOException {
        StringWriter w = new StringWriter();
        saver.save(w);
        return w.toString();
    }

    private static BufferedReader reader(String text) {
        return new BufferedReader(new StringReader(text));
    }
}
