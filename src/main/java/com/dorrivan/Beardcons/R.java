package com.dorrivan.Beardcons;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alan_image=0x7f020000;
        public static final int alan_overlay=0x7f020001;
        public static final int andy_image=0x7f020002;
        public static final int andy_overlay=0x7f020003;
        public static final int blank_picture=0x7f020004;
        public static final int gallery=0x7f020005;
        public static final int glasses_image=0x7f020006;
        public static final int glasses_overlay=0x7f020007;
        public static final int hunter_image=0x7f020008;
        public static final int hunter_overlay=0x7f020009;
        public static final int ic_menu_camera=0x7f02000a;
        public static final int ic_menu_share=0x7f02000b;
        public static final int icn_beard_grey=0x7f02000c;
        public static final int icn_trash=0x7f02000d;
        public static final int icn_trash_highlight=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int jared_image=0x7f020010;
        public static final int jared_overlay=0x7f020011;
        public static final int kole_image=0x7f020012;
        public static final int kole_overlay=0x7f020013;
        public static final int lock=0x7f020014;
        public static final int moustache_images_3=0x7f020015;
        public static final int moustache_images_4=0x7f020016;
        public static final int overlays_3=0x7f020017;
        public static final int overlays_4=0x7f020018;
        public static final int pete_image=0x7f020019;
        public static final int pete_overlay=0x7f02001a;
        public static final int pink_stache2_image=0x7f02001b;
        public static final int pink_stache2_overlay=0x7f02001c;
        public static final int pink_stache_image=0x7f02001d;
        public static final int pink_stache_overlay=0x7f02001e;
        public static final int rightshadow=0x7f02001f;
        public static final int roger_image=0x7f020020;
        public static final int roger_overlay=0x7f020021;
        public static final int steve_image=0x7f020022;
        public static final int steve_overlay=0x7f020023;
    }
    public static final class id {
        public static final int acquisitionWebView=0x7f06000c;
        public static final int btnCamera=0x7f060008;
        public static final int btnFlair=0x7f06000a;
        public static final int btnShare=0x7f060009;
        public static final int content_frame=0x7f060001;
        public static final int drawerImage=0x7f060004;
        public static final int drawerItemName=0x7f060003;
        public static final int drawer_layout=0x7f060000;
        public static final int imageRelativeLayout=0x7f060005;
        public static final int imgPicture=0x7f060006;
        public static final int imgTrash=0x7f060007;
        public static final int left_drawer=0x7f060002;
        public static final int savingText=0x7f06000b;
    }
    public static final class string {
        public static final int addFlairString=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int cameraString=0x7f050002;
        public static final int shareString=0x7f050003;
    }
    public static final class layout {
        public static final int drawer=0x7f030000;
        public static final int drawer_list_item=0x7f030001;
        public static final int main=0x7f030002;
        public static final int save_to_gallery=0x7f030003;
        public static final int webview=0x7f030004;
    }
    public static final class array {
        public static final int overlays_array=0x7f040000;
    }
}
