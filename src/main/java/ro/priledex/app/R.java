package ro.priledex.app;

// Aapt-generated resource IDs for this package.
public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    // Drawable resource IDs.
    public static int alert_bump = 0x7f080000;

    public static int alert_camera = 0x7f080001;

    public static int alert_closure = 0x7f080002;

    public static int alert_crash = 0x7f080003;

    public static int alert_hazard = 0x7f080004;

    public static int alert_police = 0x7f080005;

    public static int alert_traffic = 0x7f080006;

    public static int ic_launcher = 0x7f080022;

    public static int report_action = 0x7f080043;
  }

  public static final class string {
    private string() {
    }

    // String resource IDs and names.
    public static int add_stop = 0x7f0c0000;

    public static int add_trip_location = 0x7f0c0001;

    public static int alert_sound = 0x7f0c0002;

    public static int alert_voice = 0x7f0c0003;

    public static int along_route_help = 0x7f0c0004;

    public static int app_name = 0x7f0c0006;

    public static int arrival_at = 0x7f0c0007;

    public static int arrival_confirm = 0x7f0c0008;

    public static int arrival_tools = 0x7f0c0009;

    public static int arrival_tools_help = 0x7f0c000a;

    public static int arrived = 0x7f0c000b;

    public static int attribution = 0x7f0c000c;

    public static int auto_recover_short = 0x7f0c000d;

    public static int automatic_rerouting = 0x7f0c000f;

    public static int automatic_route = 0x7f0c0010;

    public static int avoid_ferries = 0x7f0c0011;

    public static int avoid_highways = 0x7f0c0012;

    public static int avoid_tolls = 0x7f0c0013;

    public static int avoid_unpaved = 0x7f0c0014;

    public static int avoidance_help = 0x7f0c0015;

    public static int back_to_map = 0x7f0c0016;

    public static int balanced = 0x7f0c0017;

    public static int building_entrance = 0x7f0c0019;

    public static int cached_route_retained = 0x7f0c0018;

    public static int cancel = 0x7f0c0020;

    public static int change_start = 0x7f0c0022;

    public static int choose_start = 0x7f0c0023;

    public static int choose_start_help = 0x7f0c0024;

    public static int clear_search = 0x7f0c0025;

    public static int close = 0x7f0c0026;

    public static int close_menu = 0x7f0c0028;

    public static int comfortable = 0x7f0c002a;

    public static int compare = 0x7f0c003d;

    public static int confirm_stop = 0x7f0c003e;

    public static int connection_lost = 0x7f0c003f;

    public static int connection_recovered = 0x7f0c0040;

    public static int coordinates = 0x7f0c0041;

    public static int current_location = 0x7f0c0042;

    public static int current_speed = 0x7f0c0043;

    public static int current_start = 0x7f0c0044;

    public static int dark_theme = 0x7f0c0045;

    public static int delete_all = 0x7f0c0048;

    public static int delete_help = 0x7f0c0049;

    public static int directions = 0x7f0c004a;

    public static int discard = 0x7f0c004b;

    public static int dismiss = 0x7f0c004c;

    public static int download_complete = 0x7f0c004d;

    public static int drive_share_message = 0x7f0c004e;

    public static int drive_tools = 0x7f0c004f;

    public static int driving = 0x7f0c0050;

    public static int driving_preferences = 0x7f0c0051;

    public static int duplicate = 0x7f0c0053;

    public static int duration_minutes = 0x7f0c0054;

    public static int eco_route = 0x7f0c0055;

    public static int edit = 0x7f0c0056;

    public static int edit_stop = 0x7f0c0057;

    public static int edit_trip = 0x7f0c0058;

    public static int empty_saved = 0x7f0c0059;

    public static int empty_trip = 0x7f0c005a;

    public static int enable_location = 0x7f0c005b;

    public static int end_help = 0x7f0c005c;

    public static int end_navigation = 0x7f0c005d;

    public static int english = 0x7f0c005e;

    public static int fastest = 0x7f0c005f;

    public static int find_add_stop = 0x7f0c0060;

    public static int find_parking = 0x7f0c006a;

    public static int finding_route = 0x7f0c0061;

    public static int food = 0x7f0c0062;

    public static int from_to = 0x7f0c0063;

    public static int fuel = 0x7f0c0064;

    public static int get_started = 0x7f0c0065;

    public static int go = 0x7f0c0066;

    public static int gps_disabled = 0x7f0c0067;

    public static int heading_up = 0x7f0c0068;

    public static int hide_details = 0x7f0c0069;

    public static int invalid_request = 0x7f0c006c;

    public static int keep_route = 0x7f0c006d;

    public static int lane_other = 0x7f0c006e;

    public static int lane_recommended = 0x7f0c006f;

    public static int lane_usable = 0x7f0c0070;

    public static int light_theme = 0x7f0c0071;

    public static int locating_you = 0x7f0c0072;

    public static int location_failed = 0x7f0c0073;

    public static int location_permission = 0x7f0c0074;

    public static int location_settings = 0x7f0c0075;

    public static int map = 0x7f0c00af;

    public static int map_failed = 0x7f0c00b0;

    public static int map_help = 0x7f0c00b1;

    public static int mapped_entrances = 0x7f0c00b9;

    public static int mapped_hazard_help = 0x7f0c00ba;

    public static int menu = 0x7f0c00bc;

    public static int minutes = 0x7f0c00bd;

    public static int more = 0x7f0c00be;

    public static int move_down = 0x7f0c00bf;

    public static int move_up = 0x7f0c00c0;

    public static int mute = 0x7f0c00c1;

    public static int name = 0x7f0c00c2;

    public static int navigation = 0x7f0c00c3;

    public static int navigation_fix_help = 0x7f0c00c4;

    public static int nearby_parking = 0x7f0c00c6;

    public static int need_two_stops = 0x7f0c00c7;

    public static int network_error = 0x7f0c00c8;

    public static int new_route_preview = 0x7f0c00c9;

    public static int new_trip = 0x7f0c00ca;

    public static int no_arrival_places = 0x7f0c00cb;

    public static int no_compatible_chargers = 0x7f0c00cc;

    public static int no_results = 0x7f0c00cd;

    public static int no_results_help = 0x7f0c00ce;

    public static int no_results_title = 0x7f0c00cf;

    public static int no_route = 0x7f0c00d0;

    public static int no_route_stops = 0x7f0c00d1;

    public static int no_traffic = 0x7f0c00d2;

    public static int no_traffic_observations = 0x7f0c00d3;

    public static int north_up = 0x7f0c00d4;

    public static int note = 0x7f0c00d6;

    public static int off_route_help = 0x7f0c00d7;

    public static int offline_help = 0x7f0c00d8;

    public static int offline_roads = 0x7f0c00d9;

    public static int onboarding_text = 0x7f0c00da;

    public static int optimization_small = 0x7f0c00db;

    public static int optimize = 0x7f0c00dc;

    public static int origin_location_off = 0x7f0c00dd;

    public static int origin_permission = 0x7f0c00de;

    public static int origin_wait_help = 0x7f0c00df;

    public static int original_route = 0x7f0c00e0;

    public static int parked_car = 0x7f0c00e1;

    public static int parking_note = 0x7f0c00e2;

    public static int parking_saved = 0x7f0c00e3;

    public static int planned_stops = 0x7f0c00e4;

    public static int poor_gps = 0x7f0c00e5;

    public static int precise_required = 0x7f0c00e6;

    public static int preview = 0x7f0c00e7;

    public static int privacy_about = 0x7f0c00e8;

    public static int privacy_text = 0x7f0c00e9;

    public static int profile_help = 0x7f0c00ea;

    public static int provider_failed = 0x7f0c00eb;

    public static int recalculate = 0x7f0c00ee;

    public static int recalculate_now = 0x7f0c00ef;

    public static int recent = 0x7f0c00f0;

    public static int recenter = 0x7f0c00f1;

    public static int recovery_help = 0x7f0c00f2;

    public static int recurring = 0x7f0c00f3;

    public static int remove = 0x7f0c00f4;

    public static int reorder_help = 0x7f0c00f5;

    public static int report_age = 0x7f0c00f6;

    public static int report_cancelled = 0x7f0c00f7;

    public static int report_closure = 0x7f0c00f8;

    public static int report_confirmations = 0x7f0c00f9;

    public static int report_confirmed = 0x7f0c00fa;

    public static int report_crash = 0x7f0c00fb;

    public static int report_event = 0x7f0c00fc;

    public static int report_failed = 0x7f0c00fd;

    public static int report_fix_needed = 0x7f0c00fe;

    public static int report_gone = 0x7f0c00ff;

    public static int report_hazard = 0x7f0c0100;

    public static int report_location_help = 0x7f0c0101;

    public static int report_pending = 0x7f0c0102;

    public static int report_police = 0x7f0c0103;

    public static int report_sent = 0x7f0c0104;

    public static int report_there = 0x7f0c00ec;

    public static int report_traffic = 0x7f0c0105;

    public static int report_unverified = 0x7f0c0106;

    public static int reroute_failed = 0x7f0c0107;

    public static int rerouting = 0x7f0c0108;

    public static int restore = 0x7f0c0109;

    public static int restore_help = 0x7f0c010a;

    public static int retry = 0x7f0c010b;

    public static int reverse = 0x7f0c010c;

    public static int romanian = 0x7f0c010d;

    public static int route_actions = 0x7f0c010e;

    public static int route_details = 0x7f0c010f;

    public static int route_lock = 0x7f0c0110;

    public static int route_lock_help = 0x7f0c0111;

    public static int route_locked = 0x7f0c0112;

    public static int route_manual = 0x7f0c0113;

    public static int route_options = 0x7f0c0114;

    public static int route_recalculated = 0x7f0c0115;

    public static int route_recovery = 0x7f0c0116;

    public static int save = 0x7f0c0117;

    public static int save_parking = 0x7f0c0118;

    public static int save_place = 0x7f0c0119;

    public static int save_trip = 0x7f0c011a;

    public static int saved = 0x7f0c011b;

    public static int saved_places = 0x7f0c011c;

    public static int saved_success = 0x7f0c011d;

    public static int saved_trips = 0x7f0c011e;

    public static int search_hint = 0x7f0c011f;

    public static int search_maps = 0x7f0c0120;

    public static int search_not_configured = 0x7f0c0121;

    public static int search_subtitle = 0x7f0c0122;

    public static int selected_on_map = 0x7f0c0124;

    public static int send_link = 0x7f0c0125;

    public static int send_report = 0x7f0c0126;

    public static int set_home_first = 0x7f0c0127;

    public static int set_start = 0x7f0c0128;

    public static int settings = 0x7f0c0129;

    public static int share_destination = 0x7f0c012a;

    public static int share_drive = 0x7f0c012b;

    public static int share_drive_help = 0x7f0c012c;

    public static int share_fix_needed = 0x7f0c012d;

    public static int share_local_only = 0x7f0c012e;

    public static int sharing_active = 0x7f0c012f;

    public static int sharing_delayed = 0x7f0c0130;

    public static int shopping = 0x7f0c0131;

    public static int show_details = 0x7f0c0132;

    public static int simulate = 0x7f0c0133;

    public static int simulation = 0x7f0c0134;

    public static int skip_stop = 0x7f0c0135;

    public static int speed_bump = 0x7f0c0137;

    public static int speed_camera = 0x7f0c0138;

    public static int speed_limit = 0x7f0c0139;

    public static int speed_limit_short = 0x7f0c013a;

    public static int speed_limit_unknown = 0x7f0c013b;

    public static int stale_gps = 0x7f0c013c;

    public static int start_failed = 0x7f0c013d;

    public static int start_navigation = 0x7f0c013e;

    public static int start_sharing = 0x7f0c013f;

    public static int start_too_far = 0x7f0c0140;

    public static int still_there = 0x7f0c0145;

    public static int stop_charging = 0x7f0c0146;

    public static int stop_food = 0x7f0c0147;

    public static int stop_fuel = 0x7f0c0148;

    public static int stop_minutes = 0x7f0c0149;

    public static int stop_parking = 0x7f0c014a;

    public static int stop_preview_expired = 0x7f0c014b;

    public static int stop_progress = 0x7f0c014c;

    public static int stop_sharing = 0x7f0c014d;

    public static int stops_recovery = 0x7f0c014e;

    public static int storage_error = 0x7f0c014f;

    public static int system_theme = 0x7f0c0151;

    public static int threshold_help = 0x7f0c0154;

    public static int threshold_unavailable = 0x7f0c0155;

    public static int time_to_leave = 0x7f0c0156;

    public static int timeout = 0x7f0c0157;

    public static int tolls = 0x7f0c0158;

    public static int tools_simulation = 0x7f0c0159;

    public static int travel_tools = 0x7f0c015c;

    public static int trip_actions = 0x7f0c015d;

    public static int trip_name = 0x7f0c015e;

    public static int trip_planner = 0x7f0c015f;

    public static int trip_stop_count = 0x7f0c0160;

    public static int trips = 0x7f0c0161;

    public static int turn_count = 0x7f0c0162;

    public static int turn_on_location = 0x7f0c0163;

    public static int undo = 0x7f0c0164;

    public static int unmute = 0x7f0c0165;

    public static int untitled_trip = 0x7f0c0166;

    public static int use_new_route = 0x7f0c015a;

    public static int use_this_route = 0x7f0c0167;

    public static int voice = 0x7f0c0168;

    public static int voice_commands = 0x7f0c0169;

    public static int voice_display = 0x7f0c016a;

    public static int voice_recognition_unavailable = 0x7f0c016b;

    public static int voice_unavailable = 0x7f0c016c;

    public static int vote_nearby = 0x7f0c016d;

    public static int vote_thanks = 0x7f0c016e;

    public static int waiting_gps = 0x7f0c016f;

    public static int waypoint_limit = 0x7f0c0170;

    public static int welcome = 0x7f0c0171;

    public static int where_to = 0x7f0c0172;
  }

  public static final class style {
    private style() {
    }

    // Style resource IDs and names.
    public static int Theme_PrileDex = 0x7f0d000e;
  }

  public static final class xml {
    private xml() {
    }

    public static int automotive_app_desc = 0x7f0f0000;

    public static int backup_rules = 0x7f0f0001;

    public static int data_extraction_rules = 0x7f0f0002;
  }
}
