/*
 * Behaviour tests of the keyboard through Start. Each test starts the keyboard with stored
 * preferences and a field type, plays gestures in Start.gesture syntax, then checks the field's
 * text and the first key's label. Some tests also check hiding, the started activity, the enter
 * key, clicks or vibration.
 */
package my.triple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Vibrator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp", shadows = Start.Clicks.class)
public class TripleboardTest {
  /**
   * A new harness per test, since JUnit makes a new instance for each test.
   */
  final Start k = new Start();

  /** Does the gestures; checks the field's text and the first key of the keyboard shown. */
  void check(String gestures, String text, String firstKey) {
    for (String gesture : gestures.split(" ")) {
      if (!gesture.isEmpty()) k.gesture(gesture);
    }
    assertEquals(text, k.field.getText().toString());
    // The first key's label names the keyboard shown, for example qwe, QWE, йцу, абв or 123.
    assertEquals(firstKey, String.valueOf(k.view.getKeyboard().getKeys().get(0).label));
  }

  @Test
  public void startsOnTheDefaultLanguage() {
    k.startKeyboard("default_language=4");
    check("", "", "йцу");
  }

  @Test
  public void tapTypesTheMiddleCharacter() {
    k.startKeyboard("");
    // Taps type each key's middle character: qwe gives w, p,. gives the comma, and rty gives t.
    check("tap:qwe tap:p,. tap:rty", "w,t", "qwe");
  }

  @Test
  public void shortSlideTypesTheNeighbourByColumnAndSettings() {
    k.startKeyboard("");
    // With default settings a 17 px slide is too short on qwe but types '.' on p,.. After slide=60
    // and edge_fall=0, slides of 30 and 25 px count as taps.
    check("slide:qwe:-25 slide:rty:25 slide:qwe:17 slide:p,.:17", "qyw.", "qwe");
    k.startKeyboard("slide=60 edge_fall=0");
    check("slide:qwe:-30 slide:p,.:25", "w,", "qwe");
  }

  @Test
  public void longSlideOrFlingSwitchesKeyboards() {
    k.startKeyboard("");
    check("slide:qwe:60 fling:123:right", "", "qwe");
    check("fling:qwe:up slide:QWE:-60", "", "ЙЦУ");
    check("fling:ЙЦУ:left", "", "QWE");
    check("tap:123 slide:123:-60", "", "123");
    k.startKeyboard("long_slide=100");
    // With long_slide at 100 the same 60 px is only a short slide, so it types e instead of
    // switching keyboards.
    check("slide:qwe:60", "e", "qwe");
  }

  @Test
  public void specialKeys() {
    k.startKeyboard("", "class_text|text_flag_multi_line", "unspecified");
    // Deleting on an empty field does nothing. Enter (code 10) types a newline in a multi-line
    // field, and the later del removes only the t.
    check("tap:del tap:qwe tap:space tap:10 tap:rty tap:del tap:123", "w \n", "123");
    // abc returns to letters and рус changes to the Russian keyboard, leaving the text unchanged.
    check("tap:abc tap:рус", "w \n", "йцу");
  }

  @Test
  public void longPressTypesYoOrOpensSettings() {
    k.startKeyboard("default_language=4");
    // A long press types ё, or Ё on the shifted keyboard. On 123 it hides the keyboard and opens
    // the settings activity.
    check("long:кен fling:йцу:up long:КЕН", "ёЁ", "ЙЦУ");
    k.gesture("long:123");
    assertTrue(k.hidden);
    assertEquals(TripleboardSettings.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
        .getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void flingUpShiftsAndDownHides() {
    k.startKeyboard("default_language=4");
    check("fling:йцу:up", "", "ЙЦУ");
    // On the symbols keyboard a fling up leaves it shown, and it stays showing until the fling
    // down hides it.
    check("fling:ЙЦУ:up tap:123 fling:123:up", "", "123");
    assertFalse(k.hidden);
    k.gesture("fling:123:down");
    assertTrue(k.hidden);
  }

  @Test
  public void autoCapsShiftsAtTheStartOfASentence() {
    k.startKeyboard("auto_caps=true", "class_text|text_flag_cap_sentences", "unspecified");
    check("tap:QWE tap:qwe", "Ww", "qwe");
    // After ". " the keyboard is shifted again for the new sentence.
    check("slide:p,.:25 tap:space", "Ww. ", "QWE");
    k.startKeyboard("auto_caps=false", "class_text|text_flag_cap_sentences", "unspecified");
    // With auto_caps off, even a sentence-capitalised field starts in lower case.
    check("", "", "qwe");
  }

  @Test
  public void numberFieldsShowSymbols() {
    k.startKeyboard("", "class_number", "unspecified");
    // A number field starts on symbols. Restarting input as text switches to letters and keeps the
    // text.
    check("tap:456", "5", "123");
    check("input:class_text", "5", "qwe");
  }

  @Test
  public void enterKeyShowsTheAction() {
    k.startKeyboard("", "class_text", "go");
    k.gesture("tap:123");
    assertTrue(k.state().endsWith("enter Go"));
    k.startInput("class_text", "search");
    assertTrue(k.state().endsWith("enter search"));
    k.startInput("class_text|text_flag_multi_line", "send");
    // In a multi-line field the send action gives way to the plain return icon.
    assertTrue(k.state().endsWith("enter return"));
  }

  @Test
  public void pressesClickAndVibrateAsSet() {
    k.startKeyboard("");
    Start.Clicks.count = 0;
    k.gesture("tap:qwe");
    assertEquals(1, Start.Clicks.count);
    // With default settings one tap vibrates for 10 ms.
    assertEquals(10, shadowOf(k.service.getSystemService(Vibrator.class)).getMilliseconds());
    // The ringer is silenced, yet the next tap still asks for a click.
    k.service.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    k.startKeyboard("vibration=false");
    ShadowVibrator.reset();
    k.gesture("tap:qwe");
    assertEquals(1, Start.Clicks.count);
    assertEquals(0, shadowOf(k.service.getSystemService(Vibrator.class)).getMilliseconds());
  }

  @Test
  public void alphabeticalLayout() {
    k.startKeyboard("layout_pref=1");
    // In the alphabetical layout a slide right on abc types c, рус shows абв, and a long press on
    // где types ё.
    check("tap:abc slide:abc:25 tap:рус long:где tap:где", "bcёд", "абв");
  }
}
