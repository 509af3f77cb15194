/*
 * Tests the Parse-backed remote objects against the fake server from TestSupport.
 * GFRemoteObjectParse is a writable object kept per owner: its lookup result reaches onFindObject
 * as (pointer, code), and the tests observe code 2 when a row is created, 1 when one is found and
 * -1 on a query error. GFRemoteDBObjectParse is read-only and reports through
 * ShadowRemoteDBObject.calls as "findObject <code> <pointer>", first from cache and then from the
 * network. @Before keeps the FacebookEngine that startApp builds, used for logging in, and empties
 * the shadow's call list.
 */
package com.talmedor.game.MSInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseUser;
import com.talmedor.game.FacebookEngine;
import com.talmedor.game.ShadowRemoteDBObject;
import com.talmedor.game.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseTest extends TestSupport {
    private FacebookEngine engine;

    @Before
    public void start() {
        List<FacebookEngine> made = new ArrayList<>();
        startApp(made);
        // startApp fills the list; the test uses its first engine.
        engine = made.get(0);
        ShadowRemoteDBObject.calls.clear();
    }

    /**
     * The pointer given at construction comes back in onFindObject, so each object's result can be
     * told apart, e.g. "onFindObject 2 1" for the object built with pointer 2.
     */
    private GFRemoteObjectParse remoteObject(long ptr, String name, String owner) {
        return new GFRemoteObjectParse(ptr, name, owner) {
            @Override
            protected void onFindObject(long objPtr, int res) {
                calls.add("onFindObject " + objPtr + " " + res);
            }
        };
    }

    @Test
    public void userObjectIsCreatedSavedFoundAndUpdated() throws Exception {
        // Logging in first gives the saved row an ACL that grants write access to the current
        // Parse user.
        logIn(engine, "3001");
        GFRemoteObjectParse created = remoteObject(1, "Kitchen", "3001");
        // No row exists yet for owner 3001, so code 2 (created) is expected.
        waitForCall("onFindObject 1 2");
        assertTrue(created.isReady());
        created.setValuesForJson("{\"level\": 3, \"dishes\": [\"soup\", \"pie\"]}");
        created.save();
        // save() is asynchronous, so the test waits until the row appears on the server.
        waitFor(() -> row("Kitchen", "owner", "3001") != null);
        JSONObject row = row("Kitchen", "owner", "3001");
        assertEquals(3, row.getInt("level"));
        JSONObject acl = row.getJSONObject("ACL");
        assertTrue(acl.getJSONObject("*").getBoolean("read"));
        assertTrue(acl.getJSONObject(ParseUser.getCurrentUser().getObjectId()).getBoolean("write"));

        GFRemoteObjectParse found = remoteObject(2, "Kitchen", "3001");
        // The row saved above now exists, so the second object gets code 1 (found).
        waitForCall("onFindObject 2 1");
        JSONObject values = new JSONObject(found.getObjectJSONString());
        assertEquals(3, values.getInt("level"));
        assertEquals("pie", values.getJSONArray("dishes").getString(1));
        // The ACL is kept out of the JSON handed back to the engine.
        assertFalse(values.has("ACL"));
        // A single key comes back wrapped in its own object; an absent key gives null.
        assertEquals("{\"level\":3}", found.getValueJSONString("level"));
        assertNull(found.getValueJSONString("missing"));

        // A new owner alone is saved; a change made while that save is in flight (its answer waits
        // for the UI thread) is saved by the next save(), and so is a removed key.
        found.setOwner("3002");
        found.save();
        long end = System.currentTimeMillis() + 15000;
        // Polls with plain sleeps, so nothing here runs the UI thread; the first save's answer is
        // still pending when level is changed below.
        while (row("Kitchen", "owner", "3002") == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        found.setValuesForJson("{\"level\": 4}");
        // Lets the first save's answer arrive before the second save, so that save sends the
        // change made while the first was in flight.
        settle();
        found.save();
        waitFor(() -> row("Kitchen", "owner", "3002") != null && row("Kitchen", "owner", "3002").optInt("level") == 4);
        settle();
        // A removed key has to be sent on the next save as well.
        found.removeObject("dishes");
        found.save();
        waitFor(() -> !row("Kitchen", "owner", "3002").has("dishes"));
    }

    @Test
    public void queryErrorReportsTimeout() {
        // An invalid class name makes the query fail, which is reported as code -1.
        remoteObject(3, "Bad-Name", "3003");
        waitForCall("onFindObject 3 -1");
    }

    @Test
    public void readOnlyRowIsFoundFromCacheThenNetworkAndDropped() throws Exception {
        // The row covers int, string, double and boolean values, plus a long beyond the int range
        // (12345678901 is above 2^31 − 1).
        server.insert("Recipes", new JSONObject().put("owner", "chef1").put("stars", 4).put("name", "Soup")
                .put("price", 2.5).put("spicy", true).put("views", 12345678901L));
        GFRemoteDBObjectParse first = new GFRemoteDBObjectParse(7, "Recipes", "chef1");
        // Right after construction no data has arrived, so the default 9 is returned and
        // getAllKeys gives null.
        assertEquals(9, first.getInteger("stars", 9));
        assertNull(first.getAllKeys());
        waitFor(() -> ShadowRemoteDBObject.calls.contains("findObject 2 7"));

        GFRemoteDBObjectParse second = new GFRemoteDBObjectParse(8, "Recipes", "chef1");
        waitFor(() -> ShadowRemoteDBObject.calls.contains("findObject 2 8"));
        // The first object's fetch filled the cache, so the second object reports code 1 (cache)
        // before code 2 (network).
        assertTrue(ShadowRemoteDBObject.calls.indexOf("findObject 1 8") < ShadowRemoteDBObject.calls.indexOf("findObject 2 8"));
        assertEquals(4, second.getInteger("stars", 0));
        assertEquals(12345678901L, second.getLong("views", 0));
        assertEquals(2.5, second.getDouble("price", 0), 0);
        assertTrue(second.getBoolean("spicy", false));
        assertEquals("Soup", second.getString("name", null));
        List<String> keys = Arrays.asList(second.getAllKeys());
        assertTrue(keys.containsAll(Arrays.asList("owner", "stars", "name")));

        // Dropping deletes the server row and is reported as "dropObject true 8".
        second.dropRemoteObject();
        waitFor(() -> ShadowRemoteDBObject.calls.contains("dropObject true 8"));
        assertTrue(server.rows("Recipes").isEmpty());

        int requests = server.requests().size();
        // An empty owner sends no request at all.
        new GFRemoteDBObjectParse(9, "Recipes", "");
        settle();
        assertEquals(requests, server.requests().size());

        // No row for the owner: nothing is reported.
        new GFRemoteDBObjectParse(10, "Recipes", "chef2");
        waitFor(() -> server.requests().size() > requests);
        settle();
        assertFalse(ShadowRemoteDBObject.calls.toString().contains(" 10"));
    }
}
