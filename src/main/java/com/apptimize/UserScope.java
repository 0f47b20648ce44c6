/*
 * Identifies a user scope by a long id, the key under which SessionStore groups values.
 */
package com.apptimize;

public class UserScope {
    final long id;

    public UserScope(long id) {
        this.id = id;
    }
}
