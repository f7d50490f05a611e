/*
 * Keyboard view that turns long presses on three keys into special release codes for its listener.
 * It also records the horizontal position of every touch, which the listener reads through
 * getLastX to measure slides between press and release.
 */
package my.triple;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyKeyboardView extends KeyboardView {
  static final int KEYCODE_OPTIONS = -600;
  static final int KEYCODE_EY = -500;
  static final int KEYCODE_UP_EY = -501;
  private int X;

	public MyKeyboardView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	}

  public MyKeyboardView(Context context, AttributeSet attrs, int defStyle) {
  	super(context, attrs, defStyle);
  }
  
  @Override
  protected boolean onLongPress(Keyboard.Key key) {
  	// A matched key reports a special code through onRelease instead of its own, and returning
  	// true marks the long press as handled.
  	if (key.codes[0] == 7) {
  		getOnKeyboardActionListener().onRelease(KEYCODE_OPTIONS);
  		return true;
  	} else if (key.codes[0] == -112) {
  		getOnKeyboardActionListener().onRelease(KEYCODE_EY);
  		return true;
  	} else if (key.codes[0] == -148) {
  		getOnKeyboardActionListener().onRelease(KEYCODE_UP_EY);
  		return true;
  	}
  	return super.onLongPress(key);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent	me) {
  	// The position is stored before the superclass handles the event, so listener callbacks fired
  	// during that handling read this touch's x.
  	X = (int) me.getX();
  	return super.onTouchEvent(me);
  }
  
  public int getLastX() {
  	return X;
  }

}
