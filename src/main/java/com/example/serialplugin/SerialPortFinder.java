/*
 * Lists serial device nodes this process can both read and write. findAllPorts probes a fixed list
 * of common paths first, then walks /dev for more names with serial prefixes, skipping paths
 * already found. Every path goes through checkPort, which keeps only existing non-directory files
 * whose read and write checks pass. The public queries each run a full new scan and then select
 * paths or USB-type ports from it, so results reflect the file system at the time of the call and
 * nothing is cached.
 */
package com.example.serialplugin;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {
    private static final String TAG = "SerialPortFinder";

    // 常见的串口设备路径
    private static final String[] DEVICE_PATHS = {
            "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4",
            "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2", "/dev/ttyUSB3",
            "/dev/ttyUSB4", "/dev/ttyUSB5", "/dev/ttyUSB6", "/dev/ttyUSB7",
            "/dev/ttyACM0", "/dev/ttyACM1", "/dev/ttyACM2", "/dev/ttyACM3",
            "/dev/ttyFIQ0", "/dev/ttyFIQ1", "/dev/ttyFIQ2", "/dev/ttyFIQ3",
            "/dev/ttyAMA0", "/dev/ttyAMA1", "/dev/ttyAMA2", "/dev/ttyAMA3",
            "/dev/ttyMT0", "/dev/ttyMT1", "/dev/ttyMT2", "/dev/ttyMT3"
    };

    /**
     * Snapshot of one device node; the read and write flags are taken once in the constructor and
     * never refreshed. For example, /dev/ttyUSB0 gets deviceName ttyUSB0.
     */
    public static class SerialPortInfo {
        private String devicePath;
        private String deviceName;
        private boolean isReadable;
        private boolean isWritable;

        public SerialPortInfo(String devicePath) {
            this.devicePath = devicePath;
            this.deviceName = new File(devicePath).getName();
            checkPermissions();
        }

        /**
         * These checks report access for the running process, not a property of the device itself.
         */
        private void checkPermissions() {
            File device = new File(devicePath);
            this.isReadable = device.canRead();
            this.isWritable = device.canWrite();
        }

        public String getDevicePath() {
            return devicePath;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public boolean isReadable() {
            return isReadable;
        }

        public boolean isWritable() {
            return isWritable;
        }

        public boolean isAvailable() {
            return isReadable && isWritable;
        }

        @Override
        public String toString() {
            return "SerialPortInfo{" +
                    "devicePath='" + devicePath + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", readable=" + isReadable +
                    ", writable=" + isWritable +
                    '}';
        }
    }

    /**
     * 扫描所有可用的串口设备
     */
    public List<SerialPortInfo> findAllPorts() {
        List<SerialPortInfo> ports = new ArrayList<>();

        Log.d(TAG, "开始扫描串口设备...");

        // 检查预定义的设备路径
        for (String path : DEVICE_PATHS) {
            // Fixed paths come first and in list order, so they lead the result; missing or
            // inaccessible entries are just skipped.
            SerialPortInfo info = checkPort(path);
            if (info != null) {
                ports.add(info);
                Log.d(TAG, "找到串口设备: " + info);
            }
        }

        // 扫描 /dev 目录下的其他串口设备
        scanDevDirectory(ports);

        Log.d(TAG, "扫描完成，共找到 " + ports.size() + " 个串口设备");
        return ports;
    }

    /**
     * 检查指定的串口设备是否存在且可读写
     */
    public SerialPortInfo checkPort(String devicePath) {
        // Returns null for a missing path, a directory or a node lacking read or write access;
        // only the last case is logged.
        if (devicePath == null || devicePath.isEmpty()) {
            return null;
        }

        File device = new File(devicePath);
        if (device.exists() && !device.isDirectory()) {
            SerialPortInfo info = new SerialPortInfo(devicePath);
            if (info.isAvailable()) {
                return info;
            } else {
                Log.d(TAG, "设备存在但无权限: " + devicePath);
            }
        }
        return null;
    }

    /**
     * 扫描 /dev 目录下的串口设备
     */
    private List<SerialPortInfo> scanDevDirectory(List<SerialPortInfo> ports) {
        try {
            File devDir = new File("/dev");
            if (!devDir.exists() || !devDir.isDirectory()) {
                return ports;
            }

            File[] files = devDir.listFiles();
            // listFiles gives null when /dev cannot be listed, and the ports found so far are
            // kept.
            if (files == null) {
                return ports;
            }

            for (File file : files) {
                String fileName = file.getName();

                // 检查是否是串口设备
                if ((fileName.startsWith("ttyS") || fileName.startsWith("ttyUSB") ||
                        fileName.startsWith("ttyACM") || fileName.startsWith("ttyFIQ") ||
                        fileName.startsWith("ttyAMA") || fileName.startsWith("ttyMT") ||
                        fileName.startsWith("ttyO") || fileName.startsWith("ttyHS")||
                        fileName.startsWith("ttyXR")) &&
                        !file.isDirectory()) {

                    String devicePath = "/dev/" + fileName;

                    // 避免重复添加
                    boolean exists = false;
                    // Linear scan of the collected paths with an exact string match, so a
                    // fixed-list path found earlier is passed over here.
                    for (SerialPortInfo info : ports) {
                        if (info.getDevicePath().equals(devicePath)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        SerialPortInfo info = checkPort(devicePath);
                        if (info != null) {
                            ports.add(info);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure during the walk keeps the ports collected before it.
            Log.e(TAG, "扫描 /dev 目录异常: " + e.getMessage());
            e.printStackTrace();
        }

        return ports;
    }

    /**
     * 获取所有可用的串口设备路径列表
     */
    public List<String> getAllDevices() {
        List<String> devices = new ArrayList<>();
        // Each call rescans the fixed list and /dev in full.
        List<SerialPortInfo> ports = findAllPorts();

        for (SerialPortInfo info : ports) {
            if (info.isAvailable()) {
                devices.add(info.getDevicePath());
            }
        }

        return devices;
    }

    /**
     * 获取所有可用的串口设备路径列表
     * @return 设备路径列表
     */
    public List<String> getAllDevicesPath() {
        return getAllDevices(); // 直接调用 getAllDevices() 方法
    }

    /**
     * 根据设备名称模式查找特定类型的串口设备
     */
    public List<String> getUSBDevices() {
        List<String> usbDevices = new ArrayList<>();
        List<SerialPortInfo> ports = findAllPorts();

        for (SerialPortInfo info : ports) {
            String path = info.getDevicePath();
            // Matches ttyUSB or ttyACM anywhere in the path, so /dev/ttyACM0 counts while
            // /dev/ttyS0 does not.
            if ((path.contains("ttyUSB") || path.contains("ttyACM")) && info.isAvailable()) {
                usbDevices.add(path);
                Log.d(TAG, "找到USB设备: " + path);
            }
        }

        return usbDevices;
    }

    /**
     * 获取USB设备详细信息（包括路径和权限）
     */
    public List<SerialPortInfo> getUSBDeviceInfo() {
        // Same selection as getUSBDevices, but keeps the SerialPortInfo objects with their
        // permission flags instead of bare paths.
        List<SerialPortInfo> usbDevices = new ArrayList<>();
        List<SerialPortInfo> ports = findAllPorts();

        for (SerialPortInfo info : ports) {
            String path = info.getDevicePath();
            if ((path.contains("ttyUSB") || path.contains("ttyACM")) && info.isAvailable()) {
                usbDevices.add(info);
                Log.d(TAG, "找到USB设备: " + info);
            }
        }

        return usbDevices;
    }

    /**
     * 检查特定串口设备的详细信息
     */
    public SerialPortInfo getPortInfo(String devicePath) {
        // Gives null, not an info with false flags, for a node that exists without read and write
        // access.
        return checkPort(devicePath);
    }

    /**
     * 检查设备是否存在
     */
    public boolean deviceExists(String devicePath) {
        if (devicePath == null || devicePath.isEmpty()) {
            return false;
        }
        File device = new File(devicePath);
        // Unlike checkPort this ignores permissions, so it can be true while deviceCanReadWrite is
        // false.
        return device.exists() && !device.isDirectory();
    }

    /**
     * 检查设备是否可读写
     */
    public boolean deviceCanReadWrite(String devicePath) {
        SerialPortInfo info = checkPort(devicePath);
        // True only for an existing non-directory node that passes both access checks; null or
        // empty paths give false.
        return info != null && info.isAvailable();
    }
}
