/*
 * Stand-in for the watch's Bluetooth LE link: a shadow of BluetoothGatt (registered in
 * robolectric.properties) that, once attach has joined a connection to a Watch, offers the faces
 * service and hands every packet the phone writes to the watch, notifying its replies on RX.
 * Without a watch it stays Robolectric's plain BluetoothGatt, which never answers.
 */
package br.fb041.mostrador;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class WatchGatt extends ShadowBluetoothGatt {
    Watch watch;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic rx;

    /** The watch in range answers the connection and shows its service. */
    static void attach(BluetoothGatt gatt, Watch watch) {
        WatchGatt s = Shadow.extract(gatt);
        s.watch = watch;
        s.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(Link.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Link.TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        s.rx = new BluetoothGattCharacteristic(Link.RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        s.rx.addDescriptor(new BluetoothGattDescriptor(Link.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(s.rx);
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(s.rx);
        s.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        if (watch == null || isClosed()) return super.writeCharacteristic(c);
        byte[] packet = c.getValue().clone();
        getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
        for (byte[] reply : watch.receive(packet)) {
            rx.setValue(reply);
            getGattCallback().onCharacteristicChanged(gatt, rx);
        }
        return true;
    }
}
