/*
 * Persists an anti-abuse system's state over a single JDBC connection. That state covers per-scope
 * point totals, the decision audit, evidence bundles and share tokens, chat logs, bans, play
 * sessions, server traffic, per-player login addresses and locations, network-wide punishments,
 * removed inventory items and latency samples. The constructor must succeed first: it opens the
 * connection and creates or extends every table and index that the other methods query. Every
 * public operation takes the same private lock and fetches the connection through connection(),
 * which reopens it if it has been closed. Most database errors are caught, logged as warnings and
 * turned into an empty list, zero, null or false, so callers see no exception.
 */
package dev.arbiter.store;

import dev.arbiter.net.NetworkKey;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Persistent {@link ViolationStore} backed by SQL over plain JDBC, for SQLite or MySQL.
 *
 * <p>Columns added after a table first shipped are appended with {@code ALTER TABLE} in
 * {@link #createSchema()}, and rows are upserted with an {@code UPDATE} followed by an
 * {@code INSERT} when nothing matched. All work is synchronized under a single lock, so the
 * one {@link Connection} is never used by two threads at once.
 */
public final class JdbcViolationStore implements ViolationStore
{
    /**
     * JDBC URL passed unchanged to DriverManager; its "jdbc:sqlite" prefix also picks the blob
     * column type in createSchema.
     */
    private final String url;
    private final String user;
    /**
     * Sent only when user is non-blank; otherwise open() connects with the URL alone and this
     * value is not used.
     */
    private final String password;
    /**
     * Receives a fine message for each schema migration step and a warning for each caught
     * database failure.
     */
    private final Logger logger;
    /**
     * Private monitor that guards both the connection field and every statement run on it; because
     * it is private, no outside code can hold it and stall the store.
     */
    private final Object lock = new Object();

    /**
     * Set by the constructor and replaced by connection() whenever it is found closed; it is read
     * and written only while lock is held.
     */
    private Connection connection;

    /**
     * Thirteen column names in a fixed order; logChat binds parameters 1 to 13 and readChat reads
     * indexes 1 to 13 in exactly this order, so a new chat column must be added here and in both
     * methods at the same position.
     */
    private static final String CHAT_COLS = "uuid, name, server, message, ts, flagged, action, score, total, category, source, language, hidden";

    /**
     * Opens the connection and then builds the schema; an SQLException from either step escapes
     * the constructor, so a store object exists only after its tables were created.
     */
    public JdbcViolationStore(final String url, final String user, final String password, final Logger logger) throws SQLException
    {
        this.url = url;
        this.user = user;
        this.password = password;
        this.logger = logger;
        this.connection = open();
        createSchema();
    }

    /**
     * With a null or blank user the credentials are skipped entirely, which suits a file URL such
     * as SQLite that needs no login; otherwise user and password are both passed.
     */
    private Connection open() throws SQLException
    {
        if (this.user != null && !this.user.isBlank())
        {
            return DriverManager.getConnection(this.url, this.user, this.password);
        }
        return DriverManager.getConnection(this.url);
    }

    /*
     * Keep one physical connection, reopening it when it was never opened or has
     * been closed.
     */
    private Connection connection() throws SQLException
    {
        // isClosed() is the only check made; a connection that is still open is reused as is, and
        // one that is null or closed is replaced by a fresh open().
        if (this.connection == null || this.connection.isClosed())
        {
            this.connection = open();
        }
        return this.connection;
    }

    /**
     * A failure in any CREATE TABLE statement propagates to the constructor, while column and
     * index additions further down swallow their own errors, so only missing tables stop start-up.
     */
    private void createSchema() throws SQLException
    {
        synchronized (this.lock)
        {
            try (Statement st = connection().createStatement())
            {
                // Each point scope gets its own table whose name comes from PointScope.table() and
                // is concatenated into the SQL; load, save, clear and resetAllPoints rely on every
                // scope table having this same three-column shape.
                for (PointScope scope : PointScope.values())
                {
                    /* One table per scope, all of the same shape. */
                    st.executeUpdate("CREATE TABLE IF NOT EXISTS " + scope.table() + " ("
                            + "uuid VARCHAR(36) PRIMARY KEY,"
                            + "points DOUBLE,"
                            + "updated BIGINT)");
                }
                // The evidence column that logDecision and the audit readers use is not part of
                // this CREATE statement; it exists only because the addColumn step below adds it,
                // on new and old databases alike.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_audit (\n"
                            + "    uuid VARCHAR(36),\n"
                            + "    name VARCHAR(64),\n"
                            + "    message VARCHAR(512),\n"
                            + "    action VARCHAR(16),\n"
                            + "    duration BIGINT,\n"
                            + "    score DOUBLE,\n"
                            + "    total DOUBLE,\n"
                            + "    category VARCHAR(32),\n"
                            + "    ts BIGINT)");
                // uuid is the primary key, so each player has at most one ban row; recordBan keeps
                // that by updating before inserting.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_bans (\n"
                            + "    uuid VARCHAR(36) PRIMARY KEY,\n"
                            + "    name VARCHAR(64),\n"
                            + "    expires BIGINT,\n"
                            + "    reason VARCHAR(255))");
                // The bundle column is BLOB on SQLite and MEDIUMBLOB on any other URL, because a
                // plain MySQL BLOB holds at most 64 KiB and MEDIUMBLOB up to 16 MiB.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_evidence ("
                            + "id VARCHAR(48) PRIMARY KEY,"
                            + "uuid VARCHAR(36),"
                            + "name VARCHAR(64),"
                            + "check_id VARCHAR(48),"
                            + "check_ids VARCHAR(160),"
                            + "flags INT,"
                            + "confidence DOUBLE,"
                            + "announced INT,"
                            + "action VARCHAR(16),"
                            + "started BIGINT,"
                            + "ended BIGINT,"
                            + "bundle " + (this.url.startsWith("jdbc:sqlite") ? "BLOB" : "MEDIUMBLOB") + ")");
                // The source, language and hidden columns appear only through the addColumn calls
                // below, so on a fresh database this table still ends up with all thirteen
                // CHAT_COLS columns.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_chat (\n"
                            + "    uuid VARCHAR(36),\n"
                            + "    name VARCHAR(64),\n"
                            + "    server VARCHAR(64),\n"
                            + "    message VARCHAR(512),\n"
                            + "    ts BIGINT,\n"
                            + "    flagged INT,\n"
                            + "    action VARCHAR(16),\n"
                            + "    score DOUBLE,\n"
                            + "    total DOUBLE,\n"
                            + "    category VARCHAR(32))");
                // No key: each call to recordTraffic appends one snapshot row, and readers group
                // or pick the newest row per server by ts.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_traffic (\n"
                            + "    server VARCHAR(64),\n"
                            + "    ts BIGINT,\n"
                            + "    players INT,\n"
                            + "    joins INT,\n"
                            + "    leaves INT)");
                // No key either; touchSession finds a session by the pair of uuid and joined, so
                // that pair is what identifies one stretch of play.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_sessions (\n"
                            + "    uuid VARCHAR(36),\n"
                            + "    name VARCHAR(64),\n"
                            + "    server VARCHAR(64),\n"
                            + "    joined BIGINT,\n"
                            + "    ended BIGINT)");
                // One row per player holding the latest login address and location, upserted by
                // recordLogin and seeded by seedLocation.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_player_net (\n"
                            + "    uuid VARCHAR(36) PRIMARY KEY,\n"
                            + "    name VARCHAR(64),\n"
                            + "    server VARCHAR(64),\n"
                            + "    ip VARCHAR(45),\n"
                            + "    country VARCHAR(2),\n"
                            + "    continent VARCHAR(2),\n"
                            + "    first_seen BIGINT,\n"
                            + "    last_seen BIGINT,\n"
                            + "    logins BIGINT)");
                /* Latency aggregated per player, server and fixed time bucket, so an online
                   player adds a row only when a new bucket opens (see recordPings). */
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_ping (\n"
                            + "    uuid VARCHAR(36),\n"
                            + "    server VARCHAR(64),\n"
                            + "    bucket BIGINT,\n"
                            + "    samples BIGINT,\n"
                            + "    total_ms BIGINT)");
                /* Login-IP history, one row per player and address, so every network a
                   player has logged in from is known, not only the most recent. */
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_player_ips (\n"
                            + "    uuid VARCHAR(36),\n"
                            + "    name VARCHAR(64),\n"
                            + "    ip VARCHAR(45),\n"
                            + "    country VARCHAR(2),\n"
                            + "    first_seen BIGINT,\n"
                            + "    last_seen BIGINT,\n"
                            + "    logins BIGINT,\n"
                            + "    net_key VARCHAR(50))");
                /* Punishments applied to a network instead of a single account. */
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_net_punishments (\n"
                            + "    net_key VARCHAR(50),\n"
                            + "    type VARCHAR(8),\n"
                            + "    expires BIGINT,\n"
                            + "    reason VARCHAR(255),\n"
                            + "    issued BIGINT,\n"
                            + "    source VARCHAR(32),\n"
                            + "    actor VARCHAR(64))");
                /*
                 * Items Arbiter took out of a player's inventory, kept so they can be
                 * queued for return or returned later.
                 */
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_deleted_items (\n"
                            + "    id BIGINT PRIMARY KEY,\n"
                            + "    uuid VARCHAR(36),\n"
                            + "    name VARCHAR(64),\n"
                            + "    server VARCHAR(64),\n"
                            + "    source VARCHAR(16),\n"
                            + "    slot INT,\n"
                            + "    material VARCHAR(64),\n"
                            + "    amount INT,\n"
                            + "    reason VARCHAR(512),\n"
                            + "    item TEXT,\n"
                            + "    ts BIGINT,\n"
                            + "    reverted INT,\n"
                            + "    queued BIGINT DEFAULT 0)");

                /*
                 * Columns added after a table first shipped are appended when an existing
                 * database is opened, so an upgrade never requires losing data. Each
                 * addition is attempted on its own: a failure means the column is already
                 * there and is ignored.
                 */
                addColumn(st, "arbiter_chat", "server", "VARCHAR(64)");
                // On a freshly created table this statement fails because CREATE TABLE already
                // added the column; addColumn treats that failure as success.
                addColumn(st, "arbiter_chat", "source", "VARCHAR(16)");
                addColumn(st, "arbiter_chat", "language", "VARCHAR(8)");
                addColumn(st, "arbiter_chat", "hidden", "INT");
                addColumn(st, "arbiter_audit", "duration", "BIGINT");
                // This is the only place the audit evidence column is created, so removing it
                // would break every audit insert and select in this class.
                addColumn(st, "arbiter_audit", "evidence", "VARCHAR(48)");
                addColumn(st, "arbiter_evidence", "check_ids", "VARCHAR(160)");
                addColumn(st, "arbiter_evidence", "flags", "INT");
                addColumn(st, "arbiter_player_ips", "net_key", "VARCHAR(50)");
                // The DEFAULT 0 makes rows written before this column existed read as not queued,
                // which stateOf reports as REMOVED.
                addColumn(st, "arbiter_deleted_items", "queued", "BIGINT DEFAULT 0");

                /* Indexes for the web UI queries; one that already exists makes its statement fail, which is ignored. */
                addIndex(st, "idx_chat_uuid", "arbiter_chat (uuid)");
                // Each index call is independent; one failing for any reason does not stop the
                // next, because createIndex swallows every SQLException.
                addIndex(st, "idx_chat_ts", "arbiter_chat (ts)");
                addIndex(st, "idx_audit_uuid", "arbiter_audit (uuid)");
                addIndex(st, "idx_evidence_ended", "arbiter_evidence (ended)");
                // The shares table is created here, in the middle of the index calls, and its
                // index on the next line has to stay after this statement or it would target a
                // missing table.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS arbiter_shares (\n"
                            + "    token VARCHAR(32) PRIMARY KEY,\n"
                            + "    evidence_id VARCHAR(48),\n"
                            + "    created BIGINT)");
                addIndex(st, "idx_shares_evidence", "arbiter_shares (evidence_id)");
                addIndex(st, "idx_traffic_ts", "arbiter_traffic (ts)");
                addIndex(st, "idx_sessions_uuid", "arbiter_sessions (uuid)");
                addIndex(st, "idx_net_country", "arbiter_player_net (country)");
                addIndex(st, "idx_net_last_seen", "arbiter_player_net (last_seen)");
                addIndex(st, "idx_ips_uuid", "arbiter_player_ips (uuid)");
                addIndex(st, "idx_ips_ip", "arbiter_player_ips (ip)");
                addIndex(st, "idx_ips_net", "arbiter_player_ips (net_key)");
                // Unique on network key and type, which matches the
                // one-standing-punishment-per-type rule that recordNetworkPunishment keeps by
                // deleting before inserting.
                addUniqueIndex(st, "idx_netpun_row", "arbiter_net_punishments (net_key, type)");
                // Covers the uuid, server and bucket lookup that recordPings runs once per sample
                // before deciding whether to insert.
                addIndex(st, "idx_ping_row", "arbiter_ping (uuid, server, bucket)");
                addIndex(st, "idx_ping_bucket", "arbiter_ping (bucket)");
                addIndex(st, "idx_delitems_ts", "arbiter_deleted_items (ts)");
                addIndex(st, "idx_delitems_uuid", "arbiter_deleted_items (uuid)");
                // Serves queuedReturns, which filters on uuid together with queued.
                addIndex(st, "idx_delitems_queued", "arbiter_deleted_items (uuid, queued)");
            }
        }
    }

    /** Creates an index if it does not already exist; an already-present one is not an error. */
    private void addIndex(final Statement st, final String name, final String target)
    {
        // The index name and target are concatenated into the DDL; they come only from the
        // constant strings in createSchema.
        createIndex(st, "CREATE INDEX " + name + " ON " + target, name);
    }

    /** As {@link #addIndex}, but creates a unique index. */
    private void addUniqueIndex(final Statement st, final String name, final String target)
    {
        // Same flow as addIndex; only the UNIQUE keyword differs.
        createIndex(st, "CREATE UNIQUE INDEX " + name + " ON " + target, name);
    }

    /**
     * A fine log line appears only when the statement succeeds, so a restart against an already
     * migrated database logs nothing here.
     */
    private void createIndex(final Statement st, final String sql, final String name)
    {
        try
        {
            // Any SQLException is taken to mean the index exists, so a real error such as a bad
            // target is also silent.
            st.executeUpdate(sql);
            this.logger.fine("Schema migrated: added index " + name);
        }
        catch (SQLException ignored)
        {
            /* Index already present, nothing to do. */
        }
    }

    /**
     * Adds a column to an existing table when it is missing. The failure mode on an already
     * migrated database is a plain duplicate-column error, which is a success here, not a fault.
     */
    private void addColumn(final Statement st, final String table, final String column, final String type)
    {
        try
        {
            // ALTER TABLE ... ADD COLUMN with a type string is accepted by both SQLite and MySQL,
            // which lets one statement serve both back ends.
            st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            this.logger.fine("Schema migrated: added " + table + "." + column);
        }
        catch (SQLException ignored)
        {
            /* Column already present, nothing to do. */
        }
    }

    /**
     * Reads one player's points in one scope; the now argument is used only to build the empty
     * record when nothing is stored.
     */
    @Override
    public PlayerRecord load(final UUID uuid, final PointScope scope, final long now)
    {
        synchronized (this.lock)
        {
            // The scope's table name is concatenated while the uuid is bound; the uuid is stored
            // as its 36-character string form throughout this store.
            try (PreparedStatement ps = connection().prepareStatement("SELECT points, updated FROM " + scope.table() + " WHERE uuid = ?"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        // Column 1 is the points value and column 2 the updated millis, exactly as
                        // save writes them.
                        return new PlayerRecord(uuid, rs.getDouble(1), rs.getLong(2));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store load failed: " + e.getMessage());
            }
            // Reached both when no row exists and after a logged failure, so a caller cannot tell
            // a database error from a player with no points.
            return PlayerRecord.empty(uuid, now);
        }
    }

    /**
     * Writes one point record into the given scope's table, creating the row on first save.
     */
    @Override
    public void save(final PlayerRecord record, final PointScope scope)
    {
        synchronized (this.lock)
        {
            try
            {
                /* Portable upsert: try the update, insert only when the row did not exist. */
                try (PreparedStatement update = connection().prepareStatement("UPDATE " + scope.table() + " SET points = ?, updated = ? WHERE uuid = ?"))
                {
                    // Bind order follows the UPDATE text: points, then updated, then the uuid in
                    // the WHERE clause.
                    update.setDouble(1, record.points());
                    update.setLong(2, record.updatedMillis());
                    update.setString(3, record.uuid().toString());

                    // A count above zero means the row already existed and is now current;
                    // returning here skips the insert so no duplicate primary key is attempted.
                    if (update.executeUpdate() > 0)
                    {
                        return;
                    }
                }

                // Reached only when the update matched no row; this second statement is prepared
                // after the first one was closed by its try block.
                try (PreparedStatement insert = connection().prepareStatement("INSERT INTO " + scope.table() + " (uuid, points, updated) VALUES (?, ?, ?)"))
                {
                    insert.setString(1, record.uuid().toString());
                    insert.setDouble(2, record.points());
                    insert.setLong(3, record.updatedMillis());
                    insert.executeUpdate();
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store save failed: " + e.getMessage());
            }
        }
    }

    /**
     * Appends one audit row per decision; rows are never updated here, and readers order them by
     * ts.
     */
    @Override
    public void logDecision(final AuditEntry e)
    {
        synchronized (this.lock)
        {
            // Ten columns including evidence, which exists only because createSchema added it with
            // ALTER TABLE.
            try (PreparedStatement ps = connection().prepareStatement("INSERT INTO arbiter_audit (uuid, name, message, action, duration, score, total, category, ts, evidence)\nVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
            {
                ps.setString(1, e.uuid().toString());
                // Name and message are cut to 64 and 512 characters, the widths of their VARCHAR
                // columns.
                ps.setString(2, trim(e.name(), 64));
                ps.setString(3, trim(e.message(), 512));
                ps.setString(4, e.action());
                // Stored in seconds under the duration column, and read back with getLong in the
                // same position by recentDecisions and history.
                ps.setLong(5, e.durationSeconds());
                ps.setDouble(6, e.score());
                ps.setDouble(7, e.totalPoints());
                ps.setString(8, e.category());
                ps.setLong(9, e.timestamp());
                ps.setString(10, e.evidence());
                ps.executeUpdate();
            }
            catch (SQLException ex)
            {
                this.logger.warning("Store audit failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Stores or refreshes one incident's metadata and its bundle bytes under the incident id.
     */
    @Override
    public void saveEvidence(final IncidentRecord meta, final byte[] gzippedBundle)
    {
        synchronized (this.lock)
        {
            try
            {
                /*
                 * Update first, insert on miss: the same row is refreshed as an
                 * incident grows.
                 */
                try (PreparedStatement update = connection().prepareStatement("UPDATE arbiter_evidence SET check_id = ?, check_ids = ?, flags = ?,\n"
                        + "    confidence = ?, announced = ?, action = ?, ended = ?, bundle = ?\n"
                        + "WHERE id = ?"))
                {
                    // The update rewrites the detection fields, the end time and the bundle, but
                    // never uuid, name or started, which keep the values written by the first
                    // insert.
                    update.setString(1, meta.checkId());
                    update.setString(2, trim(meta.checkIds(), 160));
                    update.setInt(3, meta.flagCount());
                    update.setDouble(4, meta.peakConfidence());
                    // announced is stored as 1 or 0, and the readers turn any non-zero value back
                    // into true.
                    update.setInt(5, meta.announced() ? 1 : 0);
                    update.setString(6, meta.action());
                    update.setLong(7, meta.endedMillis());
                    // The whole bundle is replaced on every save, so the stored bytes are always
                    // those of the latest call.
                    update.setBytes(8, gzippedBundle);
                    update.setString(9, meta.id());

                    // A matched row means this incident was saved before; the insert below runs
                    // only for a new id.
                    if (update.executeUpdate() > 0)
                    {
                        return;
                    }
                }

                // First save of an incident: every column is written, including started, which
                // later updates leave alone.
                try (PreparedStatement insert = connection().prepareStatement("INSERT INTO arbiter_evidence (id, uuid, name, check_id, check_ids, flags,\n"
                        + "    confidence, announced, action, started, ended, bundle)\n"
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
                {
                    insert.setString(1, meta.id());
                    insert.setString(2, meta.uuid().toString());
                    insert.setString(3, trim(meta.name(), 64));
                    insert.setString(4, meta.checkId());
                    insert.setString(5, trim(meta.checkIds(), 160));
                    insert.setInt(6, meta.flagCount());
                    insert.setDouble(7, meta.peakConfidence());
                    insert.setInt(8, meta.announced() ? 1 : 0);
                    insert.setString(9, meta.action());
                    insert.setLong(10, meta.startedMillis());
                    insert.setLong(11, meta.endedMillis());
                    insert.setBytes(12, gzippedBundle);
                    insert.executeUpdate();
                }
            }
            catch (SQLException ex)
            {
                this.logger.warning("Store evidence failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Links a share token to an evidence id; token is the primary key, so reusing a token makes
     * the insert fail and only a warning is logged.
     */
    @Override
    public void saveShare(final String token, final String evidenceId, final long createdMillis)
    {
        synchronized (this.lock)
        {
            // Nothing checks that evidenceId exists in arbiter_evidence; the link is stored as
            // given.
            try (PreparedStatement ps = connection().prepareStatement("INSERT INTO arbiter_shares (token, evidence_id, created) VALUES (?, ?, ?)"))
            {
                ps.setString(1, token);
                ps.setString(2, evidenceId);
                ps.setLong(3, createdMillis);
                ps.executeUpdate();
            }
            catch (SQLException ex)
            {
                this.logger.warning("Store share failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Finds a token already issued for an evidence id; with several tokens for one id, LIMIT 1
     * returns whichever row the database yields first, since no ORDER BY is given.
     */
    @Override
    public String shareTokenFor(final String evidenceId)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("SELECT token FROM arbiter_shares WHERE evidence_id = ? LIMIT 1"))
            {
                ps.setString(1, evidenceId);
                try (ResultSet rs = ps.executeQuery())
                {
                    // null means no token exists for this evidence, and it is also what the catch
                    // below returns after an error.
                    return rs.next() ? rs.getString(1) : null;
                }
            }
            catch (SQLException ex)
            {
                this.logger.warning("Store share lookup failed: " + ex.getMessage());
                return null;
            }
        }
    }

    /**
     * Resolves a token back to its evidence id, or null when the token is unknown or the lookup
     * fails.
     */
    @Override
    public String sharedEvidenceId(final String token)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("SELECT evidence_id FROM arbiter_shares WHERE token = ?"))
            {
                ps.setString(1, token);
                try (ResultSet rs = ps.executeQuery())
                {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
            catch (SQLException ex)
            {
                this.logger.warning("Store share resolve failed: " + ex.getMessage());
                return null;
            }
        }
    }

    /**
     * Returns the bundle bytes exactly as saveEvidence stored them, or null when the id is unknown
     * or the read fails.
     */
    @Override
    public byte[] evidenceBundle(final String id)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("SELECT bundle FROM arbiter_evidence WHERE id = ?"))
            {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery())
                {
                    return rs.next() ? rs.getBytes(1) : null;
                }
            }
            catch (SQLException ex)
            {
                this.logger.warning("Store evidence read failed: " + ex.getMessage());
                return null;
            }
        }
    }

    /**
     * Reads the metadata of one incident without its bundle, so a caller can show the header
     * without loading the blob.
     */
    @Override
    public IncidentRecord evidenceHeader(final String id)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("SELECT id, uuid, name, check_id, check_ids, flags, confidence, announced,\n"
                    + "    action, started, ended\n"
                    + "FROM arbiter_evidence WHERE id = ?"))
            {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (!rs.next())
                    {
                        return null;
                    }
                    // The constructor arguments follow the SELECT order; announced becomes true
                    // for any non-zero stored value.
                    return new IncidentRecord(rs.getString(1), UUID.fromString(rs.getString(2)),
                            rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6), rs.getDouble(7),
                            rs.getInt(8) != 0, rs.getString(9), rs.getLong(10), rs.getLong(11));
                }
            }
            catch (SQLException ex)
            {
                this.logger.warning("Store evidence header failed: " + ex.getMessage());
                return null;
            }
        }
    }

    /**
     * Incidents whose ended time is at or after since, newest first and capped at limit; a failed
     * query yields whatever rows were read before the error.
     */
    @Override
    public List<IncidentRecord> recentEvidence(final long since, final int limit)
    {
        // Headers only: the bundle column is not read.
        List<IncidentRecord> out = new ArrayList<>();
        synchronized (this.lock)
        {
            // Filtering and sorting on ended is backed by idx_evidence_ended.
            try (PreparedStatement ps = connection().prepareStatement("SELECT id, uuid, name, check_id, check_ids, flags, confidence, announced,\n"
                    + "    action, started, ended\n"
                    + "FROM arbiter_evidence WHERE ended >= ? ORDER BY ended DESC LIMIT ?"))
            {
                ps.setLong(1, since);
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new IncidentRecord(rs.getString(1), UUID.fromString(rs.getString(2)),
                                rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6), rs.getDouble(7),
                                rs.getInt(8) != 0, rs.getString(9), rs.getLong(10), rs.getLong(11)));
                    }
                }
            }
            catch (SQLException ex)
            {
                this.logger.warning("Store evidence list failed: " + ex.getMessage());
            }
        }
        return out;
    }

    /**
     * Newest audit rows at or after since, at most limit of them.
     */
    @Override
    public List<AuditEntry> recentDecisions(final long since, final int limit)
    {
        List<AuditEntry> out = new ArrayList<>();
        synchronized (this.lock)
        {
            // The ten columns are read back in the order logDecision writes them, so the
            // AuditEntry constructor gets the same field order on both paths.
            try (PreparedStatement ps = connection().prepareStatement("SELECT uuid, name, message, action, duration, score, total, category, ts, evidence FROM arbiter_audit WHERE ts >= ? ORDER BY ts DESC LIMIT ?"))
            {
                ps.setLong(1, since);
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new AuditEntry(UUID.fromString(rs.getString(1)), rs.getString(2),
                                rs.getString(3), rs.getString(4), rs.getLong(5),
                                rs.getDouble(6), rs.getDouble(7), rs.getString(8), rs.getLong(9), rs.getString(10)));
                    }
                }
            }
            catch (Exception e)
            {
                // The catch covers any Exception, including an IllegalArgumentException from
                // UUID.fromString on bad uuid text; rows already added stay in the returned list.
                this.logger.warning("Store recentDecisions failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Counts every audit row at or after since; it passes a null server so count binds only the
     * timestamp.
     */
    @Override
    public long countDecisions(final long since)
    {
        return count("SELECT COUNT(*) FROM arbiter_audit WHERE ts >= ?", since, null);
    }

    /**
     * Counts audit rows that match both action and category exactly since a time; because SQL =
     * never matches NULL, a null action or category counts nothing.
     */
    @Override
    public long countActions(final String action, final String category, final long since)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT COUNT(*) FROM arbiter_audit WHERE action = ? AND category = ? AND ts >= ?"))
            {
                ps.setString(1, action);
                ps.setString(2, category);
                ps.setLong(3, since);

                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        // COUNT(*) always yields one row, so this returns the count; the 0 below
                        // is reached only after an error.
                        return rs.getLong(1);
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store countActions failed: " + e.getMessage());
            }

            return 0L;
        }
    }

    /**
     * Runs a {@code COUNT(*)} query that filters on a timestamp and optionally a server, returning
     * the single count.
     *
     * @param sql     count query with {@code ?} placeholders
     * @param since   bound as the first parameter
     * @param server  binds the server parameter when non-null
     */
    private long count(final String sql, final long since, final String server)
    {
        // Runs under the same lock as every other query, so the three public callers need no
        // locking of their own.
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                // The timestamp is always placeholder 1, so every query passed here must put ts >=
                // ? first in its WHERE clause.
                ps.setLong(1, since);

                // The server, when given, is always bound as placeholder 2, so the SQL must
                // contain that second placeholder exactly when server is non-null, as countChat
                // and countPlayers arrange.
                if (server != null)
                {
                    ps.setString(2, server);
                }

                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        return rs.getLong(1);
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store count failed: " + e.getMessage());
            }
            return 0L;
        }
    }

    /**
     * One player's audit rows, newest first; the uuid is not selected again but reused from the
     * argument when each entry is built.
     */
    @Override
    public List<AuditEntry> history(final UUID uuid, final int limit)
    {
        List<AuditEntry> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT name, message, action, duration, score, total, category, ts, evidence\n" +
                    "FROM arbiter_audit WHERE uuid = ? ORDER BY ts DESC LIMIT ?"))
            {
                ps.setString(1, uuid.toString());
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // Column positions shift by one against recentDecisions because uuid is
                        // not selected, so rs index 1 here is the name.
                        out.add(new AuditEntry(uuid, rs.getString(1), rs.getString(2),
                                rs.getString(3), rs.getLong(4), rs.getDouble(5), rs.getDouble(6), rs.getString(7), rs.getLong(8), rs.getString(9)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store history failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * True once any audit row for this player has an action other than NONE; rows whose action is
     * NULL do not match, because NULL <> 'NONE' is not true in SQL.
     */
    @Override
    public boolean hasBeenWarned(final UUID uuid)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("SELECT 1 FROM arbiter_audit WHERE uuid = ? AND action <> 'NONE' LIMIT 1"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    return rs.next();
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store hasBeenWarned failed: " + e.getMessage());
                // On a database error the answer is true, the opposite of the empty-result default
                // used elsewhere.
                return true;
            }
        }
    }

    /**
     * Deletes the player's row from each point-scope table in turn.
     */
    @Override
    public void clear(final UUID uuid)
    {
        synchronized (this.lock)
        {
            for (PointScope scope : PointScope.values())
            {
                // Each scope has its own statement and its own catch, so a failure in one table
                // still lets the remaining scopes be cleared.
                try (PreparedStatement ps = connection().prepareStatement("DELETE FROM " + scope.table() + " WHERE uuid = ?"))
                {
                    ps.setString(1, uuid.toString());
                    ps.executeUpdate();
                }
                catch (SQLException e)
                {
                    this.logger.warning("Store clear failed: " + e.getMessage());
                }
            }
        }
    }

    // ---------- Chat ----------

    @Override
    public void logChat(final ChatEntry e)
    {
        synchronized (this.lock)
        {
            // Appends one chat row; the thirteen placeholders line up with CHAT_COLS, and the
            // booleans flagged and hidden are stored as 1 or 0.
            try (PreparedStatement ps = connection().prepareStatement(
                    "INSERT INTO arbiter_chat (" + CHAT_COLS + ")\n" +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
            {
                ps.setString(1, e.uuid().toString());
                ps.setString(2, trim(e.name(), 64));
                // Server and name are cut to the 64-character column width and the message to 512;
                // language is cut to 8 below.
                ps.setString(3, trim(e.server(), 64));
                ps.setString(4, trim(e.message(), 512));
                ps.setLong(5, e.timestamp());
                ps.setInt(6, e.flagged() ? 1 : 0);
                ps.setString(7, e.action());
                ps.setDouble(8, e.score());
                ps.setDouble(9, e.totalPoints());
                ps.setString(10, e.category());
                ps.setString(11, e.source());
                ps.setString(12, trim(e.language(), 8));
                ps.setInt(13, e.hidden() ? 1 : 0);
                ps.executeUpdate();
            }
            catch (SQLException ex)
            {
                this.logger.warning("Store logChat failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Newest chat rows since a time, across all servers when server is null or one server
     * otherwise.
     */
    @Override
    public List<ChatEntry> recentChat(final String server, final long since, final int limit)
    {
        // The server condition is spliced in only when a server is given, so the placeholder count
        // is two or three and the binding below follows the same choice.
        String sql = "SELECT " + CHAT_COLS + " FROM arbiter_chat WHERE ts >= ?"
                + (server == null ? "" : " AND server = ?")
                + " ORDER BY ts DESC LIMIT ?";

        List<ChatEntry> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                ps.setLong(1, since);
                // i starts at 2 and moves past the server placeholder only when one exists, so
                // limit always lands on the last placeholder: 3 with a server, 2 without.
                int i = 2;

                if (server != null)
                {
                    ps.setString(i++, server);
                }

                ps.setInt(i, limit);
                // readChat executes the statement and fills out; a failure part way leaves the
                // rows read so far in the list.
                readChat(ps, out);
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recentChat failed: " + e.getMessage());
            }
        }

        return out;
    }

    /**
     * Number of chat messages since a time, optionally for one server; count binds the server as
     * placeholder 2, which matches the single appended condition.
     */
    @Override
    public long countChat(final String server, final long since)
    {
        return count("SELECT COUNT(*) FROM arbiter_chat WHERE ts >= ?" + (server == null ? "" : " AND server = ?"), since, server);
    }

    /**
     * One player's chat, newest first and capped at limit.
     */
    @Override
    public List<ChatEntry> playerChat(final UUID uuid, final int limit)
    {
        List<ChatEntry> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT " + CHAT_COLS + " FROM arbiter_chat WHERE uuid = ? ORDER BY ts DESC LIMIT ?"))
            {
                ps.setString(1, uuid.toString());
                ps.setInt(2, limit);
                readChat(ps, out);
            }
            catch (SQLException e)
            {
                this.logger.warning("Store playerChat failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Shared reader for every query that selects CHAT_COLS; it executes the statement and maps
     * each row, turning the 0 or 1 flagged and hidden columns back into booleans.
     */
    private static void readChat(final PreparedStatement ps, final List<ChatEntry> out) throws SQLException
    {
        try (ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                out.add(new ChatEntry(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getLong(5), rs.getInt(6) != 0, rs.getString(7),
                        rs.getDouble(8), rs.getDouble(9), rs.getString(10), rs.getString(11),
                        rs.getString(12), rs.getInt(13) != 0));
            }
        }
    }

    // ---------- Aggregates for the web UI graphs ----------

    @Override
    public List<PlayerSummary> listPlayers(final String server, final long since, final int limit)
    {
        // The server filter sits inside the grouped subquery, so messages, flags and server counts
        // cover only the chosen server while the points join stays unscoped.
        String where = "WHERE ts >= ?" + (server == null ? "" : " AND server = ?");
        // points are LEFT-JOINed so a chat-tracked player with no point rows still shows up
        String sql = "SELECT c.uuid, c.nm, c.msgs, c.flags, c.last, COALESCE(p.points, 0), c.srv FROM (" +
                     "SELECT uuid, MAX(NULLIF(name, '')) nm, COUNT(*) msgs, SUM(flagged) flags, MAX(ts) last, " +
                     "      COUNT(DISTINCT server) srv FROM arbiter_chat " + where + " GROUP BY uuid) c " +
                     "LEFT JOIN arbiter_points p ON p.uuid = c.uuid ORDER BY c.last DESC LIMIT ?";

        // Each summary has the player's newest non-empty name, because NULLIF turns '' into NULL
        // so MAX skips it, plus message and flag counts, last message time, points (0 when there
        // is no points row) and the number of distinct servers.
        List<PlayerSummary> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                // Bind order is since, then the optional server, then limit, matching the
                // placeholders inside and after the subquery.
                int i = 1;
                ps.setLong(i++, since);
                if (server != null)
                {
                    ps.setString(i++, server);
                }
                ps.setInt(i, limit);

                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // PlayerSummary takes points before the last-seen time, so column 6 is
                        // read before column 5 here; topOffenders repeats the same ordering.
                        out.add(new PlayerSummary(UUID.fromString(rs.getString(1)), rs.getString(2),
                                rs.getLong(3), rs.getLong(4), rs.getDouble(6), rs.getLong(5), rs.getLong(7)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store listPlayers failed: " + e.getMessage());
            }
        }

        return out;
    }

    /**
     * Distinct server names found in chat, sorted by name; rows without a server are skipped.
     */
    @Override
    public List<String> servers()
    {
        List<String> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT DISTINCT server FROM arbiter_chat WHERE server IS NOT NULL ORDER BY server");
                 ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    out.add(rs.getString(1));
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store servers failed: " + e.getMessage());
            }
        }

        return out;
    }

    /**
     * Rewrites the server name on chat rows only and returns how many were changed, or 0 after an
     * error; other tables keep the old name.
     */
    @Override
    public int renameServer(final String from, final String to)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("UPDATE arbiter_chat SET server = ? WHERE server = ?"))
            {
                // The new name is cut to 64 characters to fit the column, while the old name is
                // matched exactly as given.
                ps.setString(1, trim(to, 64));
                ps.setString(2, from);
                return ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store renameServer failed: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Flagged chat messages for one player grouped by category, most frequent first; a NULL
     * category or the '-' marker is left out.
     */
    @Override
    public List<CategoryCount> categoryBreakdown(final UUID uuid)
    {
        List<CategoryCount> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT category, COUNT(*) FROM arbiter_chat\n" +
                    "WHERE uuid = ? AND flagged = 1 AND category IS NOT NULL AND category <> '-'\n" +
                    "GROUP BY category ORDER BY COUNT(*) DESC"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new CategoryCount(rs.getString(1), rs.getLong(2)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store categoryBreakdown failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * One aggregate row: all messages, flagged messages and distinct senders since a time,
     * optionally for one server.
     */
    @Override
    public Totals totals(final String server, final long since)
    {
        // COALESCE turns the SUM of zero rows, which is NULL, into 0; COUNT already yields 0 on
        // its own.
        String sql = "SELECT COUNT(*), COALESCE(SUM(flagged),0), COUNT(DISTINCT uuid) FROM arbiter_chat WHERE ts >= ?"
                + (server == null ? "" : " AND server = ?");
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                ps.setLong(1, since);
                if (server != null)
                {
                    ps.setString(2, server);
                }
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        return new Totals(rs.getLong(1), rs.getLong(2), rs.getLong(3));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store totals failed: " + e.getMessage());
            }
        }
        // Reached only after a logged failure, since an aggregate query without GROUP BY always
        // returns one row.
        return new Totals(0, 0, 0);
    }

    /**
     * Flagged chat since a time grouped by category, with NULL and '-' excluded.
     */
    @Override
    public List<CategoryCount> categoryTotals(final String server, final long since)
    {
        return countBy("category", "AND category IS NOT NULL AND category <> '-'", server, since);
    }

    /**
     * Flagged chat since a time grouped by action, with NULL and NONE excluded.
     */
    @Override
    public List<CategoryCount> actionTotals(final String server, final long since)
    {
        return countBy("action", "AND action IS NOT NULL AND action <> 'NONE'", server, since);
    }

    /**
     * col and extra are concatenated into the SQL and receive only the constant strings of the two
     * callers above, while since and server are bound.
     */
    private List<CategoryCount> countBy(final String col, final String extra, final String server, final long since)
    {
        // The grouped column is also the first selected column, so each CategoryCount pairs a
        // value of that column with its row count, largest count first.
        String sql = "SELECT " + col + ", COUNT(*) FROM arbiter_chat WHERE flagged = 1 AND ts >= ? " + extra
                + (server == null ? "" : " AND server = ?") + " GROUP BY " + col + " ORDER BY COUNT(*) DESC";
        List<CategoryCount> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                ps.setLong(1, since);
                if (server != null)
                {
                    ps.setString(2, server);
                }
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new CategoryCount(rs.getString(1), rs.getLong(2)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store countBy(" + col + ") failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Message and flagged totals per server since a time, busiest server first; chat rows without
     * a server are not counted.
     */
    @Override
    public List<ServerCount> serverTotals(final long since)
    {
        List<ServerCount> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT server, COUNT(*), COALESCE(SUM(flagged),0) FROM arbiter_chat WHERE ts >= ? "
                            + "AND server IS NOT NULL GROUP BY server ORDER BY COUNT(*) DESC"))
            {
                ps.setLong(1, since);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new ServerCount(rs.getString(1), rs.getLong(2), rs.getLong(3)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store serverTotals failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Buckets a millisecond timestamp on any column in zone-local time, using a fixed offset
     * rather than a named timezone, so DST is not tracked. Four values are bound, in reading
     * order: zone offset, zone offset, bucket length, zone offset (see bindBucket).
     */
    private static String bucketExpr(final String column)
    {
        // value + offset, floored to the bucket, shifted back = local bucket start.
        // Only modulo/add/subtract, so SQLite and MySQL parse the same expression.
        return "((" + column + " + ?) - (" + column + " + ?) % ? ) - ?";
    }

    /**
     * Bucket expression over ts shared by timeline, playerTimeline and trafficHistory. For a day
     * bucket of 86,400,000 ms, an offset of 7,200,000 ms and ts 90,000,000, it gives 97,200,000
     * minus (97,200,000 mod 86,400,000 = 10,800,000), that is 86,400,000, minus the offset:
     * 79,200,000, the instant of local midnight.
     */
    private static final String BUCKET = bucketExpr("ts");

    /**
     * Thirteen columns whose order readDeletedItem depends on; a change here must be matched by
     * the index reads there.
     */
    private static final String ITEM_COLUMNS = "id, uuid, name, server, source, slot, material, amount, reason, item, ts, reverted, queued";

    /**
     * Binds the four bucket placeholders starting at index from and returns the next free index,
     * so callers continue binding their WHERE values from the returned number.
     */
    private static int bindBucket(final PreparedStatement ps, final int from, final long bucketMillis, final long zoneOffsetMillis) throws SQLException
    {
        ps.setLong(from, zoneOffsetMillis);
        ps.setLong(from + 1, zoneOffsetMillis);
        // A bucket length of zero or below is raised to 1 ms so the modulo in the expression never
        // divides by zero.
        ps.setLong(from + 2, Math.max(1L, bucketMillis));
        ps.setLong(from + 3, zoneOffsetMillis);
        return from + 4;
    }

    /**
     * Chat volume per local time bucket since a time, optionally for one server, in ascending
     * bucket order.
     */
    @Override
    public List<TimeBucket> timeline(final String server, final long since, final long bucketMillis, final long zoneOffsetMillis)
    {
        // GROUP BY 1 and ORDER BY 1 refer to the first selected column, the bucket start, which
        // both SQLite and MySQL accept without repeating the expression.
        String sql = "SELECT " + BUCKET + ", COUNT(*), COALESCE(SUM(flagged),0) FROM arbiter_chat WHERE ts >= ?"
                + (server == null ? "" : " AND server = ?") + " GROUP BY 1 ORDER BY 1";
        List<TimeBucket> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                // The bucket placeholders come first because the expression sits in the SELECT
                // list ahead of the WHERE clause: indexes 1 to 4 are the bucket, 5 is since and 6
                // the optional server.
                int n = bindBucket(ps, 1, bucketMillis, zoneOffsetMillis);
                ps.setLong(n++, since);
                if (server != null)
                {
                    ps.setString(n, server);
                }
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new TimeBucket(rs.getLong(1), rs.getLong(2), rs.getLong(3)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store timeline failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Players ranked by number of flagged messages, with no time window; since only flagged rows
     * pass the filter, the message count here covers flagged messages only.
     */
    @Override
    public List<PlayerSummary> topOffenders(final String server, final int limit)
    {
        String where = "WHERE flagged = 1" + (server == null ? "" : " AND server = ?");
        String sql = "SELECT c.uuid, c.nm, c.msgs, c.flags, c.last, COALESCE(p.points,0), c.srv FROM ("
                + "SELECT uuid, MAX(NULLIF(name, '')) nm, COUNT(*) msgs, SUM(flagged) flags, MAX(ts) last, "
                + "      COUNT(DISTINCT server) srv FROM arbiter_chat " + where
                + " GROUP BY uuid) c LEFT JOIN arbiter_points p ON p.uuid = c.uuid "
                + "ORDER BY c.flags DESC LIMIT ?";

        List<PlayerSummary> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                // Without a since condition the first placeholder is the optional server, so limit
                // becomes index 2 with a server and index 1 without.
                int i = 1;
                if (server != null)
                {
                    ps.setString(i++, server);
                }
                ps.setInt(i, limit);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new PlayerSummary(UUID.fromString(rs.getString(1)), rs.getString(2),
                                rs.getLong(3), rs.getLong(4), rs.getDouble(6), rs.getLong(5), rs.getLong(7)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store topOffenders failed: " + e.getMessage());
            }
        }
        return out;
    }

    // ---------- Bans ----------

    @Override
    public void recordBan(final UUID uuid, final String name, final long expiresMillis, final String reason)
    {
        // a UUID stringified is never a readable name — keep whatever we have instead
        String named = name != null && !name.isBlank() && !name.equals(uuid.toString()) ? trim(name, 64) : null;
        // named is the trimmed name, or null when the name is missing, blank or just the uuid
        // string; for example a name equal to the uuid's own text is stored as null so it never
        // replaces a readable name.
        synchronized (this.lock)
        {
            try
            {
                // portable upsert: a bare UPDATE must not erase the name of a ban re-issued
                // by an action that never learned it (COALESCE keeps a known name)
                try (PreparedStatement up = connection().prepareStatement(
                        "UPDATE arbiter_bans SET name = COALESCE(?, name), expires = ?, reason = ? WHERE uuid = ?"))
                {
                    up.setString(1, named);
                    up.setLong(2, expiresMillis);
                    up.setString(3, trim(reason, 255));
                    up.setString(4, uuid.toString());
                    // Any matched row means the ban existed and now carries the new expiry and
                    // reason; the insert runs only for a player with no ban row.
                    if (up.executeUpdate() > 0)
                    {
                        return;
                    }
                }

                // A new ban row may hold a null name when none was usable; a later recordBan with
                // a real name fills it through the COALESCE in the update.
                try (PreparedStatement ins = connection().prepareStatement(
                        "INSERT INTO arbiter_bans (uuid, name, expires, reason) VALUES (?, ?, ?, ?)"))
                {
                    ins.setString(1, uuid.toString());
                    ins.setString(2, named);
                    ins.setLong(3, expiresMillis);
                    ins.setString(4, trim(reason, 255));
                    ins.executeUpdate();
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recordBan failed: " + e.getMessage());
            }
        }
    }

    /**
     * True for a stored ban whose expiry is 0 or still in the future; an expired row is deleted on
     * the way and false is returned.
     */
    @Override
    public boolean isBanned(final UUID uuid)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("SELECT expires FROM arbiter_bans WHERE uuid = ?"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        long expires = rs.getLong(1);

                        // An expiry of 0 means the ban never ends; any other value is compared
                        // against the current wall-clock millis.
                        if (expires == 0L || expires > System.currentTimeMillis())
                        {
                            return true;
                        }

                        // expired: lazily clean it up
                        removeBan(uuid);
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store isBanned failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Deletes the player's ban row if present; isBanned calls this while already holding the lock,
     * which works because Java monitors are reentrant.
     */
    @Override
    public void removeBan(final UUID uuid)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("DELETE FROM arbiter_bans WHERE uuid = ?"))
            {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store removeBan failed: " + e.getMessage());
            }
        }
    }

    /**
     * Chat volume per time bucket for one player since a time, oldest bucket first.
     */
    @Override
    public List<TimeBucket> playerTimeline(final UUID uuid, final long since, final long bucketMillis, final long zoneOffsetMillis)
    {
        String sql = "SELECT " + BUCKET + ", COUNT(*), COALESCE(SUM(flagged),0) FROM arbiter_chat "
                + "WHERE uuid = ? AND ts >= ? GROUP BY 1 ORDER BY 1";
        List<TimeBucket> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                // Indexes 1 to 4 hold the bucket values, then the uuid at 5 and since at 6,
                // following their order in the SQL.
                int n = bindBucket(ps, 1, bucketMillis, zoneOffsetMillis);
                ps.setString(n++, uuid.toString());
                ps.setLong(n, since);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new TimeBucket(rs.getLong(1), rs.getLong(2), rs.getLong(3)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store playerTimeline failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Flagged chat for one player grouped by action, with NULL and NONE excluded, most frequent
     * first.
     */
    @Override
    public List<CategoryCount> playerActionBreakdown(final UUID uuid)
    {
        List<CategoryCount> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT action, COUNT(*) FROM arbiter_chat\n"
                            + "WHERE uuid = ? AND flagged = 1 AND action IS NOT NULL AND action <> 'NONE'\n"
                            + "GROUP BY action ORDER BY COUNT(*) DESC"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new CategoryCount(rs.getString(1), rs.getLong(2)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store playerActionBreakdown failed: " + e.getMessage());
            }
        }
        return out;
    }

    // ---------- Sessions ----------

    @Override
    public void recordSession(final UUID uuid, final String name, final String server, final long joinedMillis, final long endedMillis)
    {
        synchronized (this.lock)
        {
            // Appends one session row; the pair of uuid and joined is what touchSession later uses
            // to find and extend it.
            try (PreparedStatement ps = connection().prepareStatement(
                    "INSERT INTO arbiter_sessions (uuid, name, server, joined, ended) VALUES (?, ?, ?, ?, ?)"))
            {
                ps.setString(1, uuid.toString());
                ps.setString(2, trim(name, 64));
                ps.setString(3, trim(server, 64));
                ps.setLong(4, joinedMillis);
                ps.setLong(5, endedMillis);
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recordSession failed: " + e.getMessage());
            }
        }
    }

    /**
     * Moves the end time of the session identified by uuid and join time; no row changes when that
     * pair was never recorded.
     */
    @Override
    public void touchSession(final UUID uuid, final long joinedMillis, final long endedMillis)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "UPDATE arbiter_sessions SET ended = ? WHERE uuid = ? AND joined = ?"))
            {
                ps.setLong(1, endedMillis);
                ps.setString(2, uuid.toString());
                ps.setLong(3, joinedMillis);
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store touchSession failed: " + e.getMessage());
            }
        }
    }

    /**
     * Sums ended minus joined over the player's sessions and converts to whole seconds; rows whose
     * end precedes their start are left out.
     */
    @Override
    public long totalPlaytimeSeconds(final UUID uuid)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT COALESCE(SUM(ended - joined), 0) FROM arbiter_sessions WHERE uuid = ? AND ended >= joined"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        // Integer division truncates, so a total of 90,500 ms becomes 90 seconds.
                        return rs.getLong(1) / 1000L;
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store totalPlaytimeSeconds failed: " + e.getMessage());
            }
            return 0L;
        }
    }

    /**
     * The player's sessions newest first by join time, as server, joined and ended values in
     * milliseconds.
     */
    @Override
    public List<Session> recentSessions(final UUID uuid, final int limit)
    {
        List<Session> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT server, joined, ended FROM arbiter_sessions WHERE uuid = ? ORDER BY joined DESC LIMIT ?"))
            {
                ps.setString(1, uuid.toString());
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new Session(rs.getString(1), rs.getLong(2), rs.getLong(3)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recentSessions failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Distinct chat senders since a time, optionally for one server; only chat activity is
     * counted, not sessions.
     */
    @Override
    public long countPlayers(final String server, final long since)
    {
        return count("SELECT COUNT(DISTINCT uuid) FROM arbiter_chat WHERE ts >= ?" + (server == null ? "" : " AND server = ?"), since, server);
    }

    // ---------- Retention & playtime leaderboard ----------

    @Override
    public PlaytimeStats playtimeStats(final String server, final long since)
    {
        /*
         * New players are counted by a separate query over each player's whole history,
         * so a player who returns after a long absence is not counted as new.
         */
        String scope = server == null ? "" : " AND server = ?";

        // These stay 0 when the query fails, so the result then reports no activity rather than
        // throwing.
        long sessions = 0;
        long players = 0;
        long millis = 0;
        // Sessions that started at or after since and have a non-negative length: their count, the
        // distinct players among them and the summed length in milliseconds.
        String sql = "SELECT COUNT(*), COUNT(DISTINCT uuid), COALESCE(SUM(ended - joined), 0) "
                + "FROM arbiter_sessions WHERE joined >= ? AND ended >= joined" + scope;
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                ps.setLong(1, since);
                if (server != null)
                {
                    ps.setString(2, server);
                }
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        sessions = rs.getLong(1);
                        players = rs.getLong(2);
                        millis = rs.getLong(3);
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store playtimeStats failed: " + e.getMessage());
            }
        }

        // a new player's earliest recorded session starts inside the window
        long fresh = count("SELECT COUNT(*) FROM (SELECT uuid, MIN(joined) f FROM arbiter_sessions GROUP BY uuid) t WHERE t.f >= ?",
                since, null);
        // New players are clamped to the active player count, and returning is whatever remains;
        // for example with 10 active players and a fresh count of 12, new is 10 and returning is
        // 0, and with 10 and 4 it is 4 and 6.
        return new PlaytimeStats(sessions, players, millis / 1000L, Math.min(fresh, players),
                Math.max(0, players - Math.min(fresh, players)));
    }

    /**
     * Fills three cohorts, judged after one day (86,400,000 ms), seven days (604,800,000 ms) and
     * thirty days (2,592,000,000 ms).
     */
    @Override
    public Retention retention(final String server, final long since, final long now)
    {
        // a 24h window can be judged after a day; a weekly one after a week
        long[] windows = {86_400_000L, 604_800_000L, 2_592_000_000L};
        // Six slots in pairs: cohort size at even indexes and returned players at the following
        // odd index, one pair per window in the order above.
        long[] out = new long[6];
        for (int w = 0; w < windows.length; w++)
        {
            // The cohort ends at now minus the window, so every member has had at least that whole
            // window to come back.
            long[] pair = cohort(server, since, now - windows[w], windows[w]);
            out[w * 2] = pair[0];
            out[w * 2 + 1] = pair[1];
        }
        return new Retention(out[0], out[1], out[2], out[3], out[4], out[5]);
    }

    /**
     * Returns two counts: players whose first session lies in the range, and how many of them have
     * any session starting at least after milliseconds past that first one.
     */
    private long[] cohort(final String server, final long since, final long until, final long after)
    {
        /*
         * Cohort = first seen inside [since, until]; returned = any session at least
         * `after` ms past that first one. Scoped by server only when one is selected.
         */
        String scope = server == null ? "" : " WHERE server = ?";
        // The subquery finds each player's first join, scoped to the server when one is chosen;
        // the EXISTS check looks at all the player's sessions on any server.
        String sql = "SELECT COUNT(*), COALESCE(SUM(CASE WHEN EXISTS ("
                + "  SELECT 1 FROM arbiter_sessions s WHERE s.uuid = t.uuid AND s.joined >= t.f + ?"
                + ") THEN 1 ELSE 0 END), 0) FROM "
                + "(SELECT uuid, MIN(joined) f FROM arbiter_sessions" + scope + " GROUP BY uuid) t "
                + "WHERE t.f >= ? AND t.f <= ?";
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                int i = 1;
                // after is bound first because its placeholder sits in the select list, then the
                // optional server inside the subquery, then the since and until bounds of the
                // outer WHERE.
                ps.setLong(i++, after);
                if (server != null)
                {
                    ps.setString(i++, server);
                }
                ps.setLong(i++, since);
                ps.setLong(i, until);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        return new long[]{rs.getLong(1), rs.getLong(2)};
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store retention failed: " + e.getMessage());
            }
        }
        return new long[]{0, 0};
    }

    /**
     * Players with the most play time in sessions started since a time, each with the newest
     * non-empty name and session count, capped at limit.
     */
    @Override
    public List<PlaytimeLeader> topPlaytime(final String server, final long since, final int limit)
    {
        String scope = server == null ? "" : " AND server = ?";
        String sql = "SELECT uuid, MAX(NULLIF(name, '')), COALESCE(SUM(ended - joined), 0) secs, COUNT(*) "
                + "FROM arbiter_sessions WHERE joined >= ? AND ended >= joined" + scope + " "
                + "GROUP BY uuid ORDER BY secs DESC LIMIT ?";

        List<PlaytimeLeader> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                int i = 1;
                ps.setLong(i++, since);
                if (server != null)
                {
                    ps.setString(i++, server);
                }
                ps.setInt(i, limit);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // The column aliased secs holds milliseconds, and the division by 1000
                        // here turns it into whole seconds.
                        out.add(new PlaytimeLeader(UUID.fromString(rs.getString(1)), rs.getString(2),
                                rs.getLong(3) / 1000L, rs.getLong(4)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store topPlaytime failed: " + e.getMessage());
            }
        }
        return out;
    }

    @Override
    public List<PlaySpan> playtimeByDay(final UUID uuid, final long since, final long zoneOffsetMillis)
    {
        // A stretch of play belongs to the day it started.
        String sql = "SELECT " + bucketExpr("joined") + ", COALESCE(SUM(ended - joined), 0) "
                + "FROM arbiter_sessions WHERE uuid = ? AND joined >= ? AND ended >= joined "
                + "GROUP BY 1 ORDER BY 1";
        List<PlaySpan> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                // A fixed day length of 86,400,000 ms with the caller's offset buckets each
                // session by the local day on which it started, placing the whole session length
                // on that day.
                int n = bindBucket(ps, 1, 86_400_000L, zoneOffsetMillis);
                ps.setString(n++, uuid.toString());
                ps.setLong(n, since);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new PlaySpan(rs.getLong(1), rs.getLong(2) / 1000L));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store playtimeByDay failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Empties every point-scope table and returns the total number of rows deleted across all of
     * them.
     */
    @Override
    public int resetAllPoints()
    {
        synchronized (this.lock)
        {
            try (Statement st = connection().createStatement())
            {
                int cleared = 0;
                for (PointScope scope : PointScope.values())
                {
                    // The deletes run one scope at a time; if one fails, the catch returns 0 even
                    // though earlier scopes may already be emptied.
                    cleared += st.executeUpdate("DELETE FROM " + scope.table());
                }
                return cleared;
            }
            catch (SQLException e)
            {
                this.logger.warning("Store resetAllPoints failed: " + e.getMessage());
                return 0;
            }
        }
    }

    // ---------- Traffic ----------

    @Override
    public void recordTraffic(final String server, final long ts, final int players, final int joins, final int leaves)
    {
        // Appends one traffic snapshot per call, holding the player count with the join and leave
        // counts for that interval.
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "INSERT INTO arbiter_traffic (server, ts, players, joins, leaves) VALUES (?, ?, ?, ?, ?)"))
            {
                ps.setString(1, trim(server, 64));
                ps.setLong(2, ts);
                ps.setInt(3, players);
                ps.setInt(4, joins);
                ps.setInt(5, leaves);
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recordTraffic failed: " + e.getMessage());
            }
        }
    }

    /**
     * For each server, its newest snapshot if that snapshot is at or after freshAfter; servers
     * that stopped reporting drop out of the list.
     */
    @Override
    public List<ServerOnline> onlineNow(final long freshAfter)
    {
        // a server's latest snapshot, as long as it has reported within the window
        String sql = "SELECT t.server, t.players, t.ts FROM arbiter_traffic t "
                + "JOIN (SELECT server, MAX(ts) m FROM arbiter_traffic GROUP BY server) x "
                + "ON t.server = x.server AND t.ts = x.m "
                + "WHERE t.ts >= ? ORDER BY t.players DESC, t.server";

        // Sorted by player count descending, with ties broken by server name.
        List<ServerOnline> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                ps.setLong(1, freshAfter);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new ServerOnline(rs.getString(1), rs.getInt(2), rs.getLong(3)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store onlineNow failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Per time bucket since a time: the peak player count and the summed joins and leaves,
     * optionally for one server.
     */
    @Override
    public List<TrafficPoint> trafficHistory(final String server, final long since, final long bucketMillis, final long zoneOffsetMillis)
    {
        String sql = "SELECT " + BUCKET
                + ", COALESCE(MAX(players),0), COALESCE(SUM(joins),0), COALESCE(SUM(leaves),0) "
                + "FROM arbiter_traffic WHERE ts >= ?" + (server == null ? "" : " AND server = ?") + " GROUP BY 1 ORDER BY 1";
        List<TrafficPoint> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                // The four bucket values take indexes 1 to 4, since is 5 and the optional server
                // 6.
                int n = bindBucket(ps, 1, bucketMillis, zoneOffsetMillis);
                ps.setLong(n++, since);
                if (server != null)
                {
                    ps.setString(n, server);
                }
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new TrafficPoint(rs.getLong(1), rs.getInt(2), rs.getLong(3), rs.getLong(4)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store trafficHistory failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Deletes traffic snapshots older than before and returns the number removed.
     */
    @Override
    public int pruneTraffic(final long before)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("DELETE FROM arbiter_traffic WHERE ts < ?"))
            {
                ps.setLong(1, before);
                return ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store pruneTraffic failed: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Records one sign-in in two places: the current-location row in arbiter_player_net and the
     * per-address history in arbiter_player_ips.
     */
    @Override
    public void recordLogin(final UUID uuid, final String name, final String server, final String ip,
                            final String country, final String continent, final long ts)
    {
        String id = uuid.toString();
        synchronized (this.lock)
        {
            // update first, fall back to insert
            try (PreparedStatement ps = connection().prepareStatement("UPDATE arbiter_player_net SET "
                    + "name = COALESCE(NULLIF(?, ''), name), server = ?, ip = ?, country = ?, continent = ?, "
                    + "last_seen = ?, logins = logins + 1 WHERE uuid = ?"))
            {
                // NULLIF turns an empty name into NULL and COALESCE then keeps the stored one, so
                // a sign-in without a name never blanks a known name; a null name is kept the same
                // way.
                ps.setString(1, trim(name, 64));
                ps.setString(2, trim(server, 64));
                ps.setString(3, trim(ip, 45));
                ps.setString(4, country);
                ps.setString(5, continent);
                ps.setLong(6, ts);
                // Every other location field is overwritten with this login's values, and logins
                // grows by one per call.
                ps.setString(7, id);

                // No matching row means a first sign-in, which inserts with first and last seen
                // set to ts and a login count of 1.
                if (ps.executeUpdate() == 0)
                {
                    insertPlayerNet(id, name, server, ip, country, continent, ts);
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recordLogin failed: " + e.getMessage());
            }

            // Without an address there is nothing to add to the history, so only the location row
            // is touched.
            if (ip == null || ip.isBlank())
            {
                return;
            }

            // The history row is keyed by player and address; each repeat login from the same
            // address raises its count and refreshes its network key and last_seen.
            try (PreparedStatement ps = connection().prepareStatement("UPDATE arbiter_player_ips SET "
                    + "name = COALESCE(NULLIF(?, ''), name), country = ?, last_seen = ?, logins = logins + 1, "
                    + "net_key = ? WHERE uuid = ? AND ip = ?"))
            {
                ps.setString(1, trim(name, 64));
                ps.setString(2, country);
                ps.setLong(3, ts);
                // NetworkKey.of derives the network grouping key from the raw address; networksOf
                // and playersOnNetworks later match on this value.
                ps.setString(4, NetworkKey.of(ip));
                ps.setString(5, id);
                ps.setString(6, trim(ip, 45));

                // First login from this address for this player adds a history row with a login
                // count of 1.
                if (ps.executeUpdate() == 0)
                {
                    insertPlayerIp(id, name, ip, country, ts);
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recordLogin address failed: " + e.getMessage());
            }
        }
    }

    /**
     * Row for a real first sign-in: first and last seen both take ts and the login count starts at
     * 1.
     */
    private void insertPlayerNet(final String uuid, final String name, final String server,
                                 final String ip, final String country, final String continent, final long ts) throws SQLException
    {
        insertPlayerNet(uuid, name, server, ip, country, continent, ts, ts, 1L);
    }

    /**
     * General insert used by both the first-login path and seedLocation, which passes its own
     * first_seen, last_seen and logins values; the caller must already hold the lock.
     */
    private void insertPlayerNet(final String uuid, final String name, final String server,
                                 final String ip, final String country, final String continent,
                                 final long firstSeen, final long lastSeen, final long logins) throws SQLException
    {
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT INTO arbiter_player_net (uuid, name, server, ip, country, continent, first_seen,"
                        + " last_seen, logins) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"))
        {
            ps.setString(1, uuid);
            ps.setString(2, trim(name, 64));
            ps.setString(3, trim(server, 64));
            ps.setString(4, trim(ip, 45));
            ps.setString(5, country);
            ps.setString(6, continent);
            ps.setLong(7, firstSeen);
            ps.setLong(8, lastSeen);
            ps.setLong(9, logins);
            ps.executeUpdate();
        }
    }

    /**
     * Adds a location for a player without recording a sign-in; true means a row was inserted or a
     * missing country was filled in.
     */
    @Override
    public boolean seedLocation(final UUID uuid, final String name, final String server,
                                final String ip, final String country, final String continent, final long lastSeen)
    {
        String id = uuid.toString();
        synchronized (this.lock)
        {
            try
            {
                try (PreparedStatement ps = connection()
                        .prepareStatement("SELECT country FROM arbiter_player_net WHERE uuid = ?"))
                {
                    ps.setString(1, id);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        if (rs.next())
                        {
                            // Already known: fill only a missing country, and count nothing.
                            if (rs.getString(1) != null || country == null)
                            {
                                return false;
                            }
                            // Only an existing row with no country is filled, and only when a
                            // country is supplied; a row that already has a country is left
                            // untouched and false is returned.
                            return fillLocation(id, ip, country, continent);
                        }
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store seedLocation lookup failed: " + e.getMessage());
                return false;
            }

            /*
             * Seeded rows carry no login history: first_seen and logins stay 0, so the
             * login count reports only sign-ins that were actually recorded.
             */
            try
            {
                // Seeded rows get first_seen 0, so regionDistribution's NEW filter, which needs
                // first_seen at or after since, never counts them for any positive since.
                insertPlayerNet(id, name, server, ip, country, continent, 0L, lastSeen, 0L);
                return true;
            }
            catch (SQLException e)
            {
                this.logger.warning("Store seedLocation failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** Adds the location of a player whose row already exists but had none (seedLocation). */
    private boolean fillLocation(final String uuid, final String ip, final String country, final String continent)
    {
        // COALESCE keeps an address already stored, and the country IS NULL condition makes the
        // update a no-op if a country was written since the lookup in seedLocation.
        try (PreparedStatement ps = connection().prepareStatement("UPDATE arbiter_player_net SET ip = COALESCE(ip, ?),"
                + " country = ?, continent = ? WHERE uuid = ? AND country IS NULL"))
        {
            ps.setString(1, trim(ip, 45));
            ps.setString(2, country);
            ps.setString(3, continent);
            ps.setString(4, uuid);
            return ps.executeUpdate() > 0;
        }
        catch (SQLException e)
        {
            this.logger.warning("Store seedLocation fill failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * First login of a player from this address; logins is the literal 1 and the network key is
     * derived from the raw address as in recordLogin.
     */
    private void insertPlayerIp(final String uuid, final String name, final String ip,
                                final String country, final long ts) throws SQLException
    {
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT INTO arbiter_player_ips (uuid, name, ip, country, first_seen, last_seen, logins,"
                        + " net_key) VALUES (?, ?, ?, ?, ?, ?, 1, ?)"))
        {
            ps.setString(1, uuid);
            ps.setString(2, trim(name, 64));
            ps.setString(3, trim(ip, 45));
            ps.setString(4, country);
            ps.setLong(5, ts);
            ps.setLong(6, ts);
            ps.setString(7, NetworkKey.of(ip));
            ps.executeUpdate();
        }
    }

    /**
     * Newest usable name for a player, with the uuid's own text and blank values never counting as
     * a name.
     */
    @Override public String lastKnownName(final UUID uuid)
    {
        String id = uuid.toString();
        synchronized (this.lock)
        {
            // The canonical name table is arbiter_player_net, filled by every sign-in.
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT name FROM arbiter_player_net WHERE uuid = ?"))
            {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        String name = rs.getString(1);
                        // A stored name equal to the uuid string is treated as no name, the same
                        // rule recordBan applies when writing.
                        if (name != null && !name.isBlank() && !name.equals(id))
                        {
                            return name;
                        }
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store lastKnownName failed: " + e.getMessage());
                // An error in this first lookup returns null at once; the fallback query below
                // runs only when the lookup succeeded but gave no usable name.
                return null;
            }

            /*
             * No usable name there: fall back to the newest name seen in the audit,
             * chat or session rows.
             */
            try (PreparedStatement ps = connection().prepareStatement("SELECT name FROM ("
                    + "SELECT name, ts FROM arbiter_audit WHERE uuid = ? AND name IS NOT NULL AND name <> '' AND name <> ? "
                    + "UNION ALL SELECT name, ts FROM arbiter_chat WHERE uuid = ? AND name IS NOT NULL AND name <> '' AND name <> ? "
                    + "UNION ALL SELECT name, joined AS ts FROM arbiter_sessions WHERE uuid = ? AND name IS NOT NULL AND name <> '' AND name <> ?"
                    + ") named ORDER BY ts DESC LIMIT 1"))
            {
                // The same uuid text fills all six placeholders: each of the three union branches
                // matches on the uuid and also excludes a name equal to it.
                ps.setString(1, id);
                ps.setString(2, id);
                ps.setString(3, id);
                ps.setString(4, id);
                ps.setString(5, id);
                ps.setString(6, id);
                try (ResultSet rs = ps.executeQuery())
                {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store lastKnownName failed: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Distinct network keys a player has logged in from, most recently used first; rows without a
     * key are skipped.
     */
    @Override
    public List<String> networksOf(final UUID uuid)
    {
        List<String> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT net_key, MAX(last_seen) FROM arbiter_player_ips WHERE uuid = ?"
                            + " AND net_key IS NOT NULL GROUP BY net_key ORDER BY MAX(last_seen) DESC"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(rs.getString(1));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store networksOf failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Other players seen on any of the given networks since a time, with the most recent first.
     */
    @Override
    public List<SharedAddress> playersOnNetworks(final Collection<String> networks,
                                                 final UUID exclude, final long since, final int limit)
    {
        List<SharedAddress> out = new ArrayList<>();
        // An empty or null collection returns at once, because IN () with no values is not valid
        // SQL.
        if (networks == null || networks.isEmpty())
        {
            return out;
        }

        // One query over all the given networks, matched on the same network key
        // the network punishments use.
        String sql = "SELECT uuid, name, ip, MAX(last_seen) FROM arbiter_player_ips WHERE net_key IN ("
                + placeholders(networks.size()) + ")"
                + (exclude == null ? "" : " AND uuid <> ?")
                + " AND last_seen >= ? GROUP BY uuid, name, ip ORDER BY MAX(last_seen) DESC LIMIT ?";

        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                // Bind order is each network in the collection's iteration order, then the
                // excluded uuid when given, then since, then limit.
                int i = 1;
                for (String net : networks)
                {
                    ps.setString(i++, net);
                }

                if (exclude != null)
                {
                    ps.setString(i++, exclude.toString());
                }

                ps.setLong(i++, since);
                ps.setInt(i, limit);

                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // Grouping is by uuid, name and address, so one player can appear several
                        // times, once per distinct name and address pair.
                        out.add(new SharedAddress(UUID.fromString(rs.getString(1)), rs.getString(2),
                                rs.getString(3), rs.getLong(4)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store playersOnNetworks failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Builds n comma-separated placeholders, for example n of 3 gives "?, ?, ?"; for n of 0 or
     * less it still yields a single "?", which is why playersOnNetworks returns early on an empty
     * collection.
     */
    private static String placeholders(final int n)
    {
        return "?" + ", ?".repeat(Math.max(0, n - 1));
    }

    /**
     * Replaces the standing punishment of this type for the network: the old row is deleted and
     * the new one inserted.
     */
    @Override
    public void recordNetworkPunishment(final NetworkPunishment punishment)
    {
        synchronized (this.lock)
        {
            // One standing punishment per network and type: a new one replaces the old.
            try (PreparedStatement del = connection().prepareStatement(
                    "DELETE FROM arbiter_net_punishments WHERE net_key = ? AND type = ?"))
            {
                del.setString(1, punishment.network());
                del.setString(2, punishment.type());
                del.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recordNetworkPunishment failed: " + e.getMessage());
                // If the delete fails, no insert is tried, so the old punishment stays and no
                // duplicate pair reaches the unique index.
                return;
            }

            // Reason, source and actor are cut to 255, 32 and 64 characters, the widths of their
            // columns.
            try (PreparedStatement ins = connection().prepareStatement(
                    "INSERT INTO arbiter_net_punishments (net_key, type, expires, reason, issued, source, actor)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?)"))
            {
                ins.setString(1, punishment.network());
                ins.setString(2, punishment.type());
                ins.setLong(3, punishment.expires());
                ins.setString(4, trim(punishment.reason(), 255));
                ins.setLong(5, punishment.issued());
                ins.setString(6, trim(punishment.source(), 32));
                ins.setString(7, trim(punishment.actor(), 64));
                ins.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recordNetworkPunishment failed: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the standing punishment of this type for a network, or null when none is stored,
     * when it has lapsed, or when the lookup fails.
     */
    @Override
    public NetworkPunishment networkPunishment(final String network, final String type)
    {
        // A null network returns null without touching the database.
        if (network == null)
        {
            return null;
        }

        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT expires, reason, issued, source, actor FROM arbiter_net_punishments"
                            + " WHERE net_key = ? AND type = ?"))
            {
                ps.setString(1, network);
                ps.setString(2, type);

                try (ResultSet rs = ps.executeQuery())
                {
                    if (!rs.next())
                    {
                        return null;
                    }

                    NetworkPunishment found = new NetworkPunishment(network, type, rs.getLong(1),
                            rs.getString(2), rs.getLong(3), rs.getString(4), rs.getString(5));

                    /*
                     * An expired row never reaches a caller: it is removed and reported
                     * as absent.
                     */
                    if (!found.live(System.currentTimeMillis()))
                    {
                        // live() is asked about the current wall-clock millis; when it says no,
                        // the row is deleted through clearNetworkPunishment, which reenters the
                        // lock held here, and the caller sees no punishment.
                        clearNetworkPunishment(network, type);
                        return null;
                    }

                    return found;
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store networkPunishment failed: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Deletes the punishment of this type for the network; true means a row existed and was
     * removed.
     */
    @Override
    public boolean clearNetworkPunishment(final String network, final String type)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "DELETE FROM arbiter_net_punishments WHERE net_key = ? AND type = ?"))
            {
                ps.setString(1, network);
                ps.setString(2, type);
                return ps.executeUpdate() > 0;
            }
            catch (SQLException e)
            {
                this.logger.warning("Store clearNetworkPunishment failed: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Stores one removed item under a new numeric id and returns that id, or 0 when every attempt
     * failed.
     */
    @Override
    public long recordDeletedItem(final DeletedItem item)
    {
        synchronized (this.lock)
        {
            SQLException last = null;
            // Up to five attempts; each one computes a fresh id, so an insert that failed on an id
            // already taken can succeed with the next one.
            for (int attempt = 0; attempt < 5; attempt++)
            {
                try
                {
                    // The id is the current maximum plus one, read inside the same lock as the
                    // insert that follows.
                    long id = nextDeletedItemId();

                    try (PreparedStatement ps = connection().prepareStatement(
                            "INSERT INTO arbiter_deleted_items\n"
                            + "    (id, uuid, name, server, source, slot, material, amount, reason, item,\n"
                            + "     ts, reverted, queued)\n"
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
                    {
                        ps.setLong(1, id);
                        ps.setString(2, item.uuid().toString());
                        ps.setString(3, trim(item.name(), 64));
                        ps.setString(4, trim(item.server(), 64));
                        ps.setString(5, trim(item.source(), 16));
                        ps.setInt(6, item.slot());
                        ps.setString(7, trim(item.material(), 64));
                        ps.setInt(8, item.amount());
                        ps.setString(9, trim(item.reason(), 512));
                        ps.setString(10, item.itemData());
                        ps.setLong(11, item.timestamp());
                        ps.setInt(12, item.reverted() ? 1 : 0);
                        // queued is stored as given: a value above 0 marks the item queued for
                        // return and 0 leaves it removed, as stateOf reads it.
                        ps.setLong(13, item.queuedAt());
                        ps.executeUpdate();
                    }
                    // A successful insert returns its id immediately and ends the retry loop.
                    return id;
                }
                catch (SQLException e)
                {
                    last = e;
                }
            }
            this.logger.warning("Store recordDeletedItem failed: "
                    + (last == null ? "unknown error" : last.getMessage()));
            // Zero doubles as the failure value; nextDeletedItemId starts numbering at 1, so no
            // stored item gets that id.
            return 0L;
        }
    }

    /**
     * COALESCE makes an empty table yield 1; otherwise it returns the highest id plus one, for
     * example 42 when the largest id is 41.
     */
    private long nextDeletedItemId() throws SQLException
    {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT COALESCE(MAX(id), 0) + 1 FROM arbiter_deleted_items");
             ResultSet rs = ps.executeQuery())
        {
            return rs.next() ? rs.getLong(1) : 1L;
        }
    }

    /**
     * Removed items matching the filter, newest first, capped at limit.
     */
    @Override
    public List<DeletedItem> deletedItems(final ItemFilter filter, final int limit)
    {
        List<DeletedItem> out = new ArrayList<>();
        List<Object> binds = new ArrayList<>();
        String sql = "SELECT " + ITEM_COLUMNS + " FROM arbiter_deleted_items WHERE " + itemWhere(filter, binds)
                + " ORDER BY ts DESC LIMIT ?";
        // limit is added after itemWhere filled binds, so its placeholder, the last one in the
        // SQL, gets the last value; as an Integer it is bound with setInt.
        binds.add(limit);

        synchronized (this.lock)
        {
            try (PreparedStatement ps = bound(sql, binds);
                 ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    out.add(readDeletedItem(rs));
                }
            }
            catch (Exception e)
            {
                this.logger.warning("Store deletedItems failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Counts the items matching the same filter that deletedItems uses, without any limit.
     */
    @Override
    public long countDeletedItems(final ItemFilter filter)
    {
        List<Object> binds = new ArrayList<>();
        String sql = "SELECT COUNT(*) FROM arbiter_deleted_items WHERE " + itemWhere(filter, binds);

        synchronized (this.lock)
        {
            try (PreparedStatement ps = bound(sql, binds);
                 ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    return rs.getLong(1);
                }
            }
            catch (Exception e)
            {
                this.logger.warning("Store countDeletedItems failed: " + e.getMessage());
            }
            return 0L;
        }
    }

    /**
     * Item counts per state for the filter's other conditions, with every state present in the
     * map.
     */
    @Override
    public Map<ItemState, Long> itemStateCounts(final ItemFilter filter)
    {
        Map<ItemState, Long> counts = new EnumMap<>(ItemState.class);
        // Each state starts at 0, so a state with no rows still appears in the map with a count.
        for (ItemState state : ItemState.values())
        {
            counts.put(state, 0L);
        }

        List<Object> binds = new ArrayList<>();
        // The empty state filter is deliberate: a tab's own state must not hide the counts
        // of the other tabs, or selecting one tab would zero the rest.
        String sql = "SELECT reverted, queued, COUNT(*) FROM arbiter_deleted_items WHERE "
                + itemWhere(filter.inState(null), binds) + " GROUP BY reverted, queued";

        synchronized (this.lock)
        {
            try (PreparedStatement ps = bound(sql, binds);
                 ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ItemState state = stateOf(rs.getInt(1) != 0, rs.getLong(2));
                    // Several stored pairs can map to one state, for example reverted 1 with
                    // queued 0 and reverted 1 with queued 5 both become RETURNED, so their counts
                    // are added rather than replaced.
                    counts.merge(state, rs.getLong(3), Long::sum);
                }
            }
            catch (Exception e)
            {
                this.logger.warning("Store itemStateCounts failed: " + e.getMessage());
            }
        }
        return counts;
    }

    /**
     * One removed item by id, or null when it is unknown or the read fails.
     */
    @Override
    public DeletedItem deletedItem(final long id)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT " + ITEM_COLUMNS + " FROM arbiter_deleted_items WHERE id = ?"))
            {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery())
                {
                    return rs.next() ? readDeletedItem(rs) : null;
                }
            }
            catch (Exception e)
            {
                this.logger.warning("Store deletedItem failed: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Marks an item returned and clears its queue time; the reverted = 0 condition makes a second
     * call find no row and return false.
     */
    @Override
    public boolean markItemReverted(final long id)
    {
        return updateItem("UPDATE arbiter_deleted_items SET reverted = 1, queued = 0 WHERE id = ? AND reverted = 0",
                id, "markItemReverted");
    }

    /**
     * Sets the time an item is queued for return, only while it is not yet returned; a when of 0
     * or below leaves stateOf reporting it as REMOVED.
     */
    @Override
    public boolean queueItemReturn(final long id, final long when)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "UPDATE arbiter_deleted_items SET queued = ? WHERE id = ? AND reverted = 0"))
            {
                ps.setLong(1, when);
                ps.setLong(2, id);
                return ps.executeUpdate() > 0;
            }
            catch (SQLException e)
            {
                this.logger.warning("Store queueItemReturn failed: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Clears the queue time of a queued item; an item that was not queued matches no row and false
     * is returned.
     */
    @Override
    public boolean cancelItemReturn(final long id)
    {
        return updateItem("UPDATE arbiter_deleted_items SET queued = 0 WHERE id = ? AND queued > 0",
                id, "cancelItemReturn");
    }

    /**
     * A player's items queued and not yet returned, oldest queue time first.
     */
    @Override
    public List<DeletedItem> queuedReturns(final UUID uuid)
    {
        List<DeletedItem> out = new ArrayList<>();
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(
                    "SELECT " + ITEM_COLUMNS + " FROM arbiter_deleted_items"
                            + " WHERE uuid = ? AND queued > 0 AND reverted = 0 ORDER BY queued ASC"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(readDeletedItem(rs));
                    }
                }
            }
            catch (Exception e)
            {
                this.logger.warning("Store queuedReturns failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Deletes every stored removed item, whatever its state, and returns the number of rows
     * removed.
     */
    @Override
    public int purgeDeletedItems()
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("DELETE FROM arbiter_deleted_items"))
            {
                return ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store purgeDeletedItems failed: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Runs an update whose only placeholder is the item id and reports whether any row changed;
     * what names the operation in the warning.
     */
    private boolean updateItem(final String sql, final long id, final String what)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                ps.setLong(1, id);
                return ps.executeUpdate() > 0;
            }
            catch (SQLException e)
            {
                this.logger.warning("Store " + what + " failed: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Builds the shared WHERE body for the item queries and records the values in bind order.
     * Free text never reaches the SQL as text: it is bound as a lowercased LIKE pattern.
     */
    private static String itemWhere(final ItemFilter filter, final List<Object> binds)
    {
        // The timestamp condition always comes first, so the WHERE body is never empty and every
        // appended condition can begin with AND.
        StringBuilder sql = new StringBuilder("ts >= ?");
        binds.add(filter.since());

        // The three states split the rows without overlap: REMOVED is neither returned nor queued,
        // QUEUED is queued but not returned, and RETURNED is any returned row whatever its queue
        // time.
        if (filter.state() != null)
        {
            sql.append(switch (filter.state())
            {
                case REMOVED -> " AND reverted = 0 AND queued = 0";
                case QUEUED -> " AND reverted = 0 AND queued > 0";
                case RETURNED -> " AND reverted = 1";
            });
        }

        // A blank server or source is treated like null and adds no condition.
        if (filter.server() != null && !filter.server().isBlank())
        {
            sql.append(" AND server = ?");
            binds.add(filter.server());
        }

        if (filter.source() != null && !filter.source().isBlank())
        {
            sql.append(" AND source = ?");
            binds.add(filter.source());
        }

        String search = filter.search() == null ? "" : filter.search().trim();

        if (!search.isEmpty())
        {
            /*
             * The material column holds snake_case, so underscores are folded to spaces
             * on both sides before matching.
             */
            sql.append(" AND (LOWER(name) LIKE ? OR LOWER(reason) LIKE ?"
                    + " OR LOWER(REPLACE(material, '_', ' ')) LIKE ? OR LOWER(uuid) LIKE ?)");
            // The search is lowercased with the root locale and its underscores turned to spaces;
            // for example "Diamond_Sword" becomes "%diamond sword%" and matches material
            // DIAMOND_SWORD after the REPLACE and LOWER on the column side.
            String like = "%" + search.toLowerCase(Locale.ROOT).replace('_', ' ') + "%";
            // The same pattern is added four times, once for each LIKE placeholder, in the order
            // name, reason, material, uuid.
            binds.add(like);
            binds.add(like);
            binds.add(like);
            binds.add(like);
        }

        return sql.toString();
    }

    /**
     * Prepares the SQL and binds each value by position; the caller closes the returned statement,
     * here through try-with-resources.
     */
    private PreparedStatement bound(final String sql, final List<Object> binds) throws SQLException
    {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < binds.size(); i++)
        {
            Object value = binds.get(i);
            // Long values use setLong and Integer values use setInt; anything else, strings
            // included, is bound as its String.valueOf text.
            if (value instanceof Long longValue)
            {
                ps.setLong(i + 1, longValue);
            }
            else if (value instanceof Integer intValue)
            {
                ps.setInt(i + 1, intValue);
            }
            else
            {
                ps.setString(i + 1, String.valueOf(value));
            }
        }
        return ps;
    }

    /**
     * Returned wins over queued; otherwise a positive queue time means QUEUED and zero or below
     * means REMOVED.
     */
    private static ItemState stateOf(final boolean reverted, final long queued)
    {
        if (reverted)
        {
            return ItemState.RETURNED;
        }
        return queued > 0L ? ItemState.QUEUED : ItemState.REMOVED;
    }

    /**
     * Reads the thirteen ITEM_COLUMNS in order and turns the stored 0 or 1 reverted value back
     * into a boolean.
     */
    private static DeletedItem readDeletedItem(final ResultSet rs) throws SQLException
    {
        return new DeletedItem(rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3),
                rs.getString(4), rs.getString(5), rs.getInt(6), rs.getString(7), rs.getInt(8),
                rs.getString(9), rs.getString(10), rs.getLong(11), rs.getInt(12) != 0,
                rs.getLong(13));
    }

    /**
     * Player counts per country and continent from the location table, narrowed by a region filter
     * and optionally by server.
     */
    @Override
    public List<RegionCount> regionDistribution(final String server, final RegionFilter filter,
                                                final long since, final long freshAfter)
    {
        List<RegionCount> out = new ArrayList<>();

        // Each filter adds zero, one or two placeholders, and the bind switch below has to supply
        // the same number in the same order.
        String cond = switch (filter)
        {
            case ALL -> "1 = 1";
            case ACTIVE -> "last_seen >= ?";
            case INACTIVE -> "last_seen < ?";
            case NEW -> "first_seen >= ?";
            // RETURNING means first seen before since but seen again at or after it, so since is
            // bound twice.
            case RETURNING -> "first_seen < ? AND last_seen >= ?";
            // ONLINE takes players with a session whose end time is at or after freshAfter, so
            // touchSession has to keep extending the end time of live sessions for them to count.
            case ONLINE -> "uuid IN (SELECT uuid FROM arbiter_sessions WHERE ended >= ?)";
            // FLAGGED includes any player with at least one audit row, whatever the action
            // recorded.
            case FLAGGED -> "uuid IN (SELECT uuid FROM arbiter_audit)";
        };

        String sql = "SELECT country, continent, COUNT(DISTINCT uuid) FROM arbiter_player_net WHERE " + cond
                + (server == null ? "" : " AND server = ?") + " GROUP BY country, continent";

        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                int i = 1;
                // Only the filter's own values are bound here; i then points to the placeholder of
                // the optional server condition.
                switch (filter)
                {
                    case ACTIVE, INACTIVE, NEW -> ps.setLong(i++, since);
                    case RETURNING ->
                    {
                        ps.setLong(i++, since);
                        ps.setLong(i++, since);
                    }
                    case ONLINE -> ps.setLong(i++, freshAfter);
                    default -> {
                        /* ALL and FLAGGED bind nothing. */
                    }
                }
                // The server condition applies to the server column of the location row, that is,
                // the server of the player's latest recorded sign-in.
                if (server != null)
                {
                    ps.setString(i, server);
                }

                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        out.add(new RegionCount(rs.getString(1), rs.getString(2), rs.getLong(3)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store regionDistribution failed: " + e.getMessage());
            }
        }

        return out;
    }

    /**
     * Adds observed latency into shared {@code arbiter_ping} buckets. The bucket value is
     * supplied by the caller, so a whole online session collapses into a few small rows. The
     * update/insert fallback uses no native upsert, keeping the same SQL valid on both SQLite
     * and MySQL.
     */
    @Override
    public void recordPings(final String server, final long bucket, final List<PingSample> samples)
    {
        // An empty list returns before the lock or any statement is touched.
        if (samples.isEmpty())
        {
            return;
        }

        // The server name is cut to the 64-character column width once and reused for every
        // sample.
        String name = trim(server, 64);
        synchronized (this.lock)
        {
            // Both statements are prepared once and reused for every sample, so a batch of many
            // players costs two prepares.
            try (PreparedStatement update = connection().prepareStatement("UPDATE arbiter_ping SET samples = samples + ?, "
                    + "total_ms = total_ms + ? WHERE uuid = ? AND server = ? AND bucket = ?");
                 PreparedStatement insert = connection().prepareStatement("INSERT INTO arbiter_ping "
                         + "(uuid, server, bucket, samples, total_ms) VALUES (?, ?, ?, ?, ?)"))
            {
                for (PingSample s : samples)
                {
                    update.setLong(1, s.samples());
                    update.setLong(2, s.totalMillis());
                    update.setString(3, s.uuid().toString());
                    update.setString(4, name);
                    update.setLong(5, bucket);
                    // On a match the sample is added into the existing row, for example 20 samples
                    // totalling 1,000 ms plus 5 samples of 300 ms gives 25 samples and 1,300 ms;
                    // only a miss inserts a new row.
                    if (update.executeUpdate() > 0)
                    {
                        continue;
                    }

                    insert.setString(1, s.uuid().toString());
                    insert.setString(2, name);
                    insert.setLong(3, bucket);
                    insert.setLong(4, s.samples());
                    insert.setLong(5, s.totalMillis());
                    insert.executeUpdate();
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store recordPings failed: " + e.getMessage());
            }
        }
    }

    /**
     * Returns latency aggregated per player since {@code since}, optionally scoped to one backend.
     * Averaging is sample-weighted (total over count across buckets). Country/continent are
     * LEFT-JOINed from {@code arbiter_player_net}.
     */
    @Override
    public List<PingPlayer> pingPlayers(final String server, final long since)
    {
        List<PingPlayer> out = new ArrayList<>();
        // Multiplying by 1.0 makes the division floating point, and HAVING excludes players with
        // no samples so it never divides by zero; for example buckets of 10 samples and 500 ms and
        // 30 samples and 2,100 ms give 2,600 / 40 = 65.0 ms.
        String sql = "SELECT p.uuid, n.country, n.continent, p.samples, p.avg_ms FROM ("
                + "SELECT uuid, SUM(samples) AS samples, SUM(total_ms) * 1.0 / SUM(samples) AS avg_ms "
                + "FROM arbiter_ping WHERE bucket >= ?" + (server == null ? "" : " AND server = ?")
                + " GROUP BY uuid HAVING SUM(samples) > 0) p "
                + "LEFT JOIN arbiter_player_net n ON n.uuid = p.uuid";

        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement(sql))
            {
                ps.setLong(1, since);
                if (server != null)
                {
                    ps.setString(2, server);
                }
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // Country and continent are null for players without a location row,
                        // because the join is a LEFT JOIN.
                        out.add(new PingPlayer(UUID.fromString(rs.getString(1)), rs.getString(2),
                                rs.getString(3), rs.getLong(4), rs.getDouble(5)));
                    }
                }
            }
            catch (SQLException e)
            {
                this.logger.warning("Store pingPlayers failed: " + e.getMessage());
            }
        }

        return out;
    }

    /**
     * Deletes latency buckets whose bucket value is below before and returns how many rows went.
     */
    @Override
    public int prunePings(final long before)
    {
        synchronized (this.lock)
        {
            try (PreparedStatement ps = connection().prepareStatement("DELETE FROM arbiter_ping WHERE bucket < ?"))
            {
                ps.setLong(1, before);
                return ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store prunePings failed: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Deletes address history rows last seen before the cutoff, then clears the current address of
     * location rows last seen before it.
     */
    @Override
    public int pruneAddresses(final long before)
    {
        synchronized (this.lock)
        {
            int rows = 0;
            try (PreparedStatement ps = connection().prepareStatement("DELETE FROM arbiter_player_ips WHERE last_seen < ?"))
            {
                ps.setLong(1, before);
                rows = ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store pruneAddresses failed: " + e.getMessage());
            }

            /*
             * Players not seen since then also lose their current address; the rest of
             * their arbiter_player_net row, country included, stays.
             */
            try (PreparedStatement ps = connection().prepareStatement(
                    "UPDATE arbiter_player_net SET ip = NULL WHERE last_seen < ? AND ip IS NOT NULL"))
            {
                ps.setLong(1, before);
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                this.logger.warning("Store pruneAddresses current failed: " + e.getMessage());
            }

            // Only the history rows deleted are counted; cleared current addresses do not add to
            // the result.
            return rows;
        }
    }

    /**
     * Closes the connection if open; errors are ignored, and a later call on this store would
     * reopen a connection through connection().
     */
    @Override
    public void close()
    {
        synchronized (this.lock)
        {
            try
            {
                if (this.connection != null && !this.connection.isClosed())
                {
                    this.connection.close();
                }
            }
            catch (SQLException ignored)
            {
            }
        }
    }

    /**
     * Cuts a string to at most max UTF-16 chars and passes null through, for example "abcdef" with
     * max 4 gives "abcd"; it keeps values within the VARCHAR widths used across the tables.
     */
    private static String trim(final String s, final int max)
    {
        if (s == null)
        {
            return null;
        }
        return s.length() > max ? s.substring(0, max) : s;
    }
}
