// Stand-in for the BLE eKey SDK's bound service (com.prirevel.BluetoothLeEkeyService): holds the BLE link
// to one lock stand-in in range at a time. A connect answers later on the main thread, as the radio does;
// a link dropped, by its lock leaving range or by bleDisconnect, is broadcast locally as "action_ble_disconnected".
package com.prirevel;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirevel.keys.DLV3Key;
import com.welviro.dmi.DmiLockStandIn;

public class BluetoothLeEkeyService extends Service {

    public enum BleStatus {
        Connected,
        Disconnected,
        NotEnabled,
        BleStackError
    }

    public interface BLEConnectContinuation {
        void callback(BleStatus status);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeEkeyService getService() {
            return BluetoothLeEkeyService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        DmiLockStandIn.setLinkLostListener(() ->
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_ble_disconnected")));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Connects to the lock in range with this address: Connected, or Disconnected when none is in range.
     * keyOrType is a DLKey.DLKeyType, null, or a key: with a key the link logs in with it, and a lock that
     * refuses the key drops the link (Disconnected).
     */
    public void bleConnect(String address, Object keyOrType, BLEConnectContinuation continuation) {
        BleStatus status;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            status = BleStatus.BleStackError;
        } else if (!adapter.isEnabled()) {
            status = BleStatus.NotEnabled;
        } else if (DmiLockStandIn.link(address) == null) {
            status = BleStatus.Disconnected;
        } else if (keyOrType instanceof DLV3Key
                && DmiLockStandIn.authenticate(((DLV3Key) keyOrType).getLoginTokenBytes()) != DmiLockStandIn.ERR_NONE) {
            DmiLockStandIn.unlink();
            status = BleStatus.Disconnected;
        } else {
            status = BleStatus.Connected;
        }
        BleStatus answer = status;
        new Handler(Looper.getMainLooper()).post(() -> continuation.callback(answer));
    }

    public void bleDisconnect() {
        DmiLockStandIn.unlink();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_ble_disconnected"));
    }
}
