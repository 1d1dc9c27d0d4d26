package com.EvraRix.GScanQuest;

public final class R {
    private R(){}
    public final static class mipmap {
        private mipmap(){}
        public static int app_icon = 0x7f0c0000;
        public static int app_icon_round = 0x7f0c0001;
        public static int ic_launcher_background = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0003;
    }
    public final static class string {
        private string(){}
        public static int app_name = 0x7f0d0021;
    }
}
