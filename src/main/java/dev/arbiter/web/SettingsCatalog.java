/*
 * Holds every editable setting of the panel's Settings page as immutable data. Each Field names a
 * file, a dotted path inside it, an input type and the text an admin reads, and each Group places
 * either a set of fields or a table of rows on a named tab. The private builders f, en and secret
 * fill in a Field's defaults and plain and table do the same for a Group. when and whenGroup
 * rebuild a finished record with a visibility condition, so each entry in GROUPS is one call.
 * GROUPS is built once during class initialisation and keeps the order its entries are written in.
 * Entries for one tab are spread through it (General recurs several times), so gathering a tab
 * means selecting by Group.tab.
 */
package dev.arbiter.web;

import java.util.List;

/**
 * The panel's Settings tabs, written out once so the page just renders them.
 *
 * <p>Adding a setting is one line here. Each line names the file it lives in, the
 * path inside that file, what it looks like as a form field, and the sentence the
 * admin actually reads.</p>
 */
public final class SettingsCatalog {
    /**
     * The file that holds every setting in GROUPS that is not in rules.yml, punishments.yml or
     * filters.yml, from mode and support-url down to the Redis password.
     */
    public static final String CONFIG = "config.yml";
    /**
     * Holds only the Category Rules table, whose rows live under the path rules.
     */
    public static final String RULES = "rules.yml";
    /**
     * Holds always-warn-first, decay.points-per-hour and provider, plus the Punishment Ladder
     * table under chat.ladder.
     */
    public static final String PUNISHMENTS = "punishments.yml";
    public static final String FILTERS = "filters.yml";
    /**
     * Tab names use the same capitalisation as the tab strings in GROUPS. General carries
     * Enforcement, Points and Delivery, Discord Alerts, Other Plugins and Alt Account Reports.
     */
    public static final String GENERAL = "General";
    /**
     * Chat is the busiest tab: filtering, category rules, the ladder, AI review and its rules,
     * banned phrases, alerts, signs and commands, and disguised words.
     */
    public static final String CHAT = "Chat";
    /**
     * Anticheat groups other than Detection, Ban Bulletin included, appear in GROUPS only after
     * Detection, the group that holds the anticheat.enabled switch.
     */
    public static final String ANTICHEAT = "Anticheat";
    /**
     * Items covers scanning, the banned list, what counts as illegal and the players left
     * unchecked.
     */
    public static final String ITEMS = "Items";
    /**
     * No group in GROUPS uses this tab. The help texts for the appeal link and the ban bulletin
     * send readers here for their wording.
     */
    public static final String MESSAGES = "Messages";
    /**
     * System collects the web panel port, address import, storage and the multi-server network.
     */
    public static final String SYSTEM = "System";

    /**
     * The class holds only static data and static builders, so the private constructor stops
     * anyone making an instance.
     */
    private SettingsCatalog() {}

    /**
     * Ten category keys in a fixed order. List.of gives an unmodifiable list, so any add, remove
     * or set on it throws UnsupportedOperationException instead of quietly changing the catalog
     * for every reader.
     */
    public static final List<String> CATEGORIES = List.of(
            "toxicity", "harassment", "hate", "sexual", "threats",
            "self-harm", "spam", "advertising", "cheating", "language");

    /**
     * Options for the Instant column of the Category Rules table. These lists must stay declared
     * above GROUPS. They are not compile-time constants, so static fields initialise in the order
     * they are written, and a GROUPS placed above them would pass null into col as the column's
     * options.
     */
    public static final List<String> INSTANTS = List.of("NONE", "WARN", "MUTE");

    /** What the ladder can do to somebody. */
    public static final List<String> LADDER_ACTIONS = List.of("warn", "mute");

    /** The three sensitivity presets, most forgiving first. */
    public static final List<String> CHECK_LEVELS = List.of("lenient", "balanced", "strict");

    /**
     * One form field. path is dotted within file, for example ai-review.context-messages in
     * config.yml. type is one of the strings the builders pass: bool, int, double, string, enum or
     * password. options is empty except for enum fields, and secret is true only when built
     * through secret. showIf is null when the field always shows. Otherwise it is file::path=value
     * naming another setting, as in config.yml::storage.type=mysql.
     */
    public record Field(String file, String path, String type,
                        String label, String help,
                        List<String> options, boolean secret, String showIf) {}

