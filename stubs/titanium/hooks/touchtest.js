// Stand-in for the TouchTest Titanium CLI hooks: a placeholder holding no code.
// MakeAppTouchTestable only copies the hooks folder into plugins/com.dalnonex.touchtest.android/.
