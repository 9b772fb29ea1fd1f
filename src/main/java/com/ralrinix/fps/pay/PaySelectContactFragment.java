/*
 * Lets the user pick who to pay, from recent friends, the contact list or a Scan QR header, and
 * turns that pick into a transfer screen. Three activity-scoped view models feed it:
 * PersonalContactViewModel supplies the display, filtered and pay-type lists that the adapters
 * wrap, SendMoneyViewModel resolves a contact's proxy into addresses, and ParticipantViewModel
 * resolves the first address's agent into a receiver account. A click stores selectedContact and
 * calls loadAddresses, a successful addressing result triggers loadParticipant, and the receiver
 * result opens PayActivity. Contacts arrive page by page through onLoadMore on an AsyncTask, and
 * the READ_CONTACTS outcome under request code 5001 decides whether the list or the permission
 * layout shows.
 */
package com.ralrinix.fps.pay;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.BaseRecyclerAdapter;
import com.ralrinix.fps.custom.MessageDialog;
import com.ralrinix.fps.general.PermissionDeniedFragment;
import com.ralrinix.fps.model.AccountSelection;
import com.ralrinix.fps.model.Payee;
import com.ralrinix.fps.model.ReceiverAccount;
import com.ralrinix.fps.model.adapter.ContactAdapter;
import com.ralrinix.fps.model.adapter.PersonalContactAdapter;
import com.ralrinix.fps.model.adapter.RecentFriendAdapter;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.ParticipantViewModel;
import com.ralrinix.fps.model.viewmodel.PersonalContactViewModel;
import com.ralrinix.fps.model.viewmodel.SendMoneyViewModel;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.BottomSheetHelper;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.FragmentUtils;
import com.ralrinix.fps.utils.PermissionHelper;

import java.util.ArrayList;

