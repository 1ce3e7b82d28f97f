package com.bytedance.gromore;

public final class R {
    private R() {}

    public static final class anim {
        public static int bullet_bottom_dialog_enter = 2130771968;
        public static int bullet_bottom_dialog_exit = 2130771969;
        public static int cj_pay_activity_add_in_animation = 2130771970;
        public static int cj_pay_activity_fade_in_animation = 2130771971;
        public static int cj_pay_activity_fade_out_animation = 2130771972;
        public static int cj_pay_activity_remove_out_animation = 2130771973;
        public static int cj_pay_expo_easeout_interpolator = 2130771974;
        public static int cj_pay_fragment_down_out_animation = 2130771975;
        public static int cj_pay_fragment_up_in_animation = 2130771976;
        public static int cj_pay_quadratic_easein_interpolator = 2130771977;
        public static int cj_pay_slide_in_from_bottom_with_bezier = 2130771978;
        public static int cj_pay_slide_out_to_bottom_with_bezier = 2130771979;
        public static int cj_pay_slide_right_in = 2130771980;
        public static int ec_alpha_in = 2130771981;
        public static int ec_alpha_out = 2130771982;
        public static int ec_base_enter = 2130771983;
        public static int ec_base_exit = 2130771984;
        public static int ec_bottom_in = 2130771985;
        public static int ec_bottom_out = 2130771986;
        public static int ec_commerce_activity_in = 2130771987;
        public static int ec_commerce_activity_out = 2130771988;
        public static int ec_commerce_pre_out = 2130771989;
        public static int ec_pop_bottom_in = 2130771990;
        public static int ec_pop_bottom_out = 2130771991;
        public static int ec_pop_slide_in = 2130771992;
        public static int ec_pop_slide_out = 2130771993;
        public static int ec_slide_in = 2130771994;
        public static int ec_slide_out = 2130771995;
        public static int ec_zoom_in = 2130771996;
        public static int ec_zoom_out = 2130771997;
        public static int shopping_popup_fade_in = 2130771998;
        public static int shopping_popup_fade_out = 2130771999;

        private anim() {}
    }

    public static final class attr {
        public static int behavior_fitToContents = 2130837504;
        public static int behavior_hideable = 2130837505;
        public static int behavior_peekHeight = 2130837506;
        public static int behavior_skipCollapsed = 2130837507;

        private attr() {}
    }

    public static final class color {
        public static int ec_store_window_background = 2130903040;

        private color() {}
    }

    public static final class drawable {
        public static int live_loading_anim = 2130968577;
        public static int live_loading_background = 2130968578;
        public static int tt_adl_action_bg = 2130968579;
        public static int tt_adl_action_new_bg = 2130968580;
        public static int tt_adl_download_progress_bar_horizontal = 2130968581;
        public static int tt_adl_download_progress_bar_horizontal_new = 2130968582;
        public static int tt_adl_install_action_bg = 2130968583;
        public static int tt_ugen_rating_star = 2130968584;

        private drawable() {}
    }

    public static final class id {
        public static int auto = 2131034112;
        public static int live_progress_cancel = 2131034113;
        public static int progress_bar = 2131034114;
        public static int tt_appdownloader_action = 2131034115;
        public static int tt_appdownloader_desc = 2131034116;
        public static int tt_appdownloader_download_progress = 2131034117;
        public static int tt_appdownloader_download_progress_new = 2131034118;
        public static int tt_appdownloader_download_size = 2131034119;
        public static int tt_appdownloader_download_status = 2131034120;
        public static int tt_appdownloader_download_success = 2131034121;
        public static int tt_appdownloader_download_success_size = 2131034122;
        public static int tt_appdownloader_download_success_status = 2131034123;
        public static int tt_appdownloader_download_text = 2131034124;
        public static int tt_appdownloader_icon = 2131034125;
        public static int tt_appdownloader_root = 2131034126;
        public static int tt_install_button = 2131034127;
        public static int tt_install_desc = 2131034128;
        public static int tt_install_icon = 2131034129;
        public static int tt_install_root = 2131034130;
        public static int tt_install_subtitle = 2131034131;
        public static int tt_mediation_admob_developer_view_root_tag_key = 2131034132;
        public static int tt_mediation_admob_developer_view_tag_key = 2131034133;
        public static int tt_mediation_gdt_developer_view_logo_tag_key = 2131034134;
        public static int tt_mediation_gdt_developer_view_root_tag_key = 2131034135;
        public static int tt_mediation_gdt_developer_view_tag_key = 2131034136;
        public static int tt_mediation_mtg_ad_choice = 2131034137;

        private id() {}
    }

    public static final class layout {
        public static int live_init_progress_dialog = 2131099648;
        public static int tt_adl_notification_layout = 2131099649;
        public static int tt_install_notification_layout = 2131099650;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131165184;
        public static int live_loading = 2131165185;
        public static int live_loading_cancel = 2131165186;

        private mipmap() {}
    }

    public static final class raw {
        public static int zeus_keep_res_live = 2131230720;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131296256;
        public static int live_in_loading = 2131296258;
        public static int live_in_loading_failed = 2131296259;

        private string() {}
    }

    public static final class style {
        public static int AlphaAnimation = 2131361792;
        public static int BottomAnimation = 2131361794;
        public static int Bullet_Bottom_Dialog_Animation = 2131361795;
        public static int Dialog_BottomSheet_Transparent = 2131361796;
        public static int EC_Widget_Design_BottomSheet_Modal = 2131361797;
        public static int ECBaseDialogFragmentAnimation = 2131361798;
        public static int ECBottomInWindowAnimation = 2131361799;
        public static int ECBottomOutWindowAnimation = 2131361800;
        public static int ECHalfScreenAnchorV4Anime = 2131361801;
        public static int ECSlideInWindowAnimation = 2131361802;
        public static int ECSlideOutWindowAnimation = 2131361803;
        public static int ExpandAnimation = 2131361804;
        public static int LivePromotionNoAnimationStyle = 2131361805;
        public static int PopupWindowFadeAnimationStyle = 2131361806;
        public static int SKUPanelDialogAnimation = 2131361807;
        public static int SlideAnimation = 2131361808;
        public static int StoreAppBottomSheetStyle = 2131361809;
        public static int bottom_sheet_anime = 2131361810;
        public static int commerce_dialog_dim_non_enter_animation = 2131361811;
        public static int ec_sku_prerender_dialog_anim = 2131361812;

        private style() {}
    }

    public static final class styleable {
        public static int BottomSheetBehavior_Layout_behavior_fitToContents;
        public static int BottomSheetBehavior_Layout_behavior_hideable = 1;
        public static int BottomSheetBehavior_Layout_behavior_peekHeight = 2;
        public static int BottomSheetBehavior_Layout_behavior_skipCollapsed = 3;
        public static int[] BottomSheetBehavior_Layout = {2130837504, 2130837505, 2130837506, 2130837507};

        private styleable() {}
    }
}
