// Stand-in for the Alipay SDK's payment call (a billing service: no Alipay app, cashier page or server here).
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The user leaves the cashier unpaid (result status 6001) unless a test's own setNextPayment(true)
 * said that the next payment goes through: then, as Alipay's server does, the order named by the
 * order string (out_trade_no) is reported paid to its notify_url, and the result status is 9000.
 */
public class PayTask {
    private static volatile boolean payNext;

    public PayTask(Activity activity) {
    }

    /** Stand-in only: whether the next pay() is paid. */
    public static void setNextPayment(boolean paid) {
        payNext = paid;
    }

    /** Blocks like the SDK until the cashier closes; call off the main thread. */
    public synchronized String pay(String orderInfo, boolean showLoading) {
        boolean paid = payNext;
        payNext = false;
        if (!paid) {
            return "resultStatus={6001};memo={用户中途取消};result={}";
        }
        Map<String, String> order = new HashMap<>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                order.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        try {
            HttpURLConnection notice = (HttpURLConnection) new URL(order.get("notify_url")).openConnection();
            notice.setRequestMethod("POST");
            notice.setDoOutput(true);
            notice.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = notice.getOutputStream()) {
                out.write(("out_trade_no=" + URLEncoder.encode(order.get("out_trade_no"), "UTF-8")
                        + "&trade_status=TRADE_SUCCESS").getBytes(StandardCharsets.UTF_8));
            }
            if (notice.getResponseCode() != 200) {
                return "resultStatus={4000};memo={订单支付失败};result={}";
            }
        } catch (IOException | RuntimeException e) {
            return "resultStatus={6002};memo={网络连接出错};result={}";
        }
        return "resultStatus={9000};memo={};result={\"out_trade_no\":\"" + order.get("out_trade_no") + "\"}";
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
