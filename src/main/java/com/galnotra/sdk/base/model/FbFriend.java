/*
 * Immutable pair of a friend's id and display name; both are set once in the constructor and may
 * be null.
 */
package com.galnotra.sdk.base.model;

import java.io.Serializable;

/** A Facebook friend who plays the game. */
public class FbFriend implements Serializable {
    private final String id;
    private final String name;

    public FbFriend(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
