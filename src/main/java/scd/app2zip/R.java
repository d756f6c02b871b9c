package scd.app2zip;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int translucent=0x7f050000;
        public static final int translucent_v2=0x7f050001;
    }
    public static final class drawable {
        public static final int decor_3d_v2=0x7f020000;
        public static final int decor_bar=0x7f020001;
        public static final int decor_glass_dialogbottom=0x7f020002;
        public static final int decor_glass_dialogbottom_press=0x7f020003;
        public static final int decor_glass_dialogbutton1=0x7f020004;
        public static final int decor_glass_dialogbutton1_press=0x7f020005;
        public static final int decor_glass_dialogbutton2=0x7f020006;
        public static final int decor_glass_dialogbutton2_press=0x7f020007;
        public static final int decor_glass_dialogtop=0x7f020008;
        public static final int decor_separator=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int icon_back=0x7f02000b;
        public static final int icon_default=0x7f02000c;
        public static final int icon_info=0x7f02000d;
        public static final int icon_info_bak=0x7f02000e;
        public static final int icon_menu_selected=0x7f02000f;
        public static final int icon_menu_selected_bak=0x7f020010;
        public static final int icon_menu_selected_light=0x7f020011;
        public static final int icon_menu_unselected=0x7f020012;
        public static final int icon_menu_unselected_bak=0x7f020013;
        public static final int icon_menu_unselected_light=0x7f020014;
        public static final int icon_pack=0x7f020015;
        public static final int icon_sm2=0x7f020016;
    }
    public static final class id {
        public static final int app2zip_btn0=0x7f070005;
        public static final int app2zip_btn1=0x7f070004;
        public static final int app2zip_btn2=0x7f070003;
        public static final int app2zip_go=0x7f07000b;
        public static final int app2zip_icon=0x7f070001;
        public static final int app2zip_list=0x7f070006;
        public static final int app2zip_listrow_LinearLayout01=0x7f07000c;
        public static final int app2zip_listrow_LinearLayout02=0x7f07000e;
        public static final int app2zip_listrow_appicon=0x7f07000d;
        public static final int app2zip_listrow_icon=0x7f070012;
        public static final int app2zip_listrow_text0=0x7f07000f;
        public static final int app2zip_listrow_text1=0x7f070010;
        public static final int app2zip_listrow_text2=0x7f070011;
        public static final int app2zip_mainlayout=0x7f070000;
        public static final int app2zip_systemcheck=0x7f070009;
        public static final int app2zip_systemtext=0x7f07000a;
        public static final int app2zip_title=0x7f070002;
        public static final int app2zip_usercheck=0x7f070007;
        public static final int app2zip_usertext=0x7f070008;
        public static final int body=0x7f07001b;
        public static final int button1=0x7f070018;
        public static final int button2=0x7f070019;
        public static final int icon=0x7f070013;
        public static final int info_bottombar=0x7f070027;
        public static final int info_btback=0x7f070029;
        public static final int info_icon=0x7f07001f;
        public static final int info_ivback=0x7f070028;
        public static final int info_mainlayout=0x7f07001e;
        public static final int info_title=0x7f070020;
        public static final int info_tvabout=0x7f070026;
        public static final int info_tvabout_title=0x7f070025;
        public static final int info_tvnotes=0x7f070024;
        public static final int info_tvnotes_title=0x7f070023;
        public static final int info_tvoverview=0x7f070022;
        public static final int info_tvoverview_title=0x7f070021;
        public static final int layoutcontainer=0x7f07001a;
        public static final int message=0x7f070016;
        public static final int progress=0x7f07001c;
        public static final int secondary=0x7f07001d;
        public static final int settings_bottombar=0x7f070036;
        public static final int settings_btback=0x7f070038;
        public static final int settings_btcert=0x7f070035;
        public static final int settings_btcompression=0x7f07002f;
        public static final int settings_btkey=0x7f070032;
        public static final int settings_icon=0x7f07002b;
        public static final int settings_ivback=0x7f070037;
        public static final int settings_mainlayout=0x7f07002a;
        public static final int settings_title=0x7f07002c;
        public static final int settings_tvcert=0x7f070034;
        public static final int settings_tvcert_title=0x7f070033;
        public static final int settings_tvcompression=0x7f07002e;
        public static final int settings_tvcompression_title=0x7f07002d;
        public static final int settings_tvkey=0x7f070031;
        public static final int settings_tvkey_title=0x7f070030;
        public static final int subtitle=0x7f070015;
        public static final int textbox=0x7f070017;
        public static final int title=0x7f070014;
    }
    public static final class layout {
        public static final int app2zip=0x7f030000;
        public static final int app2zip_listrow=0x7f030001;
        public static final int custom_dialog_0=0x7f030002;
        public static final int custom_dialog_1=0x7f030003;
        public static final int custom_dialog_2=0x7f030004;
        public static final int custom_dialog_3=0x7f030005;
        public static final int custom_dialog_empty=0x7f030006;
        public static final int custom_progress_0=0x7f030007;
        public static final int custom_progress_1=0x7f030008;
        public static final int info=0x7f030009;
        public static final int settings=0x7f03000a;
    }
    public static final class string {
        public static final int all=0x7f040025;
        public static final int app_name=0x7f040002;
        public static final int back=0x7f040015;
        public static final int backup_to_zip=0x7f040007;
        public static final int building=0x7f040011;
        public static final int cancel=0x7f040014;
        public static final int cd_failed=0x7f04000e;
        public static final int confirm=0x7f040013;
        public static final int edit=0x7f040016;
        public static final int eula=0x7f040024;
        public static final int in_progress=0x7f040010;
        public static final int info_about=0x7f040021;
        public static final int info_about_title=0x7f04001e;
        public static final int info_notes=0x7f040020;
        public static final int info_notes_title=0x7f04001d;
        public static final int info_overview=0x7f04001f;
        public static final int info_overview_title=0x7f04001c;
        public static final int info_title=0x7f04001b;
        public static final int loading_data=0x7f04000a;
        public static final int message_pro=0x7f040022;
        public static final int no_root=0x7f040004;
        public static final int no_sdcard=0x7f04000d;
        public static final int no_selection=0x7f04000b;
        public static final int option_pro=0x7f040023;
        public static final int preparing=0x7f04000f;
        public static final int script_part1=0x7f040000;
        public static final int script_part2=0x7f040001;
        public static final int settings_cert_title=0x7f04001a;
        public static final int settings_compression_title=0x7f040018;
        public static final int settings_enter_zipname=0x7f040008;
        public static final int settings_key_title=0x7f040019;
        public static final int settings_title=0x7f040017;
        public static final int signing=0x7f040012;
        public static final int system=0x7f040006;
        public static final int test_expired=0x7f040003;
        public static final int user=0x7f040005;
        public static final int zip_exists=0x7f04000c;
        public static final int zip_ready=0x7f040009;
    }
    public static final class style {
        public static final int Shadow_3D=0x7f060000;
        public static final int Shadow_3D_V2=0x7f060004;
        public static final int Shadow_3D_V3=0x7f060005;
        public static final int Shadow_3D_VA=0x7f060001;
        public static final int Shadow_3D_VB=0x7f060002;
        public static final int Shadow_3D_VC=0x7f060003;
        public static final int Translucent_3D=0x7f060006;
        public static final int Translucent_3D_V2=0x7f060007;
    }
}
