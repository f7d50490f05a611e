/*
 * Loads a keyboard from an XML layout and, in the constructor, finds its enter key (code 10) and
 * its symbols key (code 7). It then relabels them on request: setImeOptions shows the editor's
 * action on enter, and setSymKeyLabel shows where the symbols key leads. Both methods expect the
 * layout to hold a key of each code.
 */
package my.triple;

import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

public class MyKeyboard extends Keyboard {
  private Key mEnterKey;
  private Key mSymKey;
  private final boolean mSymbols;

  public MyKeyboard(Context context, int xmlLayoutResId) {
    super(context, xmlLayoutResId);
    // Only the R.xml.symbols layout counts as the symbols keyboard.
    mSymbols = xmlLayoutResId == R.xml.symbols;
    for (Key key : getKeys()) {
      // If several keys share a code, the last one in getKeys order is kept.
      if (key.codes[0] == 10) mEnterKey = key;
      if (key.codes[0] == 7) mSymKey = key;
    }
  }

  /** Shows the editor's action on the enter key. */
  void setImeOptions(Resources res, int options) {
    // Label and icon are both cleared first, so a label from an earlier action never shows beside
    // a new icon.
    mEnterKey.label = null;
    mEnterKey.icon = null;
    // IME_FLAG_NO_ENTER_ACTION is part of the mask, so a field with that flag matches no action
    // case and gets the return icon. TripleboardTest expects this for a multi-line field whose
    // action is send.
    switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
      case EditorInfo.IME_ACTION_GO:
        mEnterKey.label = res.getText(R.string.label_go_key);
        break;
      case EditorInfo.IME_ACTION_NEXT:
        mEnterKey.label = res.getText(R.string.label_next_key);
        break;
      case EditorInfo.IME_ACTION_SEND:
        mEnterKey.label = res.getText(R.string.label_send_key);
        break;
      case EditorInfo.IME_ACTION_SEARCH:
        mEnterKey.icon = res.getDrawable(R.drawable.key_sym_search, null);
        break;
      default:
        mEnterKey.icon = res.getDrawable(R.drawable.key_sym_return, null);
    }
  }

  /** Labels the symbols/letters key with the keyboard that it leads to. */
  void setSymKeyLabel() {
    mSymKey.label = mSymbols ? "abc" : "123";
  }
}
