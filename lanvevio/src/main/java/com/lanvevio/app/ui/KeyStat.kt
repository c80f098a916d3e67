/*
 * Holds one labelled statistic as display strings; the unit defaults to empty.
 */
package com.lanvevio.app.ui

class KeyStat(val label: String, val value: String, val unit: String = "")
