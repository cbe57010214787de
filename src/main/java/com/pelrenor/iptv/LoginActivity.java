/*
 * Shows a sign-in form, prefills it, and on submit sends the username and password as query
 * parameters in a Volley GET to panel_api.php under the configured base URL. The reply's user_info
 * object is parsed into TheApp.globalUserInfo. Only an auth value of 1 with status "active" caches
 * the raw reply, saves or clears the remembered credentials according to the checkbox, and opens
 * MainActivity. initializeViews rebinds the views both at creation and after a configuration
 * change, and in the second case the field contents are carried across in a Bundle.
 */
package com.pelrenor.iptv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Default preference store, holding lastUsername, lastPassword, remember, lastLogin and
     * dataCache as written by this screen.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Non-cancelable, so the form is blocked from just before the request is queued until either
     * the success or the error callback dismisses it.
     */
    private ProgressDialog progressDialog;
    private EditText etUsername, etPassword;
    private Button btnLogin;
    /**
     * Set in the click handler and read again by the success callback when it stores the
     * remembered credentials.
     */
    private String username, password;
    private StringRequest stringRequest;
    private CheckBox chkRemember;
    /**
     * Supplies the base URL, which is read again on every click.
     */
    AppConfig appConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        // The config, preferences and dialog must exist before initializeViews runs, because its
        // prefill branch reads sharedPreferences and the click listener reads appConfig.
        appConfig =new AppConfig(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);
        initializeViews(savedInstanceState);
    }

    /**
     * The activity handles this change itself instead of being recreated, so the layout is
     * re-inflated here. The current field values and checkbox are captured first, because
     * setContentView replaces those views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Bundle bundle = new Bundle();
        bundle.putString("username", etUsername.getText().toString());
        bundle.putString("password", etPassword.getText().toString());
        bundle.putBoolean("remember", chkRemember.isChecked());
        setContentView(R.layout.activity_login);
        // The captured bundle is passed as if it were restored state, which takes the restore
        // branch rather than the stored-credentials prefill.
        initializeViews(bundle);
    }

    /**
     * Looks up every view again and re-attaches the click listener, so it is safe to call after
     * each setContentView. A non-null bundle restores the fields; a null one prefills them from
     * stored credentials.
     */
    private void initializeViews(Bundle savedInstanceState) {
        chkRemember = findViewById(R.id.chk_remember);
        etUsername = findViewById(R.id.edittext_username);
        etPassword = findViewById(R.id.edittext_password);
        btnLogin = findViewById(R.id.button_signin);
        if (savedInstanceState != null) {
            // Keys missing from the bundle give empty text and an unchecked box.
            etUsername.setText(savedInstanceState.getString("username"));
            etPassword.setText(savedInstanceState.getString("password"));
            chkRemember.setChecked(savedInstanceState.getBoolean("remember"));
        } else {
            // Empty stored values fall back to the built-in values decoded below.
            String lastUsername = sharedPreferences.getString("lastUsername", "");
            String lastPassword = sharedPreferences.getString("lastPassword", "");
            byte[] dataName = Base64.decode("Y2FmZW1lcnM=", Base64.DEFAULT);
            etUsername.setText(lastUsername.isEmpty() ? new String(dataName) : lastUsername);
            byte[] data = Base64.decode("MTEyMjMz", Base64.DEFAULT);
            // This local shadows the password field, so the field is not changed by the prefill.
            String password = lastPassword.isEmpty() ? new String(data) : lastPassword;
            etPassword.setText(password);
            // With a password present, the keyboard is hidden and focus moves to the sign-in
            // button, so a single press submits. Remember ends up checked in both branches.
            if (!password.isEmpty()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                chkRemember.setChecked(true);
                btnLogin.requestFocus();
            } else {
                chkRemember.setChecked(true);
            }
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String preUrl = appConfig.getMainUrl();
                if (!preUrl.endsWith("/")) {
                    preUrl = preUrl + "/";
                }

                // Both fields are validated independently, so both error marks can show at once.
                username = etUsername.getText().toString().trim();
                password = etPassword.getText().toString();
                if (username.isEmpty()) {
                    etUsername.setError("Please Enter Username");
                } else {
                    etUsername.setError(null);
                }
                if (password.isEmpty()) {
                    etPassword.setError("Please Enter Password");
                } else {
                    etPassword.setError(null);
                }
                if (!username.isEmpty()
                        && !password.isEmpty()) {

                    username = etUsername.getText().toString().trim();
                    // The password is trimmed only here, after the emptiness check above, so the
                    // value sent and stored is the trimmed one.
                    password = etPassword.getText().toString().trim();
                    // The one-argument URLEncoder.encode uses the platform default charset and
                    // turns spaces into '+', e.g. "a b&c" becomes "a+b%26c".
                    final String mainUrl = preUrl + "panel_api.php?mode=live&username=" + URLEncoder.encode(username) + "&password=" + URLEncoder.encode(password);
                    stringRequest = new StringRequest(Request.Method.GET, mainUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            // Guarded because the dialog may no longer be showing when the reply
                            // arrives.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            JSONObject userInfoJsonObject;
                            try {
                                // A body that is not JSON, or one that lacks "user_info", throws
                                // JSONException, which the catch below reports with a toast.
                                // globalUserInfo is replaced before auth is checked, so a rejected
                                // login also overwrites it.
                                userInfoJsonObject = new JSONObject(result).getJSONObject("user_info");
                                TheApp.globalUserInfo = new UserInfo(userInfoJsonObject);
                                int auth = TheApp.globalUserInfo.getAuth();
                                // Auth values other than 0 and 1 show no message at all.
                                if (auth == 0) {
                                    Toast.makeText(LoginActivity.this, R.string.invalid_user_pass, Toast.LENGTH_LONG).show();
                                } else if (auth == 1) {
                                    // Status is compared in lower case, so "Active" matches. Any
                                    // status other than active, banned or disabled is reported as
                                    // expired.
                                    switch (TheApp.globalUserInfo.getStatus().toLowerCase()) {
                                        case "active":
                                            // The raw reply is cached whether or not Remember is
                                            // checked.
                                            sharedPreferences.edit().putString("dataCache", result).apply();
                                            if (chkRemember.isChecked()) {
                                                sharedPreferences.edit().putBoolean("remember", true)
                                                        .putString("lastUsername", username)
                                                        .putString("lastPassword",password)
                                                        .putLong("lastLogin", System.currentTimeMillis())
                                                        .apply();
                                            } else {
                                                sharedPreferences.edit().putBoolean("remember", false)
                                                        .putString("lastUsername", "")
                                                        .putString("lastPassword","")
                                                        .apply();
                                            }
                                            // finish() removes the login screen, so Back from
                                            // MainActivity does not return here.
                                            startActivity(new Intent(LoginActivity.this, MainActivity.class).putExtra("sentFromLogin", true));
                                            finish();
                                            break;
                                        case "banned":
                                            Toast.makeText(LoginActivity.this, "This account has been banned", Toast.LENGTH_LONG).show();
                                            break;
                                        case "disabled":
                                            Toast.makeText(LoginActivity.this, "This account has been disabled", Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(LoginActivity.this, "This account has expired", Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(LoginActivity.this, "Failed to parse server response", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(LoginActivity.this, "Could not fetch data. Please check you internet connection and try again", Toast.LENGTH_LONG).show();
                        }
                    });

                    // The shared queue is created lazily from the application context, so it is
                    // not tied to this activity's lifetime.
                    if (TheApp.globalRequestQueue == null) {
                        TheApp.globalRequestQueue = Volley.newRequestQueue(getApplicationContext());
                    }
                    // The dialog is shown before the request is queued, so even an immediate
                    // callback finds it showing and dismisses it.
                    progressDialog.show();
                    TheApp.globalRequestQueue.add(stringRequest);
                }
            }
        });

    }
}
