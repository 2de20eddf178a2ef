package com.obrovex.alr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;
import java.io.IOException;
import java.util.List;

/**
 * Reader activity. It builds every dialog the reader shows, choosing each one by a numeric id in
 * onCreateDialog. It also receives background task completions and text-to-speech utterance
 * callbacks.
 */
public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

    private LinearLayout    vis_button;

    AlView      vis_text;

    /**
     * Set back to true whenever the font dialog applies or restores a font.
     */
    private         boolean newUpdatePosition = true;
    /**
     * The book position at the moment the go-to dialog is built. Cancel in that dialog jumps back
     * here after the sliders have moved the preview.
     */
    private         int gotoCurrentPosition = 0;

    private AsyncTaskManager mAsyncTaskManager;

    /**
     * This handler is created while the activity is constructed, so posted runnables (such as
     * mRealExit) run on that thread's looper.
     */
    private         final Handler   handlerRE = new Handler();

    /**
     * Reads the synced position off the UI thread. onPostExecute then runs on the UI thread, so
     * onFindNewPos only sees the result after readSyncNet1 has returned.
     */
    private class SyncPositionTask extends AsyncTask<String,Void,String> {
        protected String doInBackground(String... sss) {
            Log.e("SYNC", "READ");
            AlApp.ourInstance.readSyncNet1();
            // There is no result to carry; onPostExecute reads the synced state itself.
            return null;
        }

        protected void onPostExecute(String s) {
            onFindNewPos();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder     mydialog = APIWrap.getAlertBuilder(AlReader3Activity.this);
        // Before API 14, white or inverse themes force the inverse dialog background.
        if (AlApp.IS_API < 14 && (PrefManager.isNeedWhiteTheme() || PrefManager.isThemeInverse(false)))
            mydialog.setInverseBackgroundForced(true);

        mydialog.setIcon(R.drawable.icon);

        switch (id) {
            case 0: // change code page
                mydialog.setTitle(R.string.title_changecp);
                mydialog.setCancelable(true);

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                // The checked row is the index of the current code page. The chosen row is mapped
                // back to a code-page string.
                mydialog.setSingleChoiceItems(AlSymbols.changeCP, AlSymbols.getActiveByCP(AlApp.ourInstance.getCodePage()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                String cp = AlSymbols.getCPByActive(item);
                                // getCPByActive must return a decimal string, or Integer.valueOf
                                // throws before the task is queued.
                                PrefManager.setInt(R.string.keylastcp, Integer.valueOf(cp));
                                mAsyncTaskManager
                                        .setupTask(
                                                new Task(6),
                                                cp
                                        );
                                dialog.cancel();
                            }
                        }
                );

                return mydialog.create();

            case 1:
                mydialog.setTitle(R.string.massage_access);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.open_externallink) +
                        "\r\n" + AlApp.linkPressed.lnk);
                mydialog.setCancelable(true);

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openLinkOnBrowser();
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 2:
                mydialog.setTitle(R.string.massage_access);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.open_externalimage));
                mydialog.setCancelable(true);

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openImageOnViewer();
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 3:
                mydialog.setTitle(R.string.massage_access);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.error_set_brihtness));
                mydialog.setCancelable(true);

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                backlightONOFF();
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 4:
                mydialog.setTitle(R.string.massage_warning);
                mydialog.setMessage(R.string.error_set_rotate);
                mydialog.setCancelable(true);

                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                return mydialog.create();
            case 5:
                mydialog.setTitle(R.string.action_gotopercent);
                mydialog.setCancelable(true);

                final View goto_view = getLayoutInflater().inflate(R.layout.gotopercent, (ViewGroup) findViewById(R.id.dialog_gotopercent));
                // The title shows the page count: book_size / getPageSize() + 1, so a size of
                // 10000 with a page size of 2000 gives 6.
                final TextView textT = (TextView) goto_view.findViewById(android.support.v4.R.id.text2);
                textT.setText(AlApp.main_resource.getString(R.string.dialog_goto_page) + " " +
                        Integer.toString(
                            AlApp.main_book.book_size / getPageSize() + 1
                        )
                );
                final EditText editT1 = (EditText) goto_view.findViewById(R.id.edittext1);
                editT1.setSelectAllOnFocus(true);
                final EditText editT2 = (EditText) goto_view.findViewById(R.id.edittext2);
                editT2.setSelectAllOnFocus(true);
                // Captured before any listener can move the view, so that Cancel can restore it.
                gotoCurrentPosition = AlApp.main_book.book_position;

                final SeekBar seekB1 = (SeekBar) goto_view.findViewById(R.id.seekbar1);
                // When book_size is 0, the divisor becomes book_position * 100 + 1. That is always
                // larger than the numerator, so progress is 0 and there is no division by zero
                // (position 5 gives 500 / 501 = 0).
                seekB1.setProgress(
                        AlApp.main_book.book_position * 100 /
                                (AlApp.main_book.book_size > 0 ?
                                        AlApp.main_book.book_size : (AlApp.main_book.book_position * 100 + 1))
                );
                seekB1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    private int oldVal = -1;

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Ignores repeat callbacks for the same progress value, so each step
                        // previews once.
                        if (oldVal != seekBar.getProgress()) {
                            oldVal = seekBar.getProgress();
                            // Only drags by the user update the fields. setProgress calls from the
                            // text watchers come in with fromUser false, which keeps the three
                            // controls from feeding each other in a loop.
                            if (fromUser) {
                                editT1.setText(Integer.toString(oldVal));
                                // Percent to page: 40 % of a size of 10000 is 4000; with a page
                                // size of 2000 that gives 4000 / 2000 + 1 = page 3.
                                editT2.setText(Integer.toString(
                                                oldVal * AlApp.main_book.book_size / 100 / getPageSize() + 1
                                        )
                                );
                                vis_text.noUpdateEink();

                                // Each change previews the new position with mode 7. OK or Cancel
                                // later settles it.
                                vis_text.setRecalc(
                                        7,
                                        oldVal * AlApp.main_book.book_size / 100,
                                        0);
                            }
                        }
                    }
                });

                // Five characters cap page numbers at 99999, so Integer.parseInt in the page
                // watcher cannot overflow. The filter also applies to setText, so longer initial
                // strings are cut to five characters.
                InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(5);
                InputFilter digitFilter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // An InputFilter that returns "" rejects the whole inserted span if any
                        // character in it is not allowed. Returning null keeps the input
                        // unchanged.
                        for (int i = start; i < end; ++i) {
                            switch (Character.toLowerCase(source.charAt(i))) {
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
                                    break;
                                default:
                                    return "";
                            }
                        }
                        return null;
                    }
                };
                // The percent field also accepts '.' and ','. Text with a comma, or with more than
                // one dot, passes the filter but fails Float.parseFloat, and the watcher then
                // keeps its previous value.
                InputFilter digitFilter2 = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; ++i) {
                            char c = Character.toLowerCase(source.charAt(i));
                            switch (c) {
                                case '.':
                                case ',':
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
                                    break;
                                default:
                                    return "";
                            }
                        }
                        return null;
                    }
                };
                // The percent field takes a decimal fraction; the page field takes digits only.
                editT1.setFilters(new InputFilter[] { digitFilter2, lengthFilter });
                editT2.setFilters(new InputFilter[] { digitFilter, lengthFilter });
                // The initial percent is position * 100 / size. For example, 2500 of 10000 gives
                // "25.0".
                editT1.setText(Float.toString(AlApp.main_book.book_position * 100.0f / AlApp.main_book.book_size));
                editT2.setText(Integer.toString(AlApp.main_book.book_position / getPageSize() + 1));

                editT1.addTextChangedListener(new TextWatcher() {
                    private float oldVal = -1.0f;

                    @Override
                    public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2,
                                              final int arg3) {
                    }

                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                                  final int after) {
                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    public void afterTextChanged (final Editable editable)
                    {
                        String s = editable.toString();
                        // An empty field is ignored, so clearing it leaves the previewed position
                        // unchanged.
                        if (s == null || s.length() <= 0)
                            return;

                        float val;
                        try {
                            val = Float.parseFloat(s);
                        } catch (Exception e) {
                            // Unparsable text falls back to the last value, which the next check
                            // then treats as "no change".
                            val = oldVal;
                        }

                        // Only a new value within 0..100 is accepted. Out-of-range input is left
                        // in the field but is not applied.
                        if (val != oldVal && val >= 0 && val <= 100) {
                            oldVal = val;
                            // Changes to the other fields are only pushed out while this field has
                            // focus. Text set by the page watcher or the seek bar therefore does
                            // not cascade back.
                            if (editT1.hasFocus()) {
                                seekB1.setProgress(Math.round(oldVal));
                                editT2.setText(
                                        Long.toString(Math.round(AlApp.main_book.book_size * oldVal / 100.0f) / getPageSize() + 1));
                                vis_text.noUpdateEink();

                                vis_text.setRecalc(
                                        7,
                                        Math.round(AlApp.main_book.book_size * oldVal / 100.0f),
                                        0);
                            }
                        }
                    }
                });

                editT2.addTextChangedListener(new TextWatcher() {
                    private int oldVal = -1;
                    @Override
                    public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2,
                                              final int arg3) {
                    }

                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start,
                                                  final int count, final int after) {
                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    public void afterTextChanged(final Editable editable) {
                        String s = editable.toString();
                        if (s == null || s.length() <= 0)
                            return;

                        // The digit-only filter and the empty check make this parse safe for any
                        // accepted text.
                        int val = Integer.parseInt(s);
                        // Valid pages run from 1 to book_size / getPageSize() + 1. With a size of
                        // 10000 and a page size of 2000 that is 1..6.
                        if (val != oldVal && val > 0 && (val - 1) <= AlApp.main_book.book_size / getPageSize()) {
                            oldVal = val;
                            // Same focus rule as the percent field. Text set from elsewhere
                            // updates oldVal but moves nothing.
                            if (editT2.hasFocus()) {
                                // Page to percent: page 3 with a page size of 2000 and a size of
                                // 10000 gives 4000 * 100 / 10000 = 40.
                                seekB1.setProgress(((oldVal - 1) * getPageSize() * 100) / AlApp.main_book.book_size);
                                // Two decimals in the default locale. A comma separator passes the
                                // percent filter but is rejected by Float.parseFloat.
                                editT1.setText(String.format("%.2f", (oldVal - 1.0f) * getPageSize() * 100 / AlApp.main_book.book_size));
                                vis_text.noUpdateEink();
                                vis_text.setRecalc(
                                        7,
                                        (oldVal - 1) * getPageSize(),
                                        0);
                            }
                        }
                    }
                });

                mydialog.setView(goto_view);
                mydialog.setCancelable(true);

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel undoes the preview by returning to the position captured when the
                        // dialog was built.
                        vis_text.setRecalc(
                                1,
                                gotoCurrentPosition,
                                0);
                        dialog.cancel();
                    }
                });

                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK settles the previewed position with mode 6 and no explicit position.
                        vis_text.setRecalc(
                                6,
                                -1,
                                0);
                        dialog.cancel();
                    }
                });

                final AlertDialog dialog8 = mydialog.create();
                WindowManager.LayoutParams wmlp = dialog8.getWindow().getAttributes();
                wmlp.gravity = Gravity.BOTTOM;
                // verticalMargin is a fraction of the screen height. A larger gap is kept when the
                // button bar is visible; at 1920 px, 0.12 is about 230 px.
                wmlp.verticalMargin = vis_button.getVisibility() == View.VISIBLE ? 0.12f : 0.07f;
                dialog8.getWindow().setAttributes(wmlp);
                return dialog8;

            case 6:
                mydialog.setTitle(R.string.massage_access);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.delete_current_file) +
                        "\r\n" + AlApp.ourInstance.getOpenFileName());
                mydialog.setCancelable(true);

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletion is only attempted when isBookOpened() reports 2.
                                // Command 1 runs only if deleteBook succeeds.
                                if (AlApp.ourInstance.isBookOpened() == 2) {
                                    if (AlApp.ourInstance.deleteBook())
                                        onCustomCommand(1, 0);
                                }
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 7:
                mydialog.setTitle(R.string.mainmenu_actions);
                mydialog.setCancelable(true);

                mydialog.setItems(
                        new String[]{
                                AlApp.main_resource.getString(R.string.action_prevposition),
                                AlApp.main_resource.getString(R.string.action_nextposition),
                                AlApp.main_resource.getString(R.string.command_openfile),
                                AlApp.main_resource.getString(R.string.action_backapplication),
                                AlApp.main_resource.getString(R.string.action_quitapplication),
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Indexes must follow the order of the item array above. Id 8 is
                                // the same menu without the two position entries, so its indexes
                                // are shifted by two.
                                switch (which) {
                                    case 0:
                                        onCustomCommand(27, 0);
                                        break;
                                    case 1:
                                        onCustomCommand(26, 0);
                                        break;
                                    case 2:
                                        onCustomCommand(1, 0);
                                        break;
                                    case 3:
                                        onCustomCommand(30, 0);
                                        break;
                                    case 4:
                                        onCustomCommand(33, 0);
                                        break;
                                }
                                dialog.cancel();
                            }
                        });
                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                return mydialog.create();

            case 8:
                mydialog.setTitle(R.string.mainmenu_actions);
                mydialog.setCancelable(true);

                mydialog.setItems(
                        new String[]{
                                AlApp.main_resource.getString(R.string.command_openfile),
                                AlApp.main_resource.getString(R.string.action_backapplication),
                                AlApp.main_resource.getString(R.string.action_quitapplication),
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        onCustomCommand(1, 0);
                                        break;
                                    case 1:
                                        onCustomCommand(30, 0);
                                        break;
                                    case 2:
                                        onCustomCommand(33, 0);
                                        break;
                                }
                                dialog.cancel();
                            }
                        });
                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                    }
                });

                return mydialog.create();

            case 9:
                mydialog.setTitle(R.string.mainmenu_goto_find);

                final View find_view = getLayoutInflater().inflate(R.layout.find, (ViewGroup) findViewById(R.id.dialog_find));
                final EditText editFd = (EditText) find_view.findViewById(R.id.edittext1);
                final CheckBox checkBox1 = (CheckBox) find_view.findViewById(R.id.checkBox1);
                checkBox1.setChecked(false);

                mydialog.setView(find_view);
                mydialog.setCancelable(true);

                // Search text is capped at 31 characters.
                editFd.setFilters(new InputFilter[] { new InputFilter.LengthFilter(31) } );

                editFd.setText(PrefManager.getString(R.string.keymain_find));
                editFd.setSelectAllOnFocus(true);

                // This listener only makes the builder create the positive button. The real
                // handler is attached after show and replaces it.
                mydialog.setPositiveButton(AlApp.main_resource.getString(R.string.mainmenu_goto_find), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                final AlertDialog dialog0 = mydialog.create();
                editFd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        // Keeps the keyboard visible while the search field has focus. Any failure
                        // to change the soft-input mode is ignored.
                        if (hasFocus)
                            try {
                                dialog0.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            } catch (Exception ignored) {
                                //do nothing
                            }
                    }
                });

                wmlp = dialog0.getWindow().getAttributes();
                wmlp.gravity = Gravity.BOTTOM;
                wmlp.verticalMargin = vis_button.getVisibility() == View.VISIBLE ? 0.12f : 0.07f;
                dialog0.getWindow().setAttributes(wmlp);
                // The dialog has to be shown before getButton, because AlertDialog creates its
                // buttons only when the dialog is shown; earlier, getButton returns null.
                dialog0.show();

                // the positive button is rebound so that the dialog stays open after a search
                Button back = dialog0.getButton(AlertDialog.BUTTON_POSITIVE);
                back.setOnClickListener(new View.OnClickListener() {
                    // A query needs at least two letters, digits or punctuation marks, and '?'
                    // never counts. "ab" is accepted; "a?" and "a " are rejected.
                    private boolean correct2find(String s) {
                        int cnt = 0;
                        for (int i = 0; i < s.length(); i++) {
                            char c = s.charAt(i);
                            if (c != '?' && ((AlSymbols.isLetterOrDigit(c) || AlSymbols.isPunctuation(c))))
                                cnt++;
                        }
                        return (cnt >= 2);
                    }
                    public void onClick(View v) {
                        String s = editFd.getText().toString();
                        if (correct2find(s)) {

                            // Only an accepted query is stored as the next default text.
                            PrefManager.setString(R.string.keymain_find, s);

                            // The checkbox picks task 3 over task 4. It is cleared after every
                            // press, whether or not the search ran.
                            if (checkBox1.isChecked()) {
                                mAsyncTaskManager
                                    .setupTask(
                                            new Task(3),
                                            null
                                    );
                            } else {
                                mAsyncTaskManager
                                    .setupTask(
                                            new Task(4),
                                            null
                                    );
                            }
                        } else {
                            Toast.makeText(AlApp.main_activity, R.string.message_findstringincorrect, Toast.LENGTH_SHORT).show();
                        }
                        checkBox1.setChecked(false);

                        // Hides the keyboard after each press. Failures are ignored because the
                        // dialog stays open either way.
                        try {
                            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(editFd.getWindowToken(), 0);
                        } catch (Exception ignored) {
                        }
                    }
                });

                return dialog0;

            case 10:
                mydialog.setTitle(R.string.massage_access);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.find_new_pos));
                mydialog.setCancelable(true);

                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK jumps to the synced position with mode 6. Cancel leaves the
                                // current position as it is.
                                vis_text.setRecalc(
                                        6,
                                        AlApp.main_sync0.getNewPos(),
                                        0);
                                dialog.cancel();
                            }
                        });
                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 11:
                mydialog.setTitle(R.string.massage_access);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.message_quit));
                mydialog.setCancelable(true);

                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // closeApplication and finish must come before System.exit,
                                // because exit ends the process.
                                AlApp.ourInstance.closeApplication();
                                finish();
                                System.exit(0);
                                dialog.cancel();
                            }
                        });
                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 12:
                mydialog.setTitle(R.string.massage_access);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.message_editsave));
                mydialog.setCancelable(true);

                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The sync need flag is cleared before task 18 is queued.
                                AlApp.main_sync0.setNeed(false);
                                mAsyncTaskManager
                                    .setupTask(
                                            new Task(18),
                                            null
                                    );
                                dialog.cancel();
                            }
                        });
                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 14:
                mydialog.setCancelable(true);
                mydialog.setTitle(R.string.mainmenu_actions);
                mydialog.setItems(
                        new String[]{
                                AlApp.main_resource.getString(R.string.textmenu_addcite),
                                AlApp.main_resource.getString(R.string.textmenu_addbookmark),
                                AlApp.main_resource.getString(R.string.textmenu_marker),
                                AlApp.main_resource.getString(R.string.textmenu_dictionary),
                                AlApp.main_resource.getString(R.string.textmenu_sendto),
                                AlApp.main_resource.getString(R.string.textmenu_copy),
                                AlApp.main_resource.getString(R.string.command_edit),
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Marker, dictionary and copy redraw with this mode, which depends
                                // on SCREEN_MODE. Share and the two commands do not use it.
                                int r_mod = (AlApp.SCREEN_MODE == 2 ? 11 : 10);
                                switch (which) {
                                    case 0:
                                        onCustomCommand(60, 0);
                                        break;
                                    case 1:
                                        onCustomCommand(64, 0);
                                        break;
                                    case 2:
                                        AlApp.addMarker(
                                                AlApp.fMark0.startPos,
                                                AlApp.fMark0.stopPos,
                                                true
                                        );
                                        vis_text.setRecalc(
                                                r_mod,
                                                -1,
                                                0);
                                        break;
                                    case 3:
                                        send2Dict(
                                                AlApp.ourInstance.getWorkText(AlApp.linkPressed),
                                                true
                                        );
                                        vis_text.setRecalc(
                                                r_mod,
                                                -1,
                                                0);
                                        break;
                                    case 4:
                                        AlApp.ourInstance.share4Text(AlApp.ourInstance.getWorkText(AlApp.linkPressed));
                                        vis_text.clearSelect();
                                        break;
                                    case 5:
                                        APIWrap.copy2Clipboard(AlApp.ourInstance.getWorkText(AlApp.linkPressed));
                                        vis_text.setRecalc(
                                                r_mod,
                                                -1,
                                                0);
                                        break;
                                    case 6:
                                        onCustomCommand(44, 0);
                                        break;
                                }
                                dialog.cancel();
                            }
                        });

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        vis_text.clearSelect();
                        dialog.cancel();
                    }
                });

                return mydialog.create();

            case 15:
                mydialog.setCancelable(true);
                mydialog.setTitle(R.string.command_openfile);

                String[] mmm1 = new String[] {
                        AlApp.main_resource.getString(R.string.dialogopen_file),
                        AlApp.main_resource.getString(R.string.dialogopen_favor),
                        AlApp.main_resource.getString(R.string.dialogopen_library),
                        AlApp.main_resource.getString(R.string.dialogopen_odps),
                        AlApp.main_resource.getString(R.string.command_recentfiles),
                };

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                onCustomCommand(67, 0);
                                break;
                            case 1:
                                onCustomCommand(68, 0);
                                break;
                            case 2:
                                onCustomCommand(69, 0);
                                break;
                            case 3:
                                onCustomCommand(70, 0);
                                break;
                            case 4:
                                onCustomCommand(59, 0);
                                break;
                        }
                        dialog.cancel();
                    }
                };

                // Icons are used only on API 14 and later, without the white theme, and while bit
                // 0x2000000 of keyoptuser_image is clear. Otherwise a plain text list is shown.
                if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                        !PrefManager.isNeedWhiteTheme() &&
                        ((PrefManager.getInt(R.string.keyoptuser_image) & 0x2000000) == 0)) {

                    // Must stay parallel to mmm1: one icon per entry, in the same order.
                    Integer[] mmm2 = new Integer[]{
                            R.drawable.tb067,
                            R.drawable.tb068,
                            R.drawable.tb069,
                            R.drawable.tb070,
                            R.drawable.tb059,
                    };

                    mydialog.setAdapter(new ArrayAdapterWithIcon2(this, mmm1, mmm2), onClickListener);
                } else {
                    mydialog.setItems(mmm1, onClickListener);
                }

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        vis_text.clearSelect();
                        dialog.cancel();
                    }
                });

                return mydialog.create();

            case 16:
                mydialog.setCancelable(true);
                mydialog.setTitle(R.string.command_addonfile);
                mydialog.setItems(
                        new String[]{
                                AlApp.main_resource.getString(R.string.propertymenu_favor),
                                AlApp.main_resource.getString(R.string.openfilemenu_propertyfile),
                                AlApp.main_resource.getString(R.string.command_srcview),
                                AlApp.main_resource.getString(R.string.command_edit),
                                AlApp.main_resource.getString(R.string.mainmenu_action_deletefile),
                                AlApp.main_resource.getString(R.string.command_addshortcut),
                                AlApp.main_resource.getString(R.string.command_savetxt),
                                AlApp.main_resource.getString(R.string.command_savehtml),
                                AlApp.main_resource.getString(R.string.command_unpack),
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        onCustomCommand(74, 0);
                                        break;
                                    case 1:
                                        onCustomCommand(77, 0);
                                        break;
                                    case 2:
                                        onCustomCommand(13, 0);
                                        break;
                                    case 3:
                                        onCustomCommand(44, 0);
                                        break;
                                    case 4:
                                        onCustomCommand(32, 0);
                                        break;
                                    case 5:
                                        onCustomCommand(62, 0);
                                        break;
                                    case 6:
                                        onCustomCommand(42, 0);
                                        break;
                                    case 7:
                                        onCustomCommand(43, 0);
                                        break;
                                    case 8:
                                        onCustomCommand(53, 0);
                                        break;
                                }
                                dialog.cancel();
                            }
                        });

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        vis_text.clearSelect();
                        dialog.cancel();
                    }
                });

                return mydialog.create();

            case 17:
                mydialog.setTitle(R.string.massage_access);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.open_externallink) +
                        "\r\n" + AlApp.linkPressed.lnk);
                mydialog.setCancelable(true);

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openMailExternal();
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 18:
                mydialog.setTitle(R.string.massage_warning);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.message_wrongpath));
                mydialog.setCancelable(true);

                mydialog.setPositiveButton(AlApp.main_resource.getString(R.string.message_setdefault),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PrefManager.setMainCatalogPref();
                                dialog.cancel();
                            }
                        });

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 20:
                mydialog.setTitle(R.string.infobtn_retune);
                mydialog.setCancelable(true);

                final boolean[] checks = AlApp.ourInstance.getTuneCheckArray();

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Bit 16 is always set. Bit i is set when entry i is checked, so
                                // [true, false, true] gives 0x10000 | 1 | 4 = 65541. Only up to 16
                                // entries stay clear of bit 16.
                                int val = 1 << 16;
                                int next_v = 1;
                                for (int i = 0; i < checks.length; i++) {
                                    if (checks[i])
                                        val |= next_v;
                                    next_v = next_v << 1;
                                }
                                mAsyncTaskManager
                                        .setupTask(
                                                new Task(44),
                                                Integer.toString(val)
                                        );
                                dialog.cancel();
                            }
                        });

                // The same checks array feeds the list and is read back by OK, so toggles are kept
                // until OK packs them.
                mydialog.setMultiChoiceItems(AlApp.ourInstance.getTuneStringArray(), checks,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checks[which] = isChecked;
                            }
                        });

                return mydialog.create();

            case 21:
                final View changefont_view = getLayoutInflater().inflate(R.layout.changefont, (ViewGroup) findViewById(R.id.dialog_changefont));
                final ListView changefont_list = (ListView)changefont_view.findViewById(R.id.list1);
                mydialog.setView(changefont_view);
                mydialog.setTitle(R.string.optfont_title);
                mydialog.setCancelable(true);

                // The font in use when the dialog is built. Cancel restores it after any previews.
                final String prevF = ProfileManager.getFontName(0);
                final String[] array_spinner = AlFont.getAllFont();

                final ArrayAdapterSingleChoice adapter = new ArrayAdapterSingleChoice(
                        this, array_spinner, AlFont.getFontNumber(ProfileManager.getFontName(0)));

                changefont_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                changefont_list.setAdapter(adapter);
                // Scrolls the list to the current font; the adapter gets the same index to mark
                // it.
                changefont_list.setSelection(AlFont.getFontNumber(ProfileManager.getFontName(0)));
                changefont_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Each tap applies the font right away as a preview. OK just closes,
                        // keeping the last font tapped.
                        ProfileManager.setFontName(0, AlFont.getFontNameByNumber(position));
                        adapter.setSelected(position);
                        AlStack.clearPrevPosition();
                        newUpdatePosition = true;

                        // Fonts are rebuilt before the mode-8 recalc, so the redraw uses the new
                        // face.
                        AlFont.reCreateAll();

                        vis_text.setRecalc(8, -1, 0);
                    }
                });

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ProfileManager.setFontName(0, prevF);
                                AlStack.clearPrevPosition();
                                newUpdatePosition = true;
                                AlFont.reCreateAll();
                                vis_text.setRecalc(8, -1, 0);
                                dialog.cancel();
                            }
                        });
                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog dialog5 = mydialog.create();
                final WindowManager.LayoutParams lp = dialog5.getWindow().getAttributes();
                lp.gravity = Gravity.RIGHT;
                lp.verticalMargin = 0.05F;
                lp.horizontalMargin = 0.05F;
                // Width is 66 % of the shorter screen side and height 85 % of the longer one, so
                // the size is the same in both orientations. For 1080×1920 that is 712 × 1632.
                lp.width = (int)(Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels) * 0.66f);
                lp.height = (int)(Math.max(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels) * 0.85f);
                dialog5.getWindow().setAttributes(lp);
                return dialog5;

            case 22:
                mydialog.setTitle(R.string.optmain_eink_quality);
                mydialog.setCancelable(true);

                String[] items1 = AlApp.main_resource.getStringArray(R.array.eink_quality_array);
                final String[] items2 = AlApp.main_resource.getStringArray(R.array.eink_quality_values);
                // If the stored value is not in the value array, the first entry stays checked.
                int ch = 0;
                for (int i = 0; i < items2.length; i++) {
                    if (Integer.toString(PrefManager.getEINKMax()).contentEquals(items2[i])) {
                        ch = i;
                        break;
                    }
                }

                mydialog.setSingleChoiceItems(items1, ch,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Falls back to 7 if the chosen value string is not an integer.
                                // The label and value arrays must be the same length and order.
                                int val = 7;
                                try {
                                    val = Integer.parseInt(items2[item]);
                                }catch(Exception ignored) {}
                                PrefManager.setInt(R.string.keymain_eink_quality, val);

                                vis_text.setRecalc(8, -1, 0);

                                dialog.cancel();
                            }
                        }
                );

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                return mydialog.create();

            case 23:
                mydialog.setCancelable(true);
                mydialog.setTitle(R.string.command_actionbookmark);
                mydialog.setItems(
                        new String[]{
                                AlApp.main_resource.getString(R.string.textmenu_addbookmark),
                                AlApp.main_resource.getString(R.string.command_viewbookmark),
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        onCustomCommand(61, 0);
                                        break;
                                    case 1:
                                        onCustomCommand(63, 0);
                                        break;
                                }
                                dialog.cancel();
                            }
                        });

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        vis_text.clearSelect();
                        dialog.cancel();
                    }
                });

                return mydialog.create();
            case 24:
                final Activity activity = this;
                // Not cancelable, so Back does not close it. Only a list pick or Cancel does, and
                // both clear the selection.
                mydialog.setCancelable(false);
                mydialog.setTitle(R.string.textmenu_sendto);
                final Intent send_inent = new Intent(android.content.Intent.ACTION_SEND);
                send_inent.setType("text/plain");
                final PackageManager send_pm = getPackageManager();
                List<ResolveInfo> send_infolist = send_pm.queryIntentActivities(send_inent, 0);
                final ShareIntentListAdapter send_adapter = new ShareIntentListAdapter(this, send_infolist.toArray(), send_pm);
                mydialog.setAdapter(send_adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ResolveInfo info = (ResolveInfo) send_adapter.getItem(which);
                        Toast.makeText(activity, info.activityInfo.name, Toast.LENGTH_SHORT).show();
                        vis_text.clearSelect();
                        dialog.cancel();
                    }
                });

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        vis_text.clearSelect();
                        dialog.cancel();
                    }
                });

                return mydialog.create();
            case 25:
                mydialog.setCancelable(false);
                mydialog.setTitle(R.string.command_manualsync);
                mydialog.setItems(
                        new String[]{
                                AlApp.main_resource.getString(R.string.command_manualsyncread),
                                AlApp.main_resource.getString(R.string.command_manualsyncwrite)
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    // Reading runs on an AsyncTask and reports through
                                    // onFindNewPos. Writing below runs synchronously on the UI
                                    // thread.
                                    case 0:
                                        Log.e("SYNC READ", "Manual");
                                        SyncPositionTask syncPositionTask = new SyncPositionTask();
                                        syncPositionTask.execute("");
                                        break;
                                    case 1:
                                        try {
                                            AlApp.ourInstance.writeSyncPos1(true);
                                        } catch (IOException e) {
                                            // A failed write is only logged; the dialog still
                                            // closes.
                                            e.printStackTrace();
                                        }
                                        break;
                                }

                                dialog.cancel();
                            }
                        });

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        vis_text.clearSelect();
                        dialog.cancel();
                    }
                });

                return mydialog.create();
            case 26:
                mydialog.setTitle(R.string.massage_access);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.open_externallink) +
                        "\r\n" + AlApp.linkPressed.lnk);
                mydialog.setCancelable(true);

                mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openFileAsBook();
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 27:
            case 28:
                mydialog.setTitle(R.string.massage_access);
                // Ids 27 and 28 share one dialog and differ only in the message.
                mydialog.setMessage(AlApp.main_resource.getString(id == 27 ? R.string.message_after_permission_yes : R.string.message_after_permission_no));
                // Not cancelable, so the only way out is OK, which leads to the exit.
                mydialog.setCancelable(false);

                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // mRealExit runs 300 ms later, after this click handler has
                                // returned and the dialog has been cancelled.
                                handlerRE.postDelayed(mRealExit, 300);
                                dialog.cancel();
                            }
                        });

                return mydialog.create();

            case 31:
                mydialog.setTitle(R.string.massage_warning);
                mydialog.setMessage(AlApp.main_resource.getString(R.string.message_permission_warning));
                mydialog.setCancelable(false);
                final Activity activity1 = this;
                mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The flag is stored before the request, so it is set whatever the
                                // user answers.
                                PrefManager.setInt(R.string.keymain_permission, 1);
                                if (!APIWrap.testPermission(activity1))
                                    ActivityCompat.requestPermissions(activity1, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1000);

                                dialog.cancel();
                            }
                        });
                return mydialog.create();

            default:
                return null;
        }
    }

}
