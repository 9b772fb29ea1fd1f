/*
 * Scans QR codes with the back camera and turns one into a payment: the decoded payee's addresses
 * and receiving participant are looked up and passed with the payment request to PayActivity. Each
 * onResume requests camera permission. A grant builds the detector and camera source and starts
 * the preview, and a denial shows PermissionDeniedFragment. A detection must pass a 2000 ms
 * cooldown on the detector thread and then the processing and showingDialog flags on the UI thread
 * before decodeQrCode is called. Control then runs through the BillPayee observer calling
 * loadAddresses, an addressing SUCCESS calling loadParticipant, and the account observer starting
 * PayActivity.
 */
package com.ralrinix.fps.pay;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.custom.camera.CameraSource;
import com.ralrinix.fps.custom.camera.CameraSourcePreview;
import com.ralrinix.fps.general.PermissionDeniedFragment;
import com.ralrinix.fps.model.AccountSelection;
import com.ralrinix.fps.model.BillPayee;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.PaymentRequest;
import com.ralrinix.fps.model.viewmodel.ParticipantViewModel;
import com.ralrinix.fps.model.viewmodel.SendMoneyViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.ErrorCodeNavigator;
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.PermissionHelper;

public class ScanQrFragment extends BaseFragment implements View.OnClickListener, PermissionHelper.PermissionCallback {

    private CameraSourcePreview cameraPreview;
    private View qrCodeLayout;
    private View permissionLayout;

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Set on the detector's thread when a code is taken and cleared 2000 ms later by a runnable
     * posted to the view, so a code held in front of the camera is not decoded on every frame.
     */
    private boolean scanCooldown = false;

    private ImageView logoImage;
    private SendMoneyViewModel sendMoneyViewModel;
    private ParticipantViewModel participantViewModel;
    private PaymentRequest pendingPayment;
    /**
     * True from a START status until an error, a token or network failure, or the jump to
     * PayActivity; while it is true, new scans are dropped.
     */
    private boolean processing = false;
    /**
     * True while the error dialog from showErrorDialog is open; either dialog button clears it.
     */
    private boolean showingDialog = false;
    /**
     * Raw text of the last scan sent for decoding; the payee observer copies it into the payment
     * request.
     */
    private String scannedValue = "";


    public static ScanQrFragment newInstance() {
        return new ScanQrFragment();
    }

    /**
     * Each touch asks the camera for autofocus, and returning false leaves the touch unconsumed;
     * handleAutoFocus ignores the outcome.
     */
    private boolean onPreviewTouch(View v, MotionEvent event) {
        if (cameraSource != null) {
            cameraSource.autoFocus(ScanQrFragment::handleAutoFocus);
        }
        return false;
    }

    private static void handleAutoFocus(boolean success) {
    }


    private void setupBarcodeDetector() {
        barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.QR_CODE).build();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // receiveDetections runs off the UI thread and uses only the first detected item.
                // A non-empty value starts the cooldown and is handed to the UI thread, where the
                // flags are checked when the runnable runs. An empty value lifts the cooldown at
                // once so the next frame can try again.
                final SparseArray<Barcode> qrcode = detections.getDetectedItems();

