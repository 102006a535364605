/*
 * Maps a file path to a MIME type by the extension of its last name segment, and falls back to the
 * caller's default when Android knows no type for it.
 */
package com.dorrono.libs.magichttp;

import android.webkit.MimeTypeMap;

public class FileUtils {

    /**
     * The MIME type that Android knows for the extension of the file's name, else defaultMimeType.
     * The extension is read from the name itself, so a name with spaces keeps its type.
     */
    public static String getMimeType(String path, String defaultMimeType) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return mimeType != null ? mimeType : defaultMimeType;
    }
}
