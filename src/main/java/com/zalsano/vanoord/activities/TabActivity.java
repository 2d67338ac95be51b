/*
 * Base for screens that show one fragment at a time under a row of hand-built tab indicators. Each
 * FragmentTab pairs an indicator view with a BaseFragment. addTab places the indicator in
 * tabs_container, maps the view to its tab, tags it with its position and adds the fragment hidden
 * to fragment_container. Every selection, whether from the first addTab, a click or
 * selectTabManually, goes through selectTabByItsIndicator, which hides all fragments, shows the
 * chosen one and calls onInvisible and onVisible. Subclasses build indicators with
 * createTabIndicator, attach them with setTabIndicator, and then call addTab.
 */
package com.zalsano.vanoord.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.utils.ViewUtils;

import java.util.HashMap;

public abstract class TabActivity extends BaseActivity {

    protected static final String TAG = "TabActivity";
    private FragmentManager mManager;
    /**
     * Tabs are keyed by their indicator view, which is also the click target, so a clicked view
     * maps straight to its tab.
     */
    private HashMap<View, FragmentTab> tabs;
    private FragmentTab currentTab;
    /**
     * Read from the indicator's tab_position tag on each selection, even when a selection listener
     * then stops the switch.
     */
    private int currentTabPosition = 0;
    private LinearLayout tabsContainer;
    private LayoutInflater inflater;
    /**
     * One shared params object with weight 1 gives each indicator an equal share of the row.
     */
    private LinearLayout.LayoutParams cachedLinearParams;
    private int tabsCount;

    public FragmentTab getCurrentTab() {
        return currentTab;
    }

    protected int getTabsCount() {
        return tabsCount;
    }

    protected int getCurrentTabPosition() {
        return currentTabPosition;
    }

    /**
     * Returning true stops the selection: the keyboard and the shown fragment stay as they are.
     */
    public static interface OnTabSelectedListener {
        public boolean onTabSelected();
    }

    public static interface OnTabClickListener {
        public void onTabClick(int tabPosition);
    }

    //=============================
    // callback hooks
    //=============================
    protected void newTabWasSelectedByUser() {
    }

    public class FragmentTab {
        private String tabTitle;
        private BaseFragment fr;
        private View indicator;
        /**
         * Mirrored onto the indicator view whenever one is attached or the flag changes.
         */
        private boolean enabled = true;
        private OnTabSelectedListener onSelectTabListener;
        private OnTabClickListener onTabClickListener;

        public String getTabTitle() {
            return tabTitle;
        }

        public void setTabTitle(String tabTitle) {
            this.tabTitle = tabTitle;
        }

        public BaseFragment getFr() {
            return fr;
        }

        public void setFragment(BaseFragment fr) {
            this.fr = fr;
        }

        public View getIndicator() {
            return indicator;
        }

        public void setTabIndicator(View tabIndicator) {
            this.indicator = tabIndicator;
            if (indicator != null)
                indicator.setEnabled(enabled);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            if (indicator != null)
                indicator.setEnabled(enabled);
            this.enabled = enabled;
        }

        public void setOnSelectTabListener(OnTabSelectedListener onSelectTabListener) {
            this.onSelectTabListener = onSelectTabListener;
        }

        private OnTabSelectedListener getOnSelectTabListener() {
            return onSelectTabListener;
        }

        public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
            this.onTabClickListener = onTabClickListener;
        }

