package com.example.serialplugin;

import android.util.Log;

import com.fazecast.jSerialComm.SerialPort;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Keeps one serial port: its path and baud rate, the open port (8 data bits, no parity, 1 stop
 * bit, no flow control) and a thread that hands each chunk read to the data and card-read
 * callbacks.
 */
public class SerialPortManager {
    private static final String TAG = "SerialPortManager";
    private static final int READ_TIMEOUT_MS = 100;

    private String devicePath;
    private int baudrate;
    private SerialPort serialPort;
    private Thread receiveThread;
    private volatile boolean receiving;
    private volatile UniJSCallback dataCallback;
    private volatile UniJSCallback cardReadCallback;

    public synchronized void setSerialPortParams(String devicePath, int baudrate) {
        this.devicePath = devicePath;
        this.baudrate = baudrate;
    }

    /**
     * False when no path is set, or the port can't be opened (missing, or in use elsewhere);
     * true when it is open, also when it already was.
     */
    public synchronized boolean openSerialPort() {
        if (isOpen()) {
            return true;
        }
        if (devicePath == null || devicePath.isEmpty()) {
            Log.e(TAG, "串口参数未设置");
            return false;
        }
        try {
            SerialPort port = SerialPort.getCommPort(devicePath);
            port.setComPortParameters(baudrate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIMEOUT_MS, 0);
            if (!port.openPort()) {
                Log.e(TAG, "打开串口失败: " + devicePath + " error=" + port.getLastErrorCode());
                return false;
            }
            serialPort = port;
            Log.d(TAG, "串口已打开: " + devicePath + " @" + baudrate);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "打开串口异常: " + e.getMessage());
            return false;
        }
    }

    public synchronized void startReceiveThread() {
        if (serialPort == null || receiveThread != null) {
            return;
        }
        final SerialPort port = serialPort;
        receiving = true;
        receiveThread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (receiving) {
                int n = port.readBytes(buffer, buffer.length);
                if (n < 0) {
                    Log.e(TAG, "读取串口失败: " + port.getLastErrorCode());
                    break;
                }
                if (n > 0) {
                    dispatch(Arrays.copyOf(buffer, n));
                }
            }
        }, "serial-receive");
        receiveThread.start();
    }

    private void dispatch(byte[] chunk) {
        UniJSCallback data = dataCallback;
        if (data != null) {
            StringBuilder hex = new StringBuilder(chunk.length * 2);
            for (byte b : chunk) {
                hex.append(String.format("%02X", b & 0xff));
            }
            data.invokeAndKeepAlive(hex.toString());
        }
        UniJSCallback card = cardReadCallback;
        if (card != null) {
            String cardNo = new String(chunk, StandardCharsets.UTF_8)
                    .replaceAll("[\\u0002\\u0003\\r\\n]", "").trim();
            if (!cardNo.isEmpty()) {
                card.invokeAndKeepAlive(cardNo);
            }
        }
    }

    public void closeSerialPort() {
        Thread thread;
        synchronized (this) {
            receiving = false;
            thread = receiveThread;
            receiveThread = null;
        }
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (serialPort != null) {
                serialPort.closePort();
                serialPort = null;
                Log.d(TAG, "串口已关闭: " + devicePath);
            }
        }
    }

    /** "01020304" gives 4 bytes; an odd length or a non-hex digit throws. */
    public static byte[] hexStrToByteArray(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("十六进制字符串长度必须为偶数: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("非法的十六进制字符: " + hex.substring(2 * i, 2 * i + 2));
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public synchronized boolean sendData(byte[] data) {
        if (!isOpen()) {
            return false;
        }
        return serialPort.writeBytes(data, data.length) == data.length;
    }

    public boolean writeString(String text, String charset) throws UnsupportedEncodingException {
        return sendData(text.getBytes(charset));
    }

    public void setDataCallback(UniJSCallback callback) {
        dataCallback = callback;
    }

    public void setCardReadCallback(UniJSCallback callback) {
        cardReadCallback = callback;
    }

    public synchronized boolean isOpen() {
        return serialPort != null && serialPort.isOpen();
    }
}
