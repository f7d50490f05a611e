/*
 * Robolectric harness that stands in for the Android framework and for the user's fingers. The
 * keyboard test reads system properties to store preferences, start the Tripleboard service with
 * its view under an EditText, and play gestures. After each gesture it prints the field, the top
 * row, and the click and vibration counts, then saves a PNG. The settings test sets preferences by
 * touching their rows and prints what is stored. The other test classes reuse the same path:
 * startKeyboard, which calls startInput, then gesture, key and touch, then state.
 */
package my.triple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** The start (see README): plays the framework's part and the user's touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h900dp", shadows = Start.Clicks.class)
public class Start {
  /** The audio system: counts key clicks. */
  @Implements(AudioManager.class)
  public static class Clicks extends ShadowAudioManager {
    /**
     * Static, so each test resets it before measuring.
     */
    static int count;

    @Implementation
    protected void playSoundEffect(int effectType, float volume) {
      // Every call counts as one click, whatever the effect type.
      count++;
    }
  }

  Tripleboard service;
  MyKeyboardView view;
  EditText field;
  /**
   * Set by the proxy in startKeyboard when the service asks the system to hide its window.
   */
  boolean hidden;

  @Test
  public void keyboard() throws Exception {
    // Defaults are no stored preferences, a plain text field and an unspecified action.
    startKeyboard(System.getProperty("prefs", ""), System.getProperty("type", "class_text"),
        System.getProperty("action", "unspecified"));
    System.out.println("start -> " + state());
    // An empty property still splits into one empty string. The loop then runs once and prints the
    // state without doing a gesture.
    for (String gesture : System.getProperty("gestures", "").trim().split(" +")) {
      // Resetting per gesture makes the printed counts belong to that gesture alone.
      Clicks.count = 0;
      ShadowVibrator.reset();
      if (!gesture.isEmpty()) gesture(gesture);
      System.out.println(gesture + " -> " + state() + ", clicks " + Clicks.count + ", vibrated "
          + shadowOf(service.getSystemService(Vibrator.class)).getMilliseconds() + " ms");
    }
    // Only the next started activity is shown, for example the settings activity that a long press
    // on 123 opens in TripleboardTest.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (started != null) System.out.println("started " + started.getComponent().getClassName());
    // The target directory must already exist, because FileOutputStream does not create it.
    save(view, "target/keyboard.png");
  }

  @Test
  public void settings() throws Exception {
    TripleboardSettings activity = Robolectric.buildActivity(TripleboardSettings.class).setup().get();
    // Each action is key=value, or a bare key that just clicks the row, for example to toggle a
    // check box.
    for (String action : System.getProperty("set", "").trim().split(" +")) {
      if (!action.isEmpty()) set(activity, action);
    }
    for (int i = 0; i < activity.getPreferenceScreen().getPreferenceCount(); i++) {
      Preference pref = activity.getPreferenceScreen().getPreference(i);
      System.out.println(pref.getKey() + " | " + pref.getTitle() + " | "
          + pref.getSharedPreferences().getAll().get(pref.getKey()));
    }
    save(activity.getWindow().getDecorView(), "target/settings.png");
  }

