/*
 * Wraps another list adapter and inserts a header row before each run of items that share a
 * section title computed by a Sectionizer. findSections builds a map from each title to its
 * header's position in the combined list. Every positional call translates through that map:
 * header positions answer for themselves, and other positions are shifted back to the wrapped
 * adapter's index. It also answers fast-scroll section lookups and marks header rows as pinnable.
 * The map must be rebuilt whenever the wrapped data changes, which the notify overrides do.
 */
package com.zalsano.vanoord.adapters.sectionadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalsano.vanoord.widgets.PinnedSectionListView;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleSectionAdapter<T> extends BaseAdapter implements SectionIndexer, PinnedSectionListView.PinnedSectionListAdapter
{
    static final String TAG = "SimpleSectionAdapter";

    static final boolean DEBUG = false;

    private static final int VIEW_TYPE_SECTION_HEADER = 0;

    private Context mContext;

    private BaseAdapter mListAdapter;

    /**
     * Maps each title to its header position in the combined list, in order of first appearance;
     * that iteration order is the section order.
     */
    private Map<String, Integer> mSections;

    private Sectionizer<T> mSectionizer;

    /**
     * Holds the titles in the same order as mSections, so an array index is a section index.
     */
    private String[] mSectionTitles;

    private int mSectionHeaderLayoutId;
    private int mSectionTitleTextViewId;

    /**
     * -1 means unset; header colouring and divider handling need both this and mSectionDividerId
     * set.
     */
    private int mInteractiveColor = -1;
    private int mSectionDividerId = -1;
    private boolean hideFirstHeader;

    static class SectionHolder
    {
        public TextView titleTextView;
        public View divider;
    }

    public SimpleSectionAdapter(final Context context,
                                final BaseAdapter listAdapter,
                                final int sectionHeaderLayoutId,
                                final int sectionTitleTextViewId,
                                final Sectionizer<T> sectionizer,
                                final int interactiveColor,
                                final int sectionDividerId,
                                final boolean hideFirstHeader)
    {
        // validate arguments
        if (context == null)
            throw new IllegalArgumentException("context cannot be null.");
        if (listAdapter == null)
            throw new IllegalArgumentException("listAdapter cannot be null.");
        if (sectionizer == null)
            throw new IllegalArgumentException("sectionizer cannot be null.");
        // Inflates the header layout once, only to check that the title id resolves to a TextView.
        if (!isTextView(context, sectionHeaderLayoutId, sectionTitleTextViewId))
            throw new IllegalArgumentException("sectionTitleTextViewId should be a TextView.");

        mContext = context;
        mListAdapter = listAdapter;
        mSectionHeaderLayoutId = sectionHeaderLayoutId;
        mSectionTitleTextViewId = sectionTitleTextViewId;
        mSectionizer = sectionizer;

        mSections = new LinkedHashMap<>();

        mInteractiveColor = interactiveColor;
        mSectionDividerId = sectionDividerId;

        this.hideFirstHeader = hideFirstHeader;

        // Sections are computed up front so getCount and positional lookups work before any notify
        // call.
        findSections();
    }

    private boolean isTextView(Context context, int layoutId, int viewId)
    {
        View view = View.inflate(context, layoutId, null);

        return (view.findViewById(viewId) instanceof TextView);
    }

    @Override
    public int getCount()
    {
        return mListAdapter.getCount() + getSectionCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int itemViewType = getItemViewType(position);

        SectionHolder sectionHolder = null;
        if (itemViewType == VIEW_TYPE_SECTION_HEADER)
        {
            // Headers have their own view type, so a recycled view reaching this branch is a
            // header view whose tag is a SectionHolder.
            if (convertView == null)
            {
                convertView = View.inflate(mContext, mSectionHeaderLayoutId, null);

                sectionHolder = new SectionHolder();

                sectionHolder.titleTextView = (TextView) convertView.findViewById(mSectionTitleTextViewId);

                // Colours are applied only at inflation; recycled headers keep the colours already
                // set.
                if (mInteractiveColor != -1 && mSectionDividerId != -1)
                {
                    sectionHolder.titleTextView.setTextColor(mInteractiveColor);

                    sectionHolder.divider = convertView.findViewById(mSectionDividerId);
                    sectionHolder.divider.setBackgroundColor(mInteractiveColor);
                }

                convertView.setTag(sectionHolder);
            }
            else
            {
                sectionHolder = (SectionHolder) convertView.getTag();
            }

            if (mInteractiveColor != -1 && mSectionDividerId != -1)
            {
                // With hideFirstHeader, only the divider of the header at position 0 is hidden;
                // its title still shows.
                sectionHolder.divider.setVisibility((hideFirstHeader && (position == 0)) ? View.GONE : View.VISIBLE);
            }
        }
        else
        {
            convertView = mListAdapter.getView(getIndexForPosition(position), convertView, parent);
        }

        if (sectionHolder != null)
        {
            String title = this.sectionTitleForPosition(position);
            sectionHolder.titleTextView.setText(title);
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Headers are disabled rows, so any section makes this false.
        return mListAdapter.areAllItemsEnabled() && mSections.size() == 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Wrapped view types are shifted up by one so they never collide with header type 0.
        return mSections.values().contains(position) ? VIEW_TYPE_SECTION_HEADER : (mListAdapter.getItemViewType(getIndexForPosition(position)) + 1);
    }

    @Override
    public int getViewTypeCount()
    {
        return mListAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return !mSections.values().contains(position) && mListAdapter.isEnabled(getIndexForPosition(position));
    }

    @Override
    public Object getItem(int position)
    {
        return mListAdapter.getItem(getIndexForPosition(position));
    }

    @Override
    public long getItemId(int position)
    {
        return mListAdapter.getItemId(getIndexForPosition(position));
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Order matters: the wrapped adapter updates first, sections are rebuilt from its new
        // items, and only then are observers told, so they read the new counts.
        mListAdapter.notifyDataSetChanged();
        findSections();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        mListAdapter.notifyDataSetInvalidated();
        findSections();
        super.notifyDataSetInvalidated();
    }

    /**
     * Subtracts the headers placed before the position. Example with headers at 0 and 3: position
     * 4 has two earlier headers and maps to wrapped index 2, while position 1 maps to 0.
     */
    public int getIndexForPosition(int position)
    {
        int offset = 0;

        for (Map.Entry<String, Integer> entry : mSections.entrySet())
        {
            if (entry.getValue() < position)
            {
                offset++;
            }
        }

        return position - offset;
    }

    private void findSections()
    {
        mSections.clear();

        int offset = 0;
        // Each title gets a header only the first time it appears, placed just before that item,
        // and offset counts the headers already inserted. Example: titles A, A, B give A at 0 and
        // B at 3. An item whose title reappears later, as in A, B, A, falls under the latest
        // header instead of getting a new one.
        for (int i = 0; i < mListAdapter.getCount(); i++)
        {
            // Each wrapped item is handed to the sectionizer as T through an unchecked cast.
            String title = mSectionizer.getSectionTitleForItem((T) mListAdapter.getItem(i));

            if (!mSections.containsKey(title))
            {
                mSections.put(title, i + offset);
                offset++;
            }
        }

        // build the ordered section titles
        mSectionTitles = new String[mSections.size()];

        int i = 0;
        for (Object key : mSections.keySet())
        {
            mSectionTitles[i] = key.toString();
            i++;
        }
    }

    private int getSectionCount()
    {
        return mSections.size();
    }

    private String sectionTitleForPosition(int position)
    {
        for (final Map.Entry<String, Integer> entry : mSections.entrySet())
        {
            if (entry.getValue() == position)
            {
                return entry.getKey();
            }
        }

        return "";
    }

    @Override
    public int getPositionForSection(int section)
    {
        // No sections, or a section index past the end, both yield position 0.
        if (mSections.size() != 0 && mSectionTitles.length != 0)
        {
            if (section < mSectionTitles.length) {
                return mSections.get(mSectionTitles[section]);
            } else {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position)
    {
        final Object[] sectionTitles = getSections();
        int sectionPos = getIndexWithinSections(position);

        // Covers the empty case, where index 0 equals the array length and 0 is returned.
        return (sectionPos >= sectionTitles.length ? 0 : sectionPos);
    }

    @Override
    public Object[] getSections()
    {
        return mSectionTitles;
    }

    /**
     * Returns the section a position belongs to. It counts headers strictly before the position,
     * stops at the first later header, and subtracts one unless the position is itself a header.
     * Example with headers at 0 and 3: position 3 gives 1, position 4 gives 2 minus 1 = 1, and
     * position 1 gives 0.
     */
    public int getIndexWithinSections(int position)
    {
        int offset = 0;

        boolean atHeader = false;

        for (final Map.Entry<String, Integer> entry : mSections.entrySet())
        {
            if (position > entry.getValue())
            {
                offset++;
            }
            else if (position != entry.getValue())
            {
                break;
            }
            else
            {
                atHeader = true;
            }
        }

        // If the position is not at a header move up a section
        if (!atHeader)
        {
            offset--;
            offset = Math.max(offset, 0);
        }

        return offset;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType)
    {
        return viewType == VIEW_TYPE_SECTION_HEADER;
    }
}
