package com.galnefen.fusion;

public final class R {

    private R() { }

    public static final class color {

        private color() { }

        public static int black = 0x7f050021;

        public static int color_primary = 0x7f050030;

        public static int color_text = 0x7f050031;

        public static int color_title_text = 0x7f050032;

        public static int light_gray = 0x7f050063;

        public static int selected = 0x7f050302;

        public static int statusBar = 0x7f050303;

        public static int very_light_gray = 0x7f05030c;

        public static int white = 0x7f05030d;
    }

    public static final class dimen {

        private dimen() { }

        public static int fab_margin = 0x7f060090;
    }

    public static final class drawable {

        private drawable() { }

        public static int custom_thumb = 0x7f070082;

        public static int custom_track = 0x7f070083;

        public static int hashiqi = 0x7f070089;

        public static int ic_launcher_background = 0x7f070094;

        public static int ic_launcher_foreground = 0x7f070095;

        public static int icon_back = 0x7f07009e;

        public static int icon_back_night = 0x7f07009f;

        public static int icon_more = 0x7f0700a0;

        public static int list_round = 0x7f0700a2;

        public static int round_corner_bg = 0x7f0700eb;

        public static int round_item_selected = 0x7f0700ec;

        public static int round_item_selector = 0x7f0700ed;

        public static int round_item_unselected = 0x7f0700ee;
    }

    public static final class id {

        private id() { }

        public static int already_enable = 0x7f08004b;

        public static int already_enable_text = 0x7f08004c;

        public static int application = 0x7f080053;

        public static int back = 0x7f08005b;

        public static int cell_state = 0x7f08006c;

        public static int dialog_list_view = 0x7f08009c;

        public static int fusion = 0x7f0800cf;

        public static int item_addr = 0x7f0800ec;

        public static int item_name = 0x7f0800ed;

        public static int iv_background = 0x7f0800ef;

        public static int iv_icon = 0x7f0800f0;

        public static int main = 0x7f080100;

        public static int nodeaddr = 0x7f08014a;

        public static int recycler_view = 0x7f080179;

        public static int runstate = 0x7f080183;

        public static int runtime = 0x7f080184;

        public static int sessionname = 0x7f08019c;

        public static int sw_check = 0x7f0801c5;

        public static int tunip = 0x7f0801f7;

        public static int tv_content = 0x7f0801f8;

        public static int tv_packagename = 0x7f0801f9;

        public static int tv_title = 0x7f0801fa;

        public static int tv_version = 0x7f0801fb;

        public static int whole_vpn = 0x7f08020c;

        public static int wifi_state = 0x7f08020d;
    }

    public static final class layout {

        private layout() { }

        public static int activity_main = 0x7f0b001c;

        public static int activity_preview = 0x7f0b001d;

        public static int alertdialog_item = 0x7f0b001e;

        public static int alertdialog_layout = 0x7f0b001f;

        public static int app_list_view = 0x7f0b0020;

        public static int applist_item = 0x7f0b0021;

        public static int applist_item_enable = 0x7f0b0022;

        public static int dialog_update = 0x7f0b0033;
    }

    public static final class mipmap {

        private mipmap() { }

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {

        private string() { }

        public static int app_name = 0x7f0f001c;

        public static int next = 0x7f0f009e;

        public static int previous = 0x7f0f00a4;

        public static int vpn_name = 0x7f0f00ac;

        public static int vpn_session = 0x7f0f00ad;

        public static int server_url = 0x7f0f00ae;
    }

    public static final class style {

        private style() { }

        public static int Base_Theme_Fusion = 0x7f100059;

        public static int Theme_Fusion = 0x7f100228;
    }

    public static final class xml {

        private xml() { }

        public static int backup_rules = 0x7f120000;

        public static int data_extraction_rules = 0x7f120001;

        public static int file_paths = 0x7f120002;
    }
}
