/*
 * Holds one GATT connection to a BLE sensor and acts as its own GATT callback, so subclasses
 * receive the connection events by overriding the callback methods. Callers must set a Context and
 * a BluetoothAdapter before connect(). connect() records the name and address that the timed
 * reconnect later reuses. doReconnect() posts a Runnable on a Handler, and that Runnable calls
 * reconnect(), which releases the old GATT client before opening a new one. close() releases only
 * the client, while disconnect() also forgets the remembered device, and the broadcast helpers
 * announce events through the stored Context.
 */
package com.welberel.wellfit.handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;

import com.welberel.wellfit.util.DebugUtil;

import java.lang.reflect.Method;

public class BleBase extends BluetoothGattCallback {

    /* Debug tag */
    final String TAG = "Welberel/BleBase";

    protected Context mContext;

    protected final int MAX_RETRY_TIME = 3;

    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothGatt mBluetoothGatt;
    protected String mAddress;
    protected String mName;

    protected BluetoothGattCharacteristic mWriteCharacteristic;
    protected BluetoothGattCharacteristic mReadCharacteristic;

    protected boolean mForceConnect = false;
    /**
     * Only cleared in this class, by disconnect(); subclasses set it once the link is ready for
     * use.
     */
    protected boolean mConnectedStatus = false;
    protected boolean mHasAnt = false;

    /**
     * Calls the GATT object's non-public refresh() by reflection to drop its cached services; any
     * exception, including the method not existing, is logged and the result is false.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                return ((Boolean) method.invoke(gatt)).booleanValue();
            }
        } catch (Exception e) {
            DebugUtil.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Does nothing when there is no client, and it leaves mBluetoothGatt null, so a second call
     * does nothing; mName and mAddress are kept.
     */
    public synchronized void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Returns false if the adapter or address is null, the device is not found or connectGatt()
     * returns null; only on success are the name and address stored for later reconnects.
     */
    public synchronized boolean connect(String name, String address) {
        if (mBluetoothAdapter == null || address == null) {
            DebugUtil.d(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            DebugUtil.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the
        // autoConnect parameter to false.
        mBluetoothGatt = device.connectGatt(mContext, false, this);
        if (mBluetoothGatt == null) {
            DebugUtil.e(TAG, "mBluetoothGatt is null. Can't connect.");
            return false;
        }
        mBluetoothGatt.connect();

        DebugUtil.e(TAG, "Device connect success.");
        mAddress = address;
        mName = name;
        mForceConnect = true;
        return true;
    }

    /**
     * Counts runs of the reconnect timer; subclasses set it back to 0 when a connection comes up.
     */
    public int mTryErrorCount = 0;
    /**
     * Built with no Looper argument, so it runs the Runnable on the looper of the thread that
     * creates this object.
     */
    public Handler handler = new Handler();
    /**
     * Trace from zero: the first run, 3 s after doReconnect(), makes the count 1, which is below
     * 2, so it reconnects and reposts itself for 10 s later; the second run makes the count 2 and
     * stops. So each doReconnect() makes at most one attempt, and none while the count is still at
     * 2 or more.
     */
    public Runnable runnable = new Runnable() {
        public void run() {
            BleBase.this.mTryErrorCount += 1;
            if (mTryErrorCount < 2) {
                reconnect(mName, mAddress);
                DebugUtil.d(TAG, "BLE Device reconnect process times =" + mTryErrorCount);
                handler.postDelayed(this, 10000);
                DebugUtil.d(TAG, "Confirm reconnect problem state E reconnect and times = " + mTryErrorCount);
            } else {
                handler.removeCallbacks(runnable);
                DebugUtil.d(TAG, "BLE Device reconnect timer cancel, times =" + mTryErrorCount);
                DebugUtil.d(TAG, "Confirm reconnect problem state F reconnect and times = " + mTryErrorCount);
            }
        }
    };

    /**
     * Schedules the first run of the reconnect Runnable after 3000 ms.
     */
    public void doReconnect() {
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Unlike connect(), it neither stores the name and address nor sets mForceConnect, and it
     * returns what BluetoothGatt.connect() reports.
     */
    public synchronized boolean reconnect(String name, String address) {
        if (mBluetoothAdapter == null || address == null) {
            DebugUtil.d(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            DebugUtil.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // The previous GATT client is released first, as the phone has only a few of them.
        close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(mContext, false, this);
        if (mBluetoothGatt == null) {
            DebugUtil.e(TAG, "mBluetoothGatt is null. Can't connect.");
            return false;
        }
        return mBluetoothGatt.connect();
    }

    /**
     * Also clears mName and mAddress, so a reconnect Runnable that is still pending gets a null
     * address and reconnect() returns false.
     */
    public void disconnect() {
        DebugUtil.d(TAG, "disconnect()");

        mForceConnect = false;
        mConnectedStatus = false;
        mAddress = null;
        mName = null;

        if (mBluetoothGatt == null) {
            return;
        }
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            } catch (Exception e) {
                e.printStackTrace();
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        }
    }

    public boolean isConnected() {
        return mConnectedStatus;
    }

    public boolean isHaveAnt() {
        return mHasAnt;
    }

    public void setHaveAnt(boolean bool) {
        mHasAnt = bool;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setBluetoothAdapter(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
    }

    /**
     * Needs mContext to have been set through setContext(); every overload sends an ordinary
     * broadcast built from the action string and at most one extra.
     */
    protected void broadcast(String action) {
        Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    protected void broadcast(String action, String key, int value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        mContext.sendBroadcast(intent);
    }

    protected void broadcast(String action, String key, double value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        mContext.sendBroadcast(intent);
    }

    protected void broadcast(String action, String key, Parcelable parcelable) {
        Intent intent = new Intent(action);
        intent.putExtra(key, parcelable);
        mContext.sendBroadcast(intent);
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }
}
