package com.ixletra.traceroute;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_close_clear_cancel=0x7f020000;
        public static final int ic_menu_preferences=0x7f020001;
        public static final int ic_menu_share=0x7f020002;
        public static final int icon=0x7f020003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int ping_dialog=0x7f030001;
    }
    public static final class array {
        public static final int trmethod=0x7f050000;
        public static final int trmethod_val=0x7f050001;
    }
    public static final class bool {
        public static final int defenableAsnLookup=0x7f080001;
        public static final int defenableDnsLookup=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f060002;
        public static final int buttontext=0x7f060003;
        public static final int defpingmethodPref=0x7f060001;
        public static final int defserver=0x7f060000;
        public static final int options=0x7f060004;
        public static final int pref_attempts_summary=0x7f06000f;
        public static final int pref_attempts_title=0x7f06000e;
        public static final int pref_enable_asn_summary=0x7f060013;
        public static final int pref_enable_asn_title=0x7f060012;
        public static final int pref_enable_dns_summary=0x7f060011;
        public static final int pref_enable_dns_title=0x7f060010;
        public static final int pref_font_size_summary=0x7f060015;
        public static final int pref_font_size_title=0x7f060014;
        public static final int pref_maxhops_summary=0x7f06000d;
        public static final int pref_maxhops_title=0x7f06000c;
        public static final int pref_method_summary=0x7f060009;
        public static final int pref_method_title=0x7f060008;
        public static final int pref_port_summary=0x7f06000b;
        public static final int pref_port_title=0x7f06000a;
        public static final int quit=0x7f060005;
        public static final int set_preferences=0x7f060006;
        public static final int share=0x7f060007;
    }
    public static final class menu {
        public static final int options_menu=0x7f090000;
    }
    public static final class id {
        public static final int button=0x7f0a0001;
        public static final int edittext=0x7f0a0000;
        public static final int options=0x7f0a0006;
        public static final int ping_root=0x7f0a0004;
        public static final int ping_view=0x7f0a0005;
        public static final int quit=0x7f0a0008;
        public static final int share=0x7f0a0007;
        public static final int sv=0x7f0a0002;
        public static final int tableLayout=0x7f0a0003;
    }
    public static final class integer {
        public static final int defattempts=0x7f070000;
        public static final int deffontsize=0x7f070003;
        public static final int defmaxhops=0x7f070001;
        public static final int defport=0x7f070002;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
