// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun newDisposable(debugName: String): Disposable = object : Disposable {
        override fun dispose() = Unit

        override fun toString() = debugName
    }

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent) { mutableListOf() } += child }
    }

    /** Disposes the children first (last registered first), then the disposable itself. */
    @JvmStatic
    fun dispose(disposable: Disposable) {
        val own = synchronized(children) {
            children.values.forEach { it.remove(disposable) }
            children.remove(disposable).orEmpty()
        }
        own.asReversed().forEach(::dispose)
        // A second call runs dispose again; the IDE's Disposer runs it once.
        disposable.dispose()
    }
}
