// Stand-in for the UnionPay payment SDK, which no registry serves. It starts, for a result, an Intent
// that carries the order's tn and the server mode, and never pays or reports a payment itself: the
// UnionPay app answers the calling Activity's onActivityResult with a "pay_result" extra.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    private static final String ACTION_PAY = "com.unionpay.uppay.PAY";
    private static final int REQUEST_CODE = 10;

    public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(ACTION_PAY);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
