package com.elvaria.app

/** 某品牌系统设置的操作指引。 */
data class VendorGuide(val title: String, val steps: List<String>, val note: String? = null, val openSettings: Boolean = false)
