package my.triple;

/**
 * The characters of the keyboards: a tap on key -n types slot n, a short slide its neighbours.
 * Keyboard i of Tripleboard takes slots 36(i-1) to 36i-1, three rows of four keys.
 */
public class MyCodeArray {
  /**
   * Each string must stay 36 characters, one keyboard of twelve keys with three characters each,
   * or every later keyboard shifts.
   */
  private static final String SYMBOLS = "1234567890+-*/=(%)#@!$?_.,:;&|[^]{~}";
  private static final String ENGLISH = "qwertyuiop,.asdfghjkl!?-zxcvbnm:;(@)";
  private static final String RUSSIAN = "йцукенгшщзхъфывапролджэ.ячсмитьбю,!?";
  private static final String ENGLISH_ABC = "abcdefghijklmnopqrstuvwxyz,.!?-:;(@)";
  private static final String RUSSIAN_ABC = "абвгдежзийклмнопрстуфхцчшщъыьэюя.,!?";

  /**
   * The order fixes the slots: symbols, then English lower and upper case, then Russian lower and
   * upper case, 180 characters in all.
   */
  public static final char[] CodeArray = (SYMBOLS + ENGLISH + ENGLISH.toUpperCase()
      + RUSSIAN + RUSSIAN.toUpperCase()).toCharArray();
  /**
   * Keeps the same slots as CodeArray with the letters in alphabetical order.
   */
  public static final char[] CodeAbcArray = (SYMBOLS + ENGLISH_ABC + ENGLISH_ABC.toUpperCase()
      + RUSSIAN_ABC + RUSSIAN_ABC.toUpperCase()).toCharArray();
}
