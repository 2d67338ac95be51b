/*
 * Single callback asking the implementer to update its fragments.
 */
package com.zalsano.vanoord.interfaces;

public interface UpdateFragmentsInterface {
     void updateFragments();
}
