/*
 * Runs a desktop launcher that puts a tray icon up when the platform supports one and then starts
 * a client once an organization ID and API key are configured. When either value is empty, it
 * opens a modal dialog to collect them if a display exists, and otherwise prints instructions. The
 * shared `config` object feeds the dialog, is updated by it and is handed to each new client. The
 * `client` field holds the running client, and `startMqttClient` stops any existing one before
 * starting its replacement, so start-up, saving the dialog and the tray menu all share one client
 * slot.
 */
package eu.garrobex.cloudlinker;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class Cloudlinker {
    public Configuration config;
    public HttpService http_service;
    /**
     * Stays null until `startMqttClient` first runs, then always refers to the most recently
     * started client.
     */
    public Client client;

    public Cloudlinker() {
        config = new Configuration();
        http_service = new HttpService();
    }

    public static void main(String[] args) {
        Cloudlinker cloudlinker = new Cloudlinker();
        cloudlinker.start();
    }

    /**
     * The tray is set up first so its menu is available even while the modal dialog blocks this
     * method. Any exception is caught and printed, so `start` never throws to `main`.
     */
    public void start() {
        try {
            boolean traySupported = SystemTray.isSupported();
            boolean guiAvailable = !GraphicsEnvironment.isHeadless();

            if (traySupported) {
                startSystemTray();
            }

            String organization_id = config.getProperty("organization_id");
            String api_key = config.getProperty("api_key");

            // Both values must be non-empty; one filled field alone still falls through to the
            // dialog or the console message.
            if (!organization_id.isEmpty() && !api_key.isEmpty()) {
                // when organization_id and api_key are available, start mqtt client
                startMqttClient();
            } else if (guiAvailable) {
                // when no organization_id and api_key is given and GUI is available, start GUI
                showConfigGui();
            } else {
                System.out.println(
                        "No GUI available. Please put 'organization_id' and 'api_key' manually in configuration.properties");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The support check is repeated here so the method is also correct when called without the
     * check in `start`.
     */
    private void startSystemTray() {
        if (!SystemTray.isSupported()) {
            System.out.println("System tray is not supported.");
            return;
        }

        final SystemTray tray = SystemTray.getSystemTray();

        // Stays null when no icon file exists or reading fails, which selects the drawn fallback
        // below.
        Image image = null;
        try {
            // Get the location of the JAR file or classes directory
            File jarFile = new File(
                    Cloudlinker.class.getProtectionDomain().getCodeSource().getLocation().toURI());

            // Get the directory containing the JAR/classes
            File jarDir = jarFile.isDirectory() ? jarFile : jarFile.getParentFile();

            // Look for PNG first, then ICO
            File iconFile = new File(jarDir, "cloudlinker.png");
            if (!iconFile.exists()) {
                iconFile = new File(jarDir, "cloudlinker.ico");
            }

            if (iconFile.exists()) {
                // `ImageIO.read` returns null when no installed reader understands the file, which
                // also leads to the fallback.
                image = ImageIO.read(iconFile);
            }
        } catch (URISyntaxException e) {
            System.err.println("Could not determine JAR location: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("Could not load icon: " + e.getMessage());
        }

        // Fallback: create simple icon
        if (image == null) {
            // A 16 by 16 solid blue square keeps the tray icon usable when no image file could be
            // loaded.
            BufferedImage fallback = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = fallback.createGraphics();
            g.setColor(Color.BLUE);
            g.fillRect(0, 0, 16, 16);
            g.dispose();
            image = fallback;
        }

        PopupMenu popup = new PopupMenu();

        MenuItem configItem = new MenuItem("Show configuration");
        // Each click builds a fresh dialog holding the current configured values.
        configItem.addActionListener(e -> {
            showConfigGui();
        });

        MenuItem exitItem = new MenuItem("Exit");
        exitItem.addActionListener(e -> {
            System.exit(0);
        });

        popup.add(configItem);
        popup.addSeparator();
        popup.add(exitItem);

        TrayIcon trayIcon = new TrayIcon(image, "Cloudlinker Client", popup);
        // Scales the image to whatever icon size the tray uses, so the 16-pixel fallback and
        // larger files both fit.
        trayIcon.setImageAutoSize(true);

        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            System.err.println("Could not add tray icon!");
            e.printStackTrace();
        }
    }

    /**
     * Builds a dialog prefilled with the stored organization ID and API key.
     */
    private void showConfigGui() {
        String organization_id = config.getProperty("organization_id");
        String api_key = config.getProperty("api_key");

        JTextField orgIdField = new JTextField(organization_id, 30);
        JTextField apiKeyField = new JTextField(api_key, 30);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));

        JPanel orgPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        orgPanel.add(new JLabel("Organization ID:"));
        mainPanel.add(orgPanel);
        mainPanel.add(orgIdField);
        mainPanel.add(Box.createVerticalStrut(10));

        JPanel apiPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        apiPanel.add(new JLabel("API Key:"));
        mainPanel.add(apiPanel);
        mainPanel.add(apiKeyField);
        mainPanel.add(Box.createVerticalStrut(20));

        JButton saveButton = new JButton("Save");
        JButton closeButton = new JButton("Close");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(saveButton);
        buttonPanel.add(closeButton);

        mainPanel.add(buttonPanel);

        // A null owner with modal set to true makes `setVisible` below block the caller until the
        // dialog is disposed.
        JDialog dialog = new JDialog((JFrame) null, "Cloudlinker Client Configuration", true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(mainPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(null);

        saveButton.addActionListener((e) -> {
            // Input is trimmed, so a field holding only spaces counts as empty and is rejected.
            String orgid = orgIdField.getText().trim();
            String apikey = apiKeyField.getText().trim();

            if (orgid.isEmpty() || apikey.isEmpty()) {
                JOptionPane.showMessageDialog(dialog,
                        "Both fields are mandatory.",
                        "Cloudlinker Client",
                        JOptionPane.ERROR_MESSAGE);
                // Returning here leaves the dialog open so the user can correct the input.
                return;
            }

            config.setProperty("organization_id", orgid);
            config.setProperty("api_key", apikey);
            // The new values are stored and saved before the client is created, so the client is
            // built from the updated `config`.
            config.saveConfiguration();

            dialog.dispose();
            startMqttClient();
        });

        closeButton.addActionListener((e) -> {
            dialog.dispose();
        });

        dialog.setVisible(true);
    }

    /**
     * Stopping the previous client first keeps at most one client from this instance running,
     * whether it is called at start-up or after each save.
     */
    public void startMqttClient() {
        if (client != null) {
            client.stop();
        }
        client = new Client(config);
        client.start();
    }
}
