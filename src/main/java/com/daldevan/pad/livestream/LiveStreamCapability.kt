/*
 * Checks, through reflection only, whether Android 12+ offers
 * SurfaceControl.Transaction.setSkipScreenshot(SurfaceControl, boolean), and finds the
 * SurfaceControl behind a view. Each lookup first tries plain getDeclaredMethod or
 * getDeclaredField. On Android 9+ it then falls back to HiddenApiBypass listings, after a single
 * request for exemptions. The setSkipScreenshot and getViewRootImpl lookups run once and are
 * cached, including a null result, while the surface accessor is cached for the last holder class
 * seen. Reflective failures become null instead of exceptions.
 */
package com.daldevan.pad.livestream

import android.os.Build
import android.util.Log
import android.view.AttachedSurfaceControl
import android.view.SurfaceControl
import android.view.View
import org.lsposed.hiddenapibypass.HiddenApiBypass
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Arrays

/**
 * 不被屏幕录制/截屏的能力门控 + SurfaceControl 解析。
 *
 * setSkipScreenshot 是隐藏 API，必须走反射；反射查询结果在首次访问时缓存。
 * 反射失败一律吞掉并返回 null。
 */
object LiveStreamCapability {
    private const val TAG = "LiveStreamCapability"
    private const val MIN_SDK = Build.VERSION_CODES.S

    /**
     * Names are tried in order, and the first one declared with (SurfaceControl, boolean)
     * parameters wins.
     */
    private val SKIP_SCREENSHOT_METHOD_NAMES = arrayOf("setSkipScreenshot")

    /**
     * Getters are tried before fields, and each must return or hold a SurfaceControl type.
     */
    private val SURFACE_GETTER_NAMES = arrayOf("getSurfaceControl", "getBlastSurfaceControl")
    private val SURFACE_FIELD_NAMES = arrayOf("mSurfaceControl", "mBlastSurfaceControl")

    /**
     * This prefix covers every class whose name starts with android.view, which includes
     * SurfaceControl and ViewRootImpl.
     */
    private val HIDDEN_API_EXEMPTIONS = arrayOf(
        "Landroid/view/",
    )

    /**
     * Binds a reader to one exact holder class, so it is reused only for holders of that class.
     */
    private class SurfaceAccessor(
        val ownerClass: Class<*>,
        val read: (Any) -> Any?,
    )

    /**
     * The probed flags record that a lookup already ran, so a null cached result is not looked up
     * again.
     */
    @Volatile private var probed = false
    @Volatile private var cachedMethod: Method? = null
    @Volatile private var viewRootImplProbed = false
    @Volatile private var cachedViewRootImplMethod: Method? = null
    /**
     * Set before the request is made, so a failed request is not repeated.
     */
    @Volatile private var exemptionsRequested = false
    @Volatile private var cachedAccessor: SurfaceAccessor? = null

    fun isSupportedByApi(): Boolean = Build.VERSION.SDK_INT >= MIN_SDK

    /**
     * Synchronized so that concurrent first callers resolve the method only once.
     */
    @Synchronized
    fun skipScreenshotMethod(): Method? {
        if (!probed) {
            probed = true
            cachedMethod = resolveSkipScreenshotMethod()
        }
        return cachedMethod
    }

    /**
     * The first call probes through skipScreenshotMethod, and later calls read the cache.
     */
    fun isUsable(): Boolean = isSupportedByApi() && skipScreenshotMethod() != null

    private fun resolveSkipScreenshotMethod(): Method? {
        if (!isSupportedByApi()) return null
        requestHiddenApiExemptions()
        for (name in SKIP_SCREENSHOT_METHOD_NAMES) {
            val m = findDeclaredMethod(
                SurfaceControl.Transaction::class.java,
                name,
                SurfaceControl::class.java,
                Boolean::class.javaPrimitiveType!!,
            )
            if (m != null) return m
        }
        Log.i(TAG, "no setSkipScreenshot on this ROM")
        return null
    }

    /**
     * 解析 SurfaceControl：
     *  1) view.rootSurfaceControl
     *  2) 反射 View.getViewRootImpl 得到的 ViewRootImpl
     * 两者都通过 getter 或字段读出有效的 SurfaceControl。
     */
    fun resolveSurfaceControl(view: View): SurfaceControl? {
        // Any throwable from the public accessor is swallowed, and control falls through to the
        // reflective path.
        runCatching { view.rootSurfaceControl }.getOrNull()?.let { asc ->
            readSurface(asc)?.let { return it }
        }

        // Fallback path: invokes the hidden getViewRootImpl on the view, which yields nothing when
        // invoke throws or returns null.
        viewRootImplMethod()?.let { method ->
            runCatching { method.invoke(view) }.getOrNull()?.let { vri ->
                readSurface(vri)?.let { return it }
            }
        }

        return null
    }

