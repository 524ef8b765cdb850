package ru.velrevex.archive;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f030000;
    public static int background = 0x7f030003;
    public static int icon_card_back = 0x7f030006;
    public static int icon_line = 0x7f030007;
    public static int ink = 0x7f030008;
    public static int line = 0x7f030009;
    public static int muted = 0x7f03000a;
    public static int sidebar = 0x7f03000d;
    private color() {}
  }

  public static final class drawable {
    public static int dialog_background = 0x7f050001;
    public static int ic_launcher_background = 0x7f050008;
    public static int ic_launcher_foreground = 0x7f050009;
    public static int ic_shortcut_note = 0x7f05000a;
    public static int ic_shortcut_page = 0x7f05000b;
    public static int ic_shortcut_search = 0x7f05000c;
    public static int widget_background = 0x7f05001a;
    private drawable() {}
  }

  public static final class id {
    public static int cancel = 0x7f060028;
    public static int note = 0x7f060035;
    public static int save = 0x7f06003c;
    public static int widget_root = 0x7f060055;
    private id() {}
  }

  public static final class layout {
    public static int activity_quick_note = 0x7f080000;
    public static int widget_quick_note = 0x7f08000a;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int cancel = 0x7f0a0009;
    public static int download_started = 0x7f0a000a;
    public static int nothing_to_share = 0x7f0a000b;
    public static int offline_text = 0x7f0a000c;
    public static int offline_title = 0x7f0a000d;
    public static int quick_note = 0x7f0a000e;
    public static int quick_note_hint = 0x7f0a000f;
    public static int retry = 0x7f0a0010;
    public static int save = 0x7f0a0011;
    public static int saved_inbox = 0x7f0a0012;
    public static int saved_offline = 0x7f0a0013;
    public static int share_label = 0x7f0a0014;
    public static int shortcut_new_page = 0x7f0a0015;
    public static int shortcut_search = 0x7f0a0016;
    private string() {}
  }

  public static final class style {
    public static int Theme_ArcHive = 0x7f0b0005;
    public static int Theme_ArcHive_Dialog = 0x7f0b0006;
    public static int Theme_ArcHive_Transparent = 0x7f0b0007;
    private style() {}
  }

  public static final class xml {
    public static int network_security = 0x7f0d0000;
    public static int quick_note_widget = 0x7f0d0001;
    public static int shortcuts = 0x7f0d0002;
    private xml() {}
  }
}
