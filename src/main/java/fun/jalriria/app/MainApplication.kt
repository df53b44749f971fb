/*
 * Gives React Native its host, which lists JalririaPackage as the app's only package and turns
 * developer support off; the host creates the React context once, on first use.
 */
package `fun`.jalriria.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

class MainApplication : Application(), ReactApplication {
    private val host = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(JalririaPackage())

        override fun getUseDeveloperSupport() = false
    }

    override fun getReactNativeHost(): ReactNativeHost = host
}
