/*
 * Holds fixed integer identifiers, grouped by kind into nested classes, which other code uses in
 * place of names. Outside Styleable, every value has the top byte 0x7f. The second byte is one
 * value per nested class, running from 0x01 (Attr) to 0x0e (Id). The low two bytes give the
 * entry's position within its kind, so 0x7f070004 is entry 4 of the kind marked 0x07. Styleable is
 * the only class that builds on other members: its arrays collect Attr values, and its small index
 * constants give positions inside those arrays.
 */
package unnamed;

/**
 * Serves only as a namespace, so a value is read as ResourceIds.Color.green without creating any
 * instance. Each int field here is static final and set from a literal, which makes it a Java
 * compile-time constant. Java copies such a value into every class that reads it, so a changed
 * number reaches those classes only when they are recompiled. The same rule lets these fields
 * serve as switch case labels. The int[] fields in Styleable are not constants; they are read at
 * run time.
 */
public final class ResourceIds{
  /**
   * Animation group, type byte 0x04. Its twelve fields take indices 0x0000 to 0x000b in the order
   * written, so a field's value can be read off its position. For example, push_down is the sixth
   * field, which gives index 5 and the value 0x7f040005.
   */
  public static final class Anim{
    /**
     * Index 0 of its kind. 0x7f040000 differs from Attr.frontImageWidth (0x7f010000) only in the
     * second byte, so the type byte is what keeps the first entries of different kinds apart.
     */
    public static final int bubble_scale = 0x7f040000;
    public static final int bubble_scale_finish = 0x7f040001;
    public static final int fade_in = 0x7f040002;
    /**
     * Consecutive with fade_in (index 2). This entry is 3, so 0x7f040003 − 0x7f040002 = 1:
     * neighbours in this group differ by exactly one.
     */
    public static final int fade_out = 0x7f040003;
    public static final int mute_notice_transition = 0x7f040004;
    public static final int push_down = 0x7f040005;
    public static final int push_up = 0x7f040006;
    public static final int rotate = 0x7f040007;
    public static final int slide_left_in = 0x7f040008;
    public static final int slide_left_out = 0x7f040009;
    /**
     * The hexadecimal digits a and b are 10 and 11, so zoom_enter and zoom_exit are the eleventh
     * and twelfth animation entries and close the group at 0x7f04000b.
     */
    public static final int zoom_enter = 0x7f04000a;
    public static final int zoom_exit = 0x7f04000b;
  }
  /**
   * Arrays use type byte 0x0c.
   */
  public static final class Array{
    /**
     * Index 0 of the array kind. Type byte 0x0c sits between StringRes (0x0b) and Style (0x0d), so
     * a value starting 0x7f0c can never equal a string or style value.
     */
    public static final int connection_status = 0x7f0c0000;
    /**
     * Second and last array entry, index 1. The group therefore spans only 0x7f0c0000 to
     * 0x7f0c0001.
     */
    public static final int array_talk_style = 0x7f0c0001;
  }
  /**
   * Attribute group, type byte 0x01, with 26 fields numbered 0x0000 to 0x0019 in the order
   * written. These are the values the Styleable arrays collect. Together those arrays hold 4 + 7 +
   * 13 + 2 = 26 elements, covering 0x7f010000 through 0x7f010019 with no gap and no repeat. So
   * each attribute here appears in exactly one Styleable array.
   */
  public static final class Attr{
    /**
     * Element 0 of Styleable.Flip3dView, which is why Styleable.Flip3dView_frontImageWidth is 0.
     * The next three attributes fill positions 1 to 3 of that array in the same order.
     */
    public static final int frontImageWidth = 0x7f010000;
    public static final int frontImageHeight = 0x7f010001;
    public static final int backImageWidth = 0x7f010002;
    public static final int backImageHeight = 0x7f010003;
    /**
     * Entries 0x04 and 0x05, this one and titlePageIndicatorStyle, make up
     * Styleable.ViewPagerIndicator. They are not part of the circle or title arrays, even though
     * they sit between the Flip3dView attributes and the circle run.
     */
    public static final int circlePageIndicatorStyle = 0x7f010004;
    public static final int titlePageIndicatorStyle = 0x7f010005;
    /**
     * Starts the run 0x06 to 0x0c that Styleable.CirclePageIndicator holds in this same order. Its
     * position in that array is its low byte minus 0x06, here 0x06 − 0x06 = 0.
     */
    public static final int centered = 0x7f010006;
    public static final int fillColor = 0x7f010007;
    public static final int orientation = 0x7f010008;
    /**
     * In the circle run, position = low byte − 0x06, so radius sits at 0x09 − 0x06 = 3, matching
     * Styleable.CirclePageIndicator_radius.
     */
    public static final int radius = 0x7f010009;
    public static final int snap = 0x7f01000a;
    public static final int strokeColor = 0x7f01000b;
    /**
     * Last of the circle run: 0x0c − 0x06 = 6, the value of
     * Styleable.CirclePageIndicator_strokeWidth and the final slot of that seven-element array.
     */
    public static final int strokeWidth = 0x7f01000c;
    /**
     * Starts the run 0x0d to 0x19 held by Styleable.TitlePageIndicator. Each attribute's position
     * there is its low byte minus 0x0d. For textSize, 0x17 − 0x0d = 10, which is 0x0a.
     */
    public static final int clipPadding = 0x7f01000d;
    public static final int footerColor = 0x7f01000e;
    public static final int footerLineHeight = 0x7f01000f;
    /**
     * The attribute itself is 0x7f010010.
     * IntegerRes.default_title_indicator_footer_indicator_style is a separate entry, 0x7f090001.
     * In the title array this attribute sits at 0x10 − 0x0d = 3.
     */
    public static final int footerIndicatorStyle = 0x7f010010;
    public static final int footerIndicatorHeight = 0x7f010011;
    public static final int footerIndicatorUnderlinePadding = 0x7f010012;
    public static final int footerPadding = 0x7f010013;
    public static final int selectedColor = 0x7f010014;
    public static final int selectedBold = 0x7f010015;
    /**
     * 0x7f010016 is an attribute. Color.default_title_indicator_text_color, 0x7f070026, is a
     * different entry of another kind, so one cannot be passed where the other is expected and
     * still name the same thing.
     */
    public static final int textColor = 0x7f010016;
    public static final int textSize = 0x7f010017;
    public static final int titlePadding = 0x7f010018;
    /**
     * Highest attribute, 0x19, which is 25. In the title array it takes position 0x19 − 0x0d = 12,
     * the last of that array's thirteen slots.
     */
    public static final int topPadding = 0x7f010019;
  }
  /**
   * Boolean group, type byte 0x08, with three fields at indices 0 to 2 in the order written. The
   * lowest and highest values are 0x7f080000 and 0x7f080002.
   */
  public static final class Bool{
    public static final int default_circle_indicator_centered = 0x7f080000;
    public static final int default_circle_indicator_snap = 0x7f080001;
    /**
     * Index 2, the last boolean entry. It is 0x7f080002, unrelated in value to Attr.selectedBold
     * (0x7f010015) despite the shared word in the names.
     */
    public static final int default_title_indicator_selected_bold = 0x7f080002;
  }
  /**
   * Color group, type byte 0x07, with 54 fields numbered 0x00 to 0x35 in declaration order. The
   * comment block above list_bg does not take an index: list_bg is 0x12 and the field after it is
   * 0x13.
   */
  public static final class Color{
    /**
     * Index 0 of the colour kind, so it is 0x7f070000. It is also the only colour field whose low
     * two bytes are zero.
     */
    public static final int main_blue = 0x7f070000;
    public static final int sub_grey = 0x7f070001;
    public static final int light_grey = 0x7f070002;
    public static final int deep_grey = 0x7f070003;
    public static final int green = 0x7f070004;
    public static final int tab_button_blue = 0x7f070005;
    public static final int ringtone_selected_blue = 0x7f070006;
    public static final int recent_unread_blue = 0x7f070007;
    public static final int recent_time_blue = 0x7f070008;
    public static final int caution_txt = 0x7f070009;
    public static final int agent_txt = 0x7f07000a;
    public static final int emo_menu_button_txt = 0x7f07000b;
    public static final int emo_menu_button_highlight_txt = 0x7f07000c;
    public static final int header_connected_txt = 0x7f07000d;
    public static final int talk_button_connected_txt = 0x7f07000e;
    public static final int send_text_button_connected_txt = 0x7f07000f;
    public static final int speak_now_image_bg = 0x7f070010;
    public static final int cancel_speak_image_bg = 0x7f070011;
    /**
     * This value differs from Drawable.list_bg even though the name is the same, because the type
     * byte (0x07 vs 0x02) keeps same-named entries apart.
     */
    public static final int list_bg = 0x7f070012;
    /**
     * Follows list_bg directly: 0x12 + 1 = 0x13. The value comes from position in this group
     * alone, not from any pairing with Drawable.list_bg.
     */
    public static final int list_highlight_bg = 0x7f070013;
    public static final int chat_message_list_bg = 0x7f070014;
    public static final int grey_btn = 0x7f070015;
    public static final int grey_btn_highlight = 0x7f070016;
    public static final int header_background = 0x7f070017;
    public static final int header_text = 0x7f070018;
    public static final int button_text = 0x7f070019;
    public static final int contact_name_normal = 0x7f07001a;
    public static final int contact_name_agent = 0x7f07001b;
    public static final int friend_request_tab_bg = 0x7f07001c;
    public static final int friend_notification_ack_bg = 0x7f07001d;
    public static final int header_addressbook = 0x7f07001e;
    public static final int transparent_white = 0x7f07001f;
    public static final int transparent = 0x7f070020;
    public static final int network_unavailable_notice_bg = 0x7f070021;
    /**
     * The fields named default_circle_indicator_* and default_title_indicator_* take the
     * consecutive colour indices 0x22 to 0x26. They are colour entries, distinct from the Attr
     * fields fillColor, strokeColor, footerColor, selectedColor and textColor, which start with
     * 0x7f01.
     */
    public static final int default_circle_indicator_fill_color = 0x7f070022;
    public static final int default_circle_indicator_stroke_color = 0x7f070023;
    public static final int default_title_indicator_footer_color = 0x7f070024;
    public static final int default_title_indicator_selected_color = 0x7f070025;
    public static final int default_title_indicator_text_color = 0x7f070026;
    /**
     * From here to the end of the group, each name ends in selector. These fields still use type
     * byte 0x07 and carry on the same count, starting at 0x27, which is 39.
     */
    public static final int blue_stroke_btn_text_color_selector = 0x7f070027;
    public static final int btn_send_text_selector = 0x7f070028;
    public static final int emo_text_selector = 0x7f070029;
    public static final int list_item_sub_text_selector = 0x7f07002a;
    public static final int list_item_title_text_selector = 0x7f07002b;
    public static final int nav_text_selector = 0x7f07002c;
    public static final int profile_update_text_color_selector = 0x7f07002d;
    public static final int recent_time_text_selector = 0x7f07002e;
    public static final int recent_unread_text_selector = 0x7f07002f;
    public static final int ringtone_selected_item_text_selector = 0x7f070030;
    public static final int send_message_btn_text_selector = 0x7f070031;
    public static final int tab_button_text_selector = 0x7f070032;
    public static final int tab_title_text_selector = 0x7f070033;
    public static final int tab_title_text_selector_blue = 0x7f070034;
    /**
     * Last colour entry, 0x35, which is 53. With indices starting at 0, that gives the group's 54
     * fields.
     */
    public static final int tag_text_selector = 0x7f070035;
  }
  /**
   * Dimension group, type byte 0x0a, with fourteen fields at indices 0x00 to 0x0d in the order
   * written.
   */
  public static final class Dimen{
    public static final int default_circle_indicator_radius = 0x7f0a0000;
    public static final int default_circle_indicator_stroke_width = 0x7f0a0001;
    public static final int default_title_indicator_clip_padding = 0x7f0a0002;
    public static final int default_title_indicator_footer_line_height = 0x7f0a0003;
    public static final int default_title_indicator_footer_indicator_height = 0x7f0a0004;
    public static final int default_title_indicator_footer_indicator_underline_padding = 0x7f0a0005;
    public static final int default_title_indicator_footer_padding = 0x7f0a0006;
    public static final int default_title_indicator_text_size = 0x7f0a0007;
    public static final int default_title_indicator_title_padding = 0x7f0a0008;
    public static final int default_title_indicator_top_padding = 0x7f0a0009;
    /**
     * Index 0x0a, which is 10. This low byte happens to equal the group's type byte, but the two
     * bytes sit in different places in the value and have nothing to do with each other.
     */
    public static final int app_defaultsize_w = 0x7f0a000a;
    public static final int app_defaultsize_h = 0x7f0a000b;
    public static final int app_minimumsize_w = 0x7f0a000c;
    /**
     * Last dimension entry: 0x0d = 13, so the group holds fourteen values from 0x7f0a0000 to
     * 0x7f0a000d.
     */
    public static final int app_minimumsize_h = 0x7f0a000d;
  }
  /**
   * Drawable group, type byte 0x02, and the largest here. Its indices rise one by one in the order
   * written, from 0x0000 to 0x018f. That is 400 fields, since the comment above list_bg takes no
   * index.
   */
  public static final class Drawable{
    /**
     * Index 0 of the drawable kind: 0x7f020000. Adding one for each field written below it gives
     * any other drawable's value.
     */
    public static final int about_footer = 0x7f020000;
    public static final int alphabet_bar = 0x7f020001;
    public static final int avanta_mask = 0x7f020002;
    public static final int avatar_border = 0x7f020003;
    public static final int bg = 0x7f020004;
    public static final int bg_blue_round = 0x7f020005;
    public static final int bg_btn_glass = 0x7f020006;
    public static final int bg_bubble_incoming = 0x7f020007;
    public static final int bg_bubble_incoming_selected = 0x7f020008;
    public static final int bg_bubble_incoming_selector = 0x7f020009;
    public static final int bg_bubble_left_state = 0x7f02000a;
    public static final int bg_bubble_outgoing = 0x7f02000b;
    public static final int bg_bubble_outgoing_selected = 0x7f02000c;
    public static final int bg_bubble_outgoing_selector = 0x7f02000d;
    public static final int bg_bubble_right_state = 0x7f02000e;
    public static final int bg_chargeup = 0x7f02000f;
    public static final int bg_darker_gray = 0x7f020010;
    public static final int bg_deep_grey = 0x7f020011;
    public static final int bg_input = 0x7f020012;
    public static final int bg_input_highlight = 0x7f020013;
    public static final int bg_input_text = 0x7f020014;
    public static final int bg_input_text2 = 0x7f020015;
    public static final int bg_input_text3 = 0x7f020016;
    public static final int bg_input_text4 = 0x7f020017;
    public static final int bg_input_text5 = 0x7f020018;
    public static final int bg_input_text6 = 0x7f020019;
    public static final int bg_menu = 0x7f02001a;
    public static final int bg_menu_popup = 0x7f02001b;
    public static final int bg_network_linkbtn_new = 0x7f02001c;
    public static final int bg_oval_with_blue_stroke = 0x7f02001d;
    public static final int bg_oval_with_gray_stroke = 0x7f02001e;
    public static final int bg_oval_with_white_stroke = 0x7f02001f;
    public static final int bg_oval_with_white_stroke_trans = 0x7f020020;
    public static final int bg_photobubble_high_res = 0x7f020021;
    public static final int bg_player_btn_press_selector = 0x7f020022;
    public static final int bg_player_btn_selector = 0x7f020023;
    public static final int bg_popup = 0x7f020024;
    public static final int bg_recent_ring_btn_selector = 0x7f020025;
    public static final int bg_red_round = 0x7f020026;
    public static final int bg_round_end1 = 0x7f020027;
    public static final int bg_round_end1_highlight = 0x7f020028;
    public static final int bg_round_end1_mask = 0x7f020029;
    public static final int bg_round_end2 = 0x7f02002a;
    public static final int bg_round_end2_highlight = 0x7f02002b;
    public static final int bg_round_end2_mask = 0x7f02002c;
    public static final int bg_round_middle = 0x7f02002d;
    public static final int bg_round_middle_highlight = 0x7f02002e;
    public static final int bg_round_middle_mask = 0x7f02002f;
    public static final int bg_section_header = 0x7f020030;
    public static final int bg_segment_button_left = 0x7f020031;
    public static final int bg_segment_button_right = 0x7f020032;
    public static final int bg_segment_button_selected_left = 0x7f020033;
    public static final int bg_segment_button_selected_right = 0x7f020034;
    public static final int bg_selected_member = 0x7f020035;
    public static final int bg_talkbutton = 0x7f020036;
    public static final int bg_talkbutton_frame = 0x7f020037;
    public static final int bg_talkbutton_gradient = 0x7f020038;
    public static final int bg_transparent = 0x7f020039;
    public static final int bg_twitterlogo = 0x7f02003a;
    public static final int bg_white = 0x7f02003b;
    public static final int black_background = 0x7f02003c;
    public static final int blue_btn = 0x7f02003d;
    public static final int blue_btn_highlight = 0x7f02003e;
    public static final int blue_btn_selector = 0x7f02003f;
    public static final int blue_button_selector = 0x7f020040;
    public static final int border_photobubble_hi_res = 0x7f020041;
    public static final int btn_add = 0x7f020042;
    public static final int btn_arrow = 0x7f020043;
    public static final int btn_auto_play_selector = 0x7f020044;
    public static final int btn_autoplay_active = 0x7f020045;
    public static final int btn_autoplay_inactive = 0x7f020046;
    public static final int btn_blue = 0x7f020047;
    public static final int btn_blue_on_press = 0x7f020048;
    /**
     * 0x7f020049 is a drawable. Id.btn_close, 0x7f0e0042, is a view identifier with the same name,
     * and the two are never equal because their second bytes differ.
     */
    public static final int btn_close = 0x7f020049;
    public static final int btn_close_black = 0x7f02004a;
    public static final int btn_contact_share = 0x7f02004b;
    public static final int btn_done = 0x7f02004c;
    public static final int btn_done_on_press = 0x7f02004d;
    public static final int btn_emailus = 0x7f02004e;
    public static final int btn_facebook_login = 0x7f02004f;
    public static final int btn_facebook_login_f_icon = 0x7f020050;
    public static final int btn_go_homepage = 0x7f020051;
    public static final int btn_grey = 0x7f020052;
    public static final int btn_history_active = 0x7f020053;
    public static final int btn_history_highlighted = 0x7f020054;
    public static final int btn_history_selector = 0x7f020055;
    public static final int btn_history_white = 0x7f020056;
    public static final int btn_light_blue = 0x7f020057;
    public static final int btn_light_blue_pressed = 0x7f020058;
    public static final int btn_location_selector = 0x7f020059;
    public static final int btn_location_selector_text = 0x7f02005a;
    public static final int btn_next_active = 0x7f02005b;
    public static final int btn_next_highlighted = 0x7f02005c;
    public static final int btn_next_selector = 0x7f02005d;
    public static final int btn_pause_active = 0x7f02005e;
    public static final int btn_pause_highlighted = 0x7f02005f;
    public static final int btn_play_active = 0x7f020060;
    public static final int btn_play_highlighted = 0x7f020061;
    public static final int btn_play_pause_selector = 0x7f020062;
    public static final int btn_play_selector = 0x7f020063;
    public static final int btn_prev_active = 0x7f020064;
    public static final int btn_prev_highlighted = 0x7f020065;
    public static final int btn_prev_selector = 0x7f020066;
    public static final int btn_rateus = 0x7f020067;
    public static final int btn_red_default = 0x7f020068;
    public static final int btn_red_default_pressed = 0x7f020069;
    public static final int btn_red_round_default = 0x7f02006a;
    public static final int btn_red_round_default_pressed = 0x7f02006b;
    public static final int btn_renren_login = 0x7f02006c;
    public static final int btn_renren_login_icon = 0x7f02006d;
    public static final int btn_reset = 0x7f02006e;
    public static final int btn_save_to_library = 0x7f02006f;
    public static final int btn_share = 0x7f020070;
    public static final int btn_share_icon = 0x7f020071;
    public static final int btn_stop = 0x7f020072;
    public static final int btn_trans_with_gray_stroke = 0x7f020073;
    public static final int btn_trans_with_stroke_selector = 0x7f020074;
    public static final int btn_trans_with_white_stroke = 0x7f020075;
    public static final int btn_white_default = 0x7f020076;
    public static final int btn_white_default_pressed = 0x7f020077;
    public static final int btn_writenew = 0x7f020078;
    public static final int btn_writenew_on = 0x7f020079;
    public static final int bubble_mode_headset = 0x7f02007a;
    public static final int bubble_mode_speaker = 0x7f02007b;
    public static final int bubble_mode_stop = 0x7f02007c;
    public static final int button_select_msg_selector = 0x7f02007d;
    public static final int chat_bottom_panel_shadow = 0x7f02007e;
    public static final int chat_emoji = 0x7f02007f;
    public static final int chat_emoji_bg = 0x7f020080;
    public static final int chat_emoji_on = 0x7f020081;
    public static final int chat_emoji_selector = 0x7f020082;
    public static final int chat_msg_bg_selector = 0x7f020083;
    public static final int chat_text_button = 0x7f020084;
    public static final int chat_text_field = 0x7f020085;
    public static final int connect_facebook = 0x7f020086;
    public static final int connect_mobile = 0x7f020087;
    public static final int connect_renren = 0x7f020088;
    public static final int curvemenu_shadow = 0x7f020089;
    public static final int default_profile = 0x7f02008a;
    public static final int default_profile_round = 0x7f02008b;
    public static final int dialog_round = 0x7f02008c;
    public static final int dialog_square = 0x7f02008d;
    public static final int divider = 0x7f02008e;
    public static final int divider_menu = 0x7f02008f;
    public static final int done_button_selector = 0x7f020090;
    public static final int e_unknown = 0x7f020091;
    public static final int emoticon_background = 0x7f020092;
    public static final int facebook_background = 0x7f020093;
    public static final int facebook_f_logo = 0x7f020094;
    public static final int gradient_entry = 0x7f020095;
    public static final int gradient_entry2 = 0x7f020096;
    public static final int gradient_white_background = 0x7f020097;
    public static final int group_button = 0x7f020098;
    public static final int group_icon_black = 0x7f020099;
    public static final int group_icon_white = 0x7f02009a;
    public static final int helper_icon = 0x7f02009b;
    public static final int hiapk = 0x7f02009c;
    public static final int hkt_logo = 0x7f02009d;
    public static final int hold_to_talk_bubble = 0x7f02009e;
    public static final int ic_menu_allfriends = 0x7f02009f;
    public static final int ic_menu_invite = 0x7f0200a0;
    public static final int ic_menu_notifications = 0x7f0200a1;
    public static final int ic_menu_refresh = 0x7f0200a2;
    public static final int ic_pulltorefresh_arrow = 0x7f0200a3;
    public static final int ico_arrow_ptt = 0x7f0200a4;
    public static final int ico_connected = 0x7f0200a5;
    public static final int ico_disconnected = 0x7f0200a6;
    public static final int ico_exclamation = 0x7f0200a7;
    public static final int ico_from_contact = 0x7f0200a8;
    public static final int ico_from_facebook = 0x7f0200a9;
    public static final int ico_from_renren = 0x7f0200aa;
    public static final int ico_from_twitter = 0x7f0200ab;
    public static final int ico_from_weibo = 0x7f0200ac;
    public static final int ico_geotag_off = 0x7f0200ad;
    public static final int ico_geotag_on = 0x7f0200ae;
    public static final int ico_group = 0x7f0200af;
    public static final int ico_headset = 0x7f0200b0;
    public static final int ico_location = 0x7f0200b1;
    public static final int ico_msg_deselected = 0x7f0200b2;
    public static final int ico_msg_selected = 0x7f0200b3;
    public static final int ico_nav_next = 0x7f0200b4;
    public static final int ico_notif_missed = 0x7f0200b5;
    public static final int ico_notif_statusbar_missed = 0x7f0200b6;
    public static final int ico_password_protected = 0x7f0200b7;
    public static final int ico_pending = 0x7f0200b8;
    public static final int ico_refresh = 0x7f0200b9;
    public static final int ico_rubbishbin = 0x7f0200ba;
    public static final int ico_sent = 0x7f0200bb;
    public static final int ico_setting = 0x7f0200bc;
    public static final int ico_speaker = 0x7f0200bd;
    public static final int ico_stop = 0x7f0200be;
    public static final int ico_stop_w = 0x7f0200bf;
    public static final int ico_sync = 0x7f0200c0;
    public static final int ico_sync2 = 0x7f0200c1;
    public static final int ico_tick = 0x7f0200c2;
    public static final int ico_time = 0x7f0200c3;
    public static final int ico_time_needle = 0x7f0200c4;
    public static final int ico_time_needle_blue = 0x7f0200c5;
    public static final int ico_time_needle_disabled = 0x7f0200c6;
    public static final int ico_time_needle_selector = 0x7f0200c7;
    public static final int ico_unread = 0x7f0200c8;
    public static final int ico_warning = 0x7f0200c9;
    public static final int icon_about_me = 0x7f0200ca;
    public static final int icon_arrow = 0x7f0200cb;
    public static final int icon_arrow_up = 0x7f0200cc;
    public static final int icon_camera = 0x7f0200cd;
    public static final int icon_chat = 0x7f0200ce;
    public static final int icon_delete_member = 0x7f0200cf;
    public static final int icon_education = 0x7f0200d0;
    public static final int icon_email = 0x7f0200d1;
    public static final int icon_emotion = 0x7f0200d2;
    public static final int icon_image = 0x7f0200d3;
    public static final int icon_keyboard = 0x7f0200d4;
    public static final int icon_location = 0x7f0200d5;
    public static final int icon_menu_setting = 0x7f0200d6;
    public static final int icon_menu_setting_flash = 0x7f0200d7;
    public static final int icon_msg_too_short = 0x7f0200d8;
    public static final int icon_speak_now = 0x7f0200d9;
    public static final int icon_success = 0x7f0200da;
    public static final int icon_talk = 0x7f0200db;
    public static final int icon_text = 0x7f0200dc;
    public static final int icon_tick = 0x7f0200dd;
    public static final int icon_voice_cancel = 0x7f0200de;
    public static final int icon_work = 0x7f0200df;
    public static final int image_loading = 0x7f0200e0;
    public static final int indicator = 0x7f0200e1;
    public static final int indicator_green = 0x7f0200e2;
    public static final int internet_unavailable_icon = 0x7f0200e3;
    public static final int iptb_incoming_bubble = 0x7f0200e4;
    public static final int iptb_outgoing_bubble = 0x7f0200e5;
    public static final int iptb_profile_bg = 0x7f0200e6;
    /**
     * laucher_icon (0x7f0200e7) and launcher_icon (0x7f0200e8) on the next line are two separate
     * entries. Either name compiles, but each gives its own value.
     */
    public static final int laucher_icon = 0x7f0200e7;
    public static final int launcher_icon = 0x7f0200e8;
    public static final int launcher_icon_91 = 0x7f0200e9;
    public static final int left_button_tab_selector = 0x7f0200ea;
    public static final int light_blue_button_selector = 0x7f0200eb;
    /**
     * Index 0xec, which is 236. The entry after it is list_bg at 0xed, which is 237.
     */
    public static final int list_arrow = 0x7f0200ec;
    /**
     * This value differs from Color.list_bg because the type byte is 0x02 rather than 0x07.
     */
    public static final int list_bg = 0x7f0200ed;
    /**
     * Index 0xee. The list_bg_* fields that follow take 0xee to 0xf1 in a row, after list_bg
     * itself at 0xed.
     */
    public static final int list_bg_msgs_history_selected_selector = 0x7f0200ee;
    public static final int list_bg_selector = 0x7f0200ef;
    public static final int list_bg_selector2 = 0x7f0200f0;
    public static final int list_bg_trans_selector = 0x7f0200f1;
    public static final int list_item_shape_header = 0x7f0200f2;
    /**
     * 0x7f0200f3 is a drawable entry. StringRes has both loading (0x7f0b0123) and Loading
     * (0x7f0b0136), so three fields spelled close to this one name three different values.
     */
    public static final int loading = 0x7f0200f3;
    public static final int location_off = 0x7f0200f4;
    public static final int location_on = 0x7f0200f5;
    public static final int location_text_off = 0x7f0200f6;
    public static final int login_page_shadow_line = 0x7f0200f7;
    public static final int logo_aboutus = 0x7f0200f8;
    public static final int logo_m = 0x7f0200f9;
    public static final int mask_photobubble_hi_res = 0x7f0200fa;
    public static final int menu_bg = 0x7f0200fb;
    public static final int menu_divide_vertical = 0x7f0200fc;
    public static final int menu_item_selector = 0x7f0200fd;
    public static final int menu_separator_h = 0x7f0200fe;
    public static final int message_popup_bottom = 0x7f0200ff;
    public static final int message_popup_top = 0x7f020100;
    /**
     * Drawable more_button is 0x7f020101. Id.more_button is 0x7f0e0063, a different value of a
     * different kind.
     */
    public static final int more_button = 0x7f020101;
    public static final int msg_status_bg = 0x7f020102;
    public static final int nav_bar_ico_unread = 0x7f020103;
    public static final int network_addressbook = 0x7f020104;
    public static final int network_facebook = 0x7f020105;
    public static final int network_status_bg = 0x7f020106;
    public static final int network_weibo = 0x7f020107;
    public static final int new_feature = 0x7f020108;
    public static final int notification_chatting = 0x7f020109;
    public static final int notification_chatting_blue_pccw = 0x7f02010a;
    public static final int notification_chatting_pccw = 0x7f02010b;
    public static final int notification_connecting = 0x7f02010c;
    public static final int notification_connecting_pccw = 0x7f02010d;
    public static final int notification_offline = 0x7f02010e;
    public static final int notification_offline_pccw = 0x7f02010f;
    public static final int notification_online = 0x7f020110;
    public static final int notification_online_pccw = 0x7f020111;
    public static final int notification_online_pccw_72_bk = 0x7f020112;
    public static final int offline_indicator = 0x7f020113;
    public static final int online_indicator = 0x7f020114;
    public static final int oval_blue = 0x7f020115;
    public static final int oval_red = 0x7f020116;
    public static final int pccw_footer_logo = 0x7f020117;
    public static final int pccw_hkt = 0x7f020118;
    public static final int pccw_hkt_logo = 0x7f020119;
    public static final int pccw_launcher_icon = 0x7f02011a;
    public static final int pccw_logo = 0x7f02011b;
    public static final int pccw_logo_front = 0x7f02011c;
    public static final int pccw_logo_front_bk = 0x7f02011d;
    public static final int pccw_logo_front_bk2 = 0x7f02011e;
    public static final int pccw_logo_splash = 0x7f02011f;
    public static final int pending = 0x7f020120;
    public static final int photobubble_bg = 0x7f020121;
    public static final int photobubble_border = 0x7f020122;
    public static final int photobubble_mask = 0x7f020123;
    public static final int pin = 0x7f020124;
    public static final int poweredbytalkbox_white = 0x7f020125;
    public static final int privacy_tick = 0x7f020126;
    public static final int profile_bar = 0x7f020127;
    public static final int profile_button = 0x7f020128;
    public static final int profile_change_icon = 0x7f020129;
    public static final int profile_edit_text_field_selector = 0x7f02012a;
    public static final int profile_frame = 0x7f02012b;
    public static final int profile_play = 0x7f02012c;
    public static final int profile_update_bg_selector = 0x7f02012d;
    public static final int progress_bar_drawable = 0x7f02012e;
    public static final int pull_to_refresh_header_background = 0x7f02012f;
    public static final int radio_button_selector = 0x7f020130;
    public static final int recent_button = 0x7f020131;
    public static final int recent_unread_bg = 0x7f020132;
    public static final int red_button_round_selector = 0x7f020133;
    public static final int red_button_selector = 0x7f020134;
    public static final int ribbon_left = 0x7f020135;
    public static final int ribbon_left_blue = 0x7f020136;
    public static final int ribbon_right = 0x7f020137;
    public static final int right_button_tab_selector = 0x7f020138;
    public static final int search_bar = 0x7f020139;
    public static final int search_clear = 0x7f02013a;
    public static final int search_icon = 0x7f02013b;
    public static final int section_icon = 0x7f02013c;
    /**
     * 0x7f02013d here, while Id.send_button is 0x7f0e0031. Code that looks up a view and sets its
     * image would need both, and they cannot be swapped.
     */
    public static final int send_button = 0x7f02013d;
    public static final int send_button_pressed = 0x7f02013e;
    public static final int setting_background_transition = 0x7f02013f;
    public static final int setting_btn_bg_selector_1 = 0x7f020140;
    public static final int setting_btn_bg_selector_2 = 0x7f020141;
    public static final int setting_btn_bg_selector_3 = 0x7f020142;
    public static final int setting_btn_bg_selector_4 = 0x7f020143;
    public static final int setting_button = 0x7f020144;
    public static final int shape_bg = 0x7f020145;
    public static final int shape_header = 0x7f020146;
    public static final int shape_menu_header = 0x7f020147;
    public static final int shortcut_group_icon_selector = 0x7f020148;
    public static final int shortcut_single_icon_selector = 0x7f020149;
    public static final int single_icon_black = 0x7f02014a;
    public static final int single_icon_white = 0x7f02014b;
    public static final int snow_curvemenu_shadow = 0x7f02014c;
    public static final int splash_page_logo = 0x7f02014d;
    public static final int star_feature = 0x7f02014e;
    public static final int status_bar_chatting_blue_icon_pccw = 0x7f02014f;
    public static final int status_bar_chatting_icon = 0x7f020150;
    public static final int status_bar_chatting_icon_pccw = 0x7f020151;
    public static final int status_bar_offline_icon = 0x7f020152;
    public static final int status_bar_offline_icon_pccw = 0x7f020153;
    public static final int status_bar_online_icon = 0x7f020154;
    public static final int status_bar_online_icon_pccw = 0x7f020155;
    public static final int status_bar_online_icon_pccw_32_bk = 0x7f020156;
    public static final int tab_right_arrow = 0x7f020157;
    public static final int tab_right_arrow_white = 0x7f020158;
    public static final int tag_selector = 0x7f020159;
    public static final int talk_bar = 0x7f02015a;
    public static final int talkbutton_background = 0x7f02015b;
    public static final int tbe_logo = 0x7f02015c;
    public static final int text_icon = 0x7f02015d;
    public static final int text_tut_button = 0x7f02015e;
    public static final int text_tut_press_button = 0x7f02015f;
    public static final int text_tut_tap_button = 0x7f020160;
    public static final int textbox = 0x7f020161;
    public static final int theme_apply_tick = 0x7f020162;
    public static final int theme_divide = 0x7f020163;
    public static final int tweet_box = 0x7f020164;
    public static final int walkie_bg_go = 0x7f020165;
    public static final int walkie_bg_ring_btn = 0x7f020166;
    public static final int walkie_bg_talk_btn = 0x7f020167;
    public static final int walkie_btn_channel_selector = 0x7f020168;
    public static final int walkie_btn_mute_selector = 0x7f020169;
    public static final int walkie_default_profile = 0x7f02016a;
    public static final int walkie_icon_back = 0x7f02016b;
    public static final int walkie_icon_bluetooth = 0x7f02016c;
    public static final int walkie_icon_cross = 0x7f02016d;
    public static final int walkie_icon_go = 0x7f02016e;
    public static final int walkie_icon_headset = 0x7f02016f;
    public static final int walkie_icon_incoming = 0x7f020170;
    public static final int walkie_icon_more = 0x7f020171;
    public static final int walkie_icon_multi_channel = 0x7f020172;
    public static final int walkie_icon_muted = 0x7f020173;
    public static final int walkie_icon_muted_red = 0x7f020174;
    public static final int walkie_icon_outgoing = 0x7f020175;
    public static final int walkie_icon_single_channel = 0x7f020176;
    public static final int walkie_icon_speaker = 0x7f020177;
    public static final int walkie_icon_wall = 0x7f020178;
    public static final int walkie_icon_wall_white = 0x7f020179;
    public static final int walkie_icon_wall_white_disabled = 0x7f02017a;
    public static final int walkie_icon_wall_white_selector = 0x7f02017b;
    /**
     * Drawable walkie_talk_btn is 0x7f02017c. The view field with the same name in Id is
     * 0x7f0e006a.
     */
    public static final int walkie_talk_btn = 0x7f02017c;
    public static final int walkie_talk_btn_glow_none = 0x7f02017d;
    public static final int walkie_talk_btn_glow_onactive = 0x7f02017e;
    public static final int walkie_talk_btn_glow_onoccupied = 0x7f02017f;
    public static final int walkie_talk_btn_glow_onplayback = 0x7f020180;
    public static final int walkie_talk_btn_led_off = 0x7f020181;
    public static final int walkie_talk_btn_led_on = 0x7f020182;
    public static final int walkie_talk_btn_main_normal = 0x7f020183;
    public static final int walkie_talk_btn_main_onpress = 0x7f020184;
    public static final int walkie_talk_btn_onoccupied = 0x7f020185;
    public static final int walkie_talk_btn_onpress = 0x7f020186;
    public static final int walkie_talk_btn_ontalk = 0x7f020187;
    public static final int walkie_text_field = 0x7f020188;
    public static final int wall_camera = 0x7f020189;
    public static final int wall_gallery = 0x7f02018a;
    public static final int wall_text = 0x7f02018b;
    public static final int wall_unread_bar = 0x7f02018c;
    public static final int warning = 0x7f02018d;
    public static final int white_button_selector = 0x7f02018e;
    /**
     * Last drawable entry, 0x18f = 399, so the group has 400 values.
     */
    public static final int white_stroke_btn = 0x7f02018f;
  }
  /**
   * View identifiers, type byte 0x0e. Unlike the groups above, the fields are written in name
   * order while their indices jump about. For example, add_friend_button is 0x0029 and the next
   * field is 0x0073. So index order has to be read from the values, not from line position.
   */
  public static final class Id{
    /**
     * 0x29 = 41, so this first-written Id field is not the lowest. The lowest Id value,
     * 0x7f0e0000, belongs to horizontal further down.
     */
    public static final int add_friend_button = 0x7f0e0029;
    public static final int audioSettingTitle = 0x7f0e0073;
    public static final int audio_gain_record_slider = 0x7f0e0078;
    public static final int audio_gain_record_sliderbar_title = 0x7f0e0077;
    public static final int audio_gain_slider = 0x7f0e0075;
    public static final int audio_gain_sliderbar_title = 0x7f0e0074;
    public static final int audio_length_limit_desc = 0x7f0e0091;
    public static final int audio_length_limit_option = 0x7f0e0090;
    public static final int audio_length_limit_title = 0x7f0e008f;
    public static final int auto_screen_on_checkbox = 0x7f0e0085;
    /**
     * View identifier 0x7f0e0042. Drawable.btn_close is 0x7f020049; the names match but the values
     * and kinds do not.
     */
    public static final int btn_close = 0x7f0e0042;
    public static final int btn_view = 0x7f0e0043;
    public static final int cached_data_clear_btn = 0x7f0e0094;
    public static final int cached_data_layout = 0x7f0e0092;
    public static final int cached_data_text = 0x7f0e0093;
    public static final int cancel = 0x7f0e0054;
    public static final int clear_button = 0x7f0e003d;
    public static final int confirmbutton = 0x7f0e010a;
    public static final int connect_progress = 0x7f0e0150;
    public static final int contact_list = 0x7f0e0131;
    public static final int contacts_back_btn = 0x7f0e00da;
    public static final int contacts_circle_indicator = 0x7f0e00d9;
    public static final int contacts_list = 0x7f0e003e;
    public static final int contacts_page_title = 0x7f0e00c5;
    public static final int contacts_pager = 0x7f0e00dc;
    public static final int contacts_search_btn = 0x7f0e00db;
    public static final int create_group_add_group_member_btn = 0x7f0e009c;
    public static final int create_group_back_btn = 0x7f0e0095;
    public static final int create_group_create_btn = 0x7f0e0096;
    public static final int create_group_group_admin_field = 0x7f0e0099;
    public static final int create_group_group_name_field = 0x7f0e0098;
    public static final int create_group_invite_spinner = 0x7f0e009a;
    public static final int create_group_member_list_layout = 0x7f0e009d;
    public static final int create_group_memberlist = 0x7f0e009e;
    public static final int detail_item_subtitle = 0x7f0e0121;
    public static final int detail_item_title = 0x7f0e0120;
    public static final int detail_list = 0x7f0e011d;
    /**
     * The dialog_add_member_* fields take 0x05 to 0x09 in a row, but not in written order.
     * back_btn is 0x05, title 0x06, done_btn 0x07, member_list 0x08 and hint 0x09.
     */
    public static final int dialog_add_member_back_btn = 0x7f0e0005;
    public static final int dialog_add_member_done_btn = 0x7f0e0007;
    public static final int dialog_add_member_hint = 0x7f0e0009;
    public static final int dialog_add_member_member_list = 0x7f0e0008;
    public static final int dialog_add_member_title = 0x7f0e0006;
    /**
     * The dialog_edit_menu_* fields cover 0x13 to 0x1e. Each *_btn_layout is one below its *_btn:
     * for example, add_member_btn_layout is 0x17 and add_member_btn is 0x18.
     */
    public static final int dialog_edit_menu_add_member_btn = 0x7f0e0018;
    public static final int dialog_edit_menu_add_member_btn_layout = 0x7f0e0017;
    public static final int dialog_edit_menu_delete_group_btn = 0x7f0e001e;
    public static final int dialog_edit_menu_delete_group_btn_layout = 0x7f0e001d;
    public static final int dialog_edit_menu_delete_member_btn = 0x7f0e001a;
    public static final int dialog_edit_menu_delete_member_btn_layout = 0x7f0e0019;
    public static final int dialog_edit_menu_edit_btn = 0x7f0e0016;
    public static final int dialog_edit_menu_edit_btn_layout = 0x7f0e0015;
    public static final int dialog_edit_menu_leave_group_btn = 0x7f0e001c;
    public static final int dialog_edit_menu_leave_group_btn_layout = 0x7f0e001b;
    public static final int dialog_edit_menu_msg_history_btn = 0x7f0e0013;
    public static final int dialog_edit_menu_msg_wall_btn = 0x7f0e0014;
    public static final int dialog_input_password_cancel_btn = 0x7f0e0021;
    public static final int dialog_input_password_hint = 0x7f0e0020;
    public static final int dialog_input_password_join_btn = 0x7f0e0022;
    public static final int dialog_input_password_password_field = 0x7f0e001f;
    public static final int dialog_menu_msg_history_btn = 0x7f0e0023;
    public static final int dialog_menu_msg_history_btn_unread = 0x7f0e0024;
    public static final int dialog_menu_msg_wall_btn = 0x7f0e0025;
    public static final int dialog_menu_msg_wall_btn_unread = 0x7f0e0026;
    public static final int discrete_preview_back_btn = 0x7f0e00a5;
    public static final int discrete_preview_date = 0x7f0e00a7;
    public static final int discrete_preview_displayName = 0x7f0e00a6;
    public static final int discrete_preview_text_content = 0x7f0e00a8;
    public static final int edit_profile_display_name = 0x7f0e0111;
    public static final int edit_profile_full_name = 0x7f0e0110;
    public static final int edit_profile_name_layout = 0x7f0e010e;
    public static final int edit_profile_profilepic = 0x7f0e010d;
    public static final int enable_roaming = 0x7f0e0071;
    public static final int footer_main_child = 0x7f0e0138;
    public static final int footer_progressbar = 0x7f0e0139;
    public static final int friend_avatar = 0x7f0e0027;
    public static final int friend_name = 0x7f0e0028;
    public static final int group_bottom_layout = 0x7f0e0133;
    public static final int group_create_btn = 0x7f0e0134;
    public static final int group_create_logo = 0x7f0e0097;
    public static final int group_detail_add_member_btn = 0x7f0e0126;
    public static final int group_detail_back_btn = 0x7f0e00a9;
    public static final int group_detail_bottom_layout = 0x7f0e00bc;
    public static final int group_detail_delete_member_btn = 0x7f0e0127;
    public static final int group_detail_edit_btn = 0x7f0e00ab;
    public static final int group_detail_edit_cancel_btn = 0x7f0e00aa;
    public static final int group_detail_edit_done_btn = 0x7f0e00ac;
    public static final int group_detail_edit_layout = 0x7f0e00b5;
    public static final int group_detail_group_des = 0x7f0e00b3;
    public static final int group_detail_group_name = 0x7f0e00b1;
    public static final int group_detail_group_name_field = 0x7f0e00b4;
    public static final int group_detail_group_name_layout = 0x7f0e00b0;
    public static final int group_detail_group_type_spinner = 0x7f0e00b6;
    public static final int group_detail_join_btn = 0x7f0e00bd;
    public static final int group_detail_leave_group_btn = 0x7f0e0128;
    public static final int group_detail_lock_icon = 0x7f0e00b2;
    public static final int group_detail_logo = 0x7f0e00af;
    public static final int group_detail_main_scroll_view = 0x7f0e00ad;
    public static final int group_detail_member_list = 0x7f0e00ba;
    public static final int group_detail_member_list_hint = 0x7f0e00bb;
    public static final int group_detail_password_field = 0x7f0e00b8;
    public static final int group_detail_password_layout = 0x7f0e00b7;
    public static final int group_detail_show_password_btn = 0x7f0e00b9;
    public static final int group_detail_top_bar_container = 0x7f0e00ae;
    public static final int group_item_avatar = 0x7f0e0118;
    public static final int group_item_detail_btn = 0x7f0e0136;
    public static final int group_item_group_des = 0x7f0e0137;
    public static final int group_item_groupname = 0x7f0e0119;
    public static final int group_item_tick_checkbox = 0x7f0e011a;
    public static final int group_item_tick_layout = 0x7f0e0117;
    public static final int group_list = 0x7f0e0132;
    /**
     * Index 0x0151, among the highest in the group. Style.header is 0x7f0d001f, a style value that
     * does not collide with this one because of the type byte.
     */
    public static final int header = 0x7f0e0151;
    public static final int headerButton = 0x7f0e0152;
    public static final int header_text = 0x7f0e0039;
    public static final int header_textview = 0x7f0e0109;
    public static final int header_title = 0x7f0e0030;
    /**
     * Holds 0x0000. Together with vertical (0x0001), none (0x0002), triangle (0x0003) and
     * underline (0x0004), it takes the five lowest Id indices, even though these fields are
     * scattered through the list.
     */
    public static final int horizontal = 0x7f0e0000;
    public static final int icon_anzhi = 0x7f0e0057;
    public static final int imageView = 0x7f0e002c;
    public static final int image_preview_back_btn = 0x7f0e002a;
    public static final int image_send_back_btn = 0x7f0e002f;
    public static final int inner_layout = 0x7f0e0050;
    public static final int item_avatar = 0x7f0e011f;
    public static final int landing_login_title = 0x7f0e0032;
    public static final int list_divider = 0x7f0e0076;
    public static final int list_item_messages_history_displayName = 0x7f0e013e;
    public static final int list_item_messages_history_duration_seekbar = 0x7f0e0141;
    public static final int list_item_messages_history_go_btn = 0x7f0e013b;
    public static final int list_item_messages_history_inout_type = 0x7f0e013c;
    public static final int list_item_messages_history_main_bg = 0x7f0e013a;
    public static final int list_item_messages_history_read_ico = 0x7f0e013d;
    public static final int list_item_messages_history_time = 0x7f0e0140;
    public static final int list_item_messages_history_voice_length = 0x7f0e013f;
    public static final int list_item_msg_hist_date = 0x7f0e0145;
    public static final int list_item_msg_hist_displayName = 0x7f0e0144;
    public static final int list_item_msg_hist_image_content = 0x7f0e0149;
    public static final int list_item_msg_hist_text_content = 0x7f0e0147;
    public static final int list_item_msg_hist_text_content_layout = 0x7f0e0146;
    public static final int list_item_msg_hist_text_read_more = 0x7f0e0148;
    public static final int list_item_msg_hist_unread_indicator = 0x7f0e0142;
    public static final int login_btn = 0x7f0e0036;
    public static final int logo = 0x7f0e0055;
    public static final int logo_image = 0x7f0e0044;
    public static final int message = 0x7f0e0041;
    public static final int message_wall_back_btn = 0x7f0e00d0;
    public static final int message_wall_choose_photo_btn = 0x7f0e00d8;
    public static final int message_wall_list_container = 0x7f0e00d4;
    public static final int message_wall_messages_list_hint = 0x7f0e00d5;
    public static final int message_wall_messages_list_progress_bar = 0x7f0e00d3;
    public static final int message_wall_send_text_btn = 0x7f0e00d6;
    public static final int message_wall_take_photo_btn = 0x7f0e00d7;
    public static final int messages_history_auto_play_btn = 0x7f0e00cf;
    public static final int messages_history_avatar = 0x7f0e00c6;
    public static final int messages_history_back_btn = 0x7f0e00c4;
    public static final int messages_history_displayname = 0x7f0e00c7;
    public static final int messages_history_list_hint = 0x7f0e00ca;
    public static final int messages_history_list_layout = 0x7f0e00c9;
    public static final int messages_history_list_progress_bar = 0x7f0e00c8;
    public static final int messages_history_next_btn = 0x7f0e00ce;
    public static final int messages_history_play_btn = 0x7f0e00cd;
    public static final int messages_history_playback_control_bar = 0x7f0e00cb;
    public static final int messages_history_previous_btn = 0x7f0e00cc;
    public static final int messages_wall_avatar = 0x7f0e00d1;
    public static final int messages_wall_displayname = 0x7f0e00d2;
    /**
     * 0x7f0e0063 is a view identifier. Drawable.more_button, 0x7f020101, is a separate entry of
     * another kind.
     */
    public static final int more_button = 0x7f0e0063;
    public static final int none = 0x7f0e0002;
    public static final int online_btn = 0x7f0e0122;
    public static final int pager = 0x7f0e000f;
    public static final int password = 0x7f0e0035;
    public static final int password_field = 0x7f0e009b;
    public static final int password_layout = 0x7f0e0033;
    public static final int popup_notification_checkbox = 0x7f0e007c;
    public static final int popup_notification_root_layout = 0x7f0e0040;
    public static final int post_wall_cancel_btn = 0x7f0e00dd;
    public static final int post_wall_edittext_field = 0x7f0e00e0;
    public static final int post_wall_receiver_field = 0x7f0e00df;
    public static final int post_wall_send_btn = 0x7f0e00de;
    public static final int preference_text_view = 0x7f0e006f;
    public static final int profile_header = 0x7f0e0108;
    public static final int profile_layout = 0x7f0e010c;
    public static final int progress_bar = 0x7f0e0052;
    /**
     * The ptt_status_* fields hold 0x45 to 0x4a, one each. Sorted by value they run dialog (0x45),
     * left_layout (0x46), avatar (0x47), label (0x48), action_button (0x49) and
     * playing_progess_bar (0x4a). That is a different order from the one written here.
     */
    public static final int ptt_status_action_button = 0x7f0e0049;
    public static final int ptt_status_avatar = 0x7f0e0047;
    /**
     * View identifier 0x7f0e0045. Layout.ptt_status_dialog is 0x7f03000e, so the same name gives
     * different values for the layout and for the view inside it.
     */
    public static final int ptt_status_dialog = 0x7f0e0045;
    public static final int ptt_status_label = 0x7f0e0048;
    public static final int ptt_status_left_layout = 0x7f0e0046;
    public static final int ptt_status_playing_progess_bar = 0x7f0e004a;
    public static final int recent_list = 0x7f0e0135;
    public static final int retrieve_progress = 0x7f0e002b;
    public static final int right_layout = 0x7f0e011e;
    public static final int root_view = 0x7f0e000a;
    public static final int save_button = 0x7f0e00a4;
    public static final int save_to_gallery_button = 0x7f0e002d;
    public static final int search_bar_background = 0x7f0e003a;
    public static final int search_bar_icon = 0x7f0e003b;
    public static final int search_field = 0x7f0e003c;
    public static final int search_group_back_btn = 0x7f0e00e1;
    public static final int search_group_result_list = 0x7f0e00e5;
    public static final int search_group_result_list_hint = 0x7f0e00e6;
    public static final int search_group_search_btn = 0x7f0e00e2;
    public static final int search_group_search_field = 0x7f0e00e3;
    public static final int search_group_search_field_clear_btn = 0x7f0e00e4;
    /**
     * 0x31 = 49 among view identifiers. Drawable.send_button, 0x7f02013d, shares the name but is a
     * different entry.
     */
    public static final int send_button = 0x7f0e0031;
    public static final int settings_auto_screen_on = 0x7f0e0083;
    public static final int settings_popup_notification = 0x7f0e007a;
    public static final int settings_roaming = 0x7f0e0070;
    public static final int settings_roaming_switch = 0x7f0e0072;
    public static final int settings_sound = 0x7f0e007d;
    public static final int settings_vibration = 0x7f0e0080;
    public static final int share_button = 0x7f0e002e;
    public static final int sms_login_back_btn = 0x7f0e00f3;
    public static final int sms_login_login_btn = 0x7f0e00fa;
    public static final int sms_login_phone_edittext = 0x7f0e00f9;
    public static final int sms_login_progressBar = 0x7f0e00f5;
    public static final int sms_login_title_viewflipper = 0x7f0e00f4;
    public static final int sms_login_verified_icon = 0x7f0e00f6;
    public static final int sms_self_complete_progressBar = 0x7f0e00f7;
    public static final int sms_vercode_verified_icon = 0x7f0e00f8;
    public static final int sms_verification_hkt_logo = 0x7f0e004d;
    public static final int sms_verification_pccw_header = 0x7f0e004c;
    public static final int sound_notification_checkbox = 0x7f0e007f;
    public static final int status_text_view = 0x7f0e00ee;
    public static final int tc_header = 0x7f0e004e;
    public static final int tcpheatbeat = 0x7f0e00a3;
    public static final int terms_accept_button = 0x7f0e0106;
    public static final int terms_refuse_button = 0x7f0e0107;
    public static final int terms_scroll_view = 0x7f0e0104;
    public static final int terms_text_view = 0x7f0e0105;
    public static final int textMessageNotificationAutoScreenOn = 0x7f0e0084;
    public static final int textMessageNotificationMessageNotificationTitle = 0x7f0e0079;
    public static final int textMessageNotificationPopupNotification = 0x7f0e007b;
    public static final int textMessageNotificationVibrationNotification = 0x7f0e0081;
    public static final int textMessageNotificationVoiceNotification = 0x7f0e007e;
    public static final int textNoRecentConversation = 0x7f0e003f;
    public static final int textProfileEditFullNameTitle = 0x7f0e010f;
    public static final int textSmsVerificationCountDown = 0x7f0e0051;
    public static final int textSmsVerificationLoading = 0x7f0e0053;
    public static final int textSmsVerificationVerifyMessage = 0x7f0e004f;
    public static final int theme_background = 0x7f0e004b;
    public static final int theme_contactlistheader = 0x7f0e0037;
    public static final int theme_header = 0x7f0e00fc;
    public static final int top_shadow = 0x7f0e0038;
    public static final int triangle = 0x7f0e0003;
    public static final int udpHeartbeat_layout = 0x7f0e00a0;
    public static final int udpheatbeat = 0x7f0e00a2;
    public static final int udptextview = 0x7f0e00a1;
    public static final int underline = 0x7f0e0004;
    public static final int unread_text = 0x7f0e0143;
    public static final int update_cancel_button = 0x7f0e010b;
    public static final int username = 0x7f0e0034;
    public static final int version = 0x7f0e0056;
    public static final int vertical = 0x7f0e0001;
    public static final int vibration_notification_checkbox = 0x7f0e0082;
    public static final int walkie_about_version = 0x7f0e0058;
    public static final int walkie_advance_setting_btn = 0x7f0e006c;
    public static final int walkie_center_button_layout = 0x7f0e005e;
    public static final int walkie_channelName = 0x7f0e012d;
    public static final int walkie_channel_back_btn = 0x7f0e011b;
    public static final int walkie_channel_circle_indicator = 0x7f0e005a;
    public static final int walkie_channel_detail_title = 0x7f0e011c;
    public static final int walkie_channel_indicator = 0x7f0e005d;
    public static final int walkie_channel_pager = 0x7f0e005f;
    public static final int walkie_chat_no_channel_hint = 0x7f0e0061;
    public static final int walkie_config_back_btn = 0x7f0e009f;
    public static final int walkie_contact_item_avatar = 0x7f0e0123;
    public static final int walkie_contact_item_displayname = 0x7f0e0124;
    public static final int walkie_contact_item_title = 0x7f0e0125;
    public static final int walkie_control_setting_back_btn = 0x7f0e006e;
    public static final int walkie_control_setting_next_btn = 0x7f0e008a;
    public static final int walkie_control_setting_next_name = 0x7f0e008b;
    public static final int walkie_control_setting_previous_btn = 0x7f0e0088;
    public static final int walkie_control_setting_previous_name = 0x7f0e0089;
    public static final int walkie_control_setting_record_btn = 0x7f0e0086;
    public static final int walkie_control_setting_record_name = 0x7f0e0087;
    public static final int walkie_control_setting_reset_btn = 0x7f0e008c;
    public static final int walkie_control_setting_talk_style_btn = 0x7f0e008d;
    public static final int walkie_control_setting_talk_style_btn_title = 0x7f0e008e;
    public static final int walkie_countdown_layout = 0x7f0e012c;
    /**
     * The walkie_dialog_advance_setting_* fields run from 0x0b to 0x12, with Id.pager (0x0f)
     * between the audio_out fields (0x0b to 0x0e) and the channel fields (0x10 to 0x12).
     */
    public static final int walkie_dialog_advance_setting_audio_out_menu_btn = 0x7f0e000b;
    public static final int walkie_dialog_advance_setting_audio_out_menu_btn_icon = 0x7f0e000c;
    public static final int walkie_dialog_advance_setting_audio_out_menu_btn_text = 0x7f0e000d;
    public static final int walkie_dialog_advance_setting_audio_out_pager_container = 0x7f0e000e;
    public static final int walkie_dialog_advance_setting_channel_btn = 0x7f0e0010;
    public static final int walkie_dialog_advance_setting_channel_btn_icon = 0x7f0e0011;
    public static final int walkie_dialog_advance_setting_channel_btn_text = 0x7f0e0012;
    public static final int walkie_frag_advance_setting_audio_out_icon = 0x7f0e012a;
    public static final int walkie_frag_advance_setting_audio_out_layout = 0x7f0e0129;
    public static final int walkie_frag_advance_setting_audio_out_text = 0x7f0e012b;
    public static final int walkie_incoming_avatar = 0x7f0e0062;
    public static final int walkie_keyset_Done = 0x7f0e00c1;
    public static final int walkie_keyset_back_btn = 0x7f0e00bf;
    public static final int walkie_keyset_cancel_btn = 0x7f0e00c3;
    public static final int walkie_keyset_detecting = 0x7f0e00c2;
    public static final int walkie_keyset_listening_animation = 0x7f0e00c0;
    public static final int walkie_message_history_btn = 0x7f0e0066;
    public static final int walkie_message_history_btn_unread = 0x7f0e0067;
    public static final int walkie_message_wall_btn = 0x7f0e0064;
    public static final int walkie_message_wall_btn_unread = 0x7f0e0065;
    public static final int walkie_mute_indicator = 0x7f0e005c;
    public static final int walkie_onlineNumber = 0x7f0e012e;
    public static final int walkie_recent_item_displayname = 0x7f0e014c;
    public static final int walkie_recent_item_history_btn = 0x7f0e014e;
    public static final int walkie_recent_item_inout_type = 0x7f0e014b;
    public static final int walkie_recent_item_right_layout = 0x7f0e014a;
    public static final int walkie_recent_item_time = 0x7f0e014d;
    public static final int walkie_recent_item_unread = 0x7f0e014f;
    public static final int walkie_right_layout = 0x7f0e0060;
    public static final int walkie_screenblock_reactivate_button = 0x7f0e00be;
    public static final int walkie_setting_about_btn = 0x7f0e00f2;
    public static final int walkie_setting_active_inactive_button = 0x7f0e00ec;
    public static final int walkie_setting_avatar = 0x7f0e00ea;
    public static final int walkie_setting_back_btn = 0x7f0e00e7;
    public static final int walkie_setting_btn = 0x7f0e006d;
    public static final int walkie_setting_profile_arrow = 0x7f0e00e9;
    public static final int walkie_setting_profile_update_btn = 0x7f0e00e8;
    public static final int walkie_setting_setting_btn = 0x7f0e00ed;
    public static final int walkie_setting_terms_btn = 0x7f0e00f1;
    public static final int walkie_setting_update_arrow = 0x7f0e00f0;
    public static final int walkie_setting_user_guide_button = 0x7f0e00ef;
    public static final int walkie_setting_username = 0x7f0e00eb;
    public static final int walkie_sub_information = 0x7f0e0130;
    /**
     * 0x7f0e006a. The fields around it, walkie_talk_btn_layout (0x68), walkie_talk_btn_bg (0x69)
     * and walkie_talk_btn_led (0x6b), sit on both sides of it in value.
     */
    public static final int walkie_talk_btn = 0x7f0e006a;
    public static final int walkie_talk_btn_bg = 0x7f0e0069;
    public static final int walkie_talk_btn_layout = 0x7f0e0068;
    public static final int walkie_talk_btn_led = 0x7f0e006b;
    public static final int walkie_top_bar = 0x7f0e0059;
    public static final int walkie_top_bar_right_layout = 0x7f0e005b;
    public static final int walkie_unreadBtn = 0x7f0e012f;
    public static final int walkie_update_app_icon = 0x7f0e00fe;
    public static final int walkie_update_app_name = 0x7f0e00ff;
    public static final int walkie_update_app_version = 0x7f0e0100;
    public static final int walkie_update_available_layout = 0x7f0e00fd;
    public static final int walkie_update_back_btn = 0x7f0e00fb;
    public static final int walkie_update_download_btn = 0x7f0e0102;
    public static final int walkie_update_release_note = 0x7f0e0101;
    public static final int walkie_update_unavialable_text = 0x7f0e0103;
    public static final int walkie_webview = 0x7f0e0116;
    public static final int walkie_webview_back_btn = 0x7f0e0114;
    public static final int walkie_webview_container = 0x7f0e0115;
    public static final int walkie_webview_header = 0x7f0e0112;
    public static final int walkie_webview_title = 0x7f0e0113;
    /**
     * 0x0153 = 339 is the largest Id index. Layout.web_view, 0x7f030035, is a separate layout
     * entry whose name differs only by an underscore.
     */
    public static final int webview = 0x7f0e0153;
  }
  /**
   * Integer group, type byte 0x09, with two fields at indices 0 and 1.
   */
  public static final class IntegerRes{
    public static final int default_circle_indicator_orientation = 0x7f090000;
    /**
     * 0x7f090001, index 1. It is not the same value as Attr.footerIndicatorStyle (0x7f010010),
     * although the names are close.
     */
    public static final int default_title_indicator_footer_indicator_style = 0x7f090001;
  }
  /**
   * Layout group, type byte 0x03, with 54 fields at indices 0x00 to 0x35 in the order written.
   */
  public static final class Layout{
    public static final int channel_tranistion_notice = 0x7f030000;
    public static final int dialog_add_member_list = 0x7f030001;
    public static final int dialog_advance_setting = 0x7f030002;
    public static final int dialog_edit_menu = 0x7f030003;
    public static final int dialog_input_password = 0x7f030004;
    public static final int dialog_message_history = 0x7f030005;
    public static final int group_list_item = 0x7f030006;
    public static final int image_preview = 0x7f030007;
    public static final int image_send = 0x7f030008;
    public static final int landing = 0x7f030009;
    public static final int list_item_header = 0x7f03000a;
    public static final int pinned_list_with_search_bar = 0x7f03000b;
    public static final int pinned_list_with_spannable_search_bar_tab = 0x7f03000c;
    public static final int popup_notification = 0x7f03000d;
    /**
     * Index 0x0e = 14 among layouts. Id.ptt_status_dialog (0x7f0e0045) is a different value with
     * the same name.
     */
    public static final int ptt_status_dialog = 0x7f03000e;
    public static final int sms_verification = 0x7f03000f;
    public static final int splash_page = 0x7f030010;
    public static final int walkie_act_about = 0x7f030011;
    public static final int walkie_act_chat = 0x7f030012;
    public static final int walkie_act_control_setting = 0x7f030013;
    public static final int walkie_act_create_group = 0x7f030014;
    public static final int walkie_act_custom_setting = 0x7f030015;
    public static final int walkie_act_discrete_preview = 0x7f030016;
    public static final int walkie_act_group_detail = 0x7f030017;
    public static final int walkie_act_inactive_screen_block = 0x7f030018;
    public static final int walkie_act_ketset = 0x7f030019;
    public static final int walkie_act_message_history = 0x7f03001a;
    public static final int walkie_act_message_wall = 0x7f03001b;
    public static final int walkie_act_pager = 0x7f03001c;
    public static final int walkie_act_post_wall = 0x7f03001d;
    public static final int walkie_act_search_group = 0x7f03001e;
    public static final int walkie_act_setting = 0x7f03001f;
    public static final int walkie_act_sms_login = 0x7f030020;
    public static final int walkie_act_software_update = 0x7f030021;
    public static final int walkie_act_terms_and_condition = 0x7f030022;
    public static final int walkie_act_update_profile = 0x7f030023;
    public static final int walkie_act_webview = 0x7f030024;
    public static final int walkie_add_member_list_item = 0x7f030025;
    public static final int walkie_add_member_list_item_gray = 0x7f030026;
    public static final int walkie_channel_detail = 0x7f030027;
    public static final int walkie_channel_detail_item = 0x7f030028;
    public static final int walkie_contact_list_item = 0x7f030029;
    public static final int walkie_edit_animated_layout = 0x7f03002a;
    public static final int walkie_frag_advance_setting_audio_out = 0x7f03002b;
    public static final int walkie_frag_channel = 0x7f03002c;
    public static final int walkie_frag_contact = 0x7f03002d;
    public static final int walkie_frag_group = 0x7f03002e;
    public static final int walkie_frag_recent = 0x7f03002f;
    public static final int walkie_group_list_item = 0x7f030030;
    public static final int walkie_message_history_list_footer = 0x7f030031;
    public static final int walkie_message_history_list_item = 0x7f030032;
    public static final int walkie_message_history_list_item_discrete = 0x7f030033;
    public static final int walkie_recent_list_item = 0x7f030034;
    /**
     * Last layout entry, 0x35 = 53, which closes a run of 54 values from 0x7f030000.
     */
    public static final int web_view = 0x7f030035;
  }
  /**
   * Raw group, type byte 0x06, with nine fields at indices 0 to 8 in the order written.
   */
  public static final class Raw{
    public static final int emoji = 0x7f060000;
    public static final int error = 0x7f060001;
    public static final int message_in = 0x7f060002;
    public static final int message_in_end = 0x7f060003;
    /**
     * The message_* fields run from 0x02 to 0x07 in a row, ending with message_out_ready at
     * 0x7f060007, just before push at 0x08.
     */
    public static final int message_out_end = 0x7f060004;
    public static final int message_out_onpress = 0x7f060005;
    public static final int message_out_pre_end = 0x7f060006;
    public static final int message_out_ready = 0x7f060007;
    public static final int push = 0x7f060008;
  }
  /**
   * String group, type byte 0x0b. As in Id, the fields are written by name while the indices are
   * scattered. For example, About is 0x008c and About_TB is 0x000c. The lowest value, 0x7f0b0000,
   * belongs to Android_app_update_name.
   */
  public static final class StringRes{
    public static final int About = 0x7f0b008c;
    public static final int About_TB = 0x7f0b000c;
    public static final int Accept = 0x7f0b0064;
    public static final int Add = 0x7f0b0116;
    public static final int Add_Group_Member = 0x7f0b00f0;
    public static final int Add_Member = 0x7f0b0103;
    public static final int Alert = 0x7f0b00b5;
    public static final int Alert_10 = 0x7f0b001b;
    public static final int Alert_14_1 = 0x7f0b001c;
    public static final int Alert_16 = 0x7f0b001d;
    public static final int Alert_19 = 0x7f0b001e;
    public static final int Alert_22 = 0x7f0b001f;
    public static final int Alert_23 = 0x7f0b0020;
    public static final int Alert_24 = 0x7f0b0021;
    public static final int Alert_25 = 0x7f0b0022;
    public static final int Alert_30_1 = 0x7f0b0023;
    public static final int Alert_32 = 0x7f0b0024;
    public static final int Alert_33 = 0x7f0b0025;
    public static final int Alert_34 = 0x7f0b0026;
    public static final int Alert_35 = 0x7f0b0027;
    public static final int Alert_37 = 0x7f0b0028;
    public static final int Alert_39 = 0x7f0b0029;
    public static final int Alert_46 = 0x7f0b002a;
    public static final int Alert_47 = 0x7f0b002b;
    public static final int Alert_Add_Member_Fail = 0x7f0b0108;
    public static final int Alert_Add_Member_Success = 0x7f0b0107;
    public static final int Alert_Back_Confirm = 0x7f0b0060;
    public static final int Alert_Cannot_Reach_Server = 0x7f0b0070;
    public static final int Alert_Clear_Messages_History = 0x7f0b00c2;
    public static final int Alert_Confirm_Inactive = 0x7f0b0096;
    public static final int Alert_Confirm_Roaming_Usage = 0x7f0b00b6;
    public static final int Alert_Crash_Report = 0x7f0b005a;
    public static final int Alert_Delete_Group_Fail = 0x7f0b0111;
    public static final int Alert_Delete_Group_Success = 0x7f0b0110;
    public static final int Alert_Delete_Member_Fail = 0x7f0b010a;
    public static final int Alert_Delete_Member_Success = 0x7f0b0109;
    public static final int Alert_Enable_Device_Roaming_Setting = 0x7f0b00b8;
    public static final int Alert_Enter_Group_Name = 0x7f0b00f8;
    public static final int Alert_Enter_Password = 0x7f0b00f9;
    public static final int Alert_Enter_Search_Criteria = 0x7f0b0122;
    public static final int Alert_Group_Admin_Removed = 0x7f0b010b;
    public static final int Alert_Image_Not_Found = 0x7f0b0056;
    public static final int Alert_Join_Group_Fail = 0x7f0b0113;
    public static final int Alert_Join_Group_Success = 0x7f0b0112;
    public static final int Alert_Leave_Group_Fail = 0x7f0b010e;
    public static final int Alert_Leave_Group_Success = 0x7f0b010d;
    public static final int Alert_Music_Volume_Minimum = 0x7f0b00cf;
    public static final int Alert_Network_Unavailable = 0x7f0b0057;
    public static final int Alert_No_Members_To_Add = 0x7f0b0119;
    public static final int Alert_No_Members_To_Delete = 0x7f0b011a;
    public static final int Alert_No_Network_Desc = 0x7f0b00cc;
    public static final int Alert_No_Network_Title = 0x7f0b00cd;
    public static final int Alert_Not_Subscribe_To_Provision = 0x7f0b006f;
    public static final int Alert_Oops = 0x7f0b002d;
    public static final int Alert_Password_Protected_Group = 0x7f0b0102;
    public static final int Alert_Password_Required_For_Protected_Group = 0x7f0b011d;
    public static final int Alert_Password_Should_Only_Contains_Letters_And_Digits = 0x7f0b0130;
    public static final int Alert_Password_Too_Long = 0x7f0b0131;
    public static final int Alert_Please_Enter_Phone_Number = 0x7f0b006a;
    public static final int Alert_Proceed_With_Roaming_Usage = 0x7f0b00b7;
    public static final int Alert_Roaming_Not_Allowed_Enter_Offline_Mode = 0x7f0b00b9;
    public static final int Alert_SD_Card_Not_Ready = 0x7f0b0055;
    public static final int Alert_Sure_Clear_Messages_History = 0x7f0b00c1;
    public static final int Alert_Sure_To_Delete_Group = 0x7f0b010f;
    public static final int Alert_Sure_To_Leave_Group = 0x7f0b010c;
    public static final int Alert_User_Not_Login = 0x7f0b002c;
    public static final int Alert_VoicecCall_Volume_Minimum = 0x7f0b00d0;
    public static final int Android_app_name = 0x7f0b0062;
    /**
     * Holds index 0x0000 among strings, even though it sits well down the list and
     * Android_app_name just above it is 0x0062.
     */
    public static final int Android_app_update_name = 0x7f0b0000;
    public static final int Audio_Hard_Limit = 0x7f0b00ae;
    public static final int Audio_Hard_Limit_Desc = 0x7f0b00af;
    public static final int Audio_Length_Control = 0x7f0b00ad;
    public static final int Audio_Playback_Amplifier = 0x7f0b00ab;
    public static final int Audio_Recording_Amplifier = 0x7f0b00ac;
    public static final int Audio_Setting_Title = 0x7f0b00aa;
    public static final int Audio_Soft_Limit = 0x7f0b00b0;
    public static final int Audio_Soft_Limit_Desc = 0x7f0b00b1;
    public static final int Back = 0x7f0b005e;
    public static final int Bluetooth = 0x7f0b0149;
    public static final int Cached_Data = 0x7f0b00bf;
    public static final int CallPhoneAlert = 0x7f0b0061;
    public static final int Cancel = 0x7f0b0080;
    public static final int Changed_SIM = 0x7f0b0067;
    public static final int Checking_Provision_Number = 0x7f0b006b;
    public static final int Choose_Channel = 0x7f0b0086;
    public static final int Choose_Photo = 0x7f0b0142;
    public static final int Clear = 0x7f0b00c0;
    public static final int Close = 0x7f0b0081;
    public static final int Close_Group = 0x7f0b00f3;
    public static final int Confirm = 0x7f0b012a;
    public static final int Connect = 0x7f0b0084;
    public static final int Connecting = 0x7f0b00c5;
    public static final int Connection_Title = 0x7f0b000a;
    public static final int Contacts = 0x7f0b0088;
    public static final int Contacts_Title = 0x7f0b0009;
    public static final int Copy = 0x7f0b004a;
    public static final int Country_Code = 0x7f0b004f;
    public static final int Create = 0x7f0b00ed;
    public static final int Create_Group_Fail = 0x7f0b00f7;
    public static final int Create_Group_Success = 0x7f0b0128;
    public static final int Create_New_Group = 0x7f0b00ec;
    public static final int DateFormat = 0x7f0b0011;
    public static final int DateFormatFull = 0x7f0b0012;
    public static final int Delete = 0x7f0b0132;
    public static final int Delete_Group = 0x7f0b0106;
    public static final int Delete_Member = 0x7f0b0104;
    public static final int Detail_Save_Photo_Succeed = 0x7f0b004d;
    public static final int Detail_Share_Photo_Header = 0x7f0b004e;
    public static final int Detecting = 0x7f0b00a4;
    public static final int Dialog_Setting_Talk_Style_Title = 0x7f0b014f;
    public static final int Disable = 0x7f0b0045;
    public static final int Disabled = 0x7f0b00b2;
    public static final int DisplayName = 0x7f0b007c;
    public static final int Done = 0x7f0b0129;
    public static final int Downloading = 0x7f0b0058;
    /**
     * E100 through E217 take a block of consecutive indices from 0xd1 to 0xea, one per field in
     * the order written. For example, E200 is 0xe7, three below E217 at 0xea.
     */
    public static final int E100 = 0x7f0b00d1;
    public static final int E101 = 0x7f0b00d2;
    public static final int E102 = 0x7f0b00d3;
    public static final int E103 = 0x7f0b00d4;
    public static final int E105 = 0x7f0b00d5;
    public static final int E106 = 0x7f0b00d6;
    public static final int E107 = 0x7f0b00d7;
    public static final int E108 = 0x7f0b00d8;
    public static final int E109 = 0x7f0b00d9;
    public static final int E110 = 0x7f0b00da;
    public static final int E111 = 0x7f0b00db;
    public static final int E112 = 0x7f0b00dc;
    public static final int E113 = 0x7f0b00dd;
    public static final int E114 = 0x7f0b00de;
    public static final int E115 = 0x7f0b00df;
    public static final int E116 = 0x7f0b00e0;
    public static final int E117 = 0x7f0b00e1;
    public static final int E118 = 0x7f0b00e2;
    public static final int E119 = 0x7f0b00e3;
    public static final int E120 = 0x7f0b00e4;
    public static final int E121 = 0x7f0b00e5;
    public static final int E122 = 0x7f0b00e6;
    public static final int E200 = 0x7f0b00e7;
    public static final int E213 = 0x7f0b00e8;
    public static final int E216 = 0x7f0b00e9;
    public static final int E217 = 0x7f0b00ea;
    public static final int Edit = 0x7f0b012c;
    public static final int EditText = 0x7f0b004c;
    public static final int Enable = 0x7f0b0044;
    public static final int Enter_Group_Name = 0x7f0b00fd;
    public static final int Enter_Your_Password = 0x7f0b012d;
    public static final int FAQ_Str = 0x7f0b0090;
    public static final int Free_To_Join = 0x7f0b00f6;
    public static final int Go_Offline = 0x7f0b008e;
    public static final int Go_To_Chat = 0x7f0b011b;
    public static final int Group = 0x7f0b0013;
    public static final int Group_Admin = 0x7f0b00ef;
    public static final int Group_Detail = 0x7f0b00ff;
    public static final int Group_Member_Invitation = 0x7f0b00fb;
    public static final int Group_Name = 0x7f0b00ee;
    public static final int Groups = 0x7f0b0089;
    public static final int Headset = 0x7f0b014a;
    public static final int Input_Password = 0x7f0b0101;
    public static final int Invalid_Provision_Number = 0x7f0b006e;
    public static final int Invalid_SIM = 0x7f0b0066;
    public static final int IsSpeaking = 0x7f0b00c8;
    public static final int IsWhispering = 0x7f0b00ca;
    public static final int Join = 0x7f0b0100;
    public static final int KeySet_Desc = 0x7f0b00a3;
    public static final int Later = 0x7f0b005b;
    public static final int Leave = 0x7f0b0133;
    public static final int Leave_Group = 0x7f0b0105;
    public static final int Load_Lastest_History = 0x7f0b0139;
    public static final int Load_Message_Wall = 0x7f0b0146;
    /**
     * Loading (0x7f0b0136) and loading (0x7f0b0123, near the end) are two different fields. Java
     * names are case-sensitive, so a change in one letter picks the other value.
     */
    public static final int Loading = 0x7f0b0136;
    public static final int LoggingIn = 0x7f0b0077;
    public static final int Login_01 = 0x7f0b0001;
    public static final int Login_02 = 0x7f0b0002;
    public static final int Login_04 = 0x7f0b0003;
    /**
     * Login_10_1 is 0x0005 and Login_10_2 on the next line is 0x0004. The index order here runs
     * against the name order, so the names say nothing about relative position.
     */
    public static final int Login_10_1 = 0x7f0b0005;
    public static final int Login_10_2 = 0x7f0b0004;
    public static final int Login_14 = 0x7f0b0006;
    public static final int Login_Accept_Terms_Of_Service = 0x7f0b005d;
    public static final int Logout = 0x7f0b008d;
    public static final int Looking_For_Nearest_Server = 0x7f0b0059;
    public static final int Manage_Group = 0x7f0b012b;
    public static final int Member_List = 0x7f0b00fa;
    public static final int Menu = 0x7f0b0117;
    public static final int Message_History_Not_Available = 0x7f0b0138;
    public static final int Message_Wall = 0x7f0b013c;
    public static final int Messages_History = 0x7f0b0135;
    public static final int Messages_History_Data = 0x7f0b00be;
    public static final int Misc_App_Limited = 0x7f0b0095;
    public static final int Misc_App_Version = 0x7f0b0093;
    public static final int Misc_App_Version_Number = 0x7f0b0094;
    public static final int Misc_Last_Sync_Date_fi = 0x7f0b0037;
    public static final int Misc_Update_Notice = 0x7f0b0047;
    public static final int Misc_Update_Title = 0x7f0b0046;
    public static final int Miss = 0x7f0b00bd;
    public static final int Multi_Channel = 0x7f0b0121;
    public static final int Mute = 0x7f0b011e;
    public static final int NEXT = 0x7f0b00a1;
    public static final int New_Or_Old_Password_Hint = 0x7f0b0126;
    public static final int New_Password_Hint = 0x7f0b0125;
    public static final int NextStep = 0x7f0b0010;
    public static final int Next_Conversation = 0x7f0b00a0;
    public static final int No = 0x7f0b0115;
    public static final int No_Channel = 0x7f0b0085;
    public static final int No_Members = 0x7f0b011c;
    public static final int No_Message_History = 0x7f0b0137;
    public static final int No_Message_Wall_Record = 0x7f0b0145;
    public static final int No_Results = 0x7f0b012f;
    public static final int Non_Mute = 0x7f0b011f;
    public static final int Notif_Unread_Messages_Discrete = 0x7f0b014c;
    public static final int Notif_Unread_Messages_Streaming = 0x7f0b014b;
    public static final int Notif_Unread_Messages_Streaming_And_Unread = 0x7f0b014d;
    public static final int Notification_Currently_Downloading = 0x7f0b0053;
    public static final int Notification_Download_Fail = 0x7f0b0052;
    public static final int Notification_Download_Finished_f = 0x7f0b0051;
    public static final int Notification_Download_Started = 0x7f0b0050;
    public static final int Notification_Download_Task_Added_To_Queue = 0x7f0b0054;
    public static final int Notification_Online = 0x7f0b00c4;
    public static final int Number_Verified = 0x7f0b006c;
    public static final int OK = 0x7f0b007e;
    public static final int Off = 0x7f0b0043;
    public static final int Offline = 0x7f0b009a;
    public static final int Offline_Button = 0x7f0b0083;
    public static final int On = 0x7f0b0042;
    public static final int Online = 0x7f0b00c3;
    public static final int Online_Status = 0x7f0b007d;
    public static final int Open_Group = 0x7f0b00f5;
    public static final int PLAY_PAUSE = 0x7f0b009d;
    public static final int PREV = 0x7f0b009f;
    public static final int Password = 0x7f0b012e;
    public static final int Password_Group = 0x7f0b00f4;
    public static final int Password_Hint = 0x7f0b0124;
    public static final int Paste = 0x7f0b004b;
    public static final int Phone_Number_Hint = 0x7f0b0069;
    public static final int Photo = 0x7f0b0144;
    public static final int Post_To_Wall = 0x7f0b013f;
    public static final int Post_To_Wall_Hint = 0x7f0b0140;
    public static final int Post_Wall = 0x7f0b0141;
    public static final int Posted_On = 0x7f0b013d;
    public static final int Previous_Conversation = 0x7f0b009e;
    public static final int Profile_Edit_Error_Save_Profile = 0x7f0b007b;
    public static final int Profile_Edit_Profile_Picture = 0x7f0b000d;
    public static final int Push_To_Talk = 0x7f0b0063;
    public static final int Quit = 0x7f0b005f;
    public static final int Reactivate_PTT = 0x7f0b0099;
    public static final int Read_More = 0x7f0b013e;
    public static final int Recents = 0x7f0b0087;
    public static final int Recents_Title = 0x7f0b0008;
    public static final int Record = 0x7f0b009c;
    public static final int Refuse = 0x7f0b0065;
    public static final int Remote_Control = 0x7f0b009b;
    public static final int Remove = 0x7f0b0118;
    public static final int Report = 0x7f0b005c;
    public static final int Requests = 0x7f0b003b;
    public static final int Reset_To_Default = 0x7f0b00a2;
    public static final int SMS_Verification_Address_Sync_Alert = 0x7f0b0032;
    public static final int SMS_Verification_Check_Sim_Status = 0x7f0b0038;
    public static final int SMS_Verification_Fail_Send_Sms_Verification = 0x7f0b0039;
    public static final int SMS_Verification_Verify_Message = 0x7f0b0073;
    public static final int SMS_Verification_Verify_Message_Alternative = 0x7f0b0014;
    public static final int SMS_Verification_Verifying = 0x7f0b0074;
    public static final int Save = 0x7f0b007f;
    public static final int Search = 0x7f0b00eb;
    public static final int Search_Group = 0x7f0b00fc;
    public static final int Search_Group_Intro = 0x7f0b00fe;
    public static final int Seconds_f = 0x7f0b00b3;
    public static final int Self_Confirm_Send_SMS = 0x7f0b0071;
    public static final int Self_Sending_SMS = 0x7f0b0072;
    public static final int Send = 0x7f0b0078;
    public static final int Session_Expired = 0x7f0b00c6;
    public static final int Set_Group_As = 0x7f0b00f2;
    public static final int Setting = 0x7f0b00bb;
    public static final int Setting_Auto_Screen_On = 0x7f0b00a9;
    public static final int Setting_Broadcast = 0x7f0b003c;
    public static final int Setting_Broadcast_01 = 0x7f0b003d;
    public static final int Setting_Broadcast_02 = 0x7f0b003e;
    public static final int Setting_Broadcast_03 = 0x7f0b003f;
    public static final int Setting_Broadcast_04 = 0x7f0b0040;
    public static final int Setting_Broadcast_05 = 0x7f0b0041;
    public static final int Setting_Email = 0x7f0b000e;
    public static final int Setting_Enable_Roaming = 0x7f0b00ba;
    public static final int Setting_Message_Notifications = 0x7f0b00a5;
    public static final int Setting_MyAccount = 0x7f0b008a;
    public static final int Setting_Popup_Notification = 0x7f0b00a6;
    public static final int Setting_Preference = 0x7f0b00b4;
    public static final int Setting_Sound_Notification = 0x7f0b00a7;
    public static final int Setting_Vibration_Notification = 0x7f0b00a8;
    public static final int Settings = 0x7f0b008b;
    public static final int Single_Channel = 0x7f0b0120;
    public static final int Skip = 0x7f0b002e;
    public static final int SpeakNow = 0x7f0b00c9;
    public static final int Speaker = 0x7f0b0148;
    public static final int Speaking = 0x7f0b00c7;
    public static final int Speaking_To_Format = 0x7f0b00cb;
    public static final int Status_Active = 0x7f0b0097;
    public static final int Status_Inactive = 0x7f0b0098;
    public static final int Subscriber_Login = 0x7f0b0068;
    public static final int Success = 0x7f0b0127;
    public static final int SyncPhoneContact_01 = 0x7f0b0030;
    public static final int SyncPhoneContact_02 = 0x7f0b0031;
    /**
     * SyncPhoneContact_03 is 0x2f, one below SyncPhoneContact_01 at 0x30. Again the numbers in the
     * names do not follow the index order.
     */
    public static final int SyncPhoneContact_03 = 0x7f0b002f;
    public static final int SyncPhoneContact_05 = 0x7f0b0033;
    public static final int SyncPhoneContact_06 = 0x7f0b0034;
    public static final int SyncPhoneContact_07 = 0x7f0b0035;
    public static final int SyncPhoneContact_10 = 0x7f0b0036;
    public static final int SyncPhoneContact_19 = 0x7f0b003a;
    public static final int TOS = 0x7f0b000b;
    public static final int Take_Photo = 0x7f0b0143;
    public static final int Talk = 0x7f0b0048;
    public static final int Talk_Style = 0x7f0b014e;
    public static final int Terms_And_Condition = 0x7f0b0092;
    public static final int Terms_of_use = 0x7f0b0091;
    public static final int Text = 0x7f0b0049;
    public static final int To = 0x7f0b013a;
    public static final int To_Wall = 0x7f0b013b;
    public static final int Unlink_01 = 0x7f0b0016;
    public static final int Unlink_02 = 0x7f0b0017;
    public static final int Unlink_03 = 0x7f0b0018;
    public static final int Unlink_04 = 0x7f0b0019;
    public static final int Unlink_05 = 0x7f0b001a;
    public static final int Unlink_Title = 0x7f0b0015;
    public static final int Unread_Messages = 0x7f0b0147;
    public static final int Unread_Streaming_Message = 0x7f0b00bc;
    public static final int Update_Account_Info = 0x7f0b0079;
    public static final int Update_Info_Success = 0x7f0b007a;
    public static final int User_Guide = 0x7f0b008f;
    public static final int Username = 0x7f0b0007;
    public static final int Verify_Fail = 0x7f0b0076;
    public static final int Verify_Success = 0x7f0b0075;
    public static final int Verifying = 0x7f0b006d;
    public static final int View = 0x7f0b0082;
    public static final int Voice_Speaking_Counting = 0x7f0b00ce;
    public static final int Yes = 0x7f0b0114;
    public static final int You_Are_Offline_Now = 0x7f0b0134;
    public static final int Yourself = 0x7f0b00f1;
    /**
     * Lowercase loading, 0x7f0b0123, is 19 below Loading at 0x7f0b0136 (0x136 − 0x123 = 0x13).
     */
    public static final int loading = 0x7f0b0123;
    /**
     * new_User is 0x000f. Its neighbour NextStep is 0x0010, one above it, although the two are
     * written far apart.
     */
    public static final int new_User = 0x7f0b000f;
  }
  /**
   * Style group, type byte 0x0d, with 42 fields. Their indices run from 0x00 to 0x29 but are not
   * written in order.
   */
  public static final class Style{
    /**
     * Index 0x0001, written before HoloStyle, which holds 0x0000. Line order does not match value
     * order in this group.
     */
    public static final int Theme_Transparent = 0x7f0d0001;
    public static final int HoloStyle = 0x7f0d0000;
    public static final int CustomDialogTheme = 0x7f0d0016;
    public static final int ListItemHeader = 0x7f0d0017;
    public static final int ListItemHeaderText = 0x7f0d0018;
    /**
     * The Theme_PageIndicatorDefaults, Widget_CirclePageIndicator and Widget_TitlePageIndicator
     * styles take the consecutive indices 0x23 to 0x25.
     */
    public static final int Theme_PageIndicatorDefaults = 0x7f0d0023;
    public static final int Widget_CirclePageIndicator = 0x7f0d0024;
    public static final int Widget_TitlePageIndicator = 0x7f0d0025;
    public static final int baseButton = 0x7f0d0019;
    public static final int hConfirmButton = 0x7f0d001a;
    public static final int hConfirmButton_red = 0x7f0d001b;
    /**
     * Style header is 0x7f0d001f, and header2 on the next line is 0x7f0d0020. Id.header
     * (0x7f0e0151) is unrelated in value.
     */
    public static final int header = 0x7f0d001f;
    public static final int header2 = 0x7f0d0020;
    public static final int hintLabel = 0x7f0d0021;
    public static final int label = 0x7f0d001e;
    public static final int list_background = 0x7f0d0004;
    public static final int list_content = 0x7f0d0006;
    public static final int list_item_sub = 0x7f0d000f;
    public static final int list_item_title = 0x7f0d000e;
    public static final int list_sub_content = 0x7f0d0007;
    public static final int list_time = 0x7f0d0008;
    public static final int main_background = 0x7f0d0002;
    public static final int navigationBarButton = 0x7f0d001d;
    public static final int paragraph = 0x7f0d0027;
    public static final int pttStatusDialogStyle = 0x7f0d0029;
    public static final int renrenLarge = 0x7f0d0022;
    public static final int sConfirmButton = 0x7f0d001c;
    public static final int section_header = 0x7f0d0010;
    public static final int section_header_mt = 0x7f0d0011;
    public static final int setting_Label = 0x7f0d0026;
    public static final int setting_control_section_audio_button = 0x7f0d000c;
    public static final int setting_control_section_content = 0x7f0d000b;
    public static final int setting_control_section_sub_content = 0x7f0d000d;
    public static final int setting_control_section_title = 0x7f0d000a;
    public static final int setting_header = 0x7f0d0005;
    public static final int setting_section = 0x7f0d0009;
    public static final int sub_background = 0x7f0d0003;
    public static final int tab_button = 0x7f0d0015;
    public static final int tab_title = 0x7f0d0012;
    public static final int tab_title_lt = 0x7f0d0014;
    public static final int tab_title_mt = 0x7f0d0013;
    public static final int terms = 0x7f0d0028;
  }
  /**
   * Styleable mixes two kinds of member. The int[] arrays list Attr values, and each plain int is
   * a zero-based position in one of those arrays rather than a type-byte identifier. That is why
   * those plain ints are small, such as 0x00000006, and lack the 0x7f top byte. A position
   * constant stays correct only while its array keeps the same elements in the same order.
   */
  public static final class Styleable{
    /**
     * Holds Attr values 0x00 to 0x03 in ascending order: frontImageWidth, frontImageHeight,
     * backImageWidth, backImageHeight. The Flip3dView_* constants below index this array as 0, 1,
     * 2 and 3.
     */
    public static final int[] Flip3dView = {
      0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
    };
    /**
     * Holds Attr values 0x06 to 0x0c in ascending order, seven elements.
     * CirclePageIndicator_centered = 0 picks 0x7f010006, and CirclePageIndicator_strokeWidth = 6
     * picks 0x7f01000c.
     */
    public static final int[] CirclePageIndicator = {
      0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
      0x7f01000c
    };
    /**
     * Holds Attr values 0x0d to 0x19 in ascending order, thirteen elements.
     * TitlePageIndicator_textSize = 0x0a picks element 10, which is 0x7f010017 = Attr.textSize.
     */
    public static final int[] TitlePageIndicator = {
      0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012,
      0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018,
      0x7f010019
    };
    /**
     * Holds Attr values 0x04 and 0x05. ViewPagerIndicator_circlePageIndicatorStyle = 0 and
     * ViewPagerIndicator_titlePageIndicatorStyle = 1 index them.
     */
    public static final int[] ViewPagerIndicator = {
      0x7f010004, 0x7f010005
    };
    /**
     * The position constants are not grouped by array or sorted. Each must be checked against its
     * own array: Flip3dView[2] is 0x7f010002, which is Attr.backImageWidth, so this field is 2.
     */
    public static final int Flip3dView_backImageWidth = 0x00000002;
    public static final int CirclePageIndicator_strokeWidth = 0x00000006;
    /**
     * CirclePageIndicator[1] is 0x7f010007, which is Attr.fillColor. The value 1 is that element's
     * position.
     */
    public static final int CirclePageIndicator_fillColor = 0x00000001;
    public static final int CirclePageIndicator_centered = 0x00000000;
    public static final int CirclePageIndicator_strokeColor = 0x00000005;
    /**
     * Flip3dView[1] is 0x7f010001, which is Attr.frontImageHeight. The same number 1 also serves
     * as CirclePageIndicator_fillColor, since a position is only meaningful together with its
     * array.
     */
    public static final int Flip3dView_frontImageHeight = 0x00000001;
    public static final int CirclePageIndicator_snap = 0x00000004;
    public static final int Flip3dView_backImageHeight = 0x00000003;
    public static final int Flip3dView_frontImageWidth = 0x00000000;
    public static final int CirclePageIndicator_radius = 0x00000003;
    /**
     * CirclePageIndicator[2] is 0x7f010008, which is Attr.orientation.
     * IntegerRes.default_circle_indicator_orientation (0x7f090000) is a separate value and plays
     * no part in this position.
     */
    public static final int CirclePageIndicator_orientation = 0x00000002;
    /**
     * Position 0 of TitlePageIndicator, element 0x7f01000d, which is Attr.clipPadding. Each
     * TitlePageIndicator_* constant equals its attribute's low byte minus 0x0d.
     */
    public static final int TitlePageIndicator_clipPadding = 0x00000000;
    public static final int TitlePageIndicator_footerColor = 0x00000001;
    public static final int TitlePageIndicator_footerIndicatorHeight = 0x00000004;
    public static final int TitlePageIndicator_footerIndicatorStyle = 0x00000003;
    public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 0x00000005;
    public static final int TitlePageIndicator_footerLineHeight = 0x00000002;
    public static final int TitlePageIndicator_footerPadding = 0x00000006;
    /**
     * selectedBold is Attr 0x15, and 0x15 − 0x0d = 8, so TitlePageIndicator[8] gives it.
     * selectedColor at 0x14 comes one position earlier, at 7.
     */
    public static final int TitlePageIndicator_selectedBold = 0x00000008;
    public static final int TitlePageIndicator_selectedColor = 0x00000007;
    public static final int TitlePageIndicator_textColor = 0x00000009;
    /**
     * textSize is Attr 0x17, and 0x17 − 0x0d = 0x0a. titlePadding (0x0b) and topPadding (0x0c)
     * follow, ending at the array's last slot, 12.
     */
    public static final int TitlePageIndicator_textSize = 0x0000000a;
    public static final int TitlePageIndicator_titlePadding = 0x0000000b;
    public static final int TitlePageIndicator_topPadding = 0x0000000c;
    /**
     * ViewPagerIndicator[0] is 0x7f010004, which is Attr.circlePageIndicatorStyle. The next
     * constant, 1, selects 0x7f010005.
     */
    public static final int ViewPagerIndicator_circlePageIndicatorStyle = 0x00000000;
    public static final int ViewPagerIndicator_titlePageIndicatorStyle = 0x00000001;
  }
  /**
   * Xml group, type byte 0x05, with eleven fields at indices 0x00 to 0x0a in the order written.
   */
  public static final class Xml{
    /**
     * Index 0 of the xml kind. snow_color_shadow_mapping is 0x05, five entries later, so similar
     * names here do not sit next to each other.
     */
    public static final int color_shadow_mapping = 0x7f050000;
    public static final int font = 0x7f050001;
    public static final int icon_mask_mapping = 0x7f050002;
    public static final int key = 0x7f050003;
    public static final int shadow = 0x7f050004;
    public static final int snow_color_shadow_mapping = 0x7f050005;
    public static final int snow_icon_mask_mapping = 0x7f050006;
    public static final int snow_shadow = 0x7f050007;
    public static final int source = 0x7f050008;
    public static final int theme_default = 0x7f050009;
    /**
     * Last xml entry, 0x0a = 10. theme_default just before it is 0x09.
     */
    public static final int theme_snow = 0x7f05000a;
  }
}
