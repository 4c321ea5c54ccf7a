/*
 * Runs the app's main screen: a left navigation drawer filled from server JSON, a search field, a
 * progress overlay, and routing to content screens, the video player or restriction dialogs. On
 * launch, onCreate fetches the root data and parks it until onResume. There an automatic login is
 * tried, either through a remembered Facebook session or through a saved email and password. If no
 * login is started, the menu is built straight from that data. Every menu build then handles any
 * pending deep link in the intent. Login, logout and Facebook flows all end in
 * MenuUpdateAsyncTask, which refetches the root JSON and rebuilds the menu. Facebook work is
 * driven by one-shot fields that callers set before executeFacebookOperations and that are reset
 * once the session settles.
 */
package ro.garnerio.android.tvrplus.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.ITItem;
import ro.garnerio.android.commonlibrary.ITListViewAdapter;
import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.tvrplus.lib.screens.BaseFragment;
import ro.garnerio.android.tvrplus.lib.screens.SearchFragment;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * Request code for the player launch; onActivityResult matches it to tell a refused playback
     * apart from other results.
     */
    private static final int REQUEST_CODE_MDPLAYER = 1;
    /**
     * Analytics category and actions sent when restricted content redirects elsewhere or a
     * restriction dialog button is tapped.
     */
    private static final String GA_CAT_RESTRICTION = "Restriction";
    private static final String GA_AC_REDIRECT = "Redirect";
    private static final String GA_AC_CLICKED = "clicked";

    private TVRPlusGlobal m_global;
    private DrawerLayout m_drawerLayout;
    /**
     * Drawer list whose rows come from the server's leftMenuItems through m_leftMenuAdapter.
     */
    ListView m_drawerList;
    private ITListViewAdapter m_leftMenuAdapter;
    private SearchView m_searchView;
    private TextView m_emailLabel;
    private RelativeLayout m_progressOverlay;
    /**
     * Set by setTopButton; decides whether the action-bar home button toggles the drawer or steps
     * back through history.
     */
    private boolean m_topButtonIsMenu;
    /**
     * True between startWork and endWork, while the progress overlay is shown; read through
     * isWorking.
     */
    private boolean m_working;
    /**
     * Fragment last reported through setCurrentFragment; search submit, drawer opening and the
     * back key all consult it.
     */
    BaseFragment m_currentFragment;

    /**
     * Root JSON from onCreate, kept so the startup login runs in onResume; set back to null once
     * used, so later resumes skip it.
     */
    private JSONObject mRequestAutologinOnResume;

    private UiLifecycleHelper mFacebookUiHelper;
    /**
     * Armed by setMustSendFacebookTokenToServer; when a session is seen open, the token is posted
     * to the server only while this is true. These Facebook fields are cleared together once the
     * session is opened, closed or failed.
     */
    private boolean mMustSendFacebookTokenToServer;
    private boolean mRememberFacebookLogin;
    /**
     * Link posted in a feed dialog the next time the session is seen open; null or empty means no
     * sharing.
     */
    private String mUrlToShareOnFacebook;
    /**
     * Button a caller disabled during Facebook work; it is re-enabled and dropped once the session
     * settles.
     */
    private View mFacebookButtonToUnblock;

    public UiLifecycleHelper getFacebookUiHelper() {
        return mFacebookUiHelper;
    }

    /**
     * Arms the token upload for the next opened session and stores the remember choice used when
     * saving credentials after the server accepts the token.
     */
    public void setMustSendFacebookTokenToServer(boolean remember) {
        mMustSendFacebookTokenToServer = true;
        mRememberFacebookLogin = remember;
    }

    public void setFacebookButtonToUnblock(View view) {
        mFacebookButtonToUnblock = view;
    }

    public void setUrlToShareOnFacebook(String url) {
        mUrlToShareOnFacebook = url;
    }

    /**
     * Order matters here. The Facebook helper must see savedInstanceState first. Global static
     * values are set before getInstance and setupActionBar. The TVRPlusITItem statics are assigned
     * before the adapter is built, so menu rows pick them up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFacebookUiHelper = new UiLifecycleHelper(this, null);
        mFacebookUiHelper.onCreate(savedInstanceState);

        TVRPlusGlobal.setStaticValues(this);
        m_global = TVRPlusGlobal.getInstance();
        TVRPlusGlobal.setupActionBar(this, true);

        {
            // Drawer panel width comes from TVRPlusUtil.slidingMenuWidth; it gets the same tiled
            // pattern as the other screens.
            View drawerLeftSide = findViewById(R.id.drawer_left);
            //noinspection ConstantConditions
            drawerLeftSide.getLayoutParams().width = TVRPlusUtil.slidingMenuWidth();
            setStandardBackgroundPattern(drawerLeftSide);
        }

        m_drawerLayout = (DrawerLayout)findViewById(R.id.root_view);
        m_drawerList = (ListView)findViewById(R.id.left_menu_list);
        m_drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // A query left over from an earlier search is cleared when the drawer opens on a
                // non-search screen. On the search screen it is kept, because it matches the
                // results on display.
                if (m_searchView.getQuery().length() > 0 && !(m_currentFragment instanceof SearchFragment)) {
                    Log.i(TAG, "autoclean search query");
                    m_searchView.setQuery("", false);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });

        {
            TVRPlusITItem.backgroundColorSelectorResIdNormal =
                    R.drawable.left_menu_item_selector;
            // Base row font size of 20 scaled by s_spScale; for example, a scale of 1.5 gives 30.
            TVRPlusITItem.fontSizeNormal = (int) (20 * TVRPlusGlobal.s_spScale);
            // Static activity reference used by TVRPlusITItem for navigation and screen changes.
            TVRPlusITItem.s_activity = this;
            m_leftMenuAdapter = new ITListViewAdapter(this, R.layout.left_menu_item, new ArrayList<ITItem>(), true,
                    getResources().getColor(R.color.highlight));
            m_leftMenuAdapter.ignoreDrawables = true;
            m_drawerList.setAdapter(m_leftMenuAdapter);
            m_drawerList.setItemsCanFocus(true);
        }

        m_emailLabel = (TextView)findViewById(R.id.email_label);
        m_searchView = (SearchView)findViewById(R.id.search_field);
        TVRPlusUtil.setStandardSearchView(m_searchView);
        m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty query opens nothing, but still closes the drawer and the keyboard. A
                // search screen already on top is reused with the new query; otherwise
                // openNextView creates one and the query is handed to the fragment it returns.
                if (!Common.stringIsEmpty(query)) {
                    if (m_currentFragment != null && m_currentFragment instanceof SearchFragment) {
                        ((SearchFragment)m_currentFragment).setSearchQuery(query);
                        Log.i(TAG, "Refreshing top fragment (search)");
                    } else {
                        BaseFragment fragment = openNextView(BaseFragment.VIEWTYPE_SEARCH, TVRPlusGlobal.s_searchUrl);
                        if (fragment instanceof SearchFragment) {
                            ((SearchFragment)fragment).setSearchQuery(query);
                        } else {
                            Log.e(TAG, "Created fragment is not searchFragment, as expected: "+fragment);
                        }
                    }
                }
                m_drawerLayout.closeDrawer(Gravity.LEFT);
                dismissKeyboard();
                // Returning true marks the submit as handled, so the view does not act on it as
                // well.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves typing to the default behaviour; a search only runs on submit.
                return false;
            }
        });
        m_progressOverlay = (RelativeLayout)findViewById(R.id.progress_wheel);

        // Passing true defers the login attempt and menu build to onResume.
        requestMainData(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so checkDeepLinking reads this link and not the
        // launch intent's.
        setIntent(intent);
        checkDeepLinking();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFacebookUiHelper.onDestroy();
    }

    // Check deep linking from other applications
    private void checkDeepLinking() {
        try//Try to check Deep Linking from outside of the application
        {
            // Intents replayed from the recent-apps list are skipped, so an old link is not opened
            // again.
            if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
            {
                Uri dataUri = getIntent().getData();
                getIntent().setData(null); // a link opens once, not again at the next menu update
                if(dataUri.getScheme().equals("tvrplus"))
                {
                    List<String> params = dataUri.getPathSegments();

                    // Lower-casing with Locale.US makes "VIEW" and "View" match whatever the
                    // device language is.
                    String command = dataUri.getHost().toLowerCase(Locale.US);

                    if(command.compareTo("view") == 0)
                    {
                        if(params.size() == 2)
                        {
                            int    viewType = Integer.parseInt(params.get(0));
                            String dataURL = TVRPlusUtil.optUrlSafeBase64DecodedString(params.get(1));

                            Log.i(TAG, "Opening view through tvr scheme...");
                            openNextView(viewType, dataURL);
                        }
                        else
                        {
                            Log.e(TAG, "Parsing tvr scheme failed: BAD PARAM SIZE(2)="+params.size());
                        }
                    }
                    else if(command.compareTo("play") == 0)
                    {
                        // Play links carry one encoded URL and always open the player without the
                        // station list.
                        if(params.size() == 1)
                        {
                            Log.i(TAG, "Opening the player through tvr scheme...");
                            String playURL = TVRPlusUtil.optUrlSafeBase64DecodedString(params.get(0));
                            openPlayer(playURL, false);
                        }
                        else
                        {
                            Log.e(TAG, "Parsing tvr scheme failed: BAD PARAM SIZE(1)="+params.size());
                        }
                    }
                    else
                    {
                        Log.e(TAG, "Parsing tvr scheme failed: UNKONWN COMMAND="+command);
                    }
                }
            }
        }
        catch(Throwable e)
        {
            // Any failure ends here with only a warning. This includes an intent with no data,
            // where getScheme is called on null, and a non-numeric view type.
            Log.w(TAG, " Parsing tvr scheme failed.");
        }
    }

    /**
     * When initializeData returns null, a dialog offers a reload or a way back. Reload calls this
     * again with false, so login and menu run at once instead of waiting for onResume; Back
     * finishes the activity. When the server demands an update, the update screen replaces this
     * activity.
     */
    private void requestMainData(boolean fromOnCreate) {
        JSONObject rootJSON = m_global.initializeData(this);
        if (rootJSON == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_error)
                    .setMessage(R.string.message_comm_failure)
                    .setCancelable(true)
                    .setPositiveButton(R.string.button_reload, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestMainData(false);
                        }
                    })
                    .setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        } else {
            if (TVRPlusGlobal.s_updateNeeded) {
                Log.w(TAG, "update needed, redirect to the update screen");
                startActivity(new Intent(this, UpdateActivity.class));
                finish();
            } else {
                if (fromOnCreate) {
                    mRequestAutologinOnResume = rootJSON;
                } else {
                    // A true result means a MenuUpdateAsyncTask was started and will build the
                    // menu itself. Otherwise the menu comes from the root JSON at hand.
                    if (!loginOnStartup())
                        updateLeftMenu(rootJSON);
                }
            }
        }
    }

    /**
     * Empties the drawer at once; MenuUpdateAsyncTask calls it before fetching fresh data.
     */
    private void clearLeftMenu() {
        m_leftMenuAdapter.clear();
        m_leftMenuAdapter.notifyDataSetChanged();
    }

    /**
     * The email label shows userName only when it is non-empty and is hidden otherwise. Each
     * leftMenuItems entry becomes a TVRPlusITItem titled from "title" that keeps the whole entry
     * JSON for later routing.
     */
    private void updateLeftMenu(JSONObject rootJSON) {
        String userName = rootJSON.optString("userName");
        if (!TextUtils.isEmpty(userName)) {
            m_emailLabel.setVisibility(View.VISIBLE);
            m_emailLabel.setText(userName);
        } else {
            m_emailLabel.setVisibility(View.GONE);
        }

        JSONArray jsonLeftMenuItems = JsonEX.getArray(rootJSON, "leftMenuItems");
        ArrayList<TVRPlusITItem> leftMenuItems = new ArrayList<>();
        for (int i = 0; i < jsonLeftMenuItems.length(); i++) {
            JSONObject jsonItem = jsonLeftMenuItems.optJSONObject(i);
            TVRPlusITItem item = new TVRPlusITItem(jsonItem.optString("title"), jsonItem);
            leftMenuItems.add(item);
            Log.i(TAG, "LEFT MENU: "+jsonItem.optInt("viewType")+" "+jsonItem.optString("url"));
        }

        // Clearing before addAll replaces the menu rather than appending to rows from an earlier
        // build.
        m_leftMenuAdapter.clear();
        m_leftMenuAdapter.addAll(leftMenuItems);
        m_leftMenuAdapter.notifyDataSetChanged();

        // Navigates to the home screen for the freshly built menu, before any deep link is
        // handled.
        TVRPlusITItem.goHome(true, false);
        //WE check if we are going from Deep Linking, now that the menu has a current item..
        checkDeepLinking();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics sees the visible span of this screen.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A session that opened or closed while the activity was away is replayed through the
        // handler, so pending Facebook flags still resolve.
        Session session = Session.getActiveSession();
        if (session != null &&
                (session.isOpened() || session.isClosed()) ) {
            onFacebookSessionStateChange(session, session.getState(), null);
        }
        mFacebookUiHelper.onResume();

        // Pending startup data is used at most once.
        if (mRequestAutologinOnResume != null) {
            if (!loginOnStartup())
                updateLeftMenu(mRequestAutologinOnResume);
            mRequestAutologinOnResume = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFacebookUiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFacebookUiHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Passed with each open request in executeFacebookOperations; every state change goes to the
     * shared handler.
     */
    private final Session.StatusCallback mFacebookStatusCallback =
            new Session.StatusCallback() {
                @Override
                public void call(Session session,
                                 SessionState state, Exception exception) {
                    onFacebookSessionStateChange(session, state, exception);
                }
            };

    /**
     * On an exception the token is cleared. On an open session, an armed upload needs the "email"
     * permission, a non-empty token and server acceptance; success logs an analytics event and
     * runs doLoginSuccess, and failure shows an alert and clears the session. A pending share
     * opens afterwards.
     */
    private void onFacebookSessionStateChange(Session session,
                                              SessionState state, Exception exception) {
        if (exception != null) {
            Log.e("Facebook", "exception encountered: "+exception);
            session.closeAndClearTokenInformation();
        } else if (state.isOpened()) {
            if (mMustSendFacebookTokenToServer) {
                String token = session.getAccessToken();
                if (session.getPermissions().contains("email") &&
                        !TextUtils.isEmpty(token) &&
                        sendFacebookTokenToServer(token, mRememberFacebookLogin)) {
                    TVRPlusGlobal.sendGAEvent(getApplicationContext(), "Login", "submit Facebook", "succeeded", 0, "");
                    doLoginSuccess();
                } else {
                    Log.e(TAG, "Error sending token of length "+token.length()+" to Facebook");
                    new AlertDialog.Builder(this)
                            .setTitle("Facebook")
                            .setMessage(Tr.LOGIN_FAILED.get())
                            .setNeutralButton(Tr.OK.get(), null)
                            .show();

                    session.closeAndClearTokenInformation();
                }
            }
            if (!TextUtils.isEmpty(mUrlToShareOnFacebook)) {
                Bundle params = new Bundle();
                params.putString("link", mUrlToShareOnFacebook);

                // The feed dialog is prefilled with the link. Only errors are reported to the
                // user; other outcomes close silently.
                WebDialog feedDialog = (
                        new WebDialog.FeedDialogBuilder(this, session, params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                                   FacebookException error) {
                                if (error != null) {
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("Facebook")
                                            .setMessage(Tr.SHARE_FAILED.get())
                                            .setNeutralButton(Tr.OK.get(), null)
                                            .show();
                                }
                            }

                        })
                        .build();
                feedDialog.show();
            }
        } else if (state.isClosed()) {
            Log.i(TAG, "Facebook session closed");
        } else {
            Log.d(TAG, "Facebook session neither open nor closed");
        }
        // Flags reset only once the state has settled. In intermediate states they are kept, so
        // the callback for the eventual open still sees them.
        if (exception != null || state.isOpened() || state.isClosed()) {
            mMustSendFacebookTokenToServer = false;
            mRememberFacebookLogin = false;
            mUrlToShareOnFacebook = null;
            if (mFacebookButtonToUnblock != null) {
                mFacebookButtonToUnblock.setEnabled(true);
                mFacebookButtonToUnblock = null;
            }
        }
    }

    /**
     * Callers set the flags first. An open session is handled at once with its current state.
     * Otherwise a new active session is opened for read with the "email" permission, and
     * mFacebookStatusCallback receives the outcome.
     */
    public void executeFacebookOperations() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            onFacebookSessionStateChange(session, session.getState(), null);
        } else {
            session = new Session(this);
            Session.setActiveSession(session);

            Session.OpenRequest request = new Session.OpenRequest(this);
            request.setPermissions("email");
            request.setCallback(mFacebookStatusCallback);
            session.openForRead(request);
        }
    }

    /**
     * Blocking request that posts the token as FBToken to s_FBLogin and returns the response's
     * "success" flag. An empty login URL returns false without any request.
     */
    public boolean sendFacebookTokenToServer(String token, boolean remember) {
        boolean loggedIn;
        if (TextUtils.isEmpty(TVRPlusGlobal.s_FBLogin)) {
            Log.e("FacebookLoginError", "Base URL Facebook Login URL is empty!");
            loggedIn = false;
        } else {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("FBToken", token));
            JSONObject response = Common.jsonDictWithContentsOfURL(TVRPlusGlobal.s_FBLogin, nameValuePairs);
            loggedIn = response.optBoolean("success");
            if (loggedIn) {
                Log.i("Facebook", "Server accepted FB token. User is logged in using facebook! " + remember);
                // Empty email and password skip the password route in loginOnStartup, which needs
                // both non-empty. The remember flag decides whether the next startup tries
                // Facebook.
                saveLoginCredentials("", "", remember);
            }
        }
        return loggedIn;
    }

    public DrawerLayout getDrawerLayout() {
        return m_drawerLayout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the menu be created.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The home button toggles the drawer only when it shows the menu icon; with the back icon
        // it steps back through TVRPlusITItem history.
        if ((item.getItemId() == android.R.id.home)) {
            if (m_topButtonIsMenu) {
                dismissKeyboard();
                if (m_drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    m_drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    m_drawerLayout.openDrawer(Gravity.LEFT);
                }
            } else {
                TVRPlusITItem.goBack();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void setCurrentFragment(BaseFragment currentFragment) {
        m_currentFragment = currentFragment;
    }

    /**
     * Home opens no new fragment and returns null. Search uses TVRPlusITItem.showSearchScreen. Any
     * other type is built from the view type and URL and pushed on the back stack, with an error
     * alert if that fails. The returned fragment lets callers such as search submit configure it.
     */
    public BaseFragment openNextView(int viewType, String url) {
        Log.i(TAG, "opening viewType=" + viewType + " dataURL=" + url);

        BaseFragment shownFragment;
        if (viewType == BaseFragment.VIEWTYPE_HOME) {
            shownFragment = null;
            goBackToHomeScreen();
        } else {
            if (viewType == BaseFragment.VIEWTYPE_SEARCH) {
                shownFragment = TVRPlusITItem.showSearchScreen();
            } else {
                shownFragment = BaseFragment.createFromValues(viewType, url);
                if (!TVRPlusITItem.showScreenAndAddToBackStack(shownFragment)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.title_error)
                            .setMessage(R.string.message_comm_failure)
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }
        return shownFragment;
    }

    ///MENU HANDLE CLICK AND RESTRICTED
    private void showAccessRestricted(JSONObject json) {

        if (json == null) {
            Log.e(TAG, "Cannot verify if the access is restricted.");
        } else {
            JSONObject redirectDict = JsonEX.getObject(json, "redirectUrl");
            if (redirectDict != null && redirectDict.has("viewType") && redirectDict.has("url")) {
                TVRPlusGlobal.sendGAEvent(getApplicationContext(), GA_CAT_RESTRICTION, GA_AC_REDIRECT, "", 0, "");
                openPlayerOrNextView(redirectDict);
            } else {
                String restrictedText = json.optString("msg");
                if (Common.stringIsEmpty(restrictedText)) {
                    restrictedText = getResources().getString(R.string.not_logged_in_to_view);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(restrictedText);

                JSONArray restrictedButtons = JsonEX.getArray(json, "restrictedButtons");
                // With no server buttons, a single OK just closes the dialog.
                if (restrictedButtons.length() == 0) {
                    builder.setNeutralButton(getResources().getString(R.string.button_ok), null);
                } else {

                    for (int i = 0; i < restrictedButtons.length(); i++) {
                        JSONObject obj = JsonEX.getObject(restrictedButtons, i);

                        final String label = obj.optString("label");
                        final int viewType = obj.optInt("viewType");
                        final String url = obj.optString("url");

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TVRPlusGlobal.sendGAEvent(getApplicationContext(), GA_CAT_RESTRICTION, GA_AC_CLICKED, label, 0, "");
                                // optInt gives 0 when "viewType" is missing, so such a button only
                                // closes the dialog after logging its label.
                                if (viewType != 0) {
                                    openNextView(viewType, url);
                                }
                            }
                        };
                        // Buttons map by index: entry 0 is positive, 1 neutral, 2 negative;
                        // entries from index 3 on get no button.
                        switch (i) {
                            case 0:
                                builder.setPositiveButton(label, listener);
                                break;
                            case 1:
                                builder.setNeutralButton(label, listener);
                                break;
                            case 2:
                                builder.setNegativeButton(label, listener);
                                break;
                            default:
                                //more the 3 buttons? this no longer works
                                break;
                        }
                    }

                }
                builder.show();
            }
        }
    }

    /**
     * A null or empty URL returns false without starting anything, which lets openPlayerOrNextView
     * fall back to a screen. The station-list choice is sent as 1 or 0; the result comes back
     * under REQUEST_CODE_MDPLAYER.
     */
    private boolean openPlayer(String playURL, boolean useStationList) {
        boolean started = true;
        if (playURL != null && playURL.length() > 0) {
            Intent intent = new Intent(getApplication(), GarneRioPlayer.class);
            intent.putExtra("playURL", playURL);
            intent.putExtra("publisher", TVRPlusGlobal.s_publisherId);
            intent.putExtra("deviceID", TVRPlusGlobal.s_deviceID);
            intent.putExtra("shouldResumeURL", TVRPlusGlobal.s_playerShouldResumeUrl);
            intent.putExtra("useStationList", useStationList ? 1 : 0);
            intent.putExtra("runningApplication", "tvrPlus");
            intent.putExtra("enableWideScreenSwitch", true);

            startActivityForResult(intent, REQUEST_CODE_MDPLAYER);
        } else {
            started = false;
        }
        return started;
    }

    /**
     * Precedence is restriction first, then playback, then screen. For example,
     * {"playURL":"","viewType":3,"url":"u"} fails openPlayer and opens openNextView(3,"u").
     */
    public void openPlayerOrNextView(JSONObject json) {
        m_drawerLayout.closeDrawer(Gravity.LEFT);

        // Only the value 2 counts as restricted here; other values go on to play or open.
        if (json.optInt("restricted") == 2) {
            showAccessRestricted(json);
        } else if (!openPlayer(json.optString("playURL"), json.optBoolean("useStationList"))) {
            openNextView(json.optInt("viewType"), json.optString("url"));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook helper sees every result first, so login and share dialogs reach the SDK;
        // the callback only logs.
        mFacebookUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("CommonFacebookDialogCallback", String.format("Facebook Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("CommonFacebookDialogCallback", "Facebook success");
            }
        });

        // result code 2: the player refused restricted content
        if (requestCode == REQUEST_CODE_MDPLAYER && resultCode == 2) {
            showAccessRestricted(GarneRioPlayer.g_playedJson);
        }
        // Cleared after every result, player or not, so a later refusal never shows stale content.
        GarneRioPlayer.g_playedJson = null;  //release resource
    }

    /**
     * Keeps m_topButtonIsMenu in step with the icon, which onOptionsItemSelected relies on.
     */
    void setTopButton(boolean isBackButton) {
        if (isBackButton) {
            m_topButtonIsMenu = false;
            getActionBar().setIcon(R.drawable.back_button);
        } else {
            m_topButtonIsMenu = true;
            getActionBar().setIcon(R.drawable.ic_drawer);
        }
    }

    /**
     * Returns whether TVRPlusITItem had history to go back to.
     */
    public boolean goBack() {
        return TVRPlusITItem.goBack();
    }

    public void goBackToHomeScreen() {
        Log.i(TAG, "going home...");
        dismissKeyboard();

        TVRPlusITItem.goHome(true, true);
    }

    /**
     * The overlay is shown over the screen while work runs; endWork hides it with INVISIBLE, which
     * keeps its layout space.
     */
    public void startWork() {
        m_working = true;
        m_progressOverlay.setVisibility(View.VISIBLE);
    }

    public void endWork() {
        m_working = false;
        m_progressOverlay.setVisibility(View.INVISIBLE);
    }

    public boolean isWorking() {
        return m_working;
    }

    /**
     * With nothing focused, getCurrentFocus is null; the exception is caught and printed, and the
     * keyboard stays as it is.
     */
    public void dismissKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into the shared global and persists it. Empty strings remove the stored password
     * login.
     */
    private void saveLoginCredentials(String email, String pass, boolean rememberFacebook) {
        m_global.m_email = email;
        m_global.m_pass = pass;
        m_global.m_rememberFacebook = rememberFacebook;
        m_global.writePreferences(this);
    }

    /**
     * Blocking POST to s_userLoginUrl, with remember sent as "1" or "0"; the caller picks the
     * thread.
     */
    private JSONObject requestLogin(String email, String pass, boolean remember) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("password", pass));
        nameValuePairs.add(new BasicNameValuePair("remember", remember ? "1" : "0"));
        return Common.jsonDictWithContentsOfURL(TVRPlusGlobal.s_userLoginUrl, nameValuePairs);
    }

    /**
     * Shows the server's "msg" when present, else the generic communication failure text; this
     * overload takes a literal title.
     */
    public void showRequestFeedbackAlert(JSONObject response, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(response.has("msg") ? response.optString("msg") : getResources().getString(R.string.message_comm_failure))
                .setTitle(title)
                .setNeutralButton("OK", null)
                .show();
    }

    /**
     * Same alert as above, with the title given as a string resource id.
     */
    public void showRequestFeedbackAlert(JSONObject response, int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(response.has("msg") ? response.optString("msg") : getResources().getString(R.string.message_comm_failure))
                .setTitle(title)
                .setNeutralButton("OK", null)
                .show();
    }

    /**
     * Returns to home, then refetches the root JSON so user-dependent parts such as userName
     * refresh.
     */
    public void doLoginSuccess() {
        goBackToHomeScreen();
        new MenuUpdateAsyncTask().execute();
    }

    /** Sends the login off the main thread; the answer logs in or shows the failed-login alert. */
    public void login(final String email, final String pass, final boolean remember) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                startWork();
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                return requestLogin(email, pass, remember);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                endWork();
                // The work overlay is hidden before the result is handled, whatever the outcome.
                if (response.optBoolean("success")) {
                    TVRPlusGlobal.sendGAEvent(getApplicationContext(), "Login", "submit", "succeeded", 0, "", true);
                    // Email and password are kept only when remember is chosen. The Facebook flag
                    // is cleared, so the next startup skips the Facebook route.
                    if (remember) {
                        saveLoginCredentials(email, pass, false);
                    } else {
                        saveLoginCredentials("", "", false);
                    }
                    doLoginSuccess();
                } else {
                    TVRPlusGlobal.sendGAEvent(getApplicationContext(), "Login", "submit", "failed", 0, "");
                    showRequestFeedbackAlert(response, R.string.failed_login);
                }
            }
        }.execute();
    }

    /**
     * Returns true only when a MenuUpdateAsyncTask was started, so the caller knows not to build
     * the menu. Requests here run synchronously on the calling thread. An existing login returns
     * false, so the caller builds the menu from root data.
     */
    private boolean loginOnStartup() {
        boolean loggedIn = false;

        if (m_global.isLoggedIn()) {
            Log.i(TAG, "loginOnStartup: Already logged in");
        } else {

            // A remembered Facebook login is tried first and needs an already open session with
            // the "email" permission and an accepted token.
            if (m_global.m_rememberFacebook) {

                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    String token = session.getAccessToken();
                    if (session.getPermissions().contains("email") &&
                            !TextUtils.isEmpty(token) &&
                            sendFacebookTokenToServer(token, true)) {
                        Log.d(TAG, "Automatic Facebook login");
                        new MenuUpdateAsyncTask().execute();
                        return true;
                    }

                    Log.e(TAG, "Failed automatic Facebook login");
                    session.closeAndClearTokenInformation();         //force close facebook option
                    // Saving empty credentials also empties m_email and m_pass, so the password
                    // attempt below is skipped.
                    saveLoginCredentials("", "", false);
                } else {
                    Log.i(TAG, "Facebook session not open on autologin");
                }
            }

            if (!Common.stringIsEmpty(m_global.m_email) && !Common.stringIsEmpty(m_global.m_pass)) {
                JSONObject response = requestLogin(m_global.m_email, m_global.m_pass, true);
                if (response != null && response.optBoolean("success")) {
                    new MenuUpdateAsyncTask().execute();
                    loggedIn = true;
                } else {
                    // A rejected saved login wipes the stored credentials, so it is not retried at
                    // every start.
                    saveLoginCredentials("", "", false);
                }
            }
        }

        return loggedIn;
    }

    void logout() {
        // The request runs off the main thread, before the menu update below (AsyncTasks run in order).
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return Common.stringWithContentsOfURL(TVRPlusGlobal.s_userLogoutUrl);
            }
        }.execute();

        // The Facebook session and token are cleared, then the stored credentials are wiped and
        // the menu rebuilt for the logged-out state.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        TVRPlusGlobal.sendGAEvent(getApplicationContext(), "Logout", "submit", "succeeded", 0, "", true);

        saveLoginCredentials("", "", false);

        new MenuUpdateAsyncTask().execute();

        m_drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each break means the key was handled and ends in returning true. Back tries, in order:
        // history, closing the drawer, the current fragment's own handling, and finally a quit
        // confirmation whose positive button finishes the activity.
        handling: {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Log.i(TAG, "BACK key pressed");
                if (TVRPlusITItem.goBack()) {
                    break handling;
                }
                if (m_drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    m_drawerLayout.closeDrawer(Gravity.LEFT);
                    break handling;
                }
                if (m_currentFragment != null) {
                    if (m_currentFragment.handleOnKeyDown(keyCode, event)) {
                        break handling;
                    }
                }
                new AlertDialog.Builder(this)
                        .setMessage("Doriti sa inchideti aplicatia?")
                        .setPositiveButton("DA", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "User choosed to leave the application. Bye Bye");
                                finish();
                            }
                        })
                        .setNegativeButton("NU", null)
                        .create()
                        .show();
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Menu toggles the drawer; Search opens it if needed and moves focus to the search
                // field.
                if (!m_drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    m_drawerLayout.openDrawer(Gravity.LEFT);
                } else {
                    m_drawerLayout.closeDrawer(Gravity.LEFT);
                }
            } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                if (!m_drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    m_drawerLayout.openDrawer(Gravity.LEFT);
                }
                m_searchView.requestFocusFromTouch();
            } else {
                // Other keys fall through to the default handling and its result.
                return super.onKeyDown(keyCode, event);
            }
        }
        return true;
    }




    /**
     * A null view is ignored; the deprecated setter is used.
     */
    @SuppressWarnings("deprecation")
    public static void setBackgroundDrawableForView(View view, Drawable d) {
        if (view != null) {
            view.setBackgroundDrawable(d);
        }
    }

    /**
     * The pattern bitmap is decoded on each call and repeated in both directions to fill the view.
     */
    public void setStandardBackgroundPattern(View v) {
        BitmapDrawable tiledBackground = new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.background_pattern));
        tiledBackground.setTileModeX(Shader.TileMode.REPEAT);
        tiledBackground.setTileModeY(Shader.TileMode.REPEAT);

        setBackgroundDrawableForView(v, tiledBackground);
    }

    /**
     * Clears the menu on the main thread first, then fetches the root JSON in the background. On
     * success it stores the JSON as the last object and rebuilds the menu. A null response leaves
     * the menu empty.
     */
    private class MenuUpdateAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            clearLeftMenu();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return Common.directJsonDictWithContentsOfURL(TVRPlusGlobal.s_baseURL);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                m_global.setLastJSONObject(jsonObject);
                updateLeftMenu(jsonObject);
            }
        }
    }
}
