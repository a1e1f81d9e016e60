/*
 * Placeholder art, made by hand with `java build/PlaceholderArt.java` from the project root (not part
 * of the Maven build; its output is committed). No art is drawn or fetched: each drawable that the
 * project stands in for is one plain colour.
 *
 * Its drawables are the <drawable> entries of src/main/res/values/placeholders.xml and the files it
 * made before in src/main/res/drawable-mdpi. From the code and the other res files it works out how
 * each one is shown:
 *  - shown by the code (DrawableIds.x, DrawableRes.x, R.drawable.x; the arrays and frame animations
 *    the code reads): a small PNG in drawable-mdpi, so that it has a size where an ImageView, a
 *    compound drawable or a span shows it. A background is 8x8 and stretched, an image 32x32;
 *    a clickable image with no text of its own shows one word of its name (WORDS);
 *  - a *_selector: a selector in drawable-mdpi whose states (pressed, selected, disabled, default)
 *    have different colours, or its *_pressed / *_default siblings where they exist;
 *  - a progress drawable: a layer-list with its background and a clipped progress colour;
 *  - shown only by layouts, or not shown at all: a colour in placeholders.xml.
 * Colours: the hue steps round the colour wheel from one group of names to the next and from one
 * member of a group to the next, a group being the names that differ only in a state, level or
 * variant word (user_x_selected / user_x_default, level_bg_64 / _70, gender_male / _female).
 * Active states (selected, pressed, on ...) are strong, inactive ones (default, off, disable ...)
 * pale. A background that text stands on is light under dark text and dark under light text
 * (TEXT gives the text colours the code sets), with a contrast of at least 4.5. A name that says
 * its colour (live_category_blue_bg) gets that hue.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class PlaceholderArt {

    static final Path RES = Path.of("src/main/res");
    static final Path PLACEHOLDERS = RES.resolve("values/placeholders.xml");
    static final Path OUT = RES.resolve("drawable-mdpi");

    /** The one word a clickable image with no text of its own shows (the code sets its click listener). */
    static final Map<String, String> WORDS = new HashMap<>();
    static {
        String[][] words = {
            {"play", "audio_play_frame_0", "audio_play_frame_1", "audio_play_frame_2", "discovery_record_audio_play",
                "im_greet_play_audio_default", "im_greet_play_audio_pressed"},
            {"call", "call_float_window"}, {"record", "discovery_audio_record"}, {"end", "discovery_audio_record_end"},
            {"like", "discovery_like", "moments_like_default", "moments_like_selected", "user_fans_like"},
            {"liked", "discovery_liked"}, {"item", "item_default", "item_selected"},
            {"start", "im_greet_start_record_default", "im_greet_start_record_pressed", "live_record_start"},
            {"stop", "im_greet_stop_record_default", "im_greet_stop_record_pressed", "live_record_stop", "lark_game_stop_sing"},
            {"vie", "lark_game_vie_text"},
            {"qzone", "live_create_qzone_default", "live_create_qzone_selected"},
            {"timeline", "live_create_timeline_default", "live_create_timeline_selected"},
            {"wechat", "live_create_wechat_default", "live_create_wechat_selected"},
            {"weibo", "live_create_weibo_default", "live_create_weibo_selected"},
            {"audio", "moments_comment_audio"}, {"text", "moments_comment_text"}, {"network", "network_error_webview"},
            {"help", "toolbar_menu_help", "toolbar_menu_help2"},
            {"navigation", "toolbar_navigation_no_padding_black", "toolbar_navigation_no_padding_white"},
            {"down", "user_delete_edittext_down"}, {"up", "user_delete_edittext_up"},
            {"add", "user_fans_add"}, {"chat", "user_fans_chat"},
            {"visible", "user_password_visible"}, {"invisible", "user_password_invisible"},
            {"answer", "call_answer"}, {"hang up", "call_hung_up"}, {"label", "call_garrotor_edit_label"},
            {"exit", "call_garrotor_exit", "lark_match_exit", "live_create_exit", "live_exit", "live_video_share_exit"},
            {"feedback", "call_garrotor_feedback", "setting_feed_back"}, {"fold", "call_garrotor_fold"}, {"up", "call_pull_up"},
            {"spam", "call_spam"}, {"confirm", "common_album_confirm_selector"}, {"back", "common_preview_menu_back", "lark_back", "live_menu_back"},
            {"photo", "common_spam_add_photo"}, {"reason", "common_spam_reason_selector"},
            {"delete", "common_spam_delete", "im_expression_delete", "moments_delete_audio", "moments_location_delete",
                "user_edittext_delete", "user_lable_delete"},
            {"search", "conversation_search", "lark_search", "live_index_search"},
            {"close", "discovery_dialog_close", "im_greet_close", "im_red_envelope_detail_close", "lark_match_dialog_close"},
            {"match", "discovery_garrotor_bg"}, {"help", "discovery_help", "lark_help"},
            {"clear", "edittext_clear_content", "search_clear_content_black"},
            {"add", "im_add_member_selector", "lark_match_add", "user_tag_add"}, {"call", "im_mode_call", "user_buddy_call", "setting_call_setting"},
            {"image", "im_mode_image"}, {"envelope", "im_mode_red_envelope"}, {"item", "item_selector"}, {"enter", "lark_enter"},
            {"gift", "lark_gift_bixin"}, {"cancel", "lark_match_cancel"}, {"kick", "lark_match_kick"}, {"quit", "lark_quit"},
            {"mute", "lark_button_mute_selector", "live_button_mute_selector"}, {"change", "live_button_change_background"},
            {"game", "live_button_game"}, {"invite", "live_button_link_invite"}, {"more", "live_button_more_selector", "moments_more"},
            {"unfold", "live_button_more_unfold"}, {"share", "live_button_share"}, {"create", "live_index_create"},
            {"send", "live_input_send_message"}, {"like", "live_like_owner_bg"}, {"post", "moments_menu_post"},
            {"refresh", "moments_refresh_topics"}, {"edit", "music_see_homepage_edit"}, {"agree", "user_agreement_selector"},
            {"rule", "user_label_rule"}, {"huawei", "user_login_huawei"}, {"qq", "user_login_qq"}, {"wechat", "user_login_wechat"},
            {"weibo", "user_login_weibo"}, {"next", "user_search_friend_next"}, {"account", "setting_account_info"},
            {"privacy", "setting_privacy"}, {"upgrade", "setting_upgrade"}, {"about us", "setting_us"}, {"record", "mine_record"},
            {"download", "common_image_pager_download"}, {"delete", "common_preview_delete_photo"}, {"expand", "live_create_label_expand"},
            {"exit", "discovery_audio_record_exit"}, {"settings", "toolbar_menu_settings"}, {"sound", "im_mode_text_sound_selector"},
            {"emoji", "im_mode_emoji"}, {"more", "im_mode_multi"}, {"gif", "im_expression_indicator_pipi_gif"},
            {"zhizhang", "im_expression_indicator_zhizhang"}, {"open", "im_red_envelope_detail_open_selector"},
            {"failed", "im_message_status_failed"}, {"like", "im_greet_like"}, {"diss", "im_greet_diss"}, {"chat", "im_start_chat"},
            {"delete", "moments_delete_image", "live_blocked_keyword_delete"}, {"qq", "music_see_homepage_source_qq"},
            {"add", "moments_add_image", "music_see_song_add"}, {"timeline", "live_share_timeline"}, {"qzone", "live_share_qzone"},
            {"wechat", "live_share_wechat"}, {"weibo", "live_share_weibo"}, {"group chat", "conversation_menu_groupchat"},
            {"network", "conversation_network_arrow"}, {"portrait", "user_add_portrait"}, {"login", "user_switch_account_login"},
        };
        for (String[] w : words) for (int i = 1; i < w.length; i++) WORDS.put(w[i], w[0]);
    }

    /** Text colours the code sets on a background; any other background has the theme's dark text. */
    static final Map<String, Integer> TEXT = new HashMap<>();
    static {
        Object[][] text = {
            {0xFFFFFF, "call_history_like_guide_selector", "call_history_like_selector", "common_spam_custom_send_bg",
                "lark_match_invite_disable", "live_chat_message_link_request_bg", "live_lable_selected_bg",
                "user_chat_selector", "user_like_selector", "user_main_label_clicked", "user_main_label_selected",
                "user_normal_label_selected", "widget_gift_combo_default", "widget_gift_combo_green_yellow",
                "widget_gift_combo_lark", "widget_gift_combo_red_orange"},
            {0xAAAAAE, "common_spam_custom_cancel_bg"}, {0x8BFFE6, "lark_match_invite_enable"},
            {0xF6AD5F, "live_chat_message_text_bg"}, {0x38769D, "call_garrotor_open_label_bg", "call_garrotor_privacy_label_bg"},
            {0x67738C, "shape_c10_r4_rounded"}, {0x5861D9, "shape_c12_r2_rounded"}, {0x222222, "im_chat_record_view_pressed"},
            {0x666666, "im_chat_record_view_default", "user_border_star_bg", "user_liked_selector", "user_main_label_default",
                "user_normal_label_default", "user_privacy_label_default", "user_privacy_label_selected"},
        };
        for (Object[] t : text) for (int i = 1; i < t.length; i++) TEXT.put((String) t[i], (Integer) t[0]);
    }
    static final int THEME_TEXT = 0x212121;

    static final Set<String> ACTIVE = Set.of("selected", "select", "pressed", "press", "clicked", "checked", "on",
            "enable", "enabled", "liked", "lighted", "focused", "visible");
    static final Set<String> INACTIVE = Set.of("default", "normal", "unselect", "unselected", "unchecked", "off",
            "disable", "disabled", "invisible", "unlike");
    static final Set<String> VARIANTS = Set.of("male", "female", "black", "white", "me", "other", "self", "up", "down",
            "like", "light", "zero", "first", "second", "third", "fourth", "fifth", "a", "b", "c", "s", "sss",
            "start", "stop", "end", "go");
    static final double GOLDEN = 137.508;
    /** A name that says its colour gets it; so does one whose meaning has a colour (answer a call, hang it up). */
    static final Map<String, Double> COLOURS = Map.of("red", 0.0, "orange", 30.0, "yellow", 55.0, "green", 120.0,
            "blue", 215.0, "purple", 275.0, "pink", 330.0, "answer", 120.0, "hung", 0.0);

    enum Role { IMAGE, BACKGROUND, PROGRESS }

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(PLACEHOLDERS, StandardCharsets.UTF_8);
        Pattern entry = Pattern.compile("^\\s*<drawable name=\"(\\w+)\">#\\w+</drawable>\\s*$");
        int first = -1, last = -1;
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = entry.matcher(lines.get(i));
            if (m.matches()) {
                if (first < 0) first = i;
                last = i;
                names.add(m.group(1));
            }
        }
        Files.createDirectories(OUT);
        try (Stream<Path> made = Files.list(OUT)) {
            made.map(p -> p.getFileName().toString().replaceFirst("\\..*", "")).filter(n -> !n.matches(".*_selector_\\d")).forEach(names::add);
        }

        // How the code and the other res files show each name
        Map<String, Role> shown = new TreeMap<>();
        Set<String> inLayouts = new HashSet<>();
        Pattern codeRef = Pattern.compile("\\b(?:DrawableIds|DrawableRes|drawable)\\.(\\w+)");
        Map<String, List<String>> useLines = new HashMap<>();
        for (String root : new String[]{"src/main/java", "stubs/sdk"}) {
            for (Path p : files(Path.of(root), ".java", ".kt")) {
                for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                    Matcher m = codeRef.matcher(line);
                    while (m.find()) {
                        if (names.contains(m.group(1))) useLines.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(line);
                    }
                }
            }
        }
        useLines.forEach((name, uses) -> shown.put(name, uses.stream().anyMatch(l -> l.contains("progressDrawable")) ? Role.PROGRESS
                : uses.stream().allMatch(l -> l.contains("ackground")) || hasToken(name, "bg", "shape") ? Role.BACKGROUND : Role.IMAGE));
        Pattern resRef = Pattern.compile("@drawable/(\\w+)");
        for (Path p : files(RES, ".xml")) {
            if (p.equals(PLACEHOLDERS) || p.startsWith(OUT) || p.getFileName().toString().equals("public.xml")) continue;
            Matcher m = resRef.matcher(Files.readString(p, StandardCharsets.UTF_8));
            boolean layout = p.getParent().getFileName().toString().startsWith("layout");
            while (m.find()) {
                if (!names.contains(m.group(1))) continue;
                if (layout) inLayouts.add(m.group(1));
                else shown.putIfAbsent(m.group(1), Role.IMAGE);  // arrays the code reads, frames of its animations
            }
        }
        for (String name : inLayouts) {
            if (name.endsWith("_selector")) shown.putIfAbsent(name, Role.BACKGROUND);
        }
        for (String name : WORDS.keySet()) {
            if (names.contains(name)) shown.putIfAbsent(name, Role.IMAGE);
        }
        // a selector with *_pressed and *_default (or *_normal) siblings shows them
        Map<String, String[]> siblings = new HashMap<>();
        for (String name : new ArrayList<>(shown.keySet())) {
            if (!name.endsWith("_selector")) continue;
            String stem = name.substring(0, name.length() - "_selector".length());
            String normal = names.contains(stem + "_default") ? stem + "_default" : stem + "_normal";
            if (names.contains(stem + "_pressed") && names.contains(normal)) {
                siblings.put(name, new String[]{stem + "_pressed", normal});
                if (WORDS.containsKey(name)) {
                    WORDS.putIfAbsent(stem + "_pressed", WORDS.get(name));
                    WORDS.putIfAbsent(normal, WORDS.get(name));
                }
                shown.put(stem + "_pressed", shown.get(name));
                shown.put(normal, shown.get(name));
            }
        }

        Map<String, Double> hues = hues(names);
        // controls side by side (the children of one parent in a layout) differ in colour: turn the later name's hue
        List<List<String>> rows = sideBySide(names);
        for (int pass = 0; pass < 4; pass++) {
            for (List<String> row : rows) {
                for (int i = 0; i < row.size(); i++) {
                    for (int j = 0; j < i; j++) {
                        String a = row.get(j), b = row.get(i);
                        for (int turn = 0; !a.equals(b) && turn < 6 && alike(shownColour(a, shown, siblings, hues), shownColour(b, shown, siblings, hues)); turn++) {
                            hues.put(b, hues.get(b) + 60);
                        }
                    }
                }
            }
        }
        try (Stream<Path> made = Files.list(OUT)) {
            for (Path p : (Iterable<Path>) made::iterator) Files.delete(p);
        }
        List<String> kept = new ArrayList<>();
        for (String name : names) {
            Role role = shown.get(name);
            double hue = hues.get(name);
            if (role == null) {
                kept.add(String.format("  <drawable name=\"%s\">#FF%06X</drawable>", name, shownColour(name, shown, siblings, hues)));
            } else if (name.endsWith("_selector")) {
                writeSelector(name, role, hue, siblings.get(name));
            } else if (role == Role.PROGRESS) {
                Files.writeString(OUT.resolve(name + ".xml"), String.format(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<layer-list xmlns:android=\"http://schemas.android.com/apk/res/android\">\n"
                        + "    <item android:id=\"@android:id/background\"><shape><solid android:color=\"#FF%06X\"/></shape></item>\n"
                        + "    <item android:id=\"@android:id/progress\"><clip><shape><solid android:color=\"#FF%06X\"/></shape></clip></item>\n"
                        + "</layer-list>\n", shade(Role.IMAGE, -1, hue, 0), shade(Role.IMAGE, 1, hue + GOLDEN, 0)));
            } else {
                writePng(name, WORDS.get(name), look(name, role), shownColour(name, shown, siblings, hues));
            }
        }
        List<String> out = new ArrayList<>(lines.subList(0, first));
        out.addAll(kept);
        out.addAll(lines.subList(last + 1, lines.size()));
        Files.write(PLACEHOLDERS, out, StandardCharsets.UTF_8);
        System.out.println(kept.size() + " colours in placeholders.xml, " + shown.size() + " drawables in " + OUT);
    }

    /** The drawables that the children of each parent in a layout show (android:src, else android:background). */
    static List<List<String>> sideBySide(Set<String> names) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        for (Path p : files(RES.resolve("layout"), ".xml")) {
            try {
                javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                collect(factory.newDocumentBuilder().parse(p.toFile()).getDocumentElement(), names, rows);
            } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
                throw new IOException(p + ": " + e, e);
            }
        }
        return rows;
    }

    static void collect(org.w3c.dom.Element parent, Set<String> names, List<List<String>> rows) {
        String android = "http://schemas.android.com/apk/res/android";
        List<String> row = new ArrayList<>();
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof org.w3c.dom.Element child)) continue;
            String src = child.getAttributeNS(android, "src"), bg = child.getAttributeNS(android, "background");
            String name = (src.startsWith("@drawable/") ? src : bg).replaceFirst("^@drawable/", "");
            if (names.contains(name)) row.add(name);
            collect(child, names, rows);
        }
        if (row.size() > 1) rows.add(row);
    }

    /** The colour a drawable shows at rest: a selector its default state's, anything else its own. */
    static int shownColour(String name, Map<String, Role> shown, Map<String, String[]> siblings, Map<String, Double> hues) {
        Role role = shown.get(name);
        double hue = hues.get(name);
        if (role == null) return shade(Role.IMAGE, state(name), hue, 0);
        if (name.endsWith("_selector")) {
            return siblings.containsKey(name) ? shownColour(siblings.get(name)[1], shown, siblings, hues)
                    : shade(role, 0, hue + 4 * GOLDEN, TEXT.getOrDefault(name, THEME_TEXT));
        }
        return shade(look(name, role), state(name), hue, TEXT.getOrDefault(name, THEME_TEXT));
    }

    /** A dot (page and pager indicators) and a worded image are drawn like an image, whatever the code sets them as. */
    static Role look(String name, Role role) {
        return hasToken(name, "point", "indicator", "dot") || WORDS.containsKey(name) ? Role.IMAGE : role;
    }

    static boolean alike(int a, int b) {
        int d = 0;
        for (int shift = 0; shift < 24; shift += 8) d += Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF));
        return d < 120;
    }

    static void writeSelector(String name, Role role, double hue, String[] siblings) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<selector xmlns:android=\"http://schemas.android.com/apk/res/android\">\n");
        if (siblings != null) {
            xml.append("    <item android:state_pressed=\"true\" android:drawable=\"@drawable/").append(siblings[0]).append("\"/>\n");
            xml.append("    <item android:drawable=\"@drawable/").append(siblings[1]).append("\"/>\n");
        } else {
            int text = TEXT.getOrDefault(name, THEME_TEXT);
            String[][] states = {{" android:state_enabled=\"false\"", "-1"}, {" android:state_pressed=\"true\"", "1"},
                    {" android:state_selected=\"true\"", "1"}, {"", "0"}};
            for (int i = 0; i < states.length; i++) {
                int rgb = shade(role, Integer.parseInt(states[i][1]), hue + (i + 1) * GOLDEN, text);
                if (WORDS.containsKey(name)) {
                    // a worded selector shows its word in each state: one image a state, name_selector_<i>
                    writePng(name + "_" + i, WORDS.get(name), Role.IMAGE, rgb);
                    xml.append(String.format("    <item%s android:drawable=\"@drawable/%s_%d\"/>\n", states[i][0], name, i));
                } else {
                    xml.append(String.format("    <item%s><shape><solid android:color=\"#FF%06X\"/></shape></item>\n", states[i][0], rgb));
                }
            }
        }
        Files.writeString(OUT.resolve(name + ".xml"), xml.append("</selector>\n").toString());
    }

    static void writePng(String name, String word, Role role, int rgb) throws IOException {
        boolean dot = hasToken(name, "point", "indicator", "dot");
        int size = dot ? 10 : role == Role.BACKGROUND ? 8 : 32;
        Font font = new Font("DejaVu Sans", Font.BOLD, 12);
        int width = size;
        if (word != null) {
            FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
            width = Math.max(size, metrics.stringWidth(word) + 8);
        }
        BufferedImage image = new BufferedImage(width, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, size);
        if (word != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(new Color(contrast(rgb, 0x000000) > contrast(rgb, 0xFFFFFF) ? 0x000000 : 0xFFFFFF));
            FontMetrics metrics = g.getFontMetrics();
            g.drawString(word, (width - metrics.stringWidth(word)) / 2, (size - metrics.getHeight()) / 2 + metrics.getAscent());
        }
        g.dispose();
        ImageIO.write(image, "png", OUT.resolve(name + ".png").toFile());
    }

    /** 1 active, -1 inactive, 0 neither. */
    static int state(String name) {
        for (String t : name.split("_")) if (ACTIVE.contains(t)) return 1;
        for (String t : name.split("_")) if (INACTIVE.contains(t)) return -1;
        return 0;
    }

    /**
     * The colour of a placeholder: an image is mid-light, strong when active and pale when inactive; a
     * background is light under dark text and dark under light text, moved until the contrast is 4.5.
     * An active light background takes the nearest hue that stays strong at that contrast (yellows,
     * greens and cyans are light enough where a blue would turn pale).
     */
    static int shade(Role role, int state, double hue, int text) {
        if (role != Role.BACKGROUND) {
            return hsl(hue, state > 0 ? .80 : state < 0 ? .25 : .65, state > 0 ? .40 : state < 0 ? .80 : .55);
        }
        boolean darkBg = luminance(text) > .3;
        double s = state < 0 ? .15 : darkBg ? (state > 0 ? .70 : .55) : (state > 0 ? .90 : .75);
        double start = darkBg ? (state > 0 ? .25 : state < 0 ? .38 : .31) : (state > 0 ? .72 : state < 0 ? .94 : .85);
        int best = 0;
        double bestL = 2;
        for (int turn = 0; turn < (darkBg || state <= 0 ? 1 : 12); turn++) {
            double h = hue + (turn % 2 == 0 ? 15 : -15) * ((turn + 1) / 2), l = start;
            while (contrast(hsl(h, s, l), text) < 4.5 && l > .02 && l < .98) l += darkBg ? -.02 : .02;
            if (l < bestL - .01) {
                best = hsl(h, s, l);
                bestL = l;
            }
        }
        return best;
    }

    /** Groups step round the wheel by the golden angle, and so do the members of a group. */
    static Map<String, Double> hues(Set<String> names) {
        Map<String, List<String>> groups = new TreeMap<>();
        for (String name : names) {
            List<String> key = new ArrayList<>();
            for (String t : name.split("_")) {
                if (!ACTIVE.contains(t) && !INACTIVE.contains(t) && !VARIANTS.contains(t) && !t.matches("\\d+")) key.add(t);
            }
            groups.computeIfAbsent(key.isEmpty() ? name : String.join("_", key), k -> new ArrayList<>()).add(name);
        }
        Map<String, Double> hues = new HashMap<>();
        int g = 0;
        for (List<String> members : groups.values()) {
            for (int m = 0; m < members.size(); m++) {
                String colour = Arrays.stream(members.get(m).split("_")).filter(COLOURS::containsKey).findFirst().orElse(null);
                hues.put(members.get(m), colour != null ? COLOURS.get(colour) : (g * GOLDEN + m * GOLDEN) % 360);
            }
            g++;
        }
        return hues;
    }

    static boolean hasToken(String name, String... tokens) {
        return Arrays.stream(name.split("_")).anyMatch(Arrays.asList(tokens)::contains);
    }

    static int hsl(double h, double s, double l) {
        h = (h % 360 + 360) % 360;
        double c = (1 - Math.abs(2 * l - 1)) * s, x = c * (1 - Math.abs((h / 60) % 2 - 1)), m = l - c / 2;
        double[] rgb = h < 60 ? new double[]{c, x, 0} : h < 120 ? new double[]{x, c, 0} : h < 180 ? new double[]{0, c, x}
                : h < 240 ? new double[]{0, x, c} : h < 300 ? new double[]{x, 0, c} : new double[]{c, 0, x};
        int r = (int) Math.round((rgb[0] + m) * 255), gr = (int) Math.round((rgb[1] + m) * 255), b = (int) Math.round((rgb[2] + m) * 255);
        return r << 16 | gr << 8 | b;
    }

    static double luminance(int rgb) {
        double sum = 0, weights[] = {.2126, .7152, .0722};
        for (int i = 0; i < 3; i++) {
            double c = ((rgb >> (16 - 8 * i)) & 0xFF) / 255.0;
            sum += weights[i] * (c <= .03928 ? c / 12.92 : Math.pow((c + .055) / 1.055, 2.4));
        }
        return sum;
    }

    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + .05) / (Math.min(la, lb) + .05);
    }

    static List<Path> files(Path root, String... endings) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(p -> Files.isRegularFile(p) && Arrays.stream(endings).anyMatch(e -> p.toString().endsWith(e))).toList();
        }
    }
}
