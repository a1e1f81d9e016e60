package me.zennerel.core.model;

/**
 * The result string of the Alipay SDK's PayTask.pay, split into its parts. The string reads
 * "resultStatus={9000};result={...};memo={...}"; resultStatus and memo are kept, and a missing one
 * stays "".
 */
public class AliPayResult {
    public String resultStatus = "";
    public String memo = "";

    public AliPayResult(String raw) {
        if (raw == null) {
            return;
        }
        for (String part : raw.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            // The value is wrapped in braces: "{9000}" gives "9000".
            if (value.startsWith("{") && value.endsWith("}")) {
                value = value.substring(1, value.length() - 1);
            }
            if ("resultStatus".equals(key)) {
                resultStatus = value;
            } else if ("memo".equals(key)) {
                memo = value;
            }
        }
    }
}
