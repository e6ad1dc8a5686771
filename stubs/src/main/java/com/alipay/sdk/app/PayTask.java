/*
 * Stand-in for Alipay's pay SDK (a billing service, not rebuilt): pay answers unpaid
 * (resultStatus 6001, cancelled) unless a test's own call has set another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String resultStatus = "6001";
    public static String lastOrderString;

    public PayTask(Activity activity) {
    }

    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /**
     * Alipay's PayTask runs its payment flow; this only records the order string and echoes it as
     * result, with status 6001 unless set.
     */
    public String pay(String orderString, boolean showLoading) {
        lastOrderString = orderString;
        return "resultStatus={" + resultStatus + "};memo={};result={" + orderString + "}";
    }
}
