/*
 * Builds request-signing strings by hashing with MD5. The parameter name, its value and the
 * signature all hash the same minute-level time and device fields, and each later step adds the
 * extra values the caller passes in.
 */
package com.lorvifen.homework.utils;

import unnamed.Md5Utils;

/**
 * Request signing. randomParamName names a parameter, randomParamValue is the value sent under
 * that name, signature the signature over all of it; each is an MD5 of the time (to the minute),
 * the caller's values and the earlier results.
 */
public class Code {

    private static String sign(long time, String... parts) {
        // Dividing the milliseconds by 60000 gives whole minutes, so calls within the same minute
        // give the same hashes. The parts follow, each after a '|', as in "29000000|id|a|1.0".
        StringBuilder sb = new StringBuilder().append(time / 60000);
        for (String part : parts) {
            sb.append('|').append(part);
        }
        return Md5Utils.computeMd5(sb.toString());
    }

    public String randomParamName(long time, String installId, String platform, String version) {
        // Keeps only the first 8 characters of the hash behind "p", which gives a 9-character
        // name.
        return "p" + sign(time, installId, platform, version).substring(0, 8);
    }

    public String randomParamValue(long time, String installId, String platform, String version, String a) {
        return sign(time, installId, platform, version, a);
    }

    public String signature(long time, String installId, String platform, String version, String a, String b) {
        return sign(time, installId, platform, version, a, b);
    }
}
