/*
 * Holds the app's fixed display strings and the repository and release API addresses that
 * AndroidUpdates uses to build release, manifest and APK URLs.
 */
package com.elvaria.app

import java.net.URLEncoder

object Brand {
    const val NAME = "ElvaRia"
    const val TAGLINE = "本田本机 CarLife 投屏"
    const val LOG_TAG = "ElvaRia"
    const val DOUYIN_NAME = "示例作者"
    val DOUYIN_URL: String
        get() = "https://www.douyin.com/search/" +
            URLEncoder.encode(DOUYIN_NAME, "UTF-8")

    // GitHub 仓库与更新通道
    const val GITHUB_SLUG = "example-dev/ElvaRia"
    const val REPO = "https://github.com/$GITHUB_SLUG"
    const val API = "https://api.github.com/repos/$GITHUB_SLUG/releases"
    const val UPSTREAM = "https://github.com/example-upstream/CarWithin"
}
