/*
 * Turns a stream description into the fields the player needs, then resolves those fields into a
 * playable URI. initFromBundle stores device and auth values from intent extras and returns the
 * bundle's streaming values as JSON in the form reset accepts. reset copies such JSON, picks a
 * quality and calls updateDataFromCurrentQuality, which merges that quality into a working copy
 * and derives the connection type, streams, tokens, PBX URLs and restriction settings;
 * normalizeStreams then settles the HD flags. getClipURL asks an index server over HTTP, runs a
 * challenge-response exchange on a raw socket, uses a direct URL, or polls PBX URLs whose answers
 * ParsePBX hands to the player. Quality and HD preferences go through the player, which is held by
 * a weak reference.
 */
package ro.garnerio.android.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.player.proxy.HTTPMessage;

/**
 * Derived fields are recomputed from a fresh copy of mBaseJson on every quality switch, so entries
 * merged from an earlier quality never build up.
 */
public class StreamingDetails
{
	private static final String TAG = StreamingDetails.class.getSimpleName();

    /**
     * Keys read from the stream JSON. Several constants share the same string, such as "title" for
     * channels, series, trailers, qualities and audio, so on a single object they address the same
     * entry.
     */
    public static final String KMDJ_CAR_MODE_LOGO = "carModelogo";

    public static final String KMDJ_CHANNEL_TITLE = "title";
    public static final String KMDJ_CHANNEL_THUMBNAIL = "logo";

    public static final String KMDJ_SERIES_TITLE = "title";

    public static final String KMDJ_EPISODE_TITLE = "caption";
    public static final String KMDJ_EPISODE_THUMBNAIL = "thumbnail";

    public static final String KMDJ_TRAILER_TITLE = "title";
    public static final String KMDJ_TRAILER_DETAILS = "details";
    public static final String KMDJ_TRAILER_THUMBNAIL = "thumbnail";

    public static final String KMDJ_QUALITIES = "qualities";
    public static final String KMDJ_QUALITY_TITLE = "title";

    private static final String KMDJ_AD_TAG_URL = "adTagURL";

    private static final String KMDJ_QUALITY_DEFAULT = "default";

    public static final String KMDJ_AUDIO_TITLE = "title";
    public static final String KMDJ_AUDIO_THUMBNAIL = "image";
    public static final String KMDJ_AUDIO_TOKEN = "audio token";
    public static final String KMDJ_AUDIO_STREAM_NAME = "audio stream name";
    public static final String KMDJ_AUDIO_DIRECTURL = "audio url";

    public static final String KMDJ_LIVE_AUDIO_ENTRY = "liveAudioEntry";


    /**
     * Stream, token and direct-URL keys come in high and low pairs. updateDataFromCurrentQuality
     * fills both halves of a pair from the single-valued key of a quality entry.
     */
    public static final String KMDJ_STREAM_HIGH = "high quality stream name";
    private static final String KMDJ_STREAM_LOW = "low quality stream name";
    private static final String KMDJ_TOKEN_HIGH = "token-high";
    private static final String KMDJ_TOKEN_LOW = "token-low";

    /**
     * When true and a stream name is present, this switches the connection type to 3, the socket
     * authentication branch of getClipURL.
     */
    private static final String KMDJ_NEEDS_AUTH = "needsAuth";

    private static final String KMDJ_REFERRER = "referrer";

    public  static final String KMDJ_PLAYURL = "playURL";

    private static final String KMDJ_IS_VOD = "isVOD";
    private static final String KMDJ_TOKEN = "token";
	private static final String KMDJ_STREAM_TYPE = "stream type";
    private static final String KMDJ_INDEX_SERVER_NAME = "index name";
    private static final String KMDJ_INDEX_SERVER_PORT = "index port";
    private static final String KMDJ_SERVER_PORT = "server port";
    private static final String KMDJ_STREAM_NAME = "stream name";
    private static final String KMDJ_DIRECT_URL = "stream url";
    private static final String KMDJ_DIRECT_URL_HIGH = "stream high url";
    private static final String KMDJ_DIRECT_URL_LOW = "stream low url";
    private static final String KMDJ_APP_NAME = "application name";
    private static final String KMDJ_APP_INST = "application instance";
    private static final String KMDJ_PBX_1 = "pbx url1";
    private static final String KMDJ_PBX_2 = "pbx url2";
    private static final String KMDJ_PBX_HIGH_1 = "pbx high url";
    private static final String KMDJ_PBX_HIGH_2 = "pbx high url2";
    private static final String KMDJ_PBX_LOW_1 = "pbx low url";
    private static final String KMDJ_PBX_LOW_2 = "pbx low url2";
    private static final String KMDJ_PBX_FAIL_URL = "pbx fail url";
    private static final String KMDJ_SUBTITLES_URL = "subtitles";
    public static final String KMDJ_PLAYURL_CHROMECAST = "chromecastPlayURL";

    private static final String KMDJ_GEO_PROTECTION = "geoProtection";
    private static final String KMDJ_OTHER_PARAMS = "other params";
    private static final String KMDJ_WILL_START_PLAYING_URL = "willStartPlayingUrl";
    private static final String KMDJ_REDIRECT_RESTRICTION_URL = "redirectRestrictionUrl";
    private static final String KMDJ_TIME_LIMIT = "time limit";
    /**
     * Read instead of KMDJ_TIME_LIMIT when the object was built with strictTimeLimit true.
     */
    private static final String KMDJ_TIME_LIMIT_STRICT = "playbackLimitSeconds";
    private static final String KMDJ_RESTRICTION_URL = "restrictionUrl";
    private static final String KMDJ_WARNING_3G = "warning3g";
    private static final String KMDJ_ANNOUNCE_SEC_ON_STOP = "announceSecOnStopUrl";
    private static final String KMDJ_START_SEC = "startSec";

    /**
     * Player kinds passed to reset. Audio selects the audio key set, only local video applies the
     * stored quality title, and Chromecast changes which request getSubtitlesURL answers.
     */
    public static final int PLAYERTYPE_AUDIO = 1;
    public static final int PLAYERTYPE_VIDEO_LOCAL = 2;
    public static final int PLAYERTYPE_VIDEO_CHROMECAST = 3;

	/**
	 * pbxDelaySec first comes from the extras and is later overwritten by the delay ParsePBX reads
	 * from a PBX answer. startSec comes from the JSON and is 0 when absent.
	 */
	int pbxDelaySec, startSec;
	int publisherID;
	/**
	 * Either one of the player class's connection constants or 3. It is chosen in
	 * updateDataFromCurrentQuality and decides how getClipURL resolves the URL.
	 */
	int connectionType;

    /**
     * The playback time limit in seconds
     */
    double timeLimit;

    String playURL;

    // used for the preferences and for handing PBX results back to the player
    private final WeakReference<GarneRioPlayer> m_mdVideoPlayerRef;

    /**
     * The data given to reset, kept without quality entries; each quality switch starts again from
     * it.
     */
    private JSONObject mBaseJson;
    private JSONArray mQualities;
    /**
     * Index into mQualities, or -1 when the data has no qualities.
     */
    private int mCurrentQuality;
    private int mPlayerType;

