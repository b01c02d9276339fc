package com.dalveria.nine;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
    }

	public static final class string {
		public static final int app_id = 0x7f030000;
		
		public static final int achievement_complete_zone_1 = 0x7f030004;
		public static final int achievement_complete_zone_2 = 0x7f030008;
		public static final int achievement_dont_give_up = 0x7f030009;
		public static final int achievement_reach_1st_checkpoint = 0x7f030001;
		public static final int achievement_reach_2nd_checkpoint_ = 0x7f030002;
		public static final int achievement_reach_3rd_checkpoint_ = 0x7f030003;
		public static final int achievement_reach_5th_checkpoint = 0x7f030005;
		public static final int achievement_reach_6th_checkpoint = 0x7f030006;
		public static final int achievement_reach_7th_checkpoint = 0x7f030007;
		public static final int achievement_upgrade_the_game = 0x7f03000a;

		public static final int leaderboard_best_distance = 0x7f03000b;

		public static final int flurry_application_key = 0x7f03000c;
		
		public static final int app_name = 0x7f03000d;
	}
		
	public static final class integer {
        public static final int google_play_services_version = 0x7f040000;
	}
}
