/*
 * Wraps one support SearchView and its query TextView, found once through the search_src_text id,
 * and recolours them through setters that each return the same wrapper so calls can be chained.
 * Each setter changes only its own part, so the order of calls is free with one exception.
 * setSearchHintDrawable reads the current query hint and text size, so the hint and text size must
 * be set before it is called.
 */
package com.zalsano.vanoord.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;

import java.lang.reflect.Field;

/**
 * Recolours the parts of a support SearchView (its query field, hint and close button), one call
 * per part: SearchViewStyle.on(searchView).setTextColor(c).setHintTextColor(c)...
 */
public class SearchViewStyle {
    private final SearchView searchView;
    /**
     * Looked up once in the constructor, this is the view every setter except
     * setCloseBtnImageResource works on.
     */
    private final TextView queryText;

    private SearchViewStyle(SearchView searchView) {
        this.searchView = searchView;
        this.queryText = (TextView) searchView.findViewById(R.id.search_src_text);
    }

    public static SearchViewStyle on(SearchView searchView) {
        return new SearchViewStyle(searchView);
    }

    public SearchViewStyle setTextColor(int color) {
        queryText.setTextColor(color);
        return this;
    }

    public SearchViewStyle setHintTextColor(int color) {
        queryText.setHintTextColor(color);
        return this;
    }

    /**
     * A cursor of the colour, 2dp wide.
     */
    public SearchViewStyle setCursorColor(int color) {
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(color);
        // The width is 2dp in pixels, so a display density of 3 gives 6px. The height is 0, which
        // leaves the cursor's height to the text field.
        cursor.setSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, queryText.getResources().getDisplayMetrics()), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            queryText.setTextCursorDrawable(cursor);
        } else {
            // Older TextViews take the cursor only as a resource id, set through their field.
            try {
                Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorField.setAccessible(true);
                cursorField.setInt(queryText, 0);
                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                Object editor = editorField.get(queryText);
                Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                drawableField.setAccessible(true);
                // Both array slots get the same drawable, so every cursor the editor draws shows
                // the colour.
                drawableField.set(editor, new Drawable[]{cursor, cursor});
            } catch (Exception e) {
                // A reflection failure is only logged: the field keeps its default cursor and the
                // chain carries on.
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Puts the icon before the hint text, sized like the text.
     */
    public SearchViewStyle setSearchHintDrawable(int drawableRes) {
        Drawable icon = ContextCompat.getDrawable(searchView.getContext(), drawableRes);
        // The icon is a quarter larger than the text, so 16px text gives a 20px square icon.
        int size = (int) (queryText.getTextSize() * 1.25);
        icon.setBounds(0, 0, size, size);
        // Of the three spaces, the middle one is replaced by the icon, leaving one space on each
        // side of it before the hint text.
        SpannableStringBuilder hint = new SpannableStringBuilder("   ");
        hint.setSpan(new ImageSpan(icon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The hint is read from the SearchView at this moment, so setQueryHint has to come first
        // for its text to appear after the icon.
        if (searchView.getQueryHint() != null) {
            hint.append(searchView.getQueryHint());
        }
        queryText.setHint(hint);
        return this;
    }

    public SearchViewStyle setCloseBtnImageResource(int drawableRes) {
        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(drawableRes);
        return this;
    }
}
