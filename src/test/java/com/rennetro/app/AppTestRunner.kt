package com.rennetro.app

import com.rennetro.stub.BackendServer
import java.net.HttpURLConnection
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric runner for the app's tests: the backend stand-in (stubs/server) is loaded outside the
 * sandbox and started once per JVM (tests reach it through BackendServer.startShared()), and the
 * JVM's HttpURLConnection accepts PATCH as Android's does.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        allowPatch()
        BackendServer.startShared()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.rennetro.stub")
            .build()

    companion object {
        private fun allowPatch() {
            val field = HttpURLConnection::class.java.getDeclaredField("methods")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val methods = field.get(null) as Array<String>
            if ("PATCH" in methods) return
            // The field is static final: written through Unsafe.
            val unsafeField = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
            unsafeField.isAccessible = true
            val unsafe = unsafeField.get(null) as sun.misc.Unsafe
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), methods + "PATCH")
        }
    }
}
