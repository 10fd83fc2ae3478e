package com.ralbelia.android.ClockWork;

public final class R {

    public static final class array {
        public static final int camera_wander_names = 2131099658;
        public static final int camera_wander_values = 2131099659;
        public static final int clock_back_names = 2131099648;
        public static final int clock_back_values = 2131099649;
        public static final int clock_hands_names = 2131099650;
        public static final int clock_hands_values = 2131099651;
        public static final int color_scheme_names = 2131099654;
        public static final int color_scheme_values = 2131099655;
        public static final int gear_movement_names = 2131099660;
        public static final int gear_movement_values = 2131099661;
        public static final int hand_movement_names = 2131099662;
        public static final int hand_movement_values = 2131099663;
        public static final int light_movement_names = 2131099656;
        public static final int light_movement_values = 2131099657;
        public static final int pendulum_type_names = 2131099652;
        public static final int pendulum_type_values = 2131099653;
        public static final int speed_names = 2131099664;
        public static final int view_position_names = 2131099665;
        public static final int view_zoom_names = 2131099666;
    }

    public static final class drawable {
        public static final int icon = 2130837504;
        public static final int thumb = 2130837505;
    }

    public static final class id {
        public static final int LinearLayout01 = 2131165184;
        public static final int TextView01 = 2131165185;
    }

    public static final class layout {
        public static final int instructions = 2130903040;
        public static final int main = 2130903041;
    }

    public static final class string {
        public static final int app_name = 2131034121;
        public static final int basic_frag = 2131034113;
        public static final int basic_vert = 2131034112;
        public static final int brass_frag = 2131034120;
        public static final int brass_vert = 2131034119;
        public static final int clock_vert = 2131034114;
        public static final int description = 2131034123;
        public static final int gear_frag = 2131034116;
        public static final int gear_vert = 2131034115;
        public static final int preference_camera_wander_summary = 2131034158;
        public static final int preference_camera_wander_title = 2131034157;
        public static final int preference_change_log_message = 2131034129;
        public static final int preference_change_log_summary = 2131034128;
        public static final int preference_change_log_title = 2131034127;
        public static final int preference_clock_back_summary = 2131034152;
        public static final int preference_clock_back_title = 2131034151;
        public static final int preference_clock_face_summary = 2131034150;
        public static final int preference_clock_face_title = 2131034149;
        public static final int preference_clock_hands_summary = 2131034154;
        public static final int preference_clock_hands_title = 2131034153;
        public static final int preference_clock_title = 2131034176;
        public static final int preference_color_scheme_summary = 2131034142;
        public static final int preference_color_scheme_title = 2131034141;
        public static final int preference_draw_glow_summary = 2131034174;
        public static final int preference_draw_glow_title = 2131034173;
        public static final int preference_feedback_summary = 2131034133;
        public static final int preference_feedback_title = 2131034132;
        public static final int preference_gear_movement_summary = 2131034140;
        public static final int preference_gear_movement_title = 2131034139;
        public static final int preference_gear_speed_message = 2131034138;
        public static final int preference_gear_speed_summary = 2131034137;
        public static final int preference_gear_speed_title = 2131034136;
        public static final int preference_gear_title = 2131034175;
        public static final int preference_hand_movement_summary = 2131034148;
        public static final int preference_hand_movement_title = 2131034147;
        public static final int preference_instructions_message = 2131034126;
        public static final int preference_instructions_summary = 2131034125;
        public static final int preference_instructions_title = 2131034124;
        public static final int preference_interaction_title = 2131034177;
        public static final int preference_light_movement_summary = 2131034170;
        public static final int preference_light_movement_title = 2131034169;
        public static final int preference_more_info_summary = 2131034131;
        public static final int preference_more_info_title = 2131034130;
        public static final int preference_music_visualization_summary = 2131034172;
        public static final int preference_music_visualization_title = 2131034171;
        public static final int preference_pendulum_type_summary = 2131034156;
        public static final int preference_pendulum_type_title = 2131034155;
        public static final int preference_performance_title = 2131034178;
        public static final int preference_reset_default_summary = 2131034135;
        public static final int preference_reset_default_title = 2131034134;
        public static final int preference_second_layer_summary = 2131034144;
        public static final int preference_second_layer_title = 2131034143;
        public static final int preference_show_clock_summary = 2131034146;
        public static final int preference_show_clock_title = 2131034145;
        public static final int preference_tap_change_view_summary = 2131034160;
        public static final int preference_tap_change_view_title = 2131034159;
        public static final int preference_tilt_swipe_summary = 2131034162;
        public static final int preference_tilt_swipe_title = 2131034161;
        public static final int preference_view_position_message = 2131034165;
        public static final int preference_view_position_summary = 2131034164;
        public static final int preference_view_position_title = 2131034163;
        public static final int preference_view_zoom_message = 2131034168;
        public static final int preference_view_zoom_summary = 2131034167;
        public static final int preference_view_zoom_title = 2131034166;
        public static final int settings_title = 2131034122;
        public static final int wave_frag = 2131034118;
        public static final int wave_vert = 2131034117;
    }

    public static final class xml {
        public static final int settings = 2130968576;
        public static final int wallpaper = 2130968577;
    }

    public static final class attr {
    }
}
