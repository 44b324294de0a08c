package android.os.yx;

import android.os.RemoteException;

/**
 * Stand-in for the "yx" board's vendor framework: the listener that YxDeviceManager reports an
 * install's progress to (100 when done, a negative value on failure).
 */
public interface IYxInstallListener {
    void onNewValue(int value) throws RemoteException;

    abstract class Stub implements IYxInstallListener {
    }
}
