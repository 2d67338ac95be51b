/*
 * Callbacks for delete, flag and editing a given program id.
 */
package com.zalsano.vanoord.interfaces;

public interface TimeLineMenuInterface {
    void delete();
    void edit(int programId);
    void flag();
}
