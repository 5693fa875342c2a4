package com.cyvitor.launcher

import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Android's APK verifier memory-maps the file, which fails on a JVM; for an "incremental" file it reads it instead.
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor?): Boolean = true
    }
}
