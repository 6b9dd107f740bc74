package com.pririto.td2recovery;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_notification = 0x7f020001;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class attr {
    }

    public static final class id {
        public static final int select_firmware = 0x7f030000;
        public static final int select_stock_firmware = 0x7f030001;
        public static final int select_usb_hybrid = 0x7f030002;
        public static final int adapter_summary = 0x7f030004;
        public static final int toggle_adapter_details = 0x7f030003;
        public static final int adapter_details = 0x7f030005;
        public static final int open_instructions = 0x7f030006;
        public static final int board_guide = 0x7f030007;
        public static final int erase_wait_notice = 0x7f030008;
        public static final int close_image = 0x7f030009;
        public static final int community_credit = 0x7f03000a;
        public static final int community_link = 0x7f03000b;
        public static final int restore_adapter = 0x7f03000c;
        public static final int check_bluetooth = 0x7f03000d;
        public static final int share_report = 0x7f03000e;
    }
}
