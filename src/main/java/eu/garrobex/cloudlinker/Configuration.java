/*
 * Keeps the settings in a Properties map backed by configuration.properties in the working
 * directory. The constructor sets the default URL and then loads the file over it, so only keys
 * present in the file replace it. setProperty changes memory alone until saveConfiguration writes
 * the whole map back. Read and write errors are printed and leave the current values in place.
 */
package eu.garrobex.cloudlinker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Configuration {
    private final File file = new File("configuration.properties");
    private final Properties properties = new Properties();

    public Configuration() {
        // A fresh install links to a broker on this machine; the file overrides it.
        properties.setProperty("mqtt_url", "tcp://localhost:1883");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                System.err.println("Could not read " + file + ": " + e.getMessage());
            }
        }
    }

    public String getProperty(String key) {
        // Never null: start() calls isEmpty() on the result.
        return properties.getProperty(key, "");
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public void saveConfiguration() {
        try (OutputStream out = new FileOutputStream(file)) {
            // Rewrites the file with every key, the default mqtt_url included, under the given
            // header line.
            properties.store(out, "Cloudlinker configuration");
        } catch (IOException e) {
            System.err.println("Could not save " + file + ": " + e.getMessage());
        }
    }
}
