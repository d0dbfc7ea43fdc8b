package types;

import javax.swing.JDialog;

/**
 * Base of the program's assistants: dialogs that the "Assistenten" menu opens by their key.
 */
public class Assistant extends JDialog {

    /** where the assistant belongs, e.g. "SYSTEM" or "HELPER" */
    public String assistantTarget = "";
    /** the untranslated name by which getAssistants finds it */
    public String assistantKey = "";
    public String assistantName = "";
    public boolean classInitialized = false;
    /** true when the assistant can't be used through the USB interface */
    public boolean ftxUsbUsedBlocked = false;

    /**
     * Builds the dialog on its first call and shows it.
     */
    public void init() {
    }

    public void expose() {
        init();
    }
}
