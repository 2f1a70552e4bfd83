package in.brivira.disable_battery_optimization;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int md_background_color = 2130969390;
        public static int md_btn_negative_selector = 2130969391;
        public static int md_btn_neutral_selector = 2130969392;
        public static int md_btn_positive_selector = 2130969393;
        public static int md_btn_ripple_color = 2130969394;
        public static int md_btn_stacked_selector = 2130969395;
        public static int md_btnstacked_gravity = 2130969396;
        public static int md_buttons_gravity = 2130969397;
        public static int md_content_color = 2130969398;
        public static int md_content_gravity = 2130969399;
        public static int md_dark_theme = 2130969400;
        public static int md_divider = 2130969401;
        public static int md_divider_color = 2130969402;
        public static int md_icon = 2130969403;
        public static int md_icon_limit_icon_to_default_size = 2130969404;
        public static int md_icon_max_size = 2130969405;
        public static int md_item_color = 2130969406;
        public static int md_items_gravity = 2130969407;
        public static int md_link_color = 2130969408;
        public static int md_list_selector = 2130969409;
        public static int md_medium_font = 2130969410;
        public static int md_negative_color = 2130969411;
        public static int md_neutral_color = 2130969412;
        public static int md_positive_color = 2130969413;
        public static int md_reduce_padding_no_title_no_buttons = 2130969414;
        public static int md_regular_font = 2130969415;
        public static int md_title_color = 2130969416;
        public static int md_title_gravity = 2130969417;
        public static int md_widget_color = 2130969418;

        private attr() {
        }
    }

    public static final class color {
        public static int md_btn_selected = 2131100337;
        public static int md_btn_selected_dark = 2131100338;
        public static int md_divider_black = 2131100339;
        public static int md_divider_white = 2131100340;
        public static int md_edittext_error = 2131100341;
        public static int md_material_blue_600 = 2131100342;
        public static int md_material_blue_800 = 2131100343;

        private color() {
        }
    }

    public static final class dimen {
        public static int circular_progress_border = 2131165271;
        public static int md_action_corner_radius = 2131165778;
        public static int md_bg_corner_radius = 2131165779;
        public static int md_button_frame_vertical_padding = 2131165780;
        public static int md_button_height = 2131165781;
        public static int md_button_inset_horizontal = 2131165782;
        public static int md_button_inset_vertical = 2131165783;
        public static int md_button_min_width = 2131165784;
        public static int md_button_padding_frame_side = 2131165785;
        public static int md_button_padding_horizontal = 2131165786;
        public static int md_button_padding_horizontal_internalexternal = 2131165787;
        public static int md_button_padding_vertical = 2131165788;
        public static int md_button_textpadding_horizontal = 2131165789;
        public static int md_button_textsize = 2131165790;
        public static int md_content_padding_bottom = 2131165792;
        public static int md_content_padding_top = 2131165793;
        public static int md_content_textsize = 2131165794;
        public static int md_dialog_frame_margin = 2131165795;
        public static int md_dialog_horizontal_margin = 2131165796;
        public static int md_dialog_max_width = 2131165797;
        public static int md_dialog_vertical_margin = 2131165798;
        public static int md_divider_height = 2131165799;
        public static int md_icon_margin = 2131165800;
        public static int md_icon_max_size = 2131165801;
        public static int md_listitem_control_margin = 2131165802;
        public static int md_listitem_height = 2131165803;
        public static int md_listitem_margin_left = 2131165804;
        public static int md_listitem_textsize = 2131165805;
        public static int md_listitem_vertical_margin = 2131165806;
        public static int md_listitem_vertical_margin_choice = 2131165807;
        public static int md_neutral_button_margin = 2131165808;
        public static int md_notitle_vertical_padding = 2131165809;
        public static int md_notitle_vertical_padding_more = 2131165810;
        public static int md_simplelistitem_padding_top = 2131165816;
        public static int md_title_frame_margin_bottom = 2131165817;
        public static int md_title_frame_margin_bottom_less = 2131165818;
        public static int md_title_textsize = 2131165819;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int asus_autostart = 2131230839;
        public static int asus_notification = 2131230840;
        public static int huawei_autostart = 2131230967;
        public static int huawei_powersaving = 2131230968;
        public static int samsung = 2131231076;
        public static int vivo_auto_start = 2131231081;
        public static int vivo_power_save = 2131231082;
        public static int xiaomi = 2131231083;

        private drawable() {
        }
    }

    public static final class id {
        public static int center = 2131361914;
        public static int end = 2131361989;
        public static int md_content = 2131362156;
        public static int md_contentScrollView = 2131362159;
        public static int md_imageView = 2131362165;
        public static int md_promptCheckbox = 2131362168;
        public static int start = 2131362337;

        private id() {
        }
    }

    public static final class layout {
        public static int md_dialog_custom_view = 2131558489;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131951649;
        public static int dialog_button = 2131951688;
        public static int dialog_do_not_show_again = 2131951689;
        public static int dialog_huawei_notification = 2131951690;
        public static int dialog_title_notification = 2131951691;
        public static int remind_me_again = 2131951905;
        public static int requesting_permissions = 2131951906;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017161;

        private style() {
        }
    }

    public static final class styleable {
        public static int MDRootLayout_md_reduce_padding_no_title_no_buttons = 0;
        public static int[] MDRootLayout = {R.attr.md_reduce_padding_no_title_no_buttons};

        private styleable() {
        }
    }
}
