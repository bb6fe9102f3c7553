/*
 * Turns the ad server's JSON reply for one slot into an AdResponse, and separately parses update
 * and rating prompts through the static parseUpdate. parse() rejects empty text or a missing sid,
 * then passes cid and dmid to AppInfo and FileUtil. After that it takes one of two branches. An
 * error reply builds an ErrorInfo. An ad reply runs parseAd, which fans out to the expandable,
 * impression-progress, video-UI and native-ad parsers, then reads control settings, caches extra
 * ads and saves frequency data. Each instance keeps its context, slot id and the last built
 * response, and trackPackage also changes AppInfo's ad id while parsing.
 */
package cn.domob.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.domob.android.data.model.AdConfig;
import cn.domob.android.data.model.AdInfoData;
import cn.domob.android.data.model.ControlConfig;
import cn.domob.android.data.model.ExpandableConfig;
import cn.domob.android.data.model.RateConfig;
import cn.domob.android.data.model.UpdateConfig;
import cn.domob.android.data.model.VideoAdConfig;
import cn.domob.android.data.model.VideoUiConfig;
import cn.domob.android.cache.AdCacheHelper;
import cn.domob.android.constants.Constants;
import cn.domob.android.tracking.AdImpressionTracker;
import cn.domob.android.util.CommonUtils;
import cn.domob.android.util.FileUtil;
import cn.domob.android.util.Logger;
import cn.domob.android.util.StringUtils;
import cn.domob.android.nativeads.NativeAdData;
import cn.domob.android.nativeads.NativeAdData.ImageInfo;
import cn.domob.android.request.base.BaseAdController;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Ad server response parser.
 */
public class ResponseParser {
    /**
     * Static, so every parser instance logs through the same Logger.
     */
    private static Logger logger = new Logger(ResponseParser.class.getSimpleName());
    private Context context;
    private String  jsonText;
    private String  slotId;
    /**
     * Replaced by a new AdResponse on each parse() call that gets past the empty-text check; it is
     * the same object that parse() returns.
     */
    private AdResponse response;
    
    /**
     * error response information.
     */
    public class ErrorInfo{
        /**
         * Stays 0, and text stays null, when the error object is null or lacks these keys.
         */
        private int code;     //error code.
        private String text;  //error message.
        
        /**
         * constructor.
         * @param e  json data.
         */
        public ErrorInfo(JSONObject e){
            if(e != null){
                this.code = e.optInt("code", 0);
                this.text = e.optString("text", null);
            }
        }
        
        public int getCode(){
            return this.code;
        }
        
        public String getText(){
            return this.text;
        }
    }
    
    /**
     * constructor.
     * @param context  context.
     * @param json     response data json string.
     * @param sid      slot id.
     */
    public ResponseParser(Context context, String json, String sid){
        // Only stores the inputs; nothing is parsed until parse() is called.
        slotId = sid;
        this.jsonText = json;
        this.context = context;
    }
    
