/*
 * A modal-capable startup dialog with a logo, a port combo box, Connect and Demo buttons, a
 * read-only log area and a progress bar. The constructor builds the form and then registers the
 * combo model, progress bar, buttons, text area and the dialog itself with the controller
 * singleton, which fills and updates them from elsewhere. Both connect paths first disable the
 * buttons through the controller and then start a ConnectThread, either plain or with a generated
 * demo device map. Closing the window ends the whole process.
 */
package desktopapplication1;

import Algorithms.ConnectThread;

import Control.ActionController;

import db.DeviceMap;
import db.KDictionary;

import java.awt.SplashScreen;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.text.DefaultCaret;

public class ConnectBox extends javax.swing.JDialog {
    ActionController actionController = ActionController.getInstance();
    /**
     * The controller fills the port entries through this model, and initComponents sets the same
     * instance on the combo box, so the list shows what the controller puts in.
     */
    DefaultComboBoxModel cbModelPort = new DefaultComboBoxModel();

    /** Creates new form ConnectBox */
    public ConnectBox(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        actionController.setCBPortModel(cbModelPort);
        initComponents();

        // The Demo button is hidden, but demo() stays public and can still be called directly.
        DemoModeButton.setVisible(false);
        // These lines run after initComponents and override the colours it set: the panel changes
        // from (30,18,14) to (30,18,13), and the label background from a light colour to the same
        // dark one.
        jLabel1.setBackground(new java.awt.Color(30, 18, 13));
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/desktopapplication1/resources/KraftwerK_Logo_weiss_transparenz.png")));
        jPanel1.setBackground(new java.awt.Color(30, 18, 13));

        // getSplashScreen returns null when no startup splash was configured, so the close only
        // happens when a splash is present.
        SplashScreen splash = SplashScreen.getSplashScreen();
        if(splash!=null){
            splash.close();
        }
       // Hands the controller the widgets it updates during connecting; these calls must come
       // after initComponents, because before it the fields are still null.
       this.actionController.setProgressBar(jProgressBar1);
       this.actionController.setConnectBoxButtons(ConnectButton,DemoModeButton);

       ConnectButton.requestFocus();

       actionController.setConnectBoxInfo(this, jTextArea1);

       setTitle("KraftwerK ControlPanel " + Properties.applicationVersion + " - www.synthvendor.example");
       // The listener calls System.exit, so closing this dialog quits the program instead of only
       // disposing of it as set in initComponents.
       addWindowListener(new WindowAdapter() {
           @Override
        public void windowClosing(WindowEvent e) {
            System.exit(0);
        }
      });
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Generated form code: it creates the widgets, sets their properties and lays them out
        // with GroupLayout.
        jPanel1 = new javax.swing.JPanel();
        ConnectButton = new javax.swing.JButton();
        jComboBox1 = new javax.swing.JComboBox();
        jLabel1 = new javax.swing.JLabel();
        DemoModeButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jProgressBar1 = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N
        setResizable(false);

        jPanel1.setBackground(new java.awt.Color(30, 18, 14));
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setPreferredSize(new java.awt.Dimension(700, 500));

        ConnectButton.setBackground(jPanel1.getBackground());
        // The button label is looked up in the translation dictionary; the Demo button text is
        // not.
        ConnectButton.setText(KDictionary.getTranslation("Verbinden")); // NOI18N
        ConnectButton.setName("connectBtn"); // NOI18N
        ConnectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ConnectButtonActionPerformed(evt);
            }
        });

        jComboBox1.setModel(cbModelPort);
        jComboBox1.setName("comboBoxPort"); // NOI18N

        jLabel1.setBackground(new java.awt.Color(231, 237, 249));
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/desktopapplication1/resources/KraftwerK_Logo_weiss_transparenz.png")));
        jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel1.setName("jLabel1"); // NOI18N

        DemoModeButton.setText("Demo"); // NOI18N
        DemoModeButton.setName("DemoModeButton"); // NOI18N
        DemoModeButton.setPreferredSize(new java.awt.Dimension(69, 23));
        DemoModeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DemoModeButtonActionPerformed(evt);
            }
        });

        jScrollPane1.setName("jScrollPane1"); // NOI18N
        // The height given here does not apply, because the vertical layout fixes the scroll pane
        // at 124 pixels.
        jScrollPane1.setPreferredSize(new java.awt.Dimension(166, 1296));

        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        // With no fixed preferred size, the text area sizes itself from its rows, columns and
        // content, so the scroll pane can grow its view and scroll as lines are added.
        jTextArea1.setPreferredSize(null);
        jTextArea1.setRequestFocusEnabled(false);

        DefaultCaret caret = (DefaultCaret)jTextArea1.getCaret();
        // ALWAYS_UPDATE moves the caret on every document change, including changes made off the
        // event thread, so the log area keeps scrolling to the newest text.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        jScrollPane1.setViewportView(jTextArea1);

        // The progress bar shows full at a value of 200, not the default 100.
        jProgressBar1.setMaximum(200);
        jProgressBar1.setName("jProgressBar1"); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontal layout: the log area, logo and progress bar each span the width between
        // container gaps. The port row puts a 182-pixel gap before the combo box, 58 pixels before
        // Connect, then a flexible gap of at least 127 pixels before the 89-pixel-wide Demo
        // button.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 584, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addGap(182, 182, 182)
                        .addComponent(jComboBox1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(58, 58, 58)
                        .addComponent(ConnectButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 127, Short.MAX_VALUE)
                        .addComponent(DemoModeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 89, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jProgressBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 584, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertical layout, from the top: the logo, 18 pixels, the button row aligned on text
        // baseline, 18 pixels, the log area at a fixed 124 pixels, then the progress bar.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(DemoModeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(ConnectButton)
                    .addComponent(jComboBox1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 124, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The preferred sizes given here (604 by 460) are what pack() uses for the panel, instead
        // of the 700 by 500 preferred size set on jPanel1.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 604, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * The button handlers only delegate, so connect() and demo() can also be called from outside
     * the dialog.
     */
    private void ConnectButtonActionPerformed(java.awt.event.ActionEvent evt) {
        connect();
    }

    private void DemoModeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        demo();
    }

    public void connect() {
        // The buttons are disabled before the thread starts, so a second click cannot start
        // another connection attempt, and the dialog stays responsive because the work runs on the
        // new thread.
        actionController.disableConnectBoxButtons();
        ConnectThread connectThread = new ConnectThread ();
        connectThread.start();
    }

    public void demo() {
        actionController.disableConnectBoxButtons();
        // The demo device map comes from the controller and is passed to the ConnectThread
        // constructor instead of using the no-argument one.
        DeviceMap deviceMap = actionController.createDemoConfig();
        ConnectThread connectThread = new ConnectThread(deviceMap);
        connectThread.start();
    }


    private javax.swing.JButton ConnectButton;
    private javax.swing.JButton DemoModeButton;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
}
