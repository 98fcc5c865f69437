/*
 * Shows the member login form. Once both fields are filled in, it gets a reCAPTCHA token from
 * SafetyNet and then starts RewardsTask with the credentials. The saved username and password
 * prefill the form each time the view is made, and the password field is cleared whenever the
 * fragment stops. Login starts from the button or from the keyboard's done or enter key, and both
 * paths go through the same check, verification and task. setTaskResult hides the progress and
 * either shows the error, or stores the username and moves on to the films or rewards screen,
 * depending on whether a card id is stored.
 */
package uk.co.elvilia.androidapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.activity.opc.MyFilms;
import uk.co.elvilia.androidapp.task.RewardsTask;
import uk.co.elvilia.androidapp.task.TaskTarget;

/**
 * The Members Fragment is the representation of the members view. The view contains a members
 * login form.
 */
public class Members extends Base implements TaskTarget<uk.co.elvilia.androidapp.json.Rewards> {

    /**
     * Log tag used by this class's own log calls.
     */
    final protected String TAG = Members.class.getSimpleName();

    protected EditText usernameText = null;
    protected EditText passwordText = null;
    /**
     * The username and password hold the values last read from the form or from the saved login.
     * performLogin sends these fields, so checkLoginData must run first to refresh them from the
     * form.
     */
    protected String username = null;
    protected String password = null;
    /**
     * Only ever set to true in this class, after a login without errors.
     */
    protected boolean hasValidLogin = false;
    /**
     * Rewards data from the last login that came back without an error.
     */
    private uk.co.elvilia.androidapp.json.Rewards data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        supportsSwipeToRefresh = false;
        mTitle = getResources().getString(R.string.nav_drawer_actions_members);
        ELVILIAApplication.getInstance().trackScreenView(getActivity(), "members log in");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView" + supportsSwipeToRefresh);
        // The saved credentials are read each time the view is made and are then shown by
        // setLoginView.
        username = ELVILIAApplication.getInstance().getCustomerLoginUsername();
        password = ELVILIAApplication.getInstance().getCustomerLoginPassword();
        return setLoginView(inflater, container);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Clears the typed password on stop; the next onCreateView reloads the saved one into the
        // field.
        password = "";
        passwordText.setText(password);
    }

    /**
     * Shows the members login view.
     * @param inflater
     * @param container
     * @return View view
     */
    private View setLoginView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_opc_login, container, false);
        usernameText = (EditText) view.findViewById(R.id.usernameText);
        passwordText = (EditText) view.findViewById(R.id.passwordText);

        if (usernameText != null && username != null) {
            usernameText.setText(username);
        }
        if (passwordText != null && password != null) {
            passwordText.setText(password);
        }
        // The same password view as passwordText, looked up again to attach the key listener.
        EditText passwordField = (EditText) view.findViewById(R.id.passwordText);
        if (passwordField != null){
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Either the IME done action or an enter key-down starts login. Only these
                    // events are consumed; every other event, including the enter key-up, returns
                    // false.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        performLoginWithRecaptcha();
                        return true;
                    }
                    return false;
                }
            });
        }
        Button loginButton = (Button) view.findViewById(R.id.loginButton);
        if (loginButton != null){
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performLoginWithRecaptcha();
                }
            });
        }

        return view;
    }

    /**
     * Checks the given login data and sets error messages if something was wrong.
     * @return boolean true if no validation errors were found
     */
    protected boolean checkLoginData() {
        boolean isOK = true;
        // The username is trimmed and the password is sent as typed; input made only of whitespace
        // counts as empty and gets the mandatory field error.
        username = usernameText.getText().toString().trim();
        password = passwordText.getText().toString();
        if (username.length() <= 0) {
            isOK = false;
            usernameText.setError(getString(R.string.error_form_mandantory, getString(R.string.form_field_username)));
        }
        if (password.trim().length() <= 0) {
            isOK = false;
            passwordText.setError(getString(R.string.error_form_mandantory, getString(R.string.form_field_password)));
        }
        return isOK;
    }

    /**
     * Verifies the login with recaptcha and performs the login.
     */
    private void performLoginWithRecaptcha() {
        if (checkLoginData()) {
            // Login goes ahead only after SafetyNet returns a non-empty token. Both listeners are
            // tied to the activity, so Play services removes them if the activity stops before the
            // result.
            final Task<SafetyNetApi.RecaptchaTokenResponse> verifyResponseTask = ELVILIAApplication.getInstance().verifyWithRecaptcha(getContext());
            verifyResponseTask.addOnSuccessListener(getActivity(),
                    new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                            String userResponseToken = response.getTokenResult();
                            if (userResponseToken != null && !userResponseToken.isEmpty()) {
                                // The stored customer access token is sent along with the
                                // reCAPTCHA token.
                                performLogin(userResponseToken, ELVILIAApplication.getInstance().getCustomerLoginAccessToken());
                            } else {
                                ((MainActivity) getActivity()).showAlert(R.string.booking_error);
                            }
                        }
                    });

            verifyResponseTask.addOnFailureListener(getActivity(), new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ((MainActivity) getActivity()).showAlert(R.string.booking_error);
                    // An ApiException has its status code name logged, while other failures log
                    // only their message; the user sees the same alert in either case.
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        int statusCode = apiException.getStatusCode();
                        Log.e(TAG, "Error: " + CommonStatusCodes.getStatusCodeString(statusCode) + " - " + e.getMessage());
                    } else {
                        Log.e(TAG, "Error: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Starts the login task.
     */
    private void performLogin(String recaptchaToken, String accessToken) {
        // RewardsTask gets its arguments by position: username, password, null, reCAPTCHA token,
        // access token. It reports back through setTaskResult, while the progress dialog shown
        // after it stays up until then.
        new RewardsTask(this).execute(username, password, null, recaptchaToken, accessToken);
        Log.d(TAG, "Show Progress");
        ((MainActivity) getActivity()).showProgress(R.string.processing, true);
    }

    @Override
    public void setTaskResult(uk.co.elvilia.androidapp.json.Rewards data) {
        Log.d(TAG, "setTaskResult");
        MainActivity activity = (MainActivity) getActivity();
        // The fragment may have been detached, e.g. by a rotation, while the task ran.
        if (activity == null) return;
        Log.d(TAG, "hide Progress");
        activity.hideProgress(true);
        if (passwordText != null) {
            activity.hideKeyboard(passwordText);
        }
        // A null result gets the fallback alert. A result carrying an error shows that message and
        // empties the password field.
        if (data != null) {
            if (data.hasError()) {
                Log.d(TAG, "Show alert " + data.getError());
                activity.showAlert(data.getError(), "Error");
                passwordText.setText("");
            } else {
                // remember credentials
                ELVILIAApplication.getInstance().saveCustomerLoginUsername(this.username);
                this.data = data;
                this.hasValidLogin = true;
                activity.updateNavigationItems();
                // With no stored card id, or with "0", MyFilms opens and the main screen switches
                // to the Cinema fragment; any other card id leads to the Rewards fragment.
                String customerCardId = ELVILIAApplication.getInstance().getCustomerDataPrefs().getString("customerCardId", "");
                if (customerCardId.equals("0") || customerCardId.isEmpty()) {
                    Intent intent = new Intent(getContext(), MyFilms.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    ((MainActivity) getActivity()).switchFragment(Cinema.class);
                } else {
                    ((MainActivity) getActivity()).switchFragment(Rewards.class);
                }
            }
        } else {
            Log.d(TAG, "Show Fallback alert " + getString(R.string.rewards_error_text));
            activity.showAlert(R.string.rewards_error_text);
        }
    }
}
