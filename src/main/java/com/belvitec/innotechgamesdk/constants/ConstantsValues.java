/*
 * Mutable static state shared across the SDK: the signed-in user, the chosen server, the open
 * login and pay dialogs and a heartbeat count that starts at 0.
 */
package com.belvitec.innotechgamesdk.constants;

import android.app.Dialog;

import com.belvitec.innotechgamesdk.model.ServerInfoModel;
import com.belvitec.innotechgamesdk.model.UserModel;

/**
 * Shared runtime state.
 */
public class ConstantsValues {

    public static UserModel userModel;

    public static ServerInfoModel serverInfoModel;

    public static Dialog loginDialog;

    public static Dialog payDialog;

    public static int heartbeatsNumber;
}
