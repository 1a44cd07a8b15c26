// Stand-in for the Flutter embedding's PluginRegistry; the app calls none of its members.
package io.flutter.plugin.common

interface PluginRegistry
