/*
 * Exercises the transaction history list, the detail screen and TransactionHistoryViewModel's
 * paging against the PaymentServer stub. Tests seed server.payments with records from payment(),
 * open a screen and poll until its rows or fields match. The list groups records under section
 * headers, and the view model's items are read back through shown(). The paging test reads the
 * queries the stub recorded, in order, to check which pages were asked for and when.
 */
package com.ralrinix.fps.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrinix.fps.R;
import com.ralrinix.fps.Screens;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.model.Transaction;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.TransactionHistoryViewModel;
import com.ralrinix.fps.stub.PaymentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Transactions: the history, paged, and the details of one. */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer().start();
        // The user signed in here is the one payment() writes into every record, so those records
        // count as this user's.
        SignIn.as(RuntimeEnvironment.getApplication(), "chan", new HashMap<>());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void historyShowsPendingThenDoneNewestFirst() {
        // The records differ in status code (C, P, F), direction (O, I) and date, so both the
        // grouping and the ordering are tested.
        server.payments.add(payment("T1", "2026-12-01T10:30:00", "C", "O", 1234.5));
        server.payments.add(payment("T2", "2026-12-10T09:00:00", "P", "O", 20));
        server.payments.add(payment("T3", "2026-12-05T18:00:00", "C", "I", 88));
        server.payments.add(payment("T4", "2026-11-20T08:00:00", "F", "O", 5));
        // Another user's payment is not in this user's history.
        JsonObject others = payment("T5", "2026-12-11T09:00:00", "C", "O", 7);
        others.addProperty("user", "amy");
        server.payments.add(others);

        Activity list = Robolectric.buildActivity(TransactionListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Six rows are two section headers plus this user's four records; the other user's record
        // is left out.
        Screens.until(() -> rows.getAdapter().getItemCount() == 6);
        // Pending records come first; the records with codes C and F then share one section,
        // newest first.
        assertEquals("[Pending, T2, Completed, T3, T1, T4]", shown(rows).toString());
        View incoming = rows.findViewHolderForAdapterPosition(3).itemView;
        // The incoming record shows a "+" sign, both names and a date to the minute.
        assertEquals("+HKD 88.00 Completed CHAN TAI MAN (陳大文) 2026-12-05 18:00",
                Screens.texts(incoming, R.id.lblDollarSign, R.id.lblDollar, R.id.lblStatus, R.id.lblName, R.id.lblDate));
        // Status P shows "Processing" on its row, while its section header reads "Pending".
        assertEquals("-HKD 20.00 Processing", Screens.texts(rows.findViewHolderForAdapterPosition(1).itemView,
                R.id.lblDollarSign, R.id.lblDollar, R.id.lblStatus));
    }

    @Test
    public void detailOfTheTransactionTapped() {
        // A reference to the record is kept so it can be changed after the list has loaded.
        JsonObject paid = payment("T1", "2026-12-01T10:30:00", "C", "O", 1234.5);
        server.payments.add(paid);
        Activity list = Robolectric.buildActivity(TransactionListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        Screens.until(() -> rows.getAdapter().getItemCount() == 2);
        // The list shows the row; the detail then answers with what the server holds now.
        paid.addProperty("remarks", "Dinner");
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent tapped = Screens.started(TransactionDetailActivity.class);

        Activity detail = Robolectric.buildActivity(TransactionDetailActivity.class, tapped).setup().get();
        Screens.until(() -> "Dinner".contentEquals(((TextView) detail.findViewById(R.id.lblPayRemark)).getText()));
        // Code C shows "Completed"; the amount is grouped with two decimals, and the reference
        // comes from displayTrxRef.
        assertEquals("Pay Completed HKD 1,234.50 2026-12-01 10:30 FRN-T1 Bank of Asia",
                Screens.texts(detail.getWindow().getDecorView(), R.id.lblToolbarTitle, R.id.txtStatus,
                        R.id.lblCurrency, R.id.lblDollar, R.id.lblCreationTimeData, R.id.lblRefRemark,
                        R.id.lblReceiverBank));
        assertEquals("+852-91234567", Screens.texts(detail.getWindow().getDecorView(), R.id.lblReceiverPhone));
    }

    @Test
    public void historyPagesToItsEndAgainAfterComingBack() throws Exception {
        for (int i = 1; i <= 51; i++) {
            // i % 28 + 1 spreads the 51 records over days 1 to 28, so several records share a
            // date.
            server.payments.add(payment("T" + i, String.format("2026-10-%02dT10:00:00", i % 28 + 1),
                    "C", "O", i));
        }
        ActivityController<TransactionListActivity> controller =
                Robolectric.buildActivity(TransactionListActivity.class).setup();
        RecyclerView rows = controller.get().findViewById(R.id.recyclerView);
        // 51 rows are one header plus the first page's 50 records.
        Screens.until(() -> rows.getAdapter().getItemCount() == 51);
        // Back from a detail: the list loads again from the first page.
        controller.pause().resume();
        Screens.until(() -> rows.getAdapter().getItemCount() == 51);
        rows.scrollBy(0, 100000);
        // Scrolling to the end asks for page 1, which adds the 51st record.
        Screens.until(() -> rows.getAdapter().getItemCount() == 52);
        // Page 2 is empty.
        rows.scrollBy(0, 100000);
        List<String> asked = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Removing lang and size leaves only page and type, so the order of requests can be
            // compared as plain strings.
            asked.add(server.takeRequest().getRequestUrl().query().replaceAll("lang=[^&]*&|&size=50", ""));
        }
        // The empty page ends the history: scrolling asks for nothing more.
        SwipeRefreshLayout spinner = controller.get().findViewById(R.id.swipeRefresh);
        // Paging must have stopped before the scroll that should ask for nothing.
        Screens.until(() -> !spinner.isRefreshing());
        rows.scrollBy(0, -100000);
        idle();
        rows.scrollBy(0, 100000);
        idle();
        controller.pause().resume();
        // The next request the stub receives comes from the resume, not from the scroll. The last
        // "page=0&type=1" therefore proves the empty page ended paging.
        asked.add(server.takeRequest().getRequestUrl().query().replaceAll("lang=[^&]*&|&size=50", ""));
        assertEquals("[page=0&type=1, page=0&type=0, page=0&type=1, page=0&type=0, page=1&type=0, "
                + "page=2&type=0, page=0&type=1]", asked.toString());
    }

    @Test
    public void emptyHistoryAndFailedDetails() {
        Activity list = Robolectric.buildActivity(TransactionListActivity.class).setup().get();
        View empty = list.findViewById(R.id.swipeRefreshEmpty);
        // An empty history shows the empty view and hides the list.
        Screens.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.swipeRefresh).getVisibility());
        assertEquals("No recent transactions", Screens.texts(empty, R.id.emptyView));

        // A record the server no longer has: its answer is shown.
        Activity gone = detail(new Gson().toJson(payment("T9", "2026-12-01T10:30:00", "C", "O", 1)));
        assertEquals("The transaction is not found.\n[TX0001]", Screens.dialogText());
        // After the failed fetch the amount field stays empty.
        assertEquals("", Screens.texts(gone.getWindow().getDecorView(), R.id.lblDollar));

        // A record without its id: nothing is asked.
        ShadowDialog.reset();
        // A record without trxId gets error_tran_data and no request is sent.
        detail("{\"trxType\":\"01\",\"status\":\"C\",\"amount\":1}");
        assertEquals(gone.getString(R.string.error_tran_data), Screens.dialogText());
    }

    @Test
    public void aHistoryPageInFlightHoldsBackTheNextLoad() throws Exception {
        TransactionHistoryViewModel model = model();
        // A next-page load starting while a previous-page load is in flight must be dropped.
        model.loadPrevPage();
        model.loadNextPage();
        assertTrue(Screens.await(() -> model.getPrevPagesLiveData().getValue() != null));
        // 300 ms gives a second request time to arrive if one had been sent.
        Thread.sleep(300);
        assertEquals(1, server.requestCount());
    }

    @Test
    public void aPageThatFailedIsAskedForAgain() {
        server.payments.add(payment("T1", "2026-12-10T09:00:00", "P", "O", 20));
        TransactionHistoryViewModel model = model();
        // The first load fails while offline; the second must send a new request.
        Screens.offline(() -> model.loadNextPage());
        model.loadNextPage();
        assertTrue(Screens.await(() -> model.getNextPagesLiveData().getValue() != null));
        // The one seeded payment yields two entries.
        assertEquals(2, model.getNextPagesLiveData().getValue().size());
    }

    @Test
    public void anAnswerWithoutTheListLetsTheNextPageLoad() {
        // The payments call answers with an object that has no list field.
        server.once.put("/gw/ifpsmicroservice/api/ifps/payments", new JsonObject());
        TransactionHistoryViewModel model = model();
        model.loadNextPage();
        // A SUCCESS status shows that the missing list is not treated as an error and does not
        // keep the next load from running.
        assertTrue(Screens.await(() -> model.getStatus().getValue().status == ApiResult.ResultStatus.SUCCESS));
        model.loadNextPage();
        assertTrue(Screens.await(() -> model.getNextPagesLiveData().getValue() != null));
    }

    private static TransactionHistoryViewModel model() {
        TransactionHistoryViewModel model = new TransactionHistoryViewModel(RuntimeEnvironment.getApplication());
        // initLiveData runs before any load, as in every test here.
        model.initLiveData();
        return model;
    }

    private static Activity detail(String record) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailActivity.class);
        // Gson turns the JSON into a Transaction, which the detail screen receives under
        // INTENT_TRAN_RECORD.
        intent.putExtra("INTENT_TRAN_RECORD", new Gson().fromJson(record, Transaction.class));
        return Robolectric.buildActivity(TransactionDetailActivity.class, intent).setup().get();
    }

    private static JsonObject payment(String trxId, String date, String status, String direction,
                                      double amount) {
        // A record for the signed-in user. Status and direction are passed in; the other fields
        // are fixed for every record.
        JsonObject payment = new JsonObject();
        payment.addProperty("user", "chan");
        payment.addProperty("trxId", trxId);
        payment.addProperty("trxType", "01");
        payment.addProperty("trxDate", date);
        payment.addProperty("direction", direction);
        payment.addProperty("cpNameEn", "CHAN TAI MAN");
        payment.addProperty("cpNameZh", "陳大文");
        payment.addProperty("cpProxyId", "+852-91234567");
        payment.addProperty("cpProxyIdType", "MOBN");
        payment.addProperty("cpAgentNameEn", "Bank of Asia");
        payment.addProperty("isDefaultAgent", "N");
        payment.addProperty("ccy", "HKD");
        payment.addProperty("amount", amount);
        payment.addProperty("status", status);
        payment.addProperty("displayTrxRef", "FRN-" + trxId);
        return payment;
    }

    /** The rows as drawn: a section's header text, or a transaction's id. */
    private static List<String> shown(RecyclerView rows) {
        List<String> shown = new ArrayList<>();
        FragmentActivity activity = (FragmentActivity) rows.getContext();
        // The activity's provider returns the same view model the list uses, so its items match
        // the rows. A highlighted item is a section header, whose text comes from
        // statusTextRes(number).
        for (Transaction transaction : ViewModelProviders.of(activity)
                .get(TransactionHistoryViewModel.class).getTransactions()) {
            shown.add(transaction.highlighted
                    ? activity.getString(transaction.statusTextRes(transaction.number))
                    : transaction.getTrxId());
        }
        return shown;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
