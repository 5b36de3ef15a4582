package com.torretec.ekranyayini

/** Bir izleyici: kimlik ve ad. */
data class Izleyici(val kimlik: String, val ad: String)