    /**
     * Depending on the connection type, these hold direct URLs or stream names for the index
     * server. After normalizeStreams, streamHigh is null whenever no low stream was given.
     */
    private String streamHigh;
    String streamLow;
    String streamType;
    private boolean isVOD = true;
    /**
     * The key of the stream chosen from the beginning and which should be stored for this
     * video.
     */
    private String mInvariantStreamID;
    private String indexServerName;
    private int indexServerPort;
    private int serverPort;
    /**
     * appName "live" makes the balancer lookup send only the instance.
     */
    public String appName, appInst;
    public JSONObject liveAudioItem;
    private String pbxHigh1, pbxHigh2;
    private String pbxLow1, pbxLow2;
    private String pbxFailURL;

    private String subtitlesURL = "";

    String deviceID;
    private String esnKey;
    boolean useTSProxy;
    private String otherParams;
    public String m_adTagURL;
    private String geoProtection;
    String willStartPlayingURL;
    String restrictionURL;
    String redirectRestrictionURL;
    String warning3g;
    String announceSecOnStopURL;
    boolean requiresPIN;

    private String tokenHigh, tokenLow;

    public String chromecastTitle = "";
    public String chromecastThumbnailURL = "";
    public String chromecastSeasonTitle = "";
    public int chromecastSeasonIndex, chromecastEpisodeIndex;
    String shouldResumeURL;
    private boolean m_isGeoProtected;
    /**
     * Bytes decoded from the privateKeyHex extra; the authentication branch appends them to the
     * server challenge before hashing.
     */
    private byte[] privateKey;
    private String deviceSignature;
    /**
     * When non-empty, replaces any server= value returned by the index server in both balancer
     * branches.
     */
    private String serverOverrideName;
    /**
     * m_hasHighDef means a high stream exists and may be used. m_isHighDef is the user's current
     * choice, loaded from and saved to preferences.
     */
    public boolean m_hasHighDef;
    public boolean m_isHighDef;

    /**
     * Used when the JSON gives no index server name, or gives a non-positive port.
     */
    static final String DEFAULT_INDEX_SERVER_NAME = "index.garnerio.ro";
    static final int DEFAULT_INDEX_SERVER_PORT = 80;

    /**
     * Fixed at construction; chooses which JSON key supplies timeLimit.
     */
    final boolean m_useStrictTimeLimit;
    public static final double TIME_LIMIT_ON_VALUE = 0.1;

    public JSONObject getBaseJson()
    {
        // Returns the stored base, not the working copy with the current quality merged in.
        return mBaseJson;
    }

    /**
     * Keeps only a weak reference, so this object does not keep the player alive; the preference
     * and PBX code checks that the player is still reachable.
     */
    public StreamingDetails(GarneRioPlayer videoPlayer, boolean strictTimeLimit)
    {
		m_mdVideoPlayerRef = new WeakReference<GarneRioPlayer>(videoPlayer);
        m_useStrictTimeLimit = strictTimeLimit;
	}

    /**
     * Returns the first non-empty value of a JSON object for a list of keys.
     */
    private static String getFirstAvailableValue(JSONObject json, String... keys)
    {
        // optString returns an empty string for a missing key, so absent and empty entries are
        // both skipped. For keys ("a", "b") and data {"a": "", "b": "x"} the result is "x"; with
        // no value at all it is "".
        for (String key: keys) {
            String result = json.optString(key);
            if (!result.isEmpty()) {
                return result;
            }
        }

        return "";
    }

    /**
     * Resets the data dictionary with a copy of the one given as a parameter. Also clears the current
	 * quality setting.
     * @param dataJson the data to use
     */
    void reset(JSONObject dataJson, int playerType)
    {
        // Make a copy of the passed dictionary.
        try {
            // If JsonEX.copy throws, the caller's own object becomes the base.
            mBaseJson = JsonEX.copy(dataJson);
        } catch (JSONException e) {
            Log.w(TAG, "[reset] Failed copying JSON locally; using the direct reference!");
            mBaseJson = dataJson;
        }

        // mPlayerType must be set before updateDataFromCurrentQuality, which picks audio or video
        // keys from it. The stream id below uses the isVOD left by initFromBundle or by the
        // previous reset, because this data's own isVOD is read only later. Set-top builds playing
        // live content skip the high keys.
        mPlayerType = playerType;

        // the invariant stream id is the first available stream key
        if((GarneRioPlayer.IS_STB_BUILD && isVOD) || !GarneRioPlayer.IS_STB_BUILD)
            mInvariantStreamID = getFirstAvailableValue(dataJson,
                    KMDJ_STREAM_HIGH, KMDJ_DIRECT_URL_HIGH, KMDJ_PBX_HIGH_1, KMDJ_PBX_HIGH_2,
                    KMDJ_STREAM_NAME, KMDJ_DIRECT_URL, KMDJ_STREAM_LOW, KMDJ_DIRECT_URL_LOW,
                    KMDJ_PBX_LOW_1, KMDJ_PBX_LOW_2);
        else
            mInvariantStreamID = getFirstAvailableValue(dataJson,
                    KMDJ_STREAM_NAME, KMDJ_DIRECT_URL, KMDJ_STREAM_LOW, KMDJ_DIRECT_URL_LOW,
                    KMDJ_PBX_LOW_1, KMDJ_PBX_LOW_2);

        // Choose a suitable default quality.
        String defaultPrefTitle = null;
        // Without a reachable player no title is read, and a null title equals no quality title,
        // so only the default flags decide.
        if(m_mdVideoPlayerRef.get() != null)
            defaultPrefTitle = m_mdVideoPlayerRef.get().getSharedPreferences(GarneRioPlayer.MD_PLAYER_PREFERENCES, Context.MODE_PRIVATE).getString(GarneRioPlayer.PREF_VIDEO_QUALITY_TITLE, "");
        mQualities = dataJson.optJSONArray(KMDJ_QUALITIES);
        if (mQualities != null && mQualities.length() > 0) {
            int defaultQuality = 0;
            mCurrentQuality = -1;

            // Walking from the last index down lets the smallest qualifying index win in both
            // checks. With [A default, B, C default], i=2 sets defaultQuality to 2 and i=0 then
            // sets it to 0.
            for (int i = mQualities.length()-1; i >= 0; i--) {
                JSONObject quality = mQualities.optJSONObject(i);
                if (quality == null) {
                    Log.w(TAG, "Detected a null in 'qualities' where a JSONObject should be, at index" + i);
                    continue;
                }

                // Check if the quality has a default value.
                if (quality.optBoolean(KMDJ_QUALITY_DEFAULT)) {
                    defaultQuality = i;
                }

                // Check if the quality matches the previous choice.
                if (playerType == StreamingDetails.PLAYERTYPE_VIDEO_LOCAL &&
                    quality.optString(KMDJ_QUALITY_TITLE).equals(defaultPrefTitle)) {
                    // A remembered title applies only to local video; for audio and Chromecast the
                    // default flags alone decide.
                    mCurrentQuality = i;
                }
            }

            // If no default was indicated or previously chosen, fall back on
            // the first quality.
            if (mCurrentQuality == -1) {
                // If no entry is marked default either, defaultQuality stays 0, the first entry.
                mCurrentQuality = defaultQuality;
            }
        }
        else {
            // An empty array becomes null, so later code needs only a null check.
            mQualities = null;
            mCurrentQuality = -1;
        }

        // Recomputes every derived field, including when there are no qualities.
        updateDataFromCurrentQuality();
    }

