/*
 * Manages the SQLite database "SMARTLINK", which has two tables. AccountInfo is keyed by loginId.
 * ElectricityUnitPrice is matched on an echonetNode and echonetObject pair and has one integer
 * column per name in ElectricityUnitPriceInfo.timeColumnNames. The write methods use an
 * update-then-insert pattern: they update the matching row and insert only when no row was
 * changed. The read methods build AccountInfo or ElectricityUnitPriceInfo objects from cursor
 * rows. Methods that take a SQLiteDatabase fall back to a readable or writable database when given
 * null. This lets a caller such as the upgrade migration pass its own connection and run every
 * step inside one transaction.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.api.Appliance;

public class SmartLinkDatabase extends SQLiteOpenHelper {

	// テーブルの定義
	/** 契約テーブル */
	private static final String ACCOUNT_INFO = "AccountInfo";
	/** 契約テーブルのカラムuserId */
	private static final String ACCOUNT_INFO_USER_ID = "userId";
	/** 契約テーブルのカラムloginId */
	private static final String ACCOUNT_INFO_LOGIN_ID = "loginId";
	/** 契約テーブルのカラムterminalAppId */
	private static final String ACCOUNT_INFO_TERMINAL_APP_ID = "terminalAppId";
	/** 契約テーブルのカラムnickname */
	private static final String ACCOUNT_INFO_NICKNAME = "nickname";
	
	/** 電力単価テーブル */
	private static final String ELECTRICITY_UNIT_PRICE = "ElectricityUnitPrice";
	/** 電力単価テーブルのカラムechonetNode */
	private static final String ELECTRICITY_UNIT_PRICE_ECHONET_NODE = "echonetNode";
	/** 電力単価テーブルのカラムechonetObject */
	private static final String ELECTRICITY_UNIT_PRICE_ECHONET_OBJECT = "echonetObject";

	/**
	 * コンテキストを指定して、本クラスのインスタンスを生成します。
	 * 
	 * @param context コンテキスト。
	 */
	public SmartLinkDatabase(Context context) {
		// Version 2: a fresh install runs only onCreate, and an install at version 1 runs only
		// onUpgrade.
		super(context, "SMARTLINK", null, 2);
	}
	
	// Creates the data repository. This is called when the database is first
	// created.
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class, "onCreate");
		}

		// 全てのテーブルを作成。
		
		// 契約テーブルを作成。
		String sql = "create table if not exists " + ACCOUNT_INFO + "("
				+ ACCOUNT_INFO_LOGIN_ID +" text primary key, "
				+ ACCOUNT_INFO_USER_ID +" text, "
				+ ACCOUNT_INFO_TERMINAL_APP_ID + " text, "
				+ ACCOUNT_INFO_NICKNAME + " text"
				+ ")";
		// loginId is the primary key, so an update or lookup by loginId touches at most one row.
		db.execSQL(sql);
		
		// 電力単価テーブルを作成。
		StringBuilder builder = new StringBuilder();
		builder.append("create table if not exists ");
		builder.append(ELECTRICITY_UNIT_PRICE);
		builder.append("(");
		builder.append(ELECTRICITY_UNIT_PRICE_ECHONET_NODE);
		builder.append(" text, ");
		builder.append(ELECTRICITY_UNIT_PRICE_ECHONET_OBJECT);
		builder.append(" text, ");
		// Appends one integer column per slot name, with a comma after every name except the last;
		// with names times0 to times3 this gives "echonetNode text, echonetObject text, times0
		// integer, times1 integer, times2 integer, times3 integer".
		for (int i = 0; i < ElectricityUnitPriceInfo.timeColumnNames.length; i++) {
			if (i == (ElectricityUnitPriceInfo.timeColumnNames.length - 1)) {
				builder.append(ElectricityUnitPriceInfo.timeColumnNames[i]);
				builder.append(" integer");
			} else {
				builder.append(ElectricityUnitPriceInfo.timeColumnNames[i]);
				builder.append(" integer, ");
			}
		}
		builder.append(")");

		db.execSQL(builder.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class, "onUpgrade");
		}

		// The order matters: the loginId column must exist before addUserInfoInAccountInfoTable
		// writes to it. onCreate is not run during an upgrade.
		if (newVersion > oldVersion) {
			final String SQL_ACCOUNT_INFO_LOGIN_ID =
					"alter table " + ACCOUNT_INFO + " add column " 
							+ ACCOUNT_INFO_LOGIN_ID + " text after " + ACCOUNT_INFO_USER_ID;
			db.execSQL(SQL_ACCOUNT_INFO_LOGIN_ID);
			
			// ユーザIDの内容をログインIDへ移す。
			addUserInfoInAccountInfoTable(db);
			
			// boxId削除
			final String SQL_DELETE_BOX_INFO = "drop table " + "BoxIdInfo";
			db.execSQL(SQL_DELETE_BOX_INFO);
		}
	}
	
	/**
	 * 契約テーブルの旧ユーザIDをログインIDへ反映します。
	 * 
	 * @param db データベース。nullの場合は書き込み用データベースを使用。
	 */
	private void addUserInfoInAccountInfoTable(SQLiteDatabase db) {
		
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class, "addUserInfoInAccountInfoTable");
		}
		
		
		// Given a null db, the method opens the writable database itself.
		if (db == null) {
			db = getWritableDatabase();
		}

		// All row updates commit together. setTransactionSuccessful is reached only when there
		// were no rows or every row updated; otherwise endTransaction rolls back every change.
		db.beginTransaction();
		try {
			// 契約テーブルを取得。
			final ArrayList<AccountInfo> accountInfoList = getAccountInfoList(db);
			
			// 旧ユーザIDのログインIDへの反映。
			if (accountInfoList == null 
					|| updateLoginIdsFromUserIds(accountInfoList, db)) {
				db.setTransactionSuccessful();
			} else if (DebugLog.infoEnabled) {
				DebugLog.logWarning(getClass(),
									"addUserInfoInAccountInfoTable  update loginId failure.");
			}
		}  catch (Exception e) {
			// The exception is printed and swallowed. Because the transaction was not marked
			// successful, the finally block rolls it back.
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 契約情報ごとに、ユーザIDの値をログインIDへ移し、ユーザIDを空にします。
	 * 
	 * @param accountInfoList 契約情報の一覧。
	 * @param db データベース。nullの場合は読み込み用データベースを使用。
	 * @return 全件更新できた場合はtrue。
	 */
	private boolean updateLoginIdsFromUserIds(final ArrayList<AccountInfo> accountInfoList,
	                                          SQLiteDatabase db) {
		if (DebugLog.dumpEnabled) {
			final String text = String.valueOf(accountInfoList);
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"updateToLoginIdFromUserId  accountInfoList:"
								+ text);
		}
		
		if (db == null) {
			db = getReadableDatabase();
		}
		
		// 万が一契約テーブルがnullの場合、処理終了。
		if (accountInfoList == null) {
			// The caller treats a null list as nothing to migrate and never reaches this line with
			// one.
			return false;
		}
		
		// ログインIDへユーザIDの値を一時的に登録して、ユーザIDを初期化する
		for (int i = 0 , max = accountInfoList.size(); i < max; ++i) {
			final AccountInfo acnt = accountInfoList.get(i);
			if (acnt == null) {
				continue;
			}
			
			// アプリ固有のユーザID (ログインID　→　ユーザID)の更新。
			final ContentValues cv = new ContentValues();
			// ユーザIDをログインIDの欄に移動。
			cv.put(ACCOUNT_INFO_LOGIN_ID, acnt.getUserId());
			// ユーザIDの欄は一旦空の文字列に。
			cv.put(ACCOUNT_INFO_USER_ID, "");
			if (DebugLog.traceEnabled) {
				String loginId = acnt.getLoginId();
				String userId = acnt.getUserId();
				DebugLog.logDebug(SmartLinkDatabase.class,
								  "updateToLoginIdFromUserId  loginId:" + loginId
							 + ", userId:" + userId);
			}
			
			// Matches on the current userId, so every row sharing that value is rewritten by this
			// one call.
			int cnt = db.update(ACCOUNT_INFO, 
			                    cv, 
			                    ACCOUNT_INFO_USER_ID + "=?",
			                    new String[] { String.valueOf(acnt.getUserId()) });
			// Stops at the first row that matched nothing. The caller then rolls back the updates
			// already made.
			if (cnt == 0) {
	            if (DebugLog.warnEnabled) {
	                DebugLog.logError(SmartLinkDatabase.class, "Can't udpate loginId and userId.");
	            }
	            return false;
			}
		}
		
		return true;
	}

	/**
	 * 契約情報を更新します。該当する契約情報が無い場合は追加します。
	 * 
	 * @param acnt 契約情報。
	 */
	public void updateAccountInfo(AccountInfo acnt) {
		if (DebugLog.dumpEnabled) {
			final String text = String.valueOf(acnt);
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"updateAccountInfo  acnt:" + text);
		}
		
		SQLiteDatabase db = getWritableDatabase();

		ContentValues insertValues = new ContentValues();
		insertValues.put(ACCOUNT_INFO_USER_ID, acnt.getUserId());
		insertValues.put(ACCOUNT_INFO_LOGIN_ID, acnt.getLoginId());
		insertValues.put(ACCOUNT_INFO_TERMINAL_APP_ID, acnt.getTerminalAppId());
		insertValues.put(ACCOUNT_INFO_NICKNAME, acnt.getNickname());
		
		// Upsert keyed on loginId. String.valueOf turns a null loginId into the text "null" for
		// the match.
		int rec =
				db.update(ACCOUNT_INFO,
						  insertValues,
						  ACCOUNT_INFO_LOGIN_ID + "=?",
						  new String[] { String.valueOf(acnt.getLoginId()) });

		if (rec == 0) {
			// The insert's return value is ignored, so a failed insert goes unreported.
			db.insert(ACCOUNT_INFO, "", insertValues);
		}
	}
	
	/**
	 * ログインIDを変更します。
	 * 
	 * @param loginId 変更前のログインID
	 * @param toLoginId 変更後のログインID
	 * @param db データベース。nullの場合は書き込み用データベースを使用。
	 * @return 更新できた場合はtrue。
	 */
	public boolean updateLoginIdInDatabase(String loginId, 
	                                          String toLoginId, 
	                                          SQLiteDatabase db) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"getAccountInfoFromUserId  beforeLoginId:" + loginId
							  + ", afterLoginId:" + toLoginId);
		}
		
		if (db == null) {
			db = getWritableDatabase();
		}
		
		// Only the loginId column changes; the other columns keep their values.
		final ContentValues cv = new ContentValues();
		cv.put(ACCOUNT_INFO_LOGIN_ID, toLoginId);
		
		int cnt = db.update(ACCOUNT_INFO, 
							cv, 
							ACCOUNT_INFO_LOGIN_ID + "=?",
							new String[] { String.valueOf(loginId) });
		// If no row has the old loginId, the method returns false after an error log; nothing is
		// inserted.
		if (cnt == 0) {
			if (DebugLog.warnEnabled) {
				DebugLog.logError(SmartLinkDatabase.class, "Can't udpate loginId." + "  beforeLoginId:" + loginId + ", afterLoginId:"  + toLoginId);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * ニックネームを更新する。
	 */
	public boolean updateNickname(final String loginId, 
	                                 String nickname,
			                         SQLiteDatabase db) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"updateNickname  nickname:" + loginId
							  + ", nickname:" + nickname);
		}
		
		if (db == null) {
			db = getWritableDatabase();
		}
		
		final ContentValues cv = new ContentValues();
		// Only the nickname column is written, for the row whose loginId matches.
		cv.put(ACCOUNT_INFO_NICKNAME, nickname);
		
		int cnt = db.update(ACCOUNT_INFO, 
							cv, 
							ACCOUNT_INFO_LOGIN_ID + "=?",
							new String[] { String.valueOf(loginId) });
		if (cnt == 0) {
			if (DebugLog.warnEnabled) {
				DebugLog.logError(SmartLinkDatabase.class,
								  "Can't udpate nickname."
								  + "  LoginId:" + loginId);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * ニックネームの更新。
	 */
	public boolean updateAccountForRegisterTermInfo(String loginId, 
	                                                   String nickname) {
		boolean result = false;
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"updateAccountForRegisterTermInfo  loginId:" + loginId
								+ ", nickname:" + nickname);
		}
		SQLiteDatabase db = getWritableDatabase();
		// Delegates with a writable database and passes through its success flag.
		result = updateNickname(loginId, nickname, db);
		if (!result) {
			return false;
		}
		return true;
	}
	
	/**
	 * ログインIDを変更します。
	 * 
	 * @param loginId 変更前のログインID
	 * @param toLoginId 変更後のログインID
	 * @return 更新できた場合はtrue。
	 */
	public boolean updateLoginId(String loginId, 
	                                String toLoginId) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"getAccountInfoFromUserId  beforeLoginId:" + loginId
							  + ", afterLoginId:" + toLoginId);
		}
		
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		// Delegates with a writable database and passes through its success flag.
		result = updateLoginIdInDatabase(loginId, toLoginId, db);
		if (!result) {
			return false;
		}
		return true;
	}

	/**
	 * 指定したカラムの値に一致する契約情報を取得します。
	 * 
	 * @param columnId カラム名
	 * @param id カラムの値
	 * @return 契約情報。見つからない場合はnull。
	 */
	public AccountInfo getAccountInfo(String columnId, String id) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"getAccountInfo  columnId:" + columnId
							  + ", id:" + id);
		}
		
		// columnId is concatenated into the selection, so it must be a real column name; only the
		// value is bound through "?".
		SQLiteDatabase db = getWritableDatabase();
		
		Cursor cursor =
			db.query(ACCOUNT_INFO,
							new String[] { ACCOUNT_INFO_USER_ID,
										   ACCOUNT_INFO_LOGIN_ID,
										   ACCOUNT_INFO_TERMINAL_APP_ID,
										   ACCOUNT_INFO_NICKNAME },
							columnId + "=?",
							new String[] { String.valueOf(id) },
							null,
							null,
							null);
		
		int userIdColumn = cursor.getColumnIndex(ACCOUNT_INFO_USER_ID);
		int loginIdColumn = cursor.getColumnIndex(ACCOUNT_INFO_LOGIN_ID);
		int terminalAppIdColumn = cursor.getColumnIndex(ACCOUNT_INFO_TERMINAL_APP_ID);
		int nicknameColumn = cursor.getColumnIndex(ACCOUNT_INFO_NICKNAME);
		// Returns null when no row matches.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		
		// Only the first matching row is used. A lookup by loginId finds at most one row, but a
		// lookup by userId can match several.
		cursor.moveToFirst();
		
		// boxId and registered have no columns, so they stay at the defaults "" and false.
		AccountInfo acnt = new AccountInfo();
		acnt.setUserId(cursor.getString(userIdColumn));
		acnt.setLoginId(cursor.getString(loginIdColumn));
		acnt.setTerminalAppId(cursor.getString(terminalAppIdColumn));
		acnt.setNickname(cursor.getString(nicknameColumn));
		
		cursor.close();
		
		return acnt;
	}
	
	/**
	 * ログインIDを指定して契約情報を取得します。
	 */
	public AccountInfo getAccountInfoFromLoginId(String loginId) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"getAccountInfoFromLoginId  loginId:" + loginId);
		}
		return getAccountInfo(ACCOUNT_INFO_LOGIN_ID, loginId);
	}
	
	/**
	 * ユーザIDを指定して契約情報を取得します。
	 */
	public AccountInfo getAccountInfoFromUserId(String userId) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"getAccountInfoFromUserId  userId:" + userId);
		}
		return getAccountInfo(ACCOUNT_INFO_USER_ID, userId);
	}
	
	/**
	 * 全ての契約情報を取得します。
	 * 
	 * @param db データベース。nullの場合は読み込み用データベースを使用。
	 * @return 契約情報の一覧。1件も無い場合はnull。
	 */
	public ArrayList<AccountInfo> getAccountInfoList(SQLiteDatabase db) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"getAccountInfoList");
		}
		
		if (db == null) {
			db = getReadableDatabase();
		}
		
		Cursor cursor =
			db.query(ACCOUNT_INFO,
							new String[] { ACCOUNT_INFO_USER_ID,
										   ACCOUNT_INFO_LOGIN_ID,
										   ACCOUNT_INFO_TERMINAL_APP_ID,
										   ACCOUNT_INFO_NICKNAME },
							null,
							null,
							null,
							null,
							null);
		
		int userIdColumn = cursor.getColumnIndex(ACCOUNT_INFO_USER_ID);
		int loginIdColumn = cursor.getColumnIndex(ACCOUNT_INFO_LOGIN_ID);
		int terminalAppIdColumn = cursor.getColumnIndex(ACCOUNT_INFO_TERMINAL_APP_ID);
		int nicknameColumn = cursor.getColumnIndex(ACCOUNT_INFO_NICKNAME);
		// Returns null, not an empty list, when the table is empty; addUserInfoInAccountInfoTable
		// relies on that to treat an empty table as success.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		
		cursor.moveToFirst();
		
		ArrayList<AccountInfo> accountInfoList = new ArrayList<AccountInfo>();
		// A do-while is used because moveToFirst has already placed the cursor on a row.
		do {
			AccountInfo acnt = new AccountInfo();
			acnt.setUserId(cursor.getString(userIdColumn));
			acnt.setLoginId(cursor.getString(loginIdColumn));
			acnt.setTerminalAppId(cursor.getString(terminalAppIdColumn));
			acnt.setNickname(cursor.getString(nicknameColumn));
			accountInfoList.add(acnt);
		} while (cursor.moveToNext());
		
		cursor.close();
		
		return accountInfoList;
	}

	/**
	 * 指定した機器の電力単価情報を取得します。
	 * 
	 * @param echonetNode ECHONETノード
	 * @param echonetObject ECHONETオブジェクト
	 * @return 電力単価情報。登録が無い場合は初期値の情報。
	 */
	public ElectricityUnitPriceInfo getElectricityUnitPriceInfo(final String echonetNode, final String echonetObject) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"getElectricityUnitPriceInfo  echonetNode:" + echonetNode
							  + ", echonetObject:" + echonetObject);
		}
		
		SQLiteDatabase db = getWritableDatabase();

		StringBuilder builder = new StringBuilder();
		builder.append(ELECTRICITY_UNIT_PRICE_ECHONET_NODE);
		builder.append("=? AND ");
		builder.append(ELECTRICITY_UNIT_PRICE_ECHONET_OBJECT);
		builder.append("=?");
		Cursor cursor =
			db.query(ELECTRICITY_UNIT_PRICE, 
							null,
							builder.toString(),
							new String[] { String.valueOf(echonetNode), String.valueOf(echonetObject) },
							null,
							null,
							null);

		// Created before the lookup, so a device with no stored row gets "" for node and object
		// and the default prices.
		ElectricityUnitPriceInfo info = new ElectricityUnitPriceInfo();
		if (cursor.getCount() == 0) {
			cursor.close();
			return info;
		}
		
		cursor.moveToFirst();

		// Node and object are filled in only when a row was found.
		info.echonetNode = echonetNode;
		info.echonetObject = echonetObject;
		

		// Overwrites the defaults slot by slot, reading each column by name. This relies on
		// unitPrices already holding one entry per slot name.
		for (int i = 0; i < ElectricityUnitPriceInfo.timeColumnNames.length; i++) {
			int priceIndex = cursor.getColumnIndex(ElectricityUnitPriceInfo.timeColumnNames[i]);
			int price = cursor.getInt(priceIndex);
			info.unitPrices.set(i, price);
		}
		
		cursor.close();
		
		return info;
	}
	

	/**
	 * 電力単価情報を更新します。該当する情報が無い場合は追加します。
	 * 
	 * @param electricityUnitPriceInfo 電力単価情報
	 */
	public void setElectricityUnitPrice(final ElectricityUnitPriceInfo electricityUnitPriceInfo) {
		if (DebugLog.dumpEnabled) {
			final String text = String.valueOf(electricityUnitPriceInfo);
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"setElectricityUnitPrice  info:" + text);
		}
		
		// A null info or a null price list makes the call do nothing, with no error.
		if (electricityUnitPriceInfo == null) {
			return;
		}
		if (electricityUnitPriceInfo.unitPrices == null) {
			return;
		}
		
		SQLiteDatabase db = getWritableDatabase();

		ContentValues insertValues = new ContentValues();
		insertValues.put(ELECTRICITY_UNIT_PRICE_ECHONET_NODE, electricityUnitPriceInfo.echonetNode);
		insertValues.put(ELECTRICITY_UNIT_PRICE_ECHONET_OBJECT, electricityUnitPriceInfo.echonetObject);
		// The index is applied to timeColumnNames as well. A list longer than the column-name
		// array throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < electricityUnitPriceInfo.unitPrices.size(); i++) {
			insertValues.put(ElectricityUnitPriceInfo.timeColumnNames[i], electricityUnitPriceInfo.unitPrices.get(i));
		}
		
		
		// Upsert on the node and object pair: update the matching rows, and insert only when none
		// matched.
		int rec = db.update(ELECTRICITY_UNIT_PRICE, 
							insertValues, 
							ELECTRICITY_UNIT_PRICE_ECHONET_NODE + "=?"
						  + " AND " 
						  + ELECTRICITY_UNIT_PRICE_ECHONET_OBJECT + "=?", 
						  new String[] { String.valueOf(electricityUnitPriceInfo.echonetNode),
										 String.valueOf(electricityUnitPriceInfo.echonetObject) });

		if (rec == 0) {
			db.insert(ELECTRICITY_UNIT_PRICE, "", insertValues);
		}
	}
	

	/**
	 * ログインIDを指定して契約情報を削除します。
	 * 
	 * @param loginId ログインID
	 */
	public void deleteAccountInfoByLoginId(String loginId) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"deleteAccountInfoByLoginId  loginId:" + loginId);
		}
		
		SQLiteDatabase db = getWritableDatabase();

		// Does nothing if no row has this loginId.
		db.delete(ACCOUNT_INFO, ACCOUNT_INFO_LOGIN_ID + "=?", new String[] { String.valueOf(loginId) });

	}
	

	/**
	 * 全ての電力単価情報を削除します。
	 */
	public void deleteElectricityUnitPrice() {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"deleteElectricityUnitPrice");
		}
		
		SQLiteDatabase db = getWritableDatabase();

		// A null where clause deletes every row.
		db.delete(ELECTRICITY_UNIT_PRICE, null, null);
	}
	
	/**
	 * 指定した機器一覧に含まれない機器の電力単価情報を削除します。
	 * 
	 * @param applianceList 機器一覧
	 */
	public void deleteNotPairingElectricityUnitPriceInfo(ArrayList<Appliance> applianceList) {
		if (DebugLog.dumpEnabled) {
			DebugLog.logVerbose(SmartLinkDatabase.class,
								"deleteNotPairingElectricityUnitPriceInfo");
		}
		
		SQLiteDatabase db = getWritableDatabase();
		
		Cursor cursor = 
			db.query(ELECTRICITY_UNIT_PRICE, 
							null, 
							null, 
							null, 
							null, 
							null, 
							null);
		if (cursor == null) {
			return;
		}
		
		if (cursor.getCount() <= 0) {
			cursor.close();
			return;
		}
		
		cursor.moveToFirst();

		// For each stored row, the code scans the whole appliance list for an entry with the same
		// node and object, and deletes the row if none is found. For example, with stored rows
		// (A,1) and (B,2) and a list holding only (A,1), only (B,2) is deleted.
		do {
			int applianecListCount = applianceList.size();
			
			int nodeColumn = cursor.getColumnIndex(ELECTRICITY_UNIT_PRICE_ECHONET_NODE);
			int objectColumn = cursor.getColumnIndex(ELECTRICITY_UNIT_PRICE_ECHONET_OBJECT);
			String node = cursor.getString(nodeColumn);
			String object = cursor.getString(objectColumn);
			boolean isCheck = false;
			for (int i = 0; i < applianecListCount; i++) {
				if ((node.equals(applianceList.get(i).getEchonetNode())) && (object.equals(applianceList.get(i).getEchonetObject())) ) {
					isCheck = true;
				}
			}
			
			if (!isCheck) {
				StringBuilder builder = new StringBuilder();
				
				builder.append(ELECTRICITY_UNIT_PRICE_ECHONET_NODE);
				builder.append("=? AND ");
				builder.append(ELECTRICITY_UNIT_PRICE_ECHONET_OBJECT);
				builder.append("=?");
				// Deletes every row with this node and object pair.
				db.delete(ELECTRICITY_UNIT_PRICE, builder.toString(), new String[] { node, object });
				
			}
		} while (cursor.moveToNext());
		
		cursor.close();
	}

}
