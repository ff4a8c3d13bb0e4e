/*
 * Stores and reads promotional items in the promo_items table through Room. The constructor
 * prepares one insertion adapter that turns a Highlighted object into the eleven columns. The read
 * methods reverse that mapping by hand, using the same RoomConverters instance for the list and
 * date columns. Each write runs in its own transaction. getPromoItems wraps the interface's
 * default logic in a transaction and passes it this DAO, so any calls it makes back into this
 * class run inside that transaction.
 */
package pl.mp.library.appbase.kotlin;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HighlightedDao_Impl implements HighlightedDao {
    // Database shared by every method; it supplies transactions, compiled statements and queries.
    private final RoomDatabase __db;

    // Compiles the insert once and binds a Highlighted object into it. insert reuses it on every
    // call.
    private final EntityInsertionAdapter<Highlighted> __insertionAdapterOfHighlighted;

    // Converts between int lists and strings, and between dates and longs. The bind code and the
    // read code must use the same pair of conversions, or stored rows would not read back.
    private final RoomConverters __roomConverters = new RoomConverters();

    public HighlightedDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHighlighted = new EntityInsertionAdapter<Highlighted>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that clashes on a key replace the old row instead of
                // failing. The column order here sets the placeholder numbers 1 to 11 used in bind
                // below.
                return "INSERT OR REPLACE INTO `promo_items` (`id`,`name`,`altName`,`restrictionList`,`platformsList`,`matchId`,`moveToId`,`startDate`,`endDate`,`createdOn`,`updatedOn`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Highlighted value) {
                // id, matchId and moveToId are bound with no null branch, unlike the text columns,
                // which get bindNull when their value is null.
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getAltName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getAltName());
                }
                final String _tmp;
                // The list is stored as a single string column. If the converter returns null, the
                // column is set to SQL NULL.
                _tmp = __roomConverters.intListToString(value.getRestrictionList());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = __roomConverters.intListToString(value.getPlatformsList());
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp_1);
                }
                stmt.bindLong(6, value.getMatchId());
                stmt.bindLong(7, value.getMoveToId());
                // Dates are stored as longs with no null branch. getAll compares its date argument
                // against these stored longs.
                stmt.bindLong(8, __roomConverters.dateToLong(value.getStartDate()));
                stmt.bindLong(9, __roomConverters.dateToLong(value.getEndDate()));
                if (value.getCreatedOn() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getCreatedOn());
                }
                if (value.getUpdatedOn() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getUpdatedOn());
                }
            }
        };
    }

    @Override
    public void insert(final Highlighted item) {
        // Room's check that this blocking call is not made inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
        // insert back instead of committing it.
        __db.beginTransaction();
        try {
            __insertionAdapterOfHighlighted.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deletePromoItemsNotIn(final List<Integer> ids) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM promo_items WHERE id NOT IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // SQLite bind indexes start at 1, so the counter starts there and moves up once per list
        // element.
        int _argIndex = 1;
        for (Integer _item : ids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // The statement is compiled and bound before the transaction starts; only the delete
        // itself runs inside it.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Highlighted> getPromoItems(final int module) {
        __db.beginTransaction();
        try {
            List<Highlighted> _result = HighlightedDao.DefaultImpls.getPromoItems(HighlightedDao_Impl.this, module);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Highlighted> getAll(final long date) {
        final String _sql = "SELECT * FROM promo_items WHERE ? BETWEEN startDate AND endDate ORDER BY startDate DESC";
        // Takes a pooled query sized for one argument; the finally block gives it back with
        // release.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, date);
        __db.assertNotSuspendingTransaction();
        // The cursor is read directly, without being copied into memory and without a cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are found by name once, before the loop, so the mapping does not depend on
            // the column order of SELECT *. A missing column throws here.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAltName = CursorUtil.getColumnIndexOrThrow(_cursor, "altName");
            final int _cursorIndexOfRestrictionList = CursorUtil.getColumnIndexOrThrow(_cursor, "restrictionList");
            final int _cursorIndexOfPlatformsList = CursorUtil.getColumnIndexOrThrow(_cursor, "platformsList");
            final int _cursorIndexOfMatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "matchId");
            final int _cursorIndexOfMoveToId = CursorUtil.getColumnIndexOrThrow(_cursor, "moveToId");
            final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
            final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
            final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "createdOn");
            final int _cursorIndexOfUpdatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedOn");
            // Sized from the row count so the list does not grow while rows are added.
            final List<Highlighted> _result = new ArrayList<Highlighted>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Highlighted _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpName;
                // Nullable text columns are checked with isNull first, so a SQL NULL becomes a
                // Java null.
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpAltName;
                if (_cursor.isNull(_cursorIndexOfAltName)) {
                    _tmpAltName = null;
                } else {
                    _tmpAltName = _cursor.getString(_cursorIndexOfAltName);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfRestrictionList)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfRestrictionList);
                }
                final List<Integer> _tmpRestrictionList;
                // A NULL column reaches the converter as null; what comes back in that case
                // depends on RoomConverters.
                _tmpRestrictionList = __roomConverters.stringToIntList(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfPlatformsList)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfPlatformsList);
                }
                final List<Integer> _tmpPlatformsList;
                _tmpPlatformsList = __roomConverters.stringToIntList(_tmp_1);
                final int _tmpMatchId;
                _tmpMatchId = _cursor.getInt(_cursorIndexOfMatchId);
                final int _tmpMoveToId;
                _tmpMoveToId = _cursor.getInt(_cursorIndexOfMoveToId);
                final Date _tmpStartDate;
                final long _tmp_2;
                // Date columns are read with getLong and no isNull check, then turned into Date
                // objects by the converter.
                _tmp_2 = _cursor.getLong(_cursorIndexOfStartDate);
                _tmpStartDate = __roomConverters.longToDate(_tmp_2);
                final Date _tmpEndDate;
                final long _tmp_3;
                _tmp_3 = _cursor.getLong(_cursorIndexOfEndDate);
                _tmpEndDate = __roomConverters.longToDate(_tmp_3);
                final String _tmpCreatedOn;
                if (_cursor.isNull(_cursorIndexOfCreatedOn)) {
                    _tmpCreatedOn = null;
                } else {
                    _tmpCreatedOn = _cursor.getString(_cursorIndexOfCreatedOn);
                }
                final String _tmpUpdatedOn;
                if (_cursor.isNull(_cursorIndexOfUpdatedOn)) {
                    _tmpUpdatedOn = null;
                } else {
                    _tmpUpdatedOn = _cursor.getString(_cursorIndexOfUpdatedOn);
                }
                // The arguments follow the Highlighted constructor's parameter order, which
                // matches the column order used in the insert.
                _item = new Highlighted(_tmpId,_tmpName,_tmpAltName,_tmpRestrictionList,_tmpPlatformsList,_tmpMatchId,_tmpMoveToId,_tmpStartDate,_tmpEndDate,_tmpCreatedOn,_tmpUpdatedOn);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even when mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Highlighted get(final int id) {
        final String _sql = "SELECT * from promo_items WHERE id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAltName = CursorUtil.getColumnIndexOrThrow(_cursor, "altName");
            final int _cursorIndexOfRestrictionList = CursorUtil.getColumnIndexOrThrow(_cursor, "restrictionList");
            final int _cursorIndexOfPlatformsList = CursorUtil.getColumnIndexOrThrow(_cursor, "platformsList");
            final int _cursorIndexOfMatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "matchId");
            final int _cursorIndexOfMoveToId = CursorUtil.getColumnIndexOrThrow(_cursor, "moveToId");
            final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
            final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
            final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "createdOn");
            final int _cursorIndexOfUpdatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedOn");
            final Highlighted _result;
            // Maps the row the same way as getAll does.
            if(_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpAltName;
                if (_cursor.isNull(_cursorIndexOfAltName)) {
                    _tmpAltName = null;
                } else {
                    _tmpAltName = _cursor.getString(_cursorIndexOfAltName);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfRestrictionList)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfRestrictionList);
                }
                final List<Integer> _tmpRestrictionList;
                _tmpRestrictionList = __roomConverters.stringToIntList(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfPlatformsList)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfPlatformsList);
                }
                final List<Integer> _tmpPlatformsList;
                _tmpPlatformsList = __roomConverters.stringToIntList(_tmp_1);
                final int _tmpMatchId;
                _tmpMatchId = _cursor.getInt(_cursorIndexOfMatchId);
                final int _tmpMoveToId;
                _tmpMoveToId = _cursor.getInt(_cursorIndexOfMoveToId);
                final Date _tmpStartDate;
                final long _tmp_2;
                _tmp_2 = _cursor.getLong(_cursorIndexOfStartDate);
                _tmpStartDate = __roomConverters.longToDate(_tmp_2);
                final Date _tmpEndDate;
                final long _tmp_3;
                _tmp_3 = _cursor.getLong(_cursorIndexOfEndDate);
                _tmpEndDate = __roomConverters.longToDate(_tmp_3);
                final String _tmpCreatedOn;
                if (_cursor.isNull(_cursorIndexOfCreatedOn)) {
                    _tmpCreatedOn = null;
                } else {
                    _tmpCreatedOn = _cursor.getString(_cursorIndexOfCreatedOn);
                }
                final String _tmpUpdatedOn;
                if (_cursor.isNull(_cursorIndexOfUpdatedOn)) {
                    _tmpUpdatedOn = null;
                } else {
                    _tmpUpdatedOn = _cursor.getString(_cursorIndexOfUpdatedOn);
                }
                _result = new Highlighted(_tmpId,_tmpName,_tmpAltName,_tmpRestrictionList,_tmpPlatformsList,_tmpMatchId,_tmpMoveToId,_tmpStartDate,_tmpEndDate,_tmpCreatedOn,_tmpUpdatedOn);
            } else {
                // No row with this id gives null rather than an exception.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int count() {
        final String _sql = "SELECT count(*) FROM promo_items";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns an empty list because RoomConverters is created directly in a field of this class
    // rather than supplied by the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