  /** Stores the prefs (key=value ...), starts the service and its view, and input on a field. */
  void startKeyboard(String prefs, String type, String action) {
    // Values are committed synchronously so they are in storage before the service is created.
    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    for (String pref : prefs.trim().split(" +")) {
      String[] kv = pref.split("=");
      // An empty entry splits into a one-element array and is skipped before kv[1] is read. Any
      // other entry must contain '='.
      if (pref.isEmpty()) continue;
      // true or false is stored as a boolean, and the three seek-bar keys as ints (slide=60
      // becomes 60). Anything else, such as default_language=4, is stored as the string "4".
      if (kv[1].matches("true|false")) editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
      else if (kv[0].matches("slide|long_slide|edge_fall")) editor.putInt(kv[0], Integer.parseInt(kv[1]));
      else editor.putString(kv[0], kv[1]);
    }
    editor.commit();
    service = Robolectric.buildService(Tripleboard.class).create().get();
    // The system's side of requestHideSelf
    ((InputMethodPrivilegedOperations) ReflectionHelpers.getField(service, "mPrivOps")).set(
        (IInputMethodPrivilegedOperations) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IInputMethodPrivilegedOperations.class}, (proxy, method, args) -> {
              // hideMySoftInput's fourth argument is a CompletableFuture. Completing it plays the
              // system's reply, and complete returns true the first time, which sets hidden.
              if (method.getName().equals("hideMySoftInput")) hidden = ((CompletableFuture<?>) args[3]).complete(null);
              // Every proxied call returns null, which fits methods that return nothing.
              return null;
            }));
    // The activity is given window focus so the field can take focus as in a real window.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.addView(field = new EditText(activity));
    // The keyboard view sits below the field in the same window, so it is laid out and can be
    // touched and drawn.
    root.addView(view = (MyKeyboardView) service.onCreateInputView());
    activity.setContentView(root);
    // Input starts only after both the field and the view exist.
    startInput(type, action);
  }

  void startKeyboard(String prefs) {
    startKeyboard(prefs, "class_text", "unspecified");
  }

  void startInput(String type, String action) {
    // Names are joined with '|' and turned into constants, for example
    // "class_text|text_flag_multi_line" becomes TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE.
    field.setInputType(flags(InputType.class, "TYPE_", type));
    field.setImeOptions(flags(EditorInfo.class, "IME_ACTION_", action));
    field.requestFocus();
    EditorInfo info = new EditorInfo();
    ((InputMethod) service.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
    service.onStartInputView(info, false);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static int flags(Class<?> names, String prefix, String given) {
    int flags = 0;
    // Each name is upper-cased and prefixed, for example "go" becomes IME_ACTION_GO, and the
    // values are ORed together.
    for (String name : given.split("\\|")) flags |= (int) ReflectionHelpers.getStaticField(names, prefix + name.toUpperCase());
    return flags;
  }

  void gesture(String gesture) {
    // Gestures are kind:key[:arg], except input:type, which restarts input on a new field type and
    // keeps the current keyboard view.
    String[] g = gesture.split(":");
    if (g[0].equals("input")) {
      startInput(g[1], "unspecified");
      return;
    }
    Keyboard.Key key = key(g[1]);
    // Key positions exclude the view's padding, so the padding is added to reach the key's centre
    // in view coordinates.
    float x = view.getPaddingLeft() + key.x + key.width / 2f;
    float y = view.getPaddingTop() + key.y + key.height / 2f;
    switch (g[0]) {
      // A tap takes 50 ms, a slide moves the given pixels sideways over 300 ms, and a long press
      // holds for 1000 ms. A fling crosses 60% of the view in 30 ms.
      case "tap" -> touch(view, x, y, x, y, 50);
      case "slide" -> touch(view, x, y, x + Integer.parseInt(g[2]), y, 300);
      case "long" -> touch(view, x, y, x, y, 1000);
      case "fling" -> {
        // Unknown directions give 0,0, which makes the fling a quick touch in place.
        int dx = g[2].equals("right") ? 1 : g[2].equals("left") ? -1 : 0;
        int dy = g[2].equals("down") ? 1 : g[2].equals("up") ? -1 : 0;
        touch(view, x, y, x + dx * view.getWidth() * 0.6f, y + dy * view.getHeight() * 0.6f, 30);
      }
      default -> throw new IllegalArgumentException(gesture);
    }
  }

  Keyboard.Key key(String name) {
    for (Keyboard.Key key : view.getKeyboard().getKeys()) {
      // A key matches by label text or by first code, so "10" finds the enter key even when its
      // label is null.
      if (name.equals(String.valueOf(key.label)) || name.equals(String.valueOf(key.codes[0]))) return key;
    }
    // The current state goes into the message to show which keyboard was up.
    throw new IllegalArgumentException("no key " + name + ": " + state());
  }

  /**
   * Sends DOWN, then five evenly spaced steps, each after ms/5 of looper time, the last being UP.
   * For example, a 25 px slide over 300 ms moves at +5, +10, +15 and +20 px every 60 ms, and ends
   * UP at +25 px.
   */
  static void touch(View view, float x0, float y0, float x1, float y1, long ms) {
    long down = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
    for (int i = 1; i <= 5; i++) {
      // idleFor advances the clock, so timers the view posts, such as long-press ones, can fire
      // between events.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 5));
      view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
          i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
    }
    // Runs whatever the UP event posted before the caller checks the result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  String state() {
    String keys = "";
    for (Keyboard.Key key : view.getKeyboard().getKeys()) {
      // The labels of the top row (y == 0) identify which keyboard is showing.
      if (key.y == 0) keys += key.label + " ";
    }
    Keyboard.Key enter = key("10");
    // Constant states are compared to tell the search icon from the return icon. A label such as
    // Go takes precedence over both.
    Object search = view.getResources().getDrawable(R.drawable.key_sym_search, null).getConstantState();
    return "field \"" + field.getText() + "\", keyboard " + (hidden ? "hidden" : keys + "enter "
        + (enter.label != null ? enter.label : enter.icon.getConstantState() == search ? "search" : "return"));
  }

  static void set(TripleboardSettings activity, String action) {
    String[] kv = action.split("=");
    ListView list = activity.getListView();
    int position = 0;
    while (!kv[0].equals(((Preference) list.getItemAtPosition(position)).getKey())) position++;
    Object pref = list.getItemAtPosition(position);
    // Child views are indexed from the first visible row, not from the top of the list.
    View row = list.getChildAt(position - list.getFirstVisiblePosition());
    if (pref instanceof MySeekBarPreference) {
      SeekBar bar = row.findViewById(R.id.seek_bar);
      // The target x is left padding + track width × value / mMax. For example, a 400 px track
      // with mMax 200 puts value 37 at 74 px into the track.
      float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
          * Integer.parseInt(kv[1]) / (float) ((MySeekBarPreference) pref).mMax;
      // A zero-length touch puts down and lifts the finger at x, so the bar jumps straight to that
      // progress.
      touch(bar, x, 1, x, 1, 0);
    } else {
      list.performItemClick(row, position, 0);
      shadowOf(Looper.getMainLooper()).idle();
      if (pref instanceof ListPreference) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
            .performItemClick(null, ((ListPreference) pref).findIndexOfValue(kv[1]), 0);
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
  }

  static void save(View view, String path) throws Exception {
    // The view must already be laid out, since a bitmap needs a nonzero width and height.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
