/*
 * Single-method contract for objects that report whether they are currently available.
 */
package com.zenlavik.fnmulticam.camera.remote;

public interface Availability {
    boolean isAvailable();
}
