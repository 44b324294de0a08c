/*
 * Exposes serial-port control and device discovery to the uni-app JavaScript layer, running each
 * call off the UI thread. Open, close, send and the callback setters all go through one lazily
 * created SerialPortManager, so settings and callbacks given to it stay in effect across calls
 * until the activity is destroyed. Most methods report through the JS callback with the string
 * "SUCCESS" or a string starting with "ERROR: ". Device discovery instead builds a new
 * SerialPortFinder on each call and returns lists. onActivityDestroy closes the port and drops the
 * manager, so the next call starts with a new one.
 */
package com.example.serialplugin;

import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerialPortModule extends UniModule {
    private static final String TAG = "SerialPortModule";
    /**
     * Shared by every JS method in this module, created on first use by getSerialPortManager and
     * set back to null in onActivityDestroy.
     */
    private SerialPortManager serialPortManager;
    
    private SerialPortManager getSerialPortManager() {
        // A call made after onActivityDestroy lands here with null and gets a brand-new manager,
        // not the closed one.
        if (serialPortManager == null) {
            serialPortManager = new SerialPortManager();
        }
        return serialPortManager;
    }
    
    /**
     * 设置串口参数
     * @param devicePath 设备路径，如 "/dev/ttyS1"
     * @param baudrate 波特率，如 9600
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setSerialPortParams(String devicePath, int baudrate, UniJSCallback callback) {
        try {
            getSerialPortManager().setSerialPortParams(devicePath, baudrate);
            // A null callback is allowed everywhere in this class: the work still runs and only
            // the report is skipped.
            if (callback != null) {
                callback.invoke("SUCCESS");
            }
        } catch (Exception e) {
            Log.e(TAG, "设置串口参数异常: " + e.getMessage());
            if (callback != null) {
                // If the exception has no message, string concatenation yields "ERROR: null".
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }
    
    /**
     * 打开串口
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void openSerialPort(UniJSCallback callback) {
        try {
            boolean success = getSerialPortManager().openSerialPort();
            // The receive thread is started only after a successful open, so a failed open leaves
            // no reader running.
            if (success) {
                getSerialPortManager().startReceiveThread();
            }
            if (callback != null) {
                // A plain false from openSerialPort, with no exception, is reported with this
                // fixed message rather than an exception text.
                callback.invoke(success ? "SUCCESS" : "ERROR: 打开串口失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "打开串口异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }
    
    /**
     * 关闭串口
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void closeSerialPort(UniJSCallback callback) {
        try {
            getSerialPortManager().closeSerialPort();
            if (callback != null) {
                callback.invoke("SUCCESS");
            }
        } catch (Exception e) {
            Log.e(TAG, "关闭串口异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }
    
    /**
     * 发送十六进制数据
     * @param hexString 十六进制数据，如 "01020304"
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void sendHexData(String hexString, UniJSCallback callback) {
        try {
            // Hex conversion runs before the send, so an exception from parsing the string is
            // caught below and reported the same way as a send failure.
            byte[] data = SerialPortManager.hexStrToByteArray(hexString);
            boolean success = getSerialPortManager().sendData(data);
            if (callback != null) {
                callback.invoke(success ? "SUCCESS" : "ERROR: 发送失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "发送数据异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }
    
    /**
     * 发送字节数组
     * @param dataString 数据字符串
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void sendBytes(String dataString, UniJSCallback callback) {
        // 按十六进制方式发送
        sendHexData(dataString, callback);
    }

    /**
     * 向串口写入字符串
     * @param text 文本内容
     * @param encoding 编码，如 UTF-8、GBK、GB2312、ISO-8859-1
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void writeString(String text, String encoding, UniJSCallback callback) {
        try {
            // A null or empty encoding falls back to UTF-8. For example, writeString("abc", "",
            // cb) writes "abc" as UTF-8, while "GBK" is passed through unchanged.
            String charset = (encoding == null || encoding.isEmpty()) ? "UTF-8" : encoding;
            boolean success = getSerialPortManager().writeString(text, charset);
            if (callback != null) {
                callback.invoke(success ? "SUCCESS" : "ERROR: 写入失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "写入字符串异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }
    
    /**
     * 停止刷卡读取
     */
    @UniJSMethod(uiThread = false)
    public void stopCardReading() {
        // This method takes no callback, so a failure here only shows in the log.
        try {
            // 清理回调并打印日志
            getSerialPortManager().setCardReadCallback(null);
            Log.d(TAG, "停止刷卡读取成功");
        } catch (Exception e) {
            Log.e(TAG, "停止刷卡读取异常: " + e.getMessage());
        }
    }
    
    /**
     * 设置数据回调
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setDataCallback(UniJSCallback callback) {
        try {
            // The callback is only handed to the manager and is not invoked here, so the JS side
            // gets no confirmation that it was set.
            getSerialPortManager().setDataCallback(callback);
        } catch (Exception e) {
            Log.e(TAG, "设置数据回调异常: " + e.getMessage());
        }
    }
    
    /**
     * 设置卡号读取回调
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setCardReadCallback(UniJSCallback callback) {
        try {
            getSerialPortManager().setCardReadCallback(callback);
        } catch (Exception e) {
            Log.e(TAG, "设置卡号读取回调异常: " + e.getMessage());
        }
    }
    
    /**
     * 检查串口状态
     * @return boolean 串口是否已打开
     */
    @UniJSMethod(uiThread = false)
    public boolean isSerialPortOpen() {
        try {
            // Returns synchronously rather than through a callback; any exception is logged and
            // reported as false.
            return getSerialPortManager().isOpen();
        } catch (Exception e) {
            Log.e(TAG, "检查串口状态异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 查找所有串口设备，通过回调返回串口设备路径列表
     */
    @UniJSMethod(uiThread = false)
    public void getAllDevicesPath(UniJSCallback callback) {
        try {
            // A new finder is created on every call, so nothing from one scan is kept for the
            // next.
            SerialPortFinder serialPortFinder = new SerialPortFinder();
            List<String> devices = serialPortFinder.getAllDevicesPath();
            if (callback != null) {
                // On success the callback receives a list, but on failure it receives an "ERROR: "
                // string, so JS callers must check the type of what they get.
                callback.invoke(devices);
            }
        } catch (Exception e) {
            Log.e(TAG, "查找串口设备异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 查找所有串口设备，通过回调返回串口设备列表
     */
    @UniJSMethod(uiThread = false)
    public void getAllDevices(UniJSCallback callback) {
        try {
            SerialPortFinder serialPortFinder = new SerialPortFinder();
            List<String> devices = serialPortFinder.getAllDevices();
            if (callback != null) {
                callback.invoke(devices);
            }
        } catch (Exception e) {
            Log.e(TAG, "查找串口设备异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 获取USB串口设备列表，通过回调返回
     */
    @UniJSMethod(uiThread = false)
    public void getUSBDevices(UniJSCallback callback) {
        try {
            SerialPortFinder serialPortFinder = new SerialPortFinder();
            List<String> usbDevices = serialPortFinder.getUSBDevices();
            if (callback != null) {
                callback.invoke(usbDevices);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取USB设备异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * 获取USB串口设备详细信息，通过回调返回信息列表
     */
    @UniJSMethod(uiThread = false)
    public void getUSBDeviceInfo(UniJSCallback callback) {
        try {
            SerialPortFinder serialPortFinder = new SerialPortFinder();
            List<SerialPortFinder.SerialPortInfo> usbDevices = serialPortFinder.getUSBDeviceInfo();
            
            // Each SerialPortInfo becomes a plain map with the keys devicePath, deviceName,
            // readable, writable and available, so the bridge can hand JS an array of objects;
            // with no USB devices the callback gets an empty list.
            List<Object> deviceList = new ArrayList<>();
            for (SerialPortFinder.SerialPortInfo device : usbDevices) {
                Map<String, Object> deviceMap = new HashMap<>();
                deviceMap.put("devicePath", device.getDevicePath());
                deviceMap.put("deviceName", device.getDeviceName());
                deviceMap.put("readable", device.isReadable());
                deviceMap.put("writable", device.isWritable());
                deviceMap.put("available", device.isAvailable());
                deviceList.add(deviceMap);
            }
            if (callback != null) {
                callback.invoke(deviceList);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取USB设备信息异常: " + e.getMessage());
            if (callback != null) {
                callback.invoke("ERROR: " + e.getMessage());
            }
        }
    }

    
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // 模块销毁时关闭串口
        if (serialPortManager != null) {
            serialPortManager.closeSerialPort();
            serialPortManager = null;
        }
    }
}
