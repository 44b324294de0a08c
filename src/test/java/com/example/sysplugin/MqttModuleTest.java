/*
 * Checks the mqtt module, created without a context, against a real mosquitto broker started on a
 * fresh port for each test. Replies to connect, subscribe, publish and disconnect arrive on
 * per-call callbacks. Connection and message events arrive on the shared events callback as JSON
 * with an "event" field: connected, message, connectionLost or reconnected. Teardown destroys the
 * module before stopping the broker.
 */
package com.example.sysplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.example.Host;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mqtt module as the host calls it, against a mosquitto broker on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MqttModuleTest {
    private int port;
    private Process broker;
    /**
     * A null context shows the module needs no Activity.
     */
    private final mqtt module = Host.module(new mqtt(), null);
    private final Host.Callback events = new Host.Callback();

    @Before
    public void startBroker() throws Exception {
        // Binding port 0 makes the OS pick a free port. The socket is closed so mosquitto can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        startMosquitto();
    }

    private void startMosquitto() throws Exception {
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true).start();
        // Up to 500 attempts 10 ms apart, about 5 s. If the broker never accepts, the method
        // returns anyway and the first connect fails instead.
        for (int i = 0; i < 500; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(10);
            }
        }
    }

    @After
    public void stopBroker() throws Exception {
        // The module is destroyed first so its client disconnects while the broker is still up.
        module.onActivityDestroy();
        broker.destroy();
        broker.waitFor();
    }

    /**
     * A null subscribeTopic means no subscription at connect, as in the retained and error tests.
     * The returned object is the connect reply, not the "connected" event.
     */
    private JSONObject connect(mqtt m, String clientId, String topic) {
        JSONObject options = new JSONObject();
        options.put("serverUri", "tcp://127.0.0.1:" + port);
        options.put("clientId", clientId);
        options.put("subscribeTopic", topic);
        Host.Callback cb = new Host.Callback();
        m.connect(options, cb);
        return (JSONObject) cb.next();
    }

    /**
     * Every publish uses QoS 1, which the message test then checks.
     */
    private Object publish(mqtt m, String topic, String payload, boolean retained) {
        Host.Callback cb = new Host.Callback();
        m.publish(topic, payload, 1, retained, cb);
        return cb.next();
    }

    /**
     * Waits 300 ms for shutdown, then looks for any live thread whose name ends with ": " plus the
     * client id, which is how the client's threads are recognised.
     */
    private static boolean threadsLeft(String clientId) {
        Host.idle(300);
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith(": " + clientId));
    }

    private JSONObject nextEvent() {
        return (JSONObject) events.next();
    }

    @Test
    public void connectSubscribesAndDeliversMessages() {
        module.setMessageCallback(events);
        assertEquals(0, connect(module, "c1", "plant/in").getIntValue("code"));
        assertEquals("connected", nextEvent().getString("event"));
        // Publishing to the topic this client subscribed to makes it receive its own message as
        // the next event.
        assertEquals(0, ((JSONObject) publish(module, "plant/in", "开门 1", false)).getIntValue("code"));
        JSONObject msg = nextEvent();
        assertEquals("message", msg.getString("event"));
        assertEquals("plant/in", msg.getString("topic"));
        assertEquals("开门 1", msg.getString("payload"));
        assertEquals(1, msg.getIntValue("qos"));
        assertFalse(msg.getBooleanValue("retained"));
    }

    @Test
    public void subscribesToMoreTopicsAndSeesRetainedMessages() {
        module.setMessageCallback(events);
        connect(module, "c1", null);
        nextEvent();
        Host.Callback sub = new Host.Callback();
        module.subscribe("plant/second", 1, sub);
        assertEquals(0, ((JSONObject) sub.next()).getIntValue("code"));
        publish(module, "plant/second", "a", false);
        assertEquals("a", nextEvent().getString("payload"));
        // Retained, and no other client is listening yet. The second client c2 subscribes to it at
        // connect and gets it as its second event, after connected, with retained true.
        publish(module, "plant/kept", "last", true);

        mqtt later = Host.module(new mqtt(), null);
        Host.Callback laterEvents = new Host.Callback();
        later.setMessageCallback(laterEvents);
        connect(later, "c2", "plant/kept");
        laterEvents.next();
        JSONObject kept = (JSONObject) laterEvents.next();
        assertEquals("last", kept.getString("payload"));
        assertTrue(kept.getBooleanValue("retained"));
        later.onActivityDestroy();
        // onActivityDestroy alone leaves the client disconnected.
        assertFalse(later.isConnected());
    }

    @Test
    public void disconnectStopsEvents() {
        module.setMessageCallback(events);
        connect(module, "c1", "plant/in");
        nextEvent();
        Host.Callback done = new Host.Callback();
        module.disconnect(done);
        assertEquals(0, ((JSONObject) done.next()).getIntValue("code"));
        assertFalse(module.isConnected());
        assertFalse(threadsLeft("c1"));

        // A second client publishes on the old topic. The events list must still hold only the
        // single connected event from c1.
        mqtt other = Host.module(new mqtt(), null);
        connect(other, "c2", null);
        publish(other, "plant/in", "after", false);
        Host.idle(500);
        assertEquals(1, events.got.size());
        other.onActivityDestroy();
    }

    @Test
    public void disconnectStopsAConnectThatGetsNoAnswer() throws Exception {
        // This socket accepts the TCP connection but never answers the MQTT handshake. Reading one
        // byte blocks until the client has sent its connect, so disconnect runs while the connect
        // is still waiting.
        try (ServerSocket silent = new ServerSocket(0)) {
            JSONObject options = new JSONObject();
            options.put("serverUri", "tcp://127.0.0.1:" + silent.getLocalPort());
            options.put("clientId", "c3");
            module.connect(options, new Host.Callback());
            silent.accept().getInputStream().read();
            module.disconnect(null);
            assertFalse(threadsLeft("c3"));
        }
    }

    @Test
    public void reconnectsAndResubscribesAfterBrokerRestart() throws Exception {
        module.setMessageCallback(events);
        connect(module, "c1", "plant/in");
        nextEvent();
        // Killing the broker must raise connectionLost. Restarting it on the same port must bring
        // reconnected. The 300 ms pause lets the subscription be restored before "back" is
        // published, and receiving "back" proves it was.
        broker.destroy();
        broker.waitFor();
        assertEquals("connectionLost", nextEvent().getString("event"));
        startMosquitto();
        assertEquals("reconnected", nextEvent().getString("event"));
        Host.idle(300);
        publish(module, "plant/in", "back", false);
        assertEquals("back", nextEvent().getString("payload"));
    }

    @Test
    public void errorPaths() throws Exception {
        // Seven failures, all on one callback: null options, no serverUri, no clientId, subscribe
        // and publish while not connected, and an empty topic for each. Each must give code -1.
        Host.Callback cb = new Host.Callback();
        module.connect(null, cb);
        JSONObject noUri = new JSONObject();
        noUri.put("clientId", "c1");
        module.connect(noUri, cb);
        JSONObject noId = new JSONObject();
        noId.put("serverUri", "tcp://127.0.0.1:" + port);
        module.connect(noId, cb);
        module.subscribe("t", 0, cb);
        module.publish("t", "p", 0, false, cb);
        module.subscribe("", 0, cb);
        module.publish("", "p", 0, false, cb);
        for (int i = 0; i < 7; i++) {
            assertEquals(-1, ((JSONObject) cb.next()).getIntValue("code"));
        }
        // With no broker listening, connect must fail with -1 and leave the module disconnected.
        broker.destroy();
        broker.waitFor();
        assertEquals(-1, connect(module, "c1", null).getIntValue("code"));
        assertFalse(module.isConnected());
    }
}
