/*
 * Wraps a Paho asynchronous MQTT client as a uni-app module so script code can connect, subscribe,
 * publish and disconnect. Each of these calls reports a single result through its own callback, as
 * a JSON object whose code is 0 on success or -1 with a message on failure. Connection events and
 * incoming messages go instead to the one callback stored by setMessageCallback, which is kept
 * alive and tagged by an event field. The client, that stored callback and the remembered
 * subscription are shared with Paho's threads and guarded by one lock. subscribe and publish need
 * a connection made by connect first, and every close discards the client so the next connect
 * builds a new one.
 */
package com.example.sysplugin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT 插件，事件通过 {@code event} 字段区分：connected、reconnected、connectionLost、message
 */
public class mqtt extends UniModule {

    private static final String TAG = "mqttPlugin";

    /**
     * Guards mqttClient, messageCallback, the writes to destroyed and the remembered topic and
     * QoS. Paho's callback threads also take this lock, so they read these fields consistently
     * with the module's methods.
     */
    private final Object lock = new Object();
    /**
     * Posting here moves a callback delivery from a Paho or worker thread onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Replaced on each new connect and set to null by closeClientLocked. It is read under lock
     * everywhere except the resubscribe step in connectComplete.
     */
    private MqttAsyncClient mqttClient;
    /** 持久接收消息 / 连接状态，通过 invokeAndKeepAlive 保活 */
    private volatile UniJSCallback messageCallback;
    /** 宿主页面销毁后为 true，跳过主线程投递 */
    private volatile boolean destroyed;

    /** 重连后恢复订阅（与 connect 的 subscribeTopic 一致） */
    private String lastSubscribeTopic;
    /**
     * Used only until the first connect stores the caller's QoS, which itself defaults to 1.
     */
    private int lastSubscribeQos = 1;

    /**
     * The extra field is added only when both key and value are non-null. Every caller here passes
     * two nulls, so the result is always {"code":0,"message":"ok"}.
     */
    private static JSONObject ok(String extraKey, Object extraVal) {
        JSONObject o = new JSONObject();
        o.put("code", 0);
        o.put("message", "ok");
        if (extraKey != null && extraVal != null) {
            o.put(extraKey, extraVal);
        }
        return o;
    }

    /**
     * A null message falls back to "error". For example, an exception with no message becomes
     * {"code":-1,"message":"error"}.
     */
    private static JSONObject err(String msg) {
        JSONObject o = new JSONObject();
        o.put("code", -1);
        o.put("message", msg != null ? msg : "error");
        return o;
    }

    /**
     * 页面卸载/刷新：停止回调投递，清空消息回调并关闭连接。
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        synchronized (lock) {
            // Set before the close so that tasks already queued on the main handler see it when
            // they run and drop their delivery.
            destroyed = true;
            messageCallback = null;
            closeClientLocked();
        }
    }

    /**
     * 注册全局消息/事件回调（invokeAndKeepAlive）。事件字段 {@code event}：
     * connected | reconnected | connectionLost | message
     */
    @UniJSMethod(uiThread = false)
    public void setMessageCallback(UniJSCallback callback) {
        synchronized (lock) {
            // Cleared so that a callback registered after a page reload receives events again.
            destroyed = false;
            messageCallback = callback;
        }
    }

