/*
 * Explains that a permission was refused and offers a button that opens the app's system settings
 * page. The permission type given to newInstance picks the header and description strings in
 * onActivityCreated. The type round-trips through the saved state under "permissionType", so a
 * recreated fragment keeps the same wording.
 */
package com.ralrinix.fps.general;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.BaseFragment;

public class PermissionDeniedFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Only 5001 and 5002 change the labels; any other value leaves the text as inflated from the
     * layout.
     */
    private int permissionType;

    private TextView headerLabel, descLabel;
    private Button settingButton;

    /**
     * 5001 selects the contacts wording and 5002 the camera wording. The type is kept in the saved
     * state, so a recreated fragment keeps its wording.
     */
    public static PermissionDeniedFragment newInstance(int permissionType) {
        PermissionDeniedFragment fragment = new PermissionDeniedFragment();
        fragment.setPermissionType(permissionType);
        return fragment;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        headerLabel = getView().findViewById(R.id.lblPermissionHeader);
        descLabel = getView().findViewById(R.id.lblPermissionDesc);
        settingButton = getView().findViewById(R.id.btnSetting);
    }

    public void setPermissionType(int permissionType) {
        this.permissionType = permissionType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();
        // On recreation the saved value wins, with the field's current value as the fallback if
        // the key is missing. This has to run before the switch below reads the type.
        if (savedInstanceState != null) permissionType = savedInstanceState.getInt("permissionType", permissionType);

        settingButton.setOnClickListener(this);

        switch (permissionType) {
            case 5001:
                headerLabel.setText(R.string.personal_qrcode_contact_permission_denied);
                descLabel.setText(R.string.personal_qrcode_contact_permission_denied_detail);
                break;
            case 5002:
                headerLabel.setText(R.string.personal_qrcode_camera_permission_denied);
                descLabel.setText(R.string.personal_qrcode_camera_permission_denied_detail);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onActivityCreated reads back.
        outState.putInt("permissionType", permissionType);
    }

    @Override
    public void onClick(View view) {
        if (view == settingButton) {
            Intent intent = new Intent();
            // Opens this app's own details page in system settings, where the user can grant the
            // permission. The data URI has the form package:<package name>.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission_denied, container, false);
    }
}