    /**
     * Sets the the copied base data JSON's streaming details to match that
     * of the currently selected quality.
     */
    private void updateDataFromCurrentQuality()
    {
        JSONObject json;
        // Make a copy of the base data so we can change it.
        try {
            // Working on a copy keeps mBaseJson intact, so a later switch starts from the original
            // keys. If copying fails, json is mBaseJson itself, and the merge below is skipped so
            // the base is not altered.
            json = JsonEX.copy(mBaseJson);
        } catch (JSONException e) {
            json = mBaseJson;
            Log.w(TAG, "[updateDataFromCurrentQuality] " +
                    "Failed copying mBaseJson to a local variable! Will not use qualities!");
        }

        // Calculate the keys to set.
        String keyDirectHigh;
        String keyStreamHigh;
        String keyTokenHigh;
        // for audio we have different keys
        if (mPlayerType == StreamingDetails.PLAYERTYPE_AUDIO) {
            // Audio stores its stream, URL and token under its own keys, which take the place of
            // the high keys; the low keys are shared with video.
            keyDirectHigh = KMDJ_AUDIO_DIRECTURL;
            keyStreamHigh = KMDJ_AUDIO_STREAM_NAME;
            keyTokenHigh = KMDJ_AUDIO_TOKEN;
        } else {
            keyDirectHigh = KMDJ_DIRECT_URL_HIGH;
            keyStreamHigh = KMDJ_STREAM_HIGH;
            keyTokenHigh = KMDJ_TOKEN_HIGH;
        }

        // Add the entries for the current quality to the data JSON.
        if (json != mBaseJson && mCurrentQuality >= 0 &&
            mQualities != null && mCurrentQuality < mQualities.length()) {
            // Only an in-range index holding an object is merged; any other index leaves the base
            // values in effect.
            JSONObject quality = mQualities.optJSONObject(mCurrentQuality);
            if (quality != null) {
                // Remove potentially conflicting stream data.
                if (quality.has(KMDJ_STREAM_NAME) ||
                    quality.has(KMDJ_DIRECT_URL) ||
                    quality.has(KMDJ_PBX_1)) {
                    // The base's high and low entries are dropped first. Otherwise a quality
                    // defining only, say, a direct URL would leave a base PBX URL or stream name
                    // that wins the connection-type choice below.
                    json.remove(keyStreamHigh);
                    json.remove(KMDJ_STREAM_LOW);
                    json.remove(keyDirectHigh);
                    json.remove(KMDJ_DIRECT_URL_LOW);
                    json.remove(KMDJ_PBX_HIGH_1);
                    json.remove(KMDJ_PBX_HIGH_2);
                    json.remove(KMDJ_PBX_LOW_1);
                    json.remove(KMDJ_PBX_LOW_2);
                }

                for (Iterator<String> iter = quality.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    try {
                        // If the key belongs to a quality, copy it over, potentially
                        // overwriting previous values.
                        Object value = quality.get(key);
                        // Single-valued quality keys fill both halves of a pair: {"stream name":
                        // "s720", "token": "t"} gives high and low stream "s720" and both tokens
                        // "t". Any other key, including the quality's own title, overwrites the
                        // base entry of that name.
                        if (key.equals(KMDJ_STREAM_NAME)) {
                            json.put(keyStreamHigh, value);
                            json.put(KMDJ_STREAM_LOW, value);
                        }
                        else if (key.equals(KMDJ_DIRECT_URL)) {
                            json.put(keyDirectHigh, value);
                            json.put(KMDJ_DIRECT_URL_LOW, value);
                        }
                        else if (key.equals(KMDJ_TOKEN)) {
                            json.put(keyTokenHigh, value);
                            json.put(KMDJ_TOKEN_LOW, value);
                        }
                        else if (key.equals(KMDJ_PBX_1)) {
                            json.put(KMDJ_PBX_HIGH_1, value);
                            json.put(KMDJ_PBX_LOW_1, value);
                        }
                        else if (key.equals(KMDJ_PBX_2)) {
                            json.put(KMDJ_PBX_HIGH_2, value);
                            json.put(KMDJ_PBX_LOW_2, value);
                        }
                        else {
                            json.put(key, value);
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "[reset] Failed copying key '" + key + "' from " +
                            "quality " + mCurrentQuality + ": " + e.getMessage());
                    }
                }
            }
        }

        // Re-calculate the streaming details.
        streamType = json.optString(KMDJ_STREAM_TYPE, streamType);
        // optString falls back to the current streamType when the key is missing, so a value from
        // an earlier pass survives. An empty result becomes "hls".
        if (Common.stringIsEmpty(streamType))
            streamType = "hls";
        // Defaults to true when the key is absent, and replaces whatever initFromBundle stored.
        isVOD = json.optBoolean(KMDJ_IS_VOD, true);
        indexServerName = json.optString(KMDJ_INDEX_SERVER_NAME);
        if (Common.stringIsEmpty(indexServerName))
            indexServerName = DEFAULT_INDEX_SERVER_NAME;
        // A missing or non-positive port, such as the -1 convertBundleToJson writes for an absent
        // extra, becomes DEFAULT_INDEX_SERVER_PORT.
        indexServerPort = json.optInt(KMDJ_INDEX_SERVER_PORT, -1);
        if(indexServerPort <= 0){
            indexServerPort = DEFAULT_INDEX_SERVER_PORT;
        }
        // 0 means built clip URLs get no port.
        serverPort = json.optInt(KMDJ_SERVER_PORT, 0);

        // Precedence is PBX, then direct URL, then stream name; if none is present, connectionType
        // keeps its previous value. has is true even for an empty string, so a present but empty
        // PBX key still selects PBX.
        if (json.has(KMDJ_PBX_HIGH_1)) {
            connectionType = GarneRioPlayer.CONNECTIONTYPE_PBX;
            pbxHigh1 = json.optString(KMDJ_PBX_HIGH_1);
            pbxHigh2 = json.optString(KMDJ_PBX_HIGH_2);
            pbxLow1 = json.optString(KMDJ_PBX_LOW_1);
            pbxLow2 = json.optString(KMDJ_PBX_LOW_2);
            pbxFailURL = json.optString(KMDJ_PBX_FAIL_URL);
        } else if (json.has(keyDirectHigh)) {
            connectionType = GarneRioPlayer.CONNECTIONTYPE_DIRECTURL;
            streamHigh = json.optString(keyDirectHigh);
            streamLow = json.optString(KMDJ_DIRECT_URL_LOW);
        } else if (json.has(keyStreamHigh)) {
            connectionType = GarneRioPlayer.CONNECTIONTYPE_BALANCER;
            streamHigh = json.optString(keyStreamHigh);
            streamLow = json.optString(KMDJ_STREAM_LOW);
            appName = json.optString(KMDJ_APP_NAME);
            appInst = json.optString(KMDJ_APP_INST);
            tokenHigh = json.optString(keyTokenHigh);
            tokenLow = json.optString(KMDJ_TOKEN_LOW);
            // The flag only takes effect together with a stream name; PBX and direct URLs ignore
            // it.
            if (json.optBoolean(KMDJ_NEEDS_AUTH, false))
                connectionType = 3;
        }

        // These fields are read again on every pass and become empty strings when their keys are
        // absent.
        subtitlesURL = json.optString(KMDJ_SUBTITLES_URL);

        geoProtection = json.optString(KMDJ_GEO_PROTECTION);
        otherParams = json.optString(KMDJ_OTHER_PARAMS);
        willStartPlayingURL = json.optString(KMDJ_WILL_START_PLAYING_URL);
        // A missing limit gives 0.
        timeLimit = json.optDouble(m_useStrictTimeLimit? KMDJ_TIME_LIMIT_STRICT : KMDJ_TIME_LIMIT, 0);
        restrictionURL = json.optString(KMDJ_RESTRICTION_URL);
        redirectRestrictionURL = json.optString(KMDJ_REDIRECT_RESTRICTION_URL);
        m_adTagURL = json.optString(KMDJ_AD_TAG_URL);
        warning3g = json.optString(KMDJ_WARNING_3G);
        announceSecOnStopURL = json.optString(KMDJ_ANNOUNCE_SEC_ON_STOP);
        // optInt yields 0 when the value is absent or not numeric.
        startSec = json.optInt(KMDJ_START_SEC);

        // only for AUDIO: set/clear the liveAudioItem
        liveAudioItem = isVOD ? null : json.optJSONObject(KMDJ_LIVE_AUDIO_ENTRY);

        // Must run last, because it rewrites the stream and PBX fields set above and derives the
        // HD flags from them.
        normalizeStreams();
    }

