/*
 * Runs actions that need a login, starting at most one login request at a time. A posted Action
 * runs at once while the state is STATE_LOGGED. Otherwise it is queued while a single SmthHelper
 * login is in flight. When that login finishes, onLoginComplete records the new State and last
 * Status, swaps out the queue and re-posts each queued action with auto-login off, so each one
 * either executes or fails with the recorded status. Every state change is written to the
 * application preferences, and the network cookies are stored as well on success. ReAction lets an
 * action re-post itself a bounded number of times.
 */
package com.dortaza.weism.data.smth;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.net.NetService;
import com.dortaza.weism.util.Time;

import java.util.ArrayList;
import java.util.List;

/*
* Login Helper takes care of the login related stuff.
*
* 1. Guarantee a login is present before any action.
*      When user invoke any actions which need login, pre-check the login status.
*      If a login is not present, then perform an auto login first.
*
*      If login succeeds, then perform the action.
*      If login fails, then the action fails with the last login status.
*
* 2. Guarantee there won't be excessive login actions.
*      If there are several requests which require the login, then the first one
*      will do the login, and rest of them will be delayed until it completes.
*
* */
public class LoginHelper implements SmthHelper.SmthLoginListener {

    public enum State {
        STATE_NO_INIT,
        STATE_LOGGED,
        STATE_FATAL_ERROR, //need a re-login
        /**
         * A failed login caused by the network: isRecentLogged still counts it, and post starts a
         * new login for it without the 10 s wait applied to fatal errors.
         */
        STATE_NET_ERROR,
    }

    private static final LoginHelper sInstance;

    private final Object        mLock = new Object();
    /**
     * Sequence number of the login request in flight, or 0 when there is none; onLoginComplete
     * ignores any result whose seq differs, including results of logins started before a reset.
     */
    private Long                mPendingSeq;
    private State               mState;
    private Status              mLastStatus;
    /**
     * Actions waiting on the pending login; on completion the list is replaced rather than
     * cleared, so the old one can be replayed outside the lock.
     */
    private List<Action>        mActions;
    /**
     * Counter for action sequence numbers; it starts at 0, so an action whose seq is 0 has not
     * been numbered yet.
     */
    private Long                mActionSeq;
    /**
     * Time of the last completed login, checked by canRelogin to throttle new logins after fatal
     * errors.
     */
    private long                mLastLoginTime = 0;
    private String              mUsername;

    public static LoginHelper getInstance() {
        return sInstance;
    }

    static {
        sInstance = new LoginHelper();
    }

    private LoginHelper() {
        init();
    }

    private void init() {
        mActions = new ArrayList<>();
        mActionSeq = 0L;
        reset("", State.STATE_NO_INIT);
    }

    public static abstract class Action {

        /**
         * The owner is captured when the action is constructed, so post cancels it if the login
         * username has changed since then, compared case-insensitively.
         */
        private String  mOwner = UserManager.getInstance().getCurrentUserUniqueId();
        private long    mSeq = 0;

        String owner() {
            return mOwner;
        }

        long seq() {
            return mSeq;
        }

        void setSeq(long seq) {
            mSeq = seq;
        }

        public abstract void onFail(Status status);

        public abstract void execute();
    }

    public static abstract class ReAction extends Action {

        int    mRetryTimes;

        public ReAction(int retryTimes) {
            mRetryTimes = retryTimes;
        }

        protected boolean retry() {
            return retry(true, true);
        }

        /**
         * Each call uses up one retry: with retryTimes 1, the first call re-posts and returns
         * true, and the second finds -1 and returns false, leaving the caller to report the
         * failure.
         */
        protected boolean retry(boolean autoDoLogin, boolean invalidate) {
            mRetryTimes--;
            if (mRetryTimes >= 0) {
                if (invalidate) {
                    // Forcing STATE_NO_INIT makes the following post log in again through
                    // loginAndAction instead of executing directly, when autoDoLogin is set.
                    LoginHelper.getInstance().invalidate();
                }
                LoginHelper.getInstance().post(this, autoDoLogin);
                return true;
            }
            return false;
        }
    }

    public static abstract class OneMoreAction extends ReAction {

        public OneMoreAction() {
            super(1);
        }
    }

    public State state() {
        return mState;
    }

    private void setState(State state) {
        setState(state, mUsername);
    }

    private void setState(State state, String username) {
        mState = state;
        // The state is persisted per username; cookies are taken from NetService only when the
        // state becomes logged.
        App.getCurrentApplication().getPreferences().setLoginState(username, mState);
        if (mState == State.STATE_LOGGED) {
            App.getCurrentApplication().getPreferences().setCookies(
                    NetService.instance().getCookies());
        }
        App.preferences().save();
    }

