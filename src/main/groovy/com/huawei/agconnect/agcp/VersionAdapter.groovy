/*
 * Holds the project, the main APK variant and a plugin version string, all passed to the
 * constructor; only the version string has a getter and setter.
 */
package com.huawei.agconnect.agcp

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Project

class VersionAdapter {
    private Project mProject
    private ApplicationVariant  mVariant

    String getmGradlePluginVersion() {
        return mGradlePluginVersion
    }

    void setmGradlePluginVersion(String mGradlePluginVersion) {
        this.mGradlePluginVersion = mGradlePluginVersion
    }

    private String mGradlePluginVersion

    public VersionAdapter(Project project,
                          ApplicationVariant mainAPKVariant, String gradleVersion) {
        this.mProject = project
        this.mVariant = mainAPKVariant
        this.mGradlePluginVersion = gradleVersion
    }

}
