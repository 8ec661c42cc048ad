package org.beldelin.anaplaste;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Runs the program's actions on the event thread and answers, from a thread of its own, the
 * modal dialogs that they open, so that no test is left waiting on one.
 */
final class Dialogs {

    private final Thread thread;
    private volatile Throwable error;

    /** answers the next modal dialogs, one action each, in order */
    @SafeVarargs
    Dialogs(Consumer<JDialog>... actions) {
        // This thread waits for each dialog in turn. The answers are posted to the event thread,
        // where Swing components must be used.
        thread = new Thread(() -> {
            JDialog last = null;
            for (Consumer<JDialog> action : actions) {
                // The previous dialog is excluded because it can still be showing until its answer
                // has run.
                JDialog d = waitForDialog(last);
                if (d == null)
                    return;
                // Each answer is posted from here rather than run on this thread.
                SwingUtilities.invokeLater(() -> {
                    try {
                        action.accept(d);
                    } catch (Throwable t) {
                        // The error is kept for done(). The dialog is disposed so that the modal
                        // call on the event thread returns.
                        error = t;
                        d.dispose();
                    }
                });
                last = d;
            }
        });
        // Daemon, so a thread still waiting cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** fails unless every action was used */
    void done() throws InterruptedException {
        // The remaining actions get up to 10 s. A thread still alive means a dialog never opened.
        thread.join(10000);
        assertTrue("a dialog that was expected did not open", !thread.isAlive());
        if (error != null)
            throw new AssertionError(error);
    }

    private static JDialog waitForDialog(JDialog last) {
        // 600 waits of 50 ms give up after about 30 s.
        for (int i = 0; i < 600; i++) {
            // Only showing modal dialogs are answered. The frame and modeless windows are never
            // answered.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w != last && w.isShowing() && ((JDialog) w).isModal())
                    return (JDialog) w;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /** runs action on the event thread and waits for it, dialogs included */
    static void onEdt(Runnable action) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Throwable[] error = new Throwable[1];
        // invokeLater is used rather than invokeAndWait, so that this thread can time out and
        // close the dialogs left open.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                error[0] = t;
            }
            latch.countDown();
        });
        if (!latch.await(30, TimeUnit.SECONDS)) {
            // closes the dialogs that no test answers, so that the next tests can run
            List<Object> messages = new ArrayList<>();
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
                    // The messages are read before disposing, so that the failure shows what was
                    // asked.
                    find((JDialog) w, JOptionPane.class).forEach(p -> messages.add(p.getMessage()));
                    w.dispose();
                }
            fail("the action waits on dialogs that no test answers: " + messages);
        }
        if (error[0] != null)
            throw new AssertionError(error[0]);
    }

    /** a file dialog: chooses f, or cancels when f is null */
    static Consumer<JDialog> file(File f) {
        return d -> {
            // The dialog must hold a file chooser, or get(0) throws.
            JFileChooser chooser = find(d, JFileChooser.class).get(0);
            if (f == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(f);
                chooser.approveSelection();
            }
        };
    }

    /** an option dialog: fills its text fields in order, then answers value */
    static Consumer<JDialog> option(Object value, String... texts) {
        return d -> {
            List<JTextField> fields = find(d, JTextField.class);
            for (int i = 0; i < texts.length; i++)
                fields.get(i).setText(texts[i]);
            // Setting the value closes the option pane's dialog and becomes what showConfirmDialog
            // returns.
            find(d, JOptionPane.class).get(0).setValue(value);
        };
    }

    /** a message dialog: hands its message to seen, then closes it */
    static Consumer<JDialog> message(Consumer<Object> seen) {
        return d -> {
            JOptionPane pane = find(d, JOptionPane.class).get(0);
            seen.accept(pane.getMessage());
            pane.setValue(JOptionPane.OK_OPTION);
        };
    }

    /**
     * The search is depth first in component order, so fields come in layout order. option()
     * relies on this to fill them.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }
}
