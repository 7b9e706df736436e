package com.huawei.agconnect.agcp

import org.gradle.api.Plugin
import org.gradle.api.Project

class AGCPlugin implements Plugin<Project> {

    void apply(Project project) {
        project.extensions.create('agcp', AGCPExtension)
        // all() also catches the variants that the Android plug-in makes later.
        project.android.applicationVariants.all { variant ->
            new AGCProcess(project, variant).process()
        }
    }
}
