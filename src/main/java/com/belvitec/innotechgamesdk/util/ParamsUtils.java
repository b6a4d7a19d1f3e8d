package com.belvitec.innotechgamesdk.util;

import com.belvitec.innotechgamesdk.constants.ConstantsValues;

import java.util.Map;

/**
 * Adds the logged-in user's identity to request parameters.
 */
public class ParamsUtils {

    /**
     * Puts uid, token and username of ConstantsValues.userModel; adds nothing before a login.
     */
    public static void setUserParams(Map<String, String> params) {
        if (ConstantsValues.userModel != null) {
            params.put("uid", ConstantsValues.userModel.getUid());
            params.put("token", ConstantsValues.userModel.getToken());
            params.put("username", ConstantsValues.userModel.getUsername());
        }
    }
}
