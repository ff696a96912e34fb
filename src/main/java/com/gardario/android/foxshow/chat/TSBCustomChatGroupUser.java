/*
 * Carries one chat contact's summary (id, name, chat type, last message and its time, email) as a
 * Parcelable so it can be passed between Android components, and nests the SQLite helper for the
 * app database. The helper creates the tb_chat and tb_metadata tables. Its metadata methods clear,
 * insert and read name/content pairs through a writable connection that falls back to a readable
 * one.
 */
package com.gardario.android.foxshow.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import com.gardario.android.foxshow.component.MetaDataItem;
import com.gardario.android.foxshow.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TSBCustomChatGroupUser implements Parcelable {

	private String userId;
	private String userName;
	private int chatType;
	private long lastTime;
	private String lastMessage;
	private String email;

	public TSBCustomChatGroupUser() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
	 * the other shifts every later value, so for example userName would receive the data written
	 * for another field.
	 */
	private TSBCustomChatGroupUser(Parcel in) {
		userId = in.readString();
		userName = in.readString();
		chatType = in.readInt();
		lastTime = in.readLong();
		lastMessage = in.readString();
		email = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeInt(chatType);
		dest.writeLong(lastTime);
		dest.writeString(lastMessage);
		dest.writeString(email);
	}

	/**
	 * The platform uses this public static field, named CREATOR, to rebuild instances and arrays
	 * from a Parcel.
	 */
	public static final Creator<TSBCustomChatGroupUser> CREATOR = new Creator<TSBCustomChatGroupUser>() {

		@Override
		public TSBCustomChatGroupUser createFromParcel(Parcel source) {
			return new TSBCustomChatGroupUser(source);
		}

		@Override
		public TSBCustomChatGroupUser[] newArray(int size) {
			return new TSBCustomChatGroupUser[size];
		}
	};

	public static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "db_tvu";
		/**
		 * Raising this number makes onUpgrade run, which drops and recreates both tables, so all
		 * stored chat and metadata rows are lost.
		 */
		private static final int DB_VERSION = 5;

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Tries a writable connection first and falls back to a readable one if that throws. An
		 * exception from the fallback reaches the caller.
		 */
		private SQLiteDatabase getDatabase() throws SQLiteException {
			SQLiteDatabase db;
			try {
				db = getWritableDatabase();
			} catch (SQLiteException e) {
				db = getReadableDatabase();
			}
			return db;
		}

		/**
		 * A null where clause deletes every row, and the result is the number of rows removed.
		 */
		public int clearMetadata() {
			SQLiteDatabase db = getDatabase();
			return db.delete("tb_metadata", null, null);
		}

		/**
		 * Returns the new row id, or -1 if SQLite rejects the insert.
		 */
		public long insertMetadata(MetaDataItem metaItem) {
			SQLiteDatabase db = getDatabase();
			ContentValues values = new ContentValues();
			values.put("col_metadata_name", metaItem.getName());
			values.put("col_metadata_content", metaItem.getContent());
			Logger.debug("OpenHelper", "addMetadataInfos");
			return db.insert("tb_metadata", null, values);
		}

		/**
		 * Reads every metadata row in whatever order SQLite returns them, since no ordering is
		 * requested. An empty table makes moveToFirst false and gives an empty list.
		 */
		public List<MetaDataItem> queryMetadata() {

			SQLiteDatabase db = getDatabase();
			List<MetaDataItem> listMetadataInfos = new ArrayList<MetaDataItem>();

			String[] allColumns = new String[] { "col_metadata_name",
					"col_metadata_content" };
			Logger.debug("OpenHelper", "111:queryMetadataInfos");
			Cursor cursor = db.query("tb_metadata", allColumns, null,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(cursor
							.getColumnIndex("col_metadata_name"));
					String content = cursor.getString(cursor
							.getColumnIndex("col_metadata_content"));
					listMetadataInfos.add(new MetaDataItem(name, content));
					Logger.debug("OpenHelper", "222:queryMetadataInfos");
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			return listMetadataInfos;
		}

		@Override
		public synchronized void close() {
			super.close();
			Logger.debug("OpenHelper", "SQLiteDatabase:close");
		}

		/**
		 * Runs only when the database file is first created, and builds both tables in one pass.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.debug("OpenHelper", "111:SQLiteDatabase:onCreate");
			db.execSQL("CREATE TABLE tb_chat ("
					+ "_id integer primary key autoincrement,"
					+ "contact_user_id varchar,"
					+ "user_name varchar,"
					+ "unread_message_count integer,"
					+ "last_message_id integer,"
					+ "last_message_time varchar,"
					+ "chat_type varchar" + ");");
			db.execSQL("CREATE TABLE tb_metadata ("
					+ "_id integer primary key autoincrement,"
					+ "col_metadata_name varchar,"
					+ "col_metadata_content varchar" + ");");
			Logger.debug("OpenHelper", "222:SQLiteDatabase:onCreate");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.debug("OpenHelper", "SQLiteDatabase:onUpgrade");
			db.execSQL("DROP TABLE IF EXISTS tb_chat");
			db.execSQL("DROP TABLE IF EXISTS tb_metadata");
			onCreate(db);
		}
	}
}
