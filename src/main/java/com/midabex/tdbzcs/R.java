package com.midabex.tdbzcs;

public final class R {
    public static final class attr {
        public static final int backgroundColor = 0x7f010000;
        public static final int primaryTextColor = 0x7f010001;
        public static final int keywords = 0x7f010002;
        public static final int spots = 0x7f010003;
        public static final int refreshInterval = 0x7f010004;
    }
    public static final class drawable {
        public static final int back2=0x7f020000;
        public static final int back2_1=0x7f020001;
        public static final int back2xml=0x7f020002;
        public static final int demo=0x7f020003;
        public static final int fa1=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int icon_title=0x7f020006;
        public static final int jt=0x7f020007;
        public static final int line1=0x7f020008;
        public static final int main_bg=0x7f020009;
        public static final int progress_shape=0x7f02000a;
        public static final int random=0x7f02000b;
        public static final int random2=0x7f02000c;
        public static final int randomxml=0x7f02000d;
        public static final int search=0x7f02000e;
        public static final int search2=0x7f02000f;
        public static final int search2_1=0x7f020010;
        public static final int search2xml=0x7f020011;
        public static final int search_2=0x7f020012;
        public static final int searchxml=0x7f020013;
        public static final int top=0x7f020014;
        public static final int top2=0x7f020015;
        public static final int topxml=0x7f020016;
        public static final int white=0x7f020017;
    }

    public static final class id {
        public static final int Alert=0x7f050007;
        public static final int ControlPanel=0x7f05000b;
        public static final int Dt_Back=0x7f050008;
        public static final int Dt_Descriptoin=0x7f050003;
        public static final int Dt_DownloadBtn=0x7f050009;
        public static final int Dt_DownloadCount=0x7f050002;
        public static final int Dt_JPG_1=0x7f050005;
        public static final int Dt_JPG_2=0x7f050006;
        public static final int Dt_JPG_Layout=0x7f050004;
        public static final int Dt_Size=0x7f050001;
        public static final int Dt_Title=0x7f050000;
        public static final int FirstTopLayout=0x7f05000c;
        public static final int Jt=0x7f050016;
        public static final int JtLayout=0x7f050015;
        public static final int RandomBtn=0x7f05000f;
        public static final int SRow1=0x7f050012;
        public static final int SearchBtn=0x7f05000e;
        public static final int SearchControlLayout=0x7f050011;
        public static final int SearchKeyBtn=0x7f050014;
        public static final int SearchKeyText=0x7f050013;
        public static final int SearchRow_0=0x7f050010;
        public static final int TopBtn=0x7f05000d;
        public static final int domobAd=0x7f05000a;
    }

    public static final class layout {
        public static final int content=0x7f030000;
        public static final int main=0x7f030001;
        public static final int search=0x7f030002;
    }

    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int dt_root=0x7f040001;
        public static final int dt_digg=0x7f040002;
        public static final int dt_demo_jpg=0x7f040003;
        public static final int dt_apk=0x7f040004;
        public static final int dt_search=0x7f040005;
        public static final int dt_top=0x7f040006;
        public static final int dt_random=0x7f040007;
    }

    public static final class styleable {
        public static final int[] cn_domob_android_ads_DomobAdView = {
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004
		};
        public static final int cn_domob_android_ads_DomobAdView_backgroundColor = 0;
        public static final int cn_domob_android_ads_DomobAdView_primaryTextColor = 1;
        public static final int cn_domob_android_ads_DomobAdView_keywords = 2;
        public static final int cn_domob_android_ads_DomobAdView_spots = 3;
        public static final int cn_domob_android_ads_DomobAdView_refreshInterval = 4;
    }
}
