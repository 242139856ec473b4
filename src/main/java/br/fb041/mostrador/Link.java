/*
 * Drives one BLE connection to the watch, carrying packets between a Session and the device and
 * reporting to a Host on the main thread. After connect, the callbacks chain an MTU request for
 * 247, service discovery, notification setup on RX, and then push(session.check()). Outgoing
 * packets pass through queue and pump, with at most one write in flight. Incoming notifications
 * reach onReceived, which feeds session.receive and then queues replies, reports ready or done, or
 * fails. Callbacks are reposted through runOnUi, so the fields change only on the main looper.
 */
package br.fb041.mostrador;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

/**
 * Transporte BLE.
 */
final class Link {
    /**
     * Calls the link makes on the main thread: status text, progress in bytes from 0xD2 packets,
     * readiness, completion and failure.
     */
    interface Host {
        void status(String text);
        void progress(int bytes);
        void done(Session session);
        void ready(Session session);
        void failed(String message);
    }

    /**
     * Each 16-bit value is expanded onto the Bluetooth base UUID by uuidFromShort.
     */
    static final UUID SERVICE_UUID = uuidFromShort("0ff0");
    static final UUID TX_UUID = uuidFromShort("0001");
    static final UUID RX_UUID = uuidFromShort("0002");
    static final UUID CCC_UUID = uuidFromShort("2902");

    final Activity activity;
    final Host host;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    /**
     * Watchdog that wait schedules; it calls fail if it isn't rescheduled or cancelled in time.
     */
    final Runnable late = () -> fail("O relógio parou de responder");
    /**
     * Posted by pump once the queue drains while session.s is TAIL; if nothing resets it within
     * 2.2 s, it pushes session.finish().
     */
    final Runnable tail = () -> {
        if (this.session != null && this.session.s == Session.S.TAIL)
            push(this.session.finish());
    };

    BluetoothGatt gatt;
    BluetoothGattCharacteristic txCharacteristic;
    Session session;
    /**
     * True while a write is in flight; pump sends nothing more until onCharacteristicWrite clears
     * it.
     */
    boolean writing;
    /**
     * Counts bytes from 0xD2 packets, excluding 2 bytes per packet, and is passed to
     * host.progress.
     */
    int written;

    Link(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    boolean busy() { return session != null && session.busy(); }
    boolean writing() { return session != null && session.writing(); }
    boolean ready() { return session != null && session.s == Session.S.READY && gatt != null; }

    void connect(BluetoothDevice device, Session session) {
        // Closing first makes runOnUi ignore callbacks from the previous gatt, because their
        // source no longer matches.
        close();
        this.session = session;
        host.status("Conectando ao relógio…");
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The whole connect and setup chain has 25 s before late fires; later pushes reschedule it
        // with 20 s.
        wait(25000);
        try {
            // A null result or a missing permission fails at once, and fail's close also clears
            // the keep-screen-on flag set above.
            gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) fail("O celular recusou a conexão");
        } catch (SecurityException e) {
            fail("Permissão de Bluetooth negada");
        }
    }

    void install() {
        // Progress restarts from zero for each install.
        written = 0;
        push(session.install());
    }

    void wait(int milliseconds) {
        // Each call replaces any pending watchdog, and 0 only cancels it.
        handler.removeCallbacks(late);
        if (milliseconds > 0) handler.postDelayed(late, milliseconds);
    }

