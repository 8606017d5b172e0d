package com.raldelix.app

import org.junit.Test

class StartTest : AppTestBase() {
    @Test fun withoutStoredKeyStartGoesToLogin() {
        launch()
        await("Connecter")
    }
}
