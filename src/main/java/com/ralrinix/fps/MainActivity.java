/*
 * Hosts the home screen and its navigation drawer during a session. onCreate inflates the layout,
 * binds views through hideLoading, adds the home fragment, sets up the view models and their
 * observers, sends the push token and asks for contacts permission. Each onResume re-reads feature
 * flags from the access token and decides whether to fetch the profile, fetch the settings or
 * reuse the cached user. Results flow through the observers into applyProfileData, which merges
 * them into the shared FpsUtils state and redraws the header through updateProfileUi. Taps start
 * other screens, gated by those flags.
 */
package com.ralrinix.fps;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ralrinix.fps.auth.AuthStateManager;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.edda.EDDAHoneActivity;
import com.ralrinix.fps.help.HelpActivity;
import com.ralrinix.fps.home.HomeFragment;
import com.ralrinix.fps.messagecentre.MessageCentreActivity;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.MainViewModel;
import com.ralrinix.fps.model.viewmodel.MessageCentreViewModel;
import com.ralrinix.fps.model.viewmodel.ProfileViewModel;
import com.ralrinix.fps.pay.PaySelectContactActivity;
import com.ralrinix.fps.profile.ProfileActivity;
import com.ralrinix.fps.profile.ProfileSettingActivity;
import com.ralrinix.fps.profile.ProfileStartNicknameActivity;
import com.ralrinix.fps.registration.RegAmendmentActivity;
import com.ralrinix.fps.remit.EmqListActivity;
import com.ralrinix.fps.requestmoney.PersonalQRCodeActivity;
import com.ralrinix.fps.tranbank.TranbankAddAccActivity;
import com.ralrinix.fps.transaction.TransactionListActivity;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.PermissionHelper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

public class MainActivity extends BaseActivity implements PermissionHelper.PermissionCallback{
    private HomeFragment homeFragment;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private TextView versionText;
    private TextView marqueeText;
    private Button payButton;
    private Button requestButton;
    private TextView toolbarTitleText;
    private ImageView mailImage;
    private ImageView photoImage;
    private TextView tranText;
    private TextView buildTypeText;
    private Button menuRequestButton;
    private TextView userNameText;
    private Button menuMessageButton;

    private MainViewModel mainViewModel;
    private ProfileViewModel profileViewModel;
    private MessageCentreViewModel messageCentreViewModel;

    /**
     * Feature gates filled by checkAccessFlags. They start false and are only ever set to true, so
     * once a feature is granted it stays enabled for this activity instance.
     */
    private boolean paymentAllowed;
    private boolean eddaAllowed;
    private boolean emqAllowed;
    private PermissionHelper permissionHelper;

    public MainActivity() {
        paymentAllowed = false;
        eddaAllowed = false;
        emqAllowed = false;
    }

    @Override
    public void hideLoading() {
        super.hideLoading();

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        marqueeText = findViewById(R.id.txtMarquee);
        payButton = findViewById(R.id.btnPay);
        requestButton = findViewById(R.id.btnRequest);
        photoImage = findViewById(R.id.imgPhoto);
        tranText = findViewById(R.id.lblTran);
        buildTypeText = findViewById(R.id.lblBuildType);
        userNameText = findViewById(R.id.lblUserName);
        menuMessageButton = findViewById(R.id.btnMenuMessage);
        mailImage = findViewById(R.id.imgMail);
        versionText = findViewById(R.id.lblVersion);
        menuRequestButton = findViewById(R.id.btnMenuRequest);
        toolbarTitleText = findViewById(R.id.lblToolbarTitle);

    }

    @Override
    public void refreshFragments() {
        super.refreshFragments();
        Button menuPayButton = findViewById(R.id.btnMenuPay);
        menuPayButton.setText(R.string.menu_pay);
        menuRequestButton.setText(R.string.menu_request_money);
        Button menuEddaButton = findViewById(R.id.btnMenueDDA);
        menuEddaButton.setText(R.string.menu_edda);
        Button menuTransactionButton = findViewById(R.id.btnMenuTD);
        menuTransactionButton.setText(R.string.menu_transaction_detail);
        menuMessageButton.setText(R.string.menu_message_centre);
        Button menuSettingButton = findViewById(R.id.btnMenuSetting);
        menuSettingButton.setText(R.string.menu_setting);
        Button menuHelpButton = findViewById(R.id.btnMenuHelp);
        menuHelpButton.setText(R.string.menu_help);
        Button logoutButton = findViewById(R.id.btnLogout);
        logoutButton.setText(R.string.menu_logout);

        payButton.setText(R.string.home_pay_button);
        requestButton.setText(R.string.pay_request);
        tranText.setText(R.string.tran_detail);
        Button remitButton = findViewById(R.id.btnRemit);
        remitButton.setText(R.string.menu_remit);
        toolbarTitleText.setText(R.string.app_name);

        Button tranBankButton = findViewById(R.id.btnTranBank);
        tranBankButton.setText(R.string.menu_trans_to_bank);
    }

