/*
 * Keeps every emoticon pack the app can offer: five packs defined in code, one recent-emoticon
 * pack, and packs read from the resources of separately installed plugin apps. Ordinary packs live
 * in a map keyed by pack id, and a parallel list of ids holds their display order, so the methods
 * here that add or remove a pack update both. The usual sequence is construction, then
 * addBuiltInPacks, then loadInstalledPlugins; refreshPlugin and removePlugin later change single
 * plugins. Each emoticon carries a text token of the form [#e<packId>:<index>:<name>#] that
 * records its pack, its position and its name.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.torvedor.talkbox.TalkBoxApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The getters return the live collections held here, not copies. Any change a caller makes through
 * them is a change to this manager's state.
 */
public class EmoticonManager {

    /**
     * Used twice: the constructor takes its package manager, and addBuiltInPacks passes its
     * package name as the second EmoticonPack argument. For plugin packs, loadPlugin fills that
     * same slot with the plugin's package name.
     */
    private TalkBoxApplication application;

    /**
     * Kept apart from packs and packOrder. The recent pack can therefore never be found through
     * getPacks or listed by getPackOrder. Only addBuiltInPacks fills this map, with a single entry
     * under the id emoticonsrecent.
     */
    private LinkedHashMap<String, EmoticonPack> recentPacks = new LinkedHashMap<String, EmoticonPack>();
    /**
     * Keyed by pack id. A built-in pack uses a fixed id such as "iphoneemoji1". A plugin pack uses
     * its package name with the "com.torvedor.emoticonsplugin." prefix removed. Putting an existing
     * key again replaces that pack but keeps its original place in insertion order.
     */
    private LinkedHashMap<String, EmoticonPack> packs = new LinkedHashMap<String, EmoticonPack>();
    /**
     * Display order of pack ids. Built-in ids come first when addBuiltInPacks runs before any
     * plugin load; plugin ids follow in the order they were loaded. Nothing checks for an existing
     * entry before appending, so the same id can appear more than once if loadPlugin runs for a
     * pack that is already listed.
     */
    private LinkedList<String> packOrder = new LinkedList<String>();

    /**
     * Captured once in the constructor and shared by findEmoticonPlugins and loadPlugin. Both
     * query installed packages through it, so later plugin installs become visible on the next
     * call without building a new manager.
     */
    private PackageManager packageManager;

    /**
     * Does no loading itself. packs, packOrder and recentPacks all stay empty until
     * addBuiltInPacks or a plugin load runs.
     */
    public EmoticonManager(TalkBoxApplication application) {
        this.application = application;
        // Read once here; it is not refreshed later in this class.
        this.packageManager = application.getPackageManager();
    }
    
    /**
     * Lists the package names of installed plugin apps, in the order the package manager returns
     * them. No other filter is applied, so an installed package that holds no usable resources is
     * still returned. The result is never null: with no plugins it is an empty list.
     */
    public ArrayList<String> findEmoticonPlugins() {
        ArrayList<String> pluginList = new ArrayList<String>();

        // GET_META_DATA also asks for each app's meta-data bundle, but only packageName is read
        // below.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            String packageName = packageInfo.packageName;
            // The test is a substring match on the prefix without its trailing dot. A name passes
            // wherever that text appears in it, not only at the start.
            if (packageName.contains("com.torvedor.emoticonsplugin")) {
                pluginList.add(packageName);
            }
        }