public class PaySelectContactFragment extends BaseFragment
        implements BaseRecyclerAdapter.OnItemClickListener,
        BaseRecyclerAdapter.OnLoadMoreListener,
        PermissionHelper.PermissionCallback {

    private RecyclerView recentFriendList;
    private RecyclerView contactRecyclerView;
    private View recentFriendContainer;
    private ContactAdapter contactAdapter;
    private PersonalContactAdapter payTypeAdapter;
    private RecentFriendAdapter recentFriendAdapter;
    private PersonalContactViewModel personalContactViewModel;
    private SendMoneyViewModel sendMoneyViewModel;
    private ParticipantViewModel participantViewModel;
    public EditText searchInput;
    /**
     * Holds the latest paging task so onDestroy can cancel it; each onLoadMore run replaces it.
     */
    private AsyncTask<Void, Void, Boolean> contactLoadTask;

    /**
     * Device contact page index; it starts at -1 because onLoadMore increments it before use, so
     * the first device load asks for page 0.
     */
    private int listPage = -1;
    /**
     * Offset for appendContacts once device paging has ended; it is also incremented before use,
     * so the first call passes 0 and the second 1.
     */
    private int listOffset = -1;
    /**
     * True while a paging task runs; set in onLoadMore and cleared in onPostExecute, so
     * scroll-triggered calls in between are dropped instead of starting a second task.
     */
    private boolean loading = false;
    /**
     * Set by search and cleared by resetSearch; while it is true onLoadMore does nothing, so
     * paging cannot add rows to a search result.
     */
    private boolean searching = false;
    private android.support.design.widget.BottomSheetDialog bottomSheetDialog;
    /**
     * Contact whose addresses are being resolved; the status and receiver observers read it when
     * results arrive, so it has to be set before loadAddresses is called.
     */
    private Payee selectedContact;
    /**
     * Chooses the paging branch: it starts true for hasContactsAt pages and nothing in this class
     * sets it back once the first empty page turns it false.
     */
    private boolean useDeviceContacts = true;
    /**
     * Follows the READ_CONTACTS outcome: cleared on a grant, set on a denial, and passed to
     * searchContacts; while it is true the list observer and resetSearch can show the permission
     * layout instead of the contacts.
     */
    private boolean needPermission = true;
    private View permissionLayout;
    /**
     * Time of the previous onResume in milliseconds; starting at 0 makes the first resume always
     * request the permission.
     */
    private long lastResumeTime = 0L;

    public PaySelectContactFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PaySelectContactFragment.
     */
    public static PaySelectContactFragment newInstance() {
        return new PaySelectContactFragment();
    }

    /**
     * Builds five observers and registers them with this fragment as lifecycle owner, so they fire
     * only while it is started and are dropped when it is destroyed. statusObserver is registered
     * twice, for SendMoneyViewModel status and ParticipantViewModel state, so one switch handles
     * both the addressing and the participant calls.
     */
    private void observeViewModels() {
        Observer<ApiResult> statusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                // START and SUCCESS return before hideLoading, so the spinner stays up across the
                // addressing call and the participant call until receiverObserver hides it; every
                // other handled status ends at hideLoading below.
                switch (result.status) {
                    case START:
                        showLoading();
                        return;
                    case SUCCESS:
                        // Only a result whose title holds the addressing path chains to the
                        // participant lookup, using the agent of address 0 with "N"; a success
                        // with any other title does nothing here.
                        if (result.title.indexOf("api/ifps/addressing") != -1) {
                            participantViewModel.loadParticipant(
                                    sendMoneyViewModel.getAddresses().get(0).getAgent(),
                                    "N");
                        }
                        return;
                    case ERROR: {
                        final MessageDialog messageDialog;
                        // The error reaction depends on the proxy type of selectedContact: for
                        // phone or email, detail IA1002.A00005 opens PayInvitationActivity with
                        // the contact and IA1000.A00004 shows the not-found dialog; for FPS both
                        // codes show that dialog; anything else goes to showResponseError. Each
                        // branch breaks out of the switch, so control never falls into FAIL.
                        if (selectedContact.getType() == Payee.ProxyType.PHONE ||
                                selectedContact.getType() == Payee.ProxyType.EMAIL) {
                            if (result.detail.equalsIgnoreCase("IA1002.A00005")) {
                                Intent intent = new Intent(getActivity(), PayInvitationActivity.class);
                                intent.putExtra("SELECT_CONTACT_KEY", selectedContact);
                                startActivity(intent);
                                break;
                            } else if (result.detail.equalsIgnoreCase("IA1000.A00004")) {
                                messageDialog = new MessageDialog(getActivity(),
                                        getString(R.string.error_pay_fps_addressing_not_found));
                                messageDialog.show();
                                break;
                            } else {
                                ((BaseActivity) getActivity()).showResponseError(result);
                                break;
                            }
                        } else if (selectedContact.getType() == Payee.ProxyType.FPS) {
                            if (result.detail.equalsIgnoreCase("IA1002.A00005")) {
                                messageDialog = new MessageDialog(getActivity(),
                                        getString(R.string.error_pay_fps_addressing_not_found));
                                messageDialog.show();
                                break;
                            } else if (result.detail.equalsIgnoreCase("IA1000.A00004")) {
                                messageDialog = new MessageDialog(getActivity(),
                                        getString(R.string.error_pay_fps_addressing_not_found));
                                messageDialog.show();
                                break;
                            } else {
                                ((BaseActivity) getActivity()).showResponseError(result);
                                break;
                            }
                        } else {
                            ((BaseActivity) getActivity()).showResponseError(result);
                            break;
                        }
                    }
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(result);
                        break;
                    // The token-timeout and no-network dialogs are shown only when the host
                    // activity is a BaseActivity.
                    case ACCESS_TOKEN_EXPIRE:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                    case NO_NETWORK:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
                        }
                        break;
                }
                hideLoading();
            }
        };

        // Handles PersonalContactViewModel status; it treats ERROR and FAIL alike and has no
        // NO_NETWORK case, so that status only hides the loading indicator.
        Observer<ApiResult> contactStatusObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                switch (result.status) {
                    case START:
                        showLoading();
                        return;
                    case SUCCESS:
                        return;
                    case ERROR:
                    case FAIL:
                        ((BaseActivity) getActivity()).showResponseError(result);
                        break;
                    case ACCESS_TOKEN_EXPIRE:
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showAccessTokenTimeout();
                        }
                        break;
                }
                hideLoading();
            }
        };

        // Every change of the display list redraws the contact adapter. A list of exactly one
        // entry while permission is still needed swaps the recycler view for the permission
        // layout; any other size shows the recycler view, so five entries show the list even while
        // permission is needed.
        Observer<ArrayList<Payee>> contactListObserver = new Observer<ArrayList<Payee>>() {
            @Override
            public void onChanged(ArrayList<Payee> payees) {
                contactAdapter.notifyDataSetChanged();
                if (payees.size() == 1 && needPermission) {
                    permissionLayout.setVisibility(View.VISIBLE);
                    contactRecyclerView.setVisibility(View.GONE);
                } else {
                    permissionLayout.setVisibility(View.GONE);
                    contactRecyclerView.setVisibility(View.VISIBLE);
                }
                hideLoading();
            }
        };

        // The recent-friend strip shows only while the filtered list has entries.
        Observer<ArrayList<Payee>> recentFriendObserver = new Observer<ArrayList<Payee>>() {
            @Override
            public void onChanged(ArrayList<Payee> payees) {
                if (payees.size() > 0) {
                    recentFriendContainer.setVisibility(View.VISIBLE);
                } else {
                    recentFriendContainer.setVisibility(View.GONE);
                }
                recentFriendAdapter.notifyDataSetChanged();
                hideLoading();
            }
        };

        // Last step of the pay flow: a non-null receiver account is bundled with selectedContact
        // and the addresses already held by SendMoneyViewModel into an AccountSelection and passed
        // to PayActivity as SEND_MONEY_DATA; a null value only hides the spinner.
        Observer<ReceiverAccount> receiverObserver = new Observer<ReceiverAccount>() {
            @Override
            public void onChanged(ReceiverAccount receiverAccount) {
                if (receiverAccount != null) {
                    Intent intent = new Intent(getActivity(), PayActivity.class);
                    AccountSelection data = new AccountSelection();
                    data.setPayee(selectedContact);
                    data.setAccounts(sendMoneyViewModel.getAddresses());
                    data.setBankAccount(receiverAccount);
                    intent.putExtra("SEND_MONEY_DATA", data);
                    startActivity(intent);
                }
                hideLoading();
            }
        };

        sendMoneyViewModel.getStatus().observe(this, statusObserver);
        personalContactViewModel.getStatusLiveData().observe(this, contactStatusObserver);
        personalContactViewModel.getDisplayListLiveData().observe(this, contactListObserver);
        personalContactViewModel.getFilteredLiveData().observe(this, recentFriendObserver);
        participantViewModel.getState().observe(this, statusObserver);
        participantViewModel.getSingleParticipant().observe(this, receiverObserver);
    }

    /**
     * Only the contact adapter pages; calls for any other adapter, during a running load or while
     * searching return at once.
     */
    @Override
    public void onLoadMore(final BaseRecyclerAdapter adapter) {
        if (adapter == contactAdapter) {
            if (loading) { // skip if load more is now executing
                return;
            }
            if (searching) { // skip if searching
                return;
            }
            // Set before the task starts, so a second scroll event that arrives before
            // onPostExecute is ignored.
            loading = true;
            if (useDeviceContacts) {
                // The index is advanced on the main thread before the task starts, so
                // doInBackground reads the new value and the background call reports whether that
                // page has contacts.
                listPage++;
                contactLoadTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return personalContactViewModel.hasContactsAt(listPage);
                    }

                    @Override
                    protected void onPostExecute(Boolean hasMore) {
                        // Runs on the main thread, so fields and adapters can be touched here. The
                        // permission result under code 5001 arrives later at onPermissionGranted
                        // or onPermissionDenied. The display refreshes whether or not more pages
                        // exist, and loading is released last.
                        super.onPostExecute(hasMore);
                        if (!hasMore) {
                            contactAdapter.stopLoadMore();
                            // stop loading from device contacts, so later calls take the other branch
                            useDeviceContacts = false;
                            // show permission request dialog
                            permissionHandler.requestFragmentPermission(PaySelectContactFragment.this, android.Manifest.permission.READ_CONTACTS, 5001);
                        }
                        personalContactViewModel.refreshDisplay();
                        loading = false;
                    }
                }.execute();
            } else {
                // Offset paging used once device paging has ended; it keeps the same
                // increment-before-use and guard pattern, with appendContacts reporting whether
                // more remain.
                listOffset++;
                contactLoadTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return personalContactViewModel.appendContacts(listOffset);
                    }

                    @Override
                    protected void onPostExecute(Boolean hasMore) {
                        super.onPostExecute(hasMore);
                        if (!hasMore) {
                            contactAdapter.stopLoadMore();
                        }
                        personalContactViewModel.refreshDisplay();
                        loading = false;
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onItemClick(BaseRecyclerAdapter adapter, BaseRecyclerAdapter.ItemViewHolder itemHolder, int position) {
        if (adapter == contactAdapter) {
            // Cleared first, so a header click leaves no earlier pick behind for the observers to
            // read.
            selectedContact = null;
            if (itemHolder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_HEADER) {
                // click Scan QR button
                Intent intent = new Intent(getActivity(), PayScanQRActivity.class);
                startActivity(intent);
            } else if (itemHolder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
                // click on contact list
                Payee data = personalContactViewModel.getDisplayList().get(position);
                // The observers and the bottom sheet work on the value returned by copy(), not on
                // the display-list entry.
                selectedContact = data.copy();
                // A contact of UNKNOWN type is never sent to addressing from here. A number of
                // exactly seven digits, for example 1234567, gets the pay-type bottom sheet;
                // anything else, such as 12345678 or a number with a plus sign, goes straight to
                // PayModifyMobileActivity.
                if (data.getType() == Payee.ProxyType.UNKNOWN) {
                    // 7-digit numbers: let the user choose between editing the number and FPS addressing
                    if (TextUtils.isDigitsOnly(data.getDisplayNumber()) && data.getDisplayNumber().length() == 7) {
                        bottomSheetDialog = BottomSheetHelper.showBottomSheet((android.support.v7.app.AppCompatActivity) getActivity(), payTypeAdapter, R.layout.bottom_sheet_recycler_view);
                    } else {
                        Intent intent = new Intent(getActivity(), PayModifyMobileActivity.class);
                        intent.putExtra("SELECT_CONTACT_KEY", selectedContact);
                        startActivity(intent);
                    }
                } else {
                    // Known proxy types go straight to addressing; the outcome reaches
                    // statusObserver.
                    sendMoneyViewModel.loadAddresses(selectedContact.getTypeCode(), selectedContact.getDisplayNumber(), null);
                }
            }
        } else if (adapter == payTypeAdapter) {
            // Any row that is neither a default row nor the footer returns before the dismiss;
            // default rows and the footer reach it, and a default row at a position other than 0
            // or 1 only closes the sheet.
            if (itemHolder.getViewType() == BaseRecyclerAdapter.ItemViewHolder.TYPE_DEFAULT) {
                // click on contact list
                if (position == 0) {
                    // modify mobile number
                    Intent intent = new Intent(getActivity(), PayModifyMobileActivity.class);
                    intent.putExtra("SELECT_CONTACT_KEY", selectedContact);
                    startActivity(intent);
                } else if (position == 1) {
                    // change to FPS Addressing
                    selectedContact.setType(Payee.ProxyType.FPS);
                    // Only selectedContact is retyped, and since statusObserver branches on its
                    // type, errors for this seven-digit number now take the FPS branch.
                    sendMoneyViewModel.loadAddresses(selectedContact.getTypeCode(), selectedContact.getDisplayNumber(), null);
                }
            } else if (itemHolder.getViewType() != BaseRecyclerAdapter.ItemViewHolder.TYPE_FOOTER) {
                return;
            }
            // an option or the cancel button was clicked
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Called from outside with the search term. Setting searching and stopping load more keep
     * onLoadMore from paging into the results, and the current needPermission flag is passed along
     * with the term.
     */
    public void search(String term) {
        FpsUtils.hideKeyboard(getActivity());
        searching = true;
        contactAdapter.stopLoadMore();
        personalContactViewModel.searchContacts(term, needPermission);
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        recentFriendContainer = getView().findViewById(R.id.recentFriendContainer);
        recentFriendList = getView().findViewById(R.id.recentFriendRecyclerView);
        contactRecyclerView = getView().findViewById(R.id.recyclerView);
        permissionLayout = getView().findViewById(R.id.permissionLayout);
    }

    /**
     * Undoes a search: clears the filter, re-enables paging and, while permission is still
     * missing, brings back the permission layout.
     */
    public void resetSearch() {
        personalContactViewModel.resetFilter();
        searching = false;
        contactAdapter.allowLoadMore();
        if (needPermission) {
            permissionLayout.setVisibility(View.VISIBLE);
            contactRecyclerView.setVisibility(View.GONE);
        }
        // hide keyboard
        FpsUtils.hideKeyboard(getActivity());
    }

    /**
     * Code 5001 is the READ_CONTACTS request made in onResume and in the paging task. On a grant
     * the list shows and loading is forced false so the direct onLoadMore call below is not
     * skipped by its guard; then the view model starts saving changes and all three adapters
     * redraw.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 5001) {
            needPermission = false;
            // show contact list
            permissionLayout.setVisibility(View.GONE);
            contactRecyclerView.setVisibility(View.VISIBLE);
            // load remain local contact
            loading = false;
            contactAdapter.allowLoadMore();
            // Continues paging at once instead of waiting for a scroll; as useDeviceContacts may
            // already be false, this can take the appendContacts branch.
            onLoadMore(contactAdapter);

            // set saved on change flag
            personalContactViewModel.setSaveOnChange(true);
            personalContactViewModel.saveLists();

            // refresh the adapters
            contactAdapter.notifyDataSetChanged();
            recentFriendAdapter.notifyDataSetChanged();
            payTypeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // On a denial the list is hidden and a PermissionDeniedFragment for code 5001 is placed in
        // fragmentLayout as a child of this fragment.
        if (requestCode == 5001) {
            needPermission = true;
            // hide contact list
            contactRecyclerView.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
            // show denied page
            FragmentUtils.replaceChildFragment(
                    PaySelectContactFragment.this,
                    PermissionDeniedFragment.newInstance(5001),
                    R.id.fragmentLayout);
        }
    }

    // if in select mode, exit select mode and return false
    public boolean handleBackPress() {
        // A return of true means this fragment did nothing with the back press.
        if (recentFriendAdapter.isSelectMode()) {
            recentFriendAdapter.setSelectMode(false);
            recentFriendAdapter.notifyDataSetChanged();
            // exit
            return false;
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();

        // create view models
        personalContactViewModel = ViewModelProviders.of(getActivity()).get(PersonalContactViewModel.class);
        personalContactViewModel.initialize();

        sendMoneyViewModel = ViewModelProviders.of(getActivity()).get(SendMoneyViewModel.class);
        sendMoneyViewModel.initLiveData();

        participantViewModel = ViewModelProviders.of(getActivity()).get(ParticipantViewModel.class);
        participantViewModel.initLiveData();

        observeViewModels();

        // set up recent friend adapter
        recentFriendAdapter = new RecentFriendAdapter(getActivity(), personalContactViewModel.getFilteredList());
        // A long press toggles select mode, in which a photo's cancel removes that recent friend
        // and a plain photo tap is ignored; outside select mode a tap starts the same addressing
        // flow as a contact row, using the filtered-list entry itself without copy().
        recentFriendAdapter.setOnItemClickListener(new RecentFriendAdapter.OnItemActionListener() {
            @Override
            public void onPhotoLongPress() {
                // toggle select mode
                searchInput.clearFocus();
                recentFriendAdapter.setSelectMode(!recentFriendAdapter.isSelectMode());
                recentFriendAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancel(int position) {
                if (recentFriendAdapter.isSelectMode()) {
                    Payee data = personalContactViewModel.getFilteredList().get(position);
                    personalContactViewModel.removeContact(data.getTypeCode(), data.getDisplayNumber(), position);
                }
            }

            @Override
            public void onPhoto(int position) {
                if (!recentFriendAdapter.isSelectMode()) {
                    // not select mode, load the addresses of this contact
                    selectedContact = personalContactViewModel.getFilteredList().get(position);
                    sendMoneyViewModel.loadAddresses(selectedContact.getTypeCode(), selectedContact.getDisplayNumber(), null);
                }
            }
        });

        recentFriendList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recentFriendList.setAdapter(recentFriendAdapter);

        // setup contact list
        contactAdapter = new ContactAdapter(getActivity(), personalContactViewModel.getDisplayList());
        contactAdapter.setOnItemClickListener(this);

        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        contactRecyclerView.setLayoutManager(layout);
        contactRecyclerView.setAdapter(contactAdapter);
        contactRecyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.shape_recycle_diveder);
        dividerItemDecoration.setDrawable(drawable);
        contactRecyclerView.addItemDecoration(dividerItemDecoration);

        // reset load more once attached to the recycler view
        contactAdapter.allowLoadMore();
        contactAdapter.attachScrollListener(contactRecyclerView);
        contactAdapter.setLoadMoreListener(this);
        // Any scroll of the contact list leaves select mode in the recent-friend strip.
        contactAdapter.setOnScrollListener(new BaseRecyclerAdapter.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (recentFriendAdapter.isSelectMode()) {
                    recentFriendAdapter.setSelectMode(false);
                    recentFriendAdapter.notifyDataSetChanged();
                }
            }
        });

        // searchInput is a public field filled in from outside; gaining focus also leaves select
        // mode.
        if (searchInput != null) {
            searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus && recentFriendAdapter.isSelectMode()) {
                        recentFriendAdapter.setSelectMode(false);
                        recentFriendAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // onItemClick maps the bottom-sheet rows by position, so the pay-type labels have to stay
        // in the order edit number, then FPS.
        payTypeAdapter = new PersonalContactAdapter(getActivity(), personalContactViewModel.getPayTypeLabels());
        payTypeAdapter.setOnItemClickListener(this);
        // allow load more
        payTypeAdapter.allowLoadMore();

        // The friend load starts last, after every observer and adapter is in place.
        personalContactViewModel.loadFriends();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pay_select_contact, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) may interrupt a running background query, and AsyncTask then skips
        // onPostExecute, so loading and the display are left as they were.
        if (contactLoadTask != null) {
            contactLoadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The permission request runs on every resume except one within 200 ms of the previous
        // resume: a resume 150 ms after the last one skips it, one at 250 ms requests again, and
        // the first always requests because lastResumeTime starts at 0. Each request builds a
        // fresh PermissionHelper with this fragment as callback.
        if (lastResumeTime < (System.currentTimeMillis() - 200)) {
            permissionHandler = new PermissionHelper();
            permissionHandler.setPermissionCallback(this);

            permissionHandler.requestFragmentPermission(this,
                    android.Manifest.permission.READ_CONTACTS,
                    5001
            );
        }
        // Recorded on every resume, skipped or not, so a chain of rapid resumes keeps skipping the
        // request.
        lastResumeTime = System.currentTimeMillis();
    }
}