    /**
     * One column of a table Group. key names the value read from each row; the one-column tables
     * all use value. type is label, bool, int, double, string or enum. Unlike Field, a column
     * without choices carries null options rather than an empty list, so code reading
     * Column.options must check for null.
     */
    public record Column(String key, String type, String label, List<String> options) {}

    /**
     * One block on a tab: either a set of plain fields, or a table of rows.
     */
    public record Group(String tab, String title, String help,
                        // A plain block: fields.
                        List<Field> fields,
                        // A table: the editor, where the rows live, its columns and
                        // whether rows can be added. Null columns marks a plain block.
                        String editor, String file, String path,
                        List<Column> columns, boolean addable,
                        String showIf) {}

    // ── Small builders, so each line is one setting and nothing else. ──

    private static Field f(String file, String path, String type, String label, String help) {
        // A general field with no choices, shown to everyone and not secret. type is passed
        // through as written. For example, f(CONFIG, "min-length", "int", ...) yields an int field
        // whose options list is empty.
        return new Field(file, path, type, label, help, List.of(), false, null);
    }

    /**
     * Builds a drop-down field, so the caller never has to spell out the enum type by hand.
     */
    private static Field en(String file, String path, String label, String help, List<String> opts) {
        // The options list is stored as given and sets both which values are offered and their
        // order. An empty list would give an enum field with nothing to choose.
        return new Field(file, path, "enum", label, help, opts, false, null);
    }

    /**
     * Builds a masked field, used for the Discord webhook URL and the MySQL and Redis passwords.
     */
    private static Field secret(String file, String path, String label, String help) {
        // type password and secret true are always set together here. A renderer may hide a
        // field's value by either one, and both agree for every field built this way.
        return new Field(file, path, "password", label, help, List.of(), true, null);
    }

    /**
     * Records cannot be changed, so adding a condition means building a new Field. The result
     * takes all seven other components from the given field and replaces only showIf.
     */
    private static Field when(String showIf, Field field) {
        // Any showIf already on field is discarded, so when(a, when(b, x)) ends up with a alone.
        // As an example, when("config.yml::storage.type=mysql", secret(CONFIG,
        // "storage.mysql.password", ...)) keeps type password and secret true and adds the MySQL
        // condition.
        return new Field(field.file(), field.path(), field.type(), field.label(), field.help(),
                field.options(), field.secret(), showIf);
    }

    /**
     * Builds a block of fields. The table-only parts (editor, file, path, columns) are left null
     * and addable is false.
     */
    private static Group plain(String tab, String title, String help, List<Field> fields) {
        // columns being null is what marks this Group as plain. A plain block built with an empty
        // fields list would render as a heading and help text alone.
        return new Group(tab, title, help, fields, null, null, null, null, false, null);
    }

    /**
     * Builds a table block. editor names the table's editor, for example rules, ladder or checks.
     * file and path say where the rows live, such as punishments.yml and chat.ladder. addable says
     * whether new rows may be added, as it is for phrases and ladder rungs.
     */
    private static Group table(String tab, String title, String help,
                               String editor, String file, String path,
                               List<Column> cols, boolean addable) {
        // fields is an empty list here rather than null, so code that walks fields for every Group
        // needs no null check. columns comes from the caller and must not be null, or the table
        // would read as a plain block.
        return new Group(tab, title, help, List.of(),
                editor, file, path, cols, addable, null);
    }

    /**
     * Group counterpart of when: it rebuilds the record with every component copied and only
     * showIf replaced. Tables such as AI Rules and Checks, and plain blocks such as Staff Alerts,
     * are hidden as a whole this way.
     */
    private static Group whenGroup(String showIf, Group group) {
        // Like when, this overwrites rather than combines, so a group already carrying a condition
        // keeps only the new one. plain and table always leave showIf null, so in GROUPS each
        // wrapped group ends up with exactly the one condition it is given.
        return new Group(group.tab(), group.title(), group.help(), group.fields(), group.editor(), group.file(), group.path(), group.columns(), group.addable(), showIf);
    }

