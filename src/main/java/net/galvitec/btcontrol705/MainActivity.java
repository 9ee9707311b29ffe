/*
 * Runs one screen that controls a Bluetooth-connected device: it opens the link through
 * BtConnection, sends text AT commands ending in "\r", and parses fixed-length reply packets into
 * string fields that the views read. A connect press runs ConnectTask off the main thread. On
 * success it starts updateRunnable, a 100 ms loop that draws live values and reacts to 10 s of
 * silence, and calls getStatWithRetry to fetch device info and settings. onDataReceived tells
 * packets apart by a marker character or text and an exact byte count, then raises flags such as
 * dataAvailable and flagGsets that delayed runnables on the four Handlers consume and clear.
 * Control changes become AT commands. Seek bar, checkbox and text-field changes then schedule a
 * 300 ms check that redraws the settings through showSets if a new settings packet has arrived.
 * The flags seekBarFlag, checkBoxFlag and spinnerFlag keep values written from device data from
 * being sent back as commands.
 */
package net.galvitec.btcontrol705;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.Locale;

import net.galvitec.btcontrol705.bluetooth.BtConnection;
import net.galvitec.btcontrol705.bluetooth.ReceiveThread;
import net.galvitec.btcontrol705.sound.SoundGenerator;

/**
 * Implements ReceiveThread.DataListener so the connection's receive thread can hand raw packets to
 * onDataReceived. All parsed device state lives in plain fields of this activity and is read by
 * the runnables and listeners below.
 */
public class MainActivity extends AppCompatActivity implements ReceiveThread.DataListener {
    /**
     * The scrolling log view (R.id.textView). Status lines are appended to it, and scrollText
     * keeps its last line visible.
     */
    private TextView resultTextView;
    private TextView level1Text, level2Text, level3Text, level4Text, editText, lev1, resultTextView2, modeSwitchText;
    /**
     * These no-argument Handlers bind to the looper of the thread building the activity, which is
     * the main thread. handler drives setMode, handler2 drives getStatWithRetry and handler3
     * drives the 300 ms refreshes.
     */
    private final Handler handler = new Handler();
    private final Handler handler2 = new Handler();
    private final Handler handler3 = new Handler();
    private BluetoothAdapter btAdapter;
    private RadioGroup radioGroup;
    /**
     * Request code for the enable-Bluetooth dialog; onActivityResult matches it and closes the
     * activity when the user refuses.
     */
    private final int ENABLE_REQUEST = 7;
    private SeekBar mSeekBar;
    /**
     * Gates handleSeekBarChange. It starts false and becomes true only after getStatWithRetry has
     * placed the seek bar from the first settings packet, so plus and minus presses before that
     * send nothing.
     */
    private boolean seekBarFlag = false;
    /**
     * Cleared by showSets while it sets the checkboxes from device data. setChecked calls the
     * listeners that run checkWork, and this flag stops those calls from sending an AT11par
     * command back to the device.
     */
    private boolean checkBoxFlag = true;
    /**
     * Checked by handleEditTextAction before it sends; it starts true.
     */
    private boolean editTextFlag = true;
    private int atOK = 0, atOK1 = 0, pulse1 = 0, pulse2 = 0, pulse3 = 0, delay1 = 0, delay2 = 0, delay3 = 0, freq1 = 0, freq2 = 0, freq3 = 0, upvSet = 0, k1 = 0, k2 = 0, maxReg = 0, upvT = 0, UbatT = 0, socT = 0, iChargeT = 0, iDischargeT = 0, invLoadT = 0, pwmVal = 0, dimmerVal = 0, autotu = 0, chS1 = 0, chS2 = 0, chS3 = 0, chS4 = 0;
    int[] location = new int[2];
    public boolean infoFlag = false;
    /**
     * Settings fields are filled as fixed-width slices of a settings packet in onDataReceived and
     * turned into numbers in showSets. str0m holds the mode code that is compared with "02" and
     * "03"; a 16-byte mode packet sets it to a single character. ver and sn come from the info
     * packet.
     */
    private String ver = "", sn = "", str0 = "", str1 = "", str2 = "", str3 = "", str4 = "", str00 = "", str01 = "", str02 = "", str03 = "", str04 = "", str05 = "", str06 = "", str07 = "", str08 = "", str09 = "", str09p = "", str10 = "", str11 = "", str0m = "", str12p = "", str13p = "", str14p = "", str15p = "", str16p = "", str17p = "";
    public final String TAG = "MyLogger";
    /**
     * Live-value slices taken from a '*' packet. For the shorter 39-byte packet, str112, str122
     * and str132 are set to "0", so the products drawn from them show 0.
     */
    private String str12 = "", str22 = "", str32 = "", str42 = "", str52 = "", str62 = "", str72 = "", str82 = "", str112 = "", str122 = "", str132 = "";
    /**
     * Bound to the main looper explicitly and used only for updateRunnable, so stopHandler and
     * onDestroy can remove that one runnable by reference.
     */
    private final Handler handler1 = new Handler(Looper.getMainLooper());
    /**
     * Time of the last live packet drawn, or of the last timeout report. updateRunnable measures
     * silence from this value.
     */
    private long lastUpdateTime = System.currentTimeMillis();
    private SharedPreferences pref;
    private BtConnection btConnection;
    private static final int TIMEOUT_INTERVAL = 10000; // 10 сек
    /**
     * Set by onDataReceived when a live packet has been sliced, and cleared by updateRunnable once
     * it has drawn it. Both run on the main thread, because onDataReceived posts its work there.
     */
    private volatile boolean dataAvailable = false;
    private volatile boolean flagMode = false;
    private volatile boolean flagGsets = false;
    private volatile boolean flagGsets2 = false;
    /**
     * While false, a spinner selection does not call setProt. showSets clears it around its own
     * setSelection call.
     */
    private volatile boolean spinnerFlag = false;
    private PowerManager.WakeLock wakeLock;
    private int atOK2 = 0;
    private int x1, x2, x3, x4;
    private int y1, y2, y3, y4;
    private int width1, width2, width3, width4;
    private int height1, height2, height3, height4;
    /**
     * Written only by showSets from the settings packet. updateRunnable compares live values
     * against them to choose red or black text.
     */
    private int limitL1, limitL2, limitL3, limitL4, limitL5, limitL6, limitL6p, limitL8; // Граничные значения
    /**
     * Target mode for setMode: 2 for regulator, 3 for dimmer, set by the radio listener. setMode
     * reads it again on every retry, and moves it off 2 and 3 once it has reported success.
     */
    private int mode = 0;
    /**
     * Counts drawn live packets since the last timeout or spinner change. Only the second one
     * prints the connection-OK line.
     */
    private int ansNum = 0;
    private RadioGroup.OnCheckedChangeListener myCheckedChangeListener;
    /**
     * Red limit colouring in updateRunnable applies only while this is true. It is set from the
     * device's mode in getStatWithRetry and from the radio choice in setupRG.
     */
    private boolean regulatorMode = false;
    SoundGenerator soundGenerator = new SoundGenerator();

    /**
     * Must run before onCreate checks btAdapter.isEnabled, because that is where btAdapter is
     * assigned. BtConnection receives the activity as its context.
     */
    private void initBt() {
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        pref = getSharedPreferences("my_pref", MODE_PRIVATE);
        btConnection = new BtConnection(this);
    }

    /**
     * Opens the system dialog that asks to turn Bluetooth on, and the answer arrives in
     * onActivityResult under ENABLE_REQUEST. Without the BLUETOOTH_CONNECT permission granted, it
     * returns without asking.
     */
    private void enableBT() {
        Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {return;}
        startActivityForResult(enableBT, ENABLE_REQUEST);
    }

    public void btnScan(View view) {
        startActivity(new Intent(this, BtListActivity.class));
    }

    /**
     * Sends ATinfo after a 100 ms delay on handler. The reply is parsed in onDataReceived into ver
     * and sn.
     */
    public void atInfo(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendAT("ATinfo\r");
            }
        }, 100);
    }

/**
 * Sends the typed text as UTF-8 exactly as entered, with no "\r" added (sendAT's callers add it
 * themselves). It then clears the log view and hides the soft keyboard.
 */