                if (qrcode.size() != 0 && !scanCooldown) {
                    scanCooldown = true;

                    if (!TextUtils.isEmpty(qrcode.valueAt(0).displayValue)) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (!processing && !showingDialog) {
                                    scannedValue = qrcode.valueAt(0).displayValue;
                                    sendMoneyViewModel.decodeQrCode(qrcode.valueAt(0).displayValue);
                                }
                            }
                        });
                        // The cooldown is timed from detection, whether or not the UI thread went
                        // on to decode the value.
                        resetScanCooldown();
                    } else {
                        scanCooldown = false;
                    }
                }
            }
        });

        // The back camera feeds frames to the detector at a requested 15 fps with continuous
        // picture focus.
        cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK).setRequestedFps(15.0f).setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();
    }

    private void resetScanCooldown() {
        // postDelayed on the view runs the reset on the UI thread after 2000 ms, so the fragment's
        // view must exist when this is called.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanCooldown = false;

            }
        }, 2000);
    }

    /**
     * Shared by both view models. START sets processing and returns with loading still shown. An
     * addressing SUCCESS starts the participant lookup for the first address's agent. ERROR and
     * FAIL open a dialog and set showingDialog, so scans stay blocked until it is closed, while
     * token expiry and no network only clear processing.
     */
    private void observeViewModels() {
        final Observer<ApiResult> status = new Observer<ApiResult>() {
            @Override
            public void onChanged(@Nullable ApiResult result) {
                switch (result.status) {
                    case START:
                        showLoading();
                        processing = true;
                        return;
                    case SUCCESS:
                        if (result.title.indexOf("api/ifps/addressing") != -1) {
                            participantViewModel.loadParticipant(sendMoneyViewModel.getAddresses().get(0).getAgent(), "N");
                        }
                        break;
                    case ERROR:
                        showErrorDialog(result);
                        processing = false;
                        showingDialog = true;
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        processing = false;
                        break;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        processing = false;
                        break;
                    case FAIL:
                        showErrorDialog(result);
                        processing = false;
                        showingDialog = true;
                        break;
                }
                hideLoading();
            }
        };
        // The decoded QR arrives as a BillPayee and becomes the pending payment, marked as QR
        // input and given the raw text. A non-empty bill reference sets default agent N and is
        // passed to the address lookup; otherwise the agent flag is Y and the reference argument
        // is null.
        Observer<BillPayee> payeeObserver = new Observer<BillPayee>() {
            @Override
            public void onChanged(@Nullable BillPayee user) {
                pendingPayment = user;
                pendingPayment.setInputType(PaymentRequest.INPUT_TYPE_QRCODE);
                pendingPayment.setQrCodeRaw(scannedValue);

                if (!TextUtils.isEmpty(user.getBillReference())) {
                    pendingPayment.setDefaultAgent("N");
                    sendMoneyViewModel.loadAddresses(pendingPayment.getPayeeIdType(), pendingPayment.getPayeeId(), user.getBillReference());
                } else {
                    pendingPayment.setDefaultAgent("Y");
                    sendMoneyViewModel.loadAddresses(pendingPayment.getPayeeIdType(), pendingPayment.getPayeeId(), null);
                }
            }
        };
        sendMoneyViewModel.getStatus().observe(this, status);
        sendMoneyViewModel.getUserInfo().observe(this, payeeObserver);

        // Builds the payee from the pending payment, taking its type from the payee id type code.
        // The account is marked selected, and also expanded when the payment carries a bill
        // reference. processing is cleared only after PayActivity is started, and a null account
        // changes nothing.
        final Observer<ReceiverAccount> accountResult = new Observer<ReceiverAccount>() {
            @Override
            public void onChanged(@Nullable ReceiverAccount receiverAccount) {
                if (receiverAccount != null) {
                    Payee contact = new Payee(Payee.ProxyType.UNKNOWN, pendingPayment.getPayeeName(), pendingPayment.getPayeeId(), "");
                    contact.setType(contact.typeFromCode(pendingPayment.getPayeeIdType()));

                    receiverAccount.selected = true;
                    if(pendingPayment instanceof BillPayee && !TextUtils.isEmpty(pendingPayment.getBillReference())){
                        receiverAccount.expanded = true;
                    }
                    Intent intent = new Intent(getActivity(), PayActivity.class);
                    AccountSelection data = new AccountSelection();
                    data.setPayee(contact);
                    data.setAccounts(sendMoneyViewModel.getAddresses());
                    data.setBankAccount(receiverAccount);
                    data.setPaymentRequest(pendingPayment);
                    intent.putExtra("SEND_MONEY_DATA", data);
                    startActivity(intent);
                    processing = false;
                }
            }
        };
        participantViewModel.getState().observe(this, status);
        participantViewModel.getSingleParticipant().observe(this, accountResult);
    }

    /**
     * Nothing is shown for SUCCESS. ERROR shows the result's own display text and FAIL a general
     * message; any other status gets an empty message. Confirm hands the result's detail code to
     * ErrorCodeNavigator before clearing showingDialog, and cancel only clears it.
     */
    public void showErrorDialog(ApiResult result) {
        if (result.status == ApiResult.ResultStatus.SUCCESS) {
            return;
        }
        String msg = "";
        if (result.status == ApiResult.ResultStatus.ERROR) {
            msg = result.getDisplayText();
        } else if (result.status == ApiResult.ResultStatus.FAIL) {
            msg = getResources().getString(R.string.error_general);
        }
        new MessageDialog(getActivity(), getString(R.string.general_dialog_title), msg,  null, new MessageDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                ErrorCodeNavigator.navigateForErrorCode(getActivity(), result.detail, null);
                showingDialog = false;
            }

            @Override
            public void onCancel() {
                showingDialog = false;
            }
        }, false).show();
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        qrCodeLayout = getView().findViewById(R.id.qrcodeLayout);
        permissionLayout = getView().findViewById(R.id.permissionLayout);
        cameraPreview = getView().findViewById(R.id.cameraView);
        logoImage = getView().findViewById(R.id.imgFPSLogo);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onPermissionGranted(int requestCode) {
        // 5002 is the request code sent in onResume and passed to PermissionDeniedFragment. The
        // detector and camera source are built on each grant; the previous detector is released
        // here, the previous camera source by the preview's start.
        if (requestCode == 5002) {
            qrCodeLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
            if (barcodeDetector != null) {
                barcodeDetector.release();
            }
            setupBarcodeDetector();
            try {
                // An exception from starting the preview is printed and not rethrown, so the
                // camera layout stays visible.
                cameraPreview.start(cameraSource);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Denial swaps the camera layout for the permission layout, which hosts
        // PermissionDeniedFragment.
        if (requestCode == 5002) {
            qrCodeLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
            FragmentUtils.replaceChildFragment(this, PermissionDeniedFragment.newInstance(5002), R.id.permissionLayout);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        this.sendMoneyViewModel = ViewModelProviders.of(getActivity()).get(SendMoneyViewModel.class);
        this.sendMoneyViewModel.initLiveData();

        this.participantViewModel = ViewModelProviders.of(getActivity()).get(ParticipantViewModel.class);
        this.participantViewModel.initLiveData();

        this.observeViewModels();

        // Touches on the camera layout trigger autofocus through onPreviewTouch.
        qrCodeLayout.setOnTouchListener(this::onPreviewTouch);

        // Saved language tc or sc selects the fps_cn logo; any other value, en included, selects
        // fps_en.
        if (!LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("en") &&
                (LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("tc") ||
                        LocaleUtils.getSavedLanguage(getContext()).equalsIgnoreCase("sc"))) {
            logoImage.setImageResource(R.drawable.fps_cn);
        } else {
            logoImage.setImageResource(R.drawable.fps_en);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay_scan_qr, container, false);
    }

    @Override
    public void onDestroy() {
        // Releases the detector and the preview. onPause only stops the preview, and each resume
        // rebuilds the detector and restarts the preview once permission is granted.
        super.onDestroy();
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any cooldown left from before the pause so the first detection after resuming is
        // taken.
        scanCooldown = false;

        // Permission is requested on every resume, and the callback set here receives the result
        // for request code 5002.
        permissionHandler = new PermissionHelper();
        permissionHandler.setPermissionCallback(this);
        permissionHandler.requestFragmentPermission(this, android.Manifest.permission.CAMERA, 5002);
    }
}
