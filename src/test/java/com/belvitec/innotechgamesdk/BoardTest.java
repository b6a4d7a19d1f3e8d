/*
 * Checks that each board type opened after a guest login replaces the chooser with its notice,
 * without reporting the login. On each pass the test restarts GameServer with a board of that
 * type, repoints SDKConfig.BASE_URL and clears saved accounts, so showLoginWindow opens the
 * chooser. It then checks the notice's title and its confirm label. Finally it confirms the last
 * notice and expects the login to be reported.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;

import org.junit.Test;

import gameserver.GameServer;

/** After a login, a board notice of each type opens as the login dialog instead of reporting the login. */
public class BoardTest extends SdkTestBase {
    private Integer code;
    private LoginResultModel data;

    @Test
    public void eachBoardTypeOpensItsNotice() throws Exception {
        int[] types = {1, 2, 3, 99};
        int[] confirmLabels = {R.string.uh_label_exit_game, R.string.uh_label_update, R.string.uh_label_download_update, R.string.uh_enter_game};
        for (int i = 0; i < types.length; i++) {
            server.stop();
            // The JSON passed to the new server is the board data it returns, with this pass's
            // type and title.
            server = new GameServer(0, "{\"board_type\":" + types[i] + ",\"board_title\":\"Notice " + types[i] + "\"}", null);
            SDKConfig.BASE_URL = server.baseUrl();
            // With no saved accounts, showLoginWindow opens the chooser with its guest button
            // instead of the quick login.
            AccountModel.deleteAll(AccountModel.class);
            InnotechMethod.showLoginWindow(game, (c, m, d) -> {
                code = c;
                data = d;
            });
            idle();
            Dialog chooser = ConstantsValues.loginDialog;
            click(chooser, R.id.tv_tourists);
            // The wait ends once the guest login and board check have replaced the chooser with
            // the notice.
            idleUntil(() -> ConstantsValues.loginDialog != chooser);

            Dialog notice = ConstantsValues.loginDialog;
            // A null code shows that a notice holds back the login report.
            assertNull(code);
            assertTrue(InnotechMethod.loginWindowIsShowing());
            assertEquals("Notice " + types[i], ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
            assertEquals(game.getString(confirmLabels[i]), ((TextView) notice.findViewById(R.id.tv_confirm)).getText().toString());
        }
        // The last type is 99, whose PreStartUpNoticeDialog reports 200 and closes on confirm.
        click(ConstantsValues.loginDialog, R.id.tv_confirm);
        assertEquals(Integer.valueOf(200), code);
        assertEquals(InnotechMethod.getUid(), data.getUid());
        assertFalse(InnotechMethod.loginWindowIsShowing());
    }
}
