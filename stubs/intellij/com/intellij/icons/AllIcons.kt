// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

/** Blank placeholders of the IDE's icons. */
object AllIcons {
    private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

    object Actions {
        @JvmField val Close = blank()
        @JvmField val Download = blank()
        @JvmField val MenuOpen = blank()
        @JvmField val Refresh = blank()
        @JvmField val Restart = blank()
        @JvmField val Suspend = blank()
    }

    object General {
        @JvmField val Information = blank()
        @JvmField val Settings = blank()
    }

    object Toolwindows {
        @JvmField val ToolWindowMessages = blank()
        @JvmField val ToolWindowRun = blank()
    }

    object Vcs {
        /**
         * Drawn 16 by 16 here, unlike the IDE's 20-pixel icon.
         */
        @JvmField val Update_20x20 = blank()
    }
}
