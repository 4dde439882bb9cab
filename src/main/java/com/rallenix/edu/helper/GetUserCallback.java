package com.rallenix.edu.helper;

/**
 * Called once a task the user was told about has been acknowledged.
 */
public interface GetUserCallback {

    void done();
}