    /**
     * Subscribes four observers tied to this activity's lifecycle, so mainViewModel and
     * profileViewModel must be assigned first. Profile and settings form a chain: a profile result
     * triggers fetchSettings until settings have loaded once, and the settings result sets the
     * shared flag that stops further fetches.
     */
    public void observeViewModels() {
        Observer<ApiResult> stateObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult response) {
                // Handles the outcome of loadStartup, which the logout dialog starts. Success
                // moves to the start screen, a failure shows the logout error, and an expired
                // token shows the timeout prompt.
                switch (response.status) {
                    case SUCCESS:
                        navigateToStart();
                        break;
                    case ERROR:
                    case FAIL:
                        homeFragment.hideLoading();
                        new MessageDialog(MainActivity.this, getString(R.string.error_logout)).show();
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        homeFragment.hideLoading();
                        showAccessTokenTimeout();
                        break;
                    default:
                        break;
                }
            }
        };

        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult response) {
                // Only failures are handled here. Profile and settings data arrive through the two
                // observers below.
                switch (response.status) {
                    case ERROR:
                    case FAIL:
                        homeFragment.hideLoading();
                        showResponseError(response);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        homeFragment.hideLoading();
                        showAccessTokenTimeout();
                        break;
                    default:
                        break;
                }
            }
        };

        Observer<UserProfile> profileObserver = new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile userProfile) {
                homeFragment.hideLoading();
                applyProfileData(userProfile);

                if(!FpsUtils.settingsLoaded) {
                    profileViewModel.fetchSettings();
                }
            }
        };

        Observer<UserProfile> settingsObserver = new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile settings) {
                homeFragment.hideLoading();
                applyProfileData(settings);

                FpsUtils.settingsLoaded = true;
            }
        };

        mainViewModel.getState().observe(this, stateObserver);
        profileViewModel.getStatusLiveData().observe(this, statusObserver);
        profileViewModel.getProfileLiveData().observe(this, profileObserver);
        profileViewModel.getSettingsLiveData().observe(this, settingsObserver);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is already closed does it clear
        // the session and fall through to the default back handling.
        if(drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else {
            FpsUtils.clearSession(MainActivity.this);
            super.onBackPressed();
        }
    }

    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.btnPay:
                // Payment opens only when PAYMENT_ALLOWED_IND was "Y" in the token. Otherwise the
                // home fragment shows the cancelled dialog.
                if (paymentAllowed) {
                    intent = new Intent(this, PaySelectContactActivity.class);
                    this.startActivity(intent);
                } else {
                    homeFragment.showPaymentCancelledDialog();
                }
                break;

            case R.id.btnRequest:
                // The current user's own flag decides when it is set. When it is null, the shared
                // FpsUtils.activeHkiclAcc decides instead. With no current user the tap does
                // nothing. Example: user flag null and shared flag true, so the QR screen opens.
                if(FpsUtils.currentUser != null) {
                    if(FpsUtils.currentUser.getActiveHkiclAcc() != null) {
                        if(FpsUtils.currentUser.getActiveHkiclAcc()) {
                            intent = new Intent(this, PersonalQRCodeActivity.class);
                            this.startActivity(intent);
                        }
                        else
                            showAddressingCancelledDialog();
                    }
                    else if(FpsUtils.activeHkiclAcc) {
                        intent = new Intent(this, PersonalQRCodeActivity.class);
                        this.startActivity(intent);
                    }
                    else
                        showAddressingCancelledDialog();
                }

                break;

            case R.id.imgPhoto:
                intent = new Intent(this, ProfileActivity.class);
                this.startActivity(intent);
                break;

            case R.id.mailContainer:
                intent = new Intent(this, MessageCentreActivity.class);
                this.startActivity(intent);
                break;

            case R.id.menuContainer:
                if(drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.closeDrawer(Gravity.START);
                else
                    drawerLayout.openDrawer(Gravity.START);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check is strictly greater than LOLLIPOP, so the status bar colour is set only from
        // API 22.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryLight));
        }

        // The layout must be inflated before hideLoading binds the view fields, and those fields
        // are used further down in this method.
        setContentView(R.layout.activity_main);

        hideLoading();

        homeFragment = HomeFragment.newInstance();
        FragmentUtils.replaceFragment(this, homeFragment, R.id.fragmentLayout);

        // Each view model is initialised before observeViewModels subscribes to its LiveData. The
        // message-centre model is not observed here and is only used for the push token.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        mainViewModel.initState();

        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        profileViewModel.initialize();

        observeViewModels();

        messageCentreViewModel = ViewModelProviders.of(this).get(MessageCentreViewModel.class);
        messageCentreViewModel.initLiveData();
        // Once Firebase returns the instance token, it goes to the message-centre view model.
        // Registering the listener with this activity ties its callback to the activity's
        // lifecycle.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        messageCentreViewModel.updatePushToken(newToken);
                    }
                });


        buildTypeText.setText("release");

        versionText.setText(
            getText(R.string.checking_version) + "1.1.8(53)");

        // Both request-money buttons stay disabled until updateProfileUi has a profile to show.
        menuRequestButton.setEnabled(false);
        requestButton.setEnabled(false);

        permissionHelper = new PermissionHelper();
        permissionHelper.setPermissionCallback(this);
        String[] permissions = {Manifest.permission.READ_CONTACTS};
        // Request code 5001 is the same one onRequestPermissionsResult and onPermissionGranted
        // check for.
        permissionHelper.requestPermissions(this, permissions, 5001);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onMenuItemClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btnMenuPay:
                if (paymentAllowed) {
                    intent = new Intent(this, PaySelectContactActivity.class);
                    this.startActivity(intent);
                } else {
                    homeFragment.showPaymentCancelledDialog();
                }
                break;
            case R.id.btnMenuRequest:
                if(FpsUtils.currentUser != null) {
                    if(FpsUtils.currentUser.getActiveHkiclAcc() != null) {
                        if(FpsUtils.currentUser.getActiveHkiclAcc()) {
                            intent = new Intent(this, PersonalQRCodeActivity.class);
                            this.startActivity(intent);
                        }
                        else
                            showAddressingCancelledDialog();
                    }
                    else if(FpsUtils.activeHkiclAcc) {
                        intent = new Intent(this, PersonalQRCodeActivity.class);
                        this.startActivity(intent);
                    }
                    else
                        showAddressingCancelledDialog();
                }
                break;
            case R.id.btnRemit:
                // Remittance and eDDA are gated like payment, by EMQ_ALLOWED_IND and
                // EDDA_ALLOWED_IND from the token.
                if (!emqAllowed) {
                    homeFragment.showEmqCancelledDialog();
                } else {
                    intent = new Intent(this, EmqListActivity.class);
                    this.startActivity(intent);
                }
                break;
            case R.id.btnMenueDDA:
                if (eddaAllowed) {
                    intent = new Intent(this, EDDAHoneActivity.class);
                    this.startActivity(intent);
                } else {
                    homeFragment.showEddaCancelledDialog();
                }
                break;
            case R.id.btnMenuTD:
                intent = new Intent(this, TransactionListActivity.class);
                this.startActivity(intent);
                break;

            case R.id.btnMenuSetting:

                intent = new Intent(this, ProfileSettingActivity.class);
                this.startActivity(intent);

                break;

            case R.id.btnMenuMessage:
                intent = new Intent(this, MessageCentreActivity.class);
                this.startActivity(intent);
                break;
            case R.id.btnTranBank:
                intent = new Intent(this, TranbankAddAccActivity.class);
                this.startActivity(intent);
                break;
            case R.id.btnMenuHelp:
                intent = new Intent(this, HelpActivity.class);
                this.startActivity(intent);
                break;
            case R.id.btnLogout:
                // Logout asks for confirmation first. On confirm the session is cleared and
                // loadStartup runs, and its result comes back through the state observer. Cancel
                // leaves everything as it was.
                new MessageDialog(this,
                        getString(R.string.general_dialog_title),
                        getString(R.string.home_alert_logout_message),
                        "",
                        new MessageDialog.DialogActionListener() {

                            @Override
                            public void onConfirm() {
                                FpsUtils.clearSession(MainActivity.this);
                                mainViewModel.loadStartup();
                            }

                            @Override
                            public void onCancel() {

                            }
                        },
                        true,
                        getString(R.string.general_confirm),
                        getString(R.string.general_cancel)).show();

                break;
            default:
                break;
        }

        // Runs after every menu tap, including logout, where the dialog stays up over the closed
        // drawer.
        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For 5001, contact lookup is enabled and the photo reloaded whatever grantResults say.
        switch (requestCode) {
            case 5001:
                homeFragment.enableContactLookup();
                FpsUtils.loadContactPhoto(this, photoImage, false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPermissionGranted(int requestedPermission) {
        switch (requestedPermission) {
            case 5001:
                homeFragment.enableContactLookup();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestedPermission) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flags are re-read on every resume, before any gated tap can happen.
        checkAccessFlags();

        // Inside an ongoing session, or with a PIN reset pending, the work goes in this order.
        // Unloaded settings are fetched first. Otherwise a pending PIN reset clears itself and
        // refetches the profile. Otherwise the cached user is redrawn. Only with no cached user is
        // the profile fetched again.
        if(FpsUtils.isLoggedIn || FpsUtils.pinResetPending) {
            FpsUtils.isLoggedIn = true;
            if(!FpsUtils.settingsLoaded)
                profileViewModel.fetchSettings();
            else if(FpsUtils.pinResetPending) {
                FpsUtils.pinResetPending = false;
                homeFragment.showLoading();
                profileViewModel.fetchProfile("N", "Y");
            }
            else if(FpsUtils.currentUser != null)
                updateProfileUi(FpsUtils.currentUser);
            else
                profileViewModel.fetchProfile("N", "N");
        } else {
            // First resume of a session: the fetch is requested before isLoggedIn becomes true.
            // The last-login text is blanked here and later filled by applyProfileData, if its
            // replace branch runs.
            FpsUtils.pinResetPending = false;
            homeFragment.showLoading();
            profileViewModel.fetchProfile("Y", "N");
            FpsUtils.isLoggedIn = true;
            FpsUtils.lastLoginTime = "";
        }

        FpsUtils.loadContactPhoto(this, photoImage, false);
    }

    private void updateProfileUi(UserProfile userProfile) {
        // An empty nickname sends the user to nickname setup in a cleared task. finish() does not
        // return, so the lines below still update this activity's views.
        if(TextUtils.isEmpty(userProfile.getNickname())) {
            Intent intent = new Intent(this, ProfileStartNicknameActivity.class);
            intent.putExtra("GENERAL_TOOLBAR_BACK_CONTROL", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);

            finish();
        }

        userNameText.setText(userProfile.getNickname());

        String lastLoginText = "";
        // A blank lastLoginTime leaves the marquee empty. FpsUtils.isInitialized also blanks it,
        // whatever text was built.
        if(!TextUtils.isEmpty(FpsUtils.lastLoginTime))
            lastLoginText = getString(R.string.home_last_login) + " " + FpsUtils.formatDateTime(FpsUtils.lastLoginTime);
        marqueeText.setText(lastLoginText);

        if(FpsUtils.isInitialized) {
            marqueeText.setText("");
        }

        if(userProfile.isRemainUnreadMessages())
            mailImage.setImageResource(R.drawable.notice_on);
        else
            mailImage.setImageResource(R.drawable.notice);

        // This is the only place in this class that re-enables the buttons disabled in onCreate.
        requestButton.setEnabled(true);
        menuRequestButton.setEnabled(true);
        FpsUtils.loadContactPhoto(this, photoImage, false);
    }

    private void applyProfileData(UserProfile userProfile) {
        homeFragment.hideLoading();

        // Inside a session with a cached user, only the unread flag and a non-null account flag
        // are copied into that user, and its other fields are kept. Otherwise the response
        // replaces the cached user, re-arms the addressing dialog and sets the last-login time.
        if(FpsUtils.isLoggedIn && FpsUtils.currentUser != null) {
            FpsUtils.currentUser.setRemainUnreadMessages(
                userProfile.isRemainUnreadMessages());

            if(userProfile.getActiveHkiclAcc() != null) {
                FpsUtils.currentUser.setActiveHkiclAcc(userProfile.getActiveHkiclAcc());
                FpsUtils.activeHkiclAcc = userProfile.getActiveHkiclAcc();
            }
        } else {
            FpsUtils.currentUser = userProfile;
            FpsUtils.addressingDialogShown = false;
            FpsUtils.lastLoginTime = userProfile.getFormattedLastLoginTime();

            // A null account flag in the response inherits the shared value. A non-null one
            // updates both the user and the shared value.
            if(userProfile.getActiveHkiclAcc() == null)
                FpsUtils.currentUser.setActiveHkiclAcc(FpsUtils.activeHkiclAcc);
            else {
                FpsUtils.currentUser.setActiveHkiclAcc(userProfile.getActiveHkiclAcc());
                FpsUtils.activeHkiclAcc = userProfile.getActiveHkiclAcc();
            }
        }

        // The dialog appears only for an explicit false and only once until the replace branch
        // above re-arms it. Example: flag false and shown false, so the dialog opens and shown
        // becomes true; a second false response stays silent.
        if(FpsUtils.activeHkiclAcc != null && !FpsUtils.activeHkiclAcc && !FpsUtils.addressingDialogShown) {
            FpsUtils.addressingDialogShown = true;
            showAddressingCancelledDialog();
        }

        updateProfileUi(FpsUtils.currentUser);
    }

    /**
     * Confirm opens the registration amendment screen in reset mode. Cancel does nothing.
     */
    private void showAddressingCancelledDialog() {
        new MessageDialog(this,
            getString(R.string.general_dialog_title),
            getString(R.string.error_addressing_cancelled),
            "",
            new MessageDialog.DialogActionListener() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(MainActivity.this, RegAmendmentActivity.class);
                    intent.putExtra("PROFILE_REG_TYPE", "PROFILE_REG_TYPE_RESET");
                    startActivity(intent);
                }

                @Override
                public void onCancel() {

                }
            },
            true,
            getString(R.string.general_ok),
            getString(R.string.general_cancel)).show();
    }

    private void checkAccessFlags() {

        try {
            // Cutting after the last '.' keeps "header.payload." and drops the signature segment,
            // which parseClaimsJwt needs in order to read the token as unsigned.
            int lastEnd = AuthStateManager.getInstance(this).getCurrentState().getAccessToken().lastIndexOf('.');
            String strippedAccessToken = AuthStateManager.getInstance(this).getCurrentState().getAccessToken().substring(0, lastEnd + 1);

            Jwt<Header, Claims> claims = Jwts.parser().parseClaimsJwt(strippedAccessToken);

            // The PIN reset dialog is shown at most once, guarded by the shared
            // pinResetDialogShown flag.
            if(claims.getBody().containsKey("pinchangeind")
                && claims.getBody().get("pinchangeind").toString().equalsIgnoreCase("Y")) {
                if(!FpsUtils.pinResetDialogShown) {
                    FpsUtils.pinResetDialogShown = true;
                    homeFragment.showPinResetDialog();
                }
            }

            // Each indicator counts only as a case-insensitive "Y". A missing or different value
            // leaves the flag as it was.
            if(claims.getBody().containsKey("PAYMENT_ALLOWED_IND")
                && claims.getBody().get("PAYMENT_ALLOWED_IND").toString().equalsIgnoreCase("Y"))
                paymentAllowed = true;

            if(claims.getBody().containsKey("EDDA_ALLOWED_IND")
                && claims.getBody().get("EDDA_ALLOWED_IND").toString().equalsIgnoreCase("Y"))
                eddaAllowed = true;

            if(claims.getBody().containsKey("EMQ_ALLOWED_IND")
                && claims.getBody().get("EMQ_ALLOWED_IND").toString().equalsIgnoreCase("Y"))
                emqAllowed = true;
        } catch(Exception ex) {
            // Any failure, such as a missing token or a parse error, is only logged, and flags set
            // earlier keep their values.
            ex.printStackTrace();
        }
    }
}
