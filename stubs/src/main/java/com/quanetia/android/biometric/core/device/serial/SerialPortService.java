package com.quanetia.android.biometric.core.device.serial;

import com.quanetia.android.biometric.SimulatedReader;
import com.quanetia.android.biometric.core.device.ConnectionService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.Map;

/**
 * Stand-in for native serial port access, which Android has no Java API for. It talks to the
 * SimulatedReader attached under the path given as "SerialName". The simulated line carries no
 * baud rate, so "BaudRate" and setBaudRate change nothing.
 */
public class SerialPortService implements ConnectionService {

    private final String serialName;
    private SimulatedReader reader = null;

    public SerialPortService(Map<String, Object> parameters) {
        serialName = (String) parameters.get("SerialName");
    }

    @Override
    public void init() {
    }

    @Override
    public void open(int index) throws BiometricTransportException {
        reader = SimulatedReader.at(serialName);
        if (null == reader) {
            throw new BiometricTransportException(-20002, "no serial port " + serialName);
        }
    }

    @Override
    public void close() {
        reader = null;
    }

    private void checkOpened() throws BiometricTransportException {
        if (null == reader) {
            throw new BiometricTransportException(-20001, "serial port not opened");
        }
    }

    // Waits up to the timeout for the first byte.
    @Override
    public int read(byte[] buf, int len, int timeout) throws BiometricTransportException {
        checkOpened();
        long end = System.currentTimeMillis() + timeout;
        int n;
        while (0 == (n = reader.read(buf, len)) && System.currentTimeMillis() < end) {
            ToolUtils.sleep(1);
        }
        return n;
    }

    @Override
    public void write(byte[] buf, int len, int timeout) throws BiometricTransportException {
        checkOpened();
        if (SimulatedReader.at(serialName) != reader) {
            throw new BiometricTransportException(-20006, "serial port write failed");
        }
        reader.write(buf, len);
    }

    @Override
    public void setBaudRate(int baudRate) {
    }
}
