/*
 * Registers the device after sign-in. On creation it resets the registration state, recreates the
 * "FPS" key in the key store and sends the Firebase token through RegisterTokenApi. On success it
 * saves isRegistered and replaces the task with RegSuccessActivity; on failure it replaces the
 * task with RegFailActivity and a message. The PROFILE_REG_TYPE extra from the launching intent is
 * carried to either screen, and the reset type also switches the toolbar title.
 */
package com.ralrinix.fps.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.ralrinix.fps.R;
import com.ralrinix.fps.keystore.CryptoHelper;
import com.ralrinix.fps.keystore.KeyStoreAccess;
import com.ralrinix.fps.model.api.RegisterTokenApi;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.utils.APIUtils;
import com.ralrinix.fps.utils.ApiResponseCallback;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

public class RegTokenActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;

    private String regType = "";

    @Override
    public void handleIntentExtras(Bundle extras) {
        super.handleIntentExtras(extras);

        // Leaves regType empty when the extra is absent or null.
        if(extras.containsKey("PROFILE_REG_TYPE") && extras.get("PROFILE_REG_TYPE") != null) {
            regType = extras.getString("PROFILE_REG_TYPE");
        }
    }

    /**
     * Clearing the task means Back cannot return to the token or login screens. regType is
     * forwarded only when it is set.
     */
    public void showError(String reason) {
        Intent intent = new Intent(RegTokenActivity.this, RegFailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("REG_ERROR_MSG_KEY", reason);

        if(!TextUtils.isEmpty(regType))
            intent.putExtra("PROFILE_REG_TYPE", regType);

        startActivity(intent);
        finish();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.lblToolbarTitle);
    }

    public void registerUser() {
        try {
            FpsUtils.resetRegistration(this);

            // Recreate the app's key before registering the device token
            KeyStoreAccess keyStore = CryptoHelper.getKeyStoreAccess(this);
            // Any existing "FPS" key is deleted first, so generateKey always runs on a name with
            // no key stored under it.
            if(keyStore.containsKey("FPS")) {
                keyStore.deleteKey("FPS");
            }
            keyStore.generateKey("FPS");

            String fcmToken = FirebaseInstanceId.getInstance().getToken();

            APIUtils.ApiCallback<JsonObject> callback = new APIUtils.ApiCallback<JsonObject>() {
                @Override
                public void onStateChanged(ApiResult result) {
                    // Any state change reported here is treated as failure with a fixed message.
                    // onResponse instead shows the server's display text.
                    showError("Fail to register user");
                }

                @Override
                public void onSuccess(ApiResult result, JsonObject data) {
                    PreferencesUtils.saveBoolean(RegTokenActivity.this, "isRegistered", true);

                    Intent intent = new Intent(RegTokenActivity.this, RegSuccessActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    if(!TextUtils.isEmpty(regType))
                        intent.putExtra("PROFILE_REG_TYPE", regType);

                    startActivity(intent);
                    finish();
                }

                @Override
                public void onResponse(ApiResult result, JsonObject data) {
                    showError(result.getDisplayText());
                }
            };

            new RegisterTokenApi().register(this, fcmToken, new ApiResponseCallback(callback));
        }
        catch (Exception e) {
            showError("Fail to register user");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg_token_activity);

        hideLoading();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        registerUser();

        // The title changes only for the reset type. Other types keep the layout's default title.
        if(!TextUtils.isEmpty(regType) && regType.equalsIgnoreCase("PROFILE_REG_TYPE_RESET")) {
            titleView.setText(R.string.reg_amend_title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