    private fun readSurface(holder: Any): SurfaceControl? {
        val accessor = accessorFor(holder) ?: return null
        val value = runCatching { accessor.read(holder) }.getOrNull()
        // A SurfaceControl that is no longer valid counts as missing.
        return (value as? SurfaceControl)?.takeIf { it.isValid }
    }

    @Synchronized
    private fun viewRootImplMethod(): Method? {
        if (!viewRootImplProbed) {
            viewRootImplProbed = true
            cachedViewRootImplMethod =
                findMethodInHierarchy(View::class.java, "getViewRootImpl")
        }
        return cachedViewRootImplMethod
    }

    /** 按 holder 的类解析 getter/字段并缓存；类不同则重新解析并覆盖缓存。 */
    private fun accessorFor(holder: Any): SurfaceAccessor? {
        val cls = holder.javaClass
        // The cache hits only for the exact same class. Holders that alternate between classes are
        // re-resolved on every call and overwrite the cache.
        cachedAccessor?.let { if (it.ownerClass == cls) return it }

        for (name in SURFACE_GETTER_NAMES) {
            val m = findMethodInHierarchy(cls, name)
            // The type check rejects a getter of the same name that returns some other type.
            if (m != null && SurfaceControl::class.java.isAssignableFrom(m.returnType)) {
                return SurfaceAccessor(cls) { h -> m.invoke(h) }.also { cachedAccessor = it }
            }
        }
        for (name in SURFACE_FIELD_NAMES) {
            val f = findFieldInHierarchy(cls, name)
            if (f != null && SurfaceControl::class.java.isAssignableFrom(f.type)) {
                return SurfaceAccessor(cls) { h -> f.get(h) }.also { cachedAccessor = it }
            }
        }
        return null
    }

    private fun requestHiddenApiExemptions() {
        if (exemptionsRequested) return
        exemptionsRequested = true
        // Below Android 9 no exemption is requested, and only plain reflection is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        runCatching {
            HiddenApiBypass.addHiddenApiExemptions(*HIDDEN_API_EXEMPTIONS)
        }.onFailure { Log.w(TAG, "hidden api exemption request failed", it) }
    }

    fun findMethodInHierarchy(owner: Class<*>, name: String, vararg types: Class<*>): Method? {
        var cls: Class<*>? = owner
        // Walks the superclass chain and stops before Object, so interfaces are never searched.
        while (cls != null && cls != Any::class.java) {
            findDeclaredMethod(cls, name, *types)?.let { return it }
            cls = cls.superclass
        }
        return null
    }

    private fun findFieldInHierarchy(owner: Class<*>, name: String): Field? {
        var cls: Class<*>? = owner
        while (cls != null && cls != Any::class.java) {
            findDeclaredField(cls, name)?.let { return it }
            cls = cls.superclass
        }
        return null
    }

    private fun findDeclaredMethod(owner: Class<*>, name: String, vararg types: Class<*>): Method? {
        requestHiddenApiExemptions()
        return runCatching {
            // Made accessible so that private or hidden members can be invoked.
            owner.getDeclaredMethod(name, *types).apply { isAccessible = true }
        }.getOrElse {
            // Below Android 9 a failed lookup returns null from the whole function, with no
            // fallback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
            runCatching { HiddenApiBypass.getDeclaredMethods(owner) }.getOrNull()
                ?.asSequence()
                ?.filterIsInstance<Method>()
                ?.firstOrNull {
                    // Parameter types must match exactly, so a boxed Boolean does not match the
                    // primitive boolean, and an empty vararg matches only no-argument methods.
                    it.name == name && it.parameterTypes.contentEquals(types)
                }
                ?.let { runCatching { it.apply { isAccessible = true } }.getOrNull() }
        }
    }

    private fun findDeclaredField(owner: Class<*>, name: String): Field? {
        requestHiddenApiExemptions()
        return runCatching {
            owner.getDeclaredField(name).apply { isAccessible = true }
        }.getOrElse {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
            // The fallback searches only instance fields, so a static field with this name is not
            // found this way.
            runCatching { HiddenApiBypass.getInstanceFields(owner) }.getOrNull()
                ?.firstOrNull { it.name == name }
                ?.let { runCatching { it.apply { isAccessible = true } }.getOrNull() }
        }
    }
}
