// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.util.ui

import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Dimension
import javax.swing.border.EmptyBorder

/** The stand-in draws at scale 1. */
object JBUI {
    @JvmStatic
    fun scale(i: Int) = i

    @JvmStatic
    fun size(width: Int, height: Int) = Dimension(width, height)

    object Borders {
        /** empty(all), empty(topAndBottom, leftAndRight) or empty(top, left, bottom, right). */
        @JvmStatic
        fun empty(top: Int = 0, left: Int = top, bottom: Int = top, right: Int = left) = EmptyBorder(top, left, bottom, right)
    }

    object CurrentTheme {
        object ContextHelp {
            @JvmField
            val FOREGROUND: Color = JBColor(Color(0x787878), Color(0x8C8C8C))
        }
    }
}
