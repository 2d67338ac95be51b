/*
 * Drops from the caller's list every model whose isVisible is false, so only items that can be
 * shown remain.
 */
package com.zalsano.vanoord.utils;

import com.zalsano.vanoord.models.BaseLocalizableModel;

import java.util.Iterator;
import java.util.List;

/**
 * Helpers for the models whose texts are stored per language.
 */
public class LocalizationUtils {

    /**
     * Removes, in place, the items that have no texts in the current language.
     */
    public static void filter(List<? extends BaseLocalizableModel> models) {
        Iterator<? extends BaseLocalizableModel> iterator = models.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isVisible()) {
                // Iterator.remove deletes during the loop without a
                // ConcurrentModificationException, so the list passed in must support removal.
                iterator.remove();
            }
        }
    }
}