    void close() {
        wait(0);
        handler.removeCallbacks(tail);
        queue.clear();
        writing = false;
        txCharacteristic = null;
        // gatt is cleared before disconnect, so runOnUi drops callbacks still queued for current.
        BluetoothGatt current = gatt;
        gatt = null;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (current != null) {
            try {
                // Exceptions from disconnect or close are ignored so that teardown always
                // completes.
                current.disconnect();
                current.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    void fail(String message) {
        // Both values are read before session.s is set to FAILED and the link is closed, and they
        // choose the message suffix; deleting takes precedence over sent.
        boolean sent = writing();
        boolean deleting = session != null && session.deleting();
        if (session != null) session.s = Session.S.FAILED;
        close();
        host.failed(message + "." + (deleting
                ? "\n\nNão sei se o mostrador foi apagado. Abra Meu relógio de novo para conferir."
                : sent ? "\n\nO envio foi interrompido e nada foi apagado. Se aparecer um mostrador incompleto no relógio, remova-o pelo Fitbeing."
                : "\n\nNada foi gravado no relógio."));
    }

    void push(List<byte[]> packets) {
        queue.addAll(packets);
        // Only a non-empty batch reschedules the 20 s watchdog.
        if (!packets.isEmpty()) wait(20000);
        pump();
    }

    void pump() {
        // Packets stay queued until services are found and txCharacteristic is set, and while
        // another write is pending.
        if (writing || gatt == null || txCharacteristic == null) return;
        byte[] packet = queue.poll();
        if (packet == null) {
            // An empty queue while in TAIL schedules tail 2.2 s out and restarts that delay if it
            // was already pending.
            if (session.s == Session.S.TAIL) {
                handler.removeCallbacks(tail);
                handler.postDelayed(tail, 2200);
            }
            return;
        }
        try {
            writing = true;
            // Writes go without response, so the next send is paced by onCharacteristicWrite
            // rather than by replies from the watch.
            txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            txCharacteristic.setValue(packet);
            if (!gatt.writeCharacteristic(txCharacteristic)) {
                fail("O Bluetooth recusou um pacote");
                return;
            }
            // Only packets whose first byte is 0xD2 count toward progress.
            if ((packet[0] & 255) == 0xD2) {
                written += packet.length - 2;
                host.progress(written);
            }
        } catch (SecurityException e) {
            fail("Permissão de Bluetooth negada");
        }
    }

    void onReceived(byte[] packet) {
        if (session == null || !session.busy()) return;
        Session.S before = session.s;
        try {
            List<byte[]> packets = session.receive(packet);
            // Any change of session.s, or any reply to send, cancels a pending tail.
            if (session.s != before || !packets.isEmpty()) handler.removeCallbacks(tail);
            // Ready is reported only on the transition into READY, and the watchdog is stopped
            // while the link waits.
            if (session.s == Session.S.READY && before != Session.S.READY) {
                wait(0);
                host.ready(session);
                return;
            }
            if (session.s == Session.S.DONE) {
                Session saved = session;
                // The link is closed before host.done, so the host receives the finished session
                // with no open connection.
                close();
                host.done(saved);
                return;
            }
            push(packets);
        } catch (RuntimeException e) {
            handler.removeCallbacks(tail);
            // Unless before is DEVICE, MTU or DIALS, or the session is deleting, session.s becomes
            // DATA. fail reads session.writing() before replacing session.s with FAILED, so this
            // choice can only change which message is shown.
            if (before != Session.S.DEVICE && before != Session.S.MTU && before != Session.S.DIALS && !session.deleting()) session.s = Session.S.DATA;
            fail(e.getMessage() == null ? "Resposta inesperada" : e.getMessage());
        }
    }

    void runOnUi(BluetoothGatt source, Runnable action) {
        handler.post(() -> {
            // Drops actions from a GATT object that has since been closed or replaced.
            if (source != gatt || gatt == null) return;
            try {
                action.run();
            } catch (SecurityException e) {
                fail("Permissão de Bluetooth negada");
            }
        });
    }

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            runOnUi(gatt, () -> {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    host.status("Verificando o relógio…");
                    // 247 is also the minimum that onMtuChanged accepts.
                    if (!gatt.requestMtu(247)) fail("Não consegui ajustar a conexão");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    fail("O relógio desconectou (código " + status + ")");
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            runOnUi(gatt, () -> {
                // Once txCharacteristic is set, later MTU reports are ignored.
                if (txCharacteristic != null) return;
                if (status != BluetoothGatt.GATT_SUCCESS || mtu < 247) {
                    fail("Conexão limitada a " + mtu + " bytes; preciso de 247");
                } else if (!gatt.discoverServices()) {
                    fail("Não consegui ler os serviços do relógio");
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            runOnUi(gatt, () -> {
                BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE_UUID) : null;
                BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_UUID);
                BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(RX_UUID);
                BluetoothGattDescriptor ccc = rx == null ? null : rx.getDescriptor(CCC_UUID);
                if (tx == null || ccc == null) {
                    StringBuilder found = new StringBuilder();
                    // Lists each found service by characters 4 to 7 of its UUID, so "0000180a-…"
                    // shows as 180a in the error.
                    for (BluetoothGattService one : gatt.getServices()) found.append(one.getUuid().toString().substring(4, 8)).append(' ');
                    fail("Serviço de mostradores não encontrado (" + found.toString().trim() + ")");
                    return;
                }
                // txCharacteristic is set before the descriptor write so that pump can send as
                // soon as check's packets are pushed.
                txCharacteristic = tx;
                gatt.setCharacteristicNotification(rx, true);
                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(ccc)) fail("Não consegui ativar as respostas");
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            runOnUi(gatt, () -> {
                // The first batch is pushed only after notifications are on, so replies to it can
                // arrive.
                if (status != BluetoothGatt.GATT_SUCCESS) fail("O relógio recusou a leitura (código " + status + ")");
                else push(session.check());
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            runOnUi(gatt, () -> {
                // writing is cleared before pump so the next queued packet can be sent.
                writing = false;
                if (status != BluetoothGatt.GATT_SUCCESS) fail("Um pacote não foi enviado (código " + status + ")");
                else pump();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This runs before the main-thread repost; the value is cloned so the posted action
            // keeps the bytes read at this moment.
            byte[] value = characteristic.getValue();
            if (value == null || !RX_UUID.equals(characteristic.getUuid())) return;
            byte[] copy = value.clone();
            runOnUi(gatt, () -> onReceived(copy));
        }
    };

    static UUID uuidFromShort(String value) {
        // For example, "0ff0" becomes 00000ff0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + value + "-0000-1000-8000-00805f9b34fb");
    }
}
