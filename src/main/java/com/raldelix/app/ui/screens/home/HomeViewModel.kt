package com.raldelix.app.ui.screens.home

import androidx.lifecycle.ViewModel

/** What the home grid shows: "CATEGORIES" or, once one is picked, "CHANNELS". */
class HomeViewModel : ViewModel() {
    var viewMode: String = "CATEGORIES"
}
