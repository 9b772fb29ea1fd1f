/*
 * Lets the user send an invitation message to a payee through WhatsApp, SMS or email.
 * onActivityCreated binds the views through onFragmentReady, builds the two-row channel list and
 * its adapter, and picks the contact icon and starting channel from the payee type. A bottom sheet
 * opened from the channel button reports taps to onItemClick, which updates selectedChannel and
 * the button icon. The next button then reads selectedChannel and the typed message in onClick and
 * starts the matching app; those branches dereference contact, so it must be set through
 * newInstance or setContact first.
 */
package com.ralrinix.fps.pay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.LabeledValue;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.adapter.KeyValueAdapter;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.BottomSheetHelper;
import com.ralrinix.fps.utils.FpsUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

public class PayInvitationFragment extends BaseFragment implements View.OnClickListener,
        BaseRecyclerAdapter.OnItemClickListener {
    private TextView phoneNoLabel;
    private TextView nameLabel;
    private ImageView fpsTypeImage;
    private EditText messageInput;

    private Button nextButton;
    private ImageButton selectChannelButton;

    private android.support.design.widget.BottomSheetDialog bottomSheet;
    private KeyValueAdapter channelAdapter;
    /**
     * Filled in onActivityCreated with "whatsapp" first and "sms" second, so adapter position 0
     * means WhatsApp and 1 means SMS; onItemClick indexes this list by that position.
     */
    private ArrayList<LabeledValue> channels = new ArrayList<>();

    private Payee contact;
    /**
     * Holds "whatsapp", "sms" or "email", compared case-insensitively in onClick; "email" is only
     * ever set for EMAIL payees, which also lose the channel button.
     */
    private String selectedChannel = "whatsapp";

    public PayInvitationFragment() {
    }

    /**
     * The payee is kept in a field on the new fragment, not in an argument bundle.
     */
    public static PayInvitationFragment newInstance(Payee contact) {
        PayInvitationFragment fragment = new PayInvitationFragment();
        fragment.setContact(contact);
        return fragment;
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // Only taps from the channel sheet are handled; the sheet is dismissed for every row type,
        // so a non-data row closes it without changing the channel.
        if (adapter == channelAdapter) {
            // View type 1 is a data row
            if (holder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
                selectedChannel = channels.get(position).value;

                // Only the two known channels change the icon; any other value leaves the current
                // icon in place.
                if (channels.get(position).value.equalsIgnoreCase("sms")) {
                    selectChannelButton.setImageResource(R.drawable.sms);
                } else if (channels.get(position).value.equalsIgnoreCase("whatsapp")) {
                    selectChannelButton.setImageResource(R.drawable.whatsapp);
                }
            }
            bottomSheet.dismiss();
        }
    }

    public void setContact(Payee contact) {
        this.contact = contact;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        // getView() is non-null here only because onActivityCreated calls this after onCreateView
        // has inflated the layout.
        phoneNoLabel = getView().findViewById(R.id.lblPhoneNo);
        nameLabel = getView().findViewById(R.id.lblName);
        fpsTypeImage = getView().findViewById(R.id.imgFPSType);

        messageInput = getView().findViewById(R.id.txtRemark);
        nextButton = getView().findViewById(R.id.btnNext);
        selectChannelButton = getView().findViewById(R.id.btnSelectChannel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();

        // The insertion order fixes the positions that onItemClick later reads back.
        channels.add(new LabeledValue("whatsapp", getString(R.string.pay_invitation_whatsapp)));
        channels.add(new LabeledValue("sms", getString(R.string.pay_invitation_sms)));

        channelAdapter = new KeyValueAdapter(getActivity(), channels);
        channelAdapter.setOnItemClickListener(this);
        channelAdapter.allowLoadMore();

        if (contact != null) {
            // PHONE payees start on WhatsApp; EMAIL payees are forced to email and the channel
            // picker is hidden; FPS and UNKNOWN keep whatever selectedChannel already holds.
            switch (contact.getType()) {
                case PHONE:
                    fpsTypeImage.setImageResource(R.drawable.phone);
                    selectedChannel = "whatsapp";
                    break;
                case EMAIL:
                    fpsTypeImage.setImageResource(R.drawable.mail);
                    selectedChannel = "email";
                    selectChannelButton.setVisibility(View.GONE);
                    break;
                case FPS:
                    fpsTypeImage.setImageResource(R.drawable.fps);
                    break;
                case UNKNOWN:
                    fpsTypeImage.setImageResource(R.drawable.unknown);
                    break;
            }

            phoneNoLabel.setText(contact.getDisplayNumber());
            nameLabel.setText(contact.getName());
        }

        messageInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        messageInput.setRawInputType(InputType.TYPE_CLASS_TEXT);

        nextButton.setOnClickListener(this);
        selectChannelButton.setOnClickListener(this);

        FpsUtils.disableLongClickSelection(messageInput);
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            // SMS goes through an sms: URI with the body in the "sms_body" extra; newlines are
            // dropped, so "Hi\nthere" is sent as "Hithere".
            if (selectedChannel.equalsIgnoreCase("sms")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("sms:" + contact.getDisplayNumber()));
                i.putExtra("sms_body", messageInput.getText().toString().replace("\n", ""));
                startActivity(i);
            } else if (selectedChannel.equalsIgnoreCase("whatsapp")) {
                PackageManager packageManager = getActivity().getPackageManager();
                Intent i = new Intent(Intent.ACTION_VIEW);

                try {
                    // The message is URL-encoded as UTF-8 so spaces and symbols survive in the
                    // query string, while the number is inserted as displayed; setPackage limits
                    // the intent to WhatsApp, and resolveActivity decides between launching it and
                    // showing the not-installed dialog.
                    String url = "https://api.whatsapp.com/send?phone=" + contact.getDisplayNumber() + "&text=" + URLEncoder.encode(messageInput.getText().toString(), "UTF-8");
                    i.setPackage("com.whatsapp");
                    i.setData(Uri.parse(url));
                    if (i.resolveActivity(packageManager) != null) {
                        startActivity(i);
                    } else {
                        MessageDialog messageDialog = new MessageDialog(getActivity(),
                                getString(R.string.error_invitation_no_whatsapp));

                        messageDialog.show();
                    }
                } catch (Exception e) {

                }
            } else if (selectedChannel.equalsIgnoreCase(("email"))) {
                // For email payees the display number holds the address; the message/rfc822 type
                // narrows the chooser to mail apps, and the subject and chooser title share one
                // string.
                ShareCompat.IntentBuilder.from(getActivity())
                        .setType("message/rfc822")
                        .addEmailTo(contact.getDisplayNumber())
                        .setSubject(getString(R.string.pay_invitation_next))
                        .setText(messageInput.getText().toString())
                        .setChooserTitle(getString(R.string.pay_invitation_next))
                        .startChooser();
            }
        } else if (v == selectChannelButton) {
            // The returned dialog is kept so onItemClick can dismiss it after a choice.
            bottomSheet = BottomSheetHelper.showBottomSheet((android.support.v7.app.AppCompatActivity)
                    getActivity(), channelAdapter, R.layout.bottom_sheet_recycler_view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay_invitation, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
