/*
 * Drives the settings activity through Start.set and checks the shared preferences it stores. The
 * last test then starts the keyboard with Start to show that those stored values change what it
 * types, shows and plays.
 */
package my.triple;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.TextView;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h900dp", shadows = Start.Clicks.class)
public class TripleboardSettingsTest {
  /**
   * JUnit builds a fresh instance per test, so each test gets its own activity.
   */
  final TripleboardSettings activity = Robolectric.buildActivity(TripleboardSettings.class).setup().get();
  final SharedPreferences stored = activity.getPreferenceScreen().getSharedPreferences();

  @Test
  public void showsEveryPreferenceWithItsValue() {
    // Eight rows are shown, one for each of the eight stored keys checked below.
    assertEquals(8, activity.getListView().getChildCount());
    assertEquals("Long slide, px", activity.findPreference("long_slide").getTitle());
    assertEquals("English", activity.findPreference("default_language").getSummary());
    // A TreeMap sorts the keys, so the printed map is stable.
    assertEquals("{auto_caps=false, default_language=2, edge_fall=50, layout_pref=2, long_slide=40, "
        + "slide=20, sound=true, vibration=true}", new TreeMap<>(stored.getAll()).toString());
  }

  @Test
  public void seekBarsShowAndStoreTheirValue() {
    Start.set(activity, "slide=37");
    Start.set(activity, "long_slide=200");
    // The row at index 4 is expected to be long_slide's, the last one set.
    TextView shown = activity.getListView().getChildAt(4).findViewById(R.id.progress_text);
    assertEquals("200", shown.getText().toString());
    assertEquals(37, stored.getInt("slide", 0));
    Start.set(activity, "long_slide=77");
    // 77 is expected to come back even, so the long_slide bar is expected to move in steps larger
    // than one.
    assertEquals(0, stored.getInt("long_slide", 0) % 2);
  }

  @Test
  public void storedSettingsReachTheKeyboard() {
    // Bare names toggle the check boxes, turning sound off and auto_caps on. The key=value entries
    // pick list entries.
    for (String action : "sound auto_caps layout_pref=1 default_language=4".split(" ")) {
      Start.set(activity, action);
    }
    Start k = new Start();
    // No preferences are passed, so the keyboard reads only what the activity stored.
    k.startKeyboard("", "class_text|text_flag_cap_sentences", "unspecified");
    Start.Clicks.count = 0;
    // The sentence-capitalised field starts shifted, so the middle of АБВ types Б. After it the
    // keyboard drops to lower case, and no click plays since sound is off.
    k.gesture("tap:АБВ");
    assertEquals("Б", k.field.getText().toString());
    assertEquals("абв", String.valueOf(k.view.getKeyboard().getKeys().get(0).label));
    assertEquals(0, Start.Clicks.count);
  }
}
