package com.dortavia.aifit;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        // === App ===
        public static int app_name = 2131558428;
    }

    public static final class drawable {
        private drawable() {}

        public static int bmi_bowl = 2131165263;
        public static int gender_female_portrait = 2131165272;
        public static int gender_male_portrait = 2131165273;
        public static int goal_gain_muscle = 2131165274;
        public static int goal_lose_fat = 2131165275;
        public static int goal_maintain = 2131165276;
        public static int ic_launcher_foreground = 2131165283;
        public static int splash_logo = 2131165297;
        public static int welcome_bottle = 2131165301;
        public static int welcome_dumbbell = 2131165302;
        public static int welcome_illustration = 2131165303;
        public static int welcome_jumprope = 2131165304;
        public static int welcome_plate = 2131165305;
        public static int welcome_shoes = 2131165306;
        public static int welcome_text = 2131165307;
        public static int welcome_towel = 2131165308;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int white = 2131034207;

        public static int ds_avocado_700 = 2131034160;
        public static int ds_background = 2131034161;
        public static int ds_text_primary = 2131034162;
    }

    public static final class style {
        private style() {}

        public static int Theme_Qinglu = 2131624207;
        public static int Theme_Qinglu_Splash = 2131624208;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
    }
}
