/*
 * Robolectric tests that run MainActivity and BtListActivity against an Inverter thread paired
 * before each test and joined after it. A test builds the activity, acts through the views with
 * StartApp's helpers, and lets time pass with waitMs so the main looper, the app's reading thread
 * and the inverter's thread all advance. It then checks the log text, view state and colours, and
 * the commands the inverter recorded. Connecting must go start, list pick, then btButton, since
 * the address comes only from the list. Tests that stop the inverter early read the app's raw
 * writes through written() or feed packets straight into the shared socket.
 */
package net.galvitec.btcontrol705;

import static net.galvitec.btcontrol705.stubs.StartApp.pairInverter;
import static net.galvitec.btcontrol705.stubs.StartApp.pick;
import static net.galvitec.btcontrol705.stubs.StartApp.slide;
import static net.galvitec.btcontrol705.stubs.StartApp.type;
import static net.galvitec.btcontrol705.stubs.StartApp.waitMs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.galvitec.btcontrol705.stubs.Inverter;
import net.galvitec.btcontrol705.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Recreated for every test; a test may finish it early, and the later finish then just joins a
     * thread that has already ended.
     */
    private Inverter inverter;
    /**
     * Set by start(); a second start() in one test replaces it with a new activity.
     */
    private MainActivity activity;

    @Before
    public void pair() throws IOException {
        inverter = pairInverter("Inverter");
    }

    @After
    public void stopInverter() throws InterruptedException {
        inverter.finish();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Started, the inverter chosen from the list, connected and its settings shown. */
    private void connect() throws InterruptedException {
        start();
        click("btListButton");
        pick(activity, "Inverter");
        click("btButton");
        // Covers the ATinfo and ATgsets round trips; the inverter waits for each packet to be read
        // before writing the next.
        waitMs(1300);
    }

    /** Connected, and the readings shown from two live packets. */
    private void connectAndRead(int... readings) throws InterruptedException {
        connect();
        inverter.setReadings(readings);
        // The inverter's live timer starts at zero, so the first live packet goes out on its next
        // loop and the second about 500 ms later, both inside this wait.
        waitMs(700);
    }

    private <T extends View> T view(String id) {
        return StartApp.view(activity, id);
    }

    private void click(String id) {
        view(id).performClick();
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int color(String id) {
        return ((TextView) view(id)).getCurrentTextColor();
    }

    /**
     * A copy, so indexes stay put while the inverter keeps recording; with the inverter running,
     * the first two are ATinfo and ATgsets.
     */
    private List<String> sent() {
        return inverter.commands();
    }

    /** Robolectric's one shared socket, the app's end of the link. */
    private static BluetoothSocket socket() throws IOException {
        // The UUID takes no part: pairInverter asks with a random one and still reaches this same
        // socket.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(null);
    }

    /** What the app wrote while nobody played the inverter. */
    private static String written() throws IOException {
        // The sink keeps the app's bytes only while no inverter thread drains it, so this is read
        // after inverter.finish(); with nothing waiting, available() is 0 and the result is empty.
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        return new String(bytes, 0, sink.read(bytes), StandardCharsets.UTF_8);
    }

    private static int occurrences(String text, String part) {
        // The -1 limit keeps trailing empty pieces: "aXbX" split on "X" gives a, b and an empty
        // string, three pieces, so two occurrences.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void startShowsReadyWithControlsDisabled() {
        start();
        assertEquals("BtControl705 V1.00\nReady\n", text("textView"));
        for (String id : new String[]{"radio_dim", "radio_reg", "dimLevel", "editTextS1", "editTextL8", "button_increase"}) {
            assertFalse(id, view(id).isEnabled());
        }
        assertEquals(View.INVISIBLE, view("spinner").getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndDecliningCloses() {
        // Undoes the enable done by pairInverter before the activity is built, so onCreate sees
        // Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceListStoresTheTappedDevice() {
        start();
        click("btListButton");
        // peek leaves the intent queued, so pick can still take it with getNextStartedActivity.
        Intent list = shadowOf(activity).peekNextStartedActivity();
        assertEquals(BtListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(pick(activity, "Inverter").isFinishing());
        assertEquals("00:11:22:33:44:55", RuntimeEnvironment.getApplication()
                .getSharedPreferences("my_pref", Context.MODE_PRIVATE).getString("address", null));
    }

    @Test
    public void connectShowsInfoModeAndEverySetting() throws InterruptedException {
        // Setting i holds 10 + i, so each field shows its own index; setting 16 is the type, and 2
        // becomes the spinner position.
        for (int i = 0; i < 16; i++) {
            inverter.setSetting(i, 10 + i);
        }
        inverter.setSetting(16, 2);
        connect();
        String log = text("textView");
        assertTrue(log, log.contains("BT device connected!\nFW:1.05\nSN:20261217\nCurrent Mode: Dimmer \n"));
        assertEquals(Arrays.asList("ATinfo", "ATgsets"), sent().subList(0, 2));
        // Index 11 is the checkbox mask, 21 or binary 10101, which ticks checkBox1, checkBox3 and
        // checkBox5 and has no text field.
        String[] fields = {"editTextS1", "editTextS2", "editTextS3", "editTextS4", "editTextL1", "editTextL2",
                "editTextL3", "editTextL4", "editTextL5", "editTextL6", "editTextDim", null, "editTextP1",
                "editTextP2", "editTextP3", "editTextL8"};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                // Setting 5 is a battery limit in tenths, so 15 shows as 1.5.
                assertEquals(fields[i], i == 5 ? "1.5" : Integer.toString(10 + i), text(fields[i]));
            }
        }
        assertEquals(2, ((Spinner) view("spinner")).getSelectedItemPosition());
        assertTrue(((CheckBox) view("checkBox3")).isChecked());
        // The inverter's default mode "03" is Dimmer, so only the dimmer controls are enabled.
        assertTrue(view("dimLevel").isEnabled());
        assertFalse(view("editTextS1").isEnabled());
    }

    @Test
    public void connectWithNoDeviceOrNoAnswerFailsAndEnablesTheButtons() throws Exception {
        start();
        // No address is stored yet, so this attempt has no device to reach.
        click("btButton");
        assertFalse(view("btButton").isEnabled() || view("btListButton").isEnabled());
        waitMs(10300);
        assertTrue(text("textView").endsWith("Connection to BT device...\nBTdevice not connected!\n"));
        assertTrue(view("btButton").isEnabled() && view("btListButton").isEnabled());

        // The second attempt, now with the address stored, must fail too after the shared socket
        // is closed.
        socket().close();
        click("btListButton");
        pick(activity, "Inverter");
        click("btButton");
        waitMs(10300);
        assertEquals(text("textView"), 2, occurrences(text("textView"), "BTdevice not connected!"));
        assertTrue(view("btButton").isEnabled() && view("btListButton").isEnabled());
    }

    @Test
    public void noSettingsReplyRetriesThenFails() throws Exception {
        // With the inverter thread stopped, nothing answers ATinfo or ATgsets.
        inverter.finish();
        connect();
        // idleFor moves the looper's clock 11 seconds without real waiting, enough for ten retries
        // and the final failure line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        String log = text("textView");
        for (int i = 1; i <= 10; i++) {
            assertTrue(log, log.contains(" Reconnection " + i + "\n"));
        }
        assertTrue(log, log.endsWith(" Reconnection 10\n Connection failed.\n"));
        assertFalse(view("radio_dim").isEnabled());
    }

    @Test
    public void seekBarAndSpinnerSendNothingBeforeTheFirstSettings() throws Exception {
        // Stopped first, so no settings ever arrive and the app's writes stay in the sink for
        // written().
        inverter.finish();
        connect();
        slide(activity, "dimLevel", 30);
        click("button_increase");
        ((Spinner) view("spinner")).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        String written = written();
        assertTrue(written, written.startsWith("ATinfo\rATgsets\r"));
        assertFalse(written, written.contains("AT10par") || written.contains("AT16par"));
    }

    @Test
    public void livePacketsFillTheValues() throws InterruptedException {
        // The 125 in the second slot shows as 12.5; the three p values stay 0 because the short
        // packet lacks them.
        connectAndRead(15, 125, 30, 40, 50, 1600, 70, 80);
        String[] ids = {"textViewL12", "textViewL22", "textViewL32", "textViewL42", "textViewL52", "textViewL62",
                "textViewL72", "textViewL82", "textViewL12p", "textViewL82p", "textViewL62p"};
        String[] shown = {"15", "12.5", "30", "40", "50", "1600", "70", "80", "0", "0", "0"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], shown[i], text(ids[i]));
        }
        // More live packets arrive in these 600 ms, yet the OK line must appear only once.
        waitMs(600);
        assertEquals(1, occurrences(text("textView"), "Inverter connection OK."));
    }

    @Test
    public void extendedPacketsCarryL6pAndTheDerivedValues() throws InterruptedException {
        // Extended packets add setting 17 for editTextL6p and three more live values.
        inverter.setExtended(true);
        inverter.setSetting(17, 12345);
        connectAndRead(15, 125, 30, 40, 50, 1600, 70, 20, 230, 55, 654321);
        assertEquals("12345", text("editTextL6p"));
        assertEquals("345", text("textViewL12p"));
        assertEquals("110", text("textViewL82p"));
        assertEquals("654321", text("textViewL62p"));
    }

    @Test
    public void packetsOfOtherLengthsAreLeftUnread() throws Exception {
        connectAndRead(15, 125, 30, 40, 50, 1600, 70, 80);
        // Only the two packets fed below reach the app after this.
        inverter.finish();
        String live = "*999;999;999;999;999;99999;999;999;;;;\r\n";
        String settings = ">02;999;999;999;999;999;999;999;999;999;99999;999;999;999;999;999;999;99;;;;\r\n";
        for (String packet : new String[]{live, settings}) {
            shadowOf(socket()).getInputStreamFeeder().write(packet.getBytes(StandardCharsets.UTF_8));
            shadowOf(socket()).getInputStreamFeeder().flush();
            waitMs(300);
        }
        // The seek bar's refresh would show a settings packet that had been taken.
        slide(activity, "dimLevel", 30);
        waitMs(400);
        // Each is one byte longer than the inverter's own packets (39 live, 77 settings), so
        // neither is taken and the old 15 and default 0 remain.
        assertEquals(40, live.length());
        assertEquals(78, settings.length());
        assertEquals("15", text("textViewL12"));
        assertEquals("0", text("editTextS1"));
    }

    @Test
    public void liveTimeoutZeroesTheValuesAndALostLinkEnablesConnect() throws Exception {
        connectAndRead(15, 125, 30, 40, 50, 1600, 70, 80);
        // Readings stop while the link stays up, so the app reports no data and zeroes the values
        // but keeps btButton off.
        inverter.stopReadings();
        waitMs(10500);
        assertTrue(text("textView").endsWith("No data received! Check data cable or change inverter type.\n"));
        assertEquals("0", text("textViewL12"));
        assertEquals("0", text("textViewL82"));
        assertFalse(view("btButton").isEnabled());

        // Closing both pipes ends the app's reads and fails its writes; a further wait must not
        // repeat the failure line.
        inverter.dropLink();
        waitMs(10500);
        assertTrue(text("textView").endsWith("No data received! Check data cable or change inverter type.\nConnection failed.\n"));
        assertTrue(view("btButton").isEnabled() && view("btListButton").isEnabled());
        waitMs(10500);
        assertEquals(1, occurrences(text("textView"), "Connection failed."));
    }

    @Test
    public void modeButtonsSwitchTheModeAndItsControls() throws InterruptedException {
        connect();
        // ATmode2 is Regulator and ATmode3 Dimmer; each mode reply is followed by a settings
        // packet.
        click("radio_reg");
        waitMs(700);
        assertTrue(text("textView").endsWith("Mode Regulator set \n"));
        assertTrue(view("editTextS1").isEnabled() && view("checkBox1").isEnabled());
        assertFalse(view("dimLevel").isEnabled());
        click("radio_dim");
        waitMs(700);
        assertTrue(text("textView").endsWith("Mode Dimmer set \n"));
        assertTrue(view("dimLevel").isEnabled());
        assertFalse(view("editTextS1").isEnabled() || view("checkBox1").isEnabled());
        assertEquals(Arrays.asList("ATmode2", "ATmode3"), sent().subList(2, 4));
    }

    @Test
    public void dimmerLevelIsSentOnReleaseAndByTheButtons() throws InterruptedException {
        connect();
        // Release sends 57; then increase gives 58 and two decreases 57 and 56.
        slide(activity, "dimLevel", 57);
        waitMs(400);
        assertEquals("57", text("editTextDim"));
        click("button_increase");
        click("button_decrease");
        click("button_decrease");
        waitMs(400);
        assertEquals(Arrays.asList("AT10par57", "AT10par58", "AT10par57", "AT10par56"), sent().subList(2, 6));
        assertEquals("56", text("editTextDim"));
    }

    @Test
    public void doneInASettingsFieldSendsItAndShowsTheReply() throws InterruptedException {
        connect();
        // Set before typing, so the settings reply to AT00par42 already carries 77 for editTextP1,
        // setting 12.
        inverter.setSetting(12, 77);
        type(activity, "editTextS1", "42");
        waitMs(400);
        assertEquals("AT00par42", sent().get(2));
        assertEquals("77", text("editTextP1"));
        // Field to setting number: S4 to 03, L1 to 04, L6 to 09, P3 to 14, L8 to 15, L6p to 17.
        String[][] typed = {{"editTextS4", "AT03par"}, {"editTextL1", "AT04par"}, {"editTextL6", "AT09par"},
                {"editTextP3", "AT14par"}, {"editTextL8", "AT15par"}, {"editTextL6p", "AT17par"}};
        for (String[] field : typed) {
            type(activity, field[0], "5");
        }
        waitMs(100);
        for (int i = 0; i < typed.length; i++) {
            assertEquals(typed[i][1] + "5", sent().get(3 + i));
        }
    }

    @Test
    public void batteryLimitIsSentInTenths() throws InterruptedException {
        connect();
        // Volts go out in tenths: 12.5 and 12,5 both give 125, and 12 gives 120.
        type(activity, "editTextL2", "12.5");
        type(activity, "editTextL2", "12");
        type(activity, "editTextL2", "12,5");
        waitMs(100);
        assertEquals(Arrays.asList("AT05par125", "AT05par120", "AT05par125"), sent().subList(2, 5));
    }

    @Test
    public void limitBoxesSendTheMaskThatSettingsShowWithTheSameBits() throws InterruptedException {
        inverter.setMode("02");
        // 1 + 4 + 32 + 128 is 165, or 0xA5; box i shows bit i in the order of boxes.
        inverter.setSetting(11, 1 + 4 + 32 + 128);
        connect();
        String[] boxes = {"checkBox1", "checkBox2", "checkBox3", "checkBox4", "checkBox5", "checkBox6", "checkBox8", "checkBox6p"};
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(boxes[i], (0xA5 & (1 << i)) != 0, ((CheckBox) view(boxes[i])).isChecked());
        }
        // Only ATinfo and ATgsets so far: showing the mask sends nothing back.
        assertEquals(2, sent().size());
        // checkBox8 is bit 6, so 165 + 64 = 229; clearing checkBox1, bit 0, then gives 228.
        click("checkBox8");
        click("checkBox1");
        waitMs(100);
        assertEquals(Arrays.asList("AT11par229", "AT11par228"), sent().subList(2, 4));
    }

    @Test
    public void valuesPastATickedLimitTurnRedInRegulatorModeOnly() throws InterruptedException {
        inverter.setMode("02");
        inverter.setExtended(true);
        // 255 - 32 clears bit 5, checkBox6, so textViewL62 stays black though it reads 101.
        inverter.setSetting(11, 255 - 32);
        int[] limits = {4, 5, 6, 7, 8, 9, 17, 15};
        // Settings 4 to 9, 17 and 15 are the limits for L1 to L6, L6p and L8, all set to 100.
        for (int setting : limits) {
            inverter.setSetting(setting, 100);
        }
        connectAndRead(99, 99, 99, 101, 101, 101, 0, 99, 0, 0, 101);
        String[] ids = {"textViewL12", "textViewL22", "textViewL32", "textViewL42", "textViewL52", "textViewL82", "textViewL62p"};
        for (String id : ids) {
            assertEquals(id, Color.RED, color(id));
        }
        assertEquals(Color.BLACK, color("textViewL62"));
        click("checkBox6");
        click("checkBox6p");
        waitMs(700);
        assertEquals(Color.RED, color("textViewL62"));
        assertEquals(Color.BLACK, color("textViewL62p"));
        // At exactly 100 a value is not past its limit and turns back to black.
        inverter.setReadings(100, 100, 100, 100, 100, 100, 0, 100, 0, 0, 100);
        waitMs(700);
        assertEquals(Color.BLACK, color("textViewL12"));
        assertEquals(Color.BLACK, color("textViewL42"));
        inverter.setReadings(99, 99, 99, 101, 101, 101, 0, 99, 0, 0, 101);
        // In Dimmer mode nothing is coloured, even with the same readings.
        click("radio_dim");
        waitMs(700);
        for (String id : ids) {
            assertEquals(id, Color.BLACK, color(id));
        }
    }

    @Test
    public void spinnerSendsTheInverterType() throws InterruptedException {
        connect();
        ((Spinner) view("spinner")).setSelection(3);
        waitMs(100);
        assertEquals("AT16par3", sent().get(sent().size() - 1));
    }

    @Test
    public void sendButtonSendsTheTypedCommandAndClearsTheLog() throws InterruptedException {
        connect();
        ((TextView) view("editText")).setText("AT13par9");
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shown first so the test can check that sending hides it again.
        keyboard.showSoftInput(view("editText"), 0);
        click("sendButton");
        waitMs(100);
        assertEquals("AT13par9", sent().get(2));
        assertEquals("", text("textView"));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void closeFinishesAndBackAlsoDisconnects() throws Exception {
        start();
        click("closeButton");
        assertTrue(activity.isFinishing());
        // Builds a second activity; pressing back on it must close the shared socket.
        connect();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(socket().isConnected());
    }
}
