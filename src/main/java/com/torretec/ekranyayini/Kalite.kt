/*
 * Two quality presets, each pairing a long-edge pixel size with a bit rate and label.
 */
package com.torretec.ekranyayini

/** uzunKenar = görüntünün uzun kenarı. */
enum class Kalite(val uzunKenar: Int, val bitHizi: Int, val ad: String) {
    YUKSEK(uzunKenar = 1920, bitHizi = 6_000_000, ad = "Full HD (1080p)"),
    NORMAL(uzunKenar = 1280, bitHizi = 3_000_000, ad = "Normal (720p)")
}
