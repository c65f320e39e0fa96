package com.welrevio.desktop

import com.welrevio.core.repository.HimnosRepository
import com.welrevio.desktop.viewmodel.DesktopViewModel
import com.welrevio.stubs.StubServer
import java.io.File
import java.nio.file.Files

/** The program as the tests run it: the real view model and repository against the stand-in server. */
object TestApp {
    val server: StubServer by lazy { StubServer.start() }

    fun newStorageDir(): File = Files.createTempDirectory("celeste-test").toFile()

    fun newViewModel(storageDir: File = newStorageDir()): DesktopViewModel =
        DesktopViewModel(repository = HimnosRepository(storageDir, server.baseUrl))
}