    /**
     * Short form of new Column so each table's column list stays one row per column.
     */
    private static Column col(String key, String type, String label, List<String> options) {
        // options is stored exactly as passed, including null for non-enum columns. For example,
        // col("instant", "enum", "Instant", INSTANTS) gives the three choices, while col("weight",
        // "int", "Weight", null) carries none.
        return new Column(key, type, label, options);
    }

    // ── The tabs. ──

    public static final List<Group> GROUPS = List.of(

        // ── General: what Arbiter does with what it finds. ──

        plain("General", "Enforcement",
            "Whether Arbiter actually punishes anyone, or only watches. Covers both chat and cheat detection.",
            List.of(
                en("config.yml", "mode", "What Arbiter does",
                    "Monitor records what broke a rule and punishes nobody. Dry-run also names the punishment each one would have got, still without applying it. "
                    + "Enforce applies them. Cheat detection can only punish on Enforce.",
                    List.of("monitor", "dry-run", "enforce")),
                f("punishments.yml", "always-warn-first", "bool",
                    "Warn before the first mute",
                    "The first time a player would be muted they are warned instead, and the mute starts from their next offence. Chat only "
                    + "— cheat detection is unaffected."),
                f("config.yml", "support-url", "string", "Appeal link",
                    "A link shown to players on the screen they see when kicked or banned, underneath the reason. "
                    + "Leave blank to show no link. The wording around it is on the Messages tab."))),

        // ── Chat: the category rules and everything that decides a message. ──

        plain("Chat", "Chat Filtering",
            "How much of what players write Arbiter reads, and what happens to a message that breaks a rule.",
            List.of(
                f("config.yml", "hide-flagged", "bool", "Hide flagged messages from chat",
                    "Stop a message that breaks a rule from appearing in chat at all. Off, "
                    + "everyone sees it and it is acted on afterwards."),
                f("config.yml", "min-length", "int", "Shortest message checked",
                    "Messages with fewer characters than this are not checked at all, which "
                    + "keeps \"gg\" and \"hi\" out of the filters."),
                en("config.yml", "chat.language", "Language chat must be in",
                    "Flag messages written in another language. Short lines and gaming shorthand are always "
                    + "allowed whatever this is set to. Off means any language is fine.",
                    List.of("en", "es", "fr", "de", "pt", "it", "nl", "pl", "ru",
                            "tr", "id", "ja", "zh", "ko", "ar", "off")))),

        table("Chat", "Category Rules",
            "One row per kind of bad message. On decides whether it is caught at all. "
            + "Threshold is how sure Arbiter must be before it counts — raise it to catch less and be wrong less often. "
            + "Weight is how many points one counts for. Instant punishes straight away, whatever the player's points.",
            "rules", "rules.yml", "rules",
            List.of(
                col("category", "label", "Category", null),
                col("enabled", "bool", "On", null),
                col("threshold", "double", "Threshold", null),
                col("weight", "int", "Weight", null),
                col("instant", "enum", "Instant", INSTANTS)),
            false),

        table("Chat", "Punishment Ladder",
            "A player's points go up as they break rules and fall away over time. When the total reaches a row, "
            + "that row's punishment is applied. Duration is for mutes — leave it blank for a mute with no end. "
            + "Cheat detection has a separate ladder of its own.",
            "ladder", "punishments.yml", "chat.ladder",
            List.of(
                col("at", "int", "At points", null),
                col("action", "enum", "Action", LADDER_ACTIONS),
                col("duration", "string", "Duration", null)),
            true),

        // ── General: which plugin delivers the punishment. ──

        plain("General", "Points and Delivery",
            "How quickly points fade, and which plugin actually carries out the punishments.",
            List.of(
                f("punishments.yml", "decay.points-per-hour", "int", "Points lost per hour",
                    "How many points a player sheds for each hour they go without breaking a rule, so one bad night stops counting against them eventually."),
                en("punishments.yml", "provider", "Which plugin punishes",
                    "Auto uses your ban plugin if you have one installed and Arbiter's own if you do not. Vanilla always "
                    + "uses Arbiter's own. The rest send commands to that plugin — the commands themselves are in punishments.yml.",
                    List.of("auto", "vanilla", "command", "essentials", "litebans", "advancedban")))),

        // ── Chat: AI review. It costs CPU on your machine. ──

        plain("Chat", "AI Review",
            "A second, slower pass. Once a message has been sent, the model reads it together with the conversation "
            + "around it and judges it against the rules you write below. Uses far more CPU than the word filter does.",
            List.of(
                f("config.yml", "ai-review.enabled", "bool", "Read messages in context",
                    "Turn the second pass on. This loads a language model, which takes memory and CPU."),
                when("config.yml::ai-review.enabled=true", en("config.yml", "ai-review.action", "What a broken rule gets",
                    "What happens to a player when the AI decides one of your rules was broken.",
                    List.of("warn", "mute", "kick"))),
                when("config.yml::ai-review.enabled=true", f("config.yml", "ai-review.context-messages", "int", "Earlier messages read as context",
                    "How much of the conversation before a message the model reads alongside it. More context catches more, and costs more time per message.")),
                when("config.yml::ai-review.enabled=true", f("config.yml", "ai-review.max-queue", "int", "Messages waiting at once",
                    "How many messages may wait for review at once. Past this, new ones are skipped instead of queued, so a "
                    + "busy server reviews fewer messages rather than falling behind.")))),

        // Rules for the AI to apply, in plain English, one line per rule.
        whenGroup("config.yml::ai-review.enabled=true",
        table("Chat", "AI Rules",
            "Rules written in plain English, one per row — for example \"No begging for items or ranks.\" The model "
            + "applies these using the surrounding conversation, so they catch things no word list can.",
            "airules", "config.yml", "ai-review.rules",
            List.of(col("value", "string", "Rule", null)),
            true)),

        // ── Chat: the words themselves. ──

        table("Chat", "Banned Phrases",
            "Words and phrases blocked outright, whatever the AI makes of them. One per row. A phrase of several "
            + "words matches only when those words appear in that order.",
            "words", "filters.yml", "word-list",
            List.of(col("value", "string", "Phrase", null)),
            true),

        // ── Chat: who is told about a flag. ──

        plain("Chat", "Chat Alerts",
            "Who gets told when a message breaks a rule.",
            List.of(
                f("config.yml", "notice.player", "bool", "Tell the player",
                    "Tell players when a message of their own was flagged."),
                f("config.yml", "notice.staff", "bool", "Tell staff in chat",
                    "Message anyone holding arbiter.notify when something is flagged. Happens in every "
                    + "mode, including Monitor."),
                when("config.yml::notice.staff=true", f("config.yml", "notice.staff-message", "bool", "Include what was said",
                    "Put the flagged text in the staff message. Without this the alert says who and which rule, but not what they wrote. "
                    + "Only holders of arbiter.notify ever see it.")),
                f("config.yml", "notice.action-bar", "bool", "Show players their points",
                    "Show the player a bar above their hotbar showing how close they are to their next punishment."),
                f("config.yml", "notice.permission-warnings", "bool", "Warn about permissions nobody holds",
                    "Flag it on the Setup page when nobody holds arbiter.admin, arbiter.notify or arbiter.bypass. "
                    + "Nothing breaks when these are unassigned, which is the problem: staff alerts just never arrive."))),

        // ── General: Discord. The webhook setup belongs with its alerts. ──

        plain("General", "Discord Alerts",
            "Post each punishment into a Discord channel as it happens.",
            List.of(
                secret("config.yml", "discord.webhook-url", "Webhook URL",
                    "In Discord: Channel Settings, then Integrations, then Webhooks, then Copy Webhook URL. Leave this blank and nothing is sent."),
                f("config.yml", "discord.notify.warn", "bool", "Post warnings",
                    "Off by default. On a busy server warnings are most of what happens, "
                    + "and they bury everything else in the channel."),
                f("config.yml", "discord.notify.mute", "bool", "Post mutes",
                    "Post to the channel whenever a player is muted."),
                f("config.yml", "discord.notify.kick", "bool", "Post kicks",
                    "Post to the channel whenever a player is kicked."),
                f("config.yml", "discord.notify.tempban", "bool", "Post temporary bans",
                    "Post to the channel whenever a player is banned for a set length of time."),
                f("config.yml", "discord.notify.ban", "bool", "Post bans",
                    "Post to the channel whenever a player is banned for good."))),

        // ── External: whether other plugins' punishments also appear here. ──

        plain("General", "Other Plugins",
            "Arbiter always reads LiteBans, Essentials, AdvancedBan and the server's own ban list when working out "
            + "whether somebody is already punished. This is only about whether it also shows you theirs.",
            List.of(
                f("config.yml", "external.import", "bool", "List their punishments too",
                    "Show punishments held by those plugins on the Punishments tab, so staff read one list instead "
                    + "of keeping two plugins open. Nothing is copied across — each is read live from the plugin "
                    + "holding it, so lifting one there clears it here straight away. For the same reason Arbiter "
                    + "cannot lift them: a LiteBans ban has to be lifted in LiteBans."))),

        // ── Anticheat. ──

        plain("Anticheat", "Detection",
            "Watches the packets a client sends to spot movement and combat cheating. Needs Minecraft 1.21 or newer.",
            List.of(
                f("config.yml", "anticheat.enabled", "bool", "Watch for cheating",
                    "Run the checks. Anything they catch is recorded and shown on this tab, but nobody is "
                    + "punished for it unless you also turn on the setting below."),
                when("config.yml::anticheat.enabled=true", f("config.yml", "anticheat.punish", "bool", "Let it punish",
                    "Let what the checks catch add points toward a punishment. Needs Enforce mode as well.")))),

        // How sure a check must be, and how long a run, before staff are messaged.
        whenGroup("config.yml::anticheat.enabled=true",
        plain("Anticheat", "Staff Alerts",
            "Everything a check catches is recorded on this tab and written to the server log. Messaging staff in "
            + "chat is deliberately stricter, so a run of borderline detections cannot fill the chat — both of "
            + "these have to be met first.",
            List.of(
                f("config.yml", "anticheat.staff-alerts.confidence", "double", "How sure before telling staff",
                    "From 0 to 1. Higher means staff hear about fewer detections. Each check has its own maximum it will "
                    + "ever claim, and some never reach the top of the range even when they are certain — so a figure near 1 "
                    + "means \"only the most damning\" rather than \"never\"."),
                f("config.yml", "anticheat.staff-alerts.streak", "int", "Detections in a row first",
                    "How many times in a row a player must be caught before staff are messaged. A run long enough to "
                    + "punish is always announced, so a ban is never the first anyone hears about it.")))),

        // ── The checks themselves. A table: on, sensitivity, points. ──

        whenGroup("config.yml::anticheat.enabled=true",
        table("Anticheat", "Checks",
            "Sensitivity is how much evidence a check wants before it calls something cheating — Lenient asks "
            + "for more, Strict for less. Points is what one detection adds toward a punishment. Open a check to "
            + "read what it catches, when it is most likely to be wrong, and to tune it.",
            "checks", "config.yml", "anticheat.checks",
            List.of(
                col("check", "label", "Check", null),
                col("enabled", "bool", "On", null),
                col("level", "enum", "Sensitivity", CHECK_LEVELS),
                col("points", "double", "Points", null)),
            false)),

        // The ban bulletin. Cheat detection punishes silently, so this is how
        // players find out bans happen at all.
        plain("Anticheat", "Ban Bulletin",
            "A chat line every so often saying how many cheaters have been banned recently. Cheat detection "
            + "punishes silently, so this is the only sign players get that it is working. A window with no "
            + "bans in it sends nothing at all. The wording is on the Messages tab.",
            List.of(
                f("config.yml", "bulletin.broadcast", "bool", "Show everyone",
                    "Send it to every player online. Off, it still goes to holders of arbiter.bulletin, so staff "
                    + "keep the figure without it being public."),
                f("config.yml", "bulletin.interval-minutes", "int", "Minutes between lines",
                    "How often it is sent. Set 0 to stop sending it at all."),
                f("config.yml", "bulletin.lookback-days", "int", "Days the total covers",
                    "How far back the count reaches. 7 means \"banned in the last week\"."))),

        // How much of each player is kept in memory while they are watched.
        whenGroup("config.yml::anticheat.enabled=true",
        plain("Anticheat", "Sample Windows",
            "How much of each player's recent behaviour the checks hold on to. Bigger numbers make the checks "
            + "steadier and use more memory per player online.",
            List.of(
                f("config.yml", "anticheat.rotation-history", "int", "Aim movements kept",
                    "How many recent aim movements are remembered per player, which is what the combat checks compare against."),
                f("config.yml", "anticheat.maximum-pending-transactions", "int", "Unanswered timing pings",
                    "How many timing pings a player may leave unanswered before the oldest are dropped. These measure "
                    + "the real delay between server and client."),
                f("config.yml", "anticheat.latency-samples", "int", "Readings averaged into ping",
                    "How many timing readings are averaged together to get a player's ping. More readings ride out a brief spike.")))),

        // ── Illegal Items. ──

        plain("Items", "Item Scanning",
            "Checks each player's inventory and ender chest when they join and when they leave, for items that could not "
            + "have been made by playing, and for anything on your banned list.",
            List.of(
                f("config.yml", "items.enabled", "bool", "Check players' items",
                    "Look through players' items when they join and when they leave."),
                when("config.yml::items.enabled=true", f("config.yml", "items.scan-ender-chest", "bool", "Check ender chests",
                    "Look through the ender chest as well as the inventory.")),
                when("config.yml::items.enabled=true", en("config.yml", "items.action", "What happens to one",
                    "Report records the item and tells staff, and the player keeps it. Delete takes it away on sight "
                    + "— every deleted item is kept, and can be handed back from the Illegal Items tab with one click. "
                    + "Start on Report so you can see what gets caught on this server before anything is taken.",
                    List.of("report", "delete"))),
                when("config.yml::items.enabled=true", f("config.yml", "items.alert-staff", "bool", "Tell staff in chat",
                    "Message anyone holding arbiter.items when one is found.")),
                when("config.yml::items.enabled=true", f("config.yml", "items.console", "bool", "Write finds to the server log",
                    "Also record each find in the server log, so it can be searched for later.")))),

        // ── Illegal Items: the things that are banned outright. ──
        whenGroup("config.yml::items.enabled=true",
        table("Items", "Banned Items",
            "Items nobody may carry, whatever enchantments are on them. One per row — "
            + "\"Bedrock\", \"netherite_sword\" and \"minecraft:bedrock\" are all understood.",
            "banneditems", "config.yml", "items.banned-materials",
            List.of(col("value", "string", "Item", null)), true)),

        // ── Illegal Items: what counts as one. ──
        whenGroup("config.yml::items.enabled=true",
        plain("Items", "What Counts as an Illegal Item",
            "An item is flagged when it has something on it that cannot happen in normal play — the kind of "
            + "thing only an inventory editor or a duplication glitch produces. Turn a rule off if a plugin on "
            + "this server hands out items that trip it on purpose.",
            List.of(
                f("config.yml", "items.max-enchant-level", "int", "Highest enchantment level allowed",
                    "Flag an item with any enchantment above this level. Nothing in the game goes past 5, "
                    + "and hacked items are often in the hundreds. Set 0 to stop checking levels."),
                f("config.yml", "items.max-enchantments", "int", "Most enchantments on one item",
                    "Flag an item carrying more separate enchantments than this. A real item has a handful; "
                    + "a hacked one often carries every enchantment there is. Set 0 to stop counting them."),
                f("config.yml", "items.flag-conflicting-enchants", "bool", "Enchantments that cannot go together",
                    "Flag an item with two enchantments the game never puts on the same item, like Silk Touch "
                    + "with Fortune, or Sharpness with Smite. An anvil refuses to combine these, so an item "
                    + "carrying both was edited."),
                f("config.yml", "items.flag-inapplicable-enchants", "bool", "Enchantments that item cannot have",
                    "Flag an enchantment that cannot exist in the game on that kind of item — Riptide on a "
                    + "hoe, or Feather Falling on a sword. There is no way to put it there by playing."),
                f("config.yml", "items.flag-oversized-stacks", "bool", "Stacks bigger than the game allows",
                    "Flag a stack holding more of an item than it can normally stack to, like 64 swords in "
                    + "one slot when swords do not stack at all."),
                f("config.yml", "items.flag-over-vanilla-max", "bool", "Levels past an enchantment's own maximum",
                    "Flag an enchantment above the highest level it reaches in the game — Sharpness VI, or "
                    + "Efficiency VII. Leave this off if a custom-enchant plugin here goes past those on "
                    + "purpose; the level limit above still catches the extreme values."),
                f("config.yml", "items.max-potion-level", "int", "Strongest potion effect allowed",
                    "Flag a potion carrying an effect above this level. A brewing stand reaches level II, so "
                    + "anything far above it was edited. Set 0 to stop checking potion strength."),
                f("config.yml", "items.max-potion-effects", "int", "Most effects on one potion",
                    "Flag a potion carrying more separate effects than this. A brewed potion has one; an "
                    + "edited one often carries every effect at once. Set 0 to stop counting them."),
                f("config.yml", "items.max-potion-duration", "int", "Longest a potion effect may last",
                    "Flag a potion effect lasting longer than this many seconds. The longest a player can "
                    + "brew is eight minutes. An effect set never to run out is always flagged. Set 0 to "
                    + "stop checking how long they last."),
                f("config.yml", "items.max-attribute-amount", "int", "Largest bonus a piece of gear may give",
                    "Flag gear that changes its wearer by more than this — extra hearts, extra damage, extra "
                    + "reach. A full set of netherite adds about 20, so this catches the hundreds an editor "
                    + "writes while leaving custom gear alone. Set 0 to stop checking.")))),

        // Players whose items are left alone.
        whenGroup("config.yml::items.enabled=true",
        table("Items", "Players Not Checked",
            "Players whose items are never looked at, taken or reported. One name per row.",
            "itemignored", "config.yml", "items.ignored-players",
            List.of(col("value", "string", "Player", null)), true)),

        // ── System: the web panel. Always running. ──

        plain("System", "Web Panel",
            "Always running. Sign in with an Arbiter account, then connect it to this server in game with /arbiter link.",
            List.of(
                f("config.yml", "web.port", "int", "Port",
                    "The port the panel listens on. Changing it here takes effect when the server restarts; "
                    + "/arbiter port <number> in game moves it straight away."))),

        // ── Chat: text written outside public chat. ──

        plain("Chat", "Signs, Books and Commands",
            "Also read what players write outside public chat. Anything that breaks a rule is blocked, and counts toward the same points.",
            List.of(
                f("config.yml", "monitor.signs", "bool", "Read signs", "Check what players write on signs."),
                f("config.yml", "monitor.books", "bool", "Read books", "Check what players write in books."),
                f("config.yml", "monitor.skip-first-arg", "bool", "Ignore the player being messaged",
                    "In a command like /msg Steve hello, skip over Steve and check only \"hello\". Without this "
                    + "the name being messaged is read as though it were part of the message."))),

        table("Chat", "Commands That Are Read",
            "Commands whose text is checked the same way chat is — msg, tell, w, r and the like. One per row, without the slash.",
            "monitorcmds", "config.yml", "monitor.commands",
            List.of(col("value", "string", "Command", null)), true),

        plain("Chat", "Disguised Words",
            "Catch banned words that have been spaced out, spelled with digits, or written with lookalike characters.",
            List.of(
                f("filters.yml", "obfuscation.enabled", "bool", "See through disguises",
                    "Undo the disguise before matching, so \"f u c k\", \"fück\", \"@$$hole\" and \"CUN7\" are all "
                    + "read as the word they spell. Ordinary words that happen to contain a banned word inside them "
                    + "are still let through."))),

        // ── System: addresses recorded by other plugins. ──

        plain("System", "Import Player Addresses",
            "Read in the addresses another plugin has already recorded, so alt-account reports work from day one instead "
            + "of only for players seen since Arbiter was installed. What Arbiter saw itself always wins, and an address "
            + "several players share is ignored.",
            List.of(
                f("config.yml", "tracking.import.essentials", "bool", "From EssentialsX",
                    "Read the login history EssentialsX already keeps on this server."))),

        // ── General: whether staff are told about extra accounts. ──

        plain("General", "Alt Account Reports",
            "Punishments always apply to a player's address, so they already follow somebody onto their other accounts. "
            + "This is only about whether staff are told which accounts those are.",
            List.of(
                f("config.yml", "alts.enabled", "bool", "Report alt accounts when they join",
                    "Tell staff holding arbiter.alts when someone joins from an address other accounts have used. "
                    + "Needs player locations turned on below."),
                when("config.yml::alts.enabled=true", f("config.yml", "alts.minimum", "int", "Other accounts needed first",
                    "How many other accounts must have used the address before a join is worth reporting. Set 2 if you "
                    + "only care about clusters of accounts rather than someone having a single second one.")),
                when("config.yml::alts.enabled=true", f("config.yml", "alts.lookback-days", "int", "Ignore sightings older than (days)",
                    "Home addresses get handed to new customers, so a server that has run for years may want 180 here to "
                    + "stop a very old record matching a stranger who has since inherited the address. 0 keeps every record forever.")),
                when("config.yml::alts.enabled=true", f("config.yml", "alts.max-listed", "int", "Accounts named in a report",
                    "How many names are listed before the rest are summarised as a number.")),
                when("config.yml::alts.enabled=true", f("config.yml", "alts.mask-addresses", "bool", "Hide most of the address",
                    "Show staff 81.2.*.* instead of the full address, unless they also hold arbiter.viewip. The report is "
                    + "still useful without handing a full address to every moderator.")),
                when("config.yml::alts.enabled=true", f("config.yml", "alts.console", "bool", "Write reports to the server log",
                    "Also record each report in the server log, with the address shown in full so it can be searched for later.")))),

        // ── System: storage. ──

        plain("System", "Storage",
            "Where Arbiter keeps points, history and bans.",
            List.of(
                en("config.yml", "storage.type", "Where records are kept",
                    "SQLite is a single file on this server and needs no setting up. MySQL is for several servers "
                    + "that should share one set of records.",
                    List.of("sqlite", "mysql")),
                when("config.yml::storage.type=mysql", f("config.yml", "storage.mysql.host", "string", "MySQL host",
                    "The address of the MySQL server, for example localhost or db.example.com.")),
                when("config.yml::storage.type=mysql", f("config.yml", "storage.mysql.port", "int", "MySQL port",
                    "The port MySQL listens on. 3306 unless it was changed.")),
                when("config.yml::storage.type=mysql", f("config.yml", "storage.mysql.database", "string", "MySQL database",
                    "The name of the database to use. It has to exist already; Arbiter creates its own tables inside it.")),
                when("config.yml::storage.type=mysql", f("config.yml", "storage.mysql.user", "string", "MySQL user",
                    "The username Arbiter connects with. It needs permission to create and change tables in that database.")),
                when("config.yml::storage.type=mysql", secret("config.yml", "storage.mysql.password", "MySQL password",
                    "The password for that user. Leave it blank when saving to keep the password already set.")))),

        // ── System: several servers sharing one database. ──

        plain("System", "Multi-Server Network",
            "For running Arbiter on several servers at once. Point every one of them at the same MySQL database above, "
            + "and give each a different name below.",
            List.of(
                f("config.yml", "network.enabled", "bool", "Share punishments between servers",
                    "A mute or ban given on one server applies on all of them."),
                f("config.yml", "network.server-id", "string", "This server's name",
                    "A short name for this server, shown wherever the panel says which server something happened on. "
                    + "Every server needs a different one."),
                when("config.yml::network.enabled=true", en("config.yml", "network.messaging", "How servers tell each other",
                    "None means each server notices new punishments the next time it reads the shared database. Redis "
                    + "applies them everywhere immediately, and needs the Jedis library installed on the server.",
                    List.of("none", "redis"))),
                when("config.yml::network.enabled=true", f("config.yml", "network.redis.host", "string", "Redis host",
                    "The address of the Redis server, for example localhost.")),
                when("config.yml::network.enabled=true", f("config.yml", "network.redis.port", "int", "Redis port",
                    "The port Redis listens on. 6379 unless it was changed.")),
                when("config.yml::network.enabled=true", secret("config.yml", "network.redis.password", "Redis password",
                    "Leave blank if Redis has no password set, or to keep the password already saved."))))
    );
}
