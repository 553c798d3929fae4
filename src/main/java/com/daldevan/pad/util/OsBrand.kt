/*
 * Decides whether the device runs Harmony or Android, and rates the answer as strong, weak or none
 * with a short evidence string. detect gathers signals from a reflected vendor method, whether an
 * ohos class can be loaded, a system property and the build strings. Any one of these gives a
 * strong Harmony verdict; a Huawei or Honor manufacturer or brand alone gives a weak one. verdict
 * keeps the first result in a volatile field so later calls reuse it.
 */
package com.daldevan.pad.util

import android.os.Build

object OsBrand {
  const val ANDROID = "android"
  const val HARMONY = "harmony"
  const val STRONG = "strong"
  const val WEAK = "weak"
  const val NONE = "none"

  data class Verdict(val brand: String, val strength: String, val evidence: String)

  private val HUAWEI_BRANDS = setOf("HUAWEI", "HONOR")
  private const val MAX_EVIDENCE = 160

  /**
   * Two threads calling verdict for the first time may both run detect; the last write wins.
   */
  @Volatile private var cached: Verdict? = null

  // 同进程内结论不变，算一次复用。
  fun verdict(): Verdict = cached ?: detect().also { cached = it }

  // 安卓端 getOsBrand 调用返回 "" 或抛出。
  // ohos.* 类在安卓上不存在，用类存在性作为信号。
  private fun detect(): Verdict {
    val osBrand = reflectStatic("com.huawei.system.BuildEx", "getOsBrand")
    val hasOhosClass = classExists("ohos.utils.system.SystemCapability")
    val hwScPlatform = systemProperty("hw_sc.build.platform.version")
    val vendorHuawei =
      HUAWEI_BRANDS.contains(Build.MANUFACTURER.orEmpty().uppercase()) ||
        HUAWEI_BRANDS.contains(Build.BRAND.orEmpty().uppercase())
    val buildMarker = listOf(Build.DISPLAY, Build.VERSION.INCREMENTAL)
      .any { it.orEmpty().contains("harmony", ignoreCase = true) }
    val strongSignal = osBrand.equals("harmony", ignoreCase = true) ||
      hasOhosClass ||
      hwScPlatform.isNotEmpty() ||
      buildMarker
    val evidence = buildString {
      append("osBrand=").append(osBrand.ifEmpty { "-" })
      append(" ohos=").append(hasOhosClass)
      append(" hwSc=").append(hwScPlatform.ifEmpty { "-" })
      append(" vendor=").append(Build.MANUFACTURER).append('/').append(Build.BRAND)
      append(" display=").append(Build.DISPLAY.orEmpty().ifEmpty { "-" })
    }.take(MAX_EVIDENCE)
    return Verdict(
      brand = when {
        strongSignal -> HARMONY
        vendorHuawei -> HARMONY
        else -> ANDROID
      },
      strength = when {
        // Strong signals are checked first, so a Huawei vendor with no strong signal is still
        // Harmony but only WEAK.
        strongSignal -> STRONG
        vendorHuawei -> WEAK
        else -> NONE
      },
      evidence = evidence,
    )
  }

  // 类或方法不存在、调用失败时一律退化成空串。
  private fun reflectStatic(className: String, method: String): String = runCatching {
    // If the method returns something that is not a String, the result is an empty string.
    Class.forName(className).getMethod(method).invoke(null) as? String ?: ""
  }.getOrDefault("")

  // 反射读 android.os.SystemProperties；拿不到一律空串别抛。
  fun systemProperty(key: String): String = runCatching {
    Class.forName("android.os.SystemProperties")
      .getMethod("get", String::class.java)
      .invoke(null, key) as? String ?: ""
  }.getOrDefault("")

  private fun classExists(name: String): Boolean = runCatching {
    Class.forName(name)
    true
  }.getOrDefault(false)
}