public void dataSend(View view) {
    String text = String.valueOf(editText.getEditableText());
    byte[] sendBytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    if (btConnection != null) {
        btConnection.sendBytes(sendBytes);
    }
    resultTextView.setText("");
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
}

    /**
     * Steps the dim level down by one, stopping at 0. It calls handleSeekBarChange itself, because
     * the seek bar listener acts only when a drag ends, not on setProgress.
     */
    public void seekMinus(View view) {
        SeekBar seekBar = findViewById(R.id.dimLevel);
        int progress = seekBar.getProgress();
        if (progress > 0) {
            progress--;
            seekBar.setProgress(progress);
            handleSeekBarChange(seekBar.getProgress());
        }
    }

    /**
     * Steps the dim level up by one, stopping at 100, and sends it at once as seekMinus does.
     */
    public void seekPlus(View view) {
        SeekBar seekBar = findViewById(R.id.dimLevel);
        int progress = seekBar.getProgress();
        if (progress < 100) {
            progress++;
            seekBar.setProgress(progress);
            handleSeekBarChange(seekBar.getProgress());
        }
    }

    // Подключение к Bluetooth устройству
    public void btnBTconnect(View view) {
        // Logs the attempt, then disables both connect buttons so a second ConnectTask cannot
        // start while one runs. They are enabled again when the connection fails or when
        // updateRunnable finds the link broken.
        resultTextView.append("Connection to BT device...\n");
        scrollText();
        Button btnButton = findViewById(R.id.btButton);
        btnButton.setEnabled(false);
        Button btListButton = findViewById(R.id.btListButton);
        btListButton.setEnabled(false);
        // Restarts the silence timer so time spent before connecting is not counted toward the 10
        // s timeout.
        lastUpdateTime = System.currentTimeMillis();
        new ConnectTask().execute();
    }

    /**
     * All AT commands pass through here as UTF-8 bytes, and callers supply the trailing "\r". When
     * btConnection is null, nothing is sent.
     */
    public void sendAT(String commandText) {
        byte[] sendBytes = commandText.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (btConnection != null) {
            btConnection.sendBytes(sendBytes);
        }
    }

    /**
     * Only releasing the thumb sends a value, so a drag produces one command for its final
     * position instead of one per step.
     */
    public void seekListener() {
        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handleSeekBarChange(seekBar.getProgress());
            }
        });
    }

    /**
     * Sends the new dim level as one command, for example 42 becomes "AT10par42\r", but only once
     * seekBarFlag has been raised.
     */
    private void handleSeekBarChange(int value) {
        if (seekBarFlag) {
            String commandText = "AT10par" + value + "\r";
            sendAT(commandText);
            // After 300 ms, showSets redraws the settings if a settings packet has arrived
            // meanwhile (flagGsets), and the flag is cleared. Otherwise nothing happens, and there
            // is no retry.
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flagGsets) {
                        flagGsets = false;
                        showSets();
                    }
                }
            }, 300);
        }
    }

    /**
     * Resets the silence timer so the 10 s timeout counts from the moment of connection. The first
     * tick runs 100 ms later.
     */
    public void startHandler() {
        lastUpdateTime = System.currentTimeMillis();
        handler1.postDelayed(updateRunnable, 100);
    }

    public void stopHandler() {
        handler1.removeCallbacks(updateRunnable);
    }

    /**
     * Runs every 100 ms on the main looper. If a live packet is waiting, it draws it and colours
     * values against the limits. It then checks for more than 10 s of silence, and reposts itself
     * unless a probe write shows the link is gone.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            if(dataAvailable) { // данные получены
                TextView textViewL12 = findViewById(R.id.textViewL12);
                TextView textViewL12p = findViewById(R.id.textViewL12p);
                TextView textViewL22 = findViewById(R.id.textViewL22);
                TextView textViewL32 = findViewById(R.id.textViewL32);
                TextView textViewL42 = findViewById(R.id.textViewL42);
                TextView textViewL52 = findViewById(R.id.textViewL52);
                TextView textViewL62 = findViewById(R.id.textViewL62);
                TextView textViewL62p = findViewById(R.id.textViewL62p);
                TextView textViewL72 = findViewById(R.id.textViewL72);
                TextView textViewL82 = findViewById(R.id.textViewL82);
                TextView textViewL82p = findViewById(R.id.textViewL82p);

                // Определение переменных CheckBox
                CheckBox checkBox1 = findViewById(R.id.checkBox1);
                CheckBox checkBox2 = findViewById(R.id.checkBox2);
                CheckBox checkBox3 = findViewById(R.id.checkBox3);
                CheckBox checkBox4 = findViewById(R.id.checkBox4);
                CheckBox checkBox5 = findViewById(R.id.checkBox5);
                CheckBox checkBox6 = findViewById(R.id.checkBox6);
                CheckBox checkBox6p = findViewById(R.id.checkBox6p);
                CheckBox checkBox8 = findViewById(R.id.checkBox8);

                // Получение текущего состояния CheckBox
                boolean isChecked1 = checkBox1.isChecked();
                boolean isChecked2 = checkBox2.isChecked();
                boolean isChecked3 = checkBox3.isChecked();
                boolean isChecked4 = checkBox4.isChecked();
                boolean isChecked5 = checkBox5.isChecked();
                boolean isChecked6 = checkBox6.isChecked();
                boolean isChecked6p = checkBox6p.isChecked();
                boolean isChecked8 = checkBox8.isChecked();

                // Сравнение значений с границами, изменение цвета в соответствии
                int number = Integer.parseInt(str12);
                textViewL12.setText(Integer.toString(number));
                // Red means a low-limit breach, and it needs three things: regulator mode, the
                // matching checkbox ticked, and the value below its limit. Fields 1, 2, 3 and 8
                // use a low limit.
                if (regulatorMode && isChecked1 && number < limitL1) {
                    textViewL12.setTextColor(Color.RED);
                } else {
                    textViewL12.setTextColor(Color.BLACK);
                }
                int voltage = Integer.parseInt(str112);
                // Derived figure: the value from str112 times this reading, divided by 10 in
                // integer arithmetic. For example, 230 and 15 give 230 * 15 / 10 = 345. With the
                // short packet, str112 is "0" and the result is 0.
                textViewL12p.setText(Integer.toString(voltage * number / 10));

                // Обработка пользовательского параметра 2 (в десятых долях)
                number = Integer.parseInt(str22);
                // This reading is in tenths: "125" parses to 125 and is shown as "12.5", with
                // Locale.US forcing a dot separator.
                textViewL22.setText(String.format(Locale.US, "%.1f", number / 10.0));
                if (regulatorMode && isChecked2 && number < limitL2) {
                    textViewL22.setTextColor(Color.RED);
                } else {
                    textViewL22.setTextColor(Color.BLACK);
                }

                number = Integer.parseInt(str32);
                textViewL32.setText(Integer.toString(number));
                if (regulatorMode && isChecked3 && number < limitL3) {
                    textViewL32.setTextColor(Color.RED);
                } else {
                    textViewL32.setTextColor(Color.BLACK);
                }

                number = Integer.parseInt(str42);
                textViewL42.setText(Integer.toString(number));
                // Fields 4, 5, 6 and 6p are the other way round: they turn red when the value
                // rises above the limit.
                if (regulatorMode && isChecked4 && number > limitL4) {
                    textViewL42.setTextColor(Color.RED);
                } else {
                    textViewL42.setTextColor(Color.BLACK);
                }

                number = Integer.parseInt(str52);
                textViewL52.setText(Integer.toString(number));
                if (regulatorMode && isChecked5 && number > limitL5) {
                    textViewL52.setTextColor(Color.RED);
                } else {
                    textViewL52.setTextColor(Color.BLACK);
                }

                number = Integer.parseInt(str62);
                textViewL62.setText(Integer.toString(number));
                if (regulatorMode && isChecked6 && number > limitL6) {
                    textViewL62.setTextColor(Color.RED);
                } else {
                    textViewL62.setTextColor(Color.BLACK);
                }

                number = Integer.parseInt(str132);
                textViewL62p.setText(Integer.toString(number));
                if (regulatorMode && isChecked6p && number > limitL6p) {
                    textViewL62p.setTextColor(Color.RED);
                } else {
                    textViewL62p.setTextColor(Color.BLACK);
                }

                // This value is shown without a limit check and never changes colour.
                textViewL72.setText(Integer.toString(Integer.parseInt(str72)));

                number = Integer.parseInt(str82);
                textViewL82.setText(Integer.toString(number));
                if (regulatorMode && isChecked8 && number < limitL8) {
                    textViewL82.setTextColor(Color.RED);
                } else {
                    textViewL82.setTextColor(Color.BLACK);
                }
                // Same derivation as the first product, using str122 and this reading. For
                // example, 50 and 120 give 50 * 120 / 10 = 600.
                textViewL82p.setText(Integer.toString(Integer.parseInt(str122) * number / 10));

                // ansNum keeps climbing after 2, so the equality test prints the OK line once per
                // run of packets, until a timeout or setProt resets the counter.
                ansNum++;
                if (ansNum == 2) {
                    TextView txt = findViewById(R.id.textView);

                    txt.append("Inverter connection OK.\n");
                    scrollText();
                }
                // Marks fresh data, so the timeout below measures from this packet.
                lastUpdateTime = currentTime;
                dataAvailable = false;
            }
            // Проверка времени последнего обновления
            if (currentTime - lastUpdateTime > TIMEOUT_INTERVAL) {
                // Reached only after more than 10 s with no drawn live packet. The readouts are
                // zeroed and the link is probed.
                TextView txt = findViewById(R.id.textView);
                txt.append("No data received! Check data cable or change inverter type." + "\n");
                scrollText();
                TextView textViewL12 = findViewById(R.id.textViewL12);
                TextView textViewL22 = findViewById(R.id.textViewL22);
                TextView textViewL32 = findViewById(R.id.textViewL32);
                TextView textViewL42 = findViewById(R.id.textViewL42);
                TextView textViewL52 = findViewById(R.id.textViewL52);
                TextView textViewL62 = findViewById(R.id.textViewL62);
                TextView textViewL72 = findViewById(R.id.textViewL72);
                TextView textViewL82 = findViewById(R.id.textViewL82);

                textViewL12.setText("0");
                textViewL22.setText("0");
                textViewL32.setText("0");
                textViewL42.setText("0");
                textViewL52.setText("0");
                textViewL62.setText("0");
                textViewL72.setText("0");
                textViewL82.setText("0");

                // Resetting the counter lets the OK line print again once two packets arrive after
                // the gap.
                ansNum = 0;
                // Moving the timer forward means this report repeats at most once every 10 s while
                // the device stays silent.
                lastUpdateTime = currentTime; // Сброс, чтобы предотвратить частые сообщения

                // Проверка соединения, если оно утеряно - завершение
                try {
                    // A single zero byte written straight to the socket's output stream tests the
                    // link. An IOException is taken to mean the connection is gone.
                    int c = 0; // Отправить 0 для проверки
                    btConnection.getSocket().getOutputStream().write(c); // Отправка байта 0 для проверки соединения
                } catch (IOException e) { // Соединение потеряно, завершаем работу
                    // On failure the loop stops and both connect buttons are enabled again so the
                    // user can reconnect.
                    txt.append("Connection failed." + "\n");
                    scrollText();
                    stopHandler();
                    Button btnButton = findViewById(R.id.btButton);
                    btnButton.setEnabled(true);
                    Button btListButton = findViewById(R.id.btListButton);
                    btListButton.setEnabled(true);
                    // Returning here skips the repost below, which is what ends the polling loop.
                    return;
                }
            }
            // Reposting itself keeps the loop running until stopHandler or onDestroy removes it.
            handler1.postDelayed(this, 100); // Повторяем каждые 100 мс
        }
    };

    /**
     * Closes the Bluetooth connection before the activity finishes.
     */
    public void btnClose(View view) {
        btConnection.disconnect();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back disconnects before finishing, as btnClose does.
        btConnection.disconnect();
        finish();
    }

    /**
     * Requests info and settings, then checks after 1000 ms whether a settings packet raised
     * flagGsets. On success it unlocks the mode radios, fills the settings and sets the UI for the
     * device's mode. On failure it calls itself with one fewer retry.
     */
    public void getStatWithRetry(int retryCount) {
        String[] commands = {"ATinfo\r", "ATgsets\r"};
        // Cleared first, so only a settings packet that arrives after these commands counts as
        // success.
        flagGsets = false;
        for (int i = 0; i < commands.length; i++) {
            final String command = commands[i];
            // The commands go out at 0 ms and 100 ms, spaced so the device receives them one after
            // the other.
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAT(command);
                }
            }, i * 100); // Задержка для каждой последующей команды
        }
        // Проверка ответа после отправки команд
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flagGsets) { // Успешно подключились
                    flagGsets = false;
                    RadioGroup radioGroup = findViewById(R.id.radioGroup);
                    Button radioDim = findViewById(R.id.radio_dim);
                    radioDim.setEnabled(true);
                    Button radioReg = findViewById(R.id.radio_reg);
                    radioReg.setEnabled(true);
                    showSets();
                    // The info lines are printed only if the info reply was parsed before this
                    // check. Otherwise they are not shown in this pass.
                    if (infoFlag) {
                        infoFlag = false;
                        resultTextView.append("FW:" + ver + "\n");
                        resultTextView.append("SN:" + sn + "\n");
                        scrollText();
                    }
                    // The radio button is checked before the listener is attached at the end of
                    // this block, so the programmatic check does not fire setMode.
                    if ("03".equals(str0m)) {
                        radioGroup.check(R.id.radio_dim);
                        dimAct();
                        regulatorMode = false;
                        resultTextView.append("Current Mode: Dimmer " + "\n");
                        scrollText();
                    } else if ("02".equals(str0m)) {
                        radioGroup.check(R.id.radio_reg);
                        regAct();
                        regulatorMode = true;
                        resultTextView.append("Current Mode: Regulator" + "\n");
                        scrollText();
                    } else {
                        // Any code other than "02" or "03" leaves both mode control sets as
                        // onCreate left them, apart from the radios enabled above.
                        resultTextView.append("Your Device works in Dumb Mode. Please check jumpers." + "\n");
                        scrollText();
                    }
                    // The seek bar is placed from the settings value with sending switched off.
                    // Raising the flag afterwards lets later user changes send again.
                    seekBarFlag = false;
                    SeekBar seekBar = findViewById(R.id.dimLevel);
                    seekBar.setProgress(Integer.parseInt(str10));
                    seekBarFlag = true;
                    // The listener is attached only now, so user mode changes are acted on only
                    // after the device state is known.
                    radioGroup.setOnCheckedChangeListener(myCheckedChangeListener);
                } else {
                    // Worked count with the initial 10: the first failure prints "Reconnection 1"
                    // and retries with 9. The tenth failure prints "Reconnection 10" and retries
                    // with 0, and a failure then prints "Connection failed.", which makes 11
                    // attempts in all.
                    if (retryCount > 0) {
                        resultTextView.append(" Reconnection " + Integer.toString(10 - retryCount + 1) + "\n");
                        getStatWithRetry(retryCount - 1); // Повторное подключение
                    } else {
                        resultTextView.append(" Connection failed.\n");
                    }
                }
            }
        }, 1000); // Задержка перед проверкой ответа = 1000 мс
    }

    /**
     * Sends the mode command for the current mode field, then checks for a settings packet as
     * getStatWithRetry does, retrying up to retryCount more times. The device's reply, not mode,
     * decides which controls are enabled.
     */
    public void setMode(int retryCount) {
        String[] regCommands = {"ATmode2\r"};
        String[] dimCommands = {"ATmode3\r"};
        atOK2 = 0;
        // numCommands stays 0 when mode is neither 2 nor 3. Then nothing is sent and the check is
        // posted with no delay.
        int numCommands = 0; // Изначально инициализируем ноль команд
        if (mode == 2) { // Режим Рег
            numCommands = regCommands.length;
        } else if (mode == 3) { // Режим Дим
            numCommands = dimCommands.length;
        }
        flagGsets = false;
        for (int i = 0; i < numCommands; i++) {
            final String command;
            if (mode == 2) {
                command = regCommands[i];
            } else if (mode == 3) {
                command = dimCommands[i];
            } else {
                // Only reachable if mode changes between the count above and this loop; the
                // command is then skipped.
                continue; // Если mode не равен 2 или 3, пропускаем итерацию
            }

            // One command per mode, so it is sent at once. Further commands would be spaced 50 ms
            // apart.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAT(command);
                }
            }, i * 50); // Задержка для каждой последующей команды
        }
        // Проверка ответа после отправки команд
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flagGsets) { // Успешно подключились
                    flagGsets = false;
                    RadioGroup radioGroup = findViewById(R.id.radioGroup);
                    Button radioDim = findViewById(R.id.radio_dim);
                    radioDim.setEnabled(true);
                    Button radioReg = findViewById(R.id.radio_reg);
                    radioReg.setEnabled(true);
                    showSets();
                    // Controls follow the device's reported mode, while the log line below follows
                    // the requested mode.
                    if ("03".equals(str0m)) { // Режим Дим
                        dimAct();
                    }
                    if ("02".equals(str0m)) { // Режим Рег
                        regAct();
                    }
                    if (mode == 3) {
                        resultTextView.append("Mode Dimmer set" + " \n");
                    } else if (mode == 2) {
                        resultTextView.append("Mode Regulator set" + " \n");
                    } else {
                        resultTextView.append("Your Device works in Dumb Mode. Please check jumpers.\n");
                    }
                    scrollText();
                    // Moving mode off 2 and 3 marks the request as done; a later call without a
                    // new radio choice would send nothing.
                    mode = 1000;

                } else {
                    // Same retry counting as getStatWithRetry: the label runs from 1 to 10 as
                    // retryCount falls from 10 to 1.
                    if (retryCount > 0) {
                        resultTextView.append(" Reconnection " + Integer.toString(10 - retryCount + 1) + "\n");
                        setMode(retryCount - 1); // Повторное подключение
                    } else {
                        resultTextView.append(" Connection failed.\n");
                    }
                }
            }
        }, numCommands * 500); // Задержка перед проверкой ответа = 500 мс на команду
    }

    /**
     * Copies the last settings packet into the edit fields and limit fields and turns the bitmask
     * into checkbox states, with the guard flags lowered so none of these changes is sent back. It
     * throws if a slice is not a number.
     */
    public void showSets() {
        TextView editTextDim = findViewById(R.id.editTextDim);
        EditText editTextS1 = findViewById(R.id.editTextS1);
        EditText editTextS2 = findViewById(R.id.editTextS2);
        EditText editTextS3 = findViewById(R.id.editTextS3);
        EditText editTextS4 = findViewById(R.id.editTextS4);
        EditText editTextL1 = findViewById(R.id.editTextL1);
        EditText editTextL2 = findViewById(R.id.editTextL2);
        EditText editTextL3 = findViewById(R.id.editTextL3);
        EditText editTextL4 = findViewById(R.id.editTextL4);
        EditText editTextL5 = findViewById(R.id.editTextL5);
        EditText editTextL6 = findViewById(R.id.editTextL6);
        EditText editTextL6p = findViewById(R.id.editTextL6p);
        EditText editTextP1 = findViewById(R.id.editTextP1);
        EditText editTextP2 = findViewById(R.id.editTextP2);
        EditText editTextP3 = findViewById(R.id.editTextP3);
        EditText editTextL8 = findViewById(R.id.editTextL8);
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox6p = findViewById(R.id.checkBox6p);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);

        // Parsing and re-formatting drops the leading zeros of the fixed-width slices; for
        // example, "050" is shown as "50".
        editTextDim.setText(Integer.toString(Integer.parseInt(str10)));
        editTextS1.setText(Integer.toString(Integer.parseInt(str00)));
        editTextS2.setText(Integer.toString(Integer.parseInt(str01)));
        editTextS3.setText(Integer.toString(Integer.parseInt(str02)));
        editTextS4.setText(Integer.toString(Integer.parseInt(str03)));
        editTextP1.setText(Integer.toString(Integer.parseInt(str12p)));
        editTextP2.setText(Integer.toString(Integer.parseInt(str13p)));
        editTextP3.setText(Integer.toString(Integer.parseInt(str14p)));
        // Each limit is both stored for updateRunnable's colouring and shown in its field, so the
        // two always match the same packet.
        limitL1 = Integer.parseInt(str04);
        editTextL1.setText(Integer.toString(limitL1));
        limitL2 = Integer.parseInt(str05);
        // The second limit is in tenths: 125 is shown as "12.5". handleEditTextAction turns the
        // edited text back into tenths.
        double uBatT1 = limitL2 / 10.0;
        editTextL2.setText(String.format(Locale.US, "%.1f", uBatT1));
        limitL3 = Integer.parseInt(str06);
        editTextL3.setText(Integer.toString(limitL3));
        limitL4 = Integer.parseInt(str07);
        editTextL4.setText(Integer.toString(limitL4));
        limitL5 = Integer.parseInt(str08);
        editTextL5.setText(Integer.toString(limitL5));
        limitL6 = Integer.parseInt(str09);
        editTextL6.setText(Integer.toString(limitL6));
        limitL6p = Integer.parseInt(str09p);
        editTextL6p.setText(Integer.toString(limitL6p));
        // Bitmask with one bit per checkbox. For example, 69 = 1 + 4 + 64 ticks boxes 1, 3 and 8.
        // Bit 64 belongs to box 8 and bit 128 to box 6p, the same order checkWork uses to build
        // the value.
        int checkBoxState = Integer.parseInt(str11);
        boolean isChecked1 = (checkBoxState & 1) != 0; // Чекбокс 1
        boolean isChecked2 = (checkBoxState & 2) != 0; // Чекбокс 2
        boolean isChecked3 = (checkBoxState & 4) != 0; // Чекбокс 3
        boolean isChecked4 = (checkBoxState & 8) != 0; // Чекбокс 4
        boolean isChecked5 = (checkBoxState & 16) != 0; // Чекбокс 5
        boolean isChecked6 = (checkBoxState & 32) != 0; // Чекбокс 6
        boolean isChecked8 = (checkBoxState & 64) != 0; // Чекбокс 8
        boolean isChecked6p = (checkBoxState & 128) != 0; // Чекбокс 6p
        limitL8 = Integer.parseInt(str15p);
        editTextL8.setText(Integer.toString(limitL8));
        // Lowered so the setChecked calls below, which trigger checkWork, do not send an AT11par
        // command.
        checkBoxFlag = false;
        if (isChecked1) { // Чекбокс 1
            checkBox1.setChecked(true);
            editTextL1.setAlpha(1f);
            // A ticked limit field is drawn fully opaque, but it becomes editable only when the
            // device reports regulator mode "02".
            if ("02".equals(str0m)) {editTextL1.setEnabled(true);}
        } else {
            checkBox1.setChecked(false);
            // An unticked limit field is dimmed to 30 % opacity and always disabled.
            editTextL1.setAlpha(0.3f);
            editTextL1.setEnabled(false);
        }
        if (isChecked2) { // Чекбокс 2
            checkBox2.setChecked(true);
            editTextL2.setAlpha(1f);
            if ("02".equals(str0m)) {editTextL2.setEnabled(true);}
        } else {
            checkBox2.setChecked(false);
            editTextL2.setAlpha(0.3f);
            editTextL2.setEnabled(false);
        }
        if (isChecked3) { // Чекбокс 3
            checkBox3.setChecked(true);
            editTextL3.setAlpha(1f);
            if ("02".equals(str0m)) {editTextL3.setEnabled(true);}
        } else {
            checkBox3.setChecked(false);
            editTextL3.setAlpha(0.3f);
            editTextL3.setEnabled(false);
        }
        if (isChecked4) { // Чекбокс 4
            checkBox4.setChecked(true);
            editTextL4.setAlpha(1f);
            if ("02".equals(str0m)) {editTextL4.setEnabled(true);}
        } else {
            checkBox4.setChecked(false);
            editTextL4.setAlpha(0.3f);
            editTextL4.setEnabled(false);
        }
        if (isChecked5) { // Чекбокс 5
            checkBox5.setChecked(true);
            editTextL5.setAlpha(1f);
            if ("02".equals(str0m)) {editTextL5.setEnabled(true);}
        } else {
            checkBox5.setChecked(false);
            editTextL5.setAlpha(0.3f);
            editTextL5.setEnabled(false);
        }
        if (isChecked6) { // Чекбокс 6
            checkBox6.setChecked(true);
            editTextL6.setAlpha(1f);
            if ("02".equals(str0m)) {editTextL6.setEnabled(true);}
        } else {
            checkBox6.setChecked(false);
            editTextL6.setAlpha(0.3f);
            editTextL6.setEnabled(false);
        }
        if (isChecked8) { // Чекбокс 8
            checkBox8.setChecked(true);
            editTextL8.setAlpha(1f);
            if ("02".equals(str0m)) {editTextL8.setEnabled(true);}
        } else {
            checkBox8.setChecked(false);
            editTextL8.setAlpha(0.3f);
            editTextL8.setEnabled(false);
        }
        if (isChecked6p) { // Чекбокс 6p
            checkBox6p.setChecked(true);
            editTextL6p.setAlpha(1f);
            if ("02".equals(str0m)) {editTextL6p.setEnabled(true);}
        } else {
            checkBox6p.setChecked(false);
            editTextL6p.setAlpha(0.3f);
            editTextL6p.setEnabled(false);
        }
        checkBoxFlag = true;
        // The spinner is shown and set from the settings value with spinnerFlag lowered, so this
        // selection does not reach setProt.
        spinnerFlag = false;
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        int spinnerPosition = Integer.parseInt(str16p);
        // Out-of-range positions are ignored. With 5 entries, positions 0 to 4 are applied and 7
        // leaves the current selection unchanged.
        if (spinnerPosition >= 0 && spinnerPosition <= spinner.getAdapter().getCount() - 1) {
            spinner.setSelection(spinnerPosition);
        }
        Log.d(TAG, "Prpt=" + Integer.toString(spinnerPosition));
        spinnerFlag = true;
    }

    /**
     * Dimmer layout: the dim seek bar, its value and the plus and minus buttons are enabled, and
     * every settings field, limit field and checkbox is disabled.
     */
    public void dimAct() {
        Button radioDim = findViewById(R.id.radio_dim);
        radioDim.setEnabled(true);
        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(true);
        TextView editTextDim = findViewById(R.id.editTextDim);
        editTextDim.setEnabled(true);
        Button radioReg = findViewById(R.id.radio_reg);
        radioReg.setEnabled(true);
        EditText editTextS1 = findViewById(R.id.editTextS1);
        editTextS1.setEnabled(false);
        EditText editTextS2 = findViewById(R.id.editTextS2);
        editTextS2.setEnabled(false);
        EditText editTextS3 = findViewById(R.id.editTextS3);
        editTextS3.setEnabled(false);
        EditText editTextP1 = findViewById(R.id.editTextP1);
        editTextP1.setEnabled(false);
        EditText editTextP2 = findViewById(R.id.editTextP2);
        editTextP2.setEnabled(false);
        EditText editTextP3 = findViewById(R.id.editTextP3);
        editTextP3.setEnabled(false);
        EditText editTextS4 = findViewById(R.id.editTextS4);
        editTextS4.setEnabled(false);
        EditText editTextL1 = findViewById(R.id.editTextL1);
        editTextL1.setEnabled(false);
        EditText editTextL2 = findViewById(R.id.editTextL2);
        editTextL2.setEnabled(false);
        EditText editTextL3 = findViewById(R.id.editTextL3);
        editTextL3.setEnabled(false);
        EditText editTextL4 = findViewById(R.id.editTextL4);
        editTextL4.setEnabled(false);
        EditText editTextL5 = findViewById(R.id.editTextL5);
        editTextL5.setEnabled(false);
        EditText editTextL6 = findViewById(R.id.editTextL6);
        editTextL6.setEnabled(false);
        EditText editTextL6p = findViewById(R.id.editTextL6p);
        editTextL6p.setEnabled(false);
        EditText editTextL8 = findViewById(R.id.editTextL8);
        editTextL8.setEnabled(false);
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox6p = findViewById(R.id.checkBox6p);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);
        checkBox1.setEnabled(false);
        checkBox2.setEnabled(false);
        checkBox3.setEnabled(false);
        checkBox4.setEnabled(false);
        checkBox5.setEnabled(false);
        checkBox6.setEnabled(false);
        checkBox6p.setEnabled(false);
        checkBox8.setEnabled(false);
        Button buttonDecrease = findViewById(R.id.button_decrease);
        buttonDecrease.setEnabled(true);
        Button buttonIncrease = findViewById(R.id.button_increase);
        buttonIncrease.setEnabled(true);
    }

    /**
     * Regulator layout: the reverse of dimAct. The settings fields and checkboxes are enabled, and
     * the seek bar, dim value and plus and minus buttons are disabled.
     */
    public void regAct() {
        Button radioDim = findViewById(R.id.radio_dim);
        radioDim.setEnabled(true);
        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(false);
        TextView editTextDim = findViewById(R.id.editTextDim);
        editTextDim.setEnabled(false);
        Button radioReg = findViewById(R.id.radio_reg);
        radioReg.setEnabled(true);
        EditText editTextS1 = findViewById(R.id.editTextS1);
        editTextS1.setEnabled(true);
        EditText editTextS2 = findViewById(R.id.editTextS2);
        editTextS2.setEnabled(true);
        EditText editTextS3 = findViewById(R.id.editTextS3);
        editTextS3.setEnabled(true);
        EditText editTextP1 = findViewById(R.id.editTextP1);
        editTextP1.setEnabled(true);
        EditText editTextP2 = findViewById(R.id.editTextP2);
        editTextP2.setEnabled(true);
        EditText editTextP3 = findViewById(R.id.editTextP3);
        editTextP3.setEnabled(true);
        EditText editTextS4 = findViewById(R.id.editTextS4);
        editTextS4.setEnabled(true);
        EditText editTextL1 = findViewById(R.id.editTextL1);
        // Each limit field is editable only while its checkbox is ticked, read from the checkbox's
        // current state.
        editTextL1.setEnabled(((CheckBox) findViewById(R.id.checkBox1)).isChecked());
        EditText editTextL2 = findViewById(R.id.editTextL2);
        editTextL2.setEnabled(((CheckBox) findViewById(R.id.checkBox2)).isChecked());
        EditText editTextL3 = findViewById(R.id.editTextL3);
        editTextL3.setEnabled(((CheckBox) findViewById(R.id.checkBox3)).isChecked());
        EditText editTextL4 = findViewById(R.id.editTextL4);
        editTextL4.setEnabled(((CheckBox) findViewById(R.id.checkBox4)).isChecked());
        EditText editTextL5 = findViewById(R.id.editTextL5);
        editTextL5.setEnabled(((CheckBox) findViewById(R.id.checkBox5)).isChecked());
        EditText editTextL6 = findViewById(R.id.editTextL6);
        editTextL6.setEnabled(((CheckBox) findViewById(R.id.checkBox6)).isChecked());
        EditText editTextL6p = findViewById(R.id.editTextL6p);
        editTextL6p.setEnabled(((CheckBox) findViewById(R.id.checkBox6p)).isChecked());
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox6p = findViewById(R.id.checkBox6p);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);
        checkBox1.setEnabled(true);
        checkBox2.setEnabled(true);
        checkBox3.setEnabled(true);
        checkBox4.setEnabled(true);
        checkBox5.setEnabled(true);
        checkBox6.setEnabled(true);
        checkBox6p.setEnabled(true);
        checkBox8.setEnabled(true);
        Button buttonDecrease = findViewById(R.id.button_decrease);
        buttonDecrease.setEnabled(false);
        Button buttonIncrease = findViewById(R.id.button_increase);
        buttonIncrease.setEnabled(false);
    }

    /**
     * This only creates the listener. getStatWithRetry attaches it after the first settings load.
     * A dimmer choice sets mode 3 and a regulator choice sets mode 2, each with up to 10 retries.
     */
    public void setupRG() {
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        myCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // mode is set before setMode because setMode reads the field. regulatorMode
                // switches at once, before the device has confirmed the new mode.
                if (checkedId == R.id.radio_dim) {
                    mode = 3;
                    setMode(10);
                    regulatorMode = false;
                }
                if (checkedId == R.id.radio_reg) {
                    mode = 2;
                    setMode(10);
                    regulatorMode = true;
                }
            }
        };
    }

    /**
     * All eight checkboxes share checkWork, which resends the full bitmask rather than just the
     * box that changed.
     */
    public void checkListeners() { // Ищем чекбоксы по их идентификаторам и устанавливаем для каждого свой слушатель
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox6p = findViewById(R.id.checkBox6p);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);

        checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked1) {
                checkWork();
            }
        });

        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked2) {
                checkWork();
            }
        });
        checkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked3) {
                checkWork();
            }
        });
        checkBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked4) {
                checkWork();
            }
        });
        checkBox5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked5) {
                checkWork();
            }
        });
        checkBox6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked6) {
                checkWork();
            }
        });
        checkBox8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked8) {
                checkWork();
            }
        });
        checkBox6p.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked6p) {
                checkWork();
            }
        });
    }

    /**
     * Rebuilds the bitmask from all eight boxes and sends it as AT11par. For example, boxes 2 and
     * 6p ticked give 2 + 128 = 130 and "AT11par130\r". It sends nothing while showSets holds
     * checkBoxFlag down.
     */
    public void checkWork() {
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox6p = findViewById(R.id.checkBox6p);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);
        boolean isChecked1 = checkBox1.isChecked();
        boolean isChecked2 = checkBox2.isChecked();
        boolean isChecked3 = checkBox3.isChecked();
        boolean isChecked4 = checkBox4.isChecked();
        boolean isChecked5 = checkBox5.isChecked();
        boolean isChecked6 = checkBox6.isChecked();
        boolean isChecked8 = checkBox8.isChecked();
        boolean isChecked6p = checkBox6p.isChecked();
        int combinedValue = 0;
        if (isChecked1) {combinedValue += 1;}
        if (isChecked2) {combinedValue += 2;}
        if (isChecked3) {combinedValue += 4;}
        if (isChecked4) {combinedValue += 8;}
        if (isChecked5) {combinedValue += 16;}
        if (isChecked6) {combinedValue += 32;}
        if (isChecked8) {combinedValue += 64;}
        if (isChecked6p) {combinedValue += 128;}
        if (checkBoxFlag) {
            String commandText = "AT11par" + Integer.toString(combinedValue) + "\r";
            sendAT(commandText);
            // After 300 ms the settings are redrawn if the device answered with a settings packet,
            // which also re-applies the enabled and dimmed state of the limit fields.
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flagGsets) {
                        flagGsets = false;
                        showSets();
                    }
                }
            }, 300);
        }
    }

    /**
     * Gives each editable field a numeric tag and one shared action listener. handleEditTextAction
     * maps the tag to an AT command.
     */
    public void editListeners() {
        EditText editTextS1 = findViewById(R.id.editTextS1);
        EditText editTextS2 = findViewById(R.id.editTextS2);
        EditText editTextS3 = findViewById(R.id.editTextS3);
        EditText editTextS4 = findViewById(R.id.editTextS4);
        EditText editTextL1 = findViewById(R.id.editTextL1);
        EditText editTextL2 = findViewById(R.id.editTextL2);
        EditText editTextL3 = findViewById(R.id.editTextL3);
        EditText editTextL4 = findViewById(R.id.editTextL4);
        EditText editTextL5 = findViewById(R.id.editTextL5);
        EditText editTextL6 = findViewById(R.id.editTextL6);
        EditText editTextL6p = findViewById(R.id.editTextL6p);
        EditText editTextP1 = findViewById(R.id.editTextP1);
        EditText editTextP2 = findViewById(R.id.editTextP2);
        EditText editTextP3 = findViewById(R.id.editTextP3);
        EditText editTextL8 = findViewById(R.id.editTextL8);
        // The tags are 1 to 15. They follow the order of the switch in handleEditTextAction, not
        // the command numbers: tag 11 sends AT12par, and tag 15 sends AT17par.
        editTextS1.setTag(1);
        editTextS2.setTag(2);
        editTextS3.setTag(3);
        editTextS4.setTag(4);
        editTextL1.setTag(5);
        editTextL2.setTag(6);
        editTextL3.setTag(7);
        editTextL4.setTag(8);
        editTextL5.setTag(9);
        editTextL6.setTag(10);
        editTextP1.setTag(11);
        editTextP2.setTag(12);
        editTextP3.setTag(13);
        editTextL8.setTag(14);
        editTextL6p.setTag(15);
        setEditorActionListener(editTextS1);
        setEditorActionListener(editTextS2);
        setEditorActionListener(editTextS3);
        setEditorActionListener(editTextS4);
        setEditorActionListener(editTextL1);
        setEditorActionListener(editTextL2);
        setEditorActionListener(editTextL3);
        setEditorActionListener(editTextL4);
        setEditorActionListener(editTextL5);
        setEditorActionListener(editTextL6);
        setEditorActionListener(editTextP1);
        setEditorActionListener(editTextP2);
        setEditorActionListener(editTextP3);
        setEditorActionListener(editTextL8);
        setEditorActionListener(editTextL6p);
    }

    /**
     * The listener fires on the keyboard's Done action or on an Enter key-down. It hides the
     * keyboard and sends the field's value, and returns true so the event is consumed.
     */
    private void setEditorActionListener(EditText editText) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Checking that event is not null is needed because Done actions from the soft
                // keyboard can arrive without a KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // The tag set in editListeners is unboxed to pick the command.
                    int identifier = (int) v.getTag();
                    handleEditTextAction(identifier);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds "ATnnpar" plus the field's text plus "\r" for the tagged field and sends it. After
     * 300 ms it redraws the settings if a settings packet came back. The text is sent as typed,
     * apart from the tenths field.
     */
    private void handleEditTextAction(int identifier) {
        EditText editTextS1 = findViewById(R.id.editTextS1);
        EditText editTextS2 = findViewById(R.id.editTextS2);
        EditText editTextS3 = findViewById(R.id.editTextS3);
        EditText editTextS4 = findViewById(R.id.editTextS4);
        EditText editTextL1 = findViewById(R.id.editTextL1);
        EditText editTextL2 = findViewById(R.id.editTextL2);
        EditText editTextL3 = findViewById(R.id.editTextL3);
        EditText editTextL4 = findViewById(R.id.editTextL4);
        EditText editTextL5 = findViewById(R.id.editTextL5);
        EditText editTextL6 = findViewById(R.id.editTextL6);
        EditText editTextL6p = findViewById(R.id.editTextL6p);
        EditText editTextP1 = findViewById(R.id.editTextP1);
        EditText editTextP2 = findViewById(R.id.editTextP2);
        EditText editTextP3 = findViewById(R.id.editTextP3);
        EditText editTextL8 = findViewById(R.id.editTextL8);
        String commandText = "";
        switch (identifier) {
            case 1:
                commandText = "AT00par" + editTextS1.getText().toString() + "\r";
                break;
            case 2:
                commandText = "AT01par" + editTextS2.getText().toString() + "\r";
                break;
            case 3:
                commandText = "AT02par" + editTextS3.getText().toString() + "\r";
                break;
            case 4:
                commandText = "AT03par" + editTextS4.getText().toString() + "\r";
                break;
            case 5:
                commandText = "AT04par" + editTextL1.getText().toString() + "\r";
                break;
            case 6:
                // The second limit is sent in tenths: "12" has no separator and becomes "120",
                // while "12.5" or "12,5" has its separator removed and becomes "125". A value such
                // as "12.50" would become "1250".
                String editTextL2Str = editTextL2.getText().toString();
                if (!editTextL2Str.contains(".") && !editTextL2Str.contains(",")) {
                    editTextL2Str += "0";
                } else {
                    editTextL2Str = editTextL2Str.replaceAll("[.,]", "");
                }
                commandText = "AT05par" + editTextL2Str + "\r";
                break;
            case 7:
                commandText = "AT06par" + editTextL3.getText().toString() + "\r";
                break;
            case 8:
                commandText = "AT07par" + editTextL4.getText().toString() + "\r";
                break;
            case 9:
                commandText = "AT08par" + editTextL5.getText().toString() + "\r";
                break;
            case 10:
                commandText = "AT09par" + editTextL6.getText().toString() + "\r";
                break;
            // Tags 11 to 13 send commands 12 to 14.
            case 11:
                commandText = "AT12par" + editTextP1.getText().toString() + "\r";
                break;
            case 12:
                commandText = "AT13par" + editTextP2.getText().toString() + "\r";
                break;
            case 13:
                commandText = "AT14par" + editTextP3.getText().toString() + "\r";
                break;
            case 14:
                commandText = "AT15par" + editTextL8.getText().toString() + "\r";
                break;
            // Tag 15 sends command 17, and command 16 is reserved for the spinner in setProt.
            case 15:
                commandText = "AT17par" + editTextL6p.getText().toString() + "\r";
                break;
        }

        // The refresh after 300 ms redraws the fields from the device's reply, so a value the
        // device changed or refused is shown as the device holds it.
        if (editTextFlag) {
            sendAT(commandText);
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flagGsets) {
                        flagGsets = false;
                        showSets();
                    }
                }
            }, 300);
        }
    }

    /**
     * A selection reaches setProt only after the first settings packet (flagGsets2) and outside
     * showSets (spinnerFlag). This blocks the selection events that come from setting the adapter
     * in onCreate and from showSets.
     */
    public void spinListener() {
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (flagGsets2) {
                    if (spinnerFlag) {setProt();}
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
    }

    /**
     * Sends the selected spinner position, for example position 2 as "AT16par2\r". Resetting
     * ansNum makes updateRunnable print the connection-OK line again after two more live packets.
     */
    public void setProt() {
        Spinner spinner = findViewById(R.id.spinner);
        int selectedPosition = spinner.getSelectedItemPosition(); // Получаем позицию текущего выбранного элемента
        String value = String.valueOf(selectedPosition); // Преобразуем позицию в строку
        String commandText = "AT16par" + value + "\r"; // Формируем команду для отправки
        sendAT(commandText); // Отправляем команду
        ansNum = 0;
    }

    /**
     * Decodes the packet once as a UTF-8 string for marker searches, but slices fields from the
     * raw bytes by offset. The marker and the exact size must both match before a field is taken.
     */
    @Override
    public void onDataReceived(final int size, final byte[] data) {
        // Получение данных
        final String str = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        // Parsing runs on the main thread, whatever thread delivered the packet, so the fields and
        // flags are written on the same thread as the runnables and views that read them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Integer.toString(size) + str);
                // A mode reply is exactly 16 bytes, and its one mode character sits at offset 13.
                if (str.indexOf("ATmode\"") != -1 && size == 16) { // Режим
                    str0m = new String(data, 13, 1);
                    atOK++;
                }
                // The '>' marker with a size of 77 or 83 marks a settings packet. Most fields are
                // three characters wide at a stride of 4 from offset 4 (4, 8, 12 ...), with wider
                // slices at offsets 40 and 73.
                int settingsIndex = str.indexOf(">");
                if (settingsIndex != -1 && size == 77) { // настройки прибора
                    str0m = new String(data, 1, 2);
                    str00 = new String(data, 4, 3);
                    str01 = new String(data, 8, 3);
                    str02 = new String(data, 12, 3);
                    str03 = new String(data, 16, 3);
                    str04 = new String(data, 20, 3);
                    str05 = new String(data, 24, 3);
                    str06 = new String(data, 28, 3);
                    str07 = new String(data, 32, 3);
                    str08 = new String(data, 36, 3);
                    str09 = new String(data, 40, 5);
                    str10 = new String(data, 46, 3);
                    str11 = new String(data, 50, 3);
                    str12p = new String(data, 54, 3);
                    str13p = new String(data, 58, 3);
                    str14p = new String(data, 62, 3);
                    str15p = new String(data, 66, 3);
                    str16p = new String(data, 70, 2);
                    // The 77-byte packet has no field for the sixth extra limit, so "0" is stored
                    // and showSets still parses it.
                    str09p = "0";
                    atOK1++;
                    atOK2++;
                    // flagGsets is the success signal checked by getStatWithRetry, setMode and
                    // the 300 ms refresh runnables, and whichever of them sees it clears it.
                    // flagGsets2 is never cleared in this class, so after the first settings
                    // packet the spinner stays live.
                    flagGsets = true;
                    flagGsets2 = true;
                }
                if (settingsIndex != -1 && size == 83) { // настройки прибора, расширенный ответ
                    str0m = new String(data, 1, 2);
                    str00 = new String(data, 4, 3);
                    str01 = new String(data, 8, 3);
                    str02 = new String(data, 12, 3);
                    str03 = new String(data, 16, 3);
                    str04 = new String(data, 20, 3);
                    str05 = new String(data, 24, 3);
                    str06 = new String(data, 28, 3);
                    str07 = new String(data, 32, 3);
                    str08 = new String(data, 36, 3);
                    str09 = new String(data, 40, 5);
                    str10 = new String(data, 46, 3);
                    str11 = new String(data, 50, 3);
                    str12p = new String(data, 54, 3);
                    str13p = new String(data, 58, 3);
                    str14p = new String(data, 62, 3);
                    str15p = new String(data, 66, 3);
                    str16p = new String(data, 70, 2);
                    // The 83-byte packet adds a five-character limit at offset 73. Every other
                    // offset matches the 77-byte layout.
                    str09p = new String(data, 73, 5);
                    atOK1++;
                    atOK2++;
                    flagGsets = true;
                    flagGsets2 = true;
                }
                // An ATtrans reply only advances the counters and raises no flag.
                if (str.indexOf("ATtrans\"") != -1) {// прибор ответил ACK
                    atOK1++;
                    atOK2++;
                }

                // The '*' marker with a size of 39 or 54 marks a live-values packet. The slices
                // sit at a stride of 4 from offset 1, with wider ones at offsets 21 and 43.
                int liveIndex = str.indexOf("*");
                if (liveIndex != -1 && size == 39) { // текущие параметры
                    str12 = new String(data, 1, 3);
                    str22 = new String(data, 5, 3);
                    str32 = new String(data, 9, 3);
                    str42 = new String(data, 13, 3);
                    str52 = new String(data, 17, 3);
                    str62 = new String(data, 21, 5);
                    str72 = new String(data, 27, 3);
                    str82 = new String(data, 31, 3);
                    // The 39-byte packet carries no extra readings, so "0" is stored and
                    // updateRunnable still parses it and shows 0 for the products.
                    str112 = "0";
                    str122 = "0";
                    str132 = "0";
                    dataAvailable = true;
                }
                if (liveIndex != -1 && size == 54) { // текущие параметры, расширенный ответ
                    str12 = new String(data, 1, 3);
                    str22 = new String(data, 5, 3);
                    str32 = new String(data, 9, 3);
                    str42 = new String(data, 13, 3);
                    str52 = new String(data, 17, 3);
                    str62 = new String(data, 21, 5);
                    str72 = new String(data, 27, 3);
                    str82 = new String(data, 31, 3);
                    str112 = new String(data, 35, 3);
                    str122 = new String(data, 39, 3);
                    // The last extended reading is six characters wide. In the 54-byte packet it
                    // runs to offset 48.
                    str132 = new String(data, 43, 6);
                    dataAvailable = true;
                }
                // An 18-byte echo of either mode command sets flagMode and advances atOK2. setMode
                // decides success from flagGsets instead.
                if (str.indexOf("ATmode2") != -1 && size == 18) { // регуляторный режим
                    atOK2++;
                    flagMode = true;
                }

                if (str.indexOf("ATmode3") != -1 && size == 18) { // диммерный режим
                    atOK2++;
                    flagMode = true;
                }

                // An info reply must be exactly 43 bytes. The version is four bytes from 18 and
                // the serial is eight bytes from 30. infoFlag is printed only if this reply
                // arrives before the 1000 ms check in getStatWithRetry.
                if (str.indexOf("ATinfo\"") != -1 && size == 43) { // приборы информация
                    ver = new String(data, 18, 4);
                    sn = new String(data, 30, 8);
                    infoFlag = true;
                    Log.d(TAG, "infoFlags=" + Boolean.toString(infoFlag));
                }
            }
        });
    }

    /**
     * If the user declines to turn Bluetooth on, the activity closes instead of running without an
     * adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ENABLE_REQUEST) {
            if (resultCode != RESULT_OK)  { finish(); }
        }
    }

    /**
     * Scrolls so the last line sits at the bottom of the log. For example, 20 lines of 40 px in a
     * 400 px view give 19 * 40 = 760, which is over 400, so it scrolls to 760 - 400 + 40 = 400. A
     * log shorter than the view is not scrolled.
     */
    public void scrollText() {
        int scrollAmount = (resultTextView.getLineCount() - 1) * resultTextView.getLineHeight();
        int textHeight = resultTextView.getLineHeight();
        if (scrollAmount > resultTextView.getHeight()) {
            resultTextView.scrollTo(0, scrollAmount - resultTextView.getHeight() + textHeight);
        }
    }

    /**
     * Same as scrollText without adding one line height, so it scrolls one line less than
     * scrollText would.
     */
    public void scrollText1() {
        int scrollAmount = (resultTextView.getLineCount() - 1) * resultTextView.getLineHeight();
        if (scrollAmount > resultTextView.getHeight()) {
            resultTextView.scrollTo(0, scrollAmount - resultTextView.getHeight());
        }
    }

    /**
     * Drops every pending runnable so no delayed send, retry or refresh touches views or the
     * connection after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        handler1.removeCallbacks(updateRunnable);
        handler2.removeCallbacksAndMessages(null);
        handler3.removeCallbacksAndMessages(null);
    }

    /**
     * Builds the screen in an order that matters: the adapter must exist before the isEnabled
     * check, and every control except the connect buttons starts disabled until a settings packet
     * arrives. The listeners are registered before the spinner adapter is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme regardless of the system night setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // Устанавливаем светлую тему
        setContentView(R.layout.activity_main);
        // Создаём WakeLock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is created here. It is the window flag below that keeps the screen on
        // while this activity is visible.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "YourApp:WakeLockTag");
        // Устанавливаем флаг, чтобы экран не гас
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resultTextView = findViewById(R.id.textView);
        editText = findViewById(R.id.editText);
        resultTextView.setMovementMethod(new ScrollingMovementMethod());
        initBt();
        // btAdapter comes from initBt just above. Asking to enable Bluetooth here lets
        // onActivityResult close the app if the user refuses.
        if (!btAdapter.isEnabled()) { enableBT(); }
        resultTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
// Создаем строку с несколькими строками стандартным текстом
        String initialText = "BtControl705 V1.00\nReady\n";
        SpannableString spannableString = new SpannableString(initialText);
// Устанавливаем цвет текста
        int startIndex1 = 0; // Начальный индекс текста
        int endIndex1 = spannableString.length(); // Конечный индекс текста
        int color1 = Color.parseColor("#9C27B0"); // Фиолетовый цвет
        spannableString.setSpan(new ForegroundColorSpan(color1), startIndex1, endIndex1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
// Добавляем отформатированный текст
        resultTextView.append(spannableString);

        // Only the connect and device-list buttons start enabled. getStatWithRetry, dimAct and
        // regAct enable the rest after the device reports its state.
        Button btListButton = findViewById(R.id.btListButton);
        btListButton.setEnabled(true);
        Button btnButton = findViewById(R.id.btButton);
        btnButton.setEnabled(true);
        Button radioDim = findViewById(R.id.radio_dim);
        radioDim.setEnabled(false);
        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(false);
        Button radioReg = findViewById(R.id.radio_reg);
        radioReg.setEnabled(false);
        EditText editTextS1 = findViewById(R.id.editTextS1);
        editTextS1.setEnabled(false);
        EditText editTextS2 = findViewById(R.id.editTextS2);
        editTextS2.setEnabled(false);
        EditText editTextS3 = findViewById(R.id.editTextS3);
        editTextS3.setEnabled(false);
        EditText editTextP1 = findViewById(R.id.editTextP1);
        editTextP1.setEnabled(false);
        EditText editTextP2 = findViewById(R.id.editTextP2);
        editTextP2.setEnabled(false);
        EditText editTextP3 = findViewById(R.id.editTextP3);
        editTextP3.setEnabled(false);
        EditText editTextS4 = findViewById(R.id.editTextS4);
        editTextS4.setEnabled(false);
        EditText editTextL1 = findViewById(R.id.editTextL1);
        editTextL1.setEnabled(false);
        EditText editTextL2 = findViewById(R.id.editTextL2);
        editTextL2.setEnabled(false);
        EditText editTextL3 = findViewById(R.id.editTextL3);
        editTextL3.setEnabled(false);
        EditText editTextL4 = findViewById(R.id.editTextL4);
        editTextL4.setEnabled(false);
        EditText editTextL5 = findViewById(R.id.editTextL5);
        editTextL5.setEnabled(false);
        EditText editTextL6 = findViewById(R.id.editTextL6);
        editTextL6.setEnabled(false);
        EditText editTextL6p = findViewById(R.id.editTextL6p);
        editTextL6p.setEnabled(false);
        EditText editTextL8 = findViewById(R.id.editTextL8);
        editTextL8.setEnabled(false);
        Button buttonDecrease = findViewById(R.id.button_decrease);
        buttonDecrease.setEnabled(false);
        Button buttonIncrease = findViewById(R.id.button_increase);
        buttonIncrease.setEnabled(false);
        // The spinner stays hidden until showSets has a device value to show.
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
        // setupRG only builds the radio listener. It is attached later by getStatWithRetry.
        setupRG();
        seekListener();
        checkListeners();
        editListeners();
        spinListener();
        // The spinner entries come from the parNames array resource, and the position sent by
        // setProt is an index into this list.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.parNames, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Connects off the main thread and polls for success, then reports on the main thread in
     * onPostExecute.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            btConnection.connect();
            int attempts = 0;
            // Polls every 100 ms for up to 100 tries, about 10 s, stopping early once the
            // connection reports true.
            while (!btConnection.isBluetoothConnected() && attempts < 100) {
                try {
                    Thread.sleep(100); // подождать 100 мс перед следующей проверкой
                    attempts++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A false result means the wait ran out without a connection.
            return btConnection.isBluetoothConnected(); // вернуть true, если соединение установлено, или false, если время ожидания истекло
        }
        @Override
        protected void onPostExecute(Boolean connected) {
            // onPostExecute runs on the main thread, so it can update views and start the
            // Handler-based loops directly.
            if (connected) {
                resultTextView.append("BT device connected!\n");
                scrollText();
                // The polling loop starts before the listener is registered. If no live data ever
                // arrives, its 10 s timeout and socket probe still detect a dead link.
                startHandler();
                BluetoothSocket socket = btConnection.getSocket();
                ReceiveThread receiveThread = btConnection.getReceiveThread();
                // Packets reach onDataReceived only after this registration. Without a socket or
                // receive thread, no info or settings are requested and the mode controls stay
                // locked.
                if (socket != null && receiveThread != null) {
                    receiveThread.setDataListener(MainActivity.this);
                    getStatWithRetry(10);
                }
            } else {
                resultTextView.append("BTdevice not connected!\n");
                scrollText();
                Button btnButton = findViewById(R.id.btButton);
                btnButton.setEnabled(true);
                Button btListButton = findViewById(R.id.btListButton);
                btListButton.setEnabled(true);
            }
        }
    }
}
