// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    internal val subscribers = CopyOnWriteArrayList<Triple<MessageBusConnection, Topic<*>, Any>>()

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

    /** A listener that hands every call on to all subscribers of the topic. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            subscribers.filter { it.second == topic }.forEach { method.invoke(it.third, *(args ?: emptyArray())) }
            null
        }
        return topic.listenerClass.cast(proxy)
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        bus.subscribers += Triple(this, topic, handler)
    }

    override fun dispose() {
        bus.subscribers.removeIf { it.first === this }
    }
}
