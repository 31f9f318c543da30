/*
 * Tests Cloudlinker end to end: linking to the local broker, an unreachable broker, the
 * configuration dialog, a headless start and the Configuration file. Before each test the
 * configuration file is removed and both output streams are redirected into one buffer, so the
 * assertions search the printed text. After each test the streams are put back and the file is
 * removed again. The dialog tests run start on a thread of its own and drive the dialog through
 * its Swing components. Waits poll with sleeps and fail through assertions.
 */
package eu.garrobex.cloudlinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Runs in target/ (see pom.xml) against the broker on localhost:1883 that .ci/run starts.
public class CloudlinkerTest {
    /**
     * Same relative path as Configuration uses, so each test decides what Cloudlinker reads.
     */
    private final File file = new File("configuration.properties");
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    // A start that wrongly opens the modal dialog fails here instead of waiting forever.
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @Before
    public void capture() {
        // Removes any file left by an earlier run so that each test starts with nothing saved.
        file.delete();
        System.setOut(new PrintStream(printed, true));
        // Errors go into the same buffer, in order with normal output, so one string holds
        // everything printed.
        System.setErr(System.out);
    }

    @After
    public void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
        file.delete();
    }

    @Test
    public void linksTheOrganizationAndPrintsOnlyItsMessages() throws Exception {
        Files.writeString(file.toPath(), "organization_id=org-link\napi_key=key\n");
        Cloudlinker cloudlinker = new Cloudlinker();
        cloudlinker.start();
        // As Save in the dialog does; the first client must stop, or each message prints twice.
        cloudlinker.startMqttClient();
        MqttClient publisher = new MqttClient("tcp://localhost:1883", "publisher", null);
        publisher.connect();
        // The client subscribes once connected, so publish until the first message arrives.
        for (int i = 0; i < 50 && !printed.toString().contains("org-link/t: 21"); i++) {
            publisher.publish("org-link/t", "21".getBytes(), 1, false);
            Thread.sleep(200);
        }
        // 22 is sent just before 23, so by the time 23 has printed, 22 would have printed too if
        // the wildcard had matched it.
        publisher.publish("org-other/t", "22".getBytes(), 1, false);
        publisher.publish("org-link/t", "23".getBytes(), 1, false);
        waitFor(() -> printed.toString().contains("org-link/t: 23"));
        publisher.disconnect();
        // Gives a second delivery of 23 time to arrive before it is counted.
        Thread.sleep(200);
        assertTrue(printed.toString().contains("Connected to tcp://localhost:1883"));
        assertFalse(printed.toString().contains("22"));
        // Equal first and last index means t: 23 occurs once; two subscribed clients would print
        // it twice and the indexes would differ.
        assertEquals(printed.toString().indexOf("t: 23"), printed.toString().lastIndexOf("t: 23"));
    }

    @Test
    public void reportsABrokerThatCannotBeReached() throws Exception {
        // Nothing listens on port 1, so the connection is refused.
        Files.writeString(file.toPath(), "organization_id=org\napi_key=key\nmqtt_url=tcp://localhost:1\n");
        new Cloudlinker().start();
        // Checked straight after start returns, so the error must already be printed; the buffer
        // is the failure message.
        assertTrue(printed.toString(), printed.toString().contains("Could not connect to tcp://localhost:1: "));
    }

    @Test
    public void dialogInsistsOnBothFieldsAndSavesThemTrimmed() throws Exception {
        // With no file saved, start opens the configuration dialog.
        Thread gui = startWithNothingSaved();
        JDialog dialog = waitForDialog("Cloudlinker Client Configuration");
        // In component order: the first field takes the organization id, the second the api key,
        // as the later assertions show.
        List<JTextField> fields = all(dialog, JTextField.class);
        SwingUtilities.invokeAndWait(() -> fields.get(0).setText(" org-dialog "));
        // invokeLater, because this click opens a modal message and invokeAndWait would not return
        // until it closed.
        SwingUtilities.invokeLater(button(dialog, "Save")::doClick);

        JDialog message = waitForDialog("Cloudlinker Client");
        assertEquals("Both fields are mandatory.", all(message, JOptionPane.class).get(0).getMessage());
        // After dismissing the message the configuration dialog is still open and nothing has been
        // written.
        SwingUtilities.invokeAndWait(message::dispose);
        assertTrue(dialog.isShowing());
        assertFalse(file.exists());

        SwingUtilities.invokeAndWait(() -> fields.get(1).setText(" secret "));
        // With both fields filled the click opens no message, so the test can wait for it.
        SwingUtilities.invokeAndWait(button(dialog, "Save")::doClick);
        // Waits up to 10 s for start to return once the dialog has closed.
        gui.join(10000);
        // A fresh Configuration reads the file, proving the values were saved without their
        // spaces.
        assertEquals("org-dialog", new Configuration().getProperty("organization_id"));
        assertEquals("secret", new Configuration().getProperty("api_key"));
        waitFor(() -> printed.toString().contains("Connected to tcp://localhost:1883"));
    }

    @Test
    public void dialogCloseSavesNothing() throws Exception {
        Thread gui = startWithNothingSaved();
        JDialog dialog = waitForDialog("Cloudlinker Client Configuration");
        SwingUtilities.invokeAndWait(() -> {
            all(dialog, JTextField.class).forEach(field -> field.setText("typed"));
            button(dialog, "Close").doClick();
        });
        gui.join(10000);
        assertFalse(gui.isAlive() || file.exists());
    }

    @Test
    public void withoutDisplayAsksForTheFile() throws Exception {
        File folder = Files.createTempDirectory("cloudlinker").toFile();
        // A separate headless JVM with the same classpath runs Cloudlinker in an empty temporary
        // folder, so no configuration file exists.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), Cloudlinker.class.getName()).directory(folder).start();
        // Reads standard output until the child process closes it.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(output, output.contains("manually in configuration.properties"));
        folder.delete();
    }

    @Test
    public void configurationKeepsValuesInTheFile() {
        Configuration config = new Configuration();
        // A missing key reads as "", while mqtt_url has the constructor's default.
        assertEquals("", config.getProperty("organization_id"));
        assertEquals("tcp://localhost:1883", config.getProperty("mqtt_url"));
        config.setProperty("organization_id", "org-saved");
        config.saveConfiguration();
        assertEquals("org-saved", new Configuration().getProperty("organization_id"));
    }

    @Test
    public void configurationThatCannotBeReadOrSavedIsReported() {
        // A directory with the file's name passes exists() but can be neither opened for reading
        // nor written.
        assertTrue(file.mkdir());
        new Configuration().saveConfiguration();
        assertTrue(printed.toString().contains("Could not read configuration.properties: "));
        assertTrue(printed.toString().contains("Could not save configuration.properties: "));
    }

    // The dialog is modal, so start() runs on a thread of its own.
    private static Thread startWithNothingSaved() {
        Thread gui = new Thread(() -> new Cloudlinker().start());
        gui.start();
        return gui;
    }

    private static JDialog waitForDialog(String title) throws InterruptedException {
        // Up to 100 checks of 100 ms each, about 10 s, for a showing dialog with exactly this
        // title.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Collects matches depth first, each parent before its children, in Swing component order.
     */
    private static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : root.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            found.addAll(all((Container) component, type));
        }
        return found;
    }

    private static JButton button(Container root, String text) {
        // First button with exactly this text; get() throws if there is none.
        return all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks of 100 ms; the final assertion checks again, so a timeout fails the
        // test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
