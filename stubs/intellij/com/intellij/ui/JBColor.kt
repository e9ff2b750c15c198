// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

/** The stand-in has the light theme only: [dark] is kept but not drawn. */
open class JBColor(regular: Color, val dark: Color) : Color(regular.rgb, true) {
    companion object {
        @JvmStatic
        fun namedColor(propertyName: String, defaultColor: Color): Color = UIManager.getColor(propertyName) ?: defaultColor
    }
}
