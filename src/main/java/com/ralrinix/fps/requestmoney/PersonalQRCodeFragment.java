/*
 * Shows the user's nickname and a static QR code. In onActivityCreated it binds its views and gets
 * the RequestMoneyViewModel scoped to the host activity. It subscribes to the model's status and
 * raw-data LiveData, then asks for a STATIC HKD request with no amount. Status updates drive the
 * loading indicator and error dialogs. Non-empty raw data starts a background task that draws the
 * QR bitmap at the image view's width and stores that width in FpsUtils.qrCodeSize for
 * RequestMoneyQRCodeFragment. The Next button opens RequestMoneyActivity.
 */
package com.ralrinix.fps.requestmoney;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.RequestMoneyViewModel;
import com.ralrinix.fps.registration.RegAmendmentActivity;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.PermissionHelper;

public class PersonalQRCodeFragment extends BaseFragment implements View.OnClickListener,
        PermissionHelper.PermissionCallback {

    private ImageView qrCodeImage, logoImage;
    private Button nextButton;
    private TextView nameLabel;

    /**
     * Holds only the most recently started render task. Each new raw-data value overwrites it, so
     * onDestroy cancels just that one.
     */
    private AsyncTask<Void, Void, Bitmap> loadTask;

    private RequestMoneyViewModel viewModel;

    public static PersonalQRCodeFragment newInstance() {
        return new PersonalQRCodeFragment();
    }

    /**
     * Both observers use the fragment as lifecycle owner, so they get updates only while it is
     * started and are removed when it is destroyed. It must run after viewModel is assigned.
     */
    private void observeViewModel(){
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                // START shows loading and returns early, which skips the hideLoading at the end.
                // Every other status, including any not listed, reaches hideLoading.
                switch (apiResult.status) {
                    case START:
                        showLoading();
                        return;
                    case ERROR:
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(apiResult);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        if (getActivity() instanceof BaseActivity){
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity){
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                    case ACCT_BLOCK:
                        // An ACCT_BLOCK status offers a registration reset or leaving the screen.
                        showCancelDialog();
                        break;
                }

                hideLoading();
            }
        };

        Observer<String> rawDataObserver = new Observer<String>() {
            @Override
            public void onChanged(final String rawData) {
                // generate static qr code
                if (!TextUtils.isEmpty(rawData)){
                    // show qrcode
                    loadTask = new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            try {
                                // center logo bitmap
                                Bitmap centerBmp = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.setting_profile);

                                // This runs on the background thread, and getWidth is 0 if the
                                // image view has not been laid out yet. That 0 would then also be
                                // stored as the shared size.
                                int size = qrCodeImage.getWidth();
                                // RequestMoneyQRCodeFragment reads this static as its QR size, so
                                // the dynamic code matches the size of this one.
                                FpsUtils.qrCodeSize = size;
                                // The last argument is 0 here, where RequestMoneyQRCodeFragment
                                // passes FpsUtils.qrLogoSize.
                                return FpsUtils.generateQrCode(rawData, size, size, true, centerBmp,
                                        0);
                            } catch (Exception e){
                                // Any failure in decoding or generating gives null, and
                                // onPostExecute then leaves the image unchanged.
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            if (bitmap != null){
                                qrCodeImage.setImageBitmap(bitmap);
                            }
                        }
                    }.execute();
                }
            }
        };

        viewModel.getStatusLiveData().observe(this, statusObserver);
        viewModel.getRawDataLiveData().observe(this, rawDataObserver);
    }

    /**
     * On OK it opens RegAmendmentActivity with PROFILE_REG_TYPE set to PROFILE_REG_TYPE_RESET. On
     * Cancel it finishes the hosting activity.
     */
    private void showCancelDialog(){
        MessageDialog cancelDialog = new MessageDialog(getActivity(),
                getString(R.string.general_dialog_title),
                getString(R.string.error_addressing_cancelled), "",
                new MessageDialog.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(getActivity(), RegAmendmentActivity.class);
                        intent.putExtra("PROFILE_REG_TYPE",
                                "PROFILE_REG_TYPE_RESET");
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                        getActivity().finish();
                    }
                }, true, getString(R.string.general_ok), getString(R.string.general_cancel));
        cancelDialog.show();
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        nameLabel = getView().findViewById(R.id.lblName);
        qrCodeImage = getView().findViewById(R.id.imgQRCode);
        nextButton = getView().findViewById(R.id.btnNext);
        logoImage = getView().findViewById(R.id.imgFPSLogo);
    }

    /**
     * Both permission callbacks are empty, so the result of the READ_CONTACTS request makes no
     * change on this screen.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();

        // Scoping to the activity shares one model instance among fragments of that activity.
        // RequestMoneyActivity has its own, separate instance.
        viewModel = ViewModelProviders.of(getActivity()).get(RequestMoneyViewModel.class);
        viewModel.initialize();
        // Observers are attached before the request below, so its START status and raw data reach
        // them.
        observeViewModel();

        nextButton.setOnClickListener(this);

        // generate static qr code
        viewModel.requestMoney("STATIC", "HKD", null);
        // FpsUtils.currentUser must already be set, or getNickname throws.
        nameLabel.setText(FpsUtils.currentUser.getNickname());

        // Checking the permissions
        permissionHandler = new PermissionHelper();
        permissionHandler.setPermissionCallback(this);
        permissionHandler.requestFragmentPermission(this, Manifest.permission.READ_CONTACTS, 5001);

        // && binds tighter than ||, so this reads as "en" or (neither "tc" nor "sc"). Any saved
        // language other than tc or sc, for example "fr", gets the English logo, and only tc and
        // sc get the Chinese one.
        if (LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("en")
                || !LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("tc")
                && !LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("sc")){
            logoImage.setImageResource(R.drawable.fps_en);
        } else {
            logoImage.setImageResource(R.drawable.fps_cn);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == nextButton){
            Intent intent = new Intent(getActivity(), RequestMoneyActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_qrcode, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null){
            // cancel(true) interrupts the background work, and a cancelled AsyncTask does not call
            // onPostExecute, so the destroyed view is not touched.
            loadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
