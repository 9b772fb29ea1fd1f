/*
 * Shows a dynamic QR code for one request, with its currency, amount and a remark. The host
 * activity sets the currency, amount and raw data before attaching it. onActivityCreated binds the
 * views and shows the currency and formatted amount. It then draws the QR bitmap off the main
 * thread, using FpsUtils.qrCodeSize with a centre logo of FpsUtils.qrLogoSize. It picks the remark
 * by currency and the logo by saved language. The Done button clears the task and returns to
 * MainActivity.
 */
package com.ralrinix.fps.requestmoney;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.LocaleUtils;

public class RequestMoneyQRCodeFragment extends BaseFragment implements View.OnClickListener {

    private ImageView qrCodeImage, logoImage;
    private Button doneButton;
    private AsyncTask<Void, Void, Bitmap> bitmapTask;
    private TextView currencyLabel, amountLabel, remarkLabel;

    /**
     * These fields are set through the setters before onActivityCreated reads them. If currency is
     * null, the equalsIgnoreCase check on it throws.
     */
    private String currency, amount, rawData;

    public static RequestMoneyQRCodeFragment newInstance() {
        return new RequestMoneyQRCodeFragment();
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        qrCodeImage = getView().findViewById(R.id.imgQRCode);
        doneButton = getView().findViewById(R.id.btnDone);
        currencyLabel = getView().findViewById(R.id.lblCurrency);
        amountLabel = getView().findViewById(R.id.lblAmount);
        remarkLabel = getView().findViewById(R.id.lblQrcodeRemark);
        logoImage = getView().findViewById(R.id.imgFPSLogo);
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        // generate dynamic qr code
        currencyLabel.setText(currency);
        amountLabel.setText(FpsUtils.formatAmount(amount));
        doneButton.setOnClickListener(this);

        bitmapTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    // center logo bitmap
                    Bitmap centerBmp = BitmapFactory.decodeResource(getResources(),
                            R.drawable.setting_profile);
                    // The size reuses the image width PersonalQRCodeFragment stored in
                    // FpsUtils.qrCodeSize. The logo size comes from FpsUtils.qrLogoSize.
                    int size = FpsUtils.qrCodeSize;
                    int logoSize = FpsUtils.qrLogoSize;
                    return FpsUtils.generateQrCode(rawData, size, size, true, centerBmp,
                            logoSize);
                } catch (Exception e){
                    // Any failure gives null, and the image stays empty.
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

        // The match is case-insensitive. Every currency other than CNY, HKD included, gets the
        // default remark.
        if (currency.equalsIgnoreCase("CNY")){
            remarkLabel.setText(R.string.personal_qrcode_remark_cny);
        } else {
            remarkLabel.setText(R.string.personal_qrcode_remark);
        }

        // As in PersonalQRCodeFragment, && binds first, so every language except tc and sc shows
        // the English logo.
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
        if (view == doneButton){
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the current task before MainActivity starts, so
            // Back does not return to the request screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_money_qrcode, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bitmapTask != null){
            // The task is cancelled with interruption, so onPostExecute does not run on a
            // destroyed view.
            bitmapTask.cancel(true);
        }
    }
}
