package types;

import javax.swing.JFrame;

/**
 * The frame of a window of the program (start screen or module window).
 */
public class WindowStructureInfo {
    public JFrame frame;

    public WindowStructureInfo(JFrame frame) {
        this.frame = frame;
    }
}
