/*
 * Login screen that fills in stored credentials and requires the agreement checkbox before logging
 * in through UserManager; on success it opens NewMainActivity. mStarted records that the main
 * screen was launched and survives recreation through saved state. Because of it, onResume
 * launches the main screen automatically at most once for an eligible logged-in user. onStart and
 * onResume first check the app-wide exiting flag; when it is set they clear it and close this
 * screen. The guest button and the keyboard action both route through onClick.
 */
package com.dortaza.weism.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.Preferences;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.StringUtils;
import com.dortaza.weism.util.ViewUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getCanonicalName();

    public static final String EXTRA_INIT = "extra_login";
    public static final String EXTRA_MANUAL = "extra_manual"; //用户手动退出登录

    private static final String KEY_STARTED = "key_started";

    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private View mLogin;
    private CheckBox mAgreeCheckBox;
    /**
     * Set by start(), cleared by a manual-logout intent, and restored from KEY_STARTED in
     * onCreate.
     */
    private boolean mStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);

        // 先隐藏actionBar
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        mUsernameEditText = (EditText) findViewById(R.id.login_username);
        mPasswordEditText = (EditText) findViewById(R.id.login_password);
        mLogin = findViewById(R.id.login_login);
        findViewById(R.id.login_register).setOnClickListener(this);
        findViewById(R.id.login_guest_login).setOnClickListener(this);
        findViewById(R.id.login_weism_home).setOnClickListener(this);
        findViewById(R.id.login_agreement_hint).setOnClickListener(this);
        mAgreeCheckBox = (CheckBox) findViewById(R.id.login_agreement_checkbox);
        // Restores the agreement state, which onClick stores as true after each login attempt.
        mAgreeCheckBox.setChecked(App.preferences().getAgreement());

        if (savedInstanceState != null) {
            mStarted = savedInstanceState.getBoolean(KEY_STARTED);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the app is exiting, the screen finishes without filling the fields.
        if (checkExiting()) return;

        Preferences prefs = App.getCurrentApplication().getPreferences();
        String username = prefs.getUsername();
        String password = prefs.getPassword();
        mUsernameEditText.setText(username);
        mPasswordEditText.setText(password);
        // Any editor action on the password field calls onClick with that view, so it takes the
        // login_password branch and logs in.
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                onClick(textView);
                return true;
            }
        });

        // The same view as mLogin, found again to attach this listener.
        Button loginBtn = (Button) findViewById(R.id.login_login);
        loginBtn.setOnClickListener(this);

    }

    private void login() {
        // The progress indicator stays until the completion callback dismisses it.
        showProgress(R.string.loginning, true);

        UserManager.getInstance().login(new UserManager.OnLoginCompleteListener() {
            @Override
            public void onLoginComplete(Status status, String msg) {
                dismissProgress();
                // Only STATUS_OK opens the main screen; statuses not listed below fall through to
                // the generic error message.
                if (status == Status.STATUS_OK) {
                    start();
                } else {
                    switch (status) {
                        case STATUS_INVALID_USER_PASSWORD:
                            showError(R.string.error_bad_up);
                            break;
                        case STATUS_NETWORK_ERR:
                            showError(R.string.error_net);
                            break;
                        case STATUS_LOGIN_FREQUENTLY:
                            showError(R.string.error_login_too_frequently);
                            break;
                        case STATUS_SITE_FULL:
                            showError(R.string.error_site_full);
                            break;
                        default:
                            showError(R.string.error_unknown);
                            break;
                    }
                }
            }
        });
    }

    private void start() {
        Intent intent = new Intent(this, NewMainActivity.class);
        startActivity(intent);
        // Set after launching, so returning to this screen does not trigger the automatic start in
        // onResume again.
        mStarted = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps mStarted across recreation so the main screen is not launched a second time.
        outState.putBoolean(KEY_STARTED, mStarted);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(checkExiting()) return;
        // After a manual logout the flag is reset and the automatic start is skipped, leaving the
        // user on this screen.
        if (getIntent().hasExtra(EXTRA_MANUAL)) {
            mStarted = false;
        } else {
            // debug用
            boolean DEBUG = false;

            // Auto-starts only when not yet started and logged in, and the session is a guest or
            // the stored password is non-empty. Example: logged in, not a guest, stored password
            // "" means the screen stays.
            if (!mStarted && UserManager.getInstance().isLogged() &&
                    (UserManager.getInstance().isGuest() || !App.preferences().getPassword().equals(""))) {
                start();
            } else if (DEBUG) {
                // debug
                App.preferences().setShowSlidingAndPinHint(false);
                App.preferences().save();
                mAgreeCheckBox.setChecked(true);
                onClick(findViewById(R.id.login_guest_login));
            }
        }
    }


    /**
     * Clearing the flag before finishing means it closes only this one screen instance.
     */
    private boolean checkExiting() {
        if (App.getCurrentApplication().exiting()) {
            App.getCurrentApplication().setExiting(false);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_agreement_hint:
                Intenter.startBrowser(this, "http://www.app-home.example/app/privacy");
                break;
            case R.id.login_password:
            case R.id.login_login:
                ViewUtils.hideInput(this);
                // An unchecked box shows an error, and break leaves the switch without logging in.
                if (!mAgreeCheckBox.isChecked()) {
                    showError(R.string.privacy_agreement_error);
                    break;
                }
                // The username is lowercased and stripped, while the password is kept as typed.
                // Both are stored in preferences before login(), which takes no credentials as
                // arguments.
                String username = StringUtils.strip(mUsernameEditText.getText().toString().toLowerCase());
                String password = mPasswordEditText.getText().toString();
                App.preferences().setUP(username, password);
                login();
                // The agreement is recorded after the login request starts.
                App.preferences().setAgreement(true);
                break;

            case R.id.login_register:
                Intenter.showRegister(this, this);
                break;

            case R.id.login_weism_home:
                Intenter.startBrowser(this, "http://www.app-home.example/app");
                break;

            case R.id.login_guest_login:
                // Fills in the guest name and an empty password, then clicks the login button, so
                // the agreement check and the normal login path still apply.
                mUsernameEditText.setText("guest");
                mPasswordEditText.setText("");

                mLogin.performClick();
                break;
        }
    }

}