    /**
     * Gets all the qualities available for this player.
     */
    JSONArray getQualities()
    {
        // null when the data had no qualities or an empty array.
        return mQualities;
    }

    /**
     * Gets the current quality.
     */
    int getCurrentQuality()
    {
        return mCurrentQuality;
    }

    /**
     * Sets the current quality.
     */
    void setCurrentQuality(int currentQuality)
    {
        // Selecting the current index again does nothing, so preferences are not rewritten.
        if (mCurrentQuality != currentQuality) {
            // Store the quality title, or something we can use to remember
            // the user's preference over different videos.
            if (mQualities != null && currentQuality >= 0 && currentQuality < mQualities.length() && m_mdVideoPlayerRef.get() != null) {
                // The title is stored rather than the index, because reset matches by title. apply
                // writes the preference asynchronously.
                JSONObject quality = mQualities.optJSONObject(currentQuality);
                if (quality != null) {
                    String title = quality.optString(KMDJ_QUALITY_TITLE);
                    SharedPreferences.Editor edit =
                            m_mdVideoPlayerRef.get().getSharedPreferences(GarneRioPlayer.MD_PLAYER_PREFERENCES, Context.MODE_PRIVATE).edit();
                    edit.putString(GarneRioPlayer.PREF_VIDEO_QUALITY_TITLE, title);
                    edit.apply();
                }
            }

            // Modify internal structures to match the new quality.
            mCurrentQuality = currentQuality;
            // The new index is stored even when out of range; updateDataFromCurrentQuality then
            // uses the base data unchanged.
            updateDataFromCurrentQuality();
        }
    }

    /**
     * Initializes the stream JSON dictionary from the given values,
     * and extracts all the playing details.
     * @param extras data from the intent causing the player start-up
     * @return a dictionary with data from the given values read with the GarneRio names
     */
    public JSONObject initFromBundle(Bundle extras, boolean isTSMiddleManEnabled)
    {
        publisherID = extras.getInt("publisher");
        deviceID = extras.getString("deviceID");
        esnKey = extras.getString("esnKey");
        // The TS proxy is used only when both the extra and isTSMiddleManEnabled are true.
        useTSProxy = extras.getBoolean("useTSProxy", false) && isTSMiddleManEnabled;

        // m_isHighDef still holds its earlier value here, false on a new object, because
        // normalizeStreams runs only during reset. ParsePBX may later replace this delay.
        pbxDelaySec = extras.getInt(m_isHighDef ? "delayHigh" : "delayLow");
        chromecastTitle = extras.getString("streamTitle");
        chromecastThumbnailURL = extras.getString("streamThumbnail");
        shouldResumeURL = extras.getString("shouldResumeURL");
        deviceSignature = extras.getString("deviceSignature");
        // Decoded for the authentication branch of getClipURL, where it is appended to the
        // challenge.
        privateKey = Common.hexStringToByteArray(extras.getString("privateKeyHex"));

        requiresPIN = extras.getBoolean("requiresPIN", false);

        // Cleared here; updateDataFromCurrentQuality reads the limit again from the JSON.
        timeLimit = 0.;

        // If serverOverrideName is not empty, it overrides the server from the balancer response
        serverOverrideName = extras.getString("serverOverrideName");
        // Stored now because reset reads isVOD before updateDataFromCurrentQuality refreshes it
        // from the JSON.
        isVOD = extras.getBoolean("isVOD", true);
        return convertBundleToJson(extras);
    }

    /**
     * Replaces the cast metadata. For live audio it also writes the car-mode logo and the title
     * into liveAudioItem, and a JSON error there is ignored.
     */
    public void setChromecastInfo(String thumbnailURL, String title, String seasonTitle, int seasonIndex, int episodeIndex, String carModeLogoUrl) {
        chromecastThumbnailURL = thumbnailURL;
        chromecastTitle = title;
        chromecastSeasonTitle = seasonTitle;
        chromecastSeasonIndex = seasonIndex;
        chromecastEpisodeIndex = episodeIndex;

        // only for AUDIO - update the thumbnail and title of the live audio item
        if (liveAudioItem != null) {
            try
            {
                liveAudioItem.put(KMDJ_AUDIO_THUMBNAIL, carModeLogoUrl);
                liveAudioItem.put(KMDJ_AUDIO_TITLE, title);
            }
            catch (JSONException ignored) {}
        }
    }

