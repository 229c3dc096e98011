/*
 * Bridges a Flutter app to a Bluetooth printer. Calls arriving on the "jolimark_print/methods"
 * channel are dispatched in f to adapter queries, combined classic and LE scanning, connect and
 * close through the shared PrinterService, and printing of a test page or an image file. Found
 * devices go back to the app as "ScanResult" calls on that channel, while adapter state and ACL
 * connect or disconnect events are pushed as integers through stateStreamHandler on
 * "jolimark_print/state". The channels, adapter, app context and PrinterService are static and set
 * in d, and until d has set the adapter, f answers every method but "isAvailable" with
 * bluetooth_unavailable. A scan lacking location permission waits in pendingCall and pendingResult
 * until onRequestPermissionsResult resumes or rejects it.
 */
package app.print.jolimark;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import printer.sdk.PrinterClient;
import printer.sdk.PrinterStyle;
import printer.sdk.TransportType;
import printer.sdk.util.ArrayUtils;
import h.d.a.transport.BluetoothTransport;

import j.a.d.a.d_2;
import j.a.d.a.j_2;
import j.a.d.a.k_2;
import j.a.d.a.p;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class JolimarkPrintPlugin implements io.flutter.embedding.engine.i.a, k_2.c, io.flutter.embedding.engine.i.c.a, p {
    /**
     * These static fields are shared by all instances and filled in by d; appContext registers and
     * unregisters the discovery receiver.
     */
    private static Context appContext;
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;
    private static k_2 methodChannel;
    private static d_2 stateChannel;
    /**
     * Taken from PrinterService.getInstance only the first time d runs, then reused; connect,
     * print, printImage, disconnect and destroy all go through it.
     */
    static private PrinterService printerService;
    /**
     * Only ever cleared: the state receiver closes it on ACL disconnect and nulls it on adapter
     * state changes.
     */
    private BluetoothTransport connection;
    private final d_2.d_3 stateStreamHandler;
    /**
     * Hold a startScan call while the location permission prompt is open;
     * onRequestPermissionsResult reads both to finish that call.
     */
    private j_2 pendingCall;
    private k_2.d_2 pendingResult;
    /**
     * Receiver of the current classic discovery, kept so a new scan or stopScan can unregister it;
     * null when none is registered.
     */
    private BroadcastReceiver discoveryReceiver;

    private ScanCallback scanCallback;

    private Activity activity;

    public JolimarkPrintPlugin(Activity activity) {
        // LE scan results pass through here; devices without a name are dropped, the rest are
        // reported exactly like classic discovery results.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                final BluetoothDevice device = result.getDevice();
                if (device != null && device.getName() != null) sendScanResult("ScanResult", device);
            }
        };

        stateStreamHandler =
                new d_2.d_3() {
                    // Set while the state stream has a listener; the receiver writes events into
                    // it, and b clears it.
                    private  d_2.b pendingSink;
                    private  final BroadcastReceiver stateReceiver =
                            new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    String action = intent.getAction();
                                    Log.d("JolimarkPrintPlugin","stateStreamHandler, current action: " + action);

                                    // Forwards the adapter state from EXTRA_STATE, or -1 when the
                                    // extra is absent; the connection reference is dropped without
                                    // being closed.
                                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                                        connection = null;
                                        pendingSink.a(
                                                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
                                    } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                                        // ACL events send fixed values: 1 on connect, and 0 on
                                        // disconnect after closing any held connection.
                                        // ACTION_CONNECTION_STATE_CHANGED is in the filter but
                                        // matches no branch, so it is only logged.
                                        pendingSink.a(1);
                                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                                        if (connection != null) connection.close();
                                        connection = null;
                                        pendingSink.a(0);

                                    }
                                }
                            };

                    // Runs when the state stream gets a listener: stores the sink, then registers
                    // the receiver on the activity field, which the constructor sets after
                    // building this handler but before any listener can arrive.
                    @Override
                    public void a(Object o, d_2.b eventSink) {
                        pendingSink = eventSink;
                        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

                        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

                        activity.registerReceiver(stateReceiver, filter);
                    }

                    // Runs when the listener goes away: clears the sink and unregisters the
                    // receiver from the activity field.
                    @Override
                    public void b(Object o) {
                        pendingSink = null;
                        activity.unregisterReceiver(stateReceiver);
                    }
                };

        this.activity = activity;
    }

    /**
     * Needs an "address" entry in the argument map. The transport is set synchronously, connect
     * runs on a new thread, and true is replied at once, so true means the attempt started, not
     * that it succeeded.
     */
    private void connect(k_2.d_2 result, Map<String, Object> call) {

        if (call.containsKey("address")) {
            String address = (String) call.get("address");

            printerService.setTransport(TransportType.TRANS_BT, address);
            new Thread() {
                @Override
                public void run() {
                    printerService.connect();
                }
            }.start();

            result.a(true);
        } else {
            result.b("invalid_argument", "argument 'address' not found", null);
        }
    }
    /**
     * destroy and disconnect do the same thing: close the PrinterService and report true.
     */
    private boolean destroy() {
        printerService.close();
        return true;
    }
    private boolean disconnect() {
        printerService.close();

        return true;
    }
    /**
     * Packs address, name and device type into a map and hands it to methodChannel.c on the
     * activity's UI thread via runOnUiThread; both scan paths pass the name "ScanResult".
     */
    private void sendScanResult(final String name, BluetoothDevice device) {
        final Map<String, Object> scanResult = new HashMap<>();
        scanResult.put("address", device.getAddress());
        scanResult.put("name", device.getName());
        scanResult.put("type", device.getType());

        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        methodChannel.c(name, scanResult);
                    }
                });
    }
    /**
     * The bytes under "data" are only checked for null; the printer always receives the fixed test
     * page, and the reply tells whether the send went out.
     */
    private void print(k_2.d_2 result, Map<String, Object> call) {

        // Both print paths refuse to send unless printerService reports a connection, replying
        // with the code "not connect".
        if (!printerService.isConnected()) {
            result.b("not connect", "state not right", null);
            return;
        }

        // A missing "data" key and a null value get the same error reply.
        if (call.containsKey("data")) {
            byte[] data = (byte[])call.get("data");
            if (data == null) {
                result.b("please add config or data", "", null);
                return;
            }
            // send returns an int; any value above 0 is replied as true, 0 or less as false.
            result.a(printerService.send(TestPage.buildTestPage()) > 0);
        } else {
            result.b("please add config or data", "", null);
        }
    }


    private void printImage(k_2.d_2 result, Map<String, Object> call) {
        if (!printerService.isConnected()) {
            result.b("not connect", "state not right", null);
            return;
        }
        if (call.containsKey("data")) {
            // The style comes from PrinterService.getInstance rather than the static field;
            // without a style the bitmap is never encoded.
            PrinterStyle printerStyle = PrinterService.getInstance().getStyle();
            // Here "data" holds a file path string, not bytes as in print.
            String imagePath = (String) call.get("data");
            if (imagePath == null) {
                result.b("please add config or data", "", null);
                return;
            }

            byte[] dataSource = null;
            int count = 0;
            InputStream in = null;
            try {

                File file = new File(imagePath);
                in = new FileInputStream(file);
                // available() is used as the file size.
                count = in.available();
            } catch (IOException ex) {
                // Failures while opening, such as a missing file, reply with the code "printImage"
                // and the exception message.
                result.b("printImage", ex.getMessage(), null);
                return;
            }
            byte[] data = new byte[count];
            try {
                in.read(data);
                in.close();
            } catch (IOException ex) {
            }finally {
                // Close is attempted again here so the stream is released even when read throws;
                // errors from read and both closes are swallowed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
            // decodeByteArray returns null for bytes it can't decode; encodeBitmap runs only when
            // both bitmap and style exist, otherwise dataSource stays null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, count);
            if (bitmap != null && printerStyle != null) {
                dataSource = PrinterClient.encodeBitmap(printerStyle, bitmap);
            }
            byte[] buffer = null;
            // The job is assembled from a null start in this order: INITIALIZE, SET_UNIT,
            // SET_PAGE_SIZE, the encoded image, then the single byte 0x0C.
            buffer = ArrayUtils.concat(buffer, PrintCommands.INITIALIZE);
            buffer = ArrayUtils.concat(buffer, PrintCommands.SET_UNIT);
            buffer = ArrayUtils.concat(buffer, PrintCommands.SET_PAGE_SIZE);
            buffer = ArrayUtils.concat(buffer, dataSource);
            buffer = ArrayUtils.append(buffer, (byte)0x0C);

            // Same reply rule as print: true only when send returns more than 0.
            result.a(printerService.send(buffer) > 0);
        } else {
            result.b("please add config or data", "", null);
        }
    }
    private void startLeScan() {
        // getBluetoothLeScanner can return null, for instance with the adapter off; the exception
        // thrown then is caught in startDiscoveryScan and replied as a "startScan" error.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException(
                    "getBluetoothLeScanner() is null. Is the Adapter on?");
        }
        // Low-power mode; the null filter list given to startScan lets every advertising device
        // reach scanCallback.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(
                       ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        scanner.startScan(null, scanSettings, scanCallback);
    }
    /**
     * Runs classic discovery and an LE scan together; both report devices through sendScanResult.
     * The receiver of an earlier scan is replaced, and stopScan unregisters it.
     */
    private void startDiscoveryScan(j_2 call, k_2.d_2 result) {

        Log.d("JolimarkPrintPlugin", "start scan ");
        try {
            bluetoothAdapter.startDiscovery();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    System.out.println("DEBUG - inside onReceive");
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Unnamed devices are skipped, as in the LE callback.
                        if (device.getName() != null) sendScanResult("ScanResult",device);
                    }
                }
            };
            // The previous scan's receiver is unregistered before the new one is stored, so at
            // most one discovery receiver stays registered on appContext.
            if (discoveryReceiver != null) appContext.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = receiver;
            appContext.registerReceiver(receiver, filter);
            startLeScan();

            // Replies null once both scans have started; devices arrive afterwards as "ScanResult"
            // calls.
            result.a(null);
        } catch (Exception ex) {
            // Any exception, including the null-scanner one from startLeScan, becomes an error
            // with the code "startScan" and the exception attached.
            result.b("startScan", ex.getMessage(), ex);
        }
    }
    private void getState(k_2.d_2 result) {
        try {

            Integer i = 0;
            // The four known adapter states are returned as their own constant values; any other
            // value maps to 0.
            switch (bluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                    i = BluetoothAdapter.STATE_TURNING_OFF;
                    break;
                case BluetoothAdapter.STATE_OFF:
                    i = BluetoothAdapter.STATE_OFF;
                    break;
                case BluetoothAdapter.STATE_ON:
                    i = BluetoothAdapter.STATE_ON;
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    i = BluetoothAdapter.STATE_TURNING_ON;
                    break;
                default:
                    i = 0;
                    break;
            }

            result.a(i);
        } catch (SecurityException e) {
            // A SecurityException, which Android throws when Bluetooth permission is missing, is
            // reported with the code "invalid_argument".
            result.b("invalid_argument", "argument 'address' not found", null);
        }
    }
    private void stopLeScan() {
        // Does nothing when no LE scanner is available, so stopScan still replies with the adapter
        // off.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    @Override
    public void a(io.flutter.embedding.engine.i.c.c binding) {
        // Replaces the activity passed to the constructor with the one from this binding.
        activity = binding.d();
        binding.a(this);
    }

    @Override
    public void b() {

    }

    @Override
    public void c(io.flutter.embedding.engine.i.c.c binding) {
    }

    @Override
    public void d(io.flutter.embedding.engine.i.a.b binding) {
        // Builds the "jolimark_print/methods" and "jolimark_print/state" channels, then attaches
        // this plugin and stateStreamHandler to them.
        methodChannel = new k_2(binding.d().h(), "jolimark_print/methods");
        stateChannel = new d_2(binding.d().h(), "jolimark_print/state");
        // Reads the Bluetooth service through the activity field, so an activity must be set
        // first; on a device without Bluetooth getAdapter gives null, which f then reports as
        // bluetooth_unavailable.
        bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        methodChannel.e(this);
        stateChannel.d(stateStreamHandler);
        appContext = binding.a();
        // Only the first attachment creates the PrinterService reference; later attachments keep
        // it.
        if (printerService == null) printerService = PrinterService.getInstance();
    }

    @Override
    public void e() {

    }

    @Override
    public void g(io.flutter.embedding.engine.i.a.b binding) {

    }

    @Override
    public void f(final j_2 call, final k_2.d_2 result) {
        // With no adapter, every method except "isAvailable" fails here, so the cases below can
        // call bluetoothAdapter directly.
        if (this.bluetoothAdapter == null && !"isAvailable".equals(call.a)) {
            result.b("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }

        // connect, print and printImage call containsKey on this map, so those methods need a map
        // argument.
        final Map<String, Object> arguments = (Map<String, Object>) call.b();

        switch (call.a) {
            case "state":
                getState(result);
                break;
            case "isAvailable":
                result.a(this.bluetoothAdapter != null);
                break;
            case "isOn":
                result.a(this.bluetoothAdapter.isEnabled());
                break;
            case "isConnected":
                result.a(printerService.isConnected());
                break;
            case "startScan":
                // Without coarse location the scan is deferred: permission is requested with code
                // 1451 and the call and result are stored, with no reply until
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity,android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION},1451);
                    pendingCall = call;
                    pendingResult = result;
                    break;
                }
                startDiscoveryScan(call, result);
                break;
            case "stopScan":
                // Stops classic discovery, unregisters the discovery receiver if one is
                // registered, stops the LE scan, then replies null.
                bluetoothAdapter.cancelDiscovery();
                if (discoveryReceiver != null) appContext.unregisterReceiver(discoveryReceiver);
                discoveryReceiver = null;
                stopLeScan();
                result.a(null);
                break;
            case "connect":
                connect(result, arguments);
                break;
            case "disconnect":
                result.a(disconnect());
                break;
            case "destroy":
                result.a(destroy());
                break;
            case "print":
                print(result, arguments);
                break;
            case "printImage":
                printImage(result,arguments);
                break;
            default:
                result.c();
                break;
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1451 matches the code sent from startScan. An empty grantResults, a request the user
        // never answered, counts as denied.
        if (requestCode  == 1451) {
            if (grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED) {
                // Granted: resumes the stored startScan, which replies through the stored result.
                startDiscoveryScan(pendingCall,pendingResult);
            } else {
                pendingResult.b("no_permissions", "this plugin requires location permissions for scanning", null);
                pendingResult = null;
            }
            return true;
        }
        return false;
    }
}
