// The start: the host's part under Robolectric, running the app against the stand-in Inverter.
package net.galvitec.btcontrol705.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.galvitec.btcontrol705.BtListActivity;
import net.galvitec.btcontrol705.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The start: the host's part under Robolectric. It turns Bluetooth on, grants BLUETOOTH_CONNECT as
 * a user would, pairs the stand-in Inverter, starts MainActivity and plays the taps file named by
 * -Dtaps, one action a line, printing after each the log's new lines, the commands that reached the
 * inverter and the live values; at the end it saves target/start.png and target/start.log. Tests use its host methods too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
public class StartApp {
    private static final String[] LIVE = {"textViewL12", "textViewL12p", "textViewL22", "textViewL32",
            "textViewL42", "textViewL52", "textViewL62", "textViewL62p", "textViewL72", "textViewL82", "textViewL82p"};
    private Inverter inverter;

    /** Bluetooth on, the connect permission granted, and the inverter paired under that name. */
    public static Inverter pairInverter(String name) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Inverter inverter = new Inverter(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        inverter.start();
        return inverter;
    }

    /** The main looper and the real threads go on for that long. */
    public static void waitMs(long ms) throws InterruptedException {
        for (long passed = 0; passed < ms; passed += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Opens the device list from MainActivity's pending intent and taps the row of that name. */
    public static Activity pick(Activity main, String name) {
        Activity list = Robolectric.buildActivity(BtListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AdapterView<?> rows = list.findViewById(net.galvitec.btcontrol705.R.id.listView);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i).toString().startsWith(name + "\n")) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        return list;
    }

    public static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** Types the text, then presses Done, as the keyboard would. */
    public static void type(Activity activity, String id, String text) {
        EditText field = view(activity, id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The seek bar is dragged to that level and released. */
    public static void slide(Activity activity, String id, int level) {
        SeekBar seekBar = view(activity, id);
        seekBar.setProgress(level);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @After
    public void stopInverter() throws InterruptedException {
        if (inverter != null) {
            inverter.finish();
        }
    }

    @Test
    public void play() throws Exception {
        inverter = pairInverter("Inverter");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView log = view(main, "textView");
        int shown = log.getText().length();
        int received = 0;
        StringBuilder transcript = new StringBuilder(log.getText());
        System.out.print(transcript);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("taps", "stubs/example.taps")))) {
            String[] word = line.trim().split(" ", 3);
            switch (word[0]) {
                case "click": view(main, word[1]).performClick(); break;
                case "type": type(main, word[1], word[2]); break;
                case "slide": slide(main, word[1], Integer.parseInt(word[2])); break;
                case "select": ((AdapterView<?>) view(main, word[1])).setSelection(Integer.parseInt(word[2])); break;
                case "pick": pick(main, line.trim().substring(5)); break;
                case "back": main.onBackPressed(); break;
                case "wait": waitMs(Long.parseLong(word[1])); break;
                case "readings": inverter.setReadings(Arrays.stream(line.trim().substring(9).split(" ")).mapToInt(Integer::parseInt).toArray()); break;
                case "stop": inverter.stopReadings(); break;
                case "drop": inverter.dropLink(); break;
                default: continue;
            }
            waitMs(20);
            String text = log.getText().toString();
            StringBuilder out = new StringBuilder("> " + line + "\n");
            out.append(text.substring(text.length() >= shown ? shown : 0));
            shown = text.length();
            List<String> commands = inverter.commands();
            out.append("  inverter got: ").append(commands.subList(received, commands.size())).append('\n');
            received = commands.size();
            out.append("  live:");
            for (String id : LIVE) {
                out.append(' ').append(id.substring(8)).append('=').append(((TextView) view(main, id)).getText());
            }
            transcript.append(out).append('\n');
            System.out.println(out);
        }
        Files.write(Paths.get("target/start.log"), transcript.toString().getBytes());
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
