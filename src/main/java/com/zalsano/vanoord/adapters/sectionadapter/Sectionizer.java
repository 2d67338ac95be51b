package com.zalsano.vanoord.adapters.sectionadapter;

/**
 * Items with equal titles share one header, placed before the first such item, so the list should
 * come grouped by title.
 */
public interface Sectionizer<T>
{
    /**
     * Return a string which you want to be displayed as the section title for this item
     *
     * @param object object of the list
     * @return the title for the content
     */
    String getSectionTitleForItem(T object);
}
