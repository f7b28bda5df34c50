package jp.co.cyberagent.common;

/** Key/value store of the app's flags and counters, kept by CommonService. */
interface ICommonService {
    String getString(String key, String defValue);
    void setString(String key, String str);
}
