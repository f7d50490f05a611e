/*
 * Persists an int through a seek bar. The bar runs from 0 to mMax / Ratio, and the stored value is
 * progress × Ratio. For example, with Ratio 2 and mMax 200 the bar's max is 100, and progress 38
 * stores 76. The starting value comes from storage or from the XML default and is persisted at
 * once. Binding then shows it, and only user moves of the bar change it.
 */
package my.triple;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/** An int preference set with a seek bar: the stored value is the bar's progress times Ratio, up to mMax. */
public class MySeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
  /**
   * Ratio must not be zero, because onBindView divides by it.
   */
  public int Ratio = 1;
  public int mMax = 100;
  private int mValue;
  private TextView mProgressText;

  public MySeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayoutResource(R.layout.preference_content);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    mProgressText = (TextView) view.findViewById(R.id.progress_text);
    mProgressText.setText(String.valueOf(mValue));
    ((TextView) view.findViewById(R.id.start_text)).setText("0");
    ((TextView) view.findViewById(R.id.end_text)).setText(String.valueOf(mMax));
    SeekBar bar = (SeekBar) view.findViewById(R.id.seek_bar);
    // Integer division: mMax 100 with Ratio 3 gives a bar max of 33, so the highest value the bar
    // can set is 99.
    bar.setMax(mMax / Ratio);
    // A value that is not a multiple of Ratio rounds down on the bar, but the text shows it
    // exactly.
    bar.setProgress(mValue / Ratio);
    bar.setOnSeekBarChangeListener(this);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // The XML default is read as an int, or 0 when the attribute is absent.
    return a.getInt(index, 0);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // When restoring and nothing is stored, the current mValue is kept. Otherwise the default must
    // be an Integer.
    mValue = restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue;
    // Writing at once puts the value in storage, so it shows in getAll even before the user
    // touches the bar.
    persistInt(mValue);
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Skipping changes not made by the user keeps binding and setProgress from rewriting the
    // stored value.
    if (!fromUser) return;
    mValue = progress * Ratio;
    persistInt(mValue);
    // mProgressText comes from the last onBindView, so a touch is expected only after binding.
    mProgressText.setText(String.valueOf(mValue));
  }

  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