    // fills in missing low quality streams and computes the HD flags
    private void normalizeStreams()
    {
        // if we don't have the lower quality streams, copy over the higher quality
        if ((connectionType != GarneRioPlayer.CONNECTIONTYPE_PBX) && Common.stringIsEmpty(streamLow))
        {
            // copy high over low
            streamLow = streamHigh;
            // clear high from the keys
            streamHigh = null;
            // same with tokens
            tokenLow = tokenHigh;
            // Example: high "h" with no low ends as low "h" and high null. The source is then
            // single-quality, and m_hasHighDef becomes false.
            tokenHigh = null;
        }

        else
        if (connectionType == GarneRioPlayer.CONNECTIONTYPE_PBX)
        {
            // PBX slots shift so that slot 1 is filled first; if low is still empty, the high pair
            // moves down. With only pbxHigh2 "x": high1 becomes "x", then low1 takes "x", and both
            // high slots become null.
            if (Common.stringIsEmpty(pbxLow1)) {
                pbxLow1 = pbxLow2;
                pbxLow2 = null;
            }
            if (Common.stringIsEmpty(pbxHigh1)) {
                pbxHigh1 = pbxHigh2;
                pbxHigh2 = null;
            }
            if (Common.stringIsEmpty(pbxLow1)) {
                pbxLow1 = pbxHigh1;
                pbxLow2 = pbxHigh2;
                pbxHigh1 = null;
                pbxHigh2 = null;
            }
        }

        // HD is offered only when a high stream survived normalisation, and set-top builds also
        // require VOD; the saved preference then sets m_isHighDef.
        if(((connectionType != GarneRioPlayer.CONNECTIONTYPE_PBX) && Common.stringIsNotEmpty(streamHigh))
                || ((connectionType == GarneRioPlayer.CONNECTIONTYPE_PBX) && Common.stringIsNotEmpty(pbxHigh1)))
        {
            if((GarneRioPlayer.IS_STB_BUILD && isVOD ) || !GarneRioPlayer.IS_STB_BUILD) {
                m_hasHighDef = true;
                m_isHighDef = readHDPrefs();
                return;
            }
        }

        // Reached for single-quality sources and for live set-top content; both flags are cleared,
        // so getClipURL uses the low fields.
        m_hasHighDef = m_isHighDef = false;
    }

    /**
     * Set by CheckGeoProtection and by either balancer branch of getClipURL when the country
     * differs; nothing in this class sets it back to false.
     */
    void setGeoProtected(boolean value) { this.m_isGeoProtected = value; }

    boolean isGeoProtected() { return this.m_isGeoProtected; }

    /**
     * Only direct-URL and PBX connections are checked here, since both balancer branches read the
     * country from their own response. The request runs on the calling thread, an answer that is
     * not exactly two characters is ignored, and a mismatch only sets the flag.
     */
    public void CheckGeoProtection()
    {
        // we will have to send a getCountryCode on balancer to extract the country of current IP
        // if the country code equals geoProtection, will be able to play
        if(Common.stringIsNotEmpty(geoProtection))
        {
            // should extract country from balancer
            if(connectionType == GarneRioPlayer.CONNECTIONTYPE_DIRECTURL || connectionType == GarneRioPlayer.CONNECTIONTYPE_PBX)
            {
                String response = Common.stringWithContentsOfURL("http://" + indexServerName + ":" + indexServerPort + "/getCountryCode");
                // a response is considered only if is 2 chracters long
                if (response.length() == 2) {
                    // if country is not as expected, set geo restrictions
                    if (!response.equals(geoProtection)) {
                        setGeoProtected(true);
                        return;
                    }
                }
            }
        }
    }
    /**
     * Gets the subtitle URL.
     *
     * @param forChromecast true if the subtitle URL for Chromecasting should be returned
     * 
     * @return empty string if a player type not compatible with the test is returned or
     *         the subtitle URL matching the paramter.
     */
    public String getSubtitlesURL(boolean forChromecast)
    {
        // Returns the URL only when the request matches the player: a Chromecast player answers
        // only forChromecast true, any other type only false. Local video asked for Chromecast
        // gets "".
        if ((mPlayerType == PLAYERTYPE_VIDEO_CHROMECAST && forChromecast) ||
            (mPlayerType != PLAYERTYPE_VIDEO_CHROMECAST && !forChromecast)) {
            return subtitlesURL;
        }

        return "";
    }

    public boolean isVOD() {
        return isVOD;
    }

    public boolean hasHighDef() { return m_hasHighDef; }
    public boolean isHighDef() { return m_isHighDef; }

