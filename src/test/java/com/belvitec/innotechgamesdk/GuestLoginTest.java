package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class GuestLoginTest extends SdkTestBase {

    @Test
    public void guestLoginThroughTheLoginWindow() throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        AtomicReference<LoginResultModel> result = new AtomicReference<>();
        InnotechMethod.showLoginWindow(game, (c, msg, data) -> {
            result.set(data);
            code.set(c);
        });
        idle();
        click(latestDialog(), R.id.tv_tourists);
        idleUntil(() -> code.get() != null);

        assertEquals(Integer.valueOf(200), code.get());
        assertNotNull(result.get().getUid());
        assertEquals("1", server.lastRequest("reg").get("visitor"));
        List<AccountModel> saved = AccountModel.listAll(AccountModel.class);
        assertEquals(1, saved.size());
        assertEquals(result.get().getUsername(), saved.get(0).getUsername());
    }
}
