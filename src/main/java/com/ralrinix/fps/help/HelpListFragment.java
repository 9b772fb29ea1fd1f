/*
 * Shows a vertical list of help items for one menu type and acts on taps. onActivityCreated binds
 * the RecyclerView, adds a divider, loads the items from HelpMenu for menuType and attaches a
 * HelpAdapter with this fragment as its click listener. A tap on a row of view type 1 is routed by
 * the item's menu id. Some ids reopen HelpActivity with a menu key, and others open a web page,
 * the dialer or an email chooser.
 */
package com.ralrinix.fps.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.model.HelpItem;
import com.ralrinix.fps.model.HelpMenu;
import com.ralrinix.fps.model.adapter.HelpAdapter;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.PreferencesUtils;

import java.util.ArrayList;

public class HelpListFragment extends BaseFragment implements BaseRecyclerAdapter.OnItemClickListener {

    /**
     * Must be set before onActivityCreated, where it chooses which items HelpMenu returns.
     */
    private int menuType = 0;
    /**
     * Filled in onActivityCreated before the click listener is attached, so any click finds it
     * set.
     */
    private ArrayList<HelpItem> items;

    private RecyclerView recyclerView;

    public static HelpListFragment newInstance() {
        return new HelpListFragment();
    }

    public void setMenuType(int menuType) {
        this.menuType = menuType;
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter parent, BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        // Rows of any other view type ignore taps.
        if (holder.getViewType() == 1) {

            Intent intent = new Intent(getActivity(), HelpActivity.class);
            Bundle bundle = new Bundle();

            // Ids 1, 2, 3 and 6 relaunch HelpActivity with the same number as HELP_MENU_KEY and
            // reach the startActivity after the switch. Ids 4, 5 and 8 start their own activity
            // and return, id 7 swaps in a dial intent, and any other id does nothing.
            switch (items.get(position).getMenuId()) {
                case 1:
                    bundle.putInt("HELP_MENU_KEY", 1);
                    intent.putExtras(bundle);
                    break;
                case 2:
                    bundle.putInt("HELP_MENU_KEY", 2);
                    intent.putExtras(bundle);
                    break;
                case 3:
                    bundle.putInt("HELP_MENU_KEY", 3);
                    intent.putExtras(bundle);
                    break;
                case 4:
                    // The link is read from preferences under TERM_PRIVACY_LINK, and the built-in
                    // address is used when nothing is stored.
                    String url = PreferencesUtils.getString(getContext(), "TERM_PRIVACY_LINK",
                            "https://www.bank.example/tch/main/internet-privacy-policy.jsp");
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                case 5:
                    String urlUsage = getString(R.string.help_usage_tips_link);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlUsage));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                case 6:
                    bundle.putInt("HELP_MENU_KEY", 6);
                    intent.putExtras(bundle);
                    break;
                case 7:
                    // ACTION_DIAL only opens the dialer with the hotline number filled in, and the
                    // user still places the call. This intent is started by the startActivity
                    // after the switch.
                    intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getString(R.string.help_hotline_num), null));
                    break;
                case 8:
                    Intent messageIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to apps that handle email.
                    messageIntent.setType("message/rfc822");
                    messageIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.help_email_address) });
                    messageIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_email_subject));

                    try {
                        startActivity(Intent.createChooser(messageIntent, getString(R.string.help_email_send_title)));
                    } catch (ActivityNotFoundException e) {
                        MessageDialog errorDialog = new MessageDialog(getActivity(), getActivity().getString(R.string.general_dialog_title),
                                getString(R.string.help_email_send_error), null, new MessageDialog.DialogActionListener() {
                            @Override
                            public void onConfirm() {}
                            @Override
                            public void onCancel() {}
                        }, false);
                        errorDialog.show();
                    }
                    return;
                default:
                    return;
            }

            startActivity(intent);
        }
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        recyclerView = getView().findViewById(R.id.recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemAnimator itemAnim = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnim);

        final DividerItemDecoration lineDiv = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        Drawable lineDivider = ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder);
        lineDiv.setDrawable(lineDivider);

        recyclerView.addItemDecoration(lineDiv);

        // Items are loaded for the menuType set before this point. The adapter reads this same
        // list, so the positions that clicks report index into it.
        items = HelpMenu.getHelpItems(menuType);
        HelpAdapter adapter = new HelpAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }
}
