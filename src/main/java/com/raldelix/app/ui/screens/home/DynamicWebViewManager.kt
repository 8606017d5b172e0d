package com.raldelix.app.ui.screens.home

/** Handed to the home screen overload that hosts web content; it holds nothing yet. */
class DynamicWebViewManager