    /**
     * Changes only the in-memory state, unlike setState, and drops queued actions; a login already
     * in flight no longer matches mPendingSeq, so its result is ignored.
     */
    public void reset(String username, State state) {
        mState = state;
        mLastStatus = Status.STATUS_UNINITED;
        mPendingSeq = 0L;
        mUsername = username;
        mActions.clear();
    }

    public boolean isRecentLogged() {
        return (mState == State.STATE_LOGGED || mState == State.STATE_NET_ERROR);
    }

    public boolean isLogged() {
        return mState == State.STATE_LOGGED;
    }

    private boolean canRelogin() {
        return (Time.now() - mLastLoginTime >= 10 * 1000); //allow relogin after 10 s
    }


    public void post(Action action) {
        post(action, true);
    }

    public void post(Action action, boolean autoDoLogin) {
        if (action == null) {
            return;
        }
        if (!action.owner().toLowerCase().equals(mUsername.toLowerCase())) {
            action.onFail(Status.STATUS_CANCELLED);
            return;
        }

        if (mState == State.STATE_LOGGED) {
            // Only the first execution assigns a seq, so a retried action keeps its number.
            if (action.seq() == 0) {
                action.setSeq(++mActionSeq);
            }
            action.execute();
        } else {
            if (autoDoLogin) {
                boolean doLogin = true;

                // After a fatal error, a wrong password never triggers an automatic login, and
                // other fatal errors do so only once 10 s have passed since the last login;
                // STATE_NO_INIT and STATE_NET_ERROR always log in.
                if (mState == State.STATE_FATAL_ERROR) {
                    if (mLastStatus == Status.STATUS_INVALID_USER_PASSWORD
                            || !canRelogin()) {
                        doLogin = false;
                    }
                }

                if (doLogin) {
                    loginAndAction(action);
                } else {
                    action.onFail(mLastStatus);
                }
            } else {
                action.onFail(mLastStatus);
            }
        }
    }

    private void invalidate() {
        setState(State.STATE_NO_INIT);
    }

    /**
     * Only the action that finds no login pending starts one; later actions just join the queue
     * until onLoginComplete replays them.
     */
    private void loginAndAction(Action action) {
        synchronized (mLock) {
            mActions.add(action);
            if (mPendingSeq == 0) {
                String password = UserManager.getInstance().getCurrentUserPrefs().getPassword();
                mPendingSeq = SmthHelper.getInstance().login(mUsername, password, this);
            }
        }
    }

    @Override
    public void onLoginComplete(long seq, Status status, String username) {
        List<Action> actions = null;
        synchronized (mLock) {
            if (seq == mPendingSeq) {
                // STATUS_LOGIN_FREQUENTLY is treated as a successful login.
                if (status == Status.STATUS_OK || status == Status.STATUS_LOGIN_FREQUENTLY) {
                    setState(State.STATE_LOGGED, username);
                } else if (status == Status.STATUS_NETWORK_ERR) {
                    setState(State.STATE_NET_ERROR, username);
                } else {
                    setState(State.STATE_FATAL_ERROR, username);
                }

                mLastLoginTime = Time.now();
                mLastStatus = status;
                mPendingSeq = 0L;
                actions = mActions;
                mActions = new ArrayList<>();
            }
        }

        // Replaying with auto-login off means a failed login can't start another round: each
        // action executes if the state is now logged, and otherwise fails with mLastStatus.
        if (actions != null) {
            for (Action action : actions) {
                post(action, false);
            }
        }
    }

    /**
     * STATE_FATAL_ERROR with STATUS_CANCELLED is set before the request, so a later auto-login
     * post logs in only once canRelogin allows it and otherwise fails with STATUS_CANCELLED; the
     * action itself runs only when the logout returns STATUS_OK.
     */
    public void logout(final Action action) {
        setState(State.STATE_FATAL_ERROR);
        mLastStatus = Status.STATUS_CANCELLED;
        action.setSeq(++mActionSeq);
        SmthHelper.getInstance().logout(mUsername, new SmthHelper.SmthLoginListener() {

            @Override
            public void onLoginComplete(long seq, Status status, String username) {
                if (status == Status.STATUS_OK) {
                    action.execute();
                } else {
                    action.onFail(status);
                }
            }
        });
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return UserManager.getInstance().getCurrentUserPrefs().getPassword();
    }
}
