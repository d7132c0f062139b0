/*
 * Game-side helpers for a channel check on start movies, help and notice display on the UI thread,
 * a debug user-id label, and IAP tracking into Swrve. The UI helpers take the current activity
 * from Sylarix.getActivity() and post their work to its UI thread. showNoticeDialog keeps the
 * highest notice number seen in preferences under "notice_num", so each notice number is shown at
 * most once. trackIAP packs the purchase into a JSON payload, reads it back, and reports the SKU
 * with its configured price and a reward to Swrve.
 */
package com.sylarix.township;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixActivity;
import com.sylarix.lib.SylarixBilling;
import com.sylarix.lib.SylarixSwrve;
import com.sylarix.lib.WebFragment;
import com.sylarix.township.lib.Iap;
import com.sylarix.township.lib.Settings;
import com.swrve.sdk.SwrveIAPRewards;

import org.json.JSONException;
import org.json.JSONObject;

public class AnyMisc {


    /**
     * Start movies are skipped only for channel id "111536". Any other id, including null, returns
     * true.
     */
    public static boolean isShowStartMovies() {
        String channelId = AnyChannel.nativeGetChannelId();
        if ("111536".equals(channelId))
            return false;

        return true;
    }

    public static void showHelp() {
        final SylarixActivity activity = Sylarix.getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebFragment.Show("file:///android_asset/help/help-zh.html");
            }
        });
    }

    public static void showNoticeDialog(final String inTitle, final String inContent, final int inNum) {

        final SylarixActivity activity = Sylarix.getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CkLog.dd("AnyMisc syncNoticeInfo, title:%s, content:%s, num:%s", inTitle, inContent, inNum);
                // The stored number defaults to 0, so the first positive notice always shows. If 3
                // is stored and inNum is 4, then 4 is saved and the dialog shows. A second call
                // with 4 is skipped. The number is saved before the dialog is shown.
                long localNum = Sylarix.getPreferences().getLong("notice_num", 0);
                if (localNum < inNum) {
                    Sylarix.getPreferences().edit().putLong("notice_num", inNum).apply();
                    AnyChannel.showNoticeDialog(inTitle, inContent);
                }
            }
        });
    }

    public static TextView getDebugUserId(Activity inActivity) {
        final TextView textView = new TextView(inActivity);
        // After 5000 ms a background thread reads "debug_userId" away from the UI thread. The text
        // is then posted back to the view, because the view must be updated on its own thread. An
        // empty value leaves the placeholder text in place.
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        final String debugUserId = AnyChannel.getCommValueForKey("debug_userId");
                        if (debugUserId.length() > 0) {
                            textView.post(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setText("调试UserId:" + debugUserId);
                                }
                            });
                        }
                    }
                }.start();
            }
        }, 5000);
        textView.setText("调试读取数据");
        textView.setTextSize(16);
        textView.setTextColor(Color.RED);
        textView.getPaint().setFakeBoldText(true);
        // These are FrameLayout params: centred horizontally, with a 20 px top margin, matching a
        // FrameLayout parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = 20;
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    public static void trackIAP(String orderId, String skuId, String type, int amount, int level) {

        CkLog.dd("AnyMisc trackIAP, orderId:%s, type:%s, amount:%s", orderId, type, amount);

        try {
            JSONObject json = new JSONObject();
            json.put("amount", amount);
            json.put("game_level", level);
            json.put("product_id", skuId);
            json.put("product_type", type);

            // The SKU is lowercased before the price lookup, so "Gem_Pack" is looked up as
            // "gem_pack".
            String sku = skuId.toLowerCase();
            SylarixBilling.PurchaseDetails details = new SylarixBilling.PurchaseDetails(sku, json.toString(), orderId);

            // Any exception from the payload parsing, the price lookup or the Swrve call is logged
            // through CkLog.de and not rethrown.
            try {
                // The type and amount are read back from the payload built just above, so they
                // equal the type and amount arguments.
                JSONObject payload = new JSONObject(details.getPayload());

                CkLog.dd("AnyMisc trackIAP, purchase.getSku():%s", details.getSku());
                Iap.CurrencyPrice currencyPrice = Settings.iap.getCurrencyPrice(details.getSku());
                String type_iap = payload.getString("product_type");
                int amount_iap = payload.getInt("amount");

                SwrveIAPRewards swrveIAPRewards = new SwrveIAPRewards(type_iap, amount_iap);
                CkLog.dd("AnyMisc trackIAP, getSku:%s, getPrice:%s, getCurrencyCode:%s, reward:%s", details.getSku(), currencyPrice.getPrice(),
                        currencyPrice.getCurrencyCode(), swrveIAPRewards);
                SylarixSwrve.trackIAP("chukong", details.getSku(), currencyPrice.getPrice(), currencyPrice.getCurrencyCode(), swrveIAPRewards, null, null);
            } catch (Exception ex) {
                CkLog.de("trackIap error", ex);
            }
        } catch (JSONException e) {
            // should not happen
        }
    }
}
