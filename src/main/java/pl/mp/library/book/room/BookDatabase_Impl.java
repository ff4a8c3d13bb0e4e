/*
 * Defines and checks the SQLite schema behind a book's content: seven ordinary tables, most with a
 * secondary index, and two full-text search tables. createOpenHelper hands a RoomOpenHelper a
 * delegate that builds the schema on first open, drops it on destructive migration, passes
 * lifecycle events to any registered callbacks, and compares every table's live shape with the
 * expected one before the database is used. createInvalidationTracker watches the same nine
 * tables, so observers learn of writes to any of them. clearAllTables empties them all in one
 * transaction, and dao() lazily creates one shared DAO that every caller then reuses.
 */
package pl.mp.library.book.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.FtsTableInfo;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookDatabase_Impl extends BookDatabase {
  // Starts null and is set once by dao(); volatile so a thread on dao()'s unlocked fast path sees
  // a fully built instance.
  private volatile BookDataDao _bookDataDao;

  // Builds the open helper that Room opens the database through; nothing here touches the file
  // yet, it only wires the delegate hooks and the database name into a helper made by the
  // configured factory.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration configuration) {
    // The 3 is the schema version; RoomOpenHelper compares it with the version stored in the file
    // to decide between creating, migrating or only validating, and the two strings after the
    // delegate are the identity hashes it checks against room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // Runs only on a database with no schema yet; every table keys on `_id` and leaves all
        // other columns nullable, which the validation below expects exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `interface` (`_id` INTEGER, `name` TEXT, `content` TEXT, `types` TEXT, `jsTooltip` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `html` (`_id` INTEGER, `chapter` TEXT, `content` TEXT, `updated_at` TEXT, `modified_at` TEXT, PRIMARY KEY(`_id`))");
        // Index names and columns here must match the TableInfo.Index entries in onValidateSchema,
        // otherwise validation reports the table as changed.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `html_chapter` ON `html` (`chapter`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `html_anchors` (`_id` INTEGER, `name` TEXT, `struct_id` INTEGER, `anchor_level` INTEGER, `order_nr` INTEGER, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `html_anchors_struct_id` ON `html_anchors` (`struct_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `images` (`_id` INTEGER, `imgname` TEXT, `imgdesc` TEXT, `imgcount` INTEGER, `chapter_id` INTEGER, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `images_imgname` ON `images` (`imgname`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `struct_html` (`_id` INTEGER, `parent_id` INTEGER, `chapter` TEXT, `chapter_no` TEXT, `content` TEXT, `ordernum` INTEGER, `short_content` TEXT, `thumbnail` TEXT, `modified_at` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `struct_html_parent_id` ON `struct_html` (`parent_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `struct_html_ordernum` ON `struct_html` (`ordernum`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tables_html` (`_id` INTEGER, `tablename` TEXT, `content` TEXT, `description` TEXT, `chapter_id` INTEGER, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `tables_html_tablename` ON `tables_html` (`tablename`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `item_properties` (`_id` INTEGER, `object_id` INTEGER, `object_type` TEXT, `name` TEXT, `title` TEXT, `content` TEXT, `show_menu` INTEGER, `menu_order` INTEGER, `type` TEXT, PRIMARY KEY(`_id`))");
        // Columns listed as notindexed are stored and returned but not searchable, so only title,
        // content, keywords and subtitle take part in MATCH queries.
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `FTSearchBookV4` USING FTS4(`title` TEXT, `content` TEXT, `keywords` TEXT, `subtitle` TEXT, `titleFormatted` TEXT, `subtitleFormatted` TEXT, `link` TEXT, notindexed=`titleFormatted`, notindexed=`subtitleFormatted`, notindexed=`link`)");
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `FTSearchBook` USING FTS3(`idx` INTEGER, `title` TEXT, `content` TEXT, `keywords` TEXT, `title_pl` TEXT)");
        // room_master_table is left out of dropAllTables, so the hash row written next outlives a
        // destructive migration until createAllTables replaces it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed row id keeps exactly one hash row, which later opens read
        // and compare with the hash passed to RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'df42fcae9161f2b3b6be185dc2a02316')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // Drops the same nine tables in the same order as createAllTables; IF EXISTS lets this run
        // on a file where some tables are already gone.
        _db.execSQL("DROP TABLE IF EXISTS `interface`");
        _db.execSQL("DROP TABLE IF EXISTS `html`");
        _db.execSQL("DROP TABLE IF EXISTS `html_anchors`");
        _db.execSQL("DROP TABLE IF EXISTS `images`");
        _db.execSQL("DROP TABLE IF EXISTS `struct_html`");
        _db.execSQL("DROP TABLE IF EXISTS `tables_html`");
        _db.execSQL("DROP TABLE IF EXISTS `item_properties`");
        _db.execSQL("DROP TABLE IF EXISTS `FTSearchBookV4`");
        _db.execSQL("DROP TABLE IF EXISTS `FTSearchBook`");
        // mCallbacks is null when no callback was registered, so each hook guards before looping;
        // the indexed loop calls each callback once in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase _db) {
        // Called after createAllTables on a fresh file, so callbacks can seed data into tables
        // that already exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
        // The database must be stored before the tracker is set up, and callbacks run last so
        // their own queries already have change tracking in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
        // Removes any full-text sync triggers before migrations run, so statements that rebuild
        // tables do not fire them partway through.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Left empty: neither FTS table declares an external content table, so there are no sync
      // triggers to recreate after migrating.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
      }

      // Checks the tables one at a time in a fixed order and returns at the first mismatch, so a
      // report names only the first broken table even if several differ; RoomOpenHelper treats a
      // false result as a failed open.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsInterface = new HashMap<String, TableInfo.Column>(5);
        // Arguments are name, declared type, not-null flag, position in the primary key (1 for the
        // sole key column, 0 for the rest) and default value; all columns here are nullable with
        // no default.
        _columnsInterface.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterface.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterface.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterface.put("types", new TableInfo.Column("types", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterface.put("jsTooltip", new TableInfo.Column("jsTooltip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets still count: a live table that has gained a foreign key or an index no longer
        // equals this description.
        final HashSet<TableInfo.ForeignKey> _foreignKeysInterface = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInterface = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInterface = new TableInfo("interface", _columnsInterface, _foreignKeysInterface, _indicesInterface);
        // Reads the live table's columns, foreign keys and indices from the open file so they can
        // be compared with the expected description just built.
        final TableInfo _existingInterface = TableInfo.read(_db, "interface");
        if (!_infoInterface.equals(_existingInterface)) {
          // The message names the table and, in parentheses, the entity class it maps to, then
          // prints both descriptions so the differing column or index can be spotted.
          return new RoomOpenHelper.ValidationResult(false, "interface(pl.mp.library.book.room.BookInterface).\n"
                  + " Expected:\n" + _infoInterface + "\n"
                  + " Found:\n" + _existingInterface);
        }
        final HashMap<String, TableInfo.Column> _columnsHtml = new HashMap<String, TableInfo.Column>(5);
        _columnsHtml.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtml.put("chapter", new TableInfo.Column("chapter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtml.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtml.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtml.put("modified_at", new TableInfo.Column("modified_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHtml = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHtml = new HashSet<TableInfo.Index>(1);
        // A non-unique, single-column index in ascending order, matching the html_chapter
        // statement in createAllTables.
        _indicesHtml.add(new TableInfo.Index("html_chapter", false, Arrays.asList("chapter"), Arrays.asList("ASC")));
        final TableInfo _infoHtml = new TableInfo("html", _columnsHtml, _foreignKeysHtml, _indicesHtml);
        final TableInfo _existingHtml = TableInfo.read(_db, "html");
        if (!_infoHtml.equals(_existingHtml)) {
          return new RoomOpenHelper.ValidationResult(false, "html(pl.mp.library.book.room.Html).\n"
                  + " Expected:\n" + _infoHtml + "\n"
                  + " Found:\n" + _existingHtml);
        }
        final HashMap<String, TableInfo.Column> _columnsHtmlAnchors = new HashMap<String, TableInfo.Column>(5);
        _columnsHtmlAnchors.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlAnchors.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlAnchors.put("struct_id", new TableInfo.Column("struct_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlAnchors.put("anchor_level", new TableInfo.Column("anchor_level", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlAnchors.put("order_nr", new TableInfo.Column("order_nr", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHtmlAnchors = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHtmlAnchors = new HashSet<TableInfo.Index>(1);
        // Lets rows be looked up by struct_id without a full scan, matching the index created on
        // html_anchors in createAllTables.
        _indicesHtmlAnchors.add(new TableInfo.Index("html_anchors_struct_id", false, Arrays.asList("struct_id"), Arrays.asList("ASC")));
        final TableInfo _infoHtmlAnchors = new TableInfo("html_anchors", _columnsHtmlAnchors, _foreignKeysHtmlAnchors, _indicesHtmlAnchors);
        final TableInfo _existingHtmlAnchors = TableInfo.read(_db, "html_anchors");
        if (!_infoHtmlAnchors.equals(_existingHtmlAnchors)) {
          return new RoomOpenHelper.ValidationResult(false, "html_anchors(pl.mp.library.book.room.Anchor).\n"
                  + " Expected:\n" + _infoHtmlAnchors + "\n"
                  + " Found:\n" + _existingHtmlAnchors);
        }
        final HashMap<String, TableInfo.Column> _columnsImages = new HashMap<String, TableInfo.Column>(5);
        _columnsImages.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImages.put("imgname", new TableInfo.Column("imgname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImages.put("imgdesc", new TableInfo.Column("imgdesc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImages.put("imgcount", new TableInfo.Column("imgcount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImages.put("chapter_id", new TableInfo.Column("chapter_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImages = new HashSet<TableInfo.Index>(1);
        _indicesImages.add(new TableInfo.Index("images_imgname", false, Arrays.asList("imgname"), Arrays.asList("ASC")));
        final TableInfo _infoImages = new TableInfo("images", _columnsImages, _foreignKeysImages, _indicesImages);
        final TableInfo _existingImages = TableInfo.read(_db, "images");
        if (!_infoImages.equals(_existingImages)) {
          return new RoomOpenHelper.ValidationResult(false, "images(pl.mp.library.book.room.Image).\n"
                  + " Expected:\n" + _infoImages + "\n"
                  + " Found:\n" + _existingImages);
        }
        // The map is sized 9 for the nine struct_html columns; capacity only affects allocation,
        // not the comparison.
        final HashMap<String, TableInfo.Column> _columnsStructHtml = new HashMap<String, TableInfo.Column>(9);
        _columnsStructHtml.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStructHtml.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStructHtml.put("chapter", new TableInfo.Column("chapter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStructHtml.put("chapter_no", new TableInfo.Column("chapter_no", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStructHtml.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStructHtml.put("ordernum", new TableInfo.Column("ordernum", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStructHtml.put("short_content", new TableInfo.Column("short_content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStructHtml.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStructHtml.put("modified_at", new TableInfo.Column("modified_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStructHtml = new HashSet<TableInfo.ForeignKey>(0);
        // struct_html carries two indices, so both must exist with these names and columns for the
        // table to pass.
        final HashSet<TableInfo.Index> _indicesStructHtml = new HashSet<TableInfo.Index>(2);
        _indicesStructHtml.add(new TableInfo.Index("struct_html_parent_id", false, Arrays.asList("parent_id"), Arrays.asList("ASC")));
        _indicesStructHtml.add(new TableInfo.Index("struct_html_ordernum", false, Arrays.asList("ordernum"), Arrays.asList("ASC")));
        final TableInfo _infoStructHtml = new TableInfo("struct_html", _columnsStructHtml, _foreignKeysStructHtml, _indicesStructHtml);
        final TableInfo _existingStructHtml = TableInfo.read(_db, "struct_html");
        if (!_infoStructHtml.equals(_existingStructHtml)) {
          return new RoomOpenHelper.ValidationResult(false, "struct_html(pl.mp.library.book.room.Page).\n"
                  + " Expected:\n" + _infoStructHtml + "\n"
                  + " Found:\n" + _existingStructHtml);
        }
        final HashMap<String, TableInfo.Column> _columnsTablesHtml = new HashMap<String, TableInfo.Column>(5);
        _columnsTablesHtml.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTablesHtml.put("tablename", new TableInfo.Column("tablename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTablesHtml.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTablesHtml.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTablesHtml.put("chapter_id", new TableInfo.Column("chapter_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTablesHtml = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTablesHtml = new HashSet<TableInfo.Index>(1);
        _indicesTablesHtml.add(new TableInfo.Index("tables_html_tablename", false, Arrays.asList("tablename"), Arrays.asList("ASC")));
        final TableInfo _infoTablesHtml = new TableInfo("tables_html", _columnsTablesHtml, _foreignKeysTablesHtml, _indicesTablesHtml);
        final TableInfo _existingTablesHtml = TableInfo.read(_db, "tables_html");
        if (!_infoTablesHtml.equals(_existingTablesHtml)) {
          return new RoomOpenHelper.ValidationResult(false, "tables_html(pl.mp.library.book.room.Table).\n"
                  + " Expected:\n" + _infoTablesHtml + "\n"
                  + " Found:\n" + _existingTablesHtml);
        }
        // item_properties has no index at all; any index later added to the live table breaks this
        // check unless it is also listed here.
        final HashMap<String, TableInfo.Column> _columnsItemProperties = new HashMap<String, TableInfo.Column>(9);
        _columnsItemProperties.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemProperties.put("object_id", new TableInfo.Column("object_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemProperties.put("object_type", new TableInfo.Column("object_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemProperties.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemProperties.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemProperties.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemProperties.put("show_menu", new TableInfo.Column("show_menu", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemProperties.put("menu_order", new TableInfo.Column("menu_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemProperties.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysItemProperties = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesItemProperties = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoItemProperties = new TableInfo("item_properties", _columnsItemProperties, _foreignKeysItemProperties, _indicesItemProperties);
        final TableInfo _existingItemProperties = TableInfo.read(_db, "item_properties");
        if (!_infoItemProperties.equals(_existingItemProperties)) {
          return new RoomOpenHelper.ValidationResult(false, "item_properties(pl.mp.library.book.room.Property).\n"
                  + " Expected:\n" + _infoItemProperties + "\n"
                  + " Found:\n" + _existingItemProperties);
        }
        // FTS tables are checked by the set of column names plus the options in their create
        // statement, not by per-column TableInfo, since virtual tables do not report columns the
        // same way.
        final HashSet<String> _columnsFTSearchBookV4 = new HashSet<String>(7);
        _columnsFTSearchBookV4.add("title");
        _columnsFTSearchBookV4.add("content");
        _columnsFTSearchBookV4.add("keywords");
        _columnsFTSearchBookV4.add("subtitle");
        _columnsFTSearchBookV4.add("titleFormatted");
        _columnsFTSearchBookV4.add("subtitleFormatted");
        _columnsFTSearchBookV4.add("link");
        // The SQL copy here must keep the same options as the statement in createAllTables,
        // including the three notindexed entries, or the comparison fails.
        final FtsTableInfo _infoFTSearchBookV4 = new FtsTableInfo("FTSearchBookV4", _columnsFTSearchBookV4, "CREATE VIRTUAL TABLE IF NOT EXISTS `FTSearchBookV4` USING FTS4(`title` TEXT, `content` TEXT, `keywords` TEXT, `subtitle` TEXT, `titleFormatted` TEXT, `subtitleFormatted` TEXT, `link` TEXT, notindexed=`titleFormatted`, notindexed=`subtitleFormatted`, notindexed=`link`)");
        final FtsTableInfo _existingFTSearchBookV4 = FtsTableInfo.read(_db, "FTSearchBookV4");
        if (!_infoFTSearchBookV4.equals(_existingFTSearchBookV4)) {
          return new RoomOpenHelper.ValidationResult(false, "FTSearchBookV4(pl.mp.library.book.room.BookFts4).\n"
                  + " Expected:\n" + _infoFTSearchBookV4 + "\n"
                  + " Found:\n" + _existingFTSearchBookV4);
        }
        final HashSet<String> _columnsFTSearchBook = new HashSet<String>(5);
        _columnsFTSearchBook.add("idx");
        _columnsFTSearchBook.add("title");
        _columnsFTSearchBook.add("content");
        _columnsFTSearchBook.add("keywords");
        _columnsFTSearchBook.add("title_pl");
        // FTS3 columns are compared by name only, so the INTEGER and TEXT labels in this statement
        // play no part in the check.
        final FtsTableInfo _infoFTSearchBook = new FtsTableInfo("FTSearchBook", _columnsFTSearchBook, "CREATE VIRTUAL TABLE IF NOT EXISTS `FTSearchBook` USING FTS3(`idx` INTEGER, `title` TEXT, `content` TEXT, `keywords` TEXT, `title_pl` TEXT)");
        final FtsTableInfo _existingFTSearchBook = FtsTableInfo.read(_db, "FTSearchBook");
        if (!_infoFTSearchBook.equals(_existingFTSearchBook)) {
          return new RoomOpenHelper.ValidationResult(false, "FTSearchBook(pl.mp.library.book.room.BookFts).\n"
                  + " Expected:\n" + _infoFTSearchBook + "\n"
                  + " Found:\n" + _existingFTSearchBook);
        }
        // Reached only when all nine tables matched, letting the open go ahead.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "df42fcae9161f2b3b6be185dc2a02316", "369a0384c53fce0090d3a48edf4b21f1");
    // The callback passed here is the RoomOpenHelper, so the underlying helper's create, upgrade
    // and open events are routed into the delegate hooks above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // FTS tables keep their text in a shadow table with the _content suffix; mapping each to it
    // lets the tracker treat a write to the shadow table as a change to the virtual table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(2);
    _shadowTablesMap.put("FTSearchBookV4", "FTSearchBookV4_content");
    _shadowTablesMap.put("FTSearchBook", "FTSearchBook_content");
    // No database views exist, so the view-to-table map stays empty.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists all nine tables; a table left out here would change without telling observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "interface","html","html_anchors","images","struct_html","tables_html","item_properties","FTSearchBookV4","FTSearchBook");
  }

  // Empties every table while keeping the schema, then compacts the file; not for use on the main
  // thread.
  @Override
  public void clearAllTables() {
    // Fails at once when called on the main thread, before any lock or transaction is taken.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Doing all nine deletes in one transaction means a failure partway through rolls back every
      // delete, not just the failing one.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `interface`");
      _db.execSQL("DELETE FROM `html`");
      _db.execSQL("DELETE FROM `html_anchors`");
      _db.execSQL("DELETE FROM `images`");
      _db.execSQL("DELETE FROM `struct_html`");
      _db.execSQL("DELETE FROM `tables_html`");
      _db.execSQL("DELETE FROM `item_properties`");
      _db.execSQL("DELETE FROM `FTSearchBookV4`");
      _db.execSQL("DELETE FROM `FTSearchBook`");
      // Without this mark, endTransaction in the finally block would roll back all the deletes.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint copies pending pages into the main file first, so VACUUM can shrink
      // it; the cursor is closed at once as only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an enclosing transaction is
      // still open, leaving the rows deleted but the file unshrunk.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Tells Room which type converter classes the DAO needs, so Room can check that the builder
  // supplied each one.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BookDataDao.class, BookDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are used, so Room gets an empty set to check against.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so any upgrade between schema versions depends on migrations given to
  // the builder or on destructive fallback.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  // Double-checked locking: once built, callers take the unlocked path; two threads racing on the
  // first call still get the same instance.
  @Override
  public BookDataDao dao() {
    // Fast path with no lock; safe to read because the field is volatile.
    if (_bookDataDao != null) {
      return _bookDataDao;
    } else {
      synchronized(this) {
        // Rechecked under the lock because another thread may have built the DAO between the first
        // check and taking the lock; without this two instances could be made.
        if(_bookDataDao == null) {
          _bookDataDao = new BookDataDao_Impl(this);
        }
        return _bookDataDao;
      }
    }
  }
}
