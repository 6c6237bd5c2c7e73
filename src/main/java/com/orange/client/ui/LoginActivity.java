/*
 * Runs the sign-in screen: onCreate ends any logged-in session, wires the keyboard Done action and
 * the enter button to attemptLogin, and submits automatically when a saved user name exists.
 * attemptLogin points the shared Session at the server, logs in, then on success saves the
 * credentials and subscribes to unit data before opening MapsActivity. Each step is started only
 * after the previous one succeeds, and any failure hides the progress indicator and shows a mapped
 * error text. showProgress swaps the form and the spinner, animating the swap where the API level
 * allows it.
 */
package com.orange.client.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.orange.client.Constants;
import com.orange.client.R;
import com.orange.client.Utils;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import io.fabric.sdk.android.Fabric;

public class LoginActivity extends Activity {

    // UI references.
    private EditText mUserView;
    private EditText mPasswordView;
    /**
     * Set in onCreate after setContentView; showProgress and the login callbacks use them, so
     * those must not run before onCreate.
     */
    private View mProgressView;
    private View mLoginFormView;
    private TextView mErrorView;

    public LoginActivity() {
        super();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load AsyncTask on the main thread before any background work uses it.
        try {

            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        // A session that is still logged in is logged out first; the empty handler ignores the
        // result.
        if (Session.getInstance().isInitialized() && Session.getInstance().getCurrUser() != null) {
            Session.getInstance().logout(new ResponseHandler() {});
        }

        // Starts Crashlytics crash reporting through Fabric for this activity's context.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_login);

        // Set up the login form.
        mUserView = findViewById(R.id.user);

        mPasswordView = findViewById(R.id.password);
        // Done on the soft keyboard submits the form; other actions return false so their default
        // handling still happens.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button enterView = findViewById(R.id.enter);
        enterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        mErrorView = findViewById(R.id.error);

        // Credentials saved under "pu" and "pp" by an earlier successful login trigger an
        // automatic submit through performClick; an empty stored user name skips it.
        SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFERENCES, MODE_PRIVATE);
        String name = preferences.getString("pu", "");
        if (!name.equals("")) {
            mUserView.setText(name);
            mPasswordView.setText(preferences.getString("pp", ""));
            enterView.performClick();
        }
    }

    /**
     * Clears old errors, stops early without a network, then chains initSession, login and
     * updateDataFlags; each result is handled in its callback, not by the return of this method.
     */
    public void attemptLogin() {

        mUserView.setError(null);
        mPasswordView.setError(null);
        mErrorView.setText("");

        if (!Utils.isNetworkAvailable(this)) {
            mErrorView.setText(R.string.could_not_connect_to_the_server_check_network_connection);
            return;
        }

        final String userName = mUserView.getText().toString();
        final String password = mPasswordView.getText().toString();
        showProgress(true);

        // The session must point at the server host before login is called.
        Session.getInstance().initSession(Constants.DEFAULT_SERVER_HOST);

        ResponseHandler loginHandler = new ResponseHandler() {

            @Override
            public void onFailure(final int errorCode, final Throwable error) {

                super.onFailure(errorCode, error);
                // Views may only be changed on the UI thread, so every callback posts its view
                // work through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);

                        // A code with no mapped message (getTextError returns -1) leaves the error
                        // view empty and only hides the progress.
                        if (Utils.getTextError(errorCode) != -1) {
                            mErrorView.setText(Utils.getTextError(errorCode));
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);

                LoginActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFERENCES, MODE_PRIVATE);
                        // commit writes synchronously, so the credentials are stored before the
                        // activity closes further on.
                        preferences.edit().putString("pu", userName).putString("pp", password).commit();

                        // The single spec targets items of type avl_unit; the flags are combined
                        // with bitwise OR so base data, last message, image and restricted data
                        // are all requested in one call.
                        UpdateSpec updateSpec = new UpdateSpec();
                        updateSpec.setMode(1);
                        updateSpec.setType("type");
                        updateSpec.setData(Item.ItemType.avl_unit);
                        updateSpec.setFlags(Item.dataFlag.base.getValue() | Unit.dataFlag.lastMessage.getValue() | Item.dataFlag.image.getValue() | Unit.dataFlag.restricted.getValue());

                        // The map screen opens only after this subscription succeeds, so it is
                        // never started for a session whose data flags failed to set.
                        Session.getInstance().updateDataFlags(new UpdateSpec[]{updateSpec}, new ResponseHandler() {

                            @Override
                            public void onSuccess(String response) {
                                super.onSuccess(response);

                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoginActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showProgress(false);
                                                // finish removes the login screen from the back
                                                // stack, so Back from the map does not return here.
                                                finish();
                                                startActivity(new Intent(LoginActivity.this, MapsActivity.class));
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onFailure(final int errorCode, final Throwable error) {

                                super.onFailure(errorCode, error);
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(false);

                                        if (Utils.getTextError(errorCode) != -1) {
                                            mErrorView.setText(Utils.getTextError(errorCode));
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };

        // The outcome is delivered to loginHandler's onSuccess or onFailure.
        Session.getInstance().login(userName, password, loginHandler);
    }

    /**
     * Hides the form and shows the spinner when show is true, and does the reverse when it is
     * false.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set up front and set again in onAnimationEnd, so the views end in the
            // requested state whether or not the fade runs.
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            ViewPropertyAnimator loginFormAnimator = mLoginFormView.animate();
            // On exactly API 13 the fade is skipped and visibility is set directly, the same as
            // when animate() returns null.
            if (loginFormAnimator != null && Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR2) {
                loginFormAnimator.setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
            } else {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            ViewPropertyAnimator progressAnimator = mProgressView.animate();
            if (progressAnimator != null) {
                progressAnimator.setDuration(shortAnimTime).alpha(show ? 1
                        : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
