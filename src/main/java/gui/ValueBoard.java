package gui;

import javax.swing.JPanel;

/**
 * The panel of one output's values in a module window.
 */
public class ValueBoard extends JPanel {
}
