/*
 * Camera screen that reads a QR code and, once the user confirms, acts according to the
 * INTENT_REASON extra: it either returns the code to the activity that started it, or looks the
 * card up and opens the top-up screen. The lifecycle drives the scanner: create and resume
 * register this activity as the result handler, resume also asks for camera permission and starts
 * the camera, and pause stops it. A decoded code arrives in handleResult, which shows a dialog
 * offering to continue or to scan again. The userDeclinedPermission flag, set only when the
 * permission answer is negative, stops both further prompts and camera starts.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScannerActivity extends ToolbarActivity implements ZBarScannerView.ResultHandler {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * results carrying any other code are ignored.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 2;

    public static final String INTENT_REASON = "intent-reason";
    public static final String INTENT_ORIGIN_REGISTRATION = "origin-registration";
    public static final String INTENT_ORIGIN_TOP_UP = "origin-top-up";

    public static final String INTENT_KEY_SCANNED_QR_CODE = "scanned_qr_code";

    private ZBarScannerView mScannerView;

    /**
     * Stays false until a camera permission request comes back denied or empty, and is never
     * reset. Once it is set, this activity instance neither asks again nor starts the camera.
     */
    private boolean userDeclinedPermission = false;

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        mScannerView = findViewById(R.id.scanner_view);
        mScannerView.setResultHandler(this);
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.scanner_activity);
    }

    @Override
    protected void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();

        // The permission request is asynchronous, so startCamera below runs before the user
        // answers; only a denial already recorded in userDeclinedPermission keeps the camera off.
        checkForCameraPermission();
        mScannerView.setResultHandler(this);
        if (!userDeclinedPermission) {
            mScannerView.startCamera();
        }
    }

    @Override
    protected void onPauseExceptionSafe() {
        super.onPauseExceptionSafe();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        DialogHelper dialogHelper = new DialogHelper();

        dialogHelper.showCardRegistrationDialog(this, getString(R.string.card_title), R.drawable.refresh_button,
                getString(R.string.card_number) + ":\n " + rawResult.getContents(), getString(R.string.next_button),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For INTENT_ORIGIN_REGISTRATION, the raw scanned string goes back to the
                        // caller under INTENT_KEY_SCANNED_QR_CODE and this screen closes. For
                        // INTENT_ORIGIN_TOP_UP, the screen stays open underneath the next one. Any
                        // other reason leaves the button doing nothing.
                        String intentReason = getIntent().getStringExtra(INTENT_REASON);
                        if (intentReason.equals(INTENT_ORIGIN_REGISTRATION)) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra(INTENT_KEY_SCANNED_QR_CODE, rawResult.getContents());
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } else if (intentReason.equals(INTENT_ORIGIN_TOP_UP)) {
                            // The top-up screen needs a full RegisteredCardModel rather than just
                            // the scanned code. The code is therefore wrapped in a CardIdModel and
                            // the card's current status is fetched first, and the returned model
                            // becomes TopUpCardActivity's INTENT_CARD extra.
                            CardIdModel qrCodeUid = new CardIdModel();
                            qrCodeUid.setCardQrCode(rawResult.getContents());

                            //should refresh card to have latest status
                            LeaApp.getInstance().getPaymentManager().getCardStatus(qrCodeUid, new FutureCallback<RegisteredCardModel>() {
                                @Override
                                public void onSuccess(@Nullable RegisteredCardModel result) {
                                    Intent intent = new Intent(ScannerActivity.this, TopUpCardActivity.class);
                                    intent.putExtra(TopUpCardActivity.INTENT_CARD, result);
                                    startActivity(intent);
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    PaymentUtils.showErrorDialog(ScannerActivity.this, t.getMessage());
                                }
                            });
                        }
                    }
                }, getString(R.string.scan_button), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The scan-again button re-registers this activity and restarts the
                        // camera, so a further code can be decoded into handleResult.
                        mScannerView.setResultHandler(ScannerActivity.this);
                        mScannerView.startCamera();
                    }
                });
    }

    private void checkForCameraPermission() {
        //if the user previously declined manually let him, he needs to grant it trough the settings
        //the device will notify by itself, that permission was denied
        if (!userDeclinedPermission) {
            // A request is made only while the permission is not yet granted, so a device that
            // already granted it goes straight to the camera start in resume.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        PERMISSION_REQUEST_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty grantResults array, which the platform returns when the request is
            // interrupted, is treated the same as an explicit denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //camera permission denied, notify user, that his action is necessary
                userDeclinedPermission = true;
                //notify - cant scan
                DialogHelper dialogHelper = new DialogHelper();
                // The dialog's only button closes the scanner, because without the camera this
                // screen cannot scan.
                dialogHelper.showCardRegistrationDialog(this, getString(R.string.camera_permission_denied_title), R.drawable.refresh_button,
                        getString(R.string.camera_permission_denied_text), getString(R.string.next_button),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
            }
        }
    }
}
