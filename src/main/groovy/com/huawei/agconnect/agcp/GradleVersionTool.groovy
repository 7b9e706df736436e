/*
 * Compares Android plug-in version strings, so that callers can choose between the plug-in's older
 * and newer APIs.
 */
package com.huawei.agconnect.agcp

class GradleVersionTool {

    /** Compares dotted versions part by part as numbers. */
    static int compareVersion(String version1, String version2) {
        List<String> parts1 = version1.tokenize('.'), parts2 = version2.tokenize('.')
        for (int i = 0; i < Math.max(parts1.size(), parts2.size()); i++) {
            // Each part counts as its first run of digits, and a missing or digit-free part counts
            // as 0, so "3.3.0-alpha01" equals "3.3" and "3.10" is above "3.9".
            int diff = (parts1[i]?.find(/\d+/) ?: '0').toInteger() <=> (parts2[i]?.find(/\d+/) ?: '0').toInteger()
            if (diff != 0) {
                return diff
            }
        }
        return 0
    }
}
