/*
 * Static hub that wires the SDK to the host activity. init opens the Sugar ORM context, fills the
 * six common-parameter singletons from the activity, creates the Google, Facebook, Naver and
 * Google Pay plugin objects, and last reports the app start through InnotechMethod.appstart. The
 * lifecycle methods only relay to those plugin objects, so they need init to have run; before it
 * the fields are null and a relay throws NullPointerException. naverUser receives none of the
 * relayed callbacks.
 */
package com.belvitec.innotechgamesdk;

import android.app.Activity;
import android.content.Intent;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.model.CommonBaseModel;
import com.belvitec.innotechgamesdk.model.CommonBoardModel;
import com.belvitec.innotechgamesdk.model.CommonExtraModel;
import com.belvitec.innotechgamesdk.model.CommonModel;
import com.belvitec.innotechgamesdk.model.CommonOrderModel;
import com.belvitec.innotechgamesdk.model.CommonStartModel;
import com.belvitec.innotechgamesdk.plugin.FacebookUser;
import com.belvitec.innotechgamesdk.plugin.GooglePay;
import com.belvitec.innotechgamesdk.plugin.GoogleUser;
import com.belvitec.innotechgamesdk.plugin.NaverUser;
import com.orm.SugarContext;

/**
 * SDK entry: the game calls init from its Activity and forwards the activity callbacks here.
 */
public class InnotechSDK {

    /**
     * Plugin objects set by init, replaced on every later init call and null before the first.
     */
    public static GooglePay googlePay;
    public static GoogleUser googleUser;
    public static FacebookUser facebookUser;
    public static NaverUser naverUser;

    public static void init(Activity activity) {
        SugarContext.init(activity);

        CommonModel.getInstance().init(activity);
        CommonStartModel.getInstance().init(activity);
        CommonBoardModel.getInstance().init(activity);
        CommonBaseModel.getInstance().init(activity);
        CommonExtraModel.getInstance().init(activity);
        CommonOrderModel.getInstance().init(activity);

        googleUser = new GoogleUser(activity);
        facebookUser = new FacebookUser(activity);
        naverUser = new NaverUser(activity);
        googlePay = new GooglePay(activity);

        // Runs after the common models and plugins are in place.
        InnotechMethod.appstart(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        googleUser.onActivityResult(requestCode, resultCode, data);
        facebookUser.onActivityResult(requestCode, resultCode, data);
        googlePay.onActivityResult(requestCode, resultCode, data);
    }

    public static void onStart() {
        googleUser.onStart();
    }

    public static void onStop() {
        googleUser.onStop();
    }

    public static void onDestroy() {
        googlePay.onDestroy();
    }
}
