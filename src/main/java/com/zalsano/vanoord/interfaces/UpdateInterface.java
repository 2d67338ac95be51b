/*
 * Single no-argument update callback.
 */
package com.zalsano.vanoord.interfaces;

public interface UpdateInterface {
    void update();
}
