package com.renvavik.hexise.uninst.lib;

public final class R {
    private R() {}

    public static final class array {
        public static final int sort_types=0x7f010000;
        
        private array() {}
    }
    public static final class color {
        public static final int background=0x7f020000;
        public static final int button_focus=0x7f020001;
        public static final int button_normal=0x7f020002;
        public static final int button_press=0x7f020003;
        public static final int holo_blue=0x7f020004;
        
        private color() {}
    }
    public static final class dimen {
        public static final int dialog_padding=0x7f030000;
        public static final int menu_bottom_margin=0x7f030001;
        public static final int menu_padding=0x7f030002;
        public static final int menu_top_margin=0x7f030003;
        
        private dimen() {}
    }
    public static final class drawable {
        public static final int button_background=0x7f040000;
        public static final int icon=0x7f040001;
        public static final int query=0x7f040002;
        public static final int sd=0x7f040003;
        public static final int search=0x7f040004;
        
        private drawable() {}
    }
    public static final class id {
        public static final int buttonDivider=0x7f050000;
        public static final int copyrightText=0x7f050001;
        public static final int date=0x7f050002;
        public static final int entryList=0x7f050003;
        public static final int icon=0x7f050004;
        public static final int imageIcon=0x7f050005;
        public static final int main=0x7f050006;
        public static final int name=0x7f050007;
        public static final int sd=0x7f050008;
        public static final int search=0x7f050009;
        public static final int settings_frame=0x7f05000a;
        public static final int size=0x7f05000b;
        public static final int uninstallSelect=0x7f05000c;
        public static final int versionText=0x7f05000d;
        
        private id() {}
    }
    public static final class layout {
        public static final int about=0x7f060000;
        public static final int dialog_title=0x7f060001;
        public static final int entry=0x7f060002;
        public static final int main_screen=0x7f060003;
        public static final int menu_title=0x7f060004;
        public static final int settings=0x7f060005;
        public static final int toolbar=0x7f060006;
        
        private layout() {}
    }
    public static final class menu {
        public static final int options_menu=0x7f070000;
        
        private menu() {}
    }
    public static final class string {
        public static final int about=0x7f080000;
        public static final int aboutApp=0x7f080001;
        public static final int aboutDesc=0x7f080002;
        public static final int adfree=0x7f080003;
        public static final int adfreeTitle=0x7f080004;
        public static final int app_name=0x7f080005;
        public static final int batchMode=0x7f080006;
        public static final int batchToast=0x7f080007;
        public static final int cannotLaunch=0x7f080008;
        public static final int clear=0x7f080009;
        public static final int dateAscending=0x7f08000a;
        public static final int dateDescending=0x7f08000b;
        public static final int details=0x7f08000c;
        public static final int done=0x7f08000d;
        public static final int downloadAdfree=0x7f08000e;
        public static final int googlePlay=0x7f08000f;
        public static final int init=0x7f080010;
        public static final int initDesc=0x7f080011;
        public static final int launch=0x7f080012;
        public static final int more=0x7f080013;
        public static final int nameAscending=0x7f080014;
        public static final int nameDescending=0x7f080015;
        public static final int noAppSelected=0x7f080016;
        public static final int notification=0x7f080017;
        public static final int notificationString=0x7f080018;
        public static final int preferences=0x7f080019;
        public static final int rate=0x7f08001a;
        public static final int search=0x7f08001b;
        public static final int searchGooglePlay=0x7f08001c;
        public static final int showNotification=0x7f08001d;
        public static final int showNotificationDesc=0x7f08001e;
        public static final int singleMode=0x7f08001f;
        public static final int singleToast=0x7f080020;
        public static final int sizeAscending=0x7f080021;
        public static final int sizeDescending=0x7f080022;
        public static final int sort=0x7f080023;
        public static final int uninstall=0x7f080024;
        public static final int uninstallResult=0x7f080025;
        public static final int uninstallSelect=0x7f080026;
        
        private string() {}
    }
    public static final class style {
        public static final int AppActionBar=0x7f090000;
        public static final int AppActionBarTitle=0x7f090001;
        public static final int AppTheme=0x7f090002;
        
        private style() {}
    }
}
