// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

class FileDocumentManager private constructor() {
    /** The stand-in IDE has no editor: the host (or a test) sets the documents that hold unsaved changes. */
    @Volatile
    var unsavedDocuments: Array<Document> = emptyArray()

    fun getFile(document: Document): VirtualFile? = document.file

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
