// Stand-in for Google Play's in-app billing service, which can't run here: a local service whose
// buy answer is always "user cancelled" (RESPONSE_CODE 1, no BUY_INTENT), so a buy attempt never
// ends in a purchase. Only a test may switch it to answer paid, with setAnswerPaid(true).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class BillingServiceStandIn extends Service {

    private static volatile boolean answerPaid = false;

    /**
     * For tests only. When paid, getBuyIntent answers RESPONSE_CODE 0 with a BUY_INTENT; the
     * test itself delivers the purchase result to the activity.
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle answer = new Bundle();
            if (!answerPaid) {
                answer.putInt("RESPONSE_CODE", 1);
                return answer;
            }
            Intent buy = new Intent().setPackage(getPackageName());
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(BillingServiceStandIn.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