    /**
     * Runs the delivery at once when already on the main thread, and otherwise posts it there.
     * destroyed is checked when the task runs, not when it is queued, so a delivery queued just
     * before destroy is still dropped. Exceptions thrown by the callback are only logged, so they
     * never reach Paho's threads.
     */
    private void safeInvokeKeepAlive(UniJSCallback cb, JSONObject data) {
        if (cb == null || data == null) {
            return;
        }
        Runnable task = () -> {
            if (destroyed) {
                return;
            }
            try {
                cb.invokeAndKeepAlive(data);
            } catch (Throwable t) {
                Log.w(TAG, "invokeAndKeepAlive skipped: " + t.getMessage());
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Same main-thread and destroyed handling as safeInvokeKeepAlive, but uses invoke. It is meant
     * for the one-shot result of a single call, not for the event stream.
     */
    private void safeInvokeOnce(UniJSCallback cb, JSONObject data) {
        if (cb == null || data == null) {
            return;
        }
        Runnable task = () -> {
            if (destroyed) {
                return;
            }
            try {
                cb.invoke(data);
            } catch (Throwable t) {
                Log.w(TAG, "invoke skipped: " + t.getMessage());
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * @param options JSON 字段：
     *                <ul>
     *                <li>serverUri（必填）</li>
     *                <li>clientId（必填）</li>
     *                <li>username, password</li>
     *                <li>cleanSession（默认 true）</li>
     *                <li>keepAliveInterval（秒，默认 60）</li>
     *                <li>connectionTimeout（秒，默认 30）</li>
     *                <li>automaticReconnect（默认 true）</li>
     *                <li>subscribeTopic, subscribeQos（连接成功后订阅，failure 时整次 connect 回调失败）</li>
     *                </ul>
     */
    @UniJSMethod(uiThread = false)
    public void connect(JSONObject options, UniJSCallback callback) {
        // Without a callback there is no way to report a result, so nothing is done, not even a
        // connection attempt.
        if (callback == null) {
            return;
        }
        if (options == null) {
            safeInvokeOnce(callback, err("options is null"));
            return;
        }
        synchronized (lock) {
            // Cleared so that this connect's result is delivered even after an earlier
            // onActivityDestroy.
            destroyed = false;
        }
        String serverUri = options.getString("serverUri");
        String clientId = options.getString("clientId");
        if (TextUtils.isEmpty(serverUri) || TextUtils.isEmpty(clientId)) {
            safeInvokeOnce(callback, err("serverUri and clientId are required"));
            return;
        }
        Integer keepAlive = options.getInteger("keepAliveInterval");
        // Missing or non-positive values fall back to the defaults. For example, keepAliveInterval
        // 0 becomes 60 and connectionTimeout -5 becomes 30.
        if (keepAlive == null || keepAlive <= 0) {
            keepAlive = 60;
        }
        Integer connTimeout = options.getInteger("connectionTimeout");
        if (connTimeout == null || connTimeout <= 0) {
            connTimeout = 30;
        }
        Boolean autoReconnect = options.getBoolean("automaticReconnect");
        if (autoReconnect == null) {
            autoReconnect = true;
        }
        Boolean cleanSession = options.getBoolean("cleanSession");
        if (cleanSession == null) {
            cleanSession = true;
        }

        Integer q = options.getInteger("subscribeQos");
        // QoS is not range-checked here. A missing value becomes 1.
        final int subQos = q != null ? q : 1;
        final String subscribeTopic = options.getString("subscribeTopic");
        // Stored before connecting so that connectComplete can resubscribe the same topic after an
        // automatic reconnect. This is also overwritten when the connect later fails.
        synchronized (lock) {
            lastSubscribeTopic = subscribeTopic;
            lastSubscribeQos = subQos;
        }

        synchronized (lock) {
            try {
                // Already connected: the new options are not applied, but a new subscribeTopic is
                // subscribed on the open connection.
                if (mqttClient != null && mqttClient.isConnected()) {
                    if (!TextUtils.isEmpty(subscribeTopic)) {
                        subscribeOnConnectSuccess(subscribeTopic, subQos, callback);
                    } else {
                        safeInvokeOnce(callback, ok(null, null));
                    }
                    return;
                }
                // Any earlier client that is not connected, for example one that is still retrying
                // or has failed, is discarded before a new one is built.
                closeClientLocked();

                // MemoryPersistence keeps in-flight QoS state only in memory, so that state is
                // lost with the client.
                mqttClient = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
                MqttConnectOptions connOpts = new MqttConnectOptions();
                connOpts.setCleanSession(cleanSession);
                connOpts.setKeepAliveInterval(keepAlive);
                connOpts.setConnectionTimeout(connTimeout);
                connOpts.setAutomaticReconnect(autoReconnect);

                String user = options.getString("username");
                String pass = options.getString("password");
                // An empty username or password is treated as absent and left unset.
                if (!TextUtils.isEmpty(user)) {
                    connOpts.setUserName(user);
                }
                if (!TextUtils.isEmpty(pass)) {
                    connOpts.setPassword(pass.toCharArray());
                }

                // Installed before connect so that connectComplete for the first connection
                // reaches it.
                mqttClient.setCallback(new MqttCallbackExtended() {
                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        Log.d(TAG, "connectComplete reconnect=" + reconnect + " uri=" + serverURI);
                        UniJSCallback cb;
                        String topic;
                        int qos;
                        // Values are copied under lock and the script is called outside it, so the
                        // JS callback never runs while the lock is held.
                        synchronized (lock) {
                            cb = messageCallback;
                            topic = lastSubscribeTopic;
                            qos = lastSubscribeQos;
                        }
                        if (cb != null) {
                            JSONObject j = new JSONObject();
                            j.put("event", reconnect ? "reconnected" : "connected");
                            j.put("reconnect", reconnect);
                            j.put("serverUri", serverURI);
                            safeInvokeKeepAlive(cb, j);
                        }
                        // The first subscription is made by the connect listener, so this step
                        // only restores the remembered topic after an automatic reconnect. A
                        // failure here is only logged, and no event is sent to the script.
                        if (reconnect && !TextUtils.isEmpty(topic)) {
                            try {
                                if (mqttClient != null && mqttClient.isConnected()) {
                                    mqttClient.subscribe(topic, qos, null, null);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "resubscribe after reconnect", e);
                            }
                        }
                    }

                    @Override
                    public void connectionLost(Throwable cause) {
                        Log.w(TAG, "connectionLost", cause);
                        UniJSCallback cb;
                        synchronized (lock) {
                            cb = messageCallback;
                        }
                        if (cb != null) {
                            JSONObject j = new JSONObject();
                            j.put("event", "connectionLost");
                            // A null cause produces an empty error string.
                            j.put("error", cause != null ? cause.getMessage() : "");
                            safeInvokeKeepAlive(cb, j);
                        }
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        UniJSCallback cb;
                        synchronized (lock) {
                            cb = messageCallback;
                        }
                        if (cb != null) {
                            JSONObject j = new JSONObject();
                            j.put("event", "message");
                            j.put("topic", topic);
                            // The payload is decoded as UTF-8, and byte sequences that are not
                            // valid UTF-8 are replaced rather than rejected.
                            j.put("payload", new String(message.getPayload(), StandardCharsets.UTF_8));
                            j.put("qos", message.getQos());
                            j.put("retained", message.isRetained());
                            safeInvokeKeepAlive(cb, j);
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });

                // The call returns at once. The listener then reports the single result, and
                // success is reported only after the optional subscription has also succeeded.
                mqttClient.connect(connOpts, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        try {
                            if (!TextUtils.isEmpty(subscribeTopic)) {
                                subscribeOnConnectSuccess(subscribeTopic, subQos, callback);
                            } else {
                                safeInvokeOnce(callback, ok(null, null));
                            }
                        } catch (Exception e) {
                            // Reached when the subscribe call itself throws, as opposed to failing
                            // later through its listener.
                            Log.e(TAG, "subscribe after connect", e);
                            safeInvokeOnce(callback, err(e.getMessage()));
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(TAG, "connect failed", exception);
                        // The listener runs on a Paho thread, so it must take the lock itself
                        // before closing.
                        synchronized (lock) {
                            closeClientLocked();
                        }
                        safeInvokeOnce(callback, err(exception != null ? exception.getMessage() : "connect failed"));
                    }
                });
            } catch (Exception e) {
                // Reached by synchronous errors, such as the client constructor rejecting
                // serverUri. The lock is already held here, and the inner synchronized simply
                // re-enters it.
                Log.e(TAG, "connect", e);
                synchronized (lock) {
                    closeClientLocked();
                }
                safeInvokeOnce(callback, err(e.getMessage()));
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void subscribe(String topic, int qos, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(topic)) {
            // These early replies call the callback directly on the calling thread, without the
            // main-thread hop or the destroyed check.
            callback.invoke(err("topic is empty"));
            return;
        }
        synchronized (lock) {
            try {
                if (mqttClient == null || !mqttClient.isConnected()) {
                    callback.invoke(err("not connected"));
                    return;
                }
                // Topics subscribed here are not stored in lastSubscribeTopic, so they are not
                // restored after an automatic reconnect.
                mqttClient.subscribe(topic, qos, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        safeInvokeOnce(callback, ok(null, null));
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        safeInvokeOnce(callback, err(exception != null ? exception.getMessage() : "subscribe failed"));
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "subscribe", e);
                safeInvokeOnce(callback, err(e.getMessage()));
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void publish(String topic, String payload, int qos, boolean retained, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(topic)) {
            callback.invoke(err("topic is empty"));
            return;
        }
        synchronized (lock) {
            try {
                if (mqttClient == null || !mqttClient.isConnected()) {
                    callback.invoke(err("not connected"));
                    return;
                }
                // A null payload is sent as an empty message.
                byte[] bytes = payload != null ? payload.getBytes(StandardCharsets.UTF_8) : new byte[0];
                MqttMessage msg = new MqttMessage(bytes);
                msg.setQos(qos);
                msg.setRetained(retained);
                mqttClient.publish(topic, msg, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        safeInvokeOnce(callback, ok(null, null));
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        safeInvokeOnce(callback, err(exception != null ? exception.getMessage() : "publish failed"));
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "publish", e);
                safeInvokeOnce(callback, err(e.getMessage()));
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void disconnect(UniJSCallback callback) {
        synchronized (lock) {
            try {
                // This also drops messageCallback, so setMessageCallback must be called again
                // before events reach the script after a later connect. The result is ok even if
                // the underlying disconnect failed, because closeClientLocked ignores such errors.
                closeClientLocked();
                messageCallback = null;
                if (callback != null) {
                    safeInvokeOnce(callback, ok(null, null));
                }
            } catch (Exception e) {
                Log.e(TAG, "disconnect", e);
                if (callback != null) {
                    safeInvokeOnce(callback, err(e.getMessage()));
                }
            }
        }
    }

    /** 当前是否已连接（与底层 client 一致） */
    @UniJSMethod(uiThread = false)
    public boolean isConnected() {
        synchronized (lock) {
            try {
                // Reports false instead of throwing if the client check fails.
                return mqttClient != null && mqttClient.isConnected();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * The caller must hold the lock with mqttClient non-null. A failed subscription closes the
     * whole connection, including one that was already open when connect was called again with a
     * new topic.
     */
    private void subscribeOnConnectSuccess(String topic, int qos, final UniJSCallback callback) throws MqttException {
        mqttClient.subscribe(topic, qos, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                safeInvokeOnce(callback, ok(null, null));
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                synchronized (lock) {
                    closeClientLocked();
                }
                safeInvokeOnce(callback, err("subscribe failed: " + (exception != null ? exception.getMessage() : "")));
            }
        });
    }

    /**
     * The caller must hold lock. The disconnect finishes (or gives up after 10 s) before close, and
     * also stops a connect or automatic reconnect under way, so close can succeed. Failures from
     * disconnect and close are ignored, so mqttClient is always null afterwards and the next
     * connect builds a fresh client.
     */
    private void closeClientLocked() {
        if (mqttClient == null) {
            return;
        }
        try {
            if (mqttClient.isConnected()) {
                // The wait is given in milliseconds, so 10000 is the 10-second limit.
                mqttClient.disconnect().waitForCompletion(10000);
            } else {
                // Both timeouts are zero and no DISCONNECT packet is sent, because no connection
                // is established to send it on.
                mqttClient.disconnectForcibly(0, 0, false);
            }
        } catch (Exception ignored) {
        }
        try {
            mqttClient.close();
        } catch (Exception ignored) {
        }
        mqttClient = null;
    }
}
