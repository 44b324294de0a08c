package com.example.serialplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.Host;
import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SerialPortModule as the host calls it, with a socat pty pair for the wire: A here, B the peer. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortModuleTest {
    private static Process socat;
    private static String portA;
    private static String portB;

    private SerialPortModule module;
    private SerialPort peer;

    @BeforeClass
    public static void startWire() throws Exception {
        Path dir = Files.createTempDirectory("serial");
        portA = dir.resolve("ttyA").toString();
        portB = dir.resolve("ttyB").toString();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA, "pty,raw,echo=0,link=" + portB)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 200 && !(Files.exists(Paths.get(portA)) && Files.exists(Paths.get(portB))); i++) {
            Thread.sleep(10);
        }
    }

    @AfterClass
    public static void stopWire() {
        socat.destroy();
    }

    @Before
    public void setUp() {
        module = Host.module(new SerialPortModule(), Host.activity());
        peer = SerialPort.getCommPort(portB);
        peer.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 300, 0);
        assertTrue(peer.openPort());
        peer.flushIOBuffers();
    }

    @After
    public void tearDown() {
        module.onActivityDestroy();
        peer.closePort();
    }

    private String call(String method, Object... args) {
        Host.Callback cb = new Host.Callback();
        switch (method) {
            case "setSerialPortParams": module.setSerialPortParams((String) args[0], 9600, cb); break;
            case "openSerialPort": module.openSerialPort(cb); break;
            case "closeSerialPort": module.closeSerialPort(cb); break;
            case "sendHexData": module.sendHexData((String) args[0], cb); break;
            case "sendBytes": module.sendBytes((String) args[0], cb); break;
            default: module.writeString((String) args[0], (String) args[1], cb);
        }
        return (String) cb.next();
    }

    private byte[] peerReads(int atMost) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while (out.size() < atMost && (n = peer.readBytes(buf, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void opensAndClosesThePortThatWasSet() {
        assertEquals("SUCCESS", call("setSerialPortParams", portA));
        assertEquals("SUCCESS", call("openSerialPort"));
        assertTrue(module.isSerialPortOpen());
        assertEquals("SUCCESS", call("closeSerialPort"));
        assertFalse(module.isSerialPortOpen());
    }

    @Test
    public void sendsHexBytesAndTextByteForByte() throws Exception {
        call("setSerialPortParams", portA);
        call("openSerialPort");
        assertEquals("SUCCESS", call("sendHexData", "01020304"));
        assertEquals("SUCCESS", call("sendBytes", "0aFF"));
        assertEquals("SUCCESS", call("writeString", "卡号", "GBK"));
        byte[] gbk = "卡号".getBytes(Charset.forName("GBK"));
        byte[] expected = new byte[6 + gbk.length];
        System.arraycopy(new byte[] {1, 2, 3, 4, 0x0A, (byte) 0xFF}, 0, expected, 0, 6);
        System.arraycopy(gbk, 0, expected, 6, gbk.length);
        assertArrayEquals(expected, peerReads(expected.length));
    }

    @Test
    public void dataAndCardCallbacksGetWhatThePeerWrites() {
        Host.Callback data = new Host.Callback();
        Host.Callback card = new Host.Callback();
        module.setDataCallback(data);
        module.setCardReadCallback(card);
        call("setSerialPortParams", portA);
        call("openSerialPort");
        byte[] swipe = "\u0002 0012345678 \u0003\r\n".getBytes();
        peer.writeBytes(swipe, swipe.length);
        assertEquals("0220303031323334353637382003" + "0D0A", data.next());
        assertEquals("0012345678", card.next());

        module.stopCardReading();
        peer.writeBytes(new byte[] {0x31, 0x0A}, 2);
        assertEquals("310A", data.next());
        Host.idle(300);
        assertEquals(1, card.got.size());
    }

    @Test
    public void finderListsAPortLinkedUnderDevOnce() throws Exception {
        Path link = Paths.get("/dev/ttyUSB7");
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(portB).toRealPath());
        try {
            Host.Callback all = new Host.Callback();
            Host.Callback usb = new Host.Callback();
            Host.Callback info = new Host.Callback();
            module.getAllDevices(all);
            module.getUSBDevices(usb);
            module.getUSBDeviceInfo(info);
            assertEquals(1, Collections.frequency((List<?>) all.next(), "/dev/ttyUSB7"));
            assertEquals(Collections.singletonList("/dev/ttyUSB7"), usb.next());
            Map<?, ?> device = (Map<?, ?>) ((List<?>) info.next()).get(0);
            assertEquals("ttyUSB7", device.get("deviceName"));
            assertEquals(true, device.get("available"));
        } finally {
            Files.delete(link);
        }
    }

    @Test
    public void errorPaths() {
        assertEquals("ERROR: 打开串口失败", call("openSerialPort"));
        call("setSerialPortParams", portA + ".missing");
        assertEquals("ERROR: 打开串口失败", call("openSerialPort"));
        assertEquals("ERROR: 发送失败", call("sendHexData", "01"));

        call("setSerialPortParams", portA);
        call("openSerialPort");
        assertTrue(call("sendHexData", "0G").startsWith("ERROR: "));
        assertTrue(call("sendHexData", "010").startsWith("ERROR: "));
        assertEquals(0, peerReads(1).length);

        SerialPortModule other = Host.module(new SerialPortModule(), Host.activity());
        other.setSerialPortParams(portA, 9600, null);
        Host.Callback busy = new Host.Callback();
        other.openSerialPort(busy);
        assertEquals("ERROR: 打开串口失败", busy.next());

        module.onActivityDestroy();
        Host.Callback reopened = new Host.Callback();
        other.openSerialPort(reopened);
        assertEquals("SUCCESS", reopened.next());
        other.onActivityDestroy();
    }
}
