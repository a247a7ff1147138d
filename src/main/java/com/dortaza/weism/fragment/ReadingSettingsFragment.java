/*
 * Shows reading options as a full-style dialog that slides up from the bottom, and keeps each
 * control in step with the values stored in App.preferences(). When the view is built, each toggle
 * view is marked selected from its stored value. A click flips the stored value, saves it,
 * re-marks the view, reports the change to the hosting activity through OnSettingsChangedListener
 * and shows a message. The brightness seek bar and the system-brightness checkbox share state: any
 * seek bar change turns system brightness off and unchecks the box. A touch that reaches the root
 * view closes the dialog.
 */
package com.dortaza.weism.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.db.IPDBHelper;
import com.dortaza.weism.data.user.Preferences;
import com.dortaza.weism.util.ViewUtils;

/**
 * A single instance handles both clicks and seek bar changes, so every control routes into onClick
 * or onProgressChanged.
 */
public class ReadingSettingsFragment extends BaseDialogFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Used as the fragment tag, so start can find and replace a dialog that is already showing.
     */
    private static final String TAG = ReadingSettingsFragment.class.getSimpleName();
    /**
     * Kept so onProgressChanged and the brightness_system click can read and change both controls
     * together.
     */
    private SeekBar mSeekBar;
    private CheckBox mSystemBrightness;

    /**
     * Names the setting passed to onSettingsChanged; the Object argument carries the new value, or
     * null for THEME.
     */
    public enum Settings {
        THEME, FONT, LINE_SPACING, HOT_PRELOAD_MODE,
        MAIL_PRELOAD_MODE, REFER_PRELOAD_MODE, BOARD_PRELOAD_MODE,
        AVATAR_MODE, FULL_SCREEN, FULL_TEXT, BRIGHTNESS,
        SINGLE_HAND_MENU, ENGLISH_NAME, FULL_TEXT_REPLY,
        LAST_REPLY, THREAD_ORDER, TERM_MODE, NORMAL_REFER, REPLY_BUTTON, IP_ADDRESS
    }

    /**
     * Removes any dialog already showing under TAG in the same transaction before adding the new
     * one, so two copies are never stacked. addToBackStack lets the back key pop the transaction
     * and dismiss the dialog.
     */
    public static void start(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = ReadingSettingsFragment.newInstance();
        // show adds the fragment under TAG and commits the transaction built above.
        newFragment.show(ft, TAG);
    }

    /**
     * The arguments Bundle is empty, so no per-instance state is passed.
     */
    public static ReadingSettingsFragment newInstance() {
        Bundle args = new Bundle();

        ReadingSettingsFragment fragment = new ReadingSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onActivityCreated; it stays null before then, and every click and seek bar handler
     * calls it without a null check.
     */
    private OnSettingsChangedListener mListener;

    public interface OnSettingsChangedListener {
        void onSettingsChanged(Settings setting, Object obj);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is in onCreate and not
        // onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement OnSettingsChangedListener, otherwise this cast throws
        // ClassCastException.
        mListener = (OnSettingsChangedListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reading_settings, container, false);
        // Returning true consumes the touch. Only touches that no child control handled reach the
        // root, so tapping empty space closes the dialog while the buttons still work.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                close();
                return true;
            }
        });

        // getDialog() is not null here because the fragment is shown as a dialog through start.
        getDialog().getWindow().setWindowAnimations(R.style.BottomPopupDialogAnimation);

        view.findViewById(R.id.line_spacing_dec).setOnClickListener(this);
        view.findViewById(R.id.line_spacing_inc).setOnClickListener(this);
        view.findViewById(R.id.font_size_dec).setOnClickListener(this);
        view.findViewById(R.id.font_size_inc).setOnClickListener(this);

        Preferences preferences = App.preferences();
        // A theme value of 1 is shown as night mode selected; any other value shows it unselected.
        setupButton(view, R.id.night_mode, preferences.getTheme() == 1);
        setupButton(view, R.id.with_avatar, preferences.getShowAvatar());
        setupButton(view, R.id.full_screen, preferences.getPageFullScreen());
        setupButton(view, R.id.english_board, preferences.getUseEnglishName());
        setupButton(view, R.id.full_text_reply, preferences.getReplyForceExpand());
        setupButton(view, R.id.board_preload, preferences.getPreloadBoard());
        setupButton(view, R.id.hot_preload, preferences.getPreloadHotBoard());
        setupButton(view, R.id.mail_preload, preferences.getPreloadMail());
        setupButton(view, R.id.refer_preload, preferences.getPreloadRefer());
        setupButton(view, R.id.reply_button, preferences.getReplyButton());
        setupButton(view, R.id.ip_address, preferences.getIPAddress());
        setupButton(view, R.id.term_mode, preferences.getTermMode());
        setupButton(view, R.id.thread_order, preferences.getThreadOrder());
        setupButton(view, R.id.last_reply, preferences.getLastReply());
        setupButton(view, R.id.normal_refer, preferences.getNormalRefer());

        mSeekBar = (SeekBar) view.findViewById(R.id.brightness);
        // Progress is set before the listener is attached, so the initial value does not trigger
        // onProgressChanged. That call would clear the system-brightness flag and save.
        mSeekBar.setProgress(ViewUtils.getBrightness());
        mSeekBar.setOnSeekBarChangeListener(this);

        mSystemBrightness = (CheckBox) view.findViewById(R.id.brightness_system);
        // A click listener is used rather than a checked-change listener, so the setChecked calls
        // here and in onProgressChanged do not reach onClick.
        mSystemBrightness.setChecked(preferences.getBrightnessSystem());
        mSystemBrightness.setOnClickListener(this);

        return view;
    }

    /**
     * Used both for the first setup and after each toggle to refresh the selected state; setting
     * the same listener again has no further effect.
     */
    private void setupButton(View view, int resId, boolean selected) {
        View readingButton = view.findViewById(resId);
        readingButton.setSelected(selected);
        readingButton.setOnClickListener(this);
    }

    /**
     * Guards against a call when no dialog is attached.
     */
    private void close() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        final Preferences preferences = App.preferences();
        switch (id) {
            case R.id.night_mode:
                // THEME changes no preference here; the listener gets null and the dialog closes
                // right away.
                mListener.onSettingsChanged(Settings.THEME, null);
                close();
                break;

            case R.id.with_avatar:
                // Every toggle below follows this order: read, negate, store, save, re-mark the
                // view, notify, show a message. For example, if avatars are shown (true), avatar
                // becomes false and the listener gets false.
                final boolean avatar = !preferences.getShowAvatar();
                preferences.setShowAvatar(avatar);
                preferences.save();
                // getView() is the root built in onCreateView; setupButton finds the same view by
                // id and sets its selected state.
                setupButton(getView(), id, avatar);
                mListener.onSettingsChanged(Settings.AVATAR_MODE, avatar);
                showError(avatar ? R.string.reading_settings_avatar_yes
                        : R.string.reading_settings_avatar_no);
                break;

            case R.id.full_screen:
                final boolean fullscreen = !preferences.getPageFullScreen();
                preferences.setPageFullScreen(fullscreen);
                preferences.save();
                setupButton(getView(), id, fullscreen);
                mListener.onSettingsChanged(Settings.FULL_SCREEN, fullscreen);
                showError(fullscreen ? R.string.reading_settings_fullscreen_yes
                        : R.string.reading_settings_fullscreen_no);
                break;

            case R.id.english_board:
                final boolean englishBoard = !preferences.getUseEnglishName();
                preferences.setUseEnglishName(englishBoard);
                preferences.save();
                setupButton(getView(), id, englishBoard);
                mListener.onSettingsChanged(Settings.ENGLISH_NAME, englishBoard);
                showError(englishBoard ? R.string.reading_settings_english_name_yes
                        : R.string.reading_settings_english_name_no);
                break;

            case R.id.full_text_reply:
                final boolean fullTextReply = !preferences.getReplyForceExpand();
                preferences.setReplyForceExpand(fullTextReply);
                preferences.save();
                setupButton(getView(), id, fullTextReply);
                mListener.onSettingsChanged(Settings.FULL_TEXT_REPLY, fullTextReply);
                showError(fullTextReply ? R.string.reading_settings_reply_force_expand_yes
                        : R.string.reading_settings_reply_force_expand_no);
                break;

            case R.id.board_preload:
                final boolean preloadBoard = !preferences.getPreloadBoard();
                preferences.setPreloadBoard(preloadBoard);
                preferences.save();
                setupButton(getView(), id, preloadBoard);
                mListener.onSettingsChanged(Settings.BOARD_PRELOAD_MODE, preloadBoard);
                showError(preloadBoard ? R.string.reading_settings_preload_board_yes
                        : R.string.reading_settings_preload_board_no);
                break;

            case R.id.hot_preload:
                final boolean preloadHot = !preferences.getPreloadHotBoard();
                preferences.setPreloadHotBoard(preloadHot);
                preferences.save();
                setupButton(getView(), id, preloadHot);
                mListener.onSettingsChanged(Settings.HOT_PRELOAD_MODE, preloadHot);
                showError(preloadHot ? R.string.reading_settings_preload_hot_board_yes
                        : R.string.reading_settings_preload_hot_board_no);
                break;

            case R.id.mail_preload:
                final boolean preloadMail = !preferences.getPreloadMail();
                preferences.setPreloadMail(preloadMail);
                preferences.save();
                setupButton(getView(), id, preloadMail);
                mListener.onSettingsChanged(Settings.MAIL_PRELOAD_MODE, preloadMail);
                showError(preloadMail ? R.string.reading_settings_preload_mail_yes
                        : R.string.reading_settings_preload_mail_no);
                break;

            case R.id.refer_preload:
                final boolean preloadRefer = !preferences.getPreloadRefer();
                preferences.setPreloadRefer(preloadRefer);
                preferences.save();
                setupButton(getView(), id, preloadRefer);
                mListener.onSettingsChanged(Settings.REFER_PRELOAD_MODE, preloadRefer);
                showError(preloadRefer ? R.string.reading_settings_preload_refer_yes
                        : R.string.reading_settings_preload_refer_no);
                break;
            case R.id.term_mode:
                final boolean termMode = !preferences.getTermMode();
                preferences.setTermMode(termMode);
                preferences.save();
                setupButton(getView(), id, termMode);
                mListener.onSettingsChanged(Settings.TERM_MODE, termMode);
                showError(termMode ? R.string.reading_settings_term_mode_yes
                        : R.string.reading_settings_term_mode_no);
                break;
            case R.id.thread_order:
                // Thread order cannot be changed while term mode is on. The click only shows an
                // error, and the stored value and the view are left as they were.
                if (preferences.getTermMode()) {
                    showError(R.string.reading_settings_thread_order_error);
                } else {
                    final boolean threadOrder = !preferences.getThreadOrder();
                    preferences.setThreadOrder(threadOrder);
                    preferences.save();
                    setupButton(getView(), id, threadOrder);
                    mListener.onSettingsChanged(Settings.THREAD_ORDER, threadOrder);
                    showError(threadOrder ? R.string.reading_settings_thread_order_yes
                            : R.string.reading_settings_thread_order_no);
                }
                break;
            case R.id.last_reply:
                final boolean lastReply = !preferences.getLastReply();
                preferences.setLastReply(lastReply);
                preferences.save();
                setupButton(getView(), id, lastReply);
                mListener.onSettingsChanged(Settings.LAST_REPLY, lastReply);
                showError(lastReply ? R.string.reading_settings_last_reply_yes
                        : R.string.reading_settings_last_reply_no);
                break;
            case R.id.normal_refer:
                final boolean normalRefer = !preferences.getNormalRefer();
                preferences.setNormalRefer(normalRefer);
                preferences.save();
                setupButton(getView(), id, normalRefer);
                mListener.onSettingsChanged(Settings.NORMAL_REFER, normalRefer);
                showError(normalRefer ? R.string.reading_settings_normal_refer_yes
                        : R.string.reading_settings_normal_refer_no);
                break;
            case R.id.reply_button:
                final boolean reply = !preferences.getReplyButton();
                preferences.setReplyButton(reply);
                preferences.save();
                setupButton(getView(), id, reply);
                mListener.onSettingsChanged(Settings.REPLY_BUTTON, reply);
                showError(reply ? R.string.reading_settings_reply_button_yes
                        : R.string.reading_settings_reply_button_no);
                break;
            case R.id.line_spacing_dec:
            case R.id.line_spacing_inc:
                // Declared inside this case but in the switch's single block scope, so the font
                // size cases below reuse it. Both branches assign it before it is read.
                boolean success;
                if (id == R.id.line_spacing_inc) {
                    // The inc and dec calls return false when the step would leave the allowed
                    // range. Nothing is saved or reported then, and the out-of-range message is
                    // shown.
                    success = preferences.incLineSpacing();
                } else {
                    success = preferences.decLineSpacing();
                }

                if (success) {
                    preferences.save();
                    // The value sent is read back after the step, so the listener gets the new
                    // spacing rather than a delta.
                    mListener.onSettingsChanged(Settings.LINE_SPACING,
                            App.preferences().getLineSpacing());
                    showError(id == R.id.line_spacing_inc
                            ? R.string.reading_settings_line_spacing_inc
                            : R.string.reading_settings_line_spacing_dec);

                } else {
                    showError(R.string.error_settings_out_of_range);
                }
                break;

            case R.id.font_size_dec:
            case R.id.font_size_inc:

                // Reuses success from the line-spacing case. This is legal because the assignment
                // comes before any read on this path.
                if (id == R.id.font_size_inc) {
                    success = preferences.incFontSize();
                } else {
                    success = preferences.decFontSize();
                }

                if (success) {
                    preferences.save();
                    // Sends the font size read back after the step, as for line spacing.
                    mListener.onSettingsChanged(Settings.FONT, App.preferences().getFontSize());
                    showError(id == R.id.font_size_inc
                            ? R.string.reading_settings_font_size_inc
                            : R.string.reading_settings_font_size_dec);
                } else {
                    showError(R.string.error_settings_out_of_range);
                }
                break;
            case R.id.ip_address:
                // ip is the value being switched to; the availability check below only runs when
                // turning it on.
                final boolean ip = !preferences.getIPAddress();
                if (ip) {
                    IPDBHelper.getInstance();
                    // init(false) runs first, and getInstance() is checked afterwards to decide
                    // whether the user must be asked before the option can be enabled.
                    IPDBHelper.init(false);
                    if (IPDBHelper.getInstance() == null) {
                        DialogInterface.OnClickListener onConfirmIpudate = new DialogInterface.OnClickListener() {
                            // Both buttons share this listener, and only the positive button acts;
                            // the negative button just closes the prompt.
                            public void onClick(DialogInterface dialog, int which) {
                                //Yes button clicked
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    IPDBHelper.getInstance();
                                    IPDBHelper.init(true);
                                    // The toast is shown right after init(true) returns, using the
                                    // activity, which may be null if the fragment has detached by
                                    // then.
                                    Toast.makeText(getActivity(), R.string.reading_settings_ip_address_toast, Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.reading_settings_ip_address_hint)
                                .setPositiveButton(R.string.reading_settings_yes, onConfirmIpudate)
                                .setNegativeButton(R.string.reading_settings_no, onConfirmIpudate);
                        builder.create().show();
                        // Leaves the switch with the preference unchanged, so the option stays off
                        // while the prompt is shown. The user has to click again to enable it.
                        break;
                    }
                }
                // Reached when turning the option off, or turning it on with getInstance() not
                // null after init(false).
                preferences.setIpAddress(ip);
                preferences.save();
                setupButton(getView(), id, ip);
                mListener.onSettingsChanged(Settings.IP_ADDRESS, ip);
                showError(ip ? R.string.reading_settings_ip_address_yes
                        : R.string.reading_settings_ip_address_no);
                break;
            case R.id.brightness_system:
                // A CheckBox toggles itself before its click listener runs, so isChecked() already
                // holds the new state.
                App.preferences().setBrightnessSystem(mSystemBrightness.isChecked());
                App.preferences().save();
                // Reports the stored brightness value rather than the system flag; the listener
                // decides how to apply it.
                mListener.onSettingsChanged(Settings.BRIGHTNESS,
                        App.preferences().getBrightness());
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every progress change, including changes not made by the user (fromUser false).
        // Each change saves the value and switches system brightness off, so the checkbox is
        // cleared to match.
        App.preferences().setBrightness(progress);
        App.preferences().setBrightnessSystem(false);
        App.preferences().save();
        mSystemBrightness.setChecked(false);
        mListener.onSettingsChanged(Settings.BRIGHTNESS,
                App.preferences().getBrightness());
    }

    /**
     * Nothing is needed at touch start or end, because every progress change is already saved in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