        // Callers get a fresh list on each call, so changing it does not affect this manager.
        return pluginList;
    }
    
    /**
     * Loads each plugin found by findEmoticonPlugins in turn, so plugin packs enter packOrder
     * after whatever is already there. Run addBuiltInPacks first if the built-ins are meant to
     * lead the order.
     */
    public void loadInstalledPlugins() {
        ArrayList<String> pluginPackageNames = findEmoticonPlugins();
        // Indexed loop over a list built fresh for this call; nothing in the body changes its
        // size.
        for (int i = 0; i < pluginPackageNames.size(); i++) {
            String packageName = pluginPackageNames.get(i);
            try {
                // The boolean result is ignored. A plugin package that cannot be found is reported
                // only by the stack trace loadPlugin prints, and the loop goes on with the next
                // one.
                loadPlugin(packageName);
            } catch (Resources.NotFoundException e) {
                // Reached when a plugin has a numbered drawable but no string of the same name.
                // loadPlugin throws before its put, so that plugin adds nothing to packs or
                // packOrder, and the remaining plugins still load.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Takes a full package name, not a pack id. It reloads the plugin whether or not it was loaded
     * before, so it fits both a new install and an update.
     */
    public void refreshPlugin(String packageName) {
        // Derives the pack id exactly as loadPlugin does. A package named with the prefix and then
        // ".cats" yields "cats". A name that lacks the prefixed form keeps its full text as the
        // id.
        String packId = packageName.replace("com.torvedor.emoticonsplugin.", "");
        // An unknown id means a first load. Otherwise the old pack and its packOrder entry are
        // dropped before loading again. The refreshed pack therefore moves to the end of both
        // packs and packOrder instead of keeping its earlier place.
        if (getPacks().get(packId) == null) {
            // First load: the id simply joins the end of packs and packOrder.
            loadPlugin(packageName);
        }
        else {
            // removePlugin is given the derived id, not the package name, because both packs and
            // packOrder are keyed by id.
            removePlugin(packId);
            // If this reload fails, the old pack stays removed. A package that is gone makes
            // loadPlugin return false, and that result is ignored. A drawable without a matching
            // string throws Resources.NotFoundException, which leaves refreshPlugin uncaught.
            loadPlugin(packageName);
        }
    }

    /**
     * Defines the five fixed packs and registers each in packs under its id. It then appends the
     * five ids to packOrder in the same order and finally creates the recent pack. In every token
     * the index equals the first argument, so an index and its token must always be edited
     * together. Calling this twice replaces the five map entries in place but appends the five ids
     * to packOrder a second time.
     */
    public void addBuiltInPacks() {
        // Emotions
        EmoticonPack iPhonePack = new EmoticonPack("iphoneemoji1", application.getPackageName());

        // Indices 0 to 33 make up the Emotions group and 34 onward the common icons, giving 109
        // entries up to index 108 with no gaps.
        iPhonePack.addEmoticon(0, "happy", "[#eiphoneemoji1:0:happy#]");
        iPhonePack.addEmoticon(1, "smile", "[#eiphoneemoji1:1:smile#]");
        iPhonePack.addEmoticon(2, "laugh", "[#eiphoneemoji1:2:laugh#]");
        iPhonePack.addEmoticon(3, "blush", "[#eiphoneemoji1:3:blush#]");
        iPhonePack.addEmoticon(4, "wink", "[#eiphoneemoji1:4:wink#]");
        iPhonePack.addEmoticon(5, "glad", "[#eiphoneemoji1:5:glad#]");
        iPhonePack.addEmoticon(6, "blowkiss", "[#eiphoneemoji1:6:blowkiss#]");
        iPhonePack.addEmoticon(7, "kiss", "[#eiphoneemoji1:7:kiss#]");
        iPhonePack.addEmoticon(8, "baffled", "[#eiphoneemoji1:8:baffled#]");
        iPhonePack.addEmoticon(9, "relief", "[#eiphoneemoji1:9:relief#]");
        // Names are stored exactly as written, lowercase and run together. The same text is the
        // third field of the token, so renaming an entry also changes its token.
        iPhonePack.addEmoticon(10, "arin", "[#eiphoneemoji1:10:arin#]");
        iPhonePack.addEmoticon(11, "kidding", "[#eiphoneemoji1:11:kidding#]");
        iPhonePack.addEmoticon(12, "funny", "[#eiphoneemoji1:12:funny#]");
        iPhonePack.addEmoticon(13, "unamused", "[#eiphoneemoji1:13:unamused#]");
        iPhonePack.addEmoticon(14, "smirk", "[#eiphoneemoji1:14:smirk#]");
        iPhonePack.addEmoticon(15, "bittersmile", "[#eiphoneemoji1:15:bittersmile#]");
        iPhonePack.addEmoticon(16, "hm", "[#eiphoneemoji1:16:hm#]");
        iPhonePack.addEmoticon(17, "disappointed", "[#eiphoneemoji1:17:disappointed#]");
        iPhonePack.addEmoticon(18, "unbearable", "[#eiphoneemoji1:18:unbearable#]");
        iPhonePack.addEmoticon(19, "coldsweat", "[#eiphoneemoji1:19:coldsweat#]");
        iPhonePack.addEmoticon(20, "exasperated", "[#eiphoneemoji1:20:exasperated#]");
        iPhonePack.addEmoticon(21, "anguished", "[#eiphoneemoji1:21:anguished#]");
        iPhonePack.addEmoticon(22, "tired", "[#eiphoneemoji1:22:tired#]");
        iPhonePack.addEmoticon(23, "tear", "[#eiphoneemoji1:23:tear#]");
        iPhonePack.addEmoticon(24, "crying", "[#eiphoneemoji1:24:crying#]");
        iPhonePack.addEmoticon(25, "tearsofjoy", "[#eiphoneemoji1:25:tearsofjoy#]");
        iPhonePack.addEmoticon(26, "astonished", "[#eiphoneemoji1:26:astonished#]");
        iPhonePack.addEmoticon(27, "scream", "[#eiphoneemoji1:27:scream#]");
        iPhonePack.addEmoticon(28, "pouting", "[#eiphoneemoji1:28:pouting#]");
        iPhonePack.addEmoticon(29, "angry", "[#eiphoneemoji1:29:angry#]");
        iPhonePack.addEmoticon(30, "dozing", "[#eiphoneemoji1:30:dozing#]");
        iPhonePack.addEmoticon(31, "mask", "[#eiphoneemoji1:31:mask#]");
        iPhonePack.addEmoticon(32, "imp", "[#eiphoneemoji1:32:imp#]");
        // Last entry of the Emotions group; the common icons below continue the same index
        // sequence in the same pack rather than starting a new pack.
        iPhonePack.addEmoticon(33, "alien", "[#eiphoneemoji1:33:alien#]");

        // Common icons
        iPhonePack.addEmoticon(34, "heart", "[#eiphoneemoji1:34:heart#]");
        // Indices 34 to 39, 41 and 42 all carry the name heart. Their tokens differ only in the
        // index field, so within a pack a name is not a unique key.
        iPhonePack.addEmoticon(35, "heart", "[#eiphoneemoji1:35:heart#]");
        iPhonePack.addEmoticon(36, "heart", "[#eiphoneemoji1:36:heart#]");
        iPhonePack.addEmoticon(37, "heart", "[#eiphoneemoji1:37:heart#]");
        iPhonePack.addEmoticon(38, "heart", "[#eiphoneemoji1:38:heart#]");
        iPhonePack.addEmoticon(39, "heart", "[#eiphoneemoji1:39:heart#]");
        iPhonePack.addEmoticon(40, "brokenheart", "[#eiphoneemoji1:40:brokenheart#]");
        iPhonePack.addEmoticon(41, "heart", "[#eiphoneemoji1:41:heart#]");
        iPhonePack.addEmoticon(42, "heart", "[#eiphoneemoji1:42:heart#]");
        iPhonePack.addEmoticon(43, "shiny", "[#eiphoneemoji1:43:shiny#]");
        iPhonePack.addEmoticon(44, "star", "[#eiphoneemoji1:44:star#]");
        iPhonePack.addEmoticon(45, "rage", "[#eiphoneemoji1:45:rage#]");
        iPhonePack.addEmoticon(46, "exclamationmark", "[#eiphoneemoji1:46:exclamationmark#]");
        iPhonePack.addEmoticon(47, "questionmark", "[#eiphoneemoji1:47:questionmark#]");
        iPhonePack.addEmoticon(48, "sleepy", "[#eiphoneemoji1:48:sleepy#]");
        iPhonePack.addEmoticon(49, "dash", "[#eiphoneemoji1:49:dash#]");
        iPhonePack.addEmoticon(50, "sweat", "[#eiphoneemoji1:50:sweat#]");
        iPhonePack.addEmoticon(51, "music", "[#eiphoneemoji1:51:music#]");
        iPhonePack.addEmoticon(52, "eighthnote", "[#eiphoneemoji1:52:eighthnote#]");
        iPhonePack.addEmoticon(53, "fire", "[#eiphoneemoji1:53:fire#]");
        iPhonePack.addEmoticon(54, "shit", "[#eiphoneemoji1:54:shit#]");
        iPhonePack.addEmoticon(55, "good", "[#eiphoneemoji1:55:good#]");
        iPhonePack.addEmoticon(56, "bad", "[#eiphoneemoji1:56:bad#]");
        iPhonePack.addEmoticon(57, "ok", "[#eiphoneemoji1:57:ok#]");
        iPhonePack.addEmoticon(58, "punch", "[#eiphoneemoji1:58:punch#]");
        iPhonePack.addEmoticon(59, "rock", "[#eiphoneemoji1:59:rock#]");
        iPhonePack.addEmoticon(60, "scissors", "[#eiphoneemoji1:60:scissors#]");
        iPhonePack.addEmoticon(61, "paper", "[#eiphoneemoji1:61:paper#]");
        iPhonePack.addEmoticon(62, "hand", "[#eiphoneemoji1:62:hand#]");
        iPhonePack.addEmoticon(63, "butterfly", "[#eiphoneemoji1:63:butterfly#]");
        iPhonePack.addEmoticon(64, "up", "[#eiphoneemoji1:64:up#]");
        iPhonePack.addEmoticon(65, "down", "[#eiphoneemoji1:65:down#]");
        iPhonePack.addEmoticon(66, "right", "[#eiphoneemoji1:66:right#]");
        iPhonePack.addEmoticon(67, "left", "[#eiphoneemoji1:67:left#]");
        iPhonePack.addEmoticon(68, "wait", "[#eiphoneemoji1:68:wait#]");
        iPhonePack.addEmoticon(69, "praying", "[#eiphoneemoji1:69:praying#]");
        iPhonePack.addEmoticon(70, "one", "[#eiphoneemoji1:70:one#]");
        iPhonePack.addEmoticon(71, "clapping", "[#eiphoneemoji1:71:clapping#]");
        iPhonePack.addEmoticon(72, "muscle", "[#eiphoneemoji1:72:muscle#]");
        iPhonePack.addEmoticon(73, "walking", "[#eiphoneemoji1:73:walking#]");
        iPhonePack.addEmoticon(74, "running", "[#eiphoneemoji1:74:running#]");
        iPhonePack.addEmoticon(75, "couple", "[#eiphoneemoji1:75:couple#]");
        iPhonePack.addEmoticon(76, "dancing", "[#eiphoneemoji1:76:dancing#]");
        iPhonePack.addEmoticon(77, "ballet", "[#eiphoneemoji1:77:ballet#]");
        // Names keep their case. "O" here and "NO" on the next line go into their tokens in
        // uppercase, unchanged.
        iPhonePack.addEmoticon(78, "O", "[#eiphoneemoji1:78:O#]");
        iPhonePack.addEmoticon(79, "NO", "[#eiphoneemoji1:79:NO#]");
        iPhonePack.addEmoticon(80, "please", "[#eiphoneemoji1:80:please#]");
        iPhonePack.addEmoticon(81, "pleaseaccept", "[#eiphoneemoji1:81:pleaseaccept#]");
        iPhonePack.addEmoticon(82, "fallinlove", "[#eiphoneemoji1:82:fallinlove#]");
        iPhonePack.addEmoticon(83, "loveeachother", "[#eiphoneemoji1:83:loveeachother#]");
        iPhonePack.addEmoticon(84, "massage", "[#eiphoneemoji1:84:massage#]");
        iPhonePack.addEmoticon(85, "haircut", "[#eiphoneemoji1:85:haircut#]");
        iPhonePack.addEmoticon(86, "paintingnails", "[#eiphoneemoji1:86:paintingnails#]");
        iPhonePack.addEmoticon(87, "boy", "[#eiphoneemoji1:87:boy#]");
        iPhonePack.addEmoticon(88, "girl", "[#eiphoneemoji1:88:girl#]");
        iPhonePack.addEmoticon(89, "lady", "[#eiphoneemoji1:89:lady#]");
        iPhonePack.addEmoticon(90, "guy", "[#eiphoneemoji1:90:guy#]");
        iPhonePack.addEmoticon(91, "baby", "[#eiphoneemoji1:91:baby#]");
        iPhonePack.addEmoticon(92, "grandma", "[#eiphoneemoji1:92:grandma#]");
        iPhonePack.addEmoticon(93, "grandfa", "[#eiphoneemoji1:93:grandfa#]");
        iPhonePack.addEmoticon(94, "whiteguy", "[#eiphoneemoji1:94:whiteguy#]");
        // Mixed-case names such as Asian and Middleeastern stay as written in the token's name
        // field.
        iPhonePack.addEmoticon(95, "Asian", "[#eiphoneemoji1:95:Asian#]");
        iPhonePack.addEmoticon(96, "Middleeastern", "[#eiphoneemoji1:96:Middleeastern#]");
        iPhonePack.addEmoticon(97, "constructionworker", "[#eiphoneemoji1:97:constructionworker#]");
        iPhonePack.addEmoticon(98, "policeman", "[#eiphoneemoji1:98:policeman#]");
        iPhonePack.addEmoticon(99, "angel", "[#eiphoneemoji1:99:angel#]");
        iPhonePack.addEmoticon(100, "princess", "[#eiphoneemoji1:100:princess#]");
        iPhonePack.addEmoticon(101, "solder", "[#eiphoneemoji1:101:solder#]");
        iPhonePack.addEmoticon(102, "skeleton", "[#eiphoneemoji1:102:skeleton#]");
        iPhonePack.addEmoticon(103, "footprints", "[#eiphoneemoji1:103:footprints#]");
        iPhonePack.addEmoticon(104, "lips", "[#eiphoneemoji1:104:lips#]");
        iPhonePack.addEmoticon(105, "mouth", "[#eiphoneemoji1:105:mouth#]");
        iPhonePack.addEmoticon(106, "ears", "[#eiphoneemoji1:106:ears#]");
        iPhonePack.addEmoticon(107, "eyes", "[#eiphoneemoji1:107:eyes#]");
        iPhonePack.addEmoticon(108, "nose", "[#eiphoneemoji1:108:nose#]");

        // The map key, the id given to the EmoticonPack constructor and the id inside each token
        // are the same literal. A pack registered under a different key would no longer match its
        // own tokens.
        packs.put("iphoneemoji1", iPhonePack);

//        Nature
        EmoticonPack weatherPack = new EmoticonPack("iphoneemoji2", application.getPackageName());

        // Indices 0 to 52, 53 entries in all, covering weather, animals and plants under the
        // Nature section comment.
        weatherPack.addEmoticon(0, "sunny", "[#eiphoneemoji2:0:sunny#]");
        weatherPack.addEmoticon(1, "raining", "[#eiphoneemoji2:1:raining#]");
        weatherPack.addEmoticon(2, "cloudy", "[#eiphoneemoji2:2:cloudy#]");
        weatherPack.addEmoticon(3, "snowman", "[#eiphoneemoji2:3:snowman#]");
        weatherPack.addEmoticon(4, "moon", "[#eiphoneemoji2:4:moon#]");
        weatherPack.addEmoticon(5, "lightening", "[#eiphoneemoji2:5:lightening#]");
        weatherPack.addEmoticon(6, "tornado", "[#eiphoneemoji2:6:tornado#]");
        weatherPack.addEmoticon(7, "wave", "[#eiphoneemoji2:7:wave#]");
        weatherPack.addEmoticon(8, "kitty", "[#eiphoneemoji2:8:kitty#]");
        weatherPack.addEmoticon(9, "dog", "[#eiphoneemoji2:9:dog#]");
        weatherPack.addEmoticon(10, "mouse", "[#eiphoneemoji2:10:mouse#]");
        weatherPack.addEmoticon(11, "mole", "[#eiphoneemoji2:11:mole#]");
        weatherPack.addEmoticon(12, "rabbit", "[#eiphoneemoji2:12:rabbit#]");
        weatherPack.addEmoticon(13, "fox", "[#eiphoneemoji2:13:fox#]");
        weatherPack.addEmoticon(14, "frog", "[#eiphoneemoji2:14:frog#]");
        weatherPack.addEmoticon(15, "tiger", "[#eiphoneemoji2:15:tiger#]");
        weatherPack.addEmoticon(16, "koala", "[#eiphoneemoji2:16:koala#]");
        weatherPack.addEmoticon(17, "bear", "[#eiphoneemoji2:17:bear#]");
        weatherPack.addEmoticon(18, "pig", "[#eiphoneemoji2:18:pig#]");
        weatherPack.addEmoticon(19, "cow", "[#eiphoneemoji2:19:cow#]");
        weatherPack.addEmoticon(20, "wildpig", "[#eiphoneemoji2:20:wildpig#]");
        weatherPack.addEmoticon(21, "monkey", "[#eiphoneemoji2:21:monkey#]");
        weatherPack.addEmoticon(22, "babymonkey", "[#eiphoneemoji2:22:babymonkey#]");
        weatherPack.addEmoticon(23, "horse", "[#eiphoneemoji2:23:horse#]");
        weatherPack.addEmoticon(24, "runninghorse", "[#eiphoneemoji2:24:runninghorse#]");
        weatherPack.addEmoticon(25, "camel", "[#eiphoneemoji2:25:camel#]");
        weatherPack.addEmoticon(26, "sheep", "[#eiphoneemoji2:26:sheep#]");
        weatherPack.addEmoticon(27, "elephant", "[#eiphoneemoji2:27:elephant#]");
        weatherPack.addEmoticon(28, "snake", "[#eiphoneemoji2:28:snake#]");
        weatherPack.addEmoticon(29, "babyduck", "[#eiphoneemoji2:29:babyduck#]");
        weatherPack.addEmoticon(30, "babychicken", "[#eiphoneemoji2:30:babychicken#]");
        weatherPack.addEmoticon(31, "roaster", "[#eiphoneemoji2:31:roaster#]");
        weatherPack.addEmoticon(32, "penguin", "[#eiphoneemoji2:32:penguin#]");
        weatherPack.addEmoticon(33, "caterpillar", "[#eiphoneemoji2:33:caterpillar#]");
        weatherPack.addEmoticon(34, "octopus", "[#eiphoneemoji2:34:octopus#]");
        weatherPack.addEmoticon(35, "tropicalfish", "[#eiphoneemoji2:35:tropicalfish#]");
        weatherPack.addEmoticon(36, "fish", "[#eiphoneemoji2:36:fish#]");
        weatherPack.addEmoticon(37, "whale", "[#eiphoneemoji2:37:whale#]");
        weatherPack.addEmoticon(38, "dolphin", "[#eiphoneemoji2:38:dolphin#]");
        weatherPack.addEmoticon(39, "bouquet", "[#eiphoneemoji2:39:bouquet#]");
        weatherPack.addEmoticon(40, "cherryblossom", "[#eiphoneemoji2:40:cherryblossom#]");
        weatherPack.addEmoticon(41, "flower", "[#eiphoneemoji2:41:flower#]");
        weatherPack.addEmoticon(42, "clover", "[#eiphoneemoji2:42:clover#]");
        weatherPack.addEmoticon(43, "rose", "[#eiphoneemoji2:43:rose#]");
        weatherPack.addEmoticon(44, "sunflower", "[#eiphoneemoji2:44:sunflower#]");
        weatherPack.addEmoticon(45, "redflower", "[#eiphoneemoji2:45:redflower#]");
        weatherPack.addEmoticon(46, "mapleleaf", "[#eiphoneemoji2:46:mapleleaf#]");
        weatherPack.addEmoticon(47, "leaf", "[#eiphoneemoji2:47:leaf#]");
        weatherPack.addEmoticon(48, "fall", "[#eiphoneemoji2:48:fall#]");
        weatherPack.addEmoticon(49, "palmtree", "[#eiphoneemoji2:49:palmtree#]");
        weatherPack.addEmoticon(50, "cactus", "[#eiphoneemoji2:50:cactus#]");
        weatherPack.addEmoticon(51, "ricefield", "[#eiphoneemoji2:51:ricefield#]");
        weatherPack.addEmoticon(52, "scallop", "[#eiphoneemoji2:52:scallop#]");

        // Put as the second entry of packs, after the first pack, so map order and the packOrder
        // list appended later agree.
        packs.put("iphoneemoji2", weatherPack);

//        Objects
        EmoticonPack celebrationPack = new EmoticonPack("iphoneemoji3", application.getPackageName());

        // Indices 0 to 134, 135 entries: the largest of the five built-in packs, holding the
        // Objects section.
        celebrationPack.addEmoticon(0, "bambooplant", "[#eiphoneemoji3:0:bambooplant#]");
        celebrationPack.addEmoticon(1, "lovegift", "[#eiphoneemoji3:1:lovegift#]");
        celebrationPack.addEmoticon(2, "justgotmarried", "[#eiphoneemoji3:2:justgotmarried#]");
        celebrationPack.addEmoticon(3, "schoolbag", "[#eiphoneemoji3:3:schoolbag#]");
        celebrationPack.addEmoticon(4, "suit", "[#eiphoneemoji3:4:suit#]");
        celebrationPack.addEmoticon(5, "Koinobori", "[#eiphoneemoji3:5:Koinobori#]");
        celebrationPack.addEmoticon(6, "fireworks", "[#eiphoneemoji3:6:fireworks#]");
        celebrationPack.addEmoticon(7, "fallingstar", "[#eiphoneemoji3:7:fallingstar#]");
        celebrationPack.addEmoticon(8, "papertowritewishes", "[#eiphoneemoji3:8:papertowritewishes#]");
        celebrationPack.addEmoticon(9, "moonfestival", "[#eiphoneemoji3:9:moonfestival#]");
        celebrationPack.addEmoticon(10, "Halloween", "[#eiphoneemoji3:10:Halloween#]");
        celebrationPack.addEmoticon(11, "ghost", "[#eiphoneemoji3:11:ghost#]");
        celebrationPack.addEmoticon(12, "Santa", "[#eiphoneemoji3:12:Santa#]");
        celebrationPack.addEmoticon(13, "Christmastree", "[#eiphoneemoji3:13:Christmastree#]");
        celebrationPack.addEmoticon(14, "gift", "[#eiphoneemoji3:14:gift#]");
        celebrationPack.addEmoticon(15, "bell", "[#eiphoneemoji3:15:bell#]");
        celebrationPack.addEmoticon(16, "congrats", "[#eiphoneemoji3:16:congrats#]");
        celebrationPack.addEmoticon(17, "balloon", "[#eiphoneemoji3:17:balloon#]");
        celebrationPack.addEmoticon(18, "CD", "[#eiphoneemoji3:18:CD#]");
        celebrationPack.addEmoticon(19, "Goldenalbum", "[#eiphoneemoji3:19:Goldenalbum#]");
        celebrationPack.addEmoticon(20, "camera", "[#eiphoneemoji3:20:camera#]");
        celebrationPack.addEmoticon(21, "videorecorder", "[#eiphoneemoji3:21:videorecorder#]");
        celebrationPack.addEmoticon(22, "computer", "[#eiphoneemoji3:22:computer#]");
        celebrationPack.addEmoticon(23, "TV", "[#eiphoneemoji3:23:TV#]");
        celebrationPack.addEmoticon(24, "cellphone", "[#eiphoneemoji3:24:cellphone#]");
        celebrationPack.addEmoticon(25, "fax", "[#eiphoneemoji3:25:fax#]");
        celebrationPack.addEmoticon(26, "phone", "[#eiphoneemoji3:26:phone#]");
        celebrationPack.addEmoticon(27, "DVD", "[#eiphoneemoji3:27:DVD#]");
        celebrationPack.addEmoticon(28, "tape", "[#eiphoneemoji3:28:tape#]");
        celebrationPack.addEmoticon(29, "speaker", "[#eiphoneemoji3:29:speaker#]");
        celebrationPack.addEmoticon(30, "horn", "[#eiphoneemoji3:30:horn#]");
        celebrationPack.addEmoticon(31, "ringthebell", "[#eiphoneemoji3:31:ringthebell#]");
        celebrationPack.addEmoticon(32, "radio", "[#eiphoneemoji3:32:radio#]");
        celebrationPack.addEmoticon(33, "satellite", "[#eiphoneemoji3:33:satellite#]");
        celebrationPack.addEmoticon(34, "videotape", "[#eiphoneemoji3:34:videotape#]");
        celebrationPack.addEmoticon(35, "magnifyinglens", "[#eiphoneemoji3:35:magnifyinglens#]");
        celebrationPack.addEmoticon(36, "unlock", "[#eiphoneemoji3:36:unlock#]");
        celebrationPack.addEmoticon(37, "lock", "[#eiphoneemoji3:37:lock#]");
        celebrationPack.addEmoticon(38, "key", "[#eiphoneemoji3:38:key#]");
        // Name scissor differs from scissors at index 60 of the first pack. The packs and indices
        // differ too, so the two tokens never collide.
        celebrationPack.addEmoticon(39, "scissor", "[#eiphoneemoji3:39:scissor#]");
        celebrationPack.addEmoticon(40, "deal", "[#eiphoneemoji3:40:deal#]");
        celebrationPack.addEmoticon(41, "lightball", "[#eiphoneemoji3:41:lightball#]");
        celebrationPack.addEmoticon(42, "call", "[#eiphoneemoji3:42:call#]");
        celebrationPack.addEmoticon(43, "sendemails", "[#eiphoneemoji3:43:sendemails#]");
        celebrationPack.addEmoticon(44, "mailbox", "[#eiphoneemoji3:44:mailbox#]");
        celebrationPack.addEmoticon(45, "announcement", "[#eiphoneemoji3:45:announcement#]");
        celebrationPack.addEmoticon(46, "bubblebath", "[#eiphoneemoji3:46:bubblebath#]");
        celebrationPack.addEmoticon(47, "toilet", "[#eiphoneemoji3:47:toilet#]");
        celebrationPack.addEmoticon(48, "seat", "[#eiphoneemoji3:48:seat#]");
        celebrationPack.addEmoticon(49, "money", "[#eiphoneemoji3:49:money#]");
        celebrationPack.addEmoticon(50, "Gold", "[#eiphoneemoji3:50:Gold#]");
        celebrationPack.addEmoticon(51, "cigarette", "[#eiphoneemoji3:51:cigarette#]");
        celebrationPack.addEmoticon(52, "bomb", "[#eiphoneemoji3:52:bomb#]");
        celebrationPack.addEmoticon(53, "gun", "[#eiphoneemoji3:53:gun#]");
        celebrationPack.addEmoticon(54, "pill", "[#eiphoneemoji3:54:pill#]");
        celebrationPack.addEmoticon(55, "takeashot", "[#eiphoneemoji3:55:takeashot#]");
        celebrationPack.addEmoticon(56, "Americanfootball", "[#eiphoneemoji3:56:Americanfootball#]");
        celebrationPack.addEmoticon(57, "basketball", "[#eiphoneemoji3:57:basketball#]");
        celebrationPack.addEmoticon(58, "soccer", "[#eiphoneemoji3:58:soccer#]");
        celebrationPack.addEmoticon(59, "baseball", "[#eiphoneemoji3:59:baseball#]");
        celebrationPack.addEmoticon(60, "tennis", "[#eiphoneemoji3:60:tennis#]");
        celebrationPack.addEmoticon(61, "golf", "[#eiphoneemoji3:61:golf#]");
        celebrationPack.addEmoticon(62, "billiard", "[#eiphoneemoji3:62:billiard#]");
        celebrationPack.addEmoticon(63, "swim", "[#eiphoneemoji3:63:swim#]");
        celebrationPack.addEmoticon(64, "surf", "[#eiphoneemoji3:64:surf#]");
        celebrationPack.addEmoticon(65, "snowboarding", "[#eiphoneemoji3:65:snowboarding#]");
        celebrationPack.addEmoticon(66, "Spadecard", "[#eiphoneemoji3:66:Spadecard#]");
        celebrationPack.addEmoticon(67, "Heartcard", "[#eiphoneemoji3:67:Heartcard#]");
        celebrationPack.addEmoticon(68, "Clubcard", "[#eiphoneemoji3:68:Clubcard#]");
        celebrationPack.addEmoticon(69, "Diamondcard", "[#eiphoneemoji3:69:Diamondcard#]");
        celebrationPack.addEmoticon(70, "trophy", "[#eiphoneemoji3:70:trophy#]");
        celebrationPack.addEmoticon(71, "videogame", "[#eiphoneemoji3:71:videogame#]");
        celebrationPack.addEmoticon(72, "dart", "[#eiphoneemoji3:72:dart#]");
        celebrationPack.addEmoticon(73, "majiang", "[#eiphoneemoji3:73:majiang#]");
        celebrationPack.addEmoticon(74, "shootmovies", "[#eiphoneemoji3:74:shootmovies#]");
        celebrationPack.addEmoticon(75, "write", "[#eiphoneemoji3:75:write#]");
        celebrationPack.addEmoticon(76, "read", "[#eiphoneemoji3:76:read#]");
        celebrationPack.addEmoticon(77, "draw", "[#eiphoneemoji3:77:draw#]");
        celebrationPack.addEmoticon(78, "karaoke", "[#eiphoneemoji3:78:karaoke#]");
        celebrationPack.addEmoticon(79, "listentomusic", "[#eiphoneemoji3:79:listentomusic#]");
        celebrationPack.addEmoticon(80, "trumpet", "[#eiphoneemoji3:80:trumpet#]");
        celebrationPack.addEmoticon(81, "saxophone", "[#eiphoneemoji3:81:saxophone#]");
        celebrationPack.addEmoticon(82, "guitar", "[#eiphoneemoji3:82:guitar#]");
        celebrationPack.addEmoticon(83, "M", "[#eiphoneemoji3:83:M#]");
        celebrationPack.addEmoticon(84, "shoes", "[#eiphoneemoji3:84:shoes#]");
        celebrationPack.addEmoticon(85, "slipper", "[#eiphoneemoji3:85:slipper#]");
        celebrationPack.addEmoticon(86, "highheel", "[#eiphoneemoji3:86:highheel#]");
        celebrationPack.addEmoticon(87, "boots", "[#eiphoneemoji3:87:boots#]");
        celebrationPack.addEmoticon(88, "tshirt", "[#eiphoneemoji3:88:tshirt#]");
        celebrationPack.addEmoticon(89, "shirt", "[#eiphoneemoji3:89:shirt#]");
        celebrationPack.addEmoticon(90, "dress", "[#eiphoneemoji3:90:dress#]");
        celebrationPack.addEmoticon(91, "kimono", "[#eiphoneemoji3:91:kimono#]");
        celebrationPack.addEmoticon(92, "bikini", "[#eiphoneemoji3:92:bikini#]");
        celebrationPack.addEmoticon(93, "bowtie", "[#eiphoneemoji3:93:bowtie#]");
        celebrationPack.addEmoticon(94, "magicalhat", "[#eiphoneemoji3:94:magicalhat#]");
        celebrationPack.addEmoticon(95, "crown", "[#eiphoneemoji3:95:crown#]");
        celebrationPack.addEmoticon(96, "hat", "[#eiphoneemoji3:96:hat#]");
        celebrationPack.addEmoticon(97, "umbrella", "[#eiphoneemoji3:97:umbrella#]");
        celebrationPack.addEmoticon(98, "businesscase", "[#eiphoneemoji3:98:businesscase#]");
        celebrationPack.addEmoticon(99, "handbag", "[#eiphoneemoji3:99:handbag#]");
        celebrationPack.addEmoticon(100, "lipstick", "[#eiphoneemoji3:100:lipstick#]");
        celebrationPack.addEmoticon(101, "ring", "[#eiphoneemoji3:101:ring#]");
        celebrationPack.addEmoticon(102, "diamond", "[#eiphoneemoji3:102:diamond#]");
        celebrationPack.addEmoticon(103, "coffee", "[#eiphoneemoji3:103:coffee#]");
        celebrationPack.addEmoticon(104, "tea", "[#eiphoneemoji3:104:tea#]");
        celebrationPack.addEmoticon(105, "beer", "[#eiphoneemoji3:105:beer#]");
        celebrationPack.addEmoticon(106, "cheers", "[#eiphoneemoji3:106:cheers#]");
        celebrationPack.addEmoticon(107, "cocktail", "[#eiphoneemoji3:107:cocktail#]");
        celebrationPack.addEmoticon(108, "Saki", "[#eiphoneemoji3:108:Saki#]");
        celebrationPack.addEmoticon(109, "folkandknife", "[#eiphoneemoji3:109:folkandknife#]");
        celebrationPack.addEmoticon(110, "hamburger", "[#eiphoneemoji3:110:hamburger#]");
        celebrationPack.addEmoticon(111, "fries", "[#eiphoneemoji3:111:fries#]");
        celebrationPack.addEmoticon(112, "pasta", "[#eiphoneemoji3:112:pasta#]");
        celebrationPack.addEmoticon(113, "ricedish", "[#eiphoneemoji3:113:ricedish#]");
        celebrationPack.addEmoticon(114, "ricecombo", "[#eiphoneemoji3:114:ricecombo#]");
        celebrationPack.addEmoticon(115, "sushi", "[#eiphoneemoji3:115:sushi#]");
        celebrationPack.addEmoticon(116, "onigiri", "[#eiphoneemoji3:116:onigiri#]");
        celebrationPack.addEmoticon(117, "cookies", "[#eiphoneemoji3:117:cookies#]");
        celebrationPack.addEmoticon(118, "rice", "[#eiphoneemoji3:118:rice#]");
        celebrationPack.addEmoticon(119, "noodlesoup", "[#eiphoneemoji3:119:noodlesoup#]");
        celebrationPack.addEmoticon(120, "soup", "[#eiphoneemoji3:120:soup#]");
        celebrationPack.addEmoticon(121, "bread", "[#eiphoneemoji3:121:bread#]");
        celebrationPack.addEmoticon(122, "friedegg", "[#eiphoneemoji3:122:friedegg#]");
        celebrationPack.addEmoticon(123, "foodonastick", "[#eiphoneemoji3:123:foodonastick#]");
        celebrationPack.addEmoticon(124, "dessertonastick", "[#eiphoneemoji3:124:dessertonastick#]");
        celebrationPack.addEmoticon(125, "icecreamcone", "[#eiphoneemoji3:125:icecreamcone#]");
        celebrationPack.addEmoticon(126, "icecream", "[#eiphoneemoji3:126:icecream#]");
        celebrationPack.addEmoticon(127, "birthdaycake", "[#eiphoneemoji3:127:birthdaycake#]");
        celebrationPack.addEmoticon(128, "cake", "[#eiphoneemoji3:128:cake#]");
        celebrationPack.addEmoticon(129, "apple", "[#eiphoneemoji3:129:apple#]");
        celebrationPack.addEmoticon(130, "orange", "[#eiphoneemoji3:130:orange#]");
        celebrationPack.addEmoticon(131, "watermelon", "[#eiphoneemoji3:131:watermelon#]");
        celebrationPack.addEmoticon(132, "strawberry", "[#eiphoneemoji3:132:strawberry#]");
        celebrationPack.addEmoticon(133, "eggplant", "[#eiphoneemoji3:133:eggplant#]");
        celebrationPack.addEmoticon(134, "tomato", "[#eiphoneemoji3:134:tomato#]");

        // Third entry in packs. Each pack is put only after all of its emoticons are added.
        packs.put("iphoneemoji3", celebrationPack);

//       Places & Transportation
        EmoticonPack transportationPack = new EmoticonPack("iphoneemoji4", application.getPackageName());

        // Indices 0 to 69, 70 entries. The name building appears at both 2 and 11; only the index
        // field of the token tells them apart.
        transportationPack.addEmoticon(0, "house", "[#eiphoneemoji4:0:house#]");
        transportationPack.addEmoticon(1, "school", "[#eiphoneemoji4:1:school#]");
        transportationPack.addEmoticon(2, "building", "[#eiphoneemoji4:2:building#]");
        transportationPack.addEmoticon(3, "apartment", "[#eiphoneemoji4:3:apartment#]");
        transportationPack.addEmoticon(4, "hospital", "[#eiphoneemoji4:4:hospital#]");
        transportationPack.addEmoticon(5, "bank", "[#eiphoneemoji4:5:bank#]");
        // The name starts with a digit. It is still plain text in the token, so the token ends in
        // :6:7store#].
        transportationPack.addEmoticon(6, "7store", "[#eiphoneemoji4:6:7store#]");
        transportationPack.addEmoticon(7, "lovehotel", "[#eiphoneemoji4:7:lovehotel#]");
        transportationPack.addEmoticon(8, "hotel", "[#eiphoneemoji4:8:hotel#]");
        transportationPack.addEmoticon(9, "wedding", "[#eiphoneemoji4:9:wedding#]");
        transportationPack.addEmoticon(10, "church", "[#eiphoneemoji4:10:church#]");
        transportationPack.addEmoticon(11, "building", "[#eiphoneemoji4:11:building#]");
        transportationPack.addEmoticon(12, "morning", "[#eiphoneemoji4:12:morning#]");
        transportationPack.addEmoticon(13, "lateinafternoon", "[#eiphoneemoji4:13:lateinafternoon#]");
        transportationPack.addEmoticon(14, "street", "[#eiphoneemoji4:14:street#]");
        transportationPack.addEmoticon(15, "temple", "[#eiphoneemoji4:15:temple#]");
        transportationPack.addEmoticon(16, "castle", "[#eiphoneemoji4:16:castle#]");
        transportationPack.addEmoticon(17, "tent", "[#eiphoneemoji4:17:tent#]");
        transportationPack.addEmoticon(18, "factory", "[#eiphoneemoji4:18:factory#]");
        transportationPack.addEmoticon(19, "tower", "[#eiphoneemoji4:19:tower#]");
        transportationPack.addEmoticon(20, "snowmountain", "[#eiphoneemoji4:20:snowmountain#]");
        transportationPack.addEmoticon(21, "sunset", "[#eiphoneemoji4:21:sunset#]");
        transportationPack.addEmoticon(22, "sunrise", "[#eiphoneemoji4:22:sunrise#]");
        transportationPack.addEmoticon(23, "shootingstar", "[#eiphoneemoji4:23:shootingstar#]");
        transportationPack.addEmoticon(24, "thestatueofliberty", "[#eiphoneemoji4:24:thestatueofliberty#]");
        transportationPack.addEmoticon(25, "rainbow", "[#eiphoneemoji4:25:rainbow#]");
        transportationPack.addEmoticon(26, "ferriswheel", "[#eiphoneemoji4:26:ferriswheel#]");
        transportationPack.addEmoticon(27, "fountain", "[#eiphoneemoji4:27:fountain#]");
        transportationPack.addEmoticon(28, "rollingcoaster", "[#eiphoneemoji4:28:rollingcoaster#]");
        transportationPack.addEmoticon(29, "cruise", "[#eiphoneemoji4:29:cruise#]");
        transportationPack.addEmoticon(30, "boat", "[#eiphoneemoji4:30:boat#]");
        transportationPack.addEmoticon(31, "sailing", "[#eiphoneemoji4:31:sailing#]");
        transportationPack.addEmoticon(32, "airphane", "[#eiphoneemoji4:32:airphane#]");
        transportationPack.addEmoticon(33, "rocket", "[#eiphoneemoji4:33:rocket#]");
        transportationPack.addEmoticon(34, "bicycle", "[#eiphoneemoji4:34:bicycle#]");
        transportationPack.addEmoticon(35, "car", "[#eiphoneemoji4:35:car#]");
        transportationPack.addEmoticon(36, "hybridcar", "[#eiphoneemoji4:36:hybridcar#]");
        transportationPack.addEmoticon(37, "taxi", "[#eiphoneemoji4:37:taxi#]");
        transportationPack.addEmoticon(38, "bus", "[#eiphoneemoji4:38:bus#]");
        transportationPack.addEmoticon(39, "policecar", "[#eiphoneemoji4:39:policecar#]");
        transportationPack.addEmoticon(40, "fireengines", "[#eiphoneemoji4:40:fireengines#]");
        transportationPack.addEmoticon(41, "ambulance", "[#eiphoneemoji4:41:ambulance#]");
        transportationPack.addEmoticon(42, "truck", "[#eiphoneemoji4:42:truck#]");
        transportationPack.addEmoticon(43, "trolley", "[#eiphoneemoji4:43:trolley#]");
        transportationPack.addEmoticon(44, "metro", "[#eiphoneemoji4:44:metro#]");
        transportationPack.addEmoticon(45, "bullettrain", "[#eiphoneemoji4:45:bullettrain#]");
        transportationPack.addEmoticon(46, "subway", "[#eiphoneemoji4:46:subway#]");
        transportationPack.addEmoticon(47, "ticket", "[#eiphoneemoji4:47:ticket#]");
        transportationPack.addEmoticon(48, "gasstation", "[#eiphoneemoji4:48:gasstation#]");
        transportationPack.addEmoticon(49, "trafficlight", "[#eiphoneemoji4:49:trafficlight#]");
        transportationPack.addEmoticon(50, "warning", "[#eiphoneemoji4:50:warning#]");
        transportationPack.addEmoticon(51, "roadblock", "[#eiphoneemoji4:51:roadblock#]");
        transportationPack.addEmoticon(52, "shield", "[#eiphoneemoji4:52:shield#]");
        transportationPack.addEmoticon(53, "ATM", "[#eiphoneemoji4:53:ATM#]");
        transportationPack.addEmoticon(54, "gambling", "[#eiphoneemoji4:54:gambling#]");
        transportationPack.addEmoticon(55, "sign", "[#eiphoneemoji4:55:sign#]");
        transportationPack.addEmoticon(56, "salon", "[#eiphoneemoji4:56:salon#]");
        transportationPack.addEmoticon(57, "hot", "[#eiphoneemoji4:57:hot#]");
        transportationPack.addEmoticon(58, "F1racingcar", "[#eiphoneemoji4:58:F1racingcar#]");
        transportationPack.addEmoticon(59, "Japaneseflags", "[#eiphoneemoji4:59:Japaneseflags#]");
        transportationPack.addEmoticon(60, "Japan", "[#eiphoneemoji4:60:Japan#]");
        transportationPack.addEmoticon(61, "Korea", "[#eiphoneemoji4:61:Korea#]");
        transportationPack.addEmoticon(62, "China", "[#eiphoneemoji4:62:China#]");
        transportationPack.addEmoticon(63, "USA", "[#eiphoneemoji4:63:USA#]");
        transportationPack.addEmoticon(64, "France", "[#eiphoneemoji4:64:France#]");
        transportationPack.addEmoticon(65, "Spain", "[#eiphoneemoji4:65:Spain#]");
        transportationPack.addEmoticon(66, "Italy", "[#eiphoneemoji4:66:Italy#]");
        transportationPack.addEmoticon(67, "Russia", "[#eiphoneemoji4:67:Russia#]");
        transportationPack.addEmoticon(68, "England", "[#eiphoneemoji4:68:England#]");
        transportationPack.addEmoticon(69, "Germany", "[#eiphoneemoji4:69:Germany#]");

        // Fourth entry in packs, matching its place in packOrder below.
        packs.put("iphoneemoji4", transportationPack);

//       Tools & Symbols
        EmoticonPack symbolPack = new EmoticonPack("iphoneemoji5", application.getPackageName());

        // Indices 0 to 100, 101 entries. For the first ten the names are digits shifted by one:
        // index 0 has name 1 and index 9 has name 0, so a token ending :9:0#] holds index 9 and
        // name 0.
        symbolPack.addEmoticon(0, "1", "[#eiphoneemoji5:0:1#]");
        symbolPack.addEmoticon(1, "2", "[#eiphoneemoji5:1:2#]");
        symbolPack.addEmoticon(2, "3", "[#eiphoneemoji5:2:3#]");
        symbolPack.addEmoticon(3, "4", "[#eiphoneemoji5:3:4#]");
        symbolPack.addEmoticon(4, "5", "[#eiphoneemoji5:4:5#]");
        symbolPack.addEmoticon(5, "6", "[#eiphoneemoji5:5:6#]");
        symbolPack.addEmoticon(6, "7", "[#eiphoneemoji5:6:7#]");
        symbolPack.addEmoticon(7, "8", "[#eiphoneemoji5:7:8#]");
        symbolPack.addEmoticon(8, "9", "[#eiphoneemoji5:8:9#]");
        symbolPack.addEmoticon(9, "0", "[#eiphoneemoji5:9:0#]");
        symbolPack.addEmoticon(10, "sharp", "[#eiphoneemoji5:10:sharp#]");
        symbolPack.addEmoticon(11, "upward", "[#eiphoneemoji5:11:upward#]");
        symbolPack.addEmoticon(12, "downward", "[#eiphoneemoji5:12:downward#]");
        symbolPack.addEmoticon(13, "leftward", "[#eiphoneemoji5:13:leftward#]");
        symbolPack.addEmoticon(14, "rightward", "[#eiphoneemoji5:14:rightward#]");
        symbolPack.addEmoticon(15, "upright", "[#eiphoneemoji5:15:upright#]");
        symbolPack.addEmoticon(16, "upleft", "[#eiphoneemoji5:16:upleft#]");
        symbolPack.addEmoticon(17, "downright", "[#eiphoneemoji5:17:downright#]");
        symbolPack.addEmoticon(18, "downleft", "[#eiphoneemoji5:18:downleft#]");
        symbolPack.addEmoticon(19, "back", "[#eiphoneemoji5:19:back#]");
        symbolPack.addEmoticon(20, "play", "[#eiphoneemoji5:20:play#]");
        symbolPack.addEmoticon(21, "rewind", "[#eiphoneemoji5:21:rewind#]");
        symbolPack.addEmoticon(22, "forward", "[#eiphoneemoji5:22:forward#]");
        symbolPack.addEmoticon(23, "OK", "[#eiphoneemoji5:23:OK#]");
        symbolPack.addEmoticon(24, "new", "[#eiphoneemoji5:24:new#]");
        symbolPack.addEmoticon(25, "top", "[#eiphoneemoji5:25:top#]");
        symbolPack.addEmoticon(26, "agree", "[#eiphoneemoji5:26:agree#]");
        symbolPack.addEmoticon(27, "cool", "[#eiphoneemoji5:27:cool#]");
        symbolPack.addEmoticon(28, "videos", "[#eiphoneemoji5:28:videos#]");
        symbolPack.addEmoticon(29, "Woman", "[#eiphoneemoji5:29:Woman#]");
        symbolPack.addEmoticon(30, "fullbar", "[#eiphoneemoji5:30:fullbar#]");
        // The char1 to char13 names are split across two runs, indices 31 to 41 and then 51 and
        // 52, with other names in between.
        symbolPack.addEmoticon(31, "char1", "[#eiphoneemoji5:31:char1#]");
        symbolPack.addEmoticon(32, "char2", "[#eiphoneemoji5:32:char2#]");
        symbolPack.addEmoticon(33, "char3", "[#eiphoneemoji5:33:char3#]");
        symbolPack.addEmoticon(34, "char4", "[#eiphoneemoji5:34:char4#]");
        symbolPack.addEmoticon(35, "char5", "[#eiphoneemoji5:35:char5#]");
        symbolPack.addEmoticon(36, "char6", "[#eiphoneemoji5:36:char6#]");
        symbolPack.addEmoticon(37, "char7", "[#eiphoneemoji5:37:char7#]");
        symbolPack.addEmoticon(38, "char8", "[#eiphoneemoji5:38:char8#]");
        symbolPack.addEmoticon(39, "char9", "[#eiphoneemoji5:39:char9#]");
        symbolPack.addEmoticon(40, "char10", "[#eiphoneemoji5:40:char10#]");
        symbolPack.addEmoticon(41, "char11", "[#eiphoneemoji5:41:char11#]");
        symbolPack.addEmoticon(42, "manandwoman", "[#eiphoneemoji5:42:manandwoman#]");
        symbolPack.addEmoticon(43, "man", "[#eiphoneemoji5:43:man#]");
        symbolPack.addEmoticon(44, "woman", "[#eiphoneemoji5:44:woman#]");
        symbolPack.addEmoticon(45, "kid", "[#eiphoneemoji5:45:kid#]");
        symbolPack.addEmoticon(46, "nosmoking", "[#eiphoneemoji5:46:nosmoking#]");
        symbolPack.addEmoticon(47, "P", "[#eiphoneemoji5:47:P#]");
        symbolPack.addEmoticon(48, "disable", "[#eiphoneemoji5:48:disable#]");
        symbolPack.addEmoticon(49, "tram", "[#eiphoneemoji5:49:tram#]");
        symbolPack.addEmoticon(50, "WC", "[#eiphoneemoji5:50:WC#]");
        symbolPack.addEmoticon(51, "char12", "[#eiphoneemoji5:51:char12#]");
        symbolPack.addEmoticon(52, "char13", "[#eiphoneemoji5:52:char13#]");
        symbolPack.addEmoticon(53, "notyet18", "[#eiphoneemoji5:53:notyet18#]");
        symbolPack.addEmoticon(54, "ID", "[#eiphoneemoji5:54:ID#]");
        symbolPack.addEmoticon(55, "greenstar", "[#eiphoneemoji5:55:greenstar#]");
        symbolPack.addEmoticon(56, "fan", "[#eiphoneemoji5:56:fan#]");
        // A heart name also appears in this pack. With a different pack id in the token, it cannot
        // be mistaken for the hearts of the first pack.
        symbolPack.addEmoticon(57, "heart", "[#eiphoneemoji5:57:heart#]");
        symbolPack.addEmoticon(58, "vs", "[#eiphoneemoji5:58:vs#]");
        symbolPack.addEmoticon(59, "openPhone", "[#eiphoneemoji5:59:openPhone#]");
        symbolPack.addEmoticon(60, "nocalls", "[#eiphoneemoji5:60:nocalls#]");
        symbolPack.addEmoticon(61, "stocks", "[#eiphoneemoji5:61:stocks#]");
        symbolPack.addEmoticon(62, "currencyexchange", "[#eiphoneemoji5:62:currencyexchange#]");
        symbolPack.addEmoticon(63, "Aries", "[#eiphoneemoji5:63:Aries#]");
        symbolPack.addEmoticon(64, "Taurus", "[#eiphoneemoji5:64:Taurus#]");
        symbolPack.addEmoticon(65, "Gemini", "[#eiphoneemoji5:65:Gemini#]");
        symbolPack.addEmoticon(66, "Cancer", "[#eiphoneemoji5:66:Cancer#]");
        symbolPack.addEmoticon(67, "Leo", "[#eiphoneemoji5:67:Leo#]");
        symbolPack.addEmoticon(68, "Virgo", "[#eiphoneemoji5:68:Virgo#]");
        symbolPack.addEmoticon(69, "Libra", "[#eiphoneemoji5:69:Libra#]");
        symbolPack.addEmoticon(70, "Scorpio", "[#eiphoneemoji5:70:Scorpio#]");
        symbolPack.addEmoticon(71, "Sagittarius", "[#eiphoneemoji5:71:Sagittarius#]");
        symbolPack.addEmoticon(72, "Capricorn", "[#eiphoneemoji5:72:Capricorn#]");
        symbolPack.addEmoticon(73, "Aquarius", "[#eiphoneemoji5:73:Aquarius#]");
        symbolPack.addEmoticon(74, "Pisces", "[#eiphoneemoji5:74:Pisces#]");
        symbolPack.addEmoticon(75, "u", "[#eiphoneemoji5:75:u#]");
        symbolPack.addEmoticon(76, "pentagram", "[#eiphoneemoji5:76:pentagram#]");
        symbolPack.addEmoticon(77, "bloodtypeA", "[#eiphoneemoji5:77:bloodtypeA#]");
        symbolPack.addEmoticon(78, "bloodtypeB", "[#eiphoneemoji5:78:bloodtypeB#]");
        symbolPack.addEmoticon(79, "bloodtypeAB", "[#eiphoneemoji5:79:bloodtypeAB#]");
        symbolPack.addEmoticon(80, "bloodtypeO", "[#eiphoneemoji5:80:bloodtypeO#]");
        symbolPack.addEmoticon(81, "greenlight", "[#eiphoneemoji5:81:greenlight#]");
        symbolPack.addEmoticon(82, "redlight", "[#eiphoneemoji5:82:redlight#]");
        symbolPack.addEmoticon(83, "purplelight", "[#eiphoneemoji5:83:purplelight#]");
        symbolPack.addEmoticon(84, "12oclock", "[#eiphoneemoji5:84:12oclock#]");
        symbolPack.addEmoticon(85, "1oclock", "[#eiphoneemoji5:85:1oclock#]");
        symbolPack.addEmoticon(86, "2oclock", "[#eiphoneemoji5:86:2oclock#]");
        symbolPack.addEmoticon(87, "3oclock", "[#eiphoneemoji5:87:3oclock#]");
        symbolPack.addEmoticon(88, "4oclock", "[#eiphoneemoji5:88:4oclock#]");
        symbolPack.addEmoticon(89, "5oclock", "[#eiphoneemoji5:89:5oclock#]");
        symbolPack.addEmoticon(90, "6oclock", "[#eiphoneemoji5:90:6oclock#]");
        symbolPack.addEmoticon(91, "7oclock", "[#eiphoneemoji5:91:7oclock#]");
        symbolPack.addEmoticon(92, "8oclock", "[#eiphoneemoji5:92:8oclock#]");
        symbolPack.addEmoticon(93, "9oclock", "[#eiphoneemoji5:93:9oclock#]");
        symbolPack.addEmoticon(94, "10oclock", "[#eiphoneemoji5:94:10oclock#]");
        symbolPack.addEmoticon(95, "11oclock", "[#eiphoneemoji5:95:11oclock#]");
        symbolPack.addEmoticon(96, "pass", "[#eiphoneemoji5:96:pass#]");
        symbolPack.addEmoticon(97, "wrong", "[#eiphoneemoji5:97:wrong#]");
        symbolPack.addEmoticon(98, "license", "[#eiphoneemoji5:98:license#]");
        symbolPack.addEmoticon(99, "registered", "[#eiphoneemoji5:99:registered#]");
        symbolPack.addEmoticon(100, "trademark", "[#eiphoneemoji5:100:trademark#]");

        // Last built-in put. None of the five ids is in packOrder until the appends below run.
        packs.put("iphoneemoji5", symbolPack);

        // Ids are appended, not inserted at the front. Anything already in packOrder, such as
        // plugins loaded before this call, stays ahead of the built-ins.
        packOrder.add("iphoneemoji1");
        packOrder.add("iphoneemoji2");
        packOrder.add("iphoneemoji3");
        packOrder.add("iphoneemoji4");
        packOrder.add("iphoneemoji5");

        // Recent emoticons pack
        RecentEmoticonPack recentEmoticonPack = new RecentEmoticonPack("emoticonsrecent", application.getPackageName());
        // Stored only in recentPacks and not added to packOrder. No emoticons are added to it
        // here, so it starts empty as far as this method goes.
        recentPacks.put("emoticonsrecent", recentEmoticonPack);
    }

    /**
     * Returns the live map. It is empty until addBuiltInPacks has run.
     */
    public LinkedHashMap<String, EmoticonPack> getRecentPacks() {
        return recentPacks;
    }

    /**
     * Returns the live map, holding built-ins and plugins alike. refreshPlugin uses it to tell a
     * first load from a reload.
     */
    public LinkedHashMap<String, EmoticonPack> getPacks() {
        return packs;
    }

    /**
     * Returns the live list, which may repeat an id if a pack was loaded more than once without
     * being removed.
     */
    public LinkedList<String> getPackOrder() {
        return packOrder;
    }
    
    /**
     * Builds a pack from a plugin's resources. For package "com.torvedor.emoticonsplugin.cats", the
     * pack id is "cats". It reads drawables cats0, cats1 and so on, each paired with a string of
     * the same name, and produces tokens like "[#ecats:0:<string>#]". It returns false only when
     * the package is not installed. Each call appends the id to packOrder.
     */
    public boolean loadPlugin(String packageName) {
        // Stays true unless the package lookup fails. Resource errors inside the loop throw
        // instead of setting this to false.
        boolean successful = true;
        try {
            // Throws NameNotFoundException when packageName is not installed. That is the only
            // exception caught below, and nothing is registered in that case.
            Resources myResources = packageManager.getResourcesForApplication(packageName);
            
            // Find out the package name without com.torvedor.emoticonsplugin
            String innerPackageName = packageName.replace("com.torvedor.emoticonsplugin.", "");
            // Pack holding the plugin's emoticons
            EmoticonPack myPack = new EmoticonPack(innerPackageName, packageName);
            
            // Walks the names <id>0, <id>1 and so on, and stops at the first index whose drawable
            // does not exist. Numbering must run on without gaps from 0: a plugin with cats0,
            // cats1 and cats3 yields two emoticons and never reaches cats3.
            boolean hasNext = true;
            int index = 0;
            while (hasNext) {
                
                // getIdentifier returns 0 when the package has no resource of that name and type,
                // and 0 is this loop's stop signal.
                int itemResourceId = myResources.getIdentifier(innerPackageName + Integer.toString(index), "drawable", packageName);
                if (itemResourceId != 0) {
                    // find the string resource of the same name, add to pack
                    int stringID = myResources.getIdentifier(innerPackageName + Integer.toString(index), "string", packageName);
                    // If no string of that name exists, stringID is 0 and getString throws
                    // Resources.NotFoundException. That exception is not caught here, so it leaves
                    // loadPlugin before the put and a half-read pack is never registered.
                    String emoticonString = myResources.getString(stringID);
                    // Builds the token the same way the built-ins are written: id cats, index 2
                    // and string purr give [#ecats:2:purr#]. The string resource serves both as
                    // the emoticon's name and as the token's last field.
                    myPack.addEmoticon(index, emoticonString,  "[#e" + innerPackageName + ":" + Integer.toString(index) + ":" + emoticonString + "#]");
                    index++;
                }
                else {
                    // Ends the walk. index then equals the number of emoticons added.
                    hasNext = false;
                }
            }
            // load pack to the pack bucket
            packs.put(innerPackageName, myPack);
            // append the pack to the pack order
            packOrder.add(innerPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            // The stack trace is the only report; the caller sees just the false result.
            e.printStackTrace();
            // Only this path returns false, and packs and packOrder are left as they were.
            successful = false;
        }
        // On success the pack is in packs and its id is at the end of packOrder. If <id>0 does not
        // exist, an empty pack is still registered and true is returned.
        return successful;
    }
    
    /**
     * Takes a pack id, not a package name, despite the parameter name. A full package name matches
     * no key and nothing happens. Any key in packs can be removed this way, built-in ids included,
     * and an unknown id is ignored.
     */
    public void removePlugin(String packageName) {
        // packOrder is only searched when the id is present in packs, so an id listed only in
        // packOrder is left there.
        if (packs.get(packageName) != null) {
            // Removes the pack object itself; tokens that name this id remain as text elsewhere.
            packs.remove(packageName);
            // Remove the name from the pack order
            for (int i = 0; i < packOrder.size(); i++) {
                // TextUtils.equals compares by content and accepts null on either side.
                if (TextUtils.equals(packOrder.get(i), packageName)) {
                    // Removes by position from the linked list, so the entries after it each shift
                    // one slot toward the front.
                    packOrder.remove(i);
                }
            }
        }
    }

}
