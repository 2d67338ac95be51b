/*
 * Downloads the look'n'feel configuration for the current event and rewrites the local ORMLite
 * tables that hold per-module colors, images, parameters and localized titles. doInBackground
 * sends one GET, optionally with the last stored timestamp, and a 304 reply leaves the database
 * untouched. Otherwise the JSON is split into home screen, application and twitter blocks, and
 * each fixed or server-listed module gets a numeric model id. Every module is cleared by owner id
 * before its sections are parsed, so each model's rows reflect only the latest response. Image
 * variants are downloaded to files keyed by logo id, and the new timestamp is saved only after all
 * parsing has succeeded.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.localization.LooknFeelLocalization;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.mainmodels.LooknFeelColor;
import com.zalsano.vanoord.models.mainmodels.LooknFeelImage;
import com.zalsano.vanoord.models.mainmodels.LooknFeelModel;
import com.zalsano.vanoord.models.mainmodels.LooknFeelParameter;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDecorTask extends BaseAsyncTask<Map<String, Object>> {
    /**
     * Key in the returned map whose Boolean value is true when the update finished, including the
     * unchanged 304 case, and false when any exception occurred.
     */
    public static final String RESULT_KEY_RESULT = "result";

    /**
     * Per-module keys inside the "modules" block. Each one is read through the nested
     * name/name/"value" layout handled by the parseSection helpers.
     */
    private static final String ORDER_KEY = "order";
    private static final String TITLE_KEY = "caption";
    private static final String VERSION_KEY = "appVersion";
    private static final String ENABLED_KEY = "isActive";
    private static final String PUBLIC_KEY = "isPublic";
    private static final String ACTION_TYPE_KEY = "actionType";

    private static final String IMAGE_KEY = "image";

    /**
     * Image section names. Each section holds one variant per density under the key sectionName +
     * ANDROID_KEY + the lowercased Dpi constant name.
     */
    private static final String BG_IMAGE_KEY = "backgroundImage";
    private static final String TOP_BANNER_KEY = "appLogoImage";
    private static final String DROP_ICON_KEY = "dropdownIconImage";

    private static final String ADD_FAV_ICON_KEY = "add2FavImg";
    private static final String REM_FAV_ICON_KEY = "remFromFavImg";
    private static final String SHARE_ICON_KEY = "shareBtnImg";
    private static final String BROCHURE_ICON_KEY = "brochureBtnImg";
    private static final String AUCTION_ICON_KEY = "actionBtnImg";
    private static final String BG_DETAILS_PAGE_HEADER = "bgDtPageHead";
    private static final String NAV_BAR_ICON_KEY = "navBarIcon";

    /**
     * Color section names. parseColorSection reads name/name/"hexValue" and stores it with the
     * numeric color type passed alongside.
     */
    private static final String NAV_BAR_COLOR_KEY = "navBarColor";
    private static final String CATEGORY_BAR_COLOR_KEY = "categoryBarColor";
    private static final String BG_COLOR_KEY = "bgColor";
    private static final String FONT_COLOR_KEY = "fontColor";
    private static final String BTN_FAV_COLOR_KEY = "add2FavBg";
    private static final String BTN_SHARE_COLOR_KEY = "shareBtnBg";
    private static final String BTN_BROCHURE_FONT_KEY = "brochureBtnFontColor";
    private static final String BTN_BROCHURE_BG_KEY = "brochureBtnBgColor";
    private static final String BTN_AUCTION_FONT_KEY = "actionBtnFontColor";
    private static final String BTN_AUCTION_BG_KEY = "actionBtnBgColor";
    private static final String INTERACTIVE_TEXT_FONT_COLOR_KEY = "interactiveTextFontColor";

    // for twitter module color keys
    private static final String CONTENT_COLOR_KEY = "contentColor";
    private static final String HASH_COLOR_KEY = "hashColor";
    private static final String LINK_COLOR_KEY = "linkColor";
    private static final String SEPARATOR_COLOR_KEY = "separatorColor";
    private static final String CREATE_DATE_COLOR_KEY = "createDateColor";
    private static final String AUTHOR_COLOR_KEY = "authorColor";
    private static final String ACCOUNT_COLOR_KEY = "accountColor";

    // SearchByTag module keys
    private static final String SEARCH_BY_TAG_KEY = "searchByTag";

    // modules keys
    private static final String MODULES_KEY = "modules";

    //sponsor feed
    private static final String SPONSOR_FEED_BACKGROUND_KEY = "sponsorsFeedBgColor";
    private static final String SPONSOR_FEED_ANIMATION_INTERVAL_KEY = "sponsorFeedAnimationInterval";
    private static final String SPONSOR_FEED_DISPLAYED_ITEMS_KEY = "sponsorFeedItems";
    private static final String SPONSOR_FEED_TURN_ON_ANIMATION_KEY = "sponsorFeedTurnOnAnimation";

    // home button type parameter
    private static final String HOME_BUTTON_TYPE_KEY = "buttonType";

    // infix between an image section name and its dpi suffix
    public static final String ANDROID_KEY = "_android_";

    /**
     * Reused across runs; doInBackground puts the same three headers each time, so repeated puts
     * just overwrite them.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

    /**
     * When true, every density variant of each image is fetched and existing files are downloaded
     * again. When false, only the device's density is fetched, and only if its file is missing.
     */
    private boolean isInit = false;

    /**
     * Assigned at the start of doInBackground. Every fetch and parse method that saves a
     * LooknFeelModel depends on that having happened first.
     */
    private RuntimeExceptionDao<LooknFeelModel, Integer> dao;

    /**
     * DAO for ImageModel rows, used by saveImage. parseImagesSection declares a local variable
     * with the same name for LooknFeelImage, which hides this field only inside that method.
     */
    RuntimeExceptionDao<ImageModel, Integer> imageDAO;

    private SQLiteDataHelper dbHelper;

    public GetDecorTask(Context c, boolean isInit) {
        super(c);
        dbHelper = new SQLiteDataHelper(c);
        this.isInit = isInit;
    }

    @Override
    protected Map<String, Object> doInBackground(Void... params) {
        // The event code header and the event code in the URL path come from the same Global
        // value.
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        try {
            Map<String, Object> result = new HashMap<String, Object>();
            dao = dbHelper.getLooknFeelDAO();
            imageDAO = dbHelper.getImageDAO();
            // While the database is being initialized, the stored timestamp is ignored, so no
            // "?t=" parameter is sent and the server returns the full configuration instead of a
            // 304.
            String eoTimeStamp = Global.isDBInitialization ? null : Settings.get().getString("decor_timestamp", null);
            String url = ApiUrls.get(dbHelper, ApiUrls.LOOK_N_FEEL) + Global.EO_EVENT_CODE + (eoTimeStamp == null ? "" : ("?t=" + eoTimeStamp));

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse response = Network.doRequest(request);

            // 304: nothing changed since the stored timestamp
            if (response.getResponseCode() != 304) {
                String jsonStr = response.readResponse();
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Missing blocks come back from optJSONObject as null, and each fetch method
                // returns early on null. The order is fixed: home screen, then application, then
                // twitter.
                fetchHomeScreen(jsonObject.optJSONObject("homeScreen"));
                fetchApplication(jsonObject.optJSONObject("application"));
                fetchTwitter(jsonObject.optJSONObject("m_twitter"));

                // The header is trimmed to its part before the first '.', or, if there is no dot,
                // before the first ','. For example "1700000000.25" becomes "1700000000", and so
                // does "1700000000,5".
                String newTimestamp = response.connection.getHeaderField("EO-Timestamp");
                if (!TextUtils.isEmpty(newTimestamp)) {
                    int dotIndex = newTimestamp.indexOf(".");
                    if (dotIndex != -1) {
                        newTimestamp = newTimestamp.substring(0, dotIndex);
                    } else {
                        int commaIndex = newTimestamp.indexOf(",");
                        if (commaIndex != -1) {
                            newTimestamp = newTimestamp.substring(0, commaIndex);
                        }
                    }
                }
                // This runs only after all three blocks were parsed without throwing. A failure
                // partway through therefore keeps the old timestamp, and the next run asks for the
                // full data again.
                Settings.get().putString("decor_timestamp", newTimestamp);
            }

            Log.e(GetDecorTask.class.getSimpleName(), "Look'n'feel update fetched successfully");
            result.put(RESULT_KEY_RESULT, true);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(GetDecorTask.class.getSimpleName(), "Look'n'feel update failed (transaction framework) - " + e.getMessage());
            Map<String, Object> result = new HashMap<String, Object>();
            result.put(RESULT_KEY_RESULT, false);
            return result;
        }
    }

    /**
     * Writes the home screen model (id 101), the optional search-by-tag model (id 103), and then
     * every entry of the "modules" block. JSONExceptions thrown by image parsing propagate up to
     * doInBackground.
     */
    private void fetchHomeScreen(JSONObject jResultBlock) throws JSONException {
        if (jResultBlock == null) return;

        LooknFeelModel homeScreenModel = new LooknFeelModel();
        homeScreenModel.setId(101);
        // Existing colors, images and parameters owned by id 101 are deleted before the new ones
        // are written, so sections missing from this response do not keep stale rows.
        clearModel(homeScreenModel);

        parseImagesSection(homeScreenModel, jResultBlock, BG_IMAGE_KEY, 21);
        parseImagesSection(homeScreenModel, jResultBlock, TOP_BANNER_KEY, 22);

        parseColorSection(homeScreenModel, jResultBlock, SPONSOR_FEED_BACKGROUND_KEY, 1);

        // create or update model
        dao.createOrUpdate(homeScreenModel);

        // parse search by tag model
        JSONObject jSearchByTagModuleBlock = jResultBlock.optJSONObject(SEARCH_BY_TAG_KEY);
        if (jSearchByTagModuleBlock != null) {
            LooknFeelModel searchByTagModule = new LooknFeelModel();
            searchByTagModule.setId(103);
            clearModel(searchByTagModule);
            parseImagesSection(searchByTagModule, jSearchByTagModuleBlock, DROP_ICON_KEY, 22);
            // Titles are not removed by clearModel. parseTitleSection replaces them only when a
            // "caption" block is present, and otherwise leaves the old localizations in place.
            parseTitleSection(searchByTagModule, jSearchByTagModuleBlock);

            parseColorSection(searchByTagModule, jSearchByTagModuleBlock, BG_COLOR_KEY, 1);
            parseColorSection(searchByTagModule, jSearchByTagModuleBlock, FONT_COLOR_KEY, 2);

            // create or update model
            dao.createOrUpdate(searchByTagModule);
        }

        // parse modules
        parseModules(jResultBlock);
    }

    /**
     * Creates seven fixed models, ids 104, 105, 106, 110, 111, 109, 108 and 112, all taken from
     * the same "application" block. Each model is cleared and then saved by createOrUpdate, even
     * when none of its sections were present.
     */
    private void fetchApplication(JSONObject jResultBlock) throws JSONException {
        if (jResultBlock == null) return;
        LooknFeelModel appModule;

        // parse Navigation bar module
        appModule = new LooknFeelModel();
        appModule.setId(104);
        clearModel(appModule);
        parseImagesSection(appModule, jResultBlock, NAV_BAR_ICON_KEY, 22);
        parseColorSection(appModule, jResultBlock, NAV_BAR_COLOR_KEY, 1);
        parseColorSection(appModule, jResultBlock, CATEGORY_BAR_COLOR_KEY, 3);
        dao.createOrUpdate(appModule);

        // module 'Favorites'
        appModule = new LooknFeelModel();
        appModule.setId(105);
        clearModel(appModule);
        parseImagesSection(appModule, jResultBlock, ADD_FAV_ICON_KEY, 22);
        parseImagesSection(appModule, jResultBlock, REM_FAV_ICON_KEY, 23);
        parseColorSection(appModule, jResultBlock, BTN_FAV_COLOR_KEY, 1);
        dao.createOrUpdate(appModule);

        // module 'Share'
        appModule = new LooknFeelModel();
        appModule.setId(106);
        clearModel(appModule);
        parseImagesSection(appModule, jResultBlock, SHARE_ICON_KEY, 22);
        parseColorSection(appModule, jResultBlock, BTN_SHARE_COLOR_KEY, 1);
        dao.createOrUpdate(appModule);

        // module 'Download Brochure'
        appModule = new LooknFeelModel();
        appModule.setId(110);
        clearModel(appModule);
        parseImagesSection(appModule, jResultBlock, BROCHURE_ICON_KEY, 22);
        parseColorSection(appModule, jResultBlock, BTN_BROCHURE_FONT_KEY, 2);
        parseColorSection(appModule, jResultBlock, BTN_BROCHURE_BG_KEY, 1);
        dao.createOrUpdate(appModule);

        // module 'Action'
        appModule = new LooknFeelModel();
        appModule.setId(111);
        clearModel(appModule);
        parseImagesSection(appModule, jResultBlock, AUCTION_ICON_KEY, 22);
        parseColorSection(appModule, jResultBlock, BTN_AUCTION_FONT_KEY, 2);
        parseColorSection(appModule, jResultBlock, BTN_AUCTION_BG_KEY, 1);
        dao.createOrUpdate(appModule);

        // interactive text
        appModule = new LooknFeelModel();
        appModule.setId(109);
        clearModel(appModule);
        parseColorSection(appModule, jResultBlock, INTERACTIVE_TEXT_FONT_COLOR_KEY, 2);
        dao.createOrUpdate(appModule);

        // module 'Action Details'
        appModule = new LooknFeelModel();
        appModule.setId(108);
        clearModel(appModule);
        parseImagesSection(appModule, jResultBlock, BG_DETAILS_PAGE_HEADER, 21);
        dao.createOrUpdate(appModule);

        // module 'Sponsor Feed'
        appModule = new LooknFeelModel();
        appModule.setId(112);
        clearModel(appModule);
        // The sponsor feed and home button values are stored as LooknFeelParameter rows owned by
        // id 112, with types 1 to 4, and each value is kept as a string.
        parseParameter(appModule.getId(), jResultBlock, SPONSOR_FEED_TURN_ON_ANIMATION_KEY, 1);
        parseParameter(appModule.getId(), jResultBlock, SPONSOR_FEED_ANIMATION_INTERVAL_KEY, 2);
        parseParameter(appModule.getId(), jResultBlock, SPONSOR_FEED_DISPLAYED_ITEMS_KEY, 3);

        // home button type
        parseParameter(appModule.getId(), jResultBlock, HOME_BUTTON_TYPE_KEY, 4);
        dao.createOrUpdate(appModule);
    }

    /**
     * Stores only colors for the twitter model (id 107), with types 3 to 9. This path parses no
     * images, so it declares no JSONException.
     */
    private void fetchTwitter(JSONObject jResultBlock) {
        if (jResultBlock == null) return;

        LooknFeelModel twitterModule = new LooknFeelModel();
        twitterModule.setId(107);
        clearModel(twitterModule);

        parseColorSection(twitterModule, jResultBlock, CONTENT_COLOR_KEY, 4);
        parseColorSection(twitterModule, jResultBlock, HASH_COLOR_KEY, 5);
        parseColorSection(twitterModule, jResultBlock, LINK_COLOR_KEY, 6);

        parseColorSection(twitterModule, jResultBlock, AUTHOR_COLOR_KEY, 8);
        parseColorSection(twitterModule, jResultBlock, ACCOUNT_COLOR_KEY, 9);
        parseColorSection(twitterModule, jResultBlock, CREATE_DATE_COLOR_KEY, 7);

        parseColorSection(twitterModule, jResultBlock, SEPARATOR_COLOR_KEY, 3);

        // create or update model
        dao.createOrUpdate(twitterModule);
    }

    /**
     * Turns each object in the "modules" block into a model with type 401. Its id is looked up
     * from the module's actionType, so the JSON key itself serves only for iteration.
     */
    private void parseModules(JSONObject jResultBlock) throws JSONException {
        JSONObject jModulesBlock = jResultBlock.optJSONObject(MODULES_KEY);
        if (jModulesBlock == null) return;

        JSONObject jItem;
        int actionType;
        int moduleId;
        for (Iterator<String> i = jModulesBlock.keys(); i.hasNext(); ) {
            String key = i.next();
            jItem = jModulesBlock.optJSONObject(key);
            // Non-object values under "modules" are skipped.
            if (jItem == null) continue;

            // for modules we will use
            // modelId as module id
            // modelType as MODULE(401)
            // actionType(is used for actions with actionType like shop, interview checker etc)
            actionType = parseSectionInt(jItem, ACTION_TYPE_KEY);
            // A missing or non-numeric actionType reads as 0 through parseSectionInt, and that
            // entry is skipped.
            if (actionType == 0) continue;
            // An actionType missing from TABLE is skipped.
            if (!LooknFeelModel.TABLE.containsKey(actionType)) continue;
            // TABLE maps an actionType to a String array whose first element is the model id. If
            // two entries share an actionType, they resolve to the same id, and the one iterated
            // last overwrites the other.
            moduleId = Integer.parseInt(LooknFeelModel.TABLE.get(actionType)[0]);

            LooknFeelModel moduleModel = new LooknFeelModel();
            moduleModel.setId(moduleId);
            moduleModel.setType(401);
            moduleModel.setActionType(actionType);
            moduleModel.setEnabled(parseSectionBoolean(jItem, ENABLED_KEY));
            moduleModel.setIsPublic(parseSectionBoolean(jItem, PUBLIC_KEY));
            moduleModel.setVersion(parseSectionString(jItem, VERSION_KEY));
            moduleModel.setOrder(parseSectionInt(jItem, ORDER_KEY));

            // parse modules title
            parseTitleSection(moduleModel, jItem);

            // clear section parameters
            clearModel(moduleModel);

            parseColorSection(moduleModel, jItem, BG_COLOR_KEY, 1);
            parseColorSection(moduleModel, jItem, FONT_COLOR_KEY, 2);

            parseImagesSection(moduleModel, jItem, IMAGE_KEY, 22);

            // create or update modules data
            dao.createOrUpdate(moduleModel);
        }
    }

    /**
     * Reads jItem[name][name]["value"]. For example, {"isActive":{"isActive":{"value":true}}}
     * gives true. Any missing level, or a value that is not a boolean, gives false.
     */
    private boolean parseSectionBoolean(JSONObject jItem, String sectionName) {
        JSONObject jSection = jItem.optJSONObject(sectionName);
        if (jSection != null) {
            JSONObject jSectionData = jSection.optJSONObject(sectionName);
            if (jSectionData != null) {
                return jSectionData.optBoolean("value", false);
            }
        }
        return false;
    }

    /**
     * Same nested layout as parseSectionBoolean. It returns "" when a level is missing and
     * otherwise returns the value coerced to a string.
     */
    private String parseSectionString(JSONObject jItem, String sectionName) {
        JSONObject jSection = jItem.optJSONObject(sectionName);
        if (jSection != null) {
            JSONObject jSectionData = jSection.optJSONObject(sectionName);
            if (jSectionData != null) {
                return jSectionData.optString("value", "");
            }
        }
        return "";
    }

    /**
     * Same nested layout. It returns 0 when a level is missing or the value cannot be read as an
     * int, and callers treat 0 as "absent".
     */
    private int parseSectionInt(JSONObject jItem, String sectionName) {
        JSONObject jSection = jItem.optJSONObject(sectionName);
        if (jSection != null) {
            JSONObject jSectionData = jSection.optJSONObject(sectionName);
            if (jSectionData != null) {
                return jSectionData.optInt("value", 0);
            }
        }
        return 0;
    }

    /**
     * Replaces all localizations owned by this model with one row for each available language
     * found under "caption_" + language id. A language with no entry gets no row at all.
     */
    private void parseTitleSection(LooknFeelModel moduleModel, JSONObject jItem) {
        JSONObject jTitle = jItem.optJSONObject(TITLE_KEY);
        if (jTitle == null) return;
        JSONObject jLangTitle;
        String lang, title;
        int modelId = moduleModel.getId();
        RuntimeExceptionDao<LooknFeelLocalization, Integer> localizationDao = dbHelper.getRuntimeExceptionDao(LooknFeelLocalization.class);
        localizationDao.delete(localizationDao.queryForEq("owner", modelId));

        for (String lang_id : Global.availableLanguages) {
            lang = "caption_" + lang_id;
            jLangTitle = jTitle.optJSONObject(lang);
            if (jLangTitle == null) continue;
            // optString returns "" when "value" is absent, so a language object without a value
            // stores an empty title.
            title = jLangTitle.optString("value");
            LooknFeelLocalization localization = new LooknFeelLocalization();
            localization.setOwnerId(modelId);
            localization.setLanguage(lang_id);
            localization.setTitle(title);
            localizationDao.createOrUpdate(localization);
        }


    }

    // delete this section data(colors, images, etc)
    private void clearModel(LooknFeelModel model) {
        clearColorsForModel(model.getId());
        clearImagesForModel(model.getId());
        clearParamsForModel(model.getId());
    }

    private void clearColorsForModel(int modelId) {
        RuntimeExceptionDao<LooknFeelColor, Integer> colorDAO = dbHelper.getRuntimeExceptionDao(LooknFeelColor.class);
        colorDAO.delete(colorDAO.queryForEq("owner", modelId));
    }

    private void clearImagesForModel(int modelId) {
        RuntimeExceptionDao<LooknFeelImage, Integer> imageDAO = dbHelper.getRuntimeExceptionDao(LooknFeelImage.class);
        imageDAO.delete(imageDAO.queryForEq("owner", modelId));
    }

    private void clearParamsForModel(int modelId) {
        RuntimeExceptionDao<LooknFeelParameter, Integer> paramDao = dbHelper.getRuntimeExceptionDao(LooknFeelParameter.class);
        paramDao.delete(paramDao.queryForEq("owner", modelId));
    }

    /**
     * Stores at most one color row for this owner and type. When the section or its inner object
     * is missing, nothing is written, and a missing "hexValue" is stored as "".
     */
    private void parseColorSection(LooknFeelModel model, JSONObject jItem, String colorSectionName, int colorType) {
        RuntimeExceptionDao<LooknFeelColor, Integer> colorDAO = dbHelper.getRuntimeExceptionDao(LooknFeelColor.class);
        JSONObject jSection = jItem.optJSONObject(colorSectionName);
        if (jSection != null) {
            JSONObject jColorInfo = jSection.optJSONObject(colorSectionName);
            if (jColorInfo != null) {
                String color = jColorInfo.optString("hexValue");
                LooknFeelColor colorEntity = new LooknFeelColor();
                colorEntity.setOwner(model.getId());
                colorEntity.setType(colorType);
                colorEntity.setColor(color);
                colorDAO.createOrUpdate(colorEntity);
            }
        }
    }

    /**
     * Builds one LooknFeelImage for the owner and type and lets saveImage fill in the variant for
     * each density. The entity is saved whenever the section exists, even if no variant
     * downloaded.
     */
    private void parseImagesSection(LooknFeelModel model, JSONObject jItem, String imageSectionName, int imageType) throws JSONException {
        if (jItem == null) return;
        JSONObject jSection = jItem.optJSONObject(imageSectionName);
        if (jSection != null) {
            RuntimeExceptionDao<LooknFeelImage, Integer> imageDAO = dbHelper.getRuntimeExceptionDao(LooknFeelImage.class);
            LooknFeelImage imageEntity = new LooknFeelImage();
            imageEntity.setOwner(model.getId());
            imageEntity.setType(imageType);

            if (isInit) {
                // download all images
                for (LFUtils.Dpi dpi : LFUtils.Dpi.values()) {
                    // A density missing from the section passes null, and saveImage ignores it.
                    saveImage(imageEntity, jSection.optJSONObject(imageSectionName + ANDROID_KEY + dpi.name().toLowerCase()), dpi);
                }
            } else {
                // download only user dpi images
                LFUtils.Dpi dpi = LFUtils.getScreenDpi(getContext());
                saveImage(imageEntity, jSection.optJSONObject(imageSectionName + ANDROID_KEY + dpi.name().toLowerCase()), dpi);
            }
            imageDAO.createOrUpdate(imageEntity);
        }
    }

    /**
     * Registers one density variant. The absence of "logoId" throws JSONException, which ends the
     * whole update, while download or DB errors are only printed, and the variant is then skipped.
     */
    private void saveImage(LooknFeelImage imageEntity, JSONObject jImageVariant, LFUtils.Dpi dpi) throws JSONException {
        if (jImageVariant == null) {
            return;
        }
        int logoId = jImageVariant.getInt("logoId");
        String url = jImageVariant.optString("imageUrl");
        ImageModel imageModel = new ImageModel();
        imageModel.setId(logoId);
        imageModel.setUrl(url);
        try {
            File file = ImageUtils.getDecorFile(logoId);
            // Files are named by logo id, so an id already on disk is not downloaded again unless
            // isInit forces it.
            if (isInit || !file.exists()) {
                Network.downloadImage(file, new NetworkRequest(url));
            }
            // The logo id is attached to the entity for this density only after the download step;
            // if it throws, the entity keeps no id for that density.
            imageEntity.setImage(logoId, dpi);
            imageDAO.createOrUpdate(imageModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores at most one parameter row for this owner and type, reading jItem[name][name]["value"]
     * as a string. Nothing is written when a level is missing.
     */
    private void parseParameter(int modelId, JSONObject jItem, String parameterSectionName, int parameterType) {
        RuntimeExceptionDao<LooknFeelParameter, Integer> paramDAO = dbHelper.getRuntimeExceptionDao(LooknFeelParameter.class);
        JSONObject jSection = jItem.optJSONObject(parameterSectionName);
        if (jSection != null) {
            JSONObject jParam = jSection.optJSONObject(parameterSectionName);
            if (jParam != null) {
                String param = jParam.optString("value");
                LooknFeelParameter paramEntity = new LooknFeelParameter();
                paramEntity.setOwner(modelId);
                paramEntity.setType(parameterType);
                paramEntity.setParameter(param);
                paramDAO.createOrUpdate(paramEntity);
            }
        }
    }

}
