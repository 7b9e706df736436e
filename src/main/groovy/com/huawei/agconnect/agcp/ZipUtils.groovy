/*
 * Writes one file as the only entry of a new zip, named without its folder; withStream closes the
 * stream even when writing fails.
 */
package com.huawei.agconnect.agcp

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipUtils {

    static void zip(File file, File zip) {
        new ZipOutputStream(new FileOutputStream(zip)).withStream { out ->
            out.putNextEntry(new ZipEntry(file.name))
            out.write(file.bytes)
            out.closeEntry()
        }
    }
}