        public OnTabClickListener getOnTabClickListener() {
            return onTabClickListener;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            // The fragments restored on recreation are replaced by the ones the tabs add again.
            FragmentTransaction transaction = mManager.beginTransaction();
            // Only fragments in fragment_container are removed; anything else the manager restored
            // is kept.
            for (Fragment fragment : mManager.getFragments()) {
                if (fragment.getId() == R.id.fragment_container) transaction.remove(fragment);
            }
            // commitNow finishes the removal right away, before any tabs are added again.
            transaction.commitNow();
        }
        tabs = new HashMap<>(3);
        inflater = LayoutInflater.from(this);
        tabsContainer = (LinearLayout) findViewById(R.id.tabs_container);
        cachedLinearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cachedLinearParams.weight = 1;
    }

    public void addTab(FragmentTab tab) {
        View indicator = tab.getIndicator();
        // The position is the map size before insertion, so the first tab gets 0; clicks report
        // this tag and selection stores it.
        indicator.setTag(R.id.tab_position, tabs.size());
        tabs.put(indicator, tab);
        indicator.setOnClickListener(tabClickListener);
        indicator.setLayoutParams(cachedLinearParams);
        tabsContainer.addView(indicator);
        Log.d(TAG, "---> addTab(): " + tab.hashCode());
        // Each fragment is added hidden, and only selecting its tab shows it.
        mManager.beginTransaction().add(R.id.fragment_container, tab.getFr()).hide(tab.getFr()).commit();
        // The first tab added is enabled and selected at once; each later tab makes the strip's
        // parent visible.
        if (tabs.size() == 1) {
            tab.setEnabled(true);
            selectTabByItsIndicator(tab.getIndicator());
        } else if (tabs.size() > 0) {
            ((View) tabsContainer.getParent()).setVisibility(View.VISIBLE);
        }
        // Counted separately from the map; it goes up by one for each addTab call.
        tabsCount++;
    }

    public void hideTabs() {
        ((View) tabsContainer.getParent()).setVisibility(View.GONE);
    }

    public void showTabs() {
        ((View) tabsContainer.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Guaranties that selected only enabled tab and first tab will be selected if no tab is selected.
     */
    protected void updateTabsSelection() {
        // Example: with three tabs and the current one disabled, the first enabled tab in the
        // map's iteration order, which need not be position order, gets selected; if none is
        // enabled, position 0 is enabled and selected. With a single tab, it is only re-enabled.
        if (!currentTab.isEnabled()) {
            if (tabs.size() == 1) {
                getTabByPosition(0).setEnabled(true);
            } else if (tabs.size() > 1) {
                boolean isThereEnabled = false;
                for (FragmentTab tab : tabs.values()) {
                    if (tab.isEnabled()) {
                        isThereEnabled = true;
                        selectTabByItsIndicator(tab.getIndicator());
                        break;
                    }
                }
                if (!isThereEnabled) {
                    FragmentTab tab = getTabByPosition(0);
                    tab.setEnabled(true);
                    selectTabByItsIndicator(tab.getIndicator());
                }
            }
        }
    }

    protected void selectTabManually(FragmentTab tab) {
        Log.d(TAG, "---> selectTabManually() - " + tab.hashCode());
        // Tabs whose indicator was never added are ignored.
        if (tabs.containsKey(tab.getIndicator())) {
            selectTabByItsIndicator(tab.getIndicator());
        }
    }

    protected FragmentTab getTabByPosition(int position) {
        // Looks up by child position; if that child is a wrapper group not in the map, its first
        // child is tried as the key.
        View indicator = tabsContainer.getChildAt(position);
        FragmentTab tab = indicator != null ? tabs.get(indicator) : null;
        if (tab == null && indicator != null && indicator instanceof ViewGroup) {
            View realIndicator = ((ViewGroup) indicator).getChildAt(0);
            tab = tabs.get(realIndicator);
        }
        return tab;
    }

    @Override
    public void onBackPressed() {
        // The current fragment gets the first chance to handle back; the activity only goes back
        // if the fragment does not consume it.
        if (!currentTab.getFr().consumeBackEvent()) {
            super.onBackPressed();
        }
    }

    private void unSelectAllTabs() {
        for (FragmentTab tab : tabs.values()) {
            tab.getIndicator().setSelected(false);
            tab.getFr().onInvisible();
            // Every fragment is hidden, including the one about to be shown; the caller shows the
            // chosen one afterwards.
            mManager.beginTransaction().hide(tab.getFr()).commit();
        }
    }

    protected View initTabIndicator(int imageResource) {
        View indicator = inflater.inflate(R.layout.tab_indicator, tabsContainer, false);
        ImageView imgView = ((ImageView) indicator.findViewById(R.id.tab_image));
        // A resource id of zero or less gets a transparent drawable instead of an image.
        imgView.setImageDrawable(imageResource > 0 ? getResources().getDrawable(imageResource) : new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        return indicator;
    }

    /**
     * Creating and setup tab indicator.
     * Indicators are used in
     * {@link #addTab(FragmentTab)}
     * to add created tabs.
     */
    protected View createTabIndicator(int imageResource, int tabTextRes) {
        View indicator = initTabIndicator(imageResource);
        TextView tabName = (TextView) indicator.findViewById(R.id.tab_text);
        tabName.setText(tabTextRes);
        return indicator;
    }

    protected View createTabIndicator(int imageResource, String tabText) {
        View indicator = initTabIndicator(imageResource);
        TextView tabName = (TextView) indicator.findViewById(R.id.tab_text);
        tabName.setText(tabText);
        return indicator;
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectTabByItsIndicator(v);
            newTabWasSelectedByUser();
            //calling user handler
            FragmentTab tab = tabs.get(v);
            if (tab != null) {
                if (tab.getOnTabClickListener() != null) {
                    // The listener receives the position tag that addTab set.
                    tab.getOnTabClickListener().onTabClick((Integer) v.getTag(R.id.tab_position));
                }
            }
        }
    };

    private void selectTabByItsIndicator(View v) {
        FragmentTab tab = tabs.get(v);
        currentTabPosition = (Integer) v.getTag(R.id.tab_position);
        Log.d(TAG, "---> tabClickListener.onClick() for tab: " + tab.hashCode());
        // A listener returning true vetoes the switch before the keyboard or fragments change.
        if (tab.getOnSelectTabListener() != null && tab.getOnSelectTabListener().onTabSelected()) {
            return;
        }
        ViewUtils.hideSoftKeyboard(this);
        // Re-selecting the current tab only asks its fragment to refresh its state.
        if (currentTab == tab) {
            currentTab.getFr().refreshState();
            return;
        }
        currentTab = tab;
        unSelectAllTabs();
        currentTab.getIndicator().setSelected(true);
        // Committed after the hide transactions from unSelectAllTabs, so the chosen fragment ends
        // up visible.
        mManager.beginTransaction().show(currentTab.getFr()).commit();
        currentTab.getFr().onVisible();
    }

    @Override
    public int getContentViewId() {
        return R.layout.tab_activty;
    }

}
