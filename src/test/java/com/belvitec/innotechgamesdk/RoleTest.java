/*
 * Runs one script against createOrLoginRole and against updateRole and checks what each adds. Both
 * refuse an empty role name and a call before login. After login, both send the role to the server
 * and store the server id and role id in three shared models. createOrLoginRole also makes an init
 * request and logs a login event to Adjust and AppsFlyer on each call. createRole sends no role
 * request and only tracks.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.model.CommonExtraModel;
import com.belvitec.innotechgamesdk.model.CommonModel;
import com.belvitec.innotechgamesdk.model.CommonOrderModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class RoleTest extends LoggedInTestBase {

    /**
     * Lets the one script call either method, with the fixed server arguments bound in a lambda.
     */
    interface RoleCall {
        void call(String roleid, String rolename, Got listener);
    }

    /** Server id and role id as each of the three common models will send them. */
    private static String stored() {
        StringBuilder ids = new StringBuilder();
        for (Object model : new Object[]{CommonModel.getInstance(), CommonExtraModel.getInstance(), CommonOrderModel.getInstance()}) {
            // Serializes each model with Gson to read the fields by their JSON names, so the three
            // types need no shared getter.
            JsonObject json = new Gson().toJsonTree(model).getAsJsonObject();
            // For example, server s1 and role 77 in each model give "s1/77 s1/77 s1/77" after the
            // trim.
            ids.append(json.get("serverid").getAsString()).append('/').append(json.get("roleid").getAsInt()).append(' ');
        }
        return ids.toString().trim();
    }

    /** Checks before login, logs in, then reports role "hero" without a roleid and "mage" with roleid 77 on server s1. */
    private void reportsRoles(RoleCall role) throws Exception {
        // The empty name fails with the name error even while logged out.
        assertGot(400000, R.string.uh_error_rolename_empty, call(l -> role.call(null, "", l)));
        assertGot(400000, R.string.uh_error_token, call(l -> role.call(null, "hero", l)));
        login();
        // Neither refused call sent a role request.
        assertNull(server.lastRequest("rolename"));

        assertGot(200, R.string.uh_success_create_role, call(l -> role.call("", "hero", l)));
        Map<String, String> seen = server.lastRequest("rolename");
        assertEquals("hero", seen.get("rolename"));
        // A missing role id is left out of the request, while the models hold role id 1.
        assertFalse(seen.containsKey("roleid"));
        assertEquals("s1/1 s1/1 s1/1", stored());
        call(l -> role.call("77", "mage", l));
        assertEquals("77", server.lastRequest("rolename").get("roleid"));
        assertEquals("s1/77 s1/77 s1/77", stored());
    }

    @Test
    public void createOrLoginRoleStoresTheRoleRefreshesTheTokenAndTracks() throws Exception {
        reportsRoles((roleid, rolename, l) -> InnotechMethod.createOrLoginRole(game, "s1", "Server 1", roleid, rolename, l));
        // Waits for the second init request, one for each of the two calls.
        idleUntil(() -> server.requests("init").size() == 2);
        assertEquals(List.of("lgr001", "lgr001"), adjustTokens());
        assertEquals(List.of("GameLogin", "GameLogin"), appsFlyerEvents());
    }

    @Test
    public void updateRoleOnlyStoresTheRoleAndCreateRoleOnlyTracks() throws Exception {
        reportsRoles((roleid, rolename, l) -> InnotechMethod.updateRole(game, "s1", "Server 1", roleid, rolename, l));
        InnotechMethod.createRole(game, "s1", "mage");
        // createRole takes no listener, so the test sleeps and idles to let its work finish.
        Thread.sleep(200);
        idle();
        assertEquals(2, server.requests("rolename").size());
        assertNull(server.lastRequest("init"));
        assertEquals(List.of("crr001"), adjustTokens());
        assertEquals(List.of("createRole"), appsFlyerEvents());
    }
}
