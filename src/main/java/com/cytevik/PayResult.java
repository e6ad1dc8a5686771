/*
 * Splits the payment result text into its resultStatus and result values; both stay empty strings
 * when the input is null or a key is absent.
 */
package com.cytevik;

/**
 * 支付宝返回的结果: resultStatus={...};memo={...};result={...}
 */
public class PayResult {
    private String resultStatus = "";
    private String result = "";

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        int start = rawResult.indexOf("resultStatus={");
        if (start >= 0) {
            start += "resultStatus={".length();
            // The status ends at the first '}' after its opening brace, e.g.
            // "resultStatus={9000};memo={}" gives "9000".
            resultStatus = rawResult.substring(start, rawResult.indexOf('}', start));
        }
        start = rawResult.indexOf("result={");
        if (start >= 0) {
            // The result runs to the last '}' in the whole text, so braces inside the result value
            // are kept.
            result = rawResult.substring(start + "result={".length(), rawResult.lastIndexOf('}'));
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
