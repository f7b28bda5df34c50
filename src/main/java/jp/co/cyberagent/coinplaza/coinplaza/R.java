package jp.co.cyberagent.coinplaza.coinplaza;

public final class R {
    public static final class anim {
        public static final int zoom=0x7f040000;
    }
    public static final class array {
        public static final int rankings=0x7f080000;
    }
    public static final class attr {
        public static final int defaultPage=0x7f010000;
        public static final int hcount=0x7f010002;
        public static final int wcount=0x7f010001;
    }
    public static final class drawable {
        public static final int melvoza_logo_texture=0x7f020000;
        public static final int ca_logo=0x7f020001;
        public static final int coinplaza_common_bg=0x7f020002;
        public static final int coinplaza_common_bg_repeat=0x7f020003;
        public static final int coinplaza_common_btn_close_sub=0x7f020004;
        public static final int coinplaza_common_btn_no_normal=0x7f020005;
        public static final int coinplaza_common_btn_no_on=0x7f020006;
        public static final int coinplaza_common_btn_yes_normal=0x7f020007;
        public static final int coinplaza_common_btn_yes_on=0x7f020008;
        public static final int common_btn_back=0x7f020009;
        public static final int common_btn_back_on=0x7f02000a;
        public static final int common_btn_close=0x7f02000b;
        public static final int common_btn_close_on=0x7f02000c;
        public static final int common_btn_event=0x7f02000d;
        public static final int common_btn_event_on=0x7f02000e;
        public static final int common_btn_stamp=0x7f02000f;
        public static final int common_btn_stamp_on=0x7f020010;
        public static final int common_header_webview=0x7f020011;
        public static final int common_inquiry_btn_appinfo=0x7f020012;
        public static final int common_inquiry_btn_appinfo_on=0x7f020013;
        public static final int common_mypage_login=0x7f020014;
        public static final int common_mypage_off=0x7f020015;
        public static final int common_titlebar_1=0x7f020016;
        public static final int common_titlebar_2=0x7f020017;
        public static final int common_word_shippai=0x7f020018;
        public static final int dailychallenge_btn_close=0x7f020019;
        public static final int dailychallenge_btn_close_sub=0x7f02001a;
        public static final int dailychallenge_font_0=0x7f02001b;
        public static final int dailychallenge_font_1=0x7f02001c;
        public static final int dailychallenge_font_2=0x7f02001d;
        public static final int dailychallenge_font_3=0x7f02001e;
        public static final int dailychallenge_font_4=0x7f02001f;
        public static final int dailychallenge_font_5=0x7f020020;
        public static final int dailychallenge_font_6=0x7f020021;
        public static final int dailychallenge_font_7=0x7f020022;
        public static final int dailychallenge_font_8=0x7f020023;
        public static final int dailychallenge_font_9=0x7f020024;
        public static final int dailychallenge_font_coin=0x7f020025;
        public static final int dailychallenge_font_plus=0x7f020026;
        public static final int game_akuma_ball=0x7f020027;
        public static final int game_btn_follow=0x7f020028;
        public static final int game_btn_follow_focused=0x7f020029;
        public static final int game_btn_no_normal=0x7f02002a;
        public static final int game_btn_no_on=0x7f02002b;
        public static final int game_btn_nofollow=0x7f02002c;
        public static final int game_btn_nofollow_focused=0x7f02002d;
        public static final int game_btn_send_now_normal=0x7f02002e;
        public static final int game_btn_send_now_off=0x7f02002f;
        public static final int game_btn_send_now_on=0x7f020030;
        public static final int game_btn_send_twitter_normal=0x7f020031;
        public static final int game_btn_send_twitter_off=0x7f020032;
        public static final int game_btn_send_twitter_on=0x7f020033;
        public static final int game_btn_yes_normal=0x7f020034;
        public static final int game_btn_yes_on=0x7f020035;
        public static final int game_coin=0x7f020036;
        public static final int game_coin_sakura=0x7f020037;
        public static final int game_coinl=0x7f020038;
        public static final int game_coinsl=0x7f020039;
        public static final int game_common=0x7f02003a;
        public static final int game_effect_sharedtex=0x7f02003b;
        public static final int game_end_window=0x7f02003c;
        public static final int game_follow_window=0x7f02003d;
        public static final int game_hatena=0x7f02003e;
        public static final int game_loading_large=0x7f02003f;
        public static final int game_loading_navizo_01=0x7f020040;
        public static final int game_loading_navizo_02=0x7f020041;
        public static final int game_loading_text=0x7f020042;
        public static final int game_send_loading=0x7f020043;
        public static final int game_send_window=0x7f020044;
        public static final int game_sharedtex_1=0x7f020045;
        public static final int game_sharedtex_2=0x7f020046;
        public static final int game_sharedtex_3=0x7f020047;
        public static final int game_special_treasure=0x7f020048;
        public static final int game_super_ball=0x7f020049;
        public static final int game_tex_stage=0x7f02004a;
        public static final int game_text_1nichi5kai=0x7f02004b;
        public static final int game_treasure=0x7f02004c;
        public static final int game_tutorial=0x7f02004d;
        public static final int game_tweet_window=0x7f02004e;
        public static final int game_word_follow=0x7f02004f;
        public static final int game_word_toukoukanryou=0x7f020050;
        public static final int howto01=0x7f020051;
        public static final int icon=0x7f020052;
        public static final int icon_150=0x7f020053;
        public static final int login_popup_body_bg=0x7f020054;
        public static final int login_popup_btn_bg=0x7f020055;
        public static final int login_popup_title_bg=0x7f020056;
        public static final int maypage_ranking_rank1st=0x7f020057;
        public static final int maypage_ranking_rank2nd=0x7f020058;
        public static final int maypage_ranking_rank3rd=0x7f020059;
        public static final int mypage_arrow_left=0x7f02005a;
        public static final int mypage_arrow_left_off=0x7f02005b;
        public static final int mypage_arrow_left_on=0x7f02005c;
        public static final int mypage_arrow_right=0x7f02005d;
        public static final int mypage_arrow_right_off=0x7f02005e;
        public static final int mypage_arrow_right_on=0x7f02005f;
        public static final int mypage_btn_pigg_regist_middle_normal=0x7f020060;
        public static final int mypage_btn_pigg_regist_middle_on=0x7f020061;
        public static final int mypage_btn_reload=0x7f020062;
        public static final int mypage_btn_reload_on=0x7f020063;
        public static final int mypage_dialog_nodata=0x7f020064;
        public static final int mypage_dot_off=0x7f020065;
        public static final int mypage_dot_on=0x7f020066;
        public static final int mypage_nodata=0x7f020067;
        public static final int mypage_pigg_acce_female_0000=0x7f020068;
        public static final int mypage_pigg_acce_male_0000=0x7f020069;
        public static final int mypage_pigg_bg_0000=0x7f02006a;
        public static final int mypage_pigg_bg_0001=0x7f02006b;
        public static final int mypage_pigg_bg_0002=0x7f02006c;
        public static final int mypage_pigg_bg_0003=0x7f02006d;
        public static final int mypage_pigg_bg_coin=0x7f02006e;
        public static final int mypage_pigg_bg_user_female=0x7f02006f;
        public static final int mypage_pigg_bg_user_male=0x7f020070;
        public static final int mypage_pigg_body_female_0000=0x7f020071;
        public static final int mypage_pigg_body_male_0000=0x7f020072;
        public static final int mypage_pigg_effect_kira=0x7f020073;
        public static final int mypage_pigg_face_female=0x7f020074;
        public static final int mypage_pigg_face_male=0x7f020075;
        public static final int mypage_pigg_frame_0001=0x7f020076;
        public static final int mypage_pigg_frame_0002=0x7f020077;
        public static final int mypage_pigg_frame_0003=0x7f020078;
        public static final int mypage_pigg_frame_user=0x7f020079;
        public static final int mypage_pigg_minizo=0x7f02007a;
        public static final int mypage_pigg_noimage=0x7f02007b;
        public static final int mypage_pigg_noimage_s=0x7f02007c;
        public static final int mypage_pigg_text_noimage=0x7f02007d;
        public static final int mypage_pigg_text_noimage_s=0x7f02007e;
        public static final int mypage_ranking_bg_grey=0x7f02007f;
        public static final int mypage_ranking_btn_close=0x7f020080;
        public static final int mypage_ranking_btn_close_on=0x7f020081;
        public static final int mypage_ranking_btn_more=0x7f020082;
        public static final int mypage_ranking_btn_more_on=0x7f020083;
        public static final int mypage_ranking_footer=0x7f020084;
        public static final int mypage_ranking_header=0x7f020085;
        public static final int mypage_ranking_icon_info=0x7f020086;
        public static final int mypage_ranking_rank_row_base=0x7f020087;
        public static final int mypage_ranking_title=0x7f020088;
        public static final int mypage_ranking_title_today_delta=0x7f020089;
        public static final int mypage_ranking_title_total_coin=0x7f02008a;
        public static final int mypage_ranking_word_shuukeichuu=0x7f02008b;
        public static final int shop_btn_login=0x7f02008c;
        public static final int shop_btn_login_s=0x7f02008d;
        public static final int shop_btn_login_s_on=0x7f02008e;
        public static final int shop_font_0=0x7f02008f;
        public static final int shop_font_1=0x7f020090;
        public static final int shop_font_2=0x7f020091;
        public static final int shop_font_3=0x7f020092;
        public static final int shop_font_4=0x7f020093;
        public static final int shop_font_5=0x7f020094;
        public static final int shop_font_6=0x7f020095;
        public static final int shop_font_7=0x7f020096;
        public static final int shop_font_8=0x7f020097;
        public static final int shop_font_9=0x7f020098;
        public static final int shop_loading=0x7f020099;
        public static final int shop_tex=0x7f02009a;
        public static final int shop_text_kakuninn=0x7f02009b;
        public static final int shop_window_buy_yesno=0x7f02009c;
        public static final int shop_window_change_yesno=0x7f02009d;
        public static final int shop_word_bonus=0x7f02009e;
        public static final int shop_word_kounyuukanryou=0x7f02009f;
        public static final int shop_word_omake=0x7f0200a0;
        public static final int shop_word_shokailogin=0x7f0200a1;
        public static final int title_bg01=0x7f0200a2;
        public static final int title_btn_help_normal=0x7f0200a3;
        public static final int title_btn_help_on=0x7f0200a4;
        public static final int title_first_login_bonus=0x7f0200a5;
        public static final int title_first_login_bonus_small=0x7f0200a6;
        public static final int title_fit=0x7f0200a7;
        public static final int translucent_background=0x7f0200a8;
    }
    public static final class id {
        public static final int melvoza_logo=0x7f090004;
        public static final int melvoza_title_bar=0x7f090020;
        public static final int app_icon=0x7f090006;
        public static final int app_info_btn_close_sub=0x7f090005;
        public static final int app_title=0x7f090007;
        public static final int app_version=0x7f090008;
        public static final int coinplaza_common_btn_no_normal=0x7f09007b;
        public static final int coinplaza_common_btn_no_on=0x7f09007c;
        public static final int coinplaza_common_btn_yes_normal=0x7f090079;
        public static final int coinplaza_common_btn_yes_on=0x7f09007a;
        public static final int coinplaza_inquiry_address=0x7f09001a;
        public static final int coinplaza_inquiry_blog=0x7f09001b;
        public static final int coinplaza_inquiry_blog_address=0x7f09001c;
        public static final int coinplaza_inquiry_description=0x7f090019;
        public static final int coinplaza_inquiry_title=0x7f090018;
        public static final int common_create_pigg_btn_back=0x7f09000a;
        public static final int common_create_pigg_btn_back_area=0x7f09000d;
        public static final int common_create_pigg_btn_close=0x7f09000b;
        public static final int common_create_pigg_btn_close_area=0x7f09000e;
        public static final int common_create_pigg_header=0x7f090009;
        public static final int common_create_pigg_webview=0x7f09000c;
        public static final int common_event_btn_back=0x7f090010;
        public static final int common_event_btn_back_area=0x7f090016;
        public static final int common_event_btn_close=0x7f090011;
        public static final int common_event_btn_close_area=0x7f090017;
        public static final int common_event_btn_event=0x7f090015;
        public static final int common_event_btn_stamp=0x7f090014;
        public static final int common_event_footer=0x7f090013;
        public static final int common_event_header=0x7f09000f;
        public static final int common_event_webview=0x7f090012;
        public static final int game_btn_close_sub=0x7f09002a;
        public static final int game_btn_close_sub_btn=0x7f090040;
        public static final int game_btn_follow=0x7f09002d;
        public static final int game_btn_follow_focused=0x7f09002e;
        public static final int game_btn_no_normal=0x7f090026;
        public static final int game_btn_no_on=0x7f090027;
        public static final int game_btn_nofollow=0x7f09002f;
        public static final int game_btn_nofollow_focused=0x7f090030;
        public static final int game_btn_send_now_normal=0x7f090038;
        public static final int game_btn_send_now_off=0x7f090039;
        public static final int game_btn_send_now_on=0x7f09003a;
        public static final int game_btn_send_twitter_normal=0x7f09003b;
        public static final int game_btn_send_twitter_off=0x7f09003c;
        public static final int game_btn_send_twitter_on=0x7f09003d;
        public static final int game_btn_tweet_now_normal=0x7f090045;
        public static final int game_btn_tweet_now_off=0x7f090046;
        public static final int game_btn_tweet_twitter_normal=0x7f090047;
        public static final int game_btn_tweet_twitter_off=0x7f090048;
        public static final int game_btn_tweet_twitter_on=0x7f090049;
        public static final int game_btn_yes_normal=0x7f090024;
        public static final int game_btn_yes_on=0x7f090025;
        public static final int game_end_dialog_close_btn=0x7f090029;
        public static final int game_end_window=0x7f090023;
        public static final int game_exit_dialog=0x7f090022;
        public static final int game_exit_loading=0x7f090028;
        public static final int game_follow_dialog=0x7f09002b;
        public static final int game_follow_loading=0x7f090031;
        public static final int game_follow_window=0x7f09002c;
        public static final int game_main_layout=0x7f090032;
        public static final int game_main_view=0x7f090033;
        public static final int game_send_edittext=0x7f090036;
        public static final int game_send_failed=0x7f09003f;
        public static final int game_send_loading=0x7f09003e;
        public static final int game_send_textview=0x7f090037;
        public static final int game_send_window=0x7f090035;
        public static final int game_tweet_dialog=0x7f090041;
        public static final int game_tweet_edittext=0x7f090043;
        public static final int game_tweet_failed=0x7f09004b;
        public static final int game_tweet_loading=0x7f09004a;
        public static final int game_tweet_textview=0x7f090044;
        public static final int game_tweet_window=0x7f090042;
        public static final int game_twitter_dialog=0x7f090034;
        public static final int help_bg=0x7f09004d;
        public static final int help_btn_close_sub=0x7f09004e;
        public static final int help_btn_close_sub_btn=0x7f09004f;
        public static final int help_root=0x7f09004c;
        public static final int icon_melvoza_id=0x7f090003;
        public static final int mypage_btn_pigg_regist=0x7f090063;
        public static final int mypage_btn_reload=0x7f090064;
        public static final int mypage_dialog_nodata=0x7f090053;
        public static final int mypage_ranking=0x7f09006f;
        public static final int mypage_ranking_btn_close=0x7f09006e;
        public static final int mypage_ranking_btn_close_area=0x7f090076;
        public static final int mypage_ranking_btn_more=0x7f090054;
        public static final int mypage_ranking_footer_background=0x7f090071;
        public static final int mypage_ranking_footer_indicator=0x7f090073;
        public static final int mypage_ranking_footer_left_arrow=0x7f090074;
        public static final int mypage_ranking_footer_right_arrow=0x7f090075;
        public static final int mypage_ranking_footer_title=0x7f090072;
        public static final int mypage_ranking_icon_bg=0x7f090056;
        public static final int mypage_ranking_icon_coin=0x7f090057;
        public static final int mypage_ranking_icon_effect=0x7f09005c;
        public static final int mypage_ranking_icon_frame=0x7f09005b;
        public static final int mypage_ranking_icon_pigg_acce=0x7f09005a;
        public static final int mypage_ranking_icon_pigg_body=0x7f090059;
        public static final int mypage_ranking_icon_pigg_face=0x7f090058;
        public static final int mypage_ranking_layout=0x7f090070;
        public static final int mypage_ranking_list=0x7f090052;
        public static final int mypage_ranking_list_daily_coin=0x7f090001;
        public static final int mypage_ranking_list_daily_delta=0x7f090002;
        public static final int mypage_ranking_list_total_coin=0x7f090000;
        public static final int mypage_ranking_myrank=0x7f090050;
        public static final int mypage_ranking_now_counting=0x7f090051;
        public static final int mypage_ranking_profile=0x7f09006a;
        public static final int mypage_ranking_profile_area=0x7f090069;
        public static final int mypage_ranking_profile_btn_close=0x7f090066;
        public static final int mypage_ranking_profile_btn_close_area=0x7f090068;
        public static final int mypage_ranking_profile_header=0x7f090065;
        public static final int mypage_ranking_profile_webview=0x7f090067;
        public static final int mypage_ranking_text_noimage=0x7f09005d;
        public static final int mypage_ranking_title=0x7f09006b;
        public static final int mypage_ranking_title_today_coin_date=0x7f09006c;
        public static final int mypage_ranking_title_today_delta=0x7f09006d;
        public static final int no_myrank=0x7f09005e;
        public static final int no_myscore=0x7f090060;
        public static final int rank_icon_face=0x7f090055;
        public static final int rank_nickname=0x7f090062;
        public static final int rank_number=0x7f09005f;
        public static final int rank_score=0x7f090061;
        public static final int root=0x7f090021;
        public static final int shop_confirm_dialog=0x7f090077;
        public static final int shop_first_bonus_numbers=0x7f09007e;
        public static final int shop_loading=0x7f09007d;
        public static final int shop_success_purchase_insen=0x7f090080;
        public static final int shop_success_purchase_insen_numbers=0x7f090081;
        public static final int shop_success_purchase_omake=0x7f09007f;
        public static final int shop_window_yesno=0x7f090078;
        public static final int title_info_window=0x7f090082;
        public static final int title_layout=0x7f09001f;
        public static final int title_root=0x7f09001d;
        public static final int title_view=0x7f09001e;
    }
    public static final class layout {
        public static final int melvoza_logo=0x7f030000;
        public static final int coinplaza_common_app_info=0x7f030001;
        public static final int coinplaza_common_create_pigg=0x7f030002;
        public static final int coinplaza_common_event=0x7f030003;
        public static final int coinplaza_common_inquiry=0x7f030004;
        public static final int coinplaza_common_title=0x7f030005;
        public static final int coinplaza_title_main=0x7f030006;
        public static final int common_melvoza_title_bar=0x7f030007;
        public static final int game_end_dialog=0x7f030008;
        public static final int game_follow_dialog=0x7f030009;
        public static final int game_layout=0x7f03000a;
        public static final int game_send_dialog=0x7f03000b;
        public static final int game_tweet_dialog=0x7f03000c;
        public static final int help_layout=0x7f03000d;
        public static final int help_layout_bar=0x7f03000e;
        public static final int main=0x7f03000f;
        public static final int mypage_ranking_list=0x7f030010;
        public static final int mypage_ranking_list_footer=0x7f030011;
        public static final int mypage_ranking_myrank=0x7f030012;
        public static final int mypage_ranking_nodata=0x7f030013;
        public static final int mypage_ranking_profile=0x7f030014;
        public static final int mypage_ranking_rank=0x7f030015;
        public static final int mypage_ranking_title=0x7f030016;
        public static final int mypage_ranking_title_today_coin=0x7f030017;
        public static final int mypage_ranking_title_today_delta=0x7f030018;
        public static final int mypage_rankng=0x7f030019;
        public static final int shop_confirm_dialog=0x7f03001a;
        public static final int shop_error_network_layout=0x7f03001b;
        public static final int shop_first_bonus_layout=0x7f03001c;
        public static final int shop_sucess_purchase=0x7f03001d;
        public static final int title_good_info_dialog=0x7f03001e;
        public static final int title_login_prompt=0x7f03001f;
    }
    public static final class raw {
        public static final int common_pigu_tap=0x7f050000;
        public static final int game_coin_drop=0x7f050001;
        public static final int game_horyulamp=0x7f050002;
        public static final int game_levelup=0x7f050003;
        public static final int game_scene_addcoin_getsomeone=0x7f050004;
        public static final int game_scene_addcoin_getsomeone2bingochallenge1=0x7f050005;
        public static final int game_scene_addcoin_getsomeone2bingochallenge2=0x7f050006;
        public static final int game_scene_addcoin_getsomeone_dark=0x7f050007;
        public static final int game_scene_addcoin_getsomeone_darkb=0x7f050008;
        public static final int game_scene_addcoin_timer=0x7f050009;
        public static final int game_scene_akumaball_fall=0x7f05000a;
        public static final int game_scene_bingochallenge_end_nextcardl=0x7f05000b;
        public static final int game_scene_bingochallenge_end_normal=0x7f05000c;
        public static final int game_scene_bingowin=0x7f05000d;
        public static final int game_scene_bingowin_a=0x7f05000e;
        public static final int game_scene_bingowin_b=0x7f05000f;
        public static final int game_scene_coindrop_to_hole=0x7f050010;
        public static final int game_scene_itemdrop=0x7f050011;
        public static final int game_scene_pusherlong=0x7f050012;
        public static final int game_scene_slot_atari3=0x7f050013;
        public static final int game_scene_slot_zannnenn=0x7f050014;
        public static final int game_scene_wallrise=0x7f050015;
        public static final int shop_regi=0x7f050016;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int coinplaza_completed_coin_generation_description=0x7f06000f;
        public static final int coinplaza_completed_coin_generation_title=0x7f06000e;
        public static final int coinplaza_inquery_subject_game=0x7f060011;
        public static final int coinplaza_inquiry_address=0x7f060007;
        public static final int coinplaza_inquiry_blog=0x7f060009;
        public static final int coinplaza_inquiry_blog_address=0x7f06000a;
        public static final int coinplaza_inquiry_description=0x7f060006;
        public static final int coinplaza_inquiry_mail_title=0x7f060008;
        public static final int coinplaza_inquiry_title=0x7f060005;
        public static final int coinplaza_no=0x7f060002;
        public static final int coinplaza_notification=0x7f06000d;
        public static final int coinplaza_notify_id_blackjack=0x7f06000c;
        public static final int coinplaza_notify_id_coinpusher=0x7f06000b;
        public static final int coinplaza_title=0x7f060003;
        public static final int coinplaza_update_text=0x7f060004;
        public static final int coinplaza_yes=0x7f060001;
        public static final int game_congratulations_levelup_text=0x7f060014;
        public static final int game_congratulations_text=0x7f060013;
        public static final int game_send_text=0x7f060012;
        public static final int hello=0x7f060010;
    }
    public static final class style {
        public static final int Theme=0x7f070000;
        public static final int Theme_Translucent=0x7f070001;
    }
    public static final class styleable {
        /** Attributes that can be used with a DroidgetLayer.
           @see #DroidgetLayer_defaultPage
         */
        public static final int[] DroidgetLayer = {
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link jp.co.cyberagent.coinplaza.coinplaza.R.attr#defaultPage}
          attribute's value can be found in the {@link #DroidgetLayer} array.
         */
        public static final int DroidgetLayer_defaultPage = 0;
        /** Attributes that can be used with a PageLayout.
           @see #PageLayout_hcount
           @see #PageLayout_wcount
         */
        public static final int[] PageLayout = {
            0x7f010001, 0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link jp.co.cyberagent.coinplaza.coinplaza.R.attr#hcount}
          attribute's value can be found in the {@link #PageLayout} array.
         */
        public static final int PageLayout_hcount = 1;
        /**
          <p>This symbol is the offset where the {@link jp.co.cyberagent.coinplaza.coinplaza.R.attr#wcount}
          attribute's value can be found in the {@link #PageLayout} array.
         */
        public static final int PageLayout_wcount = 0;
    };
}
