package jp.co.cyberagent.miami;

public final class R {
    private R() {}
    public static final class anim {
        /**  Fade in animation 
         */
        public static int fadein = 2130771984;
        /**  Fade out animation 
         */
        public static int fadeout = 2130771985;
        /**  Activity animation 
         */
        public static int hide_ad_activity = 2130771987;
        /**  Modal animation 
         */
        public static int hide_modal = 2130771988;
        public static int rotate_discrosure = 2130771989;
        /**  Activity animation 
         */
        public static int show_ad_activity = 2130771990;
        /**  Modal animation 
         */
        public static int show_modal = 2130771991;

        private anim() {}
    }

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903042;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903043;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903044;

        private array() {}
    }

    public static final class attr {
        public static int assetName = 2130968661;
        public static int panEnabled = 2130968938;
        public static int quickScaleEnabled = 2130968957;
        public static int src = 2130968990;
        public static int tileBackgroundColor = 2130969074;
        public static int zoomEnabled = 2130969111;

        private attr() {}
    }

    public static final class color {
        public static int ALPHA20_DARK_STRONG = 2131099648;
        public static int ALPHA_BLACK = 2131099649;
        public static int ALPHA_DARK_STRONG = 2131099650;
        public static int ALPHA_WHITE = 2131099651;
        public static int AMEBA_GREEN = 2131099652;
        public static int BLACK = 2131099653;
        public static int DARK_BASIC = 2131099654;
        public static int DARK_STRONG = 2131099655;
        public static int DARK_STRONGER = 2131099656;
        public static int DARK_WEAK = 2131099657;
        public static int GRAY = 2131099658;
        public static int HIGHLIGHT_CLOUD = 2131099659;
        public static int HIGHLIGHT_EMERALD = 2131099660;
        public static int HIGHLIGHT_LEMON = 2131099661;
        public static int HIGHLIGHT_SKY = 2131099662;
        public static int HIGHLIGHT_SNOW = 2131099663;
        public static int HIGHLIGHT_SUNSHINE = 2131099664;
        public static int HIGHLIGHT_TURQUOISE = 2131099665;
        public static int HIGHLIGHT_WATER = 2131099666;
        public static int LIGHT_BASIC = 2131099667;
        public static int LIGHT_DISABLE = 2131099668;
        public static int LIGHT_STRONG = 2131099669;
        public static int LIGHT_WEAK = 2131099670;
        public static int MEDIUMDARK_BASIC = 2131099671;
        public static int MEDIUMDARK_STRONG = 2131099672;
        public static int MEDIUMDARK_WEAK = 2131099673;
        public static int MIAMI_BLACK = 2131099674;
        public static int MIAMI_BLUE = 2131099675;
        public static int MIAMI_CHERRY = 2131099676;
        public static int MIAMI_CHERRY_DARK = 2131099677;
        public static int MIAMI_CYAN = 2131099678;
        public static int MIAMI_EMERALD = 2131099679;
        public static int MIAMI_EMERALD_DARK = 2131099680;
        public static int MIAMI_GOLD = 2131099681;
        public static int MIAMI_GOLD_DARK = 2131099682;
        public static int MIAMI_GREEN = 2131099683;
        public static int MIAMI_LEAF = 2131099684;
        public static int MIAMI_ORANGE = 2131099685;
        public static int MIAMI_PINK = 2131099686;
        public static int MIAMI_PURPLE = 2131099687;
        public static int MIAMI_RED = 2131099688;
        public static int MIAMI_ROSE = 2131099689;
        public static int MIAMI_ROSE_DARK = 2131099690;
        public static int MIAMI_SKY = 2131099691;
        public static int MIAMI_SKY_DARK = 2131099692;
        public static int MIAMI_YELLOW = 2131099693;
        public static int MIST_BLUE = 2131099694;
        public static int MIST_CHERRY = 2131099695;
        public static int MIST_EMERALD = 2131099696;
        public static int MIST_GOLD = 2131099697;
        public static int MIST_ORANGE = 2131099698;
        public static int MIST_PURPLE = 2131099699;
        public static int MIST_ROSE = 2131099700;
        public static int MIST_SKY = 2131099701;
        public static int MIST_WATER = 2131099702;
        public static int SKY_EVENING_BOTTOM = 2131099703;
        public static int SKY_EVENING_TOP = 2131099704;
        public static int SKY_NIGHT_BOTTOM = 2131099705;
        public static int SKY_NIGHT_TOP = 2131099706;
        public static int SKY_NOON_BOTTOM = 2131099707;
        public static int SKY_NOON_TOP = 2131099708;
        public static int TRANSPARENT = 2131099709;
        public static int V2_ALPHA10_DARK_STRONGER = 2131099710;
        public static int V2_ALPHA10_DARK_WEAK = 2131099711;
        public static int V2_DARK_STRONGER = 2131099712;
        public static int V2_DARK_WEAK = 2131099713;
        public static int V2_HIGHLIGHT_CLOUD = 2131099714;
        public static int V2_LIGHT_BASIC = 2131099715;
        public static int V2_LIGHT_DISABLE = 2131099716;
        public static int V2_LIGHT_MEDIUM = 2131099717;
        public static int V2_LIGHT_STRONG = 2131099718;
        public static int V2_LIGHT_WEAK = 2131099719;
        public static int V2_MEDIUMDARK_BASIC = 2131099720;
        public static int V2_MEDIUMDARK_STRONG = 2131099721;
        public static int V2_MEDIUMDARK_WEAK = 2131099722;
        public static int V2_MIAMI_EMERALD = 2131099723;
        public static int V2_MIAMI_EMERALD_DARK = 2131099724;
        public static int V2_MIAMI_ROSE_DARK = 2131099725;
        public static int V2_WHITE = 2131099726;
        public static int WHITE = 2131099727;
        public static int button_border = 2131099805;
        public static int button_icon_basic = 2131099806;
        public static int button_icon_light = 2131099807;
        public static int tab_title = 2131099912;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165259;
        public static int activity_vertical_margin = 2131165260;
        public static int bar_border_height = 2131165316;
        public static int bar_content_height = 2131165317;
        public static int bar_height = 2131165318;
        public static int button_border_width = 2131165321;
        public static int button_radius = 2131165322;
        public static int coordinate_action_empty_icon_size = 2131165333;
        public static int coordinate_action_grid_width = 2131165334;
        public static int coordinate_action_height = 2131165335;
        public static int coordinate_action_width = 2131165336;
        public static int coordinates_action_category_bg_radius = 2131165337;
        public static int coordinates_action_category_height = 2131165338;
        public static int coordinates_action_content_width = 2131165339;
        public static int coordinates_action_empty_icon_text_size = 2131165340;
        public static int coordinates_action_name_text_size = 2131165341;
        public static int end_time_text_size = 2131165389;
        public static int go_to_dressup_text_size = 2131165394;
        public static int go_to_shop_text_size = 2131165395;
        public static int grid_space = 2131165396;
        public static int inner_margin = 2131165404;
        public static int input_fullscreen_cancelbutton_text_height = 2131165405;
        public static int input_fullscreen_cancelbutton_text_top_margin = 2131165406;
        public static int input_fullscreen_cancelbutton_text_width = 2131165407;
        public static int input_fullscreen_cancelbutton_width = 2131165408;
        public static int input_fullscreen_enterbutton_height = 2131165409;
        public static int input_fullscreen_enterbutton_width = 2131165410;
        public static int input_fullscreen_header_height = 2131165411;
        public static int input_fullscreen_header_side_margin = 2131165412;
        public static int keyboard_bg_height = 2131165416;
        public static int length_textlabel_unit_width = 2131165417;
        public static int new_icon_height = 2131165466;
        public static int new_icon_text_size = 2131165467;
        public static int new_icon_width = 2131165468;
        public static int picture_picker_assetgroup_row_height = 2131165484;
        public static int picture_picker_assetgroup_row_padding = 2131165485;
        public static int picture_picker_cancelbutton_text_height = 2131165486;
        public static int picture_picker_cancelbutton_text_top_margin = 2131165487;
        public static int picture_picker_cancelbutton_text_width = 2131165488;
        public static int picture_picker_cancelbutton_width = 2131165489;
        public static int picture_picker_empty_sub_title_text_size = 2131165490;
        public static int picture_picker_empty_title_text_size = 2131165491;
        public static int picture_picker_enterbutton_height = 2131165492;
        public static int picture_picker_enterbutton_width = 2131165493;
        public static int picture_picker_grid_width = 2131165494;
        public static int picture_picker_header_height = 2131165495;
        public static int picture_picker_header_side_margin = 2131165496;
        public static int play_icon_margin = 2131165497;
        public static int play_icon_size = 2131165498;
        public static int play_icon_text_size = 2131165499;
        public static int play_icon_text_view_size = 2131165500;
        public static int rule_of_third_highlight_width = 2131165501;
        public static int rule_of_third_shadow_width = 2131165502;
        public static int send_button_height = 2131165503;
        public static int send_button_width = 2131165504;
        public static int side_margin = 2131165505;
        public static int sticker_frame_height = 2131165506;
        public static int sticker_grid_width = 2131165507;
        public static int sticker_height = 2131165508;
        public static int sticker_image_height = 2131165509;
        public static int sticker_image_width = 2131165510;
        public static int sticker_tab_frame_height = 2131165511;
        public static int sticker_width = 2131165512;
        public static int suggestion_cell_thumbnail_area_size = 2131165517;
        public static int tab_border = 2131165518;
        public static int tab_horizontal_border = 2131165519;
        public static int tab_icon_text_size = 2131165520;
        public static int tab_indicator_height = 2131165521;
        public static int tab_title_text_size = 2131165522;

        private dimen() {}
    }

    public static final class drawable {
        public static int button_basic_bg = 2131230956;
        public static int button_basic_text = 2131230957;
        public static int button_bg = 2131230958;
        public static int button_border_bg = 2131230959;
        public static int button_icon_dark_bg = 2131230960;
        public static int button_icon_light_bg = 2131230961;
        public static int button_text = 2131230962;
        public static int button_weak_bg = 2131230963;
        public static int circular_progress_bar = 2131230964;
        public static int coordinate_action_bg = 2131230984;
        public static int dotted_divider = 2131230991;
        public static int edit_text = 2131230992;
        public static int edittext_cursor = 2131230993;
        public static int event_panel_close = 2131230994;
        public static int highlight_sticker_bg = 2131230997;
        public static int icon = 2131231004;
        public static int icon_background = 2131231005;
        public static int icon_foreground = 2131231006;
        public static int icon_round = 2131231007;
        public static int notification_icon = 2131231018;
        public static int official_badge_bg = 2131231024;
        public static int picture_picker_assetgroup_row_bg = 2131231027;
        public static int picture_picker_thumbnail_selected_indicator = 2131231028;
        public static int play_icon_bg = 2131231029;
        public static int sticker_bg = 2131231030;
        public static int sticker_button_bg = 2131231031;
        public static int sticker_grid_bg = 2131231032;
        public static int suggestion_list_bg = 2131231033;
        public static int suggestion_list_cell_bg = 2131231034;
        public static int tab_base_bg = 2131231035;
        public static int tab_divider = 2131231036;
        public static int tab_indicator_bg = 2131231037;
        public static int tab_title_bg = 2131231038;
        public static int user_dummy_thumbnail_bg = 2131231234;
        public static int user_thumbnail_bg = 2131231235;

        private drawable() {}
    }

    public static final class id {
        public static int action_coordinate_image = 2131361841;
        public static int action_name = 2131361849;
        public static int assetgroup_list = 2131361933;
        public static int clock_icon = 2131361957;
        public static int cocos_content_root_view = 2131361958;
        public static int communication_suggestible_input_fullscreen_listview = 2131361960;
        public static int communication_suggestible_input_fullscreen_scroll = 2131361961;
        public static int communivation_suggestion_hashtag = 2131361962;
        public static int dummy_header = 2131361980;
        public static int end_time_text = 2131361985;
        public static int go_to_dressup = 2131362009;
        public static int go_to_shop = 2131362010;
        public static int hashtag_icon_text = 2131362012;
        public static int icon_text_area = 2131362018;
        public static int icon_text_separator = 2131362019;
        public static int icontext = 2131362020;
        public static int indicator = 2131362025;
        public static int input_fullscreen = 2131362027;
        public static int input_fullscreen_cancel = 2131362028;
        public static int input_fullscreen_cancel_text = 2131362029;
        public static int input_fullscreen_content = 2131362030;
        public static int input_fullscreen_enter = 2131362031;
        public static int input_fullscreen_header = 2131362032;
        public static int input_fullscreen_scroll = 2131362033;
        public static int input_fullscreen_shadow = 2131362034;
        public static int input_fullscreen_text = 2131362035;
        public static int input_suggestible_fullscreen_text = 2131362036;
        public static int is_beginner_icon_text = 2131362039;
        public static int is_friend_icon_text = 2131362040;
        public static int new_icon = 2131362072;
        public static int official_badge = 2131362078;
        public static int picture_picker = 2131362087;
        public static int picture_picker_asset_group_name = 2131362088;
        public static int picture_picker_assetgroup_content_count = 2131362089;
        public static int picture_picker_assetgroup_disclosure = 2131362090;
        public static int picture_picker_assetgroup_name_container = 2131362091;
        public static int picture_picker_assetgroup_thumbnail = 2131362092;
        public static int picture_picker_cancel = 2131362093;
        public static int picture_picker_cancel_text = 2131362094;
        public static int picture_picker_content_top_border = 2131362095;
        public static int picture_picker_disclosure = 2131362096;
        public static int picture_picker_empty_message = 2131362097;
        public static int picture_picker_enter = 2131362098;
        public static int picture_picker_header = 2131362099;
        public static int picture_picker_preview = 2131362100;
        public static int picture_picker_preview_container = 2131362101;
        public static int picture_picker_thumbnail = 2131362102;
        public static int picture_picker_thumbnail_grid = 2131362103;
        public static int picture_picker_thumbnail_selected_indicator = 2131362104;
        public static int play_icon = 2131362106;
        public static int sticker = 2131362162;
        public static int sticker_frame = 2131362163;
        public static int sticker_grid = 2131362164;
        public static int sticker_image = 2131362165;
        public static int sticker_progress = 2131362166;
        public static int sticker_tab_frame = 2131362167;
        public static int sticker_viewpager = 2131362168;
        public static int suggestion_mention = 2131362172;
        public static int tab_icon = 2131362175;
        public static int tab_title = 2131362176;
        public static int tag_name = 2131362181;
        public static int tag_thumbail_area = 2131362187;
        public static int thumbnail = 2131362203;
        public static int thumbnail_progress = 2131362204;
        public static int thumbnail_rule_of_third_indicator = 2131362205;
        public static int user_dummy_icon_text = 2131362224;
        public static int user_dummy_thumbnail_bg = 2131362225;
        public static int user_name = 2131362226;
        public static int user_thumbail = 2131362227;
        public static int user_thumbnail_area = 2131362228;
        public static int user_thumbnail_bg = 2131362229;
        public static int user_thumbnail_progress = 2131362230;

        private id() {}
    }

    public static final class layout {
        public static int asset_group_list = 2131558446;
        public static int asset_group_list_row = 2131558447;
        public static int communication_suggestible_input_fullscreen = 2131558450;
        /**  [Communication] 
         */
        public static int communication_suggestion_hashtag = 2131558451;
        public static int communication_suggestion_mention = 2131558452;
        public static int coordinate_action = 2131558453;
        public static int coordinate_action_empty = 2131558454;
        public static int coordinate_action_grid = 2131558455;
        public static int history_sticker_empty = 2131558472;
        /**  [Input] 
         */
        public static int input_fullscreen = 2131558473;
        public static int input_fullscreen_header = 2131558474;
        /**  Button
 
 ********************************************/
        public static int miami_button = 2131558494;
        public static int miami_button_weak = 2131558495;
        public static int miami_icon_button = 2131558496;
        public static int miami_icon_button_gray = 2131558497;
        public static int picture_picker = 2131558516;
        public static int picture_picker_empty_message = 2131558517;
        public static int picture_picker_header = 2131558518;
        public static int picture_picker_thumbnail_cell = 2131558519;
        public static int play_icon = 2131558520;
        /**  [Sticker] 
         */
        public static int sticker = 2131558524;
        public static int sticker_component = 2131558525;
        public static int sticker_grid = 2131558526;
        public static int sticker_pager = 2131558527;
        public static int sticker_tab = 2131558528;
        public static int tab_title = 2131558530;

        private layout() {}
    }

    public static final class raw {
        public static int push = 2131755015;
        public static int title_new_cut = 2131755016;

        private raw() {}
    }

    public static final class string {
        public static int ACTION_COORD = 2131820544;
        public static int AREA = 2131820545;
        public static int ARROW_LINE = 2131820546;
        public static int BACK = 2131820547;
        public static int BEGINNER = 2131820548;
        public static int BELL = 2131820549;
        public static int BG_BLESS = 2131820550;
        public static int BIRTHDAY = 2131820551;
        public static int BOOK_OPEN = 2131820552;
        public static int CAMERA = 2131820553;
        public static int CHANGE_AVATAR = 2131820554;
        public static int CHAR_P = 2131820555;
        public static int CHECKED = 2131820556;
        public static int CINEMA = 2131820557;
        public static int CLOCK = 2131820558;
        public static int CLOSE = 2131820559;
        public static int CMC = 2131820560;
        public static int COLON = 2131820561;
        public static int COLORS = 2131820562;
        public static int COMMA = 2131820563;
        public static int COMMENT = 2131820564;
        public static int DECORATION = 2131820565;
        public static int DELETE = 2131820566;
        public static int EAT = 2131820567;
        public static int EDIT = 2131820568;
        public static int EMPTY = 2131820569;
        public static int EVENT = 2131820570;
        public static int EXCLAMATION = 2131820571;
        public static int EXCLAMATION_WARNING = 2131820572;
        public static int FACE = 2131820573;
        public static int FACE_BEARD = 2131820574;
        public static int FACE_CHEEK = 2131820575;
        public static int FACE_EYEBROWS = 2131820576;
        public static int FACE_EYES = 2131820577;
        public static int FACE_HAIR_BACK = 2131820578;
        public static int FACE_HAIR_FRONT = 2131820579;
        public static int FACE_LINE = 2131820580;
        public static int FACE_MOUTH = 2131820581;
        public static int FACE_NOSE = 2131820582;
        public static int FACE_OPTION = 2131820583;
        public static int FLAG = 2131820584;
        public static int FLAG_SALE = 2131820585;
        public static int FLOWER = 2131820586;
        public static int FOLLOW = 2131820587;
        public static int FOREFINGER = 2131820588;
        public static int FRIEND = 2131820589;
        public static int FUNNY = 2131820590;
        public static int GACHA = 2131820591;
        public static int GIFT = 2131820592;
        public static int GLOBE = 2131820593;
        public static int GOLD = 2131820594;
        public static int GRID = 2131820595;
        public static int GROUP = 2131820596;
        public static int HAND = 2131820597;
        public static int HEART = 2131820598;
        public static int HINT = 2131820599;
        public static int HISTORY = 2131820600;
        public static int HOME = 2131820601;
        public static int HOUSES = 2131820602;
        public static int INTERIOR_CUBE = 2131820603;
        public static int INTERIOR_FLOOR = 2131820604;
        public static int INTERIOR_FURNITURE = 2131820605;
        public static int INTERIOR_OTHER = 2131820606;
        public static int INTERIOR_WALL = 2131820607;
        public static int INTERIOR_WINDOW = 2131820608;
        public static int JEWEL = 2131820609;
        public static int KEY = 2131820610;
        public static int KEYBOARD = 2131820611;
        public static int LETTER = 2131820612;
        public static int LIST = 2131820613;
        public static int LIST_CHECK = 2131820614;
        public static int LIST_QUEST = 2131820615;
        public static int LIST_SUB = 2131820616;
        public static int LOCK = 2131820617;
        public static int MENTION = 2131820618;
        public static int MENU = 2131820619;
        public static int MIAMI_FONT_PATH = 2131820620;
        public static int MIAMI_PACKAGE = 2131820621;
        public static int MINUS = 2131820622;
        public static int MORE = 2131820623;
        public static int MOVE_HORIZONTAL = 2131820624;
        public static int MOVE_VERTICAL = 2131820625;
        public static int NEWS = 2131820626;
        public static int NEXT = 2131820627;
        public static int NICE = 2131820628;
        public static int PARTY = 2131820629;
        public static int PAUSE = 2131820630;
        public static int PERCENT = 2131820631;
        public static int PLUS = 2131820632;
        public static int POCKET = 2131820633;
        public static int POPUP = 2131820634;
        public static int PROFILE = 2131820635;
        public static int PUT = 2131820636;
        public static int QUAVER = 2131820637;
        public static int QUESTION = 2131820638;
        public static int RANDOM = 2131820639;
        public static int RANKING = 2131820640;
        public static int READ_MORE = 2131820641;
        public static int RELOAD = 2131820642;
        public static int REPOST = 2131820643;
        public static int ROOM = 2131820644;
        public static int SEARCH = 2131820645;
        public static int SEND = 2131820646;
        public static int SEND_BUTTON = 2131820647;
        public static int SEND_DEACTIVE = 2131820648;
        public static int SETTING = 2131820649;
        public static int SEURAT_FONT_PATH = 2131820650;
        public static int SHARE = 2131820651;
        public static int SHOP = 2131820652;
        public static int SLASH = 2131820653;
        public static int STAMP = 2131820654;
        public static int STAR = 2131820655;
        public static int STUDIO = 2131820656;
        public static int TAG = 2131820657;
        public static int TAG_CLEAR = 2131820658;
        public static int TAG_HOT = 2131820659;
        public static int TAG_NEW = 2131820660;
        public static int TAG_OK = 2131820661;
        public static int TALK = 2131820662;
        public static int TALK_GROUP = 2131820663;
        public static int TICKET = 2131820664;
        public static int TROPHY = 2131820665;
        public static int TWINKLE = 2131820666;
        public static int UP = 2131820667;
        public static int USER = 2131820668;
        public static int WEAR_ACCESSORY = 2131820669;
        public static int WEAR_BOTTOMS = 2131820670;
        public static int WEAR_GOODS = 2131820671;
        public static int WEAR_HEAD = 2131820672;
        public static int WEAR_SETUP = 2131820673;
        public static int WEAR_SHOES = 2131820674;
        public static int WEAR_TOPS = 2131820675;
        public static int WEAR_WIG = 2131820676;
        public static int achievement_1 = 2131820716;
        public static int achievement_2 = 2131820717;
        public static int achievement_3 = 2131820718;
        public static int achievement_4 = 2131820719;
        public static int achievement_5 = 2131820720;
        public static int app_id = 2131820780;
        public static int close = 2131820797;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820798;
        public static int coordinate_action_empty_label1 = 2131820817;
        public static int coordinate_action_empty_label2 = 2131820818;
        public static int default_notification_channel_id = 2131820820;
        public static int default_notification_channel_name = 2131820821;
        public static int default_web_client_id = 2131820822;
        public static int firebase_database_url = 2131820829;
        public static int gcm_defaultSenderId = 2131820830;
        public static int go_to_dressup = 2131820831;
        public static int go_to_permission_settings = 2131820832;
        public static int go_to_shop = 2131820833;
        public static int google_api_key = 2131820834;
        public static int google_app_id = 2131820835;
        public static int google_crash_reporting_api_key = 2131820836;
        public static int google_storage_bucket = 2131820837;
        public static int history_sticker_empty_label1 = 2131820839;
        public static int history_sticker_empty_label2 = 2131820840;
        public static int open_as = 2131820855;
        public static int package_name = 2131820856;
        public static int picture = 2131820862;
        public static int project_id = 2131820863;
        /**  Permit Dialog 
         */
        public static int storage_read_denied_dialog_message = 2131820873;
        public static int storage_read_denied_dialog_title = 2131820874;
        public static int storage_write_denied_dialog_message = 2131820875;
        public static int storage_write_denied_dialog_title = 2131820876;
        public static int tt_request_permission_descript_external_storage = 2131820975;
        public static int tt_request_permission_descript_location = 2131820976;
        public static int tt_request_permission_descript_read_phone_state = 2131820977;

        private string() {}
    }

    public static final class style {
        public static int AdActivityAnimation = 2131886080;
        public static int AdActivityTheme = 2131886081;
        public static int MiamiTheme = 2131886314;

        private style() {}
    }

    public static final class styleable {
        public static int SubsamplingScaleImageView_assetName = 0;
        public static int SubsamplingScaleImageView_panEnabled = 1;
        public static int SubsamplingScaleImageView_quickScaleEnabled = 2;
        public static int SubsamplingScaleImageView_src = 3;
        public static int SubsamplingScaleImageView_tileBackgroundColor = 4;
        public static int SubsamplingScaleImageView_zoomEnabled = 5;
        public static int[] SubsamplingScaleImageView = {2130968661, 2130968938, 2130968957, 2130968990, 2130969074, 2130969111};

        private styleable() {}
    }

    public static final class xml {
        public static int paths = 2132017156;

        private xml() {}
    }

}
