/*
 * Builds one large start-screen tile for a Device. Clicking the tile sends a device-specific
 * command to the shared ActionController, and the tile shows the device's class image, its name
 * and a green or red availability dot. Hovering reveals a panel with update, WE and reset buttons
 * that act on the same device through ActionController and UpdateHandler. The caller places the
 * tile using the public gridBagConstraints prepared in the constructor.
 */
package gui;

import Control.ActionController;
import Control.UpdateHandler;

import db.KDictionary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import types.Device;

public class StartScreenButton extends JButton {
    public GridBagConstraints gridBagConstraints;
    public Device device;
    JPanel icon = new JPanel();
    JLabel iconLabel = new JLabel();
    JLabel textLabel = new JLabel();
    JPanel buttonPanel = new JPanel();
    JButton root;
    Font standardFont = new Font("Tahoma", 0, 16);
    Dimension standardDimension = new Dimension(220, 20);
    int width = 280;
    int height = 280;
    ActionController actionController = ActionController.getInstance();

    public StartScreenButton(Device dev, int x, int y) {
        this.device = dev;
        this.root = this;
        this.gridBagConstraints = new GridBagConstraints();
        // Grid positions are shifted by one, so a tile at x 0, y 0 lands in cell (1, 1).
        this.gridBagConstraints.gridx = (x + 1);
        this.gridBagConstraints.gridy = (y + 1);
        this.gridBagConstraints.anchor = GridBagConstraints.CENTER;
        this.gridBagConstraints.insets = new Insets(2, 2, 2, 2);

        // The action command is set after setAction, so the device-specific command
        // (menuModuleButtonSelected followed by backRefAddress) isn't replaced when the button is
        // configured from the action.
        setAction(ActionController.getInstance());
        setActionCommand("menuModuleButtonSelected" + dev.backRefAddress);

        setName("loadButton_" + this.device.getName());
        setMinimumSize(new Dimension(this.width, this.height));
        setPreferredSize(new Dimension(this.width, this.height));
        setHorizontalTextPosition(SwingConstants.CENTER);
        setLayout(new GridBagLayout());

        // The image name is the device class in lower case plus .jpg. When the resource is
        // missing, the error is logged and the label is still sized but shows no image.
        URL resource = getClass().getResource("/desktopapplication1/resources/" + this.device.deviceClassDecoded.toLowerCase() + ".jpg");
        if (resource == null) {
            ActionController.getInstance().logger.error(String.format("Resource not found: %s", this.device.deviceClassDecoded.toLowerCase() + ".jpg"));
        }
        else {
            ImageIcon ico = new ImageIcon(resource);
            // 260 * (195 / 260) = 195, so the image is 260x195.
            ico.setImage(ico.getImage().getScaledInstance(260, (int) Math.round(260.0D * (195.0D / 260.0D)), Image.SCALE_SMOOTH));
            this.iconLabel.setIcon(ico);
        }
        this.iconLabel.setVerticalAlignment(SwingConstants.TOP);
        // The height is the 195-pixel image plus 20.
        this.iconLabel.setPreferredSize(new Dimension(260, (int) Math.round(260.0D * (195.0D / 260.0D)) + 20));

        // Without a valid device class, the label adds a second bold line under the name.
        if (this.device.hasValidDeviceClass()) {
            this.textLabel.setText(this.device.getName());
        }
        else {
            this.textLabel.setText(String.format(KDictionary.getTranslation("<html><center>%s<br><b>Gerätetyp nicht gesetzt</b></center></html>"), this.device.getName()));
        }
        this.textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.textLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        this.textLabel.setBackground(Color.red);
        this.textLabel.setFont(this.standardFont);
        this.textLabel.setPreferredSize(this.standardDimension);

        // Hidden until the pointer enters the tile.
        this.buttonPanel.setVisible(false);
        this.buttonPanel.setOpaque(false);
        this.buttonPanel.setPreferredSize(new Dimension(220, 30));

        JButton update = new JButton();
        // The version text is bold when checkForUpdate returns at least one entry.
        if (this.device.checkForUpdate().size() > 0) {
            update.setText(String.format("<html><b>%s</b></html>", this.device.romVersion));
        }
        else {
            update.setText(this.device.romVersion);
        }
        update.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Starts an update for this device, then calls connectBoxShow on the controller.
                UpdateHandler uh = new UpdateHandler(device, true);
                uh.execute();
                actionController.connectBoxShow();
            }
        });
        this.buttonPanel.add(update);

        JButton factorySettings = new JButton();
        factorySettings.setText("WE");
        factorySettings.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                actionController.restoreFactorySettings(device);
            }
        });
        this.buttonPanel.add(factorySettings);

        JButton reset = new JButton();
        reset.setText("Reset");
        reset.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                actionController.resetDevice(device);
            }
        });
        this.buttonPanel.add(reset);

        GridBagConstraints gbc = new GridBagConstraints();
        GridBagConstraints gbc2 = new GridBagConstraints();

        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.anchor = GridBagConstraints.NORTHEAST;
        gbc2.insets = new Insets(12, 0, 0, 10);
        // gbc2 is changed and reused after this add. GridBagLayout keeps its own copy of the
        // constraints, so the dot keeps its NORTHEAST anchor and insets in cell (0, 0), which it
        // shares with the icon panel.
        add(getButton(this.device.available), gbc2);

        this.icon.setOpaque(false);
        this.icon.setLayout(new GridBagLayout());

        // The button panel and the image share cell (0, 0). The button panel is added first, so it
        // has the lower index and is painted over the top of the image.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        this.icon.add(this.buttonPanel, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        this.icon.add(this.iconLabel, gbc);

        gbc2.anchor = GridBagConstraints.NORTH;
        gbc2.insets = new Insets(5, 0, 25, 0);
        add(this.icon, gbc2);

        gbc2 = new GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 1;
        gbc2.insets = new Insets(0, 0, 20, 0);
        add(this.textLabel, gbc2);

        addMouseListener(new MouseAdapter() {

            public void mouseEntered(MouseEvent evt) {
                buttonPanel.setVisible(true);
            }

            // An exit whose point is still within 0..280 on both axes, as when the pointer moves
            // onto one of the tile's own child buttons, leaves the panel shown.
            public void mouseExited(MouseEvent evt) {
                if ((evt.getPoint().x < 0) || (evt.getPoint().x > width) || (evt.getPoint().y < 0) || (evt.getPoint().y > width)) {
                    buttonPanel.setVisible(false);
                }
            }
        });
    }

    /**
     * Returns a 20x20 transparent panel that paints a filled circle: green when availablity is
     * true, red otherwise.
     */
    public JPanel getButton(boolean availablity) {
        if (availablity) {
            JPanel availabiltyButton = new JPanel()
            {
                public void paintComponent(Graphics g) {
                    g.setColor(Color.green);
                    g.fillArc(0, 0, 20, 20, 0, 360);
                }
            };
            availabiltyButton.setOpaque(false);
            availabiltyButton.setPreferredSize(new Dimension(20, 20));
            availabiltyButton.setMinimumSize(new Dimension(20, 20));
            return availabiltyButton;
        }

        JPanel availabiltyButton = new JPanel()
        {
            public void paintComponent(Graphics g) {
                g.setColor(Color.red);
                g.fillArc(0, 0, 20, 20, 0, 360);
            }
        };
        availabiltyButton.setOpaque(false);
        availabiltyButton.setPreferredSize(new Dimension(20, 20));
        availabiltyButton.setMinimumSize(new Dimension(20, 20));
        return availabiltyButton;
    }

    public void showButtons() {
    }

    public void hideButtons() {
    }
}
