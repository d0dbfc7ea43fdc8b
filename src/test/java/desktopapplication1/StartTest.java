/*
 * Starts the whole application through main. Checks that a connect dialog appears with the version
 * in its title and "Automatisch" as the first port choice, while the main frame is showing. find
 * searches a container tree by component name and is used by other tests too.
 */
package desktopapplication1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

public class StartTest {

    /**
     * Searches depth-first and returns the first match in component order, or null when none
     * matches. Components without a name never match.
     */
    public static Component find(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static ConnectBox waitForConnectBox() throws InterruptedException {
        // 200 tries 100 ms apart give about 20 seconds. If no ConnectBox is showing by then, null
        // comes back and assertNotNull fails.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof ConnectBox && w.isShowing()) {
                    return (ConnectBox) w;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void startShowsConnectDialogWithAutomaticFirst() throws Exception {
        // The dialog is waited for by polling, not assumed to be there once main returns.
        DesktopApplication1.main(new String[0]);
        ConnectBox box = waitForConnectBox();
        assertNotNull(box, "connect dialog shown");
        assertTrue(box.getTitle().contains(Properties.applicationVersion));
        // The combo box is looked up by its component name, so renaming the component breaks this
        // lookup.
        JComboBox ports = (JComboBox) find(box.getContentPane(), "comboBoxPort");
        assertEquals("Automatisch", ports.getItemAt(0));
        assertTrue(DesktopApplication1.getApplication().getMainFrame().isShowing());
    }
}
