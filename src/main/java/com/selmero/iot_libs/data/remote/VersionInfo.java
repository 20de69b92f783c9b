package com.selmero.iot_libs.data.remote;

import android.text.TextUtils;

import com.selmero.iot_download_libs.model.DownloadRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A new version as the server described it (see ContentParser.parseVersionInfo). An empty deltaID
 * means no new version. oldVersionName is the device version when the check was made.
 */
public class VersionInfo {

    public String versionName;
    public String versionAlias;
    public String deltaID;
    public String deltaUrl;
    public long fileSize;
    public String md5sum;
    public List<DownloadRecord> segmentSha;
    /** the default release note */
    public String content;
    /** release notes keyed by language tag ("zh-CN") or language ("en") */
    public HashMap<String, String> releaseNotes = new HashMap<>();
    public String oldVersionName;
    /** the server's policy entries keyed by key_name; never null */
    public final HashMap<String, PolicyMapInfo> policyHashMap = new HashMap<>();

    /**
     * The note for the current locale's tag, else for its language, else the default note.
     */
    public String getReleaseNoteByCurrentLanguage() {
        Locale locale = Locale.getDefault();
        // toLanguageTag gives a hyphenated tag such as "zh-CN", while getLanguage gives "zh".
        // Under en-US with only "en" stored, the second lookup finds the note.
        String note = releaseNotes.get(locale.toLanguageTag());
        if (TextUtils.isEmpty(note)) {
            note = releaseNotes.get(locale.getLanguage());
        }
        // An empty note counts as missing, so an empty entry falls through to content.
        return TextUtils.isEmpty(note) ? content : note;
    }
}
