package com.pelratia.gallery;

public final class R {

    public static final class anim {
        public static int fade_in = 2130968577;
    }

    public static final class array {
        public static int countries = 2131427328;
    }

    public static final class attr {
        public static int dividerWidth = 2130771991;
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131230745;
        public static int image_height = 2131230740;
        public static int image_height_with_padding = 2131230744;
        public static int image_padding_default = 2131230741;
        public static int image_padding_thick = 2131230742;
        public static int image_width = 2131230739;
        public static int image_width_with_padding = 2131230743;
    }

    public static final class drawable {
        public static int folder_icon = 2130837731;
        public static int ic_launcher = 2130837746;
        public static int image_item = 2130837751;
        public static int image_item_rounded = 2130837752;
        public static int image_item_thick_border = 2130837753;
        public static int image_item_unavailable = 2130837754;
        public static int multiselect_overlay = 2130837793;
        public static int play_symbol = 2130837802;
        public static int print_area_landscape = 2130837811;
        public static int print_area_portrait = 2130837812;
        public static int print_area_square = 2130837814;
        public static int progress_drawable = 2130837834;
        public static int progressbar = 2130837838;
        public static int rounded_corners = 2130837860;
        public static int rounded_imageview_noborder = 2130837862;
    }

    public static final class id {
        public static int Rl_square = 2131362257;
        public static int action_settings = 2131362414;
        public static int fragment_bucket_view = 2131362047;
        public static int fragment_scroll_page_imageview = 2131362227;
        public static int fragment_scroll_page_imageview_fitinside_landscape = 2131362235;
        public static int fragment_scroll_page_imageview_fitinside_portrait = 2131362237;
        public static int fragment_scroll_page_imageview_landscape = 2131362229;
        public static int fragment_scroll_page_imageview_polaroid_landscape = 2131362233;
        public static int fragment_scroll_page_imageview_polaroid_portrait = 2131362231;
        public static int fragment_scroll_page_imageview_portrait = 2131362228;
        public static int fragment_scroll_page_layout_fitinside_landscape = 2131362234;
        public static int fragment_scroll_page_layout_fitinside_portrait = 2131362236;
        public static int fragment_scroll_page_layout_nonpolaroid = 2131362226;
        public static int fragment_scroll_page_layout_polaroid_landscape = 2131362232;
        public static int fragment_scroll_page_layout_polaroid_portrait = 2131362230;
        public static int frame_playButton = 2131362260;
        public static int gallery_gridview_date = 2131362264;
        public static int gallery_gridview_layout_bucket_grid = 2131362262;
        public static int gallery_gridview_layout_grid = 2131362265;
        public static int gallery_placeholder = 2131362046;
        public static int gallery_scroll_images = 2131362266;
        public static int headerText = 2131362256;
        public static int imageview_frame = 2131362258;
        public static int imageview_overlay = 2131362259;
        public static int imageview_thumbnail = 2131362254;
        public static int progress_gallery = 2131362263;
        public static int text_item = 2131362255;
        public static int textview_thumbnail = 2131362268;
        public static int video_icon = 2131362261;
        public static int viewpager_gallery_scroll = 2131362267;
    }

    public static final class layout {
        public static int fragment_scroll_page = 2130903105;
        public static int gallery_activity_main = 2130903112;
        public static int gallery_bucket_view = 2130903113;
        public static int gallery_folder_item = 2130903114;
        public static int gallery_header_date_view = 2130903115;
        public static int gallery_header_empty_view = 2130903116;
        public static int gallery_header_month_view = 2130903117;
        public static int gallery_image_item = 2130903118;
        public static int gallery_image_item_rounded = 2130903119;
        public static int gallery_image_item_scroll = 2130903120;
        public static int gallery_layout_bucket_grid = 2130903121;
        public static int gallery_layout_date_grid = 2130903122;
        public static int gallery_layout_month_grid = 2130903123;
        public static int gallery_layout_normal_grid = 2130903124;
        public static int gallery_layout_scroll = 2130903125;
        public static int gallery_main = 2130903126;
        public static int gallery_month_item = 2130903127;
    }

    public static final class menu {
        public static int main = 2131558401;
    }

    public static final class string {
        public static int action_settings = 2131099666;
        public static int app_name = 2131099665;
        public static int hello_world = 2131099667;
    }

    public static final class style {
        public static int AppBaseTheme = 2131296277;
        public static int AppTheme = 2131296278;
    }

    public static final class styleable {
        public static final int[] HorizontalListView = new int[]{16842976, 16843049, 16843685, 2130771991};
        public static int HorizontalListView_android_divider = 1;
        public static int HorizontalListView_android_fadingEdgeLength = 0;
        public static int HorizontalListView_android_requiresFadingEdge = 2;
        public static int HorizontalListView_dividerWidth = 3;
    }
}
