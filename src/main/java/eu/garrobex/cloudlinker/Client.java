/*
 * Links to an MQTT broker with settings from Configuration: the URL, the organization id as user
 * name and the api key as password. start builds and connects a client whose callback subscribes
 * to every topic under the organization id on each completed connection and prints every message
 * it receives; failures are printed, not thrown. stop disconnects and closes whatever client start
 * built, and does nothing if there is none.
 */
package eu.garrobex.cloudlinker;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Client {
    private final Configuration config;
    /**
     * Null until start builds it; each call to start assigns a new client, and stop acts on
     * whichever one is held at that moment.
     */
    private MqttClient mqtt_client;

    public Client(Configuration config) {
        this.config = config;
    }

    public void start() {
        String url = config.getProperty("mqtt_url");
        String organization_id = config.getProperty("organization_id");
        try {
            // A generated id keeps separate instances from sharing one client id on the broker;
            // MemoryPersistence keeps in-flight messages in memory only.
            mqtt_client = new MqttClient(url, MqttClient.generateClientId(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(organization_id);
            // A missing api_key gives an empty password, since getProperty returns "" rather than
            // null.
            options.setPassword(config.getProperty("api_key").toCharArray());
            options.setAutomaticReconnect(true);
            mqtt_client.setCallback(new MqttCallbackExtended() {
                public void connectComplete(boolean reconnect, String server_uri) {
                    System.out.println("Connected to " + server_uri);
                    // Each connection starts a clean session, so a reconnect subscribes again.
                    try {
                        // The # wildcard matches every level below the organization, so org-link/t
                        // is received while org-other/t is not.
                        mqtt_client.subscribe(organization_id + "/#");
                    } catch (MqttException e) {
                        System.err.println("Could not subscribe to " + organization_id + "/#: " + e.getMessage());
                    }
                }

                public void messageArrived(String topic, MqttMessage message) {
                    // Printed as topic, colon and UTF-8 payload, e.g. org-link/t: 21, the form the
                    // tests search for.
                    System.out.println(topic + ": " + new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                public void connectionLost(Throwable cause) {
                    // automatic reconnect takes over
                }

                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            mqtt_client.connect(options);
        } catch (Exception e) {
            // Nothing catches above the Save button's listener, so a failure ends here.
            System.err.println("Could not connect to " + url + ": " + e.getMessage());
        }
    }

    public void stop() {
        // start may have failed before creating it
        if (mqtt_client == null) {
            return;
        }
        try {
            // unconnected, it only needs closing
            if (mqtt_client.isConnected()) {
                mqtt_client.disconnect();
            }
            mqtt_client.close();
        } catch (MqttException e) {
            System.err.println("Could not stop the client: " + e.getMessage());
        }
    }
}
