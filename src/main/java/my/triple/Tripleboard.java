/*
 * Input method service that builds keyboards from preferences into a table and shows one at a
 * time: slot 1 holds symbols, 2 and 3 English lower and upper case, 4 and 5 Russian lower and
 * upper case. onPress saves the key code and touch x. onRelease measures the slide since then,
 * switching boards on a long slide or committing the key's character or a neighbour's from the
 * code array on a short one. The current index is shared state: changeLang, changeRegister and
 * changeInputType move it, and updateShiftKeyState flips case after commits.
 */
package my.triple;

import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

public class Tripleboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private MyKeyboardView mInputView;
  private MyKeyboard mQwertyKeyboard;
  private MyKeyboard mQwertyUpKeyboard;
  private MyKeyboard mRussianKeyboard;
  private MyKeyboard mRussianUpKeyboard;
  /**
   * Indexed by mCurKeyboardIndex; reloadConfiguration fills slots 1 to 5 only.
   */
  private MyKeyboard[] myKeyboardArray = new MyKeyboard[6];
  /**
   * Characters committed for letter keys, indexed by the negated key code plus the slide
   * direction. reloadConfiguration replaces it with a MyCodeArray table.
   */
  private char[] mCodeArray = new char[60];
  /**
   * Set only when updateShiftKeyState raised the case, so that method can lower it again once
   * capitals are no longer needed.
   */
  boolean isShifted = false;
  
  /**
   * Code and x of the last press, kept so onRelease and the swipe callbacks can work out how far
   * the finger moved.
   */
  private int primaryCode, xPress, Delta;
  private int mCurKeyboardIndex;
  private int mPrevKeyboardIndex;
  private int imeOptions;
  private int mKeySlide = 20;
  private int mLongSlide = 40;
  /**
   * Offset added to the column in the slide thresholds, taken from the edge_fall preference; it is
   * 0.5 at the default of 50.
   */
  private double mEdgeFall = 0.5;
	private boolean mCaps;
	private boolean mSound = true, mVibrate = true;
  private int mLayout;
  
  @Override
  public void onCreate() { 
    super.onCreate();
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    sp.registerOnSharedPreferenceChangeListener(this);
    reloadConfiguration();
    // The default "2" starts on the lowercase English board; a non-numeric stored value makes
    // parseInt throw.
    mCurKeyboardIndex = Integer.parseInt(sp.getString("default_language", "2"));
    // With the previous index on symbols, the first changeInputType goes to the symbols board and
    // the next one comes back.
    mPrevKeyboardIndex = 1;
  }
  
  @Override  
  public void onInitializeInterface() {
  }  
  
  @Override
  public View onCreateInputView() {
  	mInputView = (MyKeyboardView) getLayoutInflater().inflate(
  			R.layout.input, null);
  	mInputView.setOnKeyboardActionListener(this);
  	mInputView.setKeyboard(myKeyboardArray[mCurKeyboardIndex]);
  	mInputView.setPreviewEnabled(false);
  	return mInputView;
  }
  
  @Override
  public void onStartInput(EditorInfo attribute, boolean restarting) {
  	super.onStartInput(attribute, restarting);
  	// Preferences are reread for every new field, which also builds new keyboard objects.
  	reloadConfiguration();
    switch (attribute.inputType&InputType.TYPE_MASK_CLASS) {
      case InputType.TYPE_CLASS_NUMBER:
      case InputType.TYPE_CLASS_DATETIME:
      case InputType.TYPE_CLASS_PHONE:
        // Numeric, date and phone fields switch to the symbols board, and any other field switches
        // away from it.
        if(mCurKeyboardIndex != 1) changeInputType();
        break;
      default:
        if(mCurKeyboardIndex == 1) changeInputType();
    	}
  	// Saved so the board-switching methods can apply the same options to whichever board they
  	// show.
  	imeOptions = attribute.imeOptions;
  	myKeyboardArray[mCurKeyboardIndex].setImeOptions(getResources(), attribute.imeOptions);
  }

  @Override
  public void onFinishInput() {
    super.onFinishInput();
    if (mInputView != null) mInputView.closing();
  }

  @Override
  public void onStartInputView(EditorInfo attribute, boolean restarting) {
    super.onStartInputView(attribute, restarting);
  	// Set again here because reloadConfiguration in onStartInput may have replaced the keyboard
  	// objects.
  	mInputView.setKeyboard(myKeyboardArray[mCurKeyboardIndex]);
  	mInputView.closing(); //отключаем флаг удержания кнопки
  	updateShiftKeyState(getCurrentInputEditorInfo());
  }
  
  public void onPress(int primaryCode) {
  	this.primaryCode = primaryCode;  	
  	xPress = mInputView.getLastX(); 
    if (mSound) {
      AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
      if ( am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
        // Sounds only in normal ringer mode, at the music stream's volume as a fraction, e.g. 6 of
        // 15 gives 0.4.
        am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR, (float) am.getStreamVolume(AudioManager.STREAM_MUSIC)
            / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      }
    }
    if (mVibrate) {
      Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      v.vibrate(10);
    }
  }
  
  public void onRelease(int primaryCode) {
  	switch (primaryCode) {
  		case MyKeyboardView.KEYCODE_OPTIONS:
  			showSettings();
  			break;
  		case 5:
				keyDownUp(KeyEvent.KEYCODE_DEL);
				updateShiftKeyState(getCurrentInputEditorInfo());
  			break;
  		case 10:
  			keyDownUp(KeyEvent.KEYCODE_ENTER);
  			break;
  		case 7:
  			changeInputType();
  			break;
  		case 8:
  			changeLang();
  			break;
  		case MyKeyboardView.KEYCODE_EY:
				sendKey('\u0451');
  			break;
  		case MyKeyboardView.KEYCODE_UP_EY:
  			sendKey('\u0401');
  			break;
  		case 32:
  			sendKey(' ');
  			updateShiftKeyState(getCurrentInputEditorInfo());
  			break;
  		default:
  	  	// Positive when the finger moved right. With the defaults, a 50 pixel move right exceeds
  	  	// mLongSlide 40 and switches input type, while the same move left switches language.
  	  	Delta = mInputView.getLastX() - xPress;
  	  	if ((Delta) > mLongSlide) {// swipe_right
  	  		changeInputType();
  		  } else if ((Delta) < -mLongSlide) { // swipe_left
  			  changeLang();
	  	  } else { //обычное нажатие
		  		// keyColumn is the key's column 0..11 within a row of 12, so -1 gives 0 and -13
		  		// gives 0 again.
		  		int keyColumn = (-this.primaryCode-1) % 12;
		  		// short slide picks the left or right neighbour; the threshold shrinks towards the screen edges
		  		if ((Delta) > mKeySlide*(Math.atan((9 - keyColumn + mEdgeFall)*5)/1.6)) {
		  			// With mKeySlide 20 and mEdgeFall 0.5 at column 0, the right threshold is
		  			// 20*atan(47.5)/1.6, about 19.4, and the left one is 20*atan(2.5)/1.6, about
		  			// 14.9.
		  			Delta = 1;
		  		} else if ((Delta) < -mKeySlide*(Math.atan((keyColumn + mEdgeFall)*5)/1.6)) {
		  			Delta = -1;
		  		} else {
		  			Delta = 0;
		  		}
			  	// Key codes are negative, so -primaryCode indexes the key's own character and
			  	// Delta shifts it one place; for example, code -13 with a right slide commits
			  	// mCodeArray[14].
			  	sendKey(mCodeArray[-this.primaryCode + Delta]);
			  	updateShiftKeyState(getCurrentInputEditorInfo());
	  	  }
  		break;
  	}
  }
  
  public void swipeRight() {
    // Replays the code saved in onPress, and onRelease's own slide check chooses the action.
    onRelease(primaryCode);
  }
  
  public void swipeLeft() {
    onRelease(primaryCode);
  }
  
  public void swipeDown() {
    handleClose();
  }
  
  public void swipeUp() {
  	// Cleared so the automatic lowering in updateShiftKeyState does not revert this manual case
  	// change.
  	isShifted = false;
  	changeRegister();
  }

  private void keyDownUp(int keyEventCode) {
    // A down event followed by an up event makes one full key press for the editor.
    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,keyEventCode));
    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,keyEventCode));
  }
  
  private void sendKey(int keyCode) {
  	// Cursor position 1 leaves the cursor after the committed character.
  	getCurrentInputConnection().commitText(String.valueOf((char) keyCode), 1);
  }
  
  private void handleClose() {
    requestHideSelf(0);
    mInputView.closing();
  }
  
  @Override
  public void onText(CharSequence text) {
  }
  
  @Override
  public void onKey(int primaryCode, int[] keyCodes) {
  }
  
  private void changeLang() {
  	if (mCurKeyboardIndex != 1) {
  		// XOR with 6 maps 2 to 4 and 3 to 5 and back, so the case stays the same across languages.
  		mCurKeyboardIndex = mCurKeyboardIndex ^ 6; //^lang_eng и ^lang_rus - переключение языка
  		mInputView.setKeyboard(myKeyboardArray[mCurKeyboardIndex]);
		  myKeyboardArray[mCurKeyboardIndex].setImeOptions(getResources(), imeOptions);
  	}
  }
  
  private void changeInputType() {
  	// Swaps the current and previous indices, so repeated calls alternate between two boards, e.g.
  	// 2 and 1.
  	int tmp = mPrevKeyboardIndex;
	  mPrevKeyboardIndex  = mCurKeyboardIndex;
	  mCurKeyboardIndex = tmp;
	  myKeyboardArray[mCurKeyboardIndex].setSymKeyLabel();
	  mInputView.setKeyboard(myKeyboardArray[mCurKeyboardIndex]);
	  myKeyboardArray[mCurKeyboardIndex].setImeOptions(getResources(), imeOptions);
  }
  
  private void changeRegister() {
  	if (mCurKeyboardIndex != 1) {
  		// XOR with 1 pairs 2 with 3 and 4 with 5, the lower and upper case of one language.
  		mCurKeyboardIndex = mCurKeyboardIndex ^ 1;
  		mInputView.setKeyboard(myKeyboardArray[mCurKeyboardIndex]);
		  myKeyboardArray[mCurKeyboardIndex].setImeOptions(getResources(), imeOptions);
  	}
  }
  
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		onInitializeInterface();
	}
  
  private void reloadConfiguration() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    mCaps = sp.getBoolean("auto_caps", false);
    mSound = sp.getBoolean("sound", true);
    mVibrate =  sp.getBoolean("vibration", true);
    mKeySlide = sp.getInt("slide", 20);
    mLongSlide = sp.getInt("long_slide", 40);
    // The percentage is stored inverted: 50 gives 0.5, 100 gives 0 and 0 gives 1.0.
    mEdgeFall = (100-sp.getInt("edge_fall", 50))/100.0;
    // Value 1 picks the abc layouts and code table, and 2 the plain ones; both use the same
    // symbols board.
    switch (Integer.parseInt(sp.getString("layout_pref", "2"))) {
      case 1:
        mCodeArray = MyCodeArray.CodeAbcArray;
        mQwertyKeyboard = new MyKeyboard(this, R.xml.qwerty_abc);
        mQwertyUpKeyboard = new MyKeyboard(this, R.xml.qwertyup_abc);
        mRussianKeyboard = new MyKeyboard(this, R.xml.russian_abc);
        mRussianUpKeyboard = new MyKeyboard(this, R.xml.russianup_abc);
        break;
      case 2:
        mCodeArray = MyCodeArray.CodeArray;
        mQwertyKeyboard = new MyKeyboard(this, R.xml.qwerty);
        mQwertyUpKeyboard = new MyKeyboard(this, R.xml.qwertyup);
        mRussianKeyboard = new MyKeyboard(this, R.xml.russian);
        mRussianUpKeyboard = new MyKeyboard(this, R.xml.russianup);
        break;
    }
    myKeyboardArray[1] = new MyKeyboard(this, R.xml.symbols); //symbols_keyboard
    myKeyboardArray[2] = mQwertyKeyboard; //eng_keyboard
    myKeyboardArray[3] = mQwertyUpKeyboard; //eng_keyboard_shifted
    myKeyboardArray[4] = mRussianKeyboard; //rus_keyboard
    myKeyboardArray[5] = mRussianUpKeyboard; //rus_keyboard_shifted
  }
  
  private void updateShiftKeyState(EditorInfo attr) {
    int capsMode = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
    // An even index is a lowercase board, so index 4 with auto caps on moves to 5 when the editor
    // reports a caps mode.
    if ((mCurKeyboardIndex%2 == 0) && (capsMode != 0) && mCaps) {
    	changeRegister();
    	isShifted = true;
    } else if (isShifted && (capsMode == 0)) {
    	changeRegister();
    	isShifted = false;
    }
  }
  
  private void showSettings() {
		// The keyboard is hidden before the settings screen opens.
		handleClose();
		Intent intent = new Intent();
  	intent.setClass(Tripleboard.this, TripleboardSettings.class);
  	// A service context has no task of its own, so starting an activity from it needs
  	// FLAG_ACTIVITY_NEW_TASK.
  	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  	startActivity(intent);
	}
}