    /**
     * Returns the saved HD choice; false when none is stored or the player is gone.
     */
    private boolean readHDPrefs() {
        SharedPreferences prefs;

        if (m_mdVideoPlayerRef.get()==null) {
            Log.e(TAG, "cannot read HD preferences");
            return false;
        }

        prefs = m_mdVideoPlayerRef.get().getSharedPreferences(GarneRioPlayer.MD_PLAYER_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(GarneRioPlayer.PREF_IS_HD, false);
    }

    /**
     * The flag flips before the player check, so without a player the change exists only in
     * memory. commit writes the preference synchronously.
     */
    public void toggleHighDef() {
        m_isHighDef = !m_isHighDef;
        SharedPreferences prefs;

        if (m_mdVideoPlayerRef.get()==null) {
            Log.e(TAG, "cannot write HD preferences");
            return;
        }

        prefs = m_mdVideoPlayerRef.get().getSharedPreferences(GarneRioPlayer.MD_PLAYER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(GarneRioPlayer.PREF_IS_HD, m_isHighDef);
        ed.commit();
    }

    public String getStreamName()
    {
        // Follows the HD choice. For a single-stream source streamHigh is null, but m_isHighDef is
        // then false as well.
        return m_isHighDef? streamHigh : streamLow;
    }

    public String getStreamID() {
        // Set by reset from the raw data, so it stays the same when the quality or the HD choice
        // changes.
        return mInvariantStreamID;
    }

    /**
     * Builds a URL to play the video with.
     */
    public Uri getClipURL()
    {
        // Uses the user's choice; getChromecastURL instead asks for HD whenever it exists.
        return getClipURL(m_isHighDef);
    }

    /**
     * Resolves one URL while the caller waits, and returns null when it cannot: no server from the
     * index server, a differing country, failed authentication, or every PBX attempt failing.
     */
    private Uri getClipURL(boolean hd)
    {
        String streamProvider = "";
        Uri clipURL = null;

        String resolvedStream = "";
        // hd selects the high or low stream and its token together.
        if (hd)
            resolvedStream = streamHigh;
        else
            resolvedStream = streamLow;

        String resolvedToken = "";
        if (hd)
            resolvedToken = tokenHigh;
        else
            resolvedToken = tokenLow;

        if (connectionType == GarneRioPlayer.CONNECTIONTYPE_BALANCER)
        {
            // Live apps are looked up by instance alone. Other requests send the file with any
            // leading "smil:" removed, so "smil:show.smil" goes as file=show.smil.
            String httpString;
            String response;

            // If we're OnAir, try to obtain a working address from the Index Server.
            if (appName != null && appName.equals("live"))
                httpString = String.format(Locale.US,
                        "http://%s:%d/getUrl?inst=%s&publisher=%d",
                        indexServerName,
                        indexServerPort,
                        appInst,
                        publisherID);
            else
                httpString = String.format(Locale.US,
                        "http://%s:%d/getUrl?file=%s&app=%s&inst=%s&publisher=%d",
                        indexServerName,
                        indexServerPort,
                        (resolvedStream != null && resolvedStream.startsWith("smil:")) ? resolvedStream.substring("smil:".length()) : resolvedStream,
                        appName,
                        appInst,
                        publisherID);


            Log.d(TAG, "balancer request: " + httpString);

            // The answer is parsed as key=value pairs joined by "&", such as
            // server=S&country=C&provider=P; unknown pairs are ignored.
            response = Common.stringWithContentsOfURL(httpString, 16000);
            if (response != null)
            {
                String rServer = null;
                String country = null;
                String[] kvStrings = response.split("&");
                for (int i=0; i<kvStrings.length; i++)
                {
                    // server= is taken only without an override; when an override is set, it is
                    // applied afterwards.
                    if (kvStrings[i].startsWith("server=") && Common.stringIsEmpty(this.serverOverrideName))
                    {
                        rServer = kvStrings[i].substring("server=".length());
                    }
                    else if (kvStrings[i].startsWith("country="))
                    {
                        country = kvStrings[i].substring("country=".length());
                    }
                    else if (kvStrings[i].startsWith("provider="))
                    {
                        streamProvider = kvStrings[i].substring("provider=".length());
                    }
                }

                if(!Common.stringIsEmpty(serverOverrideName))
                    rServer = serverOverrideName;

                // if we don't receive a server, do not attempt playback
                if (rServer == null) {
                    Log.i(TAG, "Invalid balancer response (no server)");
                    return null;
                }

                // check for geo protection
                if(Common.stringIsNotEmpty(geoProtection) && country != null && country.length() > 0)
                {
                    // A missing or empty country skips the check and playback proceeds; only a
                    // differing country blocks playback and sets the flag.
                    if (country.compareTo(geoProtection) != 0)
                    {
                        setGeoProtected(true);
                        return null;
                    }
                }

                StringBuilder clip = new StringBuilder();

                if (streamType.equals("rtsp"))
                    clip.append("rtsp://");
                else
                    clip.append("http://");


                clip.append(rServer);
                // With 0, no port is added, leaving the scheme's default.
                if (this.serverPort != 0)
                    clip.append(":").append(this.serverPort);
                // if it is a progressive streamType we don't append /_definst_/ in between
                if(streamType.equals("progressive"))
                    clip.append(String.format("/%s/%s", appName, resolvedStream));
                else
                    clip.append(String.format("/%s/%s/%s", appName, appInst, resolvedStream));

                // Only the hls and http types get the playlist suffix. rtsp gets the rtsp scheme,
                // and every other type uses http.
                if (streamType.equals("hls") || streamType.equals("http"))
                    clip.append("/playlist.m3u8");

                clip.append("?publisher=").append(publisherID);
                if (!resolvedToken.isEmpty())
                    clip.append("&token=").append(resolvedToken);
                if (Common.stringIsNotEmpty(deviceID))
                    clip.append("&id=").append(deviceID);
                if (Common.stringIsNotEmpty(streamProvider))
                    clip.append("&provider=").append(streamProvider);
                if (Common.stringIsNotEmpty(esnKey))
                    clip.append("&esn=").append(esnKey);
                // otherParams is appended as is, so it must already be in query form with no
                // leading "&".
                if (Common.stringIsNotEmpty(otherParams))
                    clip.append("&").append(otherParams);

				String finalURL = clip.toString();

                Log.d(TAG, "balancer clip url: " + finalURL );
                clipURL = Uri.parse(finalURL);
            }
            else
            {	// response is null => invalid balancer response
                Log.e(TAG, "Invalid balancer response");
            }
        }
        else if (connectionType == 3)
        {	// MP4AUTH
            // The socket exchange runs in an AsyncTask, and execute().get() waits for its result,
            // so this method still returns synchronously. Failures inside the task give null;
            // exceptions while waiting are logged below.
            try
            {
            	final String stream = resolvedStream;	// so we can reference it in the AsyncTask

            	clipURL = (new AsyncTask<Void, Void, Uri>() {
            		protected Uri doInBackground(Void... params)
            		{
                        Socket bs = null;

                        try {

                            String rServer = null;
                            String rToken, country = null;
                            String provider = null;
                            long token = 0;

                            // Both requests use this one socket: the first asks for keep-alive,
                            // the second for close.
                            bs = new Socket(indexServerName, indexServerPort);
                            OutputStream bos = bs.getOutputStream();
                            InputStream bis = bs.getInputStream();

                            String cData = "GET /auth?" +
                                    "deviceSign=" + deviceSignature +
                                    " HTTP/1.1\r\n" +
                                    "Host: " + indexServerName + ":" + indexServerPort + "\r\n" +
                                    "Connection: keep-alive\r\n" +
                                    "\r\n" ;

                            bos.write(cData.getBytes());
                            HTTPMessage msg = new HTTPMessage(bis, false, false);

                            // The body of the first response is a hex challenge, decoded to bytes
                            // on the next line.
                            String hexChallenge = new String(msg.data, 0);
                            byte data[] = Common.hexStringToByteArray(hexChallenge);

                            // the auth response is the SHA-1 of the challenge followed by the private key
                            byte authRequest[] = new byte[data.length + privateKey.length];
                            // Example: a 2-byte challenge and a 3-byte key give a 5-byte buffer,
                            // with the challenge at 0..1 and the key at 2..4.
                            for (int i = 0; i < data.length; i++)
                                authRequest[i] = data[i];
                            for (int i = data.length, j = 0; i < data.length + privateKey.length; i++, j++)
                                authRequest[i] = privateKey[j];

                            MessageDigest md = MessageDigest.getInstance("SHA-1");
                            md.update(authRequest);
                            String authResponse = Common.hexStringFromByteArray(md.digest());


                            // The hex digest goes back in a getUrl request with the file, app,
                            // instance and publisher. Unlike the balancer branch, the stream is
                            // sent without stripping a "smil:" prefix.
                            hexChallenge = "GET /getUrl?file=" + stream +
                                    "&app=" + appName +
                                    "&inst=" + appInst +
                                    "&publisher=" + publisherID +
                                    "&authResponse=" + authResponse +
                                    " HTTP/1.1" + "\r\nHost: " + indexServerName + ":" + indexServerPort + "\r\nConnection: close" + "\r\n\r\n";
                            bos.write((hexChallenge).getBytes());

                            msg = new HTTPMessage(bis, false, false);
                            String response = new String(msg.data, 0);

                            String[] kvStrings = response.split("&");
                            for (int i = 0; i < kvStrings.length; i++) {
                                if (kvStrings[i].startsWith("server=") && Common.stringIsEmpty(serverOverrideName)) {
                                    rServer = kvStrings[i].substring("server=".length());
                                }
                                else if (kvStrings[i].startsWith("country=")) {
                                    country = kvStrings[i].substring("country=".length());
                                }
                                else if (kvStrings[i].startsWith("provider=")) {
                                    provider = kvStrings[i].substring("provider=".length());
                                }
                                else if (kvStrings[i].startsWith("token=")) {
                                    rToken = kvStrings[i].substring("token=".length());
                                    // parseLong throws on a non-numeric token, which reaches the
                                    // catch below and yields null.
                                    token = Long.parseLong(rToken);
                                }
                            }

                            if (!Common.stringIsEmpty(serverOverrideName))
                                rServer = serverOverrideName;

                            // if we don't receive both server and token, do not attempt playback
                            if (token == 0) {
                                Log.d(TAG, "Invalid balancer response (no token)");
                                return null;
                            }

                            if (rServer == null) {
                                Log.d(TAG, "Invalid balancer response (no server)");
                                return null;
                            }

                            //check for geo protection
                            if(geoProtection != null && geoProtection.length() > 0 && country != null &&  country.length() > 0)
                            {
                                if (country.compareTo(geoProtection) != 0)
                                {
                                    setGeoProtected(true);
                                    return null;
                                }
                            }

                            // Built as in the balancer branch, except that the token issued in
                            // this response is always appended.
                            StringBuilder clip = new StringBuilder();

                            if (streamType.equals("rtsp"))
                                clip.append("rtsp://");
                            else
                                clip.append("http://");

                            clip.append(rServer);
                            if (serverPort != 0)
                                clip.append(":").append(serverPort);
                            // if it is a progressive streamType we don't append /_definst_/ in between
                            if(streamType.equals("progressive"))
                                clip.append(String.format("/%s/%s", appName, stream));
                            else
                                clip.append(String.format("/%s/%s/%s", appName, appInst, stream));

                            if (streamType.equals("hls") || streamType.equals("http"))
                                clip.append("/playlist.m3u8");

                            clip.append("?publisher=").append(publisherID);
                            clip.append("&token=").append(token);
                            if (Common.stringIsNotEmpty(deviceID))
                                clip.append("&id=").append(deviceID);
                            if (Common.stringIsNotEmpty(provider))
                                clip.append("&provider=").append(provider);
                            if (Common.stringIsNotEmpty(esnKey))
                                clip.append("&esn=").append(esnKey);
                            if (Common.stringIsNotEmpty(otherParams))
                                clip.append("&").append(otherParams);

                            String finalURL = clip.toString();

                            Log.v(TAG, "balancer clip url: " + finalURL);
                            return Uri.parse(finalURL);
                        }
                        catch (Exception e) {
                            Log.i(TAG, "[mp4auth] getClipURL exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                        finally{
                            // The socket is closed on every path, including the early null
                            // returns.
                            if(bs != null)
                                try {
                                    bs.close();
                                }
                                catch(IOException e){
                                    Log.e(TAG, "Couldn't close socket for MP4AUTH: " + e.getMessage());
                                }
                        }

                        return null;
                    }
            	}.execute().get());
            } catch (Exception e) {
                Log.i(TAG, "[mp4auth] getClipURL exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        else if (connectionType == GarneRioPlayer.CONNECTIONTYPE_DIRECTURL)
        {
            // Direct connection: the stored stream is already the URL.
            clipURL =  Uri.parse(resolvedStream);
        }
        else if (connectionType == GarneRioPlayer.CONNECTIONTYPE_PBX)
        {
            // PBX
            // try loading from the PBX servers
            String phpStrings[] = new String[4];

            // The four attempts alternate between the two servers: pbx1, pbx2, pbx1, pbx2.
            String pbx1 = hd? pbxHigh1 : pbxLow1;
            String pbx2 = hd? pbxHigh2 : pbxLow2;

            phpStrings[0] = pbx1;
            phpStrings[1] = pbx2;
            phpStrings[2] = pbx1;
            phpStrings[3] = pbx2;

            // now we will create the fail urls (mgmt=1 -> 1st, mgmt=2 -> 2nd)
            String failPHPBase = "";
            // A fail URL carries hd and the attempt number, with mgmt naming the server tried: a
            // base B without "?" gives B?hd=true&try=1&mgmt=1 for the first attempt.
            if(Common.stringIsNotEmpty(pbxFailURL)) {
                failPHPBase = pbxFailURL;
                if(failPHPBase.contains("?"))
                    failPHPBase += "&";
                else
                    failPHPBase += "?";

                failPHPBase += "hd=" + hd;
            }

            String failPHPStrings[] = new String[4];

            // With no fail URL the base is empty, and these strings are only logged.
            failPHPStrings[0] = failPHPBase + "&try=1&mgmt=1";
            failPHPStrings[1] = failPHPBase + "&try=2&mgmt=2";
            failPHPStrings[2] = failPHPBase + "&try=3&mgmt=1";
            failPHPStrings[3] = failPHPBase + "&try=4&mgmt=2";

            for (int y=0; y<phpStrings.length; y++)
            {
                GarneRioPlayer videoPlayer = m_mdVideoPlayerRef.get();

                // SUCCESS returns the URL ParsePBX just gave the player, or null if the player is
                // gone. FAILURE reports the attempt and tries the next entry, and ERROR_MESSAGE
                // stops at once. After four failures clipURL is still null.
                switch(ParsePBX(phpStrings[y], true)){
                    case SUCCESS:
                        clipURL = videoPlayer == null ? null : videoPlayer.getPlayURL();
                        return clipURL;
                    case FAILURE:
                        Log.i("MDP", "pbx fail url: " + failPHPStrings[y]);
                        // we will only send it if it's not empty
                        if(Common.stringIsNotEmpty(pbxFailURL))
                            Common.stringWithContentsOfURL(failPHPStrings[y]);
                        continue;
                    case ERROR_MESSAGE:
                        return null;
                }
            }
        }

        return clipURL;
    }

    /**
     * Asks for HD whenever a high stream exists, regardless of the user's choice.
     */
    public Uri getChromecastURL()
    {
    	return getClipURL(m_hasHighDef);
    }

    /**
     * Outcome of one PBX call: SUCCESS has handed a URL to the player, FAILURE allows another
     * attempt, and ERROR_MESSAGE has passed a server message to the player and ends all attempts.
     */
    public enum ParsePBXResult
	{
		SUCCESS,
		FAILURE,
		ERROR_MESSAGE
	};

    /**
     * Fetches one PBX URL and parses an answer of the form content="<delay>;...url=<url>" or
     * errormessage="<text>". Any exception, including a failed fetch or a non-numeric delay, gives
     * FAILURE.
     */
    private ParsePBXResult ParsePBX(String pbxCallUrl, boolean useTimeout)
    {
        try
        {
            String data;

            // esn is added with "&", so the PBX URL must already carry a query.
            if(Common.stringIsNotEmpty(esnKey))
                pbxCallUrl += "&esn=" + esnKey;

            // getClipURL always passes true, so attempts use the variant with 5000 as the second
            // argument.
            if(useTimeout)
                data = Common.stringWithContentsOfURL(pbxCallUrl, 5000);
            else
                data = Common.stringWithContentsOfURL(pbxCallUrl);

            Log.d("MDP", "parse pbx data: " + data + " | useTimeout ? " + useTimeout + " | pbx url: " + pbxCallUrl);

            int p, q;

            // check for error message
            p = data.indexOf("errormessage=\"");
            // An error message takes precedence over any content. Its text runs to the next quote,
            // or to the end of the data if there is none.
            if (p != -1)
            {
                p +="errormessage=\"".length();

                // q is found within a substring starting at p, so p is added to turn it into an
                // index into data.
                q = data.substring(p).indexOf("\"");

                if (q == -1)
                    q = data.length();
                else
                    q += p;

                String message = data.substring(p, q);

                GarneRioPlayer videoPlayer = m_mdVideoPlayerRef.get();
                if (videoPlayer != null)
                	videoPlayer.m_errorMessage = message;

                Log.i("MDP", "pbx error message: " + message);
                return ParsePBXResult.ERROR_MESSAGE;
            }

            p = data.indexOf("content=\"");
            if (p == -1)
            {   Log.i("MDP", "parse pbx error, no content given");
                return ParsePBXResult.FAILURE;
            }
            p +="content=\"".length();

            // Tracing content="5;url=U": p is 9 after the prefix and q is 10 at the semicolon, so
            // the delay is "5".
            q = data.substring(p).indexOf(";");
            if (q == -1) {  Log.i("MDP", "parse pbx error, no delay given");
                return ParsePBXResult.FAILURE;}
            q += p;

            Log.i("MDP", "p,q: " + p + "," + q + " | sub(p): " + data.substring(p));

            // pbx buffering delay in seconds
            pbxDelaySec = Integer.parseInt(data.substring(p, q));
            // The player's start timestamp is reset as soon as a delay is parsed, before the URL
            // is checked.
            GarneRioPlayer videoPlayer = m_mdVideoPlayerRef.get();
            if(videoPlayer != null)
                videoPlayer.getRestrictioner().SetStartTS();

            // url= is searched after the delay's semicolon; in the example it is found at 11, and
            // p moves to 15.
            p = data.substring(q).indexOf("url=");
            if (p == -1) {  Log.i("MDP", "parse pbx error, no url given");
                return ParsePBXResult.FAILURE;}
            p += q;
            p +="url=".length();

            // r keeps the base of the following searches, because q and s are relative to p. The
            // URL ends at the first ";" or quote, or at the end of the data; in the example s is
            // 1, giving "U".
            int r = p;

            q = data.substring(p).indexOf(";");
            int s = data.substring(p).indexOf("\"");
            String finalURL;

            if (q == -1 && s == -1)
                finalURL = data.substring(p);
            else if (q == -1)
                finalURL = data.substring(p, r + s);
            else if (s == -1)
                finalURL = data.substring(p, r + q);
            else
                finalURL = data.substring(p, Math.min(q, s) + r);

            // hand the new link to the player
            videoPlayer = m_mdVideoPlayerRef.get();
            // The URL becomes both the current play URL and the last PBX clip URL. SUCCESS is
            // returned even when no player is reachable.
            if (videoPlayer != null)
            {   videoPlayer.setPlayURL(Uri.parse(finalURL));
                videoPlayer.setLastPBXClipURL(videoPlayer.getPlayURL());
            }
        } catch (Exception e)
        {
            Log.i("MDP", "parse pbx exception: " + e.getMessage());
            e.printStackTrace();
            return ParsePBXResult.FAILURE;
        }

        return ParsePBXResult.SUCCESS;
    }

    /**
     * Returns a JSON dictionary with the streaming values of a bundle, under the GarneRio keys.
     */
    private static JSONObject convertBundleToJson(Bundle bundle)
    {
        // Missing string extras are null, and JSONObject.put with null removes the key. Absent
        // extras therefore leave no entry, and the has checks in updateDataFromCurrentQuality see
        // only values that were supplied.
        JSONObject data = new JSONObject();
        try {
            data.put(KMDJ_INDEX_SERVER_NAME, bundle.getString("indexServerName"));
            // A missing port becomes -1, which updateDataFromCurrentQuality replaces with
            // DEFAULT_INDEX_SERVER_PORT; a missing server port becomes 0, so no port is appended.
            data.put(KMDJ_INDEX_SERVER_PORT, bundle.getInt("indexServerPort", -1));
            data.put(KMDJ_STREAM_TYPE, bundle.getString("streamType"));
            data.put(KMDJ_IS_VOD, bundle.getBoolean("isVOD", true));
            data.put(KMDJ_SERVER_PORT, bundle.getInt("serverPort", 0));
            data.put(KMDJ_STREAM_HIGH, bundle.getString("streamHigh"));
            data.put(KMDJ_STREAM_LOW, bundle.getString("streamLow"));
            data.put(KMDJ_APP_NAME, bundle.getString("appName"));

            String instance = bundle.getString("appInst");
            // An empty or missing instance becomes "_definst_".
            if (Common.stringIsEmpty(instance)) {
                instance = "_definst_";
            }
            data.put(KMDJ_APP_INST, instance);

            data.put(KMDJ_PBX_HIGH_1, bundle.getString("pbxHigh1"));
            data.put(KMDJ_PBX_HIGH_2, bundle.getString("pbxHigh2"));
            data.put(KMDJ_PBX_LOW_1, bundle.getString("pbxLow1"));
            data.put(KMDJ_PBX_LOW_2, bundle.getString("pbxLow2"));
            data.put(KMDJ_PBX_FAIL_URL, bundle.getString("pbxFailURL"));
            data.put(KMDJ_SUBTITLES_URL, bundle.getString("subtitlesURL"));
            data.put(KMDJ_GEO_PROTECTION, bundle.getString("geoProtection"));
            data.put(KMDJ_OTHER_PARAMS, bundle.getString("otherParams"));
            data.put(KMDJ_WILL_START_PLAYING_URL, bundle.getString("willStartPlayingURL"));
            data.put(KMDJ_RESTRICTION_URL, bundle.getString("restrictionURL"));
            data.put(KMDJ_REDIRECT_RESTRICTION_URL, bundle.getString("redirectRestrictionURL"));
            data.put(KMDJ_REFERRER, bundle.getString("referrer"));
            data.put(KMDJ_WARNING_3G, bundle.getString("warning3g"));
            data.put(KMDJ_TOKEN_HIGH, bundle.getString("tokenHigh"));
            data.put(KMDJ_TOKEN_LOW, bundle.getString("tokenLow"));

            data.put(KMDJ_PLAYURL_CHROMECAST, bundle.getString("chromecastPlayURL"));
            data.put(KMDJ_PLAYURL, bundle.getString("playURL"));
            data.put(KMDJ_DIRECT_URL_HIGH, bundle.getString("directURLHigh"));

            // getBoolean without a default gives false for a missing extra.
            data.put(KMDJ_NEEDS_AUTH, bundle.getBoolean("needsAuth"));

        } catch (JSONException e) {}

        // A JSONException keeps the keys put so far, and that partial object is still returned.
        return data;
    }
}
