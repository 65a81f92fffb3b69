/*
 * Holds SDK-wide settings and session values as static fields, so every caller in the process
 * reads and writes one shared copy without creating an instance. Each getter returns its field
 * unchanged, and each setter overwrites it with no checks, so a null or empty argument is stored
 * as is. A getter returns whatever was last set, or the Java default (null, false or 0) if nothing
 * has set it yet. Public fields can also be assigned directly, which has the same effect as
 * calling their setter, while private fields are reachable only through their accessors.
 */
package com.weltario.play.support;

public class NutsSDKConfig {
    /**
     * Private, so the only way to read or change the token is getToken and setToken.
     */
    private static String token;
    private static String phoneLanguage;
    /**
     * Public and static, so any code may assign this directly; the next getFacebookFanpage call
     * then sees that value just as if setFacebookFanpage had been used.
     */
    public static String facebookFanpage;
    public static String clientid;
    public static String key;
    public static String ServiceID;
    public static String logoBigUrl;
    public static String logoSmallUrl;
    public static boolean isFacebookBind;

    private static String googleAdsID;
    /**
     * A primitive int starts at 0, so getUserid returns 0 until setUserid has run.
     */
    public static int userid;
    public static String OldReferenceId;
    private static String LoginTypeAndOne;
    /**
     * The only String field with an initial value, so getLanguage returns "en_us" before any
     * setLanguage call; passing null to setLanguage replaces it with null rather than falling back
     * to this default.
     */
    public static String Language = "en_us";//语言版本
    public static String SMS_Message;
    /**
     * These three private flags start false and change only through their setters.
     */
    private static boolean appsFlyerMessage;
    private static boolean CreateRoleMessage;
    private static boolean GoogleSerciceMessage;
    public static String NutsPayCountry;
    public static String ReadyPay;      //预支付的地址
    public static String expram;
    public static String ItemTypy;
    public static boolean isShowGoogleLogin=true;//是否显示Google登录
    public static boolean isShowFacebookLogin=true;//是否显示FB登录

    public static String getItemTypy() {
        return ItemTypy;
    }

    public static void setItemTypy(String itemTypy) {
        ItemTypy = itemTypy;
    }

    public static String getExpram() {
        return expram;
    }

    public static void setExpram(String expram) {
        NutsSDKConfig.expram = expram;
    }

    public static boolean isFacebookBind() {
        return isFacebookBind;
    }

    public static void setIsFacebookBind(boolean isFacebookBind) {
        NutsSDKConfig.isFacebookBind = isFacebookBind;
    }

    /**
     * Client id and key are written together here and have no separate setters; read them back
     * with getClientid and getKeys.
     */
    public static void setClientidKey(String clientid, String key) {
        NutsSDKConfig.clientid = clientid;
        NutsSDKConfig.key = key;
    }

    public static String getClientid() {
        return clientid;
    }

    public static String getReadyPay() {
        return ReadyPay;
    }

    public static void setReadyPay(String readyPay) {
        ReadyPay = readyPay;
    }

    /**
     * Returns the single key string stored by setClientidKey, or null if that has not been called.
     */
    public static String getKeys() {
        return key;
    }

    public static String getNutsPayCountry() {
        return NutsPayCountry;
    }

    public static void setNutsPayCountry(String nutsPayCountry) {
        NutsPayCountry = nutsPayCountry;
    }

    public static String getFacebookFanpage() {
        return facebookFanpage;
    }

    public static void setFacebookFanpage(String facebookFanpage) {
        NutsSDKConfig.facebookFanpage = facebookFanpage;
    }

    public static String getSMS_Message() {
        return SMS_Message;
    }

    public static void setSMS_Message(String SMS_Message) {
        NutsSDKConfig.SMS_Message = SMS_Message;
    }

    public static String getServiceID() {
        return ServiceID;
    }

    public static void setServiceID(String serviceID) {
        ServiceID = serviceID;
    }

    public static String getLogoBigUrl() {
        return logoBigUrl;
    }

    public static void setLogoBigUrl(String logoBigUrl) {
        NutsSDKConfig.logoBigUrl = logoBigUrl;
    }

    public static String getLogoSmallUrl() {
        return logoSmallUrl;
    }

    public static void setLogoSmallUrl(String logoSmallUrl) {
        NutsSDKConfig.logoSmallUrl = logoSmallUrl;
    }

    public static String getOldReferenceId() {
        return OldReferenceId;
    }

    public static void setOldReferenceId(String oldReferenceId) {
        OldReferenceId = oldReferenceId;
    }

    public static String getLoginTypeAndOne() {
        return LoginTypeAndOne;
    }

    public static void setLoginTypeAndOne(String loginTypeAndOne) {
        LoginTypeAndOne = loginTypeAndOne;
    }

    public static String getGoogleAdsID() {
        return googleAdsID;
    }

    public static void setGoogleAdsID(String googleAdsID) {
        NutsSDKConfig.googleAdsID = googleAdsID;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        NutsSDKConfig.token = token;
    }

    public static int getUserid() {
        return userid;
    }

    public static void setUserid(int userid) {
        NutsSDKConfig.userid = userid;
    }

    public static String getLanguage() {
        return Language;
    }

    public static void setLanguage(String language) {
        NutsSDKConfig.Language = language;
    }

    public static boolean isAppsFlyerMessage() {
        return appsFlyerMessage;
    }

    public static void setAppsFlyerMessage(boolean appsFlyerMessage) {
        NutsSDKConfig.appsFlyerMessage = appsFlyerMessage;
    }

    public static boolean isCreateRoleMessage() {
        return CreateRoleMessage;
    }

    public static void setCreateRoleMessage(boolean createRoleMessage) {
        CreateRoleMessage = createRoleMessage;
    }

    public static boolean isGoogleSerciceMessage() {
        return GoogleSerciceMessage;
    }

    public static void setGoogleSerciceMessage(boolean googleSerciceMessage) {
        GoogleSerciceMessage = googleSerciceMessage;
    }

    public static String getPhoneLanguage() {
        return phoneLanguage;
    }

    public static void setPhoneLanguage(String phoneLanguage) {
        NutsSDKConfig.phoneLanguage = phoneLanguage;
    }

    /**
     * Starts true, so this returns true unless setIsShowGoogleLogin(false) or a direct assignment
     * has changed it.
     */
    public static boolean isShowGoogleLogin() {
        return isShowGoogleLogin;
    }

    public static void setIsShowGoogleLogin(boolean isShowGoogleLogin) {
        NutsSDKConfig.isShowGoogleLogin = isShowGoogleLogin;
    }

    public static boolean isShowFacebookLogin() {
        return isShowFacebookLogin;
    }

    public static void setIsShowFacebookLogin(boolean isShowFacebookLogin) {
        NutsSDKConfig.isShowFacebookLogin = isShowFacebookLogin;
    }
}
