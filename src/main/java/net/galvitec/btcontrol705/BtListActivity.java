/*
 * Shows the bonded Bluetooth devices once BLUETOOTH_CONNECT is held, asking for it first when it
 * is not, and records the tapped one. showDevices runs either from onCreate or from the permission
 * callback after a grant, and builds both the rows and the click handler from one list, so a row's
 * position picks its own device.
 */
package net.galvitec.btcontrol705;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import net.galvitec.btcontrol705.bluetooth.BtConnection;

/**
 * Lists the paired devices; a tap stores the device's address in "my_pref" for BtConnection and
 * goes back.
 */
public class BtListActivity extends AppCompatActivity {
    /**
     * Tags the permission request so the callback can tell its own result apart.
     */
    private static final int CONNECT_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_list);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, CONNECT_REQUEST);
        } else {
            showDevices();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as for an interrupted request, or a denial leaves the list empty
        // until the activity is created again.
        if (requestCode == CONNECT_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showDevices();
        }
    }

    private void showDevices() {
        // Copied into a list because a set has no positions; the rows are filled from this list in
        // the same order.
        final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> rows = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            rows.add(device.getName() + "\n" + device.getAddress());
        }
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Overwrites any earlier choice under the key BtConnection reads from the same
                // "my_pref" file; apply saves in the background, and finish returns to the screen
                // that opened the list.
                getSharedPreferences("my_pref", MODE_PRIVATE).edit()
                        .putString(BtConnection.PREF_ADDRESS, devices.get(position).getAddress()).apply();
                finish();
            }
        });
    }
}
