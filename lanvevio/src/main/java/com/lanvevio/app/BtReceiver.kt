package com.lanvevio.app

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.IntentCompat

/**
 * Fires when the phone forms a Bluetooth ACL link to a device. Bonded devices are relayed to [DriveStart]
 * when it has the permission it needs.
 */
class BtReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcasts can reach this receiver; only ACL connects continue.
        if (intent.action != BluetoothDevice.ACTION_ACL_CONNECTED) return
        val device = IntentCompat.getParcelableExtra(
            intent,
            BluetoothDevice.EXTRA_DEVICE,
            BluetoothDevice::class.java
        ) ?: return
        // The permission check comes first, so the device's bond state and name are only read once
        // it passes.
        if (!DriveStart.hasPermission(context)) return
        // Only bonded links are useful here.
        if (runCatching { device.bondState }.getOrNull() != BluetoothDevice.BOND_BONDED) return
        // The name may be unreadable; pass null then.
        val name = runCatching { device.name }.getOrNull()
        DriveStart.onAclConnected(context, device.address, name)
    }
}
