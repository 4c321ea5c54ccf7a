/*
 * Drawer menu entries, each keeping its own stack of fragments so that reselecting an entry
 * restores the screen last shown there. Static fields track the activity, the selected item, the
 * home item and a search item that is not in the drawer. choose, goHome,
 * showScreenAndAddToBackStack and goBack push, pop and peek the selected item's stack, and
 * setCurrentScreen swaps its top fragment into main_content. s_activity must be assigned and a
 * home item created before goHome runs.
 */
package ro.garnerio.android.tvrplus.lib;

import android.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import java.util.Stack;

import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.ITItem;
import ro.garnerio.android.tvrplus.lib.screens.BaseFragment;

class TVRPlusITItem
    extends ITItem
    implements View.OnClickListener
{
    private static final String TAG = "TVRPlusITItem";
    /**
     * Must be assigned before any navigation; every screen change uses its fragment manager,
     * drawer list and top button.
     */
    static MainActivity s_activity;
    /**
     * The item whose stack showScreenAndAddToBackStack and goBack work on.
     */
    private static TVRPlusITItem s_currentSelectedItem;
    private static TVRPlusITItem s_homeItem; // last created item with viewType 1

    /**
     * Bottom is the entry's root screen and top is the screen shown; the back arrow appears when
     * it holds more than one.
     */
    private Stack<BaseFragment> m_backstack;
    /**
     * Created lazily by showSearchScreen with an empty title and JSON, so it never matches the
     * home or login view types.
     */
    private static TVRPlusITItem s_searchFakeItem = null;

    /**
     * A null JSON becomes an empty object, so later optInt calls are safe.
     */
    TVRPlusITItem(String title, JSONObject json)
    {
        if (json == null) {
            json = new JSONObject();
        }
        this.title = title;
        this.json = json;
        id = 15;

        m_backstack = new Stack<BaseFragment>();

        if (json.optInt("viewType") == BaseFragment.VIEWTYPE_HOME) {
            s_homeItem = this;
        }
    }



    /**
     * Null is ignored. Fragments are replaced without the fragment manager's back stack, because
     * back navigation uses m_backstack.
     */
    private static void setCurrentScreen(BaseFragment fragment, boolean shouldShowBackArrow)
    {
        if (fragment != null)
        {
            // you need to manage action bar back button here
            s_activity.setTopButton(shouldShowBackArrow);

            FragmentManager fm = s_activity.getFragmentManager(); // need context, since not inside Fragment
            fm.beginTransaction()
                    .replace(R.id.main_content, // frame layout
                            fragment, "")
                    .commit();
        }
    }

    /**
     * Returns false when the item is already selected, so callers skip rebuilding. Leaving the
     * search item clears its stack so the next search starts fresh; null deselects everything.
     */
    private static boolean setCurrentSelectedItem(TVRPlusITItem item)
    {
        boolean ret = true;
        boolean sameCurrent = s_currentSelectedItem == item;
        if ((s_currentSelectedItem != null) && (!sameCurrent)) {
            s_currentSelectedItem.isSelected = false;
            if (s_currentSelectedItem == s_searchFakeItem) {
                s_searchFakeItem.m_backstack.clear();
            }
        }
        if (item != null) {
            item.isSelected = true;
        }
        if (sameCurrent) {
            ret = false;
        }
        else
        {
            s_currentSelectedItem = item;
            s_activity.m_drawerList.invalidateViews();
        }
        return ret;
    }

    /**
     * The home stack is rebuilt only when createIfNeeded is set and the stack is empty. Otherwise
     * it is trimmed to its root and shown, unless home was already selected and a reload was asked
     * for; then the top screen reruns doOnStartAction instead.
     */
    static void goHome(boolean createIfNeeded, boolean shouldReloadIfAlreadyHome)
    {
        boolean alreadyHome = !setCurrentSelectedItem(s_homeItem);
        if (   createIfNeeded
            && (s_homeItem.m_backstack.isEmpty()))
        {
            Log.i(TAG,"going home with creation");
            BaseFragment fragment = BaseFragment.createFromValues(
                    BaseFragment.VIEWTYPE_HOME, TVRPlusGlobal.s_homeUrl);
            // Lands on the home stack, because setCurrentSelectedItem just made home the current
            // item.
            showScreenAndAddToBackStack(fragment);
        }
        else // clear all, but keep the first from the stack
        {
            Log.i(TAG,"going home WITHOUT creation, backstack size:" + s_homeItem.m_backstack.size());
            if (   (!alreadyHome)
                || ( ! shouldReloadIfAlreadyHome))
            {
                while (s_homeItem.m_backstack.size() > 1) {
                    s_homeItem.m_backstack.pop();
                }
                if (s_homeItem.m_backstack.isEmpty())
                {
                    Log.e(TAG, "this is BAD, back stack for here is empty.");
                    return;
                }

                Log.i(TAG,"wasn't home, cleared home backstack and set top screen as root.");
                BaseFragment fragment = s_homeItem.m_backstack.peek();
                setCurrentScreen(fragment, false);
            }
            else
            {
                Log.i(TAG, "already HOME, refreshing...");
                s_homeItem.m_backstack.peek().doOnStartAction();
            }
        }
    }

    /**
     * Home always collapses to its root. Other items act only when the selection changes. An empty
     * stack builds a root: a search screen for the search item, a logout for the login item while
     * logged in, or the activity's choice otherwise. A non-empty stack just restores its top
     * screen.
     */
    void choose()
    {
        // general actions
        if (this == s_homeItem) {
            goHome(true, false);
        }
        else // items other than HOME
        {
            if (setCurrentSelectedItem(this))
            {
                if (m_backstack.isEmpty()) {
                    // create new fragment and play first url
                    Log.i(TAG,"choose: create root");
                    if (this == s_searchFakeItem) {
                        BaseFragment fragment = BaseFragment.createFromValues(
                                BaseFragment.VIEWTYPE_SEARCH, TVRPlusGlobal.s_searchUrl);
                        showScreenAndAddToBackStack(fragment);
                    }
                    else {
                        // logout item while logged in logs out, anything else is opened
                           if (    (json.optInt("viewType") == BaseFragment.VIEWTYPE_LOGIN)
                                && TVRPlusGlobal.getInstance().isLoggedIn())
                        {
                            s_activity.logout();
                        }
                        else
                        {
                            s_activity.openPlayerOrNextView(json);
                        }
                    }
                }
                else {
                    Log.i(TAG,"choose: resetting standard tab");
                    BaseFragment topScreen = m_backstack.peek();
                    setCurrentScreen(topScreen, m_backstack.size() > 1);
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // The drawer is closed before navigating, so the new screen is not left behind an open
        // drawer.
        s_activity.getDrawerLayout().closeDrawer(Gravity.LEFT);
        choose();
    }

    /**
     * Deselecting the search item first clears its stack, so choose builds a new search screen
     * even when search is already showing. Returns that screen, or null if none was pushed.
     */
    static BaseFragment showSearchScreen()
    {
        BaseFragment ret = null;
        if (s_searchFakeItem == null) {
            s_searchFakeItem = new TVRPlusITItem("", null);
        }
        if (s_currentSelectedItem == s_searchFakeItem) {
            setCurrentSelectedItem(null); // a new search leaves the results' screens for a new search screen
        }
        s_searchFakeItem.choose(); // this will set its fragment as content

        if (!s_searchFakeItem.m_backstack.isEmpty()) {
            ret = s_searchFakeItem.m_backstack.peek();
        }
        return ret;
    }

    /**
     * Returns false, pushing nothing, when there is no selected item or the fragment is null.
     */
    static boolean showScreenAndAddToBackStack(BaseFragment fragment)
    {
        boolean ret = true;
        if (    (null != s_currentSelectedItem)
            &&  (null != fragment))
        {
            s_currentSelectedItem.m_backstack.push(fragment);
            setCurrentScreen(fragment, s_currentSelectedItem.m_backstack.size() > 1);
        }
        else {
            ret = false;
        }

        return ret;
    }

    /**
     * Returns false when the current stack has only its root or no item is selected. Otherwise it
     * pops, hides the keyboard and shows the new top.
     */
    static boolean goBack()
    {
        boolean ret = false;
        if (s_currentSelectedItem != null)
        {
            if(s_currentSelectedItem.m_backstack.size() <= 1) // unparented
            {
                Log.w(TAG, "goBack() false");
            }
            else
            {
                Log.i(TAG, "goBack true, backStackSize=" + (s_currentSelectedItem.m_backstack.size() - 1));
                s_currentSelectedItem.m_backstack.pop();
                BaseFragment fragment = s_currentSelectedItem.m_backstack.peek();
                s_activity.dismissKeyboard();
                setCurrentScreen(fragment, s_currentSelectedItem.m_backstack.size() > 1);
                ret = true;
            }
        }
        return ret;
    }
}
