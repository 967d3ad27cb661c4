/*
 * Drives the cashless-payment screens end to end under Robolectric, against a backend server. Each
 * test first seeds that server with users, cards, transactions and failure switches. Every test
 * opens the home screen on the cashless drawer item and waits for the card list to load from the
 * backend. It then clicks through rows, dialogs and started activities, passing results from one
 * activity to the next by hand. The helpers share one pattern: click, then poll with waitFor until
 * an activity is recorded, a dialog appears or the list reaches the expected number of rows.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import static com.albedor.liveeventapp.android.ScreenTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.card_registration.PaymentCardRegistrationActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.login.LoginActivity;

import java.util.Map;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CashlessPaymentTest {

    private BackendServer backend;
    /**
     * Id the backend gave the guest user in setUp. Cards added with this id are the logged-in
     * user's; cards added with another id or null are not.
     */
    private String userId;

    @BeforeClass
    public static void pointAppAtBackend() {
        // Runs once per class, so the app's payment URLs reach this server before any test builds
        // an activity.
        BackendServer.start().pointAppAtMe();
    }

    @Before
    public void setUp() {
        // Gets the server again and resets it, so data and failure switches set by one test never
        // carry into the next.
        backend = BackendServer.start();
        backend.reset();
        userId = backend.addUser("guest", "secret");
        // Granted up front so the scanner can open the camera without a permission prompt. The
        // top-up scanning test revokes it to cover the denied path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Every test starts with the guest's activated card QR-1 holding 12.5. Row counts in the
        // tests include it.
        backend.addCard(userId, "QR-1", "Festival", 12.5, 200, "ACTIVATED");
    }

    @Test
    public void loggedOutItOffersLoginThenListsTheCardsWithTheirDetailsAndShowsBackendErrors() {
        // QR-2 is the guest's blocked card and QR-3 belongs to another user. Only QR-1 and QR-2
        // should be listed, which gives two rows.
        backend.addCard(userId, "QR-2", "Old card", 0, 200, "BLOCKED");
        backend.addCard("U99", "QR-3", "Not mine", 5, 200, "ACTIVATED");
        // This waiting top-up of 20 on QR-1 fills the pending fields checked below.
        backend.addTransactionToTopUp(userId, "QR-1", 20, "PAYMIT");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.selectItemFromDrawer("cashless");
        idle();
        // Nobody is logged in yet, so the fragment shows the logged-out view with its login
        // button.
        home.getCurrentFragment().getView().findViewById(R.id.logged_out_login_button).performClick();
        Intent request = shadowOf(home).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        View form = login.getCurrentFragment().getView();
        ((TextView) form.findViewById(R.id.loginUsername)).setText("guest");
        ((TextView) form.findViewById(R.id.loginPassword)).setText("secret");
        form.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        // The login result is handed back to the home screen by hand, because Robolectric does not
        // pass results between activities on its own. The home screen then loads the list.
        shadowOf(home).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Two cards plus the footer row, so the adapter holds three entries.
        ListAdapter cards = waitForCards(home, 2);

        View first = cards.getView(0, null, null);
        // texts joins the values in the order of the ids: title, number, saldo, currency, pending
        // amount, its currency and holder.
        assertEquals("Festival|QR-1|12.5|CHF|20.0|CHF|guest", texts(first, R.id.card_title, R.id.card_item_number,
                R.id.card_amount, R.id.card_currency, R.id.card_pending_status, R.id.card_pending_currency, R.id.account_holder));
        // Only the format is checked, since the time shown depends on the data and is not fixed.
        assertTrue(text(first, R.id.card_date_time).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.card_pending_container).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.card_blocked).getVisibility());
        View second = cards.getView(1, null, null);
        assertEquals(View.GONE, second.findViewById(R.id.card_pending_container).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.card_blocked).getVisibility());
        // Two rows are listed but the payment manager counts one, so the blocked QR-2 is left out
        // of the count.
        assertEquals(1, LeaApp.getInstance().getPaymentManager().getRegisteredCardsCount());

        View actions = first.findViewById(R.id.extra_actions_container);
        // Clicking the card toggles its action area: the first click shows it and the second hides
        // it.
        first.findViewById(R.id.card_container).performClick();
        assertEquals(View.VISIBLE, actions.getVisibility());
        first.findViewById(R.id.card_container).performClick();
        assertEquals(View.GONE, actions.getVisibility());

        // Pausing and resuming reloads the list. With the cards URL failing, the reload ends in
        // the technical error dialog.
        backend.setFailing("paymentUrls.getRegisteredCardsUrl", true);
        controller.pause().resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(home.getString(R.string.dialog_technicalError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aLoginElsewhereKeepsTheLoggedOutScreenUntilTheItemOpensAgain() {
        // The list opens before any login, so the logged-out view is shown.
        ActivityController<HomeActivity> controller = openCards();
        HomeActivity home = controller.get();
        // Logs in directly through the account manager, not through the screen's login button.
        logIn();
        controller.pause().resume();
        // Waits a full second of wall time, so any reload that the login or resume could start has
        // had time to run before the assertion.
        long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later);
        // The logged-out view must still be shown. Only selecting the drawer item again loads the
        // one card.
        assertTrue(home.findViewById(R.id.logged_out_login_button).isShown());
        home.selectItemFromDrawer("cashless");
        waitForCards(home, 1);
    }

    @Test
    public void registeringScansTheCodeNamesTheCardAndListsItWhileFewerThanFiveCardsAreActive() {
        logIn();
        // With setUp's QR-1, cards QR-2 to QR-4 give the guest four activated cards.
        for (int i = 2; i <= 4; i++) {
            backend.addCard(userId, "QR-" + i, "Card " + i, 0, 200, "ACTIVATED");
        }
        // Blocked QR-5 brings the list to five rows while only four cards are active.
        backend.addCard(userId, "QR-5", "Blocked", 0, 200, "BLOCKED");
        // A card with no owner and no name, which the scan below registers to the guest.
        backend.addCard(null, "QR-NEW", null, 0, 200, "ACTIVATED");
        ActivityController<HomeActivity> controller = openCards();
        HomeActivity home = controller.get();
        // The footer comes after the five card rows, at index 5, and holds the register button.
        waitForCards(home, 5).getView(5, null, null).findViewById(R.id.register_card).performClick();
        Intent registration = shadowOf(home).getNextStartedActivity();
        assertEquals(PaymentCardRegistrationActivity.class.getName(), registration.getComponent().getClassName());

        PaymentCardRegistrationActivity register = Robolectric.buildActivity(PaymentCardRegistrationActivity.class, registration).setup().get();
        Intent scan = shadowOf(register).getNextStartedActivity();
        // The reason extra tells the scanner it was opened for registration, which decides what it
        // does with a scanned code.
        assertEquals(ScannerActivity.INTENT_ORIGIN_REGISTRATION, scan.getStringExtra(ScannerActivity.INTENT_REASON));
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        scanner.handleResult(scanned("QR-NEW"));
        // Confirms the scanned code in the dialog. The scanner then finishes with the code as its
        // result.
        clickDialogButton(R.id.dialogPositiveButton);
        assertTrue(scanner.isFinishing());
        // Passes the scanner's result back to the registration screen by hand. That fills its card
        // number field.
        shadowOf(register).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("QR-NEW", text(register.getWindow().getDecorView(), R.id.registration_card_number));
        ((TextView) register.findViewById(R.id.registration_card_name)).setText("Backup");
        register.findViewById(R.id.registration_register_button).performClick();
        waitFor(register::isFinishing);

        controller.pause().resume();
        // Six cards now, and QR-NEW is listed last under the name typed into the form.
        ListAdapter cards = waitForCards(home, 6);
        assertEquals("Backup", text(cards.getView(5, null, null), R.id.card_title));
        // There are five active cards now, so the footer's register button at index 6 opens
        // nothing and only shows the limit toast.
        cards.getView(6, null, null).findViewById(R.id.register_card).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.limit_registered_cards), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanningForTopUpOpensTopUpForTheCardScanAgainRestartsTheCameraAndDenialCloses() {
        logIn();
        HomeActivity home = openCards().get();
        // With one card, the footer and its scan button are at index 1.
        waitForCards(home, 1).getView(1, null, null).findViewById(R.id.scan_card).performClick();
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(ScannerActivity.INTENT_ORIGIN_TOP_UP, scan.getStringExtra(ScannerActivity.INTENT_REASON));
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        // The scanner view gets its camera preview as a child once it starts. Keeping the first
        // child lets the test see it replaced.
        ZBarScannerView camera = scanner.findViewById(R.id.scanner_view);
        waitFor(() -> camera.getChildCount() > 0);
        View preview = camera.getChildAt(0);
        scanner.handleResult(scanned("QR-1"));
        // The negative button means scan again. The camera restarts, so the preview child becomes
        // a new view.
        clickDialogButton(R.id.dialogNegativeButton);
        waitFor(() -> camera.getChildAt(0) != preview);
        scanner.handleResult(scanned("QR-1"));
        clickDialogButton(R.id.dialogPositiveButton);
        // The top-up screen starts only after the card has been looked up, so the test polls for
        // it instead of reading it at once.
        waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        Intent topUp = shadowOf(scanner).getNextStartedActivity();
        assertEquals(TopUpCardActivity.class.getName(), topUp.getComponent().getClassName());
        RegisteredCardModel card = (RegisteredCardModel) topUp.getSerializableExtra(TopUpCardActivity.INTENT_CARD);
        // The card handed to the top-up screen is QR-1 as the backend returns it: name Festival,
        // saldo 12.5.
        assertEquals("Festival 12.5", card.getCardName() + " " + card.getSaldo());

        // With the permission denied, the scanner asks for it, and the request is answered with a
        // denial by hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScannerActivity denied = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.camera_permission_denied_title), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialogTitle));
        // The positive button of the denial dialog closes the scanner.
        clickDialogButton(R.id.dialogPositiveButton);
        assertTrue(denied.isFinishing());
    }

    @Test
    public void blockingNeedsTheTickBlocksAtTheBackendAndStaysOpenOnFailure() {
        logIn();
        // rowAction expands the first row, clicks block and returns the intent for the block
        // screen.
        Intent intent = rowAction(openCards().get(), R.id.block_card);
        BlockCardActivity block = Robolectric.buildActivity(BlockCardActivity.class, intent).setup().get();
        Button confirm = block.findViewById(R.id.confirm_block);
        CheckBox tick = block.findViewById(R.id.confirm_block_checkbox);
        // Confirm stays disabled until the tick box is checked, and unchecking disables it again.
        assertFalse(confirm.isEnabled());
        tick.setChecked(true);
        assertTrue(confirm.isEnabled());
        tick.setChecked(false);
        assertFalse(confirm.isEnabled());
        tick.setChecked(true);

        // A failing block call shows an error dialog, keeps the screen open and leaves the card
        // activated at the backend.
        backend.setFailing("paymentUrls.blockCardUrl", true);
        confirm.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(block.isFinishing());
        assertEquals("ACTIVATED", backend.getCardStatus("QR-1"));
        backend.setFailing("paymentUrls.blockCardUrl", false);
        // The same click with the backend answering finishes the screen and blocks the card.
        confirm.performClick();
        waitFor(block::isFinishing);
        assertEquals("BLOCKED", backend.getCardStatus("QR-1"));
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void theHistoryShowsTheCardsTransactions() {
        logIn();
        // Two transactions on QR-1, one spending and one top-up, listed in this order with sign
        // and currency.
        backend.addCardTransaction("QR-1", "Drinks", -6.5);
        backend.addCardTransaction("QR-1", "Top-up", 20);
        Intent intent = rowAction(openCards().get(), R.id.view_transactions);
        TransactionsActivity history = Robolectric.buildActivity(TransactionsActivity.class, intent).setup().get();
        ListView list = history.findViewById(R.id.list_view);
        // Transactions load asynchronously, so the adapter count is polled.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Drinks: -6.5 CHF|Top-up: 20.0 CHF", text(list.getAdapter().getView(0, null, list), R.id.item_title)
                + "|" + text(list.getAdapter().getView(1, null, list), R.id.item_title));
    }

    @Test
    public void reclaimingAsksTheBackendFirstThenPaysTheSaldoOutToTheGivenAccount() {
        logIn();
        HomeActivity home = openCards().get();
        // With reimbursement off, the reclaim action shows an alert and starts no activity, so
        // rowAction returns null.
        backend.setReimbursementAvailable(false);
        assertNull(rowAction(home, R.id.reclaim_credit));
        assertEquals("Reimbursement is not available at the moment", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        backend.setReimbursementAvailable(true);
        Intent intent = rowAction(home, R.id.reclaim_credit);
        ReclaimCreditActivity reclaim = Robolectric.buildActivity(ReclaimCreditActivity.class, intent).setup().get();
        ((TextView) reclaim.findViewById(R.id.reclaim_first_name)).setText("Anna");
        ((TextView) reclaim.findViewById(R.id.reclaim_name)).setText("Muster");
        ((TextView) reclaim.findViewById(R.id.reclaim_iban)).setText("CH9300762011623852957");
        // The payout the backend records carries the card, both names, the account and the full
        // saldo of 12.5. Afterwards the card's saldo is 0.
        reclaim.findViewById(R.id.reclaim_button).performClick();
        waitFor(reclaim::isFinishing);
        Map<String, String> payout = backend.getReimbursements().get(0);
        assertEquals("QR-1 Anna Muster CH9300762011623852957 12.5", payout.get("cardQrCode") + " " + payout.get("firstName")
                + " " + payout.get("name") + " " + payout.get("iban") + " " + payout.get("amount"));
        assertEquals(0, backend.getSaldo("QR-1"), 0);
    }

    /**
     * Logs the guest in directly, skipping the login screen, for tests that start logged in.
     */
    private void logIn() {
        LeaApp.getInstance().getAccountManager().logIn(userId, "guest");
    }

    /**
     * Builds and resumes the home screen and selects the cashless item. It then runs the main
     * looper so the fragment switch is done before the caller looks for views.
     */
    private static ActivityController<HomeActivity> openCards() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.get().selectItemFromDrawer("cashless");
        idle();
        return controller;
    }

    /**
     * The card list's adapter once it holds the count of cards (the footer comes after them).
     */
    private static ListAdapter waitForCards(Activity home, int count) {
        // The list view exists only once the logged-in fragment is shown, so the poll tolerates
        // its absence. The + 1 adds the footer: waitForCards(home, 5) waits for six entries.
        waitFor(() -> home.findViewById(R.id.list_view) != null
                && ((ListView) home.findViewById(R.id.list_view)).getAdapter().getCount() == count + 1);
        return ((ListView) home.findViewById(R.id.list_view)).getAdapter();
    }

    /**
     * Clicks the action of the first card's row and returns the screen it opens, if any.
     */
    private static Intent rowAction(HomeActivity home, int buttonId) {
        // The latest dialog before the click is kept, so a dialog opened by the action can be told
        // apart from an older one.
        AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        View row = waitForCards(home, 1).getView(0, null, null);
        // Row actions stay hidden until the card is expanded, so the row is clicked first.
        row.findViewById(R.id.card_container).performClick();
        row.findViewById(buttonId).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != shownBefore);
        // Returns null when the action only opened a dialog, as in the reclaim test.
        return shadowOf(home).getNextStartedActivity();
    }

    private static Result scanned(String text) {
        // A result with only its contents set is enough for handleResult.
        Result result = new Result();
        result.setContents(text);
        return result;
    }

    private static void clickDialogButton(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        // Dialog buttons post work to the main looper, so that work is run before the test checks
        // the outcome.
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String texts(View view, int... ids) {
        StringBuilder joined = new StringBuilder();
        for (int id : ids) {
            // The separator goes only before the second and later values: two fields reading a and
            // b give "a|b".
            joined.append(joined.length() > 0 ? "|" : "").append(text(view, id));
        }
        return joined.toString();
    }

    private static void idle() {
        // Runs everything queued on the main looper. Needed where the test checks results right
        // after a call instead of polling.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