    /**
     * parser all response data.
     * @return  error infomation or ad data.
     * @throws JSONException json data error.
     */
    public AdResponse parse() throws JSONException{
        // Null or empty text gives null rather than an AdResponse, so callers must handle null as
        // well as an error response.
        if (TextUtils.isEmpty(jsonText)) {
            logger.debug("Ad/Error response is ok \uff0cresult message is null .");
            return null;
        }
        response = new AdResponse();
        // Malformed JSON throws JSONException here, and it propagates out of parse().
        JSONObject jsonParser = new JSONObject(new JSONTokener(jsonText));
        response.sid = jsonParser.optString("sid", null);
        // A reply without sid is treated like an empty one and returns null before cid or dmid are
        // stored.
        if (TextUtils.isEmpty(response.sid)) {
            logger.debug("Ad/Error response is ok \uff0cresult sid is null .");
            return null;
        }
        // cid and dmid are stored before the error check, so an error reply still keeps them.
        String cid = jsonParser.optString("cid", null);
        if (!TextUtils.isEmpty(cid)) {
            AppInfo.saveCid(context, cid);
        }

        String dmid = jsonParser.optString("dmid", null);
        if (!TextUtils.isEmpty(dmid)) {
            FileUtil.writeToFile("/.dm/", "dm.file", dmid);
        }
        
        // Read before branching because both the error path and the ad path may cache these
        // entries.
        JSONArray cache  = jsonParser.optJSONArray("cache");
        
        //error.
        JSONObject error = jsonParser.optJSONObject("error");
        // An error response returns early: "ad" and "control" are never parsed, so response.adConfig and
        // response.control stay unset.
        if (error != null) {
            response.error = parseError(error);
            logger.error("Ad/Error error code :" + response.error.code + "___ error message : " + response.error.text);
            // The format places code, sid and text in that order, so the second field shows the
            // sid rather than part of the error.
            Log.e("SDK",String.format("Response contains error info. Error code is [%d-%s] and error content is [%s]", response.error.code,response.sid,response.error.text));
            
            // No adConfig exists on this path, so the ads are cached with an empty tracker and
            // Constants.EVENT_REPORT_URL as the event URL.
            if(cache != null && cache.length() > 0)
                AdCacheHelper.cacheAds(BaseAdController.class, context, cache, "", slotId, Constants.EVENT_REPORT_URL);
            return response;
        }
        
        //ad.
        JSONObject ad = jsonParser.optJSONObject("ad");
        JSONObject control = jsonParser.optJSONObject("control");
        // optString without a fallback returns "" when "debug" is absent, so the log line is
        // written only when the server sent text.
        String debug = jsonParser.optString("debug");
        if ( !StringUtils.isEmpty(debug) )
            Log.d(Logger.getTag(),debug);
        
        // An "ad" of {} also leaves adConfig null, because parseAd returns null for an empty
        // object.
        if (ad != null) {
            response.adConfig = this.parseAd(ad);
        }
        else
        {
            logger.error("There is no ad response or error response.");
        }
        
        if(control != null)
            response.control = this.parseControl(control);
        
        // Caching needs the ad's tracker and eventTracker, so cached entries are dropped when no
        // ad was parsed.
        if(cache != null && cache.length() > 0  && response.adConfig != null)
        {
            AdCacheHelper.cacheAds(BaseAdController.class, context, cache, response.adConfig.tracker, slotId, response.adConfig.eventTracker);
        }
        
        // frequency is null when "freq" was absent; it is passed on unchanged.
        if(response.adConfig != null)
            AdImpressionTracker.saveFrequency(context, response.adConfig.frequency);
        
        return response;
    }

    /**
     * parser control data.
     * @param c  control json data.
     * @return  control data bean.
     */
    private ControlConfig parseControl(JSONObject c) {
        // An empty control object is treated the same as an absent one.
        if(c == null || c.length() <= 0) return null;
        return new ControlConfig(context, c);
    }
    
    /**
     * parser error data.
     * @param e  error json data.
     * @return  error data bean.
     */
    private ErrorInfo parseError(JSONObject e){
        return new ErrorInfo(e);
    }
    
