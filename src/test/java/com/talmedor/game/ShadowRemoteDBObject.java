/*
 * Robolectric shadow that stands in for the native engine's findObject and dropObject callbacks,
 * so each call appends its name and arguments as one string to a static list that tests read.
 */
package com.talmedor.game;

import com.talmedor.game.MSInterface.GFRemoteDBObjectParse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the native engine's private callbacks of GFRemoteDBObjectParse: each is recorded. */
@Implements(GFRemoteDBObjectParse.class)
public class ShadowRemoteDBObject {
    /**
     * Copy-on-write, so appends from any thread can run while a test iterates; nothing here clears
     * it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected void findObject(int objFound, long ptr) {
        // For example, findObject(1, 42) records "findObject 1 42".
        calls.add("findObject " + objFound + " " + ptr);
    }

    @Implementation
    protected void dropObject(boolean success, long ptr) {
        calls.add("dropObject " + success + " " + ptr);
    }
}
