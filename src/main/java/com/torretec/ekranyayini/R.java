package com.torretec.ekranyayini;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int vurgu = 0x7f020006;
    public static int zemin = 0x7f020007;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int bildirim = 0x7f040000;
    public static int simge_on = 0x7f040014;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int simge = 0x7f080000;
  }

  public static final class style {
    private style() {
    }

    public static int Tema = 0x7f0a0000;
  }
}