    /**
     * parser ad data.
     * @param a  ad json data.
     * @return  ad data bean.
     * @throws JSONException json data error.
     */
    private AdConfig parseAd(JSONObject a) throws JSONException{

        // Returning null here makes parse() skip caching and frequency saving for an empty ad.
        if(a == null || a.length() <= 0) return null;
        AdConfig _return = new AdConfig();
        _return.adHeight = a.optInt("adHeight", 0);
        _return.adWidth = a.optInt("adWidth", 0);
        // Without a fallback, adop becomes "" when absent, unlike the fields that default to null.
        _return.adop = a.optString("adop");
        _return.animation = a.optInt("animation", 1);
        _return.impClose = (float) a.optDouble("imp_cls", 0);
        _return.baseUrl = a.optString("base_url", null);
        // The default is two days after now, in seconds; with a clock of 1,000,000 s the expiry is
        // 1,000,000 + 172,800 = 1,172,800.
        _return.expireTime = a.optLong("expire", System.currentTimeMillis() / 1000 + 2 * 86400);// 2 days
        _return.clickTrackerUrl = a.optString("click_tracker", null);
        _return.showCloseButton = a.optBoolean("cls_btn", true);
        // An absent cls_pos gives a null closePosition, while a malformed one gives a fully or
        // partly zeroed pair.
        _return.closePosition = this.parseOffset(a.optString("cls_pos", null));
        _return.content = a.optString("content", null);
        // The same "url" key also fills actionUrl below, so both fields always hold the same
        // value.
        _return.landingPageUrl = a.optString("url", null);
        _return.adId = a.optString("id", null);
        _return.expandable = this.parseExpandable(a.optJSONObject("expandable"));
        _return.eventTracker = a.optString("event_tracker", null);
        _return.format = a.optString("format", Constants.DEFAULT_FORMAT);
        _return.frequency = a.optJSONArray("freq");
        _return.height = a.optInt("height", 0);
        _return.width = a.optInt("width", 0);
        _return.impProgress = this.parseImpProgress(a.optJSONObject("imp_progress"));
        _return.impressionUrl = a.optString("imp_tracker", null);
        _return.rc = a.optBoolean("rc", false);
        _return.impMin = a.optInt("imp_min", 0);
        _return.orientation = a.optString("o", "v");
        _return.packageName = a.optString("pkg", null);
        // Runs for every parsed ad, so AppInfo's ad id always reflects the most recent ad rather
        // than an earlier one.
        this.trackPackage(_return.packageName, _return.adId);
        _return.tracker = a.optString("tracker", null);
        _return.actionUrl = a.optString("url", null);
        // vav and native are optional; each sub-parser returns null when its object is absent or
        // empty.
        _return.videoAd = this.parseVideoAd(a.optJSONObject("vav"));
        _return.nativeAdData = this.parseNativeAd(a.optJSONObject("native"));
        
        return _return;
    }
    
    
    /**
     * parser imp_progress data.
     * @param progress  imp_progress data.
     * @return  tracker urls by progress key.
     */
    private HashMap<String, String[]> parseImpProgress(JSONObject progress) {
        // Always returns a map, empty when progress is null, so callers need no null check.
        HashMap<String, String[]> _return = new HashMap<String, String[]>();
        if (progress != null) {
            try {
                Iterator<String> it = progress.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // getJSONArray throws when a value is not an array; the catch below then ends
                    // the loop and keeps only the keys added before it.
                    JSONArray array = progress.getJSONArray(key);
                    String[] urls = null;
                    // An empty key is still stored, mapped to null; for example {"25":["a","b"]}
                    // yields "25" mapped to {"a","b"}.
                    if(!StringUtils.isEmpty(key) && array != null){
                        urls = new String[array.length()];
                        for(int i = 0; i < urls.length; i++)
                            urls[i] = array.getString(i);
                    }
                    
                    _return.put(key, urls);
                }
            } catch (JSONException e) {
                logger.logException(e);
            }
        }
        return _return;
    }

    /**
     * resets the tracked ad id, then sets it when the package is installed and the id is not empty.
     * @param pkg
     * @param id
     */
    private void trackPackage(String pkg, String id){
        // Cleared first so an id from an earlier ad cannot remain when this ad's package is
        // missing or not installed.
        AppInfo.setAdId(null);
        if (!TextUtils.isEmpty(pkg)) {
            if (!TextUtils.isEmpty(id) && context != null && CommonUtils.isAppInstalled(context, pkg))
            {
                AppInfo.setAdId(id);
            }
        }
    }
    
    /**
     * parser nativead data.
     * @param mediaInfo nativead json data.
     * @return  nativead data bean.
     * @throws JSONException
     */
    private NativeAdData parseNativeAd(JSONObject mediaInfo) throws JSONException{
        if(mediaInfo == null || mediaInfo.length() <= 0) return null;
        NativeAdData _return = new NativeAdData();
        // optInt gives 0 when the key is absent, so only positive values overwrite NativeAdData's
        // own defaults.
        int downloads = mediaInfo.optInt("downloads");
        if (downloads > 0) {
            _return.appDownloads = downloads;
        }
        int ratings = mediaInfo.optInt("ratings");
        // Accepts 0 through 100 inclusive; 150 or -1 is ignored, but an absent key gives 0, which
        // is stored.
        if (ratings <= 100 && ratings >= 0) {
            _return.appRating = ratings;
        }
        int size = mediaInfo.optInt("size");
        if (size > 0) {
            _return.appSize = size;
        }
        _return.clickActionText = mediaInfo.optString("actionText");
        _return.brief = mediaInfo.optString("brief");
        _return.clickActionUrl = mediaInfo.optString("actionLink");
        _return.description = mediaInfo.optString("description");
        _return.iconInfo = this.parseImageInfo(_return, mediaInfo.optJSONObject("icon"));
        // Only the first media entry becomes mainInfo; it is null when that first entry is an
        // empty object.
        ImageInfo[] infos = this.parseImageInfos(_return, mediaInfo.optJSONArray("media"));
        if(infos != null && infos.length > 0)
            _return.mainInfo = infos[0];
        _return.title = mediaInfo.optString("title");
        return _return;
    }
    
    /**
     * parser nativead image data.
     * @param nativead nativead data bean.
     * @param icon json data.
     * @return  nativead image data bean.
     */
    private ImageInfo parseImageInfo(NativeAdData nativead, JSONObject icon){
        if(icon == null || icon.length() <= 0) return null;
        // ImageInfo is an inner class, so each instance is created through the NativeAdData it
        // belongs to.
        ImageInfo _return = nativead.new ImageInfo();
        int height = icon.optInt("height");
        // Non-positive or missing sizes leave the image's default dimensions.
        if(height > 0) 
            _return.imageHeight = height;
        int width = icon.optInt("width");
        if(width > 0)
            _return.imageWidth = width;
        _return.imageUrl = icon.optString("url");
        return _return;
    }

    /**
     * parser nativead image data.
     * @param nativead  nativead data bean.
     * @param icons   image json data.
     * @return  nativeadimage data bean.
     * @throws JSONException
     */
    private ImageInfo[] parseImageInfos(NativeAdData nativead, JSONArray icons) throws JSONException{
        if(icons == null || icons.length() <= 0) return null;
        ImageInfo[] images = new ImageInfo[icons.length()];
        for(int i = 0; i < icons.length(); i++){
            // getJSONObject throws when an entry is not an object, and that JSONException
            // propagates up through parse().
            images[i] = this.parseImageInfo(nativead, icons.getJSONObject(i));
        }
        return images;
    }
    
    /**
     * parser video ad data.
     * @param vav video ad json data.
     * @return  video ad data bean.
     * @throws JSONException
     */
    private VideoAdConfig parseVideoAd(JSONObject vav) throws JSONException{
        if(vav == null || vav.length() <= 0) return null;
        VideoAdConfig _return = new VideoAdConfig();
        // Missing booleans default to false and auto_close_delay defaults to 0.
        _return.autoClose = vav.optBoolean("auto_close");
        _return.detailPreload = vav.optBoolean("detail_preload");
        _return.autoCloseDelay = vav.optInt("auto_close_delay");
        _return.playMin = vav.optString("play_min");
        _return.videoClick = vav.optBoolean("video_click");
        _return.ui = this.parseVideoUi(vav.optJSONObject("ui"));
        return _return;
    }
    
    /**
     * parser video ui data.
     * @param ui video ui json data.
     * @return  video ui data bean.
     * @throws JSONException
     */
    private VideoUiConfig parseVideoUi(JSONObject ui) throws JSONException{
        if(ui == null || ui.length() <= 0) return null;
        VideoUiConfig _return = new VideoUiConfig();
        // parseElement returns null only for a missing element; an empty {} still yields an
        // ElementConfig with default values.
        _return.close = this.parseElement(_return, ui.optJSONObject("close"));
        _return.countdown = this.parseElement(_return, ui.optJSONObject("countdown"));
        _return.logo = this.parseElement(_return, ui.optJSONObject("logo"));
        _return.prompt = this.parseElement(_return, ui.optJSONObject("prompt"));
        _return.actions = this.parseActions(_return, ui.optJSONObject("actions"));
        return _return;
    }
    
    /**
     * parser video ui actions data.
     * @param ui  video ui data bean.
     * @param actions  actions json data.
     * @return  actions data bean.
     * @throws JSONException
     */
    private VideoUiConfig.ActionsConfig parseActions(VideoUiConfig ui, JSONObject actions) throws JSONException{
        if(actions == null || actions.length() <= 0) return null;
        VideoUiConfig.ActionsConfig _return = ui.new ActionsConfig();
        
        JSONObject full = actions.optJSONObject("full");
        if(full != null){
            _return.fullVisible = full.optBoolean("visible");
        }
        
        JSONObject mute = actions.optJSONObject("mute");
        if(mute != null){
            _return.muteVisible = mute.optBoolean("visible");
            _return.muteStatus = mute.optInt("status");
        }
        
        JSONArray btns = actions.optJSONArray("btns");
        if(btns != null && btns.length() > 0){
            for(int i = 0; i < btns.length(); i++){
                // A non-object entry throws JSONException, which aborts the whole parse.
                JSONObject btn = btns.getJSONObject(i);
                if(btn != null){
                    String type = btn.optString("type");
                    // Only the first button whose type is "goto" is used; the break ignores any
                    // later ones.
                    if(!TextUtils.isEmpty(type) && type.equals("goto")){
                        _return.gotoAction = btn.optString("action");
                        JSONArray tracker = btn.optJSONArray("tracker");
                        if(tracker != null && tracker.length() > 0){
                            _return.gotoTrackers = new String[tracker.length()];
                            for(int j = 0; j < tracker.length(); j++)
                                _return.gotoTrackers[j] = tracker.optString(j);
                        }
                        break;
                    }
                }
            }
        }
        return _return;
    }
    
    /**
     * parser video ui ElementConfig data.
     * @param ui  video ui data bean.
     * @param element  ElementConfig json data.
     * @return  ElementConfig data bean.
     * @throws JSONException
     */
    private VideoUiConfig.ElementConfig parseElement(VideoUiConfig ui, JSONObject element) throws JSONException{
        if(ui == null || element == null) return null;
        VideoUiConfig.ElementConfig _return = ui.new ElementConfig();
        _return.visible = element.optBoolean("visible");
        _return.content = element.optString("content");
        
        // "offset" may be absent or not an array; then offset stays unset.
        JSONArray offset = element.optJSONArray("offset");
            
        // At least two entries are needed and extras are ignored, so [10] leaves offset null,
        // while [10,"x"] gives {10,0} because optInt falls back to 0.
        if(offset != null && offset.length() > 1){
            _return.offset = new int[2];
            _return.offset[0] = offset.optInt(0);
            _return.offset[1] = offset.optInt(1);
        }
        
        return _return;
    }
    
    /**
     * parser expandabley data.
     * @param expandable  expandable json data.
     * @return  expandable data bean.
     */
    private ExpandableConfig parseExpandable(JSONObject expandable) {
        if(expandable == null || expandable.length() <= 0) return null;
        
        ExpandableConfig _return = new ExpandableConfig();
        // Defaults differ from the ad itself: render "fs" and orientation "h", where the ad's
        // orientation defaults to "v".
        _return.render = expandable.optString("render", "fs"); 
        _return.contentType = expandable.optString("ct", null);
        _return.url = expandable.optString("url", null);
        _return.content = expandable.optString("content", null);
        _return.baseUrl = expandable.optString("base_url", null);
        _return.orientation = expandable.optString("o", "h");
        _return.preload = expandable.optBoolean("preload", true);// default is true
        _return.timeout = expandable.optInt("timeout", 5); //default is 5
        _return.autoplay = expandable.optBoolean("autoplay", false);
        _return.showCloseButton = expandable.optBoolean("cls_btn",true); // default is true
        // -1 marks an absent width or height.
        _return.width = expandable.optInt("width", -1); // default is -1
        _return.height = expandable.optInt("height", -1); // default is -1
        
        return _return;
    }
    
    /**
     * parser position offset data.
     * @param cls_pos  "x,y" position string.
     * @return  position, or null when the string is empty.
     */
    private int[] parseOffset(String cls_pos){
        // Present strings always return this array; for example "10,20" gives {10,20}, "10" gives
        // {0,0}, and "5,a" gives {5,0} because the second parse throws after the first has been
        // stored.
        int[] _return = {0, 0};
        if(!StringUtils.isEmpty(cls_pos)){
            // Values are not trimmed, so "10, 20" makes parseInt throw on " 20" and leaves {10,0}.
            String[] parts = cls_pos.split(",");
            if(parts != null && parts.length == 2){
                try{
                    _return[0] = Integer.parseInt(parts[0]);
                    _return[1] = Integer.parseInt(parts[1]);
                }
                catch(NumberFormatException  e)
                {
                    logger.logException(e);
                }
            }
            return _return;
        }
        // Only an empty or null string yields null.
        return null;
    }

    /**
     * Static and independent of any parser instance. Empty input returns null, malformed JSON
     * throws, and any other input returns an AdInfoData even when neither section is present.
     */
    public static AdInfoData parseUpdate(String data) throws JSONException {
        if(TextUtils.isEmpty(data)) return null;
        JSONObject jsonObject = new JSONObject(new JSONTokener(data));
        // The keys are the literal strings "pb[update]" and "pb[rate]"; they are not nested paths.
        JSONObject updateInfos =jsonObject.optJSONObject("pb[update]");
        
        //新建ad信息类
        AdInfoData adInfo = new AdInfoData();
        
        //解析更新信息
        if ((updateInfos!=null) && (updateInfos.length()>0)) {
            UpdateConfig updateConfig = new UpdateConfig();
            
            updateConfig.name = updateInfos.optString("n", null);
            updateConfig.notifyType = updateInfos.optInt("nt", 0);   
            updateConfig.versionCode = updateInfos.optString("vc", null); 
            updateConfig.versionName = updateInfos.optString("vn", null); 
            updateConfig.url = updateInfos.optString("u", null); 
            updateConfig.size = updateInfos.optString("s", null); 
            // md5 falls back to "" while the other string fields fall back to null.
            updateConfig.md5 = updateInfos.optString("md5", ""); 
            updateConfig.updateLog = updateInfos.optString("ul", null); 
            updateConfig.force = updateInfos.optBoolean("f", false); 
            updateConfig.skippable = updateInfos.optBoolean("sk",false); 
            updateConfig.notifyRetryTimes = updateInfos.optInt("nrt", 0); 
            // The retry interval defaults to 3 here but to 24 in the rate section below.
            updateConfig.notifyRetryInterval = updateInfos.optInt("nri", 3);
            
            if (adInfo != null) {
                adInfo.setUpdateConfig(updateConfig);
            }
        }
        
        JSONObject rateInfos = jsonObject.optJSONObject("pb[rate]");
        
        //解析打分信息
        if ((rateInfos!=null) &&(rateInfos.length()>0)) {
            
            RateConfig rateConfig = new RateConfig();
            // notifyLimit defaults to 1, and c and ru become "" when absent.
            rateConfig.notifyLimit = rateInfos.optInt("nl", 1);
            rateConfig.content = rateInfos.optString("c");
            rateConfig.notifyType = rateInfos.optInt("nt", 0);
            rateConfig.rateUrl = rateInfos.optString("ru");
            rateConfig.notifyRetryInterval = rateInfos.optInt("nri", 24);
            rateConfig.notifyRetryTimes = rateInfos.optInt("nrt", 0);
            
            if (adInfo != null) {
                adInfo.setRateConfig(rateConfig);
            }
        }
        
        return adInfo;
    }

}
