-- The book database's schema: the CREATE statements of the committed BookDatabase_Impl (createAllTables),
-- its room_master_table row with the identity hash, and the schema version (3).
CREATE TABLE IF NOT EXISTS `interface` (`_id` INTEGER, `name` TEXT, `content` TEXT, `types` TEXT, `jsTooltip` TEXT, PRIMARY KEY(`_id`));
CREATE TABLE IF NOT EXISTS `html` (`_id` INTEGER, `chapter` TEXT, `content` TEXT, `updated_at` TEXT, `modified_at` TEXT, PRIMARY KEY(`_id`));
CREATE INDEX IF NOT EXISTS `html_chapter` ON `html` (`chapter`);
CREATE TABLE IF NOT EXISTS `html_anchors` (`_id` INTEGER, `name` TEXT, `struct_id` INTEGER, `anchor_level` INTEGER, `order_nr` INTEGER, PRIMARY KEY(`_id`));
CREATE INDEX IF NOT EXISTS `html_anchors_struct_id` ON `html_anchors` (`struct_id`);
CREATE TABLE IF NOT EXISTS `images` (`_id` INTEGER, `imgname` TEXT, `imgdesc` TEXT, `imgcount` INTEGER, `chapter_id` INTEGER, PRIMARY KEY(`_id`));
CREATE INDEX IF NOT EXISTS `images_imgname` ON `images` (`imgname`);
CREATE TABLE IF NOT EXISTS `struct_html` (`_id` INTEGER, `parent_id` INTEGER, `chapter` TEXT, `chapter_no` TEXT, `content` TEXT, `ordernum` INTEGER, `short_content` TEXT, `thumbnail` TEXT, `modified_at` TEXT, PRIMARY KEY(`_id`));
CREATE INDEX IF NOT EXISTS `struct_html_parent_id` ON `struct_html` (`parent_id`);
CREATE INDEX IF NOT EXISTS `struct_html_ordernum` ON `struct_html` (`ordernum`);
CREATE TABLE IF NOT EXISTS `tables_html` (`_id` INTEGER, `tablename` TEXT, `content` TEXT, `description` TEXT, `chapter_id` INTEGER, PRIMARY KEY(`_id`));
CREATE INDEX IF NOT EXISTS `tables_html_tablename` ON `tables_html` (`tablename`);
CREATE TABLE IF NOT EXISTS `item_properties` (`_id` INTEGER, `object_id` INTEGER, `object_type` TEXT, `name` TEXT, `title` TEXT, `content` TEXT, `show_menu` INTEGER, `menu_order` INTEGER, `type` TEXT, PRIMARY KEY(`_id`));
CREATE VIRTUAL TABLE IF NOT EXISTS `FTSearchBookV4` USING FTS4(`title` TEXT, `content` TEXT, `keywords` TEXT, `subtitle` TEXT, `titleFormatted` TEXT, `subtitleFormatted` TEXT, `link` TEXT, notindexed=`titleFormatted`, notindexed=`subtitleFormatted`, notindexed=`link`);
CREATE VIRTUAL TABLE IF NOT EXISTS `FTSearchBook` USING FTS3(`idx` INTEGER, `title` TEXT, `content` TEXT, `keywords` TEXT, `title_pl` TEXT);
CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT);
INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'df42fcae9161f2b3b6be185dc2a02316');
PRAGMA user_version = 3;
