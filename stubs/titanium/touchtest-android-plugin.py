# Stand-in for the TouchTest Titanium build plugin for Android: a placeholder holding no code.
# MakeAppTouchTestable only copies it into the project as plugins/com.dalnonex.touchtest.android/plugin.py.
