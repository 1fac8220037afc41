// Stands in for the maker's toolkit class com.beldetia.version.VersionInfo, written from its callers
// (plain stand-in: the version of this build).
package com.beldetia.version;

public class VersionInfo {

    public static String getVersion() {
        return "1.0";
    }
}
