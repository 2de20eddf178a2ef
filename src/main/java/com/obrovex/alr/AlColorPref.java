/*
 * Dialog preference for picking an RGB color, stored as an int with the alpha byte removed. When
 * the dialog is built it loads the stored value and inflates a layout with a hex text field and
 * red, green and blue sliders, then keeps the field and sliders in step. Typing six hex digits
 * moves the sliders. Moving a slider rebuilds the color, recolors the field background and
 * rewrites the hex text. The color field, shared by these listeners, holds the current pick, and
 * only a positive close writes it back.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.obrovex.alreader.R;

public class AlColorPref extends DialogPreference {

        private EditText   hexText;
        private View   redLayout;
        private View   greenLayout;
        private View   blueLayout;

        private SeekBar RedSlider;
        private SeekBar GreenSlider;
        private SeekBar BlueSlider;

        /**
         * Working ARGB pick, kept opaque while the dialog is open; it is set on open, rewritten by
         * the slider listener and read when the dialog closes.
         */
        private int color = Color.TRANSPARENT;

        private final Context context;
        /**
         * Rounded background of the hex field, recolored to the current pick; the R, G and B
         * drawables are fixed red, green and blue swatches behind the slider rows.
         */
        private final GradientDrawable colorDrawable = new GradientDrawable();
    	private final GradientDrawable colorDrawableR = new GradientDrawable();
    	private final GradientDrawable colorDrawableG = new GradientDrawable();
    	private final GradientDrawable colorDrawableB = new GradientDrawable();

        public AlColorPref(final Context context, final AttributeSet attrs) {
                super(context, attrs);

                this.context = context;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                super.onPrepareDialogBuilder(builder);

                // With nothing stored the default is Color.TRANSPARENT, which is 0, so the dialog
                // opens at 0xFF000000, opaque black.
                color = getPersistedInt(Color.TRANSPARENT);
                // stored value has no alpha, make it opaque
                color += 0xff000000;

                LinearLayout lll = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.color_picker, null, false);

                builder.setView(lll);

                hexText = (EditText)lll.findViewById(R.id.drawcolor);

        		// Together the two filters allow at most six hex digits, in either case.
        		final InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(6);
        		// Rejects a whole inserted chunk by returning "" if any character in it is not a
        		// hex digit, while returning null keeps the chunk as typed. Uppercase letters pass
        		// because each character is lowercased before the check.
        		final InputFilter alphaNumberFilter = new InputFilter() {
        			@Override
        			public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
        				for (int i1 = start; i1 < end; i1++) {
        						final char ch = (char) Character.toLowerCase(source.charAt(i1));

        						switch (ch) {
        							case '0':
        							case '1':
        							case '2':
        							case '3':
        							case '4':
        							case '5':
        							case '6':
        							case '7':
        							case '8':
        							case '9':
        							case 'a':
        							case 'b':
        							case 'c':
        							case 'd':
        							case 'e':
        							case 'f':
        								continue;
        							default:
        								return "";
        						}
        				}

        				return null;
        			}
        		};

        		hexText.setFilters(new InputFilter[] { alphaNumberFilter,
        				lengthFilter });
                hexText.setBackgroundDrawable(colorDrawable);
                colorDrawable.setCornerRadius(8);
                // inverted color keeps the text readable on the background
                hexText.setTextColor((0xffffff ^ (color&0xffffff)) | 0xff000000);
                colorDrawable.setColor(color);

                // %06x pads with zeros, so a pure blue 0xFF0000FF shows as "0000FF".
                String text = String.format("%06x", (0xffffff & color)).toUpperCase();

                hexText.setText(text);

                colorDrawable.invalidateSelf();

                redLayout = lll.findViewById(R.id.ColorLayoutR);
                greenLayout = lll.findViewById(R.id.ColorLayoutG);
                blueLayout = lll.findViewById(R.id.ColorLayoutB);

        		colorDrawableR.setCornerRadius(8);
        		colorDrawableR.setColor(Color.RED);
        		colorDrawableG.setCornerRadius(8);
        		colorDrawableG.setColor(Color.GREEN);
        		colorDrawableB.setCornerRadius(8);
        		colorDrawableB.setColor(Color.BLUE);

        		redLayout.setBackgroundDrawable(colorDrawableR);
        		greenLayout.setBackgroundDrawable(colorDrawableG);
        		blueLayout.setBackgroundDrawable(colorDrawableB);

        		RedSlider = (SeekBar) lll.findViewById(R.id.seekBar_R);
        		// Each slider gets one channel byte; for example, 0xFF336699 gives red 51, green
        		// 102 and blue 153. Like the setText above, these calls run before any listener is
        		// attached, so they trigger no callbacks.
        		RedSlider.setProgress((color >> (16)) & 0xff);
        		GreenSlider = (SeekBar) lll.findViewById(R.id.seekBar_G);
        		GreenSlider.setProgress((color >> (8)) & 0xff);
        		BlueSlider = (SeekBar) lll.findViewById(R.id.seekBar_B);
        		BlueSlider.setProgress((color >> (0)) & 0xff);

        		hexText.addTextChangedListener(new TextWatcher() {

        			@Override
        			public void afterTextChanged(final Editable editable) {
        				final String str = editable.toString();
        				// Partial input is ignored; only a full six-digit value moves the sliders.
        				if (str.length() != 6)
        					return;

        				int res = 0;

        				try {
        					// If parsing fails, res stays 0, which is black.
        					res = Integer.parseInt(str, 16);
        				} catch (final Exception e) {
        				}

        				// Each setProgress fires the slider listener, which rewrites this text and
        				// re-enters this method. The equality checks end that chain once the
        				// sliders match res, which keeps the originally typed value throughout.
        				final int r = RedSlider.getProgress();
        				final int r1 = (res >> (16)) & 0xff;
        				if (r != r1) {
        					RedSlider.setProgress(r1);
        				}

        				final int g = GreenSlider.getProgress();
        				final int g1 = (res >> (8)) & 0xff;
        				if (g != g1) {
        					GreenSlider.setProgress(g1);
        				}

        				final int b = BlueSlider.getProgress();
        				final int b1 = (res >> (0)) & 0xff;
        				if (b != b1) {
        					BlueSlider.setProgress(b1);
        				}

        			}

        			@Override
        			public void beforeTextChanged(final CharSequence s, final int start,
        					final int count, final int after) {

        			}

        			@Override
        			public void onTextChanged(final CharSequence s, final int start,
        					final int before, final int count) {

        			}

        		});

        		final SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {

        			@Override
        			public void onProgressChanged(final SeekBar seekBar, final int progress,
        					final boolean fromUser) {
        				// Rebuilds the pick from all three sliders with full alpha, whichever
        				// slider moved; for example, 51, 102 and 153 give 0xFF336699.
        				color = 0xff000000;
        				color += RedSlider.getProgress() << (16);
        				color += GreenSlider.getProgress() << (8);
        				color += BlueSlider.getProgress() << (0);

        	            // The text color is the RGB inverse; for example, 0x336699 gives 0xCC9966.
        	            hexText.setTextColor((0xffffff ^ (color&0xffffff)) | 0xff000000);

        				colorDrawable.setColor(color);

        				final String text = String.format("%06x", (0xffffff & color)).toUpperCase();

        				hexText.setText(text);

        				colorDrawable.invalidateSelf();

        			}

        			@Override
        			public void onStartTrackingTouch(final SeekBar seekBar) {

        			}

        			@Override
        			public void onStopTrackingTouch(final SeekBar seekBar) {
        				// Repeats the rebuild with the final slider positions when dragging ends.
        				color = 0xff000000;
        				color += RedSlider.getProgress() << (16);
        				color += GreenSlider.getProgress() << (8);
        				color += BlueSlider.getProgress() << (0);

        	            hexText.setTextColor((0xffffff ^ (color&0xffffff)) | 0xff000000);

        				colorDrawable.setColor(color);

        				final String text = String.format("%06x", (0xffffff & color)).toUpperCase();

        				hexText.setText(text);

        				colorDrawable.invalidateSelf();

        			}
        		};

        		RedSlider.setOnSeekBarChangeListener(sliderListener);
        		GreenSlider.setOnSeekBarChangeListener(sliderListener);
        		BlueSlider.setOnSeekBarChangeListener(sliderListener);
        }

        @Override
        protected void onDialogClosed(final boolean positiveResult) {
        	if (positiveResult) {
        		// Only a positive close persists the pick, and only its low 24 bits, which is why
        		// the value is made opaque again on open. Cancelling leaves the stored value
        		// unchanged, and the next open reloads it.
        		persistInt(color & 0xffffff);
        	}

        	super.onDialogClosed(positiveResult);
        }

        /**
         * Being static, it ignores the stored color and returns the same text for every instance.
         */
        public static CharSequence getEntry() {
            return "123";
        }
}
